/*
 * Drives the Live TV screen with a TV remote's keys to check the parental PIN gate on the adult
 * category. Each test opens the screen through the LiveTests helpers, opens "Adult XXX" with focus
 * and OK, and takes the PIN dialog as the latest one shown. The first test types a wrong code,
 * then the default. The second stores a PIN only under the older "parent_password" key before the
 * screen starts, so only that value can open the category. Each test checks both the dialog's
 * visibility and which rows the channel list shows.
 */
package com.obnolia.rebuilt;

import static com.obnolia.rebuilt.LiveTests.open;
import static com.obnolia.rebuilt.LiveTests.openCategory;
import static com.obnolia.rebuilt.LiveTests.pass;
import static com.obnolia.rebuilt.LiveTests.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.activities.RebuiltChannelPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

/** An adult category asks the parental PIN (0000 by default) and opens only with it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-hdpi")
public class LiveAdultPinTest {

    /**
     * Clicks the same digit button `times` times and then OK. It then runs the main looper for 100
     * ms so the dialog has handled the code before the caller asserts.
     */
    private static void enter(Dialog pin, int digit, int times) {
        for (int i = 0; i < times; i++) pin.findViewById(digit).performClick();
        pin.findViewById(R.id.btnOk).performClick();
        pass(100);
    }

    @Test
    public void adultCategoryOpensOnlyWithPin() throws Exception {
        RebuiltChannelPageActivity live = open(new Intent());
        RecyclerView chans = live.findViewById(R.id.rebuiltChannelList);
        openCategory(live, "Adult XXX");
        // The PIN dialog is found as the most recently shown dialog, so no other dialog may open
        // between the category press and this line.
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());

        // 1111 does not match the default PIN, so the dialog stays open and the list keeps the
        // News channels shown when the screen opened.
        enter(pin, R.id.btn_1, 4);
        assertTrue(pin.isShowing());
        assertEquals(Arrays.asList("Harbor News 24", "Capital Politics", "Globe Business"), rows(chans));

        // 0000 matches the default PIN: the dialog closes and the adult category's single channel
        // replaces the News rows.
        enter(pin, R.id.btn_0, 4);
        assertFalse(pin.isShowing());
        assertEquals(Collections.singletonList("Night Channel"), rows(chans));
    }

    @Test
    public void upgradedInstallKeepsItsOldParentPassword() throws Exception {
        // commit() writes synchronously, so the old-key PIN is stored, and the newer key is gone,
        // before open() starts the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("tvix_settings", Context.MODE_PRIVATE).edit()
                .remove("parent_control_pin").putString("parent_password", "1111").commit();
        RebuiltChannelPageActivity live = open(new Intent());
        RecyclerView chans = live.findViewById(R.id.rebuiltChannelList);
        openCategory(live, "Adult XXX");
        Dialog pin = ShadowDialog.getLatestDialog();
        // Here 1111 is accepted, which shows the PIN is read from "parent_password" when
        // "parent_control_pin" is absent.
        enter(pin, R.id.btn_1, 4);
        assertFalse(pin.isShowing());
        assertEquals(Collections.singletonList("Night Channel"), rows(chans));
    }
}
