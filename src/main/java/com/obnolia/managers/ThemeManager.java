/*
 * A process-wide singleton keeps the chosen theme and accent colour in the "theme_prefs"
 * preferences file. applyTheme saves the theme ID, then maps it to an AppCompat night mode.
 * getCurrentTheme and applySavedTheme read that ID back, defaulting to DARK. Accent colours are
 * only stored and read; this code maps none of them to a night mode.
 */
package com.obnolia.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * ThemeManager - Gestionnaire centralisé des thèmes et styles
 * Fournit des thèmes prédéfinis et la personnalisation des couleurs
 */
public class ThemeManager {

    private static final String TAG = "ThemeManager";
    private static final String PREFS_NAME = "theme_prefs";
    private static final String KEY_THEME = "selected_theme";
    private static final String KEY_ACCENT = "accent_color";

    /**
     * volatile makes a fully built instance visible to other threads under double-checked locking
     * in getInstance.
     */
    private static volatile ThemeManager instance;
    private final Context context;
    private final SharedPreferences prefs;

    public enum Theme {
        LIGHT("light"),
        DARK("dark"),
        AUTO("auto"),
        CLASSIC("classic"),
        MATERIAL("material");   // Material Design

        public final String id;

        Theme(String id) {
            this.id = id;
        }

        /**
         * Unknown and null IDs both fall back to DARK, because equals(null) is false for every
         * constant.
         */
        public static Theme fromId(String id) {
            for (Theme theme : values()) {
                if (theme.id.equals(id)) return theme;
            }
            return DARK;
        }
    }

    public enum AccentColor {
        BLUE("#2196F3"),
        GREEN("#4CAF50"),
        ORANGE("#FF9800"),
        PURPLE("#9C27B0"),
        RED("#F44336"),
        TEAL("#009688");

        public final String hex;

        AccentColor(String hex) {
            this.hex = hex;
        }
    }

    private ThemeManager(Context context) {
        // The application context is kept, so the singleton does not retain the Activity passed to
        // the first getInstance call.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static ThemeManager getInstance(Context context) {
        // The context passed by later callers is ignored once the instance exists.
        if (instance == null) {
            synchronized (ThemeManager.class) {
                if (instance == null) {
                    instance = new ThemeManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Applique un thème spécifique
     */
    public void applyTheme(Theme theme) {
        // The ID is saved before the night mode changes, so getCurrentTheme reports the new theme
        // even while the switch is in progress.
        prefs.edit().putString(KEY_THEME, theme.id).apply();

        switch (theme) {
            case LIGHT:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                Log.d(TAG, "Applied LIGHT theme");
                break;
            case DARK:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                Log.d(TAG, "Applied DARK theme");
                break;
            case AUTO:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                Log.d(TAG, "Applied AUTO theme (follows system)");
                break;
            // CLASSIC uses the same night mode as DARK, and MATERIAL the same as AUTO; the saved
            // ID is what tells them apart.
            case CLASSIC:
                // Thème classique - sombre
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                Log.d(TAG, "Applied CLASSIC theme");
                break;
            case MATERIAL:
                // Thème Material Design - suit le système
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                Log.d(TAG, "Applied MATERIAL theme");
                break;
        }
    }

    /**
     * Obtient le thème actuel
     */
    public Theme getCurrentTheme() {
        // With nothing saved, this returns DARK, so applySavedTheme on a fresh install forces
        // night mode on and stores "dark".
        String themeId = prefs.getString(KEY_THEME, Theme.DARK.id);
        return Theme.fromId(themeId);
    }

    /**
     * Définit la couleur d'accent
     */
    public void setAccentColor(AccentColor color) {
        // The enum constant's name, such as "BLUE", is stored, not its hex value, so
        // getAccentColor can rebuild it with valueOf.
        prefs.edit().putString(KEY_ACCENT, color.name()).apply();
        Log.d(TAG, "Accent color set to: " + color.name());
    }

    /**
     * Obtient la couleur d'accent actuelle
     */
    public AccentColor getAccentColor() {
        String colorName = prefs.getString(KEY_ACCENT, AccentColor.BLUE.name());
        try {
            // A stored name that matches no constant throws IllegalArgumentException, which maps
            // to BLUE.
            return AccentColor.valueOf(colorName);
        } catch (IllegalArgumentException e) {
            return AccentColor.BLUE;
        }
    }

    /**
     * Vérifie si le thème enregistré est sombre
     */
    public boolean isDarkTheme() {
        Theme theme = getCurrentTheme();
        // Only the saved choice is checked, so AUTO and MATERIAL return false even when the system
        // is in night mode.
        return theme == Theme.DARK || theme == Theme.CLASSIC;
    }

    /**
     * Applique le thème sauvegardé
     */
    public void applySavedTheme() {
        Theme savedTheme = getCurrentTheme();
        // Re-applying writes the same ID back and sets the night mode for the saved theme.
        applyTheme(savedTheme);
    }
}
