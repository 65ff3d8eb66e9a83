/*
 * Stores the app's preferences in one private SharedPreferences file and exposes typed getters and
 * setters with defaults, clamping and legacy-value mapping. The constructor seeds missing defaults
 * and moves a legacy parent key before any getter runs. Language selection runs a chain of
 * sources: the saved value, an IP geolocation lookup, the network country, the locale lists, and
 * then English. The result is saved and applied through AppCompatDelegate on the main thread.
 * Switching to a different non-empty playlist id clears a second preferences file, the file
 * caches, the ChannelManager state and, on a shared background thread, the database. Settings can
 * be exported to JSON and imported back with their value types kept.
 */
package com.obnolia.managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.obnolia.R;
import com.obnolia.database.TvixDatabase;
import com.obnolia.network.M3uRequestThrottler;
import com.obnolia.storage.LocalCacheHelper;
import com.obnolia.storage.PlaylistCacheStorage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every instance opens the same preferences file, so separate instances see each other's writes;
 * only cachedLanguages and the cleaner executor are shared statically.
 */
public class SettingsManager {
    private static final String TAG = "SettingsManager";
    private static final String PREF_NAME = "tvix_settings";
    /**
     * One worker thread serves all instances, so database clears from successive playlist changes
     * run one after another in submission order; nothing in this class shuts it down.
     */
    private static final ExecutorService cacheCleanerExecutor = Executors.newSingleThreadExecutor();
    
    // Settings keys
    private static final String KEY_UI_THEME = "ui_theme";
    /**
     * Holds raw wallpaper names, including older descriptive ones; normalizeWallpaperKey maps them
     * only when they are read.
     */
    private static final String KEY_WALLPAPER = "app_wallpaper";
    private static final String KEY_LANGUAGE = "language";
    /**
     * The three last-category keys and the three order keys below each hold a JSON array string of
     * names, and resetPlaylistScopedUiState removes all six.
     */
    private static final String KEY_LAST_LIVE_CATEGORIES = "last_live_categories";
    private static final String KEY_LAST_VOD_CATEGORIES = "last_vod_categories";
    private static final String KEY_LAST_SERIES_CATEGORIES = "last_series_categories";
    private static final String KEY_LIVE_CATEGORY_ORDER = "live_category_order";
    private static final String KEY_VOD_CATEGORY_ORDER = "vod_category_order";
    private static final String KEY_SERIES_CATEGORY_ORDER = "series_category_order";
    /**
     * Writing a different non-empty id here through setCurrentPlaylistId triggers the full cache
     * clear.
     */
    private static final String KEY_PLAYLIST_ID = "playlist_id";
    private static final String KEY_PLAYER_RESIZE_MODE = "player_resize_mode";
    private static final String KEY_VOD_PLAYER = "vod_player";

    private static final String KEY_LOG_LEVEL = "log_level";
    private static final String KEY_LIVE_PLAYER = "live_player"; // user preference for Live TV playback
    
    // Sort preferences keys
    private static final String KEY_LIVE_SORT = "live_sort";
    private static final String KEY_VOD_SORT = "vod_sort";
    private static final String KEY_SERIES_SORT = "series_sort";
    
    /**
     * Opened once in the constructor in private mode; every read and write in this class except
     * the tvix_data ones goes through it.
     */
    private SharedPreferences prefs;
    /**
     * Kept for resource lookups, the tvix_data file, cache helpers and broadcasts, so the manager
     * holds this context for as long as it lives.
     */
    private Context context;

    private static final String KEY_PARENT_CONTROL_ENABLED = "parent_control_enabled";
    private static final String KEY_PARENT_CONTROL_PIN = "parent_control_pin";
    /**
     * Hidden-category keys store string sets, not JSON, and are chosen by type through
     * getHiddenCategoriesKey.
     */
    private static final String KEY_HIDDEN_LIVE_CATEGORIES = "hidden_live_categories";
    private static final String KEY_HIDDEN_VOD_CATEGORIES = "hidden_vod_categories";
    private static final String KEY_HIDDEN_SERIES_CATEGORIES = "hidden_series_categories";
    /**
     * Absent or empty means the five built-in hints; a stored empty array means no hints.
     */
    private static final String KEY_PROVIDER_HINTS = "provider_hints"; // JSON array of provider path hints
    private static final String KEY_FAST_SEEK_STEP_SECONDS = "fast_seek_step_seconds";
    private static final String KEY_AUTO_HTTPS_UPGRADE = "auto_https_upgrade"; // Auto HTTPS upgrade setting

    /**
     * Seeding happens before the migration step, and each write is applied on its own, so later
     * checks in this constructor already see earlier values through the in-memory preferences.
     */
    public SettingsManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Ensure default parent control is ON on first run and for existing installs where flag not set
        if (!prefs.contains(KEY_PARENT_CONTROL_ENABLED)) {
            prefs.edit().putBoolean(KEY_PARENT_CONTROL_ENABLED, true).apply();
            Log.d(TAG, "Parent control defaulted to enabled");
        }
        // Ensure parent control PIN is initialized to default 0000 if not set
        if (!prefs.contains(KEY_PARENT_CONTROL_PIN) && !prefs.contains("parent_password")) {
            prefs.edit().putString(KEY_PARENT_CONTROL_PIN, "0000").apply();
            Log.d(TAG, "Parent control PIN initialized to default: 0000");
        }
        // Ensure default fast-seek step is 10 seconds
        if (!prefs.contains(KEY_FAST_SEEK_STEP_SECONDS)) {
            prefs.edit().putInt(KEY_FAST_SEEK_STEP_SECONDS, 10).apply();
        }
        
        // MIGRATION: Move old parent_password to new parent_control_pin
        if (prefs.contains("parent_password") && !prefs.contains(KEY_PARENT_CONTROL_PIN)) {
            String oldPassword = prefs.getString("parent_password", "0000");
            prefs.edit().putString(KEY_PARENT_CONTROL_PIN, oldPassword).apply();
            prefs.edit().remove("parent_password").apply(); // Remove old key
            Log.d(TAG, "Migrated parent password to parent control PIN");
        }
    }

    // ==================== Player Seek Settings ====================
    public int getFastSeekStepSeconds() {
        // Read values are clamped to 1..600: a stored 0 or -5 yields 10, and a stored 900 yields
        // 600.
        int v = prefs.getInt(KEY_FAST_SEEK_STEP_SECONDS, 10);
        if (v <= 0) return 10;
        if (v > 600) return 600; // cap at 10 minutes
        return v;
    }

    public void setFastSeekStepSeconds(int seconds) {
        // Same clamp as the getter, so values written here always land in 1..600.
        if (seconds <= 0) seconds = 10;
        if (seconds > 600) seconds = 600;
        prefs.edit().putInt(KEY_FAST_SEEK_STEP_SECONDS, seconds).apply();
    }

    // ==================== HTTPS Auto-Upgrade Settings ====================
    /**
     * Check if automatic HTTP to HTTPS upgrade is enabled
     */
    public boolean isAutoHttpsUpgradeEnabled() {
        // Absent key reads as true, so upgrades are on until a user turns them off.
        return prefs.getBoolean(KEY_AUTO_HTTPS_UPGRADE, true); // Default: enabled
    }

    /**
     * Enable or disable automatic HTTP to HTTPS upgrade
     */
    public void setAutoHttpsUpgradeEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_HTTPS_UPGRADE, enabled).apply();
        Log.d(TAG, "Auto HTTPS upgrade set to: " + enabled);
    }

    // ==================== Provider Hints ====================
    /**
     * Get the user-configured provider path hints.
     * Defaults to ["/movies/","/movie/","/film/","/vods/","/vod/"]
     */
    public List<String> getProviderHints() {
        // The defaults are built on each call and never written, so the key stays absent until
        // setProviderHints runs.
        String raw = prefs.getString(KEY_PROVIDER_HINTS, null);
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) {
            out.add("/movies/");
            out.add("/movie/");
            out.add("/film/");
            out.add("/vods/");
            out.add("/vod/");
            return out;
        }
        try {
            // Malformed JSON makes the constructor throw, and the caught exception leaves out
            // empty rather than falling back to the defaults.
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                // Entries are trimmed and blank ones dropped, so a stored [" /vod/ ", ""] returns
                // just "/vod/".
                String v = arr.optString(i, null);
                if (v != null && !v.trim().isEmpty()) out.add(v.trim());
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Persist provider hints list */
    public void setProviderHints(java.util.List<String> hints) {
        // A null list is saved as "[]", which getProviderHints later returns as an empty list, not
        // the defaults.
        java.util.List<String> list = hints != null ? hints : new java.util.ArrayList<>();
        try {
            JSONArray arr = new JSONArray();
         for (String h : list) {
             if (h != null && !h.trim().isEmpty()) {
              // Store trimmed hints (e.g. "/movies/")
              String t = h.trim();
              arr.put(t);
             }
         }
         // The write sits inside the try, so any JSON failure skips it and leaves the previous
         // value in place.
         prefs.edit().putString(KEY_PROVIDER_HINTS, arr.toString()).apply();
     } catch (Exception ignored) {}
    }

    public String getLogLevel() {
        return prefs.getString(KEY_LOG_LEVEL, "info");
    }

    public void setLogLevel(String level) {
        // Null or empty input stores "info", matching the getter's default.
        if (level == null || level.isEmpty()) level = "info";
        prefs.edit().putString(KEY_LOG_LEVEL, level).apply();
    }

    // ==================== UI Theme Management ====================
    public String getCurrentThemeKey() {
        return prefs.getString(KEY_UI_THEME, "midnight");
    }

    public void setCurrentThemeKey(String themeKey) {
        // Validate theme key
        String key = themeKey != null ? themeKey.toLowerCase(Locale.getDefault()) : "midnight";
        // These legacy names all collapse to "midnight"; any other value is stored without a check
        // against known themes.
        if (key.equals("red") || key.equals("ocean") || key.equals("blue") || key.equals("green") || key.equals("purple")) key = "midnight"; // migrate legacy
        prefs.edit().putString(KEY_UI_THEME, key).apply();
        // Logs the value read back from prefs, which with apply already reflects the in-memory
        // write.
        Log.d(TAG, "UI theme set to: " + getCurrentThemeKey());
    }

    // ==================== Wallpaper Management ====================
    public String getCurrentWallpaper() {
        return prefs.getString(KEY_WALLPAPER, "wallpaper_main");
    }

    public void setCurrentWallpaper(String wallpaper) {
        // Stored as given, null included; normalization happens in getWallpaperDrawableId.
        prefs.edit().putString(KEY_WALLPAPER, wallpaper).apply();
        Log.d(TAG, "Wallpaper set to: " + wallpaper);
    }

    /**
     * Looks drawables up by name at runtime through getIdentifier, which returns 0 when no
     * drawable has that name. Unknown keys fall to the default branch, e.g. "foo" resolves to
     * wallpaper_1.
     */
    public int getWallpaperDrawableId() {
        String wallpaper = getCurrentWallpaper();
        String wallpaperKey = normalizeWallpaperKey(wallpaper);
        switch (wallpaperKey) {
            case "wallpaper_2":
                return context.getResources().getIdentifier("wallpaper_2", "drawable", context.getPackageName());
            case "wallpaper_3":
                return context.getResources().getIdentifier("wallpaper_3", "drawable", context.getPackageName());
            case "wallpaper_4":
                return context.getResources().getIdentifier("wallpaper_4", "drawable", context.getPackageName());
            case "wallpaper_5":
                return context.getResources().getIdentifier("wallpaper_5", "drawable", context.getPackageName());
            case "wallpaper_6":
                return context.getResources().getIdentifier("bg_main_network", "drawable", context.getPackageName());
            case "wallpaper_main":
                // "wallpaper_main" and "wallpaper_6" both resolve to the bg_main_network drawable.
                return context.getResources().getIdentifier("bg_main_network", "drawable", context.getPackageName());
            case "wallpaper_1":
            default:
                return context.getResources().getIdentifier("wallpaper_1", "drawable", context.getPackageName());
        }
    }

    /**
     * Maps older descriptive names onto numbered keys: "wallpaper_cinema_theater" becomes
     * "wallpaper_2", and "wallpaper_blue_gradient" becomes "wallpaper_main". Unrecognised names
     * pass through unchanged and null becomes "wallpaper_main".
     */
    private String normalizeWallpaperKey(String wallpaper) {
        if (wallpaper == null) {
            return "wallpaper_main";
        }
        switch (wallpaper) {
            case "wallpaper_tv_modern":
            case "wallpaper_1":
                return "wallpaper_1";
            case "wallpaper_cinema_theater":
            case "wallpaper_2":
                return "wallpaper_2";
            case "wallpaper_streaming_dark":
            case "wallpaper_3":
                return "wallpaper_3";
            case "wallpaper_minimalist_black":
            case "wallpaper_4":
                return "wallpaper_4";
            case "wallpaper_blue_gradient":
                return "wallpaper_main";
            case "wallpaper_main":
                return "wallpaper_main";
            case "wallpaper_6":
                return "wallpaper_main";
            default:
                return wallpaper;
        }
    }

    // ==================== Last selected categories persistence ====================
    /** Save last viewed list of Live category names (ordered) */
    public void saveLastLiveCategories(List<String> names) {
        // A null list throws inside the try and nothing is written; order is kept as given.
        try {
            JSONArray arr = new JSONArray();
            for (String n : names) arr.put(n);
            prefs.edit().putString(KEY_LAST_LIVE_CATEGORIES, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Get last viewed Live category names (ordered) */
    public List<String> getLastLiveCategories() {
        // Blank entries are dropped but kept names are not trimmed, unlike provider hints; missing
        // or malformed data yields an empty list.
        List<String> out = new ArrayList<>();
        String raw = prefs.getString(KEY_LAST_LIVE_CATEGORIES, null);
        if (raw == null || raw.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                String n = arr.optString(i, null);
                if (n != null && !n.trim().isEmpty()) out.add(n);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Save last viewed list of VOD category names (ordered) */
    public void saveLastVodCategories(List<String> names) {
        try {
            JSONArray arr = new JSONArray();
            for (String n : names) arr.put(n);
            prefs.edit().putString(KEY_LAST_VOD_CATEGORIES, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Get last viewed VOD category names (ordered) */
    public List<String> getLastVodCategories() {
        // Same parsing as the Live getter, plus a debug log line per kept entry and one for the
        // total.
        List<String> out = new ArrayList<>();
        String raw = prefs.getString(KEY_LAST_VOD_CATEGORIES, null);
        if (raw == null || raw.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                String n = arr.optString(i, null);
                if (n != null && !n.trim().isEmpty()) {
                    out.add(n);
          // DEBUG: Log each category with index
          Log.d(TAG, "VOD Category in Settings #" + i + ": " + n);
                }
            }
        } catch (Exception ignored) {}
                // DEBUG: Log total count
                Log.d(TAG, "Total VOD categories in Settings: " + out.size());
        return out;
    }

        /** Save last viewed list of Series category names (ordered) */
        public void saveLastSeriesCategories(List<String> names) {
        // Same JSON array format as the Live and VOD savers; a null list writes nothing.
        try {
            JSONArray arr = new JSONArray();
            for (String n : names) arr.put(n);
            prefs.edit().putString(KEY_LAST_SERIES_CATEGORIES, arr.toString()).apply();
        } catch (Exception ignored) {}
        }

        /** Get last viewed Series category names (ordered) */
        public List<String> getLastSeriesCategories() {
        // Returns an empty list when nothing is stored or the JSON cannot be parsed.
        List<String> out = new ArrayList<>();
        String raw = prefs.getString(KEY_LAST_SERIES_CATEGORIES, null);
        if (raw == null || raw.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                String n = arr.optString(i, null);
                if (n != null && !n.trim().isEmpty()) out.add(n);
            }
        } catch (Exception ignored) {}
        return out;
        }

    /** Save Live category display order (ordered category names) */
    public void saveLiveCategoryOrder(List<String> orderedNames) {
        // The order is stored as the names in display order; getLiveCategoryOrder returns them in
        // that sequence.
        try {
            JSONArray arr = new JSONArray();
            for (String n : orderedNames) arr.put(n);
            prefs.edit().putString(KEY_LIVE_CATEGORY_ORDER, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Get Live category display order (ordered category names) */
    public List<String> getLiveCategoryOrder() {
        // An empty result means no saved order, and it is also what a failed parse gives.
        List<String> out = new ArrayList<>();
        String raw = prefs.getString(KEY_LIVE_CATEGORY_ORDER, null);
        if (raw == null || raw.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                String n = arr.optString(i, null);
                if (n != null && !n.trim().isEmpty()) out.add(n);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Save VOD category display order (ordered category names) */
    public void saveVodCategoryOrder(List<String> orderedNames) {
        // Same JSON array format as the other category savers.
        try {
            JSONArray arr = new JSONArray();
            for (String n : orderedNames) arr.put(n);
            prefs.edit().putString(KEY_VOD_CATEGORY_ORDER, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Get VOD category display order (ordered category names) */
    public List<String> getVodCategoryOrder() {
        // Blank names are skipped and the others are kept untrimmed.
        List<String> out = new ArrayList<>();
        String raw = prefs.getString(KEY_VOD_CATEGORY_ORDER, null);
        if (raw == null || raw.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                String n = arr.optString(i, null);
                if (n != null && !n.trim().isEmpty()) out.add(n);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Save Series category display order (ordered category names) */
    public void saveSeriesCategoryOrder(List<String> orderedNames) {
        // A null list throws inside the try, so the previous order stays.
        try {
            JSONArray arr = new JSONArray();
            for (String n : orderedNames) arr.put(n);
            prefs.edit().putString(KEY_SERIES_CATEGORY_ORDER, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Get Series category display order (ordered category names) */
    public List<String> getSeriesCategoryOrder() {
        // Missing, empty or malformed data all yield an empty list.
        List<String> out = new ArrayList<>();
        String raw = prefs.getString(KEY_SERIES_CATEGORY_ORDER, null);
        if (raw == null || raw.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                String n = arr.optString(i, null);
                if (n != null && !n.trim().isEmpty()) out.add(n);
            }
        } catch (Exception ignored) {}
        return out;
    }

    // ==================== Parent Lock Management ====================
    public boolean verifyParentPassword(String password) {
        // Reads the legacy parent_password key, falling back to the default PIN;
        // verifyParentControlPin reads parent_control_pin instead. A null argument returns false.
        String savedPassword = prefs.getString("parent_password", "0000");
        return savedPassword.equals(password);
    }

    public void setParentPassword(String password) {
        // Writes the legacy key; the constructor copies it into parent_control_pin on a later run
        // only if that key is absent.
        prefs.edit().putString("parent_password", password).apply();
        Log.d(TAG, "Parent password updated");
    }

    public String getParentPassword() {
        return prefs.getString("parent_password", "0000");
    }

    // ==================== Language Management ====================
    private static final Map<String, String> COUNTRY_LANGUAGE_MAP = new HashMap<>();

    static {
        COUNTRY_LANGUAGE_MAP.put("US", "en");
        COUNTRY_LANGUAGE_MAP.put("GB", "en");
        COUNTRY_LANGUAGE_MAP.put("UK", "en");
        COUNTRY_LANGUAGE_MAP.put("CA", "en");
        COUNTRY_LANGUAGE_MAP.put("AU", "en");
        COUNTRY_LANGUAGE_MAP.put("NZ", "en");
        COUNTRY_LANGUAGE_MAP.put("IE", "en");
        COUNTRY_LANGUAGE_MAP.put("TR", "tr");
        COUNTRY_LANGUAGE_MAP.put("DE", "de");
        COUNTRY_LANGUAGE_MAP.put("FR", "fr");
        COUNTRY_LANGUAGE_MAP.put("ES", "es");
        COUNTRY_LANGUAGE_MAP.put("IT", "it");
        COUNTRY_LANGUAGE_MAP.put("PT", "pt");
        COUNTRY_LANGUAGE_MAP.put("PL", "pl");
        COUNTRY_LANGUAGE_MAP.put("NL", "nl");
        COUNTRY_LANGUAGE_MAP.put("BE", "nl");
        COUNTRY_LANGUAGE_MAP.put("NO", "no");
        COUNTRY_LANGUAGE_MAP.put("SE", "sv");
        COUNTRY_LANGUAGE_MAP.put("FI", "fi");
        COUNTRY_LANGUAGE_MAP.put("DK", "da");
        COUNTRY_LANGUAGE_MAP.put("RO", "ro");
        COUNTRY_LANGUAGE_MAP.put("CZ", "cs");
        COUNTRY_LANGUAGE_MAP.put("HU", "hu");
        COUNTRY_LANGUAGE_MAP.put("RU", "ru");
        COUNTRY_LANGUAGE_MAP.put("UA", "uk");
        COUNTRY_LANGUAGE_MAP.put("SK", "cs");
        COUNTRY_LANGUAGE_MAP.put("BG", "bg");
        COUNTRY_LANGUAGE_MAP.put("HR", "hr");
        COUNTRY_LANGUAGE_MAP.put("RS", "sr");
        COUNTRY_LANGUAGE_MAP.put("GR", "el");

        COUNTRY_LANGUAGE_MAP.put("BR", "pt-rBR");
        COUNTRY_LANGUAGE_MAP.put("MX", "es");
        COUNTRY_LANGUAGE_MAP.put("AR", "es");
        COUNTRY_LANGUAGE_MAP.put("CL", "es");
        COUNTRY_LANGUAGE_MAP.put("CO", "es");
        COUNTRY_LANGUAGE_MAP.put("VE", "es");
        COUNTRY_LANGUAGE_MAP.put("PE", "es");
        COUNTRY_LANGUAGE_MAP.put("UY", "es");
        COUNTRY_LANGUAGE_MAP.put("PY", "es");
        COUNTRY_LANGUAGE_MAP.put("BO", "es");
        COUNTRY_LANGUAGE_MAP.put("CR", "es");
        COUNTRY_LANGUAGE_MAP.put("PA", "es");
        COUNTRY_LANGUAGE_MAP.put("DO", "es");
        COUNTRY_LANGUAGE_MAP.put("PR", "es");

        COUNTRY_LANGUAGE_MAP.put("SA", "ar");
        COUNTRY_LANGUAGE_MAP.put("AE", "ar");
        COUNTRY_LANGUAGE_MAP.put("QA", "ar");
        COUNTRY_LANGUAGE_MAP.put("BH", "ar");
        COUNTRY_LANGUAGE_MAP.put("KW", "ar");
        COUNTRY_LANGUAGE_MAP.put("OM", "ar");
        COUNTRY_LANGUAGE_MAP.put("JO", "ar");
        COUNTRY_LANGUAGE_MAP.put("LB", "ar");
        COUNTRY_LANGUAGE_MAP.put("SY", "ar");
        COUNTRY_LANGUAGE_MAP.put("YE", "ar");

        COUNTRY_LANGUAGE_MAP.put("IQ", "ckb");
        COUNTRY_LANGUAGE_MAP.put("IR", "fa");
        COUNTRY_LANGUAGE_MAP.put("AZ", "fa");
        COUNTRY_LANGUAGE_MAP.put("AF", "fa");

        COUNTRY_LANGUAGE_MAP.put("IN", "hi");
        COUNTRY_LANGUAGE_MAP.put("PK", "hi");

        COUNTRY_LANGUAGE_MAP.put("CN", "zh");
        COUNTRY_LANGUAGE_MAP.put("HK", "zh");
        COUNTRY_LANGUAGE_MAP.put("MO", "zh");
        COUNTRY_LANGUAGE_MAP.put("TW", "zh");
        COUNTRY_LANGUAGE_MAP.put("SG", "zh");

        COUNTRY_LANGUAGE_MAP.put("JP", "ja");
        COUNTRY_LANGUAGE_MAP.put("KR", "ko");
    }

    public String getCurrentLanguage() {
        // An empty string means no saved choice, which applyAutoLanguageIfEmpty treats as unset.
        return prefs.getString(KEY_LANGUAGE, "");
    }

    /**
     * Sanitizing first stores a canonical tag, e.g. "pt_BR" is saved as "pt-rBR". Off the main
     * thread the save and the locale change are posted to the main looper and run after this
     * method returns.
     */
    public void setLanguage(String language) {
        final String normalized = sanitizeLanguageTag(language);
        Runnable saveAndApply = () -> {
            prefs.edit().putString(KEY_LANGUAGE, normalized).apply();
            applyAppLocale(normalized);
            Log.d(TAG, "Language changed to: " + normalized);
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            saveAndApply.run();
        } else {
            new Handler(Looper.getMainLooper()).post(saveAndApply);
        }
    }

    /**
     * Applies the locale without saving it, so the stored language is unchanged.
     */
    public void applyLanguageOnNextStart(String language) {
        applyAppLocale(language);
    }

    /**
     * A saved language is re-applied through setLanguage and the method stops there. Otherwise the
     * geolocation step blocks the calling thread for up to five seconds before the next source is
     * tried.
     */
    public void applyAutoLanguageIfEmpty(Context context) {
        String current = getCurrentLanguage();
        if (!TextUtils.isEmpty(current)) {
            setLanguage(current);
            return;
        }

        // Sources are tried in this order: IP geolocation, then the network country, then the
        // adjusted locale list, then Locale.getDefault, then English. Each later source runs only
        // while the result is still empty.
        String resolved = detectLanguageByIpGeolocation(context);
        if (TextUtils.isEmpty(resolved)) {
            String networkIso = getNetworkCountryIso(context);
            resolved = resolveLanguageForCountryIso(networkIso);
        }

        if (TextUtils.isEmpty(resolved)) {
            // Only the first locale in the adjusted list is tried; if its language is not
            // supported, the next source is used.
            LocaleListCompat locales = LocaleListCompat.getAdjustedDefault();
            if (!locales.isEmpty()) {
                Locale first = locales.get(0);
                if (first != null) {
                    resolved = resolveLanguageForTag(first.toLanguageTag());
                }
            }
        }
        if (TextUtils.isEmpty(resolved)) {
            Locale def = Locale.getDefault();
            if (def != null) {
                resolved = resolveLanguageForTag(def.toLanguageTag());
            }
        }
        if (TextUtils.isEmpty(resolved)) {
            resolved = "en"; // safe fallback
        }

        Log.d(TAG, "Auto-detected language: " + resolved);
        setLanguage(resolved);
    }

    /**
     * Detect language by IP geolocation using a public API
     * Returns language code based on detected country
     */
    private String detectLanguageByIpGeolocation(Context context) {
        try {
            // A new executor is made for each call; shutdown right after submit lets its thread
            // end once the task finishes.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<String> future = executor.submit(() -> {
                HttpURLConnection conn = null;
                try {
                    // Use IP geolocation API (ip-api.com)
                    URL url = new URL("http://ip-api.com/json/?fields=countryCode");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Connect and read timeouts of three seconds each can add up to more than the
                    // five-second wait below. In that case get throws a timeout, null is returned,
                    // and the task runs on until its own timeout.
                    conn.setConnectTimeout(3000); // 3 seconds timeout
                    conn.setReadTimeout(3000);

                    // Any status other than 200 skips parsing and returns null.
                    if (conn.getResponseCode() == 200) {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(conn.getInputStream())
                        );
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        reader.close();  // Close after reading all data

                        // Parse JSON response: {"countryCode":"US"}
                        String json = response.toString();
                        // indexOf gives -1 when the field is missing, making start 14, which the
                        // check below rejects. Example: for {"countryCode":"US"} the match is at
                        // 1, so start is 16, end is 18, and the substring is "US".
                        int start = json.indexOf("\"countryCode\":\"") + 15;
                        int end = json.indexOf("\"", start);
                        if (start > 14 && end > start) {
                            String countryCode = json.substring(start, end);
                            Log.d(TAG, "IP Geolocation detected country: " + countryCode);
                            return resolveLanguageForCountryIso(countryCode);
                        }
                    }
                    // The finally block disconnects as well, so the connection is released on the
                    // return and exception paths too.
                    conn.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, "IP geolocation failed: " + e.getMessage());
                } finally {
                    if (conn != null) conn.disconnect();
                }
                return null;
            });
            executor.shutdown();

            // Wait max 5 seconds for result
            return future.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w(TAG, "IP geolocation error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Null or empty clears the app locale list so the system locales apply. Every "-r" in the tag
     * becomes "-", and any Throwable is logged rather than thrown.
     */
    public void applyAppLocale(String languageTag) {
        try {
            if (languageTag != null && !languageTag.isEmpty()) {
                // "pt-rBR" is a resource qualifier; as a BCP 47 tag it must read "pt-BR".
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(languageTag.replace("-r", "-")));
            } else {
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
            }
        } catch (Throwable t) {
            Log.w(TAG, "App locale apply failed: " + t.getMessage());
        }
    }

    /**
     * Tries the sanitized tag, then its part before the first dash. Example: "pt-PT" is not
     * supported, but "pt" is and is returned. No match gives null.
     */
    private String resolveLanguageForTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        String normalized = sanitizeLanguageTag(tag);
        Set<String> supported = getSupportedLanguageTags();
        if (supported.contains(normalized)) {
            return normalized;
        }

        int dash = normalized.indexOf('-');
        if (dash > 0) {
            String languageOnly = normalized.substring(0, dash);
            if (supported.contains(languageOnly)) {
                return languageOnly;
            }
        } else {
            if (supported.contains(normalized)) {
                return normalized;
            }
        }
        return null;
    }

    /**
     * The country code is uppercased before the map lookup, so "br" and "BR" behave alike. If the
     * mapped tag is unsupported, the fallback compares the text after the first dash of each
     * available code with the ISO, ignoring case.
     */
    private String resolveLanguageForCountryIso(String iso) {
        if (TextUtils.isEmpty(iso)) {
            return null;
        }
        String upperIso = iso.toUpperCase(Locale.ROOT);
        String mapped = COUNTRY_LANGUAGE_MAP.get(upperIso);
        if (!TextUtils.isEmpty(mapped)) {
            String candidate = resolveLanguageForTag(mapped);
            if (!TextUtils.isEmpty(candidate)) {
                return candidate;
            }
        }

        // Fallback: look for available language whose tail equals ISO (e.g., xx-ISO)
        List<Language> available = getAvailableLanguages();
        for (Language lang : available) {
            if (lang != null && !TextUtils.isEmpty(lang.code)) {
                String code = sanitizeLanguageTag(lang.code);
                int dash = code.indexOf('-');
                if (dash != -1) {
                    String region = code.substring(dash + 1);
                    if (upperIso.equalsIgnoreCase(region)) {
                        return code;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the uppercased network country, or "" for a null context, a missing service, an
     * empty value or any exception.
     */
    private String getNetworkCountryIso(Context context) {
        if (context == null) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String iso = tm.getNetworkCountryIso();
                if (!TextUtils.isEmpty(iso)) {
                    return iso.toUpperCase(Locale.ROOT);
                }
            }
        } catch (SecurityException se) {
            Log.w(TAG, "Network country ISO permission issue: " + se.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "Failed to read network country ISO: " + e.getMessage());
        }
        return "";
    }

    /**
     * Turns underscores into hyphens, e.g. "pt_BR" becomes "pt-BR"; null becomes "".
     */
    private String normalizeTag(String tag) {
        if (tag == null) {
            return "";
        }
        // Convert underscore to hyphen (IETF BCP 47)
        return tag.replace('_', '-');
    }

    /**
     * Matching is case-insensitive, and unmatched tags keep their original case. Example: "PT_br"
     * normalizes to "PT-br", lowercases to "pt-br" and returns "pt-rBR"; "in" returns "hi-IN".
     */
    private String sanitizeLanguageTag(String tag) {
        String normalized = normalizeTag(tag);
        if (TextUtils.isEmpty(normalized)) {
            return "";
        }
        String lower = normalized.toLowerCase(Locale.ROOT);
        switch (lower) {
            case "hi":
            case "hi-in":
            case "in":
                return "hi-IN";
            case "pt":
                return "pt-PT";
            case "pt-br":
            case "br":
                return "pt-rBR";
            case "ckb":
            case "ckb-iq":
                return "ckb-IQ";
            default:
                return normalized;
        }
    }

    /**
     * Built fresh on each call from the cached language list, keeping only non-empty codes.
     */
    private Set<String> getSupportedLanguageTags() {
        HashSet<String> set = new HashSet<>();
        for (Language l : getAvailableLanguages()) {
            if (l != null && l.code != null && !l.code.isEmpty()) {
                set.add(l.code);
            }
        }
        return set;
    }

    // Cached list of supported languages
    public List<Language> getAvailableLanguages() {
        // Lazily fills a static list with no locking. The same mutable list is returned to every
        // caller and instance, so changing it affects all of them.
        if (cachedLanguages == null) cachedLanguages = createLanguageList();
        return cachedLanguages;
    }

    private static List<Language> cachedLanguages = null;
    
    /**
     * The codes here form the supported set used by resolveLanguageForTag, so a country mapping
     * only resolves to a language listed here.
     */
    private List<Language> createLanguageList() {
        List<Language> languages = new ArrayList<>();
        
        // Include languages we ship translations for
        languages.add(new Language("en", "🇬🇧 English", "English"));
        languages.add(new Language("ar", "🇸🇦 Arabic", "العربية"));
        languages.add(new Language("bg", "🇧🇬 Bulgarian", "Български"));
        languages.add(new Language("ckb", "Kurdish (Sorani)", "کوردی (سۆرانی)"));
        languages.add(new Language("cs", "🇨🇿 Czech", "Čeština"));
        languages.add(new Language("da", "🇩🇰 Danish", "Dansk"));
        languages.add(new Language("de", "🇩🇪 German", "Deutsch"));
        languages.add(new Language("el", "🇬🇷 Greek", "Ελληνικά"));
        languages.add(new Language("es", "🇪🇸 Spanish", "Español"));
        languages.add(new Language("fa", "🇮🇷 Persian", "فارسی"));
        languages.add(new Language("fi", "🇫🇮 Finnish", "Suomi"));
        languages.add(new Language("fr", "🇫🇷 French", "Français"));
        languages.add(new Language("hi", "🇮🇳 Hindi", "हिन्दी"));
        languages.add(new Language("hr", "🇭🇷 Croatian", "Hrvatski"));
        languages.add(new Language("hu", "🇭🇺 Hungarian", "Magyar"));
        languages.add(new Language("it", "🇮🇹 Italian", "Italiano"));
        languages.add(new Language("ja", "🇯🇵 Japanese", "日本語"));
        languages.add(new Language("ko", "🇰🇷 Korean", "한국어"));
        languages.add(new Language("ku", "Kurdish (Kurmanji)", "Kurdî (Kurmancî)"));
        languages.add(new Language("nl", "🇳🇱 Dutch", "Nederlands"));
        languages.add(new Language("no", "🇳🇴 Norwegian", "Norsk"));
        languages.add(new Language("pl", "🇵🇱 Polish", "Polski"));
        languages.add(new Language("pt", "🇵🇹 Portuguese", "Português"));
        languages.add(new Language("pt-rBR", "🇧🇷 Portuguese (Brazil)", "Português (Brasil)"));
        languages.add(new Language("ro", "🇷🇴 Romanian", "Română"));
        languages.add(new Language("ru", "🇷🇺 Russian", "Русский"));
        languages.add(new Language("sr", "🇷🇸 Serbian", "Српски"));
        languages.add(new Language("sv", "🇸🇪 Swedish", "Svenska"));
        languages.add(new Language("tr", "🇹🇷 Turkish", "Türkçe"));
        languages.add(new Language("uk", "🇺🇦 Ukrainian", "Українська"));
        languages.add(new Language("zh", "🇨🇳 Chinese", "简体中文"));
        
        // Sort: English first, then alphabetically
        Collections.sort(languages, (l1, l2) -> {
            if ("en".equals(l1.code)) return -1;
            if ("en".equals(l2.code)) return 1;
            return l1.nativeName.compareToIgnoreCase(l2.nativeName);
        });
        
        return languages;
    }

    // ==================== Category Hide/Show Management ====================
    /**
     * Hide a category
     * @param categoryId Category ID or name
     * @param type Type of category (live, vod, series)
     */
    public void hideCategory(String categoryId, String type) {
        // Edits a copy from getHiddenCategorySet, since a set returned by SharedPreferences must
        // not be changed in place. It writes only when the id was newly added.
        String key = getHiddenCategoriesKey(type);
        Set<String> hiddenCategories = getHiddenCategorySet(type);
        
        if (hiddenCategories.add(categoryId)) {
            prefs.edit().putStringSet(key, hiddenCategories).apply();
            Log.d(TAG, "Category hidden: " + categoryId + " (" + type + ")");
        }
    }

    /**
     * Show a hidden category
     * @param categoryId Category ID or name
     * @param type Type of category (live, vod, series)
     */
    public void showCategory(String categoryId, String type) {
        // Writes only when the id was present, so showing a category that is not hidden costs no
        // write.
        String key = getHiddenCategoriesKey(type);
        Set<String> hiddenCategories = getHiddenCategorySet(type);
        
        if (hiddenCategories.remove(categoryId)) {
            prefs.edit().putStringSet(key, hiddenCategories).apply();
            Log.d(TAG, "Category shown: " + categoryId + " (" + type + ")");
        }
    }

    /**
     * Check if a category is hidden
     * @param categoryId Category ID or name
     * @param type Type of category (live, vod, series)
     * @return true if hidden
     */
    public boolean isCategoryHidden(String categoryId, String type) {
        // Unknown types check the Live set, because getHiddenCategoriesKey defaults to it.
        Set<String> hiddenCategories = getHiddenCategorySet(type);
        return hiddenCategories.contains(categoryId);
    }

    /**
     * Clear all hidden categories for a type
     * @param type Type of category (live, vod, series)
     */
    public void clearHiddenCategories(String type) {
        // Removing the key makes later reads return an empty set.
        String key = getHiddenCategoriesKey(type);
        prefs.edit().remove(key).apply();
        Log.d(TAG, "Cleared hidden categories for type: " + type);
    }

    /**
     * Get the preference key for hidden categories based on type
     */
    private String getHiddenCategoriesKey(String type) {
        // A null type throws; lowercasing uses the default locale. Example: "Movie" maps to the
        // VOD key, and "radio" falls back to Live.
        switch (type.toLowerCase()) {
            case "live":
            case "tv":
            case "channel":
                return KEY_HIDDEN_LIVE_CATEGORIES;
            case "vod":
            case "movie":
                return KEY_HIDDEN_VOD_CATEGORIES;
            case "series":
            case "tv_series":
                return KEY_HIDDEN_SERIES_CATEGORIES;
            default:
                return KEY_HIDDEN_LIVE_CATEGORIES; // Default to live
        }
    }

    /**
     * Get the set of hidden category IDs for a type
     */
    public Set<String> getHiddenCategorySet(String type) {
        String key = getHiddenCategoriesKey(type);
    // Returns a fresh copy, so callers may change it without touching the stored set.
    return new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
    }

    /**
    * Replace the set of hidden category ids for a given type
    */
    public void setHiddenCategorySet(String type, Set<String> hidden) {
        String key = getHiddenCategoriesKey(type);
    // Copies the input so later changes by the caller do not alter what was handed to the editor;
    // null stores an empty set.
    Set<String> copy = hidden != null ? new HashSet<>(hidden) : new HashSet<>();
    prefs.edit().putStringSet(key, copy).apply();
    Log.d(TAG, "Hidden categories updated for " + type + ": " + copy.size());
    }

    // ==================== Sort Order Management ====================
    /**
     * Get the current sort order for a type
     * @param type Type (live, vod, series)
     * @return Sort order (default: name_asc)
     */
    public String getSortOrder(String type) {
        // Reads "name_asc" when nothing is stored; the setter stores any string without a check.
        String key = getSortKey(type);
        return prefs.getString(key, "name_asc");
    }

    /**
     * Set the sort order for a type
     * @param type Type (live, vod, series)
     * @param sortOrder Sort order (name_asc, name_desc, date_asc, date_desc, rating_asc, rating_desc)
     */
    public void setSortOrder(String type, String sortOrder) {
        String key = getSortKey(type);
        prefs.edit().putString(key, sortOrder).apply();
        Log.d(TAG, "Sort order for " + type + " set to: " + sortOrder);
    }

    /**
     * Get the preference key for sort order based on type
     */
    private String getSortKey(String type) {
        switch (type.toLowerCase()) {
            case "live":
            case "tv":
            case "channel":
                return KEY_LIVE_SORT;
            case "vod":
            case "movie":
                return KEY_VOD_SORT;
            case "series":
            case "tv_series":
                return KEY_SERIES_SORT;
            default:
                return KEY_LIVE_SORT;
        }
    }

    // ==================== Playlist-aware & cached sort state reset ====================
    /** Clear UI caches that are playlist-specific (hidden categories, last categories, ordering). */
    public void resetPlaylistScopedUiState() {
        // Clears hidden sets for all three types, then removes the last-viewed and order keys in
        // one edit. Sort orders, the playlist id and other settings stay.
        try {
            // Hidden categories: live/vod/series
            clearHiddenCategories("live");
            clearHiddenCategories("vod");
            clearHiddenCategories("series");
        } catch (Exception ignored) {}
        try {
            // Last viewed categories across screens
            prefs.edit()
                    .remove(KEY_LAST_LIVE_CATEGORIES)
                    .remove(KEY_LAST_VOD_CATEGORIES)
                    .remove(KEY_LAST_SERIES_CATEGORIES)
                    .remove(KEY_LIVE_CATEGORY_ORDER)
                    .remove(KEY_VOD_CATEGORY_ORDER)
                    .remove(KEY_SERIES_CATEGORY_ORDER)
                    .apply();
        } catch (Exception ignored) {}
        Log.d(TAG, "resetPlaylistScopedUiState: Cleared cached UI state for new playlist");
    }

    // ==================== Playlist Management ====================
    public String getCurrentPlaylistId() {
        return prefs.getString(KEY_PLAYLIST_ID, "");
    }

    public void setCurrentPlaylistId(String playlistId) {
        // A null playlistId throws here. The comparison uses the stored value from before this
        // call's write.
        String oldPlaylistId = prefs.getString(KEY_PLAYLIST_ID, "");
        boolean playlistChanged = !playlistId.equals(oldPlaylistId);
        
        // Save new playlist ID
        prefs.edit().putString(KEY_PLAYLIST_ID, playlistId).apply();
        Log.d(TAG, "Active playlist changed to: " + playlistId);
        
        // If playlist changed, clear ALL caches
        if (playlistChanged && !playlistId.isEmpty()) {
            Log.w(TAG, "🔥 PLAYLIST CHANGED - NUCLEAR CACHE CLEAR (old=" + oldPlaylistId + ", new=" + playlistId + ")");
            clearAllCachesForPlaylistChange();
        }
    }

    /**
     * Clear ALL caches when playlist changes
     * This ensures clean state for new playlist
     */
    private void clearAllCachesForPlaylistChange() {
        // 1. Clear all SharedPreferences caches
        clearAllSharedPreferences();
        
        // 2. Clear all internal storage caches
        clearAllFileCaches();
        
        // 3. Clear Room database in background (async to prevent ANR)
        cacheCleanerExecutor.execute(() -> {
            try {
                TvixDatabase.getInstance(context).clearAllData();
                Log.d(TAG, "✓ Room database cleared (background thread)");
            } catch (Exception e) {
                Log.e(TAG, "✗ Failed to clear Room database", e);
            }
        });
    }
    
    /**
     * Clear ALL SharedPreferences caches
     */
    private void clearAllSharedPreferences() {
        try {
            // Main data preferences
            SharedPreferences tvixData = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = tvixData.edit();
            
            // Movie caches
            editor.remove("movie_last_playlist_id");
            editor.remove("movie_category_last_sync");
            editor.remove("movie_categories_cache");
            editor.remove("movie_favorites");
            editor.remove("movie_recent");
            
            // Series caches
            editor.remove("series_last_playlist_id");
            editor.remove("series_favorites");
            editor.remove("series_recent");
            editor.remove("series_categories_cache");
            editor.remove("series_last_sync");
            
            // Live TV caches
            editor.remove("channels_last_sync");
            editor.remove("channels_cache");
            editor.remove("channel_favorites");
            
            // General caches
            editor.remove("content_preloaded");
            editor.remove("last_content_load_time");
            
            // M3U playlist data caches
            editor.remove("playlist_m3u_cache");
            editor.remove("playlist_data");
            
            // Remove stored playlist URL
            editor.remove("last_playlist_url");
            
            editor.apply();
            Log.d(TAG, "✓ All SharedPreferences cleared (including last_playlist_url)");
            
        } catch (Exception e) {
            Log.e(TAG, "✗ Failed to clear SharedPreferences", e);
        }
    }
    
    /**
     * Clear ALL file-based caches (internal storage)
     */
    private void clearAllFileCaches() {
        // Each cache sits in its own try, so a failure in one still lets the others clear.
        try {
            // LocalCacheHelper caches
            try {
                LocalCacheHelper.clearAll(context);
                Log.d(TAG, "✓ LocalCacheHelper cleared");
            } catch (Exception e) {
                Log.e(TAG, "✗ Failed to clear LocalCacheHelper", e);
            }
            
            // Playlist cache storage
            try {
                PlaylistCacheStorage.clear(context);
                Log.d(TAG, "✓ PlaylistCacheStorage cleared");
            } catch (Exception e) {
                Log.e(TAG, "✗ Failed to clear PlaylistCacheStorage", e);
            }
            
            // M3U Request Throttler cache
            try {
                // A fresh throttler instance is created just to invalidate its cache.
                M3uRequestThrottler throttler = new M3uRequestThrottler(context);
                throttler.invalidateCache();
                Log.d(TAG, "✓ M3uRequestThrottler cache invalidated");
            } catch (Exception e) {
                Log.e(TAG, "✗ Failed to clear M3uRequestThrottler", e);
            }
            
            // ChannelManager singleton instance and cache
            try {
                // The preloaded categories cache is cleared before the singleton is dropped.
                ChannelManager.clearPreloadedCategoriesCache();
                ChannelManager.clearInstance();
                Log.d(TAG, "✓ ChannelManager cache cleared");
            } catch (Exception e) {
                Log.e(TAG, "✗ Failed to clear ChannelManager", e);
            }
            
            Log.w(TAG, "🎯 ALL FILE CACHES CLEARED - Ready for new playlist");
            
        } catch (Exception e) {
            Log.e(TAG, "Critical error during file cache clearing", e);
        }
    }

    // ==================== Player Resize Mode Management ====================
    public int getPlayerResizeMode() {
        // Stored as a plain int with 0 when absent; this class does not interpret the value.
        return prefs.getInt(KEY_PLAYER_RESIZE_MODE, 0);
    }

    public void setPlayerResizeMode(int resizeMode) {
        prefs.edit().putInt(KEY_PLAYER_RESIZE_MODE, resizeMode).apply();
        Log.d(TAG, "Player resize mode updated to: " + resizeMode);
    }

    // ==================== User Account Management ====================
    public UserAccountInfo getUserAccountInfo() {
        // Reads account fields from tvix_data; missing strings fall back to localized "unknown" or
        // "not available" resources.
        SharedPreferences tvixPrefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        UserAccountInfo info = new UserAccountInfo();
        String unknownValue = context.getString(R.string.settings_value_unknown);
        String notAvailableValue = context.getString(R.string.settings_value_not_available);

        info.deviceId = tvixPrefs.getString("device_mac", unknownValue);

        info.expireDate = tvixPrefs.getString("expire_date", notAvailableValue);
        // is_trial is an int code that getStatusTextRes interprets; it is not a boolean.
        info.isTrial = tvixPrefs.getInt("is_trial", 0);
        info.isExpired = tvixPrefs.getBoolean("is_expired", false);

        // Support info
        info.supportEmail = tvixPrefs.getString(
                "support_email",
                context.getString(R.string.settings_default_support_email)
        );
        info.websiteUrl = tvixPrefs.getString(
                "website_url",
                context.getString(R.string.settings_default_website_url)
        );

        return info;
    }

    // ==================== Clear Settings ====================
    public void clearAllSettings() {
        // Wipes only this class's file, seeded defaults included. Getters then return their
        // fallbacks until a new SettingsManager re-seeds the defaults.
        prefs.edit().clear().apply();
        Log.d(TAG, "All settings cleared");
    }

    /**
     * Clear playlist-related data and notify all activities to refresh
     */
    public void clearPlaylistAndNotify() {
        // Clear playlist-related data
        prefs.edit()
            .remove("xtream_live_order")
            .remove(KEY_PLAYLIST_ID)
            .apply();
        // last_playlist_url lives in tvix_data, where the playlist helper writes it
        context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE).edit()
            .remove("last_playlist_url")
            .apply();
        
        Log.d(TAG, "Playlist data cleared - sending broadcast to activities");
        
        // Send broadcast to notify all activities/fragments to refresh
        Intent intent = new Intent("com.obnolia.PLAYLIST_DELETED");
        // Sends a broadcast with this action string, and receivers listening for it react to the
        // deletion.
        context.sendBroadcast(intent);
    }

    // ==================== Export/Import Settings ====================
    public String exportSettings() {
        // Booleans and numbers keep their JSON type, and string sets become arrays, so that
        // importSettings can store each with its own type. Any failure returns "".
        try {
            // getAll includes every key in this file, parent PIN included.
            JSONObject json = new JSONObject();
            Map<String, ?> all = prefs.getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                Object value = entry.getValue();
                json.put(entry.getKey(), value instanceof Set ? new JSONArray((Set<?>) value) : value);
            }
            return json.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error exporting settings: " + e.getMessage());
            return "";
        }
    }

    /**
     * Parsing happens before any edit, so null or unparsable input writes nothing and returns
     * false. Keys absent from the JSON keep their current values. Each value is written with the
     * type the key holds now, else with its JSON type; an array is written as a string set.
     */
    public boolean importSettings(String jsonSettings) {
        try {
            // Parsing happens before any edit, and apply runs only after the loop, so a value that
            // fails to parse mid-loop discards the whole import.
            JSONObject json = new JSONObject(jsonSettings);
            SharedPreferences.Editor editor = prefs.edit();
            Map<String, ?> current = prefs.getAll();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString gives every JSON value in text form, e.g. true becomes "true", which
                // the typed parsers below convert back.
                String value = json.getString(key);
                Object raw = json.get(key);
                // An existing key's stored type wins. Example: stored int fast_seek_step_seconds
                // with JSON "20" is written as int 20, while a new key with JSON 20 is written by
                // its Integer type.
                Object type = current.containsKey(key) ? current.get(key) : raw;
                // Arrays are always written as string sets, whatever type the key held before.
                if (raw instanceof JSONArray) {
                    JSONArray items = (JSONArray) raw;
                    Set<String> set = new HashSet<>();
                    for (int i = 0; i < items.length(); i++) set.add(items.getString(i));
                    editor.putStringSet(key, set);
                } else if (type instanceof Boolean) {
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                } else if (type instanceof Integer) {
                    editor.putInt(key, Integer.parseInt(value));
                } else if (type instanceof Long) {
                    editor.putLong(key, Long.parseLong(value));
                } else if (type instanceof Float || type instanceof Double) {
                    // Doubles from JSON are narrowed to float, since SharedPreferences has no
                    // double type.
                    editor.putFloat(key, Float.parseFloat(value));
                } else {
                    editor.putString(key, value);
                }
            }
            editor.apply();
            Log.d(TAG, "Settings imported successfully");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error importing settings: " + e.getMessage());
            return false;
        }
    }

    // ==================== Sort Options ====================
    public List<SortOption> getSortOptions() {
        // Builds six options in a fixed order; their keys are the values getSortOrder and
        // setSortOrder use.
        List<SortOption> options = new ArrayList<>();
        options.add(new SortOption(
            "name_asc",
            context.getString(R.string.settings_sort_name_asc),
            context.getString(R.string.settings_sort_name_asc_desc)
        ));
        options.add(new SortOption(
            "name_desc",
            context.getString(R.string.settings_sort_name_desc),
            context.getString(R.string.settings_sort_name_desc_desc)
        ));
        options.add(new SortOption(
            "date_asc",
            context.getString(R.string.settings_sort_date_asc),
            context.getString(R.string.settings_sort_date_asc_desc)
        ));
        options.add(new SortOption(
            "date_desc",
            context.getString(R.string.settings_sort_date_desc),
            context.getString(R.string.settings_sort_date_desc_desc)
        ));
        options.add(new SortOption(
            "rating_asc",
            context.getString(R.string.settings_sort_rating_asc),
            context.getString(R.string.settings_sort_rating_asc_desc)
        ));
        options.add(new SortOption(
            "rating_desc",
            context.getString(R.string.settings_sort_rating_desc),
            context.getString(R.string.settings_sort_rating_desc_desc)
        ));
        return options;
    }

    // ==================== Player Type Management ====================
    public enum PlayerType {
        ANDROID("android"),
        EXOPLAYER("exo"),
        VLC("vlc");

        private final String key;

        PlayerType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Null or any unknown key gives EXOPLAYER, the same default the getters pass to prefs.
         */
        public static PlayerType fromKey(String key) {
            if (key == null) return EXOPLAYER;
            for (PlayerType type : values()) {
                if (type.key.equals(key)) {
                    return type;
                }
            }
            return EXOPLAYER; // Default
        }
    }

    public PlayerType getVodPlayer() {
        // The default key routes through fromKey, so a missing and an unknown stored value both
        // give EXOPLAYER.
        String key = prefs.getString(KEY_VOD_PLAYER, PlayerType.EXOPLAYER.getKey());
        return PlayerType.fromKey(key);
    }

    public void setVodPlayer(PlayerType playerType) {
        // Stores the enum's key string rather than its name, and a null argument throws.
        prefs.edit().putString(KEY_VOD_PLAYER, playerType.getKey()).apply();
        Log.d(TAG, "VOD player set to: " + playerType.name());
    }

    public PlayerType getLivePlayer() {
        // Live playback is stored under its own key, so it can differ from the VOD player.
        String key = prefs.getString(KEY_LIVE_PLAYER, PlayerType.EXOPLAYER.getKey());
        return PlayerType.fromKey(key);
    }

    public void setLivePlayer(PlayerType playerType) {
        prefs.edit().putString(KEY_LIVE_PLAYER, playerType.getKey()).apply();
        Log.d(TAG, "Live TV player set to: " + playerType.name());
    }

    public String getPlayerDisplayName(PlayerType playerType) {
        // A null argument throws in the switch; every enum constant has its own case.
        switch (playerType) {
            case ANDROID:
                return context.getString(R.string.player_type_android);
            case EXOPLAYER:
                return context.getString(R.string.player_type_exo);
            case VLC:
                return context.getString(R.string.player_type_vlc);
            default:
                return context.getString(R.string.player_type_exo);
        }
    }

    /**
     * Same mapping as the display name, using the description resources.
     */
    public String getPlayerDescription(PlayerType playerType) {
        switch (playerType) {
            case ANDROID:
                return context.getString(R.string.player_type_android_desc);
            case EXOPLAYER:
                return context.getString(R.string.player_type_exo_desc);
            case VLC:
                return context.getString(R.string.player_type_vlc_desc);
            default:
                return context.getString(R.string.player_type_exo_desc);
        }
    }

    // ==================== Parent Control Methods ====================

    public boolean isParentControlEnabled() {
        // Reads true when absent, matching the constructor's seeded value.
        return prefs.getBoolean(KEY_PARENT_CONTROL_ENABLED, true);
    }

    public void setParentControlEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_PARENT_CONTROL_ENABLED, enabled).apply();
        Log.d(TAG, "Parent control " + (enabled ? "enabled" : "disabled"));
    }

    /**
     * Returns "" only when the key is missing, for example after clearAllSettings.
     */
    public String getParentControlPin() {
        // Default to empty; the constructor sets 0000 if the PIN is missing
        return prefs.getString(KEY_PARENT_CONTROL_PIN, "");
    }

    public void setParentControlPin(String pin) {
        // Null is stored as "", which verifyParentControlPin treats as the default PIN.
        prefs.edit().putString(KEY_PARENT_CONTROL_PIN, pin != null ? pin : "").apply();
        Log.d(TAG, "Parent control PIN updated");
    }

    /**
     * With parent control off, every input passes. A null or blank entry fails. The saved PIN is
     * compared exactly and untrimmed, so " 1234" does not match "1234".
     */
    public boolean verifyParentControlPin(String enteredPin) {
        if (!isParentControlEnabled()) {
            Log.d(TAG, "Parent control disabled - allowing access");
            return true; // If parent control is disabled, allow access
        }

        if (enteredPin == null || enteredPin.trim().isEmpty()) {
            Log.w(TAG, "Empty PIN entered - access denied");
            return false;
        }

        String savedPin = getParentControlPin();
        if (TextUtils.isEmpty(savedPin)) {
            // If for any reason PIN is empty, compare against default 0000
            savedPin = "0000";
            Log.w(TAG, "No PIN set - using default 0000");
        }

        boolean matches = savedPin.equals(enteredPin);
        Log.d(TAG, "PIN verification: " + (matches ? "SUCCESS" : "FAILED"));
        return matches;
    }

    // Hidden Categories management
    public List<String> getHiddenLiveCategories() {
        // Returns a list copy of the stored set, in the unspecified order of a HashSet.
        Set<String> hiddenSet = prefs.getStringSet(KEY_HIDDEN_LIVE_CATEGORIES, new HashSet<>());
        return new ArrayList<>(hiddenSet);
    }

    public void setHiddenLiveCategories(List<String> categories) {
        // Duplicates collapse into one entry, and null stores an empty set.
        Set<String> set = categories != null ? new HashSet<>(categories) : new HashSet<>();
        prefs.edit().putStringSet(KEY_HIDDEN_LIVE_CATEGORIES, set).apply();
        Log.d(TAG, "Hidden live categories saved: " + set.size());
    }

    public List<String> getHiddenVodCategories() {
        // Reads the same key as getHiddenCategorySet("vod").
        Set<String> hiddenSet = prefs.getStringSet(KEY_HIDDEN_VOD_CATEGORIES, new HashSet<>());
        return new ArrayList<>(hiddenSet);
    }

    public void setHiddenVodCategories(List<String> categories) {
        // Replaces the whole VOD set in one write.
        Set<String> set = categories != null ? new HashSet<>(categories) : new HashSet<>();
        prefs.edit().putStringSet(KEY_HIDDEN_VOD_CATEGORIES, set).apply();
        Log.d(TAG, "Hidden VOD categories saved: " + set.size());
    }

    public List<String> getHiddenSeriesCategories() {
        // Empty when no series categories are hidden.
        Set<String> hiddenSet = prefs.getStringSet(KEY_HIDDEN_SERIES_CATEGORIES, new HashSet<>());
        return new ArrayList<>(hiddenSet);
    }

    public void setHiddenSeriesCategories(List<String> categories) {
        // Same key that hideCategory uses for the "series" and "tv_series" types.
        Set<String> set = categories != null ? new HashSet<>(categories) : new HashSet<>();
        prefs.edit().putStringSet(KEY_HIDDEN_SERIES_CATEGORIES, set).apply();
        Log.d(TAG, "Hidden series categories saved: " + set.size());
    }

    // ==================== Data Classes ====================
    public static class PlaylistInfo {
        /**
         * Plain mutable holder; SettingsManager's own code does not create it.
         */
        public String id;
        public String name;
        public String url;
        public boolean isActive;

        public PlaylistInfo(String id, String name, String url, boolean isActive) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.isActive = isActive;
        }
    }
    
    /**
     * Holds a language code with English and native labels; code is the value used for lookups and
     * saving.
     */
    public static class Language {
        public String code;
        public String name;
        public String nativeName;
        public String flag;
        
        public Language(String code, String name, String nativeName) {
            this.code = code;
            this.name = name;
            this.nativeName = nativeName;
            // Extract flag emoji from name
            if (name != null && name.length() >= 2) {
                String firstTwo = name.substring(0, 2);
                if (isEmoji(firstTwo)) {
                    this.flag = firstTwo;
                } else {
                    this.flag = "";
                }
            } else {
                this.flag = "";
            }
        }
        
        private boolean isEmoji(String str) {
            if (str == null || str.length() < 2) return false;
            // codePointAt reads a surrogate pair as one code point; the range check accepts the
            // regional indicator letters used in flags.
            int codePoint = str.codePointAt(0);
            // Simple emoji detection for flags (regional indicator symbols)
            return codePoint >= 0x1F1E6 && codePoint <= 0x1F1FF;
        }
    }

    public static class SortOption {
        public String key;
        public String displayName;
        public String description;

        public SortOption(String key, String displayName, String description) {
            this.key = key;
            this.displayName = displayName;
            this.description = description;
        }
    }

    public static class UserAccountInfo {
        public String deviceId;
        public String expireDate;
        public int isTrial;
        public boolean isExpired;
        public String supportEmail;
        public String websiteUrl;

        /**
         * Expiry takes priority: an expired account reports expired whatever isTrial holds.
         * Otherwise 1 gives trial, 2 gives activated, and any other value gives active.
         */
        public int getStatusTextRes() {
            if (isExpired) {
                return R.string.settings_account_status_expired;
            }
            if (isTrial == 1) {
                return R.string.settings_account_status_trial;
            }
            if (isTrial == 2) {
                return R.string.settings_account_status_activated;
            }
            return R.string.settings_account_status_active;
        }

        public String getStatusText(Context context) {
            // A null context yields "" instead of a resource lookup.
            if (context == null) {
                return "";
            }
            return context.getString(getStatusTextRes());
        }
    }
}
