package com.obnolia.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

import com.obnolia.activities.SimpleMainActivity;

/**
 * JobService that launches the app's main activity when the job runs.
 */
public class AutoStartJobService extends JobService {
    private static final String TAG = "AutoStartJobService";

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "Auto-start job triggered");

        try {
            // Launch the app's main activity
            Intent launchIntent = new Intent(getApplicationContext(), SimpleMainActivity.class);
            // startActivity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, otherwise
            // it throws.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);

            // Mark job as completed
            jobFinished(params, false);

            Log.d(TAG, "App launched successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch app", e);
            e.printStackTrace();
            jobFinished(params, false);
        }

        // All work is synchronous, and passing false to jobFinished on either path means the job
        // is never rescheduled.
        return false; // false means job completed, true means we will call jobFinished later
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "Job stopped by system");
        return false; // false means don't reschedule
    }
}
