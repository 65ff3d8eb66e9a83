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
import android.util.Log;
import android.app.UiModeManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import com.obnolia.optimization.RecyclerViewOptimizer;
import com.obnolia.cache.ContentCache;
import com.obnolia.managers.SeriesManager;
import com.obnolia.models.MovieCategory;
import java.util.Collections;
import com.obnolia.utils.PlaylistFilterUtils;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import com.obnolia.ui.Toasts;
import java.util.Iterator;
import java.util.regex.Matcher;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import java.lang.reflect.Proxy;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Toast;
import java.util.HashSet;
import com.bumptech.glide.Glide;
import android.provider.Settings;
import com.obnolia.managers.DeviceManager;
import com.obnolia.services.TvixApiService;
import java.io.File;

public class RebuiltChannelPageActivity extends AppCompatActivity
        implements CategoryAdapter.OnCategorySelectedListener, ChannelAdapter.OnChannelSelectedListener {
    /**
     * Elapsed-realtime stamp of the last onChannelSelected. onRenderedFirstFrame logs the time
     * from this stamp to the first rendered frame; the -1 start value makes that log show -1 until
     * a channel has been picked.
     */
    private long lastSelectTs = -1;
    /**
     * Set when RIGHT moves focus from the category list, and by focusChannelListAfterCategory. The
     * channel list's focus listener reads it once, clears it, then scrolls to and focuses the
     * current row. exitFullscreen also clears it so that a later focus gain does not jump rows.
     */
    private boolean enterFromCategoryRight = false;
    private boolean pendingEnterFromCategoryRight = false; // when switching categories via keyboard focus
    private boolean forceFirstChannelOnNextCategory = false; // if true, next onCategorySelected jumps to first channel
    /**
     * Shared debounce stamp for the OK/BACK exits from fullscreen in the player key listener and
     * in dispatchKeyEvent. Both handle ACTION_DOWN and ACTION_UP; the 200 ms window makes one
     * press exit fullscreen once while still consuming its release.
     */
    private long lastOkHandledAtMs = 0L; // timestamp of last DPAD_CENTER handled in activity
    private long lastExitFullscreenAtMs = 0L; // when we just exited fullscreen mode
    /**
     * exitFullscreen sets this to 500 ms past the exit time. Until then dispatchKeyEvent drops
     * every OK-type key, so the release of the press that closed fullscreen cannot reach a channel
     * row and count as a click or double click.
     */
    private long swallowOkUntilMs = 0L; // swallow the same keypress even if RecyclerView reports alternate action
    /**
     * Set on the main thread when quick resume starts playing, and nothing here clears it. From
     * then on showLoading keeps the loading overlay hidden, so a later parse does not cover the
     * resumed picture.
     */
    private boolean quickResumeStarted = false; // ensure we start best-resume only once per resume
    /**
     * Set together with quickResumeStarted. The first onPlayerError after that only clears it and
     * logs, so for that one error both the toast and the VLC fallback are skipped.
     */
    private boolean suppressNextPlayerErrorToast = false; // avoid noisy toasts right after parse/resume
    /**
     * onCreate sets this true only when there is no start_category extra, no saved category and no
     * saved channel key. While it is true, reenableCategoryFocusSelectIfTv keeps select-on-focus
     * off; the default branch of applyInitialCategorySelection sets it back to false.
     */
    private boolean suppressInitialCategorySelect = false; // avoid double autoplay on very first load
    /**
     * Preference key for a JSON object that maps a category name to its last channel index. The
     * loader and the saver spell the same key out literally.
     */
    private static final String KEY_LAST_INDEX_BY_CATEGORY = "live_last_index_by_category"; // category name -> index
    /**
     * In-memory copy of that map, kept in insertion order. onChannelSelected updates and saves it,
     * and onResume falls back to it when currentSelectedIndex is out of range. Only indices of
     * zero or more are loaded.
     */
    private final LinkedHashMap<String, Integer> lastIndexByCategory = new LinkedHashMap<>();
    /**
     * True between the DOWN and the UP of an up/down key held on the category list.
     */
    private boolean catFastScrollActive = false; // keep previous list while scrolling
    /**
     * Delay before a channel selected in the list starts playing. playChannelDebounced replaces
     * any play still pending, so only the last of several selections made within 150 ms reaches
     * the player. EPG is fetched at once either way.
     */
    private static final long CHANNEL_SELECTION_DEBOUNCE_MS = 150L;
    /**
     * Main-thread handler for the debounced play, the numeric-entry commit, the select-on-focus
     * reset after fast scrolling and the VLC resolution poll. Because they share one handler, each
     * can be cancelled with removeCallbacks.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * The last scheduled debounced play, kept so that the next selection can cancel it.
     */
    private Runnable pendingChannelSelection;
    /**
     * A pending category apply. onStop, onCategorySelected and the RIGHT key handler remove it
     * from uiHandler before it can run.
     */
    private Runnable pendingCategoryApply;
    /**
     * Toggled by the red key or the red legend. While it is on, dispatchKeyEvent leaves DPAD
     * up/down on the channel list to onKeyDown, which swaps the selected channel with its
     * neighbour through performMove and saves the new order.
     */
    private boolean isMoveMode = false;
    /**
     * Name of the settings preference file. resolvePrimaryPlaylistUrl reads playlist_id from it
     * and checkPlaylistExists removes keys from it on deletion; both spell the name out literally.
     */
    private static final String TVIX_SETTINGS = "tvix_settings";

    /**
     * Main preference file for this screen's state: resume keys, favourites, recents, channel
     * orders, the playlist signature and the stored playlist list. Most methods below spell the
     * name out instead of using this constant.
     */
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
     * Period of the playlist existence check started in onStart; each run posts the next one this
     * many milliseconds later.
     */
    private static final long PLAYLIST_CHECK_INTERVAL = 10000L;

    /**
     * Static, so it is shared by every instance of this activity in the process. onCreate resets
     * it, and the default-category branch of applyInitialCategorySelection sets it.
     */
    private static boolean sFirstLiveEntryDone = false;

    /**
     * Keys for the last played stream's URL, name and logo. persistLastStreamInfo writes them and
     * quickResumeFromLastStream reads them, so playback can begin before any playlist has been
     * parsed.
     */
    private static final String KEY_LAST_STREAM_URL = "live_last_stream_url";
    private static final String KEY_LAST_STREAM_NAME = "live_last_stream_name";
    private static final String KEY_LAST_STREAM_LOGO = "live_last_stream_logo";
    /**
     * Flag set in onPause when adult content was on screen. onResume reads it first; when it is
     * set, onResume stops playback, moves to the first normal category and then clears the flag.
     */
    private static final String KEY_WAS_WATCHING_ADULT = "was_watching_adult_content";

    private RecyclerView categoryList;
    private RecyclerView channelList;
    private PlayerView playerView;
    /**
     * Two alternative VLC render targets. playWithVlc prefers the TextureView once its Surface
     * exists and otherwise uses the SurfaceView.
     */
    private SurfaceView vlcSurfaceView;
    private TextureView vlcTextureView;
    /**
     * Surface that wraps the TextureView's SurfaceTexture. It is created in
     * onSurfaceTextureAvailable and released in onSurfaceTextureDestroyed, and it is null while no
     * texture is available.
     */
    private Surface vlcTextureSurface;
    private ExoPlayer exoPlayer;
    /**
     * The LibVLC instance, the media player and the layout listener are held as Object because the
     * VLC classes are only reached by reflection; isVlcAvailable checks that they can be loaded
     * before playChannel uses them. releaseVlc drops the player but keeps the library instance for
     * reuse.
     */
    private Object vlcLib;
    private Object vlcPlayer;
    private Object vlcVideoLayoutListener;
    /**
     * Obtained in onCreate; registerVolumeReceiver needs it non-null before it registers anything.
     */
    private AudioManager audioManager;
    /**
     * Volume broadcast receiver and Settings.System observer that keep ExoPlayer's volume in line
     * with the system music volume. registerVolumeReceiver adds both once, and
     * unregisterVolumeReceiver removes them in onDestroy.
     */
    private BroadcastReceiver volumeReceiver;
    private ContentObserver volumeObserver;
    /**
     * Number of failed VLC size reads. startVlcResolutionPolling resets it, and polling stops
     * after 12.
     */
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

    /**
     * True while the lists and the EPG are hidden. It changes how OK, BACK and up/down are handled
     * in onKeyDown, dispatchKeyEvent and the player key listeners.
     */
    private boolean isFullscreen = false;

    /**
     * Real categories keyed by name, or by id when the name is null, filled in sorted order by the
     * load paths. updateChannelListFor looks categories up here by the exact name passed in.
     */
    private final Map<String, ChannelManager.Category> categoriesMap = new LinkedHashMap<>();
    /**
     * Rows of the category list: Favourites at 0, Recent at 1, then the real categories, plus a
     * Search row once a search has run. The category adapter is built over this list and is handed
     * it again through updateCategories.
     */
    private final List<ChannelManager.Category> categoryItems = new ArrayList<>();
    /**
     * Channels of the category on screen. currentSelectedIndex, the adapters' positions and the
     * saved orders all index into this list.
     */
    private final List<ChannelManager.Channel> currentChannels = new ArrayList<>();
    /**
     * Every channel from every real category, in sorted category order. assignChannelNumbers
     * numbers channels by their place here, and the favourite, recent and key lookups search it.
     */
    private final List<ChannelManager.Channel> allChannelsMaster = new ArrayList<>(); // Store all channels for local filtering
    /**
     * Results of the last search, shown both in the search overlay and by the Search category row.
     */
    private final List<ChannelManager.Channel> searchResults = new ArrayList<>();

    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;
    /**
     * Adapter for the search overlay, created in initViews over searchResults.
     */
    private ChannelAdapter searchAdapter;

    /**
     * Runnable that sets the category adapter's select-on-focus to false. The category list posts
     * it 16 ms after an up/down key is released, once the focused row has been committed.
     */
    private final Runnable reenableSelectOnFocus = () -> {
        try {
            if (categoryAdapter != null) categoryAdapter.enableSelectOnFocus(false);
        } catch (Exception ignored) {}
    };

    /**
     * A shared ChannelManager instance. settingsManager is also created again on demand by
     * refreshParentControlState and isAdultLockActive when it is still null.
     */
    private ChannelManager channelManager;
    private PerformanceOptimizer performanceOptimizer;
    private SettingsManager settingsManager;
    private UnifiedContentManager unifiedContentManager;
    private SpecialFormatPlaybackManager specialFormatManager;

    /**
     * Category chosen by the user or by a zap. It can differ from lockedCategory, which is
     * whatever updateChannelListFor last showed; isCategoryLocked copies lockedCategory into it
     * when it is empty.
     */
    private String selectedCategory;
    /**
     * Taken from the start_category intent extra. applyInitialCategorySelection maps "favorites"
     * to the localised Favourites row and "all" to the first real category.
     */
    private String pendingStartCategory; // optional category to select after load
    /**
     * A search entered before any channels were loaded; only the playlist callback in
     * startStreamingParse picks it up later.
     */
    private String pendingSearchQuery;
    /**
     * Volatile because the search thread polls this flag while the main thread sets it.
     * searchThread is volatile for the same cross-thread reads.
     */
    private volatile boolean searchCancel;
    private volatile Thread searchThread;
    /**
     * Favourite channel keys in the order added, and that order is the order of the Favourites
     * list. The set is loaded from a per-playlist or per-account preference key and saved as a
     * JSON array.
     */
    private final LinkedHashSet<String> favoriteKeys = new LinkedHashSet<>();
    /**
     * Recent channel keys, oldest first. Replaying a channel moves its key to the end, the set is
     * capped at 50, and the Recent list shows the keys reversed so the newest is on top.
     */
    private final LinkedHashSet<String> recentKeys = new LinkedHashSet<>();
    /**
     * Index into currentChannels of the selected channel, or -1 when the shown list is empty; many
     * paths clamp it before use.
     */
    private int currentSelectedIndex = -1;

    // Periodic playlist check
    private Handler playlistCheckHandler;
    /**
     * Runnable that checks the playlist and re-posts itself every PLAYLIST_CHECK_INTERVAL on
     * playlistCheckHandler. It is created once and reused across onStart calls.
     */
    private Runnable playlistCheckRunnable;

    // Parental / adult content control
    private boolean adultUnlocked = false;
    /**
     * Both are refreshed from SettingsManager. When parental control is off, adultUnlocked is
     * forced true so no PIN is asked; onResume resets adultUnlocked to false each time.
     */
    private boolean parentControlEnabled = false;

    /**
     * Video size reported by the active player, reset to 0 by playChannel. formatVideoResolution
     * returns an empty string while either value is 0.
     */
    private int lastVideoWidth = 0;
    private int lastVideoHeight = 0;

    // Number keypad input for direct channel selection
    private final StringBuilder numberInputBuffer = new StringBuilder();
    /**
     * Time of the last digit key. A gap longer than NUMBER_INPUT_TIMEOUT_MS starts a new number,
     * and the commit runs that long after the last digit.
     */
    private long lastNumberInputTimeMs = 0L;
    private static final long NUMBER_INPUT_TIMEOUT_MS = 800L;
    private int pendingChannelIndex = -1;

    // Locked category during number input to prevent auto-advance
    private String lockedCategory = null;
    /**
     * Size of the list built for lockedCategory. dispatchKeyEvent limits DPAD movement in the
     * channel list to the range 0 to count-1, and isCategoryLocked compares this value with the
     * adapter's item count.
     */
    private int lockedCategoryChannelCount = 0;

    /**
     * Hides the loading overlay and stops the dots animation.
     */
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
     * Held in a field so that handleNumericKeyInput can remove this same instance from uiHandler
     * and restart the 800 ms wait on every digit.
     */
    private final Runnable commitNumericInputRunnable = () -> commitNumericInput();

    /**
     * Title of the current programme from the last EPG reply; playChannel clears it and
     * enterFullscreen passes it to the overlay.
     */
    private String lastEpgNowText = "";

    /**
     * Hides the info overlay. showPlayerOverlay and updateVideoResolution schedule it 5 seconds
     * out, after removing any earlier copy.
     */
    private final Runnable hideOverlayRunnable = () -> {
        try {
            if (playerInfoOverlay != null) playerInfoOverlay.setVisibility(View.GONE);
        } catch (Exception ignored) {}
    };

    /**
     * Sets up audio, theme and views, then works out where to start and starts loading. The order
     * matters: the theme must be set before setContentView, and initViews and setupLists must run
     * before the tap toggle that hooks into the channel adapter. The saved-state checks run before
     * quickResumeFromLastStream and startStreamingParse, which read the same preferences. An empty
     * playlist URL shows an error and returns before any loading starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set audio stream type for this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Request audio focus to ensure we have control of audio
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The focus request uses an empty change listener, so focus changes reported by the system
        // cause no action here. ExoPlayer is built later with its own audio-focus handling.
        try {
            if (audioManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build();
                    AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(attrs)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(focusChange -> { })
                            .setWillPauseWhenDucked(false)
                            .build();
                    audioManager.requestAudioFocus(focusRequest);
                } else {
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }

                try {
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    if (maxVolume > 0) {
                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // Raises the music stream to 60% of its maximum but never lowers it. With
                        // a maximum of 15 the target is rint(9.0) = 9, so a volume of 4 becomes 9
                        // and a volume of 12 stays 12. A maximum of 0 skips the step.
                        int targetVolume = (int) Math.rint(maxVolume * 0.60f);
                        if (currentVolume < targetVolume) {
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

        // setTheme only affects views inflated afterwards, so it must come before setContentView.
        applyThemeFromSettings();
        setContentView(R.layout.activity_rebuilt_channel_page);

        // Initialize specialFormatManager early
        specialFormatManager = new SpecialFormatPlaybackManager(this);

        // If the user was last watching adult content, hide the players and clear the saved state
        try {
            // Only the saved category name decides this. When the name looks adult, the player
            // surfaces are hidden before anything can draw, and the saved channel key and category
            // are removed so that the later resume and initial-selection steps cannot return to
            // that category.
            SharedPreferences adultCheckPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String lastSavedUrl = adultCheckPrefs.getString(KEY_LAST_CHANNEL_KEY, null);
            String lastSavedCategory = adultCheckPrefs.getString(KEY_LAST_CATEGORY, null);

            boolean shouldForceParentalControl = false;

            // Check if last saved category is FOR ADULTS
            if (!TextUtils.isEmpty(lastSavedCategory) && isAdultCategoryName(lastSavedCategory)) {
                shouldForceParentalControl = true;
                android.util.Log.d(TAG, "[SECURITY] onCreate: Last category was FOR ADULTS: " + lastSavedCategory);
            }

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
        performanceOptimizer.startMemoryMonitoring();

        initViews();

        // Adjust layout dimensions for touch devices
        adjustLayoutForTouchDevices();

        // setupLists creates both adapters, which setupPlayerTapToggleIfHandheld below hooks into;
        // it needs categoryList and channelList, which initViews has already found.
        setupLists();

        // Extra: Maak klik op speler ook een fullscreen toggle op handheld (after setupLists, which
        // creates the channel adapter that gets the tap listener)
        setupPlayerTapToggleIfHandheld();

        channelManager = ChannelManager.getInstance(this);
        settingsManager = new SettingsManager(this);
        // Both flags start from the stored setting, and with parental control disabled there is
        // nothing to unlock.
        parentControlEnabled = settingsManager.isParentControlEnabled();
        adultUnlocked = !parentControlEnabled; // default unlocked if parental disabled
        unifiedContentManager = new UnifiedContentManager(this);
        
        // Load saved position for categories
        loadLastIndexByCategory();
        try {
            // The start_category extra only counts when it is non-empty.
            // applyInitialCategorySelection consults it, and it also decides
            // suppressInitialCategorySelect below.
            String startCat = getIntent() != null ? getIntent().getStringExtra("start_category") : null;
            if (!TextUtils.isEmpty(startCat)) pendingStartCategory = startCat;
        } catch (Exception ignored) {}
        
        // The favourite and recent key sets must be in memory before any load path runs. Those
        // paths mark each channel's isFavorite from favoriteKeys and build the virtual rows'
        // counts from both sets.
        loadFavoritesFromPrefs();
        loadRecentFromPrefs();

        // Decide whether to suppress initial category autoplay (normal entry path)
        try {
            android.content.SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String lastCat = p.getString(KEY_LAST_CATEGORY, null);
            String lastKey = p.getString(KEY_LAST_CHANNEL_KEY, null);
            // True only on a plain first visit with nothing to restore. No extra, no saved
            // category and no saved key give true; a saved category alone gives false.
            suppressInitialCategorySelect = TextUtils.isEmpty(pendingStartCategory)
                    && TextUtils.isEmpty(lastCat)
                    && TextUtils.isEmpty(lastKey);
        } catch (Exception ignored) {
            suppressInitialCategorySelect = false;
        }

        String playlistUrl = resolvePrimaryPlaylistUrl();

        // The URL may carry account credentials, so only its presence and length are logged
        android.util.Log.d(TAG, "Resolved playlist URL: " + (playlistUrl != null ? "SET (" + playlistUrl.length() + " chars)" : "NULL"));

        // The logs report only whether each stored source exists, plus the cache length and the
        // stored host, to help tell why no URL resolved; then the error toast is shown and nothing
        // is loaded.
        if (TextUtils.isEmpty(playlistUrl)) {
            android.util.Log.e(TAG, "Playlist URL is empty - checking SharedPreferences");
            android.content.SharedPreferences debugPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String playlistData = debugPrefs.getString("playlist_data", null);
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
            // Runs before parsing, so a changed playlist clears hidden categories and reloads
            // favourites before categories are rebuilt from the new data.
            checkAndResetOnPlaylistChange(playlistUrl);
        } catch (Exception e) {
            // Ignore - continue without reset
        }

        // Quick Resume: start last channel before full parsing completes (Live TV only)
        try { quickResumeFromLastStream(); } catch (Exception ignored) {}

        long parseStartTime = System.currentTimeMillis();
        android.util.Log.d(TAG, "[PERF] onCreate: About to call startStreamingParse at " + parseStartTime);
        // This returns after starting a background thread, so the logged duration covers only the
        // synchronous setup.
        startStreamingParse(playlistUrl);
        long parseEndTime = System.currentTimeMillis();
        android.util.Log.d(TAG, "[PERF] onCreate: startStreamingParse returned after " + (parseEndTime - parseStartTime) + "ms");

        // Posted so that focus is requested after the first layout pass, when the list can take
        // it.
        categoryList.post(() -> categoryList.requestFocus());

        // Apply touch mode on handheld devices
        applyTouchModeIfHandheld();
    }

    // Listen for playlist updates and reload live parsing
    private final BroadcastReceiver playlistChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if ("com.obnolia.PLAYLIST_DELETED".equals(action)) {
                android.util.Log.w(TAG, "Playlist deleted while watching - redirecting to LoadingActivity");
                try {
                    if (exoPlayer != null) {
                        exoPlayer.stop();
                        exoPlayer.release();
                        exoPlayer = null;
                    }
                    
                    // Navigate to LoadingActivity in a fresh task
                    Intent loadingIntent = new Intent(RebuiltChannelPageActivity.this, LoadingActivity.class);
                    loadingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(loadingIntent);
                    finish();
                } catch (Exception e) {
                    android.util.Log.e(TAG, "Error handling playlist deletion: " + e.getMessage());
                }
            } else if ("com.obnolia.PLAYLIST_CHANGED".equals(action)) {
                try {
                    String url = resolvePrimaryPlaylistUrl();
                    if (!TextUtils.isEmpty(url)) {
                        startStreamingParse(url);
                    }
                } catch (Exception ignored) {}
            }
        }
    };

    /**
     * Registers the playlist broadcasts and starts the periodic playlist check, both undone in
     * onStop. When the saved category name looks adult, the player surfaces are hidden here as
     * well, before onResume can restart playback.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            IntentFilter f = new IntentFilter();
            f.addAction("com.obnolia.PLAYLIST_CHANGED");
            f.addAction("com.obnolia.PLAYLIST_DELETED");
            registerReceiver(playlistChangedReceiver, f);
        } catch (Exception ignored) {}

        // Start playlist checking
        startPlaylistCheck();
        
        // Immediately hide players for FOR ADULTS content before any playback resume
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String lastSavedCategory = prefs.getString(KEY_LAST_CATEGORY, null);
            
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

    /**
     * Mirrors onStart: it drops the broadcast receiver, stops the playlist check and cancels a
     * pending category apply, so none of them runs while the screen is not visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try { unregisterReceiver(playlistChangedReceiver); } catch (Exception ignored) {}

        // Stop playlist checking
        stopPlaylistCheck();

        // Cancel any pending category apply to avoid leaks
        try {
            if (pendingCategoryApply != null) uiHandler.removeCallbacks(pendingCategoryApply);
        } catch (Exception ignored) {}
    }


    /**
     * Decides how to come back to the screen. If the player survived a normal pause, it simply
     * plays again. It then works out from the onPause flag, the category name and the last played
     * channel whether the user was in adult content. If so, it stops and hides the player and,
     * once categories are loaded, jumps to the first normal category and plays its first channel.
     * Otherwise it restores the saved category and plays the selected or remembered channel. The
     * restore steps are posted so they run after the current frame.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // OPTIMIZATION: Quick resume if we were just paused (not security resume)
        // Avoids re-initializing the player
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
            boolean wasWatchingAdult = prefs.getBoolean("was_watching_adult_content", false);

            // Quick resume needs a live player and a valid selection. After an adult pause the
            // flag is set and the player was released, so either condition sends this case to the
            // redirect below instead.
            if (!wasWatchingAdult && exoPlayer != null && currentSelectedIndex >= 0 && currentSelectedIndex < currentChannels.size()) {
                // Just quick resume - player already exists and playback was already started
                Log.d("RebuiltChannelPage", "[obnolia OPTIMIZATION] Quick resume: Player exists, resuming playback immediately");
                try {
                    // Just trigger play without re-creating anything
                    exoPlayer.play();
                    Log.d("RebuiltChannelPage", "[obnolia OPTIMIZATION] Quick resume SUCCESS - playback resumed in ~50ms");
                } catch (Exception e) {
                    Log.w("RebuiltChannelPage", "[obnolia OPTIMIZATION] Quick resume failed: " + e.getMessage());
                }
            } else if (wasWatchingAdult) {
                Log.d("RebuiltChannelPage", "[obnolia OPTIMIZATION] Skipping quick resume - was watching adult content");
            } else if (exoPlayer == null) {
                Log.d("RebuiltChannelPage", "[obnolia OPTIMIZATION] Skipping quick resume - player was released");
            } else {
                Log.d("RebuiltChannelPage", "[obnolia OPTIMIZATION] Skipping quick resume - no current channel");
            }
        } catch (Exception e) {
            Log.e("RebuiltChannelPage", "[obnolia OPTIMIZATION] Quick resume error: " + e.getMessage());
        }

        // Reset adult unlock on resume for security
        if (adultUnlocked) {
            Log.d("RebuiltChannelPage", "[SECURITY] Resetting adult unlock on activity resume - protect background FOR ADULTS channels");
            adultUnlocked = false;
        }
        refreshParentControlState();

        // CRITICAL: Check if returning from FOR ADULTS BEFORE restoring anything
        // Use safeguard checks: category name, selectedCategory, last played channel, and WAS_WATCHING_ADULT flag
        boolean isReturningToAdultContent = false;
        String or_category = selectedCategory;

        // Check 0: WAS_WATCHING_ADULT flag
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
            isReturningToAdultContent = prefs.getBoolean("was_watching_adult_content", false);
            if (isReturningToAdultContent) {
                Log.d("RebuiltChannelPage", "[SECURITY] WAS_WATCHING_ADULT flag detected - will redirect to first normal category");
            }
        } catch (Exception ignored) {
            Log.e("RebuiltChannelPage", "[SECURITY] Error reading adult flag: " + ignored.getMessage());
        }

        // Check 1: Current category name (if flag didn't already catch it)
        if (!isReturningToAdultContent && TextUtils.isEmpty(or_category)) {
            try {
                android.content.SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
                or_category = prefs.getString("live_last_category", null);
            } catch (Exception ignored) {
            }
        }
        if (!isReturningToAdultContent) {
            boolean isCurrentCategoryAdult = !TextUtils.isEmpty(or_category) && isAdultCategoryName(or_category);

            // Check 2: Last played channel category (if still in doubt)
            boolean isLastChannelAdult = false;
            // findChannelByKey searches allChannelsMaster, so before the first load has finished
            // it returns null and only the name checks count.
            try {
                android.content.SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
                String lastChannelKey = prefs.getString("live_last_channel_key", null);
                if (!TextUtils.isEmpty(lastChannelKey)) {
                    ChannelManager.Channel lastChannel = findChannelByKey(lastChannelKey);
                    if (lastChannel != null) {
                        isLastChannelAdult = lastChannel.isAdult || isAdultCategoryName(lastChannel.categoryId);
                        if (isLastChannelAdult) {
                            Log.d("RebuiltChannelPage", "[SECURITY] Last played channel is FOR ADULTS: " + lastChannel.name);
                        }
                    }
                }
            } catch (Exception ignored) {
                Log.e("RebuiltChannelPage", "[SECURITY] Error checking last channel: " + ignored.getMessage());
            }

            isReturningToAdultContent = isCurrentCategoryAdult || isLastChannelAdult;
        }

        // Stops and clears the player without releasing it and detaches it from the view, so no
        // frame of the old stream stays on screen. The view is also set GONE until the redirect
        // makes it visible again.
        if (isReturningToAdultContent) {
            Log.d("RebuiltChannelPage", "[SECURITY] Returning from FOR ADULTS content - stopping playback and redirecting to first normal category");
            // STOP ALL PLAYBACK immediately
            try {
                if (exoPlayer != null) {
                    exoPlayer.pause();
                    exoPlayer.stop();
                    exoPlayer.clearMediaItems();
                    Log.d("RebuiltChannelPage", "[SECURITY] Player stopped and media cleared");
                }
            } catch (Exception pauseError) {
                Log.w("RebuiltChannelPage", "Failed to stop ExoPlayer on adult resume: " + pauseError.getMessage());
            }

            // DETACH ExoPlayer from PlayerView to prevent showing old video
            try {
                if (playerView != null) {
                    playerView.setPlayer(null);
                    // IMPORTANT: Make sure black background is set
                    playerView.setBackgroundColor(0xFF000000);
                    // IMPORTANT: HIDE the playerView completely when returning from FOR ADULTS
                    playerView.setVisibility(android.view.View.GONE);
                    playerView.invalidate();
                    playerView.requestLayout();
                    Log.d("RebuiltChannelPage", "[SECURITY] Player detached, black background set, view hidden - NO video visible");
                }
            } catch (Exception detachError) {
                // Ignore detach errors
            }
        }

        applyTouchModeIfHandheld();
        try {
            // When categories have not arrived yet, this block is skipped and
            // applyInitialCategorySelection does the restore once they do.
            if (categoryList != null && categoryAdapter != null && !categoryItems.isEmpty()) {
                // Separar clique (center/select) de foco (toque/hover)
                try {
                    categoryAdapter.enableSelectOnFocus(false);
                } catch (Exception ignored) {
                }
                // Reuse previous or_category; validate against loaded categories
                int idx = -1;

                // SECURITY: If returning from FOR ADULTS, FORCE redirect to first NORMAL category regardless of parent control state
                boolean needsRedirectToNormal = isReturningToAdultContent;

                if (needsRedirectToNormal) {
                    // FORCE: Always redirect to first normal category when leaving FOR ADULTS
                    Log.d("RebuiltChannelPage", "[SECURITY] FOR ADULTS detected - redirecting to first normal category");
                    // Picks the first row that is neither virtual (by type, or by the ids all,
                    // favorites or recent) nor adult by name. If no row qualifies, the index stays
                    // 0, which is the Favourites row.
                    categoryList.post(() -> {
                        try {
                            Log.d("RebuiltChannelPage", "[SECURITY] Was watching FOR ADULTS content - redirecting to first normal category (parent control: " + isAdultLockActive() + ")");
                            // Find FIRST NORMAL category (not virtual, not adult) by NAME
                            int firstNormalCategoryIndex = 0;
                            for (int j = 0; j < categoryItems.size(); j++) {
                                ChannelManager.Category cat = categoryItems.get(j);
                                if (cat != null && cat.categoryName != null) {
                                    boolean isVirtual = "virtual".equalsIgnoreCase(cat.categoryType) ||
                                            cat.categoryId.equals("all") ||
                                            cat.categoryId.equals("favorites") ||
                                            cat.categoryId.equals("recent");
                                    boolean isAdult = isAdultCategoryName(cat.categoryName);

                                    if (!isVirtual && !isAdult) {
                                        firstNormalCategoryIndex = j;
                                        Log.d("RebuiltChannelPage", "[SECURITY] First normal category: " + cat.categoryName + " at index " + j);
                                        break;
                                    }
                                }
                            }

                            // Clear the flag so next resume works normally
                            // CRITICAL: Also clear last played channel to prevent ExoPlayer from auto-playing it
                            try {
                                // Removing the saved key and category and clearing the flag makes
                                // the next resume take the normal path, and stops
                                // applyInitialCategorySelection from replaying the adult channel.
                                android.content.SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
                                prefs.edit()
                                        .remove("live_last_channel_key")
                                        .remove("live_last_category")
                                        .putBoolean("was_watching_adult_content", false)
                                        .apply();
                                Log.d("RebuiltChannelPage", "[SECURITY] Cleared last channel/category and WAS_WATCHING_ADULT flag");
                            } catch (Exception ignored) {
                            }
                            int safeIdx = firstNormalCategoryIndex;

                            // CLEAN SURFACES: Reset both player surfaces to ensure next playback works
                            try {
                                if (playerView != null) {
                                    // Detach ExoPlayer to reset the surface
                                    playerView.setPlayer(null);
                                    // Clear background to prepare for next render
                                    playerView.setBackgroundResource(0);
                                    Log.d("RebuiltChannelPage", "[SECURITY] ExoPlayer surface cleaned, ready for normal playback");
                                }
                                if (vlcTextureView != null) {
                                    vlcTextureView.setVisibility(android.view.View.VISIBLE);
                                }
                                Log.d("RebuiltChannelPage", "[SECURITY] Surfaces cleaned and ready for normal channel playback");
                            } catch (Exception surfaceError) {
                                Log.e("RebuiltChannelPage", "[SECURITY] Error cleaning surfaces: " + surfaceError.getMessage());
                            }

                            // Capture safeIdx in final variable for use in lambdas
                            final int finalSafeIdx = safeIdx;
                            // This runs on the main thread, so the runOnUiThread inside
                            // updateChannelListFor executes at once; currentChannels already holds
                            // the new category when the delayed task below reads it.
                            restoreCategoryView(finalSafeIdx);

                            // IMPORTANT: After restoring category view, auto-play first channel
                            // This ensures playback resumes immediately without needing to click category
                            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                                try {
                                    // Make PlayerView visible and ready
                                    if (playerView != null) {
                                        playerView.setVisibility(android.view.View.VISIBLE);
                                        playerView.setBackgroundResource(0); // Clear black background
                                        Log.d("RebuiltChannelPage", "[SECURITY] PlayerView set to VISIBLE for normal playback");
                                    }

                                    // A missing player is built by playChannel, with its listeners and settings
                                    if (exoPlayer == null) {
                                        Log.d("RebuiltChannelPage", "[SECURITY] ExoPlayer will be created by playChannel for safe playback");
                                    }

                                    // Auto-play first channel of the category
                                    if (currentChannels != null && !currentChannels.isEmpty()) {
                                        ChannelManager.Channel firstChannel = currentChannels.get(0);
                                        Log.d("RebuiltChannelPage", "[SECURITY] Auto-playing first channel: " + firstChannel.name);

                                        currentSelectedIndex = 0;
                                        try {
                                            if (channelAdapter != null) channelAdapter.setSelectedPosition(0);
                                        } catch (Exception ignored) {
                                        }

                                        playChannel(firstChannel);
                                        fetchEpgForChannel(firstChannel);
                                        Log.d("RebuiltChannelPage", "[SECURITY] First channel playback started immediately");
                                    } else {
                                        // If the list is still empty, the category is loaded again
                                        // and a second try 100 ms later plays its first channel,
                                        // provided there is one.
                                        Log.e("RebuiltChannelPage", "[SECURITY] ERROR: currentChannels is empty!");
                                        // Try to load the category channels if they're not loaded
                                        try {
                                            ChannelManager.Category firstCat = categoryItems.get(finalSafeIdx);
                                            if (firstCat != null) {
                                                Log.d("RebuiltChannelPage", "[SECURITY] Reloading category: " + firstCat.categoryName);
                                                updateChannelListFor(firstCat.categoryName);
                                                // Now auto-play after reload
                                                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                                                    if (!currentChannels.isEmpty()) {
                                                        Log.d("RebuiltChannelPage", "[SECURITY] Playing first channel after reload");
                                                        ChannelManager.Channel ch = currentChannels.get(0);
                                                        currentSelectedIndex = 0;
                                                        try {
                                                            if (channelAdapter != null) channelAdapter.setSelectedPosition(0);
                                                        } catch (Exception ignored) {
                                                        }
                                                        playChannel(ch);
                                                        fetchEpgForChannel(ch);
                                                    }
                                                }, 100);
                                            }
                                        } catch (Exception reloadError) {
                                            Log.e("RebuiltChannelPage", "[SECURITY] Error reloading category: " + reloadError.getMessage());
                                        }
                                    }
                                } catch (Exception playError) {
                                    Log.e("RebuiltChannelPage", "[SECURITY] Error auto-playing: " + playError.getMessage());
                                }
                            }, 50); // Small delay to ensure surfaces are ready
                        } catch (Exception redirectError) {
                            Log.e("RebuiltChannelPage", "[SECURITY] Error in FOR ADULTS redirect: " + redirectError.getMessage());
                        }
                    });
                    // Returning here keeps the normal restore below from also running, since that
                    // would play the remembered channel.
                    reenableCategoryFocusSelectIfTv();
                    return; // Skip the rest of the optimization logic
                }

                // Normal path: search by last or_category
                // For RecyclerView Views we cannot read the name from the view; search by last or_category or selection index
                if (TextUtils.isEmpty(or_category)) {
                    try {
                        android.content.SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
                        or_category = prefs.getString("live_last_category", null);
                    } catch (Exception ignored) {
                    }
                }
                // Names are matched case-insensitively against the loaded rows. A name that no
                // longer exists leaves idx at -1, and nothing is replayed.
                if (!TextUtils.isEmpty(or_category)) {
                    for (int i = 0; i < categoryItems.size(); i++) {
                        ChannelManager.Category c = categoryItems.get(i);
                        if (c != null && c.categoryName != null && c.categoryName.equalsIgnoreCase(or_category)) {
                            idx = i;
                            break;
                        }
                    }
                }
                if (idx >= 0) {
                    // 1) Restore categories, selection and focus
                    // Capture idx in final variable for use in lambda
                    final int finalIdx = idx;
                    categoryList.post(() -> {
                        try {
                            restoreCategoryView(finalIdx);

                            // 2) Auto-play the channel without waiting for focus restoration,
                            // after a small delay so the player is initialized before calling play()
                            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                                try {
                                    // A released player (adult channel) is built again by playChannel, with its listeners and settings

                                    // Restore ALL player surfaces to visible
                                    if (playerView != null) {
                                        if (exoPlayer != null) {
                                            playerView.setPlayer(exoPlayer);
                                        }
                                        playerView.setBackgroundColor(0x00000000); // Remove black background
                                        playerView.setVisibility(android.view.View.VISIBLE);
                                    }
                                    if (vlcTextureView != null) {
                                        vlcTextureView.setVisibility(android.view.View.VISIBLE);
                                    }
                                    if (vlcSurfaceView != null) {
                                        vlcSurfaceView.setVisibility(android.view.View.VISIBLE);
                                    }
                                    Log.d("RebuiltChannelPage", "[UX] All player surfaces restored");

                                    // IMMEDIATELY play the channel - don't wait for focus restoration
                                    if (currentChannels != null && !currentChannels.isEmpty()) {
                                        // The index falls back in two steps. With 10 channels, a
                                        // currentSelectedIndex of -1 and a remembered index of 7
                                        // plays channel 7; a remembered index of 12, or none at
                                        // all, plays channel 0.
                                        int indexToPlay = currentSelectedIndex;
                                        if (indexToPlay < 0 || indexToPlay >= currentChannels.size()) {
                                            Integer lastIdx = lastIndexFor(selectedCategory);
                                            if (lastIdx != null && lastIdx >= 0 && lastIdx < currentChannels.size()) {
                                                indexToPlay = lastIdx;
                                            } else {
                                                indexToPlay = 0;
                                            }
                                        }
                                        ChannelManager.Channel toPlay = currentChannels.get(indexToPlay);
                                        Log.d("RebuiltChannelPage", "[UX] AUTO-PLAYING channel: " + toPlay.name + " at index " + indexToPlay);
                                        currentSelectedIndex = indexToPlay;
                                        try {
                                            if (channelAdapter != null) channelAdapter.setSelectedPosition(indexToPlay);
                                        } catch (Exception ignored) {
                                        }
                                        // Start playback immediately, unless quick resume already resumed this stream
                                        MediaItem resumedItem = exoPlayer != null ? exoPlayer.getCurrentMediaItem() : null;
                                        // Counts as already playing only when the player's current
                                        // item has the same URI as the channel's streamUrl and the
                                        // player is preparing or playing with playWhenReady set.
                                        // playChannel is then skipped, so a stream started by
                                        // quick resume or by the earlier play() is not restarted;
                                        // EPG is still fetched.
                                        boolean alreadyPlaying = resumedItem != null && resumedItem.localConfiguration != null
                                                && exoPlayer.getPlaybackState() != Player.STATE_IDLE && exoPlayer.getPlaybackState() != Player.STATE_ENDED && exoPlayer.getPlayWhenReady()
                                                && TextUtils.equals(resumedItem.localConfiguration.uri.toString(), toPlay.streamUrl);
                                        if (!alreadyPlaying) playChannel(toPlay);
                                        fetchEpgForChannel(toPlay);
                                        Log.d("RebuiltChannelPage", "[UX] Channel playback started automatically");
                                    } else {
                                        Log.w("RebuiltChannelPage", "[UX] No channels available to auto-play");
                                    }
                                } catch (Exception autoPlayError) {
                                    Log.e("RebuiltChannelPage", "[UX] Error auto-playing channel: " + autoPlayError.getMessage());
                                }
                            }, 50); // Small delay to ensure player is ready
                        } catch (Exception ignored) {
                        }
                    });
                } else {
                    // Mantém posição atual (sem forçar foco)
                    reenableCategoryFocusSelectIfTv();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Helper method to restore category view without auto-play
     * Used when redirecting from FOR ADULTS to normal category
     */
    private void restoreCategoryView(int idx) {
        // Update channel list for the category
        try {
            // Any failure here, including an out-of-range idx, is swallowed; the selection,
            // scrolling and focus steps below still run.
            ChannelManager.Category cat = categoryItems.get(idx);
            if (cat != null && cat.categoryName != null) {
                updateChannelListFor(cat.categoryName);
            }
        } catch (Exception ignored) {
        }
        // Restore selection and focus
        try {
            categoryAdapter.setSelectedPosition(idx);
            categoryList.scrollToPosition(idx);
            // Right after scrollToPosition the row may not be laid out yet; in that case the list
            // itself takes focus.
            RecyclerView.ViewHolder vh = categoryList.findViewHolderForAdapterPosition(idx);
            if (vh != null && vh.itemView != null) {
                vh.itemView.requestFocus();
            } else {
                categoryList.requestFocus();
            }
        } catch (Exception ignored) {
        }
        reenableCategoryFocusSelectIfTv();
    }

    /**
     * Runs on every pause. For adult content, judged by the selected category name or by the
     * selected channel's flag or category id, it clears the saved channel state, sets the
     * was-watching flag and saves a normal category. It also releases ExoPlayer and VLC and hides
     * every surface, so nothing of the stream can show in the recent-apps preview or come back on
     * resume. Normal content is only paused, so onResume can play it again at once. Either way, a
     * non-adult selected category is saved at the end.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // SECURITY & OPTIMIZATION: Check for adult content and stop IMMEDIATELY
        try {
            boolean isCurrentlyAdult = false;

            // Check 1: Current selected category (NAME-BASED ONLY)
            if (!TextUtils.isEmpty(selectedCategory)) {
                if (isAdultCategoryName(selectedCategory)) {
                    isCurrentlyAdult = true;
                    Log.d("RebuiltChannelPage", "[SECURITY] onPause: Current category is FOR ADULTS: " + selectedCategory);
                }
            }

            // Check 2: Current selected channel (adult flag or category ID)
            if (!isCurrentlyAdult && currentSelectedIndex >= 0 && currentSelectedIndex < currentChannels.size()) {
                ChannelManager.Channel currentChannel = currentChannels.get(currentSelectedIndex);
                if (currentChannel != null) {
                    // categoryId is tested with the same name heuristic, so an id that contains an
                    // adult term also counts.
                    boolean isAdult = currentChannel.isAdult || isAdultCategoryName(currentChannel.categoryId);

                    if (isAdult) {
                        isCurrentlyAdult = true;
                        Log.d("RebuiltChannelPage", "[SECURITY] onPause: Current channel is FOR ADULTS: " + currentChannel.name);
                    }
                }
            }

            if (isCurrentlyAdult) {
                // Playing adult content - MUST release/destroy to prevent recents preview (SECURITY)
                Log.d("RebuiltChannelPage", "[SECURITY] onPause: Stopping FOR ADULTS playback IMMEDIATELY - Security Pattern");

                // CRITICAL SECURITY: Clear ALL channel state data to prevent access in recents
                clearAdultChannelState();

                // SAFEGUARD: Set preference to mark that we were watching adult content
                // This will be used in onResume to ensure we don't return to adult category
                try {
                    // This must come after clearAdultChannelState, which removes the same flag;
                    // set earlier, the flag would be erased again.
                    android.content.SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
                    prefs.edit().putBoolean("was_watching_adult_content", true).apply();
                    Log.d("RebuiltChannelPage", "[SECURITY] onPause: Set WAS_WATCHING_ADULT flag for redirect");
                } catch (Exception ignored) {
                    Log.e("RebuiltChannelPage", "[SECURITY] onPause: Error setting adult flag: " + ignored.getMessage());
                }

                // CRITICAL: Reset category to default to prevent accidental access in recents
                resetToDefaultNormalCategory();

                if (exoPlayer != null) {
                    try {
                        exoPlayer.pause();
                        exoPlayer.stop();
                        exoPlayer.clearMediaItems();
                        exoPlayer.release();
                        // Setting the player to null is the signal onResume uses to skip quick
                        // resume; the auto-play's playChannel then builds a new player.
                        exoPlayer = null;
                        Log.d("RebuiltChannelPage", "[SECURITY] onPause: ExoPlayer RELEASED completely");
                    } catch (Exception e) {
                        Log.e("RebuiltChannelPage", "[SECURITY] onPause: Error releasing player: " + e.getMessage());
                    }
                }

                if (playerView != null) {
                    try {
                        playerView.setPlayer(null);
                        playerView.setBackgroundColor(0xFF000000);
                        // CRITICAL SECURITY: HIDE the view completely to prevent preview in recents
                        playerView.setVisibility(android.view.View.GONE);
                        playerView.invalidate();
                        Log.d("RebuiltChannelPage", "[SECURITY] onPause: Player view hidden and cleared");
                    } catch (Exception e) {
                        Log.e("RebuiltChannelPage", "[SECURITY] onPause: Error hiding player view: " + e.getMessage());
                    }
                }

                // IMPORTANT: Also release VLC if active
                try {
                    releaseVlc();
                    Log.d("RebuiltChannelPage", "[SECURITY] onPause: VLC Player RELEASED completely");
                } catch (Exception e) {
                    Log.e("RebuiltChannelPage", "[SECURITY] onPause: Error releasing VLC player: " + e.getMessage());
                }

                // Hide VLC surfaces for security
                try {
                    if (vlcTextureView != null) {
                        vlcTextureView.setVisibility(android.view.View.GONE);
                    }
                    if (vlcSurfaceView != null) {
                        vlcSurfaceView.setVisibility(android.view.View.GONE);
                    }
                    Log.d("RebuiltChannelPage", "[SECURITY] onPause: VLC surfaces hidden");
                } catch (Exception e) {
                    Log.e("RebuiltChannelPage", "[SECURITY] onPause: Error hiding VLC surfaces: " + e.getMessage());
                }
            } else {
                // Para conteudo normal, nao liberar o ExoPlayer: apenas PAUSAR.
                // Manter em memória permite resume rápido
                Log.d("RebuiltChannelPage", "[OPTIMIZATION] onPause: Normal content - PAUSING player (keeping in memory for fast resume)");
                if (exoPlayer != null) {
                    try {
                        // Just PAUSE - don't stop, clear, or release
                        exoPlayer.pause();
                        Log.d("RebuiltChannelPage", "[OPTIMIZATION] onPause: ExoPlayer PAUSED (kept in memory)");
                    } catch (Exception e) {
                        Log.e("RebuiltChannelPage", "[OPTIMIZATION] onPause: Error pausing player: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Log.e("RebuiltChannelPage", "[SECURITY] onPause: Error in adult content check: " + e.getMessage());
        }
        try {
            // Runs on both branches, whenever a non-adult category is selected.
            if (!TextUtils.isEmpty(selectedCategory) && !isAdultCategoryName(selectedCategory)) {
                // Only the category name is saved here, and adult names are never written by this
                // step.
                persistLastCategory(selectedCategory);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * With adult content selected, the bundle is cleared and super is not called, so Android saves
     * no view or fragment state that could bring the adult screen back after process death.
     * Otherwise the default state saving runs.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // SECURITY: do NOT persist state for any adult content (category or any adult channel)
            boolean isAdultContext = false;
            if (!TextUtils.isEmpty(selectedCategory) && isAdultCategoryName(selectedCategory)) {
                isAdultContext = true;
            }
            if (!isAdultContext) {
                if (currentSelectedIndex >= 0 && currentSelectedIndex < currentChannels.size()) {
                    ChannelManager.Channel selected = currentChannels.get(currentSelectedIndex);
                    if (selected != null && (selected.isAdult || isAdultCategoryName(selected.categoryId))) {
                        isAdultContext = true;
                    }
                }
            }
            if (isAdultContext) {
                Log.d("RebuiltChannelPage", "[SECURITY] onSaveInstanceState: FOR ADULTS detected - NOT saving state");
                outState.clear();
                return;
            }
        } catch (Exception e) {
            Log.e("RebuiltChannelPage", "[SECURITY] onSaveInstanceState error: " + e.getMessage());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Counts as handheld when a touchscreen exists and the UI mode is not television; any
     * exception is treated as handheld.
     */
    private boolean isTouchHandheld() {
        try {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            boolean isTv = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
            boolean hasTouch = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            return hasTouch && !isTv; // phone/tablet touch
        } catch (Exception e) {
            return true; // veilig fallback
        }
    }

    /**
     * On handheld devices, makes both lists focusable and clickable even in touch mode, lets the
     * root give focus to its children first, and hides the loading overlay so it cannot catch
     * taps.
     */
    private void applyTouchModeIfHandheld() {
        if (!isTouchHandheld()) return;
        try {
            // Lijsten klikbaar en focusbaar maken, ook in touch mode
            if (categoryList != null) {
                categoryList.setFocusable(true);
                categoryList.setFocusableInTouchMode(true);
                categoryList.setClickable(true);
            }
            if (channelList != null) {
                channelList.setFocusable(true);
                channelList.setFocusableInTouchMode(true);
                channelList.setClickable(true);
            }
            // Root krijgt pas focus als geen van de kinderen die wil
            ViewGroup root = findViewById(android.R.id.content);
            if (root != null) {
                root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            // Zorg dat geen ongewenste overlays interactie blokkeren
            ensureOverlaysDoNotBlock();
        } catch (Exception ignored) {}
    }

    /**
     * On handheld devices, sets the weights of the three columns from the screen width in dp and
     * applies the handheld start and end padding to both lists. For example, 1080 px at density
     * 2.625 is about 411 dp, which is below 720, so the weights are 0.95, 1.5 and 1.55.
     */
    private void adjustLayoutForTouchDevices() {
        if (!isTouchHandheld()) return;
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float widthDp = dm.widthPixels / dm.density;

            float categoryWeight;
            float channelWeight;
            float detailWeight;

            if (widthDp < 720f) {
                categoryWeight = 0.95f;
                channelWeight = 1.5f;
                detailWeight = 1.55f;
            } else if (widthDp < 960f) {
                categoryWeight = 1.0f;
                channelWeight = 1.5f;
                detailWeight = 1.5f;
            } else {
                categoryWeight = 1.05f;
                channelWeight = 1.45f;
                detailWeight = 1.5f;
            }

            Log.d("RebuiltChannelPage", "Phone/Tablet layout: widthDp=" + widthDp + ", weights: cat=" + categoryWeight + ", ch=" + channelWeight + ", detail=" + detailWeight);

            applyContainerWeight(categoriesContainer, categoryWeight);
            applyContainerWeight(channelsContainer, channelWeight);
            applyContainerWeight(detailContainer, detailWeight);

            int catStart = getResources().getDimensionPixelSize(R.dimen.handheld_live_category_padding_start);
            int catEnd = getResources().getDimensionPixelSize(R.dimen.handheld_live_category_padding_end);
            int chStart = getResources().getDimensionPixelSize(R.dimen.handheld_live_channel_padding_start);
            int chEnd = getResources().getDimensionPixelSize(R.dimen.handheld_live_channel_padding_end);

            if (categoryList != null) {
                categoryList.setClipToPadding(false);
                categoryList.setPaddingRelative(catStart, categoryList.getPaddingTop(), catEnd, categoryList.getPaddingBottom());
            }
            if (channelList != null) {
                channelList.setClipToPadding(false);
                channelList.setPaddingRelative(chStart, channelList.getPaddingTop(), chEnd, channelList.getPaddingBottom());
            }
        } catch (Exception e) {
            Log.w("RebuiltChannelPage", "adjustLayoutForTouchDevices failed", e);
        }
    }

    /**
     * Only views inside a LinearLayout have a weight to change. Changes under 0.01 are skipped so
     * no needless layout pass is requested.
     */
    private void applyContainerWeight(View view, float weight) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) lp;
            if (Math.abs(p.weight - weight) > 0.01f) {
                p.weight = weight;
                view.setLayoutParams(p);
            }
        }
    }

    /**
     * Hides the loading overlay and removes its click and focus handling. When either list already
     * has rows, both lists are made clickable and focusable in touch mode.
     */
    private void ensureOverlaysDoNotBlock() {
        try {
            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.GONE);
                loadingOverlay.setClickable(false);
                loadingOverlay.setFocusable(false);
                // Als er lijsten gevuld zijn, zorg dat ze interactief zijn
                if ((channelAdapter != null && channelAdapter.getItemCount() > 0) || (categoryAdapter != null && categoryAdapter.getItemCount() > 0)) {
                    if (categoryList != null) {
                        categoryList.setClickable(true);
                        categoryList.setFocusableInTouchMode(true);
                    }
                    if (channelList != null) {
                        channelList.setClickable(true);
                        channelList.setFocusableInTouchMode(true);
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Finds every view and wires up the VLC TextureView's surface lifecycle, the search overlay
     * and the three coloured legend buttons. It also installs key listeners on the player views
     * that leave fullscreen.
     */
    private void initViews() {
        categoryList = findViewById(R.id.rebuiltCategoryList);
        channelList = findViewById(R.id.rebuiltChannelList);
        playerView = findViewById(R.id.rebuiltPlayerView);
        if (playerView != null) {
            playerView.setBackground(null);
            playerView.setBackgroundColor(Color.BLACK);
            Log.d("RebuiltChannelPage", "[SECURITY] PlayerView initialized with black background");
        }
        // Alternatieve renderers: SurfaceView en TextureView
        try { vlcTextureView = findViewById(R.id.vlcTextureView); } catch (Exception ignored) {}
        try { vlcSurfaceView = findViewById(R.id.vlcSurfaceView); } catch (Exception ignored) {}
        if (vlcTextureView != null) {
            // The Surface built here is what playWithVlc hands to VLC. Returning true from
            // onSurfaceTextureDestroyed lets the TextureView release the SurfaceTexture after the
            // Surface wrapper has been released.
            vlcTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    vlcTextureSurface = new Surface(surface);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    try { if (vlcTextureSurface != null) vlcTextureSurface.release(); } catch (Exception ignored) {}
                    vlcTextureSurface = null;
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
            });
        }
        playerInfoOverlay = findViewById(R.id.playerInfoOverlay);
        overlayLogo = findViewById(R.id.overlayLogo);
        overlayTitle = findViewById(R.id.overlayTitle);
        overlayEpg = findViewById(R.id.overlayEpg);
        overlayResolution = findViewById(R.id.overlayResolution);
        categoriesContainer = findViewById(R.id.rebuiltCategoriesContainer);
        channelsContainer = findViewById(R.id.rebuiltChannelsContainer);
        epgContainer = findViewById(R.id.rebuiltEpgContainer);
        detailContainer = findViewById(R.id.rebuiltDetailContainer);
        loadingOverlay = findViewById(R.id.rebuiltLoadingOverlay);
        epgNowTitle = findViewById(R.id.rebuiltEpgNowTitle);
        epgNowTime = findViewById(R.id.rebuiltEpgNowTime);
        epgNextTitle = findViewById(R.id.rebuiltEpgNextTitle);
        epgNextTime = findViewById(R.id.rebuiltEpgNextTime);
        epgNext2Title = findViewById(R.id.rebuiltEpgNext2Title);
        epgNext2Time = findViewById(R.id.rebuiltEpgNext2Time);
        epgNext3Title = findViewById(R.id.rebuiltEpgNext3Title);
        epgNext3Time = findViewById(R.id.rebuiltEpgNext3Time);
        epgDescription = findViewById(R.id.rebuiltEpgDescription);
        legendRed = findViewById(R.id.legendRed);
        legendBlue = findViewById(R.id.legendBlue);
        legendYellow = findViewById(R.id.legendYellow);

        // Search overlay
        try {
            searchOverlay = findViewById(R.id.searchOverlay);
            searchResultList = findViewById(R.id.searchResultList);
            View btnCloseSearch = findViewById(R.id.btnCloseSearch);
            if (btnCloseSearch != null) {
                btnCloseSearch.setOnClickListener(v -> hideSearchOverlay());
            }
            if (searchResultList != null) {
                searchResultList.setLayoutManager(new LinearLayoutManager(this));
                // Both callbacks open the result, so a single tap and OK on an already-selected
                // row do the same thing.
                searchAdapter = new ChannelAdapter(searchResults, new ChannelAdapter.OnChannelSelectedListener() {
                    @Override public void onChannelSelected(int index) { handleSearchResultClick(index); }
                    // OK on the row the adapter already marks selected (the first one at the
                    // start) comes as a double click; it opens the result too.
                    @Override public void onChannelDoubleClicked(int index) { handleSearchResultClick(index); }
                });
                searchResultList.setAdapter(searchAdapter);
            }
        } catch (Exception ignored) {}

        // Red toggles move mode, blue opens the search dialog and yellow toggles the selected
        // channel's favourite state. The PROG colour keys in onKeyDown do the same.
        if (legendRed != null) {
            legendRed.setOnClickListener(v -> toggleMoveMode());
        }

        if (legendBlue != null) {
            legendBlue.setOnClickListener(v -> showSearchDialog());
        }

        if (legendYellow != null) {
            legendYellow.setOnClickListener(v -> toggleFavorite());
        }

        // Extra: KeyListener op speler, overlay en renderers: OK of BACK verlaat fullscreen (met korte debounce)
        try {
            // Handles both key DOWN and UP so the whole press is consumed; the 200 ms window
            // shared with dispatchKeyEvent makes the pair exit fullscreen only once. A view keeps
            // only one key listener, so the second handler below replaces this one on playerView
            // and playerInfoOverlay, and this one stays only on the two VLC views.
            final View.OnKeyListener playerKeyHandler = (v, keyCode, event) -> {
                if (event == null) return false;
                if (!isFullscreen) return false;
                int action = event.getAction();
                if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return false;
                long now = SystemClock.elapsedRealtime();
                if (isOkKey(keyCode) || keyCode == KeyEvent.KEYCODE_BACK) {
                    if (now - lastOkHandledAtMs > 200) {
                        lastOkHandledAtMs = now;
                        exitFullscreen();
                    }
                    return true;
                }
                return false;
            };
            if (playerView != null) {
                playerView.setFocusable(true);
                playerView.setFocusableInTouchMode(true);
                playerView.setOnKeyListener(playerKeyHandler);
            }
            if (playerInfoOverlay != null) {
                playerInfoOverlay.setFocusable(true);
                playerInfoOverlay.setFocusableInTouchMode(true);
                playerInfoOverlay.setOnKeyListener(playerKeyHandler);
            }
            if (vlcTextureView != null) {
                vlcTextureView.setFocusable(true);
                vlcTextureView.setFocusableInTouchMode(true);
                vlcTextureView.setOnKeyListener(playerKeyHandler);
            }
            if (vlcSurfaceView != null) {
                vlcSurfaceView.setFocusable(true);
                vlcSurfaceView.setFocusableInTouchMode(true);
                vlcSurfaceView.setOnKeyListener(playerKeyHandler);
            }
        } catch (Exception ignored) {}
        
        // Extra: Exit fullscreen met OK of BACK, ook wanneer de PlayerView focus heeft
        try {
            // Exits on the DOWN of an OK-type key or BACK, with no debounce; the activity's
            // swallowOkUntilMs window then drops the matching UP.
            final View.OnKeyListener playerKeyHandler = (v, keyCode, event) -> {
                if (event == null) return false;
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (!isFullscreen) return false;
                // Afsluiten op DPAD_CENTER/ENTER/NUMPAD_ENTER/BUTTON_A/BUTTON_SELECT of BACK
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER ||
                        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_A ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_SELECT ||
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    exitFullscreen();
                    return true;
                }
                return false;
            };
            if (playerView != null) {
                playerView.setFocusable(true);
                playerView.setFocusableInTouchMode(true);
                playerView.setOnKeyListener(playerKeyHandler);
            }
            if (playerInfoOverlay != null) {
                playerInfoOverlay.setFocusable(true);
                playerInfoOverlay.setFocusableInTouchMode(true);
                playerInfoOverlay.setOnKeyListener(playerKeyHandler);
            }
        } catch (Exception ignored) {}
    }

    /**
     * On handheld devices, a tap on the player or its overlay toggles fullscreen, and a tap on a
     * channel row opens fullscreen if it is not already open. TV devices use keys instead.
     */
    private void setupPlayerTapToggleIfHandheld() {
        if (!isTouchHandheld()) return;
        View.OnClickListener toggle = v -> {
            if (isFullscreen) exitFullscreen(); else enterFullscreen();
        };
        if (playerView != null) {
            playerView.setClickable(true);
            playerView.setFocusable(true);
            playerView.setFocusableInTouchMode(true);
            playerView.setOnClickListener(toggle);
        }
        if (playerInfoOverlay != null) {
            playerInfoOverlay.setClickable(true);
            playerInfoOverlay.setOnClickListener(toggle);
        }
        // Klik op een zender opent fullscreen
        if (channelAdapter != null) {
            channelAdapter.setOnChannelClickListener(index -> {
                if (!isFullscreen) enterFullscreen();
            });
        }
    }

    /**
     * Compares the normalised URL with the saved signature; on the first run it only stores the
     * signature. When they differ, it stores the new one, clears the hidden live categories,
     * reloads favourites (whose preference key can depend on the playlist) and rebuilds the
     * category rows. Called before loading, that rebuild has only the two virtual rows.
     */
    private void checkAndResetOnPlaylistChange(String currentUrl) {
        String sig = normalizeSignature(currentUrl);
        SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
        String saved = prefs.getString("playlist_signature", null);
        if (saved == null) {
            // eerste keer: initialiseer en ga verder
            prefs.edit().putString("playlist_signature", sig).apply();
            return;
        }
        if (!saved.equals(sig)) {
            // Nieuwe playlist-URL gedetecteerd → nieuwe signatuur opslaan
            prefs.edit().putString("playlist_signature", sig).apply();
            // Wis verborgen categorieën voor nieuwe playlist
            try {
                new SettingsManager(this).clearHiddenCategories("live");
            } catch (Exception ignored) {}
            // laad favorieten opnieuw en bouw lijst
            loadFavoritesFromPrefs();
            rebuildCategoriesWithVirtuals();
        }
    }

    private String normalizeSignature(String url) {
        if (TextUtils.isEmpty(url)) return "";
        try {
            Uri u = Uri.parse(url);
            String base = u.getScheme() + "://" + u.getHost()
                    + (u.getPort() > 0 ? (":" + u.getPort()) : "")
                    + u.getPath(); // geen query of fragment
            return base != null ? base.trim() : url.trim();
        } catch (Exception e) {
            return url.trim();
        }
    }


    /**
     * Builds both adapters and layout managers, sizes channel rows for TV or handheld, and
     * installs focus, drag-and-drop and key handling on the two lists. The channel adapter is
     * built over currentChannels and the category adapter over categoryItems, which is why the
     * load paths change those lists on the main thread.
     */
    private void setupLists() {
        // Category Adapter
        categoryAdapter = new CategoryAdapter(categoryItems, this);
        // Disable select-on-focus to avoid focus stealing during fast navigation
        try { categoryAdapter.enableSelectOnFocus(false); } catch (Exception ignored) {}
        // The callback only sets flags; the move into the channel list itself is done by the
        // category list's RIGHT key handler.
        categoryAdapter.setOnMoveRightRequest(() -> {
            // Simply set the flags - don't do any other processing
            pendingEnterFromCategoryRight = true;
            forceFirstChannelOnNextCategory = true;
        });

        // Channel Adapter
        channelAdapter = new ChannelAdapter(currentChannels, this);
        
    channelAdapter.setOnMoveLeftRequest(() -> focusBackToCurrentCategoryRow());

        // Category list
        LinearLayoutManager catLm = new LinearLayoutManager(this);
        categoryList.setLayoutManager(catLm);
        // Optimization flag is enabled only on non-touch devices
        RecyclerViewOptimizer.applyLinearOptimization(categoryList, !isTouchHandheld());
        categoryList.setAdapter(categoryAdapter);
        try {
            if (isTouchHandheld() && categoryAdapter != null) {
                categoryAdapter.enableCompactForPhone(true);
            }
        } catch (Exception ignored) {}

        // Channel list
        LinearLayoutManager chLm = new LinearLayoutManager(this);
        channelList.setLayoutManager(chLm);
        RecyclerViewOptimizer.applyLinearOptimization(channelList, !isTouchHandheld());
        channelList.setAdapter(channelAdapter);

        // TV: scale rows so that 14 channels fit on screen
        if (!isTouchHandheld()) {
            // On TV the row height comes from the list's height so that 14 rows fit. On handheld,
            // fixed sizes are used; for example 48 dp at density 3 is 144 px per row. The override
            // fields are static on ChannelAdapter, so they also affect the search adapter.
            fitChannelRowsToScreen(14);
        } else {
            // Phone: give vertical space, increase heights for taps
            try {
                float density = getResources().getDisplayMetrics().density;
                ChannelAdapter.OVERRIDE_ROW_HEIGHT_PX = (int) (48 * density); // 48dp approx
                ChannelAdapter.OVERRIDE_LOGO_SIZE_PX = (int) (28 * density);  // 28dp
                ChannelAdapter.OVERRIDE_PRIMARY_TEXT_SP = 13.0f;
                ChannelAdapter.OVERRIDE_META_TEXT_SP = 10.0f;
            } catch (Exception ignored) {}
        }

        // If we know focus entered from the right, do a one-frame post-scroll so the row is visible before drawing focus
        channelList.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) return;
            if (!enterFromCategoryRight) return; // normal focus changes do not need post-scroll
            try {
                // Clear flag so subsequent transitions behave normally
                enterFromCategoryRight = false;
                int idx = clampIndex(currentSelectedIndex);
                if (channelAdapter != null) channelAdapter.setSelectedPosition(idx);
                channelList.scrollToPosition(idx);
                // One-frame post improves reliability for challenging layouts
                channelList.post(() -> {
                    RecyclerView.ViewHolder vh = channelList.findViewHolderForAdapterPosition(idx);
                    if (vh != null && vh.itemView != null) {
                        vh.itemView.requestFocus();
                    }
                });
            } catch (Exception ignore) {}
        });

        // Drag & drop with long-press
        ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            // Long-press dragging moves rows up and down only; swiping is off. After a successful
            // move the selection follows the dragged row, and the order is saved under the
            // category the list was built for.
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                int from = viewHolder.getBindingAdapterPosition();
                int to = target.getBindingAdapterPosition();
                boolean moved = channelAdapter.onItemMove(from, to);
                if (moved) {
                    // Selection index follows the moved item
                    currentSelectedIndex = to;
                    // Persist order per category
                    saveCategoryOrder(lockedCategory, getAdapterSnapshot());
                }
                return moved;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // no-op
            }

            @Override
            public boolean isLongPressDragEnabled() { return true; }
        };
        new ItemTouchHelper(dragCallback).attachToRecyclerView(channelList);

        // Listen for logical reorder events
        channelAdapter.setOnOrderChangedListener(newOrder -> {
            // The adapter reports its new order here. currentChannels is replaced with it and
            // saved, so the saved order and the indices stay in step with what is shown.
            currentChannels.clear();
            currentChannels.addAll(newOrder);
            saveCategoryOrder(lockedCategory, currentChannels);
        });

        // Key handling on the category list: bounds blocking, fast scroll and RIGHT to channels
        categoryList.setOnKeyListener((vkey, keyCode, event) -> {
            // Handles keys that reach the category list view itself. It consumes up/down at either
            // end so focus cannot leave the list, delays the category commit while up/down is
            // held, and on RIGHT switches to the focused category and moves focus to its first
            // channel.
            if (event == null) return false;
            final boolean isUpKey = keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                    keyCode == KeyEvent.KEYCODE_CHANNEL_UP ||
                    keyCode == KeyEvent.KEYCODE_PAGE_UP;
            final boolean isDownKey = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                    keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN ||
                    keyCode == KeyEvent.KEYCODE_PAGE_DOWN;

            if (event.getAction() == KeyEvent.ACTION_DOWN && (isUpKey || isDownKey)) {
                int itemCount = categoryAdapter != null ? categoryAdapter.getItemCount() : 0;
                if (itemCount <= 0) {
                    // No items: swallow to avoid focus drift
                    Log.d("RebuiltChannelPage", "[UX] No category items - swallowing navigation key");
                    return true;
                }

                // Determine current focused position, fallback to adapter selection
                int focusedPos = -1;
                try {
                    View focusedChild = categoryList.getFocusedChild();
                    if (focusedChild != null) {
                        RecyclerView.ViewHolder vh = categoryList.findContainingViewHolder(focusedChild);
                        if (vh != null) focusedPos = vh.getBindingAdapterPosition();
                    }
                } catch (Exception ignored) {}
                // The focused row's position is preferred; when no row has focus, the adapter's
                // selected position is used instead. With 20 rows, UP on row 0 and DOWN on row 19
                // are consumed.
                if (focusedPos == RecyclerView.NO_POSITION && categoryAdapter != null) {
                    try { focusedPos = categoryAdapter.getSelectedPosition(); } catch (Exception ignored) {}
                }

                // Block out-of-bounds navigation: top item must ignore UP, bottom item must ignore DOWN
                if ((isUpKey && focusedPos <= 0)) {
                    Log.d("RebuiltChannelPage", "[UX] Blocking UP key at first category (focus pos=" + focusedPos + ")");
                    return true;
                }
                if ((isDownKey && focusedPos >= itemCount - 1)) {
                    Log.d("RebuiltChannelPage", "[UX] Blocking DOWN key at last category (focus pos=" + focusedPos + ")");
                    return true;
                }

                // Additional safety using visible bounds
                RecyclerView.LayoutManager layoutManager = categoryList.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager lm = (LinearLayoutManager) layoutManager;
                    int firstVisible = lm.findFirstVisibleItemPosition();
                    int lastVisible = lm.findLastVisibleItemPosition();
                    if (isUpKey && firstVisible <= 0) {
                        Log.d("RebuiltChannelPage", "[UX] Blocking UP key via visible bounds");
                        return true;
                    }
                    if (isDownKey && lastVisible >= itemCount - 1) {
                        Log.d("RebuiltChannelPage", "[UX] Blocking DOWN key via visible bounds");
                        return true;
                    }
                }
            }

            // Fast category repeat: disable selection handlers while key is held
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                // The DOWN of a held key only turns selection-by-focus off and marks fast
                // scrolling, then returns false so the list still moves focus. The UP commits
                // whichever row ends up focused, schedules select-on-focus off again and ends fast
                // scrolling. This applies one category per key hold instead of one per row passed.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    try {
                        if (categoryAdapter != null) {
                            categoryAdapter.enableSelectOnFocus(false);
                            categoryAdapter.setFastScrollActive(true);
                        }
                    } catch (Exception ignored) {}
                    catFastScrollActive = true;
                    return false; // allow normal scroll
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    catFastScrollActive = false;
                    // Commit the real selection only once the key is released
                    commitFocusedCategorySelection();
                    uiHandler.postDelayed(reenableSelectOnFocus, 16);
                    try {
                        if (categoryAdapter != null) {
                            categoryAdapter.setFastScrollActive(false);
                        }
                    } catch (Exception ignored) {}
                    return true;
                }
            }
            // RIGHT: category -> channel
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Any pending category apply is cancelled first. The focused row decides the
                // category, and if its name differs from selectedCategory (ignoring case) the
                // channel list is rebuilt. Focus then goes to the list and, one frame later, to
                // channel 0 when the list is not empty.
                try {
                    // Cancel any pending category apply immediately (avoid flicker)
                    if (pendingCategoryApply != null) uiHandler.removeCallbacks(pendingCategoryApply);
                    enterFromCategoryRight = true;

                    // Determine the right category (focused position -> adapter fallback)
                    int catPos = -1;
                    try {
                        View focusedChild = categoryList.getFocusedChild();
                        if (focusedChild != null) {
                            RecyclerView.ViewHolder vh = categoryList.findContainingViewHolder(focusedChild);
                            if (vh != null) catPos = vh.getBindingAdapterPosition();
                        }
                    } catch (Exception ignored) {}
                    if (catPos == RecyclerView.NO_POSITION || catPos < 0) {
                        try { catPos = categoryAdapter != null ? categoryAdapter.getSelectedPosition() : RecyclerView.NO_POSITION; } catch (Exception ignored) {}
                    }

                    // Update the selected category and channel list when pressing RIGHT
                    String catName = selectedCategory;
                    if (catPos >= 0 && catPos < categoryItems.size()) {
                        ChannelManager.Category c = categoryItems.get(catPos);
                        if (c != null && !TextUtils.isEmpty(c.categoryName)) catName = c.categoryName;
                    }
                    if (!TextUtils.isEmpty(catName) && (selectedCategory == null || !catName.equalsIgnoreCase(selectedCategory))) {
                        selectedCategory = catName;
                        updateChannelListFor(selectedCategory);
                    }

                    // Always focus the FIRST channel (index 0) when pressing RIGHT
                    Log.d("RebuiltChannelPage", "RIGHT key pressed - moving to first channel (index 0) in category: " + selectedCategory);
                    
                    if (channelList != null) {
                        channelList.requestFocus();
                            channelList.post(() -> {
                                try {
                                    int size = currentChannels != null ? currentChannels.size() : 0;
                                    if (size > 0) {
                                        currentSelectedIndex = 0;
                                        ensureChannelRowVisible(currentSelectedIndex, true);
                                        Log.d("RebuiltChannelPage", "Focus set to first channel in category");
                                    }
                                } catch (Exception ignored) {}
                            });
                    }
                } catch (Exception ignored) {}
                return true;
            }

            return false;
        });

        // Key handling on the channel list: bounds blocking and RIGHT to the legend
        channelList.setOnKeyListener((vk, kc, ev) -> {
            // Applies the same edge blocking to the channel list view itself; RIGHT jumps to the
            // red legend button.
            if (ev == null) return false;
            final boolean isUpKey = kc == KeyEvent.KEYCODE_DPAD_UP ||
                    kc == KeyEvent.KEYCODE_CHANNEL_UP ||
                    kc == KeyEvent.KEYCODE_PAGE_UP;
            final boolean isDownKey = kc == KeyEvent.KEYCODE_DPAD_DOWN ||
                    kc == KeyEvent.KEYCODE_CHANNEL_DOWN ||
                    kc == KeyEvent.KEYCODE_PAGE_DOWN;

            if (ev.getAction() == KeyEvent.ACTION_DOWN && (isUpKey || isDownKey)) {
                int itemCount = channelAdapter != null ? channelAdapter.getItemCount() : 0;
                if (itemCount <= 0) {
                    Log.d("RebuiltChannelPage", "[UX] No channel items - swallowing navigation key");
                    return true;
                }

                int focusedPos = -1;
                try {
                    View focusedChild = channelList.getFocusedChild();
                    if (focusedChild != null) {
                        RecyclerView.ViewHolder vh = channelList.findContainingViewHolder(focusedChild);
                        if (vh != null) focusedPos = vh.getBindingAdapterPosition();
                    }
                } catch (Exception ignored) {}
                // When no row is focused, the clamped selection index counts as the focused
                // position.
                if (focusedPos == RecyclerView.NO_POSITION) {
                    focusedPos = clampIndex(currentSelectedIndex);
                }

                if (isUpKey && focusedPos <= 0) {
                    Log.d("RebuiltChannelPage", "[UX] Blocking UP key at first channel (focus pos=" + focusedPos + ")");
                    return true;
                }
                if (isDownKey && focusedPos >= itemCount - 1) {
                    Log.d("RebuiltChannelPage", "[UX] Blocking DOWN key at last channel (focus pos=" + focusedPos + ")");
                    return true;
                }

                RecyclerView.LayoutManager layoutManager = channelList.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager lm = (LinearLayoutManager) layoutManager;
                    int firstVisible = lm.findFirstVisibleItemPosition();
                    int lastVisible = lm.findLastVisibleItemPosition();
                    if (isUpKey && firstVisible <= 0) {
                        Log.d("RebuiltChannelPage", "[UX] Blocking UP key via visible bounds (channels)");
                        return true;
                    }
                    if (isDownKey && lastVisible >= itemCount - 1) {
                        Log.d("RebuiltChannelPage", "[UX] Blocking DOWN key via visible bounds (channels)");
                        return true;
                    }
                }
            }

            if (kc == KeyEvent.KEYCODE_DPAD_RIGHT && ev.getAction() == KeyEvent.ACTION_DOWN) {
                if (legendRed != null) {
                    legendRed.requestFocus();
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Caps the category list height at maxRows rows, measured after layout: a 60 px row and 12
     * rows give 720 px. The height is only set when it changes.
     */
    private void limitCategoryVisibleRows(final int maxRows) {
        if (categoryList == null || maxRows <= 0) return;
        
        // Wait for layout to be measured before calculating
        categoryList.post(() -> {
            try {
                int rowHeight = estimateCategoryRowHeight();
                if (rowHeight <= 0) return;
                
                // Calculate max height for maxRows items
                int maxHeight = rowHeight * maxRows;
                
                // Get current layout params or create new ones
                ViewGroup.LayoutParams layoutParams = categoryList.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                
                // Set fixed height to constrain the RecyclerView
                if (layoutParams.height != maxHeight) {
                    layoutParams.height = maxHeight;
                    categoryList.setLayoutParams(layoutParams);
                }
            } catch (Exception e) {
                // Silently fail - non-critical feature
            }
        });
    }

    /**
     * Uses the height of the first laid-out child. Otherwise it inflates a channel row layout and
     * measures it against the list width, or against a quarter of the screen width before layout.
     * If that fails, 48 dp is used.
     */
    private int estimateCategoryRowHeight() {
        // Try to get actual measured height from existing items
        try {
            if (categoryList.getChildCount() > 0) {
                View child = categoryList.getChildAt(0);
                int height = child.getHeight();
                if (height > 0) return height;
            }
            
            // Fallback: measure a sample item
            LayoutInflater inflater = LayoutInflater.from(this);
            View sampleView = inflater.inflate(R.layout.item_channel_unified, categoryList, false);
            int width = categoryList.getWidth();
            if (width <= 0) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                width = dm.widthPixels / 4; // Estimate
            }
            
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            sampleView.measure(widthSpec, heightSpec);
            return sampleView.getMeasuredHeight();
        } catch (Exception e) {
            // Fallback to estimated 48dp
            return (int) (48 * getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Same as limitCategoryVisibleRows, for the channel list.
     */
    private void limitChannelVisibleRows(final int maxRows) {
        if (channelList == null || maxRows <= 0) return;
        
        // Wait for layout to be measured before calculating
        channelList.post(() -> {
            try {
                int rowHeight = estimateChannelRowHeight();
                if (rowHeight <= 0) return;
                
                // Calculate max height for maxRows items
                int maxHeight = rowHeight * maxRows;
                
                // Get current layout params or create new ones
                ViewGroup.LayoutParams layoutParams = channelList.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                
                // Set fixed height to constrain the RecyclerView
                if (layoutParams.height != maxHeight) {
                    layoutParams.height = maxHeight;
                    channelList.setLayoutParams(layoutParams);
                }
            } catch (Exception e) {
                // Silently fail - non-critical feature
            }
        });
    }

    /**
     * Like estimateCategoryRowHeight, but the width estimate before layout is 60% of the screen
     * and the last fallback is 56 dp.
     */
    private int estimateChannelRowHeight() {
        // Try to get actual measured height from existing items
        try {
            if (channelList.getChildCount() > 0) {
                View child = channelList.getChildAt(0);
                int height = child.getHeight();
                if (height > 0) return height;
            }
            
            // Fallback: measure a sample item
            LayoutInflater inflater = LayoutInflater.from(this);
            View sampleView = inflater.inflate(R.layout.item_channel_unified, channelList, false);
            int width = channelList.getWidth();
            if (width <= 0) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                width = (int) (dm.widthPixels * 0.6f); // Estimate 60% of screen
            }
            
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            sampleView.measure(widthSpec, heightSpec);
            return sampleView.getMeasuredHeight();
        } catch (Exception e) {
            // Fallback to estimated 56dp
            return (int) (56 * getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Splits the channel list height into equal parts, one per row, scales row, logo and text
     * sizes to that height, and rebinds all rows. A 900 px list and 14 rows give 64 px rows and a
     * logo of max(24, 38) = 38 px; at density 2 the text sizes are raised to the 14 sp and 11 sp
     * minimums. Before layout, 82% of the screen height is assumed.
     */
    private void fitChannelRowsToScreen(final int rows) {
        if (channelList == null || rows <= 0) return;
        
        // Wait for layout to be measured before calculating
        channelList.post(() -> {
            try {
                int totalH = channelList.getHeight();
                if (totalH <= 0) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    totalH = (int) (dm.heightPixels * 0.82f); // Estimate 82% of screen
                }
                
                // Calculate row height to fit exactly 'rows' items
                int rowH = Math.max(1, totalH / rows);
                
                // Set override sizes for channel adapter
                ChannelAdapter.OVERRIDE_ROW_HEIGHT_PX = rowH;
                
                // Calculate scaled logo size (60% of row height)
                float density = getResources().getDisplayMetrics().density;
                ChannelAdapter.OVERRIDE_LOGO_SIZE_PX = Math.max(24, (int)(rowH * 0.6f));
                
                // Calculate scaled text sizes
                ChannelAdapter.OVERRIDE_PRIMARY_TEXT_SP = Math.max(14f, (rowH * 0.35f) / density);
                ChannelAdapter.OVERRIDE_META_TEXT_SP = Math.max(11f, (rowH * 0.24f) / density);
                
                // Refresh adapter to apply new sizes
                channelAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                // Silently fail - non-critical feature
            }
        });
    }

    /**
     * Finds the row of selectedCategory by name, ignoring case, and focuses it with a retry. With
     * no match, the list itself takes focus.
     */
    private void focusBackToCurrentCategoryRow() {
        try {
            if (categoryList == null) return;
            int catIndex = RecyclerView.NO_POSITION;
            if (!TextUtils.isEmpty(selectedCategory) && categoryItems != null) {
                for (int i = 0; i < categoryItems.size(); i++) {
                    ChannelManager.Category c = categoryItems.get(i);
                    if (c != null && selectedCategory != null && selectedCategory.equalsIgnoreCase(c.categoryName)) { catIndex = i; break; }
                }
            }
            if (catIndex >= 0 && categoryAdapter != null) {
                ensureCategoryRowVisible(catIndex, true);
            } else {
                categoryList.requestFocus();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Selects the row in the adapter and scrolls to it, then tries to focus it on the next frame
     * and again after 32 ms, since right after scrollToPosition the row may not be bound yet. A
     * negative index does nothing.
     */
    private void ensureCategoryRowVisible(final int index, final boolean requestFocus) {
        if (index < 0) return;
        try {
            if (categoryAdapter != null) categoryAdapter.setSelectedPosition(index);
            if (categoryList != null) {
                categoryList.scrollToPosition(index);
                final int fIdx = index;
                categoryList.post(() -> {
                    try {
                        RecyclerView.ViewHolder vh = categoryList.findViewHolderForAdapterPosition(fIdx);
                        if (vh != null && vh.itemView != null) {
                            if (requestFocus) vh.itemView.requestFocus();
                        } else {
                            if (requestFocus) categoryList.requestFocus();
                        }
                    } catch (Exception ignored) {}
                });
                // Delayed retry to cover paths that require an extra measure pass
                categoryList.postDelayed(() -> {
                    try {
                        RecyclerView.ViewHolder vh = categoryList.findViewHolderForAdapterPosition(fIdx);
                        if (vh != null && vh.itemView != null && requestFocus) {
                            vh.itemView.requestFocus();
                        }
                    } catch (Exception ignored) {}
                }, 32);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Like ensureCategoryRowVisible, but it does not change the adapter's selection; callers that
     * need the highlight set it themselves. The first try focuses the list instead when the row is
     * not bound.
     */
    private void ensureChannelRowVisible(final int index, final boolean requestFocus) {
        if (index < 0) return;
        try {
            if (channelList != null) {
                channelList.scrollToPosition(index);
                final int fIdx = index;
                channelList.post(() -> {
                    try {
                        RecyclerView.ViewHolder vh = channelList.findViewHolderForAdapterPosition(fIdx);
                        if (vh != null && vh.itemView != null) {
                            if (requestFocus) vh.itemView.requestFocus();
                        } else {
                            if (requestFocus) channelList.requestFocus();
                        }
                    } catch (Exception ignored) {}
                });
                // Delayed retry to cover paths that require an extra measure pass
                channelList.postDelayed(() -> {
                    try {
                        RecyclerView.ViewHolder vh = channelList.findViewHolderForAdapterPosition(fIdx);
                        if (vh != null && vh.itemView != null && requestFocus) {
                            vh.itemView.requestFocus();
                        }
                    } catch (Exception ignored) {}
                }, 32);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Marks the focus change as coming from the categories, so the channel list's focus listener
     * also scrolls, then shows and focuses the row.
     */
    private void focusChannelListAfterCategory(final int index) {
        enterFromCategoryRight = true;
        ensureChannelRowVisible(index, true);
    }

    /**
     * Reads the position of the focused category row and hands it to the adapter's
     * selectPositionIfChanged. Nothing happens when no row is focused.
     */
    private void commitFocusedCategorySelection() {
        try {
            if (categoryList == null || categoryAdapter == null) return;
            // Get position from focused child view
            View focused = categoryList.getFocusedChild();
            RecyclerView.ViewHolder vh = null;
            
            if (focused != null) {
                vh = categoryList.findContainingViewHolder(focused);
            }
            
            int pos = RecyclerView.NO_POSITION;
            if (vh != null) {
                pos = vh.getBindingAdapterPosition();
            } 
            
            // Apply the selection if we found a valid position
            if (pos != RecyclerView.NO_POSITION) {
                categoryAdapter.selectPositionIfChanged(pos);
            }
        } catch (Exception ignore) {}
    }


    /**
     * Loads channel categories from the content cache when it is valid,
     * otherwise parses the playlist on a background thread.
     */
    private void startStreamingParse(String playlistUrl) {
        // Tries three sources in turn. A valid content cache is turned into categories and
        // channels on a plain thread and applied in one main-thread step, with no parse. Otherwise
        // the data is cleared, the loading overlay is shown, and a named thread first makes sure
        // the preload exists, filling it from the cached playlist text if needed. That thread then
        // applies the preloaded or unified-manager categories as a fast path and, finally, always
        // asks ChannelManager to load from the playlist. That last delivery clears and replaces
        // whatever the fast path showed and refreshes the content cache.
        long startTime = System.currentTimeMillis();
        Log.d("RebuiltChannelPage", "[PERF] startStreamingParse called at " + startTime);
        Log.d("RebuiltChannelPage", "[PERF] Playlist URL length: " + (playlistUrl != null ? playlistUrl.length() : 0));
        
        // ⚡ CACHE FIRST: Check if valid cache exists and use it immediately
        long cacheCheckStart = System.currentTimeMillis();
        ContentCache cache = ContentCache.getInstance();
        Log.d("RebuiltChannelPage", "[PERF] ContentCache.getInstance() took " + (System.currentTimeMillis() - cacheCheckStart) + "ms");
        
        long cacheValidCheckStart = System.currentTimeMillis();
        boolean isCacheValid = cache.isChannelCacheValid();
        Log.d("RebuiltChannelPage", "[PERF] cache.isChannelCacheValid() took " + (System.currentTimeMillis() - cacheValidCheckStart) + "ms, result: " + isCacheValid);
        
        if (isCacheValid) {
            Log.d("RebuiltChannelPage", "[CACHE_HIT] Loading from cache INSTANTLY (age: " + 
                  cache.getCacheAgeSeconds() + "s)");
            
            // ⚡ OPTIMIZED: Process cache in background thread, then batch update UI
            new Thread(() -> {
                try {
                    long bgStart = System.currentTimeMillis();
                    
                    // Get cached data on background thread
                    List<ChannelManager.Category> cachedCategories = cache.getCachedCategories();
                    // An empty cache only hides the loading overlay; no categories are applied.
                    if (cachedCategories == null || cachedCategories.isEmpty()) {
                        runOnUiThread(() -> showLoading(false, null));
                        return;
                    }
                    
                    // Prepare data structures in background
                    Map<String, ChannelManager.Category> tempCategoriesMap = new LinkedHashMap<>();
                    List<ChannelManager.Channel> tempAllChannels = new ArrayList<>();
                    
                    for (ChannelManager.Category category : cachedCategories) {
                        // Categories are keyed by name, falling back to categoryId. The parse path
                        // cached them already filtered and sorted.
                        String name = category.categoryName != null ? category.categoryName : category.categoryId;
                        tempCategoriesMap.put(name, category);
                        if (category.channels != null) {
                            for (ChannelManager.Channel c : category.channels) {
                                try {
                                    String key = buildChannelKey(c);
                                    // favoriteKeys is read here from the background thread; it is
                                    // only written on the main thread.
                                    c.isFavorite = !TextUtils.isEmpty(key) && favoriteKeys.contains(key);
                                } catch (Exception ignored) {}
                                tempAllChannels.add(c);
                            }
                        }
                    }
                    
                    Log.d("RebuiltChannelPage", "Background processing completed in " + (System.currentTimeMillis() - bgStart) + "ms");
                    
                    // Single UI thread update with all data
                    runOnUiThread(() -> {
                        // Batch update all data structures at once
                        categoriesMap.clear();
                        categoryItems.clear();
                        currentChannels.clear();
                        allChannelsMaster.clear();
                        
                        // Every load path follows the same order below. Channels are numbered
                        // first, since numbers follow allChannelsMaster. Favourites are then
                        // pruned against the loaded channels, and the rows are rebuilt, which
                        // needs the pruned favourites for the Favourites count. The initial
                        // selection comes last because it needs the rows.
                        categoriesMap.putAll(tempCategoriesMap);
                        allChannelsMaster.addAll(tempAllChannels);
                        
                        // Apply UI updates
                        assignChannelNumbers();
                        cleanupFavoritesAgainstMaster();
                        rebuildCategoriesWithVirtuals();
                        applyInitialCategorySelection();
                        
                        long cacheLoadTime = System.currentTimeMillis() - startTime;
                        Log.d("RebuiltChannelPage", "[OK] CACHE LOAD COMPLETED in " + cacheLoadTime + "ms");
                    });
                    
                } catch (Exception e) {
                    Log.e("RebuiltChannelPage", "Cache load error: " + e.getMessage(), e);
                }
            }).start();
            
            return;
        }
        
        // Cache invalid/empty → Full parse needed
        Log.d("RebuiltChannelPage", "[CACHE_MISS] Loading M3U in BACKGROUND thread to prevent ANR");
        long loadingShowStart = System.currentTimeMillis();
        showLoading(true, getString(R.string.loading_channels));
        Log.d("RebuiltChannelPage", "[PERF] showLoading() took " + (System.currentTimeMillis() - loadingShowStart) + "ms");
        
        long clearStart = System.currentTimeMillis();
        categoriesMap.clear();
        categoryItems.clear();
        currentChannels.clear();
        allChannelsMaster.clear();
        Log.d("RebuiltChannelPage", "[PERF] Clearing data structures took " + (System.currentTimeMillis() - clearStart) + "ms");
        
        // Load M3U on a background thread to prevent ANR
        new Thread(() -> {
            try {
                Log.d("RebuiltChannelPage", "[ANR_FIX] Background M3U parsing thread started");
                final long bgStartTime = System.currentTimeMillis();
                
                // Ensure preload cache is populated before proceeding
                try {
                    // When the preload is empty, it is filled from the stored playlist text on
                    // this thread so that the fast path below can use it.
                    List<ChannelManager.Category> preloadCheck = ChannelManager.getPreloadedFastPath();
                    if (preloadCheck != null && !preloadCheck.isEmpty()) {
                        Log.d("RebuiltChannelPage", "Preload cache OK (" + preloadCheck.size() + " categories)");
                    } else {
                        Log.w("RebuiltChannelPage", "Preload cache EMPTY - repopulating from M3U cache for instant load");
                        
                        getSharedPreferences("tvix_prefs", MODE_PRIVATE);
                        
                        String cachedM3u = PlaylistCacheStorage.read(this);
                        
                        if (!TextUtils.isEmpty(cachedM3u)) {
                            Log.d("RebuiltChannelPage", "Found M3U cache (" + cachedM3u.length() + " chars), preloading now...");
                            try {
                                channelManager.preloadFromM3u(cachedM3u);
                                Log.d("RebuiltChannelPage", "Preload repopulated successfully from M3U cache");
                            } catch (Exception e) {
                                Log.e("RebuiltChannelPage", "Failed to preload from M3U cache: " + e.getMessage());
                            }
                        } else {
                            Log.w("RebuiltChannelPage", "No M3U cache found in SharedPreferences");
                        }
                    }
                } catch (Exception e) {
                    Log.e("RebuiltChannelPage", "Preload check/repopulation failed: " + e.getMessage());
                }
                
                // Try fast path first
                try {
                    // If preload cache is missing, rebuild from UnifiedContentManager categories
                    List<ChannelManager.Category> cachedCats = ChannelManager.getPreloadedFastPath();
                    if (cachedCats == null || cachedCats.isEmpty()) {
                        // Without a preload, the unified content manager's cached categories are
                        // used.
                        cachedCats = unifiedContentManager != null ? unifiedContentManager.getCachedChannelCategories() : Collections.emptyList();
                    }
                    if (cachedCats != null && !cachedCats.isEmpty()) {
                        Log.d("RebuiltChannelPage", "FAST PATH: Using cached categories from UnifiedContentManager: " + cachedCats.size());
                        // Sort shadow copy (avoid mutating original)
                        List<ChannelManager.Category> sortedCategories = new ArrayList<>();
                        for (ChannelManager.Category category : cachedCats) {
                            if (category == null) continue;
                            String id = category.categoryId != null ? category.categoryId : "";
                            String type = category.categoryType != null ? category.categoryType : "category";
                            String name = category.categoryName != null ? category.categoryName : id;
                            // Virtual rows are skipped by type, id or localised name, because
                            // rebuildCategoriesWithVirtuals adds its own Favourites and Recent
                            // rows.
                            if ("virtual".equalsIgnoreCase(type) || id.equals("all") || id.equals("favorites") || id.equals("recent")
                                    || name.equalsIgnoreCase(getString(R.string.label_all))
                                    || name.equalsIgnoreCase(getString(R.string.favorites))
                                    || name.equalsIgnoreCase(getString(R.string.label_last_watched))) {
                                continue;
                            }
                            sortedCategories.add(category);
                        }
                        Log.d("RebuiltChannelPage", "=== ÖNCE SORT ===");
                        for (int i = 0; i < Math.min(15, sortedCategories.size()); i++) {
                            ChannelManager.Category cat = sortedCategories.get(i);
                            Log.d("RebuiltChannelPage", "  [" + i + "] name=\"" + cat.categoryName + "\" sortOrder=" + cat.sortOrder);
                        }
                        // List.sort is stable, so categories with equal sortOrder keep their
                        // source order.
                        sortedCategories.sort((a, b) -> Integer.compare(a.sortOrder, b.sortOrder));
                        Log.d("RebuiltChannelPage", "=== SONRA SORT ===");
                        for (int i = 0; i < Math.min(15, sortedCategories.size()); i++) {
                            ChannelManager.Category cat = sortedCategories.get(i);
                            Log.d("RebuiltChannelPage", "  [" + i + "] name=\"" + cat.categoryName + "\" sortOrder=" + cat.sortOrder);
                        }
                        
                        // The lists and adapters are filled on the main thread, as on the other paths.
                        runOnUiThread(() -> {
                            // Fills the shared collections without clearing them; they were
                            // cleared before this thread started, and the playlist delivery below
                            // clears them again.
                            for (ChannelManager.Category category : sortedCategories) {
                                String name = category.categoryName != null ? category.categoryName : category.categoryId;
                                if (category.channels != null) {
                                    for (ChannelManager.Channel c : category.channels) {
                                        try {
                                            String key = buildChannelKey(c);
                                            c.isFavorite = !TextUtils.isEmpty(key) && favoriteKeys.contains(key);
                                        } catch (Exception ignored) {}
                                        allChannelsMaster.add(c);
                                    }
                                }
                                categoriesMap.put(name, category);
                            }
                        
                            assignChannelNumbers();
                            cleanupFavoritesAgainstMaster();
                            rebuildCategoriesWithVirtuals();
                            applyInitialCategorySelection();
                            showLoading(false, null);
                            reenableCategoryFocusSelectIfTv();
                        });
                    } else {
                        // No cached categories: ask UnifiedContentManager to load everything
                        try {
                            if (unifiedContentManager != null) {
                                // Used only when neither cache had categories. The callback clears
                                // and fills the shared state itself, then runs the same rebuild
                                // sequence as the other paths.
                                unifiedContentManager.loadAllContent(new UnifiedContentManager.AllContentCallback() {
                                    @Override
                                    public void onAllContentLoaded(List<ChannelManager.Category> channelCategories,
                                            List<MovieCategory> movieCategories,
                                            List<SeriesManager.SeriesCategory> seriesCategories) {
                                        try {
                                            if (channelCategories != null && !channelCategories.isEmpty()) {
                                                categoriesMap.clear();
                                                allChannelsMaster.clear();
                                                List<ChannelManager.Category> sortedCats = new ArrayList<>();
                                                for (ChannelManager.Category category : channelCategories) {
                                                    if (category == null) continue;
                                                    String id = category.categoryId != null ? category.categoryId : "";
                                                    String type = category.categoryType != null ? category.categoryType : "category";
                                                    String name = category.categoryName != null ? category.categoryName : id;
                                                    if ("virtual".equalsIgnoreCase(type) || id.equals("all") || id.equals("favorites") || id.equals("recent")
                                                            || name.equalsIgnoreCase(getString(R.string.label_all))
                                                            || name.equalsIgnoreCase(getString(R.string.favorites))
                                                            || name.equalsIgnoreCase(getString(R.string.label_last_watched))) {
                                                        continue;
                                                    }
                                                    sortedCats.add(category);
                                                }
                                                sortedCats.sort((a, b) -> Integer.compare(a.sortOrder, b.sortOrder));
                                                Log.d("RebuiltChannelPage", "UnifiedContent: Sorted " + sortedCats.size() + " categories by sortOrder");
                                                for (ChannelManager.Category category : sortedCats) {
                                                    String name = category.categoryName != null ? category.categoryName : category.categoryId;
                                                    if (category.channels != null) {
                                                        for (ChannelManager.Channel c : category.channels) {
                                                            try {
                                                                String key = buildChannelKey(c);
                                                                c.isFavorite = !TextUtils.isEmpty(key) && favoriteKeys.contains(key);
                                                            } catch (Exception ignored) {}
                                                            allChannelsMaster.add(c);
                                                        }
                                                    }
                                                    categoriesMap.put(name, category);
                                                }
                                                assignChannelNumbers();
                                                cleanupFavoritesAgainstMaster();
                                                rebuildCategoriesWithVirtuals();
                                                applyInitialCategorySelection();
                                                showLoading(false, null);
                                                reenableCategoryFocusSelectIfTv();
                                            }
                                        } catch (Exception ignored) {}
                                    }

                                    @Override
                                    public void onError(String error) {
                                        // A failed load keeps the loading overlay up unless quick
                                        // resume is already playing; in that case showLoading
                                        // itself keeps the overlay hidden.
                                        showLoading(!quickResumeStarted, getString(R.string.loading_channels));
                                    }
                                });
                            } else {
                                showLoading(!quickResumeStarted, getString(R.string.loading_channels));
                            }
                        } catch (Exception e) {
                            showLoading(!quickResumeStarted, getString(R.string.loading_channels));
                        }
                    }
                } catch (Exception fastPathError) {
                    // If the fast path throws, the overlay is shown again and the playlist load
                    // below still runs.
                    Log.w("RebuiltChannelPage", "FAST PATH failed, falling back to async load", fastPathError);
                    // Show loading again if fast path failed
                    showLoading(true, getString(R.string.loading_channels));
                }
                
                // Then load from the playlist
                channelManager.loadChannelsFromPlaylist(new ChannelManager.ChannelCallback() {
                    // The playlist result is always applied, even after a fast path has already
                    // shown data. It is filtered and sorted like the other paths and then replaces
                    // everything on the main thread.
                    @Override
                    public void onCategoriesLoaded(List<ChannelManager.Category> categories) {
                        long categoriesLoadedTime = System.currentTimeMillis();
                        long bgProcessTime = categoriesLoadedTime - bgStartTime;
                        Log.d("RebuiltChannelPage", "[ANR FIX] Background parsing completed in " + bgProcessTime + "ms");
                        Log.d("RebuiltChannelPage", "PERF: onCategoriesLoaded received " + categories.size() + " categories at " + categoriesLoadedTime + " (" + (categoriesLoadedTime - startTime) + "ms)");
                        
                        runOnUiThread(() -> {
                            long uiThreadStartTime = System.currentTimeMillis();
                            Log.d("RebuiltChannelPage", "PERF: runOnUiThread started at " + uiThreadStartTime);
                            
                            showLoading(false, null);
                            
                            List<ChannelManager.Category> sortedCats = new ArrayList<>();
                            for (ChannelManager.Category category : categories) {
                                if (category == null) continue;
                                String id = category.categoryId != null ? category.categoryId : "";
                                String type = category.categoryType != null ? category.categoryType : "category";
                                String name = category.categoryName != null ? category.categoryName : id;
                                
                                if ("virtual".equalsIgnoreCase(type) || id.equals("all") || id.equals("favorites") || id.equals("recent")
                                        || name.equalsIgnoreCase(getString(R.string.label_all))
                                        || name.equalsIgnoreCase(getString(R.string.favorites))
                                        || name.equalsIgnoreCase(getString(R.string.label_last_watched))) {
                                    continue;
                                }
                                sortedCats.add(category);
                            }
                            
                            sortedCats.sort((a, b) -> Integer.compare(a.sortOrder, b.sortOrder));
                            Log.d("RebuiltChannelPage", "ChannelCallback: Sorted " + sortedCats.size() + " categories by sortOrder");
                            // The fast path or an earlier delivery may have filled these already.
                            categoriesMap.clear();
                            allChannelsMaster.clear();
                            for (ChannelManager.Category category : sortedCats) {
                                String name = category.categoryName != null ? category.categoryName : category.categoryId;
                                if (category.channels != null) {
                                    for (ChannelManager.Channel c : category.channels) {
                                        try {
                                            String key = buildChannelKey(c);
                                            c.isFavorite = !TextUtils.isEmpty(key) && favoriteKeys.contains(key);
                                        } catch (Exception ignored) {}
                                        allChannelsMaster.add(c);
                                    }
                                }
                                categoriesMap.put(name, category);
                            }
                            Log.d("RebuiltChannelPage", "PERF: Data processing finished at " + System.currentTimeMillis() + ". Master list size: " + allChannelsMaster.size());
                            // Cached as listed (filtered and sorted), for the cache-hit path's later visits
                            ContentCache.getInstance().cacheChannels(sortedCats, allChannelsMaster);
                            
                            assignChannelNumbers();
                            cleanupFavoritesAgainstMaster();
                            rebuildCategoriesWithVirtuals();
                            Log.d("RebuiltChannelPage", "PERF: UI rebuild finished at " + System.currentTimeMillis());

                            // A search entered before channels were loaded runs now, once
                            // allChannelsMaster is complete.
                            if (!TextUtils.isEmpty(pendingSearchQuery)) {
                                String q = pendingSearchQuery;
                                pendingSearchQuery = null;
                                startIncrementalSearch(q);
                            }

                            applyInitialCategorySelection();
                            reenableCategoryFocusSelectIfTv();
                            
                            Log.d("RebuiltChannelPage", "PERF: runOnUiThread finished at " + System.currentTimeMillis() + " (" + (System.currentTimeMillis() - uiThreadStartTime) + "ms)");
                            Log.d("RebuiltChannelPage", "[ANR FIX] Total time from cache miss to UI ready: " + (System.currentTimeMillis() - startTime) + "ms");
                        });
                    }

                    @Override
                    public void onChannelsLoaded(List<ChannelManager.Channel> channels) { /* no-op */ }

                    @Override
                    public void onChannelSelected(ChannelManager.Channel channel) {}

                    @Override
                    public void onPlaybackError(String error) {}

                    @Override
                    public void onError(String error) {
                        // A loading error hides the overlay and shows the error text, or a generic
                        // unknown-error text when the error is empty.
                        Log.e("RebuiltChannelPage", "[ANR FIX] Channel loading error in background thread: " + error);
                        runOnUiThread(() -> {
                            showLoading(false, null);
                            String errorDetail = TextUtils.isEmpty(error)
                                    ? getString(R.string.common_error_unknown)
                                    : error;
                            showError(getString(R.string.channel_error_loading_channels, errorDetail));
                        });
                    }

                    @Override
                    public void onPlaybackStarted() {}
                });
            } catch (Exception e) {
                Log.e("RebuiltChannelPage", "[ANR FIX] Background M3U parsing failed: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    showLoading(false, null);
                    showError(getString(R.string.channel_error_loading_channels, e.getMessage()));
                });
            }
        }, "M3U-Parser-Thread").start();
    }


    // ---------------- Filtering & Group Setup ----------------

    private void rebuildCategoriesWithVirtuals() {
        // Rebuilds the category rows in this order: Favourites, counted as its keys that match
        // loaded channels; Recent, counted as the size of the recent key set; then every real
        // category not hidden in settings. The real categories are sorted by sortOrder and then
        // rearranged by the user's saved order. Any Search row disappears because the list is
        // cleared.
        categoryItems.clear();

        int all = allChannelsMaster.size();
        int fav = computeFavoriteCountFromMaster();

        // Add Favorites category with correct count
        ChannelManager.Category favCat = new ChannelManager.Category("favorites", getString(R.string.favorites));
        favCat.channelCount = fav;
        categoryItems.add(favCat);

        // Add Recent category with correct count
        ChannelManager.Category recentCat = new ChannelManager.Category("recent", getString(R.string.label_last_watched));
        recentCat.channelCount = recentKeys.size();
        categoryItems.add(recentCat);

        List<String> nativeNames = new ArrayList<>();
        List<ChannelManager.Category> realCats = new ArrayList<>();
        int filteredHidden = 0;
        for (Map.Entry<String, ChannelManager.Category> e : categoriesMap.entrySet()) {
            String n = e.getKey();
            boolean hidden = settingsManager != null && settingsManager.isCategoryHidden(n, "live");
            // Hidden live categories from settings are left out; only the visible names are saved
            // back through saveLastLiveCategories.
            if (hidden) { filteredHidden++; continue; }
            ChannelManager.Category c = e.getValue();
            if (c != null) {
                Log.d("RebuiltChannelPage", "Category '" + n + "' sortOrder=" + c.sortOrder + " channels=" + c.channelCount);
                realCats.add(c);
                nativeNames.add(n);
            }
        }
        if (settingsManager != null) settingsManager.saveLastLiveCategories(nativeNames);

        // Fail-safe: if too few categories remain visible, clear the hidden list and show all categories
        if (settingsManager != null && !nativeNames.isEmpty()) {
            int totalCategories = nativeNames.size();
            if (realCats.size() * 4 < totalCategories && totalCategories >= 20) {
                settingsManager.clearHiddenCategories("live");
                realCats.clear();
                for (Map.Entry<String, ChannelManager.Category> e : categoriesMap.entrySet()) {
                    ChannelManager.Category c = e.getValue();
                    if (c != null) realCats.add(c);
                }
            }
        }

        // Keep the panel-provided sortOrder
        Log.d("RebuiltChannelPage", "=== BEFORE SORT (realCats) ===");
        for (int i = 0; i < Math.min(15, realCats.size()); i++) {
            ChannelManager.Category c = realCats.get(i);
            Log.d("RebuiltChannelPage", "  [" + i + "] name=\"" + c.categoryName + "\" sortOrder=" + c.sortOrder);
        }
        
        realCats.sort((a, b) -> Integer.compare(a.sortOrder, b.sortOrder));
        
        Log.d("RebuiltChannelPage", "=== AFTER SORT (realCats) ===");
        for (int i = 0; i < Math.min(15, realCats.size()); i++) {
            ChannelManager.Category c = realCats.get(i);
            Log.d("RebuiltChannelPage", "  [" + i + "] name=\"" + c.categoryName + "\" sortOrder=" + c.sortOrder);
        }
        Log.d("RebuiltChannelPage", "Categories sorted by sortOrder (panel order preserved)");

        // Apply user-defined category order
        realCats = applySavedLiveOrder(realCats);

        categoryItems.addAll(realCats);

        // Called on the main thread this runs at once; from another thread it is posted, because
        // the adapter must only change on the main thread.
        runOnUiThread(() -> categoryAdapter.updateCategories(categoryItems));
    }

    // ---------------- Initial Selection / Resume (Category + Last Channel) ----------------
    private void applyInitialCategorySelection() {
        // Handle resume case: if both category and channel keys exist from previous session
        SharedPreferences resumePrefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
        // Chooses the first category and, when resuming, the channel caret and playback. With no
        // requested start and no saved category, it selects the first real category. Otherwise it
        // resolves the requested or saved name and shows that category, or the first real one if
        // the name is gone. When resuming without a requested start, it also finds the saved
        // channel key, focuses its row and plays it unless it is a locked adult channel.
        String lastCat = resumePrefs.getString("live_last_category", null);
        String lastKey = resumePrefs.getString("live_last_channel_key", null);

        // Default to first REAL category when there is no requested start and no saved category
        // (a saved channel key alone resumes nothing below, which would leave the list empty)
        if (TextUtils.isEmpty(pendingStartCategory) && TextUtils.isEmpty(lastCat) && !categoryItems.isEmpty()) {
            int idx = indexOfFirstRealCategory();
            String startName = categoryItems.get(idx).categoryName;
            Log.d("RebuiltChannelPage", "Defaulting to first real category: " + startName + " (index=" + idx + ")");
            updateChannelListFor(startName);

            // Select visually at computed position
            try {
                categoryAdapter.setSelectedPosition(idx);
                categoryList.scrollToPosition(idx);
            } catch (Exception ignored) {}

            // Mark first entry done
            sFirstLiveEntryDone = true;
            suppressInitialCategorySelect = false;
            return;
        }

        String startCat = null;
        // "favorites" maps to the localised Favourites row and "all" to the first real category,
        // since no All row is built; any other value is used as a category name.
        if (!TextUtils.isEmpty(pendingStartCategory)) {
            // Resolve virtual categories to localized names
            if ("favorites".equalsIgnoreCase(pendingStartCategory)) {
                startCat = getString(R.string.favorites);
            } else if ("all".equalsIgnoreCase(pendingStartCategory)) {
                startCat = getFirstRealCategoryName();
            } else {
                startCat = pendingStartCategory;
            }
        } else if (!TextUtils.isEmpty(lastCat)) {
            startCat = lastCat;
        }

        if (!TextUtils.isEmpty(startCat)) {
            updateChannelListFor(startCat);
            int idx = -1;
            for (int i = 0; i < categoryItems.size(); i++) {
                ChannelManager.Category c = categoryItems.get(i);
                if (c != null && c.categoryName != null && c.categoryName.equalsIgnoreCase(startCat)) {
                    idx = i; break;
                }
            }
            if (idx >= 0) {
                try {
                    categoryAdapter.setSelectedPosition(idx);
                    categoryList.scrollToPosition(idx);
                } catch (Exception ignored) {}
            }
            if (idx < 0) {
                // Fallback to first REAL category if requested one not found
                int ridx = indexOfFirstRealCategory();
                String rname = categoryItems.get(ridx).categoryName;
                updateChannelListFor(rname);
                try {
                    categoryAdapter.setSelectedPosition(ridx);
                    categoryList.scrollToPosition(ridx);
                } catch (Exception ignored) {}
            }
            // Post channel caret to last channel if requested by resume and no explicit pending start
            if (TextUtils.isEmpty(pendingStartCategory) && !TextUtils.isEmpty(lastKey)) {
                final String fLastKey = lastKey;
                // Posted so that the lookup runs after updateChannelListFor's main-thread update
                // has filled currentChannels.
                channelList.post(() -> {
                    try {
                        int pos = -1;
                        for (int i = 0; i < currentChannels.size(); i++) {
                            ChannelManager.Channel ch = currentChannels.get(i);
                            String k = buildChannelKey(ch);
                            if (!TextUtils.isEmpty(k) && k.equals(fLastKey)) { pos = i; break; }
                        }
                        if (pos >= 0) {
                            currentSelectedIndex = pos;
                            channelAdapter.setSelectedPosition(pos);
                            channelList.scrollToPosition(pos);
                            final int selectedPos = pos;
                            channelList.post(() -> {
                                RecyclerView.ViewHolder vh = channelList.findViewHolderForAdapterPosition(selectedPos);
                                if (vh != null && vh.itemView != null) vh.itemView.requestFocus();
                            });
                            ChannelManager.Channel toPlay = currentChannels.get(selectedPos);
                            if (toPlay != null) {
                                // Plays unless the lock is active, the channel is adult and it has
                                // not been unlocked.
                                if (!isAdultLockActive() || !toPlay.isAdult || adultUnlocked) {
                                    playChannel(toPlay);
                                    fetchEpgForChannel(toPlay);
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                });
            }
            return;
        }

        // Fallback when no categories are loaded yet
        if (categoriesMap.isEmpty()) {
            // Runs only when no start name could be found. It repeats the same resolution, with
            // the first real category as the last resort.
            String fallbackCat;
            if (!TextUtils.isEmpty(pendingStartCategory)) {
                if ("favorites".equalsIgnoreCase(pendingStartCategory)) {
                    fallbackCat = getString(R.string.favorites);
                } else if ("all".equalsIgnoreCase(pendingStartCategory)) {
                    fallbackCat = getFirstRealCategoryName();
                } else {
                    fallbackCat = pendingStartCategory;
                }
            } else if (!TextUtils.isEmpty(lastCat)) {
                fallbackCat = lastCat;
            } else {
                fallbackCat = getFirstRealCategoryName();
            }
            updateChannelListFor(fallbackCat);
            int idx = -1;
            for (int i = 0; i < categoryItems.size(); i++) {
                ChannelManager.Category c = categoryItems.get(i);
                if (c != null && c.categoryName != null && c.categoryName.equalsIgnoreCase(fallbackCat)) {
                    idx = i;
                    break;
                }
            }
            if (idx >= 0) {
                try {
                    categoryAdapter.setSelectedPosition(idx);
                    categoryList.scrollToPosition(idx);
                } catch (Exception ignored) {}
            }
        }
    }

    /** Show saved user order for live categories, appending any new server-side categories not yet in saved order. */
    private List<ChannelManager.Category> applySavedLiveOrder(List<ChannelManager.Category> base) {
        // Base order A, B, C, D with saved order C, X, A gives C, A, B, D; X is ignored because it
        // does not exist. Names are compared trimmed and case-sensitively. Categories with a blank
        // name never enter the map, so they are left out of the result, and of two categories with
        // the same trimmed name only the later one is kept.
        if (settingsManager == null || base == null || base.isEmpty()) return base;
        List<String> saved = settingsManager.getLiveCategoryOrder();
        if (saved == null || saved.isEmpty()) return base;
        Map<String, ChannelManager.Category> byName = new LinkedHashMap<>();
        for (ChannelManager.Category c : base) {
            if (c != null && c.categoryName != null && !c.categoryName.trim().isEmpty()) {
                byName.put(c.categoryName.trim(), c);
            }
        }
        List<ChannelManager.Category> ordered = new ArrayList<>();
        for (String name : saved) {
            if (name == null || name.trim().isEmpty()) continue;
            ChannelManager.Category c = byName.remove(name.trim());
            if (c != null) ordered.add(c);
        }
        ordered.addAll(byName.values());
        return ordered;
    }

    /**
     * Returns the first row that is not Favourites or Recent, judged by id or by the localised or
     * English name; with the usual layout that is index 2. If every row is virtual, it returns 0.
     */
    private int indexOfFirstRealCategory() {
        for (int i = 0; i < categoryItems.size(); i++) {
            ChannelManager.Category c = categoryItems.get(i);
            if (c == null) continue;
            String id = c.categoryId != null ? c.categoryId.toLowerCase(Locale.ROOT) : "";
            String name = c.categoryName != null ? c.categoryName : "";
            if ("favorites".equals(id) || "recent".equals(id)) continue;
            if (equalsAny(name, getString(R.string.favorites), "favorites")) continue;
            if (equalsAny(name, getString(R.string.label_last_watched), "recent")) continue;
            return i; // first non-virtual category
        }
        return 0; // fallback to first element if all are virtual
    }

    /**
     * Name of that row, or its id when the name is null; the result is null only when
     * categoryItems is empty.
     */
    private String getFirstRealCategoryName() {
        int idx = indexOfFirstRealCategory();
        if (idx >= 0 && idx < categoryItems.size()) {
            ChannelManager.Category c = categoryItems.get(idx);
            return c != null ? (c.categoryName != null ? c.categoryName : c.categoryId) : null;
        }
        return null;
    }

    // ---------------- Channel List Management ----------------

    private void updateChannelListFor(String category) {
        // Builds the channel list for a category name and makes it the shown list. All, Search,
        // Favourites and Recent are recognised by localised or English name; any other name is
        // looked up in categoriesMap and sorted by the order saved for it. The caret returns to
        // the saved channel only when the category equals the saved last category; otherwise it
        // starts at 0. lockedCategory and its count are recorded before the main-thread update, so
        // key handling sees the new bounds at once.
        Log.d("RebuiltChannelPage", "updateChannelListFor called with category: " + category);
        
        List<ChannelManager.Channel> list = new ArrayList<>();
        
        // Remember the category being shown
        lockedCategory = category;
        
        // Virtual names are tested before the map lookup, so a real category named like a virtual
        // one shows the virtual list.
        if (equalsAny(category, getString(R.string.label_all), "all")) {
            list.addAll(allChannelsMaster);
        } else if (equalsAny(category, getString(R.string.search_results), "search")) {
            // Special case: search results category
            list.addAll(searchResults);
        } else if (equalsAny(category, getString(R.string.favorites), "favorites") || "Favoriler".equalsIgnoreCase(category)) {
            // Build favorite list from the current master list
            list.addAll(buildFavoriteListFromMaster());
        } else if (equalsAny(category, getString(R.string.label_last_watched), "recent")) {
            // Keys are stored oldest first, so reversing them puts the most recent channel at the
            // top; keys with no loaded channel are skipped.
            ArrayList<String> tmp = new ArrayList<>(recentKeys);
            Collections.reverse(tmp);
            for (String k : tmp) {
                ChannelManager.Channel ch = findChannelByKey(k);
                if (ch != null) list.add(ch);
            }
        } else {
            ChannelManager.Category c = categoriesMap.get(category);
            if (c != null && c.channels != null) list.addAll(c.channels);
            // The order saved by saveCategoryOrder (move mode, drag) is read back; channels it
            // does not name follow in their playlist order.
            try {
                // A saved order of 7, 3 and channels with ids 3, 5 and 7 sorts to 7, 3, 5. Ids
                // that were not saved get Integer.MAX_VALUE and, since the sort is stable, keep
                // their playlist order after the saved ones. A duplicate id in the saved array
                // keeps its first rank.
                String saved = getSharedPreferences("tvix_data", MODE_PRIVATE).getString(orderKeyFor(category), null);
                if (!TextUtils.isEmpty(saved)) {
                    JSONArray arr = new JSONArray(saved);
                    Map<String, Integer> rank = new java.util.HashMap<>();
                    for (int i = 0; i < arr.length(); i++) rank.putIfAbsent(arr.optString(i), i);
                    list.sort(java.util.Comparator.comparingInt(ch -> rank.getOrDefault(orderIdOf(ch), Integer.MAX_VALUE)));
                }
            } catch (Exception ignored) {}
        }

        // Remember how many channels the category has
        lockedCategoryChannelCount = list.size();
        Log.d("RebuiltChannelPage", "Category locked: " + lockedCategory + " with " + lockedCategoryChannelCount + " channels");

        final List<ChannelManager.Channel> snapshot = list;
        
        // Only restore last channel if we're returning to the SAME category
        // When switching categories, always start from beginning (index 0)
        int targetIndex = 0;
        try {
            SharedPreferences sp = getSharedPreferences("tvix_data", MODE_PRIVATE);
            String lastCat = sp.getString("live_last_category", null);
            
            // Only restore last channel if category name matches (case-insensitive)
            boolean isSameCategory = !TextUtils.isEmpty(lastCat) && category != null && category.equalsIgnoreCase(lastCat);
            Log.d("RebuiltChannelPage", "Category switch check: lastCat='" + lastCat + "', currentCat='" + category + "', isSame=" + isSameCategory);
            
            if (!isSameCategory) {
                // Different category selected - always start from beginning
                targetIndex = 0;
                Log.d("RebuiltChannelPage", "Different category - starting from first channel (index 0)");
            } else {
                // Same category - restore last channel if it exists in this category
                String lastKey = sp.getString("live_last_channel_key", null);
                if (!TextUtils.isEmpty(lastKey) && !snapshot.isEmpty()) {
                    for (int i = 0; i < snapshot.size(); i++) {
                        String k = buildChannelKey(snapshot.get(i));
                        if (!TextUtils.isEmpty(k) && k.equals(lastKey)) {
                            targetIndex = i;
                            Log.d("RebuiltChannelPage", "Same category - restored to last channel at index: " + i);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // Clamp target index to valid range
        if (targetIndex < 0) targetIndex = 0;
        // A target of 12 with 10 channels becomes 9. An empty list gives 0 here and a selection of
        // -1 below.
        if (targetIndex >= snapshot.size()) {
            targetIndex = Math.max(0, snapshot.size() - 1);
        }
        
        Log.d("RebuiltChannelPage", "Final channel list size for category '" + category + "': " + snapshot.size());
        Log.d("RebuiltChannelPage", "Target channel index for category '" + category + "': " + targetIndex);

        final int finalTargetIndex = targetIndex;
        // The shared list is replaced and the adapter updated on the main thread; the row is
        // scrolled into view without taking focus.
        runOnUiThread(() -> {
            currentChannels.clear();
            currentChannels.addAll(snapshot);
            channelAdapter.updateChannels(snapshot);
            if (!snapshot.isEmpty()) {
                int idx = (finalTargetIndex >= snapshot.size()) ? Math.max(0, snapshot.size() - 1) : finalTargetIndex;
                currentSelectedIndex = idx;
                if (channelAdapter != null) {
                    channelAdapter.setSelectedPosition(idx);
                }
                ensureChannelRowVisible(idx, false);
            } else {
                currentSelectedIndex = -1;
            }
        });
    }

    /**
     * When several channels share a key, the first one in allChannelsMaster is used. The result
     * follows favoriteKeys order, and keys without a loaded channel are left out.
     */
    private List<ChannelManager.Channel> buildFavoriteListFromMaster() {
        List<ChannelManager.Channel> out = new ArrayList<>();
        if (allChannelsMaster.isEmpty() || favoriteKeys.isEmpty()) return out;
        
        // Build map of master channels by key for O(1) lookup
        LinkedHashMap<String, ChannelManager.Channel> byKey = new LinkedHashMap<>();
        for (ChannelManager.Channel c : allChannelsMaster) {
            String k = buildChannelKey(c);
            if (k != null && !byKey.containsKey(k)) {
                byKey.put(k, c);
            }
        }
        
        // Collect favorites in order of favoriteKeys (preserves user's order)
        for (String fav : favoriteKeys) {
            ChannelManager.Channel c = byKey.get(fav);
            if (c != null) out.add(c);
        }
        
        return out;
    }

    /**
     * Trims and lowercases the name and replaces each run of characters outside a-z, 0-9 and _
     * with one underscore: "Sports HD" gives order_sports_hd and "News & Info" gives
     * order_news_info. Names that differ only in such characters share a key, and null gives
     * order_default.
     */
    private String orderKeyFor(String category) {
        String key = (category == null) ? "default" : category.trim().toLowerCase(Locale.ROOT);
        key = key.replaceAll("[^a-z0-9_]+", "_");
        return "order_" + key;
    }

    /**
     * Saves the list's order as a JSON array of orderIdOf values under the category's key, which
     * updateChannelListFor reads back.
     */
    private void saveCategoryOrder(String category, List<ChannelManager.Channel> channels) {
        if (channels == null) return;
        SharedPreferences sp = getSharedPreferences("tvix_data", MODE_PRIVATE);
        JSONArray arr = new JSONArray();
        for (ChannelManager.Channel c : channels) {
            arr.put(orderIdOf(c));
        }
        sp.edit().putString(orderKeyFor(category), arr.toString()).apply();
    }

    /**
     * The id a channel is stored under in a saved order: it falls back from streamId to name to
     * streamUrl, taking the first one that is non-empty.
     */
    private static String orderIdOf(ChannelManager.Channel c) {
        return !TextUtils.isEmpty(c.streamId) ? c.streamId : (!TextUtils.isEmpty(c.name) ? c.name : c.streamUrl);
    }

    /**
     * Picks the playlist URL from the stored JSON list, skipping entries without a url. Among the
     * rest it prefers, in order: the entry whose id matches the active playlist id (or the
     * settings playlist_id when that is empty), the first entry flagged active, the first non-demo
     * entry, and finally the first entry. An entry without an id is matched by its array index as
     * a string. With no usable entry it falls back to last_playlist_url, and the chosen URL gets
     * its MAC placeholders filled in.
     */
    private String resolvePrimaryPlaylistUrl() {
        SharedPreferences sp = getSharedPreferences("tvix_data", MODE_PRIVATE);
        try {
            String json = sp.getString("playlist_data", null);
            if (!TextUtils.isEmpty(json)) {
                JSONObject obj = new JSONObject(json);
                JSONArray urls = obj.optJSONArray("urls");
                if (urls != null && urls.length() > 0) {
                    // Prefer the entry matching the active playlist id
                    String preferredId = obj.optString("active_playlist_id", "");
                    if (TextUtils.isEmpty(preferredId)) {
                        try {
                            preferredId = getSharedPreferences("tvix_settings", MODE_PRIVATE).getString("playlist_id", null);
                        } catch (Exception ignored) {}
                    }
                    JSONObject preferred = null;
                    JSONObject active = null;
                    JSONObject nonDemo = null;
                    JSONObject first = null;
                    for (int i = 0; i < urls.length(); i++) {
                        JSONObject u = urls.optJSONObject(i);
                        if (u == null) continue;
                        String url = u.optString("url");
                        if (TextUtils.isEmpty(url)) continue;
                        if (first == null) first = u;
                        String id = u.optString("id", String.valueOf(i));
                        if (preferred == null && !TextUtils.isEmpty(preferredId) && preferredId.equalsIgnoreCase(id)) {
                            preferred = u;
                        }
                        if (active == null && u.optBoolean("active", false)) {
                            active = u;
                        }
                        boolean demo = PlaylistFilterUtils.isAdminDemoEntry(
                                id, u.optString("name", ""), u.optString("type", ""), url);
                        if (!demo && nonDemo == null) nonDemo = u;
                    }
                    JSONObject chosen = preferred != null ? preferred
                            : (active != null ? active : (nonDemo != null ? nonDemo : first));
                    if (chosen != null) {
                        String url = chosen.optString("url");
                        if (!TextUtils.isEmpty(url)) return applyMacPlaceholders(url);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("RebuiltChannelPage", "resolvePrimaryPlaylistUrl error", e);
        }
        String last = sp.getString("last_playlist_url", null);
        if (!TextUtils.isEmpty(last)) return applyMacPlaceholders(last);
        return null;
    }


    /**
     * Fills MAC placeholders from the first non-empty of three stored MAC values. The MAC is
     * stripped of colons, dashes and spaces and uppercased. If no MAC is stored, or the result is
     * shorter than 12 characters, the URL is returned unchanged.
     */
    private String applyMacPlaceholders(String url) {
        if (TextUtils.isEmpty(url)) return url;
        SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
        String mac = prefs.getString("device_mac", null);
        if (TextUtils.isEmpty(mac)) mac = prefs.getString("last_mac", null);
        if (TextUtils.isEmpty(mac)) mac = prefs.getString("last_mac_address", null);
        if (TextUtils.isEmpty(mac)) return url;
        String macPlain = mac.trim().replace(":", "").replace("-", "").replace(" ", "").toUpperCase(Locale.getDefault());
        if (macPlain.length() < 12) return url; // geçersizse dokunma
        String macColon = formatMac(macPlain, ':');
        String macHyphen = formatMac(macPlain, '-');
        String macLower = macPlain.toLowerCase(Locale.getDefault());
        // The first pattern takes {MAC}, {MACCOLON} and {MAC:} forms and gives them the colon form.
        // Its lookahead leaves MACHYPHEN, MACPLAIN and MACLOWER untouched so the later patterns
        // can still match them. Matching ignores case, and a placeholder must sit in braces or
        // percent signs, so a bare "mac" elsewhere in the URL is left alone. Example: a stored
        // "aa-bb-cc-dd-ee-ff" gives AA:BB:CC:DD:EE:FF, AA-BB-CC-DD-EE-FF, AABBCCDDEEFF and
        // aabbccddeeff.
        return url
                .replaceAll("(?i)\\{%?MAC(?!HYPHEN|PLAIN|LOWER)(COLON|:)?%?\\}|%MAC(?!HYPHEN|PLAIN|LOWER)(COLON|:)?%", Matcher.quoteReplacement(macColon)) // {MAC} veya {MACCOLON}
                .replaceAll("(?i)\\{%?MACHYPHEN%?\\}|%MACHYPHEN%", Matcher.quoteReplacement(macHyphen))     // {MACHYPHEN}
                .replaceAll("(?i)\\{%?MACPLAIN%?\\}|%MACPLAIN%", Matcher.quoteReplacement(macPlain))       // {MACPLAIN}
                .replaceAll("(?i)\\{%?MACLOWER%?\\}|%MACLOWER%", Matcher.quoteReplacement(macLower))       // {MACLOWER}
                .replaceAll("(?i)\\{%?MAC%?\\}|%MAC%", Matcher.quoteReplacement(macPlain));
    }

    /**
     * Inserts the separator after every two characters except the last pair, so AABBCCDDEEFF with
     * ':' gives AA:BB:CC:DD:EE:FF.
     */
    private String formatMac(String macPlain, char sep) {
        StringBuilder b = new StringBuilder();
        for (int i=0;i<macPlain.length(); i+=2) {
            b.append(macPlain, i, i+2);
            if (i+2 < macPlain.length()) b.append(sep);
        }
        return b.toString();
    }

    // ==== UI helpers ====
    private void showLoading(boolean show, String carouselMessage) {
        // The change always runs on the main thread. Once quick resume has started, every call
        // hides the overlay and dots and returns, whatever show says. The dots view is looked up
        // inside the overlay the first time it is needed.
        runOnUiThread(() -> {
            // CRITICAL: Completely block loading overlay if quick resume is active (any phase)
            if (quickResumeStarted && loadingOverlay != null) {
                // Force hide any loading overlay during quick resume
                loadingOverlay.setVisibility(View.GONE);
                if (rebuiltLoadingDots != null) {
                    rebuiltLoadingDots.stopAnimation();
                    rebuiltLoadingDots.setVisibility(View.GONE);
                }
                return;
            }
            
            if (rebuiltLoadingDots == null && loadingOverlay != null) {
                try { rebuiltLoadingDots = loadingOverlay.findViewById(R.id.rebuiltLoadingDots); } catch (Exception ignored) {}
            }
            if (loadingOverlay != null) {
                if (show) {
                    loadingOverlay.setVisibility(View.VISIBLE);
                    loadingOverlay.setClickable(true);
                    loadingOverlay.setFocusable(true);
                    if (rebuiltLoadingDots != null) { rebuiltLoadingDots.setVisibility(View.VISIBLE); rebuiltLoadingDots.startAnimation(); }
                    Log.d("RebuiltChannelPage", "showLoading(true) - Loading overlay displayed");
                } else {
                    loadingOverlay.setVisibility(View.GONE);
                    loadingOverlay.setClickable(false);
                    loadingOverlay.setFocusable(false);
                    if (rebuiltLoadingDots != null) { rebuiltLoadingDots.stopAnimation(); rebuiltLoadingDots.setVisibility(View.GONE); }
                    Log.d("RebuiltChannelPage", "showLoading(false) - Loading overlay hidden");
                }
            }
        });
    }

    private void showError(String msg) {
        // Hides loading and shows a long toast; an empty message is replaced by the network error
        // text.
        showLoading(false, null);
        Toasts.show(this, TextUtils.isEmpty(msg) ? getString(R.string.network_error) : msg, android.widget.Toast.LENGTH_LONG);
    }

    // ========= Adult / YETİŞKİN kategori sağlamlaştırma =========
    private boolean isAdultCategoryName(String name) {
        // Name test used for categories and category ids. The trimmed name is lowercased with the
        // default locale and checked by substring or prefix against a fixed set of adult terms in
        // English and Turkish, so any name containing one of them counts.
        if (TextUtils.isEmpty(name)) return false;
        String n = name.trim().toLowerCase(java.util.Locale.getDefault());
        return n.contains("adult")
            || n.contains("xxx")
            || n.contains("xx ")      // "XX KANALLARI"
            || n.startsWith("xx")     // "XX" ile başlıyor
            || n.contains("erotik")   // Türkçe
            || n.contains("18+") || n.contains("+18") || n.contains("18 ")
            || n.contains("porn")
            || n.contains("yetişkin") || n.contains("yetiş")
            || n.contains("sex")
            || n.contains("erotic");
    }

    /**
     * Re-reads the parental setting and changes adultUnlocked only when the setting itself
     * changed: turning it off unlocks, and turning it on locks again.
     */
    private void refreshParentControlState() {
        if (settingsManager == null) {
            settingsManager = new SettingsManager(this);
        }
        boolean enabled = settingsManager.isParentControlEnabled();
        if (enabled != parentControlEnabled) {
            parentControlEnabled = enabled;
            // Eğer yeni ayar kapalıysa PIN gereksizdir, açıldıysa reset
            if (!parentControlEnabled) {
                adultUnlocked = true;
            } else {
                adultUnlocked = false;
            }
        }
    }

    /**
     * Reads the setting on every call. As a side effect, a disabled lock also sets adultUnlocked
     * to true.
     */
    private boolean isAdultLockActive() {
        // Daima SettingsManager'dan güncel durumu al
        if (settingsManager == null) {
            settingsManager = new SettingsManager(this);
        }
        parentControlEnabled = settingsManager.isParentControlEnabled();
        if (!parentControlEnabled) adultUnlocked = true; // kapalıysa daima açık kabul et
        return parentControlEnabled;
    }

    /**
     * Runs onSuccess at once when the lock is off; otherwise it shows a keypad dialog. Digit
     * buttons append their label up to 6 digits, clear and backspace edit the entry, and OK checks
     * the PIN with SettingsManager. A correct PIN dismisses the dialog and runs onSuccess, inside
     * which callers set adultUnlocked themselves. A wrong PIN shakes the field, shows a toast and
     * empties it. If the dialog cannot be built, only a toast is shown and onSuccess never runs.
     */
    private void promptAdultPin(Runnable onSuccess) {
        // İlk kontrol: ebeveyn kilidi aktif değilse doğrudan devam et
        if (!isAdultLockActive()) {
            adultUnlocked = true;
            if (onSuccess != null) onSuccess.run();
            return;
        }
        
        try {
            // Modern keypad dialog kullan
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_adult_pin_keypad, null);
            EditText pinInput = dialogView.findViewById(R.id.pinInput);
            StringBuilder pinBuffer = new StringBuilder();
            
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.TvixAlertDialogBase)
                    .setView(dialogView)
                    .setCancelable(true)
                    .create();
            
            // Numeric button click handlers
            int[] keyIds = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
                           R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
            
            for (int id : keyIds) {
                View btn = dialogView.findViewById(id);
                if (btn != null) {
                    String digit = ((Button) btn).getText().toString();
                    btn.setOnClickListener(v -> {
                        if (pinBuffer.length() < 6) {
                            pinBuffer.append(digit);
                            pinInput.setText(pinBuffer.toString());
                        }
                    });
                }
            }
            
            // Clear button
            View btnClear = dialogView.findViewById(R.id.btn_clear);
            if (btnClear != null) {
                btnClear.setOnClickListener(v -> {
                    pinBuffer.setLength(0);
                    pinInput.setText("");
                });
            }
            
            // Backspace button
            View btnBackspace = dialogView.findViewById(R.id.btn_backspace);
            if (btnBackspace != null) {
                btnBackspace.setOnClickListener(v -> {
                    if (pinBuffer.length() > 0) {
                        pinBuffer.setLength(pinBuffer.length() - 1);
                        pinInput.setText(pinBuffer.toString());
                    }
                });
            }
            
            // OK button
            View btnOk = dialogView.findViewById(R.id.btnOk);
            if (btnOk != null) {
                btnOk.setOnClickListener(v -> {
                    String pin = pinBuffer.toString().trim();
                    if (settingsManager != null && settingsManager.verifyParentControlPin(pin)) {
                        dialog.dismiss();
                        if (onSuccess != null) onSuccess.run();
                    } else {
                        // Animasyonlu shake efekti
                        pinInput.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                        Toasts.show(this, R.string.channel_error_invalid_password);
                        pinBuffer.setLength(0);
                        pinInput.setText("");
                    }
                });
            }
            
            // Cancel button
            View btnCancel = dialogView.findViewById(R.id.btnCancel);
            if (btnCancel != null) {
                btnCancel.setOnClickListener(v -> dialog.dismiss());
            }
            
            dialog.show();
            
            // İlk butona focus ver (TV için)
            View firstBtn = dialogView.findViewById(R.id.btn_1);
            if (firstBtn != null) {
                // Focus goes to the 1 button after the dialog is shown, so a remote can use the
                // keypad.
                firstBtn.post(() -> firstBtn.requestFocus());
            }
            
        } catch (Exception e) {
            Log.e("RebuiltChannelPage", "Error showing adult PIN dialog", e);
            Toasts.show(this, R.string.channel_error_password_required);
        }
    }

    /**
     * Releases what outlives pauses: the volume listeners, the ExoPlayer, the special format
     * manager and VLC.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterVolumeReceiver();
        if (exoPlayer != null) {
            try { exoPlayer.release(); } catch (Exception ignored) {}
            exoPlayer = null;
        }
        if (specialFormatManager != null) {
            specialFormatManager.release();
        }
        releaseVlc();
    }

    // ==== Category / Channel interactions ====
    @Override
    public void onCategorySelected(int categoryIndex) {
        // Called by the category adapter with a row index. Adult rows first ask for the PIN and,
        // on success, make the surfaces visible and call this again with the same index. Otherwise
        // the category becomes selected and saved, and the saved channel key and index are removed
        // so updateChannelListFor starts at channel 0. The list is then rebuilt, and one frame
        // later the first channel is focused and played unless it is a locked adult channel. For
        // Favourites, the row's count is refreshed as well.
        Log.d("RebuiltChannelPage", "onCategorySelected() called with index: " + categoryIndex);
        
        if (categoryIndex < 0 || categoryIndex >= categoryItems.size()) {
            Log.e("RebuiltChannelPage", "Invalid category index: " + categoryIndex);
            return;
        }
        ChannelManager.Category selectedCat = categoryItems.get(categoryIndex);
        String categoryName = selectedCat.categoryName;
        Log.d("RebuiltChannelPage", "Selected category: " + categoryName);
        
        // FOR ADULTS kategorisi kontrolü - PIN gerekiyorsa callback'te devam et
        if (isAdultCategoryName(categoryName) && !adultUnlocked) {
            promptAdultPin(() -> {
                adultUnlocked = true;
                
                // PIN girişinden sonra surface'leri hazırla
                try {
                    if (playerView != null) {
                        playerView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        playerView.setVisibility(View.VISIBLE);
                        Log.d("RebuiltChannelPage", "[SECURITY] PlayerView ready for FOR ADULTS category after PIN");
                    }
                    if (vlcTextureView != null) {
                        vlcTextureView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        vlcTextureView.setVisibility(View.VISIBLE);
                        Log.d("RebuiltChannelPage", "[SECURITY] VLC TextureView ready for FOR ADULTS category after PIN");
                    }
                    if (vlcSurfaceView != null) {
                        vlcSurfaceView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Log.e("RebuiltChannelPage", "[SECURITY] Error preparing surfaces for FOR ADULTS: " + e.getMessage());
                }
                
                // Kategori handling'i yeniden çağır
                onCategorySelected(categoryIndex);
            });
            return;
        }
        
        selectedCategory = categoryName;
        // Persist last selected category immediately for deterministic startup later
        persistLastCategory(selectedCategory);
        
        // Önceki kaydedilmiş son kanal durumunu temizle - artık o kategoriye ait değil
        try {
            // With the key gone, updateChannelListFor finds the saved category equal to this one
            // but no channel to restore, so the caret starts at 0.
            SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
            prefs.edit()
                 .remove("live_last_channel_key")
                 .remove("live_last_channel_index")
                 .apply();
            Log.d("RebuiltChannelPage", "Cleared last channel state - will show first channel in category: " + categoryName);
        } catch (Exception ignored) {}
        
        // Favoriler kategorisi için özel işlem
        boolean isFavoritesCategory = equalsAny(categoryName, getString(R.string.favorites), "favorites") 
            || categoryName.equalsIgnoreCase("Favoriler");
        if (isFavoritesCategory) {
            // Favoriler için her zaman 0
            currentSelectedIndex = 0;
            // Also update category channel count to reflect latest favorites
            List<ChannelManager.Channel> favoritesList = buildFavoriteListFromMaster();
            selectedCat.channelCount = favoritesList.size();
            runOnUiThread(() -> {
                if (categoryAdapter != null) categoryAdapter.notifyItemChanged(categoryIndex);
            });
        } else {
            // Diğer kategoriler için her zaman 0
            currentSelectedIndex = 0;
        }
        
        // Cancel any pending category apply before the instant update
        try { if (pendingCategoryApply != null) uiHandler.removeCallbacks(pendingCategoryApply); } catch (Exception ignored) {}
        updateChannelListFor(selectedCategory);
        
        // Yeni klasor sistemi: Kategoriye giris yapinca ilk kanal otomatik calsin
        if (channelList != null) {
            // Posted so that the row for index 0 exists before focus is requested.
            channelList.post(() -> {
                try {
                    // Kategorideki kanallar yuklendikten sonra ilk kanali oynat
                    if (currentChannels != null && !currentChannels.isEmpty()) {
                        // Ilk kanali sec (index 0)
                        currentSelectedIndex = 0;
                        if (channelAdapter != null) {
                            channelAdapter.setSelectedPosition(0);
                        }
                        // Ilk kanala scroll yap
                        channelList.scrollToPosition(0);
                        
                        // Ilk kanala focus ver
                        RecyclerView.ViewHolder vh = channelList.findViewHolderForAdapterPosition(0);
                        if (vh != null && vh.itemView != null) {
                            vh.itemView.requestFocus();
                        }
                        
                        // Ilk kanali otomatik oynat
                        ChannelManager.Channel firstChannel = currentChannels.get(0);
                        if (firstChannel != null) {
                            // Adult kanal kontrolü - ebeveyn kontrolü aktifse
                            if (!(firstChannel.isAdult && isAdultLockActive() && !adultUnlocked)) {
                                Log.d("RebuiltChannelPage", "Category selected - playing first channel: " + firstChannel.name);
                                playChannel(firstChannel);
                                fetchEpgForChannel(firstChannel);
                            } else {
                                Log.d("RebuiltChannelPage", "First channel is adult - skipping auto-play");
                            }
                        }
                    }
                } catch (Exception ignored) {}
            });
        }
    }

    /**
     * Called by the channel adapter. Under an active lock, adult channels first ask for the PIN,
     * make the surfaces visible and call this again. A normal selection records the index in
     * memory and in the per-category map, starts the debounced play and fetches EPG at once.
     */
    @Override
    public void onChannelSelected(int channelIndex) {
        if (channelIndex < 0 || channelIndex >= currentChannels.size()) return;
        ChannelManager.Channel ch = currentChannels.get(channelIndex);
        // Adult kanal için PIN gerekiyorsa callback sonrası devam et
        if (ch != null && ch.isAdult && isAdultLockActive() && !adultUnlocked) {
            promptAdultPin(() -> {
                adultUnlocked = true;
                
                // PIN girişinden sonra PlayerView'ı görünür yap
                try {
                    if (playerView != null) {
                        if (playerView.getVisibility() != View.VISIBLE) {
                            playerView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                            playerView.setVisibility(View.VISIBLE);
                            Log.d("RebuiltChannelPage", "[SECURITY] PlayerView made visible after PIN entry");
                        }
                    }
                    if (vlcTextureView != null) {
                        if (vlcTextureView.getVisibility() != View.VISIBLE) {
                            vlcTextureView.setVisibility(View.VISIBLE);
                            Log.d("RebuiltChannelPage", "[SECURITY] VLC TextureView made visible after PIN entry");
                        }
                    }
                } catch (Exception e) {
                    Log.e("RebuiltChannelPage", "[SECURITY] Error preparing surfaces after PIN: " + e.getMessage());
                }
                
                onChannelSelected(channelIndex);
            });
            return;
        }
        currentSelectedIndex = channelIndex;
        // Persist visual selection on the list for rebind safety
        try { if (channelAdapter != null) channelAdapter.setSelectedPosition(channelIndex); } catch (Exception ignored) {}
        lastSelectTs = SystemClock.elapsedRealtime();
        Log.d("RebuiltChannelPage", "UX: select channel index=" + channelIndex + ", name=" + (ch != null ? ch.name : "?") + ", t=" + lastSelectTs);
        // Kategori başına son indeks hafızasına yaz
        try {
            if (!TextUtils.isEmpty(selectedCategory)) {
                // Keyed by the selected category's exact name; onResume reads it back when no
                // valid index is in memory.
                lastIndexByCategory.put(selectedCategory, channelIndex);
                persistLastIndexByCategory();
            }
        } catch (Exception ignored) {}
        // Debounce rapid selection; play once onto stable surface
        playChannelDebounced(ch);
        fetchEpgForChannel(ch);
    }

    /**
     * Three selections 50 ms apart cancel the first two pending plays, so only the third channel
     * starts, 150 ms after it was selected.
     */
    private void playChannelDebounced(ChannelManager.Channel ch) {
        if (pendingChannelSelection != null) {
            uiHandler.removeCallbacks(pendingChannelSelection);
        }
        pendingChannelSelection = () -> playChannel(ch);
        uiHandler.postDelayed(pendingChannelSelection, CHANNEL_SELECTION_DEBOUNCE_MS);
    }

    // ========= Kategori bazlı son indeks hafızası =========
    private Integer lastIndexFor(String category) {
        // Null for an empty name or a category never visited.
        if (TextUtils.isEmpty(category)) return null;
        return lastIndexByCategory.get(category);
    }

    /**
     * With 10 channels, -3 gives 0, 4 gives 4 and 12 gives 9; an empty list gives 0.
     */
    private int clampIndex(int idx) {
        if (idx < 0) return 0;
        int max = (currentChannels != null) ? currentChannels.size() : 0;
        if (max <= 0) return 0;
        if (idx >= max) return max - 1;
        return idx;
    }

    /**
     * Reads the JSON map into lastIndexByCategory. Negative or missing values are dropped, and
     * malformed JSON leaves the map empty.
     */
    private void loadLastIndexByCategory() {
        try {
            SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
            String raw = prefs.getString("live_last_index_by_category", null);
            lastIndexByCategory.clear();
            if (raw == null || raw.isEmpty()) return;
            JSONObject obj = new JSONObject(raw);
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String k = it.next();
                int v = obj.optInt(k, -1);
                if (v >= 0) lastIndexByCategory.put(k, v);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Writes the whole map as one JSON object, skipping null keys or values.
     */
    private void persistLastIndexByCategory() {
        try {
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, Integer> e : lastIndexByCategory.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    obj.put(e.getKey(), e.getValue());
                }
            }
            getSharedPreferences("tvix_data", MODE_PRIVATE)
                .edit()
                .putString("live_last_index_by_category", obj.toString())
                .apply();
        } catch (Exception ignored) {}
    }

    /**
     * A double click toggles fullscreen, except within 400 ms of leaving it, so the press that
     * closed fullscreen cannot reopen it.
     */
    @Override
    public void onChannelDoubleClicked(int channelIndex) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastExitFullscreenAtMs < 400) { // short window to avoid immediate fullscreen after exit
            Log.d("RebuiltChannelPage", "UX: ignore double-click right after exit (" + (now - lastExitFullscreenAtMs) + "ms)");
            return;
        }
        if (isFullscreen) exitFullscreen(); else enterFullscreen();
    }

    /**
     * The adapters read the selected index through this.
     */
    @Override
    public int getCurrentSelectedIndex() { return currentSelectedIndex; }

    // ==== Player logic (seçili kanalı VLC veya ExoPlayer ile oynat) ====
    private void playChannel(ChannelManager.Channel channel) {
        // Plays through VLC when the URL or the setting asks for it and the library is present,
        // otherwise through ExoPlayer, stopping the other player first. It then resets the EPG
        // text and video size and shows the overlay. For a channel with a key that is not quick
        // resume's temporary channel, it adds the channel to recents (unless adult), saves the
        // last key, index and category and the stream hints, and refreshes the Recent list when
        // that list is on screen.
        if (channel == null || TextUtils.isEmpty(channel.streamUrl)) {
            return;
        }

        boolean preferVlc = shouldUseVlcForUrl(channel.streamUrl);
        
        if (preferVlc && isVlcAvailable()) {
            // VLC ile oynat
            releaseExo();
            playWithVlc(channel.streamUrl);
        } else {
            // ExoPlayer ile oynat (varsayılan)
            releaseVlc();
            playWithExo(channel.streamUrl);
        }

        // Clear previous EPG and reset overlay (the previous channel's video size too, so the
        // overlay does not show it for this one)
        lastEpgNowText = "";
        lastVideoWidth = 0;
        lastVideoHeight = 0;
        // Also update overlay to show channel name even if EPG is not yet available
        showPlayerOverlay(channel, "");

        // Kanalı son kanallara ekle
        String rKey = buildChannelKey(channel);
        // With no key, recent-list and last-state persistence are skipped entirely; so they are
        // for quick resume's stand-in channel, which would overwrite the real last channel.
        if (TextUtils.isEmpty(rKey) || "resume_last".equals(channel.streamId)) return;
        
        // KRİTİK GÜVENLİK: FOR ADULTS kanallarını recent listesine ekleme
        boolean isAdultChannel = channel.isAdult || isAdultCategoryName(selectedCategory);
        
        if (isAdultChannel) {
            Log.d("RebuiltChannelPage", "[SECURITY] FOR ADULTS channel NOT added to recent list: " + channel.name);
        } else {
            // Removing first moves a replayed key to the end. At 51 keys the first, oldest key is
            // removed, leaving 50.
            recentKeys.remove(rKey);
            recentKeys.add(rKey);
            // keep last 50 entries
            if (recentKeys.size() > 50) {
                // remove oldest
                Iterator<String> it = recentKeys.iterator();
                it.next();
                it.remove();
            }
            persistRecent();
            Log.d("RebuiltChannelPage", "Channel added to recent list: " + channel.name);
        }
        
        // Persist last playback state including explicit category (FOR ADULTS kanalları dahil); the
        // shown (locked) category stands in while none was picked, so a null does not erase it
        persistLastPlaybackState(rKey, currentSelectedIndex, TextUtils.isEmpty(selectedCategory) ? lockedCategory : selectedCategory);
        // Persist last stream hints
        persistLastStreamInfo(channel);

        // If currently viewing Son İzlenenler, refresh list
        if (equalsAny(selectedCategory, getString(R.string.label_last_watched), "recent")) {
            // Rebuilding the Recent list puts the channel just played at the top.
            updateChannelListFor(selectedCategory);
        }
    }

    /**
     * Rebuilt ChannelPage activity.
     * - Uses ExoPlayer as the live player (sets PlayerView visible when starting), with VLC as a fallback
     */

    private void playWithExo(String url) {
        // Stop any pending VLC resolution polling
        stopVlcResolutionPolling();
        
        // Create ExoPlayer
        if (exoPlayer == null) {
            // The ExoPlayer is built once and reused; later calls only switch the stream.
            // Buffering starts playback after 0.75 s of media, or 1 s after a rebuffer, and keeps
            // 5 to 15 s buffered, with time limits taking priority over byte limits. Passing true
            // with the audio attributes makes the player manage audio focus.
            LoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(5000, 15000, 750, 1000)
                    .setTargetBufferBytes(-1)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();
            androidx.media3.common.AudioAttributes audioAttrs =
                    new androidx.media3.common.AudioAttributes.Builder()
                            .setUsage(androidx.media3.common.C.USAGE_MEDIA)
                            .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_MOVIE)
                            .setFlags(androidx.media3.common.C.FLAG_AUDIBILITY_ENFORCED)
                            .build();

            exoPlayer = com.obnolia.player.PlayerFactory
                    .baseBuilder(this)
                    .setLoadControl(loadControl)
                    .setAudioAttributes(audioAttrs, true)
                    .build();
            com.obnolia.player.PlayerFactory.applyDefaultTrackPreferences(this, exoPlayer);
            // Optional debug analytics listener
            try { exoPlayer.addAnalyticsListener(new com.obnolia.player.AnalyticsLogger()); } catch (Throwable ignore) {}
            
            // Attach player to view immediately with CORRECT settings
            if (playerView != null) {
                playerView.setPlayer(exoPlayer);
                playerView.setVisibility(View.VISIBLE);
                playerView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                Log.d("RebuiltChannelPage", "[PLAYER] New ExoPlayer attached to playerView (VISIBLE, TRANSPARENT)");
            }
            
            // Use FIT mode
            playerView.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT);
            
            exoPlayer.setVideoScalingMode(androidx.media3.common.C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            // Listener that switches to VLC if the decoder fails
            exoPlayer.addListener(new Player.Listener() {
                // The first error after quick resume is only logged. Otherwise, if the message
                // mentions the video decoder and VLC is present, the selected channel is replayed
                // with VLC 100 ms later and no toast is shown. Every other error shows the network
                // error toast.
                @Override
                public void onPlayerError(PlaybackException error) {
                    if (suppressNextPlayerErrorToast) {
                        suppressNextPlayerErrorToast = false;
                        Log.w("RebuiltChannelPage", "Suppressing initial player error toast after quick resume");
                    } else {
                        // Check if it's a decoder failure - try VLC fallback
                        boolean isDecoderError = error.getMessage() != null && 
                            (error.getMessage().contains("Decoder failed") || 
                             error.getMessage().contains("MediaCodecVideoRenderer") ||
                             error.getMessage().contains("MediaCodecVideoDecoderException"));
                        
                        if (isDecoderError && isVlcAvailable()) {
                            Log.w("RebuiltChannelPage", "ExoPlayer decoder failed - trying VLC fallback for MPEG2/special formats");
                            try {
                                // Get current channel from currentSelectedIndex
                                if (currentSelectedIndex >= 0 && currentSelectedIndex < currentChannels.size()) {
                                    // The retry uses the channel selected when the error arrives,
                                    // not the URL that failed.
                                    ChannelManager.Channel currentChannel = currentChannels.get(currentSelectedIndex);
                                    if (currentChannel != null && !TextUtils.isEmpty(currentChannel.streamUrl)) {
                                        // Try VLC playback
                                        Log.d("RebuiltChannelPage", "Retrying with VLC: " + currentChannel.name);
                                        // Release ExoPlayer, then play with VLC
                                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                            releaseExo();
                                            playWithVlc(currentChannel.streamUrl);
                                        }, 100);
                                        return; // Don't show error toast yet
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("RebuiltChannelPage", "Failed to retry with VLC: " + e.getMessage());
                            }
                        }
                        
                        android.widget.Toast.makeText(RebuiltChannelPageActivity.this, com.obnolia.R.string.network_error, android.widget.Toast.LENGTH_SHORT).show();
                    }
                    Log.e("RebuiltChannelPage", "PlayerError: " + error.getMessage(), error);
                }

                @Override
                public void onRenderedFirstFrame() {
                    long now = android.os.SystemClock.elapsedRealtime();
                    long dt = (lastSelectTs > 0) ? (now - lastSelectTs) : -1;
                    Log.d("RebuiltChannelPage", "PERF: first_frame dt_ms=" + dt + ", now=" + now);
                }

                @Override
                public void onTracksChanged(Tracks tracks) {
                    if (specialFormatManager != null) {
                        specialFormatManager.evaluateTracks(tracks, exoPlayer, playerView);
                    }
                }

                @Override
                public void onVideoSizeChanged(VideoSize videoSize) {
                    // forward to special format manager
                    handleSpecialFormatIfNeeded(videoSize.width, videoSize.height);
                    updateVideoResolution(videoSize.width, videoSize.height);
                }
            });
        }
        
        // CRITICAL: Hide VLC view FIRST before ExoPlayer attaches
        if (vlcSurfaceView != null) {
            vlcSurfaceView.setVisibility(View.GONE);
        }
        
        if (vlcTextureView != null) {
            vlcTextureView.setVisibility(View.GONE);
        }
        
        // Now attach ExoPlayer to view
        if (playerView != null) {
            playerView.setPlayer(exoPlayer);
            playerView.setBackgroundColor(android.graphics.Color.TRANSPARENT); // CRITICAL for video
            playerView.setVisibility(View.VISIBLE);
            playerView.requestLayout();
            playerView.invalidate();
            Log.d("RebuiltChannelPage", "[UX] PlayerView attached, TRANSPARENT background, VISIBLE - ready for playback");
        }

        // stop drops the previous stream before the new source is set; prepare and play then start
        // it.
        try { exoPlayer.stop(); } catch (Exception ignored) {}
        androidx.media3.exoplayer.source.MediaSource mediaSource = buildMediaSource(url);
        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();
        exoPlayer.play();
        Log.d("RebuiltChannelPage", "Player: Exo prepare+play url=" + url);
        
        // Volume listeners are registered only on the first call, while volumeReceiver is still
        // null.
        registerVolumeReceiver();
    }

    /**
     * Stops playback and clears the items but keeps the player for reuse; the view is hidden so
     * VLC can show instead.
     */
    private void releaseExo() {
        if (exoPlayer != null) {
            try { exoPlayer.stop(); } catch (Exception ignored) {}
            try { exoPlayer.clearMediaItems(); } catch (Exception ignored) {}
        }
        if (playerView != null) playerView.setVisibility(View.GONE);
    }

    private void handleSpecialFormatIfNeeded(int width, int height) {
        // Passes the new size and the current tracks to the special format manager, which decides
        // how to present them; it does nothing until the player and view exist.
        if (specialFormatManager == null || exoPlayer == null || playerView == null) {
            return;
        }
        specialFormatManager.updateVideoSizeHint(width, height);
        specialFormatManager.evaluateTracks(exoPlayer.getCurrentTracks(), exoPlayer, playerView);
    }

    /**
     * Records the size and shows it in the overlay. If the overlay was hidden, it is shown for 5
     * seconds; if it was already visible, only the text changes and its existing hide timer still
     * applies.
     */
    private void updateVideoResolution(int width, int height) {
        lastVideoWidth = width;
        lastVideoHeight = height;
        if (overlayResolution != null) {
            String res = formatVideoResolution();
            if (!TextUtils.isEmpty(res)) {
                overlayResolution.setText(res);
                overlayResolution.setVisibility(View.VISIBLE);

                if (playerInfoOverlay != null && playerInfoOverlay.getVisibility() != View.VISIBLE) {
                    playerInfoOverlay.setVisibility(View.VISIBLE);

                    // Cancel previous hide, then schedule new hide
                    playerInfoOverlay.removeCallbacks(hideOverlayRunnable);
                    playerInfoOverlay.postDelayed(hideOverlayRunnable, 5000);
                }
            } else {
                overlayResolution.setText("");
                overlayResolution.setVisibility(View.GONE);
            }
        }
    }

    private String formatVideoResolution() {
        // 1920 and 1080 give 1920x1080; the result is empty while either side is unknown.
        if (lastVideoWidth > 0 && lastVideoHeight > 0) {
            return lastVideoWidth + "x" + lastVideoHeight;
        }
        return "";
    }

    private void assignChannelNumbers() {
        // Numbers run from 1 in allChannelsMaster order, skipping nulls, so the first channel of
        // the first sorted category is 1. These are the numbers the digit keys dial, and every
        // load path calls this after filling the master list.
        int num = 1;
        for (ChannelManager.Channel c : allChannelsMaster) {
            if (c == null) continue;
            c.channelNumber = num++;
        }
        Log.d("RebuiltChannelPage", "Numeric zap: assigned " + (num - 1) + " channel numbers");
    }

    // === Numeric zap-by-number helpers ===

    private void handleNumericKeyInput(int digit) {
        // 1 then 2 within 800 ms build 12, committed 800 ms after the 2; a digit after a longer
        // pause starts over. When 5 digits are already buffered, the next digit clears them first,
        // so 12345 then 6 gives 6.
        long now = SystemClock.elapsedRealtime();

        // If previous key was long ago, start a new sequence
        if (now - lastNumberInputTimeMs > NUMBER_INPUT_TIMEOUT_MS) {
            numberInputBuffer.setLength(0);
        }
        lastNumberInputTimeMs = now;

        // Limit length to avoid silly inputs
        if (numberInputBuffer.length() >= 5) {
            numberInputBuffer.setLength(0);
        }

        numberInputBuffer.append(digit);

        // Reset debounce timer
        uiHandler.removeCallbacks(commitNumericInputRunnable);
        uiHandler.postDelayed(commitNumericInputRunnable, NUMBER_INPUT_TIMEOUT_MS);
    }

    private void commitNumericInput() {
        // Input that parses to 0 or less, such as 0 or 00, and numbers with no channel are
        // ignored; the buffer is emptied either way.
        if (numberInputBuffer.length() == 0) return;

        String buf = numberInputBuffer.toString();
        numberInputBuffer.setLength(0);

        int targetNumber;
        try {
            targetNumber = Integer.parseInt(buf);
        } catch (NumberFormatException e) {
            return;
        }

        if (targetNumber <= 0) return;

        ChannelManager.Channel target = findChannelByNumber(targetNumber);
        if (target == null) return;

        zapToChannel(target);
    }

    private ChannelManager.Channel findChannelByNumber(int number) {
        // Linear scan; the first channel with that number wins.
        if (allChannelsMaster.isEmpty()) return null;
        for (ChannelManager.Channel c : allChannelsMaster) {
            if (c != null && c.channelNumber == number) {
                return c;
            }
        }
        return null;
    }

    private void zapToChannel(ChannelManager.Channel channel) {
        // Shows the channel's category (by categoryName, else groupTitle), selects and reveals
        // that row without focus, then selects the channel in the rebuilt list as a normal tap
        // would. With no category name, it only searches the list on screen.
        if (channel == null) return;

        String targetCat = channel.categoryName != null ? 
                channel.categoryName : channel.groupTitle;
        if (TextUtils.isEmpty(targetCat)) {
            int pos = indexOfChannelInCurrentList(channel);
            if (pos >= 0) {
                selectAndPlayChannelAt(pos);
            }
            return;
        }

        // The channel list must be rebuilt for the category before searching it, because the index
        // found below is into currentChannels. The category becomes the selected one, so the
        // list's category lock holds it.
        updateChannelListFor(targetCat);
        selectedCategory = targetCat;

        int catIdx = indexOfCategoryByName(targetCat);
        if (catIdx >= 0 && categoryAdapter != null && categoryList != null) {
            try {
                categoryAdapter.setSelectedPosition(catIdx);
                ensureCategoryRowVisible(catIdx, false);
            } catch (Exception ignored) {}
        }

        int pos = indexOfChannelInCurrentList(channel);
        if (pos >= 0) {
            selectAndPlayChannelAt(pos);
        }
    }

    private int indexOfChannelInCurrentList(ChannelManager.Channel channel) {
        // Matches the same object or an equal non-empty streamUrl, so a copy of the channel from
        // another list is also found.
        if (channel == null || currentChannels.isEmpty()) return -1;
        for (int i = 0; i < currentChannels.size(); i++) {
            ChannelManager.Channel cc = currentChannels.get(i);
            if (cc == null) continue;
            if (cc == channel) return i;
            if (!TextUtils.isEmpty(cc.streamUrl) && cc.streamUrl.equals(channel.streamUrl)) {
                return i;
            }
        }
        return -1;
    }

    private void selectAndPlayChannelAt(int position) {
        // Out-of-range positions are ignored. Otherwise the row is selected and scrolled to, and
        // onChannelSelected does the rest, including the PIN check and the debounced play.
        if (position < 0 || position >= currentChannels.size()) return;
        currentSelectedIndex = position;
        try {
            if (channelAdapter != null) {
                channelAdapter.setSelectedPosition(position);
            }

            if (channelList != null) {
                channelList.scrollToPosition(position);
            }
        } catch (Exception ignored) {}

        // Reuse the same flow as a normal channel tap
        onChannelSelected(position);
    }

    private boolean isVlcAvailable() {
        // Checks only that the LibVLC class can be loaded.
        try {
            Class.forName("org.videolan.libvlc.LibVLC");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean shouldUseVlcForUrl(String url) {
        // Prefer user setting if set to VLC
        try {
            // The live player setting VLC always wins. Otherwise URLs naming HLS stay on
            // ExoPlayer, and MPEG-TS URLs go to VLC: those ending in .ts, containing /ts (which
            // also matches any path part starting with ts), or containing output=mpegts. A path
            // ending in 123.ts picks VLC, but the same path under /hls/ stays on ExoPlayer.
            if (settingsManager != null && settingsManager.getLivePlayer() == SettingsManager.PlayerType.VLC) {
                return true;
            }
        } catch (Exception ignored) {}
        // Fallback heuristic: HLS stays on ExoPlayer, plain MPEG-TS prefers VLC
        if (url == null) return false;
        String u = url.toLowerCase(java.util.Locale.ROOT);
        if (u.contains(".m3u8") || u.contains("hls")) return false;
        return u.endsWith(".ts") || u.contains("/ts") ||
                u.contains("output=mpegts");
    }

    private Object ensureVlcVideoLayoutListener() {
        // Creates one dynamic proxy for VLC's new-video-layout interface and caches it. Arguments
        // 1 to 4 are read as width, height, visible width and visible height, with the visible
        // sizes preferred when positive; a valid size is sent to the overlay on the main thread.
        // Every method of the proxy returns null.
        if (vlcVideoLayoutListener != null) {
            return vlcVideoLayoutListener;
        }
        try {
            Class<?> listenerClass = Class.forName("org.videolan.libvlc.interfaces.IVLCVout$OnNewVideoLayoutListener");
            vlcVideoLayoutListener = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class[]{listenerClass},
                    (proxy, method, args) -> {
                        if ("onNewVideoLayout".equals(method.getName()) && args != null && args.length >= 7) {
                            final int width = safeInt(args[1]);
                            final int height = safeInt(args[2]);
                            final int visibleWidth = safeInt(args[3]);
                            final int visibleHeight = safeInt(args[4]);
                            int w = visibleWidth > 0 ? visibleWidth : width;
                            int h = visibleHeight > 0 ? visibleHeight : height;
                            if (w > 0 && h > 0) {
                                final int finalW = w;
                                final int finalH = h;
                                runOnUiThread(() -> updateVideoResolution(finalW, finalH));
                            }
                        }
                        return null;
                    });
        } catch (Throwable t) {
            Log.e("RebuiltChannelPage", "Failed to create VLC video layout listener", t);
            vlcVideoLayoutListener = null;
        }
        return vlcVideoLayoutListener;
    }

    private static int safeInt(Object value) {
        // Anything that is not a Number counts as 0, which the callers treat as unknown.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private void startVlcResolutionPolling() {
        // Reads the VLC size at once and then every 500 ms until it succeeds, the player is gone,
        // or 12 tries have failed, about 5.5 s in all.
        if (uiHandler == null) {
            return;
        }
        stopVlcResolutionPolling();
        vlcResolutionPollAttempts = 0;
        vlcResolutionPoller = new Runnable() {
            @Override
            public void run() {
                if (vlcPlayer == null) {
                    vlcResolutionPoller = null;
                    return;
                }
                boolean success = extractVlcVideoSize();
                if (success) {
                    vlcResolutionPoller = null;
                    return;
                }
                vlcResolutionPollAttempts++;
                if (vlcResolutionPollAttempts < 12 && uiHandler != null) {
                    uiHandler.postDelayed(this, 500);
                } else {
                    vlcResolutionPoller = null;
                }
            }
        };
        uiHandler.post(vlcResolutionPoller);
    }

    private void stopVlcResolutionPolling() {
        // The reference is cleared even when nothing was posted.
        if (uiHandler != null && vlcResolutionPoller != null) {
            uiHandler.removeCallbacks(vlcResolutionPoller);
        }
        vlcResolutionPoller = null;
    }

    private boolean extractVlcVideoSize() {
        // Reads the current video track's sizes through reflection. It returns false when there is
        // no track yet or the sizes are 0, which keeps the poll going.
        try {
            if (vlcPlayer == null) {
                return false;
            }
            Class<?> mediaPlayerClass = Class.forName("org.videolan.libvlc.MediaPlayer");
            Object videoTrack = mediaPlayerClass.getMethod("getCurrentVideoTrack").invoke(vlcPlayer);
            if (videoTrack == null) {
                return false;
            }
            Class<?> trackClass = Class.forName("org.videolan.libvlc.interfaces.IMedia$VideoTrack");
            int width = trackClass.getField("width").getInt(videoTrack);
            int height = trackClass.getField("height").getInt(videoTrack);
            int visibleWidth = trackClass.getField("visibleWidth").getInt(videoTrack);
            int visibleHeight = trackClass.getField("visibleHeight").getInt(videoTrack);
            int w = visibleWidth > 0 ? visibleWidth : width;
            int h = visibleHeight > 0 ? visibleHeight : height;
            if (w > 0 && h > 0) {
                final int finalW = w;
                final int finalH = h;
                runOnUiThread(() -> updateVideoResolution(finalW, finalH));
                return true;
            }
            return false;
        } catch (Throwable t) {
            Log.e("RebuiltChannelPage", "Failed to extract VLC video size", t);
            return false;
        }
    }


    private void playWithVlc(String url) {
        // Shows a VLC view and hides the ExoPlayer view, and on first use creates LibVLC with a
        // one-second network cache and the media player. It binds the output to the TextureView's
        // Surface or the SurfaceView, attaches the layout listener, sets the media and plays, then
        // starts the size poll. The media object is released once setMedia has it. Any failure
        // hides the VLC views and plays the same URL with ExoPlayer.
        stopVlcResolutionPolling();
        try {
            boolean usingTexture = vlcTextureView != null;
            if (usingTexture) {
                vlcTextureView.setVisibility(View.VISIBLE);
                android.util.Log.d("RebuiltChannelPage", "[UX] VLC TextureView ready for playback");
            } else if (vlcSurfaceView != null) {
                vlcSurfaceView.setVisibility(View.VISIBLE);
            }
            if (playerView != null)
                playerView.setVisibility(View.GONE);
            if (vlcLib == null) {
                java.util.ArrayList<String> opts = new java.util.ArrayList<>();
                opts.add("--network-caching=1000");
                Class<?> libClass = Class.forName("org.videolan.libvlc.LibVLC");
                java.lang.reflect.Constructor<?> ctor = libClass.getConstructor(Context.class, java.util.ArrayList.class);
                vlcLib = ctor.newInstance(this, opts);
            }
            if (vlcPlayer == null) {
                Class<?> mediaPlayerClass = Class.forName("org.videolan.libvlc.MediaPlayer");
                java.lang.reflect.Constructor<?> ctor = mediaPlayerClass
                        .getConstructor(Class.forName("org.videolan.libvlc.LibVLC"));
                vlcPlayer = ctor.newInstance(vlcLib);
            }
            Class<?> mediaPlayerClass = Class.forName("org.videolan.libvlc.MediaPlayer");
            Object vout = mediaPlayerClass.getMethod("getVLCVout").invoke(vlcPlayer);
            Class<?> voutClass = vout.getClass();
            if (usingTexture && vlcTextureSurface != null) {
                voutClass.getMethod("setVideoSurface", android.view.Surface.class, android.view.SurfaceHolder.class)
                        .invoke(vout, vlcTextureSurface, null);
            } else if (vlcSurfaceView != null) {
                voutClass.getMethod("setVideoSurface", android.view.Surface.class, android.view.SurfaceHolder.class)
                        .invoke(vout, vlcSurfaceView.getHolder().getSurface(), vlcSurfaceView.getHolder());
            }
            Object layoutListener = ensureVlcVideoLayoutListener();
            if (layoutListener != null) {
                try {
                    Class<?> listenerClass = Class
                            .forName("org.videolan.libvlc.interfaces.IVLCVout$OnNewVideoLayoutListener");
                    // The attachViews overload that takes a listener is used when it exists;
                    // otherwise the plain attachViews is called.
                    voutClass.getMethod("attachViews", listenerClass).invoke(vout, layoutListener);
                } catch (NoSuchMethodException e) {
                    voutClass.getMethod("attachViews").invoke(vout);
                }
            } else {
                voutClass.getMethod("attachViews").invoke(vout);
            }
            Class<?> mediaClass = Class.forName("org.videolan.libvlc.Media");
            java.lang.reflect.Constructor<?> mediaCtor = mediaClass.getConstructor(
                    Class.forName("org.videolan.libvlc.LibVLC"), android.net.Uri.class);
            Object media = mediaCtor.newInstance(vlcLib, android.net.Uri.parse(url));
            mediaPlayerClass.getMethod("setMedia", mediaClass).invoke(vlcPlayer, media);
            try {
                // A null aspect ratio and a scale of 0 ask VLC to fit the video to the view;
                // failures are ignored.
                mediaPlayerClass.getMethod("setAspectRatio", String.class).invoke(vlcPlayer, (Object) null);
            } catch (Throwable ignored) {
            }
            try {
                mediaPlayerClass.getMethod("setScale", float.class).invoke(vlcPlayer, 0f);
            } catch (Throwable ignored) {
            }
            try {
                mediaClass.getMethod("release").invoke(media);
            } catch (Exception ignored) {
            }
            mediaPlayerClass.getMethod("play").invoke(vlcPlayer);
            startVlcResolutionPolling();
        } catch (Throwable t) {
            android.util.Log.e("RebuiltChannelPage", "VLC playback failed, fallback to Exo", t);
            if (vlcSurfaceView != null)
                vlcSurfaceView.setVisibility(View.GONE);
            if (vlcTextureView != null)
                vlcTextureView.setVisibility(View.GONE);
            playWithExo(url);
        }
    }

    private void releaseVlc() {
        // Stops, detaches and releases the VLC player, ignoring errors step by step, then drops
        // the reference and hides both VLC views. The LibVLC instance is kept for the next
        // playWithVlc.
        stopVlcResolutionPolling();
        try {
            if (vlcPlayer != null) {
                Class<?> mediaPlayerClass = Class.forName("org.videolan.libvlc.MediaPlayer");
                try {
                    mediaPlayerClass.getMethod("stop").invoke(vlcPlayer);
                } catch (Exception ignored) {
                }
                try {
                    Object vout = mediaPlayerClass.getMethod("getVLCVout").invoke(vlcPlayer);
                    vout.getClass().getMethod("detachViews").invoke(vout);
                } catch (Exception ignored) {
                }
                try {
                    mediaPlayerClass.getMethod("release").invoke(vlcPlayer);
                } catch (Exception ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        vlcPlayer = null;
        if (vlcSurfaceView != null)
            vlcSurfaceView.setVisibility(View.GONE);
        if (vlcTextureView != null)
            vlcTextureView.setVisibility(View.GONE);
    }

    private void persistLastStreamInfo(ChannelManager.Channel channel) {
        // Saves URL, name and logo (the stream icon, else the tvg logo) so quick resume can use
        // them on the next launch.
        if (channel == null)
            return;
        try {
            getSharedPreferences("tvix_data", MODE_PRIVATE)
                    .edit()
                    .putString("live_last_stream_url", channel.streamUrl)
                    .putString("live_last_stream_name", channel.name)
                    .putString("live_last_stream_logo",
                            !TextUtils.isEmpty(channel.streamIcon) ? channel.streamIcon : channel.tvgLogo)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    private MediaSource buildMediaSource(String url) {
        // Uses an HTTP source with a fixed user agent, a 15 s connect timeout, a 20 s read timeout
        // and cross-protocol redirects. HLS is recognised by inferred type or by .m3u8 in the URL
        // and gets an HLS source. Anything else is progressive, with a MIME hint for .ts, /ts or
        // .mp4 URLs.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("TvixExoPlayer/1.0")
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000)
                .setAllowCrossProtocolRedirects(true);

        Uri uri = Uri.parse(url);
        int contentType = Util.inferContentType(uri);

        MediaItem.Builder itemBuilder = new MediaItem.Builder().setUri(uri);
        if (contentType == C.CONTENT_TYPE_HLS || url.toLowerCase().contains(".m3u8")) {
            itemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (url.toLowerCase().endsWith(".ts") || url.toLowerCase().contains("/ts")) {
            itemBuilder.setMimeType(MimeTypes.VIDEO_MP2T);
        } else if (url.toLowerCase().endsWith(".mp4")) {
            itemBuilder.setMimeType(MimeTypes.VIDEO_MP4);
        }
        MediaItem mediaItem = itemBuilder.build();

        if (contentType == C.CONTENT_TYPE_HLS || url.toLowerCase().contains(".m3u8")) {
            return new HlsMediaSource.Factory(httpFactory)
                    .createMediaSource(mediaItem);
        }
        return new ProgressiveMediaSource.Factory(httpFactory)
                .createMediaSource(mediaItem);
    }

    private void applyFullscreenUi() {
        // Fullscreen hides the category, channel and EPG columns; the detail column with the
        // player stays.
        int visibility = isFullscreen ? View.GONE : View.VISIBLE;
        if (categoriesContainer != null)
            categoriesContainer.setVisibility(visibility);
        if (channelsContainer != null)
            channelsContainer.setVisibility(visibility);
        if (epgContainer != null)
            epgContainer.setVisibility(visibility);
        android.util.Log.d("RebuiltChannelPage", "UX: fullscreen=" + isFullscreen + " listsVisible=" + (visibility == View.VISIBLE));
    }

    private void toggleFullscreen() {
        // Only flips the flag and applies it, without the overlay or focus work of enterFullscreen
        // and exitFullscreen.
        isFullscreen = !isFullscreen;
        applyFullscreenUi();
        android.util.Log.d("RebuiltChannelPage", "UX: toggleFullscreen -> " + isFullscreen);
    }

    private boolean isOkKey(int keyCode) {
        // OK-type keys: DPAD centre, Enter, numpad Enter, gamepad A and gamepad select.
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A
                || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT;
    }

    private void enterFullscreen() {
        // Also shows the overlay again for the selected channel, with the last known programme
        // title.
        isFullscreen = true;
        applyFullscreenUi();
        try {
            ChannelManager.Channel cur = (currentSelectedIndex >= 0 && currentSelectedIndex < currentChannels.size())
                    ? currentChannels.get(currentSelectedIndex)
                    : null;
            if (cur != null)
                showPlayerOverlay(cur, lastEpgNowText);
        } catch (Exception ignored) {
        }
    }

    private void exitFullscreen() {
        // Records the exit time for the 400 ms double-click guard and the 500 ms OK swallow,
        // restores selectedCategory from lockedCategory when it is empty, and shows the columns.
        // One frame later it selects the category row and focuses the selected channel, or channel
        // 0.
        isFullscreen = false;
        lastExitFullscreenAtMs = android.os.SystemClock.elapsedRealtime();
        swallowOkUntilMs = lastExitFullscreenAtMs + 500;
        enterFromCategoryRight = false;
        try {
            if (categoryAdapter != null) {
                categoryAdapter.enableSelectOnFocus(false);
            }
        } catch (Exception ignored) {
        }
        if (TextUtils.isEmpty(selectedCategory) && !TextUtils.isEmpty(lockedCategory)) {
            selectedCategory = lockedCategory;
            android.util.Log.d("RebuiltChannelPage", "Restored selectedCategory from lockedCategory on exitFullscreen: " + selectedCategory);
        }
        applyFullscreenUi();
        android.util.Log.d("RebuiltChannelPage", "UX: exitFullscreen show lists");
        try {
            if (categoryList != null) {
                categoryList.post(() -> {
                    try {
                        if (!TextUtils.isEmpty(selectedCategory) && categoryAdapter != null && categoryItems != null
                                && !categoryItems.isEmpty()) {
                            int catIndex = -1;
                            for (int i = 0; i < categoryItems.size(); i++) {
                                ChannelManager.Category c = categoryItems.get(i);
                                if (c != null && selectedCategory.equalsIgnoreCase(c.categoryName)) {
                                    catIndex = i;
                                    break;
                                }
                            }
                            if (catIndex >= 0) {
                                categoryAdapter.setSelectedPosition(catIndex);
                                categoryList.scrollToPosition(catIndex);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                });
            }
            if (channelList != null) {
                channelList.post(() -> {
                    try {
                        int pos = (currentSelectedIndex >= 0 && currentSelectedIndex < currentChannels.size())
                                ? currentSelectedIndex
                                : 0;
                        channelAdapter.setSelectedPosition(pos);
                        channelList.scrollToPosition(pos);
                        RecyclerView.ViewHolder vh = channelList.findViewHolderForAdapterPosition(pos);
                        if (vh != null && vh.itemView != null)
                            vh.itemView.requestFocus();
                        else
                            channelList.requestFocus();
                        reenableCategoryFocusSelectIfTv();
                    } catch (Exception ignored) {
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    private void reenableCategoryFocusSelectIfTv() {
        // Select-on-focus is turned on only for TV devices, when the initial suppression is off
        // and no category lock exists. Once updateChannelListFor has run with a name,
        // lockedCategory is set and this keeps select-on-focus off.
        try {
            if (categoryAdapter != null) {
                // If initial category apply is pending (or hasn't been applied yet), do NOT
                // enable focus-based selection.
                if (suppressInitialCategorySelect) {
                    android.util.Log.d("RebuiltChannelPage", "Focus-select suppressed until initial category applied");
                    categoryAdapter.enableSelectOnFocus(false);
                } else {
                    // Never enable category-on-focus when a category lock is present.
                    if (!isTouchHandheld() && TextUtils.isEmpty(lockedCategory)) {
                        categoryAdapter.enableSelectOnFocus(true);
                    } else {
                        categoryAdapter.enableSelectOnFocus(false);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles keys that dispatchKeyEvent passed on. Volume keys go to the special format manager
     * first, otherwise to the music stream with the system UI. BACK closes the search overlay, and
     * in fullscreen OK or BACK exits while up/down change channel. In move mode up/down move the
     * selected channel, and colour keys flash their legend and run its action. BACK from the
     * channel list returns to the category row; from the category list it closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (specialFormatManager != null && specialFormatManager.handleHardwareVolume(true))
                return true;
            android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null)
                am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,
                        android.media.AudioManager.ADJUST_RAISE, android.media.AudioManager.FLAG_SHOW_UI);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (specialFormatManager != null && specialFormatManager.handleHardwareVolume(false))
                return true;
            android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null)
                am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,
                        android.media.AudioManager.ADJUST_LOWER, android.media.AudioManager.FLAG_SHOW_UI);
            return true;
        }
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK && searchOverlay != null
                    && searchOverlay.getVisibility() == View.VISIBLE) {
                hideSearchOverlay();
                return true;
            }
        } catch (Exception ignored) {
        }
        if (isFullscreen) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_BACK) {
                exitFullscreen();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                moveChannelWhileFullscreen(-1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                moveChannelWhileFullscreen(1);
                return true;
            }
        }
        if (isMoveMode && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            performMove(keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_PROG_RED:
                highlightLegend(legendRed);
                toggleMoveMode();
                return true;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                highlightLegend(legendYellow);
                toggleFavorite();
                return true;
            case KeyEvent.KEYCODE_PROG_BLUE:
                highlightLegend(legendBlue);
                showSearchDialog();
                return true;
            default:
                break;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (channelList != null && channelList.hasFocus()) {
                focusBackToCurrentCategoryRow();
                return true;
            }
            if (categoryList != null && categoryList.hasFocus()) {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Follows the same order as onKeyDown for search, fullscreen and the channel list. Otherwise
     * it clears adult state before the default back handling finishes the activity.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        try {
            if (searchOverlay != null && searchOverlay.getVisibility() == View.VISIBLE) {
                hideSearchOverlay();
                return;
            }
        } catch (Exception ignored) {
        }
        if (isFullscreen) {
            exitFullscreen();
            return;
        }
        if (channelList != null && channelList.hasFocus()) {
            focusBackToCurrentCategoryRow();
            return;
        }
        
        // Clear adult state before leaving when adult content was being watched
        if (isCurrentlyWatchingAdultContent()) {
            handleAdultContentExit();
        }
        
        // Call super to handle normal back navigation
        super.onBackPressed();
    }

    /**
     * Checks whether the last category saved in preferences is an adult category,
     * or whether the adult-watching flag is set.
     */
    private boolean isCurrentlyWatchingAdultContent() {
        // Reads saved state only, not the current selection.
        try {
            SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
            String currentCategory = prefs.getString("live_last_category", null);
            if (!TextUtils.isEmpty(currentCategory) && isAdultCategoryName(currentCategory)) {
                return true;
            }
            return prefs.getBoolean("was_watching_adult_content", false);
        } catch (Exception e) {
            Log.e("RebuiltChannelPage", "[SECURITY] isCurrentlyWatchingAdultContent: Error: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Handles exit from adult content by clearing state and resetting to a default category.
     */
    private void handleAdultContentExit() {
        // Acts only when the saved category name looks adult; the flag alone does not trigger it.
        // It clears the saved state, saves a normal category, releases the player and locks again.
        try {
            SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
            String currentCategory = prefs.getString("live_last_category", null);
            boolean wasWatchingAdult = !TextUtils.isEmpty(currentCategory) && isAdultCategoryName(currentCategory);
            
            if (wasWatchingAdult) {
                Log.d("RebuiltChannelPage", "[SECURITY] handleAdultContentExit: Exiting from adult category: " + currentCategory);
                
                // Clear all adult-related preferences
                clearAdultChannelState();
                
                // Reset to a safe default normal category (not special categories like All/Favorites/Recent)
                resetToDefaultNormalCategory();
                
                // Trigger decoder rebuild to handle decoder cleanup
                rebuildDecoderForSecurityReset();
                
                // Update internal state
                adultUnlocked = false;
                
                Log.d("RebuiltChannelPage", "[SECURITY] handleAdultContentExit: Adult state cleared, decoder rebuilt, reset to normal (Security Pattern Applied)");
            }
        } catch (Exception e) {
            Log.e("RebuiltChannelPage", "[SECURITY] handleAdultContentExit: Error: " + e.getMessage(), e);
        }
    }

    /**
     * Clears all adult content state from SharedPreferences.
     */
    private void clearAdultChannelState() {
        // The removals are only written by apply at the end, so the read below still sees the
        // stored category name and can drop that category's index from the map.
        try {
            SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            
            // Clear all adult channel state
            editor.remove("live_last_category");
            editor.remove("live_last_channel_key");
            editor.remove("live_last_channel_index");
            editor.remove("live_last_stream_url");
            editor.remove("live_last_stream_name");
            editor.remove("live_last_stream_logo");
            editor.remove("was_watching_adult_content");
            
            // If the last category was adult, clear its stored index too
            String lastCategory = prefs.getString("live_last_category", null);
            if (!TextUtils.isEmpty(lastCategory) && isAdultCategoryName(lastCategory)) {
                String categoryKey = "live_last_index_by_category_" + lastCategory;
                editor.remove(categoryKey);
                lastIndexByCategory.remove(lastCategory);
                persistLastIndexByCategory();
            }
            
            editor.apply();
            Log.d("RebuiltChannelPage", "[SECURITY] clearAdultChannelState: All adult state cleared from preferences");
        } catch (Exception e) {
            Log.e("RebuiltChannelPage", "[SECURITY] clearAdultChannelState: Error: " + e.getMessage(), e);
        }
    }

    /**
     * Saves a default normal category as the last category after exiting adult mode.
     * Avoids special categories (All/Favorites/Recent) and adult categories.
     */
    private void resetToDefaultNormalCategory() {
        // Picks the first row whose name is not one of the literals All, Favorites or Recent and
        // does not look adult, falling back to the first row, and saves it as the last category
        // with index 0. Nothing happens before categories are loaded.
        try {
            if (categoryItems == null || categoryItems.isEmpty()) {
                Log.w("RebuiltChannelPage", "[SECURITY] resetToDefaultNormalCategory: No categories available");
                return;
            }
            
            SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            
            // Find the first "normal" category: not special (All/Favorites/Recent) and not adult
            String normalCategoryName = null;
            for (ChannelManager.Category cat : categoryItems) {
                String catName = cat.categoryName;
                boolean isSpecial = "All".equals(catName) || "Favorites".equals(catName) || "Recent".equals(catName);
                boolean isAdult = isAdultCategoryName(catName);
                
                if (!isSpecial && !isAdult) {
                    normalCategoryName = catName;
                    break;
                }
            }
            
            // Fallback to first category if no normal category found
            if (normalCategoryName == null && !categoryItems.isEmpty()) {
                normalCategoryName = categoryItems.get(0).categoryName;
                Log.w("RebuiltChannelPage", "[SECURITY] resetToDefaultNormalCategory: Using fallback first category: " + normalCategoryName);
            }
            
            if (normalCategoryName != null) {
                editor.putString("live_last_category", normalCategoryName);
                editor.putInt("live_last_channel_index", 0);
                editor.apply();
                
                Log.d("RebuiltChannelPage", "[SECURITY] resetToDefaultNormalCategory: Reset to normal category: " + normalCategoryName);
            }
        } catch (Exception e) {
            Log.e("RebuiltChannelPage", "[SECURITY] resetToDefaultNormalCategory: Error: " + e.getMessage(), e);
        }
    }


    /**
     * Runs before any view sees the key, in this order: volume keys; digits 0-9, which are always
     * consumed for number entry; OK-type keys inside the swallow window; fullscreen OK, BACK and
     * up/down; and DPAD up/down in the focused channel list outside move mode. Anything left goes
     * to normal dispatch and then onKeyDown.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Always handle hardware volume even before other logic
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_VOLUME_UP) {
                if (specialFormatManager != null && specialFormatManager.handleHardwareVolume(true)) return true;
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            } else if (code == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (specialFormatManager != null && specialFormatManager.handleHardwareVolume(false)) return true;
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            }
        }
        
        // Handle numeric key input (0-9 keys)
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
                int numericValue = code - KeyEvent.KEYCODE_0;
                handleNumericKeyInput(numericValue);
                return true; // Consume the event
            }
        }
        
        // Swallow ONLY OK keys within cooldown
        if (event != null) {
            int action = event.getAction();
            int code = event.getKeyCode();
            long now = SystemClock.elapsedRealtime();
            // Only swallow OK keys, do NOT swallow DOWN/UP channel navigation keys
            if ((action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP)
                    && isOkKey(code)
                    && now < swallowOkUntilMs) {
                return true; // Block only ENTER/OK during cooldown, allow DPAD for channel nav
            }
        }

        // In fullscreen, handle UP/DOWN/OK/BACK here
        if (isFullscreen && event != null) {
            int action = event.getAction();
            int code = event.getKeyCode();
            if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP) {
                long now = SystemClock.elapsedRealtime();
                // Handle OK and BACK to exit fullscreen
                if (isOkKey(code) || code == KeyEvent.KEYCODE_BACK) {
                    if (now - lastOkHandledAtMs > 200) { // debounce
                        lastOkHandledAtMs = now;
                        exitFullscreen();
                    }
                    return true;
                }
                // Handle channel navigation keys ONLY during DOWN event
                if (action == KeyEvent.ACTION_DOWN) {
                    if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_UP) {
                        moveChannelWhileFullscreen(-1);
                        return true;
                    }
                    if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                        moveChannelWhileFullscreen(1);
                        return true;
                    }
                }
            }
        }

        // Handle DPAD keys on focused channelList - restricted to locked category only
        // (in move mode they go on to onKeyDown, which moves the channel)
        if (!isFullscreen && !isMoveMode && event != null && channelList != null && channelList.hasFocus()) {
            // The list moves by one row inside the locked category and never wraps; only the index
            // and focus move here. If the lock no longer matches the adapter, the category is
            // reloaded first.
            int action = event.getAction();
            int code = event.getKeyCode();
            if (action == KeyEvent.ACTION_DOWN) {
                // UP key - previous channel (ONLY within locked category)
                if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_UP) {
                    // ===== CATEGORY STABILITY GUARD =====
                    if (!isCategoryLocked()) {
                        Log.w("RebuiltChannelPage", "Category lock broken during UP navigation - reloading category");
                        // Attempt to reload the locked category
                        reloadLockedCategory();
                    }
                    // With 10 channels and index 0, UP is consumed without moving; an index of 12
                    // is first clamped to 9.
                    int size = lockedCategoryChannelCount;
                    if (size <= 0) {
                        // No channels in locked category - do NOT allow scrolling
                        Log.w("RebuiltChannelPage", "No channels in locked category - ignoring UP");
                        return true; // Consume event, prevent scrolling
                    }
                    
                    // Clamp currentSelectedIndex to the locked category bounds
                    if (currentSelectedIndex < 0) currentSelectedIndex = 0;
                    if (currentSelectedIndex >= size) currentSelectedIndex = size - 1;

                    
                    // Only allow scrolling within the locked category.
                    // If at the first channel of the locked category, DO NOT allow UP (prevent crossing to previous category).
                    if (currentSelectedIndex <= 0) {
                        Log.d("RebuiltChannelPage", "[UX] Already at first channel - blocking UP key (no circular scroll)");
                        return true; // Consume event, prevent any scrolling
                    }
                    
                    // Simple upward movement - always stay within bounds
                    int newIndex = currentSelectedIndex - 1;
                    Log.d("RebuiltChannelPage", "dispatchKeyEvent: UP key (LOCKED to " + lockedCategory + ") - currentIndex=" + currentSelectedIndex + " -> target=" + newIndex + " / size=" + size);
                    currentSelectedIndex = newIndex;
                    ensureChannelRowVisible(newIndex, true);
                    return true;
                }
                // DOWN key - next channel (ONLY within locked category)
                if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                    // ===== CATEGORY STABILITY GUARD =====
                    if (!isCategoryLocked()) {
                        Log.w("RebuiltChannelPage", "Category lock broken during DOWN navigation - reloading category");
                        // Attempt to reload the locked category
                        reloadLockedCategory();
                    }
                    // With 10 channels and index 9, DOWN is consumed without moving; an index of
                    // -2 is first clamped to 0.
                    int size = lockedCategoryChannelCount;
                    if (size <= 0) {
                        // No channels in locked category - do NOT allow scrolling
                        Log.w("RebuiltChannelPage", "No channels in locked category - ignoring DOWN");
                        return true; // Consume event, prevent scrolling
                    }
                    
                    // Clamp currentSelectedIndex to the locked category bounds
                    if (currentSelectedIndex < 0) currentSelectedIndex = 0;
                    if (currentSelectedIndex >= size) currentSelectedIndex = size - 1;

                    
                    // Only allow scrolling within the locked category.
                    // If at the last channel of the locked category, DO NOT allow DOWN (prevent crossing to next category).
                    if (currentSelectedIndex >= size - 1) {
                        Log.d("RebuiltChannelPage", "[UX] Already at last channel - blocking DOWN key (no circular scroll)");
                        return true; // Consume event, prevent any scrolling
                    }
                    
                    // Simple downward movement - always stay within bounds
                    int newIndex = currentSelectedIndex + 1;
                    Log.d("RebuiltChannelPage", "dispatchKeyEvent: DOWN key (LOCKED to " + lockedCategory + ") - currentIndex=" + currentSelectedIndex + " -> target=" + newIndex + " / size=" + size);
                    currentSelectedIndex = newIndex;
                    ensureChannelRowVisible(newIndex, true);
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private void moveChannelWhileFullscreen(int delta) {
        // Wraps around the shown list: with 10 channels, +1 from 9 goes to 0 and -1 from 0 goes to
        // 9. An out-of-range index is clamped first. A locked adult channel asks for the PIN and
        // plays only after a correct entry.
        try {
            if (currentChannels == null || currentChannels.isEmpty()) return;
            if (currentSelectedIndex < 0 || currentSelectedIndex >= currentChannels.size()) {
                currentSelectedIndex = Math.max(0, Math.min(currentSelectedIndex, currentChannels.size() - 1));
            }
            int target = currentSelectedIndex + delta;
            if (target < 0) target = currentChannels.size() - 1;
            if (target >= currentChannels.size()) target = 0;
            ChannelManager.Channel next = currentChannels.get(target);
            if (next != null && next.isAdult && isAdultLockActive() && !adultUnlocked) {
                final int finalTarget = target;
                promptAdultPin(() -> {
                    adultUnlocked = true;
                    currentSelectedIndex = finalTarget;
                    channelAdapter.setSelectedPosition(finalTarget);
                    playChannel(next);
                    fetchEpgForChannel(next);
                });
                return;
            }
            currentSelectedIndex = target;
            if (channelAdapter != null) channelAdapter.setSelectedPosition(target);
            playChannel(next);
            fetchEpgForChannel(next);
        } catch (Exception ignored) {}
    }

    private void highlightLegend(View legendView) {
        // Animates the background from white back to its colour over 500 ms; a background that is
        // not a plain colour ends up transparent.
        if (legendView == null) return;

        // Store original background color
        final int originalColor;
        Drawable background = legendView.getBackground();
        if (background instanceof ColorDrawable) {
            originalColor = ((ColorDrawable) background).getColor();
        } else {
            originalColor = Color.TRANSPARENT; // Fallback
        }

        // Highlight color
        final int highlightColor = Color.WHITE;

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), highlightColor, originalColor);
        colorAnimation.setDuration(500); // milliseconds

        colorAnimation.addUpdateListener(animator -> {
            legendView.setBackgroundColor((int) animator.getAnimatedValue());
        });

        colorAnimation.start();
    }

    private void toggleMoveMode() {
        // Only flips the flag and reports it; the moving happens in performMove.
        isMoveMode = !isMoveMode;
        Toast.makeText(this, isMoveMode ? R.string.label_move_mode_on : R.string.label_move_mode_off, Toast.LENGTH_SHORT).show();
    }

    private void performMove(int direction) {
        // Swaps the selected channel with its neighbour in the given direction (-1 up, +1 down),
        // keeps it selected and saves the order for the shown category; at either end nothing
        // moves.
        if (currentSelectedIndex < 0) return;
        int newIndex = currentSelectedIndex + direction;

        if (newIndex >= 0 && newIndex < currentChannels.size()) {
            Collections.swap(currentChannels, currentSelectedIndex, newIndex);
            currentSelectedIndex = newIndex;

            if (channelAdapter != null) {
                // By now currentSelectedIndex already holds newIndex, so currentSelectedIndex -
                // direction is the old position; with direction +1 and old index 4 this moves
                // 4 -> 5. The adapter keeps its own copy of the list, so it is moved there too;
                // for adjacent rows (direction 1 or -1) a move equals the swap above.
                channelAdapter.onItemMove(currentSelectedIndex - direction, newIndex);
                channelAdapter.setSelectedPosition(currentSelectedIndex);
            }
            channelList.scrollToPosition(currentSelectedIndex);
            
            // Save the new order
            saveCategoryOrder(lockedCategory, currentChannels);
        }
    }

    private void showSearchDialog() {
        // The search runs only for non-blank text, and either button closes the dialog.
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_search, null);

        EditText input = view.findViewById(R.id.searchInput);
        TextView btnCancel = view.findViewById(R.id.btnCancel);
        TextView btnSearch = view.findViewById(R.id.btnSearch);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnSearch.setOnClickListener(v -> {
            String q = input.getText() != null ? input.getText().toString().trim() : "";
            if (!TextUtils.isEmpty(q)) {
                requestIncrementalSearch(q);
            }
            dialog.dismiss();
        });

        dialog.show();
    }

    private void updateSearchCategory(List<ChannelManager.Channel> results) {
        // Puts the results in searchResults and updates the Search row's count, inserting the row
        // at index 3 (or at the end of a shorter list) if it is missing.
        searchResults.clear();
        searchResults.addAll(results);
        String label = getString(R.string.search_results);
        boolean exists = false;
        for (ChannelManager.Category c : categoryItems) {
            if ("search".equals(c.categoryId)) {
                c.channelCount = searchResults.size();
                exists = true;
                break;
            }
        }
        if (!exists) {
            ChannelManager.Category searchCat = new ChannelManager.Category("search", label, "virtual");
            searchCat.channelCount = searchResults.size();
            categoryItems.add(Math.min(3, categoryItems.size()), searchCat);
        }
        runOnUiThread(() -> categoryAdapter.updateCategories(categoryItems));
    }

    private void requestIncrementalSearch(String query) {
        // With no channels loaded yet, the query is kept for later and a loading toast is shown.
        if (allChannelsMaster.isEmpty()) {
            pendingSearchQuery = query;
            Toast.makeText(this, getString(R.string.loading_channels), Toast.LENGTH_SHORT).show();
            return;
        }
        startIncrementalSearch(query);
    }

    private void startIncrementalSearch(String query) {
        // Cancels a running search, waiting up to 200 ms, shows an empty overlay, and scans a copy
        // of the master list on a new thread so later loads cannot change it mid-scan. Names are
        // matched by lowercase substring and adult entries are skipped. The overlay gets the
        // matches after every 20 hits and once at the end; a cancelled scan stops without a final
        // update.
        if (searchThread != null && searchThread.isAlive()) {
            searchCancel = true;
            try { searchThread.join(200); } catch (InterruptedException ignored) {}
        }
        searchCancel = false;
        showSearchOverlay();
        updateSearchOverlay(new ArrayList<>());
        String q = query.toLowerCase(Locale.getDefault());
        final List<ChannelManager.Channel> searchSource = new ArrayList<>(allChannelsMaster);
        searchThread = new Thread(() -> {
            List<ChannelManager.Channel> acc = new ArrayList<>();
            for (ChannelManager.Channel c : searchSource) {
                if (searchCancel) return;
                String name = (c != null && c.name != null) ? c.name.toLowerCase(Locale.getDefault()) : "";
                boolean adult = isAdultEntry(c);
                if (!adult && name.contains(q)) {
                    acc.add(c);
                    // Publish partial results every 20 matches
                    if (acc.size() % 20 == 0) {
                        runOnUiThread(() -> updateSearchOverlay(new ArrayList<>(acc)));
                    }
                }
            }
            runOnUiThread(() -> updateSearchOverlay(new ArrayList<>(acc)));
        }, "IncrementalSearchThread");
        searchThread.start();
    }

    private void showSearchOverlay() {
        // Focus goes to the results list so the remote can move through it.
        try {
            if (searchOverlay != null) {
                searchOverlay.setVisibility(View.VISIBLE);
                if (searchResultList != null) searchResultList.requestFocus();
            }
        } catch (Exception ignored) {}
    }

    private void hideSearchOverlay() {
        // Focus returns to the channel list.
        try {
            if (searchOverlay != null) searchOverlay.setVisibility(View.GONE);
            if (channelList != null) channelList.requestFocus();
        } catch (Exception ignored) {}
    }

    private void updateSearchOverlay(List<ChannelManager.Channel> results) {
        // searchResults is also the list the search adapter shows, so both are updated together.
        try {
            searchResults.clear();
            searchResults.addAll(results);
            if (searchAdapter != null) {
                searchAdapter.updateChannels(searchResults);
            }
        } catch (Exception ignored) {}
    }

    private boolean isAdultEntry(ChannelManager.Channel c) {
        // Narrower than isAdultCategoryName: the channel's flag, or its name or category
        // containing one of four terms.
        if (c == null) return false;
        if (c.isAdult) return true;
        String n = c.name != null ? c.name.toLowerCase(Locale.ROOT) : "";
        String cat = c.categoryName != null ? c.categoryName.toLowerCase(Locale.ROOT) : "";
        return containsAdultTerm(n) || containsAdultTerm(cat);
    }

    private boolean containsAdultTerm(String s) {
        if (s == null) return false;
        return s.contains("xxx") || s.contains("erotik") || s.contains("adult") || s.contains("sex");
    }

    private void handleSearchResultClick(int index) {
        // Opens a search result: shows its category (by categoryName, else groupTitle), selects
        // that row, finds the channel in the rebuilt list by stream URL and selects it as a tap
        // would, then closes the overlay. Without a category name it only closes the overlay.
        if (index < 0 || index >= searchResults.size()) return;
        ChannelManager.Channel ch = searchResults.get(index);
        if (ch == null) return;
        // Navigate to the category of this channel and focus it
        String targetCat = ch.categoryName != null ? ch.categoryName : ch.groupTitle;
        if (!TextUtils.isEmpty(targetCat)) {
            // Switch to target category (also the selected one, so the list's category lock holds it)
            updateChannelListFor(targetCat);
            selectedCategory = targetCat;
            // Focus the category in the left list
            int catIdx = indexOfCategoryByName(targetCat);
            if (catIdx >= 0) {
                try {
                    if (categoryAdapter != null) categoryAdapter.setSelectedPosition(catIdx);
                } catch (Exception ignored) {}
                ensureCategoryRowVisible(catIdx, false);
            }
            // Try to auto-select this channel in current channels list
            int pos = -1;
            for (int i = 0; i < currentChannels.size(); i++) {
                ChannelManager.Channel cc = currentChannels.get(i);
                if (cc != null && TextUtils.equals(cc.streamUrl, ch.streamUrl)) { pos = i; break; }
            }
            if (pos >= 0) {
                try {
                    if (channelAdapter != null) channelAdapter.setSelectedPosition(pos);
                    if (channelList != null) channelList.scrollToPosition(pos);
                } catch (Exception ignored) {}
                onChannelSelected(pos);
            }
        }
        hideSearchOverlay();
    }

    private int indexOfCategoryByName(String name) {
        // Matches the row's name (or its id when the name is null), or its id, ignoring case.
        if (TextUtils.isEmpty(name)) return -1;
        for (int i = 0; i < categoryItems.size(); i++) {
            ChannelManager.Category c = categoryItems.get(i);
            if (c == null) continue;
            String n = c.categoryName != null ? c.categoryName : c.categoryId;
            if (n != null && n.equalsIgnoreCase(name)) return i;
            if (c.categoryId != null && c.categoryId.equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    private int computeFavoriteCountFromMaster() {
        // Counts favourite keys that belong to a loaded channel; 0 when either set is empty.
        if (favoriteKeys.isEmpty() || allChannelsMaster.isEmpty()) return 0;
        HashSet<String> present = new HashSet<>();
        for (ChannelManager.Channel c : allChannelsMaster) {
            String key = buildChannelKey(c);
            if (key != null) present.add(key);
        }
        int count = 0;
        for (String fav : favoriteKeys) if (present.contains(fav)) count++;
        return count;
    }

    private void cleanupFavoritesAgainstMaster() {
        // Drops favourite keys that have no loaded channel and saves only if something was
        // dropped. Nothing is pruned while no channels are loaded, so an empty load keeps the
        // favourites.
        if (favoriteKeys.isEmpty() || allChannelsMaster.isEmpty()) return;
        HashSet<String> valid = new HashSet<>();
        for (ChannelManager.Channel c : allChannelsMaster) {
            String k = buildChannelKey(c);
            if (k != null) valid.add(k);
        }
        LinkedHashSet<String> newSet = new LinkedHashSet<>(favoriteKeys);
        newSet.retainAll(valid);
        if (newSet.size() != favoriteKeys.size()) {
            favoriteKeys.clear();
            favoriteKeys.addAll(newSet);
            persistFavorites();
        }
    }

    private void toggleFavorite() {
        // Toggles the selected channel's favourite state. Adding an adult channel (by its flag or
        // the selected category) is refused, while removing one is allowed. After the change the
        // rows are rebuilt and the Favourites category is shown, whether the channel was added or
        // removed.
        if (currentSelectedIndex < 0 || currentSelectedIndex >= currentChannels.size()) {
            return;
        }
        
        ChannelManager.Channel ch = currentChannels.get(currentSelectedIndex);
        
        // ===== SECURITY RULE: FOR ADULTS channels cannot be added to favorites =====
        // If channel or the selected category is adult, block this action
        boolean isAdultChannel = ch.isAdult || isAdultCategoryName(selectedCategory);
        if (isAdultChannel && !ch.isFavorite) {
            // Trying to ADD adult channel to favorites - BLOCK IT
            Log.d("RebuiltChannelPage", "[SECURITY] FOR ADULTS channel cannot be added to favorites: " + ch.name);
            Toast.makeText(this, R.string.adult_channels_favorite_blocked, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Toggle favorite
        ch.isFavorite = !ch.isFavorite;
        
        // Persist favorite state
        updateFavoriteInPrefs(ch, ch.isFavorite);
        
        // Rebuild categories
        rebuildCategoriesWithVirtuals();
        
        // Switch to favorites category
        try {
            selectedCategory = getString(R.string.favorites);
            updateChannelListFor(selectedCategory);
            
            // Find and select favorites category
            int favIndex = -1;
            for (int i = 0; i < categoryItems.size(); i++) {
                if ("favorites".equalsIgnoreCase(categoryItems.get(i).categoryId)) {
                    favIndex = i;
                    break;
                }
            }
            if (favIndex >= 0 && categoryAdapter != null) {
                categoryAdapter.setSelectedPosition(favIndex);
                categoryList.scrollToPosition(favIndex);
            }
        } catch (Exception e) {
            // Silent
        }
        
        if (ch.isFavorite) {
            Toast.makeText(this, R.string.added_to_favorites, Toast.LENGTH_SHORT).show();
        }
        
        if (channelAdapter != null) {
            channelAdapter.notifyDataSetChanged();
        }
    }

    private List<ChannelManager.Channel> getAdapterSnapshot() {
        // A copy, so later changes to currentChannels do not alter the list being saved.
        return new ArrayList<>(currentChannels);
    }

    /**
     * Releases the player and detaches it from the view so playback can restart cleanly.
     */
    private void rebuildDecoderForSecurityReset() {
        try {
            // Sets the player to null after releasing it, so the next playWithExo builds a new
            // one; the view is detached but left visible.
            Log.d("RebuiltChannelPage", "[SECURITY] rebuildDecoderForSecurityReset: Starting decoder rebuild (Security Pattern)");
            
            // Stop and release the player
            if (exoPlayer != null) {
                try {
                    exoPlayer.pause();
                    exoPlayer.stop();
                    exoPlayer.clearMediaItems();
                    exoPlayer.release();
                    Log.d("RebuiltChannelPage", "[SECURITY] rebuildDecoderForSecurityReset: ExoPlayer released");
                } catch (Exception e) {
                    Log.e("RebuiltChannelPage", "[SECURITY] rebuildDecoderForSecurityReset: Error releasing ExoPlayer: " + e.getMessage());
                }
                exoPlayer = null;
            }
            
            // Detach from playerView if present (keep view visible, just detach player)
            if (playerView != null) {
                try {
                    playerView.setPlayer(null);
                    Log.d("RebuiltChannelPage", "[SECURITY] rebuildDecoderForSecurityReset: PlayerView detached (kept visible)");
                } catch (Exception e) {
                    Log.e("RebuiltChannelPage", "[SECURITY] rebuildDecoderForSecurityReset: Error detaching playerView: " + e.getMessage());
                }
            }
            
            // Request garbage collection to free memory
            try {
                System.gc();
                Log.d("RebuiltChannelPage", "[SECURITY] rebuildDecoderForSecurityReset: Garbage collection requested");
            } catch (Exception ignored) {}
            
            Log.d("RebuiltChannelPage", "[SECURITY] rebuildDecoderForSecurityReset: Decoder rebuild complete - ready for clean start");
        } catch (Exception e) {
            Log.e("RebuiltChannelPage", "[SECURITY] rebuildDecoderForSecurityReset: Error: " + e.getMessage(), e);
        }
    }


    private void loadFavoritesFromPrefs() {
        // Reads the JSON key array stored under the playlist's favourites key, skipping keys whose
        // channel is found to be adult.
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
        // An empty key is ignored; adding an existing key keeps its old position in the set.
        String key = buildChannelKey(ch);
        if (android.text.TextUtils.isEmpty(key)) return;
        if (isFav) favoriteKeys.add(key); else favoriteKeys.remove(key);
        persistFavorites();
    }

    // Build stable key: prefer streamId, else stream URL (numeric id or normalized URL), else name (lowercased)
    private String buildChannelKey(ChannelManager.Channel c) {
        // ChannelManager reads the favourites in this same form, so both build it in one place.
        return ChannelManager.buildChannelKeyForChannel(c);
    }

    // Build favorites prefs key from credentials or signature so keys are per-user/per-playlist
    private String resolveFavoritesPrefKey() {
        // Favorites are stored per Xtream host and user, else per playlist signature, else under
        // one shared key; ChannelManager reads them under the same key. Changing this format
        // orphans saved favorites.
        try {
            return ChannelManager.favoritesPrefKey(getSharedPreferences("tvix_data", MODE_PRIVATE));
        } catch (Exception ignored) {}
        return "favorite_channels"; // fallback
    }

    /**
     * A null s gives false, and a null a or b never matches.
     */
    private boolean equalsAny(String s, String a, String b) { return s != null && (s.equalsIgnoreCase(a) || s.equalsIgnoreCase(b)); }

    // EPG
    private void fetchEpgForChannel(ChannelManager.Channel channel) {
        // Uses the numeric stream id from the URL, else the channel's streamId; with neither, the
        // EPG views are cleared. Views are cleared before the request so an old programme is never
        // shown, and the reply is dropped if the selection has moved by then.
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
                if (isStaleEpgReply(expectedKey)) return; // stale result from previous channel
                updateEpgViews(epgList);
            }
            @Override public void onError(String error) {
                // A late error must not blank the new channel either
                if (isStaleEpgReply(expectedKey)) return;
                clearEpgViews();
            }
        });
    }

    /** True when the selection moved away from the channel whose EPG key is given. */
    private boolean isStaleEpgReply(String expectedKey) {
        try {
            // Check that selection hasn't changed
            ChannelManager.Channel cur = (currentSelectedIndex >= 0 && currentSelectedIndex < currentChannels.size()) ? currentChannels.get(currentSelectedIndex) : null;
            String curSid = cur != null ? extractXtreamStreamId(cur.streamUrl) : null;
            if (android.text.TextUtils.isEmpty(curSid) && cur != null) curSid = cur.streamId;
            String curKey = (curSid != null ? curSid : "") + "@" + (cur != null && cur.name != null ? cur.name : "");
            // Drop the reply if the selection moved while the request was in flight. The
            // current channel's key is rebuilt the same way as expectedKey, so both sides
            // must stay in step. An exception here counts as not stale, so the views are
            // still updated.
            return !expectedKey.equals(curKey);
        } catch (Exception ignored) {
            return false;
        }
    }

    private void updateEpgViews(java.util.List<ChannelManager.EpgEntry> epgList) {
        // The first entry is treated as now and the next three as upcoming; missing entries show
        // empty titles and --:--. The now title is also copied into the overlay when it is
        // visible.
        runOnUiThread(() -> {
            ChannelManager.EpgEntry now = epgList != null && !epgList.isEmpty() ? epgList.get(0) : null;
            ChannelManager.EpgEntry next = epgList != null && epgList.size() > 1 ? epgList.get(1) : null;
            ChannelManager.EpgEntry next2 = epgList != null && epgList.size() > 2 ? epgList.get(2) : null;
            ChannelManager.EpgEntry next3 = epgList != null && epgList.size() > 3 ? epgList.get(3) : null;

            epgNowTitle.setText(now != null ? decodeEpgText(now.title) : "");
            epgNowTime.setText(now != null ? formatTime(now.startTimestamp, now.endTimestamp) : "--:--");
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
        // Fills the title, programme, resolution and logo (stream icon, else tvg logo, else a
        // default image) and shows the overlay for 5 s, restarting the timer.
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
            playerInfoOverlay.removeCallbacks(hideOverlayRunnable);
            playerInfoOverlay.postDelayed(hideOverlayRunnable, 5000);
        } catch (Exception ignored) {}
    }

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

    private boolean containsAny(String name, String url, String... tokens) {
        // Null tokens are skipped; a match in either the name or the URL counts.
        for (String t : tokens) {
            if (t == null) continue; String tt = t.toLowerCase(java.util.Locale.getDefault());
            if (name.contains(tt) || url.contains(tt)) return true;
        }
        return false;
    }

    private void clearEpgViews() {
        // Resets all four slots to the default time text and empties the description.
        runOnUiThread(() -> {
            epgNowTitle.setText(""); epgNowTime.setText(R.string.epg_time_default);
            epgNextTitle.setText(""); epgNextTime.setText(R.string.epg_time_default);
            epgNext2Title.setText(""); epgNext2Time.setText(R.string.epg_time_default);
            epgNext3Title.setText(""); epgNext3Time.setText(R.string.epg_time_default);
            if (epgDescription != null) epgDescription.setText("");
        });
    }

    private String formatTime(long startTimestamp, long endTimestamp) {
        // Timestamps are in seconds; a value of 0 or less shows --:--.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
        String s = startTimestamp > 0 ? sdf.format(new java.util.Date(startTimestamp * 1000L)) : "--:--";
        String e = endTimestamp > 0 ? sdf.format(new java.util.Date(endTimestamp * 1000L)) : "--:--";
        return s + " - " + e;
    }

    /**
     * Takes the last path segment and cuts it at the first dot, so "/live/u/p/1234.m3u8" gives
     * "1234" and "/hls/index.m3u8" gives null. Only digits pass; a segment with a leading dot
     * keeps it and fails the check, giving null.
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
            if (last.matches("\\d+")) return last;
            return null;
        } catch (Exception e) { return null; }
    }

    // Decode possibly encoded EPG titles/descriptions (e.g., base64, HTML entities, URL-encoding)
    private String decodeEpgText(String raw) {
        // Tries in order: URL-decoding when the text contains a %, then Base64 decoding when
        // looksLikeBase64 accepts it (returned at once), else replacing five HTML entities.
        // URLDecoder also turns each + into a space.
        if (android.text.TextUtils.isEmpty(raw)) return "";
        String txt = raw.trim();
        try {
            if (txt.contains("%")) {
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
        // Accepts only lengths of at least 8 that are multiples of 4, made of Base64 characters
        // with up to two = at the end.
        if (s == null) return false;
        if (s.length() % 4 != 0 || s.length() < 8) return false;
        return s.matches("^[A-Za-z0-9+/]+={0,2}$");
    }

    // Apply the default theme right away, then switch to the saved theme if it differs
    private void applyThemeFromSettings() {
        // Default to RED if anything fails
    int defaultTheme = R.style.AppTheme_Red;
        setTheme(defaultTheme);
        // The settings are read here, before setContentView, so the saved theme is set without a
        // recreate() (a recreate would run this again and loop). Any failure leaves the default theme.
        try {
            SettingsManager sm = new SettingsManager(this);
            String key = sm.getCurrentThemeKey();
            // A missing key or any key not listed here gives the red theme.
            if (key == null) key = "red";
            int desired;
            if ("ocean".equalsIgnoreCase(key)) desired = R.style.AppTheme_Ocean;
            else if ("blue".equalsIgnoreCase(key)) desired = R.style.AppTheme_Blue;
            else if ("green".equalsIgnoreCase(key)) desired = R.style.AppTheme_Green;
            else if ("purple".equalsIgnoreCase(key)) desired = R.style.AppTheme_Purple;
            else desired = R.style.AppTheme_Red;
            if (desired != defaultTheme) {
                setTheme(desired);
            }
        } catch (Exception ignored) {}
    }

    // Load recents, skipping adult channels
    private void loadRecentFromPrefs() {
        // Uses the same adult filter as the favourites loader and keeps the stored order.
        recentKeys.clear();
        try {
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
        // Saves whatever name it is given under the last category key.
        try {
            getSharedPreferences("tvix_data", MODE_PRIVATE)
                    .edit()
                    .putString("live_last_category", categoryId)
                    .apply();
        } catch (Exception ignored) {}
    }

    // Persist last played channel context and index
    private void persistLastPlaybackState(String channelKey, int index, String currentCategory) {
        // Writes key, index and category in one edit, so they are saved together.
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
        // Plays the last saved stream before the playlist is loaded. A background thread checks
        // reachability within 2 s; the main thread then marks quick resume as started and plays a
        // channel built from the saved URL, name and logo with the id resume_last, which
        // playChannel keeps out of recents and saved state.
        try {
            android.content.SharedPreferences sp = getSharedPreferences("tvix_data", MODE_PRIVATE);
            String url = sp.getString("live_last_stream_url", null);
            if (android.text.TextUtils.isEmpty(url)) return;
            String name = sp.getString("live_last_stream_name", getString(R.string.app_name));
            String logo = sp.getString("live_last_stream_logo", null);
            new Thread(() -> {
                boolean ok = isUrlQuickReachable(url, 2000);
                if (!ok) {
                    android.util.Log.w("RebuiltChannelPage", "Quick resume skipped: last stream not reachable");
                    return;
                }
                ChannelManager.Channel ch = new ChannelManager.Channel("resume_last", name, url);
                ch.tvgLogo = logo;
                runOnUiThread(() -> {
                    try { 
                        quickResumeStarted = true; // Mark that quick resume has started
                        suppressNextPlayerErrorToast = true; // Suppress error toast once
                        playChannel(ch); 
                    } catch (Exception ignored) {}
                });
            }).start();
        } catch (Exception ignored) {}
    }

    private boolean isUrlQuickReachable(String urlStr, int timeoutMs) {
        // Sends a HEAD request with 2 s timeouts; status codes 200 to 499 count as reachable, so
        // 404 gives true and 500 gives false. Other URL schemes only need to connect, and any
        // exception gives false.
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
                return code >= 200 && code < 500; // accept 2xx/3xx; 4xx treat as reachable but errored
            } else {
                c.connect();
                return true;
            }
        } catch (Exception e) {
            android.util.Log.w("RebuiltChannelPage", "Preflight failed: " + e.getMessage());
            return false;
        }
    }

    private ChannelManager.Channel findChannelByKey(String key) {
        // Linear scan of allChannelsMaster; the result is null before channels are loaded.
        if (android.text.TextUtils.isEmpty(key)) return null;
        for (ChannelManager.Channel c : allChannelsMaster) {
            if (matchesKey(c, key)) return c;
        }
        return null;
    }

    private boolean matchesKey(ChannelManager.Channel c, String key) {
        // True only when the key equals the channel's key built by buildChannelKey.
        if (c == null || android.text.TextUtils.isEmpty(key)) return false;
        // Keys are stored as buildChannelKey makes them, so they are compared in that same form.
        return key.equals(buildChannelKey(c));
    }


    private boolean isCategoryLocked() {
        // Check if a locked category exists
        if (TextUtils.isEmpty(lockedCategory)) {
            return false; // Nothing is locked
        }
        
        // If selectedCategory is empty but we have lockedCategory, restore it
        if (TextUtils.isEmpty(selectedCategory)) {
            Log.d("RebuiltChannelPage", "selectedCategory is empty but lockedCategory exists - restoring: " + lockedCategory);
            selectedCategory = lockedCategory; // Restore the lock
        }
        
        // Verify the current category matches the locked category (case-insensitive)
        boolean categoryMatches = lockedCategory.equalsIgnoreCase(selectedCategory);
        int currentSize = channelAdapter != null ? channelAdapter.getItemCount() : 0;
        boolean countMatches = currentSize == lockedCategoryChannelCount;
        
        if (categoryMatches && countMatches) {
            return true;
        } else {
            Log.w("RebuiltChannelPage", "Category lock mismatch - locked: " + lockedCategory + " (" + lockedCategoryChannelCount + "), " +
                  "selected: " + selectedCategory + " (" + currentSize + ")");
            return false;
        }
    }

    /**
     * Reload the locked category to ensure its channels are displayed
     */
    private void reloadLockedCategory() {
        // Rebuilds the list for selectedCategory and clamps the index to the new count.
        if (TextUtils.isEmpty(selectedCategory)) {
            Log.e("RebuiltChannelPage", "Cannot reload - no selected category");
            return;
        }
        
        Log.d("RebuiltChannelPage", "Reloading locked category: " + selectedCategory);
        
        // Force reload of channels for this category
        updateChannelListFor(selectedCategory);
        
        // Ensure currentSelectedIndex is within bounds
        if (currentSelectedIndex >= lockedCategoryChannelCount) {
            currentSelectedIndex = Math.max(0, lockedCategoryChannelCount - 1);
        }
        if (currentSelectedIndex < 0) {
            currentSelectedIndex = 0;
        }
    }

    // ===== VOLUME CONTROL =====
    
    /**
     * Register volume receiver using BroadcastReceiver + ContentObserver
     * 
     * TV Display vs Handheld Display:
     * - TV Display: ExoPlayer volume fixed at 1.0f, user controls via system volume only
     * - Handheld Display: ExoPlayer volume synced with system volume (0.0-1.0 range)
     */
    private void registerVolumeReceiver() {
        // Registers once per activity, after the first ExoPlayer exists. Handheld devices set the
        // player volume to the system ratio (9 of 15 gives 0.6), while TV keeps it at 1.0 so only
        // the system volume applies. The handheld check is taken once, here. The volume broadcast
        // and any Settings.System change run the same update, and an initial sync follows.
        if (volumeReceiver == null && audioManager != null && exoPlayer != null) {
            Log.d("RebuiltChannelPage", "registerVolumeReceiver: Registering volume listeners");
            
            // Check if it's a TV display or handheld
            boolean isPhone = isTouchHandheld();
            
            // 1. BroadcastReceiver - volume change broadcasts
            volumeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        
                        // Convert system volume (0-maxVolume) to ExoPlayer volume (0.0-1.0)
                        float normalizedVolume = maxVolume > 0 ? (float) currentVolume / maxVolume : 1.0f;
                        
                        if (exoPlayer != null) {
                            if (isPhone) {
                                // Handheld Display: ExoPlayer volume synced with system volume
                                exoPlayer.setVolume(normalizedVolume);
                                Log.d("RebuiltChannelPage", "Volume changed (PHONE) via BroadcastReceiver: " + currentVolume + "/" + maxVolume + " = " + normalizedVolume);
                            } else {
                                // TV Display: Keep ExoPlayer at 1.0f, only use system volume
                                exoPlayer.setVolume(1.0f);
                                Log.d("RebuiltChannelPage", "Volume changed (TV) via BroadcastReceiver (system only): " + currentVolume + "/" + maxVolume);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("RebuiltChannelPage", "Error in volume BroadcastReceiver: " + e.getMessage());
                    }
                }
            };
            
            // Register BroadcastReceiver for volume changes
            IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
            registerReceiver(volumeReceiver, filter);
            Log.d("RebuiltChannelPage", "BroadcastReceiver registered for VOLUME_CHANGED_ACTION");
            
            // 2. ContentObserver - changes in Settings.System
            volumeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    try {
                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        
                        // Convert system volume (0-maxVolume) to ExoPlayer volume (0.0-1.0)
                        float normalizedVolume = maxVolume > 0 ? (float) currentVolume / maxVolume : 1.0f;
                        
                        if (exoPlayer != null) {
                            if (isPhone) {
                                // Handheld Display: ExoPlayer volume synced with system volume
                                exoPlayer.setVolume(normalizedVolume);
                                Log.d("RebuiltChannelPage", "Volume changed (PHONE) via ContentObserver: " + currentVolume + "/" + maxVolume + " = " + normalizedVolume);
                            } else {
                                // TV Display: Keep ExoPlayer at 1.0f, only use system volume
                                exoPlayer.setVolume(1.0f);
                                Log.d("RebuiltChannelPage", "Volume changed (TV) via ContentObserver (system only): " + currentVolume + "/" + maxVolume);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("RebuiltChannelPage", "Error in volume ContentObserver: " + e.getMessage());
                    }
                }
            };
            
            // Register ContentObserver for Settings.System changes
            getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI,
                true,
                volumeObserver
            );
            Log.d("RebuiltChannelPage", "ContentObserver registered for Settings.System");
            
            // 3. Initial volume sync
            try {
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float normalizedVolume = maxVolume > 0 ? (float) currentVolume / maxVolume : 1.0f;
                
                if (isPhone) {
                    // Handheld Display: ExoPlayer volume synced with system volume
                    exoPlayer.setVolume(normalizedVolume);
                    Log.d("RebuiltChannelPage", "Initial ExoPlayer volume (PHONE) set to: " + normalizedVolume + " (system: " + currentVolume + "/" + maxVolume + ")");
                } else {
                    // TV Display: ExoPlayer volume fixed at 1.0f, user controls via system volume only
                    exoPlayer.setVolume(1.0f);
                    Log.d("RebuiltChannelPage", "Initial ExoPlayer volume (TV) fixed at 1.0f (system: " + currentVolume + "/" + maxVolume + ")");
                }
            } catch (Exception e) {
                Log.e("RebuiltChannelPage", "Error setting initial volume: " + e.getMessage());
            }
        }
    }

    /**
     * Unregister volume receiver and observer
     */
    private void unregisterVolumeReceiver() {
        // Each listener is removed and cleared on its own, so a failure with one still clears the
        // other.
        if (volumeReceiver != null) {
            try {
                unregisterReceiver(volumeReceiver);
                Log.d("RebuiltChannelPage", "BroadcastReceiver unregistered");
            } catch (Exception e) {
                Log.e("RebuiltChannelPage", "Error unregistering BroadcastReceiver: " + e.getMessage());
            }
            volumeReceiver = null;
        }
        
        if (volumeObserver != null) {
            try {
                getContentResolver().unregisterContentObserver(volumeObserver);
                Log.d("RebuiltChannelPage", "ContentObserver unregistered");
            } catch (Exception e) {
                Log.e("RebuiltChannelPage", "Error unregistering ContentObserver: " + e.getMessage());
            }
            volumeObserver = null;
        }
    }

    // ===== PLAYLIST CHECK SYSTEM =====
    
    /**
     * Start checking if playlist still exists every 10 seconds
     */
    private void startPlaylistCheck() {
        // Posts the check at once; after that, each run re-posts itself 10 s later.
        if (playlistCheckHandler == null) {
            playlistCheckHandler = new Handler(Looper.getMainLooper());
        }
        
        if (playlistCheckRunnable == null) {
            playlistCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    checkPlaylistExists();
                    // Schedule next check in 10 seconds
                    if (playlistCheckHandler != null) {
                        playlistCheckHandler.postDelayed(this, PLAYLIST_CHECK_INTERVAL);
                    }
                }
            };
        }
        
        // Start the check
        playlistCheckHandler.post(playlistCheckRunnable);
        Log.d("RebuiltChannelPage", "Playlist check started - will check every 10 seconds");
    }

    /**
     * Stop the playlist check
     */
    private void stopPlaylistCheck() {
        // Removing the runnable also ends the chain, since only a run re-posts it.
        if (playlistCheckHandler != null && playlistCheckRunnable != null) {
            playlistCheckHandler.removeCallbacks(playlistCheckRunnable);
            Log.d("RebuiltChannelPage", "Playlist check stopped");
        }
    }

    /**
     * Check if playlist still exists on server
     * If deleted (NO_PLAYLIST error), stop playback and go to LoadingActivity
     */
    private void checkPlaylistExists() {
        // Runs each check on a new thread and waits up to 5 s for the API callback. Only a
        // NO_PLAYLIST validation result counts as deleted; success, errors, other validation
        // errors and timeouts keep the screen. On deletion the player is released, the stored
        // playlist id, order and URL and the cached playlist file are removed, and LoadingActivity
        // starts in a fresh task.
        new Thread(() -> {
            try {
                Log.d("RebuiltChannelPage", "========== PLAYLIST CHECK START ==========");
                
                // Get device info
                DeviceManager deviceManager = new DeviceManager(this);
                DeviceManager.DeviceInfo deviceInfo = deviceManager.getDeviceInfo();
                Log.d("RebuiltChannelPage", "Device MAC: " + deviceInfo.macAddress);
                
                // Call API to check playlist
                TvixApiService apiService = new TvixApiService(this);
                
                // Use a simple synchronous check with callback
                final boolean[] hasPlaylist = {true};
                final Object lock = new Object();
                
                apiService.fetchPlaylistInformation(deviceInfo, new TvixApiService.PlaylistInfoCallback() {
                    @Override
                    public void onSuccess(TvixApiService.PlaylistInfoResponse response) {
                        Log.d("RebuiltChannelPage", "[OK] Playlist check: OK - playlist exists");
                        synchronized (lock) {
                            hasPlaylist[0] = true;
                            lock.notifyAll();
                        }
                    }
                    
                    @Override
                    public void onError(String error) {
                        Log.e("RebuiltChannelPage", "[ERROR] Playlist check: API error - " + error);
                        // On API error, assume playlist still exists
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                    
                    @Override
                    public void onValidationError(TvixApiService.ValidationResult validationResult) {
                        String errorType = validationResult.type != null ? validationResult.type : "";
                        Log.w("RebuiltChannelPage", "[WARNING] Playlist check: Validation error - " + errorType);
                        
                        // Check if playlist was deleted
                        if (errorType.equals("NO_PLAYLIST")) {
                            Log.w("RebuiltChannelPage", "🚨 NO_PLAYLIST detected - redirecting to LoadingActivity");
                            synchronized (lock) {
                                hasPlaylist[0] = false;
                                lock.notifyAll();
                            }
                        } else {
                            // Other errors - don't logout
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    }
                });
                
                // Wait for callback (max 5 seconds)
                synchronized (lock) {
                    // hasPlaylist is read after the wait whether or not a notify arrived, so a
                    // reply that came before wait began still counts; the thread then just waits
                    // out the full 5 s.
                    lock.wait(5000);
                }
                
                // If playlist was deleted, stop playback and go to LoadingActivity
                if (!hasPlaylist[0]) {
                    Log.w("RebuiltChannelPage", "🚨 Playlist deleted - stopping playback and redirecting");
                    
                    // Stop playback BEFORE redirecting
                    runOnUiThread(() -> {
                        try {
                            // Stop ExoPlayer
                            if (exoPlayer != null) {
                                exoPlayer.stop();
                                exoPlayer.release();
                                exoPlayer = null;
                            }
                            
                            // Clear all playlist data
                            SharedPreferences prefs = getSharedPreferences("tvix_settings", MODE_PRIVATE);
                            prefs.edit()
                                .remove("xtream_live_order")
                                .remove("playlist_id")
                                .apply();
                            // last_playlist_url is kept in the data prefs.
                            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().remove("last_playlist_url").apply();
                            
                            // Delete cached M3U file
                            PlaylistCacheStorage.clear(this);
                            
                            // Go to LoadingActivity
                            Intent intent = new Intent(this, LoadingActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                            
                        } catch (Exception e) {
                            Log.e("RebuiltChannelPage", "Error handling playlist deletion: " + e.getMessage());
                        }
                    });
                }
                
                Log.d("RebuiltChannelPage", "========== PLAYLIST CHECK END ==========");
                
            } catch (Exception e) {
                Log.e("RebuiltChannelPage", "Error checking playlist: " + e.getMessage(), e);
            }
        }).start();
    }
}
