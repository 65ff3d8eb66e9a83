/*
 * Loads radio stations from a server that answers player_api.php. The work runs on one background
 * thread, and the list is handed to a callback on the main thread. Host and credentials are read
 * from shared preferences once, in the constructor, and every URL builder depends on them. Loading
 * first tries the dedicated radio endpoints, then live categories whose names suggest radio, and
 * then a keyword scan of every live stream. Each stream object becomes a channel with a primary
 * URL and an ordered list of alternative URLs. A second client with short timeouts probes whether
 * a URL answers like an audio stream.
 */
package com.obnolia.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.obnolia.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds two HTTP clients, a main-thread handler and a single-thread executor. Each instance is
 * bound to the credentials it read when it was built.
 */
public class RadioManager {

    private static final String TAG = "RadioManager";
    private static final boolean FAST_PATH_NO_PROBE = true;

    /**
     * Both methods are invoked on the main thread through mainHandler.
     */
    public interface RadioCallback {
        void onRadiosLoaded(List<RadioChannel> radios);

        void onError(String error);
    }

    /**
     * Plain mutable holder. streamUrl is the chosen primary URL and alternativeUrls holds the
     * fallbacks in the order they should be tried.
     */
    public static class RadioChannel {
        public String streamId;
        public String name;
        public String streamUrl;
        public List<String> alternativeUrls;
        public String categoryName;
        public String streamIcon;
        public String tvgLogo;

        public RadioChannel(String streamId, String name, String streamUrl) {
            this.streamId = streamId;
            this.name = name;
            this.streamUrl = streamUrl;
            this.alternativeUrls = new ArrayList<>();
        }
    }

    private Context context;
    private final OkHttpClient httpClient;
    private final OkHttpClient probeClient;
    private final Handler mainHandler;
    private SharedPreferences prefs;
    /**
     * Single thread, so overlapping loadRadioChannels calls run one after another rather than in
     * parallel.
     */
    private ExecutorService executorService;

    private static final String PREF_XTREAM_HOST = "xtream_host";
    private static final String PREF_XTREAM_USERNAME = "xtream_username";
    private static final String PREF_XTREAM_PASSWORD = "xtream_password";

    /**
     * Used for the connect, read and write timeouts of probeClient, with 500 ms more allowed for
     * the whole call.
     */
    private static final int PROBE_TIMEOUT_MS = 2500;

    private final String xtreamHost;
    private final String xtreamUsername;
    private final String xtreamPassword;

    /**
     * Credentials are copied into final fields here, so later preference edits only take effect in
     * a new instance.
     */
    public RadioManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executorService = Executors.newSingleThreadExecutor();

        // Main client for API calls. A call may take up to 45 s in total, and the pool keeps up to
        // 10 idle connections for 5 minutes.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000, TimeUnit.MILLISECONDS)
                .callTimeout(45000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .connectionPool(new ConnectionPool(10, 5, TimeUnit.MINUTES))
                .build();

        // newBuilder keeps the main client's pool, retry and redirect settings and only shortens
        // the timeouts, to 2.5 s per phase and 3 s per call.
        this.probeClient = httpClient.newBuilder()
                .connectTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .callTimeout(PROBE_TIMEOUT_MS + 500L, TimeUnit.MILLISECONDS)
                .build();

        // A null prefs object leaves all three values null, which makes hasXtreamCredentials false
        // and every builder return null or empty.
        this.xtreamHost = prefs != null ? prefs.getString(PREF_XTREAM_HOST, null) : null;
        this.xtreamUsername = prefs != null ? prefs.getString(PREF_XTREAM_USERNAME, null) : null;
        this.xtreamPassword = prefs != null ? prefs.getString(PREF_XTREAM_PASSWORD, null) : null;
    }

    /**
     * Queues the load on the background thread. A failure inside the fetch is only logged and
     * still ends in onRadiosLoaded with an empty list, because nothing was added to radios.
     * onError is reached only if something outside that inner try throws.
     */
    public void loadRadioChannels(RadioCallback callback) {
        executorService.execute(() -> {
            try {
                Log.d("RADIO_DEBUG", "=== Starting radio channel loading ===");
                List<RadioChannel> radios = new ArrayList<>();

                // Without credentials no request is made and an empty list is delivered.
                if (hasXtreamCredentials()) {
                    Log.d("RADIO_DEBUG", "Loading radios via Xtream radio endpoints...");
                    try {
                        radios.addAll(fetchRadiosFromXtream());
                    } catch (Exception e) {
                        Log.e("RADIO_DEBUG", "Xtream radio fetch failed: " + e.getMessage(), e);
                    }
                } else {
                    Log.w("RADIO_DEBUG", "No Xtream credentials configured");
                }

                if (radios.isEmpty()) {
                    Log.w("RADIO_DEBUG", "Xtream radio list empty - no fallback radios defined");
                }

                Log.d("RADIO_DEBUG", "Final radio count: " + radios.size());
                List<RadioChannel> finalList = radios;
                mainHandler.post(() -> callback.onRadiosLoaded(finalList));

            } catch (Exception e) {
                Log.e("RADIO_DEBUG", "Error loading radios: " + e.getMessage(), e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Returns as soon as the dedicated radio categories and radio streams both come back
     * non-empty. Otherwise it falls through to filtered live categories and, if those give no
     * channel, to a keyword scan of all live streams. Errors in the first stage are swallowed, but
     * HTTP or JSON errors in the later stages propagate to the caller. categoryMap is shared by
     * all stages, so a live category with the same id as a radio category replaces its name.
     */
    private List<RadioChannel> fetchRadiosFromXtream() throws Exception {
        List<RadioChannel> radios = new ArrayList<>();
        Map<String, String> categoryMap = new LinkedHashMap<>();

        Log.d("RADIO_DEBUG", "=== Starting Xtream radio fetch - ONLY DEDICATED RADIO ENDPOINTS ===");

        // Önce dedicated radio kategorilerini dene
        try {
            Log.d("RADIO_DEBUG", "Trying get_radio_categories...");
            JSONArray radioCategories = executeJsonArrayRequest(buildXtreamApiUrl("get_radio_categories", null));
            Log.d("RADIO_DEBUG", "get_radio_categories response: " + (radioCategories != null ? radioCategories.toString() : "null"));
            
            // Radio streams are requested only when at least one radio category came back. An
            // empty category list goes straight to the live fallback.
            if (radioCategories != null && radioCategories.length() > 0) {
                Log.d("RADIO_DEBUG", "Found dedicated radio categories: " + radioCategories.length());
                for (int i = 0; i < radioCategories.length(); i++) {
                    JSONObject obj = radioCategories.optJSONObject(i);
                    if (obj == null) continue;
                    // The id falls back from category_id to id to the array index, and the name
                    // from category_name to name to a default. Entries whose id or name is still
                    // empty are left out of the map.
                    String id = obj.optString("category_id", obj.optString("id", String.valueOf(i)));
                    String name = obj.optString("category_name", obj.optString("name", "Radio"));
                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {
                        categoryMap.put(id, name);
                    }
                }

                // Radio stream'lerini al
                Log.d("RADIO_DEBUG", "Trying get_radio_streams...");
                JSONArray radioStreams = executeJsonArrayRequest(buildXtreamApiUrl("get_radio_streams", null));
                if (radioStreams != null && radioStreams.length() > 0) {
                    Log.d("RADIO_DEBUG", "Found dedicated radio streams: " + radioStreams.length());
                    addRadioStreams(radioStreams, null, categoryMap, radios);
                    Log.d("RADIO_DEBUG", "Loaded " + radios.size() + " radios from dedicated endpoints");
                    // Returning here skips every live stage. If radio streams came back empty, the
                    // categories collected so far stay in categoryMap for the later stages.
                    return radios;
                }
            }
        } catch (Exception e) {
            // Any failure in this stage, whether an HTTP status, a timeout or malformed JSON, is
            // only logged, and loading moves on to the live fallback.
            Log.w("RADIO_DEBUG", "Dedicated radio endpoints failed: " + e.getMessage());
        }

        // Dedicated endpoint'ler çalışmıyorsa, live streams'de radio kategorilerini filtrele
        Log.d("RADIO_DEBUG", "Falling back to live streams with radio-only categories...");

        // Sadece radio geçen kategorileri topla
        List<String> radioCategoryIds = new ArrayList<>();
        // Unlike the first stage, a failure here throws out of this method, so loadRadioChannels
        // delivers an empty list.
        JSONArray categories = executeJsonArrayRequest(buildXtreamApiUrl("get_live_categories", null));
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject obj = categories.optJSONObject(i);
                if (obj == null) continue;
                String id = obj.optString("category_id", obj.optString("id", String.valueOf(i)));
                String name = obj.optString("category_name", obj.optString("name", "Live TV"));
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {
                    categoryMap.put(id, name);

                    String lname = name.toLowerCase(Locale.ROOT);
                    // Plain substring test on the lowercased category name, e.g. "Radio Hits",
                    // "Radyo" and "FM 90s" all qualify.
                    if (lname.contains("radio") || lname.contains("radyo") || lname.contains("fm")) {
                        radioCategoryIds.add(id);
                    }
                }
            }
        }

        // Sadece radio kategorilerindeki stream'leri al
        int radioCount = 0;
        for (String catId : radioCategoryIds) {
            // One request per matching category. The id is encoded here because buildXtreamApiUrl
            // appends extra parameters as given.
            JSONArray streams = executeJsonArrayRequest(buildXtreamApiUrl("get_live_streams", "category_id=" + Uri.encode(catId)));
            if (streams == null) continue;
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.optJSONObject(i);
                if (stream == null) continue;

                addRadioStreamFromLiveStream(stream, categoryMap, radios);
                // Counts every non-null stream handed over, including ones later skipped for
                // lacking a URL, so it can exceed the number of channels added.
                radioCount++;
            }
        }

        Log.d("RADIO_DEBUG", "Found " + radioCount + " radio streams from filtered live categories");

        // If still empty, scan all live streams and heuristically detect radio-like entries
        if (radios.isEmpty()) {
            Log.w("RADIO_DEBUG", "No radios from radio categories; scanning ALL live streams heuristically...");
            JSONArray allStreams = executeJsonArrayRequest(buildXtreamApiUrl("get_live_streams", null));
            if (allStreams != null) {
                int added = 0;
                for (int i = 0; i < allStreams.length(); i++) {
                    JSONObject stream = allStreams.optJSONObject(i);
                    if (stream == null) continue;

                    String streamType = stream.optString("stream_type", "");
                    String nameL = stream.optString("name", "").toLowerCase(Locale.ROOT);
                    String catL = stream.optString("category_name", "").toLowerCase(Locale.ROOT);

                    // One keyword hit on the stream type, name or category name is enough. The fm
                    // test on names needs a space or a string edge on both sides, so "fm rock" and
                    // "rock fm" match. The localized music word is read from app resources once
                    // for each stream.
                    boolean looksRadio = "radio".equalsIgnoreCase(streamType)
                            || nameL.contains("radio") || nameL.contains("radyo")
                            || catL.contains("radio") || catL.contains("radyo")
                            || nameL.contains(" fm ") || nameL.startsWith("fm ") || nameL.endsWith(" fm")
                            || catL.contains("music") || catL.contains(context.getString(R.string.category_music_lowercase)) || catL.contains("muzik")
                            || nameL.contains("station") || catL.contains("station")
                            || nameL.contains("broadcast") || catL.contains("broadcast")
                            || nameL.contains("audio") || catL.contains("audio");

                    if (looksRadio) {
                        addRadioStreamFromLiveStream(stream, categoryMap, radios);
                        added++;
                    }
                }
                Log.d("RADIO_DEBUG", "Heuristic fallback added " + added + " radios");
            }
        }

        Log.d("RADIO_DEBUG", "Total radios found: " + radios.size());
        return radios;
    }

    /**
     * Turns one live-stream object into a channel and appends it. The mapping matches
     * addRadioStreams, except for the fallback id.
     */
    private void addRadioStreamFromLiveStream(JSONObject stream, Map<String, String> categoryMap, List<RadioChannel> radios) {
        if (stream == null) return;
        
        // Without stream_id or id, the current time in milliseconds becomes the id, so entries
        // parsed in the same millisecond share an id.
        String streamId = stream.optString("stream_id", stream.optString("id", String.valueOf(System.currentTimeMillis())));
        String name = stream.optString("name", "Radio " + streamId);
        String categoryId = stream.optString("category_id", "");
        // A name found in categoryMap wins over the stream's own category_name, which in turn wins
        // over "Radio".
        String categoryName = !TextUtils.isEmpty(categoryId) && categoryMap.containsKey(categoryId)
                ? categoryMap.get(categoryId)
                : stream.optString("category_name", "Radio");

        // direct_source is preferred, and stream_url is used only when direct_source is missing or
        // empty.
        String direct = stream.optString("direct_source", "");
        if (TextUtils.isEmpty(direct)) {
            direct = stream.optString("stream_url", "");
        }
        String containerExt = stream.optString("container_extension", "");
        String streamUrl = chooseBestUrl(streamId, direct, containerExt);
        // chooseBestUrl returns empty only when there is no direct URL and either credentials or
        // the id are missing. Such streams produce no channel.
        if (TextUtils.isEmpty(streamUrl)) return; // no credentials

        RadioChannel rc = new RadioChannel(streamId, name, streamUrl);
        rc.categoryName = categoryName;
        rc.streamIcon = stream.optString("stream_icon", "");
        // The logo simply mirrors the icon, and a missing stream_icon leaves both as empty
        // strings.
        rc.tvgLogo = rc.streamIcon;
        
        // Save direct alternative first if present
        if (!TextUtils.isEmpty(direct) && !TextUtils.equals(direct, streamUrl)) {
            rc.alternativeUrls.add(direct);
        }
        List<String> candidates = buildRadioCandidates(streamId, containerExt);
        for (String c : candidates) {
            if (!TextUtils.equals(c, streamUrl)) rc.alternativeUrls.add(c);
        }
        
        radios.add(rc);
        Log.d("RADIO_DEBUG", "Added radio from live streams: " + rc.name + " -> " + maskCredentials(rc.streamUrl) + " (+" + rc.alternativeUrls.size() + " alternatives)");
    }

    /**
     * Applies the same mapping as addRadioStreamFromLiveStream to a whole array. A non-null
     * forcedCategoryId replaces each stream's category_id for the name lookup. A missing id falls
     * back to the array index, so ids stay distinct within one array.
     */
    private void addRadioStreams(JSONArray streams, String forcedCategoryId, Map<String, String> categoryMap, List<RadioChannel> radios) {
        if (streams == null) return;
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.optJSONObject(i);
            if (s == null) continue;

            String streamId = s.optString("stream_id", s.optString("id", String.valueOf(i)));
            String name = s.optString("name", "Radio " + streamId);
            String categoryId = forcedCategoryId != null ? forcedCategoryId : s.optString("category_id", "");
            String categoryName = !TextUtils.isEmpty(categoryId) && categoryMap.containsKey(categoryId)
                    ? categoryMap.get(categoryId)
                    : s.optString("category_name", "Radio");

            String direct = s.optString("direct_source", "");
            if (TextUtils.isEmpty(direct)) {
                direct = s.optString("stream_url", "");
            }
            String containerExt = s.optString("container_extension", "");
            String streamUrl = chooseBestUrl(streamId, direct, containerExt);
            if (TextUtils.isEmpty(streamUrl)) continue; // no credentials

            RadioChannel rc = new RadioChannel(streamId, name, streamUrl);
            rc.categoryName = categoryName;
            rc.streamIcon = s.optString("stream_icon", "");
            rc.tvgLogo = rc.streamIcon;
            
            // Save direct alternative first if present
            if (!TextUtils.isEmpty(direct) && !TextUtils.equals(direct, streamUrl)) {
                rc.alternativeUrls.add(direct);
            }
            List<String> candidates = buildRadioCandidates(streamId, containerExt);
            for (String c : candidates) {
                if (!TextUtils.equals(c, streamUrl)) rc.alternativeUrls.add(c);
            }
            
            radios.add(rc);
            Log.d("RADIO_DEBUG", "Added Xtream radio: " + rc.name + " -> " + maskCredentials(rc.streamUrl) + " (+" + rc.alternativeUrls.size() + " alternatives)");
        }
    }

    /**
     * True only when host, username and password are all non-empty. Every URL builder checks this
     * and returns null or an empty string otherwise.
     */
    private boolean hasXtreamCredentials() {
        return !TextUtils.isEmpty(xtreamHost)
                && !TextUtils.isEmpty(xtreamUsername)
                && !TextUtils.isEmpty(xtreamPassword);
    }

    /**
     * Performs a blocking GET with the main client, so it must run off the main thread. A null URL
     * gives null without any request. A non-2xx response throws IOException carrying the status
     * code, and an empty body gives null. After trimming, a body starting with [ is parsed as an
     * array. An object is unwrapped from its first known key, and anything else gives null.
     * Malformed JSON throws.
     */
    private JSONArray executeJsonArrayRequest(String url) throws Exception {
        if (TextUtils.isEmpty(url)) return null;

        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            if (response == null || !response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + (response != null ? response.code() : -1));
            }

            String body = response.body().string();
            if (TextUtils.isEmpty(body)) {
                return null;
            }

            String trimmed = body.trim();
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed);
            }

            if (trimmed.startsWith("{")) {
                JSONObject obj = new JSONObject(trimmed);
                // Keys are checked in this order, so an object holding both results and data
                // yields results. A key whose value is not an array yields null.
                if (obj.has("results")) {
                    return obj.optJSONArray("results");
                }
                if (obj.has("data")) {
                    return obj.optJSONArray("data");
                }
                if (obj.has("categories")) {
                    return obj.optJSONArray("categories");
                }
                if (obj.has("channels")) {
                    return obj.optJSONArray("channels");
                }
            }

            return null;
        }
    }

    private String buildXtreamApiUrl(String action, String extraParams) {
        if (!hasXtreamCredentials()) return null;
        String base = ensureTrailingSlash(xtreamHost);
        StringBuilder builder = new StringBuilder(String.format(
                Locale.US,
                "%splayer_api.php?username=%s&password=%s&action=%s",
                base,
                Uri.encode(xtreamUsername),
                Uri.encode(xtreamPassword),
                action
        ));

        if (!TextUtils.isEmpty(extraParams)) {
            builder.append('&').append(extraParams);
        }

        return builder.toString();
    }

    /**
     * Builds the live/ path. An empty extension becomes ts, hls becomes m3u8, and a dot is
     * prepended when missing. E.g. id 42 with hls gives base + live/u/p/42.m3u8.
     */
    private String buildXtreamStreamUrl(String streamId, String extension) {
        if (!hasXtreamCredentials() || TextUtils.isEmpty(streamId)) return "";
        String base = ensureTrailingSlash(xtreamHost);
        String safeExtension = TextUtils.isEmpty(extension) ? "ts" : extension;
        if ("hls".equalsIgnoreCase(safeExtension)) {
            safeExtension = "m3u8";
        }
        // ensure leading dot
        if (!safeExtension.startsWith(".")) safeExtension = "." + safeExtension;
        return String.format(
                Locale.US,
                "%slive/%s/%s/%s%s",
                base,
                Uri.encode(xtreamUsername),
                Uri.encode(xtreamPassword),
                streamId,
                safeExtension
        );
    }

    /**
     * Path with no prefix segment: base + u/p/42. The extension is appended with a dot only when
     * one is given, e.g. aac gives u/p/42.aac.
     */
    private String buildXtreamDirectPathUrl(String streamId, String extension) {
        if (!hasXtreamCredentials() || TextUtils.isEmpty(streamId)) return "";
        String base = ensureTrailingSlash(xtreamHost);
        String safeExtension = "";
        if (!TextUtils.isEmpty(extension)) {
            // accept with or without dot
            safeExtension = extension.startsWith(".") ? extension : ("." + extension);
        }
        return String.format(
                Locale.US,
                "%s%s/%s/%s%s",
                base,
                Uri.encode(xtreamUsername),
                Uri.encode(xtreamPassword),
                streamId,
                safeExtension
        );
    }

    /**
     * Same shape as the direct path but under radio/, e.g. base + radio/u/p/42.mp3. An empty
     * extension leaves no suffix.
     */
    private String buildXtreamRadioUrl(String streamId, String extension) {
        if (!hasXtreamCredentials() || TextUtils.isEmpty(streamId)) return "";
        String base = ensureTrailingSlash(xtreamHost);
        String safeExtension = "";
        if (!TextUtils.isEmpty(extension)) {
            // accept with or without dot
            safeExtension = extension.startsWith(".") ? extension : ("." + extension);
        }
        return String.format(
                Locale.US,
                "%sradio/%s/%s/%s%s",
                base,
                Uri.encode(xtreamUsername),
                Uri.encode(xtreamPassword),
                streamId,
                safeExtension
        );
    }

    /**
     * Maps the container extension to one without a dot, ignoring case. aac and mp3 are kept,
     * while empty, hls, ts and any unknown value all become m3u8.
     */
    private String pickRadioExtension(String ext) {
        if (TextUtils.isEmpty(ext)) return "m3u8";
        String s = ext.toLowerCase(Locale.US);
        if (s.equals("m3u8") || s.equals("hls")) return "m3u8";
        if (s.equals("aac")) return "aac";
        if (s.equals("mp3")) return "mp3";
        if (s.equals("ts")) return "m3u8"; // ts maps to hls
        return "m3u8";
    }

    /**
     * For get.php the extension is dropped, giving base + get.php/u/p/42. Other endpoints give
     * base + endpoint/u/p/42 plus the dotted extension. Unlike the other builders, the credentials
     * go in without encoding.
     */
    @Deprecated
    private String buildXtreamAlternativeUrl(String streamId, String extension, String endpoint) {
        if (!hasXtreamCredentials() || TextUtils.isEmpty(streamId)) return "";
        String base = ensureTrailingSlash(xtreamHost);
        String safeExtension = "";
        if (!TextUtils.isEmpty(extension)) {
            safeExtension = extension.startsWith(".") ? extension : ("." + extension);
        }
        
        if ("get.php".equals(endpoint)) {
            return String.format(
                    Locale.US,
                    "%s%s/%s/%s/%s",
                    base,
                    endpoint,
                    xtreamUsername,
                    xtreamPassword,
                    streamId
            );
        } else {
            return String.format(
                    Locale.US,
                    "%s%s/%s/%s/%s%s",
                    base,
                    endpoint,
                    xtreamUsername,
                    xtreamPassword,
                    streamId,
                    safeExtension
            );
        }
    }

    /**
     * Null or empty is returned unchanged. The builders rule out a missing host beforehand through
     * hasXtreamCredentials.
     */
    private String ensureTrailingSlash(String value) {
        if (TextUtils.isEmpty(value)) return value;
        return value.endsWith("/") ? value : value + "/";
    }

    // Hides the password in URLs before they are logged
    private String maskCredentials(String url) {
        // Every occurrence of the password string, encoded or as stored, in the URL is replaced,
        // not just the path or query segment.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(xtreamPassword)) return url;
        // Only the password is masked, and the username stays readable in logs.
        return url.replace(Uri.encode(xtreamPassword), "****").replace(xtreamPassword, "****");
    }

    /**
     * Asks for the first two bytes using the short-timeout client. A 2xx answer, 206 included,
     * counts as playable when its Content-Type mentions a playlist, audio, aac or mpeg. Otherwise
     * it counts only when the body reports a known length, since an unknown length is -1. Any
     * exception, a timeout included, gives false. The call blocks, so it must stay off the main
     * thread.
     */
    private boolean looksPlayable(String url) {
        if (TextUtils.isEmpty(url)) return false;
        try {
            Request reqGet = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Range", "bytes=0-1")
                    .addHeader("User-Agent", "ObnoLia/1.0 (Android)")
                    .build();

            try (Response response = probeClient.newCall(reqGet).execute()) {
                if (response == null || !response.isSuccessful()) return false;
                String ct = response.header("Content-Type", "").toLowerCase(Locale.US);
                if (ct.contains("mpegurl") || ct.contains("application/x-mpegurl") || ct.contains("audio") || ct.contains("aac") || ct.contains("mpeg")) return true;
                return response.body() != null && response.body().contentLength() >= 0;
            }
        } catch (Exception e) {
            return false;
        }
    }

    // Build ordered candidates for radio
    private List<String> buildRadioCandidates(String streamId, String containerExt) {
        // A LinkedHashSet keeps first-insertion order and drops repeats. E.g. with picked m3u8 the
        // list holds 14 URLs: direct without extension, direct .m3u8, radio without extension,
        // radio .m3u8, radio .aac, .mp3 and .ogg, get.php, direct .aac and .mp3, then live .m3u8,
        // .aac, .mp3 and .ts. The later explicit direct .m3u8 is a repeat and is dropped.
        LinkedHashSet<String> urls = new LinkedHashSet<>();
        String picked = pickRadioExtension(containerExt);

        // Direct path formats first
        addCandidate(urls, buildXtreamDirectPathUrl(streamId, ""));        // /user/pass/stream
        addCandidate(urls, buildXtreamDirectPathUrl(streamId, picked));    // /user/pass/stream.m3u8
        // /radio variants
        addCandidate(urls, buildXtreamRadioUrl(streamId, ""));             // /radio/user/pass/stream
        addCandidate(urls, buildXtreamRadioUrl(streamId, picked));         // /radio/user/pass/stream.m3u8
        // Additional extensions for /radio
        String[] radioFallbackExts = new String[]{"m3u8", "aac", "mp3", "ogg"};
        for (String ext : radioFallbackExts) {
            // Skips the extension already added from picked, which is always without a dot, so the
            // comparison matches.
            if (!ext.equalsIgnoreCase(picked)) addCandidate(urls, buildXtreamRadioUrl(streamId, ext));
        }
        // /get.php radio variant
        addCandidate(urls, buildXtreamRadioGetUrl(streamId)); // /get.php?...&type=radio&stream=id
        // Explicit m3u8
        addCandidate(urls, buildXtreamDirectPathUrl(streamId, "m3u8"));
        // AAC/MP3 on classic
        addCandidate(urls, buildXtreamDirectPathUrl(streamId, "aac"));
        addCandidate(urls, buildXtreamDirectPathUrl(streamId, "mp3"));
        // /live variants last
        addCandidate(urls, buildXtreamStreamUrl(streamId, picked));
        if (!"m3u8".equalsIgnoreCase(picked)) addCandidate(urls, buildXtreamStreamUrl(streamId, "m3u8"));
        if (!"aac".equalsIgnoreCase(picked)) addCandidate(urls, buildXtreamStreamUrl(streamId, "aac"));
        if (!"mp3".equalsIgnoreCase(picked)) addCandidate(urls, buildXtreamStreamUrl(streamId, "mp3"));
        if (!"ts".equalsIgnoreCase(picked)) addCandidate(urls, buildXtreamStreamUrl(streamId, "ts"));
        // Without credentials or an id every builder returns empty, and the list comes back empty.
        return new ArrayList<>(urls);
    }

    // Prefer direct_source if given; else avoid probing and build a best-guess URL quickly
    private String chooseBestUrl(String streamId, String directUrl, String containerExt) {
        // A non-empty direct URL is returned as is, without probing.
        if (!TextUtils.isEmpty(directUrl)) {
            Log.d("RADIO_DEBUG", "FAST_PATH using direct URL: " + maskCredentials(directUrl));
            return directUrl;
        }
        // 1) /username/password/stream (no ext)
        String directNoExt = buildXtreamDirectPathUrl(streamId, "");
        if (!TextUtils.isEmpty(directNoExt)) {
            Log.d("RADIO_DEBUG", "FAST_PATH guessed direct path URL (no ext): " + maskCredentials(directNoExt));
            return directNoExt;
        }
        // 1b) /username/password/stream.<pickedExt>
        String directWithExt = buildXtreamDirectPathUrl(streamId, pickRadioExtension(containerExt));
        if (!TextUtils.isEmpty(directWithExt)) {
            Log.d("RADIO_DEBUG", "FAST_PATH guessed direct path URL: " + maskCredentials(directWithExt) + " (ext=" + containerExt + ")");
            return directWithExt;
        }
        // 2) /radio/username/password/stream (no ext)
        String radioNoExt = buildXtreamRadioUrl(streamId, "");
        if (!TextUtils.isEmpty(radioNoExt)) {
            Log.d("RADIO_DEBUG", "FAST_PATH guessed /radio URL (no ext): " + maskCredentials(radioNoExt));
            return radioNoExt;
        }
        // 2b) /radio/username/password/stream.<pickedExt>
        String radioWithExt = buildXtreamRadioUrl(streamId, pickRadioExtension(containerExt));
        if (!TextUtils.isEmpty(radioWithExt)) {
            Log.d("RADIO_DEBUG", "FAST_PATH guessed /radio URL: " + maskCredentials(radioWithExt) + " (ext=" + containerExt + ")");
            return radioWithExt;
        }
        // 3) /get.php?username=..&password=..&type=radio&stream=id
        String getPhp = buildXtreamRadioGetUrl(streamId);
        if (!TextUtils.isEmpty(getPhp)) {
            Log.d("RADIO_DEBUG", "FAST_PATH guessed get.php radio URL: " + maskCredentials(getPhp));
            return getPhp;
        }
        // Probe candidates one by one
        if (!TextUtils.isEmpty(directUrl) && looksPlayable(directUrl)) {
            Log.d("RADIO_DEBUG", "Using direct radio URL after probe: " + maskCredentials(directUrl));
            return directUrl;
        }
        for (String c : buildRadioCandidates(streamId, containerExt)) {
            if (looksPlayable(c)) {
                Log.d("RADIO_DEBUG", "Selected playable radio URL after probe: " + maskCredentials(c));
                return c;
            }
        }
        // Last resort: prefer /radio path without ext
        String finalRadioFallback = buildXtreamRadioUrl(streamId, "");
        if (!TextUtils.isEmpty(finalRadioFallback)) {
            Log.w("RADIO_DEBUG", "Falling back to /radio URL without probe: " + maskCredentials(finalRadioFallback));
            return finalRadioFallback;
        }
        // Then try direct path
        String finalDirectFallback = buildXtreamDirectPathUrl(streamId, "");
        if (!TextUtils.isEmpty(finalDirectFallback)) {
            Log.w("RADIO_DEBUG", "Falling back to direct path URL without probe: " + maskCredentials(finalDirectFallback));
            return finalDirectFallback;
        }
        // Try get.php radio
        String finalGetPhpFallback = buildXtreamRadioGetUrl(streamId);
        if (!TextUtils.isEmpty(finalGetPhpFallback)) {
            Log.w("RADIO_DEBUG", "Falling back to get.php radio URL without probe: " + maskCredentials(finalGetPhpFallback));
            return finalGetPhpFallback;
        }
        // Absolute last resort: classic m3u8
        Log.w("RADIO_DEBUG", "Falling back to guessed /live m3u8 without probe");
        // buildXtreamStreamUrl also returns empty without credentials or an id. That empty result
        // is what both channel mappers skip on.
        return buildXtreamStreamUrl(streamId, "m3u8");
    }

    /**
     * Ignores null and empty values, so builders that fail leave no blank entry in the list.
     */
    private void addCandidate(LinkedHashSet<String> set, String url) {
        if (!TextUtils.isEmpty(url)) set.add(url);
    }

    /**
     * Credentials are encoded and the stream id is inserted as it is. Id 42 gives base +
     * "get.php?username=u&password=p&type=radio&stream=42".
     */
    private String buildXtreamRadioGetUrl(String streamId) {
        // Returns empty rather than null without credentials or an id, which addCandidate filters
        // out.
        if (!hasXtreamCredentials() || TextUtils.isEmpty(streamId)) return "";
        String base = ensureTrailingSlash(xtreamHost);
        return String.format(Locale.US,
                "%sget.php?username=%s&password=%s&type=radio&stream=%s",
                base, Uri.encode(xtreamUsername), Uri.encode(xtreamPassword), streamId);
    }
}
