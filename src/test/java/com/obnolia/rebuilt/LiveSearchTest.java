/*
 * Checks channel search on the Live TV screen. BLUE opens the search dialog, the query is typed
 * and submitted, and results appear in an overlay list that fills asynchronously. OK on a result
 * closes the overlay, shows that channel's category and plays its stream.
 */
package com.obnolia.rebuilt;

import static com.obnolia.rebuilt.LiveTests.open;
import static com.obnolia.rebuilt.LiveTests.playing;
import static com.obnolia.rebuilt.LiveTests.press;
import static com.obnolia.rebuilt.LiveTests.rows;
import static com.obnolia.rebuilt.LiveTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.activities.RebuiltChannelPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** BLUE opens the search, results by name appear in the overlay, OK opens one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-hdpi")
public class LiveSearchTest {

    @Test
    public void blueSearchFindsChannelAndOkOpensIt() throws Exception {
        RebuiltChannelPageActivity live = open(new Intent());
        ((RecyclerView) live.findViewById(R.id.rebuiltChannelList)).getChildAt(0).requestFocus();
        // BLUE is pressed while focus is in the channel list.
        press(live, KeyEvent.KEYCODE_PROG_BLUE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.searchInput)).setText("TRACK");
        dialog.findViewById(R.id.btnSearch).performClick();

        RecyclerView results = live.findViewById(R.id.searchResultList);
        assertEquals(View.VISIBLE, live.findViewById(R.id.searchOverlay).getVisibility());
        // Waits for exactly one bound result row, up to 5 s.
        assertTrue(waitFor(() -> results.getChildCount() == 1, 5000));
        assertEquals(Arrays.asList("Court and Track"), rows(results));

        results.getChildAt(0).requestFocus();
        // OK on the result hides the overlay and switches the list to Sports, the channel's
        // category. Stream 202 then plays.
        press(live, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, live.findViewById(R.id.searchOverlay).getVisibility());
        assertEquals(Arrays.asList("Stadium One", "Court and Track"), rows((RecyclerView) live.findViewById(R.id.rebuiltChannelList)));
        assertTrue(waitFor(() -> playing(live).endsWith("/202.ts"), 3000));
    }
}
