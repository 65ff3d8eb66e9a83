package com.obnolia.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when a list or grid is scrolled down to within a few items of its end.
 */
public abstract class PaginationScrollListener extends RecyclerView.OnScrollListener {

    // Items left below the last visible one when the next page is asked for.
    private static final int LOAD_THRESHOLD = 10;

    private final RecyclerView.LayoutManager layoutManager;

    public PaginationScrollListener(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Only downward scrolls load more; a GridLayoutManager is a LinearLayoutManager too.
        if (dy <= 0 || !(layoutManager instanceof LinearLayoutManager)) return;
        if (isLoading() || !hasMoreItems()) return;

        int totalItemCount = layoutManager.getItemCount();
        int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        if (lastVisible >= 0 && lastVisible + LOAD_THRESHOLD >= totalItemCount - 1) {
            loadMoreItems();
        }
    }

    protected abstract void loadMoreItems();

    protected abstract boolean isLoading();

    protected abstract boolean hasMoreItems();
}
