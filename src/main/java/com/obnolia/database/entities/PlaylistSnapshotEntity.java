/*
 * Room entity whose primary key defaults to a fixed string, so every instance left at that default
 * addresses the same single row of playlist_snapshot.
 */
package com.obnolia.database.entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "playlist_snapshot")
public class PlaylistSnapshotEntity {
    @PrimaryKey
    @NonNull
    public String id = "singleton";
    public String m3uContent;
    public String sourceUrl;
    public long versionTs;
}
