package com.obnolia.database;

import android.content.Context;
import android.util.Log;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.obnolia.database.dao.CategoryDao;
import com.obnolia.database.dao.ChannelDao;
import com.obnolia.database.dao.EPGDao;
import com.obnolia.database.dao.FavoriteAppDao;
import com.obnolia.database.dao.MovieCategoryDao;
import com.obnolia.database.dao.MovieDao;
import com.obnolia.database.dao.PlaylistSnapshotDao;
import com.obnolia.database.entities.CategoryEntity;
import com.obnolia.database.entities.ChannelEntity;
import com.obnolia.database.entities.EPGEntity;
import com.obnolia.database.entities.FavoriteAppEntity;
import com.obnolia.database.entities.MovieCategoryEntity;
import com.obnolia.database.entities.MovieEntity;
import com.obnolia.database.entities.PlaylistSnapshotEntity;

/**
 * TvixDatabase - Room database principal
 * 
 * Lazy-loading pour démarrage rapide
 */
@Database(
    entities = {
        CategoryEntity.class,
        ChannelEntity.class,
        MovieCategoryEntity.class,
        MovieEntity.class,
        EPGEntity.class,
        PlaylistSnapshotEntity.class,
        FavoriteAppEntity.class
    },
    version = 6,
    exportSchema = false
)
public abstract class TvixDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "obnolia.db";
    // volatile makes the fully built instance visible to threads that read it without taking the
    // lock.
    private static volatile TvixDatabase INSTANCE = null;

    /**
     * DAOs
     */
    public abstract CategoryDao categoryDao();
    public abstract ChannelDao channelDao();
    public abstract MovieCategoryDao movieCategoryDao();
    public abstract MovieDao movieDao();
    public abstract EPGDao epgDao();
    public abstract PlaylistSnapshotDao playlistSnapshotDao();
    public abstract FavoriteAppDao favoriteAppDao();

    /**
     * LAZY-LOADING : Initialisation paresseuse de la base de données
     * La base n'est créée qu'au premier accès, pas au démarrage de l'app
     * 
     * @param context Context (sera converti en ApplicationContext)
     * @return Instance singleton de la base
     */
    public static TvixDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (TvixDatabase.class) {
                // Checked again under the lock so that two threads which both saw null build only
                // one database.
                if (INSTANCE == null) {
                    Log.d("TvixDatabase", "🚀 Lazy initializing database...");
                    long startTime = System.currentTimeMillis();
                    
                    // The application context keeps the singleton from holding on to an Activity.
                    // On a version change every table is dropped and recreated, so all stored rows
                    // are lost.
                    INSTANCE = Room.databaseBuilder(
                        context.getApplicationContext(), // Toujours ApplicationContext
                        TvixDatabase.class,
                        DATABASE_NAME
                    )
                    .fallbackToDestructiveMigration() // Recreate DB si version change
                    .build();
                    
                    long initTime = System.currentTimeMillis() - startTime;
                    Log.d("TvixDatabase", "✅ Database initialized in " + initTime + "ms");
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Vérifier si la base est déjà initialisée
     */
    public static boolean isInitialized() {
        return INSTANCE != null;
    }

    /**
     * Vider complètement toutes les données de l'application
     */
    public void clearAllData() {
        // Playlist snapshots and favorite apps are left untouched. Room rejects these queries on
        // the main thread, so call this from a background thread.
        categoryDao().deleteAll();
        channelDao().deleteAll();
        movieCategoryDao().deleteAll();
        movieDao().deleteAll();
        epgDao().deleteAll();
    }

    /**
     * Nettoyer le cache plus vieux que 24 heures
     */
    public void cleanOldCache() {
        // 24 h = 86,400,000 ms, which still fits in an int. Rows with last_sync_time 0 are kept.
        // EPG rows are removed by end_time, so only programmes that ended over a day ago go.
        long twentyFourHoursAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
        categoryDao().deleteOlderThan(twentyFourHoursAgo);
        channelDao().deleteOlderThan(twentyFourHoursAgo);
        movieCategoryDao().deleteOlderThan(twentyFourHoursAgo);
        movieDao().deleteOlderThan(twentyFourHoursAgo);
        // EPG cache uses different method (deleteExpiredEPG)
        epgDao().deleteExpiredEPG(twentyFourHoursAgo);
    }
}
