/*
 * Keeps a single M3U playlist as a UTF-8 file in the app's files directory, written through a
 * synced temp file and a rename, either on the caller's thread or on one low-priority background
 * thread. Every read path (validation, streaming reader, full read, size and existence) first
 * moves any playlist still held under the legacy SharedPreferences key onto disk, so later reads
 * see it in the file. Saving null or empty content deletes the file instead of writing an empty
 * one.
 */
package com.obnolia.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * On-disk storage for the full M3U playlist, with migration from the
 * legacy SharedPreferences entry.
 */
public final class PlaylistCacheStorage {

    private static final String TAG = "PlaylistCacheStorage";

    /**
     * Preferences file and key that migrateLegacyIfNeeded copies into FILE_NAME and then removes.
     */
    private static final String PREFS_NAME = "tvix_data";
    private static final String LEGACY_KEY = "playlist_m3u_cache";
    private static final String FILE_NAME = "playlist_cache.m3u";

    /**
     * A single thread runs queued saveAsync writes one at a time in submission order, so they
     * never race on the shared temp file and the last submitted content ends up on disk.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PlaylistCache-IO");
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    private PlaylistCacheStorage() {
    }

    /**
     * Runs on the calling thread; empty or null content goes to clear, which keeps exists() false
     * instead of leaving a zero-byte file.
     */
    public static void saveBlocking(@NonNull Context context, @Nullable String content) {
        Context app = context.getApplicationContext();
        if (TextUtils.isEmpty(content)) {
            clear(app);
            return;
        }
        File target = getCacheFile(app);
        writeToFile(target, content);
    }

    public static void saveAsync(@NonNull Context context, @Nullable String content) {
        Context app = context.getApplicationContext();
        // Only the application context is captured, so a queued write does not keep a
        // shorter-lived caller context reachable.
        IO.execute(() -> saveBlocking(app, content));
    }

    /**
     * Returns true only when a line starting with #EXTM3U and a line starting with #EXTINF both
     * appear, after trimming, within the first 100 lines, in any order; a missing or empty file
     * fails at once.
     */
    public static boolean isValidM3U(@NonNull Context context) {
        Context app = context.getApplicationContext();
        migrateLegacyIfNeeded(app);
        File file = getCacheFile(app);
        if (!file.exists() || file.length() == 0) {
            return false;
        }

        try (FileInputStream in = new FileInputStream(file);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(in, StandardCharsets.UTF_8), 8 * 1024)) {

            String line;
            boolean hasExtM3U = false;
            boolean hasExtInf = false;
            int checkedLines = 0;

            // Only the first 100 lines are inspected
            while ((line = reader.readLine()) != null && checkedLines < 100) {
                checkedLines++;
                line = line.trim();
                
                if (line.startsWith("#EXTM3U")) {
                    hasExtM3U = true;
                }
                if (line.startsWith("#EXTINF")) {
                    hasExtInf = true;
                }

                // Early exit if we found both
                if (hasExtM3U && hasExtInf) {
                    Log.d(TAG, "Playlist cache validated (found #EXTM3U and #EXTINF)");
                    return true;
                }
            }

            // Only one reason is logged, and a missing header takes precedence over missing
            // entries.
            if (!hasExtM3U) {
                Log.w(TAG, "Playlist cache invalid: missing #EXTM3U header");
            } else if (!hasExtInf) {
                Log.w(TAG, "Playlist cache invalid: missing #EXTINF entries");
            }
            return false;

        } catch (IOException e) {
            Log.e(TAG, "Failed to validate playlist cache", e);
            return false;
        }
    }

    /**
     * The caller owns the returned reader and must close it; null means no file exists. Unlike
     * read(), this streams the playlist rather than loading it whole.
     */
    @Nullable
    public static BufferedReader openReader(@NonNull Context context) throws IOException {
        Context app = context.getApplicationContext();
        migrateLegacyIfNeeded(app);
        File target = getCacheFile(app);
        if (!target.exists()) {
            return null;
        }
        // If the file disappears after the exists check, FileNotFoundException reaches the caller.
        FileInputStream in = new FileInputStream(target);
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 16 * 1024);
    }

    @Nullable
    public static String read(@NonNull Context context) {
        Context app = context.getApplicationContext();
        migrateLegacyIfNeeded(app);
        File target = getCacheFile(app);
        if (!target.exists()) {
            return null;
        }

        // Loads the whole file into memory; a missing file or any read error yields null.
        try (FileInputStream in = new FileInputStream(target);
             ByteArrayOutputStream bout = new ByteArrayOutputStream()) {

            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bout.write(buffer, 0, count);
            }
            // Decoding the complete byte array at once keeps multi-byte UTF-8 characters from
            // being split at 8 KB buffer edges.
            return bout.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            Log.e(TAG, "Failed to read playlist cache", e);
            return null;
        }
    }

    /**
     * A file that exists but has zero length counts as absent.
     */
    public static boolean exists(@NonNull Context context) {
        return getCacheSize(context) > 0;
    }

    public static long getCacheSize(@NonNull Context context) {
        Context app = context.getApplicationContext();
        migrateLegacyIfNeeded(app);
        File target = getCacheFile(app);
        return target.exists() ? target.length() : 0L;
    }

    /**
     * Deletes only the file; a legacy preferences entry, if present, stays and is migrated back
     * onto disk by the next read.
     */
    public static void clear(@NonNull Context context) {
        Context app = context.getApplicationContext();
        try {
            File target = getCacheFile(app);
            if (target.exists()) {
                boolean deleted = target.delete();
                if (!deleted) {
                    Log.w(TAG, "Failed to delete playlist cache file");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error clearing playlist cache file", e);
        }
    }

    private static File getCacheFile(@NonNull Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * Errors are logged rather than thrown, so callers can detect failure only by inspecting the
     * file afterwards, as migrateLegacyIfNeeded does.
     */
    private static void writeToFile(@NonNull File target, @NonNull String content) {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }

        File temp = new File(parent, FILE_NAME + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            out.write(content.getBytes(StandardCharsets.UTF_8));
            // Flushing to storage before the rename means the name only ever points at fully
            // written content, not a partly flushed file.
            out.getFD().sync();
            // On Android's file system the rename replaces an existing target in one step, so
            // readers see either the old or the new playlist.
            if (!temp.renameTo(target)) {
                throw new IOException("Failed to rename temp playlist cache file");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to write playlist cache", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
            if (temp.exists() && target.exists()) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
            }
        }
    }

    private static void migrateLegacyIfNeeded(@NonNull Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String legacy = prefs.getString(LEGACY_KEY, null);
            if (TextUtils.isEmpty(legacy)) {
                return;
            }
            File target = getCacheFile(context);
            writeToFile(target, legacy);
            // Because writeToFile swallows errors, the byte length is the success check: a
            // 2,000-character ASCII playlist must yield a 2,000-byte file, otherwise the entry is
            // kept and retried on the next access.
            if (target.length() != legacy.getBytes(StandardCharsets.UTF_8).length) {
                Log.w(TAG, "Legacy playlist cache not written; keeping SharedPreferences entry");
                return;
            }
            // The entry is removed only after the length matches, so a failed write never loses
            // the preferences copy.
            prefs.edit().remove(LEGACY_KEY).apply();
            Log.d(TAG, "Migrated legacy playlist_m3u_cache from SharedPreferences");
        } catch (Exception e) {
            Log.w(TAG, "Failed to migrate legacy playlist cache", e);
        }
    }
}
