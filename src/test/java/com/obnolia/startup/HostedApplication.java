package com.obnolia.startup;

import android.content.Context;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.obnolia.TvixApplication;
import com.obnolia.testsupport.StandIns;

/**
 * The host's part before the app starts, as on a device: the network (here the stand-ins) is up, and the
 * androidx.startup provider has initialised WorkManager before Application.onCreate.
 */
public class HostedApplication extends TvixApplication {

    @Override
    protected void attachBaseContext(Context base) {
        StandIns.start();
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer.class);
        super.onCreate();
    }
}
