/*
 * Drives the home screen: five section tiles, a top bar with playlist switch, refresh, settings
 * and network label, movie rows, clock, weather and subscription expiry date. onCreate applies
 * language and theme, then queues device and timezone lookups on a single-thread executor that
 * onResume reuses for home rows and playlist checks. handleTileClick debounces clicks with
 * isNavigating and a cooldown, and per-section timestamps decide whether a timed loading dialog
 * comes first. One network callback toggles the offline overlay between onStart and onStop,
 * another updates the status label. Stored expiry dates drive the date blink and a daily warning.
 */
package com.obnolia.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.BuildConfig;
import com.obnolia.R;
import com.obnolia.adapters.HomePosterRowAdapter;
import com.obnolia.data.DefaultPlaylistRepository;
import com.obnolia.data.PlaylistRepository;
import com.obnolia.managers.ChannelManager;
import com.obnolia.managers.DeviceManager;
import com.obnolia.managers.MovieFavoritesManager;
import com.obnolia.managers.MovieRecentsManager;
import com.obnolia.managers.MovieRepository;
import com.obnolia.managers.SeriesManager;
import com.obnolia.managers.SettingsManager;
import com.obnolia.managers.UnifiedContentManager;
import com.obnolia.managers.WeatherManager;
import com.obnolia.models.Movie;
import com.obnolia.models.MovieCategory;
import com.obnolia.network.M3uRequestThrottler;
import com.obnolia.network.NetworkModule;
import com.obnolia.optimization.PerformanceOptimizer;
import com.obnolia.optimization.RecyclerViewOptimizer;
import com.obnolia.services.TvixApiService;
import com.obnolia.ui.Toasts;
import com.obnolia.ui.TvixSplashView;
import com.obnolia.utils.HomeLayoutProfileManager;
import com.obnolia.utils.PlaylistFilterUtils;
import com.obnolia.utils.PlaylistPreferenceHelper;
import com.obnolia.utils.PlaylistSwitchUtils;
import com.obnolia.utils.TVFocusManager;
import com.obnolia.utils.TouchClickHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnFocusChangeListener so the five tiles can share one focus listener, onFocusChange
 * below, which only logs in debug builds; the top bar buttons get their own lambda listeners
 * instead.
 */
public class SimpleMainActivity extends AppCompatActivity implements View.OnFocusChangeListener {

    private static final String TAG = "SimpleMainActivity";
    /**
     * Preference file that holds the playlist_data JSON, the three Xtream fields, the stored
     * expiry and purchase dates and the last VOD and series categories; handleTileClick,
     * getPlaylistEntries, fetchAndDisplaySubscriptionDate and maybeShowPlaylistExpiryWarning all
     * read from this one file.
     */
    private static final String PREFS_TVIX = "tvix_data";
    private static final String PREF_PLAYLIST_DATA = "playlist_data";
    /**
     * Expiry and purchase dates are stored as UTC yyyy-MM-dd strings by
     * fetchAndDisplaySubscriptionDate and read back through parseExpireDateMillis, so the format
     * written and the first format tried there must stay in step.
     */
    private static final String KEY_EXPIRE_DATE = "expire_date";
    private static final String KEY_PURCHASE_DATE = "playlist_purchase_date";
    private static final String PREF_XTREAM_HOST = "xtream_host";
    private static final String PREF_XTREAM_USERNAME = "xtream_username";
    private static final String PREF_XTREAM_PASSWORD = "xtream_password";
    /**
     * Warning counters live in their own file. Keys are a prefix plus the expiry ISO date, an
     * underscore and the provider code, so a new expiry date or a different provider starts a
     * fresh per-day count.
     */
    private static final String WARNING_PREFS = "tvix_warning_prefs";
    private static final String WARNING_DAY_PREFIX = "warning_day_";
    private static final String WARNING_COUNT_PREFIX = "warning_count_";

    private LinearLayout liveTvTile;
    private LinearLayout moviesTile;
    private LinearLayout seriesTile;
    private LinearLayout liveFavTile;
    private LinearLayout replayTile;
    private WifiManager wifiManager;
    private TvixApiService apiService;
    private UnifiedContentManager contentManager;
    private DeviceManager.DeviceInfo deviceInfo;
    /**
     * Being single-threaded, tasks run one after another in submission order: the device lookup
     * and timezone fetch from onCreate, then the home-row and M3U tasks queued on each onResume.
     * onDestroy shuts it down.
     */
    private ExecutorService backgroundExecutor;  // Background thread for non-UI work
    /**
     * Framework AlertDialog shown by showLoadingDialog; held here so dismissLoadingDialog and
     * onDestroy can close it and avoid a leaked window.
     */
    private AlertDialog loadingDialog;
    /**
     * Looked up in fetchAndDisplaySubscriptionDate; stays null if the layout lacks the view, in
     * which case the blink methods return without touching it.
     */
    private TextView subscriptionDateTextView;
    /**
     * blinkHandler and blinkRunnable are non-null only while the expiry date blinks;
     * stopBlinkAnimation clears both, which is how a second start avoids stacking two repeating
     * runnables.
     */
    private Handler blinkHandler;
    private Runnable blinkRunnable;
    /**
     * Main-looper handler that reposts monitoringRunnable every 30 seconds from
     * startApiFrequencyMonitoring; onDestroy removes the pending run.
     */
    private Handler monitoringHandler;
    private Runnable monitoringRunnable;

    private PerformanceOptimizer performanceOptimizer;
    // Top bar actions (TextViews)
    private TextView changePlaylistButton;
    private TextView refreshPlaylistButton;
    private ImageView settingsButton;
    private TextView networkStatusText;
    private ImageView networkStatusIcon;
    private View refreshOverlay;
    private ConnectivityManager connectivityManager;
    /**
     * networkCallback drives the no-internet overlay and is registered in onStart and removed in
     * onStop; networkStatusCallback drives the top-bar label and is registered once in
     * startNetworkMonitoring and removed in onDestroy.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager.NetworkCallback networkStatusCallback;
    private View noInternetOverlay;
    /**
     * Tracks whether networkCallback is currently registered, so repeated onStart or onStop calls
     * neither register it twice nor unregister it when absent.
     */
    private boolean networkCallbackRegistered;
    // Lifecycle control variables
    private volatile boolean isNavigating = false;
    /**
     * Volatile because these flags are read in handleTileClick and written from delayed
     * main-thread runnables and lifecycle callbacks. isNavigating is cleared 350 ms after a start,
     * on errors, for unknown actions and in onResume; while it is true, tile clicks are dropped.
     */
    private volatile boolean isDestroyed = false;
    private long lastNavigationTime = 0;
    /**
     * Measured from the last click that passed the isNavigating check, even if that attempt later
     * aborted for lifecycle or missing playlist data.
     */
    private static final long NAVIGATION_COOLDOWN = 1000; // 1 second cooldown
    /**
     * Window during which reopening a section skips its loading dialog. Example: movies opened at
     * t=0 shows the 1.5 s dialog; reopening at t=90 s goes straight in; at t=130 s the 120 s
     * window has passed and the dialog shows again.
     */
    private static final long CONTENT_CACHE_DURATION = 2 * 60 * 1000L; // 2 minutes
    /**
     * Zero start values make the first click of each section fall outside the window, so the first
     * visit shows the loading dialog.
     */
    private long lastLiveTvLoadTime = 0L;
    private long lastMoviesLoadTime = 0L;
    private long lastSeriesLoadTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A true block_auto_nav flag in tvix_prefs makes the activity finish before any view,
            // executor or callback is created; a failure while reading is swallowed and startup
            // continues normally.
            android.content.SharedPreferences prefs = getSharedPreferences("tvix_prefs", MODE_PRIVATE);
            boolean block = prefs.getBoolean("block_auto_nav", false);
            if (block) {
                Log.w(TAG, "Auto-navigation to Home blocked by Settings; finishing SimpleMainActivity");
                finish();
                return;
            }
        } catch (Exception ignore) {}
        
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "SimpleMainActivity onCreate started");
        }
        
        // Apply auto language detection if no language is set yet
        try {
            // StrictMode is loosened to allow disk reads just for the SettingsManager calls and
            // restored in finally, so the rest of the main thread keeps the previous policy even
            // if the language step throws.
            android.os.StrictMode.ThreadPolicy oldPolicy = android.os.StrictMode.getThreadPolicy();
            android.os.StrictMode.setThreadPolicy(new android.os.StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskReads().build());
            try {
                SettingsManager settingsManager = new SettingsManager(this);
                settingsManager.applyAutoLanguageIfEmpty(this);
            } finally {
                android.os.StrictMode.setThreadPolicy(oldPolicy);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error applying auto language", e);
        }
        
        // Apply saved theme (handles Daylight/Midnight)
        try {
            // setTheme has to run before setContentView so the chosen style applies to the
            // inflated layout. Any key other than daylight, including null, selects the Midnight
            // style.
            android.os.StrictMode.ThreadPolicy oldPolicy = android.os.StrictMode.getThreadPolicy();
            android.os.StrictMode.setThreadPolicy(new android.os.StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskReads().build());
            try {
                SettingsManager sm = new SettingsManager(this);
                String theme = sm.getCurrentThemeKey();
                if ("daylight".equalsIgnoreCase(theme)) {
                    setTheme(R.style.AppTheme_Daylight);
                } else {
                    setTheme(R.style.AppTheme_Midnight);
                }
            } finally {
                android.os.StrictMode.setThreadPolicy(oldPolicy);
            }
        } catch (Exception ignore) {}
        
        // Log localized strings at startup
        String appName = getString(R.string.app_name);
        String liveTV = getString(R.string.live_tv);
        String movies = getString(R.string.movies);
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Language Test - App Name: " + appName + ", Live TV: " + liveTV + ", Movies: " + movies);
        }
        
        // Every findViewById below depends on this layout being set; the wallpaper and tile-size
        // steps that follow need its views.
        setContentView(R.layout.activity_simple_main);

        // Apply user-selected wallpaper as background
        applyWallpaperBackground();
        // Adjust Home tiles per row depending on device profile
        adjustHomeTilesPerRow();
        // Handle back button using OnBackPressedDispatcher
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Registered with this activity as lifecycle owner and enabled from the start, so back
            // presses routed through the dispatcher open the exit dialog instead of finishing;
            // onKeyDown separately catches KEYCODE_BACK key downs.
            @Override
            public void handleOnBackPressed() {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "OnBackPressedCallback triggered");
                    }
                showExitDialog();
            }
        });
        
        // Background executor for background operations
        backgroundExecutor = Executors.newSingleThreadExecutor();
        
        // Performance optimizer with memory monitoring
        performanceOptimizer = PerformanceOptimizer.getInstance(this);
        performanceOptimizer.startMemoryMonitoring();
        
        // Device manager; device info is fetched in background
        try {
            // DeviceManager is built on the main thread, but getDeviceInfo runs on the executor.
            // deviceInfo is written there and read on the main thread after runOnUiThread, so
            // updateDeviceMacDisplay and loadPlaylistsFromApi see the value; loadPlaylistsFromApi
            // returns early while deviceInfo is null, which is why it is started from here.
            DeviceManager manager = new DeviceManager(this);
            
            backgroundExecutor.execute(() -> {
                try {
                    deviceInfo = manager.getDeviceInfo();
                    // Update UI on main thread after background fetch
                    runOnUiThread(() -> {
                        updateDeviceMacDisplay();
                        // When the launcher passed content_preloaded, the playlist fetch from the
                        // API is skipped and only the MAC label is refreshed.
                        if (!getIntent().getBooleanExtra("content_preloaded", false)) {
                            loadPlaylistsFromApi();
                        }
                    });
                } catch (Exception e) {
                    // On failure deviceInfo stays null, so the MAC label keeps its layout text and
                    // no playlist fetch from the API starts here.
                    Log.w(TAG, "Device info fetch failed: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "DeviceManager init failed: " + e.getMessage());
        }
        
        // Initialize TVIX API service
        apiService = new TvixApiService(this);
        
        // API frequency monitoring
        startApiFrequencyMonitoring();
        
        // Check if we started from LoadingActivity with network error
        boolean networkError = getIntent().getBooleanExtra("networkError", false);
        boolean demoMode = getIntent().getBooleanExtra("demoMode", false);
        
        // networkError only shows the offline toast and demoMode only logs; neither changes the
        // rest of startup.
        if (networkError) {
            Log.w(TAG, "Network error detected from LoadingActivity - running in offline mode");
            showNetworkErrorToast();
        } else if (demoMode) {
            Log.i(TAG, "Demo mode enabled");
        }
        
        // Created for loadPlaylistContent; onDestroy drops the reference.
        contentManager = new UnifiedContentManager(this);
        
        // Initialize clock and get IP-based timezone
        initClock();
        
        // Initialize device MAC display
        updateDeviceMacDisplay();
        
        // Initialize weather widget
        initWeather();
        
        // Check if content was preloaded in LoadingActivity
        boolean contentPreloaded = getIntent().getBooleanExtra("content_preloaded", false);
        
        // Both branches only log; whether playlists are fetched is decided in the device-info task
        // above.
        if (contentPreloaded) {
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "Content already preloaded in LoadingActivity - skipping API reload");
            }
        } else {
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "Content not preloaded - will load on demand");
            }
            // Playlists are loaded from the API once the device info fetched above arrives.
        }
        
        // Wires the tiles and gives liveTvTile focus; initializeTopBar runs after it and starts
        // the status-label callback, and setupNetworkMonitoring comes later still.
        initializeViews();
        
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "SimpleMainActivity initialization completed");
        }

        // Top bar actions
        initializeTopBar();

        // Fetch and display real subscription date / status from API
        fetchAndDisplaySubscriptionDate();

        // Monitor network availability and block Home when offline
        setupNetworkMonitoring();

        // Create home loading overlay at runtime
        try {
            // Full-screen dimming layer at about 70% black alpha (0xB3), clickable and focusable
            // so that, when visible, it takes touches and focus away from the views beneath. Added
            // to the content root after the no-internet overlay, so it stacks above it.
            android.widget.FrameLayout root = findViewById(android.R.id.content);
            android.widget.FrameLayout overlay = new android.widget.FrameLayout(this);
            overlay.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
            overlay.setBackgroundColor(0xB3000000);
            overlay.setClickable(true);
            overlay.setFocusable(true);
            overlay.setVisibility(View.GONE);

            // TvixSplashView is centred at 56 dp tall with wrap-content width.
            TvixSplashView dots = new TvixSplashView(this);
            android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                dp(56));
            lp.gravity = android.view.Gravity.CENTER;
            dots.setLayoutParams(lp);
            overlay.addView(dots);

            if (root != null) root.addView(overlay);
            homeLoadingOverlay = overlay;
        } catch (Exception ignored) {
            // Fallback: if anything fails, skip adding a loading overlay
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The overlay callback is live only while the activity is visible. With no network present
        // no callback fires, so the current state is read directly right after registering to show
        // or hide the overlay.
        registerNetworkCallback();
        evaluateInitialNetworkState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with onStart; the status-label callback stays registered until onDestroy.
        unregisterNetworkCallback();
    }


    /**
     * Called from onCreate and again in onResume, so a wallpaper chosen in settings shows on
     * return. If the ImageView ends with no drawable, bg_main_network replaces it; without the
     * ImageView, the content root background is set, falling back to bg_main_network if that
     * throws.
     */
    private void applyWallpaperBackground() {
        try {
            SettingsManager settingsManager = new SettingsManager(this);
            int wallpaper = settingsManager.getWallpaperDrawableId();
            ImageView bgImageView = findViewById(R.id.homeBackgroundImage);
            if (bgImageView != null) {
                bgImageView.setImageResource(wallpaper);
                if (bgImageView.getDrawable() == null) {
                    bgImageView.setImageResource(R.drawable.bg_main_network);
                }
            } else {
                View root = findViewById(android.R.id.content);
                if (root != null) {
                    try {
                        root.setBackgroundResource(wallpaper);
                    } catch (Exception e) {
                        root.setBackgroundResource(R.drawable.bg_main_network);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to apply wallpaper: " + e.getMessage());
        }
    }

    /**
     * Puts all Flow-referenced tiles on one row: the wrap count equals the number of referenced
     * ids, gaps and top margin come from HomeLayoutProfileManager, and the tile size is computed
     * after layout by the posted runnable. Returns early when tiles_flow is not a Flow.
     */
    private void adjustHomeTilesPerRow() {
        try {
            View flowView = findViewById(R.id.tiles_flow);
            View containerView = findViewById(R.id.tiles_container);
            if (!(flowView instanceof Flow)) {
                return;
            }
            final Flow flow = (Flow) flowView;

            // Read referenced ids to compute desired tiles per row
            int[] ids = flow.getReferencedIds();
            // With no referenced ids the count falls back to 5, matching the five tile ids handled
            // in applyTileSize.
            final int desiredTiles = (ids != null && ids.length > 0) ? ids.length : 5;

            // Configure flow wrap mode (0 = no wrap)
            flow.setWrapMode(0);
            flow.setMaxElementsWrap(desiredTiles);

            // Apply responsive layout profile gaps
            HomeLayoutProfileManager.Profile profile = HomeLayoutProfileManager.getProfile(this);
            flow.setHorizontalGap(profile.horizontalGapPx);
            flow.setVerticalGap(profile.verticalGapPx);

            // Top spacing between header and tiles per profile
            if (containerView != null && containerView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) containerView.getLayoutParams();
                // Only reassigns layout params when the margin differs, avoiding a relayout when
                // the profile already matches.
                if (mlp.topMargin != profile.topMarginPx) {
                    mlp.topMargin = profile.topMarginPx;
                    containerView.setLayoutParams(mlp);
                }
            }

            // Compute and apply tile size after layout to ensure correct container width
            Runnable adjust = () -> {
                try {
                    int availableWidth;
                    if (containerView != null) {
                        // The container width is 0 before the first layout pass, which is why this
                        // runs posted and falls back to the screen width when the width is not yet
                        // known.
                        availableWidth = containerView.getWidth();
                    } else {
                        availableWidth = 0;
                    }
                    if (availableWidth <= 0) {
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        availableWidth = dm.widthPixels;
                    }
                    int horizontalPadding;
                    if (containerView != null) {
                        horizontalPadding = containerView.getPaddingStart() + containerView.getPaddingEnd();
                    } else {
                        horizontalPadding = dp(16);
                    }
                    // Example: width 1920, padding 64, 5 tiles, gap 40 gives gaps 160 and usable
                    // 1696, candidate 339; a profile tile of 220 stays 220. At width 1000 usable
                    // is 776, candidate 155, which replaces 220. A non-positive usable width keeps
                    // the profile size.
                    int totalGaps = (desiredTiles - 1) * profile.horizontalGapPx;
                    int usable = availableWidth - horizontalPadding - totalGaps;
                    int tilePx = profile.tilePx;
                    if (usable > 0) {
                        int candidate = usable / desiredTiles;
                        if (candidate > 0) {
                            tilePx = Math.min(profile.tilePx, candidate);
                        }
                    }
                    // Guards a non-positive profile size. The label below scales with
                    // tileAtCurrent over profile size, clamped between 12 sp and profile.labelSp;
                    // e.g. labelSp 18 and tile 155 of 220 gives 18 x 0.705, about 12.7 sp.
                    if (tilePx <= 0) {
                        tilePx = dp(90);
                    }

                    // Scale label slightly with tile size
                    float labelSp = Math.max(12f, Math.min(profile.labelSp, profile.labelSp * (tilePx / (float) Math.max(profile.tilePx, 1))));

                    // Helper flow wrap per row (set again to be safe)
                    flow.setMaxElementsWrap(desiredTiles);

                    // Apply to each tile
                    applyTileSize(tilePx, labelSp);

                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Tile layout -> containerPx=" + availableWidth + ", desired=" + desiredTiles + ", applied=" + desiredTiles + ", tilePx=" + tilePx);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "adjustHomeTilesPerRow: " + e.getMessage());
                }
            };

            // Posting defers the computation until the container has been measured; without a
            // container it runs at once against the screen width.
            if (containerView != null) {
                containerView.post(adjust);
            } else {
                adjust.run();
            }
        } catch (Throwable t) {
            // Catches Throwable so a layout failure cannot crash onCreate; the tiles keep their
            // XML sizes.
            Log.w(TAG, "adjustHomeTilesPerRow failed: " + t.getMessage());
        }
    }

    /**
     * Sets each tile's width to sizePx, its first child, when a FrameLayout, to a sizePx square,
     * and its second child, when a TextView, to labelSp. It relies on this child order; ids that
     * are missing or not LinearLayouts are skipped.
     */
    private void applyTileSize(int sizePx, float labelSp) {
        int[] tileIds = new int[] { R.id.liveTvTile, R.id.moviesTile, R.id.seriesTile, R.id.liveFavTile, R.id.replayTile };
        for (int id : tileIds) {
            View v = findViewById(id);
            if (!(v instanceof LinearLayout)) continue;
            LinearLayout tile = (LinearLayout) v;
            // Keep wrapper width equal to the inner circle diameter
            android.view.ViewGroup.LayoutParams plRoot = tile.getLayoutParams();
            if (plRoot != null) {
                plRoot.width = sizePx;
                tile.setLayoutParams(plRoot);
            }
            // Adjust circle container (first child)
            if (tile.getChildCount() > 0 && tile.getChildAt(0) instanceof android.widget.FrameLayout) {
                android.widget.FrameLayout circle = (android.widget.FrameLayout) tile.getChildAt(0);
                ViewGroup.LayoutParams lp = circle.getLayoutParams();
                lp.width = sizePx;
                lp.height = sizePx;
                circle.setLayoutParams(lp);
            }
            // Adjust label size (second child if exists)
            if (tile.getChildCount() > 1 && tile.getChildAt(1) instanceof TextView) {
                TextView label = (TextView) tile.getChildAt(1);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelSp);
            }
        }
    }

    /**
     * IP-based timezone detection with ipapi.co and ip-api.com fallback.
     * Fetches the user's timezone from their IP address and sets it for the clock.
     */
    private void initClock() {
        // Returns before scheduling anything when the clock view is absent; until a lookup
        // succeeds the TextClock keeps the device time zone.
        TextClock clockText = findViewById(R.id.international_clock);
        if (clockText == null) return;

        // Network calls run on the background thread
        backgroundExecutor.execute(() -> {
            // Stays null unless a service answers successfully with a non-empty timezone field;
            // any network or JSON error in a step only logs.
            String timezone = null;
            
            // Try ipapi.co first
            try {
                OkHttpClient client = NetworkModule.getClient(this);
                Request request = new Request.Builder()
                        .url("https://ipapi.co/json")
                        .get()
                        .header("Accept", "application/json")
                        .build();
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String body = response.body().string();
                        JSONObject json = new JSONObject(body);
                        timezone = json.optString("timezone", null);
                        if (!TextUtils.isEmpty(timezone)) {
                            Log.d(TAG, "Timezone from ipapi.co: " + timezone);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "ipapi.co timezone fetch failed: " + e.getMessage());
            }
            
            // Fallback to ip-api.com if first failed
            if (TextUtils.isEmpty(timezone)) {
                try {
                    OkHttpClient client = NetworkModule.getClient(this);
                    Request request = new Request.Builder()
                            .url("https://ip-api.com/json/?fields=timezone")
                            .get()
                            .build();
                    try (Response response = client.newCall(request).execute()) {
                        if (response.isSuccessful() && response.body() != null) {
                            String body = response.body().string();
                            JSONObject json = new JSONObject(body);
                            timezone = json.optString("timezone", null);
                            if (!TextUtils.isEmpty(timezone)) {
                                Log.d(TAG, "Timezone from ip-api.com: " + timezone);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "ip-api.com timezone fetch failed: " + e.getMessage());
                }
            }
            
            // Apply timezone on main thread
            if (!TextUtils.isEmpty(timezone)) {
                final String finalTimezone = timezone;
                // TextClock is a view, so the zone is applied on the UI thread; an exception from
                // setTimeZone is logged and the clock keeps its previous zone.
                runOnUiThread(() -> {
                    try {
                        clockText.setTimeZone(finalTimezone);
                        Log.i(TAG, "Clock timezone set to: " + finalTimezone);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to set timezone: " + e.getMessage());
                    }
                });
            } else {
                // Clock keeps the device's default timezone
                Log.w(TAG, "Could not fetch timezone from IP - using device default");
            }
        });
    }

    /**
     * A failing check is treated as a TV, so the TV variant of the RecyclerView optimisation is
     * chosen when detection throws.
     */
    private boolean isTvDevice() {
        try {
            return DeviceManager.isTvDevice(this);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Created in onCreate; remains null when building it fails, and showHomeLoading then does
     * nothing.
     */
    private View homeLoadingOverlay;
    private RecyclerView homeFavoritesRow;
    private RecyclerView homeRecentRow;
    private HomePosterRowAdapter favoritesAdapter;
    private HomePosterRowAdapter recentAdapter;

    /**
     * Runs on each onResume: new adapters replace the previous ones, then favorite and recent ids
     * are resolved to movies on the executor and handed to the UI thread; a section is hidden when
     * its list comes back empty.
     */
    private void initHomeRows() {
        try {
            final View favSection = findViewById(R.id.homeFavoritesSection);
            final View recSection = findViewById(R.id.homeRecentSection);
            homeFavoritesRow = findViewById(R.id.homeFavoritesRow);
            homeRecentRow = findViewById(R.id.homeRecentRow);

            if (homeFavoritesRow != null) {
                // Both rows scroll horizontally with the same TV-aware optimisation from
                // RecyclerViewOptimizer.
                LinearLayoutManager lm = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
                homeFavoritesRow.setLayoutManager(lm);
                RecyclerViewOptimizer.applyLinearOptimization(homeFavoritesRow, isTvDevice());
                favoritesAdapter = new HomePosterRowAdapter(this);
                homeFavoritesRow.setAdapter(favoritesAdapter);
            }
            if (homeRecentRow != null) {
                LinearLayoutManager lm = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
                homeRecentRow.setLayoutManager(lm);
                RecyclerViewOptimizer.applyLinearOptimization(homeRecentRow, isTvDevice());
                recentAdapter = new HomePosterRowAdapter(this);
                homeRecentRow.setAdapter(recentAdapter);
            }

            if (backgroundExecutor == null) {
                backgroundExecutor = Executors.newSingleThreadExecutor();
            }

            backgroundExecutor.execute(() -> {
                List<Movie> favList = new ArrayList<>();
                List<Movie> recentList = new ArrayList<>();

                // Favorites (MovieFavoritesManager uses String ids)
                try {
                    MovieFavoritesManager favMgr = new MovieFavoritesManager(this);
                    List<String> favIds = favMgr.getFavoriteIds();
                    // Ids with no matching Movie in MovieRepository are skipped, so the row shows
                    // only movies the repository currently knows.
                    if (favIds != null && !favIds.isEmpty()) {
                        for (String sid : favIds) {
                            Movie m = MovieRepository.findById(sid);
                            if (m != null) favList.add(m);
                        }
                    }
                } catch (Exception ignore) {
                }

                // Recents (MovieRecentsManager uses String ids)
                try {
                    MovieRecentsManager recMgr = new MovieRecentsManager(this);
                    List<String> recIds = recMgr.getRecentIds();
                    if (recIds != null && !recIds.isEmpty()) {
                        // Show newest items first: iterate from end to beginning
                        for (int i = recIds.size() - 1; i >= 0; i--) {
                            Movie m = MovieRepository.findById(recIds.get(i));
                            if (m != null) recentList.add(m);
                            if (recentList.size() >= 20) break;
                        }
                    }
                } catch (Exception ignore) {
                }

                // The lists are complete before this post and the worker does not touch them
                // afterwards, so the adapters receive lists no other thread is writing.
                runOnUiThread(() -> {
                    if (favSection != null) {
                        favSection.setVisibility(favList.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    if (recSection != null) {
                        recSection.setVisibility(recentList.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    if (favoritesAdapter != null) favoritesAdapter.setItems(favList);
                    if (recentAdapter != null) recentAdapter.setItems(recentList);
                });
            });
        } catch (Exception e) {
            if (BuildConfig.DEBUG) Log.w(TAG, "initHomeRows failed: " + e.getMessage());
        }
    }

    /**
     * Uses its own new single-thread executor, not backgroundExecutor. Reads the Xtream host and
     * credentials from tvix_data, calls player_api.php, and takes user_info.exp_date in Unix
     * seconds; results and errors are shown on subscription_date through mainHandler.
     */
    private void fetchAndDisplaySubscriptionDate() {
        subscriptionDateTextView = findViewById(R.id.subscription_date);
        if (subscriptionDateTextView == null) {
            Log.e(TAG, "subscription_date TextView not found in layout");
            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            try {
                SharedPreferences prefs = getSharedPreferences(PREFS_TVIX, MODE_PRIVATE);
                String baseUrl = prefs.getString(PREF_XTREAM_HOST, null);
                String username = prefs.getString(PREF_XTREAM_USERNAME, null);
                String password = prefs.getString(PREF_XTREAM_PASSWORD, null);

                // Any of the three values missing stops before a request and shows the
                // not-available text.
                if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    mainHandler.post(() -> subscriptionDateTextView.setText(R.string.subscription_info_not_available));
                    return;
                }

                String apiUrl = baseUrl + "/player_api.php?username=" + username + "&password=" + password;

                OkHttpClient client = NetworkModule.getClient(this);
                Request request = new Request.Builder()
                        .url(apiUrl)
                        .get()
                        .header("Accept", "application/json")
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String jsonResponse = response.body().string();
                        JSONObject json = new JSONObject(jsonResponse);
                        // getJSONObject throws when user_info is absent; the outer catch then
                        // shows the check-error text.
                        JSONObject userInfo = json.getJSONObject("user_info");
                        
                        if (userInfo.has("exp_date")) {
                            String expDateTimestamp = userInfo.getString("exp_date");
                            // A JSON null, the literal text null or a non-digit value is treated
                            // as an unlimited subscription; digits are seconds, multiplied by 1000
                            // into milliseconds.
                            if (expDateTimestamp != null && !expDateTimestamp.equals("null") && TextUtils.isDigitsOnly(expDateTimestamp)) {
                                long timestamp = Long.parseLong(expDateTimestamp) * 1000L;
                                
                                // Convert Unix timestamp to readable date
                                Date expiryDate = new Date(timestamp);
                                // The label uses the device time zone and locale, while the stored
                                // ISO copy below uses UTC.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                                String formattedDate = dateFormat.format(expiryDate);

                                // Persist ISO expiry/purchase dates for the expiry warning
                                // Purchase date comes from the "created_at" field
                                long purchaseTimestamp = parseTimestampSeconds(userInfo.optString("created_at", null));

                                String expireIso = formatIsoDate(timestamp);
                                String purchaseIso = (purchaseTimestamp > 0L) ? formatIsoDate(purchaseTimestamp) : null;
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString(KEY_EXPIRE_DATE, expireIso);
                                if (purchaseIso != null) {
                                    editor.putString(KEY_PURCHASE_DATE, purchaseIso);
                                }
                                // apply updates the in-memory preferences at once and writes to
                                // disk later, so maybeShowPlaylistExpiryWarning, posted just
                                // below, already reads the new expiry date.
                                editor.apply();
                                
                                mainHandler.post(() -> {
                                    subscriptionDateTextView.setText(formattedDate);

                                    // Eğer süre 1 güne düşerse yanıp sönme efektini başlat
                                    if (isOneDayLeft(timestamp)) {
                                        startBlinkAnimation();
                                    } else {
                                        stopBlinkAnimation();
                                    }

                                    // Panel bilgisi geldikten sonra uyarı kontrolü
                                    maybeShowPlaylistExpiryWarning();
                                });
                            } else {
                                // Unlimited subscription
                                mainHandler.post(() -> subscriptionDateTextView.setText(R.string.subscription_unlimited));
                            }
                        } else {
                            mainHandler.post(() -> subscriptionDateTextView.setText(R.string.subscription_info_not_found));
                        }
                    } else {
                        mainHandler.post(() -> subscriptionDateTextView.setText(R.string.subscription_check_error));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error fetching subscription date", e);
                mainHandler.post(() -> subscriptionDateTextView.setText(R.string.subscription_check_error));
            }
        });
    }

    /**
     * Converts a Unix-seconds string to milliseconds, or -1 for empty, non-digit, zero or too-long
     * input; e.g. 1500 gives 1500000. A value beyond the long range makes parseLong throw, which
     * also yields -1.
     */
    private long parseTimestampSeconds(String ts) {
        if (TextUtils.isEmpty(ts) || !TextUtils.isDigitsOnly(ts) || "null".equalsIgnoreCase(ts)) {
            return -1;
        }
        try {
            long seconds = Long.parseLong(ts);
            if (seconds <= 0) return -1;
            return seconds * 1000L;
        } catch (Exception ignore) {
            return -1;
        }
    }

    /**
     * Locale.US keeps ASCII digits and UTC fixes the calendar day, so parseExpireDateMillis, which
     * also parses in UTC, reads the same day back as UTC midnight.
     */
    private String formatIsoDate(long timestampMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(timestampMillis));
    }

    /**
     * Location stays hidden unless a non-blank label arrives; on error, or if WeatherManager
     * throws while starting, the temperature text is cleared.
     */
    private void initWeather() {
        TextView weatherLocation = findViewById(R.id.weather_location);
        TextView weatherTemp = findViewById(R.id.weather_temp);
        if (weatherLocation == null || weatherTemp == null) return;

        // Varsayılan olarak lokasyon gizli
        weatherLocation.setVisibility(View.GONE);

        try {
            WeatherManager wm = new WeatherManager();
            wm.fetchByIp(this, new WeatherManager.Callback() {
                @Override
                public void onSuccess(String locationLabel, String tempLabel) {
                    // Eğer konum geliyorsa göster; gelmiyorsa gizli kalsın
                    if (locationLabel != null && !locationLabel.trim().isEmpty()) {
                        weatherLocation.setVisibility(View.VISIBLE);
                        weatherLocation.setText(locationLabel.trim());
                    } else {
                        weatherLocation.setVisibility(View.GONE);
                    }
                    // Sıcaklık varsa göster, yoksa temizle
                    if (!TextUtils.isEmpty(tempLabel)) {
                        weatherTemp.setText(tempLabel);
                    } else {
                        weatherTemp.setText("");
                    }
                }

                @Override
                public void onError(String message) {
                    // Hata durumunda: konum gizli, sıcaklık boş
                    weatherLocation.setVisibility(View.GONE);
                    weatherTemp.setText("");
                }
            });
        } catch (Exception e) {
            weatherLocation.setVisibility(View.GONE);
            weatherTemp.setText("");
        }
    }

        /**
         * The direct call in onCreate may find deviceInfo still null and only logs; the call
         * posted after the background fetch fills the label. setSelected lets a marquee-ellipsized
         * label scroll.
         */
        private void updateDeviceMacDisplay() {
        TextView deviceMacTextView = findViewById(R.id.device_mac);
        if (deviceMacTextView != null && deviceInfo != null) {
            // MAC address from DeviceManager
            String realMacAddress = deviceInfo.macAddress;
            deviceMacTextView.setText(realMacAddress);
            deviceMacTextView.setSelected(true);
            Log.d(TAG, "Device MAC updated to: " + realMacAddress);
        } else {
            Log.w(TAG, "Could not find device_mac TextView or deviceInfo is null");
        }
    }

    /**
     * Load playlist content using UnifiedContentManager (Channels, Movies, Series).
     */
    private void loadPlaylistContent() {
        // The callback may arrive off the main thread, so both outcomes are moved to the UI
        // thread; an error still enables the tiles through handlePlaylistError.
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Loading playlist content with UnifiedContentManager...");
        }
        
        contentManager.loadAllContent(new UnifiedContentManager.AllContentCallback() {
            @Override
            public void onAllContentLoaded(List<ChannelManager.Category> channelCategories,
                                          List<MovieCategory> movieCategories,
                                          List<SeriesManager.SeriesCategory> seriesCategories) {
                runOnUiThread(() -> handleUnifiedContentSuccess(channelCategories, movieCategories, seriesCategories));
            }
            
            @Override
            public void onError(String error) {
                runOnUiThread(() -> handlePlaylistError(error));
            }
        });
    }
    
    /**
     * Handle successful unified content load.
     */
    private void handleUnifiedContentSuccess(List<ChannelManager.Category> channelCategories,
                                            List<MovieCategory> movieCategories,
                                            List<SeriesManager.SeriesCategory> seriesCategories) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Unified content loaded successfully:");
            Log.d(TAG, "- Channels: " + channelCategories.size() + " categories");
            Log.d(TAG, "- Movies: " + movieCategories.size() + " categories");
            Log.d(TAG, "- Series: " + seriesCategories.size() + " categories");
        }
        
        // Build a summary message with content counts
        StringBuilder message = new StringBuilder(getString(R.string.content_loaded_prefix));
        
        int channelCount = 0;
        for (ChannelManager.Category cat : channelCategories) {
            channelCount += cat.channels.size();
        }
        int movieCount = 0;
        for (MovieCategory cat : movieCategories) {
            movieCount += cat.movies.size();
        }
        int seriesCount = 0;
        for (SeriesManager.SeriesCategory cat : seriesCategories) {
            seriesCount += cat.seriesList.size();
        }
        
        if (channelCount > 0) message.append(channelCount).append(" kanal ");
        if (movieCount > 0) message.append(movieCount).append(" film ");
        if (seriesCount > 0) message.append(seriesCount).append(" dizi");
        
        // Enable tiles now that content is loaded
        enableNavigationTiles();
    }
    
    private void handlePlaylistSuccess(com.obnolia.services.TvixApiService.PlaylistContentResponse response) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Playlist loaded successfully: " + response.toString());
        }
        
        // Show success message
        if (response.channels != null && !response.channels.isEmpty()) {
            if (BuildConfig.DEBUG) {
                Log.i(TAG, "Loaded " + response.channels.size() + " channels in " + response.channelsByCategory.size() + " categories");
            }
            // Show toast message about loaded content
            Toasts.show(this, getString(R.string.toast_playlist_loaded, response.channels.size()), Toast.LENGTH_SHORT);
            
            // Enable navigation tiles now that content is loaded
            enableNavigationTiles();
        }
        
        if (response.vodItems != null && !response.vodItems.isEmpty()) {
            if (BuildConfig.DEBUG) {
                Log.i(TAG, "Loaded " + response.vodItems.size() + " VOD items");
            }
        }
    }
    
    private void handlePlaylistError(String error) {
        Log.e(TAG, "Playlist loading failed: " + error);
        
        // Enable navigation tiles anyway
        enableNavigationTiles();
    }
    
    /**
     * Turns the five tiles on where they exist and then rebuilds the focus chain, which also moves
     * focus back to liveTvTile.
     */
    private void enableNavigationTiles() {
        // Enable all navigation tiles
        if (liveTvTile != null) liveTvTile.setEnabled(true);
        if (moviesTile != null) moviesTile.setEnabled(true);
        if (liveFavTile != null) liveFavTile.setEnabled(true);
        if (seriesTile != null) seriesTile.setEnabled(true);
        if (replayTile != null) replayTile.setEnabled(true);
        
        // Setup TV focus chain for remote navigation
        setupTVFocusChain();
        
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Navigation tiles enabled with TV focus chain");
        }
    }

    /**
     * Each tile maps to one action string for handleTileClick; replayTile sends radio. liveTvTile
     * requests focus so a remote starts on the first tile.
     */
    private void initializeViews() {
        // Get tile references
        liveTvTile = findViewById(R.id.liveTvTile);
        moviesTile = findViewById(R.id.moviesTile);
        liveFavTile = findViewById(R.id.liveFavTile);
        seriesTile = findViewById(R.id.seriesTile);
        replayTile = findViewById(R.id.replayTile);
        
        // Set click listeners
        if (liveTvTile != null) {
            liveTvTile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleTileClick("live_tv");
                }
            });
            liveTvTile.setOnFocusChangeListener(this);
            TouchClickHelper.applySingleTap(liveTvTile);
            
            // Auto focus to first tile for TV remote control
            liveTvTile.requestFocus();
        }
        
        if (moviesTile != null) {
            moviesTile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleTileClick("movies");
                }
            });
            moviesTile.setOnFocusChangeListener(this);
            TouchClickHelper.applySingleTap(moviesTile);
        }
        
        if (liveFavTile != null) {
            liveFavTile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleTileClick("live_fav");
                }
            });
            liveFavTile.setOnFocusChangeListener(this);
            TouchClickHelper.applySingleTap(liveFavTile);
        }
        
        if (seriesTile != null) {
            seriesTile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleTileClick("series");
                }
            });
            seriesTile.setOnFocusChangeListener(this);
            TouchClickHelper.applySingleTap(seriesTile);
        }
        
        if (replayTile != null) {
            replayTile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleTileClick("radio");
                }
            });
            replayTile.setOnFocusChangeListener(this);
            TouchClickHelper.applySingleTap(replayTile);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Focus changed: " + v.getId() + " hasFocus: " + hasFocus);
        }
    }
    
    /**
     * Checks run in this order: in-flight or destroyed, cooldown, lifecycle, then playlist
     * presence; only then is the target activity chosen.
     */
    private void handleTileClick(String action) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Tile clicked: " + action);
        }
        
        // Navigation protection - prevent multiple rapid clicks
        if (isNavigating || isDestroyed) {
            if (BuildConfig.DEBUG) {
                Log.w(TAG, "Navigation blocked - already navigating or destroyed");
            }
            return;
        }
        
        // Cooldown protection - prevent too rapid navigation
        long currentTime = System.currentTimeMillis();
        // Example: a click 500 ms after the last accepted one is dropped, since 500 is below the
        // 1000 ms cooldown; one after 1200 ms proceeds.
        if (currentTime - lastNavigationTime < NAVIGATION_COOLDOWN) {
            if (BuildConfig.DEBUG) {
                Log.w(TAG, "Navigation cooldown - too fast navigation attempt");
            }
            return;
        }
        
        // The timestamp and flag are set before the lifecycle and playlist checks, so an aborted
        // attempt still starts a new cooldown.
        lastNavigationTime = currentTime;
        isNavigating = true;
        
        // Check activity lifecycle before navigation
        if (isFinishing() || isDestroyed()) {
            if (BuildConfig.DEBUG) {
                Log.w(TAG, "Activity finishing/destroyed - aborting navigation");
            }
            isNavigating = false;
            return;
        }
        
        // Playlist yoksa görünür uyarı ver ve geri dön
        try {
            // Navigation needs either stored playlist_data or all three Xtream fields; otherwise a
            // toast is shown and the flag cleared. A failure while reading preferences lets
            // navigation continue.
            android.content.SharedPreferences prefs2 = getSharedPreferences(PREFS_TVIX, MODE_PRIVATE);
            boolean hasPlaylistData = !android.text.TextUtils.isEmpty(prefs2.getString(PREF_PLAYLIST_DATA, null));
            String host2 = prefs2.getString(PREF_XTREAM_HOST, null);
            String user2 = prefs2.getString(PREF_XTREAM_USERNAME, null);
            String pass2 = prefs2.getString(PREF_XTREAM_PASSWORD, null);
            boolean hasXtream = !android.text.TextUtils.isEmpty(host2) && !android.text.TextUtils.isEmpty(user2) && !android.text.TextUtils.isEmpty(pass2);
            if (!hasPlaylistData && !hasXtream) {
                com.obnolia.ui.Toasts.show(this, R.string.loading_preparing_content);
                isNavigating = false;
                return;
            }
        } catch (Exception ignore) {}

        try {
            switch (action) {
                case "live_tv":
                case "live_fav":
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Starting Live TV...");
                    }

                    // Only show loading dialog on first load or when cache expired
                    final String finalCategory = "live_fav".equals(action) ? "favorites" : null;
                    // live_fav opens the same channel page with start_category favorites; live_tv
                    // passes no category.
                    long now = System.currentTimeMillis();

                    // Within 2 minutes of the last dialog the page opens at once; otherwise a 5 s
                    // dialog is shown. The delay is fixed, not tied to any loading, and the
                    // timestamp records when the dialog was shown.
                    if (now - lastLiveTvLoadTime < CONTENT_CACHE_DURATION) {
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "Live TV recently loaded - skipping loading dialog");
                        }
                        ensureChannelsPreloadedThenNavigate(finalCategory);
                    } else {
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "Live TV first load - showing loading dialog");
                        }
                        showLoadingDialog(getString(R.string.loading_please_wait), getString(R.string.loading_channels_list));
                        lastLiveTvLoadTime = now;
                        // This delayed run is not cancelled in onDestroy; safeStartActivity checks
                        // isFinishing and isDestroyed, so a run after the activity ends starts
                        // nothing.
                        final android.os.Handler m = new android.os.Handler(android.os.Looper.getMainLooper());
                        m.postDelayed(() -> {
                            dismissLoadingDialog();
                            ensureChannelsPreloadedThenNavigate(finalCategory);
                        }, 5000);
                    }
                    break;
                case "movies":
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Starting MovieActivity...");
                    }

                    // Only show loading dialog on first load or when cache expired
                    long nowMovies = System.currentTimeMillis();
                    // The intent is built before the branch so both paths carry start_category
                    // from vod_last_category when one is stored.
                    Intent movieIntent = new Intent(this, MovieActivity.class);
                    try {
                        android.content.SharedPreferences p = getSharedPreferences(PREFS_TVIX, MODE_PRIVATE);
                        String lastVod = p.getString("vod_last_category", null);
                        if (!TextUtils.isEmpty(lastVod)) {
                            movieIntent.putExtra("start_category", lastVod);
                        }
                    } catch (Exception ignored) {}

                    if (nowMovies - lastMoviesLoadTime < CONTENT_CACHE_DURATION) {
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "Movies recently loaded - skipping loading dialog");
                        }
                        safeStartActivity(movieIntent, "MovieActivity");
                    } else {
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "Movies first load - showing loading dialog");
                        }
                        showLoadingDialog(getString(R.string.loading_please_wait), getString(R.string.loading_movies_list));
                        lastMoviesLoadTime = nowMovies;
                        // Movies and series use a 1.5 s dialog, shorter than the 5 s used for live
                        // TV.
                        final android.os.Handler m2 = new android.os.Handler(android.os.Looper.getMainLooper());
                        m2.postDelayed(() -> {
                            dismissLoadingDialog();
                            safeStartActivity(movieIntent, "MovieActivity");
                        }, 1500);
                    }
                    break;
                case "series":
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Starting SeriesActivity...");
                    }

                    // Only show loading dialog on first load or when cache expired
                    long nowSeries = System.currentTimeMillis();
                    // Same flow as movies, with series_last_category as the start category.
                    Intent seriesIntent = new Intent(this, SeriesActivity.class);
                    try {
                        android.content.SharedPreferences p2 = getSharedPreferences(PREFS_TVIX, MODE_PRIVATE);
                        String lastSeries = p2.getString("series_last_category", null);
                        if (!TextUtils.isEmpty(lastSeries)) {
                            seriesIntent.putExtra("start_category", lastSeries);
                        }
                    } catch (Exception ignored) {}

                    if (nowSeries - lastSeriesLoadTime < CONTENT_CACHE_DURATION) {
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "Series recently loaded - skipping loading dialog");
                        }
                        safeStartActivity(seriesIntent, "SeriesActivity");
                    } else {
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "Series first load - showing loading dialog");
                        }
                        showLoadingDialog(getString(R.string.loading_please_wait), getString(R.string.loading_series_list));
                        lastSeriesLoadTime = nowSeries;
                        final android.os.Handler m3 = new android.os.Handler(android.os.Looper.getMainLooper());
                        m3.postDelayed(() -> {
                            dismissLoadingDialog();
                            safeStartActivity(seriesIntent, "SeriesActivity");
                        }, 1500);
                    }
                    break;
                case "radio":
                        // Radio has no loading dialog and no cache window.
                        Intent radioIntent = new Intent(this, RadioActivity.class);
                        safeStartActivity(radioIntent, "RadioActivity");
                    break;
                default:
                    if (BuildConfig.DEBUG) {
                        Log.w(TAG, "Unknown tile action: " + action);
                    }
                    // Clears the flag set above, since no activity start will clear it later.
                    isNavigating = false;
                    break;
            }
        } catch (Exception e) {
            // safeStartActivity rethrows start failures, which land here when it is called
            // directly rather than from a delayed runnable.
            Log.e(TAG, "Error starting activity for action: " + action, e);
            Toasts.show(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG);
            isNavigating = false; // Reset navigation state on error
        }
    }
    
    /**
     * Clears isNavigating 350 ms after a successful start, so clicks are blocked while the new
     * activity appears; on failure it clears the flag at once and rethrows.
     */
    private void safeStartActivity(Intent intent, String activityName) {
        try {
            // Check lifecycle before starting activity
            if (isFinishing() || isDestroyed()) {
                Log.w(TAG, "Cannot start " + activityName + " - activity finishing/destroyed");
                isNavigating = false;
                return;
            }
            
            startActivity(intent);
            
            if (BuildConfig.DEBUG) {
                Log.d(TAG, activityName + " started successfully");
            }
            
            // Reset navigation flag shortly after successful start
            android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            handler.postDelayed(() -> {
                isNavigating = false;
            }, 350);
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to start " + activityName, e);
            isNavigating = false; // Reset navigation state on error
            throw e; // Re-throw to be handled by caller
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Key pressed: " + keyCode);
        }
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "KEYCODE_BACK in onKeyDown");
                }
                showExitDialog();
                return true;
                
            // UP from any tile moves focus to the change-playlist button, or to settings when that
            // button is missing; the request is posted so it runs after the current key handling.
            // Elsewhere UP falls through to the default handling.
            case KeyEvent.KEYCODE_DPAD_UP:
                // When pressing UP from bottom row tiles, focus top action
                View currentFocus = getCurrentFocus();
                if (currentFocus == liveTvTile || currentFocus == moviesTile || 
                    currentFocus == liveFavTile || currentFocus == seriesTile || 
                    currentFocus == replayTile) {
                    // Move focus to top action (prefer change playlist, then settings)
                    if (changePlaylistButton != null) {
                        changePlaylistButton.post(() -> changePlaylistButton.requestFocus());
                        return true;
                    } else if (settingsButton != null) {
                        settingsButton.post(() -> settingsButton.requestFocus());
                        return true;
                    }
                }
                return super.onKeyDown(keyCode, event);
                
            // Tiles are routed straight to handleTileClick and other clickable views get
            // performClick; every path in this case returns true, so the key is reported as
            // handled.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Handle focus and click when center/enter is pressed (TV remote)
                View focusedView = getCurrentFocus();
                // Top action buttons open their own screens
                if (focusedView == changePlaylistButton || focusedView == refreshPlaylistButton || focusedView == settingsButton) {
                    focusedView.performClick();
                    return true;
                }
                if (focusedView == liveTvTile) {
                    handleTileClick("live_tv");
                } else if (focusedView == moviesTile) {
                    handleTileClick("movies");
                } else if (focusedView == liveFavTile) {
                    handleTileClick("live_fav");
                } else if (focusedView == seriesTile) {
                    handleTileClick("series");
                } else if (focusedView == replayTile) {
                    handleTileClick("radio");
                } else if (focusedView != null && focusedView.isClickable()) {
                    focusedView.performClick();
                }
                return true;
                
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * Setup TV remote control navigation with a focus chain.
     */
    private void setupTVFocusChain() {
        // Main navigation tiles: Live TV -> Movies -> Series -> Favorites -> Replay (non-null only)
        List<View> mainTilesList = new ArrayList<>();
        if (liveTvTile != null) mainTilesList.add(liveTvTile);
        if (moviesTile != null) mainTilesList.add(moviesTile);
        if (seriesTile != null) mainTilesList.add(seriesTile);
        if (liveFavTile != null) mainTilesList.add(liveFavTile);
        if (replayTile != null) mainTilesList.add(replayTile);
        // Built from the non-null tiles in Live TV, Movies, Series, Favorites, Replay order, so a
        // missing tile shortens the chain instead of leaving a gap.
        View[] mainTiles = mainTilesList.toArray(new View[0]);
        
        TVFocusManager.setupFocusChain(mainTiles, TVFocusManager.FocusDirection.HORIZONTAL);
        
        // Set initial focus to first tile
        if (liveTvTile != null) {
            liveTvTile.requestFocus();
            // Stores index 0 under the main_menu key in TVFocusManager, matching the focus just
            // moved to liveTvTile.
            TVFocusManager.saveFocusPosition("main_menu", 0);
            Log.d(TAG, "Initial focus set to Live TV tile");
        }
        
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "TV Focus chain setup completed with " + mainTiles.length + " tiles");
        }
    }
    
    // ========================= Top Bar Actions =========================
    private void initializeTopBar() {
        // Wrapper views only receive the selected state in applyTopBarFocusEffect; clicks are set
        // on the inner buttons.
        changePlaylistButton = findViewById(R.id.changePlaylistButton);
        refreshPlaylistButton = findViewById(R.id.refreshPlaylistButton);
        settingsButton = findViewById(R.id.settingsButton);
        View changeWrapper = findViewById(R.id.changePlaylistWrapper);
        View refreshWrapper = findViewById(R.id.refreshPlaylistWrapper);
        View settingsWrapper = findViewById(R.id.settingsWrapper);
        networkStatusIcon = findViewById(R.id.networkStatusIcon);
        networkStatusText = findViewById(R.id.networkStatusText);

        // Initialize wifi manager for signal strength
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (changePlaylistButton != null) {
            changePlaylistButton.setOnClickListener(v -> showPlaylistSelectionDialog());
        }

        if (refreshPlaylistButton != null) {
            refreshPlaylistButton.setOnClickListener(v -> refreshPlaylistNow());
        }

        if (settingsButton != null) {
            settingsButton.setOnClickListener(v -> openSettingsActivity());
        }

        // A missing button is skipped; a missing wrapper just gets no selected state.
        applyTopBarFocusEffect(changePlaylistButton, changeWrapper);
        applyTopBarFocusEffect(refreshPlaylistButton, refreshWrapper);
        applyTopBarFocusEffect(settingsButton, settingsWrapper);

        // Start monitoring network status
        startNetworkMonitoring();
    }

    /**
     * Scales a focused view to 103% over 120 ms and back to 100% on loss, and mirrors the focus
     * state into selected on the view and its wrapper so selector drawables can react.
     */
    private void applyTopBarFocusEffect(View view, View container) {
        if (view == null) return;
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
        view.setOnFocusChangeListener((v, hasFocus) -> {
            float scale = hasFocus ? 1.03f : 1.0f;
            v.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
            v.setSelected(hasFocus);
            if (container != null) {
                container.setSelected(hasFocus);
            }
        });
    }

    /**
     * Runs the refresh on a plain thread and keeps the overlay up for at least 3 s: elapsed 1200
     * ms gives a 1800 ms delay, elapsed 4500 ms gives 0. While shown, the clickable overlay takes
     * touch input meant for views beneath it.
     */
    private void refreshPlaylistNow() {
        ensureRefreshOverlay();
        showRefreshOverlay(true);
        long start = System.currentTimeMillis();
        new Thread(() -> {
            boolean ok = false;
            try {
                PlaylistRepository repo = new DefaultPlaylistRepository();
                // A Throwable here leaves ok false, so the failure toast is shown.
                ok = repo.refreshPlaylistCache(getApplicationContext());
            } catch (Throwable t) {
                Log.e(TAG, "Manual playlist refresh failed", t);
            }
            final boolean success = ok;
            long elapsed = System.currentTimeMillis() - start;
            long delay = Math.max(0, 3000 - elapsed);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                showRefreshOverlay(false);
                Toasts.show(
                        this,
                        success ? R.string.toast_playlist_refreshed : R.string.toast_playlist_refresh_failed
                );
            }, delay);
        }).start();
    }

    /**
     * Built lazily on the first refresh and then reused; if building fails the field stays null
     * and showRefreshOverlay does nothing.
     */
    private void ensureRefreshOverlay() {
        if (refreshOverlay != null) return;
        try {
            android.widget.FrameLayout root = findViewById(android.R.id.content);
            android.widget.FrameLayout overlay = new android.widget.FrameLayout(this);
            overlay.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
            overlay.setBackgroundColor(0xB3000000);
            overlay.setClickable(true);
            overlay.setFocusable(true);
            overlay.setVisibility(View.GONE);

            // Center container
            android.widget.LinearLayout box = new android.widget.LinearLayout(this);
            box.setOrientation(android.widget.LinearLayout.VERTICAL);
            android.widget.FrameLayout.LayoutParams boxLp = new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
            boxLp.gravity = android.view.Gravity.CENTER;
            box.setLayoutParams(boxLp);
            box.setGravity(android.view.Gravity.CENTER);

            ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
            android.widget.LinearLayout.LayoutParams pLp = new android.widget.LinearLayout.LayoutParams(
                    dp(64), dp(64));
            progress.setLayoutParams(pLp);
            box.addView(progress);

            android.widget.TextView text = new android.widget.TextView(this);
            android.widget.LinearLayout.LayoutParams tLp = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            tLp.topMargin = dp(12);
            text.setLayoutParams(tLp);
            text.setText(getString(R.string.status_playlist_refreshing));
            text.setTextColor(0xFFFFFFFF);
            text.setTextSize(16);
            box.addView(text);

            overlay.addView(box);
            if (root != null) root.addView(overlay);
            refreshOverlay = overlay;
        } catch (Exception ignored) {}
    }

    private void showRefreshOverlay(boolean show) {
        try {
            if (refreshOverlay != null) {
                refreshOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds the overlay and the callback but does not register it; onCreate finishes before
     * onStart, so the callback exists when onStart calls registerNetworkCallback. onAvailable
     * hides the overlay; onLost and onUnavailable show it.
     */
    private void setupNetworkMonitoring() {
        ensureNoInternetOverlay();
        try {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                Log.w(TAG, "ConnectivityManager unavailable; network overlay disabled");
                return;
            }

            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    super.onAvailable(network);
                    runOnUiThread(() -> updateNetworkOverlay(true));
                }

                @Override
                public void onLost(@NonNull Network network) {
                    super.onLost(network);
                    runOnUiThread(() -> updateNetworkOverlay(false));
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    runOnUiThread(() -> updateNetworkOverlay(false));
                }
            };
        } catch (Exception e) {
            Log.w(TAG, "Failed to initialize network monitoring", e);
        }
    }

    /**
     * Inflated with the root as parent so its layout params resolve, but attached manually; it
     * starts hidden and is created once.
     */
    private void ensureNoInternetOverlay() {
        if (noInternetOverlay != null) return;
        try {
            android.widget.FrameLayout root = findViewById(android.R.id.content);
            if (root == null) return;

            View overlay = getLayoutInflater().inflate(R.layout.view_no_internet_overlay, root, false);
            overlay.setVisibility(View.GONE);
            root.addView(overlay);
            noInternetOverlay = overlay;
        } catch (Exception e) {
            Log.w(TAG, "Could not create no-internet overlay", e);
        }
    }

    private void showNoInternetOverlay(boolean show) {
        try {
            if (noInternetOverlay != null) {
                noInternetOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to toggle no-internet overlay", e);
        }
    }

    /**
     * A repeated registration of the same callback is rejected by ConnectivityManager, hence the
     * flag; a failed registration leaves the flag false so the next onStart tries again.
     */
    private void registerNetworkCallback() {
        if (connectivityManager == null || networkCallback == null || networkCallbackRegistered) {
            return;
        }
        try {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            connectivityManager.registerNetworkCallback(request, networkCallback);
            networkCallbackRegistered = true;
        } catch (Exception e) {
            Log.w(TAG, "Failed to register network callback", e);
        }
    }

    /**
     * finally clears the flag even if unregistering throws, keeping the flag in step with the next
     * registration attempt.
     */
    private void unregisterNetworkCallback() {
        if (connectivityManager == null || networkCallback == null || !networkCallbackRegistered) {
            return;
        }
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception e) {
            Log.w(TAG, "Failed to unregister network callback", e);
        } finally {
            networkCallbackRegistered = false;
        }
    }

    private void evaluateInitialNetworkState() {
        updateNetworkOverlay(isNetworkCurrentlyAvailable());
    }

    private void updateNetworkOverlay(boolean isConnected) {
        showNoInternetOverlay(!isConnected);
    }

    /**
     * Returns true when the manager is missing or the check throws, so the overlay is not shown
     * when the state cannot be read. From API 23 the active network must have both INTERNET and
     * VALIDATED, so an unvalidated network shows the overlay; older versions only check
     * isConnected.
     */
    private boolean isNetworkCurrentlyAvailable() {
        if (connectivityManager == null) {
            return true;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork == null) {
                    return false;
                }
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                return capabilities != null &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            } else {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                return info != null && info.isConnected();
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to determine network availability", e);
            return true;
        }
    }

    private void openSettingsActivity() {
        try {
            Intent intent = new Intent(this, SettingsActivity.class);
            // Reuse an existing settings screen instead of stacking a new one
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error opening settings activity", e);
            Toasts.show(this, R.string.simple_settings_open_error);
        }
    }

    /**
     * An empty stored list shows a toast and starts an API fetch, which does nothing until
     * deviceInfo exists. Otherwise the current playlist id is matched case-insensitively to
     * preselect a row, defaulting to row 0.
     */
    private void showPlaylistSelectionDialog() {
        List<PlaylistEntry> entries = getPlaylistEntries();
        if (entries == null || entries.isEmpty()) {
            Toasts.show(this, R.string.no_playlist_message);
            loadPlaylistsFromApi();
            return;
        }

        SettingsManager sm = new SettingsManager(this);
        String currentId = sm.getCurrentPlaylistId();
        int preselect = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (currentId != null && currentId.equalsIgnoreCase(entries.get(i).id)) {
                preselect = i;
                break;
            }
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View iptvDialogView = inflater.inflate(R.layout.dialog_playlist_select, null, false);
        final ListView exoListPlaylists = iptvDialogView.findViewById(R.id.listPlaylists);
        // One-element holder because the lambda below needs the dialog, which is created only
        // after the listeners are set.
        final androidx.appcompat.app.AlertDialog[] dialogHolder = new androidx.appcompat.app.AlertDialog[1];

        final List<String> playlistNames = new ArrayList<>();
        for (PlaylistEntry entry : entries) {
            playlistNames.add(entry.name != null ? entry.name : "Playlist");
        }
        ArrayAdapter<String> iptvAdapter = new ArrayAdapter<>(
            this,
            android.R.layout.simple_list_item_single_choice,
            playlistNames
        );
        exoListPlaylists.setAdapter(iptvAdapter);
        exoListPlaylists.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        exoListPlaylists.setItemChecked(preselect, true);
        exoListPlaylists.setSelection(preselect);

        // An out-of-range position, such as -1 from getSelectedItemPosition when nothing is
        // selected, is replaced by the selected row; if that is out of range too, nothing happens.
        final IntConsumer confirmSelection = position -> {
            int safePos = position;
            if (safePos < 0 || safePos >= entries.size()) {
                safePos = exoListPlaylists.getSelectedItemPosition();
            }
            if (safePos < 0 || safePos >= entries.size()) {
                return;
            }
            if (dialogHolder[0] != null && dialogHolder[0].isShowing()) {
                dialogHolder[0].dismiss();
            }
            applyPlaylistSelection(entries, playlistNames, safePos, sm);
        };

        // Item clicks act only in touch mode; with a remote the key listener below confirms
        // instead, so a D-pad press is not applied twice.
        exoListPlaylists.setOnItemClickListener((parent, view, pos, idVal) -> {
            if (!exoListPlaylists.isInTouchMode()) {
                return;
            }
            confirmSelection.accept(pos);
        });

        // Moves the check mark with D-pad selection so the highlighted row matches what Enter will
        // confirm.
        exoListPlaylists.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                exoListPlaylists.setItemChecked(position, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // No-op
            }
        });

        // Only key-down events confirm, so the key-up of the same press does nothing.
        exoListPlaylists.setOnKeyListener((v, keyCode, keyEvent) -> {
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                confirmSelection.accept(exoListPlaylists.getSelectedItemPosition());
                return true;
            }
            return false;
        });

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
            .setView(iptvDialogView)
            .setCancelable(true)
            .create();
        // Transparent window background and full-width attributes let the layout draw its own
        // panel across the screen.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(lp);
        }
        dialogHolder[0] = dialog;
        // Focus is requested after the dialog shows, so D-pad input lands in the list at once.
        dialog.setOnShowListener(d -> exoListPlaylists.post(exoListPlaylists::requestFocus));
        dialog.show();
    }

    /**
     * Re-selecting the current id returns without wiping caches or restarting; a different entry
     * is stored, announced through a PLAYLIST_CHANGED broadcast, and leads to wipe and restart
     * prompt.
     */
    private void applyPlaylistSelection(List<PlaylistEntry> entries,
                                        List<String> displayNames,
                                        int position,
                                        SettingsManager sm) {
        try {
            if (position < 0 || position >= entries.size()) {
                return;
            }
            PlaylistEntry selected = entries.get(position);
            String currentId = sm.getCurrentPlaylistId();
            // If user re-selected the same playlist, do not wipe caches or restart
            if (!TextUtils.isEmpty(currentId) && !TextUtils.isEmpty(selected.id) && currentId.equalsIgnoreCase(selected.id)) {
                return;
            }
            // markActivePlaylist reads the stored list before it sets the new id, whose change
            // clears playlist_data; the call below then only covers an entry without id.
            PlaylistPreferenceHelper.markActivePlaylist(
                    this,
                    selected.id,
                    selected.name,
                    selected.url
            );
            // An entry without id stores an empty string, so the next comparison above treats
            // nothing as current.
            sm.setCurrentPlaylistId(selected.id != null ? selected.id : "");

            setCurrentPlaylist(selected.name);
            Intent changed = new Intent("com.obnolia.PLAYLIST_CHANGED");
            changed.putExtra("playlist_id", selected.id);
            changed.putExtra("playlist_name", selected.name);
            sendBroadcast(changed);
            // Uses the display name, which is Playlist when the entry had no name, while
            // setCurrentPlaylist above stores the raw name.
            refreshContentForNewPlaylist(displayNames.get(position));
        } catch (Exception e) {
            Log.e(TAG, "Error applying playlist selection", e);
        }
    }

    private String[] getAvailablePlaylists() {
        try {
            List<PlaylistEntry> entries = getPlaylistEntries();
            List<String> names = new ArrayList<>();
            if (entries != null) {
                for (PlaylistEntry e : entries) {
                    if (e != null && e.name != null) names.add(e.name);
                }
            }
            if (!names.isEmpty()) return names.toArray(new String[0]);
        } catch (Exception ignore) {}
        // Prefs empty: fetch from API once (non-blocking), return empty.
        loadPlaylistsFromApi();
        return new String[0];
    }

    /**
     * One element of the urls array in playlist_data; getPlaylistEntries fills missing fields with
     * defaults.
     */
    private static class PlaylistEntry {
        String id; String name; String url;
    }

    /**
     * Example: urls [{"name":"A","url":"u"}, 5, {"id":"x"}] gives entries (id 0, name A, url u)
     * and (id x, name Playlist 3, url empty); the non-object element is skipped. Missing or
     * malformed JSON yields an empty list.
     */
    private List<PlaylistEntry> getPlaylistEntries() {
        List<PlaylistEntry> list = new ArrayList<>();
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_TVIX, MODE_PRIVATE);
            String data = prefs.getString(PREF_PLAYLIST_DATA, null);
            if (data == null || data.isEmpty()) return list;
            JSONObject json = new JSONObject(data);
            JSONArray urls = json.optJSONArray("urls");
            if (urls == null) return list;
            for (int i = 0; i < urls.length(); i++) {
                JSONObject u = urls.optJSONObject(i);
                if (u == null) continue;
                PlaylistEntry pe = new PlaylistEntry();
                pe.id = u.optString("id", String.valueOf(i));
                pe.name = u.optString("name", "Playlist " + (i + 1));
                pe.url = u.optString("url", "");
                list.add(pe);
            }
        } catch (Exception ignore) {}
        return list;
    }

    /**
     * Returns silently until both the API service and deviceInfo exist. On success it records the
     * primary playlist name in playlist_prefs, persists the whole response, then refreshes the
     * playlist cache in the callback's thread; errors are logged only.
     */
    private void loadPlaylistsFromApi() {
        if (apiService == null || deviceInfo == null) return;
        new Thread(() -> {
            try {
                apiService.fetchPlaylistInformation(deviceInfo, new TvixApiService.PlaylistInfoCallback() {
                    @Override
                    public void onSuccess(TvixApiService.PlaylistInfoResponse response) {
                        if (response == null) {
                            return;
                        }
                        if (!TextUtils.isEmpty(response.primaryPlaylistUrl)) {
                            String playlistName = response.primaryPlaylistName;
                            if (TextUtils.isEmpty(playlistName)) {
                                // Fallback name when the API gives a primary URL without a name.
                                playlistName = "Primary Playlist";
                            }
                            SharedPreferences playlistPrefs = getSharedPreferences("playlist_prefs", MODE_PRIVATE);
                            SharedPreferences.Editor editor = playlistPrefs.edit();
                            editor.putString("available_playlists", playlistName);
                            editor.putString("current_playlist", playlistName);
                            editor.apply();
                            Log.d(TAG, "Saved primary playlist from API: " + playlistName);
                        }
                        try {
                            persistFromResponse(response);
                        } catch (Exception e) {
                            Log.e(TAG, "persistFromResponse error", e);
                        }
                        try {
                            com.obnolia.data.PlaylistRepository repo = new com.obnolia.data.DefaultPlaylistRepository();
                            boolean refreshed = repo.refreshPlaylistCache(getApplicationContext());
                            Log.d(TAG, "Repository playlist cache refresh: " + refreshed);
                        } catch (Throwable t) {
                            Log.w(TAG, "Repository refresh failed: " + t.getMessage());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Log.w(TAG, "Failed to load playlists from API: " + error);
                    }

                    @Override
                    public void onValidationError(TvixApiService.ValidationResult validationResult) {
                        Log.w(TAG, "Validation error loading playlists: " + validationResult.type);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Error loading playlists from API", e);
            }
        }).start();
    }

    private String derivePlaylistLabel(TvixApiService.PlaylistUrl entry) {
        if (entry == null) return "";
        if (!TextUtils.isEmpty(entry.name)) return entry.name.trim();
        if (!TextUtils.isEmpty(entry.id)) return entry.id.trim();
        if (!TextUtils.isEmpty(entry.type)) return entry.type.trim();
        if (!TextUtils.isEmpty(entry.url)) {
            try {
                Uri uri = Uri.parse(entry.url);
                String nameParam = uri.getQueryParameter("name");
                if (!TextUtils.isEmpty(nameParam)) return nameParam.trim();
                String host = uri.getHost();
                if (!TextUtils.isEmpty(host)) return host;
                String last = uri.getLastPathSegment();
                if (!TextUtils.isEmpty(last)) return last;
            } catch (Exception ignore) {
            }
        }
        return "";
    }

    private void persistFromResponse(TvixApiService.PlaylistInfoResponse r) {
        // PlaylistPreferenceHelper writes the response to preferences; exceptions reach the
        // caller, which logs them.
        PlaylistPreferenceHelper.persistResponse(this, r);
        Log.d(TAG, "Persisted playlist response to preferences");
    }

    private TvixApiService.PlaylistUrl selectPrimaryPlaylist(List<TvixApiService.PlaylistUrl> list) {
        if (list == null || list.isEmpty()) return null;
        TvixApiService.PlaylistUrl nonDemo = null;
        TvixApiService.PlaylistUrl fallback = null;
        for (TvixApiService.PlaylistUrl p : list) {
            if (fallback == null) {
                fallback = p;
            }
            if (PlaylistFilterUtils.isAdminDemoEntry(p.id, p.name, p.type, p.url)) {
                continue;
            }
            nonDemo = p;
            break;
        }
        return nonDemo != null ? nonDemo : fallback;
    }

    private void persistXtreamCredentials(SharedPreferences prefs, String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }
            if (!url.contains("username=") || !url.contains("password=")) {
                return;
            }
            String base = url;
            int idx = url.indexOf('?');
            if (idx > 0) {
                base = url.substring(0, idx);
            }
            if (base.contains("/get.php")) {
                base = base.substring(0, base.indexOf("/get.php"));
            }
            String user = null;
            String pass = null;
            String query = url.substring(idx + 1);
            for (String part : query.split("&")) {
                String[] kv = part.split("=");
                if (kv.length != 2) continue;
                if ("username".equalsIgnoreCase(kv[0])) user = kv[1];
                if ("password".equalsIgnoreCase(kv[0])) pass = kv[1];
            }
            if (!TextUtils.isEmpty(base) && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass)) {
                prefs.edit()
                        .putString(PREF_XTREAM_HOST, base)
                        .putString(PREF_XTREAM_USERNAME, user)
                        .putString(PREF_XTREAM_PASSWORD, pass)
                        .apply();
                Log.d(TAG, "Xtream credentials persisted from SimpleMainActivity");
            }
        } catch (Exception e) {
            Log.e(TAG, "persistXtreamCredentials error", e);
        }
    }

    private String getCurrentPlaylistName() {
        try {
            SettingsManager sm = new SettingsManager(this);
            String selectedId = sm.getCurrentPlaylistId();

            List<PlaylistEntry> entries = getPlaylistEntries();
            if (entries != null && !entries.isEmpty()) {
                if (selectedId != null && !selectedId.isEmpty()) {
                    for (PlaylistEntry e : entries) {
                        if (e == null) continue;
                        if (selectedId.equalsIgnoreCase(e.id)) return e.name;
                    }
                }
                return entries.get(0).name;
            }
        } catch (Exception ignore) {}

        SharedPreferences prefs = getSharedPreferences("playlist_prefs", MODE_PRIVATE);
        return prefs.getString("current_playlist", "");
    }

    /**
     * Writes the same playlist_prefs key that loadPlaylistsFromApi fills from the API response.
     */
    private void setCurrentPlaylist(String playlistName) {
        SharedPreferences prefs = getSharedPreferences("playlist_prefs", MODE_PRIVATE);
        prefs.edit().putString("current_playlist", playlistName).apply();
    }
    
    private void refreshContentForNewPlaylist(String playlistName) {
        // Remove playlist-scoped caches and prompt for restart
        PlaylistSwitchUtils.wipePlaylistScopedState(SimpleMainActivity.this);
        // The restart only runs from the dialog's confirm action; the playlist-scoped state is
        // already wiped before the dialog appears.
        PlaylistSwitchUtils.showPlaylistRestartDialog(
                SimpleMainActivity.this,
                playlistName,
                () -> PlaylistSwitchUtils.restartApp(SimpleMainActivity.this)
        );
    }

    /**
     * Does nothing once the activity is finishing or destroyed. A previous dialog is closed first
     * so a single one is referenced, and setCancelable(false) means it closes only through
     * dismissLoadingDialog.
     */
    private void showLoadingDialog(String title, String message) {
        if (isDestroyed || isFinishing()) return;
        
        try {
            // Dismiss any existing dialog first
            dismissLoadingDialog();
            
            // Inflate custom layout
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_loading, null);
            
            // Set up texts
            TextView titleView = dialogView.findViewById(R.id.loading_title);
            TextView messageView = dialogView.findViewById(R.id.loading_message);
            
            if (titleView != null) titleView.setText(title);
            if (messageView != null) messageView.setText(message);
            
            // Create non-cancelable dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(false);
            
            loadingDialog = builder.create();
            
            // Transparent background and slide animation
            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                loadingDialog.getWindow().setWindowAnimations(R.style.DialogSlideAnimation);
            }
            
            loadingDialog.show();
            
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "Loading dialog shown: " + title + " - " + message);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to show loading dialog", e);
        }
    }
    
    /**
     * The reference is cleared only when the dialog was showing; a dialog already closed elsewhere
     * keeps its reference until the next show replaces it.
     */
    private void dismissLoadingDialog() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
                
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "Loading dialog dismissed");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to dismiss loading dialog", e);
        }
    }
    
    // Clean up resources
    @Override
    protected void onDestroy() {
        // isDestroyed is set first, so handleTileClick and showLoadingDialog stop acting, then
        // timers, dialogs and the executor are released.
        super.onDestroy();
        isDestroyed = true; // Mark as destroyed to block new navigation
        isNavigating = false; // Reset navigation state
        
        Log.d(TAG, "SimpleMainActivity onDestroy - cleaning up resources");
        
        stopBlinkAnimation();
        
        // Stops the 30 s API frequency check; without this the runnable would keep reposting after
        // destruction.
        if (monitoringHandler != null && monitoringRunnable != null) {
            monitoringHandler.removeCallbacks(monitoringRunnable);
        }
        
        // Clean up dialogs to prevent WindowLeaked
        dismissLoadingDialog();
        
        // Clean up API service
        try {
            if (apiService != null) {
                apiService.cleanup();
                apiService = null;
            }
            
            if (contentManager != null) {
                contentManager = null;
            }
            
            // Clean up background executor
            if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
                // Lets queued tasks finish for up to 2 s, then interrupts them; an interrupt
                // during the wait also forces shutdown and restores the thread's interrupt flag.
                backgroundExecutor.shutdown();
                try {
                    if (!backgroundExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                        backgroundExecutor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    backgroundExecutor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
            
            // Clear references
            deviceInfo = null;
            
            Log.d(TAG, "SimpleMainActivity destroyed safely - no memory leaks");
            
        } catch (Exception e) {
            Log.e(TAG, "Error during SimpleMainActivity cleanup", e);
        }

        // Usually a no-op because onStop already removed the overlay callback; the flag makes a
        // second call safe.
        unregisterNetworkCallback();
        try {
            // The status-label callback registered in startNetworkMonitoring is removed only here.
            if (connectivityManager != null && networkStatusCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkStatusCallback);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to unregister network status callback", e);
        }
    }
    
    /**
     * Show network error toast to user.
     */
    private void showNetworkErrorToast() {
        // Called from onCreate on the main thread, where runOnUiThread runs the toast immediately.
        runOnUiThread(() -> {
            try {
                Toasts.show(this, getString(R.string.offline_mode_message), Toast.LENGTH_LONG);
            } catch (Exception e) {
                Log.w(TAG, "Could not show network error toast: " + e.getMessage());
            }
        });
    }
    
    /**
     * Start periodic API frequency monitoring.
     */
    private void startApiFrequencyMonitoring() {
        // First check after 30 s; each run reschedules itself 30 s later even when apiService is
        // null, until onDestroy removes it.
        monitoringHandler = new Handler(Looper.getMainLooper());
        monitoringRunnable = new Runnable() {
            @Override
            public void run() {
                if (apiService != null) {
                    TvixApiService.ApiFrequencyStats stats = apiService.getFrequencyStats();
                    Log.d(TAG, "API Frequency Monitor: " + stats.toString());
                    
                    // Check for potential 429 errors
                    if (stats.isNearLimit()) {
                        Log.w(TAG, "API frequency approaching limit: " + stats.utilizationPercent + "%");
                    }
                }
                
                // Schedule next check in 30 seconds
                monitoringHandler.postDelayed(this, 30000);
            }
        };
        monitoringHandler.postDelayed(monitoringRunnable, 30000);
        
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "API frequency monitoring started");
        }
    }
    
    /**
     * Reset navigation state when returning to Home.
     */
    @Override
    protected void onResume() {
        // Clears a navigation flag left by a start, reapplies the wallpaper, rebuilds the poster
        // rows, queues a playlist cache check and counts a Home opening for the expiry warning.
        super.onResume();
        isNavigating = false;
        applyWallpaperBackground();
        // Home rows (Favorites & Recently Watched), built again on each return, as Movies comes back to this instance
        initHomeRows();
        
        // Check if M3U playlist is ready when user returns to Home
        Log.d(TAG, "SimpleMainActivity onResume - checking M3U playlist status");
        checkM3UPlaylistReadiness();

        // Her Home açılışında (onResume) uyarı kontrolü
        maybeShowPlaylistExpiryWarning();
    }
    
    /**
     * Check if M3U playlist is ready and refresh if needed.
     */
    private void checkM3UPlaylistReadiness() {
        // Queued behind the home-row task from onResume. A missing cache is refreshed with loading
        // and error states when the throttler allows it, and skipped otherwise; a valid, unexpired
        // cache gets a silent refresh when allowed.
        backgroundExecutor.execute(() -> {
            try {
                // Initialize repository and throttler
                PlaylistRepository repo = new DefaultPlaylistRepository();
                M3uRequestThrottler throttler = new M3uRequestThrottler(getApplicationContext());
                
                // Debug throttler status
                throttler.logStatus();
                
                // Check if playlist cache is ready
                boolean isPlaylistReady = repo.isPlaylistCacheValid(getApplicationContext());
                
                Log.d(TAG, "M3U playlist cache ready: " + isPlaylistReady);
                
                if (!isPlaylistReady) {
                    // Check if we should allow refresh based on throttling rules
                    if (throttler.shouldAllowM3uRequest()) {
                        // Show loading state to user
                        runOnUiThread(() -> showM3ULoadingState());
                        
                        // Refresh playlist cache with throttler protection
                        boolean refreshResult = repo.refreshPlaylistCache(getApplicationContext());
                        
                        Log.d(TAG, "M3U playlist refresh result: " + refreshResult);
                        
                        // Update UI based on result
                        runOnUiThread(() -> {
                            hideM3ULoadingState();
                            if (!refreshResult) {
                                showM3UErrorState();
                            }
                        });
                    } else {
                        Log.d(TAG, "M3U refresh blocked by throttler (cache still valid or too soon)");
                    }
                } else {
                    // Cache is ready, but check if it needs background refresh
                    Log.d(TAG, "M3U playlist already cached and ready");
                    
                    if (throttler.shouldAllowM3uRequest() && !throttler.isCacheExpired()) {
                        Log.d(TAG, "Background M3U refresh (cache valid but checking for updates)");
                        repo.refreshPlaylistCache(getApplicationContext());
                    }
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error checking M3U playlist readiness", e);
                // Any exception during the check or refresh ends in the error line, which clears
                // itself after 3 s.
                runOnUiThread(() -> {
                    hideM3ULoadingState();
                    showM3UErrorState();
                });
            }
        });
    }

    /**
     * Called from onResume and after each subscription fetch, and each call counts as an opening.
     * Example: Home opens with a stored date one day away, count 1, dialog shown; the fetch
     * completes, count 2, nothing; the next return, count 3, shown again; later returns that day
     * show nothing.
     */
    private void maybeShowPlaylistExpiryWarning() {
        SharedPreferences prefs = getSharedPreferences(PREFS_TVIX, MODE_PRIVATE);
        String expireIso = prefs.getString(KEY_EXPIRE_DATE, null);

        if (TextUtils.isEmpty(expireIso)) {
            return;
        }

        long expireMillis = parseExpireDateMillis(expireIso);
        if (expireMillis <= 0L) {
            return;
        }

        // Only the day before expiry qualifies; see isOneDayLeft.
        if (!isOneDayLeft(expireMillis)) {
            return;
        }

        String provider = getPlaylistProviderCode();
        SharedPreferences warningPrefs = getSharedPreferences(WARNING_PREFS, MODE_PRIVATE);
        String warningKeyBase = expireIso + "_" + provider;
        String todayKey = getTodayKey();
        String storedDay = warningPrefs.getString(WARNING_DAY_PREFIX + warningKeyBase, "");
        int openCount = warningPrefs.getInt(WARNING_COUNT_PREFIX + warningKeyBase, 0);

        // A new local day resets the count, so the dialog can show twice again.
        if (!todayKey.equals(storedDay)) {
            storedDay = todayKey;
            openCount = 0;
        }

        openCount += 1;
        warningPrefs.edit()
                .putString(WARNING_DAY_PREFIX + warningKeyBase, storedDay)
                .putInt(WARNING_COUNT_PREFIX + warningKeyBase, openCount)
                .apply();

        boolean shouldShow = (openCount == 1) || (openCount == 3); // first & third open per day
        if (!shouldShow) {
            return;
        }

        // The count is saved before this check, so an opening during finish still counts.
        if (isFinishing() || isDestroyed) {
            return;
        }

        // The purchase date is optional; without it the message shows the not-available text in
        // its place.
        long purchaseMillis = parseExpireDateMillis(prefs.getString(KEY_PURCHASE_DATE, null));
        String purchaseDate = (purchaseMillis > 0L)
                ? formatDisplayDate(purchaseMillis)
                : getString(R.string.subscription_info_not_available);
        String expireDisplay = formatDisplayDate(expireMillis);
        // Format arguments are, in order, the three-character provider code, the purchase date and
        // the expiry date.
        String message = getString(R.string.playlist_expiring_message, provider, purchaseDate, expireDisplay);

        android.view.View dialogView = getLayoutInflater().inflate(R.layout.dialog_playlist_warning, null);
        TextView title = dialogView.findViewById(R.id.warningTitle);
        TextView messageTextView = dialogView.findViewById(R.id.warningMessage);
        Button okButton = dialogView.findViewById(R.id.warningButton);
        
        title.setText(R.string.playlist_expiring_title);
        messageTextView.setText(message);

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.TvixAlertDialogBase)
                .setView(dialogView)
                .setCancelable(false) // Only closed via the button
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        okButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }


    /**
     * Tries yyyy-MM-dd, then with time, then dd.MM.yyyy, all in UTC, returning the first that
     * parses or -1. SimpleDateFormat.parse reads a prefix, so a value with a time part already
     * matches the first format and its time is ignored.
     */
    private long parseExpireDateMillis(String expireIso) {
        if (TextUtils.isEmpty(expireIso)) {
            return -1L;
        }

        String[] formats = new String[]{"yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "dd.MM.yyyy"};
        for (String format : formats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date parsed = sdf.parse(expireIso.trim());
                if (parsed != null) {
                    return parsed.getTime();
                }
            } catch (Exception ignore) {
                // Try next format
            }
        }

        return -1L;
    }

    /**
     * Both instants are moved to local midnight before subtracting, so any expiry time on the next
     * calendar day gives exactly one day and true; today or two days ahead gives false.
     */
    private boolean isOneDayLeft(long expireMillis) {
        Calendar today = Calendar.getInstance();
        setToStartOfDay(today);

        Calendar expire = Calendar.getInstance();
        expire.setTimeInMillis(expireMillis);
        setToStartOfDay(expire);

        long diff = expire.getTimeInMillis() - today.getTimeInMillis();
        return TimeUnit.MILLISECONDS.toDays(diff) == 1L;
    }

    /**
     * Toggles every 500 ms, a 1 s cycle: red at full opacity, then fully transparent. The flag
     * lives in the runnable, and reposting stops if the label reference becomes null.
     */
    private void startBlinkAnimation() {
        if (subscriptionDateTextView == null) return;
        stopBlinkAnimation(); // mevcut handler/work varsa temizle

        blinkHandler = new Handler(Looper.getMainLooper());
        blinkRunnable = new Runnable() {
            private boolean isVisible = true;
            @Override
            public void run() {
                if (subscriptionDateTextView != null) {
                    if (isVisible) {
                        // Görünür: kırmızı metin, tam opaklık
                        subscriptionDateTextView.setTextColor(Color.RED);
                        subscriptionDateTextView.setAlpha(1f);
                    } else {
                        // Sönmüş: sadece alfa düşsün; renk referansı kalsın
                        subscriptionDateTextView.setAlpha(0f);
                    }
                    isVisible = !isVisible;
                    blinkHandler.postDelayed(this, 500);
                }
            }
        };
        blinkHandler.post(blinkRunnable);
        Log.d(TAG, "Subscription date blink animation STARTED - less than 24 hours remaining");
    }

    /**
     * Safe to call when nothing blinks; it always resets the label to opaque white, so each fetch
     * that finds more than one day left leaves the date white.
     */
    private void stopBlinkAnimation() {
        if (blinkHandler != null && blinkRunnable != null) {
            blinkHandler.removeCallbacks(blinkRunnable);
            blinkHandler = null;
            blinkRunnable = null;
        }
        if (subscriptionDateTextView != null) {
            // Güvenli başlangıç durumu
            subscriptionDateTextView.setAlpha(1f);
            subscriptionDateTextView.setTextColor(Color.WHITE);
        }
        Log.d(TAG, "Subscription date blink animation STOPPED");
    }

    /**
     * Local-date key compared against the stored day in maybeShowPlaylistExpiryWarning; a change
     * in value starts a new day's count.
     */
    private String getTodayKey() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return f.format(new Date());
    }

    private void setToStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private String formatDisplayDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        return f.format(new Date(millis));
    }

    private String getPlaylistProviderCode() {
        List<PlaylistEntry> entries = getPlaylistEntries();
        if (entries == null || entries.isEmpty()) {
            return getString(R.string.playlist_provider_unknown);
        }

        String url = entries.get(0).url;
        if (TextUtils.isEmpty(url)) {
            return getString(R.string.playlist_provider_unknown);
        }

        String host = null;
        try {
            Uri uri = Uri.parse(url);
            host = uri.getHost();
        } catch (Exception ignore) {}

        if (TextUtils.isEmpty(host)) {
            host = url;
        }

        if (TextUtils.isEmpty(host)) {
            return getString(R.string.playlist_provider_unknown);
        }

        host = host.replace("www.", "");
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < host.length() && code.length() < 3; i++) {
            char c = host.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                code.append(Character.toUpperCase(c));
            }
        }

        // Short hosts are padded from the start with any non-whitespace characters: host x.y gives
        // XY, then the second pass adds X, giving XYX.
        if (code.length() < 3) {
            // Fallback: append any non-whitespace characters until the code has 3 chars
            for (int i = 0; i < host.length() && code.length() < 3; i++) {
                char c = host.charAt(i);
                if (!Character.isWhitespace(c)) {
                    code.append(Character.toUpperCase(c));
                }
            }
        }

        if (code.length() >= 3) {
            return code.substring(0, 3);
        }

        return getString(R.string.playlist_provider_unknown);
    }
    
    /**
     * Show M3U loading state to user.
     */
    private void showM3ULoadingState() {
        // Both M3U state methods write to the shared tv_status line; a layout without it leaves
        // the screen unchanged.
        try {
            TextView statusText = findViewById(R.id.tv_status);
            if (statusText != null) {
                statusText.setText(getString(R.string.status_loading_m3u_playlist));
                statusText.setVisibility(View.VISIBLE);
            }
            Log.d(TAG, "M3U loading state displayed");
        } catch (Exception e) {
            Log.w(TAG, "Could not show M3U loading state", e);
        }
    }
    
    /**
     * Hide M3U loading state.
     */
    private void hideM3ULoadingState() {
        try {
            TextView statusText = findViewById(R.id.tv_status);
            if (statusText != null) {
                statusText.setVisibility(View.GONE);
            }
            Log.d(TAG, "M3U loading state hidden");
        } catch (Exception e) {
            Log.w(TAG, "Could not hide M3U loading state", e);
        }
    }
    
    /**
     * Show M3U error state.
     */
    private void showM3UErrorState() {
        // The error text hides itself through hideM3ULoadingState after 3 s.
        try {
            TextView statusText = findViewById(R.id.tv_status);
            if (statusText != null) {
                statusText.setText(getString(R.string.status_m3u_failed_retry));
                statusText.setVisibility(View.VISIBLE);
                
                // Hide error message after 3 seconds
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    hideM3ULoadingState();
                }, 3000);
            }
            Log.w(TAG, "M3U error state displayed");
        } catch (Exception e) {
            Log.w(TAG, "Could not show M3U error state", e);
        }
    }
    
    /**
     * Show exit dialog with TV remote support.
     */
    private void showExitDialog() {
        // Yes finishes this activity and No closes the dialog; focus starts on No, so a stray
        // centre press from a remote does not exit. If inflating the custom layout throws, a plain
        // dialog with the same texts is shown instead.
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "showExitDialog called");
        }
        try {
            // Inflate custom layout
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.dialog_exit, null);
            
            // Create dialog with custom style
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.TvixAlertDialogBase)
                    .setView(dialogView)
                    .setCancelable(true)
                    .create();
            
            // Set up view references
            TextView titleView = dialogView.findViewById(R.id.exitTitle);
            TextView messageView = dialogView.findViewById(R.id.exitMessage);
            TextView btnYes = dialogView.findViewById(R.id.btnYes);
            TextView btnNo = dialogView.findViewById(R.id.btnNo);
            
            // Set texts
            if (titleView != null) titleView.setText(R.string.exit_dialog_title);
            if (messageView != null) messageView.setText(R.string.exit_dialog_message);
            if (btnYes != null) {
                btnYes.setText(R.string.yes);
                btnYes.setOnClickListener(v -> {
                    dialog.dismiss();
                    finish();
                });
            }
            if (btnNo != null) {
                btnNo.setText(R.string.no);
                btnNo.setOnClickListener(v -> dialog.dismiss());
            }
            
            // Auto-focus on the "No" button as default selection
            dialog.setOnShowListener(dialogInterface -> {
                if (btnNo != null) {
                    btnNo.requestFocus();
                }
            });
            
            dialog.show();
            
        } catch (Exception e) {
            // Fallback to simple dialog
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(R.string.exit_dialog_title)
                    .setMessage(R.string.exit_dialog_message)
                    .setPositiveButton(R.string.yes, (d, w) -> finish())
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }
    
    /**
     * Navigate directly to the channel page without preloading.
     */
    private void ensureChannelsPreloadedThenNavigate(final String category) {
        // Opens the channel page directly; start_category is added only for a non-empty value, so
        // Live TV opens with no category and Favorites with favorites. Goes through
        // safeStartActivity, which also clears isNavigating.
        Log.d(TAG, "[START] Direct navigation to RebuiltChannelPage (no blocking preload)");
        Intent i = new Intent(SimpleMainActivity.this, RebuiltChannelPageActivity.class);
        if (category != null && !category.isEmpty()) {
            i.putExtra("start_category", category);
        }
        safeStartActivity(i, "RebuiltChannelPageActivity");
    }

    private void showHomeLoading(boolean show) {
        try {
            if (homeLoadingOverlay != null) homeLoadingOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        } catch (Exception ignored) {}
    }
    
    /**
     * Converts dp to pixels rounding half up, e.g. 13 dp at density 1.5 gives 19.5 + 0.5 = 20 px.
     */
    private int dp(float v) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (v * d + 0.5f);
    }
    
    /**
     * initializeTopBar runs before setupNetworkMonitoring in onCreate, so the manager is normally
     * obtained here first. This callback also listens to capability changes, which lets the label
     * follow Wi-Fi signal changes, and it stays registered until onDestroy.
     */
    private void startNetworkMonitoring() {
        // Initialize connectivity manager
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        
        if (connectivityManager == null) {
            Log.w(TAG, "ConnectivityManager not available");
            return;
        }
        
        // Own callback for the status label, so the overlay callback (networkCallback) stays separate
        networkStatusCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                runOnUiThread(() -> updateNetworkStatus());
            }
            
            @Override
            public void onLost(@NonNull Network network) {
                runOnUiThread(() -> updateNetworkStatus());
            }
            
            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities capabilities) {
                runOnUiThread(() -> updateNetworkStatus());
            }
        };
        
        // Register for network changes
        try {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            connectivityManager.registerNetworkCallback(request, networkStatusCallback);
            Log.d(TAG, "Network monitoring started");
            
            // Initial update
            updateNetworkStatus();
        } catch (Exception e) {
            Log.e(TAG, "Failed to start network monitoring", e);
        }
    }
    
    /**
     * Priority: no networks shows the off icon in red; an Ethernet transport on any network shows
     * LAN in green; an active Wi-Fi network shows its signal level; active cellular shows mobile
     * in blue; anything else shows a neutral connected label in white.
     */
    private void updateNetworkStatus() {
        if (networkStatusIcon == null || networkStatusText == null || connectivityManager == null) {
            return;
        }
        
        try {
            Network[] networks = connectivityManager.getAllNetworks();
            if (networks == null || networks.length == 0) {
                // No network connection
                networkStatusIcon.setImageResource(R.drawable.ic_wifi_off);
                networkStatusText.setText(R.string.network_status_no_network);
                networkStatusText.setTextColor(0xFFFF5252); // Red for no network
                Log.d(TAG, "Network: No connection");
                return;
            }

            // Ethernet (LAN) takes priority over WiFi
            for (Network network : networks) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    networkStatusIcon.setImageResource(R.drawable.ic_ethernet);
                    networkStatusText.setText(R.string.network_status_lan);
                    networkStatusText.setTextColor(0xFF4CAF50); // Green for LAN
                    Log.d(TAG, "Network: Ethernet (LAN) - WiFi ignored");
                    return;
                }
            }
            
            // Check active network (priority: WiFi > Mobile > Unknown)
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        // WiFi connection
                        int signalLevel = getWiFiSignalLevel();
                        updateWiFiIcon(signalLevel);
                        networkStatusText.setText(R.string.network_status_wifi);
                        
                        // Set color based on signal strength
                        if (signalLevel >= 3) {
                            networkStatusText.setTextColor(0xFF4CAF50); // Green - Strong
                        } else if (signalLevel >= 2) {
                            networkStatusText.setTextColor(0xFFFFC107); // Yellow - Medium
                        } else {
                            networkStatusText.setTextColor(0xFFFF9800); // Orange - Weak
                        }
                        Log.d(TAG, "Network: WiFi (Signal Level: " + signalLevel + "/4)");
                        return;
                    }
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        // Mobile data
                        networkStatusIcon.setImageResource(R.drawable.ic_wifi_signal_1);
                        networkStatusText.setText(R.string.network_status_mobile);
                        networkStatusText.setTextColor(0xFF2196F3); // Blue for mobile
                        Log.d(TAG, "Network: Mobile Data");
                        return;
                    }
                }
            }
            
            networkStatusIcon.setImageResource(R.drawable.ic_wifi_signal_0);
            networkStatusText.setText(R.string.network_status_connected);
            networkStatusText.setTextColor(0xFFFFFFFF);
            Log.d(TAG, "Network: Unknown type");
        } catch (Exception e) {
            Log.e(TAG, "Error updating network status", e);
        }
    }
    
    /**
     * On API 31+ the active Wi-Fi network's strength is bucketed, e.g. -55 dBm gives 3 and -65 dBm
     * gives 2; a non-Wi-Fi network falls through to WifiManager, whose calculateSignalLevel with 5
     * levels returns 0 to 4. Errors or no data give 0.
     */
    private int getWiFiSignalLevel() {
        try {
            // Method 1: NetworkCapabilities (Android 12+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && connectivityManager != null) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    // Only process if TRANSPORT_WIFI (ignore Ethernet)
                    if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        int signalStrength = capabilities.getSignalStrength();
                        if (signalStrength >= -50) return 4;
                        if (signalStrength >= -60) return 3;
                        if (signalStrength >= -70) return 2;
                        if (signalStrength >= -80) return 1;
                        return 0;
                    }
                }
            }
            
            // Method 2: Fallback to WifiManager (deprecated)
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    int rssi = wifiInfo.getRssi();
                    return WifiManager.calculateSignalLevel(rssi, 5); // Returns 0-4
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting WiFi signal level", e);
        }
        
        return 0; // Default to no signal
    }
    
    /**
     * Maps 0 to 4 to the matching signal icon; values outside that range use the level-0 icon.
     */
    private void updateWiFiIcon(int signalLevel) {
        if (networkStatusIcon == null) return;
        
        // Map signal level to icon
        int iconRes;
        switch (signalLevel) {
            case 4:
                iconRes = R.drawable.ic_wifi_signal_4;
                break;
            case 3:
                iconRes = R.drawable.ic_wifi_signal_3;
                break;
            case 2:
                iconRes = R.drawable.ic_wifi_signal_2;
                break;
            case 1:
                iconRes = R.drawable.ic_wifi_signal_1;
                break;
            case 0:
            default:
                iconRes = R.drawable.ic_wifi_signal_0;
                break;
        }
        
        networkStatusIcon.setImageResource(iconRes);
    }
}
