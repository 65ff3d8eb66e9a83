/*
 * Reads the cached M3U playlist text on a new background thread, parses it once, and turns the
 * parsed channels and VOD items into three category lists: channel groups, movie groups, and
 * series built from VOD titles that carry season or episode markers. loadAllContent drives the
 * work through processChannels, processMovies and processSeries, then posts to the main looper,
 * where the three cached fields are replaced and the callback runs. The getters return copies of
 * those fields, so they reflect only the last load that parsed a non-empty cache. Every VOD item
 * lands in a movie category, and those with markers also appear as series episodes.
 */
package com.obnolia.managers;

import android.content.Context;
import android.util.Log;

import com.obnolia.models.Movie;
import com.obnolia.models.MovieCategory;
import com.obnolia.parsers.M3UPlaylistParser;
import com.obnolia.services.TvixApiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds channel, movie and series categories from the locally cached M3U playlist.
 * Only the local cache is read; no remote API calls are made here.
 */
public class UnifiedContentManager {
    private static final String TAG = "UnifiedContentManager";
    
    private final Context context;
    private final TvixApiService apiService;
    private final DeviceManager deviceManager;
    private final android.os.Handler mainHandler;
    
    /**
     * These three fields are written only inside the runnable posted to the main looper, and they
     * stay empty lists until a load parses a non-empty cache.
     */
    private List<ChannelManager.Category> allChannelCategories = new ArrayList<>();
    private List<MovieCategory> allMovieCategories = new ArrayList<>();
    private List<SeriesManager.SeriesCategory> allSeriesCategories = new ArrayList<>();
    
    /**
     * For a non-null callback, each loadAllContent call ends in exactly one of these methods,
     * always called on the main thread.
     */
    public interface AllContentCallback {
        void onAllContentLoaded(List<ChannelManager.Category> channels, 
                               List<MovieCategory> movies, 
                               List<SeriesManager.SeriesCategory> series);
        void onError(String error);
    }
    
    public UnifiedContentManager(Context context) {
        this.context = context;
        this.apiService = new TvixApiService(context);
        this.deviceManager = new DeviceManager(context);
        this.mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        Log.d(TAG, "UnifiedContentManager initialized");
    }    
    /**
     * A null callback returns before any thread starts, so nothing is parsed and the cached fields
     * keep their previous lists.
     */
    public void loadAllContent(AllContentCallback callback) {
        if (callback == null) {
            Log.e(TAG, "Callback is null!");
            return;
        }
        Log.d(TAG, "=== UNIFIED CONTENT LOADING STARTED ===");
        new Thread(() -> {
            try {
                String cached = com.obnolia.storage.PlaylistCacheStorage.read(context);
                // An empty or missing cache is reported as a success with three empty lists, and
                // unlike the parsed path it leaves the cached fields untouched.
                if (cached == null || cached.isEmpty()) {
                    Log.w(TAG, "[WARNING] PLAYLIST CACHE EMPTY - This can happen during playlist switch!");
                    mainHandler.post(() -> {
                        Log.d(TAG, "Returning empty content result (cache not ready)");
                        callback.onAllContentLoaded(
                            new ArrayList<>(),
                            new ArrayList<>(),
                            new ArrayList<>()
                        );
                    });
                    return;
                }
                Log.i(TAG, "Parsing cached M3U (" + cached.length() + " chars)");
                M3UPlaylistParser.ParseResult parsed = M3UPlaylistParser.parseContent(cached);
                Log.i(TAG, "Parse result: " +
                        (parsed.channels != null ? parsed.channels.size() : 0) + " channels, " +
                        (parsed.vodItems != null ? parsed.vodItems.size() : 0) + " vodItems");
                ContentLoadResult result = new ContentLoadResult();
                if (parsed.channels != null && !parsed.channels.isEmpty()) {
                    // LinkedHashMap keeps groups in the order their first channel appears, and
                    // that order becomes the category order and the cat_ ids; a channel with a
                    // null or empty group goes to "Uncategorized".
                    Map<String, List<M3UPlaylistParser.Channel>> channelsByCategory = new LinkedHashMap<>();
                    for (M3UPlaylistParser.Channel ch : parsed.channels) {
                        String cat = (ch.category != null && !ch.category.isEmpty()) ? ch.category : "Uncategorized";
                        if (!channelsByCategory.containsKey(cat)) {
                            channelsByCategory.put(cat, new ArrayList<>());
                        }
                        channelsByCategory.get(cat).add(ch);
                    }
                    result.channelCategories = processChannels(parsed.channels, channelsByCategory);
                    Log.i(TAG, "Channels: " + parsed.channels.size() + " items in " + result.channelCategories.size() + " categories");
                } else {
                    result.channelCategories = new ArrayList<>();
                }
                if (parsed.vodItems != null && !parsed.vodItems.isEmpty()) {
                    // HashMap gives no defined iteration order, so movie category order and the
                    // mov_ ids need not follow the playlist.
                    Map<String, List<M3UPlaylistParser.VodItem>> vodByCategory = new HashMap<>();
                    for (M3UPlaylistParser.VodItem vod : parsed.vodItems) {
                        String cat = (vod.category != null && !vod.category.isEmpty()) ? vod.category : "Uncategorized";
                        if (!vodByCategory.containsKey(cat)) {
                            vodByCategory.put(cat, new ArrayList<>());
                        }
                        vodByCategory.get(cat).add(vod);
                    }
                    result.movieCategories = processMovies(parsed.vodItems, vodByCategory);
                    Log.i(TAG, "Movies: " + parsed.vodItems.size() + " items in " + result.movieCategories.size() + " categories");
                } else {
                    result.movieCategories = new ArrayList<>();
                }
                // Series are built from the same VOD list as movies, so an item whose title has a
                // marker appears in both.
                if (parsed.vodItems != null && !parsed.vodItems.isEmpty()) {
                    result.seriesCategories = processSeries(parsed.vodItems);
                    Log.i(TAG, "Series: " + result.seriesCategories.size() + " categories");
                } else {
                    result.seriesCategories = new ArrayList<>();
                }
                // Any non-empty list counts as success; for example, a playlist with only VOD
                // items and no markers succeeds through its movie categories.
                result.success = !result.channelCategories.isEmpty() || !result.movieCategories.isEmpty() || !result.seriesCategories.isEmpty();
                // The fields are replaced before the callback runs, so getters called from the
                // callback already see the new lists; on failure they become empty lists.
                mainHandler.post(() -> {
                    allChannelCategories = result.channelCategories;
                    allMovieCategories = result.movieCategories;
                    allSeriesCategories = result.seriesCategories;
                    if (result.success) {
                        callback.onAllContentLoaded(result.channelCategories, result.movieCategories, result.seriesCategories);
                    } else {
                        callback.onError("No content parsed from cached M3U");
                    }
                });
            } catch (Exception e) {
                // Exceptions from reading, parsing or building categories all end here with
                // onError, and the cached fields keep their previous lists.
                Log.e(TAG, "Unified loading error", e);
                mainHandler.post(() -> {
                    callback.onError("Loading failed: " + e.getMessage());
                });
            }
        }).start();
    }
    
    /**
     * Builds one category per non-empty group in the map's iteration order, with ids taken from
     * the output size, so the first group is cat_0 and the next cat_1.
     */
    private List<ChannelManager.Category> processChannels(List<M3UPlaylistParser.Channel> channels, Map<String, List<M3UPlaylistParser.Channel>> channelsByGroup) {
        List<ChannelManager.Category> categories = new ArrayList<>();
        if (channelsByGroup != null) {
            for (String groupTitle : channelsByGroup.keySet()) {
                List<M3UPlaylistParser.Channel> groupChannels = channelsByGroup.get(groupTitle);
                if (groupChannels != null && !groupChannels.isEmpty()) {
                    ChannelManager.Category category = new ChannelManager.Category(
                        "cat_" + categories.size(),
                        groupTitle,
                        "category"
                    );
                    for (M3UPlaylistParser.Channel m3uChannel : groupChannels) {
                        // The fallback id counts within the category, so the third channel without
                        // a tvg id in a group gets ch_2, and the same id can recur in other
                        // groups; a missing name becomes "Channel" and a missing URL "".
                        ChannelManager.Channel channel = new ChannelManager.Channel(
                            m3uChannel.tvgId != null ? m3uChannel.tvgId : "ch_" + category.channels.size(),
                            m3uChannel.name != null ? m3uChannel.name : "Channel",
                            m3uChannel.url != null ? m3uChannel.url : ""
                        );
                        channel.tvgLogo = m3uChannel.logo;
                        channel.categoryName = groupTitle;
                        channel.groupTitle = groupTitle;
                        category.channels.add(channel);
                    }
                    categories.add(category);
                }
            }
        }
        return categories;
    }
    
    private List<MovieCategory> processMovies(List<M3UPlaylistParser.VodItem> vodItems, Map<String, List<M3UPlaylistParser.VodItem>> vodByGroup) {
        List<MovieCategory> categories = new ArrayList<>();
        if (vodByGroup != null) {
            for (String groupTitle : vodByGroup.keySet()) {
                List<M3UPlaylistParser.VodItem> groupVods = vodByGroup.get(groupTitle);
                if (groupVods != null && !groupVods.isEmpty()) {
                    // Category ids follow the map's iteration order, so which group gets mov_0 is
                    // not tied to the playlist.
                    MovieCategory category = new MovieCategory(
                        "mov_" + categories.size(),
                        groupTitle,
                        "movie"
                    );
                    for (M3UPlaylistParser.VodItem vodItem : groupVods) {
                        Movie movie = new Movie();
                        // The fallback id is the position within the category, so it uses the same
                        // mov_ prefix and numbers as the category ids.
                        movie.id = vodItem.tvgId != null ? vodItem.tvgId : "mov_" + category.movies.size();
                        movie.title = vodItem.title != null ? vodItem.title : "Movie";
                        movie.streamUrl = vodItem.url;
                        movie.categoryName = groupTitle;
                        movie.posterUrl = vodItem.logo;
                        movie.groupTitle = groupTitle;
                        movie.duration = String.valueOf(vodItem.duration);
                        category.movies.add(movie);
                    }
                    // movieCount is set after filling, so it always equals the number of movies
                    // added.
                    category.movieCount = category.movies.size();
                    categories.add(category);
                }
            }
        }
        return categories;
    }
    
    /**
     * Keeps only VOD items whose title contains a season or episode marker, groups them into
     * categories keyed by a normalized category id, and within each category into series keyed by
     * the title text before the marker.
     */
    private List<SeriesManager.SeriesCategory> processSeries(List<M3UPlaylistParser.VodItem> vodItems) {
        List<SeriesManager.SeriesCategory> categories = new ArrayList<>();
        Map<String, SeriesManager.SeriesCategory> categoryMap = new HashMap<>();
        Map<String, SeriesManager.Series> seriesMap = new HashMap<>();
        // Only the first match in a title is used; the lookbehind rejects a marker that follows a
        // letter directly, and matching ignores case, covering SxxEyy, Season n, Episode n, Ep n,
        // Sezon n and Bölüm n.
        java.util.regex.Pattern seriesPattern = java.util.regex.Pattern.compile(
            "(?<!\\p{L})(S\\d+E\\d+|Season\\s*\\d+|Episode\\s*\\d+|Ep\\s*\\d+|s\\d+e\\d+|Sezon\\s*\\d+|Bölüm\\s*\\d+)",
            java.util.regex.Pattern.CASE_INSENSITIVE
        );
        for (M3UPlaylistParser.VodItem vodItem : vodItems) {
            String title = vodItem.title != null ? vodItem.title : "";
            java.util.regex.Matcher matcher = seriesPattern.matcher(title);
            if (matcher.find()) {
                // For "Show Name - S02E05" the text before the marker is "Show Name -", trailing
                // dashes, underscores and colons are stripped, and the series name becomes "Show
                // Name".
                String seriesName = title.substring(0, matcher.start()).trim();
                // When the marker opens the title, as in "S01E01 Pilot", the whole title becomes
                // the series name, so such items group only when their titles are identical.
                if (seriesName.isEmpty()) seriesName = title;
                seriesName = seriesName.replaceAll("[-_:]+$", "").trim();
                String categoryTitle = vodItem.category != null ? vodItem.category : "Uncategorized";
                // Whitespace runs become underscores and case is lowered, so "Kids Shows" and
                // "kids  shows" share "series_cat_kids_shows"; the display name comes from
                // whichever title created the category first.
                String categoryId = "series_cat_" + categoryTitle.replaceAll("\\s+", "_").toLowerCase();
                SeriesManager.SeriesCategory category = categoryMap.get(categoryId);
                if (category == null) {
                    category = new SeriesManager.SeriesCategory();
                    category.categoryId = categoryId;
                    category.categoryName = categoryTitle;
                    category.seriesList = new ArrayList<>();
                    categoryMap.put(categoryId, category);
                }
                // Including the category id in the key means the same series name in two
                // categories yields two separate series.
                String seriesKey = categoryId + "_" + seriesName;
                SeriesManager.Series series = seriesMap.get(seriesKey);
                if (series == null) {
                    series = new SeriesManager.Series();
                    // The id counts series across all categories, so ids are series_0, series_1
                    // and so on in the order series are first met.
                    series.seriesId = "series_" + seriesMap.size();
                    series.name = seriesName;
                    // The cover comes from the first item seen for the series; later episodes do
                    // not change it.
                    series.cover = vodItem.logo;
                    series.categoryName = categoryTitle;
                    series.episodes = new ArrayList<>();
                    seriesMap.put(seriesKey, series);
                    category.seriesList.add(series);
                }
                SeriesManager.Episode episode = new SeriesManager.Episode();
                episode.episodeId = vodItem.tvgId != null ? vodItem.tvgId : "ep_" + series.episodes.size();
                episode.title = title;
                episode.streamUrl = vodItem.url;
                // The default episode number is the 1-based position within the series, kept
                // unless an SxxEyy marker supplies one.
                episode.episodeNum = series.episodes.size() + 1;
                String episodePattern = matcher.group();
                if (episodePattern != null) {
                    String upperPattern = episodePattern.toUpperCase();
                    // "S02E05" splits on E into "S02" and "05", giving season 2 and episode 5; a
                    // digit run too large for int throws NumberFormatException, which is not
                    // caught here and ends the whole load with onError.
                    if (upperPattern.matches("S\\d+E\\d+")) {
                        String[] parts = upperPattern.split("E");
                        episode.seasonNum = Integer.parseInt(parts[0].substring(1));
                        episode.episodeNum = Integer.parseInt(parts[1]);
                    } else if (upperPattern.contains("SEASON") || upperPattern.contains("SEZON")) {
                        try {
                            episode.seasonNum = Integer.parseInt(upperPattern.replaceAll("[^0-9]", ""));
                        } catch (NumberFormatException ignored) {}
                    }
                }
                series.episodes.add(episode);
            }
        }
        // Category order follows HashMap iteration, not the playlist, and seriesCount is filled
        // only after all items are grouped.
        categories.addAll(categoryMap.values());
        for (SeriesManager.SeriesCategory category : categories) {
            category.seriesCount = category.seriesList.size();
        }
        Log.d(TAG, "Series processing complete: " + categories.size() + " categories, " + seriesMap.size() + " series detected");
        return categories;
    }    
    /**
     * Each getter returns a new list holding the same category objects, so callers can reorder the
     * list but changes to a category are shared.
     */
    public List<ChannelManager.Category> getCachedChannelCategories() { return new ArrayList<>(allChannelCategories); }
    
    public List<MovieCategory> getCachedMovieCategories() { return new ArrayList<>(allMovieCategories); }
    
    public List<SeriesManager.SeriesCategory> getCachedSeriesCategories() { return new ArrayList<>(allSeriesCategories); }
    
    /**
     * Carries the built lists from the worker thread to the runnable posted to the main looper;
     * each list starts empty, so an unfilled list reads as empty rather than null.
     */
    private static class ContentLoadResult {
        boolean success = false;
        String error = null;
        List<ChannelManager.Category> channelCategories = new ArrayList<>();
        List<MovieCategory> movieCategories = new ArrayList<>();
        List<SeriesManager.SeriesCategory> seriesCategories = new ArrayList<>();
    }
}
