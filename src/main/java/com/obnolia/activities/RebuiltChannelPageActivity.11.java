package com.obnolia.activities;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.obnolia.R;
import com.obnolia.adapters.CategoryAdapter;
import com.obnolia.adapters.ChannelAdapter;
import com.obnolia.managers.ChannelManager;
import com.obnolia.managers.SettingsManager;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;

public class RebuiltChannelPageActivity extends AppCompatActivity implements 
        CategoryAdapter.OnCategorySelectedListener, ChannelAdapter.OnChannelSelectedListener {

    private ChannelManager channelManager;
    // EPG and overlay views
    private TextView epgDescription;
    private TextView epgNext2Time;
    private TextView epgNext2Title;
    private TextView epgNext3Time;
    private TextView epgNext3Title;
    private TextView epgNextTime;
    private TextView epgNextTitle;
    private TextView epgNowTime;
    private TextView epgNowTitle;
    private TextView overlayEpg;
    private ImageView overlayLogo;
    private TextView overlayResolution;
    private TextView overlayTitle;
    private View playerInfoOverlay;
    // Data
    private final List<ChannelManager.Channel> currentChannels = new ArrayList<>();
    private final List<ChannelManager.Channel> allChannelsMaster = new ArrayList<>();
    private final LinkedHashSet<String> favoriteKeys = new LinkedHashSet<>();
    // State
    private boolean quickResumeStarted = false;
    private boolean suppressNextPlayerErrorToast = false;
    private final LinkedHashSet<String> recentKeys = new LinkedHashSet<>();
    /**
     * -1 means no selection. The EPG callback treats any out-of-range index the same way.
     */
    private int currentSelectedIndex = -1;
    private String lastEpgNowText = "";
    // Hides the player info overlay
    private final Runnable hideOverlayRunnable = () -> {
        try {
            if (playerInfoOverlay != null) {
                playerInfoOverlay.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {}
    };

    private void loadFavoritesFromPrefs() {
        favoriteKeys.clear();
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
            String raw = prefs.getString(resolveFavoritesPrefKey(), null);
            if (!android.text.TextUtils.isEmpty(raw)) {
                org.json.JSONArray arr = new org.json.JSONArray(raw);
                for (int i = 0; i < arr.length(); i++) {
                    String favKey = arr.optString(i);
                    // Filter adult channels from favorites
                    ChannelManager.Channel favCh = findChannelByKey(favKey);
                    // Adult filtering needs allChannelsMaster filled first. Keys that match no
                    // loaded channel are kept unfiltered.
                    if (favCh != null && (favCh.isAdult || isAdultCategoryName(favCh.categoryId))) {
                        android.util.Log.d("RebuiltChannelPage", "[SECURITY] Filtered FOR ADULTS channel from favorites: " + favCh.name);
                        continue; // Skip adding to favorites
                    }
                    favoriteKeys.add(favKey);
                }
                android.util.Log.d("RebuiltChannelPage", "Loaded favorite channels (excluding FOR ADULTS): " + favoriteKeys.size());
            }
        } catch (Exception e) {
            android.util.Log.e("RebuiltChannelPage", "loadFavoritesFromPrefs error", e);
        }
    }

    private void persistFavorites() {
        try {
            getSharedPreferences("tvix_data", MODE_PRIVATE)
                .edit()
                .putString(resolveFavoritesPrefKey(), new org.json.JSONArray(favoriteKeys).toString())
                .apply();
        } catch (Exception ignored) {}
    }

    private void updateFavoriteInPrefs(ChannelManager.Channel ch, boolean isFav) {
        String key = buildChannelKey(ch);
        // A channel with no id, URL or name has no key and is never stored.
        if (android.text.TextUtils.isEmpty(key)) return;
        // Adding an existing key changes neither the set nor its order.
        if (isFav) favoriteKeys.add(key); else favoriteKeys.remove(key);
        persistFavorites();
    }

    // Build stable key: prefer streamId, else stream URL (numeric id or normalized URL), else name (lowercased)
    private String buildChannelKey(ChannelManager.Channel c) {
        if (c == null) return null;
        // The order is streamId, then the URL, then the name. The prefixes "id:", "url:" and
        // "name:" tell matchesKey which field to compare.
        if (!android.text.TextUtils.isEmpty(c.streamId)) return "id:" + c.streamId.trim();
        if (!android.text.TextUtils.isEmpty(c.streamUrl)) {
            try {
                android.net.Uri u = android.net.Uri.parse(c.streamUrl);
                // XC pattern: .../live/<user>/<pass>/<id>.ts or m3u8; id part before extension
                String last = u.getLastPathSegment();
                if (last != null) {
                    int dot = last.indexOf('.');
                    String base = dot > 0 ? last.substring(0, dot) : last;
                    if (base.matches("\\d+")) return "id:" + base;
                }
                return "url:" + u.getScheme()+"://"+u.getHost()+(u.getPort()>0?":"+u.getPort():"")+u.getPath();
            } catch (Exception e) { return "url:" + c.streamUrl; }
        }
        // Lowercasing uses the default locale, so matchesKey must lowercase the same way.
        if (!android.text.TextUtils.isEmpty(c.name)) return "name:" + c.name.trim().toLowerCase(java.util.Locale.getDefault());
        return null;
    }

    // Build favorites prefs key from credentials or signature so keys are per-user/per-playlist
    private String resolveFavoritesPrefKey() {
        try {
            android.content.SharedPreferences sp = getSharedPreferences("tvix_data", MODE_PRIVATE);
            String host = sp.getString("xtream_host", null);
            String xu = sp.getString("xtream_username", null);
            if (!android.text.TextUtils.isEmpty(host) && !android.text.TextUtils.isEmpty(xu)) {
                // Favorites are stored per Xtream host and user, else per playlist signature, else
                // under one shared key. Changing this format orphans saved favorites.
                return "favorite_channels:xtream:" + host + ":" + xu;
            }
            String sig = sp.getString("playlist_signature", null);
            if (!android.text.TextUtils.isEmpty(sig)) return "favorite_channels:pl:" + sig;
        } catch (Exception ignored) {}
        return "favorite_channels"; // fallback
    }

    /**
     * Null-safe and case-insensitive. A null s always gives false.
     */
    private boolean equalsAny(String s, String a, String b) { return s != null && (s.equalsIgnoreCase(a) || s.equalsIgnoreCase(b)); }

    // EPG
    private void fetchEpgForChannel(ChannelManager.Channel channel) {
        if (channelManager == null || channel == null) { clearEpgViews(); return; }
        String sid = extractXtreamStreamId(channel.streamUrl);
        if (android.text.TextUtils.isEmpty(sid)) {
            // Fall back to the channel's streamId
            sid = channel.streamId;
        }
        // Skip EPG when id missing
        if (android.text.TextUtils.isEmpty(sid)) { clearEpgViews(); return; }
        // Clear stale EPG immediately to avoid showing old program info
        clearEpgViews();
        // Track the currently requested channel id to avoid stale updates
        final String expectedKey = sid + "@" + (channel.name != null ? channel.name : "");
        channelManager.fetchShortEpg(sid, new ChannelManager.EpgCallback() {
            @Override public void onEpgLoaded(java.util.List<ChannelManager.EpgEntry> epgList) {
                try {
                    // Check that selection hasn't changed
                    ChannelManager.Channel cur = (currentSelectedIndex >= 0 && currentSelectedIndex < currentChannels.size()) ? currentChannels.get(currentSelectedIndex) : null;
                    String curSid = cur != null ? extractXtreamStreamId(cur.streamUrl) : null;
                    if (android.text.TextUtils.isEmpty(curSid) && cur != null) curSid = cur.streamId;
                    String curKey = (curSid != null ? curSid : "") + "@" + (cur != null && cur.name != null ? cur.name : "");
                    // Drop the result if the selection moved while the request was in flight. The
                    // current channel's key is rebuilt the same way as expectedKey, so both sides
                    // must stay in step. An exception here falls through and still updates the
                    // views.
                    if (!expectedKey.equals(curKey)) return; // stale result from previous channel
                } catch (Exception ignored) {}
                updateEpgViews(epgList);
            }
            @Override public void onError(String error) { clearEpgViews(); }
        });
    }

    private void updateEpgViews(java.util.List<ChannelManager.EpgEntry> epgList) {
        runOnUiThread(() -> {
            // Entry 0 is the current programme and 1 to 3 are the following ones. Missing entries
            // show "--:--" and an empty title.
            ChannelManager.EpgEntry now = epgList != null && !epgList.isEmpty() ? epgList.get(0) : null;
            ChannelManager.EpgEntry next = epgList != null && epgList.size() > 1 ? epgList.get(1) : null;
            ChannelManager.EpgEntry next2 = epgList != null && epgList.size() > 2 ? epgList.get(2) : null;
            ChannelManager.EpgEntry next3 = epgList != null && epgList.size() > 3 ? epgList.get(3) : null;

            epgNowTitle.setText(now != null ? decodeEpgText(now.title) : "");
            epgNowTime.setText(now != null ? formatTime(now.startTimestamp, now.endTimestamp) : "--:--");
            // Cached so the overlay can show the current title when it opens later. The overlay is
            // only updated here while it is visible.
            lastEpgNowText = now != null ? decodeEpgText(now.title) : "";
            if (playerInfoOverlay != null && playerInfoOverlay.getVisibility() == View.VISIBLE && overlayEpg != null) {
                overlayEpg.setText(lastEpgNowText);
            }

            epgNextTitle.setText(next != null ? decodeEpgText(next.title) : "");
            epgNextTime.setText(next != null ? formatTime(next.startTimestamp, next.endTimestamp) : "--:--");

            epgNext2Title.setText(next2 != null ? decodeEpgText(next2.title) : "");
            epgNext2Time.setText(next2 != null ? formatTime(next2.startTimestamp, next2.endTimestamp) : "--:--");

            epgNext3Title.setText(next3 != null ? decodeEpgText(next3.title) : "");
            epgNext3Time.setText(next3 != null ? formatTime(next3.startTimestamp, next3.endTimestamp) : "--:--");

            if (epgDescription != null) {
                epgDescription.setText(now != null ? decodeEpgText(now.description) : "");
            }
        });
    }

    private void showPlayerOverlay(ChannelManager.Channel ch, String epgNow) {
        try {
            if (playerInfoOverlay == null || ch == null) return;
            if (overlayTitle != null) overlayTitle.setText(ch.name);
            if (overlayEpg != null) overlayEpg.setText(epgNow);
            String resText = detectChannelResolution(ch);
            if (overlayResolution != null) {
                if (!android.text.TextUtils.isEmpty(resText)) {
                    overlayResolution.setText(resText);
                    overlayResolution.setVisibility(View.VISIBLE);
                } else {
                    overlayResolution.setText("");
                    overlayResolution.setVisibility(View.GONE);
                }
            }
            String logo = !android.text.TextUtils.isEmpty(ch.streamIcon) ? ch.streamIcon : ch.tvgLogo;
            if (overlayLogo != null) {
                if (!android.text.TextUtils.isEmpty(logo)) {
                    Glide.with(this).load(logo).placeholder(R.drawable.ic_channel_default).error(R.drawable.ic_channel_default).into(overlayLogo);
                } else {
                    overlayLogo.setImageResource(R.drawable.ic_channel_default);
                }
            }
            playerInfoOverlay.setVisibility(View.VISIBLE);
            // Removing the pending hide first restarts the 5 s timer on each show instead of
            // letting an earlier post hide the overlay early.
            playerInfoOverlay.removeCallbacks(hideOverlayRunnable);
            playerInfoOverlay.postDelayed(hideOverlayRunnable, 5000);
        } catch (Exception ignored) {}
    }

    /**
     * Tiers are checked from highest down because lower tokens are substrings of higher ones. "uhd
     * " and "fhd " both contain "hd ", so moving the 720p check up would misreport 4K and 1080p
     * names. A resolution reported by the player always wins.
     */
    private String detectChannelResolution(ChannelManager.Channel c) {
        // Prefer actual player resolution if available. If not, infer from name/url tokens
        String vlcRes = formatVideoResolution();
        if (!android.text.TextUtils.isEmpty(vlcRes)) return vlcRes;
        if (c == null) return "";
        String name = c.name != null ? c.name.toLowerCase(java.util.Locale.getDefault()) : "";
        String url = c.streamUrl != null ? c.streamUrl.toLowerCase(java.util.Locale.getDefault()) : "";
        if (containsAny(name, url, new String[]{"4k","uhd","2160"})) return "4K";
        if (containsAny(name, url, new String[]{"1080p","1080","fhd","fullhd","full hd"})) return "1080p";
        if (containsAny(name, url, new String[]{"720p","720","hd "})) return "720p";
        if (containsAny(name, url, new String[]{"480p","480","sd"})) return "SD";
        return ""; // Unknown
    }

    /**
     * name and url must be non-null. Callers pass "" in place of null.
     */
    private boolean containsAny(String name, String url, String... tokens) {
        for (String t : tokens) {
            if (t == null) continue; String tt = t.toLowerCase(java.util.Locale.getDefault());
            if (name.contains(tt) || url.contains(tt)) return true;
        }
        return false;
    }

    private void clearEpgViews() {
        runOnUiThread(() -> {
            epgNowTitle.setText(""); epgNowTime.setText(R.string.epg_time_default);
            epgNextTitle.setText(""); epgNextTime.setText(R.string.epg_time_default);
            epgNext2Title.setText(""); epgNext2Time.setText(R.string.epg_time_default);
            epgNext3Title.setText(""); epgNext3Time.setText(R.string.epg_time_default);
            if (epgDescription != null) epgDescription.setText("");
        });
    }

    private String formatTime(long startTimestamp, long endTimestamp) {
        // SimpleDateFormat is not thread-safe, so one is built per call.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
        // Timestamps are in seconds and are multiplied by 1000 for Date. Zero or negative shows
        // "--:--".
        String s = startTimestamp > 0 ? sdf.format(new java.util.Date(startTimestamp * 1000L)) : "--:--";
        String e = endTimestamp > 0 ? sdf.format(new java.util.Date(endTimestamp * 1000L)) : "--:--";
        return s + " - " + e;
    }

    /**
     * Takes the last path segment and cuts it at the first dot, so "/live/u/p/1234.m3u8" gives
     * "1234". Only letters, digits, '_' and '-' pass; a segment with a leading dot keeps it and
     * fails the check, giving null.
     */
    private String extractXtreamStreamId(String streamUrl) {
        if (android.text.TextUtils.isEmpty(streamUrl)) return null;
        try {
            android.net.Uri u = android.net.Uri.parse(streamUrl);
            String path = u.getPath();
            if (path == null) return null;
            String[] parts = path.split("/");
            if (parts.length == 0) return null;
            String last = parts[parts.length - 1];
            // Remove query/extension
            int q = last.indexOf('?');
            if (q >= 0) last = last.substring(0, q);
            int dot = last.indexOf('.');
            if (dot > 0) last = last.substring(0, dot);
            // streamId typically digits
            if (last.matches("[0-9A-Za-z_-]+")) return last;
            return null;
        } catch (Exception e) { return null; }
    }

    // Decode possibly encoded EPG titles/descriptions (e.g., base64, HTML entities, URL-encoding)
    private String decodeEpgText(String raw) {
        // Decoding runs in order: URL-decode, then Base64, then HTML entities. A Base64 result is
        // returned as is, without entity replacement.
        if (android.text.TextUtils.isEmpty(raw)) return "";
        String txt = raw.trim();
        try {
            if (txt.contains("%")) {
                // URLDecoder also turns '+' into a space, so it only runs when a '%' is present.
                txt = java.net.URLDecoder.decode(txt, "UTF-8");
            }
        } catch (Exception ignored) {}

        try {
            if (looksLikeBase64(txt)) {
                byte[] bytes = android.util.Base64.decode(txt, android.util.Base64.DEFAULT);
                return new String(bytes, java.nio.charset.StandardCharsets.UTF_8).trim();
            }
        } catch (Exception ignored) {}

        return txt
                .replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'");
    }

    private boolean looksLikeBase64(String s) {
        if (s == null) return false;
        // Treated as Base64 only if the length is at least 8 and a multiple of 4, and the text
        // uses only the Base64 alphabet with at most two '=' at the end.
        if (s.length() % 4 != 0 || s.length() < 8) return false;
        return s.matches("^[A-Za-z0-9+/]+={0,2}$");
    }

    // Apply the default theme right away, then switch to the saved theme if it differs
    private void applyThemeFromSettings() {
        // Default to RED if anything fails
    int defaultTheme = R.style.AppTheme_Red;
        // Set immediately without waiting for the settings read
        setTheme(defaultTheme);
        // The settings read runs off the UI thread. Any failure leaves the default theme.
        new Thread(() -> {
            try {
                SettingsManager sm = new SettingsManager(this);
                String key = sm.getCurrentThemeKey();
                if (key == null) key = "red";
                int desired;
                if ("ocean".equalsIgnoreCase(key)) desired = R.style.AppTheme_Ocean;
                else if ("blue".equalsIgnoreCase(key)) desired = R.style.AppTheme_Blue;
                else if ("green".equalsIgnoreCase(key)) desired = R.style.AppTheme_Green;
                else if ("purple".equalsIgnoreCase(key)) desired = R.style.AppTheme_Purple;
                else desired = R.style.AppTheme_Red;
                // recreate() runs only when the saved theme differs from the default one set
                // above.
                if (desired != defaultTheme) {
                    runOnUiThread(() -> {
                        try {
                            setTheme(desired);
                            recreate();
                        } catch (Exception ignored) {}
                    });
                }
            } catch (Exception ignored) {}
        }, "ThemeResolveThread").start();
    }

    // Load recents, skipping adult channels
    private void loadRecentFromPrefs() {
        recentKeys.clear();
        try {
            // Unlike favorites, recents use one key for all users and playlists.
            String raw = getSharedPreferences("tvix_data", MODE_PRIVATE).getString("recent_channels", null);
            if (!TextUtils.isEmpty(raw)) {
                JSONArray arr = new JSONArray(raw);
                for (int i = 0; i < arr.length(); i++) {
                    String recentKey = arr.optString(i);
                    ChannelManager.Channel recentCh = findChannelByKey(recentKey);
                    if (recentCh != null && (recentCh.isAdult || isAdultCategoryName(recentCh.categoryId))) {
                        Log.d("RebuiltChannelPage", "[SECURITY] Filtered FOR ADULTS channel from recent list: " + recentCh.name);
                        continue;
                    }
                    recentKeys.add(recentKey);
                }
                Log.d("RebuiltChannelPage", "Loaded recent channels (excluding FOR ADULTS): " + recentKeys.size());
            }
        } catch (Exception ignored) {}
    }

    private void persistRecent() {
        try {
            getSharedPreferences("tvix_data", MODE_PRIVATE)
                    .edit()
                    .putString("recent_channels", new JSONArray(recentKeys).toString())
                    .apply();
        } catch (Exception ignored) {}
    }

    // Persist last opened category
    private void persistLastCategory(String categoryId) {
        try {
            getSharedPreferences("tvix_data", MODE_PRIVATE)
                    .edit()
                    .putString("live_last_category", categoryId)
                    .apply();
        } catch (Exception ignored) {}
    }

    // Persist last played channel context and index
    private void persistLastPlaybackState(String channelKey, int index, String currentCategory) {
        try {
            getSharedPreferences("tvix_data", MODE_PRIVATE)
                    .edit()
                    .putString("live_last_channel_key", channelKey)
                    .putInt("live_last_channel_index", index)
                    .putString("live_last_category", currentCategory)
                    .apply();
        } catch (Exception ignored) {}
    }

    // Resume the last played stream if it is reachable
    private void quickResumeFromLastStream() {
        try {
            android.content.SharedPreferences sp = getSharedPreferences("tvix_data", MODE_PRIVATE);
            String url = sp.getString("live_last_stream_url", null);
            if (android.text.TextUtils.isEmpty(url)) return;
            String name = sp.getString("live_last_stream_name", getString(R.string.app_name));
            String logo = sp.getString("live_last_stream_logo", null);
            // The reachability probe does network I/O, which Android forbids on the main thread.
            new Thread(() -> {
                // 2000 ms applies to connect and to read separately, so a probe can take up to
                // about 4 s.
                boolean ok = isUrlQuickReachable(url, 2000);
                if (!ok) {
                    android.util.Log.w("RebuiltChannelPage", "Quick resume skipped: last stream not reachable");
                    return;
                }
                ChannelManager.Channel ch = new ChannelManager.Channel("resume_last", name, url);
                ch.tvgLogo = logo;
                runOnUiThread(() -> {
                    try { 
                        // Both flags are set before playChannel so any error it raises sees them.
                        quickResumeStarted = true; // Mark that quick resume has started
                        suppressNextPlayerErrorToast = true; // Suppress error toast once
                        playChannel(ch); 
                    } catch (Exception ignored) {}
                });
            }).start();
        } catch (Exception ignored) {}
    }

    private boolean isUrlQuickReachable(String urlStr, int timeoutMs) {
        try {
            java.net.URL u = new java.net.URL(urlStr);
            java.net.URLConnection c = u.openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            if (c instanceof java.net.HttpURLConnection) {
                java.net.HttpURLConnection http = (java.net.HttpURLConnection) c;
                http.setRequestMethod("HEAD");
                http.setInstanceFollowRedirects(true);
                http.addRequestProperty("User-Agent", "ObnoLia/Android");
                int code = http.getResponseCode();
                // Any 2xx to 4xx counts as reachable. 5xx and exceptions do not. Redirects are
                // followed.
                return code >= 200 && code < 500; // accept 2xx/3xx; 4xx treat as reachable but errored
            } else {
                // For non-HTTP schemes, a successful connect is enough.
                c.connect();
                return true;
            }
        } catch (Exception e) {
            android.util.Log.w("RebuiltChannelPage", "Preflight failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Linear scan of allChannelsMaster; the first match wins. Returns null for an empty key or no
     * match.
     */
    private ChannelManager.Channel findChannelByKey(String key) {
        if (android.text.TextUtils.isEmpty(key)) return null;
        for (ChannelManager.Channel c : allChannelsMaster) {
            if (matchesKey(c, key)) return c;
        }
        return null;
    }

    private boolean matchesKey(ChannelManager.Channel c, String key) {
        if (c == null || android.text.TextUtils.isEmpty(key)) return false;
        if (key.startsWith("id:") && key.substring(3).equals(c.streamId)) return true;
        if (key.startsWith("url:") && key.substring(4).equals(c.streamUrl)) return true;
        if (key.startsWith("name:") && c.name != null && key.substring(5).equals(c.name.trim().toLowerCase(java.util.Locale.getDefault()))) return true;
        return false;
    }
}
