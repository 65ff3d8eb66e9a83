/*
 * Runs the app's own WorkManager enqueues through the test driver. Before each test, a test
 * WorkManager with a synchronous executor is installed and a playlist is seeded. The run() helper
 * finds the single work item under a tag, marks its constraints (and period, if periodic) as met,
 * and reads back its state. Work released by the driver runs inline on that call. Leaving the app
 * must refresh and cache the playlist; the EPG sync must replace cached programmes and record its
 * sync time.
 */
package com.obnolia.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.obnolia.database.TvixDatabase;
import com.obnolia.database.entities.EPGEntity;
import com.obnolia.managers.EPGCacheManager;
import com.obnolia.storage.PlaylistCacheStorage;
import com.obnolia.testsupport.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The app's own enqueues of PlaylistRefreshWorker and EPGRefreshWorker, run by WorkManager's test driver. */
@RunWith(RobolectricTestRunner.class)
public class WorkersTest {

    /**
     * A single background thread for Room and WorkManager future calls, which are kept off the
     * main thread.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void testWorkManager() {
        // Initialization must happen before the app enqueues anything. With SynchronousExecutor,
        // released work finishes before the driver call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The workers need a delivered playlist to fetch from.
        StandIns.seedDeliveredPlaylist(app);
    }

    /** Runs work off the main thread, as WorkManager does (Room refuses the main thread). */
    private static <T> T offMain(Callable<T> work) throws Exception {
        return IO.submit(work).get(30, TimeUnit.SECONDS);
    }

    /** Meets the constraints (and the period) of the work under that tag, so it runs now; returns its state. */
    private WorkInfo.State run(String tag) throws Exception {
        // Exactly one work item may carry the tag. A second enqueue under the same tag would fail
        // the assertion.
        return offMain(() -> {
            TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
            assertEquals(1, infos.size());
            driver.setAllConstraintsMet(infos.get(0).getId());
            // Periodic work also needs its period marked as met, or it would not run now.
            if (infos.get(0).getPeriodicityInfo() != null) driver.setPeriodDelayMet(infos.get(0).getId());
            // The state is read after the inline run: SUCCEEDED for one-time work, and ENQUEUED
            // again for periodic work.
            return WorkManager.getInstance(app).getWorkInfoById(infos.get(0).getId()).get().getState();
        });
    }

    @Test
    public void playlistRefreshOnLeavingTheAppCachesThePlaylist() throws Exception {
        // Trimming memory at UI_HIDDEN stands for the app going to the background. This must
        // enqueue the refresh under "playlist_refresh_on_exit".
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(WorkInfo.State.SUCCEEDED, run("playlist_refresh_on_exit"));
        assertTrue(PlaylistCacheStorage.isValidM3U(app));
        // A positive timestamp shows the worker recorded its run in tvix_prefs.
        assertTrue(app.getSharedPreferences("tvix_prefs", Context.MODE_PRIVATE).getLong("last_playlist_refresh", 0) > 0);
    }

    @Test
    public void epgSyncReplacesCachedProgrammesFromTheContentServer() throws Exception {
        TvixDatabase db = TvixDatabase.getInstance(app);
        EPGEntity old = new EPGEntity();
        old.channelId = "101";
        old.title = "Old programme";
        // An old row for channel 101 that the sync must remove.
        offMain(() -> { db.epgDao().insert(old); return null; });

        new EPGCacheManager(app).scheduleBackgroundSync();
        assertEquals(WorkInfo.State.ENQUEUED, run("epg_sync")); // periodic work goes back to ENQUEUED

        List<EPGEntity> rows = offMain(() -> db.epgDao().getEPGForChannel("101"));
        // Ten rows means the fetched programmes replaced the single old row instead of being added
        // to it.
        assertEquals(10, rows.size()); // get_short_epg&limit=10 replaced the old row
        assertTrue(rows.get(0).description.endsWith(" on Harbor News 24"));
        // The sync must also store its time under last_epg_sync.
        assertTrue(app.getSharedPreferences("epg_cache_prefs", Context.MODE_PRIVATE).getLong("last_epg_sync", 0) > 0);
    }
}
