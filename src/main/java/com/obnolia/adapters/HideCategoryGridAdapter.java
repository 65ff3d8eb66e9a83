/*
 * Shows a list of named categories as checkboxes and keeps a set of hidden names in step with
 * them. Each Item's visible flag starts as the inverse of the name's membership in hiddenSet. A
 * checkbox tap or setAll then changes the flag, adds or removes the name in hiddenSet, and reports
 * that category through CategoryToggleListener. It also reports whether every item is now visible
 * through VisibilityListener. Both callbacks carry the type string given at construction, so one
 * listener can serve several grids.
 */
package com.obnolia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HideCategoryGridAdapter extends RecyclerView.Adapter<HideCategoryGridAdapter.VH> {

    public static class Item {
        public String name;
        public boolean visible;

        public Item(String name, boolean visible) {
            this.name = name;
            this.visible = visible;
        }
    }

    public interface VisibilityListener {
        void onVisibilityChanged(String type, boolean allVisible);
    }

    public interface CategoryToggleListener {
        void onCategoryToggle(String type, String categoryName, boolean visible);
    }

    private final String type;
    private final List<Item> data = new ArrayList<>();
    /**
     * Kept by reference, so when the caller passes a set, every toggle edits the caller's own set;
     * a null argument gives a private empty set instead.
     */
    private final Set<String> hiddenSet;
    private VisibilityListener visibilityListener;
    private CategoryToggleListener categoryToggleListener;

    public HideCategoryGridAdapter(List<String> names, Set<String> hiddenSet, String type) {
        this.type = type;
        this.hiddenSet = hiddenSet != null ? hiddenSet : new HashSet<>();
        setHasStableIds(true);
        if (names != null) {
            for (String n : names) {
                // A name starts checked unless it is already hidden, e.g. names [News, Sports]
                // with hidden {Sports} give News checked and Sports unchecked.
                boolean visible = !this.hiddenSet.contains(n);
                data.add(new Item(n, visible));
            }
        }
    }

    public void setVisibilityListener(VisibilityListener l) {
        this.visibilityListener = l;
        // Reports the current all-visible state at once, so a new listener does not wait for the
        // first change to learn it.
        if (l != null) {
            l.onVisibilityChanged(type, areAllVisible());
        }
    }

    public void setOnCategoryToggleListener(CategoryToggleListener listener) {
        this.categoryToggleListener = listener;
    }

    /**
     * Only items whose flag actually differs are touched, so the per-category callback fires once
     * per real change; the redraw and the all-visible callback happen once at the end, and only if
     * something changed.
     */
    public void setAll(boolean visible) {
        boolean changed = false;
        for (Item it : data) {
            if (it.visible != visible) {
                it.visible = visible;
                changed = true;
                // Update hiddenSet instantly
                if (visible) {
                    hiddenSet.remove(it.name);
                } else {
                    hiddenSet.add(it.name);
                }
                if (categoryToggleListener != null) {
                    categoryToggleListener.onCategoryToggle(type, it.name, visible);
                }
            }
        }
        if (changed) {
            notifyDataSetChanged();
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(type, areAllVisible());
            }
        }
    }

    /**
     * Returns true for an empty list, since no item is hidden.
     */
    public boolean areAllVisible() {
        for (Item it : data) {
            if (!it.visible) return false;
        }
        return true;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hide_category, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        Item it = data.get(pos);
        // Clear previous listener to prevent RecyclerView reuse issues
        h.cb.setOnCheckedChangeListener(null);
        h.cb.setText(it.name);
        h.cb.setChecked(it.visible);
        // Ensure drawable starts in correct state for newly bound items
        h.cb.jumpDrawablesToCurrentState();
        
        // Set listener for manual user interaction
        h.cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The lambda captures this Item, so a tap updates the model directly without looking
            // up the adapter position.
            it.visible = isChecked;
            // Update hiddenSet instantly
            if (isChecked) {
                hiddenSet.remove(it.name);
            } else {
                hiddenSet.add(it.name);
            }
            if (categoryToggleListener != null) {
                categoryToggleListener.onCategoryToggle(type, it.name, isChecked);
            }
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(type, areAllVisible());
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public List<Item> getData() {
        // Callers get a copy of the list, but the Item objects inside are the same ones the
        // adapter edits.
        return new ArrayList<>(data);
    }

    // Provide stable IDs to improve checkbox state retention during rebinds
    @Override
    public long getItemId(int position) {
        // A null name falls back to the row position as its ID.
        Item it = data.get(position);
        // Use hashCode of name as stable id
        return it.name != null ? it.name.hashCode() : position;
    }

    static class VH extends RecyclerView.ViewHolder {
        CheckBox cb;
        VH(@NonNull View v) {
            super(v);
            cb = v.findViewById(R.id.chk);
            // Styling is applied once per holder rather than on each bind, and is skipped if the
            // layout has no chk view.
            if (cb != null) {
                // Ensure checkbox button and text colors adapt to state
                android.content.Context ctx = cb.getContext();
                android.content.res.ColorStateList tint = androidx.core.content.ContextCompat.getColorStateList(ctx, R.color.manage_checkbox_tint);
                if (tint != null) {
                    androidx.core.widget.CompoundButtonCompat.setButtonTintList(cb, tint);
                }
                android.content.res.ColorStateList textColors = androidx.core.content.ContextCompat.getColorStateList(ctx, R.color.manage_row_text);
                if (textColors != null) {
                    cb.setTextColor(textColors);
                }
                // Focus animation: scale up and raise the focused row
                cb.setOnFocusChangeListener((vFocus, hasFocus) -> {
                    // Focused rows grow to 105% over 140 ms and rise to elevation 10 so they draw
                    // above neighbours; losing focus restores scale 1 and elevation 0.
                    vFocus.animate().scaleX(hasFocus ? 1.05f : 1f).scaleY(hasFocus ? 1.05f : 1f).setDuration(140).start();
                    androidx.core.view.ViewCompat.setElevation(vFocus, hasFocus ? 10f : 0f);
                });
            }
        }
    }
}
