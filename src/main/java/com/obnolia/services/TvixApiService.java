/*
 * Talks to a panel backend over HTTP POST to get a device's playlist information, decides whether
 * the customer may use the app, and downloads and parses the playlist into channels and VOD items
 * grouped by category. Public calls queue work on one single-thread executor.
 * fetchAndParsePlaylist therefore runs as a chain of tasks: it queues fetchPlaylistInformation,
 * whose success callback queues parsePlaylistUrls, and results reach callers on that worker
 * thread. makePostRequest answers from a short-lived in-memory cache when it can; otherwise it
 * waits out a local rate limit and retries up to three times with backoff. cleanup stops the
 * executor, after which the fetch methods report an error instead of doing work.
 */
package com.obnolia.services;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obnolia.R;
import com.obnolia.managers.DeviceManager;
import com.obnolia.parsers.M3UPlaylistParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class TvixApiService {
    private static final String TAG = "TvixApiService";
    /**
     * Panels tried in array order; the index of each failed panel goes into triedPanelIndexes, so
     * with a single entry one failed request ends in the all-endpoints-failed error.
     */
    private static final String[] PANEL_URLS = {
            "https://panel.example/api"
    };

    // Rotated per request
    private static final String[] USER_AGENTS = {
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 2116 Mobile Safari/533.3",
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG254 stbapp ver: 2 rev: 250 Safari/533.3",
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG322 stbapp ver: 1 rev: 250 Safari/533.3",
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG351 stbapp ver: 1 rev: 12 Safari/533.3",
            "ObnoLia-Android/1.0",
            "VLC/3.0.16 LibVLC/3.0.16",
            "Mozilla/5.0 (Smart-TV; Linux; Tizen 2.4.0) AppleWebKit/538.1",
            "Lavf/58.76.100",
            "ExoPlayerLib/2.18.1",
            "AndroidTV/1.0 (Linux; Android 9)",
            "OkHttp/4.9.0"
    };


    private static final long MIN_REQUEST_INTERVAL_MS = 2000;  // 2 seconds between requests
    private static final int MAX_REQUESTS_PER_MINUTE = 10;     // Max 10 requests per minute
    private static final long RATE_LIMIT_WINDOW_MS = 60000;    // 1 minute window
    private static final long CACHE_DURATION_MS = 30000;       // Cache responses for 30 seconds

    // Rate limiting state
    private final List<Long> requestTimestamps = new ArrayList<>();
    /**
     * Set only when a request gets HTTP 200 (or when checkRateLimit passes); zero means no request
     * has succeeded yet, which getFrequencyStats reports as -1.
     */
    private long lastRequestTime = 0;

    // Response cache
    private final Map<String, CachedResponse> responseCache = new HashMap<>();
    /**
     * Indexes of panels that failed during the current retry chain; cleared only by cleanup, so
     * once every panel has failed, later calls still try panel 0 but give up after that one
     * attempt.
     */
    private List<Integer> triedPanelIndexes;
    private ExecutorService executor;
    /**
     * Checked before and after network work; when it is an Activity that is finishing or
     * destroyed, the task stops so no callback reaches a dead screen.
     */
    private Context context;


    /**
     * Pairs a response body with the time it was stored; the timestamp is taken at construction,
     * so a cached value lives 30 seconds from when cacheResponse ran.
     */
    private static class CachedResponse {
        String data;
        long timestamp;

        CachedResponse(String data) {
            this.data = data;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Strict comparison: stored at time t, the entry is valid at t+29999 ms and stale from
         * t+30000 ms on.
         */
        boolean isValid() {
            return System.currentTimeMillis() - timestamp < CACHE_DURATION_MS;
        }
    }

    /**
     * Unlike checkRateLimit, this only inspects the state and records nothing; makePostRequest
     * adds the timestamp itself after a successful response.
     */
    private boolean isRateLimited() {
        long currentTime = System.currentTimeMillis();

        // Check minimum interval between requests
        if (currentTime - lastRequestTime < MIN_REQUEST_INTERVAL_MS) {
            return true;
        }

        // Clean old timestamps
        requestTimestamps.removeIf(timestamp -> currentTime - timestamp > RATE_LIMIT_WINDOW_MS);

        // Check if we've exceeded max requests per window
        if (requestTimestamps.size() >= MAX_REQUESTS_PER_MINUTE) {
            Log.w(TAG, "Rate limit reached: " + requestTimestamps.size() + " requests in last minute");
            return true;
        }

        return false;
    }

    /**
     * Sleeps the worker thread for the longer of two waits; a negative or zero wait means no
     * sleep.
     */
    private void waitForRateLimit() {
        long currentTime = System.currentTimeMillis();
        // Example: last success 500 ms ago gives 2000 - 500 = 1500 ms to wait.
        long waitTime = MIN_REQUEST_INTERVAL_MS - (currentTime - lastRequestTime);
        if (requestTimestamps.size() >= MAX_REQUESTS_PER_MINUTE) {
            // With ten or more timestamps, the tenth-newest must leave the window; if it was 59000
            // ms ago the wait is 59000 ms old + 60000 + 1 - now = 1001 ms, and the larger of this
            // and the interval wait is used.
            long windowWait = requestTimestamps.get(requestTimestamps.size() - MAX_REQUESTS_PER_MINUTE)
                    + RATE_LIMIT_WINDOW_MS + 1 - currentTime;
            waitTime = Math.max(waitTime, windowWait);
        }

        if (waitTime > 0) {
            Log.d(TAG, "Waiting " + waitTime + "ms for rate limit");
            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the executor or later code can still see it; the
                // request then goes ahead without the full wait.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Returns null both for a missing key and for an expired entry, and makePostRequest treats
     * both as a cache miss.
     */
    private String getCachedResponse(String cacheKey) {
        CachedResponse cached = responseCache.get(cacheKey);
        if (cached != null && cached.isValid()) {
            Log.d(TAG, "Cache hit for: " + cacheKey);
            return cached.data;
        }
        return null;
    }

    private void cacheResponse(String cacheKey, String response) {
        responseCache.put(cacheKey, new CachedResponse(response));
        Log.d(TAG, "Cached response for: " + cacheKey);
    }

    public void clearCache() {
        responseCache.clear();
        Log.d(TAG, "Cache cleared");
    }

    /**
     * Removes every entry whose key has this MAC between underscores, which matches the middle
     * part of the key built in makePostRequest, so all endpoints and playlist ids for the device
     * are dropped.
     */
    public void clearCacheForMac(String macAddress) {
        // Clear all cached responses for this MAC address
        responseCache.entrySet().removeIf(entry ->
            entry.getKey().contains("_" + macAddress + "_"));
        Log.d(TAG, "Cache cleared for MAC: " + macAddress);
    }

    private int currentUserAgentIndex = 0;

    /**
     * Advances the shared index even when a request fails, so each retry attempt sends a different
     * string.
     */
    private String getNextUserAgent() {
        String userAgent = USER_AGENTS[currentUserAgentIndex];
        currentUserAgentIndex = (currentUserAgentIndex + 1) % USER_AGENTS.length;
        return userAgent;
    }

    /**
     * Exactly one of the three methods is called per fetchPlaylistInformation call, usually on the
     * executor thread; only the shutdown check reports onError on the caller's thread.
     */
    public interface PlaylistInfoCallback {
        void onSuccess(PlaylistInfoResponse response);
        void onError(String error);

        // Handle validation issues
        void onValidationError(ValidationResult result);
    }

    /**
     * Callback for parsed playlist content
     */
    public interface PlaylistContentCallback {
        void onSuccess(PlaylistContentResponse response);
        void onError(String error);
    }

    /**
     * Plain holder filled by parsePlaylistUrls; the lists are merged from all parsed playlists in
     * the order they were parsed.
     */
    public static class PlaylistContentResponse {
        public List<M3UPlaylistParser.Channel> channels;
        public List<M3UPlaylistParser.VodItem> vodItems;
        /**
         * Category keys keep first-seen order because groupChannelsByCategory builds a
         * LinkedHashMap.
         */
        public Map<String, List<M3UPlaylistParser.Channel>> channelsByCategory;
        public Map<String, List<M3UPlaylistParser.VodItem>> vodByCategory;
        public String m3uContent; // Raw M3U content, keeps the original listing order

        @Override
        public String toString() {
            // Null lists and maps count as 0 so the method works on a partly filled response.
            return "PlaylistContentResponse{" +
                    "channels=" + (channels != null ? channels.size() : 0) +
                    ", vodItems=" + (vodItems != null ? vodItems.size() : 0) +
                    ", categories=" + (channelsByCategory != null ? channelsByCategory.keySet().size() : 0) +
                    '}';
        }
    }

    public static class ValidationResult {
        /**
         * Produced by validateCustomerAccess as SUCCESS, NO_PLAYLIST, EXPIRED, TRIAL or
         * NETWORK_ERROR, or copied from the backend's validation_error text.
         */
        public final String type;    // EXPIRED, NO_PLAYLIST, TRIAL, SUCCESS, etc.
        public final String data;    // expire_date, etc.

        public ValidationResult(String type, String data) {
            this.type = type;
            this.data = data;
        }

        public boolean isSuccess() {
            // Compares with the constant first, so a null type gives false instead of throwing.
            return "SUCCESS".equals(type);
        }
    }

    /**
     * Playlist information response model
     */
    public static class PlaylistInfoResponse {
        /**
         * After applyDevicePlaceholders this holds the URL with MAC tokens filled in, or the first
         * entry of playlistUrls when the backend sent no playlist_url.
         */
        public String primaryPlaylistUrl;      // Main playlist URL
        public String primaryPlaylistName;     // Main playlist name
        /**
         * Either the backend text or "--" when no usable date was found; validateCustomerAccess
         * skips the expiry check for "--".
         */
        public String expireDate;
        /**
         * The value 2 is treated by validateCustomerAccess as an activated customer whose expiry
         * date is not checked.
         */
        public int isTrial;
        /**
         * True only when the backend sends has_own_playlist equal to 1.
         */
        public boolean hasOwnPlaylist;
        public boolean isDemo;

        // Extra information from the backend
        public List<Language> languages;
        public String deviceKey;
        /**
         * Holds entries from the backend's urls array or, when that yields nothing, one entry
         * built from primaryPlaylistUrl; null when neither exists.
         */
        public List<PlaylistUrl> playlistUrls; // All playlists

        @Override
        public String toString() {
            return "PlaylistInfoResponse{" +
                    "primaryPlaylistUrl='" + primaryPlaylistUrl + '\'' +
                    ", expireDate='" + expireDate + '\'' +
                    ", isTrial=" + isTrial +
                    ", hasOwnPlaylist=" + hasOwnPlaylist +
                    ", isDemo=" + isDemo +
                    ", deviceKey='" + deviceKey + '\'' +
                    '}';
        }
    }

    public static class Language {
        public String code;
        public String name;

        @Override
        public String toString() {
            return "Language{code='" + code + "', name='" + name + "'}";
        }
    }

    /**
     * Thrown by parsePlaylistInfoResponse when the backend answer carries validation_error;
     * fetchPlaylistInformation turns it into onValidationError.
     */
    public static class ValidationException extends Exception {
        public final String validationType;
        public final String validationMessage;
        public final String expireDate;

        public ValidationException(String validationType, String validationMessage, String expireDate) {
            super(validationMessage);
            this.validationType = validationType;
            this.validationMessage = validationMessage;
            this.expireDate = expireDate;
        }
    }

    public static class PlaylistUrl {
        public String id;
        public String name;    // List name
        public String url;     // Playlist URL
        public String type;    // playlist type

        @Override
        public String toString() {
            return "PlaylistUrl{id='" + id + "', name='" + name + "', type='" + type + "'}";
        }
    }

    /**
     * The executor is single-threaded, so every queued task, including nested ones, runs one after
     * another in queue order.
     */
    public TvixApiService(Context context) {
        this.context = context;
        this.executor = Executors.newSingleThreadExecutor();
        this.triedPanelIndexes = new ArrayList<>();
    }

    /**
     * Only the primary playlist URL is parsed, even when the backend lists several playlists.
     */
    public void fetchAndParsePlaylist(DeviceManager.DeviceInfo deviceInfo, PlaylistContentCallback callback) {
        if (executor.isShutdown()) {
            Log.w(TAG, "Executor is shutdown - cannot fetch playlist");
            // Reported on the caller's thread because no task is queued.
            callback.onError("Service is shutdown");
            return;
        }

        // This task does only the checks below; the HTTP work runs in a second task queued by
        // fetchPlaylistInformation, which starts after this one returns.
        executor.execute(() -> {
            try {
                // Abort if the context is gone or the activity is finishing
                if (context == null) {
                    Log.w(TAG, "Context is null - aborting playlist fetch");
                    callback.onError("Context is invalid");
                    return;
                }

                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        Log.w(TAG, "Activity is finishing/destroyed - aborting playlist fetch");
                        callback.onError("Activity is finishing");
                        return;
                    }
                }
                fetchPlaylistInformation(deviceInfo, new PlaylistInfoCallback() {
                    @Override
                    public void onSuccess(PlaylistInfoResponse response) {
                        // Use the primary playlist URL from the backend
                        if (TextUtils.isEmpty(response.primaryPlaylistUrl)) {
                            callback.onError("No playlist URL from backend");
                            return;
                        }

                        List<String> playlistUrls = new ArrayList<>();
                        playlistUrls.add(response.primaryPlaylistUrl);

                        // Queues a third task, so parsing starts only after the current fetch task
                        // has finished.
                        parsePlaylistUrls(playlistUrls, callback);
                    }

                    @Override
                    public void onError(String error) {
                        callback.onError("API error: " + error);
                    }

                    @Override
                    public void onValidationError(ValidationResult validationResult) {
                        // Flattens the validation type into the error text; callers of this method
                        // cannot get the expiry date.
                        callback.onError("Validation failed: " + validationResult.type);
                    }
                });

            } catch (Exception e) {
                // Catches only failures in this task itself; exceptions in the queued tasks are
                // handled there.
                Log.e(TAG, String.format("Error in fetchAndParsePlaylist: %s", e.getMessage()));
                callback.onError("Error: " + e.getMessage());
            }
        });
    }

    /**
     * Parses the given playlist URLs and merges their content
     */
    private void parsePlaylistUrls(List<String> playlistUrls, PlaylistContentCallback callback) {
        if (playlistUrls == null || playlistUrls.isEmpty()) {
            Log.w(TAG, "No playlist URLs to parse");
            callback.onError("No playlist URLs found");
            return;
        }

        // Inside this task a null context or finished activity ends the work silently, with no
        // callback at all.
        executor.execute(() -> {
            try {
                // Only activity contexts are checked for finishing
                if (context == null) {
                    Log.w(TAG, "Context is null, skipping playlist parsing");
                    return;
                }
                
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        Log.w(TAG, "Activity is finishing/destroyed, skipping playlist parsing");
                        return;
                    }
                }

                // Guards against cleanup having started shutdown after this task was queued.
                if (executor.isShutdown()) {
                    Log.w(TAG, "Executor is shut down, cannot process playlist");
                    return;
                }

                List<M3UPlaylistParser.Channel> allChannels = new ArrayList<>();
                List<M3UPlaylistParser.VodItem> allVodItems = new ArrayList<>();
                // Only the first playlist's raw text is kept, so with several URLs the order in
                // m3uContent covers just that playlist.
                String rawM3UContent = null; // Raw M3U content from the first successful parse
                
                // Parse all playlists and merge them
                for (String playlistUrl : playlistUrls) {
                    // Null or blank URLs are skipped and do not count as failures.
                    if (playlistUrl == null || playlistUrl.trim().isEmpty()) {
                        Log.w(TAG, "Skipping invalid playlist URL");
                        continue;
                    }

                    Log.d(TAG, String.format("Parsing playlist: %s", playlistUrl));

                    try {
                        // A parse that fails or throws is logged and skipped, so one broken
                        // playlist does not stop the others.
                        M3UPlaylistParser.ParseResult result = M3UPlaylistParser.parseFromUrl(playlistUrl);

                        if (result != null && result.success) {
                            // Add channels
                            if (result.channels != null && !result.channels.isEmpty()) {
                                allChannels.addAll(result.channels);
                                Log.d(TAG, "Added " + result.channels.size() + " channels");
                            }

                            // Add VOD items
                            if (result.vodItems != null && !result.vodItems.isEmpty()) {
                                allVodItems.addAll(result.vodItems);
                                Log.d(TAG, "Added " + result.vodItems.size() + " VOD items");
                            }

                            // Keep the raw M3U content, only from the first successful parse
                            if (rawM3UContent == null && result.rawM3UContent != null) {
                                rawM3UContent = result.rawM3UContent;
                                Log.d(TAG, "Stored raw M3U content for ordering preservation - Length: " + rawM3UContent.length());
                            } else if (result.rawM3UContent == null) {
                                Log.w(TAG, "Raw M3U content is NULL in ParseResult!");
                            }

                        } else {
                            Log.w(TAG, String.format("Failed to parse playlist: %s",
                                    result != null ? result.message : "null result"));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, String.format("Error parsing playlist: %s", e.getMessage()));
                    }
                }

                // Build the result
                PlaylistContentResponse response = new PlaylistContentResponse();
                response.channels = allChannels;
                response.vodItems = allVodItems;

                // Group by category
                response.channelsByCategory = groupChannelsByCategory(allChannels);
                response.vodByCategory = groupVodByCategory(allVodItems);
                
                // Raw M3U content, for the listing order
                response.m3uContent = rawM3UContent;

                Log.d(TAG, "Parsing complete: " + allChannels.size() + " channels, " + allVodItems.size()
                        + " VOD items");

                // Final check before the callback
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        Log.w(TAG, "Activity finished/destroyed during parsing, skipping callback");
                        return;
                    }
                }

                callback.onSuccess(response);

            } catch (Exception e) {
                // Reached only for failures outside the per-URL try block, such as in grouping or
                // in the callback.
                Log.e(TAG, String.format("Error parsing playlist URLs (GalaTV style error handling): %s", e.getMessage()));
                callback.onError("GalaTV style parsing error: " + e.getMessage());
            }
        });
    }

    /**
     * Groups channels by category
     */
    private Map<String, List<M3UPlaylistParser.Channel>> groupChannelsByCategory(List<M3UPlaylistParser.Channel> channels) {
        Map<String, List<M3UPlaylistParser.Channel>> grouped = new LinkedHashMap<>();

        for (M3UPlaylistParser.Channel channel : channels) {
            // Channels without a category go into the "Genel" group.
            String category = channel.category != null ? channel.category : "Genel";

            if (!grouped.containsKey(category)) {
                grouped.put(category, new ArrayList<>());
            }
            grouped.get(category).add(channel);
        }

        return grouped;
    }

    /**
     * Groups VOD items by category
     */
    private Map<String, List<M3UPlaylistParser.VodItem>> groupVodByCategory(List<M3UPlaylistParser.VodItem> vodItems) {
        Map<String, List<M3UPlaylistParser.VodItem>> grouped = new LinkedHashMap<>();

        for (M3UPlaylistParser.VodItem vod : vodItems) {
            String category = vod.category != null ? vod.category : "Filmler";

            if (!grouped.containsKey(category)) {
                grouped.put(category, new ArrayList<>());
            }
            grouped.get(category).add(vod);
        }

        return grouped;
    }

    /**
     * Runs the request on the executor, validates the parsed answer and reports through exactly
     * one callback method; on a failed request it moves on to the next untried panel by queuing
     * this method again.
     */
    public void fetchPlaylistInformation(DeviceManager.DeviceInfo deviceInfo, PlaylistInfoCallback callback) {
        if (executor.isShutdown()) {
            Log.w(TAG, "Executor is shutdown - cannot fetch playlist info");
            callback.onError("Service is shutdown");
            return;
        }

        executor.execute(() -> {
            try {
                // Abort if the context is gone or the activity is finishing
                if (context == null) {
                    Log.w(TAG, "Context is null - aborting playlist info fetch");
                    callback.onError("Context is invalid");
                    return;
                }

                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        Log.w(TAG, "Activity is finishing/destroyed - aborting playlist info fetch");
                        callback.onError("Activity is finishing");
                        return;
                    }
                }

                // A null deviceInfo throws here and ends in the general Exception handler as a
                // network error message.
                Log.d(TAG, String.format("Fetching playlist info for MAC: %s", deviceInfo.macAddress));

                // Returns the index as a string in slot 0 and the base URL in slot 1; the index is
                // kept so a failure can mark this panel as tried.
                String[] urlResult = pickPanelUrl(triedPanelIndexes);
                int urlIndex = Integer.parseInt(urlResult[0]);
                String apiUrl = urlResult[1];
                Log.d(TAG, String.format("Fetching playlist info from: %s/playlist_information", apiUrl));

                // Fields are sent as form data in key order by jsonToFormData; mac_address and
                // playlist_id also become part of the cache key.
                JSONObject postData = new JSONObject();
                postData.put("mac_address", deviceInfo.macAddress);
                postData.put("app_type", deviceInfo.appType);
                postData.put("version", deviceInfo.version);

                // Optional fields are added only when non-empty, so an absent playlist id falls
                // back to "default" in the cache key.
                if (deviceInfo.playlistId != null && !deviceInfo.playlistId.isEmpty()) {
                    postData.put("playlist_id", deviceInfo.playlistId);
                    Log.d(TAG, String.format("Requesting playlist_id: %s", deviceInfo.playlistId));
                }

                if (deviceInfo.deviceModel != null && !deviceInfo.deviceModel.isEmpty()) {
                    postData.put("device_model", deviceInfo.deviceModel);
                }

                // This call may sleep for the rate limit and retry backoff, blocking the executor
                // and every task queued behind it.
                ApiResponse response = makePostRequest(
                        apiUrl + "/playlist_information",
                        postData
                );

                if (response.success && response.data != null) {
                    Log.d(TAG, "=== RAW API RESPONSE ===");
                    Log.d(TAG, "Response data: " + response.data);
                    Log.d(TAG, "=====================");

                    JSONObject responseData = new JSONObject(response.data);
                    PlaylistInfoResponse playlistInfo = parsePlaylistInfoResponse(responseData);
                    // Placeholders are filled in before validation, so hasRealM3UPlaylist sees a
                    // primary URL that may have been taken from the urls array.
                    applyDevicePlaceholders(playlistInfo, deviceInfo);

                    Log.d(TAG, "API call successful: " + playlistInfo.toString());

                    Log.d(TAG, "=== DEMO DETECTION DEBUG ===");
                    Log.d(TAG, "has_own_playlist: " + playlistInfo.hasOwnPlaylist);
                    Log.d(TAG, "is_trial: " + playlistInfo.isTrial);
                    Log.d(TAG, "is_demo: " + playlistInfo.isDemo);
                    Log.d(TAG, "expire_date: " + playlistInfo.expireDate);
                    Log.d(TAG, "============================");

                    // Validate customer access
                    ValidationResult validationResult = validateCustomerAccess(playlistInfo);

                    Log.d(TAG, "Validation result: " + validationResult.type + " - Success: " + validationResult.isSuccess());

                    // Any type other than SUCCESS stops here and onSuccess is never called.
                    if (!validationResult.isSuccess()) {
                        Log.w(TAG, "Customer validation failed: " + validationResult.type + " - " + validationResult.data);
                        callback.onValidationError(validationResult);
                        return;
                    }

                    // Final check before the callback
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            Log.w(TAG, "Activity finished/destroyed during API response, skipping callback");
                            return;
                        }
                    }

                    callback.onSuccess(playlistInfo);
                } else {
                    Log.w(TAG, "API call failed: " + response.error);

                    // Marks this panel as failed; the recursive call queues a new task that picks
                    // the next untried index, and once every index is tried the error string is
                    // reported.
                    triedPanelIndexes.add(urlIndex);
                    if (triedPanelIndexes.size() < PANEL_URLS.length) {
                        fetchPlaylistInformation(deviceInfo, callback);
                    } else {
                        callback.onError(context.getString(R.string.error_all_api_endpoints_failed));
                    }
                }

            } catch (ValidationException e) {
                Log.w(TAG, "Backend validation error: " + e.validationType + " - " + e.validationMessage);
                ValidationResult validationResult = new ValidationResult(e.validationType, e.expireDate);
                callback.onValidationError(validationResult);
            } catch (SocketTimeoutException e) {
                Log.e(TAG, context.getString(R.string.log_network_timeout_tablet, e.getMessage()));
                callback.onError(context.getString(R.string.error_network_timeout_desc));
            } catch (ConnectException e) {
                Log.e(TAG, context.getString(R.string.log_connection_failed_server, e.getMessage()));
                callback.onError(context.getString(R.string.error_connection_failed_desc));
            } catch (UnknownHostException e) {
                Log.e(TAG, "DNS/Host error: " + e.getMessage());
                callback.onError(context.getString(R.string.error_server_not_found));
            } catch (Exception e) {
                Log.e(TAG, "General network error: " + e.getMessage());
                callback.onError(context.getString(R.string.error_network) + e.getMessage());
            }
        });
    }

    /**
     * Turns the backend JSON into a PlaylistInfoResponse; a validation_error key takes precedence
     * and makes the method throw before any other field is read.
     */
    private PlaylistInfoResponse parsePlaylistInfoResponse(JSONObject data) throws Exception {

        // Check for validation_error first
        if (data.has("validation_error")) {
            String validationError = data.optString("validation_error", "");
            String validationMessage = data.optString("validation_message", "");
            String expireDate = data.optString("expire_date", "");

            Log.w(TAG, "Backend returned validation_error: " + validationError);

            // Throw a validation exception with the details
            throw new ValidationException(validationError, validationMessage, expireDate);
        }

        PlaylistInfoResponse response = new PlaylistInfoResponse();

        // Missing playlist_url becomes an empty string rather than null, so later checks use
        // TextUtils.isEmpty.
        response.primaryPlaylistUrl = data.optString("playlist_url", "");
        response.primaryPlaylistName = data.optString("playlist_name", "Primary Playlist");

        if (TextUtils.isEmpty(response.primaryPlaylistUrl)) {
            Log.w(TAG, "[WARNING] Backend did not provide playlist_url!");
        } else {
            Log.d(TAG, "[OK] Backend provided playlist: " + response.primaryPlaylistName);
        }

        response.expireDate = parseExpireDate(data);
        response.isTrial = data.optInt("is_trial", 0);

        // Read as an int, so only the number 1 means true; a missing key gives 0 and so false.
        int hasPlaylistInt = data.optInt("has_own_playlist", 0);
        response.hasOwnPlaylist = (hasPlaylistInt == 1);
        response.isDemo = data.optBoolean("is_demo", false);
        response.deviceKey = data.optString("device_key", "123456");

        Log.d(TAG, "=== PARSING DEBUG ===");
        Log.d(TAG, "Raw JSON is_trial: " + data.opt("is_trial"));
        Log.d(TAG, "Raw JSON has_own_playlist: " + data.opt("has_own_playlist"));
        Log.d(TAG, "Raw JSON is_demo: " + data.opt("is_demo"));
        Log.d(TAG, "Parsed is_trial: " + response.isTrial);
        Log.d(TAG, "Parsed has_own_playlist: " + response.hasOwnPlaylist);
        Log.d(TAG, "Parsed is_demo: " + response.isDemo);
        Log.d(TAG, "====================");

        // getJSONArray throws when languages is present but not an array, and that exception goes
        // up to fetchPlaylistInformation.
        if (data.has("languages")) {
            JSONArray languagesArray = data.getJSONArray("languages");
            response.languages = new ArrayList<>();

            for (int i = 0; i < languagesArray.length(); i++) {
                JSONObject langObj = languagesArray.getJSONObject(i);
                Language language = new Language();
                language.code = langObj.optString("code", "en");
                language.name = langObj.optString("name", "English");
                response.languages.add(language);
            }
        }

        // optJSONArray returns null for a missing or non-array urls value, so such answers simply
        // have no list from this step.
        JSONArray urlsArray = data.optJSONArray("urls");
        if (urlsArray != null && urlsArray.length() > 0) {
            response.playlistUrls = new ArrayList<>();

            for (int i = 0; i < urlsArray.length(); i++) {
                // Non-object entries and entries with no usable URL are skipped, but the index i
                // still advances, so default ids and names follow the array position, e.g. the
                // third element gets id "2" and name "Playlist 3".
                JSONObject urlObj = urlsArray.optJSONObject(i);
                if (urlObj == null) {
                    continue;
                }

                String resolvedUrl = resolvePlaylistUrl(urlObj);
                if (TextUtils.isEmpty(resolvedUrl)) {
                    continue;
                }

                PlaylistUrl playlistUrl = new PlaylistUrl();
                playlistUrl.id = urlObj.optString("id", String.valueOf(i));
                playlistUrl.name = urlObj.optString("name", "Playlist " + (i + 1));
                playlistUrl.url = resolvedUrl;
                playlistUrl.type = urlObj.optString("type", "");

                response.playlistUrls.add(playlistUrl);
            }
        }

        // Ensures playlistUrls holds at least the primary playlist whenever one exists, with id
        // and type both "primary".
        if ((response.playlistUrls == null || response.playlistUrls.isEmpty())
                && !TextUtils.isEmpty(response.primaryPlaylistUrl)) {
            response.playlistUrls = new ArrayList<>();
            PlaylistUrl playlistUrl = new PlaylistUrl();
            playlistUrl.id = "primary";
            playlistUrl.name = !TextUtils.isEmpty(response.primaryPlaylistName)
                    ? response.primaryPlaylistName
                    : "Playlist";
            playlistUrl.url = response.primaryPlaylistUrl;
            playlistUrl.type = "primary";
            response.playlistUrls.add(playlistUrl);
        }

        return response;
    }

    /**
     * The first key in this list with a non-empty value wins and is returned trimmed; empty string
     * means no URL.
     */
    private String resolvePlaylistUrl(JSONObject urlObj) {
        if (urlObj == null) {
            return "";
        }

        String[] keys = {
                "url", "mac_url", "macUrl", "mag_url", "portal_url", "portalUrl",
                "stalker_url", "stalkerUrl", "play_url", "playlist_url", "stream_url",
                "link", "path"
        };

        for (String key : keys) {
            String value = urlObj.optString(key, "");
            if (!TextUtils.isEmpty(value)) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Fills MAC placeholders in the primary URL and in each list entry, then uses the first list
     * entry as primary when the backend gave no primary URL.
     */
    private void applyDevicePlaceholders(PlaylistInfoResponse response, DeviceManager.DeviceInfo deviceInfo) {
        if (response == null) {
            return;
        }

        String macAddress = deviceInfo != null ? deviceInfo.macAddress : null;

        if (!TextUtils.isEmpty(response.primaryPlaylistUrl)) {
            String updated = replaceDevicePlaceholders(response.primaryPlaylistUrl, macAddress);
            if (!TextUtils.equals(response.primaryPlaylistUrl, updated)) {
                Log.d(TAG, "Resolved MAC placeholders in primary playlist URL");
            }
            response.primaryPlaylistUrl = updated;
        }

        if (response.playlistUrls != null && !response.playlistUrls.isEmpty()) {
            for (PlaylistUrl playlistUrl : response.playlistUrls) {
                if (playlistUrl == null || TextUtils.isEmpty(playlistUrl.url)) {
                    continue;
                }
                String updated = replaceDevicePlaceholders(playlistUrl.url, macAddress);
                playlistUrl.url = updated;
            }

            if (TextUtils.isEmpty(response.primaryPlaylistUrl)) {
                // The list is non-empty here, and an empty primary means it came from the urls
                // array, so entry 0 exists and already has placeholders replaced.
                response.primaryPlaylistUrl = response.playlistUrls.get(0).url;
                response.primaryPlaylistName = response.playlistUrls.get(0).name;
            }
        }
    }

    /**
     * Returns the URL unchanged when the URL or MAC is empty or the MAC has fewer than 12
     * characters after stripping separators.
     */
    private String replaceDevicePlaceholders(String url, String rawMac) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(rawMac)) {
            return url;
        }

        String macTrimmed = rawMac.trim();
        if (TextUtils.isEmpty(macTrimmed)) {
            return url;
        }

        // Separators and spaces are removed and letters uppercased, so colon, hyphen or spaced
        // input all give the same plain form.
        String macPlain = macTrimmed
                .replace(":", "")
                .replace("-", "")
                .replace(" ", "")
                .toUpperCase(Locale.US);

        if (macPlain.length() < 12) {
            return url;
        }

        // With exactly 12 characters this gives six two-character groups joined by five
        // separators, 17 characters in all; any other length keeps the plain form.
        String macColon = formatMacWithSeparator(macPlain, ':');
        String macHyphen = formatMacWithSeparator(macPlain, '-');
        // Each token is matched case-insensitively and every occurrence is replaced, so one URL
        // may hold several MAC formats at once.
        String macLowerPlain = macPlain.toLowerCase(Locale.US);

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

        return updated;
    }

    /**
     * Works only for exactly 12 characters and otherwise returns the input; the loop steps by two
     * and adds a separator after each pair except the last.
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
     * Pattern.quote makes percent signs and braces in the token literal, and quoteReplacement
     * stops a dollar sign or backslash in the replacement from being read as a group reference.
     */
    private String replaceIgnoreCase(String source, String token, String replacement) {
        if (TextUtils.isEmpty(source) || TextUtils.isEmpty(token)) {
            return source;
        }
        Pattern pattern = Pattern.compile(
                Pattern.quote(token),
                Pattern.CASE_INSENSITIVE);
        return pattern.matcher(source)
                .replaceAll(Matcher.quoteReplacement(replacement));
    }

    /**
     * Decides access from the parsed response: is_trial 2 needs only a playlist, otherwise an
     * expiry date before today gives EXPIRED, a playlist gives SUCCESS and no playlist gives
     * TRIAL.
     */
    private ValidationResult validateCustomerAccess(PlaylistInfoResponse response) {
        try {
            Log.d(TAG, "=== VALIDATION START ===");
            Log.d(TAG, "Response data: has_playlist=" + response.hasOwnPlaylist + 
                       ", is_trial=" + response.isTrial + ", expire_date=" + response.expireDate);

            boolean hasRealPlaylist = hasRealM3UPlaylist(response);
            // A customer counts as having a playlist when the backend flag is set or a non-empty
            // primary URL exists.
            boolean hasCustomerPlaylist = response.hasOwnPlaylist || hasRealPlaylist;

            Log.d(TAG, "Real playlist check: hasOwnPlaylist=" + response.hasOwnPlaylist + 
                       ", hasRealPlaylist=" + hasRealPlaylist + 
                       ", hasCustomerPlaylist=" + hasCustomerPlaylist);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Today is formatted and parsed again so both dates are at midnight; an expiry equal
            // to today is not before it and still passes.
            String today = dateFormat.format(new Date());

            if (response.isTrial == 2) {
                if (hasCustomerPlaylist) {
                    Log.i(TAG, "VALIDATION RESULT: SUCCESS - ACTIVATED customer (PERMANENT LICENSE) with REAL M3U playlist -> DIRECT MAIN PAGE!");
                    Log.d(TAG, "=== VALIDATION END ===");
                    return new ValidationResult("SUCCESS", null);
                } else {
                    Log.w(TAG, "VALIDATION RESULT: NO_PLAYLIST - ACTIVATED customer but only has demo playlist, no real M3U uploaded!");
                    return new ValidationResult("NO_PLAYLIST", response.expireDate);
                }
            }

            // "--" is the value parseExpireDate gives when no date was found, so no expiry check
            // runs for it.
            if (response.expireDate != null && !response.expireDate.equals("--")) {
                try {
                    // Parse dates for comparison
                    Date expireDate = dateFormat.parse(response.expireDate);
                    Date currentDate = dateFormat.parse(today);

                    if (expireDate.before(currentDate)) {
                        Log.w(TAG, "TRIAL Customer access expired: " + response.expireDate + " < " + today);
                        return new ValidationResult("EXPIRED", response.expireDate);
                    }
                } catch (ParseException e) {
                    // A date in another format is ignored, so the customer is judged only on the
                    // playlist check below.
                    Log.w(TAG, "Could not parse expire date: " + response.expireDate);
                    // Continue with other checks
                }
            }
            if (hasCustomerPlaylist) {
                Log.i(TAG, "VALIDATION RESULT: SUCCESS - Trial customer with uploaded playlist -> ALLOW 7-DAY ACCESS");
                return new ValidationResult("SUCCESS", response.expireDate);
            }
            Log.w(TAG, "VALIDATION RESULT: TRIAL - Trial customer without playlist -> DEMO/ACTIVATION FLOW");
            return new ValidationResult("TRIAL", response.expireDate);
        } catch (Exception e) {
            Log.e(TAG, "Error during customer validation: " + e.getMessage());
            // Any unexpected exception is reported as a non-success type, so
            // fetchPlaylistInformation calls onValidationError rather than onError.
            return new ValidationResult("NETWORK_ERROR", null);
        }
    }

    /**
     * Only the primary URL is checked; entries in playlistUrls count here only when
     * applyDevicePlaceholders has copied the first one into the primary field.
     */
    private boolean hasRealM3UPlaylist(PlaylistInfoResponse response) {
        // Check the playlist URL provided by the backend
        boolean hasPlaylist = !TextUtils.isEmpty(response.primaryPlaylistUrl);

        Log.d(TAG, "hasRealM3UPlaylist: " + (hasPlaylist ? "[OK] Backend provided playlist" : "[FAIL] No playlist from backend"));

        return hasPlaylist;
    }

    /**
     * Looks for a top-level expire_date first, then user_info.exp_date, and returns "--" when
     * neither holds a usable value.
     */
    private String parseExpireDate(JSONObject data) {
        try {
            if (data.has("expire_date")) {
                String expireRaw = data.getString("expire_date");
                // Empty strings and the literal text null count as missing, so the search moves on
                // to user_info.
                if (!expireRaw.isEmpty() && !expireRaw.equals("null")) {
                    return expireRaw;
                }
            }

            if (data.has("user_info")) {
                JSONObject userInfo = data.getJSONObject("user_info");
                if (userInfo.has("exp_date")) {
                    String expireRaw = userInfo.getString("exp_date");
                    if (!expireRaw.isEmpty() && !expireRaw.equals("null")) {
                        return expireRaw;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing expire date: " + e.getMessage());
        }

        return "--";
    }

    /**
     * Returns the first index not in triedIndexes; when all are tried it falls back to index 0.
     */
    private String[] pickPanelUrl(List<Integer> triedIndexes) {
        for (int i = 0; i < PANEL_URLS.length; i++) {
            if (!triedIndexes.contains(i)) {
                return new String[]{String.valueOf(i), PANEL_URLS[i]};
            }
        }
        return new String[]{"0", PANEL_URLS[0]};
    }

    /**
     * Returns a response object and does not throw; all network errors become a failed ApiResponse
     * with a message.
     */
    private ApiResponse makePostRequest(String apiUrl, JSONObject postData) {
        // Check cache first
        String macAddress = postData.optString("mac_address", "unknown");
        String playlistId = postData.optString("playlist_id", "default");
        // The payload hash makes keys differ when any other field changes, such as version or
        // device_model, even for the same MAC and playlist.
        String cacheKey = apiUrl + "_" + macAddress + "_" + playlistId + "_" + postData.toString().hashCode();
        
        Log.d(TAG, "=== CACHE DEBUG ===");
        Log.d(TAG, "API URL: " + apiUrl);
        Log.d(TAG, "MAC Address: " + macAddress);
        Log.d(TAG, "Playlist ID: " + playlistId);
        Log.d(TAG, "Cache Key: " + cacheKey);
        
        String cachedResponse = getCachedResponse(cacheKey);
        // A cache hit skips rate limiting and the network and does not update the request
        // timestamps.
        if (cachedResponse != null) {
            return new ApiResponse(true, cachedResponse, null);
        }

        // Check rate limiting
        if (isRateLimited()) {
            waitForRateLimit();
        }

        // Attempts are separated by 1000 ms and then 2000 ms of sleep, so a fully failing call
        // waits about 3 s plus up to three network timeouts.
        int MAX_RETRIES = 3;
        long retryDelay = 1000; // Start with 1 second

        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            HttpURLConnection connection = null;
            try {
                Log.d(TAG, "API attempt " + attempt + "/" + MAX_RETRIES + " to: " + apiUrl);

                URL url = new URL(apiUrl);
                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Accept", "application/json");
                // Takes the next entry in the rotation for every attempt, including retries.
                connection.setRequestProperty("User-Agent", getNextUserAgent());
                // Asks the server to close the socket after the response, so each attempt uses a
                // new connection.
                connection.setRequestProperty("Connection", "close");
                connection.setDoOutput(true);

                connection.setConnectTimeout(15000); // 15 seconds
                connection.setReadTimeout(25000); // 25 seconds

                // Rebuilt on every attempt from the same JSON, so each retry sends identical form
                // data.
                String formData = jsonToFormData(postData);
                try (DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream())) {
                    outputStream.writeBytes(formData);
                    outputStream.flush();
                }

                int responseCode = connection.getResponseCode();
                Log.d(TAG, "API response code: " + responseCode + " (attempt " + attempt + ")");

                // Only 200 counts as success; every other status, 2xx ones included, is retried
                // and finally reported as failure.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()))) {
                        String line;
                        // readLine drops the line breaks, so a multi-line body is joined into one
                        // string; JSON still parses because breaks are only whitespace there.
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                    }

                    // Update rate limiting timestamps
                    lastRequestTime = System.currentTimeMillis();
                    requestTimestamps.add(lastRequestTime);

                    String responseStr = response.toString();
                    cacheResponse(cacheKey, responseStr);

                    Log.d(TAG, "API success on attempt " + attempt);
                    return new ApiResponse(true, responseStr, null);
                } else {
                    Log.w(TAG, "API failed with HTTP " + responseCode + " on attempt " + attempt);
                    // The error body is not read; it is closed before disconnect in the finally
                    // block.
                    InputStream errorStream = connection.getErrorStream();
                    if (errorStream != null) {
                        try {
                            errorStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (attempt == MAX_RETRIES) {
                        return new ApiResponse(false, null, "HTTP " + responseCode + " after " + MAX_RETRIES + " attempts");
                    }
                }

            } catch (SocketTimeoutException e) {
                Log.w(TAG, "Timeout on attempt " + attempt + ": " + e.getMessage());
                if (attempt == MAX_RETRIES) {
                    return new ApiResponse(false, null, "Connection timeout after " + MAX_RETRIES + " attempts");
                }
            } catch (UnknownHostException e) {
                Log.w(TAG, "Network error on attempt " + attempt + ": " + e.getMessage());
                if (attempt == MAX_RETRIES) {
                    return new ApiResponse(false, null, "Network unavailable after " + MAX_RETRIES + " attempts");
                }
            } catch (Exception e) {
                Log.w(TAG, "API error on attempt " + attempt + ": " + e.getMessage());
                if (attempt == MAX_RETRIES) {
                    return new ApiResponse(false, null, "Request failed after " + MAX_RETRIES + " attempts: " + e.getMessage());
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Wait before retry
            if (attempt < MAX_RETRIES) {
                try {
                    Log.d(TAG, "Waiting " + retryDelay + "ms before retry...");
                    Thread.sleep(retryDelay);
                    retryDelay *= 2; // Exponential backoff
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // An interrupt during backoff ends the request at once and keeps the interrupt
                    // flag set.
                    return new ApiResponse(false, null, "Request interrupted");
                }
            }
        }

        return new ApiResponse(false, null, "All retry attempts failed");
    }

    /**
     * Encodes each value as UTF-8 form data while keys are written as they are; fields are joined
     * by & and an object with no keys gives an empty string.
     */
    private String jsonToFormData(JSONObject json) throws Exception {
        StringBuilder formData = new StringBuilder();
        JSONArray names = json.names();

        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                String key = names.getString(i);
                String value = json.getString(key);

                if (i > 0) {
                    formData.append("&");
                }

                formData.append(key)
                        .append("=")
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        }

        return formData.toString();
    }

    /**
     * Lets running tasks finish for up to 5 seconds, then interrupts them; after this the fetch
     * methods report that the service is shut down.
     */
    public void cleanup() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        // Clear references
        if (triedPanelIndexes != null) {
            // Resets the panel failure list, so a new service would start again from the first
            // panel.
            triedPanelIndexes.clear();
        }

        Log.d(TAG, "TvixApiService cleaned up - Android tablet memory safe");
    }

    /**
     * Safely get string resource
     */
    private String getStringWithReason(int resId, String reason) {
        try {
            if (context != null) {
                return context.getString(resId, reason);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get string resource: " + e.getMessage());
        }
        return reason; // Fallback
    }

    /**
     * Safely get string resource with format arguments
     */
    private String getStringWithReason(int resId, String template, String... args) {
        try {
            if (context != null) {
                String formattedMessage = String.format(template, (Object[]) args);
                return context.getString(resId, formattedMessage);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get formatted string resource: " + e.getMessage());
        }
        return String.format(template, (Object[]) args); // Fallback
    }

    /**
     * Check if we should allow this request based on rate limiting
     */
    private synchronized boolean checkRateLimit() {
        long now = System.currentTimeMillis();
        
        // Check minimum interval between requests
        if (now - lastRequestTime < MIN_REQUEST_INTERVAL_MS) {
            Log.w(TAG, "Request blocked: minimum interval not met");
            return false;
        }
        
        // Clean old timestamps
        requestTimestamps.removeIf(timestamp -> now - timestamp > RATE_LIMIT_WINDOW_MS);
        
        // Check if we're at the rate limit
        if (requestTimestamps.size() >= MAX_REQUESTS_PER_MINUTE) {
            Log.w(TAG, "Rate limit exceeded: " + requestTimestamps.size() + "/" + MAX_REQUESTS_PER_MINUTE
                    + " requests in last minute");
            return false;
        }
        
        // Record this request
        requestTimestamps.add(now);
        lastRequestTime = now;
        
        Log.d(TAG, "Rate limit check passed: " + requestTimestamps.size() + "/" + MAX_REQUESTS_PER_MINUTE
                + " requests");
        
        return true;
    }

    /**
     * Get current API frequency statistics
     */
    public synchronized ApiFrequencyStats getFrequencyStats() {
        long now = System.currentTimeMillis();
        
        // Clean old timestamps
        requestTimestamps.removeIf(timestamp -> now - timestamp > RATE_LIMIT_WINDOW_MS);
        
        return new ApiFrequencyStats(
            requestTimestamps.size(),
            MAX_REQUESTS_PER_MINUTE,
            lastRequestTime > 0 ? now - lastRequestTime : -1
        );
    }
    
    /**
     * API frequency statistics
     */
    public static class ApiFrequencyStats {
        public final int requestsInLastMinute;
        public final int maxRequestsPerMinute;
        public final long timeSinceLastRequestMs;
        public final double utilizationPercent;
        
        public ApiFrequencyStats(int requestsInLastMinute, int maxRequestsPerMinute, long timeSinceLastRequestMs) {
            this.requestsInLastMinute = requestsInLastMinute;
            this.maxRequestsPerMinute = maxRequestsPerMinute;
            this.timeSinceLastRequestMs = timeSinceLastRequestMs;
            // Example: 9 of 10 requests gives 90.0 percent; 8 gives exactly 80.0, which
            // isNearLimit does not count as near.
            this.utilizationPercent = (double) requestsInLastMinute / maxRequestsPerMinute * 100.0;
        }
        
        public boolean isNearLimit() {
            return utilizationPercent > 80.0;
        }
        
        @Override
        public String toString() {
            return String.format("API Frequency: %d/%d requests (%.1f%%), last request: %dms ago",
                requestsInLastMinute, maxRequestsPerMinute, utilizationPercent, timeSinceLastRequestMs);
        }
    }

    /**
     * success true always comes with data set and error null, and false comes with data null and
     * an error message.
     */
    private static class ApiResponse {
        boolean success;
        String data;
        String error;

        ApiResponse(boolean success, String data, String error) {
            this.success = success;
            this.data = data;
            this.error = error;
        }
    }
}
