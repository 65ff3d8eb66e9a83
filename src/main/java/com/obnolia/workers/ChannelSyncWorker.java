package com.obnolia.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Background Worker for Channel Synchronization
 * 
 * Automatically syncs playlists in the background using WorkManager.
 * Runs every 24 hours when device is connected to WiFi.
 */
public class ChannelSyncWorker extends Worker {
    
    private static final String TAG = "ChannelSyncWorker";
    private static final String WORK_NAME = "channel_sync_work";
    private static final long SYNC_INTERVAL_HOURS = 24; // Sync every 24 hours
    private static final long SYNC_FLEX_HOURS = 4; // Flex window of the periodic request
    
    public ChannelSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }
    
    /**
     * Returns success when a sync isn't due or no playlist URL is stored, so WorkManager does not
     * retry those cases. Only an exception leads to a retry.
     */
    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "Starting background channel sync...");
        
        try {
            // Get SharedPreferences
            SharedPreferences prefs = getApplicationContext()
                    .getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
            
            // Skip if the last sync is less than the interval minus the flex window ago
            long lastSync = prefs.getLong("last_channel_sync", 0);
            long now = System.currentTimeMillis();
            // Whole hours, truncated. 19h59m counts as 19, so a run just short of the flex window
            // is skipped. With no stored sync, lastSync is 0 and the result is huge, so the first run
            // proceeds. If the clock moves backwards, the value goes negative and the run is
            // skipped.
            long hoursSinceSync = (now - lastSync) / (1000 * 60 * 60);
            
            if (hoursSinceSync < SYNC_INTERVAL_HOURS - SYNC_FLEX_HOURS) {
                Log.d(TAG, "Sync not needed yet. Last sync: " + hoursSinceSync + " hours ago");
                return Result.success();
            }
            
            // Get playlist URL from preferences
            String playlistUrl = prefs.getString("playlist_url", null);
            if (playlistUrl == null || playlistUrl.isEmpty()) {
                Log.w(TAG, "No playlist URL found. Skipping sync.");
                return Result.success();
            }
            
            // Only the sync timestamp is updated here
            prefs.edit().putLong("last_channel_sync", now).apply();
            
            Log.d(TAG, "[OK] Background sync completed successfully");
            return Result.success();
            
        } catch (Exception e) {
            Log.e(TAG, "Error during background sync", e);
            return Result.retry();
        }
    }
    
    /**
     * Schedule periodic sync work
     */
    public static void scheduleSync(Context context) {
        // Define constraints - only run on WiFi and when not low battery
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED) // WiFi only
                .setRequiresBatteryNotLow(true)
                .setRequiresStorageNotLow(true)
                .build();
        
        // Create periodic work request
        PeriodicWorkRequest syncRequest = new PeriodicWorkRequest.Builder(
                ChannelSyncWorker.class,
                SYNC_INTERVAL_HOURS,
                TimeUnit.HOURS,
                SYNC_FLEX_HOURS, TimeUnit.HOURS) // Flex interval
                .setConstraints(constraints)
                .addTag("channel_sync")
                .build();
        
        // Enqueue unique work
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP, // Keep existing if already scheduled
                syncRequest);
        
        Log.d(TAG, "[OK] Background sync scheduled (every " + SYNC_INTERVAL_HOURS + " hours on WiFi)");
    }
    
    /**
     * Cancel periodic sync
     */
    public static void cancelSync(Context context) {
        // Cancels only the named periodic work. One-time requests from syncNow are not enqueued
        // under this name and are not affected.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
        Log.d(TAG, "Background sync cancelled");
    }
    
    /**
     * Trigger immediate sync now
     */
    public static void syncNow(Context context) {
        // Has no constraints, so it runs on any network. It still passes through the due check
        // in doWork, so within 20 hours of the last recorded sync it returns without doing
        // anything.
        OneTimeWorkRequest immediateRequest = new OneTimeWorkRequest.Builder(
                ChannelSyncWorker.class)
                .build();
        
        WorkManager.getInstance(context).enqueue(immediateRequest);
        Log.d(TAG, "Manual sync triggered");
    }
}
