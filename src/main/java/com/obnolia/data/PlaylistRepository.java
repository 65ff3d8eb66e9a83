package com.obnolia.data;

import android.content.Context;

/**
 * Contract for playlist/cache retrieval and storage.
 */
public interface PlaylistRepository {
    /** Return the primary playlist URL from stored playlist data, or null. */
    String getPrimaryPlaylistUrl(Context context);

    /**
     * Download and cache M3U content.
     * @return true if a valid M3U was fetched and saved; false otherwise
     */
    boolean refreshPlaylistCache(Context context);

    /** Check if cached M3U content looks valid. */
    boolean isPlaylistCacheValid(Context context);
}
