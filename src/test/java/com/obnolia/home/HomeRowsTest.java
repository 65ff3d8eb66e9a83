/*
 * Runs on a 960x540 dp landscape window and takes SimpleMainActivity through stop and restart.
 * While the activity is stopped, the test loads category 10 through MovieManager, publishes it to
 * MovieRepository, marks movie 1001 as a favourite and 1002 as recent, and then resumes. It checks
 * the two home rows, focus moves with the D-pad and whether each focused view is wholly visible.
 * It also checks that clicking a favourite starts MoviePreviewActivity with that movie's id.
 * waitFor polls asynchronous work until a timeout.
 */
package com.obnolia.home;

import static com.obnolia.home.HomeTests.waitFor;
import static com.obnolia.rebuilt.LiveTests.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.activities.MoviePreviewActivity;
import com.obnolia.activities.SimpleMainActivity;
import com.obnolia.managers.DeviceManager;
import com.obnolia.managers.MovieFavoritesManager;
import com.obnolia.managers.MovieManager;
import com.obnolia.managers.MovieRecentsManager;
import com.obnolia.managers.MovieRepository;
import com.obnolia.models.Movie;
import com.obnolia.models.MovieCategory;
import com.obnolia.services.TvixApiService;
import com.obnolia.testsupport.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Back from Movies, the favourites and recently watched rows show the saved movies and open their preview;
 * on a TV-sized window the focus brings the recently watched row into view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-hdpi")
public class HomeRowsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetMovies() {
        // MovieRepository holds its categories statically, so they are emptied after each test and
        // later tests start without them.
        MovieRepository.setLatestCategories(new ArrayList<>());
    }

    @Test
    public void favouriteAndRecentMoviesShowInTheirRows() throws Exception {
        StandIns.seedDeliveredPlaylist(app);
        ActivityController<SimpleMainActivity> opened = Robolectric.buildActivity(SimpleMainActivity.class).setup();
        opened.pause().stop(); // the user opens Movies
        // What the movies screen leaves: a loaded category (content stand-in's Action) and its snapshot
        List<Movie> action = new ArrayList<>();
        // The callback fills action off the test's own flow, which is why the next line waits for
        // the list to reach two movies.
        new MovieManager(app, new TvixApiService(app), new DeviceManager(app)).loadMoviesForCategory("10",
                new MovieManager.MovieListCallback() {
                    @Override public void onMoviesLoaded(List<Movie> movies) { action.addAll(movies); }
                    @Override public void onError(String error) { }
                });
        // Waits up to 20 s; onError does nothing, so a failed load leaves the list empty and this
        // assertion fails.
        assertTrue(waitFor(() -> action.size() == 2, 20000));
        MovieCategory category = new MovieCategory("10", "Action", "movie");
        category.movies.addAll(action);
        MovieRepository.setLatestCategories(Collections.singletonList(category));
        // Movies are marked by id; the titles checked below show that 1001 and 1002 are among the
        // two loaded movies.
        new MovieFavoritesManager(app).toggleFavorite("1001");
        new MovieRecentsManager(app).addRecent("1002");

        SimpleMainActivity home = opened.restart().resume().get(); // Back: the same instance, as CLEAR_TOP|SINGLE_TOP brings it
        RecyclerView favourites = home.findViewById(R.id.homeFavoritesRow);
        RecyclerView recents = home.findViewById(R.id.homeRecentRow);
        // Each row should hold exactly one child once the activity rebuilds its rows on resume.
        assertTrue(waitFor(() -> favourites.getChildCount() == 1 && recents.getChildCount() == 1, 10000));
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeFavoritesSection).getVisibility());
        assertEquals("Iron Harbor", ((TextView) favourites.getChildAt(0).findViewById(R.id.seriesTitleText)).getText().toString());
        assertEquals("Skyline Run", ((TextView) recents.getChildAt(0).findViewById(R.id.seriesTitleText)).getText().toString());

        // The recents row lies below the window's edge: D-pad down onto it scrolls it into view, and up again the tiles
        // (once the weather has come, as its two lines make the top bar taller)
        TextView weather = home.findViewById(R.id.weather_temp);
        assertTrue(waitFor(() -> weather.getText().length() > 0, 20000));
        // Focus starts on the favourite item, so a single DOWN press is expected to land on the
        // recents row below it.
        assertTrue(favourites.getChildAt(0).requestFocus());
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(recents.getChildAt(0).hasFocus() && wholeInWindow(recents.getChildAt(0)));
        press(home, KeyEvent.KEYCODE_DPAD_UP);
        // The test expects two UP presses to leave focus on a child of tiles_container that is
        // fully on screen.
        press(home, KeyEvent.KEYCODE_DPAD_UP);
        View tile = home.getWindow().getDecorView().findFocus();
        assertTrue(tile.getParent() == home.findViewById(R.id.tiles_container) && wholeInWindow(tile));

        // A click rather than a key press is used, so only the intent sent by the click listener
        // is checked.
        favourites.getChildAt(0).performClick();
        Intent preview = shadowOf(home).getNextStartedActivity();
        assertEquals(MoviePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("1001", preview.getStringExtra("movie_id"));
    }

    /**
     * getGlobalVisibleRect returns the clipped visible part of the view, so the view counts as
     * whole only when that height equals its full height.
     */
    private static boolean wholeInWindow(View view) {
        Rect shown = new Rect();
        return view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight();
    }
}
