/*
 * Turns on auto_start_on_boot in the default preferences, sends BOOT_COMPLETED and checks that the
 * first pending JobScheduler job targets AutoStartJobService. It then runs that service's
 * onStartJob directly and expects it to start SimpleMainActivity.
 */
package com.obnolia.startup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.obnolia.activities.SimpleMainActivity;
import com.obnolia.services.AutoStartJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Boot with auto-start on schedules the job, and the job opens home. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootCompletedSchedulesAutoStartWhichOpensHome() {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the flag is stored before the broadcast is sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_start_on_boot", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcast delivery is queued on the main looper; idling it runs the receiver before the
        // job list is read.
        shadowOf(Looper.getMainLooper()).idle();

        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(AutoStartJobService.class.getName(), job.getService().getClassName());

        // The job is run by hand with no JobParameters.
        Robolectric.buildService(AutoStartJobService.class).create().get().onStartJob(null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SimpleMainActivity.class.getName(), next.getComponent().getClassName());
    }
}
