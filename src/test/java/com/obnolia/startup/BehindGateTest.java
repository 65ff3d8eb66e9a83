package com.obnolia.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obnolia.R;
import com.obnolia.activities.LoadingActivity;
import com.obnolia.activities.PlaylistUploadActivity;
import com.obnolia.activities.SimpleMainActivity;
import com.obnolia.storage.PlaylistCacheStorage;
import com.obnolia.testsupport.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 2 and 5 behind the licence gate: the test hands the screen the answer a delivered playlist
 * would give (the licence stand-in itself always refuses); the app persists it, downloads the M3U
 * from the content stand-in, caches it and opens home.
 */
@RunWith(RobolectricTestRunner.class)
public class BehindGateTest {

    private Context app;

    @Before
    public void standIns() {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void launchPersistsDeliveredPlaylistCachesItsM3uAndOpensHome() throws Exception {
        ActivityController<LoadingActivity> launch = Robolectric.buildActivity(LoadingActivity.class).setup();
        PanelAnswers.answer(launch.get(), callback -> callback.onSuccess(PanelAnswers.delivered()));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_accept).performClick();

        assertHomeOpensWithPlaylistSavedAndCached();
        // the category order of the content server was primed from the delivered playlist
        String order = app.getSharedPreferences("tvix_settings", Context.MODE_PRIVATE).getString("xtream_live_order", "");
        assertTrue(order, order.contains("News"));
    }

    @Test
    public void uploadScreenSavesDeliveredPlaylistAndOpensHome() throws Exception {
        ActivityController<PlaylistUploadActivity> upload = Robolectric.buildActivity(PlaylistUploadActivity.class).create();
        PanelAnswers.answer(upload.get(), callback -> callback.onSuccess(PanelAnswers.delivered()));
        upload.start().postCreate(null).resume().visible();
        upload.get().findViewById(R.id.checkPlaylistButton).performClick();

        assertHomeOpensWithPlaylistSavedAndCached();
    }

    private void assertHomeOpensWithPlaylistSavedAndCached() {
        Intent[] next = new Intent[1];
        StartTour.pumpUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 30000);
        assertEquals(SimpleMainActivity.class.getName(), next[0].getComponent().getClassName());

        SharedPreferences data = app.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        assertEquals(StandIns.username(), data.getString("xtream_username", ""));
        assertEquals(StandIns.contentBase(), data.getString("xtream_host", ""));
        assertTrue(data.getString("playlist_data", "").contains("get.php"));
        String m3u = PlaylistCacheStorage.read(app);
        assertTrue(m3u.startsWith("#EXTM3U") && m3u.contains("Harbor News 24"));
    }
}
