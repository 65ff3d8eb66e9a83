package com.obnolia.utils;

import android.util.Log;

/**
 * Playlist filtering disabled: all playlists are allowed.
 */
public final class PlaylistFilterUtils {

    private static final String TAG = "PlaylistFilter";

    private PlaylistFilterUtils() {
        // Utility class
    }

    /**
     * Always returns false, so no entry is treated as a demo. Only the id is logged.
     */
    public static boolean isAdminDemoEntry(String id, String name, String type, String url) {
        // The playlist URL may carry account credentials, so only the id is logged
        Log.d(TAG, "Demo filter disabled, allowing playlist: " + id);
        return false;
    }
}
