package com.obnolia.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

import com.obnolia.database.entities.PlaylistSnapshotEntity;

/**
 * PlaylistSnapshotDao - the one playlist snapshot row (id "singleton") is written over each time.
 */
@Dao
public interface PlaylistSnapshotDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(PlaylistSnapshotEntity snapshot);
}
