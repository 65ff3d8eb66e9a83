package com.obnolia.home;

import static com.obnolia.home.HomeTests.lastToast;
import static com.obnolia.home.HomeTests.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obnolia.R;
import com.obnolia.activities.SimpleMainActivity;
import com.obnolia.data.DefaultPlaylistRepository;
import com.obnolia.network.M3uRequestThrottler;
import com.obnolia.storage.PlaylistCacheStorage;
import com.obnolia.testsupport.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home's refresh button caches the M3U; later refreshes revalidate it and are throttled. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRefreshTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void refreshCachesPlaylistThenGets304AndIsThrottled() throws Exception {
        StandIns.seedDeliveredPlaylist(app);
        SimpleMainActivity home = Robolectric.buildActivity(SimpleMainActivity.class).setup().get();
        home.findViewById(R.id.refreshPlaylistButton).performClick();
        String refreshed = home.getString(R.string.toast_playlist_refreshed);
        assertTrue(waitFor(() -> {
            HomeTests.pass(200);
            return refreshed.equals(lastToast());
        }, 20000));
        assertTrue(PlaylistCacheStorage.isValidM3U(app));
        M3uRequestThrottler throttler = new M3uRequestThrottler(app);
        assertFalse(throttler.getLastETag().isEmpty());

        // Once the throttle window is over the same validators come back as 304: the cache stays as it is
        String marked = PlaylistCacheStorage.read(app) + "#EXTINF:-1,Marker\nhttp://127.0.0.1/live/m/m/1.ts\n";
        PlaylistCacheStorage.saveBlocking(app, marked);
        throttler.invalidateCache();
        assertTrue(new DefaultPlaylistRepository().refreshPlaylistCache(app));
        assertTrue(PlaylistCacheStorage.read(app).contains("Marker"));
        // and the throttle blocks the network again for its hour
        assertFalse(throttler.shouldAllowM3uRequest());
    }
}
