package com.obnolia.livetv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.activities.RebuiltChannelPageActivity;
import com.obnolia.testsupport.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Job 18: on the live screen an adult category asks the PIN (0000 by default) and opens only with it. */
@RunWith(RobolectricTestRunner.class)
public class AdultPinTest {

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }

    /** The names the list's laid-out rows show, in order. */
    static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null) names.add(((TextView) row.itemView.findViewById(R.id.itemPrimaryText)).getText().toString());
        }
        return names;
    }

    /** A remote key press (down, up) on the focused screen. */
    static void press(Activity screen, int keyCode) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** OK on the row showing this name, as the remote sends it. */
    static void ok(Activity screen, RecyclerView list, String name) {
        assertTrue(list.findViewHolderForAdapterPosition(rows(list).indexOf(name)).itemView.requestFocus());
        press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    static RebuiltChannelPageActivity openLiveScreen() {
        Context ctx = RuntimeEnvironment.getApplication();
        StandIns.seedDeliveredPlaylist(ctx);
        return Robolectric.buildActivity(RebuiltChannelPageActivity.class,
                new Intent(ctx, RebuiltChannelPageActivity.class)).setup().get();
    }

    private static void typePin(Dialog pin, String digits) {
        for (char d : digits.toCharArray()) {
            pin.findViewById(new int[]{R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
                    R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9}[d - '0']).performClick();
        }
        pin.findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adultCategoryOpensOnlyWithThePin() throws Exception {
        RebuiltChannelPageActivity screen = openLiveScreen();
        RecyclerView categories = screen.findViewById(R.id.rebuiltCategoryList);
        RecyclerView channels = screen.findViewById(R.id.rebuiltChannelList);
        waitFor("the adult category", () -> rows(categories).contains("Adult XXX"));

        ok(screen, categories, "Adult XXX");
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        typePin(pin, "1234");
        assertTrue(pin.isShowing());
        assertFalse(rows(channels).contains("Night Channel"));

        typePin(pin, "0000");
        assertFalse(pin.isShowing());
        waitFor("the adult channels", () -> rows(channels).equals(Collections.singletonList("Night Channel")));
    }
}
