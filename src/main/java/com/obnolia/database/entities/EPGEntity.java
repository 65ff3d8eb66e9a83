/*
 * Room entity for the "epg" table, one programme per row. The start and end times are compared
 * against System.currentTimeMillis, so they are epoch milliseconds. The helpers derive from those
 * two values whether a programme is past, airing or future, plus its length and progress.
 */
package com.obnolia.database.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * EPG Program entity for Room database
 */
@Entity(
    tableName = "epg",
    indices = {
        @Index(value = {"channel_id", "start_time"}),
        @Index(value = "start_time"),
        @Index(value = "end_time")
    }
)
public class EPGEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    
    // Program information
    @ColumnInfo(name = "channel_id")
    public String channelId;
    public String title;
    public String description;
    @ColumnInfo(name = "start_time")
    public long startTime;
    @ColumnInfo(name = "end_time")
    public long endTime;
    public String category;
    public String rating;
    public String iconUrl;
    public String language;
    
    // Timestamps
    @ColumnInfo(name = "cache_time")
    public long cachedAt;
    
    public EPGEntity() {}
    
    // Helper methods
    public boolean isCurrentlyAiring() {
        long now = System.currentTimeMillis();
        // Both ends are inclusive, so at exactly endTime the programme still counts as airing and
        // isPast is false.
        return now >= startTime && now <= endTime;
    }
    
    public boolean isFuture() {
        return System.currentTimeMillis() < startTime;
    }
    
    public boolean isPast() {
        return System.currentTimeMillis() > endTime;
    }
    
    public long getDurationMinutes() {
        // Integer division truncates: 90 minutes 30 seconds (5,430,000 ms) gives 90.
        return (endTime - startTime) / (60 * 1000);
    }
    
    public int getProgressPercentage() {
        if (!isCurrentlyAiring()) {
            // Outside the airing window the value is full for finished programmes and empty for
            // upcoming ones.
            return isPast() ? 100 : 0;
        }
        
        long now = System.currentTimeMillis();
        long total = endTime - startTime;
        long elapsed = now - startTime;
        // E.g. start 0, end 3,600,000 and now 900,000 give 90,000,000 / 3,600,000 = 25.
        return (int) ((elapsed * 100) / total);
    }
}
