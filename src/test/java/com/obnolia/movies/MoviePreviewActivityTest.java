/*
 * Robolectric tests for MoviePreviewActivity. Before each test, the movies screen is opened and
 * its Action category picked, so the grid shows two laid-out cards. The favourite test clicks one
 * of these cards, while the other tests build a preview directly, as home's poster row would. They
 * check the details and the cast (read from the adapter's private items field by reflection), the
 * similar titles, a preview destroyed before its details load, the favourite toggle seen through a
 * freshly opened Favourites category, and the trailer button's two outcomes.
 */
package com.obnolia.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.activities.MovieActivity;
import com.obnolia.activities.MoviePreviewActivity;
import com.obnolia.activities.TrailerActivity;
import com.obnolia.adapters.CastAdapter;
import com.obnolia.managers.MovieDetailsManager;
import com.obnolia.testsupport.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/** The movie preview (details, cast, similar, favourite, trailer) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MoviePreviewActivityTest {

    /**
     * Opened in openActionCategory and used by the favourite test to open a preview from a real
     * card.
     */
    private MovieActivity movies;

    @Before
    public void openActionCategory() {
        StandIns.seedDeliveredPlaylist(RuntimeEnvironment.getApplication());
        movies = openMovies();
        RecyclerView menu = movies.findViewById(R.id.tvixMovieCategoryRecyclerView);
        Ui.row(menu, Ui.texts(menu, R.id.tvixCategoryName).indexOf("Action")).performClick();
        RecyclerView grid = movies.findViewById(R.id.tvixMovieGridRecyclerView);
        // Both checks matter: two items in the adapter and two child views laid out, so
        // getChildAt(0) has a card to click.
        Ui.until("Action's movies", () -> Ui.count(grid) == 2 && grid.getChildCount() == 2);
    }

    /**
     * Builds a new MovieActivity and waits for at least seven menu rows; the favourite test calls
     * it after each toggle, so Favourites is read from saved state rather than from the first
     * screen.
     */
    private static MovieActivity openMovies() {
        MovieActivity a = Robolectric.buildActivity(MovieActivity.class).setup().get();
        RecyclerView menu = a.findViewById(R.id.tvixMovieCategoryRecyclerView);
        Ui.until("the category menu", () -> Ui.count(menu) >= 7);
        return a;
    }

    /** The preview as home's poster row opens it: id, title, category, no description. */
    private static MoviePreviewActivity preview(String id, String title) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MoviePreviewActivity.class)
                .putExtra("movie_id", id).putExtra("movie_title", title)
                .putExtra("movie_category", "Action").putExtra("movie_category_id", "10");
        return Robolectric.buildActivity(MoviePreviewActivity.class, i).setup().get();
    }

    private static String text(MoviePreviewActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVodInfoDetailsTmdbCastAndSimilarMovies() throws Exception {
        MoviePreviewActivity p = preview("1002", "Skyline Run");
        // Details load asynchronously, and the director line filling in marks their arrival before
        // the description is read.
        Ui.until("get_vod_info's details", () -> text(p, R.id.previewDirector).contains("Owen Hart"));
        assertEquals("A courier races across rooftops to deliver a key.", text(p, R.id.previewDescription));
        RecyclerView cast = p.findViewById(R.id.castRecycler);
        // CastAdapter keeps items private, so the list is read by reflection after setAccessible
        // lifts the access check.
        Field items = CastAdapter.class.getDeclaredField("items");
        items.setAccessible(true);
        // Cast names can arrive before their photos, so the wait polls until the named actor has
        // an image URL ending in the w185 size path.
        Ui.until("TMDB's cast photo", () -> {
            for (Object o : (List<?>) get(items, cast.getAdapter())) {
                CastAdapter.Actor a = (CastAdapter.Actor) o;
                if ("Lia Stone".equals(a.name) && a.imageUrl != null && a.imageUrl.endsWith("/w185/f8002.jpg")) return true;
            }
            return false;
        });
        RecyclerView similar = p.findViewById(R.id.similarRecycler);
        // Action holds two movies, and the only similar title is the other one, so the previewed
        // movie is left out of its own similar list.
        assertEquals(List.of("Iron Harbor"), Ui.texts(similar, R.id.similarTitle));
    }

    @Test
    public void previewLeftBeforeItsDetailsArriveTakesThemQuietly() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MoviePreviewActivity.class)
                .putExtra("movie_id", "1002").putExtra("movie_title", "Skyline Run");
        // Only create runs, so the activity never resumes; the wait for threads in
        // MovieDetailsManager to finish comes before destroy.
        ActivityController<MoviePreviewActivity> left = Robolectric.buildActivity(MoviePreviewActivity.class, i).create();
        StandIns.awaitNoThreadIn(MovieDetailsManager.class);
        left.destroy();
        // Idling delivers anything posted to the main thread after destroy; the director must stay
        // empty, and the test fails if an exception escapes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(left.get(), R.id.previewDirector));
    }

    /**
     * Wraps Field.get so the lambda above need not handle IllegalAccessException;
     * setAccessible(true) has already been called on the field.
     */
    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void favouriteToggleFillsFavouritesCategoryAndEmptiesItAgain() {
        RecyclerView grid = movies.findViewById(R.id.tvixMovieGridRecyclerView);
        grid.getChildAt(0).performClick();
        Intent opened = shadowOf(movies).getNextStartedActivity();
        // The title is taken from the started Intent because the order of the two Action cards is
        // not fixed.
        String title = opened.getStringExtra("movie_title");
        MoviePreviewActivity p = Robolectric.buildActivity(MoviePreviewActivity.class, opened).setup().get();

        // Each click flips the favourite and shows a toast; the state is checked in a newly opened
        // MovieActivity, whose Favourites category must hold the movie after the first click and
        // nothing after the second.
        p.findViewById(R.id.previewFavorite).performClick();
        assertEquals(p.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(title), favouriteTitles(openMovies(), 1));

        p.findViewById(R.id.previewFavorite).performClick();
        assertEquals(p.getString(R.string.removed_from_favorites), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), favouriteTitles(openMovies(), 0));
    }

    private static List<String> favouriteTitles(MovieActivity a, int expected) {
        RecyclerView menu = a.findViewById(R.id.tvixMovieCategoryRecyclerView);
        // Waits for ALL to reach 36 so the menu is fully loaded before Favourites is picked.
        Ui.until("ALL loaded", () -> "36".equals(Ui.texts(menu, R.id.tvixCategoryCount).get(0)));
        Ui.row(menu, Ui.texts(menu, R.id.tvixCategoryName).indexOf("Favourites")).performClick();
        RecyclerView grid = a.findViewById(R.id.tvixMovieGridRecyclerView);
        Ui.until("the favourites grid", () -> Ui.count(grid) == expected);
        return Ui.texts(grid, R.id.seriesTitleText);
    }

    @Test
    public void trailerOpensTmdbVideoInTrailerScreenElseYoutubeSearch() {
        MoviePreviewActivity p = preview("1001", "Iron Harbor");
        Intent[] next = new Intent[1];
        // Clicks again on each poll, because a click before TMDB's video is known can start an
        // Intent without a component; only one that names a component ends the wait.
        Ui.until("TMDB's trailer", () -> {
            p.findViewById(R.id.previewTrailer).performClick();
            next[0] = shadowOf(p).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null;
        });
        assertEquals(TrailerActivity.class.getName(), next[0].getComponent().getClassName());
        // The trailer URL reaches TrailerActivity unchanged, and its WebView loads exactly that
        // URL.
        assertEquals("https://www.youtube.com/watch?v=ihTeaserTR1", next[0].getStringExtra("trailer_url"));
        TrailerActivity trailer = Robolectric.buildActivity(TrailerActivity.class, next[0]).setup().get();
        WebView web = trailer.findViewById(R.id.trailerWebView);
        assertEquals("https://www.youtube.com/watch?v=ihTeaserTR1", shadowOf(web).getLastLoadedUrl());

        // For this movie, once its details load, the button falls back to a YouTube search for the
        // title plus trailer, with spaces encoded as plus signs.
        MoviePreviewActivity none = preview("1005", "Deep Blue Farms");
        Ui.until("the details", () -> text(none, R.id.previewDirector).contains("Sam Okoro"));
        none.findViewById(R.id.previewTrailer).performClick();
        Intent search = shadowOf(none).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // The data string doubles as the assertion message, so a failure shows the URL that was
        // actually opened.
        assertTrue(search.getDataString(), search.getDataString().startsWith("https://www.youtube.com/results?search_query=Deep+Blue+Farms+trailer"));
    }
}
