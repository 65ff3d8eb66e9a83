package com.obnolia.movies;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.activities.MovieActivity;
import com.obnolia.activities.MoviePreviewActivity;
import com.obnolia.testsupport.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/** PNGs of the movies screen and the preview into target/screens/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ScreensTest {

    @Test
    public void moviesScreenAndPreview() throws Exception {
        StandIns.seedDeliveredPlaylist(RuntimeEnvironment.getApplication());
        MovieActivity movies = Robolectric.buildActivity(MovieActivity.class).setup().get();
        RecyclerView menu = movies.findViewById(R.id.tvixMovieCategoryRecyclerView);
        Ui.until("ALL loaded", () -> Ui.count(menu) >= 7 && "36".equals(Ui.texts(menu, R.id.tvixCategoryCount).get(0)));
        RecyclerView grid = movies.findViewById(R.id.tvixMovieGridRecyclerView);
        Ui.until("the grid laid out", () -> grid.getChildCount() > 0);
        save(movies.getWindow().getDecorView(), "movies");

        Intent open = new Intent(movies, MoviePreviewActivity.class).putExtra("movie_id", "1001")
                .putExtra("movie_title", "Iron Harbor").putExtra("movie_category", "Action");
        MoviePreviewActivity preview = Robolectric.buildActivity(MoviePreviewActivity.class, open).setup().get();
        Ui.until("the details", () -> ((TextView) preview.findViewById(R.id.previewDirector)).getText().length() > 0
                && Ui.count(preview.findViewById(R.id.castRecycler)) > 0);
        save(preview.getWindow().getDecorView(), "movie_preview");
    }

    private static void save(View root, String name) throws Exception {
        Ui.until("a drawn frame", () -> true);
        com.obnolia.testsupport.Screenshots.png(root, name);
    }
}
