package com.obnolia.rebuilt;

import static com.obnolia.rebuilt.LiveTests.open;
import static com.obnolia.rebuilt.LiveTests.pass;
import static com.obnolia.rebuilt.LiveTests.png;
import static com.obnolia.rebuilt.LiveTests.press;
import static com.obnolia.rebuilt.LiveTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.activities.RebuiltChannelPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The selected channel's now/next programmes from get_short_epg (PNG of the screen). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveEpgTest {

    /**
     * Reads a TextView of the live screen by id. The cast fails if the id belongs to any other
     * kind of view.
     */
    private static String text(RebuiltChannelPageActivity live, int id) {
        return ((TextView) live.findViewById(id)).getText().toString();
    }

    @Test
    public void selectedChannelShowsNowAndNext() throws Exception {
        RebuiltChannelPageActivity live = open(new Intent());
        RecyclerView chans = live.findViewById(R.id.rebuiltChannelList);
        // Focusing the first channel row and pressing DOWN then OK selects and plays Capital
        // Politics, the second channel.
        chans.getChildAt(0).requestFocus();
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        press(live, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(waitFor(() -> !text(live, R.id.rebuiltEpgNowTitle).isEmpty(), 10000));

        // The stand-in cycles Capital Politics' titles in 30-minute slots from the epoch
        String[] titles = {"Debate Hour", "Press Review", "Capital Interview"};
        // Counts the whole 30-minute slots since the epoch. For example, 5,400,000 ms gives 5400
        // s, so slot 3: the title is titles[0] "Debate Hour", running from 3×1,800,000 to
        // 4×1,800,000 ms, shown in the default time zone.
        long slot = System.currentTimeMillis() / 1000 / 1800;
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.getDefault());
        assertEquals(titles[(int) (slot % 3)], text(live, R.id.rebuiltEpgNowTitle));
        assertEquals(hm.format(new Date(slot * 1800_000)) + " - " + hm.format(new Date((slot + 1) * 1800_000)),
                text(live, R.id.rebuiltEpgNowTime));
        assertEquals(titles[(int) ((slot + 1) % 3)], text(live, R.id.rebuiltEpgNextTitle));
        // slot + 3 has the same remainder as slot, so the third upcoming programme repeats the
        // current title.
        assertEquals(titles[(int) ((slot + 3) % 3)], text(live, R.id.rebuiltEpgNext3Title));
        assertEquals(titles[(int) (slot % 3)] + " on Capital Politics", text(live, R.id.rebuiltEpgDescription));
        // Draws the window to target/screens/live_tv.png.
        png(live, "live_tv");

        // Fullscreen, zap down twice (wrapping to Harbor News 24), leave: the EPG follows the channel
        pass(500);
        // OK on the playing row enters fullscreen. The two DOWN presses zap 102 → 103 → 101, and
        // the final OK leaves fullscreen.
        press(live, KeyEvent.KEYCODE_DPAD_CENTER);
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        press(live, KeyEvent.KEYCODE_DPAD_CENTER);
        // The guide for the new channel is fetched again off the main thread, so the test polls
        // until the description's suffix names Harbor News 24.
        assertTrue(waitFor(() -> text(live, R.id.rebuiltEpgDescription).endsWith(" on Harbor News 24"), 10000));
    }
}
