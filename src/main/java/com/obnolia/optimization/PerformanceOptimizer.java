/*
 * Central singleton that rate-limits commands, caches computed grid navigation targets, and pools
 * bitmaps for reuse. It can also poll device memory on the main thread and shrink the cache and
 * pool as usage rises. The navigation cache and the bitmap pool are shared between the public
 * methods and the monitor's cleanup, so either may lose entries between calls. Polling runs only
 * between startMemoryMonitoring and stopMemoryMonitoring.
 */
package com.obnolia.optimization;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Performance Optimizer Class
 * Provides utilities for performance optimization
 */
public class PerformanceOptimizer {

    private static final String TAG = "PerformanceOptimizer";

    /**
     * Created lazily by getInstance and kept for the process lifetime.
     */
    private static PerformanceOptimizer instance;

    // Context
    private final Context appContext;

    // Navigation command debouncing
    private long lastCommandTime = 0;
    /**
     * Minimum wall-clock gap, in milliseconds, that canExecuteCommand requires between accepted
     * commands.
     */
    private static final long MIN_COMMAND_INTERVAL = 100; // 100ms between commands

    // Cache for navigation targets to reduce calculations
    private final LruCache<Integer, Integer> navigationTargetCache;

    // Advanced memory management
    private final ActivityManager activityManager;
    /**
     * Bound to the main looper, so every memory check and both cleanup paths run on the UI thread.
     */
    private final Handler memoryMonitorHandler;
    private boolean memoryMonitoringActive = false;
    private final Runnable memoryMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            // A run that was already queued when monitoring stopped exits here without
            // rescheduling itself.
            if (!memoryMonitoringActive)
                return;

            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);

            // Fraction of device memory not available; e.g. 1.5 GB free of 4 GB gives 0.625, which
            // takes the moderate branch.
            double memoryUsage = 1.0 - ((double) memInfo.availMem / memInfo.totalMem);

            // Above 80% clears everything, above 60% halves, and at or below 60% does nothing.
            if (memoryUsage > 0.8) {
                Log.w(TAG, "High memory usage detected: " + (int) (memoryUsage * 100) + "%");
                performAggressiveCleanup();
            } else if (memoryUsage > 0.6) {
                Log.d(TAG, "Moderate memory usage: " + (int) (memoryUsage * 100) + "%");
                performModerateCleanup();
            }

            // Schedule next check
            memoryMonitorHandler.postDelayed(this, 30000); // Check every 30 seconds
        }
    };

    // Bitmap pool for reusing bitmaps
    private final BitmapMemoryPool bitmapPool;

    // Private constructor
    private PerformanceOptimizer(Context context) {
        // Only the application context is kept, since this object outlives any single screen.
        this.appContext = context.getApplicationContext();
        this.navigationTargetCache = new LruCache<>(100);
        this.activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        this.memoryMonitorHandler = new Handler(Looper.getMainLooper());
        // Keys are "WxH" strings, so the pool holds at most one bitmap per size, up to 50 sizes.
        this.bitmapPool = new BitmapMemoryPool(50); // Pool up to 50 bitmaps
        Log.d(TAG, "PerformanceOptimizer initialized");
    }

    /**
     * Get singleton instance
     */
    public static synchronized PerformanceOptimizer getInstance(Context context) {
        // Later calls return the existing instance and ignore their context argument.
        if (instance == null) {
            instance = new PerformanceOptimizer(context);
        }
        return instance;
    }

    /**
     * Check if command can be executed (debouncing)
     * 
     * @return true if enough time has passed since last command
     */
    public boolean canExecuteCommand() {
        long currentTime = System.currentTimeMillis();
        // Rejected calls leave the timestamp unchanged, so the gap is measured from the last
        // accepted command; e.g. last 1000, now 1050, gives 50 < 100 and returns false.
        if (currentTime - lastCommandTime >= MIN_COMMAND_INTERVAL) {
            lastCommandTime = currentTime;
            return true;
        }
        return false;
    }

    /**
     * Get navigation target from cache, or calculate and cache it
     * 
     * @param currentPosition Current position
     * @param direction       Direction (0=LEFT, 1=RIGHT, 2=UP, 3=DOWN)
     * @return Target position
     */
    public int getNavigationTarget(int currentPosition, int direction) {
        // Position goes in the high bits and direction in the low 8; e.g. position 5, direction 3
        // gives 1280 | 3 = 1283.
        int cacheKey = (currentPosition << 8) | (direction & 0xFF);

        Integer cached = navigationTargetCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        // The cache holds 100 entries, evicting the least recently used, and the monitor may empty
        // or halve it at any time.
        int target = calculateNavigationTarget(currentPosition, direction);
        navigationTargetCache.put(cacheKey, target);
        return target;
    }

    /**
     * Calculate navigation target
     */
    private int calculateNavigationTarget(int currentPosition, int direction) {
        // Results are not clamped to the list bounds; e.g. position 3 going UP returns -7.
        switch (direction) {
            case 0: // LEFT
                return currentPosition - 1;
            case 1: // RIGHT
                return currentPosition + 1;
            case 2: // UP
                return currentPosition - 10; // Assuming grid of 10 columns
            case 3: // DOWN
                return currentPosition + 10;
            default:
                return currentPosition;
        }
    }

    /**
     * Clear navigation cache
     */
    public void clearNavigationCache() {
        navigationTargetCache.evictAll();
        Log.d(TAG, "Navigation cache cleared");
    }

    /**
     * Batch update RecyclerView for performance
     * 
     * @param recyclerView    RecyclerView to update
     * @param batchOperations Block to execute within update batch
     */
    public void batchUpdateRecyclerView(RecyclerView recyclerView, Runnable batchOperations) {
        // Null arguments make the call a silent no-op.
        if (recyclerView == null || batchOperations == null)
            return;

        // The finally block unfreezes layout even if the batch throws; without it the list would
        // stay frozen.
        try {
            // Disable layout during update
            recyclerView.setLayoutFrozen(true);

            // Execute update
            batchOperations.run();

            // Notify changes
            if (recyclerView.getAdapter() != null) {
                // A full data-set change is reported whatever the batch actually modified.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        } finally {
            // Re-enable layout
            recyclerView.setLayoutFrozen(false);
        }
    }

    /**
     * Start memory monitoring
     */
    public void startMemoryMonitoring() {
        // Prevents a second post, which would start two self-rescheduling loops.
        if (memoryMonitoringActive)
            return;

        memoryMonitoringActive = true;
        // The first check runs as soon as the main thread is free, and each run then reposts
        // itself 30 seconds later.
        memoryMonitorHandler.post(memoryMonitorRunnable);
        Log.d(TAG, "Memory monitoring started");
    }

    /**
     * Stop memory monitoring
     */
    public void stopMemoryMonitoring() {
        memoryMonitoringActive = false;
        memoryMonitorHandler.removeCallbacks(memoryMonitorRunnable);
        Log.d(TAG, "Memory monitoring stopped");
    }

    /**
     * Perform aggressive memory cleanup when memory usage is high
     */
    private void performAggressiveCleanup() {
        navigationTargetCache.evictAll();
        // Pooled bitmaps are recycled, not just dropped, so they become unusable.
        bitmapPool.clearPool();

        // Force garbage collection
        System.gc();

        Log.d(TAG, "Aggressive cleanup performed");
    }

    /**
     * Perform moderate memory cleanup
     */
    private void performModerateCleanup() {
        // Shrinks the current contents to 50 entries; maxSize stays 100, so the cache grows back.
        navigationTargetCache.trimToSize(navigationTargetCache.maxSize() / 2);
        // Removes about half of the pooled bitmaps, recycling each one.
        bitmapPool.trimPool(0.5f);

        Log.d(TAG, "Moderate cleanup performed");
    }

    /**
     * Get memory usage statistics
     */
    public MemoryStats getMemoryStats() {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);

        MemoryStats stats = new MemoryStats();
        // Integer division truncates to whole megabytes, and the percent is derived from those
        // truncated values.
        stats.totalMemoryMB = memInfo.totalMem / (1024 * 1024);
        stats.availableMemoryMB = memInfo.availMem / (1024 * 1024);
        stats.usedMemoryMB = stats.totalMemoryMB - stats.availableMemoryMB;
        stats.usagePercent = (stats.usedMemoryMB * 100.0) / stats.totalMemoryMB;
        stats.lowMemory = memInfo.lowMemory;

        return stats;
    }

    /**
     * Get bitmap from pool
     */
    public Bitmap getBitmapFromPool(int width, int height) {
        return bitmapPool.getBitmap(width, height);
    }

    /**
     * Return bitmap to pool
     */
    public void recycleBitmap(Bitmap bitmap) {
        bitmapPool.recycleBitmap(bitmap);
    }

    /**
     * Memory statistics data class
     */
    public static class MemoryStats {
        public long totalMemoryMB;
        public long availableMemoryMB;
        public long usedMemoryMB;
        public double usagePercent;
        public boolean lowMemory;

        @Override
        public String toString() {
            // Produces e.g. "Memory: 2048MB/4096MB (50.0%) - Low: false".
            return String.format("Memory: %dMB/%dMB (%.1f%%) - Low: %s",
                    usedMemoryMB, totalMemoryMB, usagePercent, lowMemory);
        }
    }

    /**
     * Bitmap memory pool for reusing bitmaps
     */
    private static class BitmapMemoryPool {
        private final Map<String, Bitmap> pool;
        private final int maxPoolSize;

        BitmapMemoryPool(int maxSize) {
            this.pool = new ConcurrentHashMap<>();
            this.maxPoolSize = maxSize;
        }

        /**
         * Removal hands the bitmap to the caller; a recycled entry is discarded, and a new RGB_565
         * bitmap is created instead.
         */
        Bitmap getBitmap(int width, int height) {
            String key = width + "x" + height;
            Bitmap bitmap = pool.remove(key);

            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }

            // Create new bitmap if not in pool
            return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        }

        void recycleBitmap(Bitmap bitmap) {
            if (bitmap == null || bitmap.isRecycled())
                return;
            // When the pool is full, the returned bitmap is simply not kept; it is not recycled.
            if (pool.size() >= maxPoolSize)
                return;

            String key = bitmap.getWidth() + "x" + bitmap.getHeight();
            // A second bitmap of the same size replaces the first in the map without recycling it.
            pool.put(key, bitmap);
        }

        void clearPool() {
            for (Bitmap bitmap : pool.values()) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            pool.clear();
        }

        void trimPool(float percentage) {
            // The argument is the fraction to remove, truncated; e.g. 7 entries at 0.5 removes 3,
            // and a single entry removes none.
            int targetSize = (int) (pool.size() * percentage);
            int toRemove = targetSize;

            // ConcurrentHashMap iteration tolerates removal during the loop; which entries go
            // first is unspecified.
            for (Map.Entry<String, Bitmap> entry : pool.entrySet()) {
                if (toRemove <= 0)
                    break;

                Bitmap bitmap = entry.getValue();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                pool.remove(entry.getKey());
                toRemove--;
            }
        }
    }
}
