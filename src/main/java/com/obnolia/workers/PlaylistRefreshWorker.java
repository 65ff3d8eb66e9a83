/*
 * Runs one playlist cache refresh through the repository and, when it succeeds, records the time
 * in the "tvix_prefs" preferences. Both a false result and an exception end the run as failure, so
 * this worker never asks WorkManager to retry it.
 */
package com.obnolia.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obnolia.data.DefaultPlaylistRepository;
import com.obnolia.data.PlaylistRepository;

// WorkManager Worker to refresh playlist cache asynchronously
public class PlaylistRefreshWorker extends Worker {
    private static final String TAG = "PlaylistRefreshWorker";
    public static final String UNIQUE_WORK_NAME = "playlist_periodic_refresh";
    /**
     * A new repository is created for each worker instance.
     */
    private final PlaylistRepository repository = new DefaultPlaylistRepository();

    public PlaylistRefreshWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Log.d(TAG, "Starting periodic playlist refresh...");
            boolean success = repository.refreshPlaylistCache(getApplicationContext());
            Log.d(TAG, "Periodic playlist refresh result: " + success);
            
            if (success) {
                // Update last refresh timestamp
                try {
                    // Any error while saving the timestamp is swallowed, so a successful refresh
                    // still reports success.
                    getApplicationContext()
                        .getSharedPreferences("tvix_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putLong("last_playlist_refresh", System.currentTimeMillis())
                        .apply();
                } catch (Throwable ignored) {}
                
                return Result.success();
            } else {
                // IMPORTANT: Return failure instead of retry to prevent excessive retries
                // that could overwhelm the server.
                Log.w(TAG, "Playlist refresh failed - stopping retries to prevent server spam");
                // Failure rather than retry means this run is not attempted again by WorkManager.
                return Result.failure();
            }
        } catch (Exception e) {
            Log.e(TAG, "Refresh error", e);
            // IMPORTANT: Return failure instead of retry on exception too
            return Result.failure();
        }
    }
}
