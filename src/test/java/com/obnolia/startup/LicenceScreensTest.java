package com.obnolia.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.obnolia.R;
import com.obnolia.activities.ActivationRequiredActivity;
import com.obnolia.activities.DemoInfoActivity;
import com.obnolia.activities.LoadingActivity;
import com.obnolia.activities.PlaylistUploadActivity;
import com.obnolia.services.TvixApiService;
import com.obnolia.testsupport.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3 and 4: the activation-required and demo screens (the licence panel refusing unless a test answers). */
@RunWith(RobolectricTestRunner.class)
public class LicenceScreensTest {

    @Before
    public void standIns() {
        StandIns.start();
    }

    @Test
    public void activationCopiesMacAndBackReturnsToLaunch() {
        ActivationRequiredActivity screen = Robolectric.buildActivity(ActivationRequiredActivity.class,
                new Intent().putExtra("expire_date", "2024-01-31")).setup().get();
        screen.findViewById(R.id.mac_copy_icon).performClick();
        ClipboardManager clipboard = screen.getSystemService(ClipboardManager.class);
        assertEquals(((TextView) screen.findViewById(R.id.device_mac_info)).getText().toString(),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void activationPollSendsActivatedDeviceWithoutPlaylistToUpload() throws Exception {
        ActivityController<ActivationRequiredActivity> screen = Robolectric.buildActivity(ActivationRequiredActivity.class).create();
        // what validation makes of an activated device (is_trial 2) that has no playlist yet
        PanelAnswers.answer(screen.get(), callback -> callback.onValidationError(
                new TvixApiService.ValidationResult("NO_PLAYLIST", "2030-01-31")));
        screen.start().postCreate(null).resume().visible();

        Intent[] next = new Intent[1];
        StartTour.pumpUntil(() -> (next[0] = shadowOf(screen.get()).getNextStartedActivity()) != null, 10000);
        assertEquals(PlaylistUploadActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("2030-01-31", next[0].getStringExtra("expire_date"));
    }

    @Test
    public void demoContinueAndReloadWithoutPlaylistShowTheirMessages() {
        DemoInfoActivity screen = Robolectric.buildActivity(DemoInfoActivity.class).setup().get();
        screen.findViewById(R.id.continue_demo_button).performClick();
        Dialog noPlaylist = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.no_playlist_error), messageOf(noPlaylist));
        noPlaylist.dismiss();

        screen.findViewById(R.id.reload_button).performClick();
        StartTour.pumpUntil(() -> ShadowDialog.getLatestDialog() != noPlaylist, 20000);
        // the panel refuses: the licence state is named in the answer
        assertTrue(messageOf(ShadowDialog.getLatestDialog()).contains("EXPIRED"));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    private static String messageOf(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
