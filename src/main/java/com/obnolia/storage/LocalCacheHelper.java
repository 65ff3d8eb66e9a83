package com.obnolia.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Local cache for JSON payloads.
 * - Stores small JSON blobs in SharedPreferences.
 * - If the JSON is big (> ~32 KB), it will be GZIP-compressed and stored on disk,
 *   with only a small pointer string stored in SharedPreferences.
 */
public final class LocalCacheHelper {

    private LocalCacheHelper() {}

    private static final String PREF_NAME = "tvix_payload_cache";   // prefs namespace
    private static final String TAG = "LocalCacheHelper";

    // JSON bigger than this will be stored as gzip file instead of plain SharedPreferences
    private static final int BIG_JSON_THRESHOLD = 32 * 1024; // ~32 KB

    /**
     * Any stored value starting with this prefix is read back as a file pointer, so a plain value
     * must not begin with it.
     */
    private static final String FILE_PREFIX = "FILE:";

    private static SharedPreferences prefs(@NonNull Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Cache directory under the app cache dir: cache/payload_cache/ */
    private static File cacheDir(@NonNull Context ctx) {
        File dir = new File(ctx.getCacheDir(), "payload_cache");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    /** Safe filename from key (SHA-1 hex). */
    private static String keyToFileName(@NonNull String key) {
        // SHA-1 gives 20 bytes, which is 40 hex chars, so every key maps to a fixed-length name
        // using only [0-9a-f]. Adding ".json.gz" makes 48 chars.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] hash = md.digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            // Use .json.gz so it's obvious it's compressed JSON
            return sb.toString() + ".json.gz";
        } catch (Exception e) {
            // Fallback if digest fails for some reason
            return Integer.toHexString(key.hashCode()) + ".json.gz";
        }
    }

    /**
     * Store JSON string under key, including save timestamp.
     * Small JSON → stored in SharedPreferences.
     * Big JSON → compressed .json.gz file + small pointer in SharedPreferences.
     */
    public static void putJson(@Nullable Context ctx, @Nullable String key, @Nullable String json) {
        if (ctx == null || key == null) return;
        // A null payload is stored as "", so getJson later returns "" rather than null.
        if (json == null) json = "";

        SharedPreferences.Editor ed = prefs(ctx).edit();
        long ts = System.currentTimeMillis();
        // The timestamp goes into the same editor as the value and is applied together with it on
        // every path below.
        ed.putLong(key + "_timestamp", ts);

        // Small → plain SharedPreferences
        if (json.length() <= BIG_JSON_THRESHOLD) {
            ed.putString(key, json).apply();
            return;
        }

        // Big → GZIP file
        File dir = cacheDir(ctx);
        // The same key always maps to the same name, so rewriting a key overwrites its file. The
        // temp file sits in the same directory so the rename stays on one filesystem.
        File tmp = new File(dir, keyToFileName(key) + ".tmp");
        File dst = new File(dir, keyToFileName(key));

        try {
            // Write gzip to temp
            writeGzip(tmp, json);

            // Atomic replace if possible
            if (!tmp.renameTo(dst)) {
                // Fallback: copy then delete tmp
                copyFile(tmp, dst);
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }

            // Store pointer
            ed.putString(key, FILE_PREFIX + dst.getName()).apply();
        } catch (IOException ex) {
            Log.w(TAG, "Failed to write cache file: " + ex.getMessage());
            // As a last resort, store (uncompressed) to prefs to not lose data (may be large, but working)
            ed.putString(key, json).apply();
        }
    }

    /**
     * Read JSON string under key if not expired (by maxAgeMs).
     * Transparently decompresses gzip file if pointer format is used.
     */
    @Nullable
    public static String getJson(@Nullable Context ctx, @Nullable String key, long maxAgeMs) {
        if (ctx == null || key == null) return null;
        SharedPreferences sp = prefs(ctx);

        // A missing timestamp means the key was never written or has been cleared.
        long ts = sp.getLong(key + "_timestamp", 0);
        if (ts == 0) return null;

        // maxAgeMs of 0 or below disables expiry. For example, with ts=1000 and maxAgeMs=5000, the
        // entry is still valid at now=6000 and expired at now=6001.
        if (maxAgeMs > 0) {
            long now = System.currentTimeMillis();
            if (now - ts > maxAgeMs) return null;
        }

        String stored = sp.getString(key, null);
        if (stored == null) return null;

        if (stored.startsWith(FILE_PREFIX)) {
            String fileName = stored.substring(FILE_PREFIX.length());
            File f = new File(cacheDir(ctx), fileName);
            // If the pointed-to file is gone, this returns null and the pointer stays in prefs.
            if (!f.exists()) return null;
            try {
                return readGzip(f);
            } catch (IOException e) {
                Log.w(TAG, "Failed to read cache file: " + e.getMessage());
                return null;
            }
        }

        // Plain JSON stored directly in SharedPreferences
        return stored;
    }

    /** Remove single key (prefs + file). */
    public static void clear(@Nullable Context ctx, @Nullable String key) {
        if (ctx == null || key == null) return;
        SharedPreferences sp = prefs(ctx);

        String stored = sp.getString(key, null);
        if (stored != null && stored.startsWith(FILE_PREFIX)) {
            String fileName = stored.substring(FILE_PREFIX.length());
            File f = new File(cacheDir(ctx), fileName);
            if (f.exists()) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }

        // The timestamp is removed with the value so getJson treats the key as absent.
        sp.edit()
                .remove(key)
                .remove(key + "_timestamp")
                .apply();
    }

    /** Remove all cached payloads (prefs + files). */
    public static void clearAll(@Nullable Context ctx) {
        if (ctx == null) return;
        try {
            SharedPreferences sp = prefs(ctx);
            Map<String, ?> all = sp.getAll();
            // The path is built directly rather than through cacheDir() so clearing never creates
            // the directory.
            File dir = new File(ctx.getCacheDir(), "payload_cache");

            // Clean files referenced by prefs
            if (all != null) {
                for (Map.Entry<String, ?> e : all.entrySet()) {
                    Object v = e.getValue();
                    if (!(v instanceof String)) continue;
                    String stored = (String) v;
                    if (stored.startsWith(FILE_PREFIX)) {
                        String fileName = stored.substring(FILE_PREFIX.length());
                        File f = new File(dir, fileName);
                        if (f.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            f.delete();
                        }
                    }
                }
            }

            sp.edit().clear().apply();

            // Also delete leftover files even if not referenced (safety)
            if (dir.exists()) {
                // This also removes orphaned .tmp files and any file whose pointer is no longer in
                // prefs.
                deleteDirectory(dir);
            }
        } catch (Exception ex) {
            Log.w(TAG, "Failed to clear payload cache", ex);
        }
    }

    /** Optional: purge too-old cache (by _timestamp). */
    public static void purgeExpired(@Nullable Context ctx, long maxAgeMs) {
        if (ctx == null || maxAgeMs <= 0) return;
        SharedPreferences sp = prefs(ctx);
        Map<String, ?> all = sp.getAll();
        long now = System.currentTimeMillis();

        for (String k : all.keySet()) {
            // Timestamp entries are skipped as keys. A value with no usable timestamp gets ts = 0
            // and is purged.
            if (k.endsWith("_timestamp")) continue;
            long ts = 0;
            try {
                Object v = all.get(k + "_timestamp");
                // The Integer branch accepts a timestamp stored as an int.
                if (v instanceof Long) ts = (Long) v;
                else if (v instanceof Integer) ts = ((Integer) v).longValue();
            } catch (Throwable ignored) {}
            if (ts == 0 || now - ts > maxAgeMs) {
                clear(ctx, k);
            }
        }
    }

    // ================== helpers: gzip + file io ==================

    private static void writeGzip(@NonNull File out, @NonNull String data) throws IOException {
        // Closing the stream writes the gzip trailer. Without the close, readGzip would fail on
        // the file.
        try (GZIPOutputStream gz = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(out)))) {
            gz.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }

    @NonNull
    private static String readGzip(@NonNull File in) throws IOException {
        byte[] buf = new byte[8192];
        // Collect all bytes first so multi-byte characters are not split between chunks
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPInputStream gz = new GZIPInputStream(new BufferedInputStream(new FileInputStream(in)))) {
            int r;
            while ((r = gz.read(buf)) != -1) {
                bytes.write(buf, 0, r);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void copyFile(@NonNull File src, @NonNull File dst) throws IOException {
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dst)) {
            byte[] b = new byte[8192];
            int r;
            while ((r = fis.read(b)) != -1) {
                fos.write(b, 0, r);
            }
        }
    }

    /**
     * Deletion is recursive and failures are ignored. The final dir.delete() fails if any child
     * could not be removed.
     */
    private static void deleteDirectory(@NonNull File dir) {
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory()) deleteDirectory(f);
                else //noinspection ResultOfMethodCallIgnored
                    f.delete();
            }
        }
        //noinspection ResultOfMethodCallIgnored
        dir.delete();
    }
}
