package com.obnolia.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * Streams & Series Module - Movie/Series Poster Manager
 * Orchestrates the image resolution hierarchy
 * 
 * Priority:
 * 1. Playlist poster (provided by caller)
 * 2. TMDB fallback
 * 3. Placeholder (handled by caller)
 */
public class PosterManager {
    
    private static final String TAG = "PosterManager";
    
    private final Context context;
    private final TmdbManager tmdbManager;
    
    public PosterManager(Context context) {
        this.context = context;
        this.tmdbManager = new TmdbManager(context);
    }
    
    /**
     * Fetch movie poster using hierarchy
     * 
     * @param playlistPoster Poster URL from the playlist (if available)
     * @param playlistBackdrop Backdrop URL from the playlist (if available)
     * @param movieTitle Movie title (for TMDB lookup)
     * @param movieYear Movie year (for TMDB lookup, can be null)
     * @param language TMDB language (defaults to "en" when empty)
     * @param callback Callback with result
     */
    public void fetchMoviePoster(
            String playlistPoster,
            String playlistBackdrop,
            String movieTitle,
            String movieYear,
            String language,
            PosterCallback callback) {
        
        // With no callback the result has nowhere to go, so no TMDB request is made at all.
        if (callback == null) {
            return;
        }
        
        // TIER 1: Use playlist poster if available
        if (!TextUtils.isEmpty(playlistPoster) && isValidUrl(playlistPoster)) {
            Log.d(TAG, "TIER 1: Using playlist poster: " + playlistPoster);
            callback.onPosterFound(playlistPoster, playlistBackdrop, PosterSource.PLAYLIST);
            return;
        }
        
        // Validate movie title
        if (TextUtils.isEmpty(movieTitle)) {
            // A missing title is reported as not found rather than as an error, because there is
            // nothing to search for.
            Log.w(TAG, "No movie title - cannot fetch from TMDB");
            callback.onPosterNotFound();
            return;
        }
        
        Log.d(TAG, "TIER 2: Playlist poster missing - fetching from TMDB for: " + movieTitle);
        
        // Both null and empty language fall back to "en".
        String lang;
        if (!TextUtils.isEmpty(language)) {
            lang = language;
        } else {
            lang = "en";
        }
        
        // Search TMDB
        tmdbManager.fetchMovieImages(movieTitle, movieYear, lang, new TmdbManager.MovieImagesCallback() {
            @Override
            public void onSuccess(TmdbManager.MovieImages images) {
                // A TMDB match without a poster URL counts as not found, and any TMDB backdrop is
                // dropped in that case.
                if (!TextUtils.isEmpty(images.posterUrl)) {
                    Log.d(TAG, "TIER 2: TMDB poster found: " + images.posterUrl);
                    callback.onPosterFound(images.posterUrl, images.backdropUrl, PosterSource.TMDB);
                } else {
                    Log.w(TAG, "TIER 2: TMDB has no poster for: " + movieTitle);
                    callback.onPosterNotFound();
                }
            }
            
            @Override
            public void onNotFound() {
                Log.w(TAG, "TIER 2: TMDB movie not found: " + movieTitle);
                callback.onPosterNotFound();
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "TIER 2: TMDB error: " + error);
                // TMDB failures go to onError, separate from onPosterNotFound, so the caller can
                // tell a failed lookup from a missing poster.
                callback.onError(error);
            }
        });
    }
    
    /**
     * Fetch series poster using hierarchy
     * 
     * @param playlistPoster Poster URL from the playlist (if available)
     * @param playlistBackdrop Backdrop URL from the playlist (if available)
     * @param seriesTitle Series title (for TMDB lookup)
     * @param seriesYear Series year (for TMDB lookup, can be null)
     * @param language TMDB language (defaults to "en" when empty)
     * @param callback Callback with result
     */
    public void fetchSeriesPoster(
            String playlistPoster,
            String playlistBackdrop,
            String seriesTitle,
            String seriesYear,
            String language,
            PosterCallback callback) {
        
        // Same rules as the movie path: with no callback nothing is fetched.
        if (callback == null) {
            return;
        }
        
        // TIER 1: Use playlist poster if available
        if (!TextUtils.isEmpty(playlistPoster) && isValidUrl(playlistPoster)) {
            // Same http/https prefix check as for movies; the playlist backdrop is passed through
            // as-is.
            Log.d(TAG, "TIER 1: Using playlist poster: " + playlistPoster);
            callback.onPosterFound(playlistPoster, playlistBackdrop, PosterSource.PLAYLIST);
            return;
        }
        
        // Validate series title
        if (TextUtils.isEmpty(seriesTitle)) {
            Log.w(TAG, "No series title - cannot fetch from TMDB");
            callback.onPosterNotFound();
            return;
        }
        
        Log.d(TAG, "TIER 2: Playlist poster missing - fetching from TMDB for: " + seriesTitle);
        
        String lang;
        if (!TextUtils.isEmpty(language)) {
            lang = language;
        } else {
            lang = "en";
        }
        
        // Search TMDB
        tmdbManager.fetchSeriesImages(seriesTitle, seriesYear, lang, new TmdbManager.MovieImagesCallback() {
            // Series lookups reuse the movie image callback type; an empty poster, not found and
            // error map exactly as in the movie path.
            @Override
            public void onSuccess(TmdbManager.MovieImages images) {
                if (!TextUtils.isEmpty(images.posterUrl)) {
                    Log.d(TAG, "TIER 2: TMDB poster found: " + images.posterUrl);
                    callback.onPosterFound(images.posterUrl, images.backdropUrl, PosterSource.TMDB);
                } else {
                    Log.w(TAG, "TIER 2: TMDB has no poster for: " + seriesTitle);
                    callback.onPosterNotFound();
                }
            }
            
            @Override
            public void onNotFound() {
                Log.w(TAG, "TIER 2: TMDB series not found: " + seriesTitle);
                callback.onPosterNotFound();
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "TIER 2: TMDB error: " + error);
                callback.onError(error);
            }
        });
    }
    
    /**
     * Returns a placeholder drawable resource ID (no fetching)
     */
    public static int getPlaceholderPoster(String contentType) {
        // contentType is ignored; every type gets the same system gallery icon.
        return android.R.drawable.ic_menu_gallery;
    }
    
    /**
     * Validate URL format
     */
    private boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Trimming here only affects the check, not the URL that gets delivered.
        String trimmed = url.trim().toLowerCase();
        return trimmed.startsWith("http://") || trimmed.startsWith("https://");
    }
    
    // =====================================================
    // CALLBACK INTERFACE
    // =====================================================
    
    public interface PosterCallback {
        /**
         * Poster found
         * @param posterUrl Poster URL
         * @param backdropUrl Backdrop URL (may be null)
         * @param source Poster source (PLAYLIST, TMDB)
         */
        void onPosterFound(String posterUrl, String backdropUrl, PosterSource source);
        
        /**
         * No poster found from any source
         */
        void onPosterNotFound();
        
        /**
         * Error occurred
         */
        void onError(String error);
    }
    
    /**
     * Poster source
     */
    public enum PosterSource {
        PLAYLIST,   // From the playlist
        TMDB,       // From TMDB
        /**
         * Never produced by this class; callers use it when both tiers give nothing.
         */
        PLACEHOLDER // Fallback placeholder
    }
}
