/*
 * Backs the home screen: it builds a fixed list of dashboard tiles, loads recently watched and
 * partly watched movies, starts the main activities and stores the chosen playlist. Movie lists
 * start as ids from MovieRecentsManager, are resolved through MovieRepository on a single-thread
 * executor, converted to Movie objects and handed to ContentCallback on that worker thread. The
 * playlist choice lives in the shared tvix_data preferences, where an empty current_playlist_url
 * means none is chosen. shutdown stops both this executor and the repository, so later loads can't
 * run.
 */
package com.obnolia.managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.obnolia.activities.MovieActivity;
import com.obnolia.activities.RebuiltChannelPageActivity;
import com.obnolia.activities.SeriesActivity;
import com.obnolia.activities.SettingsActivity;
import com.obnolia.database.entities.MovieEntity;
import com.obnolia.models.Movie;
import com.obnolia.repository.MovieRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeManager {
    private static final String TAG = "HomeManager";
    /**
     * Stored as passed in rather than as the application context; each navigation adds
     * FLAG_ACTIVITY_NEW_TASK, which lets startActivity work from a non-Activity context too.
     */
    private Context context;
    private SharedPreferences prefs;
    private MovieRepository movieRepository;
    private ExecutorService executorService;

    /**
     * The loads in this class report failure as an empty list through onContentLoaded and never
     * call onError.
     */
    public interface ContentCallback {
        void onContentLoaded(List<?> items);
        void onError(String error);
    }

    public interface SeriesCallback {
        void onSeriesLoaded(List<?> series);
        void onError(String error);
    }

    /**
     * getDashboardItems adds no tile of type SETTINGS, though the enum offers it.
     */
    public static class DashboardItem {
        public String id;
        public String title;
        public String subtitle;
        public Type type;

        public enum Type {
            LIVE_TV,
            MOVIES,
            SERIES,
            FAVORITES,
            RECENT,
            SETTINGS
        }

        public DashboardItem(String id, String title, String subtitle, Type type) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.type = type;
        }
    }

    public static class PlaylistInfo {
        public String url;
        public String name;
        public long selectedAt;

        public PlaylistInfo(String url, String name, long selectedAt) {
            this.url = url;
            this.name = name;
            this.selectedAt = selectedAt;
        }

        /**
         * True for a null or empty url; getCurrentPlaylist yields an empty url when nothing is
         * saved.
         */
        public boolean isEmpty() {
            return url == null || url.isEmpty();
        }
    }

    public HomeManager(Context context) {
        this.context = context;
        // The same tvix_data store that EPGCacheManager reads Xtream credentials from.
        this.prefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        this.movieRepository = new MovieRepository(context);
        this.executorService = Executors.newSingleThreadExecutor();
    }

    public List<DashboardItem> getDashboardItems() {
        List<DashboardItem> items = new ArrayList<>();
        // Tiles are returned in the order they are added here, with fixed Turkish titles and
        // subtitles.
        items.add(new DashboardItem("live_tv", "Canlı TV", "Yayındaki kanallar", DashboardItem.Type.LIVE_TV));
        items.add(new DashboardItem("movies", "Filmler", "Son eklenen filmler", DashboardItem.Type.MOVIES));
        items.add(new DashboardItem("series", "Diziler", "Popüler diziler", DashboardItem.Type.SERIES));
        items.add(new DashboardItem("favorites", "Favorilerim", "Favori içerikler", DashboardItem.Type.FAVORITES));
        items.add(new DashboardItem("recent", "Son İzlenenler", "Devam et", DashboardItem.Type.RECENT));
        Log.d(TAG, "Dashboard items loaded: " + items.size());
        return items;
    }

    /**
     * Returns the movies whose ids MovieRecentsManager lists, resolved from the database; a null
     * callback returns silently.
     */
    public void loadLatestMovies(ContentCallback callback) {
        if (callback == null) return;
        
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Get recent movie IDs first
                    MovieRecentsManager recentsManager = new MovieRecentsManager(context);
                    List<String> recentIds = recentsManager.getRecentIds();
                    
                    if (recentIds == null || recentIds.isEmpty()) {
                        Log.d(TAG, "No recent movies found");
                        callback.onContentLoaded(new ArrayList<>());
                        return;
                    }
                    
                    // Load full movie data for these IDs from database
                    List<MovieEntity> movieEntities = 
                        movieRepository.getMoviesByStreamIdsSync(recentIds);
                    
                    // Convert to Movie model
                    List<Movie> movies = new ArrayList<>();
                    // Ids with no database row drop out, so the list can be shorter than
                    // recentIds, as the log line reports.
                    for (MovieEntity entity : movieEntities) {
                        movies.add(convertEntityToMovie(entity));
                    }
                    
                    Log.d(TAG, "Loaded " + movies.size() + " latest movies from " + recentIds.size() + " IDs");
                    callback.onContentLoaded(movies);
                } catch (Exception e) {
                    Log.e(TAG, "Error loading latest movies: " + e.getMessage());
                    // Errors become an empty list, so a caller can't tell a failure from having no
                    // recent movies.
                    callback.onContentLoaded(new ArrayList<>());
                }
            }
        });
    }

    public void loadLatestSeries(int limit, SeriesCallback callback) {
        new SeriesManager(context);
        Log.d(TAG, "Loading latest series (limit: " + limit + ")");
    }

    public void loadContinueWatching(ContentCallback callback) {
        if (callback == null) return;
        
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Get recent movie IDs
                    MovieRecentsManager recentsManager = new MovieRecentsManager(context);
                    List<String> recentIds = recentsManager.getRecentIds();
                    
                    if (recentIds == null || recentIds.isEmpty()) {
                        Log.d(TAG, "No recent movies for continue watching");
                        callback.onContentLoaded(new ArrayList<>());
                        return;
                    }
                    
                    // Load movie data from database
                    List<MovieEntity> movieEntities = 
                        movieRepository.getMoviesByStreamIdsSync(recentIds);
                    
                    // Filter by stored watch progress and convert
                    List<Movie> continueWatching = new ArrayList<>();
                    SharedPreferences watchPrefs = context.getSharedPreferences("watch_progress", Context.MODE_PRIVATE);
                    
                    for (MovieEntity entity : movieEntities) {
                        // Progress for each movie is stored under movie_ followed by its streamId
                        // in the watch_progress preferences.
                        String progressKey = "movie_" + entity.streamId;
                        // A movie is kept only when its stored value is 1 to 89: 45 is kept, while
                        // 0 (also the value when the key is missing) and 90 or more are dropped.
                        int progress = watchPrefs.getInt(progressKey, 0);
                        
                        // Only include if user has started watching (progress > 0) but not finished (progress < 90%)
                        if (progress > 0 && progress < 90) {
                            Movie movie = convertEntityToMovie(entity);
                            continueWatching.add(movie);
                        }
                    }
                    
                    Log.d(TAG, "Continue watching: " + continueWatching.size() + " in-progress movies from " + movieEntities.size() + " total");
                    callback.onContentLoaded(continueWatching);
                } catch (Exception e) {
                    Log.e(TAG, "Error loading continue watching: " + e.getMessage());
                    callback.onContentLoaded(new ArrayList<>());
                }
            }
        });
    }

    public void navigateToLiveTV() {
        Intent intent = new Intent(context, RebuiltChannelPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        Log.d(TAG, "Navigating to Live TV");
    }

    public void navigateToMovies() {
        Intent intent = new Intent(context, MovieActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        Log.d(TAG, "Navigating to Movies");
    }

    public void navigateToSeries() {
        Intent intent = new Intent(context, SeriesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        Log.d(TAG, "Navigating to Series");
    }

    public void navigateToSettings() {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        Log.d(TAG, "Navigating to Settings");
    }

    /**
     * True while no playlist url is saved, since the default is an empty string.
     */
    public boolean shouldShowPlaylistModal() {
        String currentPlaylist = prefs.getString("current_playlist_url", "");
        return currentPlaylist.isEmpty();
    }

    /**
     * All three keys are written in one apply, so they change together, and the write to disk
     * happens asynchronously.
     */
    public void savePlaylistSelection(String playlistUrl, String playlistName) {
        prefs.edit()
            .putString("current_playlist_url", playlistUrl)
            .putString("current_playlist_name", playlistName)
            .putLong("playlist_selected_at", System.currentTimeMillis())
            .apply();
        Log.d(TAG, "Playlist saved: " + playlistName);
    }

    public PlaylistInfo getCurrentPlaylist() {
        String url = prefs.getString("current_playlist_url", "");
        String name = prefs.getString("current_playlist_name", "");
        // A selectedAt of 0 means no selection has been saved.
        long selectedAt = prefs.getLong("playlist_selected_at", 0);
        
        return new PlaylistInfo(url, name, selectedAt);
    }
    
    /**
     * Convert MovieEntity to Movie model
     */
    private Movie convertEntityToMovie(MovieEntity entity) {
        // Copies the fields one to one, with streamId becoming the Movie id; Movie fields not set
        // here keep their defaults.
        Movie movie = new Movie();
        movie.id = entity.streamId;
        movie.title = entity.title;
        movie.streamUrl = entity.streamUrl;
        movie.posterUrl = entity.posterUrl;
        movie.rating = entity.rating;
        movie.year = entity.year;
        movie.description = entity.description;
        movie.director = entity.director;
        movie.actors = entity.actors;
        movie.genre = entity.genre;
        movie.duration = entity.duration;
        return movie;
    }
    
    public void shutdown() {
        // shutdown lets queued loads finish but rejects new ones, unlike EPGCacheManager.cleanup,
        // which interrupts them.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
        if (movieRepository != null) {
            movieRepository.shutdown();
        }
    }
}
