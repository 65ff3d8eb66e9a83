/*
 * Checks the radio screen over the seeded playlist: stations are listed, picking one plays its
 * stream address, and picking another replaces both the ExoPlayer's item and any MediaPlayer
 * fallback. The private fields player and mediaPlayer of RadioActivity are read by reflection
 * through field, so renaming them breaks these tests. The second test listens to the ExoPlayer's
 * item changes to show that a retry due for an earlier station never replaces a later pick.
 */
package com.obnolia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.obnolia.R;
import com.obnolia.activities.RadioActivity;
import com.obnolia.testsupport.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Radio lists the content stand-in's stations, plays the picked one, and a second pick replaces the first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioActivityTest {

    /**
     * Reads a declared field of RadioActivity by name, past its access level; the checked
     * exceptions it passes on are turned into false inside the polling lambdas.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = RadioActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static String playing(RadioActivity radio) throws Exception {
        ExoPlayer player = (ExoPlayer) field(radio, "player");
        // An empty string when there is no player or no current item, so comparisons simply fail
        // until playback starts.
        return player == null || player.getCurrentMediaItem() == null ? ""
                : String.valueOf(player.getCurrentMediaItem().localConfiguration.uri);
    }

    @Test
    public void listsStationsAndPlaysThePickedOne() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        StandIns.seedDeliveredPlaylist(ctx);
        RadioActivity radio = Robolectric.buildActivity(RadioActivity.class).setup().get();
        RecyclerView list = radio.findViewById(R.id.radioList);
        Screens.waitFor("stations", () -> list.getAdapter().getItemCount() == 2);
        View root = radio.getWindow().getDecorView();
        assertNotNull(Screens.findText(root, "Jazz Wave FM"));
        assertNotNull(Screens.findText(root, "City Talk Radio"));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        View visualizer = radio.findViewById(R.id.radioAnim);
        assertEquals(View.VISIBLE, visualizer.getVisibility());
        // Station addresses have the form contentBase/username/password/streamId, with no series
        // part, so the first station is base plus 501.
        String base = StandIns.contentBase() + "/" + StandIns.username() + "/" + StandIns.password() + "/";
        Screens.waitFor("first station", () -> {
            try { return playing(radio).equals(base + "501"); } catch (Exception e) { return false; }
        });
        Screens.shot(radio, "radio");

        // The stand-in's stream holds no audio, so playback fails at every address and the app ends on
        // its MediaPlayer fallback, which fails here; the visualizer stops with it.
        Screens.waitFor("MediaPlayer fallback", 60000, 1000, () -> {
            try { return field(radio, "mediaPlayer") != null && visualizer.getVisibility() == View.GONE; } catch (Exception e) { return false; }
        });
        // The first fallback player is kept so its release can be checked after the second pick.
        MediaPlayer first = (MediaPlayer) field(radio, "mediaPlayer");

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(View.VISIBLE, visualizer.getVisibility());
        Screens.waitFor("second station", () -> {
            try { return playing(radio).equals(base + "502"); } catch (Exception e) { return false; }
        });
        // The second pick leaves exactly one media item, drops the fallback reference, and
        // releases the first MediaPlayer to its END state.
        assertEquals(1, ((ExoPlayer) field(radio, "player")).getMediaItemCount());
        assertNull(field(radio, "mediaPlayer"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void aStationPickedWhileTheFormerWaitsToRetryIsNotReplacedByIt() throws Exception {
        StandIns.seedDeliveredPlaylist(RuntimeEnvironment.getApplication());
        RadioActivity radio = Robolectric.buildActivity(RadioActivity.class).setup().get();
        RecyclerView list = radio.findViewById(R.id.radioList);
        Screens.waitFor("stations", () -> list.getAdapter().getItemCount() == 2);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Screens.waitFor("the player", () -> { try { return field(radio, "player") != null; } catch (Exception e) { return false; } });
        // given collects the address of each item change and failed flags an error; both are held
        // in a list and an array so the listener can write them.
        List<String> given = new ArrayList<>();
        boolean[] failed = {false};
        ((ExoPlayer) field(radio, "player")).addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) { failed[0] = true; }
            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                if (item != null) given.add(String.valueOf(item.localConfiguration.uri));
            }
        });
        Screens.waitFor("the first station's error", () -> failed[0]);

        // The first station's next address is due 1.5 s after its error; the second is picked before that
        given.clear();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // 80 rounds of 50 ms give four seconds of looper time, well past the first station's retry
        // at 1.5 s.
        for (int i = 0; i < 80; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // The second pick must have loaded at least one item, and none of the addresses loaded may
        // be the first station's 501.
        assertFalse(given.toString(), given.isEmpty());
        for (String url : given) assertFalse(given.toString(), url.contains("/501"));
    }
}
