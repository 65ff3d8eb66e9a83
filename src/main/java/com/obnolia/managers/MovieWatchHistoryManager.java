/*
 * Keeps a watch history of movie IDs, newest first, each with the time it was last added. It lives
 * in a private SharedPreferences file as a JSON array of {id, timestamp} objects under one key for
 * all playlists. Every public call reads the whole list through getHistory. addToHistory then
 * moves or inserts the ID at the front, trims the list to 100 and writes it back with saveHistory.
 * Adult items are refused before anything is read or written.
 */
package com.obnolia.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieWatchHistoryManager {
    private static final String PREF_NAME = "tvix_movie_watch_history";
    private static final String KEY_HISTORY = "watch_history";
    /**
     * When the cap is passed, the oldest entries at the end of the list are dropped.
     */
    private static final int MAX_HISTORY_SIZE = 100;

    private final SharedPreferences prefs;

    public MovieWatchHistoryManager(Context ctx) {
        this.prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Add a movie to watch history
     * @param movieId Movie ID
     * @param isAdult Whether movie is adult content
     */
    public void addToHistory(String movieId, boolean isAdult) {
        if (TextUtils.isEmpty(movieId)) return;

        // SECURITY: NEVER save adult content to history
        if (isAdult) {
            Log.d("MovieWatchHistoryManager", "[SECURITY] Adult content blocked from history: " + movieId);
            return;
        }

        List<WatchHistoryItem> history = getHistory();
        
        // Remove if already exists
        for (int i = 0; i < history.size(); i++) {
            if (history.get(i).movieId.equals(movieId)) {
                history.remove(i);
                break;
            }
        }

        // Add to beginning
        history.add(0, new WatchHistoryItem(movieId, System.currentTimeMillis()));

        // Trim to max size
        if (history.size() > MAX_HISTORY_SIZE) {
            // Keeps a view of the first 100 items. It is serialized immediately, so the view is
            // never kept past this call.
            history = history.subList(0, MAX_HISTORY_SIZE);
        }

        saveHistory(history);
    }

    /**
     * Get recent movie IDs
     * @param limit Number of items to return (0 for all)
     * @return List of movie IDs
     */
    public List<String> getRecentMovieIds(int limit) {
        List<WatchHistoryItem> history = getHistory();
        List<String> ids = new ArrayList<>();
        
        // A limit of 0 or less, or one at least the list size, returns everything. For example,
        // limit 5 with 3 entries returns 3 IDs.
        int count = (limit > 0 && limit < history.size()) ? limit : history.size();
        for (int i = 0; i < count; i++) {
            ids.add(history.get(i).movieId);
        }
        
        return ids;
    }

    /**
     * Check if movie is in history
     */
    public boolean isInHistory(String movieId) {
        if (TextUtils.isEmpty(movieId)) return false;
        // A linear scan over a freshly read list, comparing IDs exactly.
        List<WatchHistoryItem> history = getHistory();
        for (WatchHistoryItem item : history) {
            if (item.movieId.equals(movieId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clear watch history
     */
    public void clearHistory() {
        // Removes the single shared key, clearing the history for every playlist at once.
        prefs.edit().remove(KEY_HISTORY).apply();
    }

    private List<WatchHistoryItem> getHistory() {
        // Entries that are not objects or lack a non-empty id are skipped, and a missing timestamp
        // becomes 0. Unparseable text is logged and yields an empty list.
        String raw = prefs.getString(KEY_HISTORY, null);
        List<WatchHistoryItem> history = new ArrayList<>();
        
        if (raw == null || raw.isEmpty()) return history;
        
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj != null) {
                    String id = obj.optString("id", null);
                    long timestamp = obj.optLong("timestamp", 0);
                    
                    if (id != null && !id.isEmpty()) {
                        history.add(new WatchHistoryItem(id, timestamp));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MovieWatchHistoryManager", "Error loading watch history", e);
        }
        
        return history;
    }

    private void saveHistory(List<WatchHistoryItem> history) {
        // The whole list replaces the stored value in the order given, so the caller's list order
        // becomes the saved order.
        try {
            JSONArray arr = new JSONArray();
            for (WatchHistoryItem item : history) {
                JSONObject obj = new JSONObject();
                obj.put("id", item.movieId);
                obj.put("timestamp", item.timestamp);
                arr.put(obj);
            }
            prefs.edit().putString(KEY_HISTORY, arr.toString()).apply();
        } catch (JSONException e) {
            Log.e("MovieWatchHistoryManager", "Error saving watch history", e);
        }
    }

    /**
     * An in-memory form of one JSON entry. It is only built by getHistory and addToHistory and
     * never leaves this class.
     */
    private static class WatchHistoryItem {
        String movieId;
        long timestamp;

        WatchHistoryItem(String movieId, long timestamp) {
            this.movieId = movieId;
            this.timestamp = timestamp;
        }
    }
}
