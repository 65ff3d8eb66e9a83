/*
 * Reacts to device boot broadcasts by reading two default shared preferences and, when auto-start
 * is on, scheduling a one-off JobScheduler job that runs AutoStartJobService within a window
 * derived from the stored delay. onReceive filters the action and reads the settings, then passes
 * the delay to scheduleAutoStartJob, which builds and submits the job and returns whether
 * scheduling succeeded.
 */
package com.obnolia.receivers;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.obnolia.services.AutoStartJobService;

import java.util.concurrent.TimeUnit;

public class BootReceiver extends BroadcastReceiver {

  private static final String TAG = "BootReceiver";
  /**
   * Scheduling again with the same ID replaces any pending job, so repeated boot broadcasts leave
   * only one auto-start job.
   */
  private static final int JOB_ID = 123;

  @Override
  public void onReceive(Context context, Intent intent) {
    // Broadcasts without an action are ignored before any preference is read.
    if (intent == null || intent.getAction() == null) return;

    String action = intent.getAction();
    Log.d(TAG, "Received broadcast: " + action);

    // Handle both standard and quick boot actions
    if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
            "android.intent.action.QUICKBOOT_POWERON".equals(action)) {

      // Check if auto-start is enabled
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      // Auto-start stays off unless true has been stored under this key.
      boolean autoStartEnabled = prefs.getBoolean("auto_start_on_boot", false);

      if (autoStartEnabled) {
        Log.d(TAG, "Auto-starting app on boot using JobScheduler");

        // The delay is in seconds, and 10 is used when nothing was stored.
        long delaySeconds = prefs.getLong("auto_start_delay", 10);
        scheduleAutoStartJob(context, delaySeconds);
      } else {
        Log.d(TAG, "Auto-start disabled in settings");
      }
    }
  }

  private boolean scheduleAutoStartJob(Context context, Long delaySeconds) {
    try {
      ComponentName serviceName = new ComponentName(context, AutoStartJobService.class);

      JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName);

      // Set job requirements
      builder.setRequiresCharging(false);
      builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

      // Set delay based on user preference
      long delayMs = TimeUnit.SECONDS.toMillis(delaySeconds / 2);
      // Integer halving gives the earliest start: a 10 s delay yields a 5000 ms minimum latency
      // and a 10000 ms deadline, while 7 s yields 3000 ms and 7000 ms.
      builder.setMinimumLatency(delayMs);
      // The deadline lets the job run at the full delay even if the network requirement set above
      // is not yet met.
      builder.setOverrideDeadline(TimeUnit.SECONDS.toMillis(delaySeconds));

      // Add extras
      PersistableBundle extras = new PersistableBundle();
      // The job service receives the undivided delay in seconds.
      extras.putLong("time", delaySeconds);
      builder.setExtras(extras);

      JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      // A null scheduler and a rejected job both fall through to return false.
      if (jobScheduler != null) {
        int result = jobScheduler.schedule(builder.build());
        if (result == JobScheduler.RESULT_SUCCESS) {
          Log.d(TAG, "Auto-start job scheduled successfully with " + delaySeconds + "s delay");
          return true;
        } else {
          Log.e(TAG, "Failed to schedule auto-start job");
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Error scheduling auto-start job", e);
      e.printStackTrace();

    }
    return false;
  }

  // Legacy direct launch, currently unused
  private void launchAppDirectly(Context context) {
    try {
      Intent launchIntent = context.getPackageManager()
              .getLaunchIntentForPackage(context.getPackageName());

      if (launchIntent != null) {
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launchIntent);
        Log.d(TAG, "App launched directly (legacy mode)");
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to launch app directly", e);
    }
  }
}
