package com.obnolia.database.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Category entity for Room database
 */
@Entity(
    tableName = "categories",
    indices = {
        @Index(value = {"source_id", "categoryType"}),
        @Index(value = "category_id"),
        @Index(value = "sortOrder")
    }
)
public class CategoryEntity {
    // Room assigns the id on insert while it is 0. categoryId keeps the source's own ID, and its
    // index is not unique, so two rows can share it.
    @PrimaryKey(autoGenerate = true)
    public long id;
    
    @ColumnInfo(name = "category_id")
    public String categoryId; // Original category ID from source
    @ColumnInfo(name = "name")
    public String categoryName;
    public String categoryType;
    public Integer parentId; // For hierarchical categories
    
    // Metadata
    @ColumnInfo(name = "source_id")
    public String sourceType;
    @ColumnInfo(name = "channel_count")
    public int channelCount = 0;
    // When ordered ascending, rows that were never given an order come after any row given a
    // smaller value.
    public int sortOrder = 999999; // Default high value for unsorted
    @ColumnInfo(name = "last_sync_time")
    public long lastSyncTime;
    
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
