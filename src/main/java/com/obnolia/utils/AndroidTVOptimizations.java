package com.obnolia.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Android TV Performance Optimizations
 * Provides utilities to optimize app performance on Android TV devices
 */
public class AndroidTVOptimizations {
    
    private static final String TAG = "AndroidTVOptimizations";
    
    // Performance constants (optimized for Android TV)
    private static final int MAX_VISIBLE_ITEMS = 20; // Limit items visible at once (reduces memory)
    private static final int IMAGE_CACHE_SIZE = 50; // Number of images to cache in memory
    private static final int BACKGROUND_LOAD_DELAY = 100; // ms delay before background loading
    
    /**
     * Image loading optimization - Load images with appropriate size based on context
     */
    public static class ImageLoadingOptimizer {
        
        /**
         * Check if image should be loaded (based on visibility and scroll position)
         */
        public static boolean shouldLoadImage(int position, int firstVisible, int lastVisible) {
            // Load images for visible items + 5 items before/after
            int buffer = 5;
            // Positions within 5 of the visible range count as loadable. Example: firstVisible 10,
            // lastVisible 19 gives 5 through 24; a negative lower bound just admits position 0.
            return position >= (firstVisible - buffer) && position <= (lastVisible + buffer);
        }
        
        /**
         * Get optimal image URL based on focus state
         */
        public static String getOptimalImageUrl(String originalUrl, boolean isInFocus) {
            if (originalUrl == null || originalUrl.isEmpty()) return "";
            
            // Items out of focus get a quality parameter appended to the URL
            if (!isInFocus && originalUrl.contains("://")) {
                // Only unfocused items reach here, so the value appended is always medium. A URL
                // with no query gets "?quality=medium", and one that already has a query gets
                // "&quality=medium".
                return originalUrl + (originalUrl.contains("?") ? "&" : "?") + "quality=" + (isInFocus ? "high" : "medium");
            }
            
            return originalUrl;
        }
    }
    
    /**
     * Memory optimization - Clear unused cache
     */
    public static class CacheOptimizer {
        
        /**
         * Check if cache cleanup is needed
         */
        public static boolean needsCacheCleanup(int currentSize, int maxSize) {
            return currentSize > (maxSize * 0.8); // Clean up at 80% capacity
        }
        
        /**
         * Optimize list cache by keeping only recently accessed items
         */
        public static <T> List<T> optimizeCache(List<T> cache, int maxSize) {
            if (cache.size() <= maxSize) return cache;
            
            // Keep most recent items
            int keepSize = (int) (maxSize * 0.7); // Keep 70%
            // This assumes the newest entries sit at the end. Example: 150 entries with maxSize
            // 100 give keepSize 70 and startIndex 80, so the last 70 are kept.
            int startIndex = Math.max(0, cache.size() - keepSize);
            
            // The result is copied because subList is a view backed by the input list.
            return new ArrayList<>(cache.subList(startIndex, cache.size()));
        }
    }
    
    /**
     * Navigation safety - Prevent crashes from invalid navigation
     */
    public static class NavigationSafety {
        
        /**
         * Safely handle DPAD navigation with bounds checking
         */
        public static boolean isNavigationSafe(int currentPosition, int itemCount, int direction) {
            int newPosition = currentPosition + direction;
            return newPosition >= 0 && newPosition < itemCount;
        }
        
        /**
         * Get safe position for navigation (handles edge cases)
         */
        public static int handleBoundaryNavigation(int currentPosition, int itemCount, int direction) {
            int newPosition = currentPosition + direction;
            
            if (newPosition < 0) return 0;
            // With itemCount 0 this returns -1, so callers must handle an empty list first.
            if (newPosition >= itemCount) return itemCount - 1;
            
            return newPosition;
        }
    }
    
    /**
     * Progressive loading - Load data in chunks
     */
    public static class ProgressiveLoader<T> {
        
        /**
         * Cancellation is one-way and nothing resets it, so a cancelled loader stays stopped.
         */
        private final AtomicBoolean isCancelled = new AtomicBoolean(false);
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        
        public interface LoaderCallback<T> {
            void onBatchLoaded(List<T> items, boolean isComplete);
            void onError(String error);
        }
        
        /**
         * Load items in batches with delay to prevent UI blocking
         */
        public void loadInBatches(List<T> allItems, int batchSize, LoaderCallback<T> callback) {
            if (allItems == null || allItems.isEmpty()) {
                // The empty case calls back synchronously on the caller's thread, not through the
                // main handler.
                callback.onBatchLoaded(new ArrayList<>(), true);
                return;
            }
            
            loadBatch(allItems, 0, batchSize, callback);
        }
        
        private void loadBatch(List<T> allItems, int startIndex, int batchSize, LoaderCallback<T> callback) {
            if (isCancelled.get() || startIndex >= allItems.size()) {
                return;
            }
            
            // batchSize must be positive or the index never advances. Example: 25 items with
            // batchSize 10 give 0-10, 10-20 and 20-25, and isComplete is true only for the last.
            int endIndex = Math.min(startIndex + batchSize, allItems.size());
            // This is a view over allItems, so the list must not change structurally until its
            // batch is delivered.
            List<T> batch = allItems.subList(startIndex, endIndex);
            boolean isComplete = endIndex >= allItems.size();
            
            // Deliver batch on main thread
            mainHandler.post(() -> {
                // Checked again because cancel() may run between posting and delivery.
                if (!isCancelled.get()) {
                    callback.onBatchLoaded(batch, isComplete);
                    
                    if (!isComplete) {
                        // Load next batch after delay
                        mainHandler.postDelayed(() -> 
                            loadBatch(allItems, endIndex, batchSize, callback), 
                            BACKGROUND_LOAD_DELAY
                        );
                    }
                }
            });
        }
        
        public void cancel() {
            isCancelled.set(true);
        }
    }
}
