/*
 * Holds channel, category, movie and series data in process-wide static fields so that loaders can
 * reuse recent results. Each group has its own load timestamp and counts as fresh for 15 minutes.
 * Writers take the shared LOCK and replace whole references, so a reader sees either the old
 * contents or the new ones. Getters hand out copies, so callers can change the results without
 * touching the cache. The validity checks also require data to be present: an empty or null result
 * is treated as stale.
 */
package com.obnolia.cache;

import android.util.Log;

import com.obnolia.managers.ChannelManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Centralized caching service for all content
 * Provides in-memory cache with time-based validation
 */
public class ContentCache {

    private static final String TAG = "ContentCache";
    /**
     * Guards both singleton creation and every write, so cache updates and clears never
     * interleave.
     */
    private static final Object LOCK = new Object();
    
    // Cache duration: 15 minutes in milliseconds
    private static final long CACHE_DURATION = 15 * 60 * 1000;
    
    // Singleton instance
    private static ContentCache instance;
    
    // Channel cache (volatile for thread-safe reads)
    private static volatile List<ChannelManager.Category> cachedCategories = null;
    private static volatile List<ChannelManager.Channel> cachedChannels = null;
    
    // Movie cache (thread-safe implementation)
    private static volatile Map<String, Object> cachedMovies = new ConcurrentHashMap<>();
    
    // Series cache (thread-safe implementation)
    private static volatile Map<String, Object> cachedSeries = new ConcurrentHashMap<>();
    
    // Timestamps for cache validation (volatile for visibility across threads)
    private static volatile long lastChannelLoadTime = 0;
    private static volatile long lastMovieLoadTime = 0;
    private static volatile long lastSeriesLoadTime = 0;
    
    /**
     * Get singleton instance
     */
    public static ContentCache getInstance() {
        // Once the instance exists, callers return without taking the lock.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ContentCache();
                }
            }
        }
        return instance;
    }
    
    private ContentCache() {
        Log.d(TAG, "ContentCache instance created");
    }

    // ===== CHANNEL CACHE METHODS =====
    
    /**
     * Check if cached channels are still valid
     */
    public boolean isChannelCacheValid() {
        // Both lists must be present, so cacheChannels called with either list null leaves the
        // cache invalid even though it stamps a fresh time.
        if (cachedCategories == null || cachedChannels == null) {
            return false;
        }
        // For example, data loaded 14 minutes ago is valid, while data loaded exactly 15 minutes
        // ago is not.
        return (System.currentTimeMillis() - lastChannelLoadTime) < CACHE_DURATION;
    }
    
    /**
     * Get channel cache age in seconds, or -1 if never loaded
     */
    public long getCacheAgeSeconds() {
        if (lastChannelLoadTime == 0) return -1;
        return (System.currentTimeMillis() - lastChannelLoadTime) / 1000;
    }
    
    /**
     * Cache channel data
     */
    public void cacheChannels(List<ChannelManager.Category> categories, List<ChannelManager.Channel> channels) {
        synchronized (LOCK) {
            // Copies the lists so later changes by the caller do not alter the cache; the elements
            // themselves are the same objects.
            cachedCategories = categories != null ? new ArrayList<>(categories) : null;
            cachedChannels = channels != null ? new ArrayList<>(channels) : null;
            lastChannelLoadTime = System.currentTimeMillis();
            Log.d(TAG, "Channels cached: " + 
                (categories != null ? categories.size() : 0) + " categories, " +
                (channels != null ? channels.size() : 0) + " channels");
        }
    }
    
    /**
     * Get cached categories
     */
    public List<ChannelManager.Category> getCachedCategories() {
        if (cachedCategories == null) {
            Log.w(TAG, "No cached categories available");
            return null;
        }
        // Callers must handle null, which means nothing is cached; otherwise they get their own
        // list to change freely.
        return new ArrayList<>(cachedCategories); // defensive copy
    }
    
    /**
     * Get cached channels
     */
    public List<ChannelManager.Channel> getCachedChannels() {
        if (cachedChannels == null) {
            Log.w(TAG, "No cached channels available");
            return null;
        }
        return new ArrayList<>(cachedChannels); // defensive copy
    }
    
    /**
     * Get quick channel count
     */
    public int getCachedChannelCount() {
        // Reads the size directly without copying, which makes it cheap to call from
        // getCacheStats.
        return cachedChannels != null ? cachedChannels.size() : 0;
    }
    
    /**
     * Get quick category count
     */
    public int getCachedCategoryCount() {
        return cachedCategories != null ? cachedCategories.size() : 0;
    }
    
    // ===== MOVIE CACHE METHODS =====
    
    /**
     * Check if movie cache is valid
     */
    public boolean isMovieCacheValid() {
        // An empty map counts as invalid even right after caching, so storing an empty result
        // makes the next check ask for a reload.
        boolean valid = !cachedMovies.isEmpty() && 
               (System.currentTimeMillis() - lastMovieLoadTime) < CACHE_DURATION;
        if (valid) {
            long age = (System.currentTimeMillis() - lastMovieLoadTime) / 1000;
            Log.d(TAG, "Movie cache VALID (age: " + age + "s, categories: " + cachedMovies.size() + ")");
        }
        return valid;
    }
    
    /**
     * Cache movie data
     */
    public void cacheMovies(Map<String, Object> movies) {
        synchronized (LOCK) {
            // The new map is filled completely before it is published. A null argument leaves it
            // empty, which makes the movie cache invalid.
            Map<String, Object> freshMovies = new ConcurrentHashMap<>();
            if (movies != null) {
                freshMovies.putAll(movies);
            }
            cachedMovies = freshMovies;
            lastMovieLoadTime = System.currentTimeMillis();
            Log.d(TAG, "Movies cached: " + cachedMovies.size() + " categories");
        }
    }
    
    /**
     * Get cached movies
     */
    public Map<String, Object> getCachedMovies() {
        // Never returns null; with nothing cached it returns an empty map.
        return new HashMap<>(cachedMovies); // defensive copy
    }

    // ===== SERIES CACHE METHODS =====
    
    /**
     * Check if series cache is valid
     */
    public boolean isSeriesCacheValid() {
        // Same rule as the movie cache: the map must be non-empty and younger than CACHE_DURATION.
        boolean valid = !cachedSeries.isEmpty() && 
               (System.currentTimeMillis() - lastSeriesLoadTime) < CACHE_DURATION;
        if (valid) {
            long age = (System.currentTimeMillis() - lastSeriesLoadTime) / 1000;
            Log.d(TAG, "Series cache VALID (age: " + age + "s, categories: " + cachedSeries.size() + ")");
        }
        return valid;
    }
    
    /**
     * Cache series data
     */
    public void cacheSeries(Map<String, Object> series) {
        synchronized (LOCK) {
            // Built and filled before the reference swap, so readers never see a half-copied
            // series map.
            Map<String, Object> freshSeries = new ConcurrentHashMap<>();
            if (series != null) {
                freshSeries.putAll(series);
            }
            cachedSeries = freshSeries;
            lastSeriesLoadTime = System.currentTimeMillis();
            Log.d(TAG, "Series cached: " + cachedSeries.size() + " categories");
        }
    }
    
    /**
     * Get cached series
     */
    public Map<String, Object> getCachedSeries() {
        return new HashMap<>(cachedSeries); // defensive copy
    }
    
    // ===== UTILITY METHODS =====
    
    /**
     * Clear all caches
     */
    public void clearAllCaches() {
        synchronized (LOCK) {
            cachedCategories = null;
            cachedChannels = null;
            // Empties the current maps in place; copies already returned by the getters keep their
            // contents.
            cachedMovies.clear();
            cachedSeries.clear();
            
            // Resetting the timestamps to 0 makes getCacheStats report "never" and makes
            // getCacheAgeSeconds return -1.
            lastChannelLoadTime = 0;
            lastMovieLoadTime = 0;
            lastSeriesLoadTime = 0;
            
            Log.d(TAG, "All caches cleared");
        }
    }
    
    /**
     * Clear channel cache only
     */
    public void clearChannelCache() {
        // Only channel data is dropped; movie and series caches and their timestamps stay as they
        // are.
        synchronized (LOCK) {
            cachedCategories = null;
            cachedChannels = null;
            lastChannelLoadTime = 0;
            Log.d(TAG, "Channel cache cleared");
        }
    }
    
    /**
     * Get cache statistics for debugging
     */
    public String getCacheStats() {
        // The time is taken once, so all three ages in the report are measured from the same
        // instant.
        long now = System.currentTimeMillis();
        StringBuilder stats = new StringBuilder();
        stats.append("ContentCache Stats:\n");
        // Ages are in whole seconds; a zero timestamp prints "never" instead of a misleading age.
        stats.append("  Channels: ").append(getCachedChannelCount())
             .append(" (").append(lastChannelLoadTime > 0 ? 
                 (now - lastChannelLoadTime) / 1000 + "s ago" : "never").append(")\n");
        stats.append("  Categories: ").append(getCachedCategoryCount()).append("\n");
        stats.append("  Movies: ").append(cachedMovies.size()).append(" categories")
             .append(" (").append(lastMovieLoadTime > 0 ? 
                 (now - lastMovieLoadTime) / 1000 + "s ago" : "never").append(")\n");
        stats.append("  Series: ").append(cachedSeries.size()).append(" categories")
             .append(" (").append(lastSeriesLoadTime > 0 ? 
                 (now - lastSeriesLoadTime) / 1000 + "s ago" : "never").append(")");
        return stats.toString();
    }
}
