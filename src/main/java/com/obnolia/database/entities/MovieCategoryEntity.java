package com.obnolia.database.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Unlike the categories table, this table declares no indices.
 */
@Entity(tableName = "movie_categories")
public class MovieCategoryEntity {
    /**
     * Room assigns the id on insert while it is 0. categoryId is the source's own ID, and nothing
     * here makes it unique.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    
    public String categoryId; // Original category ID from source
    public String categoryName;
    public String sourceType;
    
    // Additional metadata
    public Integer parentId; // For hierarchical categories (optional)
    public int movieCount = 0; // Number of movies in this category
    
    // Timestamps
    public long createdAt = System.currentTimeMillis();
    public long updatedAt = System.currentTimeMillis();
    
    public MovieCategoryEntity() {}
    
    // Helper method to update timestamp
    public void touch() {
        this.updatedAt = System.currentTimeMillis();
    }
}
