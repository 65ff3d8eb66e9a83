/*
 * A process-wide singleton that caches objects by string key in three tiers: an LruCache holding
 * strong references, an access-ordered map of at most 50 soft references, and an unbounded map of
 * weak references. It also keeps a small pool of reusable bitmaps keyed by their size. putCache
 * writes to the chosen tier and then checks memory. Every 30 seconds it drops cleared references,
 * and whenever heap use is above 80% it halves the main cache and empties the weak tier and the
 * bitmap pool. getCache searches main, then soft, then weak. Entries evicted from main whose key
 * starts with channel_, category_ or m3u_ move to the soft tier.
 */
package com.obnolia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GalaTv-style MemoryManager
 * Multi-level caching: Main (Hard) -> Soft -> Weak
 * Optimized for performance and memory usage
 */
public class MemoryManager {

    private static final String TAG = "MemoryManager";
    /**
     * The LruCache limit is counted in sizeOf units, not entries, so a single large list can use
     * it all.
     */
    private static final int CHANNEL_CACHE_SIZE = 200;
    private static final int BITMAP_CACHE_SIZE = 20;
    private static final int SOFT_CACHE_SIZE = 50;
    /**
     * The minimum time between reference sweeps in checkMemoryPressure; nothing here asks the
     * runtime to collect garbage.
     */
    private static final long GC_INTERVAL_MS = 30000; // 30 seconds

    /**
     * volatile is needed so the double-checked locking in getInstance never publishes a partly
     * built instance.
     */
    private static volatile MemoryManager instance;
    private static final Object lock = new Object();

    /**
     * Held weakly so the singleton does not keep an Activity or other Context alive.
     */
    private WeakReference<Context> contextRef;

    // GalaTv-style multi-level cache
    private final LruCache<String, Object> mainCache; // Hard reference
    /**
     * The map is access-ordered, so even a get reorders it; the synchronized wrapper is needed for
     * plain reads from several threads too.
     */
    private final Map<String, SoftReference<Object>> softCache; // Soft reference
    private final Map<String, WeakReference<Object>> weakCache; // Weak reference

    // Bitmap pool for memory efficiency
    private final BitmapPool bitmapPool;

    // Performance monitoring
    private long lastGcTime = 0;

    // Cache level enumeration
    public enum CacheLevel {
        MAIN, SOFT, WEAK
    }

    private MemoryManager() {
        // Main LRU cache - keeps important items
        mainCache = new LruCache<String, Object>(CHANNEL_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Object value) {
                // A List costs its element count and a String costs one unit per 1024 chars
                // (minimum 1); anything else costs 1. A 250-element list exceeds the 200 limit, so
                // LruCache evicts it right after the put, and with a channel_ key it lands in
                // softCache instead.
                if (value instanceof List) {
                    return ((List<?>) value).size();
                } else if (value instanceof String) {
                    return Math.max(1, ((String) value).length() / 1024); // KB
                }
                return 1;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Object oldValue, Object newValue) {
                // evicted is false when an entry is replaced or removed explicitly, so only
                // capacity trims, trimToSize and evictAll demote entries.
                if (evicted) {
                    Log.d(TAG, "LRU cache evicted: " + key);
                    // Move to soft cache if important
                    if (isImportantData(key)) {
                        softCache.put(key, new SoftReference<>(oldValue));
                    }
                }
            }
        };

        // Soft references for less critical data
        softCache = Collections.synchronizedMap(
                new LinkedHashMap<String, SoftReference<Object>>(SOFT_CACHE_SIZE, 0.75f, true) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Object>> eldest) {
                        // Past 50 entries, the least recently accessed soft entry is dropped.
                        return size() > SOFT_CACHE_SIZE;
                    }
                });

        // Weak references for temporary data
        weakCache = new ConcurrentHashMap<>();

        // Bitmap pool for image memory efficiency
        bitmapPool = new BitmapPool();

        Log.d(TAG, "MemoryManager initialized with GalaTv-style caching");
    }

    public static MemoryManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MemoryManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only stores the Context. The caches work without this call.
     */
    public void initialize(Context context) {
        this.contextRef = new WeakReference<>(context);
        Log.d(TAG, "MemoryManager context initialized");
    }

    /**
     * GalaTv-style smart caching with multi-level
     */
    public void putCache(String key, Object value, CacheLevel level) {
        // Null keys or values are ignored silently, so nothing is cached and no memory check runs.
        if (key == null || value == null)
            return;

        switch (level) {
            case MAIN:
                mainCache.put(key, value);
                Log.v(TAG, "Cached to MAIN: " + key);
                break;

            case SOFT:
                softCache.put(key, new SoftReference<>(value));
                Log.v(TAG, "Cached to SOFT: " + key);
                break;

            case WEAK:
                weakCache.put(key, new WeakReference<>(value));
                Log.v(TAG, "Cached to WEAK: " + key);
                break;
        }

        // Periodic memory check
        checkMemoryPressure();
    }

    /**
     * Multi-level cache retrieval with automatic promotion
     */
    @SuppressWarnings("unchecked")
    public <T> T getCache(String key, Class<T> type) {
        if (key == null)
            return null;

        // Check main cache first (fastest)
        Object value = mainCache.get(key);
        // A value of the wrong type in main is not returned; the search continues in the lower
        // tiers under the same key.
        if (value != null && type.isInstance(value)) {
            Log.v(TAG, "Cache HIT (MAIN): " + key);
            return (T) value;
        }

        // Check soft cache
        SoftReference<Object> softRef = softCache.get(key);
        if (softRef != null) {
            value = softRef.get();
            // A cleared soft reference, or one holding the wrong type, is removed from softCache.
            // A lookup with the wrong class therefore discards a live soft entry.
            if (value != null && type.isInstance(value)) {
                Log.v(TAG, "Cache HIT (SOFT): " + key);
                // Promote to main cache
                mainCache.put(key, value);
                return (T) value;
            } else {
                // Clean up dead reference
                softCache.remove(key);
            }
        }

        // Check weak cache
        WeakReference<Object> weakRef = weakCache.get(key);
        if (weakRef != null) {
            value = weakRef.get();
            // Weak hits are returned but not promoted, unlike soft hits.
            if (value != null && type.isInstance(value)) {
                Log.v(TAG, "Cache HIT (WEAK): " + key);
                return (T) value;
            } else {
                // Clean up dead reference
                weakCache.remove(key);
            }
        }

        Log.v(TAG, "Cache MISS: " + key);
        return null;
    }

    /**
     * GalaTv-style bitmap memory management
     */
    public Bitmap getBitmap(int width, int height) {
        return bitmapPool.getBitmap(width, height);
    }

    /**
     * Already recycled bitmaps are filtered out here, before the pool sees them.
     */
    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmapPool.recycleBitmap(bitmap);
        }
    }

    /**
     * Intelligent memory pressure detection with GalaTv-style cleanup
     */
    private void checkMemoryPressure() {
        long currentTime = System.currentTimeMillis();

        // lastGcTime starts at 0, so the first putCache always runs a sweep.
        if (currentTime - lastGcTime > GC_INTERVAL_MS) {
            performSmartCleanup();
            lastGcTime = currentTime;
        }

        // Emergency cleanup if memory usage is high
        Runtime runtime = Runtime.getRuntime();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        double memoryUsage = (double) usedMemory / maxMemory;

        // This check runs on every putCache, so while heap use stays above 80% every put triggers
        // the aggressive cleanup again.
        if (memoryUsage > 0.8) { // 80% memory usage
            Log.w(TAG, "High memory usage detected: " + (memoryUsage * 100) + "%");
            performAggressiveCleanup();
        }
    }

    /**
     * GalaTv-style smart cleanup - cleans least important data first
     */
    private void performSmartCleanup() {
        Log.d(TAG, "Performing smart cleanup (GalaTv style)");

        // Clean weak cache (most expendable)
        weakCache.entrySet().removeIf(entry -> entry.getValue().get() == null);

        // Clean soft cache
        softCache.entrySet().removeIf(entry -> entry.getValue().get() == null);

        // Trim bitmap pool
        bitmapPool.trimPool();

        Log.d(TAG, "Smart cleanup completed - Main: " + mainCache.size() +
                ", Soft: " + softCache.size() + ", Weak: " + weakCache.size());
    }

    /**
     * Aggressive cleanup for emergency situations
     */
    private void performAggressiveCleanup() {
        Log.w(TAG, "Performing aggressive cleanup due to memory pressure");

        // Clear 50% of main cache (keep most recent)
        int targetSize = mainCache.size() / 2;
        mainCache.trimToSize(targetSize);

        // Clear all weak references
        weakCache.clear();

        // Clear dead soft references
        softCache.entrySet().removeIf(entry -> entry.getValue().get() == null);

        // Clear bitmap pool
        bitmapPool.clearPool();

        Log.w(TAG, "Aggressive cleanup completed");
    }

    /**
     * Determines if data is important enough to move to soft cache
     */
    private boolean isImportantData(String key) {
        // Channel lists, categories, and other structural data are important
        return key.startsWith("channel_") ||
                key.startsWith("category_") ||
                key.startsWith("m3u_");
    }

    /**
     * GalaTv-style resource cleanup
     */
    public void cleanup() {
        Log.d(TAG, "MemoryManager cleanup started");

        mainCache.evictAll();
        // evictAll reports each entry as evicted, so important keys have just been demoted into
        // softCache. Clearing it only after evictAll is what removes them as well.
        softCache.clear();
        weakCache.clear();
        bitmapPool.clearPool();

        if (contextRef != null) {
            contextRef.clear();
        }

        Log.d(TAG, "MemoryManager cleanup completed");
    }

    /**
     * Memory statistics for debugging
     */
    public void logMemoryStats() {
        Runtime runtime = Runtime.getRuntime();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxMemory = runtime.maxMemory();

        Log.d(TAG, "=== MEMORY STATS ===");
        Log.d(TAG, "Used: " + (usedMemory / 1024 / 1024) + "MB");
        Log.d(TAG, "Max: " + (maxMemory / 1024 / 1024) + "MB");
        Log.d(TAG, "Usage: " + (usedMemory * 100 / maxMemory) + "%");
        Log.d(TAG, "Main Cache: " + mainCache.size());
        Log.d(TAG, "Soft Cache: " + softCache.size());
        Log.d(TAG, "Weak Cache: " + weakCache.size());
        Log.d(TAG, "===================");
    }

    /**
     * Internal bitmap pool for memory efficiency
     */
    private static class BitmapPool {
        /**
         * Counts distinct size keys, because each width-by-height holds one entry; recycling a
         * second bitmap of the same size replaces the first.
         */
        private static final int MAX_POOL_SIZE = 20;
        private final Map<String, SoftReference<Bitmap>> pool = new ConcurrentHashMap<>();

        public Bitmap getBitmap(int width, int height) {
            // Example key: a 320 by 180 bitmap maps to "320x180".
            String key = width + "x" + height;
            SoftReference<Bitmap> ref = pool.get(key);

            if (ref != null) {
                Bitmap bitmap = ref.get();
                if (bitmap != null && !bitmap.isRecycled()) {
                    // The bitmap is taken out of the pool when handed out, so the same pooled
                    // bitmap is never given to two callers.
                    pool.remove(key);
                    return bitmap;
                }
            }

            // Create new bitmap with optimal config
            try {
                // RGB_565 has no alpha and uses 2 bytes per pixel, so 320x180 takes 115,200 bytes.
                // Callers needing transparency cannot use these bitmaps.
                return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "OutOfMemoryError creating bitmap", e);
                // On OutOfMemoryError the pool is emptied and null is returned, so callers of
                // getBitmap must handle null.
                clearPool();
                return null;
            }
        }

        public void recycleBitmap(Bitmap bitmap) {
            // Bitmaps offered while 20 sizes are already pooled are ignored and not stored.
            if (bitmap == null || bitmap.isRecycled() || pool.size() >= MAX_POOL_SIZE) {
                return;
            }

            String key = bitmap.getWidth() + "x" + bitmap.getHeight();
            pool.put(key, new SoftReference<>(bitmap));
        }

        public void trimPool() {
            pool.entrySet().removeIf(entry -> entry.getValue().get() == null);
        }

        public void clearPool() {
            pool.clear();
        }
    }
}
