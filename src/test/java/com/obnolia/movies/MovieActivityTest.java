/*
 * Robolectric tests for MovieActivity's category menu and movie grid, both read through the Ui
 * helpers by the ids of their text views. open builds the activity, optionally from an Intent, and
 * waits until the menu shows at least seven rows; pick clicks a menu row by its name, and titles
 * reads the grid. The tests cover category order and hiding saved through SettingsManager, paging,
 * the text filter, the search overlay's on-screen keyboard, the PIN dialog on the adult category,
 * counts taken from the cached playlist, a quick second click, and a Turkish default locale.
 */
package com.obnolia.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.obnolia.R;
import com.obnolia.activities.MovieActivity;
import com.obnolia.activities.MoviePreviewActivity;
import com.obnolia.adapters.MovieGridAdapter;
import com.obnolia.data.DefaultPlaylistRepository;
import com.obnolia.managers.MovieManager;
import com.obnolia.models.Movie;
import com.obnolia.managers.MovieRepository;
import com.obnolia.managers.SettingsManager;
import com.obnolia.storage.PlaylistCacheStorage;
import com.obnolia.testsupport.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The movies screen against the content stand-in, behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class MovieActivityTest {

    /**
     * Set by open and read by pick and titles, so each test calls open before either.
     */
    private MovieActivity activity;
    private RecyclerView menu;
    private RecyclerView grid;

    @Before
    public void seedPlaylist() {
        Context ctx = RuntimeEnvironment.getApplication();
        StandIns.seedDeliveredPlaylist(ctx);
    }

    private void open() {
        open(new Intent());
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(MovieActivity.class, intent).setup().get();
        menu = activity.findViewById(R.id.tvixMovieCategoryRecyclerView);
        grid = activity.findViewById(R.id.tvixMovieGridRecyclerView);
        // Categories load asynchronously; seven is the row count the first test expects with one
        // category hidden, so reading the menu earlier could miss rows.
        Ui.until("the category menu", () -> Ui.count(menu) >= 7);
    }

    private void pick(String category) {
        // A name missing from the menu gives -1 here; callers pass only names the menu shows.
        int i = Ui.texts(menu, R.id.tvixCategoryName).indexOf(category);
        Ui.row(menu, i).performClick();
    }

    private List<String> titles() {
        return Ui.texts(grid, R.id.seriesTitleText);
    }

    @Test
    public void listsCategoriesInSavedOrderAndPagesTheGrid() {
        SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
        // The saved order places these three categories right after ALL, Last watched and
        // Favourites, and hiding Comedy drops it from the menu; Adult XXX, absent from the saved
        // order, follows them, as the expected list of seven shows.
        settings.saveVodCategoryOrder(Arrays.asList("Documentary", "Classics", "Action"));
        settings.setHiddenCategorySet("vod", Collections.singleton("Comedy"));
        open();
        assertEquals(Arrays.asList("ALL", "Last watched", "Favourites", "Documentary", "Classics", "Action", "Adult XXX"),
                Ui.texts(menu, R.id.tvixCategoryName));

        pick("Classics");
        // Classics shows 24 movies on its first page; scrolling loads the rest, up to 30, the
        // count the cached-playlist test expects for Classics.
        Ui.until("the first page", () -> Ui.count(grid) == 24);
        Ui.until("the grid laid out", () -> grid.getChildCount() > 0);
        // Scrolls again while waiting, as a user does when a late refresh of the category shows its first page anew
        Ui.until("the next page", () -> {
            // Scrolling 5000 px on every poll keeps the grid at its end, so a page shown anew is
            // scrolled past again.
            grid.scrollBy(0, 5000);
            return Ui.count(grid) == 30;
        });

        pick("Action");
        // Either order is accepted, so the check does not depend on how the two Action movies are
        // sorted.
        Ui.until("Action's movies", () -> titles().equals(Arrays.asList("Iron Harbor", "Skyline Run"))
                || titles().equals(Arrays.asList("Skyline Run", "Iron Harbor")));

        // A movie added while the paged grid still waits for a new list joins that list
        MovieGridAdapter adapter = (MovieGridAdapter) grid.getAdapter();
        Movie added = new Movie();
        added.id = "9001";
        added.title = "Added Later";
        // Only Added Later may remain: neither earlier Action title may survive the empty
        // updateMovies followed by addMovies.
        adapter.updateMovies(Collections.emptyList());
        adapter.addMovies(Collections.singletonList(added));
        Ui.until("the added movie alone", () -> titles().equals(Collections.singletonList("Added Later")));
    }

    @Test
    public void textFilterNarrowsTheGrid() {
        open();
        pick("Classics");
        Ui.until("the first page", () -> Ui.count(grid) == 24);
        EditText filter = activity.findViewById(R.id.movieSearchInput);
        // Typing 1965 keeps Classic Reel 15, whose title does not contain 1965, so the filter
        // matches on more than the title.
        filter.setText("1965");
        Ui.until("the filtered grid", () -> titles().equals(Collections.singletonList("Classic Reel 15")));
    }

    @Test
    public void searchOverlayFindsWhatItsKeyboardTypesAndOpensItsPreview() {
        new DefaultPlaylistRepository().refreshPlaylistCache(RuntimeEnvironment.getApplication()); // the playlist home caches
        open();
        // ALL is the first menu row; waiting for its count of 36 ensures every movie is loaded
        // before the search starts.
        Ui.until("ALL's movies", () -> "36".equals(Ui.texts(menu, R.id.tvixCategoryCount).get(0)));
        activity.findViewById(R.id.tvixMovieSearchIcon).performClick();
        ViewGroup overlay = activity.findViewById(R.id.movieSearchOverlay);
        ViewGroup keyboard = overlay.findViewById(R.id.movieKeyboard);
        for (String key : new String[] {"L", "I", "N"}) {
            TextView k = findKey(keyboard, key);
            k.performClick();
        }
        RecyclerView results = overlay.findViewById(R.id.movieSearchResultList);
        Ui.until("search results", () -> Ui.texts(results, R.id.seriesTitleText).equals(Collections.singletonList("Skyline Run")));
        Ui.until("the result laid out", () -> results.getChildCount() == 1);
        // Clicking the result starts MoviePreviewActivity; the preview is built from that captured
        // Intent and waits for its director text to fill in.
        results.getChildAt(0).performClick();
        MoviePreviewActivity preview = Robolectric.buildActivity(MoviePreviewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Ui.until("get_vod_info's details", () -> ((TextView) preview.findViewById(R.id.previewDirector)).getText().toString().contains("Owen Hart"));
    }

    @Test
    public void adultCategoryAsksThePin() {
        open();
        pick("Adult XXX");
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        // Picking the adult category opens a PIN dialog before any movie shows; four presses of 0
        // and then OK must unlock it.
        for (int i = 0; i < 4; i++) pin.findViewById(R.id.btn_0).performClick();
        pin.findViewById(R.id.btnOk).performClick();
        Ui.until("the adult category's movies", () -> titles().equals(Collections.singletonList("Night Reel")));
    }

    @Test
    public void categoryCountsComeFromTheCachedPlaylistByName() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        new MovieManager(ctx, null, null).ensurePlaylistFreshness(); // as the launch screen does first
        // Downloads the playlist and stores it as UTF-8 text through PlaylistCacheStorage,
        // blocking until it is saved, so the count index is built from this copy.
        try (java.io.InputStream in = new java.net.URL(StandIns.playlistUrl()).openStream()) {
            PlaylistCacheStorage.saveBlocking(ctx, new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
        // Drops any index built earlier, so prewarming parses the newly saved playlist.
        MovieRepository.invalidateCachedM3UIndex();
        MovieRepository.prewarmCategoryCountsAsync(ctx);
        // Counts are built asynchronously; the wait ends once any category has a count.
        Ui.until("the playlist's counts", () -> !MovieRepository.getCategoryCountsFromCachedM3U(ctx).isEmpty());
        // Opening with start_category must still leave the Classics row showing 30, its count
        // taken by name from the cached playlist.
        open(new Intent().putExtra("start_category", "11"));
        List<String> names = Ui.texts(menu, R.id.tvixCategoryName);
        assertEquals("30", Ui.texts(menu, R.id.tvixCategoryCount).get(names.indexOf("Classics")));
    }

    @Test
    public void quickSecondCategoryClickIsReplayedOnItsOwnRow() {
        open();
        List<String> names = Ui.texts(menu, R.id.tvixCategoryName);
        // Both rows are fetched before clicking, so the second click lands on the Documentary row
        // as it was laid out before the first click.
        View action = Ui.row(menu, names.indexOf("Action"));
        View documentary = Ui.row(menu, names.indexOf("Documentary"));
        // The second click follows the first at once, while Action may still be loading; the
        // screen must end on Documentary's movie and mark only its row.
        action.performClick();
        documentary.performClick();
        Ui.until("the replayed category", () -> titles().equals(Collections.singletonList("Deep Blue Farms")));
        int row = names.indexOf("Documentary");
        assertTrue(Ui.row(menu, row).isSelected());
        assertEquals(false, Ui.row(menu, row - 1).isSelected());
    }

    @Test
    public void ratingBadgeShowsUnderATurkishLocale() {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            open();
            pick("Action");
            Ui.until("Action's movies", () -> titles().contains("Iron Harbor"));
            View card = Ui.row(grid, titles().indexOf("Iron Harbor"));
            assertEquals(View.VISIBLE, card.findViewById(R.id.tmdbRatingContainer).getVisibility());
            assertEquals("7.4", ((TextView) card.findViewById(R.id.movieTmdbRating)).getText().toString());
        } finally {
            // Restores the default locale even when an assertion fails, since the JVM default
            // outlives the test.
            Locale.setDefault(before);
        }
    }

    /**
     * Depth-first search through nested groups for the first non-group TextView whose text equals
     * the given string; returns null when no key matches.
     */
    private static TextView findKey(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                TextView found = findKey((ViewGroup) child, text);
                if (found != null) return found;
            } else if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return (TextView) child;
            }
        }
        return null;
    }
}
