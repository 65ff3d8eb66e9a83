/*
 * Launches the app as the launcher does, against StandIns with the licence panel refusing.
 * LoadingActivity first shows the agreement dialog, and accepting it leads within 20 s to
 * ActivationRequiredActivity. That screen must show a MAC of six upper-case hex pairs, the expire
 * date from its intent and a QR bitmap. A second launch must raise no agreement dialog.
 */
package com.obnolia.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolia.R;
import com.obnolia.activities.ActivationRequiredActivity;
import com.obnolia.activities.LoadingActivity;
import com.obnolia.testsupport.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Launch from the launcher Intent against the refusing licence panel. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void agreementOnFirstRunOnlyThenActivationScreenWithMacAndQr() {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent is resolved from the package, so this also checks that
        // LoadingActivity is the launch entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoadingActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(LoadingActivity.class, launcher).setup();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        agreement.findViewById(R.id.button_accept).performClick();

        Intent[] next = new Intent[1];
        // getNextStartedActivity removes what it returns, so the one-element array keeps the
        // intent the lambda took.
        StartTour.pumpUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 20000);
        assertEquals(ActivationRequiredActivity.class.getName(), next[0].getComponent().getClassName());

        ActivationRequiredActivity screen = Robolectric.buildActivity(ActivationRequiredActivity.class, next[0]).setup().get();
        String mac = ((TextView) screen.findViewById(R.id.device_mac_info)).getText().toString();
        // The MAC is passed as the assertion message so a failure prints it.
        assertTrue(mac, mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertTrue(((TextView) screen.findViewById(R.id.expire_info)).getText().toString().contains(next[0].getStringExtra("expire_date")));
        assertNotNull(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.activationQrImage)).getDrawable()).getBitmap());

        // Forgets recorded dialogs, so a null latest dialog after the second launch means that
        // launch opened none.
        ShadowDialog.reset();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
