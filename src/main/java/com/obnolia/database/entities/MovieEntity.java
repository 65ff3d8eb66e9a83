package com.obnolia.database.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * No foreign key or index is declared on categoryId, so rows can outlive their
 * MovieCategoryEntity.
 */
@Entity(tableName = "movies")
public class MovieEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    
    public String streamId; // Original stream ID from source
    public String title;
    public String streamUrl;
    public String posterUrl;
    public String description;
    
    // Category relationship
    public long categoryId; // Id of the MovieCategoryEntity
    
    // Movie metadata
    public String duration;
    public String rating;
    public String year; // Release year
    public String genre;
    public String director; // Director name
    public String actors;
    
    // Timestamps
    public long createdAt = System.currentTimeMillis();
    public long updatedAt = System.currentTimeMillis();
    
    public MovieEntity() {}
    
    // Helper method to update timestamp
    public void touch() {
        this.updatedAt = System.currentTimeMillis();
    }
}
