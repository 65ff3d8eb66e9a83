/*
 * Checks under Robolectric that PlaylistPreferenceHelper.persistResponse returns the entry whose
 * id matches the playlist id already saved through SettingsManager. It also checks that the helper
 * writes that entry's URL, and the username from it, to the tvix_data preferences.
 */
package com.obnolia.startup;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnolia.managers.SettingsManager;
import com.obnolia.services.TvixApiService;
import com.obnolia.utils.PlaylistPreferenceHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The delivered playlist LoadingActivity downloads is the active one: the stored choice, not the first. */
@RunWith(RobolectricTestRunner.class)
public class PersistResponseTest {

    @Test
    public void persistResponseReturnsAndStoresTheChosenPlaylist() {
        Context app = RuntimeEnvironment.getApplication();
        // Choosing "b", the second entry, means the test cannot pass if the helper simply takes
        // the first list item or the primary URL, since both of those are entry "a".
        new SettingsManager(app).setCurrentPlaylistId("b");
        TvixApiService.PlaylistInfoResponse response = new TvixApiService.PlaylistInfoResponse();
        response.isTrial = 2;
        response.hasOwnPlaylist = true;
        response.primaryPlaylistUrl = "http://127.0.0.1:1/get.php?username=ua&password=pa";
        response.playlistUrls = Arrays.asList(entry("a", response.primaryPlaylistUrl),
                entry("b", "http://127.0.0.1:2/get.php?username=ub&password=pb"));

        TvixApiService.PlaylistUrl active = PlaylistPreferenceHelper.persistResponse(app, response);

        assertEquals("b", active.id);
        SharedPreferences data = app.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        // Both keys must hold entry b's values. "ub" appears only in b's URL, so a stored "ua"
        // would show that the primary playlist was persisted instead of the chosen one.
        assertEquals(active.url, data.getString("last_playlist_url", ""));
        assertEquals("ub", data.getString("xtream_username", ""));
    }

    private static TvixApiService.PlaylistUrl entry(String id, String url) {
        TvixApiService.PlaylistUrl entry = new TvixApiService.PlaylistUrl();
        entry.id = id;
        entry.name = "Playlist " + id;
        entry.url = url;
        return entry;
    }
}
