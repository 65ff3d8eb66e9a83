package com.obnolia.database.entities;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Channel entity for Room database
 */
@Entity(
    tableName = "channels",
    indices = {
        @Index(value = {"categoryId", "name"}),
        @Index(value = "streamId"),
        @Index(value = "epgChannelId"),
        @Index(value = "streamType"),
        @Index(value = "isFavorite"),
        @Index(value = "lastPlayedAt")
    }
)
public class ChannelEntity {
    // No foreign key is declared, so deleting a category does not remove its channels. Room
    // assigns the id on insert while it is 0.
    @PrimaryKey(autoGenerate = true)
    public long id;
    
    public String streamId; // Original stream ID from source
    public String name;
    public String streamType;
    public String streamUrl;
    public String streamIcon;
    public String epgChannelId;
    public String customSid;
    public String directSource;
    
    // Category relationship
    public long categoryId; // Id of the CategoryEntity
    public String groupTitle; // Original group title from source
    
    // Metadata
    public String tvgId;
    public String tvgLogo;
    public String added;
    // This flag is an int, not a boolean like isFavorite. 0 is the default.
    public int isAdult = 0;
    
    // Usage data
    public boolean isFavorite = false;
    // Boxed so that null can mean the channel has never been played.
    public Long lastPlayedAt;
    public int playCount = 0;
    
    // Timestamps
    public long createdAt = System.currentTimeMillis();
    public long updatedAt = System.currentTimeMillis();
    
    public ChannelEntity() {}
    
    // Helper method to update timestamp
    public void touch() {
        this.updatedAt = System.currentTimeMillis();
    }
    
    // Helper method to mark as played
    public void markAsPlayed() {
        // The clock is read twice, so lastPlayedAt and updatedAt can differ by a millisecond.
        this.playCount++;
        this.lastPlayedAt = System.currentTimeMillis();
        this.updatedAt = System.currentTimeMillis();
    }
}
