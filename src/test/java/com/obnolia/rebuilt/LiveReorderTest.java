package com.obnolia.rebuilt;

import static com.obnolia.rebuilt.LiveTests.open;
import static com.obnolia.rebuilt.LiveTests.openCategory;
import static com.obnolia.rebuilt.LiveTests.press;
import static com.obnolia.rebuilt.LiveTests.rows;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.activities.RebuiltChannelPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** Job 17: RED move mode reorders a category's channels; the order is read back when it opens again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-hdpi")
public class LiveReorderTest {

    @Test
    public void redMoveModeOrderIsKept() throws Exception {
        RebuiltChannelPageActivity live = open(new Intent());
        RecyclerView chans = live.findViewById(R.id.rebuiltChannelList);
        openCategory(live, "News");
        chans.getChildAt(0).requestFocus();
        press(live, KeyEvent.KEYCODE_PROG_RED);
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        press(live, KeyEvent.KEYCODE_PROG_RED);
        List<String> moved = Arrays.asList("Capital Politics", "Harbor News 24", "Globe Business");
        assertEquals(moved, rows(chans));

        openCategory(live, "Sports");
        openCategory(live, "News");
        assertEquals(moved, rows(chans));
    }
}
