/*
 * Turns stored playlist data, a cached or downloaded M3U text, or a player_api.php server's live
 * lists into an ordered list of channel categories, and answers program-guide, catch-up and
 * account-info requests against that server. Loads through loadChannelsFromPlaylist run on a
 * single-thread executor: the text is parsed by up to three parsers in turn, and the result passes
 * through deliverCategories. That step may swap or reorder the list using server data, applies the
 * user's saved order, drops radio and empty rows, stores the list in the categories and
 * currentChannels fields, and posts the callbacks to the main looper. Guide, catch-up and account
 * requests run on a separate two-thread pool, with guide and catch-up calls spaced by a shared 500
 * ms limiter. One instance per process comes from getInstance, while a static preloaded list
 * filled by preloadFromM3u lets a later load answer at once.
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
import com.obnolia.cache.ContentCache;
import com.obnolia.network.NetworkModule;
import com.obnolia.parsers.LiveTVParser;
import com.obnolia.parsers.ParallelM3UParser;
import com.obnolia.storage.PlaylistCacheStorage;
import com.obnolia.utils.PlaylistFilterUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages M3U playlist parsing + EPG fetching (Xtream API).
 * 
 * SINGLETON pattern: all activities/services MUST use ChannelManager.getInstance(context)
 * to access channel data.
 */
public class ChannelManager {
    private static final String TAG = "ChannelManager";
    /**
     * Keys within the "tvix_data" preferences file. The three credential keys are read in the
     * constructor and again by reloadXtreamCredentials on every delivery, and favoritesPrefKey
     * reads the host and username keys to name the favourites entry, so renaming these keys moves
     * favourites to a different entry.
     */
    private static final String PREF_PLAYLIST_DATA = "playlist_data";
    private static final String PREF_XTREAM_HOST = "xtream_host";
    private static final String PREF_XTREAM_USERNAME = "xtream_username";
    private static final String PREF_XTREAM_PASSWORD = "xtream_password";

    /**
     * Shared by every instance because it is static, so it survives clearInstance; only
     * clearPreloadedCategoriesCache or an empty setPreloadedCategories call resets it to null.
     * Every read and write holds PRELOADED_LOCK, and readers get a new list rather than this one.
     */
    private static List<Category> preloadedCategories = null;
    
    // Thread safety: Singleton and preloaded data locks
    private static final Object INSTANCE_LOCK = new Object();
    /**
     * INSTANCE_LOCK serialises creating and clearing the singleton, and PRELOADED_LOCK guards
     * preloadedCategories; no method here takes both at once.
     */
    private static final Object PRELOADED_LOCK = new Object();

    // Singleton instance
    private static volatile ChannelManager instance;

    /**
     * Once cleared, loadChannelsFromPlaylist skips its instant path and reads stored data on the
     * executor instead; the instance's categories and currentChannels fields stay as they were.
     */
    public static void clearPreloadedCategoriesCache() {
        synchronized (PRELOADED_LOCK) {
            ChannelManager.preloadedCategories = null;
        }
    }
    
    // MAG STB Headers
    private static final String[] USER_AGENTS = {
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 2116 Mobile Safari/533.3",
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG254 stbapp ver: 4 rev: 2403 Mobile Safari/533.3",
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG322 stbapp ver: 4 rev: 2812 Mobile Safari/533.3",
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG351 stbapp ver: 4 rev: 3021 Mobile Safari/533.3",
            "VLC/3.0.16 LibVLC/3.0.16",
            "Lavf/58.76.100",
            "ExoPlayerLib/2.18.1"
    };

    /**
     * MIN_API_INTERVAL_MS spaces requests made through executeJsonArrayRequest, the category and
     * stream lists, at least 3 s apart, and MIN_EPG_INTERVAL_MS spaces guide and catch-up requests
     * 0.5 s apart. The timestamps are per instance and start at 0, so a new singleton after
     * clearInstance sends its first request without waiting.
     */
    private static final long MIN_API_INTERVAL_MS = 3000;
    private static final long MIN_EPG_INTERVAL_MS = 500;
    /**
     * Only the thread count of epgExecutor; the limiter spaces request starts, so two guide
     * requests can still be in flight together once both have passed it.
     */
    private static final int MAX_CONCURRENT_REQUESTS = 2;

    /**
     * The application context when built through getInstance; used for string resources,
     * preference files opened by name, and the cache and repository helpers.
     */
    private Context context;
    /**
     * One thread, so jobs run strictly in submission order. A job that submits another, as
     * fetchAndParseM3uStreaming and a delivery moved off the main thread do, finishes before that
     * new job starts, so the two never run at the same time.
     */
    private ExecutorService executorService;
    /**
     * Serves fetchBatchEpg, fetchShortEpg, fetchCatchUpPrograms and fetchUserInfo apart from the
     * playlist executor, so a slow playlist load does not hold back guide requests.
     */
    private final ExecutorService epgExecutor = Executors.newFixedThreadPool(MAX_CONCURRENT_REQUESTS);
    /**
     * The last list produced by deliverCategories or parsePlaylistDataForCategories. It is
     * assigned on a worker thread and replaced as a whole, while getCategories and
     * updateChannelsWithBatchEpg read it from the main looper.
     */
    private List<Category> categories = new ArrayList<>();
    /**
     * A copy of the channel list of the first playable category chosen in deliverCategories; it
     * holds the same Channel objects as that category, so guide updates made through categories
     * also show here.
     */
    private List<Channel> currentChannels = new ArrayList<>();
    private int currentCategoryIndex = 0;
    private int currentChannelIndex = 0;
    /**
     * Every callback from the asynchronous paths here is posted through this handler, so listeners
     * run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock start times of the last server and guide requests, 0 until the first one, so the
     * first request never waits. Each is read and written only while holding its matching lock
     * below.
     */
    private long lastApiRequestTime = 0;
    private long lastEpgRequestTime = 0;
    private final Object apiRequestLock = new Object();
    private final Object epgRequestLock = new Object();
    /**
     * Shared client for server, guide, catch-up and account calls. The timeouts cap connecting at
     * 30 s, each read at 45 s, each write at 30 s and the whole call at 60 s, and up to five idle
     * connections are kept for ten minutes for reuse. Requests built without a "Content-type"
     * header, such as the catch-up and account requests, get the extra headers from
     * addMagStbHeaders at send time.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30000, TimeUnit.MILLISECONDS)
            .readTimeout(45000, TimeUnit.MILLISECONDS)
            .writeTimeout(30000, TimeUnit.MILLISECONDS)
            .callTimeout(60000, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(new ConnectionPool(5, 10, TimeUnit.MINUTES))
            // Requests that already carry the STB headers are sent as they are.
            .addInterceptor(chain -> chain.request().header("Content-type") != null
                    ? chain.proceed(chain.request())
                    : chain.proceed(addMagStbHeaders(chain.request().newBuilder())))
            .build();
    /**
     * Position in USER_AGENTS of the next agent to hand out, kept in the range 0 to 6 by the
     * modulo in getRandomUserAgent.
     */
    private int currentUserAgentIndex = 0;
    /**
     * Auto-refresh state: the flag stops rescheduling, the handler posts on the main looper, and
     * the runnable is the current refresh loop; startEpgAutoRefresh and stopEpgAutoRefresh are the
     * only methods that change them.
     */
    private boolean epgAutoRefreshEnabled = false;
    private android.os.Handler epgRefreshHandler;
    private Runnable epgRefreshRunnable;
    /**
     * The "tvix_data" preferences, holding playlist data, the last playlist URL, credentials and
     * stored MAC values.
     */
    private SharedPreferences prefs;
    /**
     * Cached server credentials. They are loaded once in the constructor and refreshed only by
     * reloadXtreamCredentials, which deliverCategories calls; guide, catch-up and account requests
     * use whatever values are cached at call time.
     */
    private String xtreamHost;
    private String xtreamUsername;
    private String xtreamPassword;
    /**
     * Supplies the current playlist id used to pick a playlist entry and the user's saved live
     * category order.
     */
    private final SettingsManager settingsManager;

    /**
     * Private constructor for singleton pattern.
     * Use ChannelManager.getInstance(context) to get the singleton instance.
     */
    private ChannelManager(Context context) {
        // getInstance passes the application context, whose getApplicationContext returns itself,
        // so the fallbacks below only apply if that call gives null.
        this.context = context;
        // Use application context when available to prevent memory leaks
        Context appContext = context != null ? context.getApplicationContext() : context;
        this.prefs = appContext != null
                ? appContext.getSharedPreferences("tvix_data", Context.MODE_PRIVATE)
                : context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        this.settingsManager = new SettingsManager(appContext != null ? appContext : context);
        // Created per instance and shut down by cleanup, so each singleton built after
        // clearInstance has a fresh executor.
        this.executorService = Executors.newSingleThreadExecutor();

        // Load credentials once
        this.xtreamHost = prefs != null ? prefs.getString(PREF_XTREAM_HOST, null) : null;
        // Values read here go stale if new credentials are saved later; only a delivery refreshes
        // them, so guide calls made before any load use what was stored at construction.
        this.xtreamUsername = prefs != null ? prefs.getString(PREF_XTREAM_USERNAME, null) : null;
        this.xtreamPassword = prefs != null ? prefs.getString(PREF_XTREAM_PASSWORD, null) : null;

        Log.d(TAG, "ChannelManager instance created (singleton)");
    }

    private String getRandomUserAgent() {
        // Round-robin, not random: each call returns the next entry and wraps from the last back
        // to the first. Every request through httpClient advances it once, through
        // addMagStbHeaders.
        String ua = USER_AGENTS[currentUserAgentIndex];
        // Example with seven agents: index 6 yields the last entry and (6 + 1) % 7 = 0 sends the
        // next call back to the first.
        currentUserAgentIndex = (currentUserAgentIndex + 1) % USER_AGENTS.length;
        return ua;
    }

    /**
     * Adds, rather than replaces, four headers and builds the request. The "Content-type" header
     * set here is what the client's interceptor checks, so a request built through this method
     * reaches the network with one set of these headers and advances the agent rotation once.
     */
    private Request addMagStbHeaders(Request.Builder requestBuilder) {
        String userAgent = getRandomUserAgent();
        requestBuilder
                .addHeader("User-Agent", userAgent)
                .addHeader("Connection", "Keep-Alive")
                .addHeader("Accept", "*/*")
                .addHeader("Content-type", "application/x-www-form-urlencoded");

        // Only agents containing "MAG" also get a model header and a cookie; the three other
        // entries get just the four common headers. The model is the first listed name found in
        // the agent, so the second entry gives "Model: MAG254; Link: Ethernet", and "MAG254" is
        // also the default when none matches.
        if (userAgent.contains("MAG")) {
            String magModel = "MAG254";
            if (userAgent.contains("MAG200")) magModel = "MAG200";
            else if (userAgent.contains("MAG254")) magModel = "MAG254";
            else if (userAgent.contains("MAG322")) magModel = "MAG322";
            else if (userAgent.contains("MAG351")) magModel = "MAG351";

            requestBuilder.addHeader("X-User-Agent", "Model: " + magModel + "; Link: Ethernet")
                    .addHeader("Cookie", "PHPSESSID=null; timezone=Europe/Istanbul; stb_lang=English; language=en");
        }
        return requestBuilder.build();
    }

    /**
     * Blocks the calling thread while holding apiRequestLock until 3 s have passed since the
     * recorded time, then records the new time. Holding the lock while sleeping queues concurrent
     * callers, each waiting its own full gap. Example: a call 1,200 ms after the last one sleeps
     * 1,800 ms. On interruption it restores the interrupt flag and returns without recording a
     * time, and the caller sends its request anyway.
     */
    private void enforceApiRateLimit() {
        synchronized (apiRequestLock) {
            long currentTime = System.currentTimeMillis();
            long timeSinceLastRequest = currentTime - lastApiRequestTime;
            if (timeSinceLastRequest < MIN_API_INTERVAL_MS) {
                long waitTime = MIN_API_INTERVAL_MS - timeSinceLastRequest;
                Log.d(TAG, "API rate limiting: waiting " + waitTime + "ms");
                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            lastApiRequestTime = System.currentTimeMillis();
        }
    }

    /**
     * Same scheme as enforceApiRateLimit with a 500 ms gap under epgRequestLock: a call 100 ms
     * after the previous guide request sleeps 400 ms. fetchCatchUpPrograms repeats this logic
     * inline on the same lock and timestamp, so guide and catch-up calls share one spacing.
     */
    private void enforceEpgRateLimit() {
        synchronized (epgRequestLock) {
            long currentTime = System.currentTimeMillis();
            long timeSinceLastRequest = currentTime - lastEpgRequestTime;
            if (timeSinceLastRequest < MIN_EPG_INTERVAL_MS) {
                long waitTime = MIN_EPG_INTERVAL_MS - timeSinceLastRequest;
                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            lastEpgRequestTime = System.currentTimeMillis();
        }
    }



    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to threads
     * that skip the lock. Only the first call's context matters and later ones are ignored; the
     * context must not be null since getApplicationContext is called on it.
     */
    public static ChannelManager getInstance(Context context) {
        if (instance == null) {
            synchronized (INSTANCE_LOCK) {
                if (instance == null) {
                    // Always use application context to avoid Activity leaks
                    Context appContext = context.getApplicationContext();
                    instance = new ChannelManager(appContext);
                    Log.d(TAG, "ChannelManager singleton initialized");
                }
            }
        }
        return instance;
    }
    
    /**
     * After this, the next getInstance builds a new instance that rereads credentials from
     * preferences. Code still holding the old instance has shut-down executors that reject new
     * jobs. The static preloaded list is not touched here.
     */
    public static void clearInstance() {
        synchronized (INSTANCE_LOCK) {
            if (instance != null) {
                instance.cleanup();
                instance = null;
                // Also clear ContentCache when ChannelManager is cleared
                ContentCache.getInstance().clearAllCaches();
                Log.d(TAG, "ChannelManager singleton cleared");
            }
        }
    }
    
    /**
     * Cleanup resources properly to prevent leaks
     */
    private void cleanup() {
        // shutdown lets queued and running jobs finish, including the callbacks they post, but no
        // new job can be submitted afterwards.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
        if (epgExecutor != null && !epgExecutor.isShutdown()) {
            epgExecutor.shutdown();
        }
    }

    // ============================================================
    // M3U PARSING
    // ============================================================

    public void loadChannelsFromPlaylist(ChannelCallback callback) {
        Log.d(TAG, "loadChannelsFromPlaylist() called");
        // The internal method's only caller passes false, so a stored preloaded list always
        // answers first when present.
        loadChannelsFromPlaylistInternal(callback, false);
    }

    /**
     * Sources are tried in a fixed order and the first that yields data wins: the preloaded list,
     * stored "playlist_data", the cached M3U text, a streaming fetch of "last_playlist_url", then
     * a live fetch from the server. The callback may be answered twice when a small preloaded list
     * is later replaced by a fuller background result.
     */
    private void loadChannelsFromPlaylistInternal(ChannelCallback callback, boolean forceFetch) {
        // If preloaded categories exist, deliver them immediately to avoid UI stalls
        if (!forceFetch) {
            // A preloaded list is delivered right away; from the main thread the delivery
            // continues on executorService. The callbacks themselves are posted to the main looper.
            List<Category> preloadedSnapshot = getPreloadedCategoriesSnapshot();
            // Example: a preloaded list of 12 rows is delivered, and a background fetch starts
            // that redelivers only if it finds more than 12 rows; at 50 rows or more no refresh is
            // attempted. Any exception while starting it is ignored, so the preloaded delivery
            // stands.
            if (preloadedSnapshot != null && !preloadedSnapshot.isEmpty()) {
                Log.d(TAG, "Delivering preloaded channel categories: " + preloadedSnapshot.size());
                deliverCategories(callback, preloadedSnapshot);
                try {
                    // Trigger a full M3U refresh when the preview is small
                    if (preloadedSnapshot.size() < 50) {
                        maybeBackgroundFullRefresh(preloadedSnapshot.size(), callback);
                    }
                } catch (Exception ignored) { }
                return;
            }
        }

        // The stored-data path runs on executorService, so its parsing and network work never
        // block the caller.
        executorService.execute(() -> {
            try {
                // "playlist_data" holds either a JSON playlist list or raw M3U text;
                // parsePlaylistData decides which.
                String playlistData = prefs.getString(PREF_PLAYLIST_DATA, null);
                if (TextUtils.isEmpty(playlistData)) {
                    // Fallback 1: saved cached M3U (explicit storage)
                    String cachedM3u = PlaylistCacheStorage.read(context);
                    if (!TextUtils.isEmpty(cachedM3u)) {
                        Log.d(TAG, "Using cached M3U for channels");
                        // Keep channel parsing on this background executor
                        List<Category> categories = parseM3uPlaylistData(cachedM3u);
                        deliverCategories(callback, categories);
                        return;
                    }
                    // Fallback 2: streaming fetch from last URL
                    String lastUrl = prefs.getString("last_playlist_url", null);
                    if (!TextUtils.isEmpty(lastUrl)) {
                        // Placeholder tokens for the device MAC address in the stored URL are
                        // filled in before fetching.
                        String resolvedUrl = applyMacPlaceholders(lastUrl);
                        Log.d(TAG, "No playlist_data; using last_playlist_url with streaming parse: " + resolvedUrl);
                        // Stream on executor and deliver when done (keeps UI responsive)
                        fetchAndParseM3uStreaming(resolvedUrl, callback);
                        return;
                    }
                    // Fallback 3: Xtream Codes live streams fetch when credentials exist
                    if (hasXtreamCredentials()) {
                        Log.d(TAG, "No playlist data found, attempting Xtream live fetch");
                        List<Category> xtreamCategories = fetchChannelsFromXtream();
                        if (!xtreamCategories.isEmpty()) {
                            deliverCategories(callback, xtreamCategories);
                        } else {
                            deliverError(callback, "No playlist data found");
                        }
                        return;
                    }
                    deliverError(callback, "No playlist data found");
                    return;
                }
                // JSON lists and M3U text are both handled there, and problems come back as an
                // empty delivery rather than as onError.
                parsePlaylistData(playlistData, callback);
            } catch (Exception e) {
                // Anything thrown by the fallbacks above, such as a failing cache read, reaches
                // the callback as onError on the main looper.
                Log.e(TAG, "Error loading channels", e);
                deliverError(callback, "Error loading channels: " + e.getMessage());
            }
        });
    }

    /**
     * Picks a playlist URL, preferring "last_playlist_url" and otherwise choosing an entry from
     * the stored JSON list by the same id, active-flag and first-non-demo rule as
     * parseJsonPlaylistData, then queues a streaming fetch. The fetch ignores the cached M3U text
     * and rewrites it. Its result reaches the inner callback through a full deliverCategories
     * pass, which also replaces the categories field, and is passed to the original callback only
     * when larger.
     */
    private void maybeBackgroundFullRefresh(final int currentCategoryCount, final ChannelCallback originalCallback) {
        executorService.execute(() -> {
            try {
                // Prefer last_playlist_url (fast path)
                String url = prefs.getString("last_playlist_url", null);
                if (TextUtils.isEmpty(url)) {
                    String pdata = prefs.getString(PREF_PLAYLIST_DATA, null);
                    if (!TextUtils.isEmpty(pdata)) {
                        try {
                            org.json.JSONObject obj = new org.json.JSONObject(pdata);
                            org.json.JSONArray urls = obj.optJSONArray("urls");
                            if (urls != null && urls.length() > 0) {
                                // A missing "active_playlist_id" key gives "", which hands the
                                // choice to the settings' current playlist id.
                                String preferredId = obj.optString("active_playlist_id", "");
                                if (TextUtils.isEmpty(preferredId) && settingsManager != null) {
                                    preferredId = settingsManager.getCurrentPlaylistId();
                                }

                                // Selection order: matching id, then the first entry flagged
                                // active, then the first entry with a URL that is not a demo
                                // entry. A parse error leaves url empty, and the refresh is
                                // skipped below.
                                org.json.JSONObject selected = findPlaylistEntryById(urls, preferredId);
                                if (selected == null) {
                                    selected = findActivePlaylistEntry(urls);
                                }
                                if (selected == null) {
                                    selected = findFirstNonDemoEntry(urls);
                                }
                                if (selected != null) {
                                    String candidate = selected.optString("url", null);
                                    if (!TextUtils.isEmpty(candidate)) {
                                        url = candidate;
                                    }
                                }
                            }
                        } catch (Exception ignored) { }
                    }
                }
                if (TextUtils.isEmpty(url)) {
                    Log.d(TAG, "Full refresh skipped: no playlist URL available");
                    return;
                }
                // MAC placeholders are resolved the same way as for foreground loads, so both
                // fetch the same URL.
                String resolvedUrl = applyMacPlaceholders(url);
                Log.d(TAG, "Background full refresh: streaming parse from URL");
                fetchAndParseM3uStreaming(resolvedUrl, new ChannelCallback() {
                    @Override
                    public void onCategoriesLoaded(List<Category> categories) {
                        // Counts include the virtual rows on both sides. Example: a preview of 12
                        // rows against a refresh of 40 is redelivered; 12 against 12 keeps the
                        // preview. This runs on the main looper, so deliverCategories moves the
                        // redelivery back onto the executor and processes the list again.
                        if (categories != null && categories.size() > currentCategoryCount) {
                            Log.d(TAG, "Background full refresh delivered " + categories.size() + " categories (prev=" + currentCategoryCount + ")");
                            deliverCategories(originalCallback, categories);
                        } else {
                            Log.d(TAG, "Background full refresh yielded no larger category set; keeping preloaded list");
                        }
                    }

                    @Override
                    public void onChannelsLoaded(List<Channel> channels) { }

                    @Override
                    public void onChannelSelected(Channel channel) { }

                    @Override
                    public void onError(String message) {
                        Log.w(TAG, "Background full refresh error: " + message);
                    }

                    @Override
                    public void onPlaybackError(String message) { }

                    @Override
                    public void onPlaybackStarted() { }
                });
            } catch (Exception e) {
                Log.w(TAG, "Background full refresh failed: " + e.getMessage());
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread, so a large text blocks it for the whole parse.
     * Only a non-empty result replaces the preloaded list; empty input or an empty parse leaves
     * any earlier preload in place, and errors are only logged.
     */
    public void preloadFromM3u(String m3uContent) {
        if (TextUtils.isEmpty(m3uContent)) {
            Log.w(TAG, "preloadFromM3u called with empty content");
            return;
        }
        try {
            Log.d(TAG, "Preloading channels from cached M3U (length=" + m3uContent.length() + ")");
            List<Category> parsed = parseM3uPlaylistData(m3uContent);
            if (parsed != null && !parsed.isEmpty()) {
                setPreloadedCategories(parsed);
                Log.d(TAG, "Preloaded " + parsed.size() + " channel categories for instant launch");
            } else {
                Log.w(TAG, "Preload parse produced empty categories");
            }
        } catch (Exception e) {
            Log.e(TAG, "preloadFromM3u error: " + e.getMessage(), e);
        }
    }

    /**
     * Only the list is copied: the Category objects inside are shared with the caller, so later
     * edits to them, such as radio pruning or sortOrder numbering in deliverCategories, also show
     * in the preloaded list.
     */
    private static void setPreloadedCategories(List<Category> categories) {
        synchronized (PRELOADED_LOCK) {
            if (categories == null || categories.isEmpty()) {
                ChannelManager.preloadedCategories = null;
            } else {
                ChannelManager.preloadedCategories = new ArrayList<>(categories);
            }
        }
    }

    /**
     * Returns null, not an empty list, when nothing is preloaded; loadChannelsFromPlaylistInternal
     * checks for both null and empty.
     */
    private static List<Category> getPreloadedCategoriesSnapshot() {
        synchronized (PRELOADED_LOCK) {
            if (ChannelManager.preloadedCategories != null && !ChannelManager.preloadedCategories.isEmpty()) {
                return new ArrayList<>(ChannelManager.preloadedCategories);
            }
            return null;
        }
    }

    /**
     * Get preloaded categories for fast cold start.
     * Returns a copy of preloaded categories if available, or empty list.
     */
    public static List<Category> getPreloadedFastPath() {
        // Unlike the snapshot method this never returns null: an empty list stands for nothing
        // preloaded.
        synchronized (PRELOADED_LOCK) {
            return ChannelManager.preloadedCategories == null ? new ArrayList<>() : new ArrayList<>(ChannelManager.preloadedCategories);
        }
    }

    public void loadChannelData(CategoryCallback callback) {
        Log.d(TAG, "loadChannelData() called");
        // M3U text runs synchronously on the caller's thread and calls the callback directly,
        // without posting it to the main looper. A JSON playlist list is delivered on the main
        // looper.
        try {
            String playlistData = prefs.getString(PREF_PLAYLIST_DATA, null);
            // Null and empty data are treated alike and reported through a string resource.
            if (playlistData == null || playlistData.isEmpty()) {
                callback.onError(context.getString(R.string.error_no_playlist_data));
                return;
            }
            // For M3U text the result is stored in the categories field as parsed, without the
            // radio pruning, ordering and server steps that deliverCategories applies.
            parsePlaylistDataForCategories(playlistData, callback);
        } catch (Exception e) {
            Log.e(TAG, "Error loading channel data: " + e.getMessage());
            // The exception message fills the resource string's placeholder, and the callback runs
            // on the caller's thread.
            callback.onError(context.getString(R.string.error_channel_data_loading, e.getMessage()));
        }
    }

    /**
     * Chooses a parser by shape: trimmed text starting with "{" is a JSON playlist list, text
     * containing "#EXTM3U" or "http" anywhere is M3U, and anything else yields an empty delivery.
     * Example: a bare list of URLs without "#EXTM3U" still counts as M3U because it contains
     * "http". Failures also deliver an empty list instead of onError, and deliverCategories may
     * then fill it from the server.
     */
    private void parsePlaylistData(String playlistData, ChannelCallback callback) {
        try {
            // Math.min keeps the substring in range for texts shorter than 200 characters.
            Log.d(TAG, "parsePlaylistData() - First 200 chars: " + playlistData.substring(0, Math.min(200, playlistData.length())));
            
            if (playlistData.trim().startsWith("{")) {
                // JSON response
                parseJsonPlaylistData(playlistData, callback);
            } else if (playlistData.contains("#EXTM3U") || playlistData.contains("http")) {
                // Plain M3U content
                List<Category> categories = parseM3uPlaylistData(playlistData);
                deliverCategories(callback, categories);
            } else {
                Log.w(TAG, "Unknown playlist format");
                // Deliver empty list to release any UI loading state
                deliverCategories(callback, new ArrayList<>());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing playlist data: " + e.getMessage());
            // Ensure UI callback is delivered even on error
            deliverCategories(callback, new ArrayList<>());
        }
    }

    /**
     * Expects an object with a "urls" array whose entries carry "url" and optionally "id",
     * "active", "name" and "type", plus an optional "active_playlist_id". After picking one entry
     * it parses the cached M3U text with LiveTVParser when that text is present, and otherwise
     * streams the entry's URL. Each path ends in a delivery or in a queued fetch that delivers or
     * reports an error; a missing or empty "urls" array, or a selected entry without "url", yields
     * an empty delivery.
     */
    private void parseJsonPlaylistData(String jsonData, ChannelCallback callback) {
        try {
            Log.d(TAG, "parseJsonPlaylistData() - Starting JSON parsing");
            JSONObject jsonObject = new JSONObject(jsonData);

            // Check if this is a playlist list response
            if (jsonObject.has("urls")) {
                JSONArray urlsArray = jsonObject.getJSONArray("urls");
                Log.d(TAG, "Found " + urlsArray.length() + " playlist URLs in JSON");

                if (urlsArray.length() > 0) {
                    // optString with an "" default turns a missing key into empty, which hands the
                    // choice to the settings' current playlist id.
                    String preferredId = jsonObject.optString("active_playlist_id", "");
                    if (TextUtils.isEmpty(preferredId) && settingsManager != null) {
                        preferredId = settingsManager.getCurrentPlaylistId();
                    }

                    JSONObject selectedUrl = findPlaylistEntryById(urlsArray, preferredId);
                    if (selectedUrl == null) {
                        selectedUrl = findActivePlaylistEntry(urlsArray);
                    }
                    if (selectedUrl == null) {
                        selectedUrl = findFirstNonDemoEntry(urlsArray);
                    }

                    // An entry lacking "url" falls through to the empty delivery at the end.
                    if (selectedUrl != null && selectedUrl.has("url")) {
                        String m3uUrl = selectedUrl.optString("url");
                        m3uUrl = applyMacPlaceholders(m3uUrl);
                        Log.d(TAG, "Found M3U URL: " + m3uUrl);

                        // Check if we have cached M3U content first
                        String cachedM3u = PlaylistCacheStorage.read(context);
                        // The cache is checked before any network use, so a non-empty cache
                        // answers without contacting the URL.
                        if (!TextUtils.isEmpty(cachedM3u)) {
                            Log.d(TAG, "Using cached M3U content, size: " + cachedM3u.length() + " characters");

                            // Parse the cached M3U content
                            List<Category> m3uCategories = parseM3uWithLiveTVParser(cachedM3u);
                            Log.d(TAG, "Parsed categories from cache: " + m3uCategories.size());

                            // If cache produced zero categories, re-fetch from URL (self-heal)
                            if (m3uCategories.isEmpty()) {
                                Log.d(TAG, "Cached M3U empty, switching to streaming parse from URL");
                                fetchAndParseM3uStreaming(m3uUrl, callback);
                                return;
                            }

                            // Log first few categories for debugging
                            Log.d(TAG, "Final categories to deliver: " + m3uCategories.size());
                            for (int i = 0; i < Math.min(5, m3uCategories.size()); i++) {
                                Category cat = m3uCategories.get(i);
                                Log.d(TAG, "Category " + i + ": " + cat.categoryName + " (" + cat.channels.size() + " channels)");
                            }

                            deliverCategories(callback, m3uCategories);
                            return;
                        } else {
                            Log.d(TAG, "No cached M3U found, using streaming parse from URL");
                            fetchAndParseM3uStreaming(m3uUrl, callback);
                            return;
                        }
                    }
                } else {
                    Log.w(TAG, "URLs array is empty");
                }
            } else {
                Log.w(TAG, "No 'urls' key found in JSON");
            }

            Log.d(TAG, "No direct M3U URLs found, trying deliverCategories with JSON data");
            // Deliver an empty list so the UI leaves its loading state
            deliverCategories(callback, new ArrayList<>());

        } catch (Exception e) {
            Log.e(TAG, "Error parsing JSON playlist data", e);
            // Send empty list to avoid hanging UI
            deliverCategories(callback, new ArrayList<>());
        }
    }

    /**
     * Matches the id without regard to case, and an entry without "id" is matched by its position
     * as text. Example: with playlistId "2", an entry at index 2 that has no "id" matches. Empty
     * id, null array or no match return null so the caller tries the next rule; array items that
     * are not objects are skipped.
     */
    private JSONObject findPlaylistEntryById(JSONArray urlsArray, String playlistId) {
        if (urlsArray == null || TextUtils.isEmpty(playlistId)) {
            return null;
        }
        for (int i = 0; i < urlsArray.length(); i++) {
            JSONObject candidate = urlsArray.optJSONObject(i);
            if (candidate == null) {
                continue;
            }
            String id = candidate.optString("id", String.valueOf(i));
            if (playlistId.equalsIgnoreCase(id)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Find the entry marked as active in the playlist array
     */
    private JSONObject findActivePlaylistEntry(JSONArray urlsArray) {
        // Returns the first object whose "active" is true; a missing flag counts as false, and no
        // match or a null array gives null.
        if (urlsArray == null) {
            return null;
        }
        for (int i = 0; i < urlsArray.length(); i++) {
            JSONObject candidate = urlsArray.optJSONObject(i);
            if (candidate == null) {
                continue;
            }
            if (candidate.optBoolean("active", false)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Entries without a "url" are skipped entirely. The first entry that PlaylistFilterUtils does
     * not class as a demo entry wins; if every entry with a URL is a demo entry, the first of them
     * is returned. Example: [demo, real] gives real, [demo] gives demo, and an array with no URLs
     * gives null.
     */
    private JSONObject findFirstNonDemoEntry(JSONArray urlsArray) {
        if (urlsArray == null) {
            return null;
        }

        JSONObject fallback = null;
        for (int i = 0; i < urlsArray.length(); i++) {
            JSONObject candidate = urlsArray.optJSONObject(i);
            if (candidate == null) {
                continue;
            }

            String url = candidate.optString("url", "");
            if (TextUtils.isEmpty(url)) {
                continue;
            }

            if (fallback == null) {
                fallback = candidate;
            }

            boolean isDemoEntry = PlaylistFilterUtils.isAdminDemoEntry(
                    candidate.optString("id", ""),
                    candidate.optString("name", ""),
                    candidate.optString("type", ""),
                    candidate.optString("url", ""));

            if (!isDemoEntry) {
                return candidate;
            }
        }

        return fallback;
    }

    /**
     * Tries ParallelM3UParser, then LiveTVParser, then the legacy parser, returning the first
     * non-empty result and an empty list when all fail. Row shapes differ: the first two put
     * favourites and recent rows before the real categories, while the legacy parser appends them
     * after and only when their counts are above zero; sanitizeCategories later moves those rows
     * to the front either way.
     */
    private List<Category> parseM3uPlaylistData(String m3uData) {
        long startTime = System.currentTimeMillis();

        // Try ParallelM3UParser first (multi-threaded)
        try {
            Log.d(TAG, "Attempting ParallelM3UParser (TiviMate-style multi-threaded)");
            ParallelM3UParser.ParseResult parallelResult = ParallelM3UParser.parse(m3uData);

            // The parser must report success and at least one channel; success with zero channels
            // still moves on to the next parser.
            if (parallelResult.success && parallelResult.channels != null && !parallelResult.channels.isEmpty()) {
                Log.d(TAG, "ParallelM3UParser SUCCESS: " + parallelResult.channels.size() +
                        " channels in " + parallelResult.parseTimeMs + "ms (" +
                        parallelResult.chunksProcessed + " chunks)");

                // Convert to Category format
                List<Category> categories = convertParallelChannelsToCategories(parallelResult.channels);

                long totalTime = System.currentTimeMillis() - startTime;
                Log.d(TAG, "Total parse + convert time: " + totalTime + "ms");
                return categories;
            } else {
                Log.w(TAG, "ParallelM3UParser returned no channels: " + parallelResult.error);
                Log.d(TAG, "Trying LiveTVParser as fallback...");
            }
        } catch (Exception e) {
            Log.e(TAG, "ParallelM3UParser failed: " + e.getMessage(), e);
            Log.d(TAG, "ParallelM3UParser exception - trying LiveTVParser fallback");
        }

        // Try LiveTVParser as second fallback
        try {
            // parseM3uWithLiveTVParser already falls back to the legacy parser when it throws, so
            // a non-empty result here may come from the legacy parser, which then runs again below
            // only if this result is empty.
            List<Category> liveParserResult = parseM3uWithLiveTVParser(m3uData);
            if (!liveParserResult.isEmpty()) {
                Log.d(TAG, "LiveTVParser succeeded with " + liveParserResult.size() + " categories");
                return liveParserResult;
            } else {
                Log.w(TAG, "LiveTVParser returned empty list");
            }
        } catch (Exception e) {
            Log.e(TAG, "LiveTVParser also failed: " + e.getMessage());
        }

        // Final fallback to legacy parser
        Log.w(TAG, "Both ParallelM3UParser and LiveTVParser failed - trying legacy parser as last resort");
        try {
            List<Category> legacyResult = parseM3uPlaylistDataLegacy(m3uData);
            if (!legacyResult.isEmpty()) {
                Log.d(TAG, "Legacy parser succeeded with " + legacyResult.size() + " categories");
                return legacyResult;
            }
        } catch (Exception e) {
            Log.e(TAG, "Legacy parser also failed: " + e.getMessage());
        }

        Log.e(TAG, "ALL PARSERS FAILED - returning empty list");
        // Callers read an empty list as "no channels"; fetchAndParseM3uStreaming turns it into
        // onError.
        return new ArrayList<>();
    }

    /**
     * Line-based parser of last resort. It skips video-on-demand entries, stops at 20,000
     * channels, numbers categories "1", "2" and so on in first-seen order, and flags favourites
     * from preferences. The favourites and recent rows are appended after the real categories, and
     * only when their counts are above zero.
     */
    @Deprecated
    private List<Category> parseM3uPlaylistDataLegacy(String m3uData) {
        List<Category> categories = new ArrayList<>();
        try {
            // MEMORY PROTECTION: Limit M3U processing size
            if (m3uData.length() > 50_000_000) {
                Log.w(TAG, "M3U data very large (" + m3uData.length() + ") - applying soft truncate to 20k entries");
                m3uData = limitM3uEntries(m3uData, 20_000);
            }
            
            // Splitting on "\n" leaves a "\r" at the end of CRLF lines; the trim applied to each
            // line removes it.
            String[] lines = m3uData.split("\n");
            List<Channel> allChannels = new ArrayList<>();
            int processedChannels = 0;
            final int MAX_CHANNELS_TO_PROCESS = 20_000; // Memory protection

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                // Only #EXTINF lines start an entry; other directives and stray URL lines are
                // passed over unless resolveStreamUrlIndex picks one as the stream line.
                if (line.startsWith("#EXTINF:")) {
                    // MEMORY PROTECTION: Stop processing if too many channels
                    if (processedChannels >= MAX_CHANNELS_TO_PROCESS) {
                        Log.w(TAG, "Reached maximum channel limit (" + MAX_CHANNELS_TO_PROCESS + "), stopping parse to prevent OOM");
                        break;
                    }
                    
                    // -1 means no stream line appears before the next #EXTINF or the end, so the
                    // entry is dropped.
                    int streamIndex = resolveStreamUrlIndex(lines, i);
                    if (streamIndex == -1) {
                        continue;
                    }

                    String streamUrl = lines[streamIndex].trim();
                    // A stream line without "://", such as a relative path, is dropped.
                    if (TextUtils.isEmpty(streamUrl) || !streamUrl.contains("://")) {
                        continue;
                    }

                    if (isVodOrSeriesStream(line, streamUrl)) {
                        continue;
                    }

                    Log.v(TAG, "Processing LIVE channel: " + streamUrl);
                    processedChannels++;

                    String categoryName = extractCategoryName(line);
                    String tvgId = extractAttribute(line, "tvg-id");
                    String channelName = extractChannelName(line);
                    String tvgName = extractAttribute(line, "tvg-name");
                    // A non-empty tvg-name attribute replaces the title taken after the comma.
                    if (!TextUtils.isEmpty(tvgName)) {
                        channelName = tvgName;
                    }

                    // Find or create category
                    Category category = findCategoryByName(categories, categoryName);
                    if (category == null) {
                        // Ids are 1-based positions in creation order: the first category is "1",
                        // the third new name "3".
                        category = new Category(
                                String.valueOf(categories.size() + 1),
                                categoryName
                        );
                        categories.add(category);
                    }

                    // tvg-id, when present, is the stream id; otherwise deriveStreamId tries other
                    // attributes and the URL, with the category's current size as the last
                    // fallback.
                    String streamId = !TextUtils.isEmpty(tvgId)
                            ? tvgId
                            : deriveStreamId(line, streamUrl, category.channels.size());

                    Channel channel = new Channel(
                            streamId,
                            channelName,
                            streamUrl
                    );

                    // Map core fields + metadata required by Xtream compatibility
                    channel.categoryName = categoryName;
                    channel.categoryId = category.categoryId;
                    channel.groupTitle = !TextUtils.isEmpty(channel.categoryName)
                            ? channel.categoryName
                            : extractAttribute(line, "group-title");
                    channel.tvgId = tvgId;
                    channel.tvgLogo = extractAttribute(line, "tvg-logo");
                    channel.streamIcon = !TextUtils.isEmpty(channel.tvgLogo)
                            ? channel.tvgLogo
                            : extractAttribute(line, "logo");
                    channel.language = extractAttribute(line, "tvg-language");
                    channel.isAdult = isAdultChannel(channel);
                    category.channels.add(channel);
                    allChannels.add(channel);

                    // Moves past the consumed stream line so it is not scanned again; directives
                    // between the #EXTINF and the stream line are skipped with it.
                    if (streamIndex > i) {
                        i = streamIndex;
                    }
                }
            }

            // Update category counts
            for (Category category : categories) {
                category.channelCount = category.channels.size();
            }

            Log.d(TAG, "MEMORY PROTECTION: Parsed " + processedChannels + " channels, " + categories.size() + " categories");
            Log.d(TAG, "MEMORY PROTECTION: Total channels in memory: " + allChannels.size());

            // Flags channels whose key matches a stored favourite before the favourite count is
            // taken below.
            markFavoriteChannelsFromPrefs(allChannels);

            List<Category> ordered = new ArrayList<>();

            // Add only non-empty categories
            for (Category category : categories) {
                if (category.channelCount > 0) {
                    ordered.add(category);
                }
            }

            int favoriteCount = computeFavoriteCount(allChannels);
            int recentCount = getRecentCountFromPrefs();

            if (favoriteCount > 0) {
                String title = context.getString(R.string.favorites);
                Category favorites = new Category("favorites", title, "virtual");
                favorites.channelCount = favoriteCount;
                ordered.add(favorites);
            }
            if (recentCount > 0) {
                String title = context.getString(R.string.label_last_watched);
                Category recent = new Category("recent", title, "virtual");
                recent.channelCount = recentCount;
                ordered.add(recent);
            }
            Log.d(TAG, "Parsed M3U: " + ordered.size() + " categories total (groups skipped, real categories=" + categories.size() + ")");
            return ordered;
        } catch (Exception e) {
            Log.e(TAG, "Error parsing M3U data: " + e.getMessage());
        }
        // On an exception the real categories built so far are returned, without favourites or
        // recent rows.
        return categories;
    }

    private int resolveStreamUrlIndex(String[] lines, int extInfIndex) {
        for (int j = extInfIndex + 1; j < lines.length; j++) {
            String candidate = lines[j].trim();
            if (candidate.isEmpty()) {
                continue;
            }
            if (candidate.startsWith("#EXTINF:")) {
                break;
            }
            if (!candidate.startsWith("#")) {
                return j;
            }
        }
        return -1;
    }

    // ============================================================
    // XTREAM CODES LIVE STREAM HELPERS
    // ============================================================

    private void reloadXtreamCredentials() {
        // Rereads all three credentials from preferences; a missing key sets that field to null,
        // so hasXtreamCredentials then reports false.
        if (prefs != null) {
            xtreamHost = prefs.getString(PREF_XTREAM_HOST, null);
            xtreamUsername = prefs.getString(PREF_XTREAM_USERNAME, null);
            xtreamPassword = prefs.getString(PREF_XTREAM_PASSWORD, null);
        }
    }

    /**
     * All three must be non-empty; any missing one turns off the server fallback, the reordering,
     * and the guide and catch-up requests.
     */
    private boolean hasXtreamCredentials() {
        return !TextUtils.isEmpty(xtreamHost)
                && !TextUtils.isEmpty(xtreamUsername)
                && !TextUtils.isEmpty(xtreamPassword);
    }

    /**
     * Builds categories from the server's live category list and its live streams. Each request
     * waits on the 3 s limiter, so the usual path takes two spaced requests and the per-category
     * fallback one more per category: 30 categories mean 32 requests and at least 93 s of spacing.
     * It blocks and must run off the main thread. Errors and an empty channel set both give an
     * empty list.
     */
    private List<Category> fetchChannelsFromXtream() {
        if (!hasXtreamCredentials()) {
            Log.w(TAG, "Xtream credentials missing, skipping live fetch");
            return new ArrayList<>();
        }

        try {
            Map<String, Category> categoryMap = new LinkedHashMap<>();
            List<Channel> allChannels = new ArrayList<>();
            Set<String> processedIds = new HashSet<>();

            String categoriesUrl = buildXtreamApiUrl("get_live_categories", null);
            JSONArray categoriesArray = executeJsonArrayRequest(categoriesUrl);
            if (categoriesArray != null) {
                for (int i = 0; i < categoriesArray.length(); i++) {
                    JSONObject obj = categoriesArray.optJSONObject(i);
                    if (obj == null) {
                        continue;
                    }
                    // The id falls back from "category_id" to "id" to the position, and an
                    // explicit empty id becomes "cat_" plus the position. Example: the fifth
                    // object with "category_id": "" gives "cat_4", and one with neither key gives
                    // "4".
                    String categoryId = obj.optString("category_id", obj.optString("id", String.valueOf(i)));
                    if (TextUtils.isEmpty(categoryId)) {
                        categoryId = "cat_" + i;
                    }
                    String categoryName = obj.optString("category_name", obj.optString("name", "Live"));
                    // A repeated id keeps the first category and its name.
                    if (!categoryMap.containsKey(categoryId)) {
                        Category cat = new Category(categoryId, TextUtils.isEmpty(categoryName) ? "Live" : categoryName);
                        cat.sortOrder = i; // preserve Xtream order for adjacency
                        categoryMap.put(categoryId, cat);
                    }
                }
            }

            // Fetch all streams once and map by their category to avoid per-category timeouts
            String streamsUrl = buildXtreamApiUrl("get_live_streams", null);
            JSONArray streamsArray = executeJsonArrayRequest(streamsUrl);
            // A null or empty answer to the all-streams request switches to one request per
            // category, each stream then filed under the category it was requested for.
            if (streamsArray == null || streamsArray.length() == 0) {
                // Fallback: fetch per category if "all streams" endpoint is unsupported
                for (Category category : new ArrayList<>(categoryMap.values())) {
                    String perCategoryUrl = buildXtreamApiUrl("get_live_streams", "category_id=" + category.categoryId);
                    JSONArray perCategoryArray = executeJsonArrayRequest(perCategoryUrl);
                    appendXtreamChannels(perCategoryArray, category, categoryMap, allChannels, processedIds);
                }
            } else {
                // Streams whose "category_id" matches no known category are still added to
                // allChannels, so they count for favourites, but appear in no category.
                appendXtreamChannels(streamsArray, null, categoryMap, allChannels, processedIds);
            }

            // No channels at all means an empty result, even when categories were listed.
            if (allChannels.isEmpty()) {
                Log.w(TAG, "Xtream live fetch returned 0 channels");
                return new ArrayList<>();
            }

            for (Category category : categoryMap.values()) {
                category.channelCount = category.channels.size();
            }

            // Empty categories are dropped there, and two virtual rows are put first.
            return assembleChannelCategories(new ArrayList<>(categoryMap.values()), allChannels);
        } catch (Exception e) {
            Log.e(TAG, "Xtream live fetch error", e);
            return new ArrayList<>();
        }
    }

    /**
     * Converts each stream object into a Channel with a built playback URL. Radio-typed streams,
     * streams without an id and ids already processed are skipped, so a stream listed under two
     * categories in the per-category fallback lands only in the first. With fixedCategory set,
     * that category is used regardless of the stream's own "category_id".
     */
    private void appendXtreamChannels(JSONArray streamsArray,
                                      Category fixedCategory,
                                      Map<String, Category> categoryMap,
                                      List<Channel> allChannels,
                                      Set<String> processedIds) {
        if (streamsArray == null) {
            return;
        }

        for (int i = 0; i < streamsArray.length(); i++) {
            JSONObject streamObj = streamsArray.optJSONObject(i);
            if (streamObj == null) {
                continue;
            }

            String stype = streamObj.optString("stream_type", "");
            if ("radio".equalsIgnoreCase(stype)) {
                continue;
            }

            // A numeric id such as 1234 comes back from optString as "1234"; with no id key the
            // position in the array is used.
            String streamId = streamObj.optString("stream_id", streamObj.optString("id", String.valueOf(i)));
            if (TextUtils.isEmpty(streamId)) {
                continue;
            }
            if (processedIds != null && processedIds.contains(streamId)) {
                continue;
            }
            String categoryId = fixedCategory != null ? fixedCategory.categoryId : streamObj.optString("category_id");
            Category category = null;
            if (!TextUtils.isEmpty(categoryId)) {
                category = categoryMap.get(categoryId);
            }
            String title = streamObj.optString("name", "Channel " + streamId);
            // A missing extension defaults to "ts"; buildXtreamStreamUrl maps "hls" to "m3u8".
            String extension = streamObj.optString("container_extension", "ts");

            String streamUrl = buildXtreamStreamUrl(streamId, extension);
            
            Channel channel = new Channel(
                    streamId,
                    title,
                    streamUrl
            );

            // Without a matching category the stream's own category id and name are kept on the
            // channel.
            channel.categoryId = category != null ? category.categoryId : (categoryId != null ? categoryId : "");
            channel.categoryName = category != null ? category.categoryName : streamObj.optString("category_name", "");
            channel.groupTitle = streamObj.optString("category_name", channel.categoryName);
            channel.streamIcon = streamObj.optString("stream_icon", streamObj.optString("tv_archive_preview_path", ""));
            channel.tvgLogo = channel.streamIcon;
            channel.language = streamObj.optString("language", "");
            channel.isAdult = isAdultChannel(channel);

            if (category != null) {
                category.channels.add(channel);
            }
            allChannels.add(channel);
            if (processedIds != null) {
                processedIds.add(streamId);
            }
        }
    }

    /**
     * The result always starts with the favourites and recent rows, even at zero count, followed
     * by the non-empty base categories in their given order.
     */
    private List<Category> assembleChannelCategories(List<Category> baseCategories, List<Channel> allChannels) {
        for (Category category : baseCategories) {
            category.channelCount = category.channels != null ? category.channels.size() : 0;
        }

        markFavoriteChannelsFromPrefs(allChannels);

        List<Category> ordered = new ArrayList<>();

        // Virtual categories (always exist)
        int favoriteCount = computeFavoriteCount(allChannels);
        int recentCount = getRecentCountFromPrefs();
        Category favCat = new Category("favorites", context.getString(R.string.favorites), "virtual");
        favCat.channelCount = favoriteCount;
        ordered.add(favCat);
        Category recCat = new Category("recent", context.getString(R.string.label_last_watched), "virtual");
        recCat.channelCount = recentCount;
        ordered.add(recCat);

        // Add only real categories from Xtream
        for (Category category : baseCategories) {
            if (category.channels != null && !category.channels.isEmpty()) {
                ordered.add(category);
            }
        }

        return ordered;
    }

    /**
     * Sends one rate-limited GET and returns the JSON array in the body: a top-level array, or the
     * array under the first present key among "results", "data", "categories" and "channels".
     * Example: {"data":[...]} gives that array. A blank body, text that is neither array nor
     * object, an object without those keys, or a present key holding something other than an array
     * gives null; a non-2xx status throws IOException carrying the code.
     */
    private JSONArray executeJsonArrayRequest(String url) throws Exception {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        enforceApiRateLimit();
        Request request = new Request.Builder()
                .url(url)
                .build();
        // The headers added here include "Content-type", so the client's interceptor passes the
        // request through unchanged.
        request = addMagStbHeaders(request.newBuilder());

        try (Response response = httpClient.newCall(request).execute()) {
            if (response == null || !response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + (response != null ? response.code() : -1));
            }
            String body = response.body().string();
            if (TextUtils.isEmpty(body)) {
                return null;
            }

            String trimmed = body.trim();
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed);
            }
            if (!trimmed.startsWith("{")) {
                return null;
            }

            JSONObject obj = new JSONObject(trimmed);
            if (obj.has("results")) {
                return obj.optJSONArray("results");
            }
            if (obj.has("data")) {
                return obj.optJSONArray("data");
            }
            if (obj.has("categories")) {
                return obj.optJSONArray("categories");
            }
            if (obj.has("channels")) {
                return obj.optJSONArray("channels");
            }
            return null;
        }
    }

    private String buildXtreamApiUrl(String action, String extraParams) {
        if (!hasXtreamCredentials()) {
            return null;
        }
        String base = ensureTrailingSlash(xtreamHost);
        StringBuilder builder = new StringBuilder(
                String.format(Locale.US,
                        "%splayer_api.php?username=%s&password=%s&action=%s",
                        base,
                        Uri.encode(xtreamUsername),
                        Uri.encode(xtreamPassword),
                        action)
        );
        if (!TextUtils.isEmpty(extraParams)) {
            builder.append('&').append(extraParams);
        }
        return builder.toString();
    }

    private String buildXtreamStreamUrl(String streamId, String extension) {
        if (!hasXtreamCredentials() || TextUtils.isEmpty(streamId)) {
            return "";
        }
        String base = ensureTrailingSlash(xtreamHost);
        String safeExtension = TextUtils.isEmpty(extension) ? "ts" : extension;
        if ("hls".equalsIgnoreCase(safeExtension)) {
            safeExtension = "m3u8";
        }
        if (!safeExtension.startsWith(".")) {
            safeExtension = "." + safeExtension;
        }
        return String.format(Locale.US,
                "%slive/%s/%s/%s%s",
                base,
                Uri.encode(xtreamUsername),
                Uri.encode(xtreamPassword),
                streamId,
                safeExtension);
    }

    /**
     * Empty and null values are returned as they are.
     */
    private String ensureTrailingSlash(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        return value.endsWith("/") ? value : value + "/";
    }

    private List<Category> fetchAndParseM3u(String url) {
        String m3uContent = downloadM3uContent(url);
        if (!TextUtils.isEmpty(m3uContent)) {
            PlaylistCacheStorage.saveBlocking(context, m3uContent);
            // M3U content changed -> invalidate the cached M3U index and prewarm category counts
            MovieRepository.invalidateCachedM3UIndex();
            MovieRepository.prewarmCategoryCountsAsync(context);
            return parseM3uWithLiveTVParser(m3uContent);
        }
        return new ArrayList<>();
    }

    /**
     * Convert ParallelM3UParser.Channel list to Category list
     */
    private List<Category> convertParallelChannelsToCategories(List<ParallelM3UParser.Channel> parallelChannels) {
        // Groups the parser's channels by category name in first-seen order, using "General" for
        // an empty name and the name itself as the category id. Favourites and recent rows come
        // first, even at zero count, and each real category has at least one channel because it is
        // created on its first channel.
        Map<String, Category> categoryMap = new LinkedHashMap<>();
        List<Channel> allChannels = new ArrayList<>();

        for (ParallelM3UParser.Channel pChannel : parallelChannels) {
            // Convert ParallelM3UParser.Channel to ChannelManager.Channel
            Channel channel = new Channel(
                    pChannel.streamId,
                    pChannel.name,
                    pChannel.streamUrl
            );

            // An empty parser category becomes "General" on both the channel and the category key,
            // so the two stay in step.
            channel.categoryName = !TextUtils.isEmpty(pChannel.category) ? pChannel.category : "General";
            channel.categoryId = channel.categoryName;
            channel.groupTitle = pChannel.groupTitle;
            channel.tvgId = pChannel.tvgId;
            channel.tvgLogo = pChannel.tvgLogo;
            channel.streamIcon = pChannel.tvgLogo;
            channel.language = pChannel.language;
            channel.isAdult = pChannel.isAdult;

            // Find or create category
            Category category = categoryMap.get(channel.categoryName);
            if (category == null) {
                category = new Category(channel.categoryName, channel.categoryName);
                categoryMap.put(channel.categoryName, category);
            }

            category.channels.add(channel);
            allChannels.add(channel);
        }

        // Update category counts
        for (Category category : categoryMap.values()) {
            category.channelCount = category.channels.size();
        }

        // Mark favorites
        markFavoriteChannelsFromPrefs(allChannels);

        // Build ordered list
        List<Category> orderedCategories = new ArrayList<>();

        // Virtual categories first (no ALL category)
        int favoriteCount = computeFavoriteCount(allChannels);
        Category favCategory = new Category("favorites", context.getString(R.string.favorites), "virtual");
        favCategory.channelCount = favoriteCount;
        orderedCategories.add(favCategory);

        int recentCount = getRecentCountFromPrefs();
        Category recentCategory = new Category("recent", context.getString(R.string.label_last_watched), "virtual");
        recentCategory.channelCount = recentCount;
        orderedCategories.add(recentCategory);

        // LinkedHashMap keeps real categories in the order their first channel appeared in the
        // playlist.
        orderedCategories.addAll(categoryMap.values());

        Log.d(TAG, "Converted " + parallelChannels.size() + " channels to " + categoryMap.size() + " categories (+ 2 virtual, ALL removed)");

        return orderedCategories;
    }

    // Use LiveTVParser for channel-only parsing
    private List<Category> parseM3uWithLiveTVParser(String m3uContent) {
        // Converts LiveTVParser channels into categories keyed and named by the parser's category
        // text, with favourites and recent rows first. A failed or empty parse returns an empty
        // list, while an exception falls back to the legacy parser. A channel without a category
        // is filed under "General" but keeps its own empty categoryName and categoryId.
        try {
            Log.d(TAG, "Using LiveTVParser for channel parsing");

            // Debug: log the start of the M3U structure
            if (m3uContent != null && m3uContent.length() > 0) {
                String[] lines = m3uContent.split("\\n");
                Log.d(TAG, "M3U first 10 lines for diagnosis:");
                for (int i = 0; i < Math.min(10, lines.length); i++) {
                    Log.d(TAG, "Line " + i + ": " + lines[i]);
                }
            }

            LiveTVParser.ParseResult result = LiveTVParser.parseContent(m3uContent);

            Log.d(TAG, "LiveTVParser result - success: " + result.success + ", message: " + result.message);
            if (result.channels != null) {
                Log.d(TAG, "LiveTVParser returned " + result.channels.size() + " channels");
            } else {
                Log.w(TAG, "LiveTVParser returned null channels");
            }

            // success alone is not enough: a null or empty channel list also returns empty, which
            // parseJsonPlaylistData reads as an unusable cache.
            if (result.success && result.channels != null && !result.channels.isEmpty()) {
                List<Category> categories = new ArrayList<>();
                Map<String, Category> categoryMap = new LinkedHashMap<>();
                List<Channel> allChannels = new ArrayList<>();

                for (LiveTVParser.Channel liveChannel : result.channels) {
                    Channel channel = new Channel(
                            liveChannel.streamId,
                            liveChannel.name,
                            liveChannel.streamUrl
                    );

                    // Map fields
                    channel.categoryName = liveChannel.category;
                    channel.categoryId = liveChannel.category; // Use category as ID
                    channel.groupTitle = liveChannel.groupTitle;
                    channel.tvgId = liveChannel.tvgId;
                    channel.tvgLogo = liveChannel.tvgLogo;
                    channel.streamIcon = liveChannel.streamIcon;
                    channel.language = liveChannel.language;
                    channel.isAdult = liveChannel.isAdult;

                    // Create or update category
                    String categoryName = !TextUtils.isEmpty(channel.categoryName) ? channel.categoryName : "General";
                    // Lookup uses the "General" substitute, so all channels without a category
                    // share one row.
                    Category category = categoryMap.get(categoryName);
                    if (category == null) {
                        category = new Category(categoryName, categoryName);
                        categoryMap.put(categoryName, category);
                        categories.add(category);
                    }

                    category.channels.add(channel);
                    allChannels.add(channel);
                }

                // Update category counts
                for (Category category : categories) {
                    category.channelCount = category.channels.size();
                }

                // Mark favorites
                markFavoriteChannelsFromPrefs(allChannels);

                // Add virtual categories
                List<Category> orderedCategories = new ArrayList<>();

                // ALL category is created but not added to the list
                Category allCategory = new Category("all", context.getString(R.string.label_all), "virtual");

                // Add special categories
                int favoriteCount = computeFavoriteCount(allChannels);
                int recentCount = getRecentCountFromPrefs();

                Category favCat = new Category("favorites", context.getString(R.string.favorites), "virtual");
                favCat.channelCount = favoriteCount;
                orderedCategories.add(favCat);

                Category recCat = new Category("recent", context.getString(R.string.label_last_watched), "virtual");
                recCat.channelCount = recentCount;
                orderedCategories.add(recCat);

                // Add real categories
                orderedCategories.addAll(categories);

                Log.d(TAG, "LiveTVParser successfully parsed " + allChannels.size() + " channels in " + categories.size() + " categories");
                return orderedCategories;
            } else {
                // An empty list here triggers the refetch in parseJsonPlaylistData and the next
                // parser in parseM3uPlaylistData.
                Log.w(TAG, "LiveTVParser: No live TV channels found - M3U contains only VOD/Movie content");
                return new ArrayList<>();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error using LiveTVParser: " + e.getMessage());
            // Fallback to original parser (the legacy one; parseM3uPlaylistData would call back here)
            return parseM3uPlaylistDataLegacy(m3uContent);
        }
    }

    // Simple helper methods for M3U parsing
    private String extractChannelName(String extinf) {
        // The title is whatever follows the first comma outside quotes, so "A, B" yields "A, B".
        // Without such a comma the result is "Unknown Channel".
        String title = ParallelM3UParser.extractChannelName(extinf);
        return cleanChannelTitle(title.isEmpty() ? "Unknown Channel" : title);
    }

    /**
     * Strips attribute residue from a title: key=value pairs after whitespace, leftover attribute
     * names, quotes, spaces and commas at either end, and repeated spaces. Example: 'News HD
     * tvg-id="n1"' loses ' tvg-id="n1"' and becomes "News HD".
     */
    private String cleanChannelTitle(String s) {
        if (TextUtils.isEmpty(s)) return "";
        String out = s;
        // A pair must be preceded by whitespace, so a title such as "Ch=5" with nothing before the
        // key is kept whole.
        out = out.replaceAll("(?i)\\s+[a-z0-9_-]+=(\"[^\"]*\"|'[^']*'|[^\\s,]+)", "");
        out = out.replaceAll("(?i)tvg-(logo|id|name)|group-title|logo=", "");
        out = out.replaceAll("^[\"' ,]+|[\"' ,]+$", "");
        out = out.replaceAll("\\s{2,}", " ").trim();
        // Falls back to the trimmed original when every character was removed, so a non-empty
        // title is never emptied.
        return out.isEmpty() ? s.trim() : out;
    }

    /**
     * Reads the group-title value, double-quoted form first and single-quoted second, removes
     * symbol and unassigned characters (\p{So}, \p{Cn}) and collapses whitespace. The key must be
     * lowercase as written. Example: group-title="Sports  HD" gives "Sports HD". A missing, empty
     * or all-symbol value gives "Genel".
     */
    private String extractCategoryName(String extinf) {
        // Extract group-title from M3U metadata
        if (extinf.contains("group-title=\"")) {
            // 13 is the length of the key with its opening quote, so start is the first character
            // of the value.
            int start = extinf.indexOf("group-title=\"") + 13;
            int end = extinf.indexOf("\"", start);
            if (end > start) {
                String categoryName = extinf.substring(start, end);

                // Clean up malformed category names (remove emojis and extra characters)
                categoryName = categoryName.trim();

                // Remove common emojis and special Unicode characters that appear in malformed data
                categoryName = categoryName.replaceAll("[\\p{So}\\p{Cn}]", "").trim();

                // Clean up excessive spaces and malformed text
                categoryName = categoryName.replaceAll("\\s+", " ");

                if (!categoryName.isEmpty()) {
                    return categoryName;
                }
            }
        }

        // Alternative patterns for group-title (some playlists use different formats)
        if (extinf.contains("group-title='")) {
            int start = extinf.indexOf("group-title='") + 13;
            int end = extinf.indexOf("'", start);
            if (end > start) {
                String categoryName = extinf.substring(start, end);
                categoryName = categoryName.trim().replaceAll("[\\p{So}\\p{Cn}]", "").trim();
                categoryName = categoryName.replaceAll("\\s+", " ");
                if (!categoryName.isEmpty()) {
                    return categoryName;
                }
            }
        }

        return "Genel"; // Default category name
    }

    private String extractAttribute(String extinf, String attribute) {
        if (TextUtils.isEmpty(extinf) || TextUtils.isEmpty(attribute)) {
            return "";
        }

        // Attribute names match in any case. Positions come from the lowercased copy, and the
        // value is cut from the original so its case is kept. Lowering one char at a time keeps
        // the copy's positions in step with the original.
        String lowerExtinf = LiveTVParser.lowerSameLength(extinf);
        String lowerAttr = LiveTVParser.lowerSameLength(attribute);

        // Try double quotes format: attr="value"
        String searchPattern = lowerAttr + "=\"";
        String result = findAttributeValue(lowerExtinf, extinf, searchPattern);
        if (!TextUtils.isEmpty(result)) {
            return result;
        }

        // Try single quotes format: attr='value'
        searchPattern = lowerAttr + "='";
        result = findAttributeValue(lowerExtinf, extinf, searchPattern);
        if (!TextUtils.isEmpty(result)) {
            return result;
        }

        // Try without quotes: attr=value (followed by space or end)
        searchPattern = lowerAttr + "=";
        // Unquoted form: the value runs to the next space or the line end, with every comma
        // removed. Example: 'tvg-id=abc, News' gives "abc". A quote right after "=" means the
        // quoted forms above already failed, as for an empty quoted value, so "" is returned.
        if (lowerExtinf.contains(searchPattern)) {
            int start = lowerExtinf.indexOf(searchPattern) + searchPattern.length();
            if (start > 0 && start < extinf.length()) {
                char first = extinf.charAt(start);
                if (first == '"' || first == '\'') {
                    return "";
                }
                int end = extinf.indexOf(" ", start);
                if (end == -1) {
                    end = extinf.length();
                }
                String value = extinf.substring(start, end);
                // Remove trailing commas or other separators
                value = value.replaceAll(",", "").trim();
                return value;
            }
        }

        return "";
    }

    /**
     * Only the first occurrence is examined, and the closing quote is searched from the value
     * start in the original text, whose positions match the lowercased copy. A value with no
     * closing quote, or an empty one, gives "" and sends extractAttribute to its next form.
     */
    private String findAttributeValue(String lowerExtinf, String originalExtinf, String searchPattern) {
        if (lowerExtinf.contains(searchPattern)) {
            int start = lowerExtinf.indexOf(searchPattern) + searchPattern.length();
            int end = originalExtinf.indexOf(searchPattern.endsWith("\"") ? "\"" : "'", start);
            if (end > start) {
                return originalExtinf.substring(start, end).trim();
            }
        }
        return "";
    }

    private String deriveStreamId(String extinf, String streamUrl, int fallbackIndex) {
        // Try various attributes for stream ID
        String id = extractAttribute(extinf, "channel-id");
        if (!TextUtils.isEmpty(id)) return id;

        id = extractAttribute(extinf, "tvg-id");
        if (!TextUtils.isEmpty(id)) return id;

        // The attribute search matches by substring, so "id" also finds the value inside "tvg-id="
        // or "channel-id=" when those are present; those values were already empty by this point.
        id = extractAttribute(extinf, "id");
        if (!TextUtils.isEmpty(id)) return id;

        // Try to extract from URL
        if (!TextUtils.isEmpty(streamUrl)) {
            try {
                // lastIndexOf returns -1 for a URL without "/", and adding one starts at 0, so the
                // whole string is used.
                String path = streamUrl.substring(streamUrl.lastIndexOf('/') + 1);
                if (path.contains(".")) {
                    path = path.substring(0, path.indexOf('.'));
                }
                if (!TextUtils.isEmpty(path)) return path;
            } catch (Exception ignored) {}
        }

        return String.valueOf(fallbackIndex + 1);
    }

    /**
     * Substring test on the name lowercased in the default locale, so any name containing "xxx",
     * "adult" or "erotik" counts.
     */
    private boolean isAdultChannel(Channel channel) {
        if (channel == null || TextUtils.isEmpty(channel.name)) return false;
        String nameLower = channel.name.toLowerCase(Locale.getDefault());
        return nameLower.contains("adult") || nameLower.contains("xxx") || nameLower.contains("erotik");
    }

    private boolean isVodOrSeriesStream(String extinf, String url) {
        // Excluded when the URL contains /movie, /series or /vod anywhere (which also covers
        // /movies/), or when the EXTINF line has type=movie, type=vod or type=series, or when the
        // URL ends in a listed video extension.
        String lowerUrl = url.toLowerCase(Locale.getDefault());

        // Exclude VOD/movie paths coming from Xtream-style URLs or labels
        if (lowerUrl.contains("/movie") || lowerUrl.contains("/series") || lowerUrl.contains("/vod")) {
            return true;
        }

        String lowerExtinf = extinf.toLowerCase(Locale.getDefault());
        if (lowerExtinf.contains("type=movie") || lowerExtinf.contains("type=vod")) {
            return true;
        }
        if (lowerExtinf.contains("type=series")) {
            return true;
        }

        // Common file extension hints for VOD streams
        String[] vodExt = {".mp4", ".mkv", ".avi", ".mov", ".m4v", ".flv", ".wmv", ".mpg", ".mpeg"};
        // endsWith means a URL with a query string, such as ".../a.mp4?t=1", is not caught by this
        // check.
        for (String e : vodExt) {
            if (lowerUrl.endsWith(e)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compute how many channels are marked as favorites.
     * Counts channel.isFavorite flags; if none are set, falls back to the number of
     * favorites stored in SharedPreferences.
     */
    private int computeFavoriteCount(List<Channel> allChannels) {
        // Example: three flagged channels give 3; none flagged but a stored array of 5 keys gives
        // 5, whether or not those channels are in this playlist. It reads the same per-account key
        // as markFavoriteChannelsFromPrefs, through favoritesPrefKey.
        int cnt = 0;
        if (allChannels != null) {
            for (Channel c : allChannels) {
                if (c != null && c.isFavorite) cnt++;
            }
        }
        Log.d(TAG, "computeFavoriteCount: Found " + cnt + " channels with isFavorite=true");

        // If no channels marked as favorite, read the count from SharedPreferences
        if (cnt == 0) {
            try {
                // Read directly from "tvix_data" preferences
                SharedPreferences tvixPrefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
                String raw = tvixPrefs.getString(favoritesPrefKey(tvixPrefs), null);
                Log.d(TAG, "computeFavoriteCount: SharedPrefs favorite_channels raw: " + raw);

                if (!TextUtils.isEmpty(raw)) {
                    JSONArray arr = new JSONArray(raw);
                    int length = arr.length();
                    Log.d(TAG, "computeFavoriteCount: JSON array length: " + length);
                    return length;
                }
            } catch (Exception e) {
                Log.e(TAG, "computeFavoriteCount: Error parsing favorites JSON: " + e.getMessage());
            }
        }

        Log.d(TAG, "computeFavoriteCount: Final count: " + cnt);
        return cnt;
    }

    /**
     * Get recent channels count from preferences
     */
    private int getRecentCountFromPrefs() {
        // Counts the entries of the "recent_channels" JSON array; a missing, empty or malformed
        // value gives 0. The count is not checked against the loaded channels.
        try {
            // Read directly from "tvix_data" preferences
            SharedPreferences tvixPrefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
            String raw = tvixPrefs.getString("recent_channels", null);
            Log.d(TAG, "getRecentCountFromPrefs: SharedPrefs recent_channels raw: " + raw);

            if (TextUtils.isEmpty(raw)) return 0;
            JSONArray arr = new JSONArray(raw);
            int length = arr.length();
            Log.d(TAG, "getRecentCountFromPrefs: JSON array length: " + length);
            return length;
        } catch (Exception e) {
            Log.e(TAG, "getRecentCountFromPrefs: Error parsing recent JSON: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Mark favorite channels by loading from SharedPreferences (JSON array)
     * This ensures channels show the correct favorite status after M3U reload
     */
    private void markFavoriteChannelsFromPrefs(List<Channel> allChannels) {
        // For each stored key, flags the first channel whose buildChannelKeyForChannel key equals
        // it, so a second channel with the same key stays unflagged. Flags are only ever set,
        // never cleared, and a missing or malformed array leaves every channel as it was. The work
        // is stored keys times channels comparisons.
        if (allChannels == null || allChannels.isEmpty()) return;
        try {
            // Read directly from "tvix_data" preferences
            SharedPreferences tvixPrefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
            String raw = tvixPrefs.getString(favoritesPrefKey(tvixPrefs), null);
            Log.d(TAG, "markFavoriteChannelsFromPrefs: Loading favorites from prefs: " + raw);

            if (TextUtils.isEmpty(raw)) {
                Log.d(TAG, "markFavoriteChannelsFromPrefs: No favorites found in prefs");
                return;
            }

            JSONArray favoriteKeys = new JSONArray(raw);
            int markedCount = 0;

            for (int i = 0; i < favoriteKeys.length(); i++) {
                String favoriteKey = favoriteKeys.optString(i);
                if (TextUtils.isEmpty(favoriteKey)) continue;

                // Mark channels with matching key
                for (Channel channel : allChannels) {
                    if (channel == null) continue;

                    String channelKey = buildChannelKeyForChannel(channel);
                    if (favoriteKey.equals(channelKey)) {
                        channel.isFavorite = true;
                        markedCount++;
                        Log.d(TAG, "markFavoriteChannelsFromPrefs: Marked channel as favorite: " + channel.name);
                        break;
                    }
                }
            }

            Log.d(TAG, "markFavoriteChannelsFromPrefs: Marked " + markedCount + " channels as favorite out of " + favoriteKeys.length() + " stored favorites");
        } catch (Exception e) {
            Log.e(TAG, "markFavoriteChannelsFromPrefs: Error loading favorites: " + e.getMessage());
        }
    }

    /**
     * Build channel key used for stored favorites (id:, url: or name: prefix)
     */
    public static String buildChannelKeyForChannel(Channel channel) {
        if (channel == null) return null;
        // The prefix shows which field was used: "id:123" when streamId is set (or the URL's last
        // segment is numeric), else "url:" plus the URL without its query, else "name:" plus the
        // lower-cased name. The live screen stores its favourites as these strings.
        if (!TextUtils.isEmpty(channel.streamId)) return "id:" + channel.streamId.trim();
        if (!TextUtils.isEmpty(channel.streamUrl)) {
            try {
                android.net.Uri u = android.net.Uri.parse(channel.streamUrl);
                String last = u.getLastPathSegment();
                if (last != null) {
                    int dot = last.indexOf('.');
                    String base = dot > 0 ? last.substring(0, dot) : last;
                    if (base.matches("\\d+")) return "id:" + base;
                }
                return "url:" + u.getScheme() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "") + u.getPath();
            } catch (Exception e) { return "url:" + channel.streamUrl; }
        }
        if (!TextUtils.isEmpty(channel.name)) return "name:" + channel.name.trim().toLowerCase(Locale.getDefault());
        return null;
    }

    /**
     * The favourites key the live screen writes: per Xtream host and user, else per playlist
     * signature, else plain "favorite_channels".
     */
    public static String favoritesPrefKey(SharedPreferences sp) {
        String host = sp.getString(PREF_XTREAM_HOST, null);
        String user = sp.getString(PREF_XTREAM_USERNAME, null);
        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(user)) return "favorite_channels:xtream:" + host + ":" + user;
        String sig = sp.getString("playlist_signature", null);
        return TextUtils.isEmpty(sig) ? "favorite_channels" : "favorite_channels:pl:" + sig;
    }

    /**
     * Find a category by its name
     */
    private Category findCategoryByName(List<Category> categories, String categoryName) {
        // Exact, case-sensitive match, so "Sports" and "sports" become two categories; the search
        // is linear for each channel.
        for (Category category : categories) {
            if (category.categoryName.equals(categoryName)) {
                return category;
            }
        }
        return null;
    }

    private String downloadM3uContent(String url) {
        // Retry mechanism with progressive backoff
        return downloadM3uContentWithRetry(url, 3);
    }

    private String downloadM3uContentWithRetry(String url, int maxRetries) {
        if (TextUtils.isEmpty(url)) return null;

        Exception lastException = null;

        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                Log.d(TAG, "Downloading M3U attempt " + attempt + "/" + maxRetries + ": " + url);

                Request request = new Request.Builder()
                        .url(url)
                        .header("User-Agent", "ObnoLia/1.0")
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String body = response.body().string();
                        Log.d(TAG, "Downloaded M3U length: " + body.length() + " on attempt " + attempt);
                        return body;
                    } else {
                        Log.w(TAG, "downloadM3uContent failed attempt " + attempt + ": " + response.code());

                        // If it's a client error (4xx), don't retry
                        if (response.code() >= 400 && response.code() < 500) {
                            Log.w(TAG, "Client error " + response.code() + ", not retrying");
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                lastException = e;
                Log.e(TAG, "M3U download error attempt " + attempt + ": " + e.getMessage());

                if (attempt < maxRetries) {
                    long delay = attempt * 1000; // Progressive delay: 1s, 2s, ...
                    try {
                        Log.d(TAG, "Waiting " + delay + "ms before retry...");
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        Log.e(TAG, "All M3U download attempts failed");
        if (lastException != null) {
            Log.e(TAG, "Last exception: " + lastException.getMessage());
        }
        return null;
    }

    /**
     * Queues the download and parse on executorService; called from a job already on it, the work
     * starts only after that job returns. A non-empty download is saved as the cached M3U text and
     * the movie index is invalidated before parsing, so the cache is updated even when no channels
     * are found. Results go through deliverCategories, and failures reach onError on the main
     * looper.
     */
    private void fetchAndParseM3uStreaming(String url, ChannelCallback callback) {
        if (TextUtils.isEmpty(url)) {
            deliverError(callback, "Empty M3U URL");
            return;
        }

        Log.d(TAG, "Starting streaming M3U parse: " + url);

        executorService.execute(() -> {
            try {
                // First fetch the M3U content
                Log.d(TAG, "Fetching M3U content from URL: " + url);
                String m3uContent = fetchM3uContentWithHttp(url);

                if (TextUtils.isEmpty(m3uContent)) {
                    deliverError(callback, "Failed to fetch M3U content");
                    return;
                }

                Log.d(TAG, "Successfully fetched M3U content, size: " + m3uContent.length() + " characters");

                // Cache the M3U content for future use
                PlaylistCacheStorage.saveBlocking(context, m3uContent);
                // New M3U content persisted -> invalidate & prewarm indexes in background
                MovieRepository.invalidateCachedM3UIndex();
                MovieRepository.prewarmCategoryCountsAsync(context);
                Log.d(TAG, "Cached M3U content for future use");

                // Parse the fetched content
                List<Category> categories = parseM3uPlaylistData(m3uContent);

                if (categories.isEmpty()) {
                    deliverError(callback, "No channels found in M3U content");
                    return;
                }

                Log.d(TAG, "Successfully parsed " + categories.size() + " categories from M3U content");
                deliverCategories(callback, categories);

            } catch (Exception e) {
                Log.e(TAG, "Error in fetchAndParseM3uStreaming: " + e.getMessage(), e);
                deliverError(callback, "Error fetching M3U: " + e.getMessage());
            }
        });
    }

    /**
     * Uses the client from NetworkModule rather than httpClient, and reads the body line by line
     * in the platform default charset, which is UTF-8 on Android. Each kept line ends in "\n", so
     * CRLF endings become "\n". At most 50,000 lines are kept, which can cut an entry in half. Any
     * HTTP failure or exception returns null.
     */
    private String fetchM3uContentWithHttp(String url) {
        OkHttpClient client = NetworkModule.getClient(context);
        Request request = new Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", "TVIX Player/1.0")
                .build();

        try (Response resp = client.newCall(request).execute()) {
            if (resp == null || !resp.isSuccessful() || resp.body() == null) {
                Log.e(TAG, "HTTP request failed with code: " + (resp != null ? resp.code() : -1));
                return null;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(resp.body().byteStream()));
            StringBuilder content = new StringBuilder();
            String line;
            int lineCount = 0;
            final int MAX_LINES = 50000; // Safeguard: max 50k lines

            // readLine runs before the count test, so reading stops after fetching, and dropping,
            // the line that follows the 50,000th.
            while ((line = reader.readLine()) != null && lineCount < MAX_LINES) {
                content.append(line).append("\n");
                lineCount++;

                // Log progress for large files
                if (lineCount % 1000 == 0) {
                    Log.d(TAG, "Downloaded " + lineCount + " lines so far...");
                }
            }
            
            if (lineCount >= MAX_LINES) {
                Log.w(TAG, "Truncated M3U content at " + MAX_LINES + " lines to prevent memory issues");
            }

            Log.d(TAG, "Downloaded M3U content: " + lineCount + " lines, " + content.length() + " characters");
            return content.toString();

        } catch (Exception e) {
            Log.e(TAG, "Error fetching M3U content: " + e.getMessage(), e);
            return null;
        }
    }

    private List<Category> convertStreamingChannelsToCategories(List<OptimizedChannel> channels) {
        Map<String, Category> categoryMap = new LinkedHashMap<>();
        List<Channel> allChannels = new ArrayList<>();

        // Group channels by category
        for (OptimizedChannel src : channels) {
            Channel channel = new Channel(
                    !TextUtils.isEmpty(src.tvgId) ? src.tvgId : (src.name != null ? src.name : String.valueOf(allChannels.size() + 1)),
                    src.name != null ? src.name : "Channel",
                    src.url != null ? src.url : ""
            );
            channel.groupTitle = !TextUtils.isEmpty(src.category) ? src.category : "Genel";
            channel.categoryName = channel.groupTitle; // for Xtream-compatible grouping
            channel.categoryId = channel.groupTitle;
            channel.tvgLogo = src.logo;
            channel.tvgId = src.tvgId;

            String categoryName = channel.categoryName;
            Category category = categoryMap.get(categoryName);
            if (category == null) {
                category = new Category(categoryName, categoryName);
                categoryMap.put(categoryName, category);
            }
            category.channels.add(channel);
            allChannels.add(channel);
        }

        // Virtual categories on top
        markFavoriteChannelsFromPrefs(allChannels);
        List<Category> categories = new ArrayList<>();

        // ALL category with every channel
        Category allCategory = new Category("all", context.getString(R.string.label_all), "virtual");
        allCategory.channels.addAll(allChannels);
        allCategory.channelCount = allChannels.size();
        categories.add(allCategory);

        int favoriteCount = computeFavoriteCount(allChannels);
        int recentCount = getRecentCountFromPrefs();
        Category favCat = new Category("favorites", context.getString(R.string.favorites), "virtual");
        favCat.channelCount = favoriteCount;
        categories.add(favCat);
        Category recCat = new Category("recent", context.getString(R.string.label_last_watched), "virtual");
        recCat.channelCount = recentCount;
        categories.add(recCat);

        // Then group-based categories
        for (Category cat : categoryMap.values()) {
            cat.channelCount = cat.channels.size();
            categories.add(cat);
        }

        Log.d(TAG, "Converted streaming channels to " + (categories.size() - 2) + " real categories, total channels: " + allChannels.size());
        return categories;
    }

    /**
     * Asks the server for up to ten programmes for each of the first 20 ids in one request, then
     * updates the loaded channels' now and next fields and reports the map. A null callback or
     * empty id list returns silently, and missing credentials call onError at once on the caller's
     * thread. Request failures reach onError on the main looper, while an unparsable body arrives
     * as an empty map.
     */
    public void fetchBatchEpg(List<String> streamIds, BatchEpgCallback callback) {
        if (callback == null || streamIds == null || streamIds.isEmpty()) return;

        if (!hasXtreamCredentials()) {
            callback.onError("EPG credentials missing");
            return;
        }

        epgExecutor.execute(() -> {
            enforceEpgRateLimit();
            try {
                // Construct batch URL with comma-separated stream IDs
                StringBuilder streamIdsList = new StringBuilder();
                // Example: 25 ids send only the first 20, comma-separated in the order given; the
                // remaining five get no entries.
                for (int i = 0; i < Math.min(streamIds.size(), 20); i++) { // Limit to 20 channels per batch
                    if (i > 0) streamIdsList.append(",");
                    streamIdsList.append(streamIds.get(i));
                }

                String url = String.format(Locale.US,
                        "%s/player_api.php?username=%s&password=%s&action=get_short_epg&stream_id=%s&limit=10",
                        xtreamHost, Uri.encode(xtreamUsername), Uri.encode(xtreamPassword), streamIdsList.toString());

                Log.d(TAG, "Batch EPG request for " + streamIds.size() + " channels with MAG STB headers");

                Request.Builder requestBuilder = new Request.Builder().url(url);
                Request request = addMagStbHeaders(requestBuilder);

                try (Response response = httpClient.newCall(request).execute()) {
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException("Batch EPG failed: " + response.code());
                    }

                    String body = response.body().string();
                    // The first id is passed so a response holding one plain array can be
                    // attributed to it.
                    Map<String, List<EpgEntry>> batchEpgData = parseBatchEpgResponse(body, streamIds.get(0));
                    // The result is posted to the main looper, where the loaded channels also get
                    // their now/next preview fields.
                    mainHandler.post(() -> {
                        updateChannelsWithBatchEpg(batchEpgData);
                        callback.onBatchEpgLoaded(batchEpgData);
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Batch EPG error: " + e.getMessage(), e);
                mainHandler.post(() -> callback.onError("Batch EPG failed: " + e.getMessage()));
            }
        });
    }

    /**
     * Fetches up to four programmes for one stream. A missing id or credential calls onError at
     * once on the caller's thread; other outcomes are posted to the main looper. An empty or
     * non-JSON body counts as no guide and yields an empty list, not an error.
     */
    public void fetchShortEpg(String streamId, EpgCallback callback) {
        if (callback == null) return;
        if (TextUtils.isEmpty(streamId) || TextUtils.isEmpty(xtreamHost) || TextUtils.isEmpty(xtreamUsername) || TextUtils.isEmpty(xtreamPassword)) {
            callback.onError(context.getString(R.string.epg_credentials_missing));
            return;
        }

        epgExecutor.execute(() -> {
            enforceEpgRateLimit();
            try {
                String url = String.format(Locale.US,
                        "%s/player_api.php?username=%s&password=%s&action=get_short_epg&stream_id=%s&limit=4",
                        xtreamHost, Uri.encode(xtreamUsername), Uri.encode(xtreamPassword), streamId);
                Request.Builder requestBuilder = new Request.Builder().url(url);
                Request request = addMagStbHeaders(requestBuilder);

                try (Response response = httpClient.newCall(request).execute()) {
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException("EPG request failed: " + (response != null ? response.code() : -1));
                    }

                    String body = response.body().string();
                    if (TextUtils.isEmpty(body) || body.trim().length() == 0) {
                        // Empty EPG response - some channels don't have EPG data
                        mainHandler.post(() -> callback.onEpgLoaded(new ArrayList<>()));
                        return;
                    }

                    JSONObject json;
                    try {
                        json = new JSONObject(body);
                    } catch (JSONException e) {
                        // JSON parse error - likely not a valid JSON response
                        Log.w(TAG, "JSON parse error for EPG: " + e.getMessage() + ", body: " + body);
                        mainHandler.post(() -> callback.onEpgLoaded(new ArrayList<>()));
                        return;
                    }

                    // "epg_listings" is preferred over "epg"; an object with neither, or with a
                    // value that is not an array, gives an empty list.
                    JSONArray epgArray = null;
                    if (json.has("epg_listings")) {
                        epgArray = json.optJSONArray("epg_listings");
                    } else if (json.has("epg")) {
                        epgArray = json.optJSONArray("epg");
                    }

                    List<EpgEntry> result = new ArrayList<>();
                    if (epgArray != null) {
                        for (int i = 0; i < epgArray.length(); i++) {
                            JSONObject item = epgArray.optJSONObject(i);
                            if (item == null) continue;
                            String title = item.optString("title", "");
                            String desc = item.optString("description", "");
                            // Start prefers "start_timestamp" over "start" and end prefers
                            // "stop_timestamp" over "end"; numeric strings are read as numbers,
                            // and anything else gives 0.
                            long start = item.optLong("start_timestamp", item.optLong("start", 0));
                            long end = item.optLong("stop_timestamp", item.optLong("end", 0));
                            result.add(new EpgEntry(title, desc, start, end));
                        }
                    }

                    mainHandler.post(() -> callback.onEpgLoaded(result));
                }
            } catch (Exception e) {
                Log.e(TAG, "EPG fetch error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * JSON lists go through parseJsonPlaylistData and deliverCategories, so the callback runs
     * later on the main looper with the processed list. Other text is parsed on the caller's
     * thread and stored in the categories field as parsed, without radio pruning, ordering,
     * sanitizing or server steps, and currentChannels is left unchanged.
     */
    public void parsePlaylistDataForCategories(String playlistData, CategoryCallback callback) {
        try {
            if (playlistData != null && playlistData.trim().startsWith("{")) {
                // The JSON playlist list is resolved to its M3U as parsePlaylistData does.
                parseJsonPlaylistData(playlistData, new ChannelCallback() {
                    @Override
                    public void onCategoriesLoaded(List<Category> loaded) { callback.onCategoriesLoaded(loaded); }
                    @Override
                    public void onChannelsLoaded(List<Channel> channels) { }
                    @Override
                    public void onChannelSelected(Channel channel) { }
                    @Override
                    public void onPlaybackStarted() { }
                    @Override
                    public void onPlaybackError(String error) { }
                    @Override
                    public void onError(String error) { callback.onError(error); }
                });
                return;
            }
            // Assigns the field, not a local variable, so getCategories returns this list
            // afterwards.
            categories = parseM3uPlaylistData(playlistData);
            callback.onCategoriesLoaded(categories);
        } catch (Exception e) {
            Log.e(TAG, "parsePlaylistDataForCategories error: " + e.getMessage());
            callback.onError(context.getString(R.string.error_parsing_with_reason, e.getMessage()));
        }
    }

    /**
     * Finds a MAC address from "device_mac", "last_mac" or "last_mac_address", in that order, or
     * else from DeviceManager, saving an address found there as "device_mac" so later calls skip
     * that lookup. Any error from DeviceManager is ignored, and without an address the URL is
     * returned as given.
     */
    private String applyMacPlaceholders(String url) {
        if (TextUtils.isEmpty(url)) return url;

        String macAddress = null;
        if (prefs != null) {
            macAddress = prefs.getString("device_mac", null);
            if (TextUtils.isEmpty(macAddress)) {
                macAddress = prefs.getString("last_mac", null);
            }
            if (TextUtils.isEmpty(macAddress)) {
                macAddress = prefs.getString("last_mac_address", null);
            }
        }
        if (TextUtils.isEmpty(macAddress)) {
            try {
                DeviceManager dm = new DeviceManager(context);
                macAddress = dm.getDeviceMacAddress();
                if (!TextUtils.isEmpty(macAddress) && prefs != null) {
                    prefs.edit().putString("device_mac", macAddress).apply();
                }
            } catch (Throwable ignored) { }
        }

        return replaceMacPlaceholders(url, macAddress);
    }

    /**
     * Normalises the address by removing ":", "-" and spaces and upper-casing it; under 12
     * characters the URL is returned unchanged. Example: "aa:bb:cc:dd:ee:ff" gives plain
     * "AABBCCDDEEFF", colon "AA:BB:CC:DD:EE:FF", hyphen "AA-BB-CC-DD-EE-FF" and lower
     * "aabbccddeeff". Tokens match in any case, so "{MacAddress}" is replaced like "{macaddress}".
     */
    private String replaceMacPlaceholders(String url, String rawMac) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(rawMac)) {
            return url;
        }

        String macTrimmed = rawMac.trim();
        if (TextUtils.isEmpty(macTrimmed)) {
            return url;
        }

        String macPlain = macTrimmed.replace(":", "")
                .replace("-", "")
                .replace(" ", "")
                .toUpperCase(Locale.getDefault());
        if (macPlain.length() < 12) {
            return url;
        }

        // An address longer than 12 characters is returned unseparated by formatMacWithSeparator,
        // so the colon and hyphen tokens then receive the plain form.
        String macColon = formatMacWithSeparator(macPlain, ':');
        String macHyphen = formatMacWithSeparator(macPlain, '-');
        String macLowerPlain = macPlain.toLowerCase(Locale.getDefault());

        String updated = url;
        updated = replaceIgnoreCase(updated, "%MAC_COLON%", macColon);
        updated = replaceIgnoreCase(updated, "{MAC_COLON}", macColon);
        updated = replaceIgnoreCase(updated, "%MACCOLON%", macColon);
        updated = replaceIgnoreCase(updated, "{MACCOLON}", macColon);

        updated = replaceIgnoreCase(updated, "%MAC_HYPHEN%", macHyphen);
        updated = replaceIgnoreCase(updated, "{MAC_HYPHEN}", macHyphen);
        updated = replaceIgnoreCase(updated, "%MACHYPHEN%", macHyphen);
        updated = replaceIgnoreCase(updated, "{MACHYPHEN}", macHyphen);

        updated = replaceIgnoreCase(updated, "%MAC_PLAIN%", macPlain);
        updated = replaceIgnoreCase(updated, "{MAC_PLAIN}", macPlain);
        updated = replaceIgnoreCase(updated, "%MACPLAIN%", macPlain);
        updated = replaceIgnoreCase(updated, "{MACPLAIN}", macPlain);

        updated = replaceIgnoreCase(updated, "%MAC_LOWER%", macLowerPlain);
        updated = replaceIgnoreCase(updated, "{MAC_LOWER}", macLowerPlain);
        updated = replaceIgnoreCase(updated, "%MACLOWER%", macLowerPlain);
        updated = replaceIgnoreCase(updated, "{MACLOWER}", macLowerPlain);

        updated = replaceIgnoreCase(updated, "%MAC%", macPlain);
        updated = replaceIgnoreCase(updated, "{MAC}", macPlain);
        updated = replaceIgnoreCase(updated, "{mac}", macPlain);

        updated = replaceIgnoreCase(updated, "%DEVICE_ID%", macPlain);
        updated = replaceIgnoreCase(updated, "{DEVICE_ID}", macPlain);
        updated = replaceIgnoreCase(updated, "{device_id}", macPlain);
        updated = replaceIgnoreCase(updated, "{deviceid}", macPlain);

        updated = replaceIgnoreCase(updated, "{macaddress}", macColon);
        updated = replaceIgnoreCase(updated, "{mac_address}", macColon);

        return updated;
    }

    /**
     * Inserts the separator after every pair except the last: "AABBCCDDEEFF" with ':' gives
     * "AA:BB:CC:DD:EE:FF". Any length other than 12 is returned unchanged.
     */
    private String formatMacWithSeparator(String macPlain, char separator) {
        if (TextUtils.isEmpty(macPlain) || macPlain.length() != 12) {
            return macPlain;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < macPlain.length(); i += 2) {
            builder.append(macPlain, i, i + 2);
            if (i + 2 < macPlain.length()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    /**
     * The token is quoted, so "%", "{" and "}" match literally, and the replacement is quoted so
     * any "$" or "\" in it is inserted as text rather than read as a group reference.
     */
    private String replaceIgnoreCase(String source, String token, String replacement) {
        if (TextUtils.isEmpty(source) || TextUtils.isEmpty(token)) {
            return source;
        }
        Pattern pattern = Pattern.compile(Pattern.quote(token), Pattern.CASE_INSENSITIVE);
        return pattern.matcher(source).replaceAll(Matcher.quoteReplacement(replacement));
    }

    /**
     * Final step of each load through loadChannelsFromPlaylist. Off the main thread it falls back
     * to the server on an empty list, removes radio channels, reorders real categories to the
     * server's order, swaps in the server's list when that has more real categories, applies the
     * user's saved order and sanitizes. It then picks the first playable category and posts
     * onCategoriesLoaded, onChannelsLoaded and onChannelSelected in one main-looper runnable.
     */
    private void deliverCategories(ChannelCallback callback, List<Category> categories) {
        // Checked first because the Xtream recovery and reordering below do network I/O and run
        // only off the main thread. Credentials are then re-read from prefs on every delivery, so
        // credentials saved after this singleton was built are seen here and by every later
        // player_api.php call.
        boolean onMainThread = (Looper.myLooper() == Looper.getMainLooper());
        if (onMainThread) {
            // The Xtream calls below block, so a delivery from the main thread continues on
            // executorService.
            final List<Category> pending = categories;
            executorService.execute(() -> deliverCategories(callback, pending));
            return;
        }
        
        // Check for Xtream credentials
        reloadXtreamCredentials();
        Log.d(TAG, "deliverCategories: hasXtreamCredentials=" + hasXtreamCredentials() + " host=" + xtreamHost + " user=" + xtreamUsername);
        
        // An empty or null list is replaced by the server's live list when one can be fetched;
        // otherwise it stays empty.
        if ((categories == null || categories.isEmpty()) && hasXtreamCredentials() && !onMainThread) {
            List<Category> xtreamCategories = fetchChannelsFromXtream();
            if (!xtreamCategories.isEmpty()) {
                categories = xtreamCategories;
            }
        }
        // Prune any explicit radio entries from categories/channels
        if (categories != null && !categories.isEmpty()) {
            // Pruning edits the Category objects in place, and those are shared with any list they
            // came from, such as the preloaded one.
            pruneRadioChannels(categories);
        }
        Log.d(TAG, "Checking Xtream reordering: categories=" + (categories != null ? categories.size() : 0) + " hasCredentials=" + hasXtreamCredentials() + " onMainThread=" + onMainThread);
        // With credentials this runs on every delivery: the order may come from its saved copy,
        // but fetchChannelsFromXtream sends its requests each time, spaced by the 3 s limiter, so
        // the delivery waits for them.
        if (categories != null && !categories.isEmpty() && hasXtreamCredentials()) {
            // Fetch Xtream order and current Xtream categories to detect underfilled M3U
            try {
                Log.d(TAG, "Fetching Xtream category order...");
                List<String> order = fetchXtreamLiveCategoryOrder();
                Log.d(TAG, "Fetched Xtream order with " + order.size() + " categories");
                List<Category> xtCatsFull = fetchChannelsFromXtream();
                // Virtual rows keep their relative order at the front. Real rows are grouped by
                // normalized name, taken in the server's order, then the unmatched ones in their
                // playlist order, with sortOrder renumbered from 0. Example: order ["Sports",
                // "News"] and rows [News, Kids, sports] give [sports 0, News 1, Kids 2].
                if (!order.isEmpty()) {
                    List<Category> virtuals = new ArrayList<>();
                    Map<String, List<Category>> byName = new LinkedHashMap<>();
                    for (Category c : categories) {
                        if (c == null) continue;
                        String id = c.categoryId != null ? c.categoryId.toLowerCase(Locale.ROOT) : "";
                        String type = c.categoryType != null ? c.categoryType.toLowerCase(Locale.ROOT) : "category";
                        boolean isVirtual = "all".equals(id) || "favorites".equals(id) || "recent".equals(id) || "virtual".equals(type);
                        if (isVirtual) {
                            virtuals.add(c);
                        } else {
                            String key = normalizeForMatch(c.categoryName);
                            byName.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
                        }
                    }
                    List<Category> realsOrdered = new ArrayList<>();
                    // First pass: follow Xtream order
                    int sortIndex = 0;
                    for (String ord : order) {
                        String key = normalizeForMatch(ord);
                        List<Category> list = byName.remove(key);
                        if (list != null) {
                            for (Category cat : list) { cat.sortOrder = sortIndex++; }
                            realsOrdered.addAll(list);
                        }
                    }
                    // Second pass: append any M3U-only categories afterwards
                    for (List<Category> rest : byName.values()) {
                        for (Category cat : rest) { cat.sortOrder = sortIndex++; }
                        realsOrdered.addAll(rest);
                    }
                    // The combined list replaces categories only after it is fully built, so an
                    // exception part-way leaves the previous list in place.
                    List<Category> combined = new ArrayList<>();
                    combined.addAll(virtuals);
                    combined.addAll(realsOrdered);
                    categories = combined;
                }
                // If Xtream has more real categories than the current list, use the Xtream list instead
                if (xtCatsFull != null && !xtCatsFull.isEmpty()
                        && countRealCategories(xtCatsFull) > countRealCategories(categories)) {
                    // Counts exclude virtual rows. Example: 40 server categories against 25 here
                    // swap in the server list, which is already in server order, replacing the
                    // reordered list and any rows found only in the playlist.
                    categories = xtCatsFull;
                }
            } catch (Exception ignored) { }
        }
        // The user's saved order is applied after the server order, so it wins for every category
        // it names.
        List<Category> ordered = applyUserLiveOrder(categories == null ? new ArrayList<>() : categories);
        // Sanitizing moves "all", "favorites" and "recent" to the front and drops duplicate ids,
        // empty real rows and radio-named rows.
        this.categories = sanitizeCategories(ordered);
        if (!ordered.isEmpty()) {
            // Picks the first non-virtual category with channels, or 0 when there is none; its
            // channels become currentChannels.
            currentCategoryIndex = findFirstPlayableCategoryIndex(ordered);
            currentChannels = new ArrayList<>(ordered.get(currentCategoryIndex).channels);
        } else {
            currentChannels = new ArrayList<>();
        }
        // The posted lists are copies, so a later delivery replacing the fields does not change
        // what this callback receives; onChannelSelected gets the first channel only when there is
        // one.
        if (callback != null) {
             final List<Category> finalCategories = new ArrayList<>(this.categories);
             final List<Channel> finalChannels = new ArrayList<>(currentChannels);
             mainHandler.post(() -> {
                 callback.onCategoriesLoaded(finalCategories);
                 callback.onChannelsLoaded(finalChannels);
                 if (!finalChannels.isEmpty()) {
                     callback.onChannelSelected(finalChannels.get(0));
                 }
             });
        }
    }

    /**
     * Uses the same virtual-row test as isVirtualCategory, lowercasing with Locale.ROOT; a row
     * without a type counts as real.
     */
    private int countRealCategories(List<Category> list) {
        if (list == null) return 0;
        int n = 0;
        for (Category c : list) {
            if (c == null) continue;
            String id = c.categoryId != null ? c.categoryId.toLowerCase(Locale.ROOT) : "";
            String type = c.categoryType != null ? c.categoryType.toLowerCase(Locale.ROOT) : "category";
            boolean isVirtual = "all".equals(id) || "favorites".equals(id) || "recent".equals(id) || "virtual".equals(type);
            if (!isVirtual) n++;
        }
        return n;
    }

    /**
     * Returns the server's live category names in server order. A saved copy under
     * "xtream_live_order" in "tvix_settings" is used whenever it holds a non-blank name, so the
     * server is asked only when nothing usable is saved; names then come from "category_name" only
     * and are saved for next time. Failures give an empty list, which skips the reordering.
     */
    private List<String> fetchXtreamLiveCategoryOrder() {
        List<String> names = new ArrayList<>();
        try {
            // First, try to load cached order from settings
            String cached = context.getSharedPreferences("tvix_settings", Context.MODE_PRIVATE)
                    .getString("xtream_live_order", null);
            if (cached != null && !cached.isEmpty()) {
                JSONArray arr = new JSONArray(cached);
                for (int i = 0; i < arr.length(); i++) {
                    String name = arr.optString(i);
                    if (name != null && !name.trim().isEmpty()) {
                        names.add(name);
                    }
                }
                if (!names.isEmpty()) {
                    Log.d(TAG, "Using cached Xtream category order: " + names.size() + " categories");
                    return names;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to load cached Xtream order: " + e.getMessage());
        }

        // If no cache, fetch from network
        try {
            // Without credentials the URL is null and executeJsonArrayRequest returns null without
            // sending anything.
            String url = buildXtreamApiUrl("get_live_categories", null);
            JSONArray arr = executeJsonArrayRequest(url);
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj == null) continue;
                    String name = obj.optString("category_name", null);
                    if (name != null && !name.trim().isEmpty()) {
                        names.add(name);
                    }
                }
            }

            // Persist the fetched order for future use
            if (!names.isEmpty()) {
                // An empty fetch is not saved, so a failed request is retried on the next
                // delivery.
                persistXtreamLiveOrder(names);
                Log.d(TAG, "Fetched and cached Xtream category order: " + names.size() + " categories");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch Xtream category order: " + e.getMessage());
        }

        return names;
    }

    /**
     * Stored as a JSON array of names; a null or empty order is not written, so any earlier copy
     * is kept.
     */
    private void persistXtreamLiveOrder(List<String> order) {
        try {
            if (order == null || order.isEmpty()) return;
            SharedPreferences sp = context.getSharedPreferences("tvix_settings", Context.MODE_PRIVATE);
            JSONArray arr = new JSONArray();
            for (String n : order) arr.put(n);
            sp.edit().putString("xtream_live_order", arr.toString()).apply();
        } catch (Exception ignored) { }
    }

    /**
     * Lowercases in the default locale and treats ":" and "-" as spaces, collapsing runs. Example:
     * "  Sports:  HD-1 " becomes "sports hd 1", so it matches "Sports HD 1".
     */
    private String normalizeForMatch(String s) {
        if (s == null) return "";
        String t = s.trim().toLowerCase(Locale.getDefault());
        t = t.replaceAll("\\s+", " ");
        t = t.replace(':', ' ').replace('-', ' ');
        t = t.replaceAll("\\s+", " ");
        return t;
    }

    /**
     * Same grouping as the server reordering, without touching sortOrder: virtual rows first in
     * input order, then real rows named in the saved order, then the rest in input order. With no
     * saved order or no settings the input is returned unchanged, virtual rows in their original
     * places.
     */
    private List<Category> applyUserLiveOrder(List<Category> input) {
        if (input == null || input.isEmpty() || settingsManager == null) return input;
        List<String> savedOrder = settingsManager.getLiveCategoryOrder();
        if (savedOrder == null || savedOrder.isEmpty()) return input;

        List<Category> virtuals = new ArrayList<>();
        Map<String, List<Category>> byName = new LinkedHashMap<>();
        for (Category c : input) {
            if (c == null) continue;
            if (isVirtualCategory(c)) {
                virtuals.add(c);
            } else {
                String key = normalizeForMatch(c.categoryName);
                byName.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
            }
        }

        List<Category> ordered = new ArrayList<>(virtuals);
        for (String name : savedOrder) {
            String key = normalizeForMatch(name);
            List<Category> list = byName.remove(key);
            if (list != null) ordered.addAll(list);
        }
        for (List<Category> leftovers : byName.values()) {
            ordered.addAll(leftovers);
        }
        return ordered;
    }

    /**
     * Any row typed "virtual", or with the id "all", "favorites" or "recent" in any case, counts
     * as virtual.
     */
    private boolean isVirtualCategory(Category c) {
        if (c == null) return false;
        String id = c.categoryId != null ? c.categoryId.toLowerCase(Locale.getDefault()) : "";
        String type = c.categoryType != null ? c.categoryType.toLowerCase(Locale.getDefault()) : "category";
        return "all".equals(id) || "favorites".equals(id) || "recent".equals(id) || "virtual".equals(type);
    }

    private void pruneRadioChannels(List<Category> list) {
        if (list == null) return;
        for (Category c : list) {
            // The virtual favourites/recent rows carry only a count and no channels; they keep it.
            if (c == null || c.channels == null || c.channels.isEmpty()) continue;
            Iterator<Channel> it = c.channels.iterator();
            while (it.hasNext()) {
                Channel ch = it.next();
                if (isRadioChannel(ch)) {
                    it.remove();
                }
            }
            // Counts are reset to what remains, so a category left with no channels drops out in
            // sanitizeCategories.
            c.channelCount = c.channels.size();
        }
    }

    /**
     * A channel counts as radio when its name or category contains "radio" or "radyo" in any case,
     * or its URL ends in one of the listed audio extensions. Example: a name "Radio Rock" or a URL
     * ending ".mp3" is radio, but ".../a.mp3?x=1" is not, since the ending check sees the query.
     */
    private boolean isRadioChannel(Channel ch) {
        if (ch == null) return false;
        String name = ch.name != null ? ch.name.toLowerCase(Locale.getDefault()) : "";
        String cat = ch.categoryName != null ? ch.categoryName.toLowerCase(Locale.getDefault()) : "";
        String url = ch.streamUrl != null ? ch.streamUrl.toLowerCase(Locale.getDefault()) : "";
        if (name.contains("radio") || name.contains("radyo")) return true;
        if (cat.contains("radio") || cat.contains("radyo")) return true;
        // Typical radio streams are mp3/aac/ogg; if a Live stream ends with these, treat as radio
        if (url.endsWith(".mp3") || url.endsWith(".aac") || url.endsWith(".m4a") || url.endsWith(".ogg") || url.endsWith(".opus") || url.endsWith(".flac") || url.endsWith(".wav")) {
            return true;
        }
        return false;
    }

    /**
     * Remove duplicate categories (by id) and drop empty or radio-named real categories.
     * Order: all -> favorites -> recent -> remaining categories in input order
     * (other virtuals kept, real categories only when non-empty and not radio).
     */
    private List<Category> sanitizeCategories(List<Category> input) {
        if (input == null || input.isEmpty()) return new ArrayList<>();
        // De-duplicate by categoryId first
        LinkedHashMap<String, Category> byId = new LinkedHashMap<>();
        for (Category c : input) {
            if (c == null) continue;
            // Duplicates are decided by id, or by name when the id is null; the first occurrence
            // wins, so the ordering done before decides which copy survives.
            String id = c.categoryId != null ? c.categoryId : c.categoryName;
            if (!byId.containsKey(id)) byId.put(id, c);
        }
        // These three are pulled out wherever they stand and put first in this fixed order; other
        // virtual rows keep their place among the rest.
        Category all = byId.remove("all");
        Category fav = byId.remove("favorites");
        Category rec = byId.remove("recent");

        List<Category> out = new ArrayList<>();
        if (all != null) out.add(all);
        if (fav != null) out.add(fav);
        if (rec != null) out.add(rec);

        for (Category c : byId.values()) {
            if (c == null) continue;
            String type = c.categoryType != null ? c.categoryType.toLowerCase(Locale.ROOT) : "category";
            boolean isVirtualName = "virtual".equals(type)
                    || "all".equalsIgnoreCase(c.categoryId)
                    || "favorites".equalsIgnoreCase(c.categoryId)
                    || "recent".equalsIgnoreCase(c.categoryId);
            // Virtual rows stay even at zero count, so favourites and recent rows appear empty
            // rather than vanish.
            if (isVirtualName) {
                out.add(c);
                continue;
            }
            // Skip empty real categories
            if (c.channelCount <= 0) continue;
            // Skip radio-named categories
            if (isRadioCategoryName(c.categoryName)) continue;
            // Real rows reach this point only with a positive channelCount and a name without
            // "radio" or "radyo".
            out.add(c);
        }
        return out;
    }

    private boolean isRadioCategoryName(String name) {
        if (name == null) return false;
        String n = name.trim().toLowerCase(Locale.getDefault());
        return n.contains("radio") || n.contains("radyo");
    }

    /**
     * A null callback drops the error; otherwise onError runs on the main looper.
     */
    private void deliverError(ChannelCallback callback, String message) {
        if (callback != null) {
            mainHandler.post(() -> callback.onError(message));
        }
    }

    /**
     * Returns the field itself, not a copy. Each delivery assigns a new list, so a caller holding
     * this reference keeps the older list.
     */
    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Same as getCategories: the field itself, replaced on each delivery.
     */
    public List<Channel> getCurrentChannels() {
        return currentChannels;
    }

    /**
     * Get all available live categories for filtering.
     * Returns unique category names from the loaded channels.
     */
    public Set<String> getAvailableLiveCategories() {
        // A HashSet, so order is lost and equal names from different rows appear once; only rows
        // typed "virtual" are left out.
        Set<String> categoryNames = new HashSet<>();

        if (categories != null) {
            for (Category category : categories) {
                if (category != null && category.categoryName != null && !category.categoryName.trim().isEmpty()) {
                    // Skip virtual categories like "favorites", "recent", etc.
                    if (!"virtual".equalsIgnoreCase(category.categoryType)) {
                        categoryNames.add(category.categoryName);
                    }
                }
            }
        }

        Log.d(TAG, "Available live categories: " + categoryNames.size());
        return categoryNames;
    }

    /**
     * Limit M3U entries to prevent memory exhaustion
     * @param m3uContent The M3U playlist content
     * @param maxEntries Maximum number of channel entries to keep
     * @return Limited M3U content
     */
    private String limitM3uEntries(String m3uContent, int maxEntries) {
        // Null content or a non-positive limit returns the input. Example: with a limit of 2 and
        // three entries, every line before the third #EXTINF is kept, including header lines
        // before the first entry.
        if (m3uContent == null || maxEntries <= 0) return m3uContent;
        
        String[] lines = m3uContent.split("\n");
        StringBuilder limited = new StringBuilder();
        int entryCount = 0;
        
        for (String line : lines) {
            // The count check runs before an #EXTINF line is kept, so the output keeps
            // maxEntries entries with their URL lines and stops at the next #EXTINF line.
            if (line.startsWith("#EXTINF:")) {
                if (entryCount >= maxEntries) {
                    Log.d(TAG, "Limited M3U to " + maxEntries + " entries to prevent OOM");
                    break;
                }
                entryCount++;
            }
            
            limited.append(line).append("\n");
        }
        
        return limited.toString();
    }
    
    /**
     * Get index of the first non-virtual category that has channels
     */
    private int findFirstPlayableCategoryIndex(List<Category> categoryList) {
        // Example: [favourites, recent, News with 10 channels] gives 2. With no playable row, or
        // an empty list, it returns 0.
        if (categoryList == null || categoryList.isEmpty()) return 0;

        for (int i = 0; i < categoryList.size(); i++) {
            Category category = categoryList.get(i);
            // Skip virtual and empty categories
            if ("virtual".equalsIgnoreCase(category.categoryType) || category.channelCount <= 0) {
                continue;
            }
            return i;
        }
        return 0; // fallback
    }

    /**
     * Parse batch EPG response from Xtream Codes API
     */
    private Map<String, List<EpgEntry>> parseBatchEpgResponse(String jsonResponse, String firstStreamId) {
        // A body without "epg_listings" gives an empty map. An exception part-way, such as a
        // programme that is not an object, stops parsing and returns the channels completed so
        // far.
        Map<String, List<EpgEntry>> result = new LinkedHashMap<>();

        try {
            JSONObject json = new JSONObject(jsonResponse);
            if (!json.has("epg_listings")) return result;

            // epg_listings is an object keyed by stream id, each value an array of programmes. A
            // server that answers one id only gives the array itself, as fetchShortEpg reads it;
            // that is the first id asked for.
            JSONObject epgListings = json.optJSONObject("epg_listings");
            if (epgListings == null) {
                epgListings = new JSONObject().put(firstStreamId, json.getJSONArray("epg_listings"));
            }
            // Keys come out in the JSON object's order and are used as given, so they must equal a
            // channel's streamId or the id in its stream URL to reach it.
            Iterator<String> keys = epgListings.keys();

            while (keys.hasNext()) {
                String streamId = keys.next();
                JSONArray epgArray = epgListings.getJSONArray(streamId);

                List<EpgEntry> entries = new ArrayList<>();
                for (int i = 0; i < epgArray.length(); i++) {
                    JSONObject program = epgArray.getJSONObject(i);

                    String title = program.optString("title", "");
                    String description = program.optString("description", "");
                    // As in fetchShortEpg: start_timestamp/stop_timestamp are preferred, values kept as
                    // given (unix seconds), default 0.
                    long startTime = program.optLong("start_timestamp", program.optLong("start", 0));
                    long endTime = program.optLong("stop_timestamp", program.optLong("stop", 0));

                    EpgEntry entry = new EpgEntry(title, description, startTime, endTime);
                    entries.add(entry);
                }

                result.put(streamId, entries);
            }

        } catch (Exception e) {
            Log.e(TAG, "Batch EPG parse error: " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * Update channels with batch EPG data
     */
    private void updateChannelsWithBatchEpg(Map<String, List<EpgEntry>> batchEpgData) {
        // Runs on the main looper and edits Channel objects inside the categories field, which
        // currentChannels shares, so both see the new previews. A channel without a programme
        // covering the current time keeps its earlier values.
        if (batchEpgData == null || batchEpgData.isEmpty()) return;

        // EPG times are unix seconds; the Channel preview fields are milliseconds.
        long now = System.currentTimeMillis() / 1000;

        for (Category category : categories) {
            if (category == null || category.channels == null) continue;

            for (Channel channel : category.channels) {
                if (channel == null || channel.streamId == null) continue;

                List<EpgEntry> epgEntries = batchEpgData.get(channel.streamId);
                // An M3U channel's streamId is its tvg-id; the server keys its answer by the
                // stream id in the URL (.../live/u/p/<id>.ts), which callers ask for.
                if (epgEntries == null && channel.streamUrl != null) {
                    String last = android.net.Uri.parse(channel.streamUrl).getLastPathSegment();
                    if (last != null) epgEntries = batchEpgData.get(last.replaceFirst("\\.[^.]*$", ""));
                }
                if (epgEntries == null || epgEntries.isEmpty()) continue;

                // Find current and next program
                EpgEntry current = null;
                EpgEntry next = null;

                for (int i = 0; i < epgEntries.size(); i++) {
                    EpgEntry entry = epgEntries.get(i);

                    // Both ends are inclusive, so at a shared boundary the earlier programme wins.
                    // Example: A from 900 to 1000, B from 1000 to 1100 and now 1000 give current A
                    // and next B; entries must be in time order for "next" to be the following
                    // programme.
                    if (now >= entry.startTimestamp && now <= entry.endTimestamp) {
                        current = entry;
                        if (i + 1 < epgEntries.size()) {
                            next = epgEntries.get(i + 1);
                        }
                        break;
                    }
                }

                // Update channel with EPG data
                if (current != null) {
                    channel.currentEpgTitle = current.title;
                    channel.currentEpgDescription = current.description;
                    // Seconds to milliseconds: 1,700,000,000 becomes 1,700,000,000,000, the unit
                    // Channel's preview methods compare with System.currentTimeMillis.
                    channel.currentEpgStart = current.startTimestamp * 1000L;
                    channel.currentEpgEnd = current.endTimestamp * 1000L;
                }

                if (next != null) {
                    channel.nextEpgTitle = next.title;
                    channel.nextEpgStart = next.startTimestamp * 1000L;
                    channel.nextEpgEnd = next.endTimestamp * 1000L;
                }
            }
        }

        Log.d(TAG, "Updated " + batchEpgData.size() + " channels with EPG preview data");
    }

    /**
     * Start automatic EPG refresh for visible channels
     */
    public void startEpgAutoRefresh(final List<String> visibleStreamIds, final BatchEpgCallback callback) {
        // A second call while running is ignored, even with different ids; stopEpgAutoRefresh must
        // be called first to change them.
        if (epgAutoRefreshEnabled) {
            Log.d(TAG, "EPG auto-refresh already running");
            return;
        }

        epgAutoRefreshEnabled = true;

        if (epgRefreshHandler == null) {
            epgRefreshHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        }

        // Create refresh runnable
        epgRefreshRunnable = new Runnable() {
            // The loop reschedules itself only from the fetch callback, five minutes after success
            // and one minute after an error. If fetchBatchEpg returns without calling back, as it
            // does for an empty id list, the loop stops there. The caller's id list is used by
            // reference, so later edits to it affect the next request.
            @Override
            public void run() {
                if (!epgAutoRefreshEnabled) return;

                // Fetch batch EPG
                fetchBatchEpg(visibleStreamIds, new BatchEpgCallback() {
                    @Override
                    public void onBatchEpgLoaded(Map<String, List<EpgEntry>> batchEpgData) {
                        if (callback != null) {
                            callback.onBatchEpgLoaded(batchEpgData);
                        }

                        // Schedule next refresh (5 minutes)
                        if (epgAutoRefreshEnabled && epgRefreshHandler != null) {
                            epgRefreshHandler.postDelayed(epgRefreshRunnable, 300_000);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Log.w(TAG, "EPG auto-refresh error: " + message);

                        // Still schedule next refresh even on error (1 minute)
                        if (epgAutoRefreshEnabled && epgRefreshHandler != null) {
                            epgRefreshHandler.postDelayed(epgRefreshRunnable, 60_000);
                        }
                    }
                });
            }
        };

        // Start immediately
        epgRefreshHandler.post(epgRefreshRunnable);
        Log.d(TAG, "EPG auto-refresh started for " + visibleStreamIds.size() + " channels");
    }

    /**
     * Stop automatic EPG refresh
     */
    public void stopEpgAutoRefresh() {
        // Clearing the flag also stops a request already in flight from rescheduling, since both
        // callbacks check it.
        epgAutoRefreshEnabled = false;

        if (epgRefreshHandler != null && epgRefreshRunnable != null) {
            epgRefreshHandler.removeCallbacks(epgRefreshRunnable);
        }

        Log.d(TAG, "EPG auto-refresh stopped");
    }

    /**
     * Fetch catch-up programs for a specific date
     */
    public void fetchCatchUpPrograms(String streamId, long startTimestamp, long endTimestamp, CatchUpCallback callback) {
        // Timestamps arrive in milliseconds and are sent as seconds. The request is built without
        // headers, so the client's interceptor adds the set-top-box headers. callback must not be
        // null; every outcome, including missing credentials, reaches it on the main looper.
        if (!hasXtreamCredentials()) {
            Log.w(TAG, "Cannot fetch catch-up programs - no Xtream credentials");
            mainHandler.post(() -> callback.onError("No Xtream credentials configured"));
            return;
        }

        if (TextUtils.isEmpty(streamId)) {
            Log.w(TAG, "Cannot fetch catch-up programs - empty stream ID");
            mainHandler.post(() -> callback.onError("Invalid stream ID"));
            return;
        }

        epgExecutor.execute(() -> {
            try {
                // Rate limiting to prevent server overload
                synchronized (epgRequestLock) {
                    long now = System.currentTimeMillis();
                    long elapsed = now - lastEpgRequestTime;
                    if (elapsed < MIN_EPG_INTERVAL_MS) {
                        Thread.sleep(MIN_EPG_INTERVAL_MS - elapsed);
                    }
                    lastEpgRequestTime = System.currentTimeMillis();
                }

                // Xtream Codes Simple Data Table API for catch-up programs
                long startSec = startTimestamp / 1000;
                // Integer division drops sub-second parts: 90,000,500 ms becomes 90,000 s.
                long endSec = endTimestamp / 1000;

                String catchUpUrl = String.format(Locale.US,
                        "%s/player_api.php?username=%s&password=%s&action=get_simple_data_table&stream_id=%s&start=%d&end=%d",
                        xtreamHost, Uri.encode(xtreamUsername), Uri.encode(xtreamPassword), streamId, startSec, endSec);

                Log.d(TAG, "Fetching catch-up programs for stream " + streamId +
                      " (date range: " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(startTimestamp)) + ")");

                Request request = new Request.Builder()
                        .url(catchUpUrl)
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("Catch-up request failed: " + response.code());
                    }

                    String jsonResponse = response.body().string();
                    // Each programme gets its own timeshift URL built from this stream id.
                    List<CatchUpProgram> programs = parseCatchUpResponse(jsonResponse, streamId);

                    mainHandler.post(() -> callback.onCatchUpLoaded(programs));
                    Log.d(TAG, "Catch-up programs loaded: " + programs.size() + " programs");
                }
            } catch (Exception e) {
                Log.e(TAG, "Catch-up fetch error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Parse catch-up programs response
     */
    private List<CatchUpProgram> parseCatchUpResponse(String jsonResponse, String streamId) {
        // Accepts either a bare JSON array or an object holding "epg_listings". An object without
        // that key is then parsed as an array, which throws, so the result is empty. Programme ids
        // fall back to the position and titles to "Unknown Program", and an exception part-way
        // keeps the programmes already added.
        List<CatchUpProgram> programs = new ArrayList<>();

        try {
            // For a bare array an empty object is used, which has no "epg_listings" and so sends
            // the text to the array parse below.
            JSONObject root = jsonResponse.trim().startsWith("[") ? new JSONObject() : new JSONObject(jsonResponse);

            // Xtream returns epg_listings array
            JSONArray listingsArray;
            if (root.has("epg_listings")) {
                listingsArray = root.getJSONArray("epg_listings");
            } else {
                listingsArray = new JSONArray(jsonResponse);
            }

            for (int i = 0; i < listingsArray.length(); i++) {
                JSONObject item = listingsArray.getJSONObject(i);

                String id = item.optString("id", String.valueOf(i));
                String title = item.optString("title", "Unknown Program");
                String description = item.optString("description", "");
                String cover = item.optString("cover", "");

                // Parse timestamps
                long startTimestamp = parseTimestamp(item.optString("start", "0"));
                long endTimestamp = parseTimestamp(item.optString("end", "0"));

                // Build timeshift URL
                String timeshiftUrl = buildTimeshiftUrl(streamId, startTimestamp, endTimestamp);

                CatchUpProgram program = new CatchUpProgram(
                        id,
                        title,
                        description,
                        startTimestamp,
                        endTimestamp,
                        timeshiftUrl,
                        cover
                );

                programs.add(program);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error parsing catch-up response", e);
        }

        return programs;
    }

    /**
     * Parse timestamp from string (handles both Unix timestamp and date string)
     */
    private long parseTimestamp(String timestampStr) {
        // Numbers strictly between 1,000,000,000 and 9,999,999,999 are taken as seconds and become
        // milliseconds: "1700000000" gives 1,700,000,000,000. Anything else is parsed as
        // "yyyy-MM-dd HH:mm:ss" in the device's default time zone, and an unparsable value gives
        // 0.
        try {
            // Try as Unix timestamp first
            try {
                long timestamp = Long.parseLong(timestampStr);
                if (timestamp > 1000000000 && timestamp < 9999999999L) {
                    return timestamp * 1000; // Convert to milliseconds
                }
            } catch (NumberFormatException ignored) { }

            // Try as date string (format: yyyy-MM-dd HH:mm:ss)
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = format.parse(timestampStr);
            return date != null ? date.getTime() : 0;

        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Build timeshift URL for catch-up playback
     */
    private String buildTimeshiftUrl(String streamId, long startTimestamp, long endTimestamp) {
        // Duration is in whole minutes, truncated: 89.5 minutes gives 89. The start is formatted
        // in the device's default time zone. Returns "" without credentials or stream id, leaving
        // the programme without a playable URL.
        if (!hasXtreamCredentials() || TextUtils.isEmpty(streamId)) {
            return "";
        }

        // Duration is in minutes and the start is yyyy-MM-dd:HH-mm. Example: a 90-minute
        // programme from 20:00 gives the path host/timeshift/user/pass/90/2024-05-01:20-00/id.ts.
        long duration = (endTimestamp - startTimestamp) / 60000; // Duration in minutes
        String start = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(new Date(startTimestamp));

        return String.format(Locale.US,
                "%s/timeshift/%s/%s/%d/%s/%s.ts",
                xtreamHost, Uri.encode(xtreamUsername), Uri.encode(xtreamPassword),
                duration, start, streamId);
    }

    /**
     * These return the cached values, refreshed only when deliverCategories reloads them.
     */
    public String getXtreamHost() {
        return xtreamHost;
    }

    public String getXtreamUsername() {
        return xtreamUsername;
    }

    public String getXtreamPassword() {
        return xtreamPassword;
    }

    // ============================================================
    // XTREAM USER INFO
    // ============================================================

    /**
     * Fetch Xtream user info (expiry date, status, etc.)
     * Uses the player_api.php endpoint with only username and password.
     */
    public void fetchUserInfo(UserInfoCallback callback) {
        // Requests account details using only the credentials, outside the guide limiter. An
        // account is active only when its status is "Active", in any case, and its expiry lies in
        // the future; a missing or non-numeric "exp_date" leaves the expiry at 0, so the account
        // counts as inactive. callback must not be null, and every outcome is posted to the main
        // looper.
        if (!hasXtreamCredentials()) {
            mainHandler.post(() -> callback.onError("No Xtream credentials"));
            return;
        }

        epgExecutor.execute(() -> {
            try {
                String url = String.format("%s/player_api.php?username=%s&password=%s",
                        xtreamHost, xtreamUsername, xtreamPassword);

                Request request = new Request.Builder()
                        .url(url)
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("User info request failed: " + response.code());
                    }

                    String jsonResponse = response.body().string();
                    JSONObject root = new JSONObject(jsonResponse);

                    JSONObject userInfoJson = root.optJSONObject("user_info");
                    if (userInfoJson == null) {
                        throw new IOException("No user_info in response");
                    }

                    String username = userInfoJson.optString("username", xtreamUsername);
                    String status = userInfoJson.optString("status", "Unknown");
                    String expiryDate = userInfoJson.optString("exp_date", "");
                    String createdAt = userInfoJson.optString("created_at", "");
                    // A missing value defaults to one connection.
                    int maxConnections = userInfoJson.optInt("max_connections", 1);

                    // Parse expiry timestamp
                    long expiryTimestamp = 0;
                    try {
                        // Example: "1700000000" gives 1,700,000,000,000 ms.
                        expiryTimestamp = Long.parseLong(expiryDate) * 1000; // Unix to milliseconds
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Failed to parse expiry date: " + expiryDate);
                    }

                    boolean isActive = "Active".equalsIgnoreCase(status) &&
                                      (expiryTimestamp > System.currentTimeMillis());

                    UserInfo userInfo = new UserInfo(
                            username, status, expiryDate, expiryTimestamp,
                            isActive, maxConnections, createdAt
                    );

                    mainHandler.post(() -> callback.onUserInfoLoaded(userInfo));
                }
            } catch (Exception e) {
                Log.e(TAG, "User info fetch error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Both methods are called on the main looper.
     */
    public interface UserInfoCallback {
        void onUserInfoLoaded(UserInfo userInfo);
        void onError(String message);
    }

    /**
     * User info model
     */
    public static class UserInfo {
        /**
         * Immutable result of fetchUserInfo; expiryTimestamp is 0 when the server gave no numeric
         * expiry.
         */
        public final String username;
        public final String status;
        public final String expiryDate;         // Raw timestamp string
        public final long expiryTimestamp;      // Milliseconds
        public final boolean isActive;
        public final int maxConnections;
        public final String createdAt;

        public UserInfo(String username, String status, String expiryDate,
                       long expiryTimestamp, boolean isActive, int maxConnections, String createdAt) {
            this.username = username;
            this.status = status;
            this.expiryDate = expiryDate;
            this.expiryTimestamp = expiryTimestamp;
            this.isActive = isActive;
            this.maxConnections = maxConnections;
            this.createdAt = createdAt;
        }
    }

    private static class OptimizedChannel {
        final String name; final String url; final String category; final String logo; final String tvgId;
        OptimizedChannel(Object s) { this.name = ""; this.url = ""; this.category = ""; this.logo = ""; this.tvgId = ""; }
    }

    /**
     * Mutable row shared by the parsers, the ordering steps and the callbacks. categoryType is
     * "category" for real rows and "virtual" for rows such as favourites and recent, which carry
     * only channelCount and an empty channels list. sortOrder stays 999999 until a server order is
     * applied.
     */
    public static class Category {
        public String categoryId, categoryName, categoryType;
        /**
         * channelCount is kept apart from this list and must be refreshed after edits to it, as
         * pruneRadioChannels does.
         */
        public List<Channel> channels = new ArrayList<>();
        public int channelCount;
        public int sortOrder = 999999; // Xtream order when available
        public Category(String id, String name) { categoryId = id; categoryName = name; categoryType = "category"; channelCount = 0; }
        public Category(String id, String name, String type) { categoryId = id; categoryName = name; categoryType = type; channelCount = 0; }
    }

    /**
     * Mutable channel record. streamId is the server's stream id or, for playlists, tvg-id or a
     * derived id; the preview fields are milliseconds, 0 until updateChannelsWithBatchEpg sets
     * them, and isFavorite is only ever set to true, by markFavoriteChannelsFromPrefs.
     */
    public static class Channel {
        public String streamId, name, tvgId, tvgLogo, streamIcon, groupTitle, categoryId, categoryName, streamUrl, language;
        public int channelNumber;
        public boolean isFavorite = false;
        public boolean isAdult = false;
        public List<String> alternativeUrls = new ArrayList<>();

        // EPG Preview Data (for live channels)
        public String currentEpgTitle;
        public String currentEpgDescription;
        public long currentEpgStart;
        public long currentEpgEnd;
        public String nextEpgTitle;
        public long nextEpgStart;
        public long nextEpgEnd;

        public Channel(String id, String name, String url) { streamId = id; this.name = name; streamUrl = url; }

        /**
         * Get EPG progress percentage (0-100) for current program
         */
        public int getEpgProgress() {
            // Example: start 1,000,000, end 1,600,000 and now 1,300,000 give 300,000 × 100 /
            // 600,000 = 50. Outside the programme, or without both times, the result is 0.
            if (currentEpgStart == 0 || currentEpgEnd == 0) return 0;

            long now = System.currentTimeMillis();
            if (now < currentEpgStart || now > currentEpgEnd) return 0;

            long total = currentEpgEnd - currentEpgStart;
            long elapsed = now - currentEpgStart;
            return (int) ((elapsed * 100) / total);
        }

        /**
         * Check if channel has current EPG data
         */
        public boolean hasCurrentEpg() {
            return currentEpgTitle != null && !currentEpgTitle.isEmpty();
        }

        /**
         * Get time range string for current program (e.g., "14:00-16:00")
         */
        public String getEpgTimeRange() {
            // Times are formatted in the device's default locale and time zone; an unset start or
            // end gives "".
            if (currentEpgStart == 0 || currentEpgEnd == 0) return "";

            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String start = format.format(new Date(currentEpgStart));
            String end = format.format(new Date(currentEpgEnd));

            return start + "-" + end;
        }
    }

    public static class EpgEntry {
        /**
         * Start and end are kept as the response gave them; updateChannelsWithBatchEpg treats them
         * as seconds.
         */
        public final String title, description; public final long startTimestamp, endTimestamp;
        public EpgEntry(String t, String d, long s, long e) { title = t; description = d; startTimestamp = s; endTimestamp = e; }
    }

    /**
     * Catch-up program model (for TV archive playback)
     */
    public static class CatchUpProgram {
        /**
         * Start and end are milliseconds from parseTimestamp, 0 when the value could not be
         * parsed.
         */
        public final String id;
        public final String title;
        public final String description;
        public final long startTimestamp;
        public final long endTimestamp;
        public final String streamUrl;      // Timeshift URL
        public final String thumbnailUrl;

        public CatchUpProgram(String id, String title, String description,
                             long startTimestamp, long endTimestamp, String streamUrl, String thumbnailUrl) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.startTimestamp = startTimestamp;
            this.endTimestamp = endTimestamp;
            this.streamUrl = streamUrl;
            this.thumbnailUrl = thumbnailUrl;
        }

        /**
         * Get formatted time range (e.g., "14:00 - 16:00")
         */
        public String getTimeRange() {
            // Empty when either time is 0; otherwise formatted in the device's default locale and
            // time zone.
            if (startTimestamp == 0 || endTimestamp == 0) return "";
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String start = format.format(new Date(startTimestamp));
            String end = format.format(new Date(endTimestamp));
            return start + " - " + end;
        }

        /**
         * Get duration in minutes
         */
        public String getDuration() {
            if (startTimestamp == 0 || endTimestamp == 0) return "";
            // Example: 5,400,000 ms gives "90 dk"; partial minutes are dropped.
            long durationMinutes = (endTimestamp - startTimestamp) / 60000;
            return durationMinutes + " dk";
        }
    }

    /**
     * When fed by deliverCategories or deliverError, every method runs on the main looper. This
     * class never calls onPlaybackStarted or onPlaybackError.
     */
    public interface ChannelCallback {
        void onCategoriesLoaded(List<Category> categories);
        void onChannelsLoaded(List<Channel> channels);
        void onChannelSelected(Channel channel);
        void onPlaybackStarted();
        void onPlaybackError(String error);
        void onError(String error);
    }

    /**
     * From loadChannelData and parsePlaylistDataForCategories this runs on the caller's thread for
     * M3U text and on the main looper for JSON lists.
     */
    public interface CategoryCallback { void onCategoriesLoaded(List<Category> categories); void onError(String error); }
    /**
     * From fetchShortEpg, onError runs at once on the caller's thread when the id or credentials
     * are missing; everything else arrives on the main looper.
     */
    public interface EpgCallback { void onEpgLoaded(List<EpgEntry> epgEntries); void onError(String error); }
    /**
     * From fetchBatchEpg, onError runs on the caller's thread for missing credentials; loaded
     * maps, keyed by stream id, arrive on the main looper.
     */
    public interface BatchEpgCallback { void onBatchEpgLoaded(Map<String, List<EpgEntry>> batchEpgData);  void onError(String error); }
    /**
     * Both methods run on the main looper.
     */
    public interface CatchUpCallback { void onCatchUpLoaded(List<CatchUpProgram> programs); void onError(String error); }
}
