/*
 * Serves programme guide rows for live channels. When a channel's rows in the Room table are
 * fresh, it answers from there through EPGDao; otherwise it pulls the Xtream get_short_epg JSON
 * over OkHttp, stores the rows and returns them. The public reads and the cleanup run on one
 * single-thread executor, so DAO queries, network calls and callbacks run off the caller's thread,
 * one after another, and callbacks fire on that worker thread. Freshness is judged per channel
 * from each row's cachedAt. A separate last-sync stamp in SharedPreferences is written only after
 * a successful fetch and is read only for statistics. Background refresh goes to a uniquely named
 * WorkManager periodic job, and cleanup stops the executor for good.
 */
package com.obnolia.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.obnolia.database.TvixDatabase;
import com.obnolia.database.dao.EPGDao;
import com.obnolia.database.entities.EPGEntity;
import com.obnolia.workers.EPGRefreshWorker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * EPG Cache Manager with Room Persistence
 * 
 * Features:
 * - Room database persistence (survives app restart)
 * - 24-hour cache TTL with cleanup of expired entries
 * - WorkManager background sync (every 6 hours)
 * 
 * Fetch Order:
 * 1. Room database
 * 2. Remote Xtream API
 */
public class EPGCacheManager {
    private static final String TAG = "EPGCacheManager";
    private static final String PREFS_NAME = "epg_cache_prefs";
    private static final String PREF_LAST_SYNC = "last_epg_sync";
    private static final String PREF_EPG_URL = "epg_url";
    /**
     * 86,400,000 ms, used both for per-channel freshness and as the cut-off in clearExpiredCache;
     * the product is computed in int arithmetic before widening, and it stays below
     * Integer.MAX_VALUE.
     */
    private static final long CACHE_DURATION_MS = 24 * 60 * 60 * 1000; // 24 hours
    /**
     * Period handed to WorkManager; because scheduling uses a unique name with the KEEP policy,
     * later calls do not reset it.
     */
    private static final long SYNC_INTERVAL_HOURS = 6; // Background sync interval
    
    private final Context context;
    private final EPGDao epgDao;
    private final SharedPreferences prefs;
    /**
     * One worker thread runs all queued reads, fetches and deletions in order; after cleanup shuts
     * it down, further execute calls are rejected by the executor.
     */
    private final ExecutorService executorService;
    /**
     * Blocking calls wait up to 30 seconds to connect and 60 seconds between reads before
     * throwing, which the fetch catch turns into onError.
     */
    private final OkHttpClient httpClient;
    
    /**
     * Callback for EPG data
     */
    public interface EPGCallback {
        void onSuccess(List<EPGEntity> epgList);
        void onError(String error);
    }
    
    /**
     * Callback for EPG batch data
     */
    public interface EPGBatchCallback {
        void onSuccess(List<EPGEntity> epgList);
        void onError(String error);
    }
    
    public EPGCacheManager(Context context) {
        // Keeps the application context so the manager can outlive the Activity that created it.
        this.context = context.getApplicationContext();
        this.epgDao = TvixDatabase.getInstance(context).epgDao();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.executorService = Executors.newSingleThreadExecutor();
        this.httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    }
    
    /**
     * Get EPG for a specific channel
     * Order: Room DB -> Remote API
     */
    public void getEPG(String channelId, EPGCallback callback) {
        // A null or empty channel id or a missing callback returns silently, and no callback ever
        // fires.
        if (TextUtils.isEmpty(channelId) || callback == null) return;
        
        executorService.execute(() -> {
            try {
                // 1. Check Room database
                List<EPGEntity> cachedEPG = epgDao.getEPGForChannel(channelId);
                
                // Check if cache is still valid
                if (!cachedEPG.isEmpty() && !isChannelCacheExpired(cachedEPG)) {
                    // Reached only when rows exist and the newest was cached within 24 hours; rows
                    // cached 23 hours ago are returned as they are, while rows cached 25 hours ago
                    // fall through to the network.
                    Log.d(TAG, "EPG cache HIT for channel: " + channelId + " (" + cachedEPG.size() + " entries)");
                    callback.onSuccess(cachedEPG);
                    return;
                }
                
                // An empty result and stale rows both lead to a refetch; nothing on this path
                // deletes the stale rows, only clearExpiredCache removes them.
                Log.d(TAG, "EPG cache MISS for channel: " + channelId + ", fetching from network");
                
                // 2. Fetch from remote API
                fetchAndCacheEPG(channelId, callback);
                
            } catch (Exception e) {
                // fetchAndCacheEPG catches and reports its own errors, so this catch only sees
                // failures from the DAO query, the expiry check or the cache-hit callback.
                Log.e(TAG, "Error getting EPG for channel: " + channelId, e);
                callback.onError("EPG error: " + e.getMessage());
            }
        });
    }
    
    /**
     * Get EPG for multiple channels from Room;
     * on a cache miss, schedules background sync
     */
    public void getEPGBatch(List<String> channelIds, EPGBatchCallback callback) {
        // Null or empty input, or a missing callback, returns without any callback.
        if (channelIds == null || channelIds.isEmpty() || callback == null) return;
        
        executorService.execute(() -> {
            try {
                List<EPGEntity> allEPG = new ArrayList<>();
                // Becomes true if any channel that has cached rows has gone stale; channels with
                // no rows never set it.
                boolean expired = false;
                
                // Query Room for each channel
                for (String channelId : channelIds) {
                    List<EPGEntity> channelEPG = epgDao.getEPGForChannel(channelId);
                    allEPG.addAll(channelEPG);
                    // For three channels where one has no rows and two are fresh, the result is
                    // still a hit that returns only the two channels' rows.
                    expired |= !channelEPG.isEmpty() && isChannelCacheExpired(channelEPG);
                }
                
                if (!allEPG.isEmpty() && !expired) {
                    Log.d(TAG, "EPG batch cache HIT: " + allEPG.size() + " entries");
                    callback.onSuccess(allEPG);
                } else {
                    Log.d(TAG, "EPG batch cache MISS, triggering background sync");
                    // Trigger background sync
                    callback.onError("EPG cache expired, syncing in background");
                    scheduleBackgroundSync();
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error getting EPG batch", e);
                callback.onError("EPG batch error: " + e.getMessage());
            }
        });
    }
    
    /**
     * Fetch EPG from remote API and cache to Room
     */
    private void fetchAndCacheEPG(String channelId, EPGCallback callback) {
        // Runs on the executor thread and blocks on the HTTP call; each path, including missing
        // credentials, an empty parse and an exception, ends in a callback.
        try {
            // Fetch from Xtream API (uses stored credentials)
            SharedPreferences tvixPrefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
            // Credentials come from the app-wide tvix_data preferences, the same store HomeManager
            // keeps the playlist choice in.
            String host = tvixPrefs.getString("xtream_host", null);
            String username = tvixPrefs.getString("xtream_username", null);
            String password = tvixPrefs.getString("xtream_password", null);
            
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                callback.onError("Xtream credentials not found");
                return;
            }
            
            // Username and password are URL-encoded, but host and channelId are inserted as given,
            // so host must carry its scheme and channelId must already be URL-safe.
            String url = String.format("%s/player_api.php?username=%s&password=%s&action=get_short_epg&stream_id=%s&limit=10",
                    host, URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8"), channelId);
            
            Request request = new Request.Builder()
                .url(url)
                .build();
            
            // try-with-resources closes the response, and with it the body, on every path out of
            // this block.
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    // A body that isn't valid JSON yields an empty list from the parser rather
                    // than an exception, so it ends in the No EPG data branch.
                    List<EPGEntity> epgEntries = parseXtreamEPG(channelId, responseBody);
                    
                    if (!epgEntries.isEmpty()) {
                        // Cache to Room
                        epgDao.insertAll(epgEntries);
                        // Rows are stored before the callback, so the next getEPG for this channel
                        // within 24 hours is served from Room.
                        Log.d(TAG, "Cached " + epgEntries.size() + " EPG entries for channel: " + channelId);
                        
                        // Update last sync time
                        prefs.edit()
                            .putLong(PREF_LAST_SYNC, System.currentTimeMillis())
                            .apply();
                        
                        // The global last-sync stamp moves on any single channel's successful
                        // fetch, so CacheStats.expired tracks the latest fetch of any channel, not
                        // the whole guide.
                        callback.onSuccess(epgEntries);
                    } else {
                        callback.onError("No EPG data available");
                    }
                } else {
                    // A non-2xx status, or a missing body, is reported with the HTTP status code.
                    callback.onError("EPG fetch failed: " + response.code());
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error fetching EPG", e);
            callback.onError("EPG fetch error: " + e.getMessage());
        }
    }
    
    /**
     * Parse Xtream EPG JSON response
     */
    private List<EPGEntity> parseXtreamEPG(String channelId, String jsonResponse) {
        // Every row is tagged with the requested channelId rather than an id from the response,
        // and an error part way through the array returns the rows built so far.
        List<EPGEntity> epgList = new ArrayList<>();
        
        try {
            JSONObject root = new JSONObject(jsonResponse);
            // Stays null when neither epg_listings nor epg exists, which returns an empty list.
            JSONArray epgListings = null;
            
            // Xtream can have different response formats
            if (root.has("epg_listings")) {
                epgListings = root.getJSONArray("epg_listings");
            } else if (root.has("epg")) {
                epgListings = root.getJSONArray("epg");
            }
            
            if (epgListings != null) {
                for (int i = 0; i < epgListings.length(); i++) {
                    JSONObject epgItem = epgListings.getJSONObject(i);
                    
                    EPGEntity entity = new EPGEntity();
                    entity.channelId = channelId;
                    entity.title = epgItem.optString("title", "");
                    entity.description = epgItem.optString("description", "");
                    // Seconds become milliseconds, so a start_timestamp of 1,700,000,000 becomes
                    // 1,700,000,000,000; it falls back to the start key and then to 0 when neither
                    // yields a number, so startTime can be 0.
                    entity.startTime = epgItem.optLong("start_timestamp", epgItem.optLong("start", 0)) * 1000L;
                    entity.endTime = epgItem.optLong("stop_timestamp", epgItem.optLong("end", 0)) * 1000L;
                    // isChannelCacheExpired and clearExpiredCache measure age from this stamp, so
                    // all rows of one fetch share roughly the same age.
                    entity.cachedAt = System.currentTimeMillis();
                    
                    epgList.add(entity);
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error parsing Xtream EPG", e);
        }
        
        return epgList;
    }
    
    /**
     * Fetch and parse XMLTV format EPG
     */
    private List<EPGEntity> parseXMLTV(String xmltvUrl) {
        // Downloads an XMLTV document and reads it line by line, expecting each programme's
        // opening tag, title, desc and closing tag to begin their own lines; unlike
        // parseXtreamEPG, channel ids come from the file, and rows are only returned, not stored.
        List<EPGEntity> epgList = new ArrayList<>();
        
        try {
            Request request = new Request.Builder()
                .url(xmltvUrl)
                .get()
                .build();
            
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful() || response.body() == null) {
                Log.w(TAG, "XMLTV fetch failed: " + (response != null ? response.code() : -1));
                response.close();
                return epgList;
            }
            
            // Simple line-based XMLTV parser, assumes basic structure
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(response.body().byteStream())
            );
            
            String line;
            // State of the programme being read, filled by its opening, title and desc lines and
            // cleared at each closing tag.
            String currentChannelId = null;
            String currentTitle = null;
            String currentDesc = null;
            long currentStart = 0;
            long currentEnd = 0;
            
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                
                if (line.startsWith("<programme")) {
                    // Parse programme attributes
                    // <programme channel="channel_id" start="20240101120000 +0000" stop="20240101130000 +0000">
                    currentChannelId = extractAttribute(line, "channel");
                    String startStr = extractAttribute(line, "start");
                    String stopStr = extractAttribute(line, "stop");
                    
                    // Start and stop become epoch milliseconds through parseXMLTVTime; a missing
                    // or malformed attribute leaves 0.
                    currentStart = parseXMLTVTime(startStr);
                    currentEnd = parseXMLTVTime(stopStr);
                    
                } else if (line.startsWith("<title")) {
                    // Only title text on the same line as its opening tag is captured; a title
                    // split over lines gives an empty string, and the programme is then skipped.
                    currentTitle = extractXMLContent(line);
                } else if (line.startsWith("<desc")) {
                    currentDesc = extractXMLContent(line);
                } else if (line.startsWith("</programme>")) {
                    // Save programme
                    if (!TextUtils.isEmpty(currentChannelId) && !TextUtils.isEmpty(currentTitle)) {
                        // A programme is kept only when it has a non-empty channel and title; a
                        // missing desc becomes an empty string.
                        EPGEntity entity = new EPGEntity();
                        entity.channelId = currentChannelId;
                        entity.title = currentTitle;
                        entity.description = currentDesc != null ? currentDesc : "";
                        entity.startTime = currentStart;
                        entity.endTime = currentEnd;
                        entity.cachedAt = System.currentTimeMillis();
                        
                        epgList.add(entity);
                    }
                    
                    // Reset
                    currentChannelId = null;
                    // Clearing these fields stops a title or desc from one programme leaking into
                    // a following programme that lacks them.
                    currentTitle = null;
                    currentDesc = null;
                    currentStart = 0;
                    currentEnd = 0;
                }
            }
            
            reader.close();
            response.close();
            
        } catch (Exception e) {
            Log.e(TAG, "Error parsing XMLTV", e);
        }
        
        return epgList;
    }
    
    /**
     * Check if cache is expired (>24 hours)
     */
    private boolean isCacheExpired() {
        // Reads the single stamp written by fetchAndCacheEPG; before any fetch it defaults to 0,
        // so the elapsed time is the whole epoch and the result is expired.
        long lastSync = prefs.getLong(PREF_LAST_SYNC, 0);
        long now = System.currentTimeMillis();
        long timeSinceSync = now - lastSync;
        
        boolean expired = timeSinceSync > CACHE_DURATION_MS;
        if (expired) {
            // Elapsed time is logged in whole minutes, so 90,000,000 ms logs as 1500 minutes.
            Log.d(TAG, "EPG cache expired (last sync: " + (timeSinceSync / 1000 / 60) + " minutes ago)");
        }
        
        return expired;
    }
    
    /**
     * Check if one channel's cached rows are expired, using the newest cachedAt among them
     */
    private boolean isChannelCacheExpired(List<EPGEntity> entries) {
        // Starting from 0 makes an empty list count as expired, though callers pass only non-empty
        // lists; taking the newest stamp means one fresh row keeps the channel's older rows
        // counted as fresh too.
        long newest = 0;
        for (EPGEntity entry : entries) {
            newest = Math.max(newest, entry.cachedAt);
        }
        return System.currentTimeMillis() - newest > CACHE_DURATION_MS;
    }
    
    /**
     * Clear expired EPG cache
     */
    public void clearExpiredCache() {
        executorService.execute(() -> {
            try {
                // With now at 100,000,000 ms the cut-off is 13,600,000 ms; which column
                // deleteExpiredEPG compares against it is decided by the DAO.
                long expiryTime = System.currentTimeMillis() - CACHE_DURATION_MS;
                int deleted = epgDao.deleteExpiredEPG(expiryTime);
                Log.d(TAG, "Cleared " + deleted + " expired EPG entries");
            } catch (Exception e) {
                Log.e(TAG, "Error clearing expired cache", e);
            }
        });
    }
    
    /**
     * Schedule background EPG sync with WorkManager (every 6 hours)
     */
    public void scheduleBackgroundSync() {
        try {
            // The periodic job runs only while the device has a network connection.
            Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
            
            PeriodicWorkRequest syncRequest = new PeriodicWorkRequest.Builder(
                EPGRefreshWorker.class,
                SYNC_INTERVAL_HOURS,
                TimeUnit.HOURS
            )
                .setConstraints(constraints)
                .addTag("epg_sync")
                .build();
            
            // KEEP leaves an existing job with this name untouched, so getEPGBatch can call this
            // on every miss without restarting the schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "epg_background_sync",
                ExistingPeriodicWorkPolicy.KEEP,
                syncRequest
            );
            
            Log.d(TAG, "Scheduled background EPG sync (every " + SYNC_INTERVAL_HOURS + " hours)");
            
        } catch (Exception e) {
            Log.e(TAG, "Error scheduling background sync", e);
        }
    }
    
    /**
     * Cancel background sync
     */
    public void cancelBackgroundSync() {
        try {
            // Cancels by the same unique name used when scheduling; the epg_sync tag plays no part
            // here.
            WorkManager.getInstance(context).cancelUniqueWork("epg_background_sync");
            Log.d(TAG, "Cancelled background EPG sync");
        } catch (Exception e) {
            Log.e(TAG, "Error cancelling background sync", e);
        }
    }
    
    /**
     * Get cache statistics
     */
    public CacheStats getCacheStats() {
        // Unlike the other reads, this runs the DAO counts synchronously on the calling thread;
        // any failure returns zero counts with expired set.
        try {
            int totalEntries = epgDao.getTotalEPGCount();
            int uniqueChannels = epgDao.getUniqueChannelCount();
            long lastSync = prefs.getLong(PREF_LAST_SYNC, 0);
            boolean expired = isCacheExpired();
            
            return new CacheStats(totalEntries, uniqueChannels, lastSync, expired);
            
        } catch (Exception e) {
            Log.e(TAG, "Error getting cache stats", e);
            return new CacheStats(0, 0, 0, true);
        }
    }
    
    /**
     * Cache statistics
     */
    public static class CacheStats {
        public final int totalEntries;
        public final int uniqueChannels;
        /**
         * A value of 0 means no successful fetch has been recorded.
         */
        public final long lastSyncTime;
        public final boolean expired;
        
        public CacheStats(int totalEntries, int uniqueChannels, long lastSyncTime, boolean expired) {
            this.totalEntries = totalEntries;
            this.uniqueChannels = uniqueChannels;
            this.lastSyncTime = lastSyncTime;
            this.expired = expired;
        }
    }
    
    // Helper methods
    
    private String extractAttribute(String xml, String attribute) {
        try {
            // Finds the first occurrence of name=" and reads up to the next quote, so
            // channel="ch1" gives ch1; an absent attribute or an empty value gives an empty
            // string.
            String pattern = attribute + "=\"";
            int start = xml.indexOf(pattern);
            if (start >= 0) {
                start += pattern.length();
                int end = xml.indexOf("\"", start);
                if (end > start) {
                    return xml.substring(start, end);
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        return "";
    }
    
    private String extractXMLContent(String xml) {
        try {
            // indexOf returns -1 when there is no '>', so start becomes 0; for <title
            // lang="en">News</title> the text between the first '>' and the next '<' is News.
            int start = xml.indexOf(">") + 1;
            int end = xml.indexOf("<", start);
            if (end > start) {
                return xml.substring(start, end).trim();
            }
        } catch (Exception e) {
            // Ignore
        }
        return "";
    }
    
    private long parseXMLTVTime(String timeStr) {
        try {
            // Null, empty or text shorter than 14 characters gives 0.
            if (TextUtils.isEmpty(timeStr) || timeStr.length() < 14) return 0;
            
            // Format: YYYYMMDDHHmmss +HHmm
            String dateTime = timeStr.substring(0, 14);
            
            // Only the first 14 digits are parsed, in the default time zone, so the offset that
            // follows them plays no part in the result.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = sdf.parse(dateTime);
            return date != null ? date.getTime() : 0;
            
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Cleanup resources
     */
    public void cleanup() {
        // shutdownNow interrupts a running task and drops queued ones, whose callbacks then never
        // fire.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
        }
    }
}
