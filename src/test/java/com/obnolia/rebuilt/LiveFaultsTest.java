package com.obnolia.rebuilt;

import static com.obnolia.rebuilt.LiveTests.open;
import static com.obnolia.rebuilt.LiveTests.openCategory;
import static com.obnolia.rebuilt.LiveTests.pass;
import static com.obnolia.rebuilt.LiveTests.playing;
import static com.obnolia.rebuilt.LiveTests.press;
import static com.obnolia.rebuilt.LiveTests.rows;
import static com.obnolia.rebuilt.LiveTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.activities.RebuiltChannelPageActivity;
import com.obnolia.cache.ContentCache;
import com.obnolia.managers.ChannelManager;
import com.obnolia.testsupport.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Faults on the Live TV paths: the saved theme, reopening, a preloaded playlist, favourites and batch EPG as ChannelManager reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-hdpi")
public class LiveFaultsTest {

    /**
     * Robolectric's per-test application; preferences written through it are what the screen and
     * ChannelManager read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savedOceanThemeIsAppliedWithoutRecreating() throws Exception {
        // apply() updates the in-memory preferences at once, so the theme is already stored when
        // the activity is created.
        app.getSharedPreferences("tvix_settings", Context.MODE_PRIVATE).edit().putString("ui_theme", "ocean").apply();
        RebuiltChannelPageActivity live = open(new Intent());
        // One second lets any posted recreate run. If the screen recreated itself to change theme,
        // this instance would be destroyed.
        pass(1000);
        assertFalse(live.isDestroyed());
        TypedValue accent = new TypedValue();
        live.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, accent, true);
        // 0xFF00ACC1 is the colorAccent the activity's theme resolves to when "ocean" is stored.
        assertEquals(0xFF00ACC1, accent.data);
    }

    @Test
    public void reopeningAfterWatchingStillListsChannels() throws Exception {
        // Round 0 opens Sports and plays its second channel, 202. Rounds 1 and 2 expect the
        // reopened screen to show the Sports channels with 202 playing again, without any key
        // presses.
        for (int i = 0; i < 3; i++) {
            RebuiltChannelPageActivity live = open(new Intent()); // fails when a list stays empty
            assertEquals(Arrays.asList("Favourites", "Last watched", "News", "Sports", "Kids", "Adult XXX"),
                    rows((RecyclerView) live.findViewById(R.id.rebuiltCategoryList))); // later visits: from the cache
            if (i > 0) {
                assertEquals(Arrays.asList("Stadium One", "Court and Track"), rows((RecyclerView) live.findViewById(R.id.rebuiltChannelList)));
            } else {
                openCategory(live, "Sports");
                ((RecyclerView) live.findViewById(R.id.rebuiltChannelList)).getChildAt(0).requestFocus();
                press(live, KeyEvent.KEYCODE_DPAD_DOWN);
                press(live, KeyEvent.KEYCODE_DPAD_CENTER);
            }
            assertTrue(waitFor(() -> playing(live).endsWith("/202.ts"), 5000));
            // Finishing and then running the looper lets this activity be destroyed before the
            // next round builds a new one.
            live.finish();
            pass(100);
        }
    }

    @Test
    public void preloadedPlaylistListsEachChannelOnce() throws Exception {
        // What LoadingActivity leaves: the playlist parsed into ChannelManager's preload
        ContentCache.getInstance().clearAllCaches();
        StandIns.seedDeliveredPlaylist(app);
        try (InputStream in = new URL(StandIns.playlistUrl()).openStream()) {
            ChannelManager.getInstance(app).preloadFromM3u(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        RebuiltChannelPageActivity live = open(new Intent());
        pass(500);
        ((RecyclerView) live.findViewById(R.id.rebuiltChannelList)).getChildAt(0).requestFocus();
        // BLUE with focus in the channel list opens the search dialog.
        press(live, KeyEvent.KEYCODE_PROG_BLUE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.searchInput)).setText("stadium");
        dialog.findViewById(R.id.btnSearch).performClick();
        RecyclerView results = live.findViewById(R.id.searchResultList);
        // Results arrive asynchronously. The extra 200 ms lets every row bind before they are
        // read.
        assertTrue(waitFor(() -> results.getChildCount() > 0, 5000));
        pass(200);
        // A single "Stadium One" means the preloaded playlist and the screen's own load did not
        // add the channel twice.
        assertEquals(Collections.singletonList("Stadium One"), rows(results));
    }

    @Test
    public void channelManagerCountsTheLiveScreensFavouritesAndFillsBatchEpg() throws Exception {
        // Clearing the static category cache and the singleton makes getInstance build a manager
        // that reads the seeded preferences.
        ChannelManager.clearPreloadedCategoriesCache();
        ChannelManager.clearInstance();
        StandIns.seedDeliveredPlaylist(app);
        // As the live screen stores them: per Xtream host and user, keys from its buildChannelKey
        app.getSharedPreferences("tvix_data", Context.MODE_PRIVATE).edit()
                .putString("favorite_channels:xtream:" + StandIns.contentBase() + ":" + StandIns.username(), "[\"id:201\"]")
                .apply();
        AtomicReference<List<ChannelManager.Category>> loaded = loadChannelsFromPlaylist();
        assertTrue(waitFor(() -> loaded.get() != null, 20000));
        // findFirst().get() throws if no category has the id "favorites". The stored key "id:201"
        // must be counted as one favourite.
        ChannelManager.Category favourites = loaded.get().stream().filter(c -> "favorites".equals(c.categoryId)).findFirst().get();
        assertEquals(1, favourites.channelCount);

        // The batch EPG (channel screen's rows) fills the loaded channels' now/next preview
        AtomicReference<Object> epg = new AtomicReference<>();
        // The error callback also sets the reference, so the wait ends on either outcome and the
        // later asserts show which one happened.
        ChannelManager.getInstance(app).fetchBatchEpg(java.util.Arrays.asList("101", "201"), new ChannelManager.BatchEpgCallback() {
            @Override public void onBatchEpgLoaded(java.util.Map<String, List<ChannelManager.EpgEntry>> data) { epg.set(data); }
            @Override public void onError(String error) { epg.set(error); }
        });
        assertTrue(waitFor(() -> epg.get() != null, 10000));
        // The first Sports channel is Stadium One. Its EPG fields are read from the object held in
        // the category list, so fetchBatchEpg must update those loaded channels in place.
        ChannelManager.Channel stadium = loaded.get().stream().filter(c -> "Sports".equals(c.categoryName)).findFirst().get().channels.get(0);
        String[] titles = {"Football Live", "Match Highlights", "Studio Talk"};
        long slot = System.currentTimeMillis() / 1000 / 1800;
        assertEquals(titles[(int) (slot % 3)], stadium.currentEpgTitle);
        assertEquals(titles[(int) ((slot + 1) % 3)], stadium.nextEpgTitle);
        // The start is in milliseconds: for slot 3 it is 5,400,000.
        assertEquals(slot * 1800_000, stadium.currentEpgStart);

        // One channel asked for: the server answers with its listings alone, not keyed by id
        AtomicReference<java.util.Map<String, List<ChannelManager.EpgEntry>>> one = new AtomicReference<>();
        ChannelManager.getInstance(app).fetchBatchEpg(Collections.singletonList("101"), new ChannelManager.BatchEpgCallback() {
            @Override public void onBatchEpgLoaded(java.util.Map<String, List<ChannelManager.EpgEntry>> data) { one.set(data); }
            @Override public void onError(String error) { }
        });
        assertTrue(waitFor(() -> one.get() != null, 10000));
        // With only "101" requested, the unkeyed reply still appears under "101", with all ten of
        // its listings.
        assertEquals(10, one.get().get("101").size());
    }

    @Test
    public void preloadedCategoriesLeaveTheMainThreadFree() throws Exception {
        ContentCache.getInstance().clearAllCaches();
        ChannelManager.clearInstance();
        StandIns.seedDeliveredPlaylist(app);
        try (InputStream in = new URL(StandIns.playlistUrl()).openStream()) {
            ChannelManager.getInstance(app).preloadFromM3u(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        long start = System.currentTimeMillis();
        // Measures only the call itself. The categories arrive later through the callback.
        AtomicReference<List<ChannelManager.Category>> loaded = loadChannelsFromPlaylist();
        // The Xtream order and category calls, 3 s apart, must not run on the caller's (main) thread
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertTrue(waitFor(() -> loaded.get() != null, 20000));
        assertTrue(loaded.get().stream().anyMatch(c -> "Sports".equals(c.categoryName)));
    }

    /** Asks the channel manager for the playlist's channels; the categories arrive in the reference. */
    private AtomicReference<List<ChannelManager.Category>> loadChannelsFromPlaylist() {
        AtomicReference<List<ChannelManager.Category>> loaded = new AtomicReference<>();
        // Only onCategoriesLoaded fills the reference. On onError it stays null, so callers'
        // waitFor times out and their assertTrue fails.
        ChannelManager.getInstance(app).loadChannelsFromPlaylist(new ChannelManager.ChannelCallback() {
            @Override public void onCategoriesLoaded(List<ChannelManager.Category> categories) { loaded.set(categories); }
            @Override public void onChannelsLoaded(List<ChannelManager.Channel> channels) { }
            @Override public void onChannelSelected(ChannelManager.Channel channel) { }
            @Override public void onPlaybackStarted() { }
            @Override public void onPlaybackError(String error) { }
            @Override public void onError(String error) { }
        });
        return loaded;
    }
}
