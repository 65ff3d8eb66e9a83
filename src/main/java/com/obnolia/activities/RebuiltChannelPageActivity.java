package com.obnolia.activities;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import com.obnolia.R;
import com.obnolia.adapters.CategoryAdapter;
import com.obnolia.adapters.ChannelAdapter;
import com.obnolia.managers.ChannelManager;
import com.obnolia.managers.SettingsManager;
import com.obnolia.managers.UnifiedContentManager;
import com.obnolia.optimization.PerformanceOptimizer;
import com.obnolia.players.SpecialFormatPlaybackManager;
import com.obnolia.storage.PlaylistCacheStorage;
import com.obnolia.ui.TvixSplashView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class RebuiltChannelPageActivity extends AppCompatActivity
        implements CategoryAdapter.OnCategorySelectedListener, ChannelAdapter.OnChannelSelectedListener {
    /**
     * -1 means no selection has been timed yet.
     */
    private long lastSelectTs = -1;
    private boolean enterFromCategoryRight = false;
    private boolean pendingEnterFromCategoryRight = false; // when switching categories via keyboard focus
    private boolean forceFirstChannelOnNextCategory = false; // if true, next onCategorySelected jumps to first channel
    private long lastOkHandledAtMs = 0L; // timestamp of last DPAD_CENTER handled in activity
    private long lastExitFullscreenAtMs = 0L; // when we just exited fullscreen mode
    private long swallowOkUntilMs = 0L; // swallow the same keypress even if RecyclerView reports alternate action
    private boolean quickResumeStarted = false; // ensure we start best-resume only once per resume
    private boolean suppressNextPlayerErrorToast = false; // avoid noisy toasts right after parse/resume
    private boolean suppressInitialCategorySelect = false; // avoid double autoplay on very first load
    private static final String KEY_LAST_INDEX_BY_CATEGORY = "live_last_index_by_category"; // category name -> index
    /**
     * Insertion order is kept, so entries are iterated in the order they were added.
     */
    private final LinkedHashMap<String, Integer> lastIndexByCategory = new LinkedHashMap<>();
    private boolean catFastScrollActive = false; // keep previous list while scrolling
    /**
     * Rapid selection changes closer together than this are collapsed into one.
     */
    private static final long CHANNEL_SELECTION_DEBOUNCE_MS = 150L;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingChannelSelection;
    private Runnable pendingCategoryApply;
    private boolean isMoveMode = false;
    private static final String TVIX_SETTINGS = "tvix_settings";

    private static final String PREFS_NAME = "tvix_data";
    private static final String TAG = "RebuiltChannelPage";
    private static final String KEY_LAST_CATEGORY = "live_last_category";
    private static final String KEY_LAST_CHANNEL_INDEX = "live_last_channel_index";
    private static final String KEY_LAST_CHANNEL_KEY = "live_last_channel_key";
    private static final String KEY_FAVORITES = "favorite_channels";
    private static final String KEY_RECENT = "recent_channels";
    private static final String KEY_PLAYLIST_SIGNATURE = "playlist_signature";
    private static final String SEARCH_CATEGORY_ID = "search";
    private static final int MAX_VISIBLE_CATEGORY_ROWS = 12;
    private static final boolean FEATURE_LIMIT_VISIBLE_CATEGORY_ROWS = false;
    private static final boolean FEATURE_LIMIT_VISIBLE_CHANNEL_ROWS = false;
    private static final int MAX_VISIBLE_CHANNEL_ROWS = 14;
    /**
     * The gap between periodic playlist checks, in milliseconds.
     */
    private static final long PLAYLIST_CHECK_INTERVAL = 10000L;

    private static boolean sFirstLiveEntryDone = false;

    private static final String KEY_LAST_STREAM_URL = "live_last_stream_url";
    private static final String KEY_LAST_STREAM_NAME = "live_last_stream_name";
    private static final String KEY_LAST_STREAM_LOGO = "live_last_stream_logo";
    private static final String KEY_WAS_WATCHING_ADULT = "was_watching_adult_content";

    private RecyclerView categoryList;
    private RecyclerView channelList;
    private PlayerView playerView;
    private SurfaceView vlcSurfaceView;
    private TextureView vlcTextureView;
    private Surface vlcTextureSurface;
    private ExoPlayer exoPlayer;
    private Object vlcLib;
    private Object vlcPlayer;
    private Object vlcVideoLayoutListener;
    private AudioManager audioManager;
    private BroadcastReceiver volumeReceiver;
    private ContentObserver volumeObserver;
    private int vlcResolutionPollAttempts = 0;
    private Runnable vlcResolutionPoller;
    private ImageView overlayLogo;
    private TextView overlayTitle;
    private TextView overlayEpg;
    private TextView overlayResolution;
    private View categoriesContainer;
    private View channelsContainer;
    private View detailContainer;
    private TvixSplashView rebuiltLoadingDots;
    private View searchOverlay;
    private RecyclerView searchResultList;
    private View legendRed;
    private View legendYellow;
    private View legendBlue;
    private View loadingOverlay;
    private View playerInfoOverlay;
    private View epgContainer;
    private TextView epgNowTitle;
    private TextView epgNowTime;
    private TextView epgNextTitle;
    private TextView epgNextTime;
    private TextView epgNext2Title;
    private TextView epgNext2Time;
    private TextView epgNext3Title;
    private TextView epgNext3Time;
    private TextView epgDescription;

    private boolean isFullscreen = false;

    private final Map<String, ChannelManager.Category> categoriesMap = new LinkedHashMap<>();
    private final List<ChannelManager.Category> categoryItems = new ArrayList<>();
    private final List<ChannelManager.Channel> currentChannels = new ArrayList<>();
    private final List<ChannelManager.Channel> allChannelsMaster = new ArrayList<>(); // Store all channels for local filtering
    private final List<ChannelManager.Channel> searchResults = new ArrayList<>();

    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;
    private ChannelAdapter searchAdapter;

    private final Runnable reenableSelectOnFocus = () -> {
        try {
            if (categoryAdapter != null) categoryAdapter.enableSelectOnFocus(false);
        } catch (Exception ignored) {}
    };

    private ChannelManager channelManager;
    private PerformanceOptimizer performanceOptimizer;
    private SettingsManager settingsManager;
    private UnifiedContentManager unifiedContentManager;
    private SpecialFormatPlaybackManager specialFormatManager;

    private String selectedCategory;
    private String pendingStartCategory; // optional category to select after load
    private String pendingSearchQuery;
    /**
     * These are volatile because the search state is read and written from more than one thread.
     */
    private volatile boolean searchCancel;
    private volatile Thread searchThread;
    /**
     * The sets drop duplicate keys and keep insertion order.
     */
    private final LinkedHashSet<String> favoriteKeys = new LinkedHashSet<>();
    private final LinkedHashSet<String> recentKeys = new LinkedHashSet<>();
    /**
     * -1 means no channel is selected.
     */
    private int currentSelectedIndex = -1;

    // Periodic playlist check
    private Handler playlistCheckHandler;
    private Runnable playlistCheckRunnable;

    // Parental / adult content control
    private boolean adultUnlocked = false;
    private boolean parentControlEnabled = false;

    private int lastVideoWidth = 0;
    private int lastVideoHeight = 0;

    // Number keypad input for direct channel selection
    private final StringBuilder numberInputBuffer = new StringBuilder();
    private long lastNumberInputTimeMs = 0L;
    /**
     * Digits typed within this gap are joined into one channel number before the number is
     * committed.
     */
    private static final long NUMBER_INPUT_TIMEOUT_MS = 800L;
    /**
     * -1 means no channel number is pending.
     */
    private int pendingChannelIndex = -1;

    // Locked category during number input to prevent auto-advance
    private String lockedCategory = null;
    private int lockedCategoryChannelCount = 0;

    private final Runnable autoHideLoading = () -> {
        try {
            if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
            if (rebuiltLoadingDots != null) {
                rebuiltLoadingDots.stopAnimation();
                rebuiltLoadingDots.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {}
    };

    /**
     * Keeping one instance lets the same runnable be posted and later passed to removeCallbacks.
     */
    private final Runnable commitNumericInputRunnable = () -> commitNumericInput();

    private String lastEpgNowText = "";

    private final Runnable hideOverlayRunnable = () -> {
        try {
            if (playerInfoOverlay != null) playerInfoOverlay.setVisibility(View.GONE);
        } catch (Exception ignored) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set audio stream type for this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Request audio focus to ensure we have control of audio
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            if (audioManager != null) {
                // AudioFocusRequest exists from API 26. Older versions use the stream-based
                // overload with no focus listener. The result of the request is not checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build();
                    AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(attrs)
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(false)
                            .build();
                    audioManager.requestAudioFocus(focusRequest);
                } else {
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }

                try {
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // A zero maximum would make the target 0, so the volume is left alone in that
                    // case.
                    if (maxVolume > 0) {
                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // Raises the music stream to 60% of its maximum and never lowers it. For
                        // example, a maximum of 15 gives rint(9.0) = 9, so a current level of 4
                        // becomes 9 while 12 stays 12.
                        int targetVolume = (int) Math.rint(maxVolume * 0.60f);
                        if (currentVolume < targetVolume) {
                            // Flags of 0 change the volume without showing the system volume UI.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
                            android.util.Log.d(TAG, "Normalized initial Live TV volume to " + targetVolume + " / " + maxVolume);
                        }
                    }
                } catch (Exception volEx) {
                    android.util.Log.w(TAG, "Failed to normalize initial Live TV volume: " + volEx.getMessage());
                }
            }
        } catch (Exception e) {
            android.util.Log.e("RebuiltChannel", "Failed to request audio focus: " + e.getMessage());
        }

        // The theme must be applied before setContentView so that the inflated views pick it up.
        applyThemeFromSettings();
        setContentView(R.layout.activity_rebuilt_channel_page);

        // Initialize specialFormatManager early
        specialFormatManager = new SpecialFormatPlaybackManager(this);

        // If the user was last watching adult content, hide the players and clear the saved state
        try {
            SharedPreferences adultCheckPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String lastSavedUrl = adultCheckPrefs.getString(KEY_LAST_CHANNEL_KEY, null);
            String lastSavedCategory = adultCheckPrefs.getString(KEY_LAST_CATEGORY, null);

            boolean shouldForceParentalControl = false;

            // Check if last saved category is FOR ADULTS
            if (!TextUtils.isEmpty(lastSavedCategory) && isAdultCategoryName(lastSavedCategory)) {
                shouldForceParentalControl = true;
                android.util.Log.d(TAG, "[SECURITY] onCreate: Last category was FOR ADULTS: " + lastSavedCategory);
            }

            // Player surfaces are hidden before the saved state is removed. The removal also stops
            // the later resume logic from finding an adult category or channel key to restore.
            if (shouldForceParentalControl) {
                // User was watching adult content - hide players and clear state
                android.util.Log.d(TAG, "[SECURITY] onCreate: Hiding ALL players and clearing FOR ADULTS state");
                
                // PHASE 1: Hide all player surfaces immediately (before anything else)
                PlayerView earlyPlayerView = findViewById(R.id.rebuiltPlayerView);
                if (earlyPlayerView != null) {
                    earlyPlayerView.setBackgroundColor(0xFF000000); // Black background
                    earlyPlayerView.setVisibility(android.view.View.INVISIBLE);
                    android.util.Log.d(TAG, "[SECURITY] onCreate: ExoPlayer hidden immediately");
                }
                
                try {
                    TextureView earlyVlcTexture = findViewById(R.id.vlcTextureView);
                    SurfaceView earlyVlcSurface = findViewById(R.id.vlcSurfaceView);
                    if (earlyVlcTexture != null) {
                        earlyVlcTexture.setVisibility(android.view.View.GONE);
                    }
                    if (earlyVlcSurface != null) {
                        earlyVlcSurface.setVisibility(android.view.View.GONE);
                    }
                    android.util.Log.d(TAG, "[SECURITY] onCreate: VLC surfaces hidden immediately");
                } catch (Exception e) {
                    android.util.Log.e(TAG, "[SECURITY] onCreate: Error hiding VLC surfaces: " + e.getMessage());
                }
                
                // PHASE 2: Clear saved state AFTER hiding everything
                adultCheckPrefs.edit()
                        .remove(KEY_LAST_CHANNEL_KEY)
                        .remove(KEY_LAST_CATEGORY)
                        .apply();
                android.util.Log.d(TAG, "[SECURITY] onCreate: Cleared FOR ADULTS saved state");
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "[SECURITY] onCreate: Error checking adult content: " + e.getMessage());
        }
        
        // Reset the first Live TV entry flag
        sFirstLiveEntryDone = false;
        
        // Initialize performance optimizer
        performanceOptimizer = PerformanceOptimizer.getInstance(this);
        // Memory monitoring starts here with no matching stop in onStop.
        performanceOptimizer.startMemoryMonitoring();

        initViews();

        // Adjust layout dimensions for touch devices
        adjustLayoutForTouchDevices();

        setupLists();

        channelManager = ChannelManager.getInstance(this);
        settingsManager = new SettingsManager(this);
        parentControlEnabled = settingsManager.isParentControlEnabled();
        // When parental control is off, adult categories count as unlocked from the start.
        adultUnlocked = !parentControlEnabled; // default unlocked if parental disabled
        unifiedContentManager = new UnifiedContentManager(this);
        
        // Load saved position for categories
        loadLastIndexByCategory();
        try {
            String startCat = getIntent() != null ? getIntent().getStringExtra("start_category") : null;
            // A non-empty start category from the intent replaces any pending one. An empty or
            // missing extra leaves it unset.
            if (!TextUtils.isEmpty(startCat)) pendingStartCategory = startCat;
        } catch (Exception ignored) {}
        
        loadFavoritesFromPrefs();
        loadRecentFromPrefs();

        // Decide whether to suppress initial category autoplay (normal entry path)
        try {
            android.content.SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String lastCat = p.getString(KEY_LAST_CATEGORY, null);
            String lastKey = p.getString(KEY_LAST_CHANNEL_KEY, null);
            // Autoplay is suppressed only when all three are empty: no start category from the
            // intent, no saved category and no saved channel key. apply() above updates the
            // in-memory preferences at once, so after the adult state was cleared this check sees
            // both saved values as empty.
            suppressInitialCategorySelect = TextUtils.isEmpty(pendingStartCategory)
                    && TextUtils.isEmpty(lastCat)
                    && TextUtils.isEmpty(lastKey);
        } catch (Exception ignored) {
            suppressInitialCategorySelect = false;
        }

        String playlistUrl = resolvePrimaryPlaylistUrl();

        // The URL may carry account credentials, so only its presence and length are logged
        android.util.Log.d(TAG, "Resolved playlist URL: " + (playlistUrl != null ? "SET (" + playlistUrl.length() + " chars)" : "NULL"));

        // An empty URL ends onCreate early. No parse, quick resume, list focus request or
        // touch-mode setup happens on this path.
        if (TextUtils.isEmpty(playlistUrl)) {
            android.util.Log.e(TAG, "Playlist URL is empty - checking SharedPreferences");
            android.content.SharedPreferences debugPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String playlistData = debugPrefs.getString("playlist_data", null);
            // The cache is read here only to log whether it exists and how long it is.
            String playlistM3uCache = PlaylistCacheStorage.read(this);
            String xtreamHost = debugPrefs.getString("xtream_host", null);
            android.util.Log.e(TAG, "playlist_data: " + (playlistData != null ? "EXISTS" : "NULL"));
            android.util.Log.e(TAG, "playlist_m3u_cache: " + (playlistM3uCache != null ? "EXISTS (" + playlistM3uCache.length() + " chars)" : "NULL"));
            android.util.Log.e(TAG, "xtream_host: " + (xtreamHost != null ? xtreamHost : "NULL"));
            showError(getString(R.string.error_playlist_not_found));
            return;
        }

        // Check if playlist changed and reset if needed
        try {
            // This runs before the quick resume and the parse, so a reset triggered by a changed
            // playlist takes effect before any saved position is used. A failure here only skips
            // the reset.
            checkAndResetOnPlaylistChange(playlistUrl);
        } catch (Exception e) {
            // Ignore - continue without reset
        }

        // Quick Resume: start last channel before full parsing completes (Live TV only)
        try { quickResumeFromLastStream(); } catch (Exception ignored) {}

        long parseStartTime = System.currentTimeMillis();
        android.util.Log.d(TAG, "[PERF] onCreate: About to call startStreamingParse at " + parseStartTime);
        startStreamingParse(playlistUrl);
        // This measures only the synchronous part of startStreamingParse, not the full parse.
        long parseEndTime = System.currentTimeMillis();
        android.util.Log.d(TAG, "[PERF] onCreate: startStreamingParse returned after " + (parseEndTime - parseStartTime) + "ms");

        // Posted so that focus is requested after the list has been attached and laid out.
        categoryList.post(() -> categoryList.requestFocus());

        // Apply touch mode on handheld devices
        applyTouchModeIfHandheld();
    }

    // Listen for playlist updates and reload live parsing
    private final BroadcastReceiver playlistChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored.
            if (intent == null) return;
            String action = intent.getAction();
            if ("com.obnolia.PLAYLIST_DELETED".equals(action)) {
                android.util.Log.w(TAG, "Playlist deleted while watching - redirecting to LoadingActivity");
                // The player is released and nulled before leaving, so no later callback reuses a
                // released instance.
                try {
                    if (exoPlayer != null) {
                        exoPlayer.stop();
                        exoPlayer.release();
                        exoPlayer = null;
                    }
                    
                    // Navigate to LoadingActivity in a fresh task
                    Intent loadingIntent = new Intent(RebuiltChannelPageActivity.this, LoadingActivity.class);
                    // CLEAR_TASK together with NEW_TASK removes this activity's task, so Back
                    // cannot return to a page whose playlist no longer exists.
                    loadingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(loadingIntent);
                    finish();
                } catch (Exception e) {
                    android.util.Log.e(TAG, "Error handling playlist deletion: " + e.getMessage());
                }
            } else if ("com.obnolia.PLAYLIST_CHANGED".equals(action)) {
                try {
                    String url = resolvePrimaryPlaylistUrl();
                    // An empty URL leaves the current lists as they are instead of starting a new
                    // parse.
                    if (!TextUtils.isEmpty(url)) {
                        startStreamingParse(url);
                    }
                } catch (Exception ignored) {}
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        try {
            IntentFilter f = new IntentFilter();
            f.addAction("com.obnolia.PLAYLIST_CHANGED");
            f.addAction("com.obnolia.PLAYLIST_DELETED");
            // Registered in onStart and unregistered in onStop, so broadcasts are handled only
            // while the activity is visible.
            registerReceiver(playlistChangedReceiver, f);
        } catch (Exception ignored) {}

        // Start playlist checking
        startPlaylistCheck();
        
        // Immediately hide players for FOR ADULTS content before any playback resume
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String lastSavedCategory = prefs.getString(KEY_LAST_CATEGORY, null);
            
            // This repeats the onCreate check because onStart also runs when returning from the
            // background. Right after onCreate cleared the saved category, this branch does not
            // fire.
            if (!TextUtils.isEmpty(lastSavedCategory) && isAdultCategoryName(lastSavedCategory)) {
                // Hide players immediately before they might auto-resume
                if (playerView != null) {
                    playerView.setVisibility(View.INVISIBLE);
                    playerView.setBackgroundColor(0xFF000000);
                    android.util.Log.d(TAG, "[SECURITY] onStart: ExoPlayer hidden for FOR ADULTS content");
                }
                
                if (vlcTextureView != null) {
                    vlcTextureView.setBackgroundColor(0xFF000000);
                    vlcTextureView.setVisibility(android.view.View.GONE);
                }
                if (vlcSurfaceView != null) {
                    vlcSurfaceView.setVisibility(android.view.View.GONE);
                }
                android.util.Log.d(TAG, "[SECURITY] onStart: VLC surfaces hidden for FOR ADULTS content");
            }
        } catch (Exception e) {
            // Ignore errors
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws if the receiver was never registered, for example when
        // registerReceiver above failed.
        try { unregisterReceiver(playlistChangedReceiver); } catch (Exception ignored) {}

        // Stop playlist checking
        stopPlaylistCheck();

        // Cancel any pending category apply to avoid leaks
        try {
            // Only the pending category apply is cancelled here. Other runnables posted on
            // uiHandler are left as they are.
            if (pendingCategoryApply != null) uiHandler.removeCallbacks(pendingCategoryApply);
        } catch (Exception ignored) {}
    }

}
