/*
 * Computes the home-screen grid (column count, tile size, gaps, top margin and label text size)
 * from the display's size in dp and whether the device is a TV, and stores the result in private
 * SharedPreferences. getProfile measures the display first. It returns the stored profile when
 * both its format version and its stored width and height in dp match the current ones. Otherwise
 * it computes a fresh profile, saves it over the single stored one and returns it. The class holds
 * no state of its own; all reads and writes go through the Context passed in.
 */
package com.obnolia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.obnolia.managers.DeviceManager;

/**
 * Calculates and caches responsive grid metrics for the home screen based on the current device profile.
 */
public final class HomeLayoutProfileManager {

    private static final String PREF_NAME = "home_layout_profile";
    /**
     * A stored profile whose version differs from this one is ignored by loadProfile and
     * recomputed, so raising it discards every stored profile after the sizing rules change.
     */
    private static final int CURRENT_VERSION = 4;
    private static final String KEY_VERSION = "version";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_TILE = "tile_px";
    private static final String KEY_H_GAP = "h_gap_px";
    private static final String KEY_V_GAP = "v_gap_px";
    private static final String KEY_MARGIN = "top_margin_px";
    private static final String KEY_LABEL_SP = "label_sp";
    private static final String KEY_WIDTH_DP = "width_dp";
    private static final String KEY_HEIGHT_DP = "height_dp";

    private HomeLayoutProfileManager() {
    }

    /**
     * Runs the load-or-compute path only so that a profile gets written to preferences; the
     * returned profile is discarded.
     */
    public static void ensureProfileCached(Context context) {
        getProfile(context);
    }

    public static Profile getProfile(Context context) {
        DeviceMetrics metrics = captureMetrics(context);
        // Width and height are compared exactly, so rotating the screen, which swaps them, counts
        // as a different display and triggers a recompute.
        Profile cached = loadProfile(context, metrics.widthDp, metrics.heightDp);
        if (cached != null) {
            return cached;
        }

        Profile computed = calculateProfile(context, metrics);
        // The write is made with apply(), so it completes asynchronously; the profile returned
        // here does not wait for it.
        saveProfile(context, computed);
        return computed;
    }

    private static Profile calculateProfile(Context context, DeviceMetrics metrics) {
        // The TV tiers are chosen by the longer side and the other tiers by the shorter side, so
        // one screen gets the same sizes in either orientation.
        int primaryDp = Math.max(metrics.widthDp, metrics.heightDp);
        int secondaryDp = Math.min(metrics.widthDp, metrics.heightDp);
        // Inside the TV branch this is always true, so every TV tier at 760 dp and above gives 3
        // columns and only the smallest TV tier gives 2.
        boolean preferThreeColumns = metrics.isTv;

        float density = context.getResources().getDisplayMetrics().density;
        float desiredTileDp;
        float desiredMarginDp;
        int columns;

        // Example: a TV reporting 1920x1080 dp has primaryDp 1920, which is at least 1700, giving
        // 3 columns, 300 dp tiles and a 78 dp margin.
        if (metrics.isTv) {
            if (primaryDp >= 1700) {
                columns = preferThreeColumns ? 3 : 2;
                desiredTileDp = 300f;
                desiredMarginDp = 78f;
            } else if (primaryDp >= 1400) {
                columns = preferThreeColumns ? 3 : 2;
                desiredTileDp = 270f;
                desiredMarginDp = 70f;
            } else if (primaryDp >= 1100) {
                columns = preferThreeColumns ? 3 : 2;
                desiredTileDp = 250f;
                desiredMarginDp = 64f;
            } else if (primaryDp >= 900) {
                columns = preferThreeColumns ? 3 : 2;
                desiredTileDp = 230f;
                desiredMarginDp = 58f;
            } else if (primaryDp >= 760) {
                columns = preferThreeColumns ? 3 : 2;
                desiredTileDp = 210f;
                desiredMarginDp = 52f;
            } else {
                columns = 2;
                desiredTileDp = 190f;
                desiredMarginDp = 48f;
            }
        } else {
            // Example: a phone reporting 411x891 dp has secondaryDp 411, which is below 520,
            // giving 2 columns, 140 dp tiles and a 28 dp margin.
            if (secondaryDp >= 720) {
                columns = 3;
                desiredTileDp = 190f;
                desiredMarginDp = 42f;
            } else if (secondaryDp >= 600) {
                columns = 3;
                desiredTileDp = 170f;
                desiredMarginDp = 36f;
            } else if (secondaryDp >= 520) {
                columns = 2;
                desiredTileDp = 160f;
                desiredMarginDp = 32f;
            } else {
                columns = 2;
                desiredTileDp = 140f;
                desiredMarginDp = 28f;
            }
        }

        int tilePx = Math.round(desiredTileDp * density);
        // Gaps scale with the tile (14% across, 10% down) but never drop below 20 dp and 16 dp. At
        // density 2.625 with 140 dp tiles, 140*0.14*2.625 rounds to 51 px, and the 20 dp floor of
        // 53 px wins.
        int hGapPx = Math.max(Math.round(desiredTileDp * 0.14f * density), dp(context, 20));
        int vGapPx = Math.max(Math.round(desiredTileDp * 0.10f * density), dp(context, 16));
        // Subtracting 48 makes every non-TV tier negative, so phones and tablets always get the 16
        // dp floor. TVs get 12 dp for the smallest tier and 30 dp for the largest (78 - 48).
        float adjustedMargin = desiredMarginDp - 48f;
        adjustedMargin = Math.max(adjustedMargin, metrics.isTv ? 12f : 16f);
        int topMarginPx = Math.round(adjustedMargin * density);
        // One twelfth of the tile size, with a floor of 14 sp: a 140 dp tile gives 14 and a 300 dp
        // tile gives 25.
        float labelSp = Math.max(14f, desiredTileDp / 12f);

        return new Profile(columns, tilePx, hGapPx, vGapPx, topMarginPx, labelSp,
                metrics.widthDp, metrics.heightDp);
    }

    private static void saveProfile(Context context, Profile profile) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit()
                .putInt(KEY_VERSION, CURRENT_VERSION)
                .putInt(KEY_COLUMNS, profile.columns)
                .putInt(KEY_TILE, profile.tilePx)
                .putInt(KEY_H_GAP, profile.horizontalGapPx)
                .putInt(KEY_V_GAP, profile.verticalGapPx)
                .putInt(KEY_MARGIN, profile.topMarginPx)
                .putInt(KEY_WIDTH_DP, profile.widthDp)
                .putInt(KEY_HEIGHT_DP, profile.heightDp)
                .putFloat(KEY_LABEL_SP, profile.labelSp)
                .apply();
    }

    private static Profile loadProfile(Context context, int currentWidthDp, int currentHeightDp) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sp.getInt(KEY_VERSION, -1) != CURRENT_VERSION) {
            return null;
        }
        int storedWidth = sp.getInt(KEY_WIDTH_DP, -1);
        int storedHeight = sp.getInt(KEY_HEIGHT_DP, -1);
        if (storedWidth != currentWidthDp || storedHeight != currentHeightDp) {
            return null;
        }

        int columns = sp.getInt(KEY_COLUMNS, -1);
        int tile = sp.getInt(KEY_TILE, -1);
        int hGap = sp.getInt(KEY_H_GAP, -1);
        int vGap = sp.getInt(KEY_V_GAP, -1);
        int margin = sp.getInt(KEY_MARGIN, -1);
        float labelSp = sp.getFloat(KEY_LABEL_SP, -1f);

        // Missing keys read back as -1 and fail these checks, so a partial or damaged entry is
        // recomputed. Gaps and margin may be zero, but columns, tile and label size must be
        // positive.
        if (columns <= 0 || tile <= 0 || hGap < 0 || vGap < 0 || margin < 0 || labelSp <= 0f) {
            return null;
        }

        // The stored dimensions equal the current ones at this point, because of the check above.
        return new Profile(columns, tile, hGap, vGap, margin, labelSp, storedWidth, storedHeight);
    }

    private static int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    private static DeviceMetrics captureMetrics(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;
        // The cast truncates, for example 1080 px / 2.625 = 411.43 becomes 411 dp, and the stored
        // profile is matched against this truncated value.
        int widthDp = (int) (dm.widthPixels / density);
        int heightDp = (int) (dm.heightPixels / density);
        boolean isTv = DeviceManager.isTvDevice(context);
        return new DeviceMetrics(widthDp, heightDp, isTv);
    }

    /**
     * Immutable result. Its pixel fields are valid for the density in force when it was computed,
     * and widthDp and heightDp are the dimensions it was computed for.
     */
    public static final class Profile {
        public final int columns;
        public final int tilePx;
        public final int horizontalGapPx;
        public final int verticalGapPx;
        public final int topMarginPx;
        public final float labelSp;
        public final int widthDp;
        public final int heightDp;

        private Profile(int columns, int tilePx, int horizontalGapPx,
                        int verticalGapPx, int topMarginPx, float labelSp,
                        int widthDp, int heightDp) {
            this.columns = columns;
            this.tilePx = tilePx;
            this.horizontalGapPx = horizontalGapPx;
            this.verticalGapPx = verticalGapPx;
            this.topMarginPx = topMarginPx;
            this.labelSp = labelSp;
            this.widthDp = widthDp;
            this.heightDp = heightDp;
        }
    }

    private static final class DeviceMetrics {
        final int widthDp;
        final int heightDp;
        final boolean isTv;

        DeviceMetrics(int widthDp, int heightDp, boolean isTv) {
            this.widthDp = widthDp;
            this.heightDp = heightDp;
            this.isTv = isTv;
        }
    }
}
