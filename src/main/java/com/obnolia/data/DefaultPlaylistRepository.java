/*
 * Resolves a playlist URL from JSON kept in shared preferences, fills device MAC placeholders into
 * it, and downloads the M3U text into the playlist cache. refreshPlaylistCache drives the flow. It
 * asks the throttler whether a request may go out, then gets the URL through
 * getPrimaryPlaylistUrl, which calls applyMacPlaceholders and replaceMacPlaceholders. It tries a
 * conditional OkHttp GET and falls back to downloadPlaylist when that throws, returns a
 * non-success code, or yields an unusable body. Saved content goes to PlaylistCacheStorage, the
 * MovieRepository M3U index is invalidated, category counts are prewarmed and a Room snapshot is
 * upserted; the throttler's stored ETag and Last-Modified values carry state from one refresh to
 * the next.
 */
package com.obnolia.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.obnolia.database.TvixDatabase;
import com.obnolia.database.entities.PlaylistSnapshotEntity;
import com.obnolia.managers.DeviceManager;
import com.obnolia.managers.MovieRepository;
import com.obnolia.network.M3uRequestThrottler;
import com.obnolia.network.NetworkModule;
import com.obnolia.storage.PlaylistCacheStorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Holds no instance state; every method reads what it needs from the passed Context, so one
 * instance can serve any caller.
 */
public class DefaultPlaylistRepository implements PlaylistRepository {

    private static final String TAG = "PlaylistRepository";
    // Minimal storage keys, specific to repository
    private static final String PREFS_NAME = "tvix_data";
    /**
     * Key of the JSON string whose playlist_url field getPrimaryPlaylistUrl reads.
     */
    private static final String PREF_PLAYLIST_DATA = "playlist_data";
    private static final String PREF_LAST_M3U = "playlist_m3u_cache";

    @Override
    public String getPrimaryPlaylistUrl(Context context) {
        // Returns null when the preference is missing or empty, when playlist_url is absent or
        // empty, or when the stored text fails to parse as JSON, because the exception is caught.
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String playlistData = prefs.getString(PREF_PLAYLIST_DATA, null);
            if (TextUtils.isEmpty(playlistData)) return null;

            JSONObject json = new JSONObject(playlistData);
            String playlistUrl = json.optString("playlist_url", "");
            if (!TextUtils.isEmpty(playlistUrl)) {
                Log.d(TAG, "Using backend's primary playlist URL");
                // The returned URL already has any MAC placeholders substituted, so callers never
                // see the raw template.
                return applyMacPlaceholders(context, playlistUrl);
            }

            Log.w(TAG, "No primary playlist URL from backend");
            return null;

        } catch (Exception e) {
            Log.e(TAG, "getPrimaryPlaylistUrl error", e);
            return null;
        }
    }

    @Override
    public boolean refreshPlaylistCache(Context context) {
        // Check network throttler
        M3uRequestThrottler throttler = new M3uRequestThrottler(context);
        // A refused request makes no network call, and the result then only reports whether the
        // existing cache passes the streaming check, so a caller still gets true while a valid
        // cache exists.
        if (!throttler.shouldAllowM3uRequest()) {
            Log.d(TAG, "M3U REQUEST BLOCKED BY THROTTLER (Tvix style anti-spam)");
            return isPlaylistCacheValid(context); // Return true if cache is valid
        }

        String primaryUrl = getPrimaryPlaylistUrl(context);
        if (TextUtils.isEmpty(primaryUrl)) {
            Log.w(TAG, "No primary playlist URL to refresh");
            return false;
        }

        // The URL may carry account credentials or the device MAC, so it is not logged
        Log.d(TAG, "Refreshing playlist cache");
        // Try OkHttp with ETag/Last-Modified first, then fall back to a plain download
        try {
            // Derives a client from the shared one with 10-second connect, read and whole-call
            // limits; the base client is left unchanged.
            OkHttpClient client = NetworkModule.getClient(context)
                    .newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .callTimeout(10, TimeUnit.SECONDS)
                    .build();

            Request.Builder reqBuilder = new Request.Builder()
                    .url(primaryUrl)
                    .header("User-Agent", "ObnoLia/1.0 (Tvix-Compatible)")
                    .get();

            String etag = throttler.getLastETag();
            String lastModified = throttler.getLastModified();
            // Conditional headers are sent only when a previous response stored them, so the first
            // refresh is a plain GET.
            if (etag != null && !etag.isEmpty()) {
                reqBuilder.header("If-None-Match", etag);
                Log.d(TAG, "Using ETag: " + etag);
            }
            if (lastModified != null && !lastModified.isEmpty()) {
                reqBuilder.header("If-Modified-Since", lastModified);
                Log.d(TAG, "Using Last-Modified: " + lastModified);
            }

            Request req = reqBuilder.build();
            Response resp = client.newCall(req).execute();

            // On 304 the body is never read and the cached file is left as it is, yet the request
            // still counts as a success.
            if (resp.code() == 304) { // Not Modified - cached content is still fresh!
                Log.d(TAG, "304 NOT MODIFIED - Panel cache still valid, no download needed!");
                resp.close();
                throttler.recordSuccessfulRequest();
                return true; // Cache is still valid
            }

            // If successful (200), cache the body as authoritative M3U
            if (resp.isSuccessful() && resp.body() != null) {
                String body = resp.body().string();
                // The test is loose: a body passes if it contains the #EXTM3U marker or just the
                // text "http" anywhere. A 200 body that fails it does not return here but falls
                // through to the plain download below.
                boolean looksValid = !TextUtils.isEmpty(body) && (body.contains("#EXTM3U") || body.contains("http"));
                if (looksValid) {
                    // Save ETag/Last-Modified headers
                    String newEtag = resp.header("ETag");
                    String newLastModified = resp.header("Last-Modified");
                    // New validators are stored only for a body that passed the check, so the next
                    // conditional request refers to content that was actually cached.
                    throttler.saveResponseHeaders(newEtag, newLastModified);

                    // Persist synchronously using unified store
                    PlaylistCacheStorage.saveBlocking(context, body);
                    // Invalidate index and prewarm counts so UI refresh picks up new data
                    MovieRepository.invalidateCachedM3UIndex();
                    // The index is invalidated before prewarming so the counts are built from the
                    // content just saved, not from the old index.
                    MovieRepository.prewarmCategoryCountsAsync(context);
                    // Upsert Room snapshot
                    try {
                        // A snapshot failure is caught as Throwable and only logged, so a Room
                        // error never turns a saved cache into a false result; versionTs is the
                        // current wall-clock time in milliseconds.
                        PlaylistSnapshotEntity snap = new PlaylistSnapshotEntity();
                        snap.versionTs = System.currentTimeMillis();
                        snap.sourceUrl = primaryUrl;
                        snap.m3uContent = body;
                        TvixDatabase.getInstance(context).playlistSnapshotDao().upsert(snap);
                    } catch (Throwable t) {
                        Log.w(TAG, "Room snapshot upsert failed: " + t.getMessage());
                    }

                    // Record successful request
                    throttler.recordSuccessfulRequest();
                    Log.d(TAG, "Cached M3U content (okhttp), length=" + body.length());
                    return true;
                }
            } else {
                // A non-success response is closed and control continues to the fallback download.
                Log.w(TAG, "OkHttp playlist fetch failed: code=" + (resp != null ? resp.code() : -1));
                resp.close();
            }
        } catch (Exception e) {
            // Any exception on this path, a timeout included, leads to the fallback instead of
            // failing the refresh.
            Log.w(TAG, "OkHttp fetch failed, falling back to HttpURLConnection: " + e.getMessage());
        }

        // Fallback: plain download without conditional headers
        try {
            // The fallback sends no conditional headers and saves no new ETag or Last-Modified, so
            // the next refresh reuses the old validators.
            String content = downloadPlaylist(context, primaryUrl);

            // Basic validation: content must contain #EXTM3U or http
            boolean looksValid = !TextUtils.isEmpty(content) &&
                    (content.contains("#EXTM3U") || content.contains("http"));

            // Same loose validity test as the OkHttp path.
            if (looksValid) {
                // Persist synchronously using unified store
                PlaylistCacheStorage.saveBlocking(context, content);
                MovieRepository.invalidateCachedM3UIndex();
                MovieRepository.prewarmCategoryCountsAsync(context);
                // Upsert Room snapshot
                try {
                    PlaylistSnapshotEntity snap = new PlaylistSnapshotEntity();
                    snap.versionTs = System.currentTimeMillis();
                    snap.sourceUrl = primaryUrl;
                    snap.m3uContent = content;
                    TvixDatabase.getInstance(context).playlistSnapshotDao().upsert(snap);
                } catch (Throwable t) {
                    Log.w(TAG, "Room snapshot upsert failed: " + t.getMessage());
                }

                // Record successful request (fallback used)
                throttler.recordSuccessfulRequest();
                Log.d(TAG, "Cached M3U content (fallback), length=" + content.length());
                return true;
            } else {
                Log.w(TAG, "Invalid M3U content, not caching");
                // Unlike the OkHttp path, invalid fallback content clears the stored cache and its
                // index, so the previous playlist is discarded.
                PlaylistCacheStorage.clear(context);
                MovieRepository.invalidateCachedM3UIndex();
                return false;
            }
        } catch (Exception e) {
            // Errors from downloadPlaylist, such as its HTTP status IOException, end here with
            // false and leave the cache untouched.
            Log.e(TAG, "refreshPlaylistCache error", e);
            return false;
        }
    }

    @Override
    public boolean isPlaylistCacheValid(Context context) {
        try {
            // Use streaming check instead of loading entire file into memory
            boolean isValid = PlaylistCacheStorage.isValidM3U(context);
            if (isValid) {
                Log.d(TAG, "M3U cache validated successfully (streaming check)");
            } else {
                Log.d(TAG, "M3U cache validation failed");
            }
            return isValid;
        } catch (Exception e) {
            Log.e(TAG, "Error checking playlist cache validity", e);
            return false;
        }
    }

    private String downloadPlaylist(Context context, String urlString) throws IOException {
        // Uses shorter limits than the main path, 2 seconds to connect and 3 seconds per read, and
        // sets no overall call timeout.
        OkHttpClient client = NetworkModule.getClient(context)
                .newBuilder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(urlString)
                .get()
                .header("User-Agent", "ObnoLia/RepoWorker")
                .build();

        try (Response resp = client.newCall(request).execute()) {
            if (!resp.isSuccessful() || resp.body() == null) {
                // Any non-2xx status becomes an IOException carrying the code, which
                // refreshPlaylistCache catches and turns into false.
                throw new IOException("HTTP " + (resp != null ? resp.code() : -1));
            }
            // Bytes are decoded as UTF-8 and lines are rejoined with '\n', so CRLF endings become
            // LF and the result always ends with a newline.
            BufferedReader reader = new BufferedReader(new InputStreamReader(resp.body().byteStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            int count = 0;
            // Safety cap: read only first 100k lines to avoid runaway
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
                // Stops after 100,000 lines with no error; a 150,000-line playlist is returned
                // truncated to its first 100,000 lines.
                if (++count >= 100000) break;
            }
            return sb.toString();
        }
    }

    // --- MAC placeholder substitution helpers ---
    private String applyMacPlaceholders(Context context, String url) {
        if (TextUtils.isEmpty(url)) return url;
        // MAC lookup order is device_mac, then last_mac, then last_mac_address, then
        // DeviceManager; a value found there is written back under device_mac so later calls stop
        // at the first key.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Try to obtain MAC from known prefs keys
        String mac = prefs.getString("device_mac", null);
        if (TextUtils.isEmpty(mac)) mac = prefs.getString("last_mac", null);
        if (TextUtils.isEmpty(mac)) mac = prefs.getString("last_mac_address", null);

        if (TextUtils.isEmpty(mac)) {
            try {
                DeviceManager deviceManager = new DeviceManager(context);
                mac = deviceManager.getDeviceMacAddress();
                // Persist if found
                if (!TextUtils.isEmpty(mac)) {
                    prefs.edit().putString("device_mac", mac).apply();
                }
            } catch (Throwable ignored) { /* continue with what we have */ }
        }

        // Do placeholder replacement (supports many formats)
        String out = replaceMacPlaceholders(url, mac);

        // If placeholders remain, log so we can diagnose quickly in Logcat
        try {
            // Runs after substitution and logs only whether a MAC was available, never the MAC or
            // the URL.
            if (!TextUtils.isEmpty(out) && (out.contains("%MAC") || out.contains("{MAC") || out.contains("{mac"))) {
                Log.w(TAG, "MAC placeholders not fully resolved. macAvailable=" + !TextUtils.isEmpty(mac));
            }
        } catch (Throwable ignored) {
        }

        return out;
    }

    private String replaceMacPlaceholders(String url, String rawMac) {
        // Without a usable MAC the URL is returned unchanged, placeholders included.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(rawMac)) return url;

        String trimmed = rawMac.trim();
        if (TextUtils.isEmpty(trimmed)) return url;

        // Strips colons, hyphens and spaces and uppercases, so "aa:bb:cc:dd:ee:ff" becomes
        // "AABBCCDDEEFF".
        String macPlain = trimmed
                .replace(":", "")
                .replace("-", "")
                .replace(" ", "")
                .toUpperCase(Locale.getDefault());

        // Fewer than 12 characters leaves the URL unchanged; a longer value continues, but
        // formatMacWithSeparator then returns it without separators.
        if (macPlain.length() < 12) return url;

        String macColon = formatMacWithSeparator(macPlain, ':');
        String macHyphen = formatMacWithSeparator(macPlain, '-');
        String macLowerPlain = macPlain.toLowerCase(Locale.getDefault());

        String out = url;

        // Each token is matched case-insensitively, so "%mac_colon%" in the URL also becomes
        // "AA:BB:CC:DD:EE:FF".
        out = replaceIgnoreCase(out, "%MAC_COLON%", macColon);
        out = replaceIgnoreCase(out, "{MAC_COLON}", macColon);
        out = replaceIgnoreCase(out, "%MACCOLON%", macColon);
        out = replaceIgnoreCase(out, "{MACCOLON}", macColon);

        out = replaceIgnoreCase(out, "%MAC_HYPHEN%", macHyphen);
        out = replaceIgnoreCase(out, "{MAC_HYPHEN}", macHyphen);
        out = replaceIgnoreCase(out, "%MACHYPHEN%", macHyphen);
        out = replaceIgnoreCase(out, "{MACHYPHEN}", macHyphen);

        out = replaceIgnoreCase(out, "%MAC_PLAIN%", macPlain);
        out = replaceIgnoreCase(out, "{MAC_PLAIN}", macPlain);
        out = replaceIgnoreCase(out, "%MACPLAIN%", macPlain);
        out = replaceIgnoreCase(out, "{MACPLAIN}", macPlain);

        out = replaceIgnoreCase(out, "%MAC_LOWER%", macLowerPlain);
        out = replaceIgnoreCase(out, "{MAC_LOWER}", macLowerPlain);
        out = replaceIgnoreCase(out, "%MACLOWER%", macLowerPlain);
        out = replaceIgnoreCase(out, "{MACLOWER}", macLowerPlain);

        out = replaceIgnoreCase(out, "%MAC%", macPlain);
        out = replaceIgnoreCase(out, "{MAC}", macPlain);
        out = replaceIgnoreCase(out, "{mac}", macPlain);

        // Device-id tokens receive the plain uppercase MAC as well.
        out = replaceIgnoreCase(out, "%DEVICE_ID%", macPlain);
        out = replaceIgnoreCase(out, "{DEVICE_ID}", macPlain);
        out = replaceIgnoreCase(out, "{device_id}", macPlain);
        out = replaceIgnoreCase(out, "{deviceid}", macPlain);

        // These address-style tokens get the colon form, while {MAC} gets the plain form.
        out = replaceIgnoreCase(out, "{macaddress}", macColon);
        out = replaceIgnoreCase(out, "{mac_address}", macColon);

        return out;
    }

    private String formatMacWithSeparator(String macPlain12, char sep) {
        // Any length other than 12 is returned as given; for 12 characters, pairs are joined by
        // sep, so "AABBCCDDEEFF" with '-' gives "AA-BB-CC-DD-EE-FF".
        if (TextUtils.isEmpty(macPlain12) || macPlain12.length() != 12) return macPlain12;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < macPlain12.length(); i += 2) {
            sb.append(macPlain12, i, i + 2);
            if (i + 2 < macPlain12.length()) sb.append(sep);
        }
        return sb.toString();
    }

    private String replaceIgnoreCase(String source, String needle, String replacement) {
        if (TextUtils.isEmpty(source) || TextUtils.isEmpty(needle)) return source;
        // The needle is quoted so braces and percent signs match literally, and the replacement is
        // quoted so a '$' or '\' in it is not read as a group reference; a pattern is compiled on
        // every call.
        Pattern p = Pattern.compile(Pattern.quote(needle), Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(source);
        return m.replaceAll(Matcher.quoteReplacement(replacement));
    }
}
