/*
 * Moves a channel cache that was stored as a JSON string in SharedPreferences into Room tables
 * once, then deletes the old preference entries. migrateIfNeeded checks a saved flag and looks for
 * the JSON under two keys. When nothing needs doing it answers on the caller's thread. Otherwise
 * it runs migrateCache on a single background thread, then sets the flag, calls cleanOldCache and
 * reports through MigrationCallback. migrateCache inserts every category before any channel, so
 * each channel can point at the database id returned for its category.
 */
package com.obnolia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obnolia.database.TvixDatabase;
import com.obnolia.database.entities.CategoryEntity;
import com.obnolia.database.entities.ChannelEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cache Migration Helper
 * Migrates old SharedPreferences cache to Room Database
 */
public class CacheMigrationHelper {
    
    private static final String TAG = "CacheMigration";
    /**
     * The migration flag and the old cache keys live in this same preferences file, so
     * cleanOldCache edits the file that holds the flag.
     */
    private static final String PREF_NAME = "tvix_data";
    private static final String KEY_MIGRATED = "cache_migrated_to_room";
    
    // Old cache keys to check
    private static final String OLD_CACHE_KEY_CHANNELS = "channels_cache";
    /**
     * This key is read first; OLD_CACHE_KEY_CHANNELS is read only when this one is missing or
     * empty.
     */
    private static final String OLD_CACHE_KEY_JSON = "channels_payload_v1";
    private static final String OLD_CACHE_KEY_TIME = "channels_cache_time";
    
    /**
     * Migration complete callback
     */
    public interface MigrationCallback {
        /**
         * Receives true only after the background run finishes. It receives false, on the calling
         * thread, when the flag was already set or when no old cache existed.
         */
        void onMigrationComplete(boolean migrated);
        /**
         * Runs on the executor thread and receives the exception message, which can be null.
         */
        void onMigrationError(String error);
    }
    
    /**
     * Perform one-time migration from SharedPreferences to Room
     * This is safe to call multiple times - will only migrate once
     */
    public static void migrateIfNeeded(Context context, MigrationCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        
        // Check if already migrated
        if (prefs.getBoolean(KEY_MIGRATED, false)) {
            Log.d(TAG, "Migration already completed. Skipping.");
            if (callback != null) callback.onMigrationComplete(false);
            return;
        }
        
        // Check if there's old cache to migrate
        String oldCache = prefs.getString(OLD_CACHE_KEY_JSON, null);
        // An empty string under the newer key is treated the same as a missing value.
        if (oldCache == null || oldCache.isEmpty()) {
            oldCache = prefs.getString(OLD_CACHE_KEY_CHANNELS, null);
        }
        
        if (oldCache == null || oldCache.isEmpty()) {
            Log.d(TAG, "No old cache found. Marking as migrated.");
            // With nothing to move, the flag is set at once, so later calls return early without
            // reading the cache keys.
            prefs.edit().putBoolean(KEY_MIGRATED, true).apply();
            if (callback != null) callback.onMigrationComplete(false);
            return;
        }
        
        // Migrate in background thread
        Log.d(TAG, "Starting migration from SharedPreferences to Room...");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final String finalOldCache = oldCache;
        
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from parsing or inserting skips the flag and the cleanup
                    // below. The old cache stays in place, so the next call tries the migration
                    // again.
                    migrateCache(context, finalOldCache);
                    
                    // Mark as migrated
                    prefs.edit().putBoolean(KEY_MIGRATED, true).apply();
                    
                    // Clean up old cache
                    cleanOldCache(prefs);
                    
                    Log.d(TAG, "[OK] Migration completed successfully");
                    // This callback runs on the executor thread, not the main thread, so listeners
                    // that touch views need to switch threads.
                    if (callback != null) callback.onMigrationComplete(true);
                    
                } catch (Exception e) {
                    Log.e(TAG, "Migration failed", e);
                    if (callback != null) callback.onMigrationError(e.getMessage());
                }
            }
        });
        // shutdown does not cancel the queued task. It lets run finish and then lets the thread
        // end.
        executor.shutdown();
    }
    
    /**
     * Migrate cache data from JSON to Room entities
     */
    private static void migrateCache(Context context, String jsonCache) throws Exception {
        // Malformed text throws here, and migrateIfNeeded catches it and reports it through
        // onMigrationError.
        JSONObject root = new JSONObject(jsonCache);
        JSONArray categoriesArray = root.optJSONArray("categories");
        
        // Returning here still counts as success: the caller then sets the flag and deletes the
        // old keys.
        if (categoriesArray == null || categoriesArray.length() == 0) {
            Log.w(TAG, "No categories found in old cache");
            return;
        }
        
        TvixDatabase db = TvixDatabase.getInstance(context);
        Map<String, Long> categoryIdMap = new HashMap<>();
        
        // Step 1: Migrate categories
        List<CategoryEntity> categories = new ArrayList<>();
        for (int i = 0; i < categoriesArray.length(); i++) {
            JSONObject catJson = categoriesArray.getJSONObject(i);
            
            CategoryEntity category = new CategoryEntity();
            // A missing id falls back to the array index, so the third category becomes "cat_2".
            // The second pass builds its key the same way, so the map lookup still matches.
            category.categoryId = catJson.optString("categoryId", "cat_" + i);
            category.categoryName = catJson.optString("categoryName", "Unknown");
            category.categoryType = catJson.optString("categoryType", "category");
            category.sourceType = "m3u";
            category.channelCount = 0; // Will update after channels
            
            // The returned row id is stored under the JSON categoryId, so channels get the
            // database key. If two categories share one categoryId, the later row id replaces the
            // earlier one.
            long id = db.categoryDao().insert(category);
            categoryIdMap.put(category.categoryId, id);
            categories.add(category);
        }
        
        Log.d(TAG, "[OK] Migrated " + categories.size() + " categories");
        
        // Step 2: Migrate channels
        int totalChannels = 0;
        for (int i = 0; i < categoriesArray.length(); i++) {
            JSONObject catJson = categoriesArray.getJSONObject(i);
            // Uses the same default as the first pass, because categoryIdMap is keyed by this
            // string.
            String categoryId = catJson.optString("categoryId", "cat_" + i);
            Long dbCategoryId = categoryIdMap.get(categoryId);
            
            if (dbCategoryId == null) continue;
            
            JSONArray channelsArray = catJson.optJSONArray("channels");
            if (channelsArray == null) continue;
            
            List<ChannelEntity> channels = new ArrayList<>();
            for (int j = 0; j < channelsArray.length(); j++) {
                JSONObject chJson = channelsArray.getJSONObject(j);
                
                ChannelEntity channel = new ChannelEntity();
                // Default ids use the running total across all categories, not the index within
                // this category, so the fifth channel overall becomes "ch_4".
                channel.streamId = chJson.optString("streamId", "ch_" + totalChannels);
                channel.name = chJson.optString("name", "Unknown Channel");
                channel.streamUrl = chJson.optString("url", "");
                channel.streamType = chJson.optString("streamType", "live");
                channel.categoryId = dbCategoryId;
                channel.tvgId = chJson.optString("tvgId", null);
                channel.tvgLogo = chJson.optString("tvgLogo", null);
                channel.groupTitle = chJson.optString("groupTitle", null);
                
                channels.add(channel);
                totalChannels++;
            }
            
            // Bulk insert channels
            if (!channels.isEmpty()) {
                // Each category's channels go to the database in one insertAll call rather than
                // one insert per channel.
                db.channelDao().insertAll(channels);
            }
            
            // Update category channel count
            db.categoryDao().updateChannelCount(dbCategoryId, channels.size(), System.currentTimeMillis());
        }
        
        Log.d(TAG, "[OK] Migrated " + totalChannels + " channels");
    }
    
    /**
     * Clean old cache from SharedPreferences
     */
    private static void cleanOldCache(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(OLD_CACHE_KEY_CHANNELS);
        editor.remove(OLD_CACHE_KEY_TIME);
        editor.remove(OLD_CACHE_KEY_JSON);
        // Two extra keys that migrateIfNeeded never reads are removed together with the three
        // cache keys.
        editor.remove("playlist_data"); // Old playlist cache
        editor.remove("playlist_m3u_cache"); // Old M3U cache
        editor.apply();
        
        Log.d(TAG, "[OK] Cleaned old SharedPreferences cache");
    }
}
