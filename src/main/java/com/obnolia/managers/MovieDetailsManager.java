/*
 * Fetches details for one Xtream VOD item. The host, username and password come from the
 * 'tvix_data' preferences, and fetchVodInfo builds a get_vod_info request from them. The request
 * runs on a new thread with 20-second connect and read timeouts, and the JSON reply is parsed into
 * a MovieDetails. Missing settings or an empty id fail on the caller's thread before any request.
 * Every other callback runs on the background thread, so UI code must switch threads itself.
 */
package com.obnolia.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obnolia.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieDetailsManager {

    private static final String TAG = "MovieDetailsManager";
    private static final String PREF_NAME = "tvix_data";
    private static final String PREF_XTREAM_HOST = "xtream_host";
    private static final String PREF_XTREAM_USERNAME = "xtream_username";
    private static final String PREF_XTREAM_PASSWORD = "xtream_password";

    public interface DetailsCallback {
        void onSuccess(MovieDetails details);
        void onError(String message);
    }

    /**
     * Filled by parseDetails; a field absent from the response stays null or becomes an empty
     * string, depending on the lookup used for it.
     */
    public static class MovieDetails {
        public String title;
        public String poster;
        public String backdrop;
        public String description;
        public String director;
        public String cast;
        public String genre;
        public String rating;
        public String year;
        public String duration;
        public String containerExtension;
        public String streamId;
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final OkHttpClient http;

    public MovieDetailsManager(Context ctx) {
        this.context = ctx.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.http = new OkHttpClient.Builder()
                .connectTimeout(20000, TimeUnit.MILLISECONDS)
                .readTimeout(20000, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * All three settings must be non-empty; the getters return an empty string when a key is
     * missing.
     */
    public boolean isXtreamConfigured() {
        String host = getHost();
        String user = getUser();
        String pass = getPass();
        return !TextUtils.isEmpty(host) && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass);
    }

    public void fetchVodInfo(String vodId, DetailsCallback cb) {
        if (!isXtreamConfigured() || TextUtils.isEmpty(vodId)) {
            if (cb != null) cb.onError(context.getString(R.string.error_xtream_not_configured));
            return;
        }
        String url = buildUrl(vodId);
        Request req = new Request.Builder().url(url).get().build();
        new Thread(() -> {
            try (Response resp = http.newCall(req).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) {
                    // A successful status with no body is also reported as an error carrying its
                    // status code.
                    if (cb != null) cb.onError(context.getString(R.string.error_http_code, resp != null ? resp.code() : -1));
                    return;
                }
                String body = resp.body().string();
                // parseDetails swallows JSON errors, so a malformed body still reaches onSuccess
                // with mostly empty fields.
                MovieDetails d = parseDetails(body);
                if (cb != null) cb.onSuccess(d);
            } catch (IOException e) {
                Log.e(TAG, "fetchVodInfo error", e);
                if (cb != null) cb.onError(context.getString(R.string.error_generic_with_reason, e.getMessage()));
            }
        }).start();
    }

    private String buildUrl(String vodId) {
        String base = getHost();
        if (!base.startsWith("http://") && !base.startsWith("https://")) base = "https://" + base;
        if (!base.endsWith("/")) base += "/";
        return base + "player_api.php?username=" + encode(getUser()) +
                "&password=" + encode(getPass()) + "&action=get_vod_info&vod_id=" + encode(vodId);
    }

    private String encode(String v) { return Uri.encode(v == null ? "" : v); }
    private String getHost() { return prefs.getString(PREF_XTREAM_HOST, ""); }
    private String getUser() { return prefs.getString(PREF_XTREAM_USERNAME, ""); }
    private String getPass() { return prefs.getString(PREF_XTREAM_PASSWORD, ""); }

    private MovieDetails parseDetails(String body) {
        MovieDetails d = new MovieDetails();
        try {
            JSONObject root = new JSONObject(body);
            JSONObject info = root.optJSONObject("info");
            if (info != null) {
                // optString without a fallback returns an empty string for a missing key, so pick
                // falls back to o_name whenever name is missing or empty.
                d.title = pick(info.optString("name"), info.optString("o_name"));
                d.poster = pick(info.optString("movie_image"), info.optString("cover"));
                d.description = info.optString("plot", "");
                d.director = info.optString("director", "");
                d.cast = info.optString("cast", "");
                d.genre = info.optString("genre", "");
                d.rating = info.optString("rating", "");
                d.duration = info.optString("duration", "");
                d.year = sanitizeYear(info.optString("releaseDate", ""));
                // container_extension from info wins; the movie_data entry supplies it only when
                // info lacks it.
                d.containerExtension = info.optString("container_extension", null);
                JSONArray bgs = info.optJSONArray("backdrop_path");
                // Only the first backdrop path is kept.
                if (bgs != null && bgs.length() > 0) d.backdrop = bgs.optString(0, null);
            }
            JSONArray movieData = root.optJSONArray("movie_data");
            if (movieData != null && movieData.length() > 0) {
                JSONObject md = movieData.optJSONObject(0);
                if (md != null) {
                    if (d.containerExtension == null) d.containerExtension = md.optString("container_extension", null);
                    d.streamId = md.optString("stream_id", null);
                }
            }
        } catch (Exception ignored) {}
        return d;
    }

    private String sanitizeYear(String releaseDate) {
        if (TextUtils.isEmpty(releaseDate)) return "";
        // Takes the first run of four digits anywhere in the string, so '1234abc' gives '1234'; a
        // string with no such run gives an empty string.
        Matcher m = Pattern.compile("(\\d{4})").matcher(releaseDate);
        return m.find() ? m.group(1) : "";
    }

    private String pick(String a, String b) { return !TextUtils.isEmpty(a) ? a : b; }
}
