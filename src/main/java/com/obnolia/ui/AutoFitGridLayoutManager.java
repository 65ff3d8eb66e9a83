/*
 * Recomputes the column count on every layout from the available width, so a resize or rotation
 * changes the number of columns by itself. The minimum width is converted to pixels once and kept
 * at least 1.
 */
package com.obnolia.ui;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid that fits as many columns as the width allows, each at least minItemWidthDp wide.
 */
public class AutoFitGridLayoutManager extends GridLayoutManager {

    private final int minItemWidthPx;

    public AutoFitGridLayoutManager(Context context, int minItemWidthDp) {
        super(context, 1);
        this.minItemWidthPx = Math.max(1, Math.round(minItemWidthDp * context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0) {
            // Integer division rounds down: 1000 px over 300 px gives 3 columns, and a width below
            // one item still gives 1.
            int spans = Math.max(1, width / minItemWidthPx);
            if (spans != getSpanCount()) setSpanCount(spans);
        }
        super.onLayoutChildren(recycler, state);
    }
}
