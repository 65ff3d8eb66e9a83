/*
 * Keeps an ordered list of recently opened movie IDs for each playlist in a private
 * SharedPreferences file, stored as a JSON array under a key suffixed with the playlist ID.
 * addRecent reads the list through getRecentIds, moves or appends the ID at the end, and trims it
 * to the newest 50 before save writes it back, so the list runs oldest first. The first read for a
 * playlist with no stored list moves any value under the unsuffixed key into it.
 */
package com.obnolia.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Manages recent movie IDs, stored per playlist.
 */
public class MovieRecentsManager {
    private static final String TAG = "MovieRecentsManager";
    private static final String PREF_NAME = "tvix_movie_recents";
    private static final String KEY_RECENTS = "recent_movie_ids";
    /**
     * Cap on stored IDs. The oldest entries at the front of the list are dropped first.
     */
    private static final int MAX = 50;

    private final SharedPreferences prefs;
    private final Context context;
    private final SettingsManager settingsManager;

    public MovieRecentsManager(Context ctx) {
        this.context = ctx;
        this.prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.settingsManager = new SettingsManager(ctx);
    }
    
    /**
     * Get current playlist ID for scoping recents by playlist
     */
    private String getPlaylistId() {
        // Same resolution as for favorites: the current playlist ID, else the xtream host with
        // non-alphanumerics replaced by underscores, else "default".
        try {
            String playlistId = settingsManager.getCurrentPlaylistId();
            if (TextUtils.isEmpty(playlistId)) {
                // Fallback to xtream host
                String host = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE)
                    .getString("xtream_host", null);
                if (!TextUtils.isEmpty(host)) {
                    playlistId = host.replaceAll("[^a-zA-Z0-9]", "_");
                }
            }
            return TextUtils.isEmpty(playlistId) ? "default" : playlistId;
        } catch (Exception e) {
            Log.e(TAG, "Error getting playlist ID: " + e.getMessage());
            return "default";
        }
    }

    public void addRecent(String id) {
        if (TextUtils.isEmpty(id)) return;
        List<String> list = getRecentIds();
        // Removing before appending moves an existing ID to the end instead of duplicating it. For
        // example, adding "b" to [a, b, c] gives [a, c, b].
        list.remove(id);
        list.add(id);
        while (list.size() > MAX) list.remove(0);
        // Once there are 51 entries, the front entry (the least recent) is removed until 50
        // remain.
        save(list);
    }

    public List<String> getRecentIds() {
        // This is public and returns a new mutable list, oldest first, which addRecent edits
        // before saving.
        String playlistId = getPlaylistId();
        String recentsKey = KEY_RECENTS + "_" + playlistId;
        
        String raw = prefs.getString(recentsKey, null);
        
        // Migration: If no playlist-specific recents, check for old global recents
        if (TextUtils.isEmpty(raw)) {
            String globalRaw = prefs.getString(KEY_RECENTS, null);
            if (!TextUtils.isEmpty(globalRaw)) {
                // Migrate global recents to current playlist
                prefs.edit().putString(recentsKey, globalRaw).remove(KEY_RECENTS).apply();
                raw = globalRaw;
                Log.d(TAG, "Migrated movie recents to playlist-specific key: " + recentsKey);
            }
        }
        
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); ++i) {
                String v = arr.optString(i, null);
                // Null and empty entries are skipped, and unparseable text gives an empty list.
                if (!TextUtils.isEmpty(v)) out.add(v);
            }
        } catch (Exception ignored) {}
        return out;
    }

    private void save(List<String> ids) {
        try {
            String playlistId = getPlaylistId();
            // The whole list is written under the playlist key that is current at save time,
            // replacing the previous value.
            String recentsKey = KEY_RECENTS + "_" + playlistId;
            
            JSONArray arr = new JSONArray();
            for (String id : ids) arr.put(id);
            prefs.edit().putString(recentsKey, arr.toString()).apply();
            
            Log.d(TAG, "Saved " + ids.size() + " movie recents for playlist: " + playlistId);
        } catch (Exception e) {
            Log.e(TAG, "Error saving recents: " + e.getMessage());
        }
    }

    public void clearRecents() {
        String playlistId = getPlaylistId();
        String recentsKey = KEY_RECENTS + "_" + playlistId;
        // Only this playlist's recents are removed. Other playlists' keys stay untouched.
        prefs.edit().remove(recentsKey).apply();
        Log.d(TAG, "Cleared movie recents for playlist: " + playlistId);
    }
}
