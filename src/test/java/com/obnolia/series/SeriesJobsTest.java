/*
 * Drives the series screen, the series preview and the episode player through Robolectric over a
 * playlist seeded before each test, and checks what each screen shows and what it leaves in
 * settings and resume storage. Each test builds its activities, then polls with waitFor, which
 * advances the main looper's clock in small steps while background loads finish, until an expected
 * list of titles, ids or counts appears. The helpers read rows back through bound view holders and
 * adapters, and click a row only once its holder exists. Several tests chain screens: a click
 * records a started Intent instead of launching it, and the test builds the next activity from
 * that same Intent so its extras are the ones the screen sent.
 */
package com.obnolia.series;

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

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.obnolia.R;
import com.obnolia.activities.SeriesActivity;
import com.obnolia.activities.SeriesPlayerActivity;
import com.obnolia.activities.SeriesPreviewActivity;
import com.obnolia.adapters.SeriesCastAdapter;
import com.obnolia.adapters.TvixModernCategoryAdapter;
import com.obnolia.managers.PlaybackResumeManager;
import com.obnolia.managers.SeriesManager;
import com.obnolia.managers.SettingsManager;
import com.obnolia.players.VideoPlayerView;
import com.obnolia.testsupport.StandIns;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The series screen, the series preview and the episode player, behind a seeded playlist. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class SeriesJobsTest {

    /**
     * Application context, set again before every test; managers built here share its stored
     * settings with the activities under test.
     */
    private Context ctx;

    /**
     * Runs before every test, so each one starts from the same seeded playlist.
     */
    @Before
    public void seedPlaylist() {
        ctx = RuntimeEnvironment.getApplication();
        StandIns.seedDeliveredPlaylist(ctx);
        // What the app's start (LoadingActivity) does before any series screen opens.
        new SeriesManager(ctx).ensurePlaylistFreshness();
    }

    @Test
    public void seriesScreenListsCategoriesFillsTheGridAndSearches() throws Exception {
        // Category "21" is hidden before the screen is built, so the expected ids are the three
        // fixed entries (all, favorites, recent) followed only by "20".
        new SettingsManager(ctx).setHiddenCategorySet("series", Collections.singleton("21"));
        SeriesActivity screen = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        RecyclerView categories = screen.findViewById(R.id.tvixCategoryRecyclerView);
        RecyclerView grid = screen.findViewById(R.id.tvixSeriesGridRecyclerView);
        waitForLoadedCategories(categories, grid);
        assertEquals(List.of("all", "favorites", "recent", "20"), categoryIds(categories));

        // Position 3 is the first real category after the three fixed entries, here "20"; its
        // header then reads Drama with a count of one series.
        click(categories, 3);
        waitFor(() -> titles(grid).equals(List.of("Harbour Lights")));
        assertEquals("Drama - 1 Series", ((TextView) screen.findViewById(R.id.tvixCurrentCategoryTitle)).getText().toString());
        screenshot(screen, "series_screen");

        screen.findViewById(R.id.tvixSeriesSearchIcon).performClick();
        for (int key : new int[] {R.id.seriesKeyL, R.id.seriesKeyI, R.id.seriesKeyG}) {
            screen.findViewById(key).performClick();
        }
        RecyclerView results = screen.findViewById(R.id.seriesSearchResultList);
        waitFor(() -> titles(results).equals(List.of("Harbour Lights")));
    }

    @Test
    public void seriesScreenFollowsTheCategoryOrderSavedInSettings() throws Exception {
        // The order is saved by category name; the expected ids show Mystery is "21" and Drama
        // "20", so 21 must come before 20 after the fixed entries.
        new SettingsManager(ctx).saveSeriesCategoryOrder(List.of("Mystery", "Drama"));
        SeriesActivity screen = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        RecyclerView categories = screen.findViewById(R.id.tvixCategoryRecyclerView);
        waitForLoadedCategories(categories, screen.findViewById(R.id.tvixSeriesGridRecyclerView));
        assertEquals(List.of("all", "favorites", "recent", "21", "20"), categoryIds(categories));
    }

    @Test
    public void previewShowsSeasonsCastFavouriteAndTrailer() throws Exception {
        // The controller is kept so the screen can be paused and resumed later, after the
        // favourite is set in the preview.
        ActivityController<SeriesActivity> screenController = Robolectric.buildActivity(SeriesActivity.class).setup();
        SeriesActivity screen = screenController.get();
        RecyclerView categories = screen.findViewById(R.id.tvixCategoryRecyclerView);
        RecyclerView grid = screen.findViewById(R.id.tvixSeriesGridRecyclerView);
        waitForLoadedCategories(categories, grid);
        waitFor(() -> titles(grid).contains("Harbour Lights"));
        // The card is found by its title's index, so the test does not depend on where the grid
        // places it.
        click(grid, titles(grid).indexOf("Harbour Lights"));
        // Robolectric records the started Intent rather than opening the preview, so the test
        // waits for it and checks that it targets SeriesPreviewActivity.
        Intent open = waitForStart(screen);
        assertEquals(SeriesPreviewActivity.class.getName(), open.getComponent().getClassName());

        SeriesPreviewActivity preview = Robolectric.buildActivity(SeriesPreviewActivity.class, open).setup().get();
        RecyclerView seasons = preview.findViewById(R.id.seasonsRecyclerView);
        RecyclerView episodes = preview.findViewById(R.id.episodesRecyclerView);
        // The first season is shown on open: two seasons, with Arrival and Storm Night as its
        // episodes.
        waitFor(() -> count(seasons) == 2 && titles(episodes).equals(List.of("Arrival", "Storm Night")));
        // Picking the second season replaces the episode list with that season's single episode.
        click(seasons, 1);
        waitFor(() -> titles(episodes).equals(List.of("New Keeper")));

        SeriesCastAdapter cast = (SeriesCastAdapter) ((RecyclerView) preview.findViewById(R.id.castRecyclerView)).getAdapter();
        // Full photo addresses are compared in order, so both the image base and the cast order
        // are checked.
        waitFor(() -> castPhotos(cast).equals(List.of("https://image.tmdb.org/t/p/w185/f8002.jpg",
                "https://image.tmdb.org/t/p/w185/f8001.jpg")));
        screenshot(preview, "series_preview");

        // The trailer button hands the trailer's web address to an ACTION_VIEW Intent rather than
        // playing it inside the app.
        preview.findViewById(R.id.seriesPreviewTrailer).performClick();
        Intent trailer = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, trailer.getAction());
        assertEquals("https://www.youtube.com/watch?v=hlTrailer01", trailer.getDataString());

        preview.findViewById(R.id.seriesPreviewFavorite).performClick();
        // The pause and resume give the series screen a lifecycle pass after the favourite was
        // set; position 1 is favorites, whose badge must then count one series.
        screenController.pause().resume();
        TvixModernCategoryAdapter badges = (TvixModernCategoryAdapter) categories.getAdapter();
        waitFor(() -> badges.getCategoryAt(1).count == 1);
        click(categories, 1);
        waitFor(() -> titles(grid).equals(List.of("Harbour Lights")));
    }

    @Test
    public void episodePlaysSwitchesEpisodesResumesAndIsRecent() throws Exception {
        // The preview Intent is built by hand with the same extras a grid click sends: series_id
        // and series_title.
        Intent open = new Intent(ctx, SeriesPreviewActivity.class)
                .putExtra("series_id", "2001").putExtra("series_title", "Harbour Lights");
        SeriesPreviewActivity preview = Robolectric.buildActivity(SeriesPreviewActivity.class, open).setup().get();
        RecyclerView episodes = preview.findViewById(R.id.episodesRecyclerView);
        waitFor(() -> count(episodes) == 2);
        click(episodes, 0);
        Intent play = shadowOf(preview).getNextStartedActivity();
        // Episode addresses have the form contentBase/series/username/password/episodeId.mp4, so
        // the first episode plays from 3001.mp4.
        String base = StandIns.contentBase() + "/series/" + StandIns.username() + "/" + StandIns.password() + "/";
        assertEquals(base + "3001.mp4", play.getStringExtra("episode_url"));

        ActivityController<SeriesPlayerActivity> controller = Robolectric.buildActivity(SeriesPlayerActivity.class, play).setup();
        SeriesPlayerActivity player = controller.get();
        VideoPlayerView video = player.findViewById(R.id.videoPlayer);
        assertEquals(base + "3001.mp4", playing(video));
        View next = player.findViewById(R.id.nextIcon);
        String nextLabel = player.getString(R.string.player_next_episode_with_title, "Storm Night");
        // The next button's description names the next episode only once the player knows the
        // episode list, so waiting on it keeps the click below from racing the load.
        waitFor(() -> nextLabel.equals(String.valueOf(next.getContentDescription())));
        // 600000 ms is ten minutes; the resume key "2001_S1_E1" joins series 2001 with season 1,
        // episode 1.
        video.seekTo(600_000);
        next.performClick();
        assertEquals(base + "3002.mp4", playing(video));
        // The episode left keeps its resume point
        assertEquals(600_000, new PlaybackResumeManager(ctx).getSeriesPosition("2001_S1_E1"));
        player.findViewById(R.id.prevIcon).performClick();
        // Going back with prev must load the first episode's address again.
        assertEquals(base + "3001.mp4", playing(video));

        // Controls opened while the seek bar shows keep the shared bottom bar when the bar's 5 s end
        waitFor(() -> player.findViewById(R.id.loadingProgress).getVisibility() == View.GONE);
        StandIns.reportReady(video);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // Six seconds of looper time passes the 5 s seek-bar timer, so any hide it schedules has
        // already run before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, player.findViewById(R.id.playerControlsLayout).getVisibility());

        // Left through home, where the process may be killed: the place is kept already
        video.seekTo(120_000);
        // Pausing without finishing must already store the position, because after a pause the
        // process may not get another chance.
        controller.pause();
        assertEquals(120_000, new PlaybackResumeManager(ctx).getSeriesPosition("2001_S1_E1"));
        controller.resume();

        video.seekTo(90_000);
        // Back finishes the player; the pause after it completes that activity's lifecycle, which
        // Robolectric does not drive by itself.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
        controller.pause();
        // A new player from the same Intent finds the stored 90 s position and offers to resume it
        // in a dialog.
        SeriesPlayerActivity again = Robolectric.buildActivity(SeriesPlayerActivity.class, play).setup().get();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the positive button lets the resume seek reach the player before its
        // position is read.
        shadowOf(Looper.getMainLooper()).idle();
        VideoPlayerView resumed = again.findViewById(R.id.videoPlayer);
        assertEquals(90_000, resumed.getExoPlayer().getCurrentPosition());

        SeriesActivity screen = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        RecyclerView categories = screen.findViewById(R.id.tvixCategoryRecyclerView);
        RecyclerView grid = screen.findViewById(R.id.tvixSeriesGridRecyclerView);
        waitForLoadedCategories(categories, grid);
        // Position 2 is recent; playing an episode above must have put Harbour Lights there, the
        // only series counted.
        click(categories, 2);
        waitFor(() -> titles(grid).equals(List.of("Harbour Lights")));
        assertEquals(1, ((TvixModernCategoryAdapter) categories.getAdapter()).getCategoryAt(2).count);
    }

    @Test
    public void previewKeepsItsTitleWhenTheSeriesInfoFailsToLoad() throws Exception {
        Intent open = new Intent(ctx, SeriesPreviewActivity.class)
                .putExtra("series_id", "9999").putExtra("series_title", "Harbour Lights");
        SeriesPreviewActivity preview = Robolectric.buildActivity(SeriesPreviewActivity.class, open).setup().get();
        View seasons = preview.findViewById(R.id.seasonsRecyclerView);
        // Id 9999 has no series info in the seeded playlist, so the load fails; the seasons list
        // is hidden and the title from the Intent extra stays.
        waitFor(() -> seasons.getVisibility() == View.GONE);
        assertEquals("Harbour Lights", ((TextView) preview.findViewById(R.id.seriesPreviewTitle)).getText().toString());
    }

    @Test
    public void previewLeftBeforeTheSeriesInfoArrivesTakesItQuietly() throws Exception {
        Intent open = new Intent(ctx, SeriesPreviewActivity.class)
                .putExtra("series_id", "2001").putExtra("series_title", "Harbour Lights");
        // The preview is only created, never resumed, and is destroyed once
        // StandIns.awaitNoThreadIn returns; idling afterwards delivers anything posted to the main
        // looper, which must leave the seasons list empty and throw nothing.
        ActivityController<SeriesPreviewActivity> left = Robolectric.buildActivity(SeriesPreviewActivity.class, open).create();
        StandIns.awaitNoThreadIn(SeriesManager.class);
        left.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(left.get().findViewById(R.id.seasonsRecyclerView)));
    }

    @Test
    public void recentCategoryListsTheLastWatchedSeriesFirst() throws Exception {
        SeriesManager series = new SeriesManager(ctx);
        // 2001 is added before 2002, so the later one, The Quiet Street, is expected first in
        // recent.
        series.addToRecent(new SeriesManager.Series("2001", "Harbour Lights"));
        series.addToRecent(new SeriesManager.Series("2002", "The Quiet Street"));
        SeriesActivity screen = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        RecyclerView categories = screen.findViewById(R.id.tvixCategoryRecyclerView);
        RecyclerView grid = screen.findViewById(R.id.tvixSeriesGridRecyclerView);
        waitForLoadedCategories(categories, grid);
        click(categories, 2);
        waitFor(() -> titles(grid).equals(List.of("The Quiet Street", "Harbour Lights")));
    }

    /** Waits until the categories carry their series counts and ALL's series fill the grid. */
    private static void waitForLoadedCategories(RecyclerView categories, RecyclerView grid) throws Exception {
        TvixModernCategoryAdapter adapter = (TvixModernCategoryAdapter) categories.getAdapter();
        // Loaded means more than the three fixed entries, a nonzero count on the first real
        // category, and at least two cards in the grid.
        waitFor(() -> adapter.getItemCount() > 3 && adapter.getCategoryAt(3).count > 0 && count(grid) > 1);
        // a click closer than the screen's category throttle to the last change would only be queued
        Thread.sleep(200);
        // The real sleep covers the throttle's wall-clock gap; idling 300 ms of looper time then
        // runs whatever the last change queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static List<String> categoryIds(RecyclerView categories) {
        TvixModernCategoryAdapter adapter = (TvixModernCategoryAdapter) categories.getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) ids.add(adapter.getCategoryAt(i).id);
        return ids;
    }

    private static int count(RecyclerView list) {
        // A list without an adapter counts as empty, so the helpers can be polled before the
        // screen attaches one.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The first TextView of each bound row: a series card's or an episode row's title. */
    private static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            // A row that is not bound yet gives a null holder and a null entry, so a comparison
            // with the expected list fails and polling goes on instead of throwing.
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            TextView title = row == null ? null : row.itemView.findViewById(
                    row.itemView.findViewById(R.id.episodeTitle) != null ? R.id.episodeTitle : R.id.seriesTitleText);
            out.add(title == null ? null : title.getText().toString());
        }
        return out;
    }

    private static List<String> castPhotos(SeriesCastAdapter cast) {
        List<String> out = new ArrayList<>();
        // The adapter's private items field is read by reflection, so renaming that field breaks
        // this helper.
        for (SeriesCastAdapter.CastMember m : ReflectionHelpers.<List<SeriesCastAdapter.CastMember>>getField(cast, "items")) {
            out.add(m.imageUrl);
        }
        return out;
    }

    private static String playing(VideoPlayerView video) {
        // The address of the media item the ExoPlayer currently holds, as a string for comparison.
        return video.getExoPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static void click(RecyclerView list, int position) throws Exception {
        // Waits until the row is bound, then idles after the click so the work the click posts
        // runs before the caller checks anything.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent waitForStart(Activity from) throws Exception {
        // The one-element array lets the lambda keep the Intent, since each getNextStartedActivity
        // call takes it off the recorded list.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Pumps the main looper (20 ms of its clock a round) until the condition holds, for at most 20 s. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // The 20 s deadline is wall-clock time, while each round moves the looper's clock by only
        // 20 ms; the 30 ms real sleep gives background threads time to finish.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            // fail throws an AssertionError, which ends the loop and the test.
            if (System.currentTimeMillis() > end) fail("condition not met in 20 s");
            Thread.sleep(30);
        }
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        // Saves a PNG of the whole window's decor view under the given name.
        com.obnolia.testsupport.Screenshots.png(activity.getWindow().getDecorView(), name);
    }
}
