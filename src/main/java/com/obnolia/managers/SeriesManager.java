/*
 * Loads TV series categories, per-category series lists, series details and season episodes from a
 * player_api.php endpoint whose host, user name and password are read from SharedPreferences, and
 * falls back to a device playlist API when those are missing. Public load and search methods queue
 * their work on one background thread, so tasks run one at a time, and they post results to the
 * main thread through mainHandler. Series fetched once are kept in allSeriesCache and persisted
 * through LocalCacheHelper, and later category builds, searches, favorites and recent lists are
 * served from that cache. ensurePlaylistFreshness runs first in the category and list tasks and
 * clears every cache layer when the current playlist id changes. Favorite and recent ids are
 * stored as JSON id arrays in preferences.
 */
package com.obnolia.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.obnolia.R;
import com.obnolia.database.TvixDatabase;
import com.obnolia.network.NetworkModule;
import com.obnolia.parsers.M3UPlaylistParser;
import com.obnolia.services.TvixApiService;
import com.obnolia.storage.LocalCacheHelper;
import com.obnolia.utils.TurkishLanguageUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Series manager for handling TV series data and episodes
 * Integrates with Xtream Codes API for series content
 */
public class SeriesManager {
    private static final String TAG = "SeriesManager";
    private static final String PREF_SERIES_FAVORITES = "series_favorites";
    private static final String PREF_SERIES_RECENT = "series_recent";
    private static final String PREF_XTREAM_HOST = "xtream_host";
    private static final String PREF_XTREAM_USERNAME = "xtream_username";
    private static final String PREF_XTREAM_PASSWORD = "xtream_password";
    /**
     * Five minutes in milliseconds (5 × 60 × 1000 = 300000). A category list older than this is
     * not served by the in-memory fast path of loadSeriesCategories.
     */
    private static final long CATEGORY_LIST_TTL = 5 * 60 * 1000L;

    private Context context;
    private SharedPreferences prefs;
    private DeviceManager deviceManager;
    private TvixApiService apiService;
    /**
     * Single worker thread, so every task queued here runs only after the previous one finishes. A
     * slow network fetch therefore delays every later category, list, search and info request.
     */
    private ExecutorService executorService;
    private OkHttpClient httpClient;
    /**
     * Bound to the main looper, so every listener and callback result posted through it runs on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, so all instances share this list. Reads and writes are guarded by the SeriesManager
     * class lock, together with categoryListCacheTime.
     */
    private static List<SeriesCategory> cachedCategoryList = null;
    private static long categoryListCacheTime = 0L;
    /**
     * Holds an in-flight OkHttp call. cancelPendingRequests swaps it to null atomically, so a held
     * call is cancelled at most once.
     */
    private final AtomicReference<Call> activeSeriesCall = new AtomicReference<>(null);
    /**
     * Flat list of every series known for the current playlist. It is guarded by seriesCacheLock,
     * and ensurePlaylistFreshness empties it when the playlist changes.
     */
    private final List<Series> allSeriesCache = new ArrayList<>();
    private final Object seriesCacheLock = new Object();
    /**
     * Passed to LocalCacheHelper.getJson as the age limit, both for the persisted series list and
     * for the saved category order.
     */
    private static final long SERIES_CACHE_TTL = 30 * 60 * 1000L; // 30 dakika TTL
    private static final String CACHE_KEY_ALL_SERIES = "cache_all_series";
    private static final String CACHE_KEY_CATEGORY_ORDER = "cache_series_category_order";
    /**
     * Memory copy of the last category id order received from the API. getCategoryOrderFromCache
     * falls back to it when the persisted copy is absent or unreadable.
     */
    private static List<String> cachedCategoryOrder = null;

    /**
     * Callback interfaces
     */
    public interface SeriesCategoriesListener {
        /**
         * Called on the main thread. On the network path of loadSeriesCategories it is called
         * twice: first with empty lists and zero counts, then with filled lists.
         */
        void onCategoriesLoaded(List<SeriesCategory> categories);

        void onError(String error);
    }

    public interface SeriesListListener {
        void onSeriesLoaded(List<Series> series);

        void onError(String error);
    }

    public interface SeriesInfoListener {
        void onSeriesInfoLoaded(SeriesInfo seriesInfo);

        void onError(String error);
    }

    public interface EpisodeCallback {
        /**
         * Receives the episodes of one season. Without credentials, or when the season number is
         * not found, it receives an empty list.
         */
        void onEpisodesLoaded(List<Episode> episodes);

        void onError(String error);
    }

    /**
     * Simple callback interfaces for manager-to-manager/internal usage.
     */
    public interface SeriesCategoryCallback {
        /**
         * Implementers need not switch threads, because deliverResult and deliverError post every
         * call to the main looper.
         */
        void onCategoriesLoaded(List<SeriesCategory> categories);

        void onError(String error);
    }

    public interface SeriesInfoCallback {
        void onSeriesInfoLoaded(SeriesInfo seriesInfo);

        void onError(String error);
    }

    /**
     * Data models
     */
    public static class SeriesCategory {
        /**
         * Matched against Series.categoryId when series are grouped into categories.
         */
        public String categoryId;
        public String categoryName;
        // Category type, e.g. "series"
        public String categoryType;
        public String name; // Alternative name field for compatibility
        public boolean isHidden = false;
        /**
         * Filled while series are grouped; seriesCount is set from its size only after grouping
         * ends.
         */
        public List<Series> seriesList;
        /**
         * Stays 0 in the first, immediate delivery of loadSeriesCategories and is set from
         * seriesList.size() once the series are grouped.
         */
        public int seriesCount;

        public SeriesCategory() {
            this.seriesList = new ArrayList<>();
        }

        /**
         * Sets both categoryName and name to the same value, so either field can be read.
         */
        public SeriesCategory(String id, String name) {
            this.categoryId = id;
            this.categoryName = name;
            this.name = name;
            this.seriesList = new ArrayList<>();
        }

        // Helper method to get series list for compatibility
        public List<Series> getSeriesList() {
            return seriesList;
        }
    }

    /**
     * persistSeriesToCache writes only id, name, cover, plot, genre, categoryId, categoryName,
     * sortTimestamp, releaseDate and rating. Cast, director, seasons and episodes are not written,
     * so they come back empty after a restore from disk.
     */
    public static class Series {
        public String seriesId;
        public String name;
        public String cover;
        public String plot;
        public String cast;
        public String director;
        public String genre;
        public String releaseDate;
        public String rating;
        public String categoryId;
        public String categoryName;
        public List<Season> seasons;
        public List<Episode> episodes;
        /**
         * Milliseconds used for newest-first sorting. It is set by resolveSortTimestamp, or from
         * the playlist item order in convertVodToSeriesCategories.
         */
        public long sortTimestamp;
        /**
         * Set by toggleFavorite and loadFavoritesAndRecent. It is not part of the persisted cache.
         */
        public boolean isFavorite = false;

        public Series() {
            this.seasons = new ArrayList<>();
            this.episodes = new ArrayList<>();
            this.sortTimestamp = 0;
        }

        public Series(String seriesId, String name) {
            this.seriesId = seriesId;
            this.name = name;
            this.seasons = new ArrayList<>();
            this.episodes = new ArrayList<>();
            this.sortTimestamp = 0;
        }

        public Series(String seriesId, String name, String cover, String plot) {
            this.seriesId = seriesId;
            this.name = name;
            this.cover = cover;
            this.plot = plot;
            this.seasons = new ArrayList<>();
            this.episodes = new ArrayList<>();
            this.sortTimestamp = 0;
        }
    }

    public static class Season {
        public int seasonNumber;
        public String seasonName;
        public List<Episode> episodes;

        /**
         * fetchSeriesInfoFromXtream names each season "Season " followed by its number.
         */
        public Season(int seasonNumber, String seasonName) {
            this.seasonNumber = seasonNumber;
            this.seasonName = seasonName;
            this.episodes = new ArrayList<>();
        }
    }

    public static class Episode {
        public String episodeId;
        public String title;
        public String plot;
        public String duration;
        /**
         * Built in fetchSeriesInfoFromXtream from the host, the encoded credentials, the episode
         * id and the container extension.
         */
        public String streamUrl;
        public String releaseDate;
        public int seasonNum;
        public int episodeNum;
        /**
         * Episode-specific image URL, or empty when none was found. The series cover is never
         * copied here.
         */
        public String movieImage;
        public String info;
        public long lastPosition;

        public Episode() {
            this.lastPosition = 0;
        }

        public Episode(String episodeId, String title) {
            this.episodeId = episodeId;
            this.title = title;
            this.lastPosition = 0;
        }
    }

    /**
     * Result of a series-info fetch. The Season objects in seasons are the same instances that are
     * also added to series.seasons.
     */
    public static class SeriesInfo {
        public Series series;
        public List<Season> seasons;
        public String backdropPath;
        public String youtubeTrailer;

        public SeriesInfo(Series series) {
            this.series = series;
            this.seasons = new ArrayList<>();
        }

        /**
         * Flattens the episodes in season order and skips seasons whose episode list is null.
         * Returns an empty list when seasons is null.
         */
        public List<Episode> getAllEpisodes() {
            List<Episode> allEpisodes = new ArrayList<>();
            if (seasons != null) {
                for (Season season : seasons) {
                    if (season.episodes != null) {
                        allEpisodes.addAll(season.episodes);
                    }
                }
            }
            return allEpisodes;
        }

        /**
         * Each of these getters returns an empty string instead of null when series or the field
         * is missing.
         */
        public String getName() {
            return series != null && series.name != null ? series.name : "";
        }

        public String getPlot() {
            return series != null && series.plot != null ? series.plot : "";
        }

        public String getCover() {
            return series != null && series.cover != null ? series.cover : "";
        }
    }

    public SeriesManager(Context context) {
        this.context = context;
        // One preferences file holds the credentials, the favorite and recent ids, and the last
        // playlist id.
        this.prefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        this.deviceManager = new DeviceManager(context);
        this.apiService = new TvixApiService(context);
        this.executorService = Executors.newSingleThreadExecutor();
        // Shared client from NetworkModule. Every request in this class uses its blocking
        // execute() on the worker thread.
        this.httpClient = NetworkModule.getClient(context);
    }

    /**
     * Cancel any in-flight series request (timeout guard etc.).
     */
    public void cancelPendingRequests() {
        // getAndSet clears the holder and returns the previous call in one step, so two concurrent
        // callers cannot both cancel the same call.
        Call existing = activeSeriesCall.getAndSet(null);
        if (existing != null && !existing.isCanceled()) {
            Log.d(TAG, "Cancelling in-flight series call");
            existing.cancel();
        }
    }

    /**
     * Detects playlist changes and clears all cached series data.
     */
    public void ensurePlaylistFreshness() {
        // Every failure is caught and logged here, so the worker-thread tasks that call this
        // method always go on to their cache logic.
        try {
            SettingsManager sm = new SettingsManager(context);
            String cur = sm.getCurrentPlaylistId();
            String last = prefs.getString("series_last_playlist_id", null);
            // A change needs a non-empty current id that differs from the stored one. On the first
            // run the stored id is null, so any non-empty current id counts as a change and clears
            // the caches. A null or empty current id never clears anything.
            boolean changed = cur != null && !cur.isEmpty() && (!cur.equals(last));
            if (changed) {
                Log.d(TAG, "Playlist changed (old=" + last + ", new=" + cur + ") - clearing series cache");
                // The flat cache is emptied under seriesCacheLock, the same lock that readers of
                // allSeriesCache take.
                synchronized (seriesCacheLock) {
                    allSeriesCache.clear();
                }
                // Clear static in-memory category cache
                synchronized (SeriesManager.class) {
                    cachedCategoryList = null;
                    categoryListCacheTime = 0;
                }
                // Clear persisted local cache
                try {
                    // Each storage layer is cleared in its own try block, so a failure in one does
                    // not stop the others from being cleared.
                    LocalCacheHelper.clear(context, CACHE_KEY_ALL_SERIES);
                    LocalCacheHelper.clearAll(context);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to clear series local cache", e);
                }
                // Clear Room database
                try {
                    TvixDatabase.getInstance(context).clearAllData();
                } catch (Exception e) {
                    Log.w(TAG, "Failed to clear Room database", e);
                }
                // Clear series SharedPrefs as well
                try {
                    // The favorite and recent id lists go along with two other series keys, so
                    // getRecentlyWatchedSeries starts empty for the new playlist.
                    prefs.edit()
                            .remove(PREF_SERIES_FAVORITES)
                            .remove(PREF_SERIES_RECENT)
                            .remove("series_categories_cache")
                            .remove("series_last_sync")
                            .apply();
                } catch (Exception e) {
                    Log.w(TAG, "Failed to clear series SharedPreferences", e);
                }
                // Any call held in activeSeriesCall is cancelled once the caches have been
                // cleared.
                cancelPendingRequests();
                Log.d(TAG, "Series cache cleared completely");
            }
            // The id is stored even when nothing changed, so the next call compares against the
            // latest value.
            if (cur != null && !cur.isEmpty()) {
                try {
                    prefs.edit().putString("series_last_playlist_id", cur).apply();
                } catch (Exception ignored) {
                    // Intentionally empty.
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "ensurePlaylistFreshness failed", e);
        }
    }

    /**
     * Load series categories from cache, Xtream Codes API or playlist API
     */
    public void loadSeriesCategories(SeriesCategoryCallback callback) {
        // A null callback is logged and ignored, because every later path delivers its result
        // through it.
        if (callback == null) {
            Log.e(TAG, "loadSeriesCategories: callback is null");
            return;
        }

        Log.d(TAG, "loadSeriesCategories: Starting to load series categories");

        // FAST PATH: Try in-memory cache first for instant response
        long now = System.currentTimeMillis();
        // The fast path runs on the calling thread but still delivers through mainHandler. For
        // example, a list cached 120000 ms ago is served (120000 < 300000), while one cached
        // 300000 ms ago falls through to the worker.
        synchronized (SeriesManager.class) {
            if (cachedCategoryList != null && (now - categoryListCacheTime) < CATEGORY_LIST_TTL) {
                // The caller gets a copy of the list, so it cannot change the shared static list.
                // The category objects inside are still shared.
                List<SeriesCategory> cachedResult = new ArrayList<>(cachedCategoryList);
                deliverResult(callback, cachedResult);
                Log.d(TAG, "[FAST PATH] In-memory category cache HIT - instant response (~5ms)");
                return;
            }
        }

        // Runs on the single worker thread. Sources are tried in this order: the memory cache, the
        // persisted cache, the playlist API when credentials are missing, and then the network.
        executorService.execute(() -> {
            // Ensure playlist hasn't changed before running any cache logic
            ensurePlaylistFreshness();

            try {
                // PRIORITIZE CACHE: Try to build categories from cached series data
                synchronized (seriesCacheLock) {
                    // buildCategoriesFromCache takes seriesCacheLock again. Java monitors are
                    // reentrant, so holding the lock here does not deadlock.
                    if (!allSeriesCache.isEmpty()) {
                        Log.d(TAG, "[OK] Series cache HIT - building categories from cache");
                        List<SeriesCategory> cachedResult = buildCategoriesFromCache();

                        // Update in-memory cache for faster future access
                        synchronized (SeriesManager.class) {
                            // The class lock is taken inside seriesCacheLock. No code in this
                            // class takes seriesCacheLock while it holds the class lock, so this
                            // nesting cannot deadlock.
                            cachedCategoryList = new ArrayList<>(cachedResult);
                            categoryListCacheTime = System.currentTimeMillis();
                        }

                        deliverResult(callback, cachedResult);
                        return;
                    }
                }

                // Reached only when memory is empty. restoreSeriesFromCache refills allSeriesCache
                // from disk, and the categories are then grouped from it.
                if (restoreSeriesFromCache()) {
                    Log.d(TAG, "[OK] Series restored from local storage");
                    List<SeriesCategory> cachedResult = buildCategoriesFromCache();
                    deliverResult(callback, cachedResult);
                    return;
                }

                // All three credentials must be present. Otherwise the playlist API is tried, and
                // an empty or failed result becomes an error rather than an empty list.
                if (!hasXtreamCredentials()) {
                    Log.w(TAG, "Xtream credentials not configured, trying playlist fallback");
                    List<SeriesCategory> fallbackCategories = loadFromPlaylistApi();
                    if (fallbackCategories != null && !fallbackCategories.isEmpty()) {
                        deliverResult(callback, fallbackCategories);
                        return;
                    }
                    deliverError(callback, "Xtream not configured and playlist fallback failed");
                    return;
                }

                Log.d(TAG, "[WARNING] Cache MISS - fetching from API (ONE TIME ONLY)");

                // OK ULTRA-FAST OPTIMIZATION: Get categories immediately, then data
                Map<String, SeriesCategory> categoryMap = new LinkedHashMap<>();

                // METADATA-FIRST APPROACH: Load categories first for immediate UI response
                String categoryUrl = buildXtreamUrl("get_series_categories", null);
                // A null array (empty body or unexpected JSON shape) leaves the map empty. An HTTP
                // failure throws and ends in deliverError. The LinkedHashMap keeps the server's
                // order, which later becomes the saved category order.
                JSONArray categories = executeJsonArrayRequest(categoryUrl);
                if (categories != null) {
                    // PERFORMANS: Sadece kategori bilgilerini al - series count'u sonra güncelle
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject categoryObj = categories.optJSONObject(i);
                        if (categoryObj == null) {
                            continue;
                        }
                        String categoryId = categoryObj.optString("category_id");
                        // Entries whose id or cleaned name is empty are skipped.
                        String categoryName = TurkishLanguageUtils.cleanCategoryName(
                                categoryObj.optString("category_name"));
                        if (!TextUtils.isEmpty(categoryId) && !TextUtils.isEmpty(categoryName)) {
                            SeriesCategory series = new SeriesCategory(categoryId, categoryName);
                            series.categoryType = "series";
                            // PERFORMANS: Series list'i lazy load yapmak için şimdilik boş geç.
                            series.seriesCount = 0; // Will be updated when series are actually loaded
                            categoryMap.put(categoryId, series);
                        }
                    }
                }

                // IMMEDIATE UI UPDATE: Show categories to user ASAP
                List<SeriesCategory> immediateResult = new ArrayList<>(categoryMap.values());
                // First delivery: categories with empty lists and a seriesCount of 0, so the UI
                // can draw them before the series download. The same callback is called again at
                // the end of this task.
                deliverResult(callback, immediateResult);

                // BACKGROUND DATA LOAD: Load series data after UI is responsive
                String seriesUrl = buildXtreamUrl("get_series", null);
                // Downloads every series in one request rather than one request per category.
                JSONArray seriesArray = executeJsonArrayRequest(seriesUrl);
                List<Series> allSeries = new ArrayList<>();
                if (seriesArray != null) {
                    // PERFORMANS: Sadece gerçek series verilerini işle
                    for (int i = 0; i < seriesArray.length(); i++) {
                        JSONObject seriesObj = seriesArray.optJSONObject(i);
                        if (seriesObj == null)
                            continue;

                        Series series = parseSeriesFromJson(seriesObj);
                        if (series != null) {
                            // Update category series count
                            if (!TextUtils.isEmpty(series.categoryId)) {
                                // A series with a missing or unknown category id still goes into
                                // allSeries but into no list here. buildCategoriesFromCache later
                                // groups it by its own id, or under "other".
                                SeriesCategory category = categoryMap.get(series.categoryId);
                                if (category != null) {
                                    // Set category name in series
                                    series.categoryName = category.categoryName;
                                    // The category name is copied onto the series first, so
                                    // buildCategoriesFromCache and the persisted cache can rebuild
                                    // category names without the category request.
                                    category.seriesList.add(series);
                                }
                            }

                            allSeries.add(series);
                        }
                    }
                }

                synchronized (seriesCacheLock) {
                    // The cache is replaced in full, not merged.
                    allSeriesCache.clear();
                    allSeriesCache.addAll(allSeries);
                }
                // persistSeriesToCache writes nothing for an empty list, so an empty download
                // keeps the previous disk copy.
                persistSeriesToCache(allSeries);

                // SAVE CATEGORY ORDER: Cache category order for instant future loads
                List<String> categoryOrder = new ArrayList<>(categoryMap.keySet());
                // The order includes categories that have no series. buildCategoriesFromCache uses
                // only the ids it finds among cached series.
                saveCategoryOrderToCache(categoryOrder);

                // Update memory cache for category order
                synchronized (SeriesManager.class) {
                    cachedCategoryOrder = new ArrayList<>(categoryOrder);
                }

                Log.d(TAG, "[OK] Series cached - future loads will be from cache (" + allSeries.size()
                        + " series, " + categoryOrder.size() + " categories)");

                // Final counts update after background load
                for (SeriesCategory category : categoryMap.values()) {
                    // The same SeriesCategory objects were handed out in the first delivery, so
                    // their counts change in that list as well.
                    category.seriesCount = category.seriesList.size();
                }

                List<SeriesCategory> result = new ArrayList<>(categoryMap.values());

                deliverResult(callback, result);
            } catch (Exception e) {
                // Any exception, including one thrown after the first delivery, reaches onError. A
                // caller may therefore receive a result and then an error.
                Log.e(TAG, "Error loading series categories from all sources", e);
                deliverError(callback, e.getMessage());
            }
        });
    }

    /**
     * Build series categories from cached series data
     */
    private List<SeriesCategory> buildCategoriesFromCache() {
        // Groups allSeriesCache by categoryId in first-seen order, then applies the saved category
        // order when one exists.
        Map<String, SeriesCategory> categoryMap = new LinkedHashMap<>();

        synchronized (seriesCacheLock) {
            // PERFORMANS: Kategorizasyon için temporary map
            for (Series series : allSeriesCache) {
                if (series == null)
                    continue;

                // All series without a category id share the "other" bucket.
                String categoryId = !TextUtils.isEmpty(series.categoryId) ? series.categoryId
                        : "other";

                // KRITIK: Kategori adını series'den al, yoksa "Other" kullan
                String categoryName;
                // The first series seen in a category fixes the category's name. Later series with
                // a different categoryName do not rename it.
                if (!TextUtils.isEmpty(series.categoryName)) {
                    categoryName = series.categoryName;
                } else {
                    // Fallback to localized "Other"
                    try {
                        // The resource lookup is wrapped so that a failure falls back to the
                        // literal "Other".
                        categoryName = context != null ? context.getString(R.string.category_other) : "Other";
                    } catch (Exception e) {
                        categoryName = "Other";
                    }
                }

                SeriesCategory category = categoryMap.get(categoryId);
                if (category == null) {
                    category = new SeriesCategory(categoryId, categoryName);
                    category.categoryType = "series";
                    categoryMap.put(categoryId, category);
                }

                category.seriesList.add(series);
            }
        }

        // PERFORMANS: Series sayılarını güncelle
        for (SeriesCategory category : categoryMap.values()) {
            category.seriesCount = category.seriesList.size();
        }

        // SAVED CATEGORY ORDER: Eğer kaydedilmiş sıra varsa onu uygula
        List<String> savedOrder = getCategoryOrderFromCache();
        // Example: a saved order of ["3","1"] with cached categories 1, 2 and 3 gives 3, 1 and
        // then 2. Saved ids with no cached series are skipped.
        if (savedOrder != null && !savedOrder.isEmpty()) {
            // Kaydedilmiş sıraya göre kategorileri sırala
            List<SeriesCategory> orderedCategories = new ArrayList<>();

            // Önce kaydedilmiş sırayla mevcut kategorileri ekle
            for (String categoryId : savedOrder) {
                // remove is used rather than get, so categories placed here are not added a second
                // time by the addAll below.
                SeriesCategory category = categoryMap.remove(categoryId);
                if (category != null) {
                    orderedCategories.add(category);
                }
            }

            // Sonra kaydedilmiş sırada olmayan kategorileri ekle
            orderedCategories.addAll(categoryMap.values());

            Log.d(TAG, "[OK] Category order restored from cache (" + savedOrder.size() + " categories)");
            return orderedCategories;
        }

        // Don't sort categories - preserve Xtream order
        return new ArrayList<>(categoryMap.values());
    }

    /**
     * Adapter that forwards to the callback version. A null listener is accepted, and its results
     * are dropped.
     */
    public void loadSeriesCategories(SeriesCategoriesListener listener) {
        loadSeriesCategories(new SeriesCategoryCallback() {
            @Override
            public void onCategoriesLoaded(List<SeriesCategory> categories) {
                if (listener != null)
                    listener.onCategoriesLoaded(categories);
            }

            @Override
            public void onError(String error) {
                if (listener != null)
                    listener.onError(error);
            }
        });
    }

    /**
     * Load series for a specific category (lazy loading)
     */
    public void loadSeriesForCategory(String categoryId, SeriesListListener listener) {
        // Invalid input is reported synchronously on the calling thread, not through mainHandler.
        // A null listener makes the method return silently.
        if (listener == null || TextUtils.isEmpty(categoryId)) {
            if (listener != null) {
                listener.onError(context.getString(R.string.error_invalid_category));
            }
            return;
        }

        executorService.execute(() -> {
            // Ensure playlist hasn't changed before running any cache logic
            ensurePlaylistFreshness();

            try {
                List<Series> seriesList = new ArrayList<>();
                // Locale.ROOT keeps the lower-casing independent of the device language, so
                // "Favorites" and "RECENT" still match the special keys.
                String categoryKey = categoryId.toLowerCase(Locale.ROOT);

                // Favorites and recent are built from the local series cache and stored ids,
                // without a category request.
                if ("favorites".equals(categoryKey)) {
                    seriesList.addAll(getFavoriteSeries());
                } else if ("recent".equals(categoryKey)) {
                    seriesList.addAll(getRecentlyWatchedSeries());
                } else {
                    String seriesUrl;
                    // Any other id is appended as a category_id parameter to the get_series
                    // request.
                    if ("all".equalsIgnoreCase(categoryId)) {
                        // Load all series
                        seriesUrl = buildXtreamUrl("get_series", null);
                    } else {
                        seriesUrl = buildXtreamUrl("get_series", "category_id=" + categoryId);
                    }

                    JSONArray seriesArray = executeJsonArrayRequest(seriesUrl);
                    if (seriesArray != null) {
                        // Drops duplicates by series id, keeping the first occurrence in server
                        // order.
                        LinkedHashMap<String, Series> unique = new LinkedHashMap<>();
                        for (int i = 0; i < seriesArray.length(); i++) {
                            JSONObject seriesObj = seriesArray.optJSONObject(i);
                            if (seriesObj == null)
                                continue;

                            Series series = parseSeriesFromJson(seriesObj);
                            if (series != null) {
                                String key = series.seriesId;
                                if (!TextUtils.isEmpty(key) && !unique.containsKey(key)) {
                                    unique.put(key, series);
                                }
                            }
                        }
                        seriesList.addAll(unique.values());
                    }
                }

                // Sort by timestamp; the recent list keeps its recently-watched order
                if (!"recent".equals(categoryKey)) {
                    // Newest first by sortTimestamp. Series with no usable date field got the
                    // current time when parsed, so they sort above dated ones.
                    seriesList.sort((s1, s2) -> Long.compare(s2.sortTimestamp, s1.sortTimestamp));
                }

                // Limit "All" category to 100 items
                List<Series> finalResult = seriesList;
                // The cap applies after sorting, so "all" keeps the 100 newest. For example, 250
                // sorted series are cut to the first 100.
                if ("all".equalsIgnoreCase(categoryKey) && seriesList.size() > 100) {
                    finalResult = new ArrayList<>(seriesList.subList(0, 100));
                }

                // finalResult is reassigned above and so cannot be captured by the lambda. This
                // final copy of the reference can be.
                List<Series> resultToDeliver = finalResult;
                mainHandler.post(() -> listener.onSeriesLoaded(resultToDeliver));

            } catch (Exception e) {
                Log.e(TAG, "Error loading series for category " + categoryId, e);
                mainHandler.post(() -> listener.onError(e.getMessage()));
            }
        });
    }

    /**
     * The result follows allSeriesCache order, not the order in which favorites were added. The
     * ids come from SeriesFavoritesManager.
     */
    private List<Series> getFavoriteSeries() {
        try {
            // If neither memory nor disk holds series and credentials exist, this downloads the
            // full list on the worker thread.
            ensureAllSeriesCached();
            SeriesFavoritesManager favManager = new SeriesFavoritesManager(context);
            List<String> favIds = favManager.getFavoritesList();
            List<Series> favorites = new ArrayList<>();
            synchronized (seriesCacheLock) {
                for (Series s : allSeriesCache) {
                    if (favIds.contains(s.seriesId)) {
                        favorites.add(s);
                    }
                }
            }
            return favorites;
        } catch (Exception e) {
            Log.e(TAG, "Error fetching favorite series", e);
            // Any failure yields an empty list, so the list task still delivers a result.
            return new ArrayList<>();
        }
    }

    private List<Series> getRecentlyWatchedSeries() {
        List<Series> recentList = new ArrayList<>();
        try {
            ensureAllSeriesCached();
            // addToRecent stores these ids oldest first.
            List<String> recentIds = loadIdList(PREF_SERIES_RECENT);
            if (recentIds == null || recentIds.isEmpty()) {
                return recentList;
            }

            Map<String, Series> mapById = new HashMap<>();
            synchronized (seriesCacheLock) {
                for (Series s : allSeriesCache) {
                    if (s != null && s.seriesId != null) {
                        mapById.put(s.seriesId, s);
                    }
                }
            }

            // PERFORMANS: Son eklenenler en üstte olacak şekilde ekle
            for (int i = recentIds.size() - 1; i >= 0; i--) {
                // The stored list is walked backwards, so the newest id comes first and ids
                // missing from the cache are skipped. Example: stored [a, b, c] gives c, b, a.
                String id = recentIds.get(i);
                Series s = mapById.get(id);
                if (s != null) {
                    recentList.add(s);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error building recent series list", e);
        }
        return recentList;
    }

    /**
     * Search series locally within the cached series data,
     * automatically ensuring data is loaded first
     */
    public void searchSeriesLocally(String query, SeriesListListener listener) {
        if (listener == null) {
            Log.w(TAG, "searchSeriesLocally: listener is null");
            return;
        }

        // A query under 3 characters after trimming, including null and empty, gets an empty
        // result rather than an error.
        if (TextUtils.isEmpty(query) || query.trim().length() < 3) {
            Log.d(TAG, "searchSeriesLocally: query too short (< 3 chars)");
            mainHandler.post(() -> listener.onSeriesLoaded(new ArrayList<>()));
            return;
        }

        Log.d(TAG, "\u2605\u2605\u2605 SERIES SEARCH STARTED \u2605\u2605\u2605 Query: '" + query + "'");
        Log.d(TAG, "Searching in ALL categories (not just 'All' category)");
        Log.d(TAG, "Using CACHE only - NO API requests will be made");

        // The search runs on the shared worker thread, so it waits behind any load already queued.
        executorService.execute(() -> {
            try {
                long startTime = System.currentTimeMillis();
                // The Turkish locale lowers "I" to "ı" and "İ" to "i", and "ı" is then folded to "i"
                // (as SeriesActivity.normalizeForSearch does), so "IŞIK" becomes "işik" and the
                // keyboard's capital "I" matches a title's "i". Names below are lowered the same way.
                String normalizedQuery = query.trim().toLowerCase(new Locale("tr", "TR")).replace('ı', 'i');
                Log.d(TAG, "Normalized query: '" + normalizedQuery + "'");

                // Ensure all series are cached (loads from disk or API only on first run)
                ensureAllSeriesCached();

                // Get all series from cache
                List<Series> allSeries;
                // By this point ensureAllSeriesCached has filled the cache from disk or, when both
                // caches were empty and credentials exist, from a full download. A copy is taken
                // under the lock so that matching runs without holding it.
                synchronized (seriesCacheLock) {
                    allSeries = new ArrayList<>(allSeriesCache);
                }

                if (allSeries.isEmpty()) {
                    Log.w(TAG, "No series found in M3U cache");
                    mainHandler.post(() -> listener.onSeriesLoaded(new ArrayList<>()));
                    return;
                }

                Log.d(TAG, "Found " + allSeries.size() + " series in M3U cache");

                // Search through all series in cache
                List<Series> allMatchedSeries = new ArrayList<>();
                for (Series series : allSeries) {
                    if (series == null || TextUtils.isEmpty(series.name))
                        continue;

                    // Uses the same fold as the query, so both sides are compared in one form.
                    // Series without a name were skipped above.
                    String normalizedName = series.name.toLowerCase(new Locale("tr", "TR")).replace('ı', 'i');
                    if (normalizedName.contains(normalizedQuery)) {
                        allMatchedSeries.add(series);
                    }
                }

                final String queryLower = normalizedQuery;
                // Sort results by relevance (exact matches first, then starting matches, then
                // contains)
                Collections.sort(allMatchedSeries, (s1, s2) -> {
                    // Names are folded again inside the comparator, once for each comparison.
                    String n1 = s1.name != null ? s1.name.toLowerCase(new Locale("tr", "TR")).replace('ı', 'i') : "";
                    String n2 = s2.name != null ? s2.name.toLowerCase(new Locale("tr", "TR")).replace('ı', 'i') : "";

                    // Every entry here already contains the query, so each scores at least 10: an
                    // exact match scores 1110, a prefix match 110 and any other match 10.
                    // Collections.sort is stable, so entries with equal scores keep cache order.
                    int score1 = 0, score2 = 0;

                    // Exact match gets highest score
                    if (n1.equals(queryLower))
                        score1 += 1000;
                    if (n2.equals(queryLower))
                        score2 += 1000;

                    // Starting with query gets medium score
                    if (n1.startsWith(queryLower))
                        score1 += 100;
                    if (n2.startsWith(queryLower))
                        score2 += 100;

                    // Contains query gets lower score
                    if (n1.contains(queryLower))
                        score1 += 10;
                    if (n2.contains(queryLower))
                        score2 += 10;

                    return Integer.compare(score2, score1); // Descending order
                });

                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;

                // Enhanced logging with search summary
                Log.d(TAG, "\u2605\u2605\u2605 SERIES SEARCH COMPLETED \u2605\u2605\u2605");
                Log.d(TAG, "Query: '" + query + "'");
                Log.d(TAG, "Total series searched: " + allSeries.size());
                Log.d(TAG, "Matches found: " + allMatchedSeries.size());
                Log.d(TAG, "Search duration: " + duration + "ms");
                Log.d(TAG, "API requests made: 0 (M3U cache only)");

                List<Series> finalResults = allMatchedSeries;
                mainHandler.post(() -> listener.onSeriesLoaded(finalResults));

            } catch (Exception e) {
                Log.e(TAG, "Series search in categories failed", e);
                // A fixed message stands in when the exception has none.
                mainHandler.post(() -> listener.onError(
                        e.getMessage() != null ? e.getMessage() : "Arama hatas\u0131"));
            }
        });
    }

    /**
     * Load categories synchronously for search purposes
     */
    private List<SeriesCategory> loadCategoriesSync() {
        // Follows the same cache priority as loadSeriesCategories, but it blocks and has no
        // playlist fallback. It returns an empty list when credentials are missing or anything
        // fails.
        try {
            // PRIORITIZE CACHE: Try to build categories from cached series data first
            synchronized (seriesCacheLock) {
                if (!allSeriesCache.isEmpty()) {
                    Log.d(TAG, "Categories loaded from cache for search");
                    return buildCategoriesFromCache();
                }
            }

            if (restoreSeriesFromCache()) {
                Log.d(TAG, "Categories restored from local storage for search");
                return buildCategoriesFromCache();
            }

            if (!hasXtreamCredentials()) {
                Log.w(TAG, "Cannot load categories - no credentials");
                return new ArrayList<>();
            }

            Log.d(TAG, "Loading categories from API for search");

            // Load categories from API
            Map<String, SeriesCategory> categoryMap = new LinkedHashMap<>();
            String categoryUrl = buildXtreamUrl("get_series_categories", null);
            JSONArray categories = executeJsonArrayRequest(categoryUrl);

            if (categories != null) {
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject categoryObj = categories.optJSONObject(i);
                    if (categoryObj == null)
                        continue;

                    String categoryId = categoryObj.optString("category_id");
                    // Names are not cleaned here. A missing category_name key falls back to the
                    // id, and categories with an empty name are kept.
                    String categoryName = categoryObj.optString("category_name", categoryId);

                    if (!TextUtils.isEmpty(categoryId)) {
                        SeriesCategory series = new SeriesCategory(categoryId, categoryName);
                        series.categoryType = "series";
                        categoryMap.put(categoryId, series);
                    }
                }
            }

            // Load series data
            String seriesUrl = buildXtreamUrl("get_series", null);
            JSONArray seriesArray = executeJsonArrayRequest(seriesUrl);

            // A null array leaves allSeriesCache untouched.
            if (seriesArray != null) {
                // The cache is cleared and refilled within one hold of the lock.
                synchronized (seriesCacheLock) {
                    allSeriesCache.clear();
                    for (int i = 0; i < seriesArray.length(); i++) {
                        JSONObject seriesObj = seriesArray.optJSONObject(i);
                        if (seriesObj == null)
                            continue;

                        Series series = parseSeriesFromJson(seriesObj);
                        if (series != null) {
                            String categoryId = series.categoryId;
                            if (!TextUtils.isEmpty(categoryId) && categoryMap.containsKey(categoryId)) {
                                SeriesCategory category = categoryMap.get(categoryId);
                                series.categoryName = category.categoryName;
                                category.seriesList.add(series);
                            }
                            // Series are cached whether or not their category is known.
                            allSeriesCache.add(series);
                        }
                    }
                }

                persistSeriesToCache(new ArrayList<>(allSeriesCache));
            }

            List<SeriesCategory> result = new ArrayList<>(categoryMap.values());

            // Update counts
            for (SeriesCategory category : result) {
                category.seriesCount = category.seriesList.size();
            }

            return result;
        } catch (Exception e) {
            Log.e(TAG, "Failed to load categories sync", e);
            return new ArrayList<>();
        }
    }

    /**
     * Fills allSeriesCache once. It returns at once when the cache has entries, tries the disk
     * copy next, and otherwise downloads every series. The whole fill runs under seriesCacheLock,
     * so the request blocks any other thread waiting for that lock.
     */
    private void ensureAllSeriesCached() throws Exception {
        synchronized (seriesCacheLock) {
            if (!allSeriesCache.isEmpty()) {
                return;
            }

            Log.d(TAG, "All series cache is empty, performing full load from API.");

            if (restoreSeriesFromCache()) {
                Log.d(TAG, "Loaded series data from local cache");
                return;
            }

            // Without credentials the URL is null and the result is null. The cache stays empty,
            // so the next call tries again.
            String url = buildXtreamUrl("get_series", null);
            // An HTTP failure throws from here to the caller's catch.
            JSONArray seriesArray = executeJsonArrayRequest(url);
            List<Series> seriesList = new ArrayList<>();

            if (seriesArray != null) {
                for (int i = 0; i < seriesArray.length(); i++) {
                    JSONObject seriesObj = seriesArray.optJSONObject(i);
                    if (seriesObj == null)
                        continue;

                    Series series = parseSeriesFromJson(seriesObj);
                    if (series != null) {
                        seriesList.add(series);
                    }
                }
            }

            allSeriesCache.addAll(seriesList);
            persistSeriesToCache(seriesList);

            Log.d(TAG, "Finished caching all series. Total: " + allSeriesCache.size());
        }
    }

    /**
     * Load series information and episodes
     */
    public void loadSeriesInfo(String seriesId, SeriesInfoListener listener) {
        // Forwards both outcomes to the listener through the callback version.
        loadSeriesInfo(seriesId, new SeriesInfoCallback() {
            @Override
            public void onSeriesInfoLoaded(SeriesInfo seriesInfo) {
                listener.onSeriesInfoLoaded(seriesInfo);
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        });
    }

    public void loadSeriesInfo(String seriesId, SeriesInfoCallback callback) {
        Log.d(TAG, "loadSeriesInfo() called for series: " + seriesId);

        // Runs on the worker thread, where fetchSeriesInfoFromXtream makes a blocking HTTP call.
        executorService.execute(() -> {
            try {
                // With no credentials, or when the fetch returns null, the success callback gets a
                // placeholder with no name and no seasons, so callers keep the title they have.
                // onError is reached only by exceptions thrown here, since the fetch catches its
                // own.
                if (hasXtreamCredentials()) {
                    SeriesInfo info = fetchSeriesInfoFromXtream(seriesId);
                    if (info != null) {
                        mainHandler.post(() -> callback.onSeriesInfoLoaded(info));
                        return;
                    }
                }

                // Fallback to placeholder info
                SeriesInfo mockInfo = new SeriesInfo(new Series(seriesId, ""));
                mainHandler.post(() -> callback.onSeriesInfoLoaded(mockInfo));

            } catch (Exception e) {
                Log.e(TAG, "Error loading series info: " + e.getMessage());
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Load episodes for a specific season
     */
    public void loadSeasonEpisodes(String seriesId, int seasonNumber, EpisodeCallback callback) {
        Log.d(TAG, "loadSeasonEpisodes() called for series: " + seriesId + ", season: " + seasonNumber);

        executorService.execute(() -> {
            try {
                if (hasXtreamCredentials()) {
                    // Downloads the full series info and picks one season; there is no per-season
                    // request.
                    List<Episode> episodes = fetchEpisodesFromXtream(seriesId, seasonNumber);
                    mainHandler.post(() -> callback.onEpisodesLoaded(episodes));
                } else {
                    // Without credentials the result is an empty list, not an error.
                    mainHandler.post(() -> callback.onEpisodesLoaded(new ArrayList<>()));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error loading episodes: " + e.getMessage());
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Load series from playlist API (for M3U playlists)
     */
    private List<SeriesCategory> loadFromPlaylistApi() {
        // Turns the asynchronous playlist callback into a blocking call on the worker thread.
        try {
            DeviceManager.DeviceInfo deviceInfo = deviceManager.getDeviceInfo();
            // One-element arrays let the anonymous callback write values that this method reads
            // once the latch opens.
            final List<SeriesCategory>[] result = new List[1];
            final Exception[] error = new Exception[1];
            final CountDownLatch latch = new CountDownLatch(1);

            apiService.fetchAndParsePlaylist(deviceInfo, new TvixApiService.PlaylistContentCallback() {
                @Override
                public void onSuccess(TvixApiService.PlaylistContentResponse response) {
                    try {
                        result[0] = convertVodToSeriesCategories(response.vodItems);
                    } catch (Exception e) {
                        error[0] = e;
                    }
                    // countDown runs after the result or error has been stored. The latch
                    // therefore makes those writes visible to the thread returning from await.
                    latch.countDown();
                }

                @Override
                public void onError(String errorMessage) {
                    error[0] = new Exception(errorMessage);
                    latch.countDown();
                }
            });

            // Waits at most 10 seconds. After a timeout both holders can still be null, which
            // leads to an empty list below.
            latch.await(10, TimeUnit.SECONDS);

            if (error[0] != null) {
                // A stored error is rethrown, so the outer catch logs it and returns an empty
                // list.
                throw error[0];
            }

            return result[0] != null ? result[0] : new ArrayList<>();
        } catch (Exception e) {
            Log.e(TAG, "Error loading from playlist API: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Convert VOD items to series categories
     */
    private List<SeriesCategory> convertVodToSeriesCategories(List<M3UPlaylistParser.VodItem> vodItems) {
        // Categories are keyed by name, and the name also serves as the id.
        Map<String, SeriesCategory> categoryMap = new LinkedHashMap<>();
        long fallbackBase = System.currentTimeMillis();
        int fallbackIndex = 0;

        if (vodItems != null) {
            for (M3UPlaylistParser.VodItem item : vodItems) {
                // Look for series patterns in VOD items
                if (isSeries(item)) {
                    // Items without a category go under "TV Series".
                    String categoryName = !TextUtils.isEmpty(item.category) ? item.category : "TV Series";

                    SeriesCategory category = categoryMap.get(categoryName);
                    if (category == null) {
                        category = new SeriesCategory(categoryName, categoryName);
                        categoryMap.put(categoryName, category);
                    }

                    // tvgId becomes the series id. Items that share one are still added
                    // separately.
                    Series series = new Series(item.tvgId, item.title);
                    series.cover = item.logo;
                    series.categoryName = categoryName;
                    series.categoryId = categoryName; // Use category name as ID for M3U
                    // With base B, the first matching item gets B, the second B - 1, and so on.
                    series.sortTimestamp = fallbackBase - (fallbackIndex++);

                    category.seriesList.add(series);
                }
            }
        }

        // Update counts and sort
        for (SeriesCategory category : categoryMap.values()) {
            category.seriesCount = category.seriesList.size();
            // Each list is then sorted by name, so within a category the final order is
            // alphabetical.
            sortSeriesList(category.seriesList);
        }

        return new ArrayList<>(categoryMap.values());
    }

    /**
     * Parse series from Xtream Codes JSON response
     */
    private Series parseSeriesFromJson(JSONObject seriesObj) {
        if (seriesObj == null)
            return null;

        String id = seriesObj.optString("series_id");
        String name = seriesObj.optString("name");

        // Entries missing series_id or name are dropped by returning null.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name)) {
            return null;
        }

        Series series = new Series(id, name);
        series.cover = seriesObj.optString("cover", "");
        series.plot = seriesObj.optString("plot", "");
        series.cast = seriesObj.optString("cast", "");
        series.director = seriesObj.optString("director", "");
        series.genre = seriesObj.optString("genre", "");
        // Reads the "releaseDate" key, while fetchSeriesInfoFromXtream reads "releasedate" from
        // the info object.
        series.releaseDate = seriesObj.optString("releaseDate", "");
        series.rating = seriesObj.optString("rating", "0.0");
        series.categoryId = seriesObj.optString("category_id");
        // An index of 0 means every series with no usable date field gets the current time at
        // parse.
        series.sortTimestamp = resolveSortTimestamp(seriesObj, 0);

        return series;
    }

    /**
     * Check if VOD item is actually a series episode
     */
    private boolean isSeries(M3UPlaylistParser.VodItem item) {
        if (item == null)
            return false;

        String title = item.title != null ? item.title.toLowerCase() : "";
        String category = item.category != null ? item.category.toLowerCase() : "";
        String url = item.url != null ? item.url.toLowerCase() : "";

        // Plain substring tests on lower-cased text. A title such as "Show S01E02" matches through
        // "s0", as does any title containing those letters.
        boolean isSeries = title.contains("s0") || title.contains("season") ||
                title.contains("episode") || title.contains("s1") ||
                title.contains("s2") || title.contains("s3") ||
                title.contains("b\u00f6l\u00fcm") || title.contains("sezon");

        // "tv" matches any category name that contains those two letters.
        boolean isSeriesCategory = category.contains("series") || category.contains("tv") ||
                category.contains("dizi") || category.contains("serie") ||
                category.contains("show");

        boolean isSeriesUrl = url.contains("/series") || url.contains("season") ||
                url.contains("episode") || url.contains("dizi") ||
                url.contains("serie");

        // One matching test on title, category or URL is enough.
        boolean result = isSeries || isSeriesCategory || isSeriesUrl;

        if (result) {
            Log.d(TAG, "Identified as series: " + item.title + " (category: " + item.category + ")");
        }

        return result;
    }

    /**
     * Fetch series info from Xtream Codes API
     */
    private SeriesInfo fetchSeriesInfoFromXtream(String seriesId) {
        // Returns null when the response is not a success, when it has no info object, or when any
        // exception occurs. loadSeriesInfo then delivers a placeholder.
        try {
            Log.d(TAG, "fetchSeriesInfoFromXtream() called for seriesId: " + seriesId);

            // Get saved credentials
            String host = prefs.getString(PREF_XTREAM_HOST, null);
            String username = prefs.getString(PREF_XTREAM_USERNAME, null);
            String password = prefs.getString(PREF_XTREAM_PASSWORD, null);

            // The format supplies the slash after the host. User name and password are
            // URL-encoded, and the series id is inserted as given.
            String apiUrl = String.format(
                    "%s/player_api.php?username=%s&password=%s&action=get_series_info&series_id=%s",
                    host, Uri.encode(username), Uri.encode(password), seriesId);

            // Credentials are kept out of the log
            Log.d(TAG, "Requesting series info from: " + host + " (series_id=" + seriesId + ")");

            // Make HTTP request
            Request request = new Request.Builder().url(apiUrl).build();
            // try-with-resources closes the response on every path.
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String jsonData = response.body().string();

                    JSONObject jsonRoot = new JSONObject(jsonData);
                    // Without an info object the whole result is null, even if episodes are
                    // present.
                    JSONObject info = jsonRoot.optJSONObject("info");
                    if (info == null) return null;

                    Series series = new Series(seriesId, info.optString("name", "Unknown Series"));
                    series.plot = info.optString("plot", "");
                    series.cast = info.optString("cast", "");
                    series.director = info.optString("director", "");
                    series.genre = info.optString("genre", "");
                    series.releaseDate = info.optString("releasedate", "");
                    series.rating = info.optString("rating", "0.0");
                    series.cover = info.optString("cover", "");

                    SeriesInfo seriesInfo = new SeriesInfo(series);
                    seriesInfo.youtubeTrailer = info.optString("youtube_trailer", "");
                    // The trailer falls back to a second key when the first is missing or empty.
                    if (seriesInfo.youtubeTrailer.isEmpty()) {
                        seriesInfo.youtubeTrailer = info.optString("youtube_trailer_url", "");
                    }
                    // backdrop_path wins over backdrop. When both are missing the result is an
                    // empty string.
                    seriesInfo.backdropPath = info.optString("backdrop_path", info.optString("backdrop", ""));

                    // episodes is an object keyed by season number, and each value is an array of
                    // episode objects.
                    JSONObject episodesObj = jsonRoot.optJSONObject("episodes");
                    if (episodesObj != null) {
                        Log.d(TAG, "Found episodes object, parsing seasons...");
                        int seasonIndex = 0;
                        // Seasons are added in key iteration order, not sorted by number.
                        for (Iterator<String> it = episodesObj.keys(); it.hasNext();) {
                            String seasonKey = it.next();
                            Log.d(TAG, "Processing season key: '" + seasonKey + "'");
                            try {
                                // A non-numeric key throws NumberFormatException here, and the
                                // catch below skips that whole season.
                                int seasonNum = Integer.parseInt(seasonKey);
                                Log.d(TAG, "Parsed season number: " + seasonNum);

                                Season season = new Season(seasonNum, "Season " + seasonNum);
                                JSONArray episodesArray = episodesObj.optJSONArray(seasonKey);
                                if (episodesArray != null) {
                                    Log.d(TAG,
                                            "Processing " + episodesArray.length() + " episodes for season "
                                                    + seasonNum);
                                    for (int i = 0; i < episodesArray.length(); i++) {
                                        JSONObject epObj = episodesArray.optJSONObject(i);
                                        if (epObj == null)
                                            continue;
                                        // A missing title becomes "Episode N", with N the 1-based
                                        // position, so the third entry gets "Episode 3".
                                        // episode_num falls back to the same position.
                                        Episode ep = new Episode(epObj.optString("id"),
                                                epObj.optString("title", "Episode " + (i + 1)));
                                        // The raw info string also becomes the plot, even when it
                                        // holds JSON.
                                        ep.plot = epObj.optString("info", "");
                                        ep.releaseDate = epObj.optString("releasedate", "");
                                        ep.seasonNum = seasonNum;
                                        ep.episodeNum = epObj.optInt("episode_num", i + 1);
                                        ep.duration = epObj.optString("duration", "");

                                        // DEBUG: Log all JSON fields for this episode
                                        Log.d(TAG, "=== Episode " + ep.title + " FULL JSON DEBUG ===");
                                        // Logs every key of the episode in three groups chosen by
                                        // key name. This only affects logcat output.
                                        Iterator<String> keys = epObj.keys();
                                        StringBuilder allFields = new StringBuilder();
                                        allFields.append("EPISODE JSON FIELDS:\n");
                                        StringBuilder seriesFields = new StringBuilder();
                                        seriesFields.append("SERIES-LEVEL FIELDS (should not use for episodes):\n");
                                        StringBuilder episodeFields = new StringBuilder();
                                        episodeFields.append("EPISODE-LEVEL FIELDS:\n");

                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            String value = epObj.optString(key, "NULL");

                                            // Log all fields
                                            if (key.contains("poster") || key.contains("cover")
                                                    || key.equals("banner")) {
                                                seriesFields.append("  ").append(key).append(" = '").append(value)
                                                        .append("' [WARNING]\n");
                                            } else if (key.contains("episode") || key.contains("still")
                                                    || key.contains("screenshot") || key.contains("preview")) {
                                                episodeFields.append("  ").append(key).append(" = '").append(value)
                                                        .append("' [OK]\n");
                                            } else {
                                                allFields.append("  ").append(key).append(" = '").append(value)
                                                        .append("'\n");
                                            }
                                        }

                                        Log.d(TAG, episodeFields.toString());
                                        Log.d(TAG, seriesFields.toString());
                                        Log.d(TAG, allFields.toString());

                                        // Default to empty, no series image fallback
                                        ep.movieImage = "";
                                        Log.d(TAG, "Starting episode image search for " + ep.title);

                                        // Try to extract episode image from episode-level fields only - NO series
                                        // fallback
                                        boolean imageFound = false;

                                        // FIRST: Try to parse info field if it contains JSON with movie_image
                                        String infoField = epObj.optString("info", "");
                                        // The info field is tried as embedded JSON first. Plain
                                        // text fails to parse and is only logged.
                                        if (!infoField.isEmpty()) {
                                            try {
                                                Log.d(TAG, "Found info field, attempting to parse embedded JSON...");
                                                JSONObject infoJson = new JSONObject(infoField);
                                                String infoImage = infoJson.optString("movie_image", "");
                                                if (!infoImage.isEmpty()) {
                                                    ep.movieImage = infoImage;
                                                    imageFound = true;
                                                    Log.d(TAG, "SUCCESS: Found movie_image in info JSON: "
                                                            + ep.movieImage);
                                                } else {
                                                    Log.d(TAG, "No movie_image found in info JSON");
                                                }
                                            } catch (Exception e) {
                                                Log.w(TAG, "Failed to parse info JSON: " + e.getMessage());
                                            }
                                        }

                                        // SECOND: Only if no image found from info JSON, try direct episode fields
                                        if (!imageFound) {
                                            Log.d(TAG, "No image from info JSON, trying direct episode fields...");

                                            // EPISODE-SPECIFIC IMAGE FIELDS - NO SERIES FALLBACK
                                            Log.d(TAG, "Searching through all possible episode image fields...");
                                            // Only use episode-specific image fields - check in order of preference
                                            String[] episodeImageFields = {
                                                    "still_path", "episode_image", "episode_still", "screenshot",
                                                    "preview", "episode_screenshot", "stream_icon", "movie_image",
                                                    "screen_image", "backdrop", "thumbnail", "image", "icon",
                                                    "img", "picture", "photo", "snap", "frame"
                                            };

                                            // Fields are checked in array order. The first value
                                            // that is non-empty and not the literal "null" is
                                            // used, and the loop breaks.
                                            for (String field : episodeImageFields) {
                                                String imageUrl = epObj.optString(field, "");
                                                Log.d(TAG, "Checking episode field '" + field + "': '" + imageUrl + "'");

                                                if (!imageUrl.isEmpty() && !imageUrl.equals("null")) {
                                                    // STRICT FILTERING: Skip series-level fields for episodes
                                                    if (field.contains("poster") || field.contains("cover")
                                                            || field.equals("banner")) {
                                                        Log.w(TAG, "[WARNING] Skipping series-level field '" + field
                                                                + "' for episode - should be episode-specific");
                                                        continue;
                                                    }

                                                    // Handle different URL formats
                                                    if (imageUrl.startsWith("http://")
                                                            || imageUrl.startsWith("https://")) {
                                                        ep.movieImage = imageUrl;
                                                    } else {
                                                        // Relative URL - construct full URL
                                                        if (hasXtreamCredentials()) {
                                                            // A relative value becomes host + "/images/" +
                                                            // value, so ep1.jpg gives host/images/ep1.jpg.
                                                            // Absolute http or https values were kept unchanged
                                                            // above.
                                                            ep.movieImage = String.format("%s/images/%s", host,
                                                                    imageUrl);
                                                            Log.d(TAG, "Constructed full URL from relative: "
                                                                    + ep.movieImage);
                                                        } else {
                                                            Log.w(TAG,
                                                                    "Relative URL found but no Xtream credentials: "
                                                                            + imageUrl);
                                                            ep.movieImage = imageUrl; // Use as-is for local handling
                                                        }
                                                    }
                                                    Log.d(TAG,
                                                            "\u2605\u2605\u2605 SUCCESS: Using episode-specific field " + field
                                                                    + " for " + ep.title + ": " + ep.movieImage);
                                                    break;
                                                }
                                            }

                                            if (ep.movieImage.isEmpty()) {
                                                Log.e(TAG,
                                                        "[ERROR][ERROR][ERROR] NO IMAGE FOUND for " + ep.title
                                                                + " in ANY field");
                                                // NO series image fallback - episode should be image-less or use default
                                                // placeholder
                                                Log.d(TAG,
                                                        "\ufffd NOT using series cover - episode should have unique image or default placeholder");
                                            }
                                        }

                                        // The extension defaults to mp4. Episode id 123 with
                                        // container_extension mkv gives
                                        // host/series/<user>/<password>/123.mkv, with user and
                                        // password URL-encoded.
                                        String containerExt = epObj.optString("container_extension", "mp4");
                                        String episodeId = ep.episodeId;
                                        ep.streamUrl = String.format("%s/series/%s/%s/%s.%s", host,
                                                Uri.encode(username), Uri.encode(password), episodeId, containerExt);
                                        season.episodes.add(ep);
                                    }
                                }
                                Log.d(TAG, "Adding season " + seasonNum + " with " + season.episodes.size()
                                        + " episodes");
                                // The same Season object goes into both series.seasons and
                                // seriesInfo.seasons.
                                series.seasons.add(season);
                                seriesInfo.seasons.add(season);
                                seasonIndex++;
                            } catch (NumberFormatException e) {
                                Log.w(TAG, "Skipping non-numeric season key: '" + seasonKey + "' - "
                                        + e.getMessage());
                                // Skip non-numeric season keys
                            }
                        }
                        Log.d(TAG, "Total seasons added: " + seasonIndex);
                    } else {
                        Log.w(TAG, "No episodes object found in JSON response");
                    }

                    return seriesInfo;
                }

                // Reached for a response that is not a success or has no body.
                return null;
            } catch (Exception e) {
                Log.e(TAG, "Error fetching series info from Xtream: " + e.getMessage());
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching series info from Xtream: " + e.getMessage());
            return null;
        }
    }

    /**
     * Fetch episodes from Xtream Codes API
     */
    private List<Episode> fetchEpisodesFromXtream(String seriesId, int seasonNumber) {
        // Downloads the full series info again on every call. The first season with the requested
        // number wins, and a missing series or season gives an empty list.
        SeriesInfo seriesInfo = fetchSeriesInfoFromXtream(seriesId);
        if (seriesInfo != null) {
            for (Season season : seriesInfo.seasons) {
                if (season.seasonNumber == seasonNumber) {
                    return season.episodes;
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Fills the given favorites and recent categories from the series found in all.
     */
    private void loadFavoritesAndRecent(SeriesCategory favorites, SeriesCategory recent, List<SeriesCategory> all) {
        try {
            Map<String, Series> byId = new HashMap<>();
            for (SeriesCategory c : all) {
                if (c == null || c.seriesList == null)
                    continue;
                for (Series s : c.seriesList) {
                    if (s == null)
                        continue;
                    // The id falls back to the name, the same rule toggleFavorite and addToRecent
                    // use. A later duplicate id replaces an earlier one in the lookup.
                    String id = !TextUtils.isEmpty(s.seriesId) ? s.seriesId : s.name;
                    if (!TextUtils.isEmpty(id)) {
                        byId.put(id, s);
                    }
                }
            }

            // Favorites
            List<String> favIds = loadIdList(PREF_SERIES_FAVORITES);
            // Lists are cleared first, so repeated calls do not duplicate entries.
            favorites.seriesList.clear();
            // Favorites keep their stored order, and ids with no matching series are skipped.
            for (String id : favIds) {
                Series s = byId.get(id);
                if (s != null) {
                    // Only sets the flag on matches; series outside the list keep whatever flag
                    // they had.
                    s.isFavorite = true;
                    favorites.seriesList.add(s);
                }
            }
            favorites.seriesCount = favorites.seriesList.size();

            // Recent
            List<String> recIds = loadIdList(PREF_SERIES_RECENT);
            recent.seriesList.clear();
            // Recent ids are stored oldest first, so a backward walk puts the newest at the top.
            for (int i = recIds.size() - 1; i >= 0; i--) { // Show newest first
                Series s = byId.get(recIds.get(i));
                if (s != null) {
                    recent.seriesList.add(s);
                }
            }
            recent.seriesCount = recent.seriesList.size();
        } catch (Exception e) {
            Log.e(TAG, "loadFavoritesAndRecent error: " + e.getMessage());
        }
    }

    /**
     * Returns an empty list when the key is absent or empty, or when the value is not a JSON
     * array. Empty entries are dropped.
     */
    private List<String> loadIdList(String key) {
        List<String> out = new ArrayList<>();
        try {
            String data = prefs.getString(key, null);
            if (TextUtils.isEmpty(data))
                return out;
            JSONArray arr = new JSONArray(data);
            for (int i = 0; i < arr.length(); i++) {
                String id = arr.optString(i, null);
                if (!TextUtils.isEmpty(id)) {
                    out.add(id);
                }
            }
        } catch (Exception ignored) {
            // Intentionally empty.
        }
        return out;
    }

    private void saveIdList(String key, List<String> ids) {
        try {
            JSONArray arr = new JSONArray();
            for (String id : ids) {
                arr.put(id);
            }
            // apply() updates memory at once and writes to disk asynchronously.
            prefs.edit().putString(key, arr.toString()).apply();
        } catch (Exception ignored) {
            // Intentionally empty.
        }
    }

    /**
     * Blocking GET on the calling thread. A null or empty URL returns null, which is how a missing
     * credential reported by buildXtreamUrl is absorbed.
     */
    private JSONArray executeJsonArrayRequest(String url) throws Exception {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        Request request = new Request.Builder().url(url).build();
        try (Response response = httpClient.newCall(request).execute()) {
            // A response that is not a success throws IOException with the status code, for
            // example "HTTP 404".
            if (response == null || !response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + (response != null ? response.code() : -1));
            }

            String payload = response.body().string();
            if (TextUtils.isEmpty(payload)) {
                return null;
            }

            String trimmed = payload.trim();
            // Accepts a bare array, or an object that wraps the array under results or data, tried
            // in that order. Any other shape gives null.
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed);
            }
            if (trimmed.startsWith("{")) {
                JSONObject obj = new JSONObject(trimmed);
                if (obj.has("results")) {
                    // optJSONArray returns null when the value is present but is not an array.
                    return obj.optJSONArray("results");
                }
                if (obj.has("data")) {
                    return obj.optJSONArray("data");
                }
            }
            return null;
        }
    }

    /**
     * Rebuilds allSeriesCache from the JSON written by persistSeriesToCache. It returns false for
     * a missing, empty or unreadable copy.
     */
    private boolean restoreSeriesFromCache() {
        try {
            String cached = LocalCacheHelper.getJson(context, CACHE_KEY_ALL_SERIES, SERIES_CACHE_TTL);
            if (TextUtils.isEmpty(cached)) {
                return false;
            }
            JSONArray arr = new JSONArray(cached);
            if (arr.length() == 0) {
                return false;
            }
            // The cache is cleared only after the JSON has parsed and is non-empty, so an
            // unreadable copy leaves memory as it was.
            allSeriesCache.clear();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                String id = obj.optString("id");
                String name = obj.optString("name");
                if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name)) {
                    continue;
                }
                Series series = new Series(id, name);
                // Keys match the ones persistSeriesToCache writes, not the server's series_id.
                // Fields absent from the JSON come back as empty strings.
                series.cover = obj.optString("cover");
                series.plot = obj.optString("plot");
                series.genre = obj.optString("genre");
                series.categoryId = obj.optString("categoryId");
                series.categoryName = obj.optString("categoryName");
                series.sortTimestamp = obj.optLong("sortTimestamp", 0L);
                series.releaseDate = obj.optString("releaseDate");
                series.rating = obj.optString("rating");
                allSeriesCache.add(series);
            }
            // True only if at least one entry had both an id and a name. If every entry lacked
            // them, the cache ends empty.
            return !allSeriesCache.isEmpty();
        } catch (Exception e) {
            Log.e(TAG, "Failed to restore series cache", e);
            return false;
        }
    }

    private void persistSeriesToCache(List<Series> seriesList) {
        if (seriesList == null || seriesList.isEmpty()) {
            return;
        }

        try {
            JSONArray arr = new JSONArray();
            for (Series series : seriesList) {
                if (series == null)
                    continue;
                JSONObject obj = new JSONObject();
                // JSONObject.put with a null value removes the key, so null fields are simply left
                // out.
                obj.put("id", series.seriesId);
                obj.put("name", series.name);
                obj.put("cover", series.cover);
                obj.put("plot", series.plot);
                obj.put("genre", series.genre);
                obj.put("categoryId", series.categoryId);
                obj.put("categoryName", series.categoryName);
                obj.put("sortTimestamp", series.sortTimestamp);
                obj.put("releaseDate", series.releaseDate);
                obj.put("rating", series.rating);
                arr.put(obj);
            }
            LocalCacheHelper.putJson(context, CACHE_KEY_ALL_SERIES, arr.toString());
        } catch (Exception e) {
            Log.e(TAG, "Failed to persist series cache", e);
        }
    }

    /**
     * SAVED CATEGORY ORDER: Kategori sırasını cache'e kaydet
     */
    private void saveCategoryOrderToCache(List<String> categoryOrder) {
        // An empty or null order writes nothing and keeps any previously saved order.
        if (categoryOrder == null || categoryOrder.isEmpty())
            return;

        try {
            JSONArray orderArray = new JSONArray();
            for (String categoryId : categoryOrder) {
                if (!TextUtils.isEmpty(categoryId)) {
                    orderArray.put(categoryId);
                }
            }
            LocalCacheHelper.putJson(context, CACHE_KEY_CATEGORY_ORDER, orderArray.toString());
            Log.d(TAG, "[OK] Category order saved to cache (" + categoryOrder.size() + " categories)");
        } catch (Exception e) {
            Log.e(TAG, "Failed to save category order", e);
        }
    }

    /**
     * SAVED CATEGORY ORDER: Kategori sırasını cache'den al
     */
    private List<String> getCategoryOrderFromCache() {
        try {
            String cached = LocalCacheHelper.getJson(context, CACHE_KEY_CATEGORY_ORDER, SERIES_CACHE_TTL);
            // The disk copy wins. When it is absent or fails to parse, the static memory order is
            // used, and null is returned if neither exists.
            if (cached != null) {
                JSONArray arr = new JSONArray(cached);
                List<String> order = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    String id = arr.optString(i);
                    if (!TextUtils.isEmpty(id)) {
                        order.add(id);
                    }
                }
                return order;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load category order", e);
        }

        synchronized (SeriesManager.class) {
            return cachedCategoryOrder != null ? new ArrayList<>(cachedCategoryOrder) : null;
        }
    }

    private boolean hasXtreamCredentials() {
        String host = prefs.getString(PREF_XTREAM_HOST, null);
        String username = prefs.getString(PREF_XTREAM_USERNAME, null);
        String password = prefs.getString(PREF_XTREAM_PASSWORD, null);

        // All three values must be non-empty for this to return true.
        return !TextUtils.isEmpty(host) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }

    private void deliverResult(SeriesCategoryCallback callback, List<SeriesCategory> categories) {
        // Always deliver on main thread
        mainHandler.post(() -> callback.onCategoriesLoaded(categories));
    }

    private void deliverError(SeriesCategoryCallback callback, String error) {
        mainHandler.post(() -> callback.onError(error));
    }

    /**
     * Series favori yönetimi
     */
    public void toggleFavorite(Series series) {
        if (series == null)
            return;

        // The id falls back to the name when seriesId is empty. With neither, nothing is stored.
        String id = !TextUtils.isEmpty(series.seriesId) ? series.seriesId : series.name;
        if (TextUtils.isEmpty(id))
            return;

        List<String> favorites = loadIdList(PREF_SERIES_FAVORITES);

        // List.remove(Object) removes the first equal entry.
        if (favorites.contains(id)) {
            favorites.remove(id);
        } else {
            favorites.add(id);
        }

        saveIdList(PREF_SERIES_FAVORITES, favorites);
        series.isFavorite = !series.isFavorite;
    }

    /**
     * Series recently watched yönetimi
     */
    public void addToRecent(Series series) {
        if (series == null)
            return;

        String id = !TextUtils.isEmpty(series.seriesId) ? series.seriesId : series.name;
        if (TextUtils.isEmpty(id))
            return;

        List<String> recent = loadIdList(PREF_SERIES_RECENT);

        // remove followed by add moves an existing id to the end, so the list stays oldest first
        // without duplicates.
        recent.remove(id);
        recent.add(id);

        // Keep only last 50 items
        if (recent.size() > 50) {
            // Keeps the newest 50. With 51 ids, indices 1 to 50 are kept and the oldest, at index
            // 0, is dropped.
            recent = recent.subList(recent.size() - 50, recent.size());
        }

        saveIdList(PREF_SERIES_RECENT, recent);
    }

    /**
     * Episode playback progress
     */
    public void savePlaybackPosition(String episodeId, long position) {
        Log.d(TAG, "Save playback position: " + episodeId + " -> " + position);
    }

    public long getPlaybackPosition(String episodeId) {
        Log.d(TAG, "Get playback position for: " + episodeId);
        return 0L;
    }

    /**
     * Delegates to resolveSortTimestamp with the given index.
     */
    private long extractSeriesTimestamp(JSONObject jsonObject, int index) {
        return resolveSortTimestamp(jsonObject, index);
    }

    /**
     * Uses the same key rule as toggleFavorite: seriesId, else name. A null series gives an empty
     * string.
     */
    private String buildSeriesKey(Series series) {
        if (series == null) {
            return "";
        }
        if (!TextUtils.isEmpty(series.seriesId)) {
            return series.seriesId;
        }
        return series.name;
    }

    /**
     * Returns milliseconds, or 0 for empty or unparseable input.
     */
    private long parseTimestampString(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0L;
        }

        String trimmed = value.trim();
        // A digit-only string below 1_000_000_000_000 is treated as seconds and converted to
        // milliseconds. Zero maps to 0, which callers treat as missing. Signs and
        // decimal points are not digits, so such values go on to the date patterns.
        if (TextUtils.isDigitsOnly(trimmed)) {
            try {
                long numeric = Long.parseLong(trimmed);
                // Example: "1700000000" is below the limit and becomes 1700000000000, while a
                // 13-digit value is taken as milliseconds already.
                if (numeric > 0 && numeric < 1_000_000_000_000L) {
                    numeric *= 1000L;
                }
                return numeric > 0 ? numeric : 0L;
            } catch (NumberFormatException ignored) {
                // A digit string too long for a long fails to parse and yields 0.
                return 0L;
            }
        }

        // Patterns are tried in order, and the first that parses wins. Times are read in the
        // device's default time zone.
        String[] patterns = new String[] {
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy/MM/dd HH:mm:ss",
                "yyyy-MM-dd"
        };
        for (String pattern : patterns) {
            try {
                // A new formatter is created for each pattern and call, so no formatter is shared
                // between threads.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // Lenient parsing lets out-of-range fields roll over; month 13, for example,
                // becomes January of the next year.
                format.setLenient(true);
                Date parsed = format.parse(trimmed);
                if (parsed != null) {
                    return parsed.getTime();
                }
            } catch (ParseException ignored) {
                // Try next pattern.
            }
        }

        return 0L;
    }

    /**
     * Tries sortTimestamp, added, last_modified, createDate and releaseDate in that order, and
     * takes the first value above 0.
     */
    private long resolveSortTimestamp(JSONObject jsonObject, int index) {
        if (jsonObject == null) {
            // Now minus index means items with rising indices get falling timestamps, so a
            // newest-first sort keeps their input order.
            return System.currentTimeMillis() - index;
        }

        // A missing key yields null, which parseTimestampString maps to 0, so the next key is
        // tried.
        long ts = parseTimestampString(jsonObject.optString("sortTimestamp", null));
        if (ts <= 0) {
            ts = parseTimestampString(jsonObject.optString("added", null));
        }
        if (ts <= 0) {
            ts = parseTimestampString(jsonObject.optString("last_modified", null));
        }
        if (ts <= 0) {
            ts = parseTimestampString(jsonObject.optString("createDate", null));
        }
        if (ts <= 0) {
            ts = parseTimestampString(jsonObject.optString("releaseDate", null));
        }
        if (ts <= 0) {
            ts = System.currentTimeMillis() - index;
        }
        return ts;
    }

    private void sortSeriesList(List<Series> seriesList) {
        if (seriesList == null) {
            return;
        }
        // Drop null entries, then sort by name (case-insensitive)
        seriesList.removeIf(s -> s == null);
        // compareToIgnoreCase compares character by character and ignores the device locale.
        seriesList.sort((a, b) -> {
            String nameA = a.name != null ? a.name : "";
            String nameB = b.name != null ? b.name : "";
            return nameA.compareToIgnoreCase(nameB);
        });
    }

    /**
     * Returns null when any credential is missing. executeJsonArrayRequest turns that into a null
     * result rather than an error.
     */
    private String buildXtreamUrl(String action, String extraParams) {
        String host = prefs.getString(PREF_XTREAM_HOST, "");
        String username = prefs.getString(PREF_XTREAM_USERNAME, "");
        String password = prefs.getString(PREF_XTREAM_PASSWORD, "");
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return null;
        }
        // A trailing slash is added so a host stored with or without one gives the same path.
        if (!host.endsWith("/")) {
            host += "/";
        }
        // User name and password are URL-encoded, while action and extraParams are appended as
        // given. For get_series this gives
        // host/player_api.php?username=…&password=…&action=get_series.
        String url = host + "player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&action=" + action;
        if (!TextUtils.isEmpty(extraParams)) {
            url += "&" + extraParams;
        }
        return url;
    }
}
