/*
 * Loads movie categories in two rounds on one background worker. A cached JSON copy is delivered
 * first if it parses to a non-empty list. MovieManager is then asked for fresh categories, which
 * are cached and delivered again. The caller's callback can therefore get onCategoriesLoaded
 * twice, or a cached list followed by onError. Every delivery is posted to the main thread. A
 * "load_movies" timer is started per call and stopped on API success, on API error or when the
 * worker throws.
 */
package com.obnolia.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.obnolia.analytics.PerformanceAnalytics;
import com.obnolia.models.MovieCategory;
import com.obnolia.storage.LocalCacheHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ProgressiveMovieLoader
 * PHASE 1: Load from cache
 * PHASE 2: Load from API and cache the results
 * PHASE 3: Background step (currently nothing to preload)
 */
public class ProgressiveMovieLoader {
    
    private static final String TAG = "ProgressiveMovieLoader";
    /**
     * The fast list is stored as a Gson JSON array under this key; Phase 1 reads it and each API
     * success overwrites it.
     */
    private static final String CACHE_KEY_CATEGORIES = "movie_categories_fast";
    private static final String CACHE_KEY_COMPLETE = "movie_categories_complete";
    /**
     * Maximum cache age passed to LocalCacheHelper.getJson: 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long CACHE_TTL = 30 * 60 * 1000L; // 30 minutes
    
    private final Context context;
    private final MovieManager movieManager;
    private final ExecutorService executor;
    private final Handler mainHandler;
    private final PerformanceAnalytics analytics;
    
    public ProgressiveMovieLoader(Context context, MovieManager movieManager) {
        this.context = context;
        this.movieManager = movieManager;
        // One worker thread runs the tasks in submission order, so two overlapping
        // loadMovieCategories calls never read the cache at the same time.
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.analytics = PerformanceAnalytics.getInstance(context);
    }
    
    
    /**
     * Load movie categories progressively
     * Delivers cached results first, then fresh results from the API
     *
     * @param callback Callback to receive categories
     */
    public void loadMovieCategories(MovieManager.MovieCategoryCallback callback) {
        // The timer stops when the API load succeeds or fails, or when the worker task throws.
        analytics.startTimer("load_movies");
        executor.execute(() -> {
            try {
                Log.d(TAG, "PHASE 1: Loading from cache...");
                
                List<MovieCategory> cachedCategories = loadCategoriesFromCache();
                // A null result (no usable entry or unparseable JSON) and an empty list both count
                // as a miss, so only the API result reaches the callback.
                if (cachedCategories != null && !cachedCategories.isEmpty()) {
                    analytics.recordCacheHit("movies");
                    deliverResult(callback, cachedCategories);
                    Log.d(TAG, "PHASE 1: Delivered " + cachedCategories.size() + " categories from cache");
                } else {
                    analytics.recordCacheMiss("movies");
                    Log.d(TAG, "PHASE 1: No cache found");
                }
                
                Log.d(TAG, "PHASE 2: Loading from API...");
                // Runs after a cache hit as well, so a hit never skips the network request; the
                // timer is stopped inside the API callbacks, not here.
                loadCategoriesFromApi(callback);
                
            } catch (Exception e) {
                analytics.recordError("movie_load", e.getMessage());
                Log.e(TAG, "Error in progressive loading", e);
                deliverError(callback, e.getMessage());
                analytics.stopTimer("load_movies");
            }
        });
    }
    
    /**
     * Load categories from cache (Phase 1)
     */
    private List<MovieCategory> loadCategoriesFromCache() {
        String cachedJson = LocalCacheHelper.getJson(context, CACHE_KEY_CATEGORIES, CACHE_TTL);
        if (cachedJson != null) {
            try {
                Gson gson = new Gson();
                // A stored JSON null yields a null array, which becomes an empty list and is then
                // treated as a miss.
                MovieCategory[] array = gson.fromJson(cachedJson, MovieCategory[].class);
                List<MovieCategory> categories = new ArrayList<>();
                if (array != null) {
                    for (MovieCategory cat : array) {
                        categories.add(cat);
                    }
                }
                return categories;
            } catch (Exception e) {
                // Malformed JSON falls through to return null, so a corrupt entry counts as a miss
                // and does not fail the load.
                Log.e(TAG, "Failed to parse cached categories", e);
            }
        }
        return null;
    }
    
    /**
     * Load categories from API (Phase 2)
     */
    private void loadCategoriesFromApi(MovieManager.MovieCategoryCallback callback) {
        // On success the wrapper stops the timer, refreshes the cache, delivers the list and then
        // runs Phase 3, in that order.
        movieManager.loadMovieCategories(new MovieManager.MovieCategoryCallback() {
            @Override
            public void onCategoriesLoaded(List<MovieCategory> categories) {
                analytics.stopTimer("load_movies");
                // Cache for next time
                saveCategoriesToCache(categories);
                
                // Deliver to UI
                deliverResult(callback, categories);
                Log.d(TAG, "[OK] PHASE 2: Delivered " + categories.size() + " categories from API (~1.5s)");
                
                // PHASE 3
                loadCompleteDataInBackground();
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "PHASE 2 failed: " + error);
                analytics.stopTimer("load_movies");
                deliverError(callback, error);
            }
        });
    }
    
    /**
     * Save categories to cache
     */
    private void saveCategoriesToCache(List<MovieCategory> categories) {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(categories);
            // Replaces the previous entry; a serialization or write failure is only logged, and
            // the API result is still delivered afterwards.
            LocalCacheHelper.putJson(context, CACHE_KEY_CATEGORIES, json);
            Log.d(TAG, "Categories saved to cache");
        } catch (Exception e) {
            Log.e(TAG, "Failed to save categories", e);
        }
    }
    
    /**
     * Load complete data in background (Phase 3)
     * Only logs; there is nothing to preload yet
     */
    private void loadCompleteDataInBackground() {
        Log.d(TAG, "PHASE 3: Loading complete data in background...");
        Log.d(TAG, "PHASE 3: Nothing to preload with the current MovieManager implementation");
    }
    
    /**
     * Deliver result to UI thread
     */
    private void deliverResult(MovieManager.MovieCategoryCallback callback, List<MovieCategory> categories) {
        // Posting to the main looper puts callbacks on the main thread, whether they come from the
        // worker or from MovieManager's callback. A null callback is checked when the post runs,
        // and the result is then dropped.
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onCategoriesLoaded(categories);
            }
        });
    }
    
    /**
     * Deliver error to UI thread
     */
    private void deliverError(MovieManager.MovieCategoryCallback callback, String error) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onError(error);
            }
        });
    }
    
    /**
     * Clear all progressive loading caches
     */
    public void clearCache() {
        // With both keys gone, the next load records a cache miss and waits for the API.
        LocalCacheHelper.clear(context, CACHE_KEY_CATEGORIES);
        LocalCacheHelper.clear(context, CACHE_KEY_COMPLETE);
        Log.d(TAG, "Cache cleared");
    }
}
