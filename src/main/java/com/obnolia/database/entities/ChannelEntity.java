/*
 * Room entity for the "channels" table, one channel per row. Room builds each instance through the
 * public no-argument constructor and fills the public fields from their columns. The touch and
 * markAsPlayed helpers update the object before it is written back.
 */
package com.obnolia.database.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Channel entity for Room database
 */
@Entity(
    tableName = "channels",
    indices = {
        @Index(value = {"category_id", "name"}),
        @Index(value = "stream_id"),
        @Index(value = "epg_channel_id"),
        @Index(value = "stream_type"),
        @Index(value = "is_favorite"),
        @Index(value = "last_played_at")
    }
)
public class ChannelEntity {
    // With autoGenerate, an id of 0 on insert lets Room assign the next row id, so new channels
    // should leave it unset.
    @PrimaryKey(autoGenerate = true)
    public long id;
    
    @ColumnInfo(name = "stream_id")
    public String streamId; // Original stream ID from source
    public String name;
    @ColumnInfo(name = "stream_type")
    public String streamType;
    @ColumnInfo(name = "stream_url")
    public String streamUrl;
    @ColumnInfo(name = "stream_icon")
    public String streamIcon;
    @ColumnInfo(name = "epg_channel_id")
    public String epgChannelId;
    @ColumnInfo(name = "custom_sid")
    public String customSid;
    @ColumnInfo(name = "direct_source")
    public String directSource;
    
    // Category relationship
    @ColumnInfo(name = "category_id")
    public long categoryId; // Id of the CategoryEntity
    @ColumnInfo(name = "group_title")
    public String groupTitle; // Original group title from source
    
    // Metadata
    @ColumnInfo(name = "tvg_id")
    public String tvgId;
    @ColumnInfo(name = "tvg_logo")
    public String tvgLogo;
    public String added;
    @ColumnInfo(name = "is_adult")
    public int isAdult = 0;
    
    // Usage data
    @ColumnInfo(name = "is_favorite")
    public boolean isFavorite = false;
    // A nullable wrapper, so a channel with no recorded play has no value here; markAsPlayed sets
    // it.
    @ColumnInfo(name = "last_played_at")
    public Long lastPlayedAt;
    @ColumnInfo(name = "play_count")
    public int playCount = 0;
    
    // Timestamps
    @ColumnInfo(name = "created_at")
    public long createdAt = System.currentTimeMillis();
    // Like createdAt, this default applies only to objects built in code; Room overwrites it with
    // the stored value when it loads a row.
    @ColumnInfo(name = "updated_at")
    public long updatedAt = System.currentTimeMillis();
    
    public ChannelEntity() {}
    
    // Helper method to update timestamp
    public void touch() {
        this.updatedAt = System.currentTimeMillis();
    }
    
    // Helper method to mark as played
    public void markAsPlayed() {
        // Increments the count and stamps both times. The clock is read twice, so lastPlayedAt and
        // updatedAt may differ by a few milliseconds.
        this.playCount++;
        this.lastPlayedAt = System.currentTimeMillis();
        this.updatedAt = System.currentTimeMillis();
    }
}
