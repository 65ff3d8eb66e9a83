/*
 * Keeps series favorites as a JSON array of IDs in shared preferences, under a key scoped to the
 * current playlist. getPlaylistId picks the scope, from SettingsManager, else from the stored
 * Xtream host, else "default". Each read and write looks up that scope again, so switching
 * playlist switches the favorite set. The first read with no scoped data moves the unscoped legacy
 * array into the current scope.
 */
package com.obnolia.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class SeriesFavoritesManager {
    private static final String TAG = "SeriesFavoritesManager";
    // Legacy key; favorites are stored under this key plus "_" and the playlist ID
    private static final String PREF_SERIES_FAVORITES = "series_favorites";
    private final Context context;
    private final SharedPreferences prefs;
    private final SettingsManager settingsManager;
    
    public SeriesFavoritesManager(Context context) {
        this.context = context;
        // The package name plus "_preferences" is the file name Android uses for an app's default
        // preferences, so favorites share that file.
        this.prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        this.settingsManager = new SettingsManager(context);
    }
    
    /**
     * Get current playlist identifier for favorites scoping
     */
    private String getPlaylistId() {
        try {
            // First try to get from SettingsManager (preferred)
            String playlistId = settingsManager.getCurrentPlaylistId();
            if (TextUtils.isEmpty(playlistId)) {
                // Fallback: derive from the stored Xtream host
                SharedPreferences credsPrefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
                String host = credsPrefs.getString("xtream_host", null);
                if (!TextUtils.isEmpty(host)) {
                    // Normalize host to create unique ID
                    playlistId = host.replaceAll("[^a-zA-Z0-9]", "_");
                }
            }
            // An empty result or any exception falls back to "default", so favorites always have a
            // key.
            return TextUtils.isEmpty(playlistId) ? "default" : playlistId;
        } catch (Exception e) {
            Log.e(TAG, "Error getting playlist ID: " + e.getMessage());
            return "default";
        }
    }

    /**
     * Reads and parses the stored array again on every call, with nothing cached in memory.
     */
    public boolean isFavorite(String seriesId) {
        if (TextUtils.isEmpty(seriesId)) return false;
        Set<String> fav = getFavorites();
        return fav.contains(seriesId);
    }

    public void toggleFavorite(String seriesId) {
        if (TextUtils.isEmpty(seriesId)) return;
        List<String> ids = getFavoritesList();
        // List.remove(Object) drops only the first matching entry, and a new ID is appended at the
        // end, so stored order is insertion order.
        if (ids.contains(seriesId)) {
            ids.remove(seriesId);
        } else {
            ids.add(seriesId);
        }
        saveFavoritesList(ids);
    }

    private Set<String> getFavorites() {
        List<String> list = getFavoritesList();
        return new LinkedHashSet<>(list);
    }

    public List<String> getFavoritesList() {
        // Get current playlist ID to scope favorites per-playlist
        String playlistId = getPlaylistId();
        // For example, the ID "default" gives the key "series_favorites_default".
        String scopedKey = PREF_SERIES_FAVORITES + "_" + playlistId;
        String json = prefs.getString(scopedKey, null);
        // Migration: if no scoped data found, try to migrate from old key
        if (TextUtils.isEmpty(json)) {
            String oldJson = prefs.getString(PREF_SERIES_FAVORITES, null);
            // The legacy array is copied into whichever playlist scope reads first and its key is
            // removed, so later scopes start empty.
            if (!TextUtils.isEmpty(oldJson)) {
                // Migrate old data to new scoped key
                prefs.edit()
                        .putString(scopedKey, oldJson)
                        .remove(PREF_SERIES_FAVORITES) // Remove old key
                        .apply();
                json = oldJson;
                Log.d(TAG, "Migrated series favorites to playlist-specific key: " + scopedKey);
            }
        }
        List<String> out = new ArrayList<>();
        if (json == null || json.isEmpty()) return out;
        // A parse failure is swallowed. It returns an empty list, or the entries read before the
        // failure. Blank entries are skipped.
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                String k = arr.optString(i, null);
                if (k != null && !k.trim().isEmpty()) out.add(k);
            }
        } catch (Exception ignored) {}
        return out;
    }

    private void saveFavoritesList(List<String> ids) {
        try {
            // Get current playlist ID to scope favorites per-playlist
            String playlistId = getPlaylistId();
            // The key is rebuilt here, so a playlist change between read and save writes the list
            // to the new playlist's key.
            String scopedKey = PREF_SERIES_FAVORITES + "_" + playlistId;
            JSONArray arr = new JSONArray();
            for (String k : ids) arr.put(k);
            prefs.edit()
                    .putString(scopedKey, arr.toString())
                    .apply();
            Log.d(TAG, "Saved " + ids.size() + " series favorites for playlist: " + playlistId);
        } catch (Exception e) {
            Log.e(TAG, "Error saving favorites: " + e.getMessage());
        }
    }
    
    /**
     * Clear all series favorites for the current playlist
     */
    public void clearFavorites() {
        String playlistId = getPlaylistId();
        String scopedKey = PREF_SERIES_FAVORITES + "_" + playlistId;
        // Only the current playlist's key is removed; other playlists' favorites and any legacy
        // key stay.
        prefs.edit()
                .remove(scopedKey)
                .apply();
        Log.d(TAG, "Cleared series favorites for playlist: " + playlistId);
    }
}
