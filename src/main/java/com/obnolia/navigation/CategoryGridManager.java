package com.obnolia.navigation;

import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the focused cell of a category grid and moves it by D-pad direction.
 */
public class CategoryGridManager {

    private static final String TAG = "CategoryGridManager";

    private final RecyclerView recyclerView;
    private int currentFocusPosition = 0;
    private Runnable leftEdgeCallback;

    public CategoryGridManager(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Runs when focus is moved left from the grid's first column.
     */
    public void setLeftEdgeCallback(Runnable leftEdgeCallback) {
        this.leftEdgeCallback = leftEdgeCallback;
    }

    public int getTotalItemCount() {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    /**
     * Scrolls to the position and focuses its cell; positions outside the grid are ignored.
     */
    public void setCurrentFocusPosition(int position) {
        if (position < 0 || position >= getTotalItemCount()) return;
        currentFocusPosition = position;
        recyclerView.scrollToPosition(position);
        recyclerView.post(() -> {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) holder.itemView.requestFocus();
        });
    }

    /**
     * The adapter position of the focused cell, or null when the grid is empty.
     */
    public Object getCurrentSelectedItem() {
        return currentFocusPosition < getTotalItemCount() ? currentFocusPosition : null;
    }

    /**
     * @param direction one of MenuNavigationTable.DIRECTION_*
     * @return true when the key was used: focus moved or the left edge callback ran
     */
    boolean moveFocus(int direction) {
        int total = getTotalItemCount();
        if (total == 0) return false;
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        int span = lm instanceof GridLayoutManager ? ((GridLayoutManager) lm).getSpanCount() : 1;
        int pos = currentFocusPosition;
        int target;
        switch (direction) {
            case MenuNavigationTable.DIRECTION_LEFT:
                if (pos % span == 0) {
                    Log.d(TAG, "Left edge at position " + pos);
                    if (leftEdgeCallback == null) return false;
                    leftEdgeCallback.run();
                    return true;
                }
                target = pos - 1;
                break;
            case MenuNavigationTable.DIRECTION_RIGHT:
                target = (pos % span == span - 1) ? -1 : pos + 1;
                break;
            case MenuNavigationTable.DIRECTION_UP:
                target = pos - span;
                break;
            case MenuNavigationTable.DIRECTION_DOWN:
                target = pos + span;
                break;
            default:
                return false;
        }
        if (target < 0 || target >= total) return false;
        setCurrentFocusPosition(target);
        return true;
    }
}
