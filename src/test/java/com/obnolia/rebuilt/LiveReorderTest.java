/*
 * Checks that a user's channel order within a category is kept. One test uses RED move mode with
 * the remote; the other injects a long-press drag as raw touch events. After each move the test
 * switches to another category and back, so the list is rebuilt, and compares the order again.
 */
package com.obnolia.rebuilt;

import static com.obnolia.rebuilt.LiveTests.open;
import static com.obnolia.rebuilt.LiveTests.openCategory;
import static com.obnolia.rebuilt.LiveTests.pass;
import static com.obnolia.rebuilt.LiveTests.press;
import static com.obnolia.rebuilt.LiveTests.rows;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.activities.RebuiltChannelPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** RED move mode (and a long-press drag) reorders a category's channels; the order is read back when it opens again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-hdpi")
public class LiveReorderTest {

    @Test
    public void redMoveModeOrderIsKept() throws Exception {
        RebuiltChannelPageActivity live = open(new Intent());
        RecyclerView chans = live.findViewById(R.id.rebuiltChannelList);
        openCategory(live, "News");
        chans.getChildAt(0).requestFocus();
        // RED picks up the focused first row, DOWN moves it one place, RED drops it. Harbor News
        // 24 and Capital Politics swap.
        press(live, KeyEvent.KEYCODE_PROG_RED);
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        press(live, KeyEvent.KEYCODE_PROG_RED);
        List<String> moved = Arrays.asList("Capital Politics", "Harbor News 24", "Globe Business");
        assertEquals(moved, rows(chans));

        // Leaving News and opening it again rebuilds the list, so the same order shows the reorder
        // was stored.
        openCategory(live, "Sports");
        openCategory(live, "News");
        assertEquals(moved, rows(chans));
    }

    @Test
    public void longPressDragOrderIsKept() throws Exception {
        RebuiltChannelPageActivity live = open(new Intent());
        RecyclerView chans = live.findViewById(R.id.rebuiltChannelList);
        openCategory(live, "Sports");

        // Long-press the first row, drag it below the second one, let go
        View row = chans.getChildAt(0);
        // The touch point is the first row's centre, in the list's coordinates.
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        chans.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // 800 ms is longer than the platform's default long-press timeout, so the drag starts.
        pass(800);
        // Twelve moves of one eighth of a row each end 1.5 rows lower. For a 80 px row that is 10
        // px steps up to y + 120.
        for (int i = 1; i <= 12; i++) {
            chans.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + i * row.getHeight() / 8f, 0));
            pass(20);
        }
        // Releasing at 1.5 rows down drops the first row below the second.
        chans.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + 1.5f * row.getHeight(), 0));
        pass(500);
        List<String> moved = Arrays.asList("Court and Track", "Stadium One");
        assertEquals(moved, rows(chans));

        // Reopening Sports after Kids must read the saved order back.
        openCategory(live, "Kids");
        openCategory(live, "Sports");
        assertEquals(moved, rows(chans));
    }
}
