/*
 * Checks favourites and recently played channels on the Live TV screen. The test opens Sports,
 * whose first channel starts playing, marks that channel with the YELLOW key, and checks the
 * channel list and the count on the first category row. It then reads the "Last watched" category,
 * and reopens the screen with the start_category extra that home's live-favourites entry sends.
 */
package com.obnolia.rebuilt;

import static com.obnolia.rebuilt.LiveTests.open;
import static com.obnolia.rebuilt.LiveTests.openCategory;
import static com.obnolia.rebuilt.LiveTests.pass;
import static com.obnolia.rebuilt.LiveTests.press;
import static com.obnolia.rebuilt.LiveTests.rows;
import static org.junit.Assert.assertEquals;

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

import java.util.Arrays;
import java.util.Collections;

/** YELLOW makes a favourite, shown in Favourites and by home's live-favourites entry; Recent lists played channels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-hdpi")
public class LiveFavouritesTest {

    @Test
    public void yellowAddsFavouriteAndPlayedChannelsAreRecent() throws Exception {
        RebuiltChannelPageActivity live = open(new Intent());
        RecyclerView cats = live.findViewById(R.id.rebuiltCategoryList);
        RecyclerView chans = live.findViewById(R.id.rebuiltChannelList);
        openCategory(live, "Sports"); // its first channel starts playing
        chans.getChildAt(0).requestFocus();
        // YELLOW acts on the focused row, here Stadium One.
        press(live, KeyEvent.KEYCODE_PROG_YELLOW);
        pass(300);

        // After YELLOW the channel list holds only the new favourite, and the first category row,
        // Favourites, shows a count of 1.
        assertEquals(Collections.singletonList("Stadium One"), rows(chans));
        TextView favCount = cats.getChildAt(0).findViewById(R.id.itemCount);
        assertEquals("1", favCount.getText().toString());

        // Stadium One is listed because opening Sports started it playing.
        openCategory(live, "Last watched");
        assertEquals(Arrays.asList("Stadium One"), rows(chans));

        // Home's live-favourites tile opens the screen with start_category=favorites
        live.finish();
        // The extra makes the screen start in Favourites, so its channel list shows the favourite
        // at once.
        RebuiltChannelPageActivity fav = open(new Intent().putExtra("start_category", "favorites"));
        assertEquals(Collections.singletonList("Stadium One"), rows((RecyclerView) fav.findViewById(R.id.rebuiltChannelList)));
    }
}
