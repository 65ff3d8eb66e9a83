/*
 * Loads movie (VOD) categories and per-category movie lists from an Xtream-style player_api.php
 * endpoint. It keeps a copy in a Room-backed repository and a short-lived static in-memory
 * category list, so later loads can answer without the network. The public load methods hand their
 * work to background executors. Each job reads the local cache first and delivers it, then decides
 * whether to go to the network based on the stored credentials, the category the UI last asked for
 * and the per-category fetch times. Every network call passes through one shared sliding-window
 * rate limiter, and all results and errors are posted to the main thread through the callback
 * interfaces. ensurePlaylistFreshness wipes every cache layer and reloads the credentials when the
 * active playlist id changes; loadMovieCategories calls it first, and search works only on cached
 * data.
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
import com.obnolia.database.entities.MovieCategoryEntity;
import com.obnolia.database.entities.MovieEntity;
import com.obnolia.models.Movie;
import com.obnolia.models.MovieCategory;
import com.obnolia.network.NetworkModule;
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches movie categories and streams for Xtream playlists.
 */
public class MovieManager {

    private static final String TAG = "MovieManager";
    /**
     * SharedPreferences file holding the Xtream credentials and this class's own sync markers: the
     * last seen playlist id and the last category sync time.
     */
    private static final String PREF_NAME = "tvix_data";
    private static final String PREF_XTREAM_HOST = "xtream_host";
    private static final String PREF_XTREAM_USERNAME = "xtream_username";
    private static final String PREF_XTREAM_PASSWORD = "xtream_password";
    
    private final Context context;

    private final SharedPreferences prefs;
    /**
     * Client obtained from NetworkModule; every JSON request in this class goes through it via
     * executeJsonRequest.
     */
    private final OkHttpClient httpClient;
    /**
     * Room-backed store of categories and movies. Its ...Sync methods are called from executor
     * threads in the load and search paths, never directly on the caller's thread.
     */
    private final com.obnolia.repository.MovieRepository movieRepository;
    /**
     * Holds the most recent HTTP call started by executeJsonRequest, so
     * setLatestRequestedCategory, cancelPendingRequests and the load methods can abort it. A newer
     * request overwrites the reference, so only the latest call can be cancelled this way.
     */
    private final java.util.concurrent.atomic.AtomicReference<okhttp3.Call> activeVodCall = new java.util.concurrent.atomic.AtomicReference<>(null);
    
    // Rate limiting
    private static final int MAX_CONCURRENT_REQUESTS = 3;
    /**
     * Sliding-window limit: at most 60 admitted requests in any 60,000 ms span, checked by
     * waitForRateLimit.
     */
    private static final int MAX_REQUESTS_PER_MINUTE = 60;
    private static final long MIN_REQUEST_INTERVAL_MS = 200; // 200ms minimum between requests
    /**
     * Start times of the requests admitted in the last minute. waitForRateLimit appends them in
     * time order, so index 0 is the oldest entry.
     */
    private final List<Long> requestTimestamps = Collections.synchronizedList(new ArrayList<>());
    /**
     * Time of the last admitted request, read and written only while holding requestLock.
     */
    private long lastRequestTime = 0;
    /**
     * Guards the check-then-record sequence in waitForRateLimit, so two threads cannot both take
     * the last free slot.
     */
    private final Object requestLock = new Object();
    
    // Routing: the most recent category requested by UI. If set (not "All"), force single-category fetch.
    private final AtomicReference<String> latestRequestedCategoryId = new AtomicReference<>(null);
    /**
     * Wall-clock time of the last successful network refresh, keyed by API category id.
     * loadMoviesForCategory skips the network within 30 and 10 minutes of it, the low-priority
     * path within 3 seconds. It lives only in memory and is cleared on a playlist change.
     */
    private final Map<String, Long> lastFetchByCategoryMs = Collections.synchronizedMap(new HashMap<String, Long>());
    // Track active requests to prevent duplicates
    private final Set<String> activeRequests = Collections.synchronizedSet(new HashSet<String>());
    // Prevent background threads from continuing after activity destroyed
    private volatile boolean shutdownRequested = false;
    
    /**
     * Two-thread pool used by searchMoviesLocally, kept apart from the rate-limited pool because
     * search never touches the network.
     */
    private final ExecutorService executor;
    /**
     * Runs the loadMovieCategories and loadMoviesForCategory jobs. At most three run at once and
     * eight wait; when the queue is full, the oldest waiting job is dropped and its callback is
     * never invoked.
     */
    private final ExecutorService rateLimitedExecutor; // Separate rate-limited pool
    /**
     * Single thread, so low-priority loads run one after another in submission order.
     */
    private final ExecutorService lowPriorityExecutor; // Delayed network refresh pool (e.g., movies screen)
    /**
     * Main-looper handler through which every callback result and error is delivered.
     */
    private final Handler mainHandler;

    // Session cache: Store movie categories in-memory for instant access
    private static List<MovieCategory> cachedCategoryList = null;
    /**
     * Static, like cachedCategoryList, so the pair is shared by all MovieManager instances in the
     * process and guarded by the MovieManager.class lock.
     */
    private static long categoryListCacheTime = 0;
    /**
     * Lifetime of the in-memory category list: 5 × 60 × 1000 = 300,000 ms.
     */
    private static final long CATEGORY_LIST_TTL = 5 * 60 * 1000; // 5 minutes in-memory category cache
    /**
     * Used only by loadMoviesForCategory: a category with cached movies and a successful fetch
     * less than 1,800,000 ms ago is served from the cache alone.
     */
    private static final long CATEGORY_CACHE_TTL = 30 * 60 * 1000L; // 30 minutes per-category movie cache

    /**
     * Localized messages resolved once in the constructor and passed to the onError callbacks.
     */
    private final String errorNotConfigured;
    private final String errorEmptyResponse;
    private final String errorInvalidCategory;
    private final String categoryOther;
    /**
     * Volatile because ensurePlaylistFreshness may rewrite the credentials on one thread while
     * worker threads build URLs from them. An empty value means the account is not configured.
     */
    private volatile String xtreamHost;
    private volatile String xtreamUsername;
    private volatile String xtreamPassword;
    /**
     * Both methods are invoked on the main thread, through mainHandler.
     */
    public interface MovieCategoryCallback {
        void onCategoriesLoaded(List<MovieCategory> categories);
        void onError(String error);
    }

    /**
     * Both methods run on the main thread. A load that finds cached movies may call onMoviesLoaded
     * twice: once with the cached list and once with the fresh one.
     */
    public interface MovieListCallback {
        void onMoviesLoaded(List<Movie> movies);
        void onError(String error);
    }

    /**
     * Creates the three executors and reads the Xtream credentials from preferences. shutdown()
     * later stops all three pools from taking new work.
     */
    public MovieManager(Context context,
                        TvixApiService apiService,
                        DeviceManager deviceManager) {
        // The application context is kept so that this long-lived manager and its background jobs
        // do not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.httpClient = NetworkModule.getClient(this.context);
        this.movieRepository = new com.obnolia.repository.MovieRepository(this.context);
        
        this.executor = Executors.newFixedThreadPool(2); // Keep 2 threads for normal tasks
        
        // Rate-limited executor (max 3 concurrent, queue max 8 tasks)
        this.rateLimitedExecutor = new ThreadPoolExecutor(
            MAX_CONCURRENT_REQUESTS,  // Core pool size = max concurrent
            MAX_CONCURRENT_REQUESTS,  // Max pool size
            30, TimeUnit.SECONDS,     // Keep alive
            new LinkedBlockingQueue<>(8),  // Bounded queue for burst protection
            new ThreadPoolExecutor.DiscardOldestPolicy()  // Drop oldest when queue full
        );

        // Delayed refresh pool (low priority), single worker thread.
        this.lowPriorityExecutor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());

        this.errorNotConfigured = this.context.getString(R.string.error_xtream_credentials_missing);
        this.errorEmptyResponse = this.context.getString(R.string.error_empty_response);
        this.errorInvalidCategory = this.context.getString(R.string.error_invalid_category);
        this.categoryOther = this.context.getString(R.string.category_other);

        // Credentials are read here and read again when the active playlist changes.
        this.xtreamHost = prefs.getString(PREF_XTREAM_HOST, "");
        this.xtreamUsername = prefs.getString(PREF_XTREAM_USERNAME, "");
        this.xtreamPassword = prefs.getString(PREF_XTREAM_PASSWORD, "");
        
        Log.d(TAG, "MovieManager initialized with rate limiting: max " + MAX_CONCURRENT_REQUESTS + " concurrent, " + MAX_REQUESTS_PER_MINUTE + " req/min");
    }

    /**
     * Answers from the static in-memory list first, then from Room, and goes to the API only when
     * Room has no categories. A non-empty Room cache returns without any network call, so
     * categories refresh from the server only after ensurePlaylistFreshness clears Room or Room is
     * otherwise emptied.
     */
    public void loadMovieCategories(MovieCategoryCallback callback) {
        if (callback == null) {
            return;
        }

        // Clear cached data if the active playlist changed
        ensurePlaylistFreshness();
        
        long now = System.currentTimeMillis();
        
        // ⚡ ULTRA-FAST PATH: Check session cache first (memory)
        synchronized (MovieManager.class) {
            // Example: a list stored at t=0 is served until t=299,999 ms. At 300,000 ms the check
            // fails and Room is consulted again.
            if (cachedCategoryList != null && (now - categoryListCacheTime) < CATEGORY_LIST_TTL) {
                // A copy of the list is handed out, so the callback can add or remove entries
                // without changing the shared cache.
                deliverCategories(callback, new ArrayList<>(cachedCategoryList));
                Log.d(TAG, "[FAST PATH] In-memory category cache HIT - instant response (~5ms)");
                return;
            }
        }

        rateLimitedExecutor.execute(() -> {
            // Runs on a pool thread because the Room sync read blocks.
            List<com.obnolia.database.entities.MovieCategoryEntity> cachedEntities = movieRepository.getAllCategoriesSync();
            List<MovieCategory> cachedModels = convertCategoryEntities(cachedEntities);
            
            // LAZY LOADING: Cached categories are loaded WITHOUT movie objects - instant display!
            Log.d(TAG, "LAZY LOADING: Categories loaded without movies");
            
            if (!cachedModels.isEmpty()) {
                // Deliver cached categories instantly
                synchronized (MovieManager.class) {
                    // Storing the Room result restarts the 5-minute lifetime of the in-memory
                    // list.
                    cachedCategoryList = new ArrayList<>(cachedModels); // Store in-memory for instant access
                    categoryListCacheTime = System.currentTimeMillis();
                }
                deliverCategories(callback, cachedModels);
                Log.d(TAG, "Categories delivered from Room cache - in-memory cached for next access");
                return;
            }

            // CACHE IS EMPTY - First time user, fetch categories via API
                if (!isXtreamConfigured()) {
                    // This point is reached only with an empty Room cache, so missing credentials
                    // are reported as an error instead of returning nothing.
                    deliverCategoryError(callback, errorNotConfigured);
                    return;
                }

            Log.d(TAG, "Cache is empty - fetching categories from API");
                // Blocks this pool thread until the shared rate limiter admits the request.
                waitForRateLimit();
                try {
                    // Throws on an HTTP failure or malformed JSON; returns an empty list when the
                    // body is empty or the literal text null.
                    List<com.obnolia.database.entities.MovieCategoryEntity> freshEntities = fetchCategoriesFromApi();
                    if (!freshEntities.isEmpty()) {
                        // The fresh list is written to Room but not to the in-memory cache. The
                        // next call reads it back from Room and caches it then.
                        movieRepository.replaceCategoriesSync(freshEntities);
                        // movie_category_last_sync is written here and removed again on a playlist
                        // change.
                        prefs.edit().putLong("movie_category_last_sync", System.currentTimeMillis()).apply();
                        Log.d(TAG, "Categories cached - future loads will be from cache");
                        deliverCategories(callback, convertCategoryEntities(freshEntities));
                    } else {
                        deliverCategoryError(callback, errorEmptyResponse);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to fetch movie categories from API", e);
                    // The exception message is preferred; errorEmptyResponse is used when the
                    // message is null.
                    deliverCategoryError(callback, e.getMessage() != null ? e.getMessage() : errorEmptyResponse);
                }
        });
    }

    /**
     * Ensure cached movie/category data belongs to the current playlist.
     * If the playlist id changed since the last run, all cached movie data is cleared.
     */
    public void ensurePlaylistFreshness() {
        // Any exception in the whole check is logged and swallowed, so callers carry on with
        // whatever cache state remains.
        try {
            SettingsManager settings = new SettingsManager(context);
            String currentPlaylistId = settings.getCurrentPlaylistId();
            // The last playlist id this class has seen, kept in its own preferences file.
            String lastPlaylistId = prefs.getString("movie_last_playlist_id", null);

            // A null lastPlaylistId also counts as a change, so the first call with a non-empty
            // current id clears all caches once. A null or empty current id never triggers
            // clearing.
            boolean playlistChanged = currentPlaylistId != null && !currentPlaylistId.isEmpty()
                    && !currentPlaylistId.equals(lastPlaylistId);

            if (playlistChanged) {
                Log.d(TAG, "Playlist changed (old=" + lastPlaylistId + ", new=" + currentPlaylistId + ") - clearing movie cache");

                // CRITICAL: Clear ALL Room database data to prevent cross-contamination
                try {
                    // Each clearing step has its own try block, so one failing step does not stop
                    // the steps after it.
                    TvixDatabase database = TvixDatabase.getInstance(context);
                    database.clearAllData();
                } catch (Exception e) {
                    Log.w(TAG, "Failed to clear Room database", e);
                }

                // Clear movie repository in-memory cached index and categories
                try {
                    // These caches are static on MovieRepository and outlive this instance, so
                    // they are reset here as well.
                    MovieRepository.invalidateCachedM3UIndex();
                } catch (Exception e) {}
                try {
                    MovieRepository.setLatestCategories(new ArrayList<>());
                } catch (Exception e) {}
                
                // CRITICAL: Clear ALL LocalCacheHelper data for movies and TV series
                try {
                    LocalCacheHelper.clearAll(context);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to clear LocalCacheHelper", e);
                }

                try {
                    // Removes the category sync time and the stored category, favourite and recent
                    // lists. The credentials stay in place.
                    android.content.SharedPreferences.Editor e = prefs.edit();
                    e.remove("movie_category_last_sync")
                            .remove("movie_categories_cache")
                            .remove("movie_favorites")
                            .remove("movie_recent");
                    e.apply();
                } catch (Exception e) {}

                // Pick up the credentials of the newly active playlist
                xtreamHost = prefs.getString(PREF_XTREAM_HOST, "");
                xtreamUsername = prefs.getString(PREF_XTREAM_USERNAME, "");
                xtreamPassword = prefs.getString(PREF_XTREAM_PASSWORD, "");

                // Reset in-memory per-category fetch tracking
                lastFetchByCategoryMs.clear();
                // Clearing the fetch times makes every category count as never fetched, so its
                // next load goes to the network.
                activeRequests.clear();
                
                // CRITICAL: Clear in-memory category cache to prevent old playlist data
                synchronized (MovieManager.class) {
                    cachedCategoryList = null;
                    categoryListCacheTime = 0;
                }

                Log.d(TAG, "Movie cache cleared completely (including in-memory category cache)");
            }

            // The id is stored whether or not it changed, so the next call compares against the
            // current playlist.
            if (currentPlaylistId != null && !currentPlaylistId.isEmpty()) {
                try {
                    prefs.edit().putString("movie_last_playlist_id", currentPlaylistId).apply();
                } catch (Exception e) {}
            }
        } catch (Exception e) {
            Log.w(TAG, "ensurePlaylistFreshness failed", e);
        }
    }

    /**
     * Foreground load: cancels the in-flight VOD call before fetching.
     */
    public void loadMoviesForCategory(String categoryId, MovieListCallback callback) {
        loadMoviesForCategory(categoryId, true, callback);
    }

    /**
     * Load movies for a category.
     *
     * @param cancelPrevious If true, cancels any in-flight VOD call. Use false for background/prefetch.
     */
    public void loadMoviesForCategory(String categoryId, boolean cancelPrevious, MovieListCallback callback) {
        if (callback == null) {
            return;
        }
        // Empty ids are rejected before any work is queued. The error is still delivered on the
        // main thread.
        if (TextUtils.isEmpty(categoryId)) {
            deliverMovieError(callback, errorInvalidCategory);
            return;
        }

        // Use rate-limited executor
        rateLimitedExecutor.execute(() -> {
            // Looks up the Room row by API category id. Its row id (categoryEntity.id) is the key
            // the movies are stored under.
            MovieCategoryEntity categoryEntity = movieRepository.getCategoryByApiIdSync(categoryId);
            List<MovieEntity> cachedEntities = categoryEntity != null
                    ? movieRepository.getMoviesByCategorySync(categoryEntity.id)
                    : Collections.emptyList();
            // When movies are cached, the caller gets them at once and may get a second delivery
            // after a successful refresh.
            if (!cachedEntities.isEmpty()) {
                deliverMovies(callback, convertMovieEntities(cachedEntities, categoryId, categoryEntity != null ? categoryEntity.categoryName : ""));
                Log.d(TAG, "Movies delivered from cache for category: " + categoryId + " (" + cachedEntities.size() + " movies)");
                
                // Check if we need to refresh (Movie TTL = 30 minutes)
                Long lastMs = lastFetchByCategoryMs.get(categoryId);
                long nowMs = System.currentTimeMillis();
                // Example: the last fetch was 20 minutes ago, and 1,200,000 < 1,800,000, so no
                // request is made. Without a recorded fetch time, such as in a newly created
                // MovieManager, the cached list is refreshed.
                if (lastMs != null && (nowMs - lastMs) < CATEGORY_CACHE_TTL) {
                    Log.d(TAG, "Category recently fetched (" + ((nowMs - lastMs) / 1000 / 60) + " min ago) - SKIP API");
                    return; // Cache is fresh, don't fetch
                }
                Log.d(TAG, "Cache old, will refresh in background");
            }

        // Without credentials, any cached movies stand, and an error is reported only when there
        // was nothing to show.
        if (!isXtreamConfigured()) {
            if (cachedEntities.isEmpty()) {
                deliverMovieError(callback, errorNotConfigured);
            }
            return;
        }

        // If the UI has since switched to another specific category, this job stops here. When the
        // latest request is "all" or nothing was set, every category may fetch.
        String wanted = latestRequestedCategoryId.get();
        if (wanted != null && !"all".equalsIgnoreCase(wanted)
                && !categoryId.equals(wanted)) {
            Log.d(TAG, "Skip network for stale category: " + categoryId + " (wanted=" + wanted + ")");
            return;
        }

        long nowMs = System.currentTimeMillis();
        // When the cache was empty, the 30-minute check above did not run. This 600,000 ms window
        // still keeps repeated requests for a recently fetched category off the network.
        Long lastMs = lastFetchByCategoryMs.get(categoryId);
        // Don't re-hit network if we fetched this category very recently (prevents stampede)
        if (lastMs != null && (nowMs - lastMs) < (10 * 60 * 1000)) {
            Log.d(TAG, "Skip network (fresh) for category: " + categoryId + " dt=" + ((nowMs - lastMs) / 1000 / 60) + " min");
            return;
        }

        // Cancelling aborts whatever request executeJsonRequest last started, which may belong to
        // another category. That load then fails with an exception and reports it only if it had
        // no cached movies.
        if (cancelPrevious) {
            cancelActiveVodCall();
        }
        waitForRateLimit();
                try {
            // With no Room row yet, a placeholder row named after the id is inserted, so the
            // fetched movies have a row id to reference.
            if (categoryEntity == null) {
                categoryEntity = new MovieCategoryEntity();
                categoryEntity.categoryId = categoryId;
                categoryEntity.categoryName = categoryId;
                categoryEntity.sourceType = "xtream";
                long newId = movieRepository.insertCategorySync(categoryEntity);
                categoryEntity.id = newId;
            }

                    // The fetched movies come back tagged with categoryEntity.id and are re-tagged
                    // below before writing.
                    List<MovieEntity> freshEntities = fetchMoviesFromApi(categoryEntity);
                    if (!freshEntities.isEmpty()) {
                        // Re-resolve row id right before writing to avoid FK mismatch
                        MovieCategoryEntity latest = movieRepository.getCategoryByApiIdSync(categoryEntity.categoryId);
                        if (latest == null) {
                            latest = new MovieCategoryEntity();
                            latest.categoryId = categoryEntity.categoryId;
                            latest.categoryName = categoryEntity.categoryName;
                            latest.sourceType = "xtream";
                            long newId = movieRepository.insertCategorySync(latest);
                            latest.id = newId;
                        }
                        long latestId = latest.id;
                        for (MovieEntity me : freshEntities) {
                            if (me != null) me.categoryId = latestId;
                        }

                        // Delete-then-insert replaces the whole category: movies missing from the
                        // new response also disappear from the cache.
                        movieRepository.deleteMoviesByCategorySync(latestId);
                        movieRepository.insertMoviesSync(freshEntities);
                        latest.movieCount = freshEntities.size();
                        latest.touch();
                        // Inserting the row again stores the new movieCount and the time set by
                        // touch().
                        movieRepository.insertCategorySync(latest);

                        deliverMovies(callback, convertMovieEntities(freshEntities, latest.categoryId, latest.categoryName));
                        // The fetch time is recorded only after a non-empty successful response,
                        // so an empty or failed response is retried on the next load.
                        lastFetchByCategoryMs.put(categoryId, System.currentTimeMillis());
                    } else if (cachedEntities.isEmpty()) {
                        deliverMovieError(callback, errorEmptyResponse);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to refresh movies for category " + categoryId, e);
                    // When cached movies were already delivered, a failed refresh stays silent.
                    if (cachedEntities.isEmpty()) {
                        deliverMovieError(callback, e.getMessage() != null ? e.getMessage() : errorEmptyResponse);
                    }
                }
        });
    }

    /**
     * Low-priority category load used for delayed background refresh.
     * Unlike {@link #loadMoviesForCategory}, this does NOT apply the 30-minute cache skip logic,
     * because it is explicitly used to keep the local cache fresh.
     */
    public void loadMoviesForCategoryLowPriority(String categoryId, MovieListCallback callback) {
        // Delegates with cancelPrevious set to true.
        loadMoviesForCategoryLowPriority(categoryId, true, callback);
    }

    /**
     * Low-priority category load used for delayed background refresh / prefetch.
     * Unlike {@link #loadMoviesForCategory}, this does NOT apply the 30-minute cache skip logic,
     * because it is explicitly used to keep the local cache fresh.
     *
     * @param cancelPrevious If true, cancels any in-flight VOD call before running this request.
     *                       Use false for background prefetch to avoid aborting screen loads.
     */
    public void loadMoviesForCategoryLowPriority(String categoryId, boolean cancelPrevious, MovieListCallback callback) {
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(categoryId)) {
            deliverMovieError(callback, errorInvalidCategory);
            return;
        }

        // Runs on the single low-priority thread. It queues behind other low-priority loads rather
        // than in the rate-limited pool's queue, but it still shares the rate limiter.
        lowPriorityExecutor.execute(() -> {
            MovieCategoryEntity categoryEntity = movieRepository.getCategoryByApiIdSync(categoryId);
            List<MovieEntity> cachedEntities = categoryEntity != null
                    ? movieRepository.getMoviesByCategorySync(categoryEntity.id)
                    : Collections.emptyList();

            // Cached movies are delivered on every call, and no 30-minute skip follows, so a
            // network refresh is attempted each time unless a check below stops it.
            if (!cachedEntities.isEmpty()) {
                deliverMovies(callback, convertMovieEntities(cachedEntities, categoryId, categoryEntity != null ? categoryEntity.categoryName : ""));
            }

            if (!isXtreamConfigured()) {
                if (cachedEntities.isEmpty()) {
                    deliverMovieError(callback, errorNotConfigured);
                }
                return;
            }

            // Skip network if the UI has since moved to another category.
            String wanted = latestRequestedCategoryId.get();
            if (wanted != null && !"all".equalsIgnoreCase(wanted)
                    && !categoryId.equals(wanted)) {
                Log.d(TAG, "(low-priority) Skip network for stale category: " + categoryId + " (wanted=" + wanted + ")");
                return;
            }

            long nowMs = System.currentTimeMillis();
            // Only a short window applies here: 3 × 1000 = 3,000 ms. A fetch 2,500 ms ago is
            // skipped; one 4,000 ms ago is repeated.
            Long lastMs = lastFetchByCategoryMs.get(categoryId);
            // Don't re-hit network if we fetched this category very recently (prevents stampede)
            if (lastMs != null && (nowMs - lastMs) < (3 * 1000)) {
                Log.d(TAG, "(low-priority) Skip network (fresh) for category: " + categoryId + " dt=" + (nowMs - lastMs) + "ms");
                return;
            }

            // Passing false lets a prefetch run without aborting a foreground request's call. A
            // later foreground call can still abort the prefetch, because it stores the latest
            // call.
            if (cancelPrevious) {
                cancelActiveVodCall();
            }
            waitForRateLimit();
            try {
                // From here on, the steps match loadMoviesForCategory: insert a placeholder row if
                // needed, fetch, re-resolve the row id, replace the movies, update the count,
                // deliver, and record the fetch time.
                if (categoryEntity == null) {
                    categoryEntity = new MovieCategoryEntity();
                    categoryEntity.categoryId = categoryId;
                    categoryEntity.categoryName = categoryId;
                    categoryEntity.sourceType = "xtream";
                    long newId = movieRepository.insertCategorySync(categoryEntity);
                    categoryEntity.id = newId;
                }

                List<MovieEntity> freshEntities = fetchMoviesFromApi(categoryEntity);
                if (!freshEntities.isEmpty()) {
                    MovieCategoryEntity latest = movieRepository.getCategoryByApiIdSync(categoryEntity.categoryId);
                    if (latest == null) {
                        latest = new MovieCategoryEntity();
                        latest.categoryId = categoryEntity.categoryId;
                        latest.categoryName = categoryEntity.categoryName;
                        latest.sourceType = "xtream";
                        long newId = movieRepository.insertCategorySync(latest);
                        latest.id = newId;
                    }
                    long latestId = latest.id;
                    for (MovieEntity me : freshEntities) {
                        if (me != null) me.categoryId = latestId;
                    }

                    movieRepository.deleteMoviesByCategorySync(latestId);
                    movieRepository.insertMoviesSync(freshEntities);
                    latest.movieCount = freshEntities.size();
                    latest.touch();
                    movieRepository.insertCategorySync(latest);

                    deliverMovies(callback, convertMovieEntities(freshEntities, latest.categoryId, latest.categoryName));
                    lastFetchByCategoryMs.put(categoryId, System.currentTimeMillis());
                } else if (cachedEntities.isEmpty()) {
                    deliverMovieError(callback, errorEmptyResponse);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to refresh movies for category (low-priority) " + categoryId, e);
                if (cachedEntities.isEmpty()) {
                    deliverMovieError(callback, e.getMessage() != null ? e.getMessage() : errorEmptyResponse);
                }
            }
        });
    }

    /**
     * Let the manager know the most recently requested category (or "all").
     * Used to avoid storms when the user rapidly clicks categories: only the latest one gets network.
     */
    public void setLatestRequestedCategory(String categoryId) {
        // The category is set before cancelling, so queued jobs that read
        // latestRequestedCategoryId afterwards see the new value and skip the network. Passing
        // null or "all" lets every category fetch.
        latestRequestedCategoryId.set(categoryId);
        // Cancels whatever call is in flight, even one for the newly requested category.
        cancelActiveVodCall();
    }

    /**
     * Cancel all pending category requests and reset state for new playlist
     * This prevents cross-contamination between playlist switches
     */
    public void cancelPendingRequests() {
        // Leaves the caches and fetch times alone. Only the in-flight call, the active-request set
        // and the latest-category filter are reset, so queued jobs are no longer held back by the
        // category filter.
        Log.d(TAG, "Cancelling all pending movie requests");
        
        // Cancel active VOD call
        cancelActiveVodCall();
        
        // Clear active requests set (will allow new requests)
        synchronized (activeRequests) {
            // Synchronizes on the set itself, which is the lock Collections.synchronizedSet uses,
            // so the clear is atomic with respect to other users of the set.
            activeRequests.clear();
        }
        
        // Reset latest requested category
        latestRequestedCategoryId.set(null);
        
        Log.d(TAG, "All pending requests cancelled");
    }

    /**
     * LOCAL SEARCH: Searches movie titles in all categories using cached data only (no API calls).
     * Queries shorter than 3 characters return an empty list.
     * 
     * Priority order:
     * 1. M3U cached index
     * 2. Room database (if the M3U index is not available)
     * 
     * Does NOT make HTTP requests!
     */
    public void searchMoviesLocally(String query, MovieListCallback callback) {
        if (callback == null) {
            Log.w(TAG, "searchMoviesLocally: callback is null");
            return;
        }
        
        // Example: " ab " trims to two characters and returns an empty list; "abc" is searched.
        if (TextUtils.isEmpty(query) || query.trim().length() < 3) {
            Log.d(TAG, "searchMoviesLocally: query too short (< 3 chars)");
            deliverMovies(callback, Collections.emptyList());
            return;
        }

        Log.d(TAG, "★★★ MOVIE SEARCH STARTED ★★★ Query: '" + query + "'");
        Log.d(TAG, "Searching in ALL categories (not just 'All' category)");
        Log.d(TAG, "Using CACHE only - NO API requests will be made");

        // Runs on the general two-thread pool, not the rate-limited one, since no HTTP request is
        // made.
        executor.execute(() -> {
            try {
                long startTime = System.currentTimeMillis();
                // Query and titles are lowercased with the Turkish locale and dotless "ı" folded to "i"
                // (as MovieActivity.normalizeForSearch does), so "I", "İ", "ı" and "i" all match.
                String normalizedQuery = query.trim().toLowerCase(new Locale("tr", "TR")).replace('ı', 'i');
                Log.d(TAG, "Normalized query: '" + normalizedQuery + "'");

                List<Movie> allMatchedMovies = new ArrayList<>();
                
                // PRIORITY 1: Try M3U cached index
                List<Movie> m3uMovies = MovieRepository.buildM3UIndexNow(context);
                // Counts how many titles were scanned; the number is used only in the log.
                int totalSearched;
                // The M3U index wins whenever it yields any movies. Room is read only when the
                // index is null or empty.
                if (m3uMovies != null && !m3uMovies.isEmpty()) {
                    Log.d(TAG, "Using M3U cached index for search, size=" + m3uMovies.size());
                    
                    // Search in M3U movies
                    totalSearched = m3uMovies.size();
                    for (Movie movie : m3uMovies) {
                        if (movie == null || TextUtils.isEmpty(movie.title)) {
                            continue;
                        }

                        // A substring match after the same normalisation as the query. For
                        // example, the query "istanbul" matches the title "İSTANBUL Hatırası".
                        String normalizedTitle = movie.title.toLowerCase(new Locale("tr", "TR")).replace('ı', 'i');
                        if (normalizedTitle.contains(normalizedQuery)) {
                            allMatchedMovies.add(movie);
                        }
                    }
                } else {
                    // PRIORITY 2: Fallback to Room database if M3U not available
                    Log.w(TAG, "M3U index not ready, falling back to Room cache");
                    
                    // Reads every cached movie across all categories into memory at once.
                    List<MovieEntity> allMovies = movieRepository.getAllMoviesSync();
                    if (allMovies == null || allMovies.isEmpty()) {
                        Log.w(TAG, "No movies found in M3U or Room cache");
                        deliverMovies(callback, Collections.emptyList());
                        return;
                    }

                    totalSearched = allMovies.size();
                    Log.d(TAG, "Found " + allMovies.size() + " movies in Room cache");

                    // Get all categories for mapping
                    List<MovieCategoryEntity> allCategories = movieRepository.getAllCategoriesSync();
                    // Maps the Room row id to its category, so each match can carry the API
                    // category id and name.
                    Map<Long, MovieCategoryEntity> categoryMap = new HashMap<>();
                    if (allCategories != null) {
                        for (MovieCategoryEntity cat : allCategories) {
                            if (cat != null) {
                                categoryMap.put(Long.valueOf(cat.id), cat);
                            }
                        }
                    }

                    // Search through all movies in all categories
                    for (MovieEntity entity : allMovies) {
                        if (entity == null || TextUtils.isEmpty(entity.title)) {
                            continue;
                        }

                        String normalizedTitle = entity.title.toLowerCase(new Locale("tr", "TR")).replace('ı', 'i');
                        if (normalizedTitle.contains(normalizedQuery)) {
                            // Convert MovieEntity to Movie
                            Movie movie = new Movie();
                            movie.id = entity.streamId;
                            movie.title = entity.title;
                            movie.streamUrl = entity.streamUrl;
                            movie.posterUrl = entity.posterUrl;
                            movie.description = entity.description;
                            movie.duration = entity.duration;
                            movie.year = entity.year;
                            movie.rating = entity.rating;
                            movie.genre = entity.genre;
                            movie.director = entity.director;
                            movie.actors = entity.actors;
                            
                            // Find category for this movie
                            MovieCategoryEntity category = categoryMap.get(Long.valueOf(entity.categoryId));
                            // Movies whose row id has no matching category keep categoryId and
                            // categoryName unset.
                            if (category != null) {
                                movie.categoryId = category.categoryId;
                                movie.categoryName = category.categoryName;
                            }
                            
                            // Set sort timestamp
                            long timestamp = entity.updatedAt > 0 ? entity.updatedAt : entity.createdAt;
                            // Movies without any timestamp get the current time, so they count as
                            // the newest.
                            if (timestamp <= 0) {
                                timestamp = System.currentTimeMillis();
                            }
                            movie.sortTimestamp = timestamp;
                            
                            allMatchedMovies.add(movie);
                        }
                    }
                }

                // LAYER 3: Sort results by relevance (exact matches first, then prefix, then contains)
                final String queryLower = normalizedQuery;
                // Scores: an exact match gets 1000 + 100 + 10 = 1110, a prefix match 110, and
                // anything else 10, so every match scores at least 10. Collections.sort is stable,
                // so equal scores keep their index or Room order.
                Collections.sort(allMatchedMovies, (m1, m2) -> {
                    String t1 = m1.title != null ? m1.title.toLowerCase(new Locale("tr", "TR")).replace('ı', 'i') : "";
                    String t2 = m2.title != null ? m2.title.toLowerCase(new Locale("tr", "TR")).replace('ı', 'i') : "";
                    
                    // Priority 1: Exact match
                    int score1 = 0, score2 = 0;
                    if (t1.equals(queryLower)) score1 += 1000;
                    if (t2.equals(queryLower)) score2 += 1000;
                    
                    // Priority 2: Starts with query
                    if (t1.startsWith(queryLower)) score1 += 100;
                    if (t2.startsWith(queryLower)) score2 += 100;
                    
                    // Priority 3: Contains query
                    if (t1.contains(queryLower)) score1 += 10;
                    if (t2.contains(queryLower)) score2 += 10;
                    
                    // Higher score first
                    return Integer.compare(score2, score1);
                });

                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;
                
                Log.d(TAG, "★★★ MOVIE SEARCH COMPLETED ★★★");
                Log.d(TAG, "Query: '" + query + "'");
                Log.d(TAG, "Total movies searched: " + totalSearched);
                Log.d(TAG, "Matches found: " + allMatchedMovies.size());
                Log.d(TAG, "Search duration: " + duration + "ms");
                Log.d(TAG, "API requests made: 0 (M3U/Room cache only)");

                // The list, sorted in place, is delivered in full; the number of matches is not
                // capped.
                deliverMovies(callback, allMatchedMovies);
                
            } catch (Exception e) {
                Log.e(TAG, "Movie search failed", e);
                // Unlike the other error paths, the fallback message here is a fixed string rather
                // than a string resource.
                deliverMovieError(callback, e.getMessage() != null ? e.getMessage() : "Arama hatası");
            }
        });
    }

    /**
     * Reads the volatile credential fields, so it reflects changes made by
     * ensurePlaylistFreshness. The URL builders call it again and return null or an empty string
     * if the credentials are gone.
     */
    public boolean isXtreamConfigured() {
        return !TextUtils.isEmpty(xtreamHost)
                && !TextUtils.isEmpty(xtreamUsername)
                && !TextUtils.isEmpty(xtreamPassword);
    }

    /**
     * Entries without a category id are dropped. A missing name falls back to the id, negative
     * counts become 0, and every category is typed "vod".
     */
    private List<MovieCategory> convertCategoryEntities(List<MovieCategoryEntity> entities) {
        if (entities == null || entities.isEmpty()) {
            return Collections.emptyList();
        }
        List<MovieCategory> categories = new ArrayList<>(entities.size());
        for (MovieCategoryEntity entity : entities) {
            if (entity == null || TextUtils.isEmpty(entity.categoryId)) {
                continue;
            }
            MovieCategory category = new MovieCategory(
                    entity.categoryId,
                    TextUtils.isEmpty(entity.categoryName) ? entity.categoryId : entity.categoryName,
                    "vod"
            );
            category.movieCount = Math.max(0, entity.movieCount);
            categories.add(category);
        }
        return categories;
    }

    /**
     * apiCategoryId and categoryName are applied to every movie, because the entities only carry a
     * Room row id. Entries without a streamId are dropped, and the result is sorted newest first
     * by sortTimestamp.
     */
    private List<Movie> convertMovieEntities(List<MovieEntity> entities, String apiCategoryId, String categoryName) {
        if (entities == null || entities.isEmpty()) {
            return Collections.emptyList();
        }
        List<Movie> movies = new ArrayList<>(entities.size());
        for (MovieEntity entity : entities) {
            if (entity == null || TextUtils.isEmpty(entity.streamId)) {
                continue;
            }
            Movie movie = new Movie();
            movie.id = entity.streamId;
            movie.title = entity.title;
            movie.streamUrl = entity.streamUrl;
            movie.posterUrl = entity.posterUrl;
            movie.description = entity.description;
            movie.duration = entity.duration;
            movie.year = entity.year;
            movie.rating = entity.rating;
            movie.genre = entity.genre;
            movie.director = entity.director;
            movie.actors = entity.actors;
            movie.categoryId = apiCategoryId;
            movie.categoryName = TextUtils.isEmpty(categoryName) ? apiCategoryId : categoryName;
            // updatedAt takes precedence over createdAt; when neither is positive, the current
            // time is used.
            long timestamp = entity.updatedAt > 0 ? entity.updatedAt : entity.createdAt;
            movie.sortTimestamp = timestamp > 0 ? timestamp : System.currentTimeMillis();
            movies.add(movie);
        }
        Collections.sort(movies, (m1, m2) -> Long.compare(m2.sortTimestamp, m1.sortTimestamp));
        return movies;
    }

    /**
     * Attaches cached movies to category models by bridging the keys: movie → Room row id →
     * category entity → API category id → model. Categories without cached movies keep their
     * existing list and count.
     */
    private void populateMoviesFromCache(List<MovieCategory> categories,
                                         List<MovieCategoryEntity> categoryEntities) {
        if (categories == null || categories.isEmpty() || categoryEntities == null || categoryEntities.isEmpty()) {
            return;
        }

        // Loads all cached movies in one query rather than one query per category.
        List<MovieEntity> cachedMovies = movieRepository.getAllMoviesSync();
        if (cachedMovies == null || cachedMovies.isEmpty()) {
            return;
        }

        Map<String, MovieCategory> modelByApiId = new HashMap<>();
        for (MovieCategory category : categories) {
            if (category == null || TextUtils.isEmpty(category.categoryId)) {
                continue;
            }
            if (category.movies == null) {
                category.movies = new ArrayList<>();
            }
            modelByApiId.put(category.categoryId, category);
        }

        Map<Long, MovieCategoryEntity> entityById = new HashMap<>();
        for (MovieCategoryEntity entity : categoryEntities) {
            if (entity == null) {
                continue;
            }
            entityById.put(Long.valueOf(entity.id), entity);
        }

        // Movies whose row id matches none of the given category entities, or whose entity has no
        // API id, are left out.
        Map<String, List<MovieEntity>> grouped = new HashMap<>();
        for (MovieEntity movieEntity : cachedMovies) {
            if (movieEntity == null) {
                continue;
            }
            MovieCategoryEntity owner = entityById.get(Long.valueOf(movieEntity.categoryId));
            if (owner == null || TextUtils.isEmpty(owner.categoryId)) {
                continue;
            }
            grouped.computeIfAbsent(owner.categoryId, key -> new ArrayList<>()).add(movieEntity);
        }

        for (MovieCategoryEntity entity : categoryEntities) {
            if (entity == null || TextUtils.isEmpty(entity.categoryId)) {
                continue;
            }
            MovieCategory model = modelByApiId.get(entity.categoryId);
            if (model == null) {
                continue;
            }
            List<MovieEntity> bucket = grouped.get(entity.categoryId);
            if (bucket == null || bucket.isEmpty()) {
                continue;
            }
            List<Movie> movies = convertMovieEntities(bucket, entity.categoryId, entity.categoryName);
            sortByNewest(movies);
            // movieCount is reset to the number of movies actually attached, replacing the count
            // stored on the entity.
            model.movies = movies;
            model.movieCount = movies.size();
        }
    }

    /**
     * Sorts in place, newest first. Null entries count as timestamp 0 and sink to the end.
     */
    private void sortByNewest(List<Movie> movies) {
        if (movies == null || movies.size() < 2) {
            return;
        }
        Collections.sort(movies, (a, b) -> {
            long right = b != null ? b.sortTimestamp : 0L;
            long left = a != null ? a.sortTimestamp : 0L;
            return Long.compare(right, left);
        });
    }

    /**
     * Picks the first positive value among sortTimestamp, added, last_modified, createDate,
     * created_at and releaseDate. fallbackIndex is the stream's position in the response.
     */
    private long resolveSortTimestamp(JSONObject stream, int fallbackIndex) {
        if (stream == null) {
            return System.currentTimeMillis() - fallbackIndex;
        }

        long timestamp = stream.optLong("sortTimestamp", 0L);
        // Plain numbers below 10^12 are taken as seconds and scaled to milliseconds, here and in
        // parseTimestampString. Example: 1,700,000,000 → 1,700,000,000,000. Parsed dates and the
        // now-minus-index fallback are already in milliseconds, so they pass unchanged.
        if (timestamp < 1_000_000_000_000L) {
            timestamp *= 1000L;
        }
        // Each string field is tried, in this fixed order, only while no positive value has been
        // found.
        if (timestamp <= 0) {
            timestamp = parseTimestampString(stream.optString("added", null));
        }
        if (timestamp <= 0) {
            timestamp = parseTimestampString(stream.optString("last_modified", null));
        }
        if (timestamp <= 0) {
            timestamp = parseTimestampString(stream.optString("createDate", null));
        }
        if (timestamp <= 0) {
            timestamp = parseTimestampString(stream.optString("created_at", null));
        }
        if (timestamp <= 0) {
            timestamp = parseTimestampString(stream.optString("releaseDate", null));
        }
        // Example: at now = N, streams at index 0, 1 and 2 with no dates get N, N−1 and N−2, so
        // earlier entries in the response sort as newer.
        if (timestamp <= 0) {
            // Leave some separation so that later items still have distinct values even without metadata.
            timestamp = System.currentTimeMillis() - fallbackIndex;
        }
        return timestamp;
    }

    /**
     * Returns milliseconds, or 0 when nothing could be read. resolveSortTimestamp treats 0 as a
     * sign to try the next field.
     */
    private long parseTimestampString(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0L;
        }
        String trimmed = value.trim();
        // All-digit strings below 10^12 are taken as seconds and returned in milliseconds. A number
        // too large for a long gives NumberFormatException, which maps to 0.
        if (TextUtils.isDigitsOnly(trimmed)) {
            try {
                long numeric = Long.parseLong(trimmed);
                if (numeric <= 0L) {
                    return 0L;
                }
                // Example: "1700000000" → 1,700,000,000,000, while "1700000000000" is returned as
                // it is.
                return numeric < 1_000_000_000_000L ? numeric * 1000L : numeric;
            } catch (NumberFormatException ignored) {
                return 0L;
            }
        }

        // The patterns are tried in this order and the first one that parses wins. Dates are read
        // in the device's default time zone, since no zone is set.
        String[] patterns = new String[]{
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy/MM/dd HH:mm:ss",
                "yyyy-MM-dd"
        };
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // Lenient parsing rolls out-of-range fields over instead of failing; month 13, for
                // example, becomes January of the next year.
                format.setLenient(true);
                Date date = format.parse(trimmed);
                if (date != null) {
                    return date.getTime();
                }
            } catch (ParseException ignored) {
            }
        }
        return 0L;
    }

    /**
     * Builds category entities stamped by touch() with sourceType "xtream". Entries lacking
     * category_id are skipped.
     */
    private List<MovieCategoryEntity> fetchCategoriesFromApi() throws Exception {
        // The request is player_api.php with the account parameters and action=get_vod_categories.
        String url = buildXtreamUrl("get_vod_categories", null);
        JSONArray json = executeJsonRequest(url);
        if (json == null) {
            return Collections.emptyList();
        }
        List<MovieCategoryEntity> entities = new ArrayList<>(json.length());
        for (int i = 0; i < json.length(); i++) {
            JSONObject obj = json.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            String categoryId = obj.optString("category_id");
            if (TextUtils.isEmpty(categoryId)) {
                continue;
            }
            MovieCategoryEntity entity = new MovieCategoryEntity();
            entity.categoryId = categoryId;
            // An empty name falls back to the id, and then to the localized "other" label.
            entity.categoryName = pickCategoryName(obj.optString("category_name"), categoryId);
            obj.optInt("parent_id", -1);
            // movieCount may be unknown until we fetch streams, but we preserve API-provided "count" if present
            entity.movieCount = obj.optInt("count", 0);
            entity.sourceType = "xtream";
            entity.touch();
            entities.add(entity);
        }
        return entities;
    }

    /**
     * One request returns every movie of the category. Streams lacking an id, a cleaned title or a
     * buildable stream URL are skipped. Each entity is tagged with the Room row id of
     * categoryEntity, so that id must already be set.
     */
    private List<MovieEntity> fetchMoviesFromApi(MovieCategoryEntity categoryEntity) throws Exception {
        String url = buildXtreamUrl("get_vod_streams", "category_id=" + categoryEntity.categoryId);
        JSONArray json = executeJsonRequest(url);
        if (json == null) {
            return Collections.emptyList();
        }
        List<MovieEntity> movies = new ArrayList<>(json.length());
        for (int i = 0; i < json.length(); i++) {
            JSONObject stream = json.optJSONObject(i);
            if (stream == null) {
                continue;
            }
            String streamId = stream.optString("stream_id");
            if (TextUtils.isEmpty(streamId)) {
                continue;
            }
            // The title is cleaned before the empty check, so a name that cleans down to nothing
            // is dropped.
            String title = TurkishLanguageUtils.cleanMovieTitle(stream.optString("name"));
            if (TextUtils.isEmpty(title)) {
                continue;
            }
            // A missing container_extension defaults to mp4.
            String extension = stream.optString("container_extension", "mp4");
            // Stream URLs are built now from the current credentials and stored in Room with the
            // movie, so a credential change needs a refetch; ensurePlaylistFreshness clears the
            // cache for that.
            String streamUrl = buildXtreamStreamUrl(streamId, extension);
            if (TextUtils.isEmpty(streamUrl)) {
                continue;
            }
            MovieEntity entity = new MovieEntity();
            entity.streamId = streamId;
            entity.categoryId = categoryEntity.id;
            entity.title = title;
            entity.streamUrl = streamUrl;
            entity.posterUrl = optimizePosterUrl(stream.optString("stream_icon"));
            entity.description = stream.optString("plot", "");
            entity.duration = stream.optString("duration", "");
            // Only the first run of four digits is kept, e.g. "2019-05-10" → "2019".
            entity.year = extractYear(stream.optString("releaseDate", ""));
            entity.rating = normalizeRating(stream.optString("rating", ""));
            entity.genre = stream.optString("genre", "");
            entity.director = stream.optString("director", "");
            entity.actors = stream.optString("cast", "");
            // createdAt and updatedAt get the same value, which later serves as the sort key.
            long sortTs = resolveSortTimestamp(stream, i);
            entity.createdAt = sortTs;
            entity.updatedAt = sortTs;
            movies.add(entity);
        }
        return movies;
    }

/**
 * Runs synchronously on the calling pool thread. Throws IOException for a null or empty URL (as
 * when credentials are missing), a non-2xx status or a missing body, and JSONException when the
 * body is not a JSON array. Returns null for an empty body or the text null.
 */
private JSONArray executeJsonRequest(String url) throws Exception {
if (TextUtils.isEmpty(url)) {
throw new IOException("Empty URL");
}
Request request = new Request.Builder()
.url(url)
.get()
.build();

// Track the in-flight VOD call so category-switch can cancel only this.
okhttp3.Call call = httpClient.newCall(request);
// The call is registered before execute, so a cancel from another thread can abort the blocking
// call. The reference is not cleared afterwards, so cancelActiveVodCall may later target a
// finished call, where cancel() has no effect.
activeVodCall.set(call);

// try-with-resources closes the response and its body on every path, including the exceptions
// thrown below.
try (Response response = call.execute()) {
if (!response.isSuccessful()) {
throw new IOException("HTTP " + response.code());
}
if (response.body() == null) {
throw new IOException(errorEmptyResponse);
}
String body = response.body().string();
if (TextUtils.isEmpty(body) || "null".equals(body)) {
return null;
}
return new JSONArray(body);
}
}

/**
 * getAndSet(null) takes the call out atomically, so the reference is cleared either way and only
 * one of two concurrent cancels gets the call. Exceptions are swallowed, so cancelling never
 * interrupts the caller.
 */
private void cancelActiveVodCall() {
try {
okhttp3.Call c = activeVodCall.getAndSet(null);
if (c != null && !c.isCanceled()) {
Log.d(TAG, "Cancelling in-flight VOD call");
c.cancel();
}
} catch (Exception ignored) {
}
}

    private String buildXtreamUrl(String action, String params) {
        if (!isXtreamConfigured()) {
            return null;
        }
        String base = xtreamHost.trim();
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            base = "https://" + base;
        }
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        String s = String.format(Locale.US,
                "%splayer_api.php?username=%s&password=%s",
                base,
                Uri.encode(xtreamUsername),
                Uri.encode(xtreamPassword)
        );
        StringBuilder url = new StringBuilder(s);
        if (!TextUtils.isEmpty(action)) {
            url.append("&action=").append(Uri.encode(action));
        }
        if (!TextUtils.isEmpty(params)) {
            url.append("&").append(params);
        }
        return url.toString();
    }

    /**
     * Uses the same base rules as buildXtreamUrl, giving base + movie/user/pass/streamId.ext.
     * streamId is inserted without encoding.
     */
    private String buildXtreamStreamUrl(String streamId, String extension) {
        if (!isXtreamConfigured() || TextUtils.isEmpty(streamId)) {
            return "";
        }
        String base = xtreamHost.trim();
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            base = "https://" + base;
        }
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        // Example: "mkv" → ".mkv", ".ts" stays ".ts", and null or empty → ".mp4".
        String ext = extension != null && extension.startsWith(".") ? extension : "." + (TextUtils.isEmpty(extension) ? "mp4" : extension);
        return String.format(Locale.US,
                "%smovie/%s/%s/%s%s",
                base,
                Uri.encode(xtreamUsername),
                Uri.encode(xtreamPassword),
                streamId,
                ext
        );
    }

    /**
     * Posting keeps all callback code on the UI thread, whichever executor produced the result.
     */
    private void deliverCategories(MovieCategoryCallback callback, List<MovieCategory> categories) {
        mainHandler.post(() -> callback.onCategoriesLoaded(categories));
    }

    private void deliverCategoryError(MovieCategoryCallback callback, String error) {
        mainHandler.post(() -> callback.onError(error));
    }

    private void deliverMovies(MovieListCallback callback, List<Movie> movies) {
        mainHandler.post(() -> callback.onMoviesLoaded(movies));
    }

    private void deliverMovieError(MovieListCallback callback, String error) {
        mainHandler.post(() -> callback.onError(error));
    }

    private String pickCategoryName(String candidate, String fallback) {
        if (!TextUtils.isEmpty(candidate)) {
            return candidate;
        }
        if (!TextUtils.isEmpty(fallback)) {
            return fallback;
        }
        return categoryOther;
    }

    private String extractYear(String date) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }
        Pattern pattern = Pattern.compile("(\\d{4})");
        Matcher matcher = pattern.matcher(date);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Accepts comma decimals and ratings on a 0–100 scale: "7,5" → "7.5" and "85" → "8.5", since
     * values above 10 are divided by 10 once. Zero, negative or unparseable input gives an empty
     * string.
     */
    private String normalizeRating(String rating) {
        if (TextUtils.isEmpty(rating)) {
            return "";
        }
        try {
            double value = Double.parseDouble(rating.replace(',', '.'));
            if (value > 10) {
                value = value / 10.0d;
            }
            if (value <= 0) {
                return "";
            }
            // Formatted with a dot whatever the device locale, since the grid's badge parses it
            // back with Float.parseFloat.
            return String.format(Locale.US, "%.1f", value);
        } catch (NumberFormatException ignored) {
            return "";
        }
    }

    private String optimizePosterUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String trimmed = url.trim();
        if ("null".equalsIgnoreCase(trimmed)) {
            return "";
        }
        if (trimmed.startsWith("//")) {
            trimmed = (xtreamHost != null && xtreamHost.startsWith("https") ? "https:" : "http:") + trimmed;
        } else if (trimmed.startsWith("/")) {
            String base = xtreamHost != null ? xtreamHost.trim() : "";
            if (!TextUtils.isEmpty(base)) {
                if (!base.startsWith("http://") && !base.startsWith("https://")) {
                    base = "http://" + base;
                }
                if (!base.endsWith("/")) {
                    base = base + "/";
                }
                trimmed = base + trimmed.substring(1);
            }
        }
        return trimmed;
    }


    /**
     * Wait until rate limit allows next request.
     * Sleeps outside the lock, at most 3 seconds per iteration.
     */
    private void waitForRateLimit() {
        // Each pass either admits the caller, recording the time and returning, or works out a
        // sleep, sleeps without the lock and checks again. Waiting threads therefore compete
        // afresh after every wake.
        while (true) {
            long sleepForMs = 0;
            synchronized (requestLock) {
                long now = System.currentTimeMillis();

                // Remove timestamps older than 1 minute
                requestTimestamps.removeIf(ts -> now - ts > 60000);

                // Check if we've exceeded requests per minute
                if (requestTimestamps.size() >= MAX_REQUESTS_PER_MINUTE) {
                    // Example: with 60 entries and the oldest 59,000 ms old, the sleep is 60,000 −
                    // 59,000 + 100 = 1,100 ms. If the oldest is 10,000 ms old, the 50,100 ms wait
                    // is capped at 3,000 ms and checked again.
                    long oldest = requestTimestamps.get(0);
                    long waitTime = Math.max(0, 60000 - (now - oldest) + 100);
                    sleepForMs = Math.min(waitTime, 3000); // Max 3 seconds
                }

                // Ensure minimum interval between requests
                if (sleepForMs == 0) {
                    // Example: a last request 50 ms ago gives a 150 ms sleep; at 200 ms or more
                    // there is no wait. lastRequestTime starts at 0, so the first request never
                    // waits on this rule.
                    long sinceLast = now - lastRequestTime;
                    if (sinceLast < MIN_REQUEST_INTERVAL_MS) {
                        sleepForMs = MIN_REQUEST_INTERVAL_MS - sinceLast;
                    }
                }

                // The slot is recorded under the same lock as the checks, so it is taken before
                // any other thread can see the count.
                if (sleepForMs == 0) {
                    requestTimestamps.add(now);
                    lastRequestTime = now;
                    Log.d(TAG, "Rate limit passed: " + requestTimestamps.size() + "/" + MAX_REQUESTS_PER_MINUTE);
                    return;
                }
            }

            // Sleep outside synchronized block
            try {
                Log.d(TAG, "Rate limit sleeping for " + sleepForMs + "ms");
                Thread.sleep(sleepForMs);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop ends without recording a slot; the
                // caller then goes on with its request.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    
    /**
     * Clean shutdown of all executors
     */
    public void shutdown() {
        // Uses shutdown(), not shutdownNow(): queued jobs still run and in-flight HTTP calls are
        // not cancelled. New submissions are refused, with RejectedExecutionException on the two
        // default pools and silently by the rate-limited pool's discard-oldest policy.
        Log.d(TAG, "Shutting down MovieManager executors");
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        if (rateLimitedExecutor != null && !rateLimitedExecutor.isShutdown()) {
            rateLimitedExecutor.shutdown();
        }
        if (lowPriorityExecutor != null && !lowPriorityExecutor.isShutdown()) {
            lowPriorityExecutor.shutdown();
        }
    }
}
