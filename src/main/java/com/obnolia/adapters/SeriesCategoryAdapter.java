/*
 * Shows series categories as a numbered list for touch and D-pad input. Each row shows a 1-based
 * index, a name, a series count and an optional subtitle, and it scales and brightens while
 * focused. updateCategories swaps the list and uses DiffUtil to send change events that match each
 * category by id, which works with the stable ids from getItemId. A click or a centre/enter key
 * press marks the row selected and calls singleClickListener if it is set, otherwise listener.
 * setInteractionsEnabled turns both kinds of input off.
 */
package com.obnolia.adapters;

import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.managers.SeriesManager.SeriesCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SeriesCategoryAdapter extends RecyclerView.Adapter<SeriesCategoryAdapter.CategoryViewHolder> {

    private List<SeriesCategory> categories = new ArrayList<>();
    /**
     * Reset to 0 whenever the list is replaced or cleared. It is stored even when out of range.
     */
    private int selectedPosition = 0;
    private OnCategoryClickListener listener;
    /**
     * When this is set it takes precedence, and listener is not called.
     */
    private OnCategoryClickListener singleClickListener;
    /**
     * Click and key handlers read this when the event happens. A row's enabled state and 0.5 alpha
     * are applied only when the row is bound.
     */
    private boolean interactionsEnabled = true;

    public interface OnCategoryClickListener {
        void onCategoryClick(SeriesCategory category, int position);
    }

    public SeriesCategoryAdapter() {
        // With stable ids on, getItemId must give the same id for the same category across
        // updates.
        setHasStableIds(true);
    }

    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    public void setSingleClickListener(OnCategoryClickListener listener) {
        this.singleClickListener = listener;
    }

    public void setInteractionsEnabled(boolean enabled) {
        this.interactionsEnabled = enabled;
    }

    public void updateCategories(List<SeriesCategory> newCategories) {
        // A null list is treated as empty, so the diff removes every row.
        final List<SeriesCategory> newList = newCategories == null ? new ArrayList<>() : newCategories;
        final List<SeriesCategory> oldList = categories;
        // The stored copy is made before dispatching, so onBindViewHolder reads the new data while
        // the updates are applied.
        categories = new ArrayList<>(newList);
        selectedPosition = 0;
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.size();
            }

            @Override
            public int getNewListSize() {
                return newList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                SeriesCategory oldItem = oldList.get(oldItemPosition);
                SeriesCategory newItem = newList.get(newItemPosition);
                // Categories with a null id never match, so they are removed and inserted again
                // instead of being changed in place.
                return oldItem != null && newItem != null
                    && oldItem.categoryId != null
                    && oldItem.categoryId.equals(newItem.categoryId);
            }

            // Position is compared because bind prints position + 1 as the index. For example, a
            // category moving from index 2 to 0 must be rebound to show "01" instead of "03".
            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                SeriesCategory oldItem = oldList.get(oldItemPosition);
                SeriesCategory newItem = newList.get(newItemPosition);
                if (oldItem == null || newItem == null) {
                    return oldItem == newItem;
                }
                // The name, the count and the position decide whether a matched row is rebound.
                return TextUtils.equals(oldItem.categoryName, newItem.categoryName)
                    && oldItem.seriesCount == newItem.seriesCount
                    && oldItemPosition == newItemPosition;
            }
        });
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * This skips the diff and redraws the whole list.
     */
    public void clearCategories() {
        categories.clear();
        selectedPosition = 0;
        notifyDataSetChanged();
    }

    /**
     * This rebinds the previous row and the new row, each only when its index is within the
     * current list. A value such as -1 is stored but rebinds no row.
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
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        SeriesCategory category = categories.get(position);
        boolean isSelected = position == selectedPosition;
        holder.bind(category, isSelected, position);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions outside the list have no id.
        if (position < 0 || position >= categories.size()) {
            return RecyclerView.NO_ID;
        }
        SeriesCategory category = categories.get(position);
        if (category == null || category.categoryId == null) {
            // A category without an id falls back to its position as its id.
            return position;
        }
        return category.categoryId.hashCode();
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView indexText;
        private final TextView nameText;
        private final TextView countText;
        private final TextView arrowText;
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

            // Handles the centre or enter key on release. The key is consumed once the row has a
            // valid position, even if no listener is set. While input is disabled, the key passes
            // on to other handlers.
            itemView.setOnKeyListener((v, keyCode, event) -> {
                if (!interactionsEnabled) {
                    return false;
                }
                if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        // NO_POSITION appears while the row is being removed or the layout is
                        // pending, so the press is ignored then.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            if (singleClickListener != null) {
                                setSelectedPosition(position);
                                singleClickListener.onCategoryClick(categories.get(position), position);
                            } else if (listener != null) {
                                setSelectedPosition(position);
                                listener.onCategoryClick(categories.get(position), position);
                            }
                            return true;
                        }
                    }
                }
                return false;
            });
        }

        public void bind(SeriesCategory category, boolean isSelected, int position) {
            // The listener is set on every bind and reads the position at click time, so it stays
            // correct after rows move without being rebound.
            itemView.setOnClickListener(v -> {
                if (!interactionsEnabled) {
                    return;
                }
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // Only touch and click input gives haptic feedback; the key path does not.
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (singleClickListener != null) {
                    setSelectedPosition(pos);
                    singleClickListener.onCategoryClick(categories.get(pos), pos);
                } else if (listener != null) {
                    setSelectedPosition(pos);
                    listener.onCategoryClick(categories.get(pos), pos);
                }
            });

            nameText.setText(category.categoryName);
            // Negative counts are shown as 0.
            int count = Math.max(0, category.seriesCount);
            countText.setText(String.format(Locale.getDefault(), "%d", count));
            // This is a 1-based index padded to two digits: position 0 gives "01", 11 gives "12"
            // and 99 gives "100".
            indexText.setText(String.format(Locale.getDefault(), "%02d", position + 1));

            // Show subtitle unless it is empty or the generic "category" label
            if (subTitleText != null) {
                // The check ignores case, so "Category" is hidden as well. The text is shown in
                // upper case using the default locale.
                if (!TextUtils.isEmpty(category.name) && !"category".equalsIgnoreCase(category.name)) {
                    subTitleText.setText(category.name.toUpperCase(Locale.getDefault()));
                    subTitleText.setVisibility(View.VISIBLE);
                } else { 
                    subTitleText.setVisibility(View.GONE);
                }
            }

            // A recycled holder may still be scaled from its last row, so the focus styling is
            // applied again for the current focus state.
            updateBackground(itemView.hasFocus());

            itemView.setEnabled(interactionsEnabled);
            itemView.setAlpha(interactionsEnabled ? 1.0f : 0.5f);

            // Refocusing restyles the row right away, without a rebind.
            itemView.setOnFocusChangeListener((v, hasFocus) -> updateBackground(hasFocus));
        }

        private void updateBackground(boolean highlighted) {
            // A focused row grows by 6% over 120 ms, and an unfocused row animates back to full
            // size.
            float scale = highlighted ? 1.06f : 1f;
            itemView.animate().scaleX(scale).scaleY(scale).setDuration(120).start();

            if (indicatorView != null) {
                // The indicator is fully opaque when focused and nearly transparent otherwise.
                indicatorView.setAlpha(highlighted ? 1f : 0.12f);
            }

            // These are opaque ARGB values: white for a focused row and light grey otherwise.
            int highlightedColor = 0xFFFFFFFF;
            int normalColor = 0xFFCCCDCE;
            int textColor = highlighted ? highlightedColor : normalColor;
            nameText.setTextColor(textColor);
            countText.setTextColor(textColor);
            if (indexText != null) {
                indexText.setTextColor(textColor);
            }

                // The arrow is hidden in both states.
                arrowText.setVisibility(View.GONE);
        }
    }
}
