package com.obnolia.adapters;

import android.util.Log;

import com.obnolia.BuildConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for implementing pagination (lazy loading) in ArrayLists
 * Reduces memory usage by displaying only a portion of data at a time
 */
public class PaginationHelper<T> {
    private static final String TAG = "PaginationHelper";

    private List<T> allItems = new ArrayList<>();
    private List<T> displayedItems = new ArrayList<>();
    private int pageSize;
    private int currentPage = 0;

    public PaginationHelper(int pageSize) {
        this.pageSize = pageSize;
    }

    public PaginationHelper() {
        this(20); // Default page size
    }

    /**
     * Set the complete list of items
     */
    public void setAllItems(List<T> items) {
        // The input is copied, so later changes to the caller's list do not shift pages, and
        // clear() leaves the caller's list intact.
        this.allItems = items != null ? new ArrayList<>(items) : new ArrayList<>();
        this.displayedItems.clear();
        this.currentPage = 0;

        // Load first page
        if (!allItems.isEmpty()) {
            loadNextPage();
        }

        if (BuildConfig.DEBUG) {
            Log.d(TAG, "All items set: " + allItems.size() + " items");
        }
    }

    /**
     * Load next page of items
     * @return number of items loaded, or 0 if no more items
     */
    public int loadNextPage() {
        // With pageSize 20, page 2 starts at 40. With 45 items the end is min(60, 45) = 45, so 5
        // items are added.
        int startIndex = currentPage * pageSize;
        if (startIndex >= allItems.size()) {
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "No more items to load");
            }
            return 0;
        }

        int endIndex = Math.min(startIndex + pageSize, allItems.size());
        // subList is only a view, and addAll copies its elements into displayedItems.
        List<T> newItems = allItems.subList(startIndex, endIndex);

        int oldSize = displayedItems.size();
        displayedItems.addAll(newItems);
        currentPage++;

        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Loaded page " + currentPage + ": " + newItems.size() + " items (total displayed: " +
                  displayedItems.size() + "/" + allItems.size() + ")");
        }

        return displayedItems.size() - oldSize;
    }

    /**
     * Get items currently displayed
     */
    public List<T> getDisplayedItems() {
        // This returns the internal list itself, so later loads, reset() or clear() change what
        // the caller holds.
        return displayedItems;
    }

    /**
     * Get item at position
     */
    public T getItem(int position) {
        if (position >= 0 && position < displayedItems.size()) {
            return displayedItems.get(position);
        }
        return null;
    }

    /**
     * Get count of displayed items
     */
    public int getDisplayedItemCount() {
        return displayedItems.size();
    }

    /**
     * Get total count of all items
     */
    public int getTotalItemCount() {
        return allItems.size();
    }

    /**
     * Check if there are more items to load
     */
    public boolean hasMoreItems() {
        // More items remain while fewer are shown than exist in total.
        return displayedItems.size() < allItems.size();
    }

    /**
     * Get current page number
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Get page size
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * Reset pagination
     */
    public void reset() {
        displayedItems.clear();
        currentPage = 0;
        if (!allItems.isEmpty()) {
            loadNextPage();
        }
    }

    /**
     * Clear all items
     */
    public void clear() {
        allItems.clear();
        displayedItems.clear();
        currentPage = 0;
    }

    /**
     * Get progress as a fraction (0-1)
     */
    public float getProgress() {
        if (allItems.isEmpty()) return 0f;
        // For example, 40 of 45 displayed gives about 0.89. An empty set reports 0 rather than
        // dividing by zero.
        return (float) displayedItems.size() / allItems.size();
    }
}
