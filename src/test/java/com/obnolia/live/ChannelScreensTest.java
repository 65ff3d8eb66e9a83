/*
 * Opens each of the other channel screens with an explicit Intent on a freshly seeded playlist,
 * with ChannelManager's static state cleared before every test. Each test then polls with waitFor
 * until rows are bound, and acts through key events or row clicks. The checks cover the player's
 * media item, the Intent a screen starts, the toast shown and the Room recent-channel list, and
 * fullscreen toggling on the channel page.
 */
package com.obnolia.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.obnolia.R;
import com.obnolia.activities.ChannelPageActivity;
import com.obnolia.activities.ModernChannelActivity;
import com.obnolia.activities.MoviePlayerActivity;
import com.obnolia.activities.OptimizedChannelPageActivity;
import com.obnolia.database.TvixDatabase;
import com.obnolia.database.entities.ChannelEntity;
import com.obnolia.managers.ChannelManager;
import com.obnolia.rebuilt.LiveTests;
import com.obnolia.testsupport.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The other channel screens, each opened by an explicit Intent, list channels and play one. */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreensTest {

    private Context ctx;

    @Before
    public void seedPlaylist() {
        ctx = RuntimeEnvironment.getApplication();
        StandIns.seedDeliveredPlaylist(ctx);
        // Both calls are needed: without them, categories and the instance left by an earlier test
        // would feed this test's screen.
        ChannelManager.clearPreloadedCategoriesCache(); // singletons outlive a test; start as a fresh app
        ChannelManager.clearInstance();
    }

    /**
     * A condition that may throw, so checks can call blocking Room queries directly.
     */
    interface Check {
        boolean done() throws Exception;
    }

    /**
     * Each of the 600 rounds advances the main looper by 25 ms and then sleeps 25 ms of wall time.
     * That gives background threads about 15 s before the test fails with the label in the
     * message.
     */
    static void waitFor(String what, Check check) throws Exception {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            if (check.done()) return;
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * For example, id "101" gives contentBase + "/live/<username>/<password>/101.ts".
     */
    static String liveUrl(String id) {
        return StandIns.contentBase() + "/live/" + StandIns.username() + "/" + StandIns.password() + "/" + id + ".ts";
    }

    /**
     * Builds the screen with an explicit Intent and no extras, then runs it through setup().
     */
    private <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(ctx, screen)).setup().get();
    }

    /**
     * The holder must already be bound at that position, or this throws a NullPointerException, so
     * callers wait for it first.
     */
    private static String rowText(RecyclerView list, int position, int textId) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(textId)).getText().toString();
    }

    @Test
    public void channelPageListsChannelsAndZapsToTheNextOne() throws Exception {
        ChannelPageActivity screen = open(ChannelPageActivity.class);
        RecyclerView channels = screen.findViewById(R.id.channelRecyclerView);
        PlayerView playerView = screen.findViewById(R.id.playerView);
        // Waits until at least two rows are bound and a player exists, because the zap below moves
        // to row 1.
        waitFor("channels", () -> channels.getAdapter().getItemCount() > 1
                && channels.findViewHolderForAdapterPosition(1) != null && playerView.getPlayer() != null);
        assertTrue(((RecyclerView) screen.findViewById(R.id.categoryRecyclerView)).getAdapter().getItemCount() > 0);
        // The title shown for the playing channel must match the first row.
        assertEquals(rowText(channels, 0, R.id.itemPrimaryText), text(screen, R.id.channelTitleText));
        waitFor("now/next", () -> !text(screen, R.id.epgNextTitle).isEmpty());
        // The now title is checked against the programme names joined in this string.
        assertTrue("Morning Briefing,World Report,Market Watch,Weather Desk".contains(text(screen, R.id.epgNowTitle)));

        // CHANNEL_UP must move to the next row, so the title and the player's URI switch to
        // channel 102.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(rowText(channels, 1, R.id.itemPrimaryText), text(screen, R.id.channelTitleText));
        assertEquals(liveUrl("102"), playerView.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void optimizedPageStreamsThePlaylistAndHandsTheChannelToThePlayer() throws Exception {
        OptimizedChannelPageActivity screen = open(OptimizedChannelPageActivity.class);
        RecyclerView channels = screen.findViewById(R.id.channelsRecyclerView);
        waitFor("streamed channels", () -> channels.findViewHolderForAdapterPosition(0) != null);
        // The first streamed row must be the catalog's first live channel.
        assertEquals("Harbor News 24", rowText(channels, 0, R.id.channelName));

        channels.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A row click hands over to MoviePlayerActivity, with the stream URL and title as extras.
        Intent played = shadowOf(screen).getNextStartedActivity();
        assertEquals(MoviePlayerActivity.class.getName(), played.getComponent().getClassName());
        assertEquals(liveUrl("101"), played.getStringExtra("movie_url"));
        assertEquals("Harbor News 24", played.getStringExtra("movie_title"));
    }

    @Test
    public void modernPageListsTheFirstCategoryFromRoomAndMarksTheTappedChannelPlayed() throws Exception {
        // WorkManager is initialized explicitly through AppInitializer before the database and
        // screen are used.
        AppInitializer.getInstance(ctx).initializeComponent(WorkManagerInitializer.class);
        TvixDatabase db = TvixDatabase.getInstance(ctx);
        Executors.newSingleThreadExecutor().submit(() -> { db.clearAllData(); return null; }).get(); // no cached playlist yet
        ModernChannelActivity screen = open(ModernChannelActivity.class);
        RecyclerView channels = screen.findViewById(R.id.channels_recycler_view);
        waitFor("paged channels", () -> channels.findViewHolderForAdapterPosition(0) != null);
        // The first category must be News with a count of 3. The first row can be any of its three
        // channels, so all three are accepted.
        assertEquals("News (3)", text(screen, R.id.category_name));
        String first = rowText(channels, 0, R.id.channel_name);
        assertTrue(first.equals("Harbor News 24") || first.equals("Capital Politics") || first.equals("Globe Business"));

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // past the adapter's double-tap window
        channels.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A click past the double-tap window counts as a single tap, which shows a "Playing: "
        // toast.
        assertEquals("Playing: " + first, ShadowToast.getTextOfLatestToast());
        Callable<List<ChannelEntity>> played = () -> db.channelDao().getRecentChannels(5); // Room refuses the main thread
        // The play count is written asynchronously, so the recent list is polled until it is no
        // longer empty; its newest entry must then be the tapped channel.
        waitFor("play count", () -> !Executors.newSingleThreadExecutor().submit(played).get().isEmpty());
        assertEquals(first, Executors.newSingleThreadExecutor().submit(played).get().get(0).name);
    }

    @Test
    public void channelPageLeavesFullscreenWithFittedVideoAndItsPadding() throws Exception {
        ChannelPageActivity screen = open(ChannelPageActivity.class);
        RecyclerView channels = screen.findViewById(R.id.channelRecyclerView);
        PlayerView playerView = screen.findViewById(R.id.playerView);
        View detailPanel = screen.findViewById(R.id.detailPanel);
        // The padding is read before fullscreen, so it can be compared after returning.
        int padding = detailPanel.getPaddingTop();
        waitFor("channels", () -> channels.findViewHolderForAdapterPosition(0) != null && playerView.getPlayer() != null);
        View row = channels.findViewHolderForAdapterPosition(0).itemView;

        // The row takes focus so that DPAD_CENTER is delivered to the playing channel.
        row.requestFocus();
        LiveTests.press(screen, KeyEvent.KEYCODE_DPAD_CENTER); // OK on the playing channel goes fullscreen
        assertEquals(View.GONE, screen.findViewById(R.id.channelPanel).getVisibility());
        LiveTests.press(screen, KeyEvent.KEYCODE_BACK); // Back leaves fullscreen
        assertEquals(View.VISIBLE, screen.findViewById(R.id.channelPanel).getVisibility());
        // After leaving fullscreen, the video must be back in FIT mode and the detail panel must
        // have its original top padding.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView.getResizeMode());
        assertEquals(padding, detailPanel.getPaddingTop());
    }

    /**
     * Reads a TextView's current text; it throws if the id is not a TextView on that screen.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
