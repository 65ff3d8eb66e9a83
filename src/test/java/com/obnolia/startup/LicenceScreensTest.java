/*
 * Checks the activation-required, playlist upload and demo screens while StandIns, started before
 * each test, back a refusing licence panel. The activation screen copies its MAC to the clipboard,
 * and back restarts LoadingActivity with the task cleared. The upload screen's QR is decoded with
 * ZXing and must link to the upload page with the MAC. Its check button shows a busy label until
 * re-enabled and opens nothing. The demo screen reports a missing playlist on continue and names
 * the EXPIRED state after a reload.
 */
package com.obnolia.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.obnolia.R;
import com.obnolia.activities.ActivationRequiredActivity;
import com.obnolia.activities.DemoInfoActivity;
import com.obnolia.activities.LoadingActivity;
import com.obnolia.activities.PlaylistUploadActivity;
import com.obnolia.testsupport.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The activation-required, demo and playlist upload screens (the licence panel refusing). */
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
        // The first clip item must be exactly the MAC the screen shows.
        assertEquals(((TextView) screen.findViewById(R.id.device_mac_info)).getText().toString(),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Back is sent through onKeyDown; the screen answers by starting LoadingActivity with
        // CLEAR_TASK and finishing.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void uploadScreenShowsMacAndQrToUploadPageAndStaysWhenThePanelRefuses() throws Exception {
        PlaylistUploadActivity screen = Robolectric.buildActivity(PlaylistUploadActivity.class).setup().get();
        String mac = ((TextView) screen.findViewById(R.id.macAddressText)).getText().toString();
        assertTrue(mac, mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.playlistQrImage)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // Copies the QR bitmap's pixels row by row into one array, the form RGBLuminanceSource
        // takes; HybridBinarizer reduces it to black and white for QRCodeReader.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The decoded link is the upload page string followed by ?mac= and the MAC the screen
        // shows.
        assertEquals(screen.getString(R.string.playlist_upload_step4) + "?mac=" + mac, link);

        Button check = screen.findViewById(R.id.checkPlaylistButton);
        check.performClick();
        // While the check runs the button shows the checking label; it is re-enabled, within 20 s,
        // with its normal label.
        assertEquals(screen.getString(R.string.checking_playlist), check.getText().toString());
        StartTour.pumpUntil(check::isEnabled, 20000);
        assertEquals(screen.getString(R.string.check_playlist_uploaded), check.getText().toString());
        // With the panel refusing, the screen stays and starts no activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void demoContinueAndReloadWithoutPlaylistShowTheirMessages() {
        DemoInfoActivity screen = Robolectric.buildActivity(DemoInfoActivity.class).setup().get();
        screen.findViewById(R.id.continue_demo_button).performClick();
        Dialog noPlaylist = ShadowDialog.getLatestDialog();
        // Continuing with no playlist shows no_playlist_error; dismissing it lets the next step
        // wait for a different dialog.
        assertEquals(screen.getString(R.string.no_playlist_error), messageOf(noPlaylist));
        noPlaylist.dismiss();

        screen.findViewById(R.id.reload_button).performClick();
        // Waits until a dialog other than the dismissed one is the latest.
        StartTour.pumpUntil(() -> ShadowDialog.getLatestDialog() != noPlaylist, 20000);
        // the panel refuses: the licence state is named in the answer
        assertTrue(messageOf(ShadowDialog.getLatestDialog()).contains("EXPIRED"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    private static String messageOf(Dialog dialog) {
        // android.R.id.message is the framework's message view in an AlertDialog, so this reads
        // dialogs built that way.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
