package com.obnolia.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A movie category: a source category ("vod", "movie") or a screen's own ("virtual": all,
 * favourites, recent).
 */
public class MovieCategory {
    public String categoryId;
    public String categoryName;
    public String categoryType;
    // Never null, so callers can add to it straight away.
    public List<Movie> movies = new ArrayList<>();
    public int movieCount;

    public MovieCategory(String categoryId, String categoryName) {
        this(categoryId, categoryName, null);
    }

    public MovieCategory(String categoryId, String categoryName, String categoryType) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.categoryType = categoryType;
    }

    /**
     * The name, else the id when the source gave no name.
     */
    public String getDisplayName() {
        if (categoryName != null && !categoryName.trim().isEmpty()) return categoryName;
        return categoryId != null ? categoryId : "";
    }
}
