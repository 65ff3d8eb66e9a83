package com.obnolia.database.entities;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Category entity for Room database
 */
@Entity(
    tableName = "categories",
    indices = {
        @Index(value = {"sourceType", "categoryType"}),
        @Index(value = "categoryId"),
        @Index(value = "sortOrder")
    }
)
public class CategoryEntity {
    // Room assigns the id on insert while it is 0. categoryId keeps the source's own ID, and its
    // index is not unique, so two rows can share it.
    @PrimaryKey(autoGenerate = true)
    public long id;
    
    public String categoryId; // Original category ID from source
    public String categoryName;
    public String categoryType;
    public Integer parentId; // For hierarchical categories
    
    // Metadata
    public String sourceType;
    public int channelCount = 0;
    // When ordered ascending, rows that were never given an order come after any row given a
    // smaller value.
    public int sortOrder = 999999; // Default high value for unsorted
    
    // Timestamps
    public long createdAt = System.currentTimeMillis();
    // Both timestamps are set on construction, and Room also constructs objects when it reads
    // rows, before it fills the fields.
    public long updatedAt = System.currentTimeMillis();
    
    public CategoryEntity() {}
    
    // Helper method to update timestamp
    public void touch() {
        this.updatedAt = System.currentTimeMillis();
    }
}
