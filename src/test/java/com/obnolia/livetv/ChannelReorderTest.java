package com.obnolia.livetv;

import static com.obnolia.livetv.AdultPinTest.ok;
import static com.obnolia.livetv.AdultPinTest.press;
import static com.obnolia.livetv.AdultPinTest.rows;
import static com.obnolia.livetv.AdultPinTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.activities.RebuiltChannelPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Job 17: RED move mode moves a channel; the saved order is read back when the category opens again. */
@RunWith(RobolectricTestRunner.class)
public class ChannelReorderTest {

    @Test
    public void movedChannelKeepsItsPlaceWhenTheCategoryOpensAgain() throws Exception {
        RebuiltChannelPageActivity screen = AdultPinTest.openLiveScreen();
        RecyclerView categories = screen.findViewById(R.id.rebuiltCategoryList);
        RecyclerView channels = screen.findViewById(R.id.rebuiltChannelList);
        waitFor("the News channels", () -> rows(channels).equals(
                Arrays.asList("Harbor News 24", "Capital Politics", "Globe Business")));

        assertTrue(channels.findViewHolderForAdapterPosition(0).itemView.requestFocus());
        press(screen, KeyEvent.KEYCODE_PROG_RED);
        press(screen, KeyEvent.KEYCODE_DPAD_DOWN);
        press(screen, KeyEvent.KEYCODE_PROG_RED);
        List<String> moved = Arrays.asList("Capital Politics", "Harbor News 24", "Globe Business");
        assertEquals(moved, rows(channels));

        ok(screen, categories, "Sports");
        waitFor("the Sports channels", () -> rows(channels).contains("Stadium One"));
        ok(screen, categories, "News");
        waitFor("News in the saved order", () -> rows(channels).equals(moved));
    }
}
