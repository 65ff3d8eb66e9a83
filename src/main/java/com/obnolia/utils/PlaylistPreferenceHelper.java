/*
 * Turns an API playlist-info response into stored state in the tvix_data preference file, and
 * keeps that state current when the user picks another playlist. persistResponse saves the account
 * flags and builds a JSON snapshot under playlist_data. That snapshot holds the entry list and the
 * active playlist, which is the id saved in SettingsManager if the list still contains it,
 * otherwise the first entry. markActivePlaylist later rewrites the same JSON in place, changing
 * the active flags and the current URL. When a URL is known, both paths store it as
 * last_playlist_url and, if its query has a username and a password, split it into host and
 * credential keys.
 */
package com.obnolia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnolia.services.TvixApiService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Centralizes persistence of playlist metadata returned by the API.
 */
public final class PlaylistPreferenceHelper {

    private static final String TAG = "PlaylistPrefs";
    private static final String PREFS_NAME = "tvix_data";

    /**
     * playlist_data holds the JSON snapshot that persistResponse writes and markActivePlaylist
     * edits; the three xtream keys are written together, only from a URL whose query gives both a
     * username and a password.
     */
    private static final String PREF_PLAYLIST_DATA = "playlist_data";
    private static final String PREF_LAST_PLAYLIST_URL = "last_playlist_url";
    private static final String PREF_XTREAM_HOST = "xtream_host";
    private static final String PREF_XTREAM_USERNAME = "xtream_username";
    private static final String PREF_XTREAM_PASSWORD = "xtream_password";

    /**
     * Static helpers only; never instantiated.
     */
    private PlaylistPreferenceHelper() {
    }

    /**
     * Persists the playlist information and the resolved active playlist.
     * Returns the active playlist, or null when none has a URL.
     */
    @Nullable
    public static TvixApiService.PlaylistUrl persistResponse(@Nullable Context context,
                                                            @Nullable TvixApiService.PlaylistInfoResponse response) {
        // With no context there is no preference store and with no response nothing to save, so
        // the caller gets null, the same result as when no playlist has a URL.
        if (context == null || response == null) {
            return null;
        }

        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            com.obnolia.managers.SettingsManager settingsManager =
                    new com.obnolia.managers.SettingsManager(context);

            // Persist top-level flags for quick lookups elsewhere
            prefs.edit()
                    .putInt("is_trial", response.isTrial)
                    .putBoolean("has_own_playlist", response.hasOwnPlaylist)
                    .putBoolean("is_demo", response.isDemo)
                    .putString("device_key", response.deviceKey)
                    .putString("expire_date", response.expireDate)
                    .apply();

            // The snapshot repeats the flags just stored as separate keys; the active id, URL,
            // name and urls array are added below only when non-empty, so readers must treat them
            // as optional.
            JSONObject root = new JSONObject();
            root.put("expire_date", response.expireDate);
            root.put("is_trial", response.isTrial);
            root.put("has_own_playlist", response.hasOwnPlaylist);
            root.put("is_demo", response.isDemo);
            root.put("device_key", response.deviceKey);

            List<TvixApiService.PlaylistUrl> urls = normalizePlaylistUrls(response);
            // The list is normalized first, so a response with only a primary URL yields one entry
            // with id "primary", which resolveActivePlaylistId may then save as the current id.
            String activeId = resolveActivePlaylistId(settingsManager, urls);
            String activeUrl = findUrlById(urls, activeId);
            String activeName = findNameById(urls, activeId);

            // findUrlById skips entries without a URL, so when the active entry has none, the
            // stored URL and name come from the response's primary fields while active_playlist_id
            // still names the resolved entry.
            if (TextUtils.isEmpty(activeUrl)) {
                activeUrl = response.primaryPlaylistUrl;
            }
            if (TextUtils.isEmpty(activeName)) {
                activeName = response.primaryPlaylistName;
            }
            if (!TextUtils.isEmpty(activeId)) {
                root.put("active_playlist_id", activeId);
            }
            if (!TextUtils.isEmpty(activeUrl)) {
                root.put("playlist_url", activeUrl);
            }
            if (!TextUtils.isEmpty(activeName)) {
                root.put("playlist_name", activeName);
            }

            // buildUrlsArray never returns null here; an array left empty because no entry has a
            // URL is omitted rather than stored as [].
            JSONArray urlArray = buildUrlsArray(urls, activeId);
            if (urlArray != null && urlArray.length() > 0) {
                root.put("urls", urlArray);
            }

            prefs.edit()
                    .putString(PREF_PLAYLIST_DATA, root.toString())
                    .apply();

            // last_playlist_url and the parsed credentials change only when there is an active
            // URL; otherwise their earlier values stay.
            if (!TextUtils.isEmpty(activeUrl)) {
                prefs.edit()
                        .putString(PREF_LAST_PLAYLIST_URL, activeUrl)
                        .apply();
                persistXtreamCredentials(prefs, activeUrl);
            }

            // A returned playlist always has a non-empty URL; its type field is left unset.
            if (TextUtils.isEmpty(activeUrl)) {
                return null;
            }
            TvixApiService.PlaylistUrl active = new TvixApiService.PlaylistUrl();
            active.id = activeId;
            active.name = activeName;
            active.url = activeUrl;
            return active;
        } catch (Exception ex) {
            Log.e(TAG, "persistResponse error", ex);
            return null;
        }
    }

    /**
     * No-op helper; always returns null.
     */
    @Nullable
    public static TvixApiService.PlaylistUrl selectPrimaryPlaylist(
            @Nullable List<TvixApiService.PlaylistUrl> urls) {
        return null;
    }

    private static void persistXtreamCredentials(@NonNull SharedPreferences prefs,
                                                 @NonNull String playlistUrl) {
        try {
            if (TextUtils.isEmpty(playlistUrl)) return;
            int idx = playlistUrl.indexOf('?');
            if (idx <= 0) return;

            String host = playlistUrl.substring(0, idx);
            if (host.contains("/get.php")) {
                host = host.substring(0, host.indexOf("/get.php"));
            }

            String query = playlistUrl.substring(idx + 1);
            String[] params = query.split("&");
            String username = null;
            String password = null;
            for (String param : params) {
                // A pair must split into exactly two parts, so an empty value or a value
                // containing '=' is skipped; values are kept as they appear, not URL-decoded, and
                // a repeated key keeps its last value.
                String[] kv = param.split("=");
                if (kv.length != 2) continue;
                if ("username".equalsIgnoreCase(kv[0])) {
                    username = kv[1];
                } else if ("password".equalsIgnoreCase(kv[0])) {
                    password = kv[1];
                }
            }

            // All three parts must be present or nothing is written, which leaves any previously
            // stored credentials in place.
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                return;
            }

            prefs.edit()
                    .putString(PREF_XTREAM_HOST, host)
                    .putString(PREF_XTREAM_USERNAME, username)
                    .putString(PREF_XTREAM_PASSWORD, password)
                    .apply();
        } catch (Exception ex) {
            Log.e(TAG, "persistXtreamCredentials error", ex);
        }
    }

    @NonNull
    private static List<TvixApiService.PlaylistUrl> normalizePlaylistUrls(
            @NonNull TvixApiService.PlaylistInfoResponse response) {
        // Always a new list: the response entries as given (nulls and URL-less entries included,
        // which later steps skip), or a single entry built from the primary fields, or empty when
        // neither exists.
        List<TvixApiService.PlaylistUrl> result = new ArrayList<>();
        if (response.playlistUrls != null && !response.playlistUrls.isEmpty()) {
            result.addAll(response.playlistUrls);
        } else if (!TextUtils.isEmpty(response.primaryPlaylistUrl)) {
            TvixApiService.PlaylistUrl fallback = new TvixApiService.PlaylistUrl();
            fallback.id = "primary";
            fallback.name = !TextUtils.isEmpty(response.primaryPlaylistName)
                    ? response.primaryPlaylistName
                    : "Playlist";
            fallback.url = response.primaryPlaylistUrl;
            fallback.type = "primary";
            result.add(fallback);
        }
        return result;
    }

    @NonNull
    private static String resolveActivePlaylistId(
            @Nullable com.obnolia.managers.SettingsManager settingsManager,
            @NonNull List<TvixApiService.PlaylistUrl> urls) {
        if (urls == null || urls.isEmpty()) {
            return "";
        }

        // Example: stored "7" with entry ids "a" and "b" gives "a", which is saved so the next
        // call keeps it; entries with no ids give "0". The match ignores case.
        String stored = settingsManager != null
                ? settingsManager.getCurrentPlaylistId()
                : "";
        if (!TextUtils.isEmpty(stored) && containsPlaylistId(urls, stored)) {
            return stored;
        }

        String fallback = safeId(urls.get(0), 0);
        if (settingsManager != null && !TextUtils.isEmpty(fallback)) {
            settingsManager.setCurrentPlaylistId(fallback);
        }
        return fallback;
    }

    /**
     * Entries without a URL are dropped, but ids and default names still come from the original
     * index, so dropping one does not shift the numbering: an unnamed third entry gets id "2" and
     * name "Playlist 3". Every entry whose id equals activeId, ignoring case, is flagged active.
     */
    @Nullable
    private static JSONArray buildUrlsArray(@NonNull List<TvixApiService.PlaylistUrl> urls,
                                            @Nullable String activeId) {
        if (urls == null || urls.isEmpty()) {
            return new JSONArray();
        }
        JSONArray array = new JSONArray();
        for (int i = 0; i < urls.size(); i++) {
            TvixApiService.PlaylistUrl entry = urls.get(i);
            if (entry == null || TextUtils.isEmpty(entry.url)) continue;
            try {
                JSONObject obj = new JSONObject();
                String id = safeId(entry, i);
                obj.put("id", id);
                obj.put("name", safeName(entry, i));
                obj.put("url", entry.url);
                if (!TextUtils.isEmpty(entry.type)) {
                    obj.put("type", entry.type);
                }
                obj.put("active", !TextUtils.isEmpty(activeId)
                        && activeId.equalsIgnoreCase(id));
                array.put(obj);
            } catch (Exception ex) {
                Log.w(TAG, "Failed to build playlist entry JSON", ex);
            }
        }
        return array;
    }

    /**
     * Falls back to the zero-based index as text, so the same entry gets the same id in every
     * lookup that walks the same list.
     */
    @NonNull
    private static String safeId(@Nullable TvixApiService.PlaylistUrl url, int index) {
        if (url != null && !TextUtils.isEmpty(url.id)) {
            return url.id;
        }
        return String.valueOf(index);
    }

    /**
     * Default names count from one: index 0 becomes "Playlist 1".
     */
    @NonNull
    private static String safeName(@Nullable TvixApiService.PlaylistUrl url, int index) {
        if (url != null && !TextUtils.isEmpty(url.name)) {
            return url.name;
        }
        return "Playlist " + (index + 1);
    }

    private static boolean containsPlaylistId(@NonNull List<TvixApiService.PlaylistUrl> urls,
                                              @Nullable String playlistId) {
        if (TextUtils.isEmpty(playlistId) || urls == null) {
            return false;
        }
        for (int i = 0; i < urls.size(); i++) {
            TvixApiService.PlaylistUrl entry = urls.get(i);
            if (entry == null) continue;
            String candidate = safeId(entry, i);
            if (playlistId.equalsIgnoreCase(candidate)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private static String findUrlById(@NonNull List<TvixApiService.PlaylistUrl> urls,
                                      @Nullable String playlistId) {
        if (urls == null || urls.isEmpty()) {
            return "";
        }
        for (int i = 0; i < urls.size(); i++) {
            TvixApiService.PlaylistUrl entry = urls.get(i);
            if (entry == null || TextUtils.isEmpty(entry.url)) continue;
            String candidate = safeId(entry, i);
            if (!TextUtils.isEmpty(playlistId) && playlistId.equalsIgnoreCase(candidate)) {
                return entry.url;
            }
        }
        return "";
    }

    @NonNull
    private static String findNameById(@NonNull List<TvixApiService.PlaylistUrl> urls,
                                       @Nullable String playlistId) {
        if (urls == null || urls.isEmpty()) {
            return "";
        }
        for (int i = 0; i < urls.size(); i++) {
            TvixApiService.PlaylistUrl entry = urls.get(i);
            if (entry == null) continue;
            String candidate = safeId(entry, i);
            if (!TextUtils.isEmpty(playlistId) && playlistId.equalsIgnoreCase(candidate)) {
                return safeName(entry, i);
            }
        }
        return "";
    }

    /**
     * Ensures that the persisted playlist metadata reflects the newly selected
     * playlist. This does not hit the API; it simply rewrites the locally
     * cached JSON and SharedPreferences keys.
     */
    public static void markActivePlaylist(@Nullable Context context,
                                          @Nullable String playlistId,
                                          @Nullable String playlistName,
                                          @Nullable String playlistUrl) {
        // An empty id makes this a no-op; the name and URL are optional and are applied only when
        // given.
        if (context == null || TextUtils.isEmpty(playlistId)) {
            return;
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // With no snapshot yet, work starts from an empty object; stored JSON that fails to
            // parse throws here and is logged with nothing changed.
            String raw = prefs.getString(PREF_PLAYLIST_DATA, "{}");
            JSONObject root = new JSONObject(raw);

            // The settings id is set once the stored data is read and before it is written back:
            // a changed id clears playlist_data and last_playlist_url, which are rebuilt below.
            com.obnolia.managers.SettingsManager settingsManager =
                    new com.obnolia.managers.SettingsManager(context);
            settingsManager.setCurrentPlaylistId(playlistId);

            root.put("active_playlist_id", playlistId);
            if (!TextUtils.isEmpty(playlistName)) {
                root.put("playlist_name", playlistName);
            }

            // With no URL passed, the URL comes from the first entry whose stored id matches; the
            // loop still runs to the end so that every entry's active flag is rewritten.
            String resolvedUrl = playlistUrl;
            if (TextUtils.isEmpty(resolvedUrl)) {
                JSONArray urlsArray = root.optJSONArray("urls");
                if (urlsArray != null) {
                    for (int i = 0; i < urlsArray.length(); i++) {
                        JSONObject entry = urlsArray.optJSONObject(i);
                        if (entry == null) continue;
                        boolean isActive = playlistId.equalsIgnoreCase(entry.optString("id", ""));
                        entry.put("active", isActive);
                        if (isActive && TextUtils.isEmpty(resolvedUrl)) {
                            resolvedUrl = entry.optString("url", "");
                        }
                    }
                }
            } else {
                // With a URL given, only the active flags are updated; the entries' stored urls
                // are not consulted.
                JSONArray urlsArray = root.optJSONArray("urls");
                if (urlsArray != null) {
                    for (int i = 0; i < urlsArray.length(); i++) {
                        JSONObject entry = urlsArray.optJSONObject(i);
                        if (entry == null) continue;
                        entry.put("active", playlistId.equalsIgnoreCase(entry.optString("id", "")));
                    }
                }
            }

            // When no URL is found, playlist_url keeps its old value in the snapshot, and
            // last_playlist_url and the credentials are left untouched.
            if (!TextUtils.isEmpty(resolvedUrl)) {
                root.put("playlist_url", resolvedUrl);
                prefs.edit().putString(PREF_LAST_PLAYLIST_URL, resolvedUrl).apply();
                persistXtreamCredentials(prefs, resolvedUrl);
            }

            // The snapshot is written even without a URL, so active_playlist_id and the flags
            // change regardless.
            prefs.edit().putString(PREF_PLAYLIST_DATA, root.toString()).apply();
        } catch (Exception ex) {
            Log.e(TAG, "markActivePlaylist error", ex);
        }
    }
}
