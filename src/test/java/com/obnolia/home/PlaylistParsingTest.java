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

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Job 11: the content stand-in's M3U (live .ts, movies, episodes) split into live, movie and series categories. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistParsingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Field 'field' of the stand-in catalog's lines that start with one of the prefixes, in catalog order. */
    private static List<String> catalog(int field, String... prefixes) throws Exception {
        List<String> values = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/catalog.txt"))) {
            for (String prefix : prefixes) if (line.startsWith(prefix)) values.add(line.split("\\|")[field]);
        }
        return values;
    }

    @Test
    public void standInPlaylistGivesLiveMovieAndSeriesCategories() throws Exception {
        StandIns.seedDeliveredPlaylist(app);
        assertTrue(new DefaultPlaylistRepository().refreshPlaylistCache(app));

        List<List<?>> loaded = new ArrayList<>();
        new UnifiedContentManager(app).loadAllContent(new UnifiedContentManager.AllContentCallback() {
            @Override
            public void onAllContentLoaded(List<ChannelManager.Category> channels, List<MovieCategory> movies,
                                           List<SeriesManager.SeriesCategory> series) {
                loaded.addAll(Arrays.asList(channels, movies, series));
            }

            @Override
            public void onError(String error) {
            }
        });
        assertTrue(waitFor(() -> loaded.size() == 3, 10000));

        List<String> live = new ArrayList<>();
        for (Object c : loaded.get(0)) live.add(((ChannelManager.Category) c).categoryName);
        assertEquals(catalog(3, "category|live|"), live);
        assertEquals("Harbor News 24", ((ChannelManager.Category) loaded.get(0).get(0)).channels.get(0).name);
        Set<String> vod = new HashSet<>();
        for (Object c : loaded.get(1)) vod.add(((MovieCategory) c).categoryName);
        assertEquals(new HashSet<>(catalog(3, "category|vod|", "category|series|")), vod);
        Set<String> shows = new HashSet<>();
        for (Object c : loaded.get(2)) {
            for (SeriesManager.Series s : ((SeriesManager.SeriesCategory) c).seriesList) {
                shows.add(s.name + ":" + s.episodes.size() + ":" + s.episodes.get(s.episodes.size() - 1).seasonNum);
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("Harbour Lights:3:2", "The Quiet Street:2:1")), shows);

        // The live-only parsers of the channel screen and the movie index's streaming parse
        String m3u = PlaylistCacheStorage.read(app);
        int channels = catalog(1, "live|", "radio|").size();
        int vodItems = catalog(1, "movie|", "episode|").size();
        assertEquals(channels, LiveTVParser.parseContent(m3u).channels.size());
        assertEquals(channels, ParallelM3UParser.parse(m3u).channels.size());
        assertEquals(vodItems, MovieRepository.buildM3UIndexNow(app).size());
        M3UPlaylistParser.ParseResult fromUrl = M3UPlaylistParser.parseFromUrl(StandIns.playlistUrl());
        assertEquals(channels, fromUrl.channels.size());
        assertEquals(vodItems, fromUrl.vodItems.size());
    }
}
