/*
 * Saves and restores movie and series playback positions in a private SharedPreferences file,
 * scoping each key by the current playlist. Values are stored as "position:savedAtMillis". Reads
 * delete entries that are older than three days or malformed, and report positions under 30
 * seconds as 0. Reads also move any position found under the older unscoped key to the scoped one.
 * Every save triggers a sweep of expired or malformed entries, and clearAll removes only the
 * current playlist's keys.
 */
package com.obnolia.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

public class PlaybackResumeManager {
    private static final String TAG = "PlaybackResumeManager";
    private static final String PREF_NAME = "tvix_playback_resume";
    /**
     * Equals 259,200,000 ms, compared against the timestamp half of each stored value.
     */
    private static final long TTL_MS = 1000L * 60L * 60L * 24L * 3; // 3 days

    private final SharedPreferences prefs;
    private final Context context;
    private final SettingsManager settingsManager;

    public PlaybackResumeManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.settingsManager = new SettingsManager(context);
    }
    
    /**
     * Get current playlist ID used to scope saved positions
     */
    private String getPlaylistId() {
        // Prefers the settings' current playlist id, then the saved Xtream host with every
        // non-alphanumeric character turned into "_" (e.g. "a.b:80" gives "a_b_80"), and otherwise
        // "default".
        try {
            String playlistId = settingsManager.getCurrentPlaylistId();
            if (TextUtils.isEmpty(playlistId)) {
                // Try to get from Xtream settings if available
                SharedPreferences xtreamPrefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
                String host = xtreamPrefs.getString("xtream_host", null);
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

    public void saveMoviePosition(String streamId, long positionMs) {
        if (TextUtils.isEmpty(streamId)) return;
        String playlistId = getPlaylistId();
        // Keys take the form movie_<playlist>_<streamId>, so the same stream id under two
        // playlists keeps separate positions.
        savePositionInternal("movie_" + playlistId + "_" + streamId, positionMs);
    }

    public long getMoviePosition(String streamId) {
        if (TextUtils.isEmpty(streamId)) return 0L;
        String playlistId = getPlaylistId();
        long position = getPositionInternal("movie_" + playlistId + "_" + streamId);
        
        // Fallback: try old key format for backward compatibility
        if (position == 0L) {
            position = getPositionInternal("movie_" + streamId);
            if (position > 0L) {
                // Migrate old data to new key format
                saveMoviePosition(streamId, position);
                clearPositionInternal("movie_" + streamId);
                Log.d(TAG, "Migrated movie position to playlist-specific key");
            }
        }
        
        return position;
    }

    public void clearMoviePosition(String streamId) {
        if (TextUtils.isEmpty(streamId)) return;
        String playlistId = getPlaylistId();
        clearPositionInternal("movie_" + playlistId + "_" + streamId);
    }

    public void saveSeriesPosition(String compositeKey, long positionMs) {
        if (TextUtils.isEmpty(compositeKey)) return;
        String playlistId = getPlaylistId();
        // Same layout as movies with a series_ prefix; the composite key is used exactly as given.
        savePositionInternal("series_" + playlistId + "_" + compositeKey, positionMs);
    }

    public long getSeriesPosition(String compositeKey) {
        if (TextUtils.isEmpty(compositeKey)) return 0L;
        String playlistId = getPlaylistId();
        long position = getPositionInternal("series_" + playlistId + "_" + compositeKey);
        
        // Fallback: try old key format for backward compatibility
        if (position == 0L) {
            position = getPositionInternal("series_" + compositeKey);
            if (position > 0L) {
                // Migrate old data to new key format
                saveSeriesPosition(compositeKey, position);
                clearPositionInternal("series_" + compositeKey);
                Log.d(TAG, "Migrated series position to playlist-specific key");
            }
        }
        
        return position;
    }

    public void clearSeriesPosition(String compositeKey) {
        if (TextUtils.isEmpty(compositeKey)) return;
        String playlistId = getPlaylistId();
        clearPositionInternal("series_" + playlistId + "_" + compositeKey);
    }

    private void savePositionInternal(String key, long positionMs) {
        // A non-positive position removes the saved entry
        if (positionMs <= 0) {
            clearPositionInternal(key);
            return;
        }
        long now = System.currentTimeMillis();
        // For example, 125000 saved at time T is stored as "125000:T"; the sweep that follows runs
        // on every save.
        String value = positionMs + ":" + now;
        prefs.edit().putString(key, value).apply();
        cleanupExpired();
    }

    private long getPositionInternal(String key) {
        String raw = prefs.getString(key, null);
        if (TextUtils.isEmpty(raw)) return 0L;
        // A value that does not split on ":" into exactly two parts is deleted, as is one with a
        // non-numeric part.
        String[] parts = raw.split(":");
        if (parts.length != 2) {
            prefs.edit().remove(key).apply();
            return 0L;
        }
        try {
            long pos = Long.parseLong(parts[0]);
            long ts = Long.parseLong(parts[1]);
            
            // Check TTL
            if (System.currentTimeMillis() - ts > TTL_MS) {
                prefs.edit().remove(key).apply();
                return 0L;
            }
            
            // Also check if position is too early (less than 30 seconds)
            if (pos < 30000) {
                return 0L;
            }
            
            return pos;
        } catch (NumberFormatException e) {
            prefs.edit().remove(key).apply();
            return 0L;
        }
    }

    private void clearPositionInternal(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * Scans every entry in this file, skipping non-string values. It deletes empty, malformed or
     * expired ones through one lazily created editor that is applied once. Any exception is
     * swallowed, so the sweep never makes a save fail.
     */
    private void cleanupExpired() {
        // Purge expired or malformed entries
        try {
            long now = System.currentTimeMillis();
            Map<String, ?> all = prefs.getAll();
            if (all == null || all.isEmpty()) return;
            SharedPreferences.Editor editor = null;
            for (Map.Entry<String, ?> e : all.entrySet()) {
                Object v = e.getValue();
                if (!(v instanceof String)) continue;
                String raw = (String) v;
                if (TextUtils.isEmpty(raw)) {
                    if (editor == null) editor = prefs.edit();
                    editor.remove(e.getKey());
                    continue;
                }
                String[] parts = raw.split(":");
                if (parts.length != 2) {
                    if (editor == null) editor = prefs.edit();
                    editor.remove(e.getKey());
                    continue;
                }
                try {
                    long ts = Long.parseLong(parts[1]);
                    if (now - ts > TTL_MS) {
                        if (editor == null) editor = prefs.edit();
                        editor.remove(e.getKey());
                    }
                } catch (NumberFormatException ex) {
                    if (editor == null) editor = prefs.edit();
                    editor.remove(e.getKey());
                }
            }
            if (editor != null) editor.apply();
        } catch (Exception ignored) {}
    }
    
    public void clearAll() {
        String playlistId = getPlaylistId();
        try {
            // Clear only current playlist data
            Map<String, ?> all = prefs.getAll();
            if (all == null || all.isEmpty()) return;
            
            SharedPreferences.Editor editor = prefs.edit();
            int clearedCount = 0;
            
            // Matching by prefix keeps other playlists' entries and unscoped legacy entries.
            for (String key : all.keySet()) {
                // Only clear keys that start with the current playlist's movie or series prefix
                if (key.startsWith("movie_" + playlistId + "_")
                        || key.startsWith("series_" + playlistId + "_")) {
                    editor.remove(key);
                    clearedCount++;
                }
            }
            
            editor.apply();
            Log.d(TAG, "Cleared " + clearedCount + " resume positions for playlist: " + playlistId);
        } catch (Exception e) {
            Log.e(TAG, "Error clearing resume positions: " + e.getMessage());
            // Fallback to clearing all
            prefs.edit().clear().apply();
        }
    }
}
