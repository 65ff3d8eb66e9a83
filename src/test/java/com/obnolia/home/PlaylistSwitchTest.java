/*
 * Tests how the home switches between playlists. The first test stores a two-entry playlist
 * response and one EPG row, then picks the second entry in the home's playlist dialog. It checks
 * the restart into LoadingActivity, the new current id, the credentials split out of the chosen
 * URL, the stored list with its active flag, and that the EPG rows are gone. The second test
 * checks that clearing the playlist leaves no stored URL or id. All Room access goes through a
 * single background thread.
 */
package com.obnolia.home;

import static com.obnolia.home.HomeTests.pass;
import static com.obnolia.home.HomeTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.ListView;

import com.obnolia.R;
import com.obnolia.activities.LoadingActivity;
import com.obnolia.activities.SimpleMainActivity;
import com.obnolia.database.TvixDatabase;
import com.obnolia.database.entities.EPGEntity;
import com.obnolia.managers.SettingsManager;
import com.obnolia.services.TvixApiService;
import com.obnolia.testsupport.StandIns;
import com.obnolia.utils.PlaylistPreferenceHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Switching the active playlist from the home's playlist dialog. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistSwitchTest {

    /**
     * The application shared by the preference helper, SettingsManager, the database and the home
     * activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * One static thread serves every test in the class, so all Room reads and writes run in order
     * and off the main thread.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * Blocks for at most 20 s. A timeout or a failure in the work is thrown back to the test
     * through get().
     */
    private static <T> T io(Callable<T> work) throws Exception {
        return IO.submit(work).get(20, TimeUnit.SECONDS);
    }

    /**
     * Builds an entry with only id, name and URL set.
     */
    private static TvixApiService.PlaylistUrl playlist(String id, String name, String url) {
        TvixApiService.PlaylistUrl p = new TvixApiService.PlaylistUrl();
        p.id = id;
        p.name = name;
        p.url = url;
        return p;
    }

    private int epgRows() throws Exception {
        return io(() -> TvixDatabase.getInstance(app).epgDao().getTotalEPGCount());
    }

    private void addEpgRow() throws Exception {
        EPGEntity row = new EPGEntity();
        row.channelId = "101";
        row.title = "Old programme";
        io(() -> { TvixDatabase.getInstance(app).epgDao().insert(row); return null; });
    }

    @Test
    public void choosingTheOtherPlaylistMakesItActiveWipesStateAndRestarts() throws Exception {
        // The second URL's query holds username "second" and password "pw2". After the switch
        // these are expected as xtream_username and xtream_password, with contentBase as the host.
        String second = StandIns.contentBase() + "/get.php?username=second&password=pw2&type=m3u_plus";
        TvixApiService.PlaylistInfoResponse delivered = new TvixApiService.PlaylistInfoResponse();
        delivered.isTrial = 2;
        delivered.hasOwnPlaylist = true;
        // Entry "a" points at the seeded playlist and entry "b" at the second URL. The dialog
        // should list them in this order.
        delivered.playlistUrls = Arrays.asList(playlist("a", "Stand-in", StandIns.playlistUrl()), playlist("b", "Second", second));
        PlaylistPreferenceHelper.persistResponse(app, delivered);
        // This EPG row must be gone after the switch.
        addEpgRow();

        SimpleMainActivity home = Robolectric.buildActivity(SimpleMainActivity.class).setup().get();
        home.findViewById(R.id.changePlaylistButton).performClick();
        pass(100);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listPlaylists);
        assertEquals(2, list.getCount());
        // The row is picked the way the list can take it: an item click in touch mode, otherwise
        // select position 1 and press DPAD_CENTER. Either way, entry "b" is chosen.
        if (list.isInTouchMode()) {
            list.performItemClick(list.getChildAt(1), 1, 1);
        } else {
            list.setSelection(1);
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        }
        pass(2000); // restart dialog, then the relaunch

        // The restart must launch LoadingActivity and finish the home.
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertEquals("b", new SettingsManager(app).getCurrentPlaylistId());
        SharedPreferences data = app.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        assertEquals(StandIns.contentBase(), data.getString("xtream_host", null));
        assertEquals("second", data.getString("xtream_username", null));
        assertEquals("pw2", data.getString("xtream_password", null));
        assertEquals(second, data.getString("last_playlist_url", null));
        // The stored list survives the switch, with the chosen entry active
        JSONArray urls = new JSONObject(data.getString("playlist_data", "{}")).getJSONArray("urls");
        assertEquals(2, urls.length());
        assertTrue(urls.getJSONObject(1).getBoolean("active"));
        // Wiping the EPG happens after the restart, so the count is polled. Any query exception
        // counts as not yet empty.
        assertTrue(waitFor(() -> { try { return epgRows() == 0; } catch (Exception e) { return false; } }, 5000));
    }

    @Test
    public void clearingThePlaylistForgetsItsUrl() {
        StandIns.seedDeliveredPlaylist(app);
        // Clearing must remove last_playlist_url and leave the current playlist id as an empty
        // string.
        new SettingsManager(app).clearPlaylistAndNotify();
        assertNull(app.getSharedPreferences("tvix_data", Context.MODE_PRIVATE).getString("last_playlist_url", null));
        assertEquals("", new SettingsManager(app).getCurrentPlaylistId());
    }
}
