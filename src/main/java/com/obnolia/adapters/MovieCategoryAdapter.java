/*
 * Shows a selectable list of movie categories in a RecyclerView. Each row has a two-digit index,
 * the name, a plural movie count and an optional uppercase type label. updateCategories copies the
 * given list, resets the selection to the first row and applies a DiffUtil diff on the calling
 * thread, while clearCategories empties the list in place. When interactions are enabled, a row
 * click moves the selection through setSelectedPosition and then calls one of two listeners. Focus
 * changes animate a row's scale and text colours separately from its selected state.
 */
package com.obnolia.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.models.MovieCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MovieCategoryAdapter extends RecyclerView.Adapter<MovieCategoryAdapter.CategoryViewHolder> {

    /**
     * Stable ids come from getItemId, so the RecyclerView can keep rows matched to categories
     * across diffs and full refreshes.
     */
    public MovieCategoryAdapter() {
        setHasStableIds(true);
    }

    public interface OnCategoryClickListener {
        void onCategoryClick(MovieCategory category, int position);
    }

    private List<MovieCategory> categories = new ArrayList<>();
    private int selectedPosition = 0;
    private boolean interactionsEnabled = true;
    private OnCategoryClickListener listener;
    /**
     * Checked first on each click. When it is set, listener is not called for that click.
     */
    private OnCategoryClickListener singleClickListener;

    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    public void setSingleClickListener(OnCategoryClickListener listener) {
        this.singleClickListener = listener;
    }

    /**
     * Read when a row is clicked and when it is bound. Rows already on screen keep their enabled
     * state and alpha until they are bound again.
     */
    public void setInteractionsEnabled(boolean enabled) {
        interactionsEnabled = enabled;
    }

    public void updateCategories(List<MovieCategory> newCategories) {
        List<MovieCategory> safeNew = newCategories != null ? newCategories : new ArrayList<>();
        final List<MovieCategory> oldList = categories;
        // The adapter keeps this copy, so later changes to the caller's list and clearCategories
        // clearing this one do not affect each other.
        final List<MovieCategory> newList = new ArrayList<>(safeNew);
        categories = newList;
        // Selection goes back to the first row on every update. An empty new list leaves 0 as a
        // position outside the list.
        selectedPosition = 0;
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return oldList.size(); }
            @Override public int getNewListSize() { return newList.size(); }
            @Override public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                MovieCategory o = oldList.get(oldItemPosition);
                MovieCategory n = newList.get(newItemPosition);
                // Rows count as the same category only when both have a non-null, equal
                // categoryId. A null id never matches, so such a row is removed and inserted
                // rather than moved.
                return o != null && n != null && o.categoryId != null && o.categoryId.equals(n.categoryId);
            }
            @Override public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                MovieCategory o = oldList.get(oldItemPosition);
                MovieCategory n = newList.get(newItemPosition);
                if (o == null || n == null) return o == n;
                // Position is part of the content because the index text shows it. A category
                // moved from position 2 to 4 is reported as changed, so its row rebinds and shows
                // 05 instead of 03.
                return TextUtils.equals(o.categoryName, n.categoryName)
                        && o.movieCount == n.movieCount
                        && oldItemPosition == newItemPosition;
            }
        });
        // Dispatch runs only after categories points at the new list, because the notifications
        // make the RecyclerView read getItemCount and bind from that list.
        diff.dispatchUpdatesTo(this);
    }

    public void clearCategories() {
        // Clears in place the copy built by updateCategories, not a list owned by the caller.
        categories.clear();
        selectedPosition = 0;
        notifyDataSetChanged();
    }

    /**
     * Rows at the old and new positions both rebind so their selected state flips. Moving from 2
     * to 5 notifies rows 2 and 5. An out-of-range value is still stored, but that side notifies
     * nothing.
     */
    public void setSelectedPosition(int position) {
        int previous = selectedPosition;
        selectedPosition = position;
        if (previous >= 0 && previous < categories.size()) {
            notifyItemChanged(previous);
        }
        if (selectedPosition >= 0 && selectedPosition < categories.size()) {
            notifyItemChanged(selectedPosition);
        }
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_movie_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= categories.size()) return RecyclerView.NO_ID;
        MovieCategory c = categories.get(position);
        // Uses the hash of categoryId as the stable id. Falls back to the position when the
        // category or its id is null.
        return c != null && c.categoryId != null ? (long) c.categoryId.hashCode() : position;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        MovieCategory category = categories.get(position);
        boolean isSelected = position == selectedPosition;
        holder.bind(category, isSelected, position);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final TextView countText;
        private final TextView arrowText;
        private final TextView indexText;
        private final TextView subTitleText;
        private final View indicatorView;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            indexText = itemView.findViewById(R.id.categoryIndex);
            nameText = itemView.findViewById(R.id.categoryName);
            countText = itemView.findViewById(R.id.categoryCount);
            arrowText = itemView.findViewById(R.id.categoryArrow);
            subTitleText = itemView.findViewById(R.id.categorySubTitle);
            indicatorView = itemView.findViewById(R.id.categoryIndicator);
        }

        public void bind(MovieCategory category, boolean isSelected, int position) {
            // The listener is replaced on each bind and reads the row's current adapter position
            // at click time, so a row that moved after binding still reports the right category.
            itemView.setOnClickListener(v -> {
                if (!interactionsEnabled) return;
                int pos = getAdapterPosition();
                // NO_POSITION is returned while the row is being removed or the adapter is between
                // updates; the click is then ignored.
                if (pos == RecyclerView.NO_POSITION) return;
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (singleClickListener != null) {
                    // Selection moves before the listener runs, so the listener already sees the
                    // clicked row marked as selected.
                    setSelectedPosition(pos);
                    singleClickListener.onCategoryClick(categories.get(pos), pos);
                } else if (listener != null) {
                    setSelectedPosition(pos);
                    listener.onCategoryClick(categories.get(pos), pos);
                }
            });

            nameText.setText(category.categoryName);
            Context context = itemView.getContext();
            Resources resources = context.getResources();
            // A negative count is treated as 0 both when choosing the plural form and when filling
            // it in.
            int movieCount = Math.max(0, category.movieCount);
            String countString = resources.getQuantityString(R.plurals.movie_count, movieCount, movieCount);
            countText.setText(countString);

            // One-based and padded to two digits: position 0 shows 01, position 11 shows 12, and
            // position 99 shows 100.
            indexText.setText(String.format(Locale.getDefault(), "%02d", position + 1));
            if (subTitleText != null) {
                // The type is shown in uppercase, for example series becomes SERIES. The label is
                // hidden when the type is empty or equals category in any letter case.
                if (!TextUtils.isEmpty(category.categoryType)
                        && !"category".equalsIgnoreCase(category.categoryType)) {
                    subTitleText.setText(category.categoryType.toUpperCase(Locale.getDefault()));
                    subTitleText.setVisibility(View.VISIBLE);
                } else {
                    subTitleText.setVisibility(View.GONE);
                }
            }

            itemView.setSelected(isSelected);
            // Re-applies the focus style for the row's current focus, since a recycled view may
            // still carry the scale and colours of a previous row.
            boolean hasFocus = itemView.hasFocus();
            updateBackground(hasFocus);
            itemView.setEnabled(interactionsEnabled);
            // Disabled rows are dimmed to half opacity and stop taking clicks through setEnabled.
            itemView.setAlpha(interactionsEnabled ? 1.0f : 0.5f);

            itemView.setOnFocusChangeListener((v, focused) -> updateBackground(focused));
        }

        private void updateBackground(boolean focused) {
            // A focused row grows by 6 percent over 120 milliseconds and shrinks back to normal
            // size when focus leaves.
            float targetScale = focused ? 1.06f : 1.0f;
            itemView.animate()
                    .scaleX(targetScale)
                    .scaleY(targetScale)
                    .setDuration(120)
                    .start();
            if (indicatorView != null) {
                indicatorView.setAlpha(focused ? 1.0f : 0.12f);
            }
            int textColor = focused ? 0xFFFFFFFF : 0xFFCCCDCE;
            nameText.setTextColor(textColor);
            countText.setTextColor(textColor);
            if (indexText != null) {
                indexText.setTextColor(textColor);
            }
            // The arrow is hidden whether or not the row has focus.
            arrowText.setVisibility(View.GONE);
        }
    }
}
