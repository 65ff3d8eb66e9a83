/*
 * Holds process-wide static movie data: the latest movie categories handed in by
 * setLatestCategories, an index of VOD entries parsed from the cached M3U playlist file, and
 * per-category counts derived from that index. getAllMovies, getByCategory and findById scan the
 * in-memory categories under the class lock. Only buildM3UIndexNow and prewarmCategoryCountsAsync
 * build the M3U index and counts, and the cached getters just return what they stored, which is
 * empty until then. loadAllMoviesAsync instead reads every movie row from the Room-backed
 * repository on a new thread and hands the result to a callback, and it needs setContext to have
 * run first.
 */
package com.obnolia.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obnolia.database.entities.MovieEntity;
import com.obnolia.models.Movie;
import com.obnolia.models.MovieCategory;
import com.obnolia.parsers.M3UPlaylistParser;
import com.obnolia.storage.PlaylistCacheStorage;
import com.obnolia.utils.TurkishLanguageUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Movie Repository - Provides access to loaded movies
 */
public class MovieRepository {
    private static final String TAG = "MovieRepository";
    /** {host}/movie/<user>/<pass>/<stream id>.<ext>, as MovieManager builds a category's movie URLs. */
    private static final java.util.regex.Pattern XTREAM_MOVIE_URL = java.util.regex.Pattern.compile("/movie/[^/]+/[^/]+/(\\d+)\\.\\w+");
    /**
     * Replaced wholesale by setLatestCategories and read only under the class lock.
     */
    private static List<MovieCategory> latestCategories = new ArrayList<>();
    /**
     * Stays null until setContext is called. Without it, loadAllMoviesAsync delivers an empty
     * list.
     */
    private static Context appContext;
    
    // Fast search index: cache M3U movies and category counts
    private static List<Movie> cachedM3UIndex = null;
    /**
     * Set back to null whenever the index is rebuilt or invalidated, so the counts never describe
     * an older index.
     */
    private static Map<String, Integer> cachedCategoryCounts = null;
    /**
     * Volatile so the background thread's reset in finally is seen by later callers.
     */
    private static volatile boolean categoryPrewarmInFlight = false;
    
    public static synchronized void setLatestCategories(List<MovieCategory> list) {
        // A copy is kept, so later changes to the caller's list do not alter the stored
        // categories.
        latestCategories = list != null ? new ArrayList<>(list) : new ArrayList<>();
    }
    
    public static synchronized void setContext(Context context) {
        if (context != null) {
            // Only the application context is kept, so this static field does not hold on to a
            // shorter-lived context such as an Activity.
            appContext = context.getApplicationContext();
        }
    }
    
    public static synchronized List<MovieCategory> getLatestCategories() {
        return latestCategories != null ? new ArrayList<>(latestCategories) : new ArrayList<>();
    }
    
    public static synchronized List<Movie> getAllMovies() {
        List<Movie> all = new ArrayList<>();

        // If we have categories loaded in memory, use them
        if (latestCategories != null && !latestCategories.isEmpty()) {
            for (MovieCategory c : latestCategories) {
                // Skips null or empty categories and the synthetic ids "all", "favorites" and
                // "recent", compared in lowercase, so their movies are not counted twice through
                // them.
                if (c == null || c.movies == null || c.movies.isEmpty()) continue;
                // Skip synthetic categories like "all", "favorites", "recent"
                if (c.categoryId != null) {
                    String id = c.categoryId.toLowerCase(Locale.ROOT);
                    if ("all".equals(id) || "favorites".equals(id) || "recent".equals(id)) continue;
                }
                // A movie listed in more than one real category appears once for each of those
                // categories.
                all.addAll(c.movies);
            }

            if (!all.isEmpty()) {
                Log.d(TAG, "getAllMovies: Found " + all.size() + " movies in memory");
                return all; // Movies are already loaded
            }
        }

        Log.w(TAG, "getAllMovies: No movies in memory yet (will load in background)");
        return all; // Return empty list - background load will populate
    }

    /**
     * Load all movies from Room database in background thread
     */
    public static void loadAllMoviesAsync(MovieLoadCallback callback) {
        // The callback runs on this new thread, not the main thread, so UI updates must be posted
        // back by the caller.
        new Thread(() -> {
            try {
                List<Movie> all = new ArrayList<>();
                
                // Without a context, the callback still receives onMoviesLoaded with an empty list
                // rather than an error.
                if (appContext != null) {
                    // Load from Room database instead of M3U cache
                    com.obnolia.repository.MovieRepository roomRepo = 
                        new com.obnolia.repository.MovieRepository(appContext);
                    
                    List<com.obnolia.database.entities.MovieEntity> entities = 
                        roomRepo.getAllMoviesSync();
                    
                    if (entities != null && !entities.isEmpty()) {
                        for (com.obnolia.database.entities.MovieEntity entity : entities) {
                            if (entity == null) continue;
                            
                            Movie movie = new Movie();
                            // Only these fields are copied. The Room stream ID becomes the movie
                            // id, and categoryName and groupTitle stay unset.
                            movie.id = entity.streamId;
                            movie.title = entity.title;
                            movie.streamUrl = entity.streamUrl;
                            movie.posterUrl = entity.posterUrl;
                            movie.description = entity.description;
                            movie.duration = entity.duration;
                            movie.year = entity.year;
                            movie.rating = entity.rating;
                            movie.genre = entity.genre;
                            movie.director = entity.director;
                            movie.actors = entity.actors;
                            
                            all.add(movie);
                        }
                        
                        Log.d(TAG, "loadAllMoviesAsync: Loaded " + all.size() + " movies from Room database");
                    } else {
                        Log.w(TAG, "loadAllMoviesAsync: No movies found in Room database");
                    }
                }
                
                if (callback != null) {
                    callback.onMoviesLoaded(all);
                }
            } catch (Exception e) {
                Log.e(TAG, "loadAllMoviesAsync: Error loading from Room", e);
                if (callback != null) {
                    // After an exception only onError is called, and onMoviesLoaded is not.
                    callback.onError(e);
                }
            }
        }).start();
    }

    public interface MovieLoadCallback {
        void onMoviesLoaded(List<Movie> movies);
        void onError(Exception e);
    }
    
    public static synchronized List<Movie> getByCategory(String categoryName) {
        // The not-found result is the immutable empty list, while a match returns a mutable copy.
        if (latestCategories == null || categoryName == null) return Collections.emptyList();
        for (MovieCategory c : latestCategories) {
            if (c == null) continue;
            // The first category whose name matches, ignoring case, wins.
            if (categoryName.equalsIgnoreCase(c.categoryName)) {
                return c.movies != null ? new ArrayList<>(c.movies) : new ArrayList<>();
            }
        }
        return Collections.emptyList();
    }
    
    /**
     * Find movie by ID
     */
    public static synchronized Movie findById(String movieId) {
        // A linear scan through all categories that returns the first exact, case-sensitive id
        // match. It returns the stored Movie object itself, not a copy.
        if (movieId == null || movieId.trim().isEmpty()) return null;
        if (latestCategories == null) return null;
        for (MovieCategory c : latestCategories) {
            if (c == null || c.movies == null) continue;
            for (Movie m : c.movies) {
                if (m == null) continue;
                if (movieId.equals(m.id)) return m;
            }
        }
        return null;
    }
    
    /**
     * Returns cached M3U index if available, otherwise returns empty.
     * To build the index on demand, call buildM3UIndexNow(ctx) from a background thread.
     */
    public static List<Movie> getAllMoviesFromCachedM3U(Context ctx, int hardLimit) {
        synchronized (MovieRepository.class) {
            // Never triggers a build. It returns a copy of the index if one exists, otherwise the
            // immutable empty list.
            if (cachedM3UIndex != null && !cachedM3UIndex.isEmpty()) {
                Log.d(TAG, "Returning cached M3U index: " + cachedM3UIndex.size() + " movies");
                return new ArrayList<>(cachedM3UIndex);
            }
        }

        Log.w(TAG, "M3U index not ready yet - returning empty (prewarm will populate)");
        return Collections.emptyList();
    }

    /**
     * Build (or reuse) the M3U movie index on the CALLING thread.
     */
    public static List<Movie> buildM3UIndexNow(Context ctx) {
        // The lock is held only to check and copy the index and is released during the parse, so
        // other readers are not blocked on file I/O. The index is checked again after the build.
        synchronized (MovieRepository.class) {
            if (cachedM3UIndex != null && !cachedM3UIndex.isEmpty()) {
                Log.d(TAG, "buildM3UIndexNow: index already built (" + cachedM3UIndex.size() + " movies)");
                return new ArrayList<>(cachedM3UIndex);
            }
        }

        Log.d(TAG, "buildM3UIndexNow: index empty, building from cached M3U");
        // A hardLimit of 0 means no limit, so every VOD item is indexed.
        buildM3UIndexInternal(ctx, 0);
        synchronized (MovieRepository.class) {
            if (cachedM3UIndex != null && !cachedM3UIndex.isEmpty()) {
                Log.d(TAG, "buildM3UIndexNow: built index with " + cachedM3UIndex.size() + " movies");
                return new ArrayList<>(cachedM3UIndex);
            }
        }

        Log.w(TAG, "buildM3UIndexNow: no movies found in cached M3U");
        return new ArrayList<>();
    }

    /**
     * Builds the M3U movie index from the cached playlist file.
     * Performs file I/O, so it should not run on the main thread.
     */
    private static void buildM3UIndexInternal(Context ctx, int hardLimit) {
        if (ctx == null) return;

        BufferedReader reader = null;
        try {
            Log.d(TAG, "Building M3U index (streaming parse started)...");

            // Opens the playlist file saved by PlaylistCacheStorage. A null reader means nothing
            // is cached, and the existing index is left unchanged.
            reader = PlaylistCacheStorage.openReader(ctx);
            if (reader == null) {
                Log.w(TAG, "No cached M3U file found");
                return;
            }

            // Use streaming parse to avoid loading the entire file into a String
            M3UPlaylistParser.ParseResult pr = M3UPlaylistParser.parseFromReader(reader);
            // A missing parse result or no VOD items also leaves the previous index in place.
            if (pr == null || pr.vodItems == null || pr.vodItems.isEmpty()) {
                Log.w(TAG, "No VOD items in M3U");
                return;
            }

            // If hardLimit <= 0, treat as no limit (all). Otherwise limit to hardLimit.
            List<Movie> all = new ArrayList<>(Math.min(pr.vodItems.size(), Math.max(0, hardLimit)));
            int count = 0;
            for (M3UPlaylistParser.VodItem v : pr.vodItems) {
                if (v == null) continue;
                Movie m = new Movie();
                // The id falls back from tvgId to the stream id of an Xtream movie URL (the id the
                // category grid uses), then to the raw title, then to a running count of added items.
                java.util.regex.Matcher streamId = XTREAM_MOVIE_URL.matcher(v.url != null ? v.url : "");
                // For example, an empty tvgId with url ".../movie/u/p/812.mp4" gives id "812".
                // With no tvgId and no match, the raw, uncleaned title is used. With no title
                // either, the running count is used.
                m.id = (v.tvgId != null && !v.tvgId.isEmpty()) ? v.tvgId : streamId.find() ? streamId.group(1) : ((v.title != null) ? v.title : String.valueOf(count));
                m.title = TurkishLanguageUtils.cleanMovieTitle(v.title != null ? v.title : "");
                m.streamUrl = v.url;
                m.posterUrl = v.logo;
                m.categoryName = v.category;
                m.groupTitle = v.category;
                all.add(m);
                count++;
                // Only stop early if a positive hardLimit is provided and reached
                if (hardLimit > 0 && count >= hardLimit) break;
            }

            synchronized (MovieRepository.class) {
                // Publishes the new index and clears the counts together under the lock, so the
                // counts are rebuilt against this index.
                cachedM3UIndex = new ArrayList<>(all);
                cachedCategoryCounts = null;
            }

            Log.d(TAG, "Built M3U search index: " + all.size() + " movies (streaming parse)");
        } catch (Exception e) {
            Log.e(TAG, "buildM3UIndexInternal: error", e);
        } finally {
            // The reader is closed on every path, including early returns and exceptions.
            if (reader != null) {
                try { reader.close(); } catch (IOException e) { Log.e(TAG, "Error closing reader", e); }
            }
        }
    }

    public static synchronized Map<String, Integer> getCategoryCountsFromCachedM3U(Context ctx) {
        // An empty map counts as not yet built, the same as null.
        if (cachedCategoryCounts != null && !cachedCategoryCounts.isEmpty()) {
            Log.d(TAG, "Returning cached category counts: " + cachedCategoryCounts.size() + " categories");
            return new HashMap<>(cachedCategoryCounts);
        }
        Log.w(TAG, "Category counts not cached yet - returning empty (prewarm should populate)");
        return new HashMap<>();
    }

    private static void buildCategoryCountsInternal(Context ctx) {
        // Parses the cached file again on every run, replacing any existing index, and only then
        // counts.
        buildM3UIndexInternal(ctx, 0);

        Map<String, Integer> counts = new HashMap<>();
        List<Movie> all;
        synchronized (MovieRepository.class) {
            if (cachedM3UIndex == null || cachedM3UIndex.isEmpty()) {
                // Stores an empty map, which the getter still reports as not cached.
                cachedCategoryCounts = counts;
                Log.w(TAG, "No M3U index built, category counts empty");
                return;
            }
            all = new ArrayList<>(cachedM3UIndex);
        }

        for (Movie movie : all) {
            if (movie == null) continue;
            // groupTitle is preferred over categoryName, and the normalized key makes counts match
            // lookups made through normalizeCategoryKey. Movies with no category name are not
            // counted.
            String key = normalizeCategoryKey(null, !TextUtils.isEmpty(movie.groupTitle) ? movie.groupTitle : movie.categoryName);
            if (TextUtils.isEmpty(key)) continue;
            counts.put(key, counts.getOrDefault(key, 0) + 1);
        }

        synchronized (MovieRepository.class) {
            cachedCategoryCounts = counts;
        }
        Log.d(TAG, "Built category counts: " + counts.size() + " categories from " + all.size() + " movies");
    }

    public static synchronized void invalidateCachedM3UIndex() {
        cachedM3UIndex = null;
        cachedCategoryCounts = null;
    }

    public static void prewarmCategoryCountsAsync(Context ctx) {
        if (ctx == null) return;

        synchronized (MovieRepository.class) {
            // The check and set share one lock, so a second call made while a prewarm runs returns
            // at once instead of starting another parse.
            if (categoryPrewarmInFlight) {
                Log.d(TAG, "Prewarm already in flight, skipping duplicate request");
                return;
            }
            categoryPrewarmInFlight = true;
        }

        // Only the application context is captured, so the thread does not keep the caller's
        // context alive.
        final Context appCtx = ctx.getApplicationContext();
        Thread prewarmThread = new Thread(() -> {
            try {
                // Lowers both the OS thread priority and the Java priority so the parse competes
                // least with UI work.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                Log.d(TAG, "Starting category counts prewarm in background (LOWEST priority)...");
                long startTime = System.currentTimeMillis();
                buildCategoryCountsInternal(appCtx);
                long elapsed = System.currentTimeMillis() - startTime;
                Log.d(TAG, "Category counts prewarm completed in " + elapsed + "ms");
            } catch (Exception e) {
                Log.e(TAG, "prewarmCategoryCountsAsync failed: " + e.getMessage(), e);
            } finally {
                // Cleared in finally, so a failed run does not block later prewarm requests.
                categoryPrewarmInFlight = false;
            }
        }, "Tvix-M3U-CountPrewarm");

        prewarmThread.setPriority(Thread.MIN_PRIORITY);
        prewarmThread.start();
    }

    public static String normalizeCategoryKey(String categoryId, String categoryName) {
        // The category ID is preferred over the name. If both are null or empty, the key is "".
        String candidate = !TextUtils.isEmpty(categoryId) ? categoryId : categoryName;
        if (TextUtils.isEmpty(candidate)) return "";
        // Lowercasing with Locale.ROOT keeps keys the same on any device locale; under a Turkish
        // locale, "I" would otherwise become a dotless "ı".
        return TurkishLanguageUtils.cleanCategoryName(candidate).trim().toLowerCase(Locale.ROOT);
    }
}
