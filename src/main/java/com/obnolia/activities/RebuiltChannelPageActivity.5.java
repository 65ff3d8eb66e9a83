package com.obnolia.activities;
import android.text.TextUtils;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import com.obnolia.R;
import com.obnolia.adapters.CategoryAdapter;
import com.obnolia.adapters.ChannelAdapter;
import com.obnolia.cache.ContentCache;
import com.obnolia.managers.ChannelManager;
import com.obnolia.managers.SeriesManager;
import com.obnolia.managers.UnifiedContentManager;
import com.obnolia.models.MovieCategory;
import com.obnolia.storage.PlaylistCacheStorage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Channel page that fills its category and channel lists from one of several sources: the content
 * cache, a preloaded category list, UnifiedContentManager, or a playlist parse. It receives
 * category and channel selections through the two listener interfaces.
 */
public class RebuiltChannelPageActivity extends AppCompatActivity implements CategoryAdapter.OnCategorySelectedListener, ChannelAdapter.OnChannelSelectedListener {

    private ChannelManager channelManager;
    private String pendingSearchQuery;
    private UnifiedContentManager unifiedContentManager;

    /**
     * This map keeps insertion order, so categories stay in the order they are put. On the parse
     * paths that is sortOrder order.
     */
    private final Map<String, ChannelManager.Category> categoriesMap = new LinkedHashMap<>();
    private final List<ChannelManager.Category> categoryItems = new ArrayList<>();
    private final List<ChannelManager.Channel> currentChannels = new ArrayList<>();
    private final List<ChannelManager.Channel> allChannelsMaster = new ArrayList<>();

    /**
     * Holds keys from buildChannelKey. A channel is marked favorite only when its key is non-empty
     * and present here.
     */
    private final LinkedHashSet<String> favoriteKeys = new LinkedHashSet<>();
    /**
     * Decides whether a load error keeps the loading indicator visible.
     */
    private boolean quickResumeStarted = false;

    /**
     * Loads channel categories from the content cache when it is valid,
     * otherwise parses the playlist on a background thread.
     */
    private void startStreamingParse(String playlistUrl) {
        // startTime is the base for the total load times logged on both the cache path and the
        // parse path.
        long startTime = System.currentTimeMillis();
        Log.d("RebuiltChannelPage", "[PERF] startStreamingParse called at " + startTime);
        // Only the length of the URL is logged; the URL is not otherwise read in this method.
        Log.d("RebuiltChannelPage", "[PERF] Playlist URL length: " + (playlistUrl != null ? playlistUrl.length() : 0));
        
        // ⚡ CACHE FIRST: Check if valid cache exists and use it immediately
        long cacheCheckStart = System.currentTimeMillis();
        ContentCache cache = ContentCache.getInstance();
        Log.d("RebuiltChannelPage", "[PERF] ContentCache.getInstance() took " + (System.currentTimeMillis() - cacheCheckStart) + "ms");
        
        long cacheValidCheckStart = System.currentTimeMillis();
        boolean isCacheValid = cache.isChannelCacheValid();
        Log.d("RebuiltChannelPage", "[PERF] cache.isChannelCacheValid() took " + (System.currentTimeMillis() - cacheValidCheckStart) + "ms, result: " + isCacheValid);
        
        if (isCacheValid) {
            Log.d("RebuiltChannelPage", "[CACHE_HIT] Loading from cache INSTANTLY (age: " + 
                  cache.getCacheAgeSeconds() + "s)");
            
            // ⚡ OPTIMIZED: Process cache in background thread, then batch update UI
            new Thread(() -> {
                try {
                    long bgStart = System.currentTimeMillis();
                    
                    // Get cached data on background thread
                    List<ChannelManager.Category> cachedCategories = cache.getCachedCategories();
                    // A null or empty cache hides the loading indicator and ends here, without
                    // falling back to a playlist parse.
                    if (cachedCategories == null || cachedCategories.isEmpty()) {
                        runOnUiThread(() -> showLoading(false, null));
                        return;
                    }
                    
                    // Prepare data structures in background
                    Map<String, ChannelManager.Category> tempCategoriesMap = new LinkedHashMap<>();
                    List<ChannelManager.Channel> tempAllChannels = new ArrayList<>();
                    
                    for (ChannelManager.Category category : cachedCategories) {
                        // Categories are keyed by name, falling back to categoryId. Cached
                        // categories are taken in their stored order, without the filter and sort
                        // used on the parse paths.
                        String name = category.categoryName != null ? category.categoryName : category.categoryId;
                        tempCategoriesMap.put(name, category);
                        if (category.channels != null) {
                            for (ChannelManager.Channel c : category.channels) {
                                // A failure while building the key leaves isFavorite as it was,
                                // and the channel is still added.
                                try {
                                    String key = buildChannelKey(c);
                                    c.isFavorite = !TextUtils.isEmpty(key) && favoriteKeys.contains(key);
                                } catch (Exception ignored) {}
                                tempAllChannels.add(c);
                            }
                        }
                    }
                    
                    Log.d("RebuiltChannelPage", "Background processing completed in " + (System.currentTimeMillis() - bgStart) + "ms");
                    
                    // Single UI thread update with all data
                    runOnUiThread(() -> {
                        // Batch update all data structures at once
                        categoriesMap.clear();
                        categoryItems.clear();
                        currentChannels.clear();
                        allChannelsMaster.clear();
                        
                        categoriesMap.putAll(tempCategoriesMap);
                        allChannelsMaster.addAll(tempAllChannels);
                        
                        // Apply UI updates
                        assignChannelNumbers();
                        cleanupFavoritesAgainstMaster();
                        rebuildCategoriesWithVirtuals();
                        applyInitialCategorySelection();
                        
                        long cacheLoadTime = System.currentTimeMillis() - startTime;
                        Log.d("RebuiltChannelPage", "[OK] CACHE LOAD COMPLETED in " + cacheLoadTime + "ms");
                    });
                    
                } catch (Exception e) {
                    Log.e("RebuiltChannelPage", "Cache load error: " + e.getMessage(), e);
                }
            }).start();
            
            // Returning here skips the full parse below.
            return;
        }
        
        // Cache invalid/empty → Full parse needed
        Log.d("RebuiltChannelPage", "[CACHE_MISS] Loading M3U in BACKGROUND thread to prevent ANR");
        long loadingShowStart = System.currentTimeMillis();
        // The indicator is shown and the collections are cleared on the calling thread before
        // parsing starts.
        showLoading(true, getString(R.string.loading_channels));
        Log.d("RebuiltChannelPage", "[PERF] showLoading() took " + (System.currentTimeMillis() - loadingShowStart) + "ms");
        
        long clearStart = System.currentTimeMillis();
        categoriesMap.clear();
        categoryItems.clear();
        currentChannels.clear();
        allChannelsMaster.clear();
        Log.d("RebuiltChannelPage", "[PERF] Clearing data structures took " + (System.currentTimeMillis() - clearStart) + "ms");
        
        // Load M3U on a background thread to prevent ANR
        new Thread(() -> {
            try {
                Log.d("RebuiltChannelPage", "[ANR_FIX] Background M3U parsing thread started");
                final long bgStartTime = System.currentTimeMillis();
                
                // Ensure preload cache is populated before proceeding
                try {
                    // If the preloaded fast path is empty, it is refilled from the stored M3U text
                    // before the fast path is tried.
                    List<ChannelManager.Category> preloadCheck = ChannelManager.getPreloadedFastPath();
                    if (preloadCheck != null && !preloadCheck.isEmpty()) {
                        Log.d("RebuiltChannelPage", "Preload cache OK (" + preloadCheck.size() + " categories)");
                    } else {
                        Log.w("RebuiltChannelPage", "Preload cache EMPTY - repopulating from M3U cache for instant load");
                        
                        getSharedPreferences("tvix_prefs", MODE_PRIVATE);
                        
                        String cachedM3u = PlaylistCacheStorage.read(this);
                        
                        // Null or empty stored text leaves the preload empty. The fast path then
                        // falls back to UnifiedContentManager.
                        if (!TextUtils.isEmpty(cachedM3u)) {
                            Log.d("RebuiltChannelPage", "Found M3U cache (" + cachedM3u.length() + " chars), preloading now...");
                            try {
                                // A preload failure is only logged, and the steps below still run.
                                channelManager.preloadFromM3u(cachedM3u);
                                Log.d("RebuiltChannelPage", "Preload repopulated successfully from M3U cache");
                            } catch (Exception e) {
                                Log.e("RebuiltChannelPage", "Failed to preload from M3U cache: " + e.getMessage());
                            }
                        } else {
                            Log.w("RebuiltChannelPage", "No M3U cache found in SharedPreferences");
                        }
                    }
                } catch (Exception e) {
                    Log.e("RebuiltChannelPage", "Preload check/repopulation failed: " + e.getMessage());
                }
                
                // Try fast path first
                try {
                    // If preload cache is missing, rebuild from UnifiedContentManager categories
                    List<ChannelManager.Category> cachedCats = ChannelManager.getPreloadedFastPath();
                    if (cachedCats == null || cachedCats.isEmpty()) {
                        // A null manager yields an empty list, which sends control to the full
                        // content load in the else branch.
                        cachedCats = unifiedContentManager != null ? unifiedContentManager.getCachedChannelCategories() : Collections.emptyList();
                    }
                    if (cachedCats != null && !cachedCats.isEmpty()) {
                        Log.d("RebuiltChannelPage", "FAST PATH: Using cached categories from UnifiedContentManager: " + cachedCats.size());
                        // Sort shadow copy (avoid mutating original)
                        List<ChannelManager.Category> sortedCategories = new ArrayList<>();
                        for (ChannelManager.Category category : cachedCats) {
                            if (category == null) continue;
                            // Null fields get defaults so the checks below cannot throw. A missing
                            // id becomes empty, a missing type counts as an ordinary category, and
                            // a missing name falls back to the id.
                            String id = category.categoryId != null ? category.categoryId : "";
                            String type = category.categoryType != null ? category.categoryType : "category";
                            String name = category.categoryName != null ? category.categoryName : id;
                            // These categories are dropped: the virtual type, the reserved ids
                            // all, favorites and recent, and names equal to the localized All,
                            // Favorites or Last Watched labels, compared ignoring case. Only the
                            // remaining categories reach categoriesMap and allChannelsMaster.
                            if ("virtual".equalsIgnoreCase(type) || id.equals("all") || id.equals("favorites") || id.equals("recent")
                                    || name.equalsIgnoreCase(getString(R.string.label_all))
                                    || name.equalsIgnoreCase(getString(R.string.favorites))
                                    || name.equalsIgnoreCase(getString(R.string.label_last_watched))) {
                                continue;
                            }
                            sortedCategories.add(category);
                        }
                        // The first 15 categories are logged before and after sorting so their
                        // sortOrder values can be compared.
                        Log.d("RebuiltChannelPage", "=== ÖNCE SORT ===");
                        for (int i = 0; i < Math.min(15, sortedCategories.size()); i++) {
                            ChannelManager.Category cat = sortedCategories.get(i);
                            Log.d("RebuiltChannelPage", "  [" + i + "] name=\"" + cat.categoryName + "\" sortOrder=" + cat.sortOrder);
                        }
                        // List.sort is stable, so categories with equal sortOrder keep their
                        // source order. For example, sortOrder 3, 1, 3 becomes 1, 3, 3, and the
                        // two 3s keep their relative order. Integer.compare avoids the overflow a
                        // subtraction could hit at extreme values.
                        sortedCategories.sort((a, b) -> Integer.compare(a.sortOrder, b.sortOrder));
                        Log.d("RebuiltChannelPage", "=== SONRA SORT ===");
                        for (int i = 0; i < Math.min(15, sortedCategories.size()); i++) {
                            ChannelManager.Category cat = sortedCategories.get(i);
                            Log.d("RebuiltChannelPage", "  [" + i + "] name=\"" + cat.categoryName + "\" sortOrder=" + cat.sortOrder);
                        }
                        
                        for (ChannelManager.Category category : sortedCategories) {
                            // Unlike the filter above, this name falls back to categoryId
                            // directly, so it is null when both fields are null. LinkedHashMap
                            // accepts a null key.
                            String name = category.categoryName != null ? category.categoryName : category.categoryId;
                            if (category.channels != null) {
                                for (ChannelManager.Channel c : category.channels) {
                                    try {
                                        String key = buildChannelKey(c);
                                        c.isFavorite = !TextUtils.isEmpty(key) && favoriteKeys.contains(key);
                                    } catch (Exception ignored) {}
                                    allChannelsMaster.add(c);
                                }
                            }
                            // A duplicate display name replaces the earlier category in
                            // categoriesMap but keeps the first one's position, while the channels
                            // of both categories stay in allChannelsMaster. For example, two
                            // "News" categories with 3 and 2 channels give one map entry (the
                            // second one) and 5 master channels.
                            categoriesMap.put(name, category);
                        }
                        
                        assignChannelNumbers();
                        cleanupFavoritesAgainstMaster();
                        rebuildCategoriesWithVirtuals();
                        applyInitialCategorySelection();
                        showLoading(false, null);
                        reenableCategoryFocusSelectIfTv();
                    } else {
                        // No cached categories: ask UnifiedContentManager to load everything
                        try {
                            if (unifiedContentManager != null) {
                                // Only a non-empty result is applied. A null or empty list leaves
                                // the page as it is, and any exception inside the handler is
                                // dropped.
                                unifiedContentManager.loadAllContent(new UnifiedContentManager.AllContentCallback() {
                                    @Override
                                    public void onAllContentLoaded(List<ChannelManager.Category> channelCategories,
                                            List<MovieCategory> movieCategories,
                                            List<SeriesManager.SeriesCategory> seriesCategories) {
                                        try {
                                            if (channelCategories != null && !channelCategories.isEmpty()) {
                                                categoriesMap.clear();
                                                allChannelsMaster.clear();
                                                List<ChannelManager.Category> sortedCats = new ArrayList<>();
                                                for (ChannelManager.Category category : channelCategories) {
                                                    if (category == null) continue;
                                                    String id = category.categoryId != null ? category.categoryId : "";
                                                    String type = category.categoryType != null ? category.categoryType : "category";
                                                    String name = category.categoryName != null ? category.categoryName : id;
                                                    if ("virtual".equalsIgnoreCase(type) || id.equals("all") || id.equals("favorites") || id.equals("recent")
                                                            || name.equalsIgnoreCase(getString(R.string.label_all))
                                                            || name.equalsIgnoreCase(getString(R.string.favorites))
                                                            || name.equalsIgnoreCase(getString(R.string.label_last_watched))) {
                                                        continue;
                                                    }
                                                    sortedCats.add(category);
                                                }
                                                sortedCats.sort((a, b) -> Integer.compare(a.sortOrder, b.sortOrder));
                                                Log.d("RebuiltChannelPage", "UnifiedContent: Sorted " + sortedCats.size() + " categories by sortOrder");
                                                for (ChannelManager.Category category : sortedCats) {
                                                    String name = category.categoryName != null ? category.categoryName : category.categoryId;
                                                    if (category.channels != null) {
                                                        for (ChannelManager.Channel c : category.channels) {
                                                            try {
                                                                String key = buildChannelKey(c);
                                                                c.isFavorite = !TextUtils.isEmpty(key) && favoriteKeys.contains(key);
                                                            } catch (Exception ignored) {}
                                                            allChannelsMaster.add(c);
                                                        }
                                                    }
                                                    categoriesMap.put(name, category);
                                                }
                                                cleanupFavoritesAgainstMaster();
                                                rebuildCategoriesWithVirtuals();
                                                applyInitialCategorySelection();
                                                showLoading(false, null);
                                                reenableCategoryFocusSelectIfTv();
                                            }
                                        } catch (Exception ignored) {}
                                    }

                                    @Override
                                    public void onError(String error) {
                                        // The loading indicator stays up only while quick resume
                                        // has not started; otherwise it is hidden.
                                        showLoading(!quickResumeStarted, getString(R.string.loading_channels));
                                    }
                                });
                            } else {
                                showLoading(!quickResumeStarted, getString(R.string.loading_channels));
                            }
                        } catch (Exception e) {
                            showLoading(!quickResumeStarted, getString(R.string.loading_channels));
                        }
                    }
                } catch (Exception fastPathError) {
                    // After a fast-path exception the loading indicator is shown again, and
                    // control still continues to the playlist load.
                    Log.w("RebuiltChannelPage", "FAST PATH failed, falling back to async load", fastPathError);
                    // Show loading again if fast path failed
                    showLoading(true, getString(R.string.loading_channels));
                }
                
                // Then load from the playlist
                channelManager.loadChannelsFromPlaylist(new ChannelManager.ChannelCallback() {
                    @Override
                    public void onCategoriesLoaded(List<ChannelManager.Category> categories) {
                        long categoriesLoadedTime = System.currentTimeMillis();
                        long bgProcessTime = categoriesLoadedTime - bgStartTime;
                        Log.d("RebuiltChannelPage", "[ANR FIX] Background parsing completed in " + bgProcessTime + "ms");
                        Log.d("RebuiltChannelPage", "PERF: onCategoriesLoaded received " + categories.size() + " categories at " + categoriesLoadedTime + " (" + (categoriesLoadedTime - startTime) + "ms)");
                        
                        // Cache the parsed data for future instant loads
                        try {
                            // The cache receives the categories as delivered, before the virtual
                            // filter and the sort that are applied on the UI thread below.
                            List<ChannelManager.Channel> allChannels = new ArrayList<>();
                            for (ChannelManager.Category cat : categories) {
                                if (cat.channels != null) {
                                    allChannels.addAll(cat.channels);
                                }
                            }
                            // A caching failure is only logged, and the UI update below still
                            // runs.
                            ContentCache.getInstance().cacheChannels(categories, allChannels);
                            Log.d("RebuiltChannelPage", "[OK] ContentCache populated: " + categories.size() + " categories, " + allChannels.size() + " channels (valid for 15min)");
                        } catch (Exception e) {
                            Log.e("RebuiltChannelPage", "Failed to cache parsed data: " + e.getMessage());
                        }
                        
                        runOnUiThread(() -> {
                            long uiThreadStartTime = System.currentTimeMillis();
                            Log.d("RebuiltChannelPage", "PERF: runOnUiThread started at " + uiThreadStartTime);
                            
                            // The loading indicator is hidden before the lists are rebuilt.
                            showLoading(false, null);
                            
                            List<ChannelManager.Category> sortedCats = new ArrayList<>();
                            for (ChannelManager.Category category : categories) {
                                if (category == null) continue;
                                String id = category.categoryId != null ? category.categoryId : "";
                                String type = category.categoryType != null ? category.categoryType : "category";
                                String name = category.categoryName != null ? category.categoryName : id;
                                
                                if ("virtual".equalsIgnoreCase(type) || id.equals("all") || id.equals("favorites") || id.equals("recent")
                                        || name.equalsIgnoreCase(getString(R.string.label_all))
                                        || name.equalsIgnoreCase(getString(R.string.favorites))
                                        || name.equalsIgnoreCase(getString(R.string.label_last_watched))) {
                                    continue;
                                }
                                sortedCats.add(category);
                            }
                            
                            sortedCats.sort((a, b) -> Integer.compare(a.sortOrder, b.sortOrder));
                            Log.d("RebuiltChannelPage", "ChannelCallback: Sorted " + sortedCats.size() + " categories by sortOrder");
                            
                            for (ChannelManager.Category category : sortedCats) {
                                String name = category.categoryName != null ? category.categoryName : category.categoryId;
                                if (category.channels != null) {
                                    for (ChannelManager.Channel c : category.channels) {
                                        try {
                                            String key = buildChannelKey(c);
                                            c.isFavorite = !TextUtils.isEmpty(key) && favoriteKeys.contains(key);
                                        } catch (Exception ignored) {}
                                        allChannelsMaster.add(c);
                                    }
                                }
                                categoriesMap.put(name, category);
                            }
                            Log.d("RebuiltChannelPage", "PERF: Data processing finished at " + System.currentTimeMillis() + ". Master list size: " + allChannelsMaster.size());
                            
                            assignChannelNumbers();
                            cleanupFavoritesAgainstMaster();
                            rebuildCategoriesWithVirtuals();
                            Log.d("RebuiltChannelPage", "PERF: UI rebuild finished at " + System.currentTimeMillis());

                            // The pending query runs once, after allChannelsMaster is filled, so
                            // it searches the whole list. It is cleared before the call.
                            if (!TextUtils.isEmpty(pendingSearchQuery)) {
                                String q = pendingSearchQuery;
                                pendingSearchQuery = null;
                                startIncrementalSearch(q);
                            }

                            applyInitialCategorySelection();
                            reenableCategoryFocusSelectIfTv();
                            
                            Log.d("RebuiltChannelPage", "PERF: runOnUiThread finished at " + System.currentTimeMillis() + " (" + (System.currentTimeMillis() - uiThreadStartTime) + "ms)");
                            Log.d("RebuiltChannelPage", "[ANR FIX] Total time from cache miss to UI ready: " + (System.currentTimeMillis() - startTime) + "ms");
                        });
                    }

                    @Override
                    public void onChannelsLoaded(List<ChannelManager.Channel> channels) { /* no-op */ }

                    @Override
                    public void onChannelSelected(ChannelManager.Channel channel) {}

                    @Override
                    public void onPlaybackError(String error) {}

                    @Override
                    public void onError(String error) {
                        Log.e("RebuiltChannelPage", "[ANR FIX] Channel loading error in background thread: " + error);
                        runOnUiThread(() -> {
                            showLoading(false, null);
                            // An empty error text is replaced by the generic unknown-error string.
                            String errorDetail = TextUtils.isEmpty(error)
                                    ? getString(R.string.common_error_unknown)
                                    : error;
                            showError(getString(R.string.channel_error_loading_channels, errorDetail));
                        });
                    }

                    @Override
                    public void onPlaybackStarted() {}
                });
            } catch (Exception e) {
                Log.e("RebuiltChannelPage", "[ANR FIX] Background M3U parsing failed: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    showLoading(false, null);
                    showError(getString(R.string.channel_error_loading_channels, e.getMessage()));
                });
            }
        }, "M3U-Parser-Thread").start();
    }

}
