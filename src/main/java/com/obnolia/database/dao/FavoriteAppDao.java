/*
 * Room DAO for the favorite_apps table, read in ascending position order either as observable
 * LiveData or synchronously, with lookups by package name or position, replacing inserts, deletes
 * and count and max-position queries.
 */
package com.obnolia.database.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.obnolia.database.entities.FavoriteAppEntity;

import java.util.List;

/**
 * DAO pour gérer les apps favorites de l'écran d'accueil
 */
@Dao
public interface FavoriteAppDao {
    
    /**
     * Room re-runs this query and emits a new list whenever favorite_apps changes.
     */
    @Query("SELECT * FROM favorite_apps ORDER BY position ASC")
    LiveData<List<FavoriteAppEntity>> getAllFavoriteApps();
    
    /**
     * Blocking variant; Room rejects it on the main thread unless the database allows that.
     */
    @Query("SELECT * FROM favorite_apps ORDER BY position ASC")
    List<FavoriteAppEntity> getAllFavoriteAppsSync();
    
    @Query("SELECT * FROM favorite_apps WHERE package_name = :packageName LIMIT 1")
    FavoriteAppEntity getAppByPackage(String packageName);
    
    @Query("SELECT * FROM favorite_apps WHERE position = :position LIMIT 1")
    FavoriteAppEntity getAppByPosition(int position);
    
    /**
     * On a key conflict the old row is deleted and this one inserted; returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(FavoriteAppEntity app);
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<FavoriteAppEntity> apps);
    
    @Update
    void update(FavoriteAppEntity app);
    
    @Delete
    void delete(FavoriteAppEntity app);
    
    @Query("DELETE FROM favorite_apps WHERE package_name = :packageName")
    void deleteByPackage(String packageName);
    
    @Query("DELETE FROM favorite_apps")
    void deleteAll();
    
    @Query("SELECT COUNT(*) FROM favorite_apps")
    int getCount();
    
    /**
     * Boxed because MAX over an empty table yields NULL, so this returns null rather than 0 when
     * no apps are stored.
     */
    @Query("SELECT MAX(position) FROM favorite_apps")
    Integer getMaxPosition();
}
