/*
 * Shows a category list that works both by touch and by D-pad, keeping one adapter-owned copy of
 * the categories and a single selected index. Row clicks and key presses go through
 * updateSelectedPosition, which repaints the old and new rows, and then call the
 * OnCategorySelectedListener. Focus changes only repaint a row's highlight and never change the
 * selection. updateCategories diffs the old and new lists and finds the selected row again by name
 * before it dispatches the changes. Rows read the compact and fast-scroll flags from the adapter
 * of their parent RecyclerView, so the setters take effect when a row is next bound or changes
 * focus.
 */
package com.obnolia.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.managers.ChannelManager;
import com.obnolia.utils.TouchClickHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    /**
     * The host implements this and receives the adapter position chosen by a click, a key press or
     * selectPositionIfChanged.
     */
    public interface OnCategorySelectedListener {
        void onCategorySelected(int position);
    }
    
    // Listener notified when a category is selected
    private final OnCategorySelectedListener listener;
    /**
     * Index into categories of the selected row. It starts at 0 even for an empty list, and
     * onBindViewHolder compares each position to it to decide the bound selected state.
     */
    private int selectedPosition = 0;
    /**
     * The constructor and updateCategories copy incoming lists into this adapter-owned list, so
     * later edits to a caller's list do not reach the adapter.
     */
    private final List<ChannelManager.Category> categories;
    // True when the current selection was made by a touch click
    private boolean touchSelectionActive = false;
    // Host-controlled flag for selection following focus
    private boolean selectOnFocus = false;
    public void enableSelectOnFocus(boolean enable) {
        this.selectOnFocus = enable;
    }

    // If set true by the host we should avoid expensive/repetitive UI
    // work like scaling and focus highlight changes so the list remains smooth during
    // fast D-Pad accelerated scrolling.
    // Volatile so updates from the host are immediately visible to bind callbacks.
    private volatile boolean fastScrollActive = false;
    /**
     * Each row's updateBackground reads this through its parent's adapter, so a change affects a
     * row only at its next bind or focus change and does not repaint visible rows by itself.
     */
    public void setFastScrollActive(boolean active) { this.fastScrollActive = active; }

    // Phone compact presentation flag: use smaller fonts and 2-line primary text
    private volatile boolean compactForPhone = false;
    /**
     * bind reads this through the parent RecyclerView's adapter to pick paddings, minimum height
     * and text sizes, so rows already bound keep their old sizes until they are rebound.
     */
    public void enableCompactForPhone(boolean enable) { this.compactForPhone = enable; }
    
    /**
     * Select a position and trigger the selection listener if the position has actually changed.
     * This centralizes category switching logic so callers/tests can verify behavior.
     */
    public void selectPositionIfChanged(int position) {
        // Both guards return before any state change, so the listener fires only on a real change.
        // For example, with row 2 selected, a call with 2 does nothing.
        if (position == RecyclerView.NO_POSITION) return;
        if (position == selectedPosition) return;
        setSelectedPosition(position);
        if (listener != null) listener.onCategorySelected(position);
    }
    // Handler for the "move focus/selection to right pane" key press so
    // the host can perform the UI action.
    private OnMoveRightRequest moveRightRequest;
    public interface OnMoveRightRequest {
        void onRequest();
    }

    /**
     * A null list becomes an empty list. Stable ids rely on getItemId returning the same value for
     * the same category across updates.
     */
    public CategoryAdapter(List<ChannelManager.Category> categories, OnCategorySelectedListener listener) {
        this.categories = categories != null ? new ArrayList<>(categories) : new ArrayList<>();
        this.listener = listener;
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel_unified, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        ChannelManager.Category category = categories.get(position);
        holder.bind(category, position, position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions get NO_ID instead of throwing.
        if (position < 0 || position >= categories.size()) return RecyclerView.NO_ID;
        ChannelManager.Category c = categories.get(position);
        // Use categoryName as stable id.
        String key = (c != null && c.categoryName != null) ? c.categoryName : ("cat_" + position);
        return key.hashCode();
    }

    /**
     * An out-of-range position leaves both the selection and the touch flag unchanged. Otherwise
     * the old row and the new row are both repainted; when they are the same index, that row is
     * notified twice.
     */
    private void updateSelectedPosition(int position, boolean fromTouch) {
        if (position < 0 || position >= getItemCount()) {
            return;
        }

        int oldPosition = selectedPosition;
        selectedPosition = position;
        touchSelectionActive = fromTouch;
        notifyItemChangedSafe(oldPosition);
        notifyItemChangedSafe(selectedPosition);
    }

    /**
     * The guard matters because the old selected index can point past the end after the list has
     * shrunk.
     */
    private void notifyItemChangedSafe(int position) {
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        notifyItemChanged(position);
    }

    // Immediate selection from touch without waiting for focus roundtrip
    private void setSelectedPositionFromTouch(int position) {
        updateSelectedPosition(position, true);
    }
    
    public void setSelectedPosition(int position) {
        updateSelectedPosition(position, false);
    }

    public void setOnMoveRightRequest(OnMoveRightRequest handler) {
        this.moveRightRequest = handler;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void updateCategories(List<ChannelManager.Category> newCategories) {
        // The old list is snapshotted before the adapter list is cleared, because the diff
        // callback and the selected-name lookup both need the previous contents.
        final List<ChannelManager.Category> oldList = new ArrayList<>(categories);
        final List<ChannelManager.Category> newList = newCategories != null ? new ArrayList<>(newCategories) : new ArrayList<>();
        final String selectedName = (selectedPosition >= 0 && selectedPosition < oldList.size())
            ? (oldList.get(selectedPosition) != null ? oldList.get(selectedPosition).categoryName : null)
            : null;

        // The diff runs synchronously on the calling thread. Items match on their name, or on
        // their id when the name is null, and contents match on name plus channelCount.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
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
                ChannelManager.Category o = oldList.get(oldItemPosition);
                ChannelManager.Category n = newList.get(newItemPosition);
                // Example: an old and a new category that both have a null name and id "7" count
                // as the same item, so the row is updated instead of being removed and added.
                String ok = o != null ? (o.categoryName != null ? o.categoryName : o.categoryId) : null;
                String nk = n != null ? (n.categoryName != null ? n.categoryName : n.categoryId) : null;
                return TextUtils.equals(ok, nk);
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                ChannelManager.Category o = oldList.get(oldItemPosition);
                ChannelManager.Category n = newList.get(newItemPosition);
                String on = o != null ? o.categoryName : null;
                String nn = n != null ? n.categoryName : null;
                int oc = o != null ? o.channelCount : -1;
                int nc = n != null ? n.channelCount : -1;
                // Example: "News" with 10 channels becoming "News" with 12 is the same item with
                // changed contents, so only that row is rebound.
                return TextUtils.equals(on, nn) && oc == nc;
            }
        });

        // The list is replaced before dispatchUpdatesTo, so the rebinds that dispatch triggers
        // read the new data.
        categories.clear();
        categories.addAll(newList);

        // The selection follows the category by name. If "News" was at index 3 and is now at 1,
        // the selection becomes 1; if it is gone, the selection becomes 0. With no usable name,
        // the old index is kept.
        if (!TextUtils.isEmpty(selectedName)) {
            int newSel = 0;
            for (int i = 0; i < newList.size(); i++) {
                ChannelManager.Category c = newList.get(i);
                if (c != null && TextUtils.equals(selectedName, c.categoryName)) {
                    newSel = i;
                    break;
                }
            }
            selectedPosition = newSel;
        }

        // Clamps the kept index to the new size; an empty list gives 0.
        if (selectedPosition >= categories.size()) {
            selectedPosition = Math.max(0, categories.size() - 1);
        }

        diff.dispatchUpdatesTo(this);
    }

    /**
     * This is a non-static inner class so its listeners can use the adapter's selection state,
     * listener, move-right handler and getItemCount.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {

        private final TextView itemIndex;
        private final TextView itemPrimaryText;
        private final TextView itemCount;
        private final TextView itemArrow;
        /**
         * The selected state captured at bind time; updateBackground applies it to the row view.
         */
        private boolean boundSelected = false;

        CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            itemIndex = itemView.findViewById(R.id.itemIndex);
            itemPrimaryText = itemView.findViewById(R.id.itemPrimaryText);
            itemCount = itemView.findViewById(R.id.itemCount);
            itemArrow = itemView.findViewById(R.id.itemArrow);

            // The row layout is set once per holder rather than on every bind. The logo, secondary
            // text and index are hidden here, although bind still fills in the index text.
            itemView.findViewById(R.id.itemLogo).setVisibility(View.GONE);
            itemView.findViewById(R.id.itemSecondaryText).setVisibility(View.GONE);
            itemArrow.setVisibility(View.VISIBLE);
            itemCount.setVisibility(View.VISIBLE);
            itemIndex.setVisibility(View.GONE);

            // Apply single-tap helper to the row view for all categories
            TouchClickHelper.applySingleTap(itemView);
            
            // Touch click handling
            itemView.setOnClickListener(v -> {
                // Clicks outside touch mode are ignored, so D-pad center and enter select only
                // through the key listener below.
                if (!v.isInTouchMode()) return;
                // getBindingAdapterPosition returns NO_POSITION while the row is being removed or
                // re-laid out, and that click is then dropped.
                int pos = getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                // Light haptic feel
                try { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); } catch (Exception ignore) {}
                // Update selection immediately and notify listener
                setSelectedPositionFromTouch(pos);
                if (listener != null) listener.onCategorySelected(pos);
            });
            
            // D-Pad handling: edge blocking, right-pane request and center/enter/right selection
            itemView.setOnKeyListener((v, keyCode, event) -> {
                if (event == null) return false;
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return false;
                // Edge blocking happens on ACTION_DOWN. Example: with 5 categories, DOWN on row 4
                // or UP on row 0 is consumed, so focus search never runs.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Consume DPAD moves past the first/last category
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && position == getItemCount() - 1) {
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP && position == 0) {
                        return true;
                    }
                }
                // Activation happens on key release. DPAD_RIGHT first asks the host to move to the
                // right pane and then also selects the row and notifies the listener.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // If DPAD_RIGHT pressed, delegate focus movement to host via callback
                    boolean isRight = (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
                    if (isRight && moveRightRequest != null) {
                        moveRightRequest.onRequest();
                    }
                    // Select if center/enter or right
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Update selection immediately and notify listener
                        setSelectedPosition(position);
                        if (listener != null) listener.onCategorySelected(position);
                        // Returning true consumes center, enter and right. Any other key returns
                        // false and gets default handling.
                        return true;
                    }
                }
                return false;
            });
        }

        void bind(ChannelManager.Category category, int position, boolean selected) {
            boundSelected = selected;
            float d = itemView.getResources().getDisplayMetrics().density;
            // Compact horizontal paddings a bit for better usable width (px precise)
            // Detect phone-compact mode from parent RecyclerView
            boolean compact = false;
            try {
                if (itemView.getParent() instanceof RecyclerView) {
                    RecyclerView rv = (RecyclerView) itemView.getParent();
                    RecyclerView.Adapter<?> ad = rv.getAdapter();
                    if (ad instanceof CategoryAdapter) compact = ((CategoryAdapter) ad).compactForPhone;
                }
            } catch (Exception ignored) {}

            // Example at density 2.0: compact gives 16px horizontal padding, 12px vertical padding
            // and a 96px minimum height; normal mode gives 20, 16 and 112.
            int horizontalPx = Math.round((compact ? 8 : 10) * d);
            int verticalPx = Math.round((compact ? 6 : 8) * d);
            itemView.setPaddingRelative(horizontalPx, verticalPx, horizontalPx, verticalPx);
            // Ensure a comfortable min height in px
            itemView.setMinimumHeight(Math.round((compact ? 48 : 56) * d));
            // The index is one-based and zero-padded to at least two digits, so position 0 shows
            // "01" and position 99 shows "100".
            itemIndex.setText(String.format(Locale.getDefault(), "%02d", position + 1));
            
            // Get human-readable display name
            String displayName = category.categoryName;
            Context context = itemView.getContext();
            if (displayName != null) {
                // Normalize the source string (trim + remove accidental emoji / unassigned chars)
                displayName = displayName.trim();
                // Removes "other symbol" and unassigned code points, trims, and collapses runs of
                // whitespace to one space.
                displayName = displayName.replaceAll("[\\p{So}\\p{Cn}]", "").trim();
                displayName = displayName.replaceAll("\\s+", " ");
                // Builds a resource key. Example: "Kids & Family" becomes "kids_&_family" and then
                // "kids__family". Letters outside a-z are removed too.
                String resourceName = displayName.toLowerCase(Locale.ENGLISH)
                        .replaceAll("\\s+", "_")
                        .replaceAll("[^a-z0-9_]", "");
                // Looks up string resources in the order category_X, X, label_X; the first match
                // replaces the shown name, and otherwise the cleaned name stays.
                int resId = 0;
                if (resId == 0) {
                    resId = context.getResources().getIdentifier("category_" + resourceName, "string", context.getPackageName());
                }
                if (resId == 0) {
                    resId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
                }
                if (resId == 0) {
                    resId = context.getResources().getIdentifier("label_" + resourceName, "string", context.getPackageName());
                }
                if (resId != 0) {
                    displayName = context.getString(resId);
                }
            }
            // If still empty, fall back to default generic
            if (TextUtils.isEmpty(displayName)) {
                displayName = context.getString(R.string.category_default_name, position + 1);
            }
            itemPrimaryText.setText(displayName);
            // Category primary text font size: smaller with 2 lines in compact mode
    boolean isCompact = false;
            try {
                if (itemView.getParent() instanceof RecyclerView) {
                    RecyclerView rv = (RecyclerView) itemView.getParent();
                    RecyclerView.Adapter<?> ad = rv.getAdapter();
                    if (ad instanceof CategoryAdapter) isCompact = ((CategoryAdapter) ad).compactForPhone;
                }
            } catch (Exception ignored) {}
            try {
                // Compact rows use 13sp and allow up to two lines; normal rows use 16sp on a
                // single line. Both ellipsize at the end.
                if (isCompact) {
                    itemPrimaryText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
                    itemPrimaryText.setSingleLine(false);
                    itemPrimaryText.setMaxLines(2);
                    itemPrimaryText.setEllipsize(android.text.TextUtils.TruncateAt.END);
                } else {
                    itemPrimaryText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
                    itemPrimaryText.setSingleLine(true);
                    itemPrimaryText.setMaxLines(1);
                    itemPrimaryText.setEllipsize(android.text.TextUtils.TruncateAt.END);
                }
            } catch (Exception ignored) {}
        // A positive channelCount wins; otherwise the size of channels is used, or 0. Example:
        // channelCount 0 with 25 channels shows 25.
        int count = category.channelCount > 0 ? category.channelCount : (category.channels != null ? category.channels.size() : 0);
            itemCount.setText(context.getString(R.string.category_count_format, count));
            // Adjust count text size as well
            boolean isCompactCount = false;
            try {
                if (itemView.getParent() instanceof RecyclerView) {
                    RecyclerView rv = (RecyclerView) itemView.getParent();
                    RecyclerView.Adapter<?> ad = rv.getAdapter();
                    if (ad instanceof CategoryAdapter) isCompactCount = ((CategoryAdapter) ad).compactForPhone;
                }
            } catch (Exception ignored) {}
            try {
                // The count uses 10sp in compact mode and 12sp otherwise.
                if (isCompactCount) itemCount.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 10);
                else itemCount.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12);
            } catch (Exception ignored) {}
            
            // Initial highlight state based on current focus
            refreshHighlight(itemView.hasFocus());
            // Focus: visual-only update; selection changes on click
            itemView.setOnFocusChangeListener((v, hasFocus) -> refreshHighlight(hasFocus));
        }

        private void refreshHighlight(boolean hasFocus) {
            // Update background/highlight only. Do not change selection here.
            updateBackground(hasFocus);
        }

        private void updateBackground(boolean highlighted) {
            // If fast scrolling is active, avoid expensive/repetitive background and scale
            // animations. Instead, cancel any running animations and set a neutral state
            // so the RecyclerView can scroll smoothly.
            boolean isFast = false;
            try {
                if (itemView.getParent() instanceof RecyclerView) {
                    RecyclerView rv = (RecyclerView) itemView.getParent();
                    RecyclerView.Adapter<?> ad = rv.getAdapter();
                    if (ad instanceof CategoryAdapter) isFast = ((CategoryAdapter) ad).fastScrollActive;
                }
            } catch (Exception ignored) {}
            // In fast-scroll mode only the scale is reset. The background and text colors keep
            // whatever state they last had.
            if (isFast) {
                // Cancel any scale/selection animations and reset to neutral scale
                itemView.animate().cancel();
                itemView.setScaleX(1f);
                itemView.setScaleY(1f);
                return;
            }
            // IMPORTANT: Mirror the bound selection and clear the pressed flag to avoid double highlight/scaling
            itemView.setSelected(boundSelected);
            itemView.setPressed(false);

            // Smooth selection scale
            float targetScale = highlighted ? 1.06f : 1f;
            itemView.animate().scaleX(targetScale).scaleY(targetScale)
                    .setDuration(120)
                    .start();
            itemView.setBackgroundResource(R.drawable.category_row_background_selector);
            // Focused rows use white for all texts; other rows use their own color resources for
            // the name, index and count and arrow.
            int nameColor = ContextCompat.getColor(itemView.getContext(), highlighted ? android.R.color.white : R.color.channel_category_text);
            int indexColor = ContextCompat.getColor(itemView.getContext(), highlighted ? android.R.color.white : R.color.channel_category_index);
            int secondaryColor = ContextCompat.getColor(itemView.getContext(), highlighted ? android.R.color.white : R.color.channel_category_subtext);
            itemPrimaryText.setTextColor(nameColor);
            itemIndex.setTextColor(indexColor);
            itemCount.setTextColor(secondaryColor);
            if (itemArrow != null) {
                itemArrow.setTextColor(secondaryColor);
            }
        }
    }
}
