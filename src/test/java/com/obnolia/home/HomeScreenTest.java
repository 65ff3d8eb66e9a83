/*
 * Robolectric tests drive SimpleMainActivity in a 960x540 dp landscape configuration with native
 * graphics. Before each test, the active network is given validated Wi-Fi capabilities. Each test
 * builds the activity through its full setup and then works it only through the UI: it waits for
 * the header, clicks tiles through tap(), sends back presses and fires the registered network
 * callbacks. Tile clicks must be spaced by the home's cooldown, so tap() combines a wall-clock
 * sleep with advancing the looper. Each launch is then read as the next Intent the activity
 * started.
 */
package com.obnolia.home;

import static com.obnolia.home.HomeTests.lastToast;
import static com.obnolia.home.HomeTests.pass;
import static com.obnolia.home.HomeTests.png;
import static com.obnolia.home.HomeTests.shownText;
import static com.obnolia.home.HomeTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextClock;
import android.widget.TextView;

import com.obnolia.R;
import com.obnolia.activities.MovieActivity;
import com.obnolia.activities.RadioActivity;
import com.obnolia.activities.RebuiltChannelPageActivity;
import com.obnolia.activities.SeriesActivity;
import com.obnolia.activities.SimpleMainActivity;
import com.obnolia.testsupport.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The home screen behind the licence gate, its header, tiles, exit dialog and overlay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {

    /**
     * The application that HomeTests.online, StandIns and the SharedPreferences edits all act on;
     * the activity built in each test runs inside this same application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before any activity is built, so the home's network checks see an active network with
     * INTERNET, VALIDATED and WIFI capabilities from its first look.
     */
    @Before
    public void online() {
        HomeTests.online(app);
    }

    /**
     * Returns null when the click starts nothing, which the no-playlist test depends on.
     * getNextStartedActivity takes the Intent off Robolectric's queue, so each call sees only the
     * launch caused by its own click and not an earlier one.
     */
    private Intent tap(SimpleMainActivity home, int tileId, long dialogMs) throws InterruptedException {
        Thread.sleep(1000); // the home's navigation cooldown, on the wall clock
        pass(400); // and the reset of its navigation flag
        // The click comes only after both waits, so a tap inside the cooldown window never reaches
        // this point.
        home.findViewById(tileId).performClick();
        // Gives looper time to whatever the tile posts before it launches: 5000 ms for live TV,
        // 1500 ms for movies and series, 2000 ms when no playlist exists. Tiles passed 0 are
        // expected to start their screen directly from the click.
        pass(dialogMs);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void showsHeaderFromStandInsAndEachTileOpensItsScreen() throws Exception {
        // Seeds a delivered playlist. The header's weather, expiry and clock values below are
        // expected to come from it.
        StandIns.seedDeliveredPlaylist(app);
        // setup() runs create, start and resume, so the header loaders start before the waits
        // below.
        SimpleMainActivity home = Robolectric.buildActivity(SimpleMainActivity.class).setup().get();

        TextView temp = home.findViewById(R.id.weather_temp);
        TextView place = home.findViewById(R.id.weather_location);
        TextView subscription = home.findViewById(R.id.subscription_date);
        TextClock clock = home.findViewById(R.id.international_clock);
        // The content stand-in's account runs 30 more days (user_info.exp_date)
        String expiry = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                .format(new Date(java.time.Instant.now().plus(java.time.Duration.ofDays(30)).toEpochMilli()));
        // The three header values arrive from background work, so all three are polled together
        // for up to 20 s instead of being asserted at once. Only then are the location and the
        // other labels read.
        assertTrue(waitFor(() -> "9°C".equals(temp.getText().toString())
                && expiry.equals(subscription.getText().toString())
                && "Europe/London".equals(clock.getTimeZone()), 20000));
        assertEquals("London", place.getText().toString());
        // The MAC label must be six pairs of upper-case hex digits joined by colons, such as
        // 0A:1B:2C:3D:4E:5F.
        assertTrue(((TextView) home.findViewById(R.id.device_mac)).getText().toString().matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertTrue(((TextView) home.findViewById(R.id.networkStatusText)).getText().length() > 0);
        // Writes the rendered window to target/screens/home.png, after the header has filled in.
        png(home, "home");

        Intent live = tap(home, R.id.liveTvTile, 5000);
        assertEquals(RebuiltChannelPageActivity.class.getName(), live.getComponent().getClassName());
        // The plain live tile passes no start category, while the favourites tile below opens the
        // same screen with "favorites".
        assertNull(live.getStringExtra("start_category"));
        Intent favourites = tap(home, R.id.liveFavTile, 0);
        assertEquals(RebuiltChannelPageActivity.class.getName(), favourites.getComponent().getClassName());
        assertEquals("favorites", favourites.getStringExtra("start_category"));
        // apply() updates the in-memory preferences at once, so the movies tile reads "11" on its
        // click and must forward it as start_category.
        app.getSharedPreferences("tvix_data", Context.MODE_PRIVATE).edit().putString("vod_last_category", "11").apply();
        Intent movies = tap(home, R.id.moviesTile, 1500);
        assertEquals(MovieActivity.class.getName(), movies.getComponent().getClassName());
        assertEquals("11", movies.getStringExtra("start_category"));
        assertEquals(SeriesActivity.class.getName(), tap(home, R.id.seriesTile, 1500).getComponent().getClassName());
        // The replay tile is expected to open RadioActivity, with no extra delay.
        assertEquals(RadioActivity.class.getName(), tap(home, R.id.replayTile, 0).getComponent().getClassName());
    }

    @Test
    public void withoutPlaylistTileOnlyToastsAndBackAsksToExit() throws Exception {
        // No playlist is seeded here, so the tiles have no content to open.
        SimpleMainActivity home = Robolectric.buildActivity(SimpleMainActivity.class).setup().get();
        // A null Intent means the movies tile started nothing; the 2000 ms let its toast appear.
        assertNull(tap(home, R.id.moviesTile, 2000));
        assertEquals(home.getString(R.string.loading_preparing_content), lastToast());

        // Back goes through the dispatcher and must raise the exit dialog instead of finishing.
        // The 100 ms let the dialog show.
        home.getOnBackPressedDispatcher().onBackPressed();
        pass(100);
        // The newest dialog's decor view is searched. shownText only matches TextViews that are
        // actually shown.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(shownText(dialog, home.getString(R.string.exit_dialog_title)));
        // Confirming the dialog finishes the activity; isFinishing turns true without any further
        // looper time.
        dialog.findViewById(R.id.btnYes).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void lostNetworkShowsNoInternetOverlay() throws Exception {
        StandIns.seedDeliveredPlaylist(app);
        SimpleMainActivity home = Robolectric.buildActivity(SimpleMainActivity.class).setup().get();
        View content = home.findViewById(android.R.id.content);
        String title = home.getString(R.string.no_internet_title);
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the network marked validated in the @Before step, the no-internet title must not be
        // shown at start.
        assertNull(shownText(content, title));
        // The status label's callback and the overlay's callback are both registered
        assertEquals(2, shadowOf(cm).getNetworkCallbacks().size());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // Each callback gets onLost for the current active network, as if the connection
            // dropped.
            callback.onLost(cm.getActiveNetwork());
        }
        // The overlay may appear through posted work, so the title is polled for up to 2 s.
        assertTrue(waitFor(() -> shownText(content, title) != null, 2000));
    }
}
