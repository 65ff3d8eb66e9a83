/*
 * Refreshes stored programme-guide rows for channels that already have them, using Xtream
 * credentials kept in shared preferences. doWork reads the credentials, asks the DAO for channel
 * IDs, and calls refreshEPGForChannel for each of the first 50; that method downloads a short
 * listing, parses it with parseXtreamEPG, and replaces the channel's rows. Afterwards expired rows
 * are deleted and the run time is saved in a separate preferences file. Per-channel problems are
 * counted, not fatal; only errors outside that loop ask WorkManager to retry.
 */
package com.obnolia.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obnolia.database.TvixDatabase;
import com.obnolia.database.dao.EPGDao;
import com.obnolia.database.entities.EPGEntity;
import com.obnolia.network.NetworkModule;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background worker to refresh cached EPG data for channels
 */
public class EPGRefreshWorker extends Worker {
    private static final String TAG = "EPGRefreshWorker";
    public static final String UNIQUE_WORK_NAME = "epg_refresh_work";
    
    private final EPGDao epgDao;
    private final OkHttpClient httpClient;
    private final SharedPreferences prefs;
    
    /**
     * Runs each time WorkManager builds the worker; gets the database DAO, the "tvix_data"
     * preferences and the shared HTTP client.
     */
    public EPGRefreshWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.epgDao = TvixDatabase.getInstance(context).epgDao();
        this.prefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        this.httpClient = NetworkModule.getClient(context);
    }
    
    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "EPG refresh worker started");
        
        try {
            // Get Xtream credentials
            String host = prefs.getString("xtream_host", null);
            String username = prefs.getString("xtream_username", null);
            String password = prefs.getString("xtream_password", null);
            
            // isEmpty covers both null and "", so any absent or blank credential ends the run as
            // success, without retries.
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                Log.w(TAG, "Xtream credentials not found, skipping EPG refresh");
                return Result.success(); // Not a failure, just no credentials
            }
            
            // Get list of channels with existing EPG data
            List<String> channelsWithEPG = epgDao.getChannelsWithEPG();
            
            // This early return also skips expired-row cleanup and the timestamp update.
            if (channelsWithEPG.isEmpty()) {
                Log.d(TAG, "No channels with EPG data, skipping refresh");
                return Result.success();
            }
            
            Log.d(TAG, "Refreshing EPG for " + channelsWithEPG.size() + " channels");
            
            int successCount = 0;
            int failCount = 0;
            
            // Refresh EPG for each channel (limited batch to avoid overloading)
            int maxChannels = Math.min(channelsWithEPG.size(), 50);
            // Only the first 50 IDs in DAO order are handled; with 120 channels, 70 get no request
            // this run.
            for (int i = 0; i < maxChannels; i++) {
                String channelId = channelsWithEPG.get(i);
                try {
                    boolean success = refreshEPGForChannel(channelId, host, username, password);
                    if (success) {
                        successCount++;
                    } else {
                        failCount++;
                    }
                    
                    // Small delay to avoid rate limiting
                    Thread.sleep(100);
                } catch (Exception e) {
                    Log.e(TAG, "Error refreshing EPG for channel: " + channelId, e);
                    failCount++;
                }
            }
            
            // Cleanup old EPG data (older than 24 hours)
            long expiryTime = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
            // The cutoff is now minus 86,400,000 ms; the returned count is only logged.
            int deletedCount = epgDao.deleteExpiredEPG(expiryTime);
            
            Log.d(TAG, "EPG refresh completed: " + successCount + " success, " + failCount + " failed, " + deletedCount + " expired entries deleted");
            
            // Update last refresh time
            SharedPreferences epgPrefs = getApplicationContext().getSharedPreferences("epg_cache_prefs", Context.MODE_PRIVATE);
            // Written to "epg_cache_prefs", not the "tvix_data" file holding the credentials.
            epgPrefs.edit().putLong("last_epg_sync", System.currentTimeMillis()).apply();
            
            return Result.success();
            
        } catch (Exception e) {
            Log.e(TAG, "EPG refresh worker failed", e);
            // Reached for failures such as a DAO error, not for individual channel fetches.
            return Result.retry();
        }
    }
    
    /**
     * Refresh EPG for a single channel from Xtream API
     */
    private boolean refreshEPGForChannel(String channelId, String host, String username, String password) {
        try {
            // Username and password are URL-encoded, host and channelId are inserted as they are,
            // so host must carry its http or https scheme or the request builder throws.
            String url = String.format("%s/player_api.php?username=%s&password=%s&action=get_short_epg&stream_id=%s&limit=10", 
                    host, URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8"), channelId);
            
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String body = response.body().string();
                    
                    List<EPGEntity> epgEntries = parseXtreamEPG(channelId, body);
                    
                    // An empty parse result leaves the channel's existing rows untouched and the
                    // method returns false.
                    if (!epgEntries.isEmpty()) {
                        // Delete old EPG for this channel and insert new
                        epgDao.deleteEPGForChannel(channelId);
                        epgDao.insertAll(epgEntries);
                        
                        Log.d(TAG, "Refreshed " + epgEntries.size() + " EPG entries for channel: " + channelId);
                        return true;
                    }
                } else {
                    Log.w(TAG, "EPG fetch failed for channel " + channelId + ": " + response.code());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error refreshing EPG for channel: " + channelId, e);
        }
        
        // False for a non-2xx status, an empty or unparsable listing, or any exception.
        return false;
    }
    
    /**
     * Parse Xtream EPG JSON response
     */
    private List<EPGEntity> parseXtreamEPG(String channelId, String jsonBody) {
        List<EPGEntity> entries = new ArrayList<>();
        
        try {
            JSONObject json = new JSONObject(jsonBody);
            
            // Listings come as "epg_listings" or "epg" array
            JSONArray epgArray = null;
            
            // When both keys exist, "epg_listings" wins.
            if (json.has("epg_listings")) {
                epgArray = json.getJSONArray("epg_listings");
            } else if (json.has("epg")) {
                epgArray = json.getJSONArray("epg");
            }
            
            if (epgArray != null) {
                for (int i = 0; i < epgArray.length(); i++) {
                    JSONObject item = epgArray.getJSONObject(i);
                    
                    EPGEntity entity = new EPGEntity();
                    entity.channelId = channelId;
                    entity.title = item.optString("title", "");
                    entity.description = item.optString("description", "");
                    // Prefers start_timestamp, then start, then 0; values not convertible to a
                    // number also give 0. Seconds become milliseconds, so 1,000 becomes 1,000,000.
                    entity.startTime = item.optLong("start_timestamp", item.optLong("start", 0)) * 1000; // Convert to ms
                    entity.endTime = item.optLong("stop_timestamp", item.optLong("end", 0)) * 1000;
                    entity.cachedAt = System.currentTimeMillis();
                    
                    entries.add(entity);
                }
            }
        } catch (Exception e) {
            // A parse error partway returns the entries built so far, so a listing can be stored
            // partially.
            Log.e(TAG, "Error parsing Xtream EPG", e);
        }
        
        return entries;
    }
}
