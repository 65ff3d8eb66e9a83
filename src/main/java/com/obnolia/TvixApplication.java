/*
 * Sets up process-wide behaviour once the app process starts: it applies the saved theme and then
 * the saved or auto-detected locale before any UI inflates, turns on StrictMode logging in debug
 * builds, installs a crash handler that shows an error screen in non-debug builds, and registers
 * two periodic WorkManager jobs for playlist and EPG refresh. Each startup step sits in its own
 * try/catch, so one failing step is only logged and the rest still run. Later, onTrimMemory
 * enqueues at most one one-time playlist refresh per process when the UI is hidden, throttled by a
 * stored timestamp.
 */
package com.obnolia;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.obnolia.managers.SettingsManager;
import com.obnolia.managers.ThemeManager;
import com.obnolia.workers.EPGRefreshWorker;
import com.obnolia.workers.PlaylistRefreshWorker;

import java.util.concurrent.TimeUnit;

public class TvixApplication extends Application {
    private static final String TAG = "TvixApplication";
    /**
     * Set only in onTrimMemory and never cleared in this class, so once true it stays true for the
     * life of the process.
     */
    private static boolean sExitRefreshScheduled = false;
    
    /**
     * Runs before onCreate, so resource lookups through this Application's context go through the
     * wrapped base.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Wrap context with selected locale
        super.attachBaseContext(com.obnolia.utils.LocaleHelper.wrap(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Apply saved theme immediately (before other initialization)
        try {
            ThemeManager themeManager = ThemeManager.getInstance(this);
            themeManager.applySavedTheme();
            Log.d(TAG, "✅ Theme applied: " + themeManager.getCurrentTheme());
        } catch (Exception e) {
            Log.w(TAG, "Failed to apply theme: " + e.getMessage());
        }
        
        // Apply saved locale immediately on start (before any UI inflates)
        try {
            // The auto-detect call runs before getCurrentLanguage is read, so on a first launch
            // with no stored language the detected choice can feed applyAppLocale.
            SettingsManager settingsManager = new SettingsManager(this);
            // Auto-detect the language if none has been set yet
            settingsManager.applyAutoLanguageIfEmpty(this);
            // Apply stored language code selection for this process
            settingsManager.applyAppLocale(settingsManager.getCurrentLanguage());
        } catch (Exception e) {
            Log.w(TAG, "Failed to apply saved locale: " + e.getMessage());
        }
        Log.d(TAG, "TvixApplication onCreate()");
        
        try {
            // Enable StrictMode in debug builds only
            if (BuildConfig.DEBUG) {
                // The thread policy applies only to the calling thread, here the main thread;
                // penaltyLog reports violations to the log instead of crashing.
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build());
                    
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build());
                    
                Log.d(TAG, "StrictMode enabled (debug)");
            }
        } catch (Exception e) {
            Log.d(TAG, "StrictMode configuration skipped: " + e.getMessage());
        }
        
        Log.d(TAG, "TvixApplication initialized successfully");

        // Global crash handler to open ErrorActivity (release builds only)
        try {
            // Installed only when DEBUG is false; with the DEBUG value set in BuildConfig, the
            // platform's default crash handling is left in place.
            if (!BuildConfig.DEBUG) {
                Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                    try {
                        Intent intent = new Intent(TvixApplication.this, com.obnolia.activities.ErrorActivity.class);
                        // NEW_TASK is needed to start an activity from a non-activity context, and
                        // CLEAR_TASK drops the existing back stack behind the error screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("error_message", getString(R.string.common_error_unknown));
                        startActivity(intent);
                    } catch (Throwable ignored) {
                    }
                    // Reached even if starting the error screen throws, so the crashed process
                    // always ends; System.exit follows as a second way out.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                });
            }
        } catch (Throwable ignored) {}

        // Schedule periodic playlist refresh in background
        try {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build();
            // The unique name with KEEP means each process start leaves an already-enqueued job
            // and its 6-hour schedule untouched instead of restarting it.
            PeriodicWorkRequest periodicRefresh = new PeriodicWorkRequest.Builder(
                    PlaylistRefreshWorker.class, 6, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .addTag("playlist_periodic_refresh")
                    .build();
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                    "playlist_periodic_refresh",
                    ExistingPeriodicWorkPolicy.KEEP,
                    periodicRefresh);
            Log.d(TAG, "Periodic playlist refresh scheduled");
        } catch (Throwable t) {
            // Catching Throwable rather than Exception keeps errors such as missing classes from
            // aborting the rest of onCreate.
            Log.w(TAG, "WorkManager schedule failed (older devices?): " + t.getMessage());
        }

        // Schedule periodic EPG refresh
        try {
            Constraints epgConstraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build();
            // Uses its own unique name, so this 12-hour job coexists with the playlist job instead
            // of replacing it.
            PeriodicWorkRequest epgRefresh = new PeriodicWorkRequest.Builder(
                    EPGRefreshWorker.class, 12, TimeUnit.HOURS)
                    .setConstraints(epgConstraints)
                    .addTag("epg_refresh_work")
                    .build();
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                    "epg_refresh_work",
                    ExistingPeriodicWorkPolicy.KEEP,
                    epgRefresh);
            Log.d(TAG, "Periodic EPG refresh scheduled");
        } catch (Throwable t) {
            Log.w(TAG, "EPG WorkManager schedule failed: " + t.getMessage());
        }
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "Low memory warning received");
        
        // Clear Glide memory cache on low memory
        try {
            // Clearing the image cache is best effort; any failure is ignored.
            com.bumptech.glide.Glide.get(this).clearMemory();
        } catch (Throwable ignored) {}
    }
    
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "Memory trim requested, level: " + level);
        
        // Trigger one-time refresh when app goes to background (UI hidden)
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            if (!sExitRefreshScheduled) {
                try {
                    Constraints constraints = new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .setRequiresBatteryNotLow(true)
                            .build();
                    // Plain enqueue is not deduplicated by WorkManager; the static flag is what
                    // limits this to one request per process.
                    OneTimeWorkRequest oneTimeRefresh = new OneTimeWorkRequest.Builder(PlaylistRefreshWorker.class)
                            .setConstraints(constraints)
                            .addTag("playlist_refresh_on_exit")
                            .build();
                    // Throttle using SharedPreferences timestamp to avoid frequent runs
                    long now = System.currentTimeMillis();
                    android.content.SharedPreferences sp = getSharedPreferences("tvix_prefs", MODE_PRIVATE);
                    long last = sp.getLong("last_playlist_refresh", 0L);
                    // The window is 15 × 60 × 1000 = 900000 ms. With no stored timestamp, last is
                    // 0 and the difference is huge, so work is enqueued; if last was 600000 ms (10
                    // minutes) ago, the run is skipped.
                    if (now - last > 15 * 60 * 1000) {
                        WorkManager.getInstance(this).enqueue(oneTimeRefresh);
                        Log.d(TAG, "Enqueued one-time playlist refresh on UI hidden");
                    } else {
                        Log.d(TAG, "Skip one-time refresh; ran recently");
                    }
                    // Set after both branches, so even a skipped run blocks later attempts in this
                    // process; if building or enqueuing throws, the flag stays false and the next
                    // UI-hidden event tries again.
                    sExitRefreshScheduled = true;
                } catch (Throwable t) {
                    Log.w(TAG, "Failed to enqueue refresh on UI hidden: " + t.getMessage());
                }
            }
        }
    }
}
