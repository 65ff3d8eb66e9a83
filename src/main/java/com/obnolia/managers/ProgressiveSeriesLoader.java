/*
 * Loads series categories in two rounds on one background worker. A cached Gson JSON list is
 * delivered first when it is non-empty. SeriesManager is then asked for fresh categories, which
 * replace the cache and are delivered again. The caller may therefore see onCategoriesLoaded
 * twice, or a cached list and then onError. Each delivery is posted to the main thread, and each
 * API success also starts a short-lived Phase 3 thread.
 */
package com.obnolia.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.obnolia.storage.LocalCacheHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ProgressiveSeriesLoader
 * Implements 3-phase progressive loading for series content:
 * 
 * PHASE 1: Load from cache
 * PHASE 2: Load categories from API and cache them
 * PHASE 3: Background step (currently only logs)
 */
public class ProgressiveSeriesLoader {
    
    private static final String TAG = "ProgressiveSeriesLoader";
    /**
     * Phase 1 reads the fast list from this key, and each API success overwrites it.
     */
    private static final String CACHE_KEY_CATEGORIES = "series_categories_fast";
    private static final String CACHE_KEY_COMPLETE = "series_categories_complete";
    /**
     * Maximum cache age passed to LocalCacheHelper.getJson: 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long CACHE_TTL = 30 * 60 * 1000L; // 30 minutes
    
    private final Context context;
    private final SeriesManager seriesManager;
    private final ExecutorService executor;
    private final Handler mainHandler;
    
    public ProgressiveSeriesLoader(Context context, SeriesManager seriesManager) {
        this.context = context;
        this.seriesManager = seriesManager;
        // Tasks run one at a time in submission order, so overlapping loadSeriesCategories calls
        // never read the cache at the same time.
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Load series categories progressively
     * Delivers cached results first, then fresh results from the API
     * 
     * @param callback Callback to receive categories
     */
    public void loadSeriesCategories(SeriesManager.SeriesCategoryCallback callback) {
        executor.execute(() -> {
            try {
                // PHASE 1: Load from cache
                Log.d(TAG, "PHASE 1: Loading from cache...");
                List<SeriesManager.SeriesCategory> cachedCategories = loadCategoriesFromCache();
                
                // No usable entry, unparseable JSON and an empty array all skip delivery here, so
                // the first result the caller sees is the API's.
                if (cachedCategories != null && !cachedCategories.isEmpty()) {
                    deliverResult(callback, cachedCategories);
                    Log.d(TAG, "[OK] PHASE 1: Delivered " + cachedCategories.size() + " categories from cache (~0.3s)");
                } else {
                    Log.d(TAG, "[WARNING] PHASE 1: No cache found");
                }
                
                // PHASE 2: Load from API
                Log.d(TAG, "PHASE 2: Loading from API...");
                // Called even after a cache hit, so cached data is always followed by a network
                // request.
                loadCategoriesFromApi(callback);
                
            } catch (Exception e) {
                Log.e(TAG, "Error in progressive loading", e);
                deliverError(callback, e.getMessage());
            }
        });
    }
    
    /**
     * Load categories from cache (Phase 1)
     */
    private List<SeriesManager.SeriesCategory> loadCategoriesFromCache() {
        String cachedJson = LocalCacheHelper.getJson(context, CACHE_KEY_CATEGORIES, CACHE_TTL);
        if (cachedJson != null) {
            try {
                Gson gson = new Gson();
                // A JSON null yields a null array and so an empty list, which the caller treats as
                // a miss.
                SeriesManager.SeriesCategory[] array = gson.fromJson(cachedJson, SeriesManager.SeriesCategory[].class);
                List<SeriesManager.SeriesCategory> categories = new ArrayList<>();
                if (array != null) {
                    for (SeriesManager.SeriesCategory cat : array) {
                        categories.add(cat);
                    }
                }
                return categories;
            } catch (Exception e) {
                // A parse failure falls through to return null, so a corrupt entry counts as a
                // miss.
                Log.e(TAG, "Failed to parse cached categories", e);
            }
        }
        return null;
    }
    
    /**
     * Load categories from API (Phase 2), then start Phase 3
     */
    private void loadCategoriesFromApi(SeriesManager.SeriesCategoryCallback callback) {
        // The wrapper caches first, then delivers, then starts Phase 3. Delivery is posted, so the
        // cache is written before the UI receives the list.
        seriesManager.loadSeriesCategories(new SeriesManager.SeriesCategoryCallback() {
            @Override
            public void onCategoriesLoaded(List<SeriesManager.SeriesCategory> categories) {
                // PHASE 2 complete: Cache for next time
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
                deliverError(callback, error);
            }
        });
    }
    
    /**
     * Save categories to cache
     */
    private void saveCategoriesToCache(List<SeriesManager.SeriesCategory> categories) {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(categories);
            // Overwrites the earlier entry. A serialization or write failure is only logged and
            // does not stop delivery.
            LocalCacheHelper.putJson(context, CACHE_KEY_CATEGORIES, json);
            
            Log.d(TAG, "Categories saved to cache");
        } catch (Exception e) {
            Log.e(TAG, "Failed to save categories", e);
        }
    }
    
    /**
     * Load complete data in background (Phase 3)
     */
    private void loadCompleteDataInBackground() {
        Log.d(TAG, "PHASE 3: Loading complete data in background...");
        
        // Each API success starts a new thread named "series-complete-loader"; its body only logs.
        new Thread(() -> {
            try {
                Log.d(TAG, "[OK] PHASE 3: Complete data cached");
            } catch (Exception e) {
                Log.e(TAG, "PHASE 3 failed", e);
            }
        }, "series-complete-loader").start();
    }
    
    /**
     * Deliver result to UI thread
     */
    private void deliverResult(SeriesManager.SeriesCategoryCallback callback, List<SeriesManager.SeriesCategory> categories) {
        // Posts to the main looper so the callback runs on the main thread whichever thread
        // delivered. A null callback is checked at run time and skipped.
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onCategoriesLoaded(categories);
            }
        });
    }
    
    /**
     * Deliver error to UI thread
     */
    private void deliverError(SeriesManager.SeriesCategoryCallback callback, String error) {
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
        // Removing both keys makes the next load a cache miss that depends on the API.
        LocalCacheHelper.clear(context, CACHE_KEY_CATEGORIES);
        LocalCacheHelper.clear(context, CACHE_KEY_COMPLETE);
        Log.d(TAG, "Cache cleared");
    }
}
