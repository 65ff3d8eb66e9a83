/*
 * Starts the app under HostedApplication, which brings up StandIns and initialises WorkManager
 * before TvixApplication.onCreate. The app start alone must leave exactly one work entry under
 * each of the playlist and EPG refresh unique names.
 */
package com.obnolia.startup;

import static org.junit.Assert.assertEquals;

import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The application schedules its periodic playlist and EPG refresh at start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApplication.class)
public class AppStartTest {

    @Test
    public void applicationSchedulesPlaylistAndEpgRefresh() throws Exception {
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(1, work.getWorkInfosForUniqueWork("playlist_periodic_refresh").get().size());
        assertEquals(1, work.getWorkInfosForUniqueWork("epg_refresh_work").get().size());
    }
}
