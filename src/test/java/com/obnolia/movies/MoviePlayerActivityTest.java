/*
 * One Robolectric test follows a movie from MoviePreviewActivity's Play button into
 * MoviePlayerActivity. It first saves a resume position, accepts the resume dialog, and checks the
 * ExoPlayer's item and position, the recents and the watch history. It then checks that controls
 * opened with the Up key stay visible after six seconds. Last, it checks that
 * PlaybackResumeManager records the position on pause, both with the player still open and after
 * Back finishes it.
 */
package com.obnolia.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.exoplayer.ExoPlayer;

import com.obnolia.R;
import com.obnolia.activities.MoviePlayerActivity;
import com.obnolia.activities.MoviePreviewActivity;
import com.obnolia.managers.MovieRecentsManager;
import com.obnolia.managers.MovieWatchHistoryManager;
import com.obnolia.managers.PlaybackResumeManager;
import com.obnolia.players.VideoPlayerView;
import com.obnolia.testsupport.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The movie player started from the preview's Play button. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerActivityTest {

    @Test
    public void playsTheMovieUrlOffersResumeSavesOnBackAndRecordsRecentsAndHistory() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        StandIns.seedDeliveredPlaylist(ctx);
        // The key 1001_10 joins the movie id and the category id, the same pair the preview is
        // opened with below; 45000 ms is the place the resume dialog offers.
        new PlaybackResumeManager(ctx).saveMoviePosition("1001_10", 45000);

        // As home's poster row opens the preview: no stream URL, so Play builds it from the login.
        Intent open = new Intent(ctx, MoviePreviewActivity.class).putExtra("movie_id", "1001")
                .putExtra("movie_title", "Iron Harbor").putExtra("movie_category_id", "10");
        MoviePreviewActivity preview = Robolectric.buildActivity(MoviePreviewActivity.class, open).setup().get();
        preview.findViewById(R.id.previewPlay).performClick();
        Intent play = shadowOf(preview).getNextStartedActivity();
        // The expected URL is built from the login: the content base, then /movie/, the user, the
        // password, and the movie id with .mp4.
        String url = StandIns.contentBase() + "/movie/" + StandIns.username() + "/" + StandIns.password() + "/1001.mp4";
        assertEquals(url, play.getStringExtra("movie_url"));

        ActivityController<MoviePlayerActivity> controller = Robolectric.buildActivity(MoviePlayerActivity.class, play).setup();
        MoviePlayerActivity player = controller.get();
        // The saved position makes the player ask whether to resume; the positive button accepts,
        // and the looper is idled so the seek runs before the position is read.
        Dialog resume = ShadowDialog.getLatestDialog();
        assertTrue(resume.isShowing());
        ((AlertDialog) resume).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ExoPlayer exo = ((VideoPlayerView) player.findViewById(R.id.videoPlayer)).getExoPlayer();
        assertEquals(url, exo.getCurrentMediaItem().localConfiguration.uri.toString());
        // A position of 45000 shows the player sought to the saved place instead of starting at 0.
        assertEquals(45000, exo.getCurrentPosition());
        assertTrue(new MovieRecentsManager(ctx).getRecentIds().contains("1001"));
        assertTrue(new MovieWatchHistoryManager(ctx).isInHistory("1001_10"));

        // Controls opened while the seek bar shows keep the shared bottom bar when the bar's 5 s end.
        StandIns.reportReady(player.findViewById(R.id.videoPlayer));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // Idling 6 s runs past the 5 s after which the seek bar hides; the controls opened by Up
        // must still be visible then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, player.findViewById(R.id.playerControlsLayout).getVisibility());

        // Left through home, where the process may be killed: the place is kept already
        exo.seekTo(2_000_000);
        // Pausing stands for leaving through home: pause alone, without Back, must save the
        // position of 2,000,000 ms.
        controller.pause();
        assertEquals(2_000_000, new PlaybackResumeManager(ctx).getMoviePosition("1001_10"));
        // Resumed so the player is active again before Back is pressed.
        controller.resume();

        exo.seekTo(3_000_000);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
        // Back finishes the activity, and the pause that follows must save 3,000,000 ms over the
        // earlier 2,000,000.
        controller.pause();
        assertEquals(3_000_000, new PlaybackResumeManager(ctx).getMoviePosition("1001_10"));
    }

}
