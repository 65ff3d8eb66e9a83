/*
 * Clears the data tied to the current playlist and handles the UI side of a switch.
 * wipePlaylistScopedState resets preference keys, cache files, in-memory repository state,
 * favorites, recents, history and resume points, one step at a time. Each step catches and logs
 * its own failure, so one error does not stop the rest. Only the Room clear runs on a separate
 * thread and may finish after the method returns. showPlaylistRestartDialog shows a timed notice
 * and then runs a callback, and restartApp relaunches the app's launch activity after a short
 * delay.
 */
package com.obnolia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.obnolia.R;
import com.obnolia.database.TvixDatabase;
import com.obnolia.managers.ChannelManager;
import com.obnolia.managers.MovieFavoritesManager;
import com.obnolia.managers.MovieRecentsManager;
import com.obnolia.managers.MovieRepository;
import com.obnolia.managers.MovieWatchHistoryManager;
import com.obnolia.managers.PlaybackResumeManager;
import com.obnolia.managers.SeriesFavoritesManager;
import com.obnolia.managers.SettingsManager;
import com.obnolia.storage.LocalCacheHelper;
import com.obnolia.storage.PlaylistCacheStorage;

import java.util.ArrayList;
import java.util.Map;

/**
 * Centralized helpers for clearing playlist-scoped state and showing the
 * restart experience when the active playlist changes.
 */
public final class PlaylistSwitchUtils {

    private static final String TAG = "PlaylistSwitchUtils";
    private static final String PREF_TVIX_DATA = "tvix_data";
    /**
     * Any tvix_data key starting with this prefix is removed; such keys are found by scanning all
     * stored keys, since they are not listed below.
     */
    private static final String VOD_SCROLL_PREFIX = "vod_scroll_";

    /**
     * Fixed keys removed from tvix_data on a switch; playlist_data, last_playlist_url and the
     * xtream credential keys are not among them, so the wipe leaves those in place.
     */
    private static final String[] PLAYLIST_STATE_KEYS = new String[]{
            "favorite_channels",
            "recent_channels",
            "playlist_signature",
            "live_last_category",
            "live_last_channel_key",
            "live_last_channel_index",
            "live_last_stream_url",
            "live_last_stream_name",
            "live_last_stream_logo",
            "live_last_index_by_category",
            "vod_last_category",
            "movie_category_last_sync",
            "series_last_category",
            "series_recent",
            "series_favorites"
    };

    private PlaylistSwitchUtils() {
    }

    /**
     * Clears every locally cached artifact tied to the previously active
     * playlist / account. Runs synchronously on the calling thread, except the
     * Room clear, which Room only allows on a background thread.
     */
    public static void wipePlaylistScopedState(@Nullable Context context) {
        if (context == null) return;

        // The application context is used in every step, including the background thread, which
        // therefore holds no reference to the calling activity.
        Context appContext = context.getApplicationContext();
        Log.d(TAG, "Starting SYNCHRONOUS playlist scoped cache wipe");

        try {
            new SettingsManager(appContext).resetPlaylistScopedUiState();
        } catch (Exception ex) {
            Log.w(TAG, "Failed to reset playlist UI state", ex);
        }

        clearTvixDataPlaylistState(appContext);

        try {
            PlaylistCacheStorage.clear(appContext);
        } catch (Exception ex) {
            Log.w(TAG, "Failed to clear playlist cache file", ex);
        }

        try {
            LocalCacheHelper.clearAll(appContext);
        } catch (Exception ex) {
            Log.w(TAG, "Failed to clear payload cache", ex);
        }

        // Room refuses queries on the main thread, where this wipe is called from
        new Thread(() -> {
            // Nothing waits for this thread: later steps and the return of this method can happen
            // while the clear is still running.
            try {
                TvixDatabase.getInstance(appContext).clearAllData();
            } catch (Exception ex) {
                Log.w(TAG, "Failed to clear Room database", ex);
            }
        }).start();

        try {
            ChannelManager.clearPreloadedCategoriesCache();
        } catch (Exception ex) {
            Log.w(TAG, "Failed to clear preloaded live categories", ex);
        }

        try {
            // Resets the movie repository's static state, its M3U index, and its latest categories
            // to an empty list.
            MovieRepository.invalidateCachedM3UIndex();
            MovieRepository.setLatestCategories(new ArrayList<>());
        } catch (Exception ex) {
            Log.w(TAG, "Failed to reset movie repository cache", ex);
        }

        try {
            new MovieFavoritesManager(appContext).clearFavorites();
        } catch (Exception ex) {
            Log.w(TAG, "Failed to clear movie favorites", ex);
        }

        try {
            new MovieRecentsManager(appContext).clearRecents();
        } catch (Exception ex) {
            Log.w(TAG, "Failed to clear movie recents", ex);
        }

        try {
            new MovieWatchHistoryManager(appContext).clearHistory();
        } catch (Exception ex) {
            Log.w(TAG, "Failed to clear movie watch history", ex);
        }

        try {
            new SeriesFavoritesManager(appContext).clearFavorites();
        } catch (Exception ex) {
            Log.w(TAG, "Failed to clear series favorites", ex);
        }

        clearSeriesPersistentState(appContext);

        try {
            new PlaybackResumeManager(appContext).clearAll();
        } catch (Exception ex) {
            Log.w(TAG, "Failed to clear playback resume entries", ex);
        }

        Log.d(TAG, "Playlist scoped cache wipe completed SYNCHRONOUSLY");
    }

    /**
     * Relaunches the app's launch activity after a short delay, or recreates
     * the current activity when no launch intent is available.
     */
    public static void restartApp(@Nullable Activity activity) {
        if (activity == null) return;

        // With a content view the relaunch is posted 400 ms later on that view; without one it
        // runs at once on the calling thread.
        View decor = activity.findViewById(android.R.id.content);
        Runnable relaunch = () -> {
            try {
                Intent intent = activity.getPackageManager()
                        .getLaunchIntentForPackage(activity.getPackageName());
                if (intent != null) {
                    // CLEAR_TASK with NEW_TASK starts the launch activity in a fresh task that
                    // replaces the existing activities, and finish() ends this one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    activity.recreate();
                }
            } catch (Exception ex) {
                // If starting fails, recreate() is tried instead; an exception thrown there is not
                // caught.
                Log.e(TAG, "Failed to restart after playlist change", ex);
                activity.recreate();
            }
        };

        if (decor != null) {
            decor.postDelayed(relaunch, 400L);
        } else {
            relaunch.run();
        }
    }

    /**
     * Shows a non-cancelable restart dialog, dismisses it after a short delay
     * and then runs onComplete.
     */
    public static void showPlaylistRestartDialog(@Nullable Activity activity,
                                                 @Nullable String playlistName,
                                                 @Nullable Runnable onComplete) {
        // With no usable activity, onComplete still runs, right away, so a caller's follow-up step
        // is not lost.
        if (activity == null || activity.isFinishing()) {
            if (onComplete != null) onComplete.run();
            return;
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_playlist_restart, null);

        TextView title = dialogView.findViewById(R.id.restartTitle);
        TextView message = dialogView.findViewById(R.id.restartMessage);
        // An empty name falls back to the dialog title string, so the message always has text to
        // insert.
        String safeName = !TextUtils.isEmpty(playlistName)
                ? playlistName
                : activity.getString(R.string.dialog_playlist_restart_title);
        if (title != null) {
            title.setText(R.string.dialog_playlist_restart_title);
        }
        if (message != null) {
            message.setText(activity.getString(R.string.dialog_playlist_restart_message, safeName));
        }

        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.TvixAlertDialogBase)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        // A transparent window background leaves only the inflated layout's own background
        // visible.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        dialog.show();

        // Runs 1400 ms after showing, on the dialog's view; a failed dismiss is swallowed so that
        // onComplete still runs.
        dialogView.postDelayed(() -> {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
            if (onComplete != null) {
                onComplete.run();
            }
        }, 1400L);
    }

    private static void clearTvixDataPlaylistState(@NonNull Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_TVIX_DATA, Context.MODE_PRIVATE);
            // All keys are read first because the scroll-prefixed ones are not known in advance;
            // every removal goes through one editor and is applied together.
            Map<String, ?> snapshot = prefs.getAll();
            SharedPreferences.Editor editor = prefs.edit();

            for (String key : PLAYLIST_STATE_KEYS) {
                editor.remove(key);
            }

            if (snapshot != null) {
                for (String key : snapshot.keySet()) {
                    if (key != null && key.startsWith(VOD_SCROLL_PREFIX)) {
                        editor.remove(key);
                    }
                }
            }
            editor.apply();
        } catch (Exception ex) {
            Log.w(TAG, "Failed to clear tvix_data scoped keys", ex);
        }
    }

    private static void clearSeriesPersistentState(@NonNull Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_TVIX_DATA, Context.MODE_PRIVATE);
            // Both keys are also in PLAYLIST_STATE_KEYS, so after clearTvixDataPlaylistState has
            // run this repeats those removals.
            prefs.edit()
                    .remove("series_recent")
                    .remove("series_favorites")
                    .apply();
        } catch (Exception ex) {
            Log.w(TAG, "Failed to clear series persistent state", ex);
        }
    }
}
