package com.obnolia.rebuilt;

import static com.obnolia.rebuilt.LiveTests.open;
import static com.obnolia.rebuilt.LiveTests.pass;
import static com.obnolia.rebuilt.LiveTests.playing;
import static com.obnolia.rebuilt.LiveTests.press;
import static com.obnolia.rebuilt.LiveTests.rows;
import static com.obnolia.rebuilt.LiveTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.activities.RebuiltChannelPageActivity;
import com.obnolia.testsupport.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The Live TV screen lists the stand-in's categories and channels, plays, fullscreen (remote and touch), zaps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-hdpi")
public class LiveScreenTest {

    /**
     * Builds the URL the screen is expected to play: content base, "/live/", user, password, then
     * the stream id with ".ts".
     */
    private static String stream(String id) {
        return StandIns.contentBase() + "/live/" + StandIns.username() + "/" + StandIns.password() + "/" + id + ".ts";
    }

    @Test
    public void listsPlaysGoesFullscreenAndZaps() throws Exception {
        RebuiltChannelPageActivity live = open(new Intent());
        RecyclerView cats = live.findViewById(R.id.rebuiltCategoryList);
        RecyclerView chans = live.findViewById(R.id.rebuiltChannelList);
        // Two fixed entries come first, then the server's categories. The screen opens on News,
        // the first of them.
        assertEquals(Arrays.asList("Favourites", "Last watched", "News", "Sports", "Kids", "Adult XXX"), rows(cats));
        assertEquals(Arrays.asList("Harbor News 24", "Capital Politics", "Globe Business"), rows(chans));

        // DOWN then OK in the channel list plays the second channel
        chans.getChildAt(0).requestFocus();
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        press(live, KeyEvent.KEYCODE_DPAD_CENTER);
        // Playback starts after the selection, so the test polls for up to 3 s.
        assertTrue(waitFor(() -> stream("102").equals(playing(live)), 3000));

        // OK on the playing row: fullscreen, lists hidden
        pass(500);
        press(live, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, live.findViewById(R.id.rebuiltCategoriesContainer).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.rebuiltChannelsContainer).getVisibility());

        // UP/DOWN zap in fullscreen, wrapping at the ends
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        // DOWN from 102 plays 103. DOWN again wraps to 101, and UP from 101 wraps back to 103.
        assertEquals(stream("103"), playing(live));
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(stream("101"), playing(live));
        press(live, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(stream("103"), playing(live));

        // Number zap: channel 5 in the whole list is the second Sports channel
        press(live, KeyEvent.KEYCODE_5);
        pass(1000);
        assertTrue(waitFor(() -> stream("202").equals(playing(live)), 3000));

        // OK leaves fullscreen
        press(live, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, live.findViewById(R.id.rebuiltCategoriesContainer).getVisibility());
    }

    /**
     * This configuration has no television qualifier, and open(..., true) puts the instrumentation
     * in touch mode.
     */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-hdpi")
    public void phoneTapPlaysChannelFullscreenAndTapOnPlayerLeaves() throws Exception {
        RebuiltChannelPageActivity live = open(new Intent(), true);
        RecyclerView chans = live.findViewById(R.id.rebuiltChannelList);
        // Tapping the second row, Capital Politics, plays stream 102 and hides the lists.
        chans.getChildAt(1).performClick();
        pass(300); // the 150 ms selection debounce
        assertEquals(View.GONE, live.findViewById(R.id.rebuiltCategoriesContainer).getVisibility());
        assertTrue(waitFor(() -> stream("102").equals(playing(live)), 3000));

        // A tap on the player view leaves fullscreen, so the category list becomes visible again.
        live.findViewById(R.id.rebuiltPlayerView).performClick();
        assertEquals(View.VISIBLE, live.findViewById(R.id.rebuiltCategoriesContainer).getVisibility());
    }
}
