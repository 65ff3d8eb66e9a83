/*
 * Turns a handful of Media3 analytics callbacks into log lines under one tag. Playback state
 * changes, bandwidth estimates, the first rendered frame and video size are logged at debug level,
 * dropped video frames as warnings, and player errors at error level. Each callback keeps no state
 * and only formats the values it is handed, and callbacks not overridden keep the interface's
 * empty defaults.
 */
package com.obnolia.player;

import android.util.Log;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

/**
 * Writes player analytics events to the log for diagnostics only.
 */
public class AnalyticsLogger implements AnalyticsListener {
    private static final String TAG = "PlayerAnalytics";

    @Override
    public void onPlaybackStateChanged(EventTime eventTime, int state) {
        String stStr;
        // Known states become names and any other int is logged as its number, e.g. a state of 7
        // prints "state=7".
        switch (state) {
            case Player.STATE_BUFFERING: stStr = "BUFFERING"; break;
            case Player.STATE_READY: stStr = "READY"; break;
            case Player.STATE_ENDED: stStr = "ENDED"; break;
            case Player.STATE_IDLE: stStr = "IDLE"; break;
            default: stStr = String.valueOf(state); break;
        }
        Log.d(TAG, "state=" + stStr + " posMs=" + eventTime.currentPlaybackPositionMs);
    }

    @Override
    public void onPlayerError(EventTime eventTime, PlaybackException error) {
        Log.e(TAG, "errorCode=" + error.getErrorCodeName() + " msg=" + error.getMessage());
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedCount, long elapsedMs) {
        // Callbacks reporting zero drops are skipped, so the log holds only intervals that
        // actually lost frames.
        if (droppedCount > 0) {
            Log.w(TAG, "dropped=" + droppedCount + " elapsedMs=" + elapsedMs);
        }
    }

    @Override
    public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        // bitrateEstimate: bps
        Log.d(TAG, "bw=" + bitrateEstimate + "Bps loadMs=" + totalLoadTimeMs + " bytes=" + totalBytesLoaded);
    }

    @Override
    public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
        Log.d(TAG, "firstFrame tMs=" + renderTimeMs);
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
        Log.d(TAG, "videoSize=" + videoSize.width + "x" + videoSize.height);
    }
}
