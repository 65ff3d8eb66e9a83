/*
 * Loads the channel list for a playlist URL. It serves categories from the Room-backed repository
 * when any are stored; otherwise it fetches them over the network, either as an M3U playlist or
 * through the Xtream player_api JSON endpoints. Work runs on a two-thread pool, and every callback
 * in this class is delivered through the main-looper Handler. The 'last_channel_sync' preference
 * is written after each successful network save and read to decide whether a cached list older
 * than 24 hours is refreshed in the background. Favorites, play marks and per-category queries
 * pass through to the repository, and cleanup() ends the pool and the repository.
 */
package com.obnolia.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obnolia.R;
import com.obnolia.database.entities.CategoryEntity;
import com.obnolia.database.entities.ChannelEntity;
import com.obnolia.network.NetworkModule;
import com.obnolia.parsers.LiveTVParser;
import com.obnolia.repository.ChannelRepository;
import com.obnolia.workers.ChannelSyncWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

// Manager for loading and managing channels with Room Database
public class ModernChannelManager {
    private static final String TAG = "ModernChannelManager";
    private final ChannelRepository repository;
    private final Context context;
    /**
     * Shared by every background step. Tasks submitted from inside a running task queue behind it
     * when both threads are busy.
     */
    private final ExecutorService executorService;
    /**
     * Every callback invocation in this class goes through this Handler via postOnMainThread, so
     * listeners always run on the main thread.
     */
    private final Handler mainHandler;
    /**
     * Same 'tvix_data' file that MovieDetailsManager reads; this class only uses its
     * 'last_channel_sync' timestamp.
     */
    private final SharedPreferences prefs;
    private final OkHttpClient httpClient;
    
    // Callback interfaces
    public interface LoadCallback {
        void onCategoriesLoaded(List<CategoryEntity> categories);
        void onProgress(int channelsLoaded, boolean isComplete);
        void onError(String error);
        void onComplete();
    }
    
    public interface ChannelCallback {
        void onChannelsLoaded(List<ChannelEntity> channels);
        void onError(String error);
    }
    
    /**
     * Keeps the application context so the manager holds no Activity. Each construction calls
     * ChannelSyncWorker.scheduleSync and creates a new repository and thread pool, which cleanup()
     * releases.
     */
    public ModernChannelManager(Context context) {
        this.context = context.getApplicationContext();
        this.repository = new ChannelRepository(context);
        this.httpClient = NetworkModule.getClient(context);
        this.executorService = Executors.newFixedThreadPool(2);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.prefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        
        ChannelSyncWorker.scheduleSync(context);
    }
    
    /**
     * Reads categories synchronously on a pool thread. A non-empty cache is delivered at once and
     * may start a background refresh that reports only to the log, so the caller's callback hears
     * nothing further. An empty cache falls through to a network load that reports to the caller's
     * callback.
     */
    public void loadChannels(final String playlistUrl, final LoadCallback callback) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Loading categories from cache...");
                    
                    List<CategoryEntity> cachedCategories = repository.getAllCategoriesSync();
                    
                    if (!cachedCategories.isEmpty()) {
                        Log.d(TAG, "[OK] Cache HIT - " + cachedCategories.size() + " categories");
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCategoriesLoaded(cachedCategories);
                            }
                        });
                        // Runs after the cached list has been posted, so the UI gets cached data
                        // before any refresh starts.
                        checkAndRefreshCache(playlistUrl, callback);
                        return;
                    }
                    
                    Log.d(TAG, "[FAIL] Cache MISS - Loading from network...");
                    loadFromNetwork(playlistUrl, callback);
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error loading channels", e);
                    postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Failures inside the tasks that loadFromNetwork submits are reported
                            // by those tasks, not by this handler.
                            callback.onError(context.getString(R.string.error_failed_to_load_channels, e.getMessage()));
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Picks the loader by URL shape: any URL containing '/player_api.php' is treated as Xtream,
     * everything else as M3U. Both branches return at once after queuing work on the pool.
     */
    private void loadFromNetwork(String playlistUrl, LoadCallback callback) {
        Log.d(TAG, "Fetching playlist from: " + withoutQuery(playlistUrl));
        
        if (playlistUrl.contains("/player_api.php")) {
            loadFromXtream(playlistUrl, callback);
        } else {
            loadFromM3u(playlistUrl, callback);
        }
    }
    
    /**
     * Parses the playlist, assigns local ids, hands categories to the UI before saving, then
     * replaces all stored categories and channels in a second pool task.
     */
    private void loadFromM3u(String playlistUrl, LoadCallback callback) {
        executorService.execute(() -> {
            try {
                LiveTVParser.ParseResult result = LiveTVParser.parseFromUrl(context, playlistUrl);
                if (!result.success) {
                    String msg = (result.message != null) ? result.message : context.getString(R.string.common_error_unknown);
                    postOnMainThread(() -> callback.onError(context.getString(R.string.error_parse_failed, msg)));
                    return;
                }

                Map<String, List<LiveTVParser.Channel>> groupedChannels = groupChannelsByCategory(result.channels);
                
                // Create CategoryEntity list and ChannelEntity list locally
                List<CategoryEntity> categoryEntities = new ArrayList<>();
                List<ChannelEntity> allChannelEntities = new ArrayList<>();
                // Ids are assigned here, counting from 1, not by the database. Example: groups
                // News with 2 channels, then Sports with 1, give categories 1 and 2, and channels
                // 1 and 2 (category 1) and 3 (category 2).
                long categoryId = 1;
                long channelId = 1;

                for (Map.Entry<String, List<LiveTVParser.Channel>> entry : groupedChannels.entrySet()) {
                    String categoryName = entry.getKey();
                    List<LiveTVParser.Channel> catChannels = entry.getValue();
                    
                    // Create Category Entity
                    CategoryEntity categoryEntity = new CategoryEntity();
                    categoryEntity.id = categoryId;
                    categoryEntity.categoryId = "cat_" + categoryId; // Simple unique string ID
                    categoryEntity.categoryName = categoryName;
                    categoryEntity.categoryType = "group";
                    categoryEntity.sourceType = "m3u";
                    categoryEntity.channelCount = catChannels.size();
                    // sortOrder follows the order in which each group first appeared in the
                    // playlist.
                    categoryEntity.sortOrder = (int) categoryId;
                    categoryEntities.add(categoryEntity);

                    // Create Channel Entities
                    for (LiveTVParser.Channel ch : catChannels) {
                        ChannelEntity ce = new ChannelEntity();
                        ce.id = channelId++;
                        ce.streamId = ch.streamId;
                        ce.name = ch.name;
                        ce.streamUrl = ch.streamUrl;
                        ce.streamType = "live";
                        ce.categoryId = categoryEntity.id; // Link to new generated ID
                        ce.tvgId = ch.tvgId;
                        ce.tvgLogo = ch.tvgLogo;
                        ce.groupTitle = ch.groupTitle;
                        allChannelEntities.add(ce);
                    }
                    categoryId++;
                }
                
                Log.d(TAG, "[OK] Parsed " + categoryEntities.size() + " categories and " + allChannelEntities.size() + " channels");

                // 1. Immediately update UI with categories
                postOnMainThread(() -> callback.onCategoriesLoaded(categoryEntities));

                // 2. Perform database insertion in the background
                executorService.execute(() -> {
                    try {
                        Log.d(TAG, "Starting background database insert...");
                        // Each .get() blocks until that repository step finishes. As a result the
                        // deletes complete before the inserts, and categories are stored before
                        // the channels that refer to them.
                        repository.deleteAllCategories().get();
                        repository.deleteAllChannels().get();
                        repository.insertCategories(categoryEntities).get();
                        repository.insertChannels(allChannelEntities).get();
                        Log.d(TAG, "[OK] Background database insert complete.");

                        // Written only after all four steps succeed; checkAndRefreshCache reads it
                        // to judge the cache's age.
                        prefs.edit().putLong("last_channel_sync", System.currentTimeMillis()).apply();
                        
                        // 3. Notify UI that channels are ready
                        postOnMainThread(() -> {
                            // Reports the full count with isComplete true in a single call; no
                            // partial progress is sent on this path.
                            callback.onProgress(allChannelEntities.size(), true);
                            callback.onComplete();
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "Error during background database insert", e);
                        postOnMainThread(() -> callback.onError(context.getString(R.string.error_failed_to_save_data, e.getMessage())));
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Error loading M3U", e);
                postOnMainThread(() -> callback.onError(context.getString(R.string.error_failed_to_load, e.getMessage())));
            }
        });
    }
    
    /**
     * LinkedHashMap keeps groups in first-appearance order. A null or empty groupTitle goes under
     * the localized 'uncategorized' name, so blank and missing titles share one group.
     */
    private Map<String, List<LiveTVParser.Channel>> groupChannelsByCategory(List<LiveTVParser.Channel> channels) {
        Map<String, List<LiveTVParser.Channel>> grouped = new LinkedHashMap<>();
        for (LiveTVParser.Channel channel : channels) {
            String categoryName = channel.groupTitle;
            if (categoryName == null || categoryName.isEmpty()) {
                categoryName = context.getString(R.string.category_uncategorized);
            }
            if (!grouped.containsKey(categoryName)) {
                grouped.put(categoryName, new ArrayList<>());
            }
            grouped.get(categoryName).add(channel);
        }
        return grouped;
    }
    
    /**
     * Splits the URL into host and credentials, then fetches categories and then streams as JSON
     * arrays. It clears the database and inserts categories to learn their row ids. It rewrites
     * each channel's categoryId to those ids and inserts the channels. Only then does it post the
     * categories to the UI.
     */
    private void loadFromXtream(String apiUrl, LoadCallback callback) {
        executorService.execute(() -> {
            try {
                Log.d(TAG, "Parsing Xtream API: " + withoutQuery(apiUrl));
                
                // Extract credentials and host
                String username = extractParam(apiUrl, "username");
                String password = extractParam(apiUrl, "password");
                // Everything before '/player_api.php' is kept as the host, including scheme and
                // port. The marker is always present because loadFromNetwork routes only such URLs
                // here.
                String host = apiUrl.substring(0, apiUrl.indexOf("/player_api.php"));
                
                if (username == null || password == null) {
                    postOnMainThread(() -> callback.onError("Invalid Xtream URL - missing credentials"));
                    return;
                }
                
                // Fetch categories
                String categoriesUrl = String.format("%s/player_api.php?username=%s&password=%s&action=get_live_categories",
                        host, username, password);
                String streamsUrl = String.format("%s/player_api.php?username=%s&password=%s&action=get_live_streams",
                        host, username, password);
                
                Log.d(TAG, "Fetching categories from: " + withoutQuery(categoriesUrl));
                JSONArray categoriesJson = fetchJsonArray(categoriesUrl);
                // An empty or failed category fetch ends the load with an error, while an empty
                // stream list is accepted further down.
                if (categoriesJson == null || categoriesJson.length() == 0) {
                    postOnMainThread(() -> callback.onError("No categories found"));
                    return;
                }
                
                Log.d(TAG, "Found " + categoriesJson.length() + " categories");
                
                // Build Category entities
                List<CategoryEntity> categories = new ArrayList<>();
                Map<String, CategoryEntity> categoryMap = new LinkedHashMap<>();
                
                for (int i = 0; i < categoriesJson.length(); i++) {
                    JSONObject catObj = categoriesJson.optJSONObject(i);
                    if (catObj != null) {
                        // Falls back from category_id to id, and then to a position-based 'cat_'
                        // plus the array index.
                        String categoryId = catObj.optString("category_id", catObj.optString("id", "cat_" + i));
                        String categoryName = catObj.optString("category_name", catObj.optString("name", "Live"));
                        
                        CategoryEntity category = new CategoryEntity();
                        category.categoryId = categoryId;
                        category.categoryName = categoryName;
                        // sortOrder is the index in the server's array, so entries skipped for not
                        // being objects leave gaps in the numbering.
                        category.sortOrder = i;
                        category.channelCount = 0;
                        category.sourceType = "xtream";
                        category.updatedAt = System.currentTimeMillis();
                        
                        categories.add(category);
                        categoryMap.put(categoryId, category);
                    }
                }
                
                // Fetch streams
                Log.d(TAG, "Fetching streams from: " + withoutQuery(streamsUrl));
                JSONArray streamsJson = fetchJsonArray(streamsUrl);
                if (streamsJson == null) {
                    postOnMainThread(() -> callback.onError("Failed to fetch streams"));
                    return;
                }
                
                Log.d(TAG, "Found " + streamsJson.length() + " streams");
                
                // Build Channel entities and group by category
                List<ChannelEntity> channels = new ArrayList<>();
                Map<String, List<ChannelEntity>> channelsByCategoryId = new LinkedHashMap<>();
                Map<String, Integer> categoryChannelCounts = new HashMap<>();
                
                for (int i = 0; i < streamsJson.length(); i++) {
                    JSONObject streamObj = streamsJson.optJSONObject(i);
                    if (streamObj == null) continue;
                    
                    // Filter out radio stations (channels with stream_type="radio")
                    String streamType = streamObj.optString("stream_type", "");
                    if ("radio".equalsIgnoreCase(streamType)) {
                        continue;
                    }
                    
                    String streamId = streamObj.optString("stream_id", streamObj.optString("id", ""));
                    String categoryIdStr = streamObj.optString("category_id", "");
                    String name = streamObj.optString("name", "Channel " + i);
                    String icon = streamObj.optString("stream_icon", streamObj.optString("icon", ""));
                    String epgChannelId = streamObj.optString("epg_channel_id", "");
                    
                    // Build stream URL from host
                    String streamUrl = String.format("%s/live/%s/%s/%s.ts", host, username, password, streamId);
                    
                    ChannelEntity channel = new ChannelEntity();
                    channel.streamId = streamId;
                    channel.categoryId = 0; // Will be set to proper DB ID later
                    channel.name = name;
                    channel.streamUrl = streamUrl;
                    channel.streamType = "live";
                    channel.tvgLogo = icon;
                    channel.streamIcon = icon;
                    channel.epgChannelId = epgChannelId;
                    channel.updatedAt = System.currentTimeMillis();
                    
                    channels.add(channel);
                    
                    // Group channels by category_id string from API
                    if (!channelsByCategoryId.containsKey(categoryIdStr)) {
                        channelsByCategoryId.put(categoryIdStr, new ArrayList<>());
                    }
                    channelsByCategoryId.get(categoryIdStr).add(channel);
                    
                    Integer count = categoryChannelCounts.get(categoryIdStr);
                    categoryChannelCounts.put(categoryIdStr, count == null ? 1 : count + 1);
                }
                
                // Update category channel counts
                for (CategoryEntity category : categories) {
                    // Categories that received no non-radio streams keep channelCount 0.
                    Integer count = categoryChannelCounts.get(category.categoryId);
                    if (count != null) {
                        category.channelCount = count;
                    }
                }
                
                Log.d(TAG, "Parsed " + channels.size() + " channels in " + categories.size() + " categories");
                
                // Clear old data and insert new data to Room
                repository.clearAllSync(); // Use synchronous method
                
                // Insert categories and get proper IDs
                List<Long> categoryIds = repository.insertCategories(categories).get();
                Log.d(TAG, "Inserted " + categoryIds.size() + " categories with IDs");
                
                // Map category_id string to DB long ID
                Map<String, Long> categoryIdMapping = new HashMap<>();
                for (int i = 0; i < categories.size(); i++) {
                    CategoryEntity category = categories.get(i);
                    Long dbId = categoryIds.get(i);
                    // The UI pages channels by this id, so the delivered category carries it too.
                    category.id = dbId;
                    categoryIdMapping.put(category.categoryId, dbId);
                }
                
                // Update channel categoryIds to use proper DB IDs
                for (Map.Entry<String, List<ChannelEntity>> entry : channelsByCategoryId.entrySet()) {
                    String stringCategoryId = entry.getKey();
                    List<ChannelEntity> categoryChannels = entry.getValue();
                    Long dbCategoryId = categoryIdMapping.get(stringCategoryId);
                    // Streams whose category_id matches no fetched category keep the categoryId of
                    // 0 set earlier.
                    if (dbCategoryId != null) {
                        for (ChannelEntity channel : categoryChannels) {
                            // Set the proper DB ID for channel's foreign key
                            channel.categoryId = dbCategoryId;
                        }
                    }
                }
                
                // Now insert channels with correct category IDs
                repository.insertChannels(channels).get();
                
                Log.d(TAG, "[OK] Xtream data saved to Room database");
                prefs.edit().putLong("last_channel_sync", System.currentTimeMillis()).apply();
                // Delivered after both inserts, so these categories' channels are already stored
                // when the UI receives them.
                postOnMainThread(() -> callback.onCategoriesLoaded(categories));
                
            } catch (Exception e) {
                Log.e(TAG, "Xtream parsing error", e);
                postOnMainThread(() -> callback.onError("Xtream parsing failed: " + e.getMessage()));
            }
        });
    }
    
    /**
     * Returns null for a non-2xx status, any network or I/O error, or a body that is not a JSON
     * array; callers treat null as failure.
     */
    private JSONArray fetchJsonArray(String url) {
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "HTTP error: " + response.code());
                    return null;
                }
                
                String body = response.body().string();
                return new JSONArray(body);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching JSON array", e);
            return null;
        }
    }
    
    /**
     * Returns the text between the first 'param=' and the next '&' or the end of the URL. Example:
     * for '...?username=abc&password=xyz', 'username' gives 'abc' and 'password' gives 'xyz'. The
     * value is returned exactly as written and is placed the same way into the rebuilt URLs.
     */
    private String extractParam(String url, String param) {
        try {
            int start = url.indexOf(param + "=");
            if (start == -1) return null;
            start += param.length() + 1;
            int end = url.indexOf("&", start);
            if (end == -1) end = url.length();
            return url.substring(start, end);
        } catch (Exception e) {
            return null;
        }
    }
    
    // Strips the query string, which may carry credentials, for logging
    private static String withoutQuery(String url) {
        if (url == null) return null;
        // Example: 'h/player_api.php?username=a' is logged as 'h/player_api.php'.
        int q = url.indexOf('?');
        return q == -1 ? url : url.substring(0, q);
    }
    
    /**
     * Age is counted in whole hours since the stored timestamp. With no stored value lastSync is
     * 0, so the age is huge and a refresh starts. Example: 30 hours ago gives 108,000,000 ms /
     * 3,600,000 = 30, which meets the threshold, while 23.9 hours truncates to 23 and does not.
     */
    private void checkAndRefreshCache(String playlistUrl, LoadCallback callback) {
        long lastSync = prefs.getLong("last_channel_sync", 0);
        long hoursSinceSync = (System.currentTimeMillis() - lastSync) / (1000 * 60 * 60);
        
        if (hoursSinceSync >= 24) {
            Log.d(TAG, "Cache is old (" + hoursSinceSync + " hours). Refreshing in background...");
            
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // The refresh reports through its own log-only callback, so its results reach
                    // the UI only through later reads of the database.
                    loadFromNetwork(playlistUrl, new LoadCallback() {
                        @Override
                        public void onCategoriesLoaded(List<CategoryEntity> categories) {
                            Log.d(TAG, "[OK] Background refresh completed");
                        }
                        
                        @Override
                        public void onProgress(int channelsLoaded, boolean isComplete) {
                        }
                        
                        @Override
                        public void onError(String error) {
                            Log.w(TAG, "Background refresh failed: " + error);
                        }
                        
                        @Override
                        public void onComplete() {
                        }
                    });
                }
            });
        }
    }
    
    /**
     * Repository results are re-posted to the main thread, whichever thread the repository calls
     * back on.
     */
    public void getChannelsByCategory(long categoryId, ChannelCallback callback) {
        repository.getChannelsByCategory(categoryId, new ChannelRepository.RepositoryCallback<List<ChannelEntity>>() {
            @Override
            public void onSuccess(List<ChannelEntity> channels) {
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onChannelsLoaded(channels);
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }
    
    /**
     * Takes no callback, so the caller gets no completion or error for this change.
     */
    public void toggleFavorite(long channelId, boolean isFavorite) {
        repository.toggleFavorite(channelId, isFavorite);
        Log.d(TAG, "Channel " + channelId + " favorite: " + isFavorite);
    }
    
    public void getFavoriteChannels(ChannelCallback callback) {
        repository.getFavoriteChannels(new ChannelRepository.RepositoryCallback<List<ChannelEntity>>() {
            @Override
            public void onSuccess(List<ChannelEntity> channels) {
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onChannelsLoaded(channels);
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }
    
    public void markChannelAsPlayed(long channelId) {
        repository.markChannelAsPlayed(channelId);
    }
    
    /**
     * Runs on the pool. Removing the timestamp makes a later cache-hit load see an age counted
     * from 0 and refresh. onComplete may be null; when given, it runs on the main thread even if a
     * delete threw.
     */
    public void clearCache(Runnable onComplete) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    repository.deleteAllCategories().get();
                    repository.deleteAllChannels().get();
                } catch (Exception e) {
                    Log.e(TAG, "Error clearing cache", e);
                }
                prefs.edit().remove("last_channel_sync").apply();
                
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (onComplete != null) {
                            onComplete.run();
                        }
                        Log.d(TAG, "[OK] Cache cleared");
                    }
                });
            }
        });
    }
    
    /**
     * Call last. After shutdown the pool rejects new tasks with RejectedExecutionException, so
     * loadChannels and clearCache can no longer be used.
     */
    public void cleanup() {
        executorService.shutdown();
        repository.shutdown();
    }
    
    private void postOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
