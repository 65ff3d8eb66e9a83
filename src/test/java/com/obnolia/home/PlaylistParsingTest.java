/*
 * Checks that the playlist seeded by StandIns is split into live, movie and series categories.
 * Expected values are rebuilt from catalog.txt, in the directory named by the standins.dir
 * property (default "stubs"), and compared with what UnifiedContentManager delivers. The loader
 * calls back asynchronously, so the results are collected into a list and polled for. The same
 * cached M3U is then counted by the channel screen's live parsers, the movie index and a parse
 * from the playlist URL. Two smaller tests feed inline M3U text whose names contain commas and
 * check that no parser splits them.
 */
package com.obnolia.home;

import static com.obnolia.home.HomeTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obnolia.data.DefaultPlaylistRepository;
import com.obnolia.managers.ChannelManager;
import com.obnolia.managers.MovieRepository;
import com.obnolia.managers.SeriesManager;
import com.obnolia.managers.UnifiedContentManager;
import com.obnolia.models.MovieCategory;
import com.obnolia.parsers.LiveTVParser;
import com.obnolia.parsers.M3UPlaylistParser;
import com.obnolia.parsers.ParallelM3UParser;
import com.obnolia.storage.PlaylistCacheStorage;
import com.obnolia.testsupport.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The content stand-in's M3U (live .ts, movies, episodes) split into live, movie and series categories. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistParsingTest {

    /**
     * The application that seeding, the repository refresh, the content manager and
     * PlaylistCacheStorage all share.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void standInPlaylistGivesLiveMovieAndSeriesCategories() throws Exception {
        StandIns.seedDeliveredPlaylist(app);
        // Fetches the seeded playlist into the cache that PlaylistCacheStorage.read returns later.
        // A false return would leave the other checks with no input.
        assertTrue(new DefaultPlaylistRepository().refreshPlaylistCache(app));

        List<List<?>> loaded = new ArrayList<>();
        // The callback runs off the test thread. onError does nothing, so a load failure shows up
        // as the 10 s wait below timing out.
        new UnifiedContentManager(app).loadAllContent(new UnifiedContentManager.AllContentCallback() {
            @Override
            public void onAllContentLoaded(List<ChannelManager.Category> channels, List<MovieCategory> movies,
                                           List<SeriesManager.SeriesCategory> series) {
                // Fixes the order used by every later lookup: index 0 is channel categories, 1 is
                // movie categories, 2 is series categories.
                loaded.addAll(Arrays.asList(channels, movies, series));
            }

            @Override
            public void onError(String error) {
            }
        });
        // A size of 3 is only reached after onAllContentLoaded has run once.
        assertTrue(waitFor(() -> loaded.size() == 3, 10000));

        // What the catalog holds, in its order: the M3U is built from it
        Map<String, String> categories = new HashMap<>();
        // Series records are stored whole by series id, because episodes find their category
        // (field 2) and show name (field 3) through them.
        Map<String, String[]> series = new HashMap<>();
        // Live categories keep first-appearance order and drop duplicates, since the loaded live
        // list is compared in order. Movie categories go into a plain set and are compared without
        // order.
        Set<String> live = new LinkedHashSet<>();
        Set<String> vod = new HashSet<>();
        Map<String, String> shows = new LinkedHashMap<>();
        int channels = 0;
        int vodItems = 0;
        // Each record is pipe-separated with its kind in field 0. Category and series records must
        // come before the records that refer to them, or the lookups return null.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("standins.dir", "stubs"), "catalog.txt"))) {
            String[] f = line.split("\\|");
            // The key joins type and id, for example "vod" + "3", so equal ids in different
            // sections do not collide.
            if (f[0].equals("category")) categories.put(f[1] + f[2], f[3]);
            if (f[0].equals("series")) series.put(f[1], f);
            // Radio records count as channels and fill live categories, the same as live records.
            if (f[0].equals("live") || f[0].equals("radio")) { live.add(categories.get("live" + f[2])); channels++; }
            // Movie categories and the categories of series with episodes both go into vod. The
            // loaded movie categories must equal that whole set.
            if (f[0].equals("movie")) { vod.add(categories.get("vod" + f[2])); vodItems++; }
            if (f[0].equals("episode")) {
                String[] show = series.get(f[2]);
                vod.add(categories.get("series" + show[2]));
                String seen = shows.get(show[3]);
                // The value is "count:last season". For a show with an episode in season 1 and
                // then one in season 2, this gives "1:1" and then "2:2".
                shows.put(show[3], (seen == null ? 1 : Integer.parseInt(seen.split(":")[0]) + 1) + ":" + f[3]);
                vodItems++;
            }
        }

        List<String> liveLoaded = new ArrayList<>();
        for (Object c : loaded.get(0)) liveLoaded.add(((ChannelManager.Category) c).categoryName);
        assertEquals(new ArrayList<>(live), liveLoaded);
        // The first channel of the first live category must be Harbor News 24, the first live
        // record in catalog order.
        assertEquals("Harbor News 24", ((ChannelManager.Category) loaded.get(0).get(0)).channels.get(0).name);
        Set<String> vodLoaded = new HashSet<>();
        for (Object c : loaded.get(1)) vodLoaded.add(((MovieCategory) c).categoryName);
        assertEquals(vod, vodLoaded);
        Map<String, String> showsLoaded = new HashMap<>();
        for (Object c : loaded.get(2)) {
            for (SeriesManager.Series s : ((SeriesManager.SeriesCategory) c).seriesList) {
                // Uses the episode count and the season of the last episode in the list, which
                // must match the catalog's last episode for that show.
                showsLoaded.put(s.name, s.episodes.size() + ":" + s.episodes.get(s.episodes.size() - 1).seasonNum);
            }
        }
        assertEquals(shows, showsLoaded);

        // The live-only parsers of the channel screen and the movie index's streaming parse
        String m3u = PlaylistCacheStorage.read(app);
        // Channel counts include the radio records, since the catalog loop counts those as
        // channels.
        assertEquals(channels, LiveTVParser.parseContent(m3u).channels.size());
        assertEquals(channels, ParallelM3UParser.parse(m3u).channels.size());
        // vodItems counts movies and episodes together, and the movie index must hold one entry
        // per item.
        assertEquals(vodItems, MovieRepository.buildM3UIndexNow(app).size());
        // Parses straight from the playlist URL instead of the cache, and must give the same
        // totals.
        M3UPlaylistParser.ParseResult fromUrl = M3UPlaylistParser.parseFromUrl(StandIns.playlistUrl());
        assertEquals(channels, fromUrl.channels.size());
        assertEquals(vodItems, fromUrl.vodItems.size());
    }

    @Test
    public void liveChannelNamedWithCommaInSeriesGroupIsKeptWhole() {
        // The group title contains "Series" but the stream is a live .ts URL. The name after the
        // attributes' comma must keep its own comma.
        String m3u = "#EXTM3U\n#EXTINF:-1 tvg-id=\"c1\" group-title=\"Drama Series\",News, Weather and Sport\n"
                + "http://127.0.0.1/live/u/p/1.ts\n";
        assertEquals("News, Weather and Sport", ParallelM3UParser.parse(m3u).channels.get(0).name);
        assertEquals("News, Weather and Sport", LiveTVParser.parseContent(m3u).channels.get(0).name);
    }

    @Test
    public void movieTitleWithCommaInQuotedNameIsKeptWhole() {
        // The title has a comma both in the quoted tvg-name and in the display name, and must come
        // back whole.
        String m3u = "#EXTM3U\n#EXTINF:-1 tvg-name=\"Crouching Tiger, Hidden Dragon\" group-title=\"Action\","
                + "Crouching Tiger, Hidden Dragon\nhttp://127.0.0.1/movie/u/p/7.mp4\n";
        M3UPlaylistParser.ParseResult parsed = M3UPlaylistParser.parseFromReader(new BufferedReader(new StringReader(m3u)));
        assertEquals("Crouching Tiger, Hidden Dragon", parsed.vodItems.get(0).title);
    }
}
