/*
 * Keeps a set of favorite movie IDs in a private SharedPreferences file, stored as a JSON array of
 * strings under a key suffixed with the current playlist ID. Every public call resolves that
 * playlist ID afresh through getPlaylistId and reads the whole set with getFavorites, so switching
 * playlists changes which set is seen. toggleFavorite writes the whole set back through
 * saveFavorites. The first read for a playlist whose key is empty moves any value under the older
 * unsuffixed key into it. The LinkedHashSet and the JSON array keep the IDs in insertion order.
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

/**
 * Manages movie favorites, storing them independently from live TV favorites.
 */
public class MovieFavoritesManager {
    private static final String TAG = "MovieFavoritesManager";
    private static final String PREF_NAME = "tvix_movie_favorites";
    private static final String KEY_FAVORITES = "favorite_movies";

    private final SharedPreferences prefs;
    private final Context context;
    private final SettingsManager settingsManager;

    public MovieFavoritesManager(Context ctx) {
        this.context = ctx;
        this.prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.settingsManager = new SettingsManager(ctx);
    }
    
    /**
     * Get current playlist ID for scoping favorites by playlist
     */
    private String getPlaylistId() {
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

    public boolean isFavorite(String movieId) {
        // A null or empty ID is never a favorite, and nothing is read for it.
        if (TextUtils.isEmpty(movieId)) return false;
        return getFavorites().contains(movieId);
    }

    public void toggleFavorite(String movieId) {
        if (TextUtils.isEmpty(movieId)) return;
        // This is a read-modify-write of the whole set. A removed ID leaves the others in order,
        // and a newly added ID goes last.
        Set<String> favs = getFavorites();
        if (favs.contains(movieId)) {
            favs.remove(movieId);
        } else {
            favs.add(movieId);
        }
        saveFavorites(favs);
    }

    private Set<String> getFavorites() {
        String playlistId = getPlaylistId();
        // With no playlist resolved, the key is "favorite_movies_default".
        String favoritesKey = KEY_FAVORITES + "_" + playlistId;
        
        String raw = prefs.getString(favoritesKey, null);
        
        // Migration: If no playlist-specific favorites, check for old global favorites
        if (TextUtils.isEmpty(raw)) {
            String globalRaw = prefs.getString(KEY_FAVORITES, null);
            if (!TextUtils.isEmpty(globalRaw)) {
                // Migrate global favorites to current playlist
                prefs.edit().putString(favoritesKey, globalRaw).remove(KEY_FAVORITES).apply();
                raw = globalRaw;
                Log.d(TAG, "Migrated movie favorites to playlist-specific key: " + favoritesKey);
            }
        }
        
        Set<String> out = new LinkedHashSet<>();
        if (raw == null || raw.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); ++i) {
                String v = arr.optString(i, null);
                // Null or blank entries are dropped, and repeated IDs collapse into one set entry.
                if (v != null && !v.trim().isEmpty()) out.add(v);
            }
        } catch (Exception ignored) {}
        return out;
    }

    private void saveFavorites(Set<String> ids) {
        try {
            String playlistId = getPlaylistId();
            // The key is resolved again at write time, so a save always lands on the playlist that
            // is current then.
            String favoritesKey = KEY_FAVORITES + "_" + playlistId;
            
            JSONArray arr = new JSONArray();
            for (String id : ids) arr.put(id);
            prefs.edit().putString(favoritesKey, arr.toString()).apply();
            
            Log.d(TAG, "Saved " + ids.size() + " movie favorites for playlist: " + playlistId);
        } catch (Exception e) {
            Log.e(TAG, "Error saving favorites: " + e.getMessage());
        }
    }

    /**
     * Removes only the current playlist's key. If the unsuffixed legacy key still exists, the next
     * read migrates it into this playlist again.
     */
    public void clearFavorites() {
        String playlistId = getPlaylistId();
        String favoritesKey = KEY_FAVORITES + "_" + playlistId;
        prefs.edit().remove(favoritesKey).apply();
        Log.d(TAG, "Cleared movie favorites for playlist: " + playlistId);
    }

    // Provide a quick way for UI to fetch favorites as list
    public java.util.List<String> getFavoriteIds() {
        // Returns a fresh list in stored order, so changing it does not touch the saved favorites.
        return new ArrayList<>(getFavorites());
    }
}
