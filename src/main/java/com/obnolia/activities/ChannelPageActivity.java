/*
 * Runs a TV-style screen with a category list, a channel list and an ExoPlayer view, and plays
 * whichever channel is selected. onCreate builds the views and adapters, takes the ChannelManager
 * instance, replays the last stored stream, then asks the manager for the playlist.
 * channelCallback fills the shared lists, restores the stored category and channel, and posts
 * selectCategory and selectChannel. Each selection updates the info panel, starts playback through
 * buildMediaSource, and shows now/next EPG from a five-minute in-memory cache. D-pad keys and
 * touches switch between category and channel modes, fullscreen hides both panels, and the
 * lifecycle methods pause, resume and release the player and EPG refresh.
 */
package com.obnolia.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.adapters.CategoryAdapter;
import com.obnolia.adapters.ChannelAdapter;
import com.obnolia.managers.ChannelManager;
import com.obnolia.player.PlayerFactory;
import com.obnolia.ui.TvixSplashView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelPageActivity extends AppCompatActivity implements 
        CategoryAdapter.OnCategorySelectedListener,
        ChannelAdapter.OnChannelSelectedListener {
    
    private static final String TAG = "ChannelPageActivity";
    /**
     * Every SharedPreferences read and write in this activity goes to this private file, and only
     * the five keys below are used in it.
     */
    private static final String PREFS_NAME = "tvix_data";
    /**
     * Holds the buildChannelKey value of the last channel that started playing; onChannelsLoaded
     * rebuilds keys for the new list and compares them with this one to restore the selection.
     */
    private static final String KEY_LAST_CHANNEL_KEY = "live_last_channel_key";
    /**
     * Written by selectCategory and onPause, and matched case-insensitively against categoryName
     * by onCategoriesLoaded and onResume.
     */
    private static final String KEY_LAST_CATEGORY = "live_last_category";
    /**
     * URL, name and logo are written together with the channel key in playChannel and read back
     * only by quickResumeFromLastStream, so playback can start before the playlist has arrived.
     */
    private static final String KEY_LAST_STREAM_URL = "live_last_stream_url";
    private static final String KEY_LAST_STREAM_NAME = "live_last_stream_name";
    private static final String KEY_LAST_STREAM_LOGO = "live_last_stream_logo";
    
    // UI Components
    private RecyclerView categoryRecyclerView;
    private RecyclerView channelRecyclerView;
    private PlayerView playerView;
    private FrameLayout playerContainer;
    private LinearLayout playerInfoOverlay;
    private View rootLayout;
    private View categoryPanel;
    private View channelPanel;
    private View detailPanel;
    // Original backgrounds captured at startup
    private Drawable rootOriginalBackground;
    private Drawable playerContainerOriginalBackground;
    private Drawable detailPanelOriginalBackground;
    private Drawable playerViewOriginalBackground;
    /**
     * Each Rect is used as a four-int holder (left, top, right, bottom) for padding or margins;
     * initializeViews fills them once and toggleFullscreen reads them when leaving fullscreen.
     */
    private final android.graphics.Rect playerViewOriginalPadding = new android.graphics.Rect();
    private final android.graphics.Rect detailPanelOriginalPadding = new android.graphics.Rect();
    private final android.graphics.Rect playerContainerOriginalMargins = new android.graphics.Rect();
    private View categoryChannelDivider;
    private ImageView playerChannelLogo;
    private ImageView currentChannelLogo;
    private TextView channelTitleText;
    private TextView currentChannelCategory;
    private TextView playerCurrentProgram;
    private TextView playerNextProgram;
    private TextView channelNumberText;
    private TextView channelInfoText;
    private TextView currentChannelResolution;
    private TextView epgStatus;
    private TextView epgNowTitle;
    private TextView epgNowTime;
    private TextView epgNextTitle;
    private TextView epgNextTime;
    private View loadingOverlay;
    private TextView loadingOverlayText;
    private TvixSplashView loadingDots;
    
    // Player
    private ExoPlayer exoPlayer;
    
    // Channel management
    private ChannelManager channelManager;
    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;
    /**
     * The list handed to CategoryAdapter when it is built; onCategoriesLoaded replaces its
     * contents, never the reference, so adapter positions and indices into this list stay the
     * same.
     */
    private final List<ChannelManager.Category> categories = new ArrayList<>();
    /**
     * Channels of the selected category, also the list given to ChannelAdapter. selectCategory
     * refills it from the category's own list, onChannelSelected may insert a channel at the
     * front, and currentChannelIndex points into it.
     */
    private final List<ChannelManager.Channel> currentChannels = new ArrayList<>();
    /**
     * EPG callbacks compare against this field by reference, so a response for a channel that is
     * no longer selected is cached but not shown.
     */
    private ChannelManager.Channel currentChannel;
    /**
     * Starts at 0, so the first load opens the first category unless a stored name or the skip
     * over empty categories moves it.
     */
    private int currentCategoryIndex = 0;
    /**
     * -1 means nothing is selected; selectChannel always stores a clamped valid index, and the
     * paths that find an empty list set it back to -1.
     */
    private int currentChannelIndex = -1;
    /**
     * Read by back, center and player taps, which leave fullscreen before doing anything else.
     */
    private boolean isFullscreen = false;
    
    // EPG Cache for improved performance
    private final Map<String, List<ChannelManager.EpgEntry>> epgCache = new ConcurrentHashMap<>();
    /**
     * Both maps are keyed by the id from resolveStreamId, and the cache holds copies of the entry
     * lists. An entry counts as fresh while less than EPG_CACHE_TTL_MS has passed since its
     * timestamp; stale entries are still shown, they only cause a refetch. ConcurrentHashMap
     * rejects null keys, so every path checks the id before a lookup.
     */
    private final Map<String, Long> epgCacheTimestamps = new ConcurrentHashMap<>();
    private static final long EPG_CACHE_TTL_MS = 5 * 60 * 1000; // 5 minutes cache
    /**
     * Lets only one prefetchEpgForChannels batch be in flight; set before the request and cleared
     * in both callbacks. volatile makes a write from any thread visible to the next check.
     */
    private volatile boolean isBatchEpgLoading = false;
    
    // Callback for channel events
    private final ChannelManager.ChannelCallback channelCallback = new ChannelManager.ChannelCallback() {
        @Override
        public void onCategoriesLoaded(List<ChannelManager.Category> loadedCategories) {
            // First of the channelCallback methods passed to loadChannelsFromPlaylist; all of them
            // work on this activity's lists and views.
            Log.d(TAG, "onCategoriesLoaded() - Received " + (loadedCategories != null ? loadedCategories.size() : 0) + " categories");
            try {
                // The list is cleared before the null check, so a null delivery empties the
                // categories and ends in the no-categories branch below.
                categories.clear();
                if (loadedCategories != null) {
                    categories.addAll(loadedCategories);
                    
                    // Log category details for debugging
                    for (int i = 0; i < loadedCategories.size(); i++) {
                        ChannelManager.Category cat = loadedCategories.get(i);
                        Log.d(TAG, "Category " + i + ": " + cat.categoryName + " with " + 
                              (cat.channels != null ? cat.channels.size() : 0) + " channels");
                    }
                }
                
                // The adapter already holds the categories list, so returning here leaves the list
                // refilled but the adapter not told about it.
                if (categoryAdapter == null) {
                    Log.e(TAG, "onCategoriesLoaded() - categoryAdapter is null!");
                    return;
                }
                if (categoryRecyclerView == null) {
                    Log.e(TAG, "onCategoriesLoaded() - categoryRecyclerView is null!");
                    return;
                }
                
                // Hide loading overlay lebih awal agar kategori terlihat ketika data sudah siap
                try {
                    // Counts channels across every category; the hide call is made only when the
                    // total is above zero, e.g. categories of 0 and 12 channels give 12.
                    if (loadedCategories != null) {
                        int totalChannels = 0;
                        for (ChannelManager.Category cat : loadedCategories) {
                            if (cat != null && cat.channels != null) {
                                totalChannels += cat.channels.size();
                            }
                        }
                        if (totalChannels > 0) {
                            showLoadingOverlay(false, null);
                        }
                    }
                } catch (Exception ignored) {}
                categoryAdapter.updateCategories(categories);
                Log.d(TAG, "onCategoriesLoaded() - Categories updated in adapter");
                
                // Set focus to category RecyclerView for navigation
                categoryRecyclerView.post(() -> {
                    // Runs from the view's queue after this callback has returned, so the request
                    // applies to the list as refreshed by updateCategories.
                    categoryRecyclerView.requestFocus();
                    Log.d(TAG, "onCategoriesLoaded() - CategoryRecyclerView focus requested");
                });
                
                if (!categories.isEmpty()) {
                    // Clamps the remembered index to the new size, e.g. index 7 with 5 categories
                    // gives 4; a stored name found below overrides it.
                    int categoryIndex = Math.min(currentCategoryIndex, categories.size() - 1);
                    // Restore last category by name if available
                    try {
                        String lastCat = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_LAST_CATEGORY, null);
                        if (!TextUtils.isEmpty(lastCat)) {
                            // The first case-insensitive match wins when two categories share a
                            // name.
                            for (int i = 0; i < categories.size(); i++) {
                                ChannelManager.Category c = categories.get(i);
                                if (c != null && lastCat.equalsIgnoreCase(c.categoryName)) {
                                    categoryIndex = i;
                                    break;
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                    // The virtual favourites/recent categories carry no channels here, so the first
                    // category that has channels is opened instead of an empty list.
                    while (categoryIndex < categories.size() - 1 && (categories.get(categoryIndex).channels == null
                            || categories.get(categoryIndex).channels.isEmpty())) {
                        categoryIndex++;
                    }
                    // The loop above stops at the last index even when that category is empty too:
                    // channel counts 0, 0, 9 move index 0 to 2, while 0, 0, 0 also end at 2 with
                    // an empty list.
                    Log.d(TAG, "onCategoriesLoaded() - Selecting category index: " + categoryIndex);
                    
                    final int fIndex = categoryIndex;
                    // Posted rather than called, so the selection runs after this callback has
                    // finished; fIndex is a copy because the lambda needs an effectively final
                    // value.
                    categoryRecyclerView.post(() -> selectCategory(fIndex));
                } else {
                    // If no categories are loaded, clear channels too
                    Log.d(TAG, "onCategoriesLoaded() - No categories loaded, clearing channels");
                    // The adapter refresh and the info reset are posted as one runnable, so they
                    // run together and in this order.
                    currentChannels.clear();
                    if (channelAdapter != null) {
                        channelRecyclerView.post(() -> {
                            channelAdapter.updateChannels(currentChannels);
                            clearChannelInfo();
                        });
                    } else {
                        clearChannelInfo();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onCategoriesLoaded() - Error processing categories: " + e.getMessage(), e);
            }
        }
        
        @Override
        public void onChannelsLoaded(List<ChannelManager.Channel> channels) {
            android.util.Log.d(TAG, "onChannelsLoaded() - Received " + (channels != null ? channels.size() : 0) + " channels");
            try {
                // The list object stays the same; only its contents are replaced before it is
                // passed to updateChannels.
                currentChannels.clear();
                if (channels != null) {
                    currentChannels.addAll(channels);
                }
                if (channelAdapter != null) {
                    channelAdapter.updateChannels(currentChannels);
                    // Prefetch EPG data for visible channels for better UX
                    prefetchEpgForChannels(currentChannels);
                    // Jika daftar channel sudah tersedia, pastikan overlay tersembunyi agar tidak blocking
                    if (!currentChannels.isEmpty()) {
                        showLoadingOverlay(false, null);
                    }
                    android.util.Log.d(TAG, "onChannelsLoaded() - Channels updated in adapter");
                    
                    if (!currentChannels.isEmpty()) {
                        // Keeps the previous selection when there is one, else 0, clamped to the
                        // list, e.g. previous index 8 with 3 channels gives 2. A stored channel
                        // key found below overrides it.
                        int channelIndex = Math.min(currentChannelIndex >= 0 ? currentChannelIndex : 0, 
                                                  currentChannels.size() - 1);
                        // Restore last channel by key if present
                        try {
                            String lastKey = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_LAST_CHANNEL_KEY, null);
                            if (!TextUtils.isEmpty(lastKey)) {
                                for (int i = 0; i < currentChannels.size(); i++) {
                                    // Keys are rebuilt per channel, and the match is exact and
                                    // case-sensitive, unlike the category name match.
                                    String k = buildChannelKey(currentChannels.get(i));
                                    if (!TextUtils.isEmpty(k) && k.equals(lastKey)) {
                                        channelIndex = i;
                                        break;
                                    }
                                }
                            }
                        } catch (Exception ignored) {}
                        android.util.Log.d(TAG, "onChannelsLoaded() - Selecting channel index: " + channelIndex);
                        
                        final int fChIndex = channelIndex;
                        channelRecyclerView.post(() -> selectChannel(fChIndex));
                    } else {
                        android.util.Log.d(TAG, "onChannelsLoaded() - No channels loaded");
                        // Back to the no-selection state, so the next channel step starts from -1.
                        currentChannelIndex = -1;
                        currentChannel = null;
                        runOnUiThread(() -> clearChannelInfo());
                    }
                } else {
                    android.util.Log.e(TAG, "onChannelsLoaded() - channelAdapter is null!");
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "onChannelsLoaded() - Error processing channels: " + e.getMessage(), e);
            }
        }
        
        @Override
        public void onChannelSelected(ChannelManager.Channel channel) {
            android.util.Log.d(TAG, "onChannelSelected() - Channel: " + (channel != null ? channel.name : "null"));
            if (channel != null) {
                // Safely find and select channel
                try {
                    // indexOf relies on Channel's equals. A channel not found is inserted at
                    // position 0, which moves every other channel down one index.
                    int index = currentChannels.indexOf(channel);
                    if (index < 0) {
                        // Channel not in current list, add it at the front
                        currentChannels.add(0, channel);
                        if (channelAdapter != null) {
                            channelAdapter.updateChannels(currentChannels);
                        }
                        index = 0;
                    }
                    // Called directly, unlike the load callbacks, which post their selection.
                    selectChannel(index);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "onChannelSelected() - Error selecting channel: " + e.getMessage(), e);
                }
            }
        }
        
        @Override
        public void onError(String message) {
            android.util.Log.e(TAG, "onError() - Channel callback error: " + message);
            try {
                // Pastikan overlay tersembunyi
                showLoadingOverlay(false, null);
                // Show error to user with safety check
                String errorMsg = TextUtils.isEmpty(message) ? getString(R.string.network_error) : message;
                // Falls back to the generic network message when the manager passes null or empty
                // text; errors are shown as a long toast.
                Toast.makeText(ChannelPageActivity.this, errorMsg, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                android.util.Log.e(TAG, "onError() - Error showing toast: " + e.getMessage(), e);
            }
        }
        
        @Override
        public void onPlaybackStarted() {
            android.util.Log.d(TAG, "onPlaybackStarted() - Playback started successfully");
        }
        
        @Override
        public void onPlaybackError(String message) {
            android.util.Log.e(TAG, "onPlaybackError() - Playback error: " + message);
            try {
                String errorMsg = TextUtils.isEmpty(message) ? getString(R.string.network_error) : message;
                Toast.makeText(ChannelPageActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                android.util.Log.e(TAG, "onPlaybackError() - Error showing toast: " + e.getMessage(), e);
            }
        }
    };
    
    // Navigation with independent panels
    private boolean isNavigatingCategories = true;  // Start with categories focus
    /**
     * Exactly one of the two navigation flags is true at any time: they start as a pair and every
     * switch method sets both together.
     */
    private boolean isNavigatingChannels = false;
    private AudioManager audioManager;
    private BroadcastReceiver volumeReceiver;
    private ContentObserver volumeObserver;
    private boolean isVolumeReceiverRegistered = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() - Starting ChannelPageActivity");
        super.onCreate(savedInstanceState);
        
        // Initialize AudioManager for volume control
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // STREAM_MUSIC is the correct stream for player volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Log.d(TAG, "Volume control configured for STREAM_MUSIC");
        
        try {
            // The order matters. The views must exist before setupRecyclerViews, and both lists
            // and the manager must be ready before quickResumeFromLastStream and loadChannels,
            // whose callbacks use them. A helper that throws ends the activity in the catch below.
            setContentView(R.layout.activity_channel_page);
            Log.d(TAG, "onCreate() - Layout set successfully");
            
            // Initialize views first
            initializeViews();
            Log.d(TAG, "onCreate() - Views initialized");
            
            // Setup RecyclerViews
            setupRecyclerViews();
            Log.d(TAG, "onCreate() - RecyclerViews setup completed");
            
            // Initialize channel manager
            initializeChannelManager();
            Log.d(TAG, "onCreate() - ChannelManager initialized");
            
            showLoadingOverlay(true, getString(R.string.loading_text));

            // Jika ada riwayat terakhir, coba resume SEKETIKA sebelum kategori selesai dimuat
            try {
                // Runs before the playlist is requested, so the stored stream plays while
                // categories load; when they arrive, selectCategory picks a channel and
                // playChannel replaces that stream.
                quickResumeFromLastStream();
            } catch (Exception ignored) {}

            // Start loading channels
            loadChannels();
            Log.d(TAG, "onCreate() - Channels loading started");
            
            // Touch UI enhancements for handheld
            applyTouchModeIfHandheld();
        } catch (Exception e) {
            Log.e(TAG, "onCreate() - Error during initialization: " + e.getMessage(), e);
            // Reached when any helper re-throws; the activity closes instead of staying half
            // built.
            finish();
        }
    }

    // Coba mainkan stream terakhir bila ada
    private void quickResumeFromLastStream() {
        try {
            // Returns at once when no URL was stored, e.g. on the first launch or when the stored
            // channel never played.
            android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String url = prefs.getString(KEY_LAST_STREAM_URL, null);
            if (TextUtils.isEmpty(url)) return;
            String name = prefs.getString(KEY_LAST_STREAM_NAME, getString(R.string.app_name));
            String logo = prefs.getString(KEY_LAST_STREAM_LOGO, null);
            // The streamId resume_last keeps playChannel from overwriting the stored entry with
            // this channel; the name falls back to the app name when none was stored.
            ChannelManager.Channel ch = new ChannelManager.Channel("resume_last", name, url);
            ch.tvgLogo = logo;
            // currentChannel is not set here, so channel info and EPG stay empty until a real
            // selection happens.
            playChannel(ch);
        } catch (Exception ignored) {}
    }

    private boolean isTouchHandheld() {
        // Always allow touch interactions in channel page regardless of device
        return true;
    }

    private void applyTouchModeIfHandheld() {
        // Called from onCreate and again from each onResume, so every step here must tolerate
        // repeating; touch listeners are replaced, not stacked.
        if (!isTouchHandheld()) return;
        try {
            // Allow RecyclerView items to be clickable and show pressed states
            if (categoryRecyclerView != null) {
                categoryRecyclerView.setClickable(true);
            }
            if (channelRecyclerView != null) {
                channelRecyclerView.setClickable(true);
            }
            // Ensure root can receive descendant focus for accessibility/keyboard users
            View root = findViewById(android.R.id.content);
            // FOCUS_AFTER_DESCENDANTS lets the children take focus first, so D-pad focus still
            // lands on the lists.
            if (root instanceof ViewGroup) {
                ((ViewGroup) root).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            // Add touch handlers for proper navigation switching
            setupTouchNavigationListeners();
            setupTouchSelectionHandlers();
            // Pastikan overlay tidak memblokir sentuhan
            ensureOverlaysDoNotBlock();
        } catch (Exception ignored) {}
    }

    private void setupTouchNavigationListeners() {
        if (!isTouchHandheld()) return;
        
        // A View holds one OnTouchListener, so this one replaces the listeners set in
        // setupRecyclerViews; it does the same mode switch on ACTION_DOWN.
        View.OnTouchListener navListener = (v, event) -> {
            if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                if (v == categoryRecyclerView) {
                    switchToCategoryNavigation();
                } else if (v == channelRecyclerView) {
                    switchToChannelNavigation();
                }
            }
            return false; // Don't consume, let child views handle its own touch
        };
        
        try {
            if (categoryRecyclerView != null) {
                categoryRecyclerView.setOnTouchListener(navListener);
            }
            if (channelRecyclerView != null) {
                channelRecyclerView.setOnTouchListener(navListener);
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "Failed to set touch navigation listeners: " + e.getMessage());
        }
    }

    private void setupTouchSelectionHandlers() {
        if (!isTouchHandheld()) return;
        try {
            // Item clicks are handled by the adapters' own click listeners
            android.util.Log.d(TAG, "Touch selection handlers: Using adapter's native click listeners");
        } catch (Exception e) {
            android.util.Log.w(TAG, "setupTouchSelectionHandlers info: " + e.getMessage());
        }
    }

    private void ensureOverlaysDoNotBlock() {
        try {
            // Pastikan loading overlay tidak intercept touch ketika tersembunyi
            if (loadingOverlay != null) {
                // A gone, non-clickable overlay cannot absorb touches meant for the lists behind
                // it.
                loadingOverlay.setVisibility(View.GONE);
                loadingOverlay.setClickable(false);
                loadingOverlay.setFocusable(false);
                // Pastikan RecyclerView bisa menerima klik jika adapter sudah siap
                boolean hasContent = (channelAdapter != null && channelAdapter.getItemCount() > 0)
                        || (categoryAdapter != null && categoryAdapter.getItemCount() > 0);
                if (hasContent) {
                    if (categoryRecyclerView != null) categoryRecyclerView.setClickable(true);
                    if (channelRecyclerView != null) channelRecyclerView.setClickable(true);
                }
            }
        } catch (Exception ignored) {}
    }
    
    private void showLoadingOverlay(boolean show, String text) {
        // runOnUiThread runs the body at once when already on the UI thread and queues it
        // otherwise, so the channel callbacks can call this from any thread.
        runOnUiThread(() -> {
            if (loadingOverlay != null) {
                // Selalu sembunyikan overlay untuk mencegah blocking touch
                loadingOverlay.setVisibility(View.GONE);
                loadingOverlay.setClickable(false);
                loadingOverlay.setFocusable(false);
            }
            if (loadingDots != null) {
                // Selalu hentikan animasi untuk mencegah blocking
                loadingDots.stopAnimation();
                loadingDots.setVisibility(View.GONE);
            }
            if (loadingOverlayText != null) {
                loadingOverlayText.setText("");
            }
        });
    }
    
    private void initializeViews() {
        Log.d(TAG, "initializeViews() - Starting view initialization");
        try {
            // Backgrounds, paddings and margins are read here, before any toggle, because
            // toggleFullscreen overwrites them and restores from these copies.
            rootLayout = findViewById(R.id.channelRoot);
            // capture original root background to restore after fullscreen toggles
            if (rootLayout != null) {
                rootOriginalBackground = rootLayout.getBackground();
            }
            categoryRecyclerView = findViewById(R.id.categoryRecyclerView);
            Log.d(TAG, "categoryRecyclerView found: " + (categoryRecyclerView != null));
            
            channelRecyclerView = findViewById(R.id.channelRecyclerView);
            Log.d(TAG, "channelRecyclerView found: " + (channelRecyclerView != null));
            
            playerView = findViewById(R.id.playerView);
            Log.d(TAG, "playerView found: " + (playerView != null));
            if (playerView != null) {
                playerViewOriginalBackground = playerView.getBackground();
                playerViewOriginalPadding.set(playerView.getPaddingLeft(), playerView.getPaddingTop(), playerView.getPaddingRight(), playerView.getPaddingBottom());
            }
            
            playerContainer = findViewById(R.id.playerContainer);
            Log.d(TAG, "playerContainer found: " + (playerContainer != null));
            if (playerContainer != null) {
                playerContainerOriginalBackground = playerContainer.getBackground();
                // Only MarginLayoutParams carry margins; with other params the Rect keeps its
                // zeros.
                if (playerContainer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) playerContainer.getLayoutParams();
                    playerContainerOriginalMargins.set(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                }
            }
            playerInfoOverlay = findViewById(R.id.playerInfoOverlay);
            Log.d(TAG, "playerInfoOverlay found: " + (playerInfoOverlay != null));
            
            categoryPanel = findViewById(R.id.categoryPanel);
            Log.d(TAG, "categoryPanel found: " + (categoryPanel != null));
            
            channelPanel = findViewById(R.id.channelPanel);
            Log.d(TAG, "channelPanel found: " + (channelPanel != null));
            detailPanel = findViewById(R.id.detailPanel);
            Log.d(TAG, "detailPanel found: " + (detailPanel != null));
            if (detailPanel != null) {
                detailPanelOriginalBackground = detailPanel.getBackground();
                detailPanelOriginalPadding.set(detailPanel.getPaddingLeft(), detailPanel.getPaddingTop(), detailPanel.getPaddingRight(), detailPanel.getPaddingBottom());
            }
            categoryChannelDivider = findViewById(R.id.categoryChannelDivider);
            Log.d(TAG, "categoryChannelDivider found: " + (categoryChannelDivider != null));
            
            playerChannelLogo = findViewById(R.id.playerChannelLogo);
            currentChannelLogo = findViewById(R.id.currentChannelLogo);
            channelTitleText = findViewById(R.id.channelTitleText);
            currentChannelCategory = findViewById(R.id.currentChannelCategory);
            playerCurrentProgram = findViewById(R.id.playerCurrentProgram);
            playerNextProgram = findViewById(R.id.playerNextProgram);
            channelNumberText = findViewById(R.id.channelNumberText);
            channelInfoText = findViewById(R.id.channelInfoText);
            currentChannelResolution = findViewById(R.id.currentChannelResolution);
            epgStatus = findViewById(R.id.epgStatus);
            epgNowTitle = findViewById(R.id.epgNowTitle);
            epgNowTime = findViewById(R.id.epgNowTime);
            epgNextTitle = findViewById(R.id.epgNextTitle);
            epgNextTime = findViewById(R.id.epgNextTime);
            loadingOverlay = findViewById(R.id.loadingOverlay);
            loadingOverlayText = findViewById(R.id.loadingOverlayText);
            try {
                // loadingDots is looked up inside the overlay, so it stays null when the overlay
                // is missing.
                if (loadingOverlay != null) {
                    loadingDots = loadingOverlay.findViewById(R.id.loadingDots);
                }
            } catch (Exception ignored) {}
            
            Log.d(TAG, "initializeViews() - All views initialized successfully");
        } catch (Exception e) {
            Log.e(TAG, "initializeViews() - Error initializing views: " + e.getMessage(), e);
            throw e; // Re-throw to stop activity initialization
        }
    }
    
    private void setupRecyclerViews() {
        Log.d(TAG, "setupRecyclerViews() - Starting recycler view setup");
        try {
            // Later code in this class calls methods on both lists without null checks, so a
            // missing one fails here with a clear message.
            if (categoryRecyclerView == null) {
                throw new IllegalStateException("categoryRecyclerView is null");
            }
            if (channelRecyclerView == null) {
                throw new IllegalStateException("channelRecyclerView is null");
            }
            
            // Create shared RecyclerView.RecycledViewPool for better performance
            RecyclerView.RecycledViewPool sharedPool = new RecyclerView.RecycledViewPool();
            // Only the category list uses this pool: both adapters report view type 0, so a pool
            // shared with the channel list would let one adapter bind the other's holders.
            sharedPool.setMaxRecycledViews(0, 30);  // Category items pool
            sharedPool.setMaxRecycledViews(1, 100); // Channel items pool
            Log.d(TAG, "setupRecyclerViews() - Shared RecycledViewPool created (30 categories, 100 channels)");
            
            // Setup category list with optimizations
            LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(this);
            categoryLayoutManager.setInitialPrefetchItemCount(5); // Prefetch for better performance
            categoryRecyclerView.setLayoutManager(categoryLayoutManager);
            categoryRecyclerView.setRecycledViewPool(sharedPool); // Use shared pool
            Log.d(TAG, "setupRecyclerViews() - Category LayoutManager set with prefetch=5");
            
            DividerItemDecoration categoryDivider = new DividerItemDecoration(this, RecyclerView.VERTICAL);
            categoryDivider.setDrawable(
                ContextCompat.getDrawable(this, R.drawable.channel_category_divider)
            );
            categoryRecyclerView.addItemDecoration(categoryDivider);
            
            // The adapter receives the categories list itself, which onCategoriesLoaded fills
            // later before calling updateCategories.
            categoryAdapter = new CategoryAdapter(categories, this);
            Log.d(TAG, "setupRecyclerViews() - CategoryAdapter created with " + categories.size() + " categories");
            categoryRecyclerView.setAdapter(categoryAdapter);
            
            // Performance optimizations for category RecyclerView
            categoryRecyclerView.setHasFixedSize(true);  // Fixed size for better performance
            // Focusable in touch mode too, so both key handlers and touch taps can move focus onto
            // the list.
            categoryRecyclerView.setFocusable(true);
            categoryRecyclerView.setFocusableInTouchMode(true);
            categoryRecyclerView.setItemViewCacheSize(20); // Cache more views
            // Ensure category switching on touch
            categoryRecyclerView.setOnTouchListener((v, event) -> {
                // Acts on ACTION_DOWN only, so a scroll gesture switches mode once at its start;
                // returning false lets the list scroll and its items get the tap.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    switchToCategoryNavigation();
                }
                return false;
            });
            
            Log.d(TAG, "setupRecyclerViews() - CategoryRecyclerView adapter set");
            
            // Setup channel list with optimizations
            LinearLayoutManager channelLayoutManager = new LinearLayoutManager(this);
            channelLayoutManager.setInitialPrefetchItemCount(10); // More prefetch for channels
            channelRecyclerView.setLayoutManager(channelLayoutManager);
            channelRecyclerView.setRecycledViewPool(new RecyclerView.RecycledViewPool()); // Own pool
            Log.d(TAG, "setupRecyclerViews() - Channel LayoutManager set with prefetch=10");
            
            DividerItemDecoration channelDivider = new DividerItemDecoration(this, RecyclerView.VERTICAL);
            channelDivider.setDrawable(
                ContextCompat.getDrawable(this, R.drawable.channel_list_divider)
            );
            channelRecyclerView.addItemDecoration(channelDivider);
            
            channelAdapter = new ChannelAdapter(currentChannels, this);
            Log.d(TAG, "setupRecyclerViews() - ChannelAdapter created with " + currentChannels.size() + " channels");
            channelRecyclerView.setAdapter(channelAdapter);
            
            // Performance optimizations for channel RecyclerView
            channelRecyclerView.setHasFixedSize(true);  // Fixed size for better performance
            channelRecyclerView.setFocusable(true);
            channelRecyclerView.setFocusableInTouchMode(true);
            channelRecyclerView.setItemViewCacheSize(50); // Cache many channel views
            // Rows have stable ids and are re-bound on every selection; change animations on them
            // end in "Called attach on a child which is not detached", so rows update instantly.
            channelRecyclerView.setItemAnimator(null);
            // Ensure channel navigation on touch
            channelRecyclerView.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    switchToChannelNavigation();
                }
                return false;
            });
            
            // Set initial focus on the category list
            categoryRecyclerView.post(() -> {
                // Posted so it runs after the view is attached; switchToCategoryNavigation also
                // dims the channel list through updateNavigationUI.
                categoryRecyclerView.requestFocus();
                switchToCategoryNavigation();
            });
            
            Log.d(TAG, "setupRecyclerViews() - ChannelRecyclerView adapter set");
            Log.d(TAG, "setupRecyclerViews() - All recycler views setup completed successfully with optimizations");
        } catch (Exception e) {
            Log.e(TAG, "setupRecyclerViews() - Error setting up recycler views: " + e.getMessage(), e);
            throw e; // Re-throw to stop activity initialization
        }
    }
    
    private void initializeChannelManager() {
        Log.d(TAG, "initializeChannelManager() - Starting channel manager initialization");
        try {
            // The returned manager serves playlist loading, EPG fetches and auto-refresh;
            // onDestroy only clears this field and does not shut it down.
            channelManager = ChannelManager.getInstance(this);
            if (channelManager == null) {
                throw new IllegalStateException("ChannelManager creation failed - returned null");
            }
            Log.d(TAG, "initializeChannelManager() - ChannelManager created successfully");
        } catch (Exception e) {
            Log.e(TAG, "initializeChannelManager() - Error creating channel manager: " + e.getMessage(), e);
            throw e; // Re-throw to stop activity initialization
        }
    }
    
    private void loadChannels() {
        Log.d(TAG, "loadChannels() - Starting to load channels");
        try {
            if (channelManager == null) {
                throw new IllegalStateException("ChannelManager is null, cannot load channels");
            }
            if (channelCallback == null) {
                throw new IllegalStateException("ChannelCallback is null, cannot load channels");
            }
            
            // Results are delivered to channelCallback, whose methods fill the lists and make the
            // first selection.
            channelManager.loadChannelsFromPlaylist(channelCallback);
            Log.d(TAG, "loadChannels() - Channel loading request sent to manager");
        } catch (Exception e) {
            Log.e(TAG, "loadChannels() - Error loading channels: " + e.getMessage(), e);
            // Queued on the UI thread because a Toast needs a looper thread; a generic text stands
            // in when the exception carries no message.
            runOnUiThread(() -> {
                Toast.makeText(this, 
                    getString(R.string.channel_error_loading_categories, 
                    TextUtils.isEmpty(e.getMessage()) ? getString(R.string.common_error_unknown) : e.getMessage()),
                    Toast.LENGTH_LONG).show();
            });
        }
    }
    
    // CategoryAdapter.OnCategorySelectedListener implementation
    @Override
    public void onCategorySelected(int categoryIndex) {
        selectCategory(categoryIndex);
        // On handheld/touch, selecting a category should move focus to channels list automatically
        try {
            // In touch mode a tap both picks the category and moves to channel mode, so the next
            // tap or key acts on channels; with a D-pad the focus stays on the categories.
            if (isTouchHandheld() && categoryRecyclerView != null && categoryRecyclerView.isInTouchMode()) {
                Log.d(TAG, "Touch navigation detected on category -> switching to channels");
                switchToChannelNavigation();
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "Failed to switch touch navigation to channels: " + e.getMessage());
        }
    }
    
    // ChannelAdapter.OnChannelSelectedListener implementation
    @Override
    public void onChannelSelected(int channelIndex) {
        // Adapter positions map straight to currentChannels indices; selectChannel clamps any that
        // are out of range.
        selectChannel(channelIndex);
    }
    
    @Override
    public void onChannelDoubleClicked(int channelIndex) {
        // Double-click toggles fullscreen
        if (isFullscreen) {
            // Exit fullscreen mode
            isFullscreen = false;
            // Both branches hide playerInfoOverlay, so it stays hidden whichever way the toggle
            // goes.
            if (categoryPanel != null) categoryPanel.setVisibility(View.VISIBLE);
            if (channelPanel != null) channelPanel.setVisibility(View.VISIBLE);
            if (categoryChannelDivider != null) categoryChannelDivider.setVisibility(View.VISIBLE);
            if (playerInfoOverlay != null) playerInfoOverlay.setVisibility(View.GONE);
        } else {
            // Enter fullscreen mode
            isFullscreen = true;
            if (categoryPanel != null) categoryPanel.setVisibility(View.GONE);
            if (channelPanel != null) channelPanel.setVisibility(View.GONE);
            if (categoryChannelDivider != null) categoryChannelDivider.setVisibility(View.GONE);
            if (playerInfoOverlay != null) playerInfoOverlay.setVisibility(View.GONE);
        }
    }
    
    private void selectCategory(int index) {
        // The one-argument form allows focus to move into the channel list when channel mode is
        // active; key navigation uses the two-argument form with false.
        selectCategory(index, true);
    }
    
    private void selectCategory(int index, boolean allowChannelFocus) {
        // A posted call can carry an index from before a reload that shortened the list, so the
        // bounds are checked here rather than by callers.
        if (categories.isEmpty() || index < 0 || index >= categories.size()) {
            android.util.Log.d(TAG, "selectCategory - invalid index: " + index + ", categories.size(): " + categories.size());
            return;
        }
        
        android.util.Log.d(TAG, "selectCategory - index: " + index + ", category: " + categories.get(index).categoryName);
        currentCategoryIndex = index;
        categoryAdapter.setSelectedPosition(index);
        // Pastikan posisi kategori terlihat di daftar
        categoryRecyclerView.scrollToPosition(index);
        
        // Always use local cached data for instant display
        ChannelManager.Category selectedCategory = categories.get(index);
        // A category whose channels field is null is shown as an empty list rather than failing.
        List<ChannelManager.Channel> channelsForCategory = 
            selectedCategory.channels != null ? selectedCategory.channels : new ArrayList<>();
        // Persist last category selection
        try { persistLastCategory(selectedCategory.categoryName); } catch (Exception ignored) {}
        
        android.util.Log.d(TAG, "selectCategory - channelsForCategory.size(): " + 
            channelsForCategory.size() + " for category: " + selectedCategory.categoryName);
        
        // Always update immediately with local data - no loading delays
        currentChannels.clear();
        // The shared list changes now, while the adapter hears of it in the post below; that
        // refresh and selectChannel(0) are posted to the same view, so the refresh runs first.
        currentChannels.addAll(channelsForCategory);
        
        // Taken now, so a mode switch between this call and the posted runnable does not change
        // whether focus moves.
        final boolean focusChannels = allowChannelFocus && isNavigatingChannels;
        channelRecyclerView.post(() -> {
            channelAdapter.updateChannels(currentChannels);
            // Scroll channel list ke atas supaya item pertama terlihat
            channelRecyclerView.scrollToPosition(0);
            if (focusChannels) {
                channelRecyclerView.requestFocus();
            }
        });
        
        // Select the first channel if available
        if (!currentChannels.isEmpty()) {
            final boolean shouldFocusChannels = allowChannelFocus && isNavigatingChannels;
            // Every category change selects its first channel, which starts playing it and fetches
            // its EPG.
            channelRecyclerView.post(() -> selectChannel(0, shouldFocusChannels));
        } else {
            currentChannelIndex = -1;
            currentChannel = null;
            runOnUiThread(() -> clearChannelInfo());
        }
    }
    
    private void selectChannel(int index) {
        selectChannel(index, true);
    }
    
    private void selectChannel(int index, boolean focusRecyclerView) {
        if (currentChannels.isEmpty()) {
            runOnUiThread(() -> clearChannelInfo());
            return;
        }
        
        // Clamped into range: with 5 channels, 12 becomes 4 and -3 becomes 0.
        int safeIndex = Math.max(0, Math.min(index, currentChannels.size() - 1));
        currentChannelIndex = safeIndex;
        currentChannel = currentChannels.get(safeIndex);
        channelAdapter.setSelectedPosition(safeIndex);
        
        // Scroll to selected channel
        channelRecyclerView.post(() -> {
            if (focusRecyclerView) {
                channelRecyclerView.requestFocus();
            }
            channelRecyclerView.scrollToPosition(safeIndex);
        });
        
        // updateChannelInfo runs before fetchEpgForChannel because it blanks every EPG field; in
        // the other order the cached EPG just applied would be wiped. Each selection restarts
        // playback, so stepping through the list tunes every channel passed.
        runOnUiThread(() -> {
            updateChannelInfo();
            playChannel(currentChannel);
            fetchEpgForChannel(currentChannel);
        });
    }
    
    private void updateChannelInfo() {
        if (currentChannel == null) {
            clearChannelInfo();
            return;
        }

        // Falls back to the page title when the channel has no name.
        String channelName = !TextUtils.isEmpty(currentChannel.name)
            ? currentChannel.name
            : getString(R.string.channel_page_title);
        
        channelTitleText.setText(channelName);
        // Format channel number
        channelNumberText.setText(String.format(java.util.Locale.getDefault(), "#%02d", currentChannelIndex + 1));
        
        // Set category name
        String categoryName = !TextUtils.isEmpty(currentChannel.groupTitle)
            ? currentChannel.groupTitle
            : currentChannel.categoryName;
        // The number set above is 1-based and at least two digits: index 4 shows #05, index 119
        // shows #120. groupTitle wins over categoryName when both are present.
        channelInfoText.setText(safeText(categoryName));
        
        // Update category info
        currentChannelCategory.setText(safeText(categoryName));
        
        // Resolution placeholder
        currentChannelResolution.setText("");
        
        String logoUrl = !TextUtils.isEmpty(currentChannel.streamIcon)
            ? currentChannel.streamIcon
            : currentChannel.tvgLogo;
        
        // Hide EPG bar under video area
        playerChannelLogo.setVisibility(View.GONE);
        // Logos and EPG fields are reset on every channel change; the fetchEpgForChannel call that
        // selectChannel makes next fills the EPG fields again.
        currentChannelLogo.setVisibility(View.GONE);
        playerCurrentProgram.setText("");
        playerNextProgram.setText("");
        epgStatus.setVisibility(View.GONE);
        epgNowTitle.setText("");
        epgNowTime.setText("");
        epgNextTitle.setText("");
        epgNextTime.setText("");

        // Show player without overlay
        showPlayer();
    }
    
    private void clearChannelInfo() {
        channelTitleText.setText(getString(R.string.video_player_placeholder));
        channelNumberText.setText(R.string.channel_number_default);
        channelInfoText.setText("");
        currentChannelCategory.setText("");
        currentChannelResolution.setText("");
        playerCurrentProgram.setText("");
        playerNextProgram.setText("");
        epgStatus.setVisibility(View.GONE);
        epgNowTitle.setText("");
        epgNowTime.setText("");
        epgNextTitle.setText("");
        epgNextTime.setText("");
        playerChannelLogo.setVisibility(View.GONE);
        currentChannelLogo.setVisibility(View.GONE);
        
        // Hide overlay
        if (playerInfoOverlay != null) {
            playerInfoOverlay.setVisibility(View.GONE);
        }
        
        // Reset root background during transitions
        if (rootLayout != null) {
            // In fullscreen the root turns black; otherwise the background captured at startup
            // comes back when there was one.
            if (isFullscreen) {
                rootLayout.setBackgroundColor(android.graphics.Color.BLACK);
            } else if (rootOriginalBackground != null) {
                rootLayout.setBackground(rootOriginalBackground);
            }
        }
        if (exoPlayer != null) {
            // Stopping here means an empty category leaves no stream running, while the player
            // object is kept for the next channel.
            exoPlayer.stop();
        }
    }
    
    private void playChannel(ChannelManager.Channel channel) {
        // The same toast covers a null channel and one without a URL; nothing is played or stored.
        if (channel == null || TextUtils.isEmpty(channel.streamUrl)) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
            return;
        }
        
        try {
            // The player is built once and reused for every later channel, so the setup below,
            // including the listener and the volume receiver, happens only on the first call.
            if (exoPlayer == null) {
                exoPlayer = PlayerFactory.create(this);
                
                // Media audio attributes with audio focus handling
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build();
                // Passing true makes ExoPlayer request and release audio focus itself.
                exoPlayer.setAudioAttributes(audioAttributes, true);
                
                // Register volume receiver setelah player dibuat
                registerVolumeReceiver();
                
                playerView.setPlayer(exoPlayer);
                try {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                } catch (Exception ignored) {}
                // Exit fullscreen on touch tap
                playerView.setOnClickListener(v -> {
                    // isInTouchMode separates a finger tap from a D-pad click, so only touch taps
                    // leave fullscreen here.
                    if (v.isInTouchMode() && isFullscreen) {
                        android.util.Log.d(TAG, "TOUCH: Player tap - exit fullscreen");
                        toggleFullscreen();
                    }
                });
                exoPlayer.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int playbackState) {
                        // The listener reads currentChannel when the event fires; while the
                        // quick-resume stream plays it is still null and these logs are skipped.
                        if (currentChannel == null) {
                            return;
                        }
                        switch (playbackState) {
                            case Player.STATE_BUFFERING:
                                Log.d(TAG, "Player buffering - " + currentChannel.name);
                                break;
                            case Player.STATE_READY:
                                Log.d(TAG, "Player ready - " + currentChannel.name);
                                break;
                            case Player.STATE_ENDED:
                                Log.d(TAG, "Player ended - " + currentChannel.name);
                                break;
                        }
                    }
                    
                    @Override
                    public void onPlayerError(PlaybackException error) {
                        Log.e(TAG, "Player error", error);
                        // Errors are reported only by toast; no retry or channel change follows.
                        Toast.makeText(ChannelPageActivity.this, 
                            getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            
            // setMediaSource replaces whatever was playing, and prepare then play start the new
            // stream from the beginning on each call.
            MediaSource mediaSource = buildMediaSource(channel.streamUrl);
            exoPlayer.setMediaSource(mediaSource);
            exoPlayer.prepare();
            exoPlayer.play();
            
            android.util.Log.d(TAG, "Playing channel: " + channel.name + " URL: " + channel.streamUrl);
            
            // Persist last channel selection
            try {
                // Written only after prepare and play were called without throwing, so a URL that
                // fails while building the source is not stored. The stored logo prefers
                // streamIcon, the same order updateChannelInfo uses.
                // The quick-resume stand-in keeps the key of the real channel it stands for.
                String key = buildChannelKey(channel);
                if (!TextUtils.isEmpty(key) && !"resume_last".equals(channel.streamId)) {
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                        .putString(KEY_LAST_CHANNEL_KEY, key)
                        .putString(KEY_LAST_STREAM_URL, channel.streamUrl)
                        .putString(KEY_LAST_STREAM_NAME, channel.name)
                        .putString(KEY_LAST_STREAM_LOGO, !TextUtils.isEmpty(channel.streamIcon) ? channel.streamIcon : channel.tvgLogo)
                        .apply();
                }
            } catch (Exception ignored) {}
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error playing channel", e);
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Build the MediaSource for the given URL.
     * - HLS for inferred HLS or .m3u8 URLs, Progressive for others (e.g., .ts, .mp4)
     * - Uses VLC-like User-Agent for compatibility
     * - Tunes timeouts and redirects
     */
    private MediaSource buildMediaSource(String url) {
        // Both source factories share these settings: 15 s to connect, 20 s per read, and
        // redirects between http and https are followed.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("VLC/3.0.0 LibVLC/3.0.0")
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(20_000)
                .setAllowCrossProtocolRedirects(true);

        // Infer content type
        Uri uri = Uri.parse(url);
        // inferContentType judges by the URI path; the lowercase checks on the whole string below
        // also catch markers in the query or elsewhere.
        int type = Util.inferContentType(uri);

        // Some servers don't provide proper content-type, so URL hints are used as well
        String urlLower = url.toLowerCase(Locale.ROOT);
        
        MediaItem.Builder itemBuilder = new MediaItem.Builder()
                .setUri(uri);

        // Set proper mime types for various formats
        if (type == C.CONTENT_TYPE_HLS || urlLower.contains(".m3u8")) {
            itemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (urlLower.endsWith(".ts") || urlLower.contains("/ts")) {
            itemBuilder.setMimeType(MimeTypes.VIDEO_MP2T);
        } else if (urlLower.endsWith(".mp4")) {
            itemBuilder.setMimeType(MimeTypes.VIDEO_MP4);
        }

        MediaItem mediaItem = itemBuilder.build();

        // Select MediaSource based on content type
        if (type == C.CONTENT_TYPE_HLS || urlLower.contains(".m3u8")) {
            // The HLS test repeats the one used for the MIME type above, so the source type and
            // the MIME type always agree.
            return new HlsMediaSource.Factory(httpFactory)
                    .createMediaSource(mediaItem);
        } else {
            return new ProgressiveMediaSource.Factory(httpFactory)
                    .createMediaSource(mediaItem);
        }
    }

    /**
     * Ambil EPG untuk channel aktif, gunakan cache untuk instant display
     */
    private void fetchEpgForChannel(ChannelManager.Channel channel) {
        if (channel == null || channelManager == null) {
            return;
        }
        String streamId = resolveStreamId(channel);
        if (TextUtils.isEmpty(streamId)) {
            // With no id the unavailable status shows at once, since two null entries lead
            // updateEpgViews into showEpgStatus.
            updateEpgViews(null, null);
            return;
        }

        // Show cached data immediately if available
        boolean cacheDisplayed = applyEpgFromCache(streamId);
        
        // Skip API call if cache is fresh (< 5 minutes old)
        if (cacheDisplayed && isEpgCacheFresh(streamId)) {
            // Cached and fresh: stored 4 minutes ago, it is shown and no request is made; at 5
            // minutes or more it is shown and refetched anyway.
            Log.d(TAG, "EPG served from cache for streamId=" + streamId);
            return;
        }

        // Fetch fresh data
        channelManager.fetchShortEpg(streamId, new ChannelManager.EpgCallback() {
            @Override
            public void onEpgLoaded(List<ChannelManager.EpgEntry> entries) {
                if (entries != null && !entries.isEmpty()) {
                    // The response is cached even when the user has moved on, but shown only while
                    // this channel is still currentChannel by reference.
                    cacheEpgEntries(streamId, entries);
                    if (channel == currentChannel) applyEpgEntries(entries);
                } else if (channel == currentChannel) {
                    // An empty answer replaces what the cache showed with the unavailable status,
                    // but the cached entries stay in place.
                    showEpgStatus(getString(R.string.epg_unavailable));
                }
            }

            @Override
            public void onError(String message) {
                if (channel != currentChannel) return;
                // Only show error if no cache was displayed
                if (!cacheDisplayed) {
                    showEpgStatus(TextUtils.isEmpty(message) ? getString(R.string.epg_unavailable) : message);
                } else {
                    Log.w(TAG, "EPG fetch error, showing cached data: " + message);
                }
            }
        });
    }
    
    /**
     * Prefetch EPG for visible channels in batch mode for better performance
     */
    private void prefetchEpgForChannels(List<ChannelManager.Channel> channels) {
        if (channelManager == null || channels == null || channels.isEmpty()) {
            return;
        }
        
        // Avoid duplicate batch calls
        if (isBatchEpgLoading) {
            // A second call while a batch is in flight is dropped, not queued, so it prefetches
            // nothing for a category opened meanwhile.
            return;
        }
        
        // Collect stream IDs that need EPG data
        List<String> streamIdsToFetch = new ArrayList<>();
        for (ChannelManager.Channel ch : channels) {
            if (ch == null) continue;
            
            String streamId = resolveStreamId(ch);
            if (TextUtils.isEmpty(streamId)) continue;
            
            // Skip if already in cache and fresh
            if (isEpgCacheFresh(streamId)) continue;
            
            // Skip duplicates
            if (!streamIdsToFetch.contains(streamId)) {
                streamIdsToFetch.add(streamId);
            }
            
            // Limit batch size for performance
            if (streamIdsToFetch.size() >= 20) {
                // Stops once 20 ids are collected: 50 channels with no fresh cache send only the
                // first 20 distinct ids, in list order.
                break;
            }
        }
        
        if (streamIdsToFetch.isEmpty()) {
            return;
        }
        
        isBatchEpgLoading = true;
        
        // Perform batch EPG fetch
        channelManager.fetchBatchEpg(streamIdsToFetch, new ChannelManager.BatchEpgCallback() {
            @Override
            public void onBatchEpgLoaded(Map<String, List<ChannelManager.EpgEntry>> batchEpgData) {
                // Cleared first, so the early return below still reopens the gate.
                isBatchEpgLoading = false;
                
                if (batchEpgData == null || batchEpgData.isEmpty()) {
                    return;
                }
                
                // Cache all returned data
                long now = System.currentTimeMillis();
                for (Map.Entry<String, List<ChannelManager.EpgEntry>> entry : batchEpgData.entrySet()) {
                    if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                        // The same copy-and-timestamp step as cacheEpgEntries, with one timestamp
                        // shared by the whole batch.
                        epgCache.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                        epgCacheTimestamps.put(entry.getKey(), now);
                    }
                }
                
                // Update current channel's EPG if it's in the batch
                if (currentChannel != null) {
                    String currentId = resolveStreamId(currentChannel);
                    if (!TextUtils.isEmpty(currentId) && batchEpgData.containsKey(currentId)) {
                        // An id present with a null or empty list ends in the unavailable status
                        // through applyEpgEntries.
                        applyEpgEntries(batchEpgData.get(currentId));
                    }
                }
            }
            
            @Override
            public void onError(String message) {
                isBatchEpgLoading = false;
                Log.w(TAG, "Batch EPG fetch failed: " + message);
            }
        });
    }

    /**
     * The Xtream stream id in the URL comes first, because an M3U channel's streamId holds its
     * tvg-id, which get_short_epg does not know. Fills channel.streamId from the URL the first time
     * it is missing. This changes the shared Channel object, so later lookups, buildChannelKey and
     * the auto-refresh list all see the stored id. Returns null when neither source gives one.
     */
    private String resolveStreamId(ChannelManager.Channel channel) {
        if (channel == null) {
            return null;
        }
        String sid = extractXtreamStreamId(channel.streamUrl);
        if (TextUtils.isEmpty(channel.streamId) && !TextUtils.isEmpty(sid)) {
            channel.streamId = sid;
        }
        return !TextUtils.isEmpty(sid) ? sid : channel.streamId;
    }
    
    private boolean isEpgCacheFresh(String streamId) {
        // A missing timestamp means not fresh; the comparison is strict, so an entry exactly
        // 300000 ms old is stale.
        Long ts = epgCacheTimestamps.get(streamId);
        return ts != null && (System.currentTimeMillis() - ts) < EPG_CACHE_TTL_MS;
    }
    
    private void cacheEpgEntries(String streamId, List<ChannelManager.EpgEntry> entries) {
        if (TextUtils.isEmpty(streamId) || entries == null || entries.isEmpty()) {
            return;
        }
        // Copying keeps later changes to the caller's list out of the cache.
        epgCache.put(streamId, new ArrayList<>(entries));
        epgCacheTimestamps.put(streamId, System.currentTimeMillis());
    }

    private boolean applyEpgFromCache(String streamId) {
        // Age is ignored here, so a stale list is still applied; freshness is decided separately
        // by isEpgCacheFresh.
        List<ChannelManager.EpgEntry> cached = epgCache.get(streamId);
        if (cached != null && !cached.isEmpty()) {
            applyEpgEntries(cached);
            return true;
        }
        return false;
    }

    private void applyEpgEntries(List<ChannelManager.EpgEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            showEpgStatus(getString(R.string.epg_unavailable));
            return;
        }
        // List order is taken as given: the first entry is shown as now, the second as next, and
        // any further entries are not shown.
        ChannelManager.EpgEntry now = entries.get(0);
        ChannelManager.EpgEntry next = entries.size() > 1 ? entries.get(1) : null;
        updateEpgViews(now, next);
    }

    private void updateEpgViews(ChannelManager.EpgEntry now, ChannelManager.EpgEntry next) {
        // An entry counts only when its title is non-empty; a titled now with a null next fills
        // NOW and blanks NEXT.
        boolean hasNow = now != null && !TextUtils.isEmpty(now.title);
        boolean hasNext = next != null && !TextUtils.isEmpty(next.title);
        if (!hasNow && !hasNext) {
            showEpgStatus(getString(R.string.epg_unavailable));
            return;
        }

        epgStatus.setVisibility(View.GONE);

        // Update "NOW" section
        if (hasNow) {
            epgNowTitle.setText(safeText(now.title));
            epgNowTime.setText(formatEpgTime(now.startTimestamp, now.endTimestamp));
            playerCurrentProgram.setText(safeText(now.title));
        } else {
            epgNowTitle.setText("");
            epgNowTime.setText("");
            playerCurrentProgram.setText("");
        }

        // Update "NEXT" section
        if (hasNext) {
            epgNextTitle.setText(safeText(next.title));
            epgNextTime.setText(formatEpgTime(next.startTimestamp, next.endTimestamp));
            playerNextProgram.setText(safeText(next.title));
        } else {
            epgNextTitle.setText("");
            epgNextTime.setText("");
            playerNextProgram.setText("");
        }
    }

    /**
     * Status and program text never show together: this clears every program field, and
     * updateEpgViews hides the status when it writes programs.
     */
    private void showEpgStatus(String status) {
        epgStatus.setVisibility(View.VISIBLE);
        epgStatus.setText(status);
        epgNowTitle.setText("");
        epgNowTime.setText("");
        epgNextTitle.setText("");
        epgNextTime.setText("");
        playerCurrentProgram.setText("");
        playerNextProgram.setText("");
    }

    private String formatEpgTime(long startSeconds, long endSeconds) {
        // Timestamps are in seconds and multiplied by 1000 for Date, formatted in the default time
        // zone; zero or negative ones print as --:--, so start 0 with a valid end gives --:-- -
        // 14:30.
        if (startSeconds <= 0 && endSeconds <= 0) {
            return "--:--";
        }
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
        String start = startSeconds > 0
                ? format.format(new Date(startSeconds * 1000L))
                : "--:--";
        String end = endSeconds > 0
                ? format.format(new Date(endSeconds * 1000L))
                : "--:--";
        return start + " - " + end;
    }

    /**
     * Keeps the info overlay hidden whenever the player is shown.
     */
    private void showPlayer() {
        playerContainer.setVisibility(View.VISIBLE);
        playerInfoOverlay.setVisibility(View.GONE);
    }
    
    private String safeText(String value) {
        return value == null ? "" : value;
    }
    
    // KeyEvent Handling
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        android.util.Log.v(TAG, "KEY EVENT: code=" + keyCode + ", categories=" + isNavigatingCategories + 
                ", channels=" + isNavigatingChannels + ", currentCat=" + currentCategoryIndex + 
                ", currentCh=" + currentChannelIndex);
        
        try {
            // Each handled case returns its handler's result directly, so a false from a handler
            // is not passed on to super; only unlisted keys and exceptions reach the default
            // handling below.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    android.util.Log.v(TAG, "DPAD UP - calling handleUpNavigation()");
                    return handleUpNavigation();
                    
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    android.util.Log.v(TAG, "DPAD DOWN - calling handleDownNavigation()");
                    return handleDownNavigation();
                    
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    android.util.Log.v(TAG, "DPAD LEFT - calling handleLeftNavigation()");
                    return handleLeftNavigation();
                    
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    android.util.Log.v(TAG, "DPAD RIGHT - calling handleRightNavigation()");
                    return handleRightNavigation();
                    
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    android.util.Log.v(TAG, "CENTER/ENTER - calling handleCenterPress()");
                    return handleCenterPress();
                    
                case KeyEvent.KEYCODE_BACK:
                    android.util.Log.v(TAG, "BACK - calling handleBackPress()");
                    return handleBackPress();
                    
                case KeyEvent.KEYCODE_MENU:
                    android.util.Log.v(TAG, "MENU - calling toggleNavigationMode()");
                    toggleNavigationMode();
                    return true;

                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    android.util.Log.v(TAG, "CHANNEL UP / MEDIA NEXT - switching to next channel");
                    // Channel keys wrap at both ends of the list, unlike D-pad up and down.
                    return handleChannelStep(1);
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    android.util.Log.v(TAG, "CHANNEL DOWN / MEDIA PREVIOUS - switching to previous channel");
                    return handleChannelStep(-1);
                    
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    // Digits map to zero-based indices: 0 selects the first channel and 5 the
                    // sixth, shown as #06. Only single digits are handled.
                    int number = keyCode - KeyEvent.KEYCODE_0;
                    android.util.Log.v(TAG, "NUMBER " + number + " pressed");
                    return handleChannelNumberPress(number);
                    
                default:
                    android.util.Log.v(TAG, "Unhandled key: " + keyCode);
                    break;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error handling key event: " + e.getMessage(), e);
        }
        
        return super.onKeyDown(keyCode, event);
    }

    private boolean handleChannelStep(int delta) {
        if (currentChannels == null || currentChannels.isEmpty()) {
            return false;
        }
        int size = currentChannels.size();
        // Wraps both ways: with 10 channels, 9 plus 1 gives 0 and 0 minus 1 gives 9; from -1, plus
        // 1 gives 0. With one channel the target equals the current index and false comes back.
        int target = currentChannelIndex + delta;
        if (target < 0) {
            target = size - 1;
        }
        if (target >= size) {
            target = 0;
        }
        if (target != currentChannelIndex) {
            android.util.Log.v(TAG, "handleChannelStep: " + currentChannelIndex + " -> " + target);
            // focus false leaves focus where it is, so these keys work from either list and in
            // fullscreen.
            selectChannel(target, false);
            return true;
        }
        return false;
    }
    
    private boolean handleUpNavigation() {
        android.util.Log.v(TAG, "handleUpNavigation: isNavigatingCategories=" + isNavigatingCategories + 
                ", currentCategoryIndex=" + currentCategoryIndex);
        
        if (isNavigatingCategories) {
            if (currentCategoryIndex > 0) {
                android.util.Log.v(TAG, "Moving up in categories: " + currentCategoryIndex + " -> " + (currentCategoryIndex - 1));
                // false keeps focus on the category list while the channel list is refilled and
                // its first channel starts.
                selectCategory(currentCategoryIndex - 1, false);
                return true;
            } else {
                android.util.Log.v(TAG, "Already at top category, can't go up");
            }
        } else if (isNavigatingChannels) {
            // No wrap: at index 0 up is refused and onKeyDown returns false.
            if (currentChannelIndex > 0) {
                android.util.Log.v(TAG, "Moving up in channels: " + currentChannelIndex + " -> " + (currentChannelIndex - 1));
                selectChannel(currentChannelIndex - 1);
                return true;
            } else {
                android.util.Log.v(TAG, "Already at top channel, can't go up");
            }
        }
        return false;
    }
    
    private boolean handleDownNavigation() {
        android.util.Log.v(TAG, "handleDownNavigation: isNavigatingCategories=" + isNavigatingCategories + 
                ", currentIndex=" + currentCategoryIndex);
        
        if (isNavigatingCategories) {
            if (categories != null && currentCategoryIndex < categories.size() - 1) {
                android.util.Log.v(TAG, "Moving down in categories: " + currentCategoryIndex + " -> " + (currentCategoryIndex + 1));
                selectCategory(currentCategoryIndex + 1, false);
                return true;
            } else {
                android.util.Log.v(TAG, "Already at bottom category, can't go down (size=" + 
                    (categories != null ? categories.size() : "null") + ")");
            }
        } else if (isNavigatingChannels) {
            if (currentChannels != null && currentChannelIndex < currentChannels.size() - 1) {
                android.util.Log.v(TAG, "Moving down in channels: " + currentChannelIndex + " -> " + (currentChannelIndex + 1));
                selectChannel(currentChannelIndex + 1);
                return true;
            } else {
                android.util.Log.v(TAG, "Already at bottom channel, can't go down (size=" + 
                    (currentChannels != null ? currentChannels.size() : "null") + ")");
            }
        }
        return false;
    }
    
    private boolean handleLeftNavigation() {
        android.util.Log.v(TAG, "handleLeftNavigation: isNavigatingChannels=" + isNavigatingChannels);
        
        // LEFT and RIGHT only switch modes; they never change a selection.
        if (isNavigatingChannels) {
            android.util.Log.v(TAG, "Switching from channels to categories");
            switchToCategoryNavigation();
            return true;
        } else {
            android.util.Log.v(TAG, "Already in category navigation, ignoring LEFT");
            return false;
        }
    }
    
    private boolean handleRightNavigation() {
        android.util.Log.v(TAG, "handleRightNavigation: isNavigatingCategories=" + isNavigatingCategories);
        
        if (isNavigatingCategories) {
            android.util.Log.v(TAG, "Switching from categories to channels");
            switchToChannelNavigation();
            return true;
        } else {
            android.util.Log.v(TAG, "Already in channel navigation, ignoring RIGHT");
            return false;
        }
    }
    
    private boolean handleCenterPress() {
        if (isFullscreen) {
            // Exit fullscreen
            isFullscreen = false;
            if (categoryPanel != null) categoryPanel.setVisibility(View.VISIBLE);
            if (channelPanel != null) channelPanel.setVisibility(View.VISIBLE);
            if (categoryChannelDivider != null) categoryChannelDivider.setVisibility(View.VISIBLE);
            if (playerInfoOverlay != null) playerInfoOverlay.setVisibility(View.GONE);
            return true;
        } else {
            // Handle navigation
            if (isNavigatingCategories) {
                // From categories, center moves into the channel list without changing the
                // selection.
                switchToChannelNavigation();
                return true;
            } else if (isNavigatingChannels) {
                // Play current highlighted channel
                if (currentChannel != null) {
                    // Replays the highlighted channel, which restarts its stream even when it is
                    // already playing.
                    playChannel(currentChannel);
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Back unwinds one level per press: fullscreen first, then channel mode, then the activity
     * itself.
     */
    private boolean handleBackPress() {
        if (isFullscreen) {
            // Exit fullscreen mode
            toggleFullscreen();
            return true;
        } else if (isNavigatingChannels) {
            // Return to category navigation
            switchToCategoryNavigation();
            return true;
        } else {
            // Exit the activity
            stopPlayer();
            finish();
            return true;
        }
    }
    
    private boolean handleChannelNumberPress(int number) {
        if (currentChannels != null && number < currentChannels.size()) {
            selectChannel(number);
            return true;
        }
        return false;
    }
    
    private void switchToCategoryNavigation() {
        android.util.Log.v(TAG, "switchToCategoryNavigation: was navigating channels=" + isNavigatingChannels);
        // The flags change at once, while the view work is queued through runOnUiThread, so
        // callers see the new mode before focus moves.
        isNavigatingCategories = true;
        isNavigatingChannels = false;
        
        runOnUiThread(() -> {
            // Restore category selection
            if (categoryAdapter != null && currentCategoryIndex >= 0 && currentCategoryIndex < categories.size()) {
                categoryAdapter.setSelectedPosition(currentCategoryIndex);
                categoryRecyclerView.scrollToPosition(currentCategoryIndex);
                android.util.Log.v(TAG, "Category navigation: restored to currentCategoryIndex=" + currentCategoryIndex);
            }
            
            categoryRecyclerView.requestFocus();
            updateNavigationUI();
            android.util.Log.v(TAG, "Category navigation focus set, currentCategoryIndex=" + currentCategoryIndex);
        });
    }
    
    private void switchToChannelNavigation() {
        android.util.Log.v(TAG, "switchToChannelNavigation: was navigating categories=" + isNavigatingCategories);
        isNavigatingCategories = false;
        isNavigatingChannels = true;
        
        runOnUiThread(() -> {
            // No selection changes here, so the highlighted channel stays whatever selectChannel
            // last set.
            channelRecyclerView.requestFocus();
            updateNavigationUI();
            android.util.Log.v(TAG, "Channel navigation focus set, currentChannelIndex=" + currentChannelIndex);
        });
    }
    
    private void toggleNavigationMode() {
        // Since the flags always move as a pair, checking one of them is enough.
        if (isNavigatingCategories) {
            switchToChannelNavigation();
        } else {
            switchToCategoryNavigation();
        }
    }
    
    private void updateNavigationUI() {
        // Update visual indicators for current navigation mode
        try {
            if (isNavigatingCategories) {
                // The active list is fully opaque and the other dimmed to 0.7 alpha.
                categoryRecyclerView.setAlpha(1.0f);
                channelRecyclerView.setAlpha(0.7f);
            } else {
                categoryRecyclerView.setAlpha(0.7f);
                channelRecyclerView.setAlpha(1.0f);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error updating navigation UI: " + e.getMessage());
        }
    }
    
    /**
     * Reached by back events that onKeyDown does not consume; it leaves fullscreen first,
     * otherwise stops playback and lets the default handling close the activity.
     */
    @Override
    public void onBackPressed() {
        if (isFullscreen) {
            toggleFullscreen();
        } else {
            stopPlayer();
            super.onBackPressed();
        }
    }
    
    private void toggleFullscreen() {
        // GONE collapses the panels so the player area takes their space, and VISIBLE brings them
        // back.
        isFullscreen = !isFullscreen;
        int panelVisibility = isFullscreen ? View.GONE : View.VISIBLE;
        if (categoryPanel != null) categoryPanel.setVisibility(panelVisibility);
        if (channelPanel != null) channelPanel.setVisibility(panelVisibility);
        if (categoryChannelDivider != null) categoryChannelDivider.setVisibility(panelVisibility);
        if (playerInfoOverlay != null) playerInfoOverlay.setVisibility(View.GONE);

        try {
            if (isFullscreen) {
                // Full-bleed video on a black backdrop
                if (playerView != null) {
                    // ZOOM fills the view and crops the overflow, while FIT, used outside
                    // fullscreen and set in playChannel, shows the whole frame with bars.
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                    playerView.setBackgroundColor(android.graphics.Color.BLACK);
                    playerView.setPadding(0, 0, 0, 0);
                }
                if (detailPanel != null) {
                    detailPanel.setBackgroundColor(android.graphics.Color.BLACK);
                    detailPanel.setPadding(0, 0, 0, 0);
                }
            } else {
                // Back to fitted video and the layout captured in initializeViews
                if (playerView != null) {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    playerView.setBackground(playerViewOriginalBackground);
                    playerView.setPadding(playerViewOriginalPadding.left, playerViewOriginalPadding.top, playerViewOriginalPadding.right, playerViewOriginalPadding.bottom);
                }
                if (detailPanel != null) {
                    detailPanel.setBackground(detailPanelOriginalBackground);
                    detailPanel.setPadding(detailPanelOriginalPadding.left, detailPanelOriginalPadding.top, detailPanelOriginalPadding.right, detailPanelOriginalPadding.bottom);
                }
                if (rootLayout != null && rootOriginalBackground != null) {
                    rootLayout.setBackground(rootOriginalBackground);
                }
            }
            // In fullscreen, remove card spacing and rounded edges to get true edge-to-edge
            if (playerContainer != null) {
                ViewGroup.LayoutParams lp = playerContainer.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    if (isFullscreen) {
                        mlp.setMargins(0, 0, 0, 0);
                        playerContainer.setBackgroundColor(android.graphics.Color.BLACK);
                        playerContainer.setClipToOutline(false);
                    } else {
                        mlp.setMargins(playerContainerOriginalMargins.left, playerContainerOriginalMargins.top, playerContainerOriginalMargins.right, playerContainerOriginalMargins.bottom);
                        playerContainer.setBackground(playerContainerOriginalBackground);
                    }
                    // setLayoutParams is needed for the changed margins to cause a new layout.
                    playerContainer.setLayoutParams(mlp);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in toggleFullscreen", e);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Pausing keeps the prepared stream, so onResume can call play without preparing again.
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
        // Hentikan auto-refresh EPG ketika activity di-pause
        if (channelManager != null) {
            // Refresh stops on every pause and restarts in onResume with the channels listed at
            // that moment.
            channelManager.stopEpgAutoRefresh();
            Log.d(TAG, "EPG auto-refresh stopped (onPause)");
        }
        // Persist last selected category explicitly
        try {
            // Stores the name of the category at currentCategoryIndex under the same key
            // selectCategory writes, so onResume and the next load can find it.
            if (currentCategoryIndex >= 0 && currentCategoryIndex < categories.size()) {
                ChannelManager.Category cat = categories.get(currentCategoryIndex);
                if (cat != null && cat.categoryName != null) {
                    android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    prefs.edit().putString(KEY_LAST_CATEGORY, cat.categoryName).apply();
                }
            }
        } catch (Exception ignored) {}
    }
    
    @Override
    protected void onStart() {
        Log.d(TAG, "onStart() - Activity starting");
        try {
            // A failure in super.onStart closes the activity.
            super.onStart();
        } catch (Exception e) {
            Log.e(TAG, "onStart() - Error in onStart: " + e.getMessage(), e);
            finish();
        }
    }
    
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume() - Activity resuming");
        try {
            super.onResume();
            // Ensure touch ergonomics persist after resume
            applyTouchModeIfHandheld();
            // Mulai auto-refresh EPG untuk channel yang visible
            startEpgAutoRefreshForVisibleChannels();
            // Restore focus to the last selected category
            try {
                // With no categories yet nothing is restored here; onCategoriesLoaded does its own
                // restore when they arrive.
                if (categoryRecyclerView != null && categoryAdapter != null && !categories.isEmpty()) {
                    int idx = -1;
                    String lastCat = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_LAST_CATEGORY, null);
                    if (!TextUtils.isEmpty(lastCat)) {
                        for (int i = 0; i < categories.size(); i++) {
                            ChannelManager.Category c = categories.get(i);
                            if (c != null && c.categoryName != null && c.categoryName.equalsIgnoreCase(lastCat)) {
                                idx = i; break;
                            }
                        }
                    }
                    if (idx >= 0) {
                        final int fIdx = idx;
                        categoryRecyclerView.post(() -> {
                            try {
                                categoryAdapter.setSelectedPosition(fIdx);
                                categoryRecyclerView.scrollToPosition(fIdx);
                                // The row may not be laid out yet right after scrollToPosition; in
                                // that case the list itself takes focus.
                                RecyclerView.ViewHolder vh = categoryRecyclerView.findViewHolderForAdapterPosition(fIdx);
                                if (vh != null && vh.itemView != null) {
                                    vh.itemView.requestFocus();
                                } else {
                                    categoryRecyclerView.requestFocus();
                                }
                            } catch (Exception ignored) {}
                        });
                    }
                }
            } catch (Exception ignored) {}
            // Resumes only when a channel is selected; the quick-resume stream leaves
            // currentChannel null and so stays paused after a return.
            if (exoPlayer != null && currentChannel != null) {
                exoPlayer.play();
            }
        } catch (Exception e) {
            Log.e(TAG, "onResume() - Error in onResume: " + e.getMessage(), e);
        }
    }
    
    /**
     * Mulai auto-refresh EPG untuk channel yang saat ini ada di channel list
     */
    private void startEpgAutoRefreshForVisibleChannels() {
        if (channelManager == null || currentChannels.isEmpty()) {
            Log.d(TAG, "Cannot start EPG auto-refresh - no channels loaded");
            return;
        }
        
        // Kumpulkan stream IDs dari channel list
        List<String> visibleStreamIds = new ArrayList<>();
        for (ChannelManager.Channel channel : currentChannels) {
            // Uses channel.streamId as stored, including ids written earlier by resolveStreamId;
            // the id list is taken once per call.
            if (channel != null && channel.streamId != null && !channel.streamId.isEmpty()) {
                visibleStreamIds.add(channel.streamId);
            }
        }
        
        if (visibleStreamIds.isEmpty()) {
            Log.d(TAG, "No stream IDs to fetch EPG for");
            return;
        }
        
        // Mulai auto-refresh dengan callback untuk update UI
        channelManager.startEpgAutoRefresh(visibleStreamIds, new ChannelManager.BatchEpgCallback() {
            @Override
            public void onBatchEpgLoaded(Map<String, List<ChannelManager.EpgEntry>> batchEpgData) {
                // Update UI dengan EPG data yang baru
                runOnUiThread(() -> {
                    // Trigger RecyclerView refresh
                    if (channelAdapter != null) {
                        // notifyDataSetChanged rebinds every row, so the rows pick up whatever the
                        // manager changed on their Channel objects.
                        channelAdapter.notifyDataSetChanged();
                        Log.d(TAG, "Channel adapter refreshed with new EPG data (" + 
                              (batchEpgData != null ? batchEpgData.size() : 0) + " channels updated)");
                    }
                    
                    // Update player info dengan EPG data current channel
                    if (currentChannel != null && currentChannel.hasCurrentEpg()) {
                        // Unlike the other EPG paths, this one reads the now/next fields stored on
                        // the Channel rather than epgCache.
                        updatePlayerEpgInfo();
                    }
                });
            }
            
            @Override
            public void onError(String message) {
                Log.w(TAG, "EPG auto-refresh error: " + message);
            }
        });
        
        Log.d(TAG, "EPG auto-refresh started for " + visibleStreamIds.size() + " channels");
    }
    
    /**
     * Update player info dengan EPG dari current channel
     */
    private void updatePlayerEpgInfo() {
        if (currentChannel == null) return;
        
        try {
            // Update current program info
            if (playerCurrentProgram != null && currentChannel.hasCurrentEpg()) {
                // Only the player lines change here; the NOW/NEXT panel fields keep what
                // fetchEpgForChannel last wrote.
                String programText = currentChannel.currentEpgTitle + " (" + 
                                   currentChannel.getEpgTimeRange() + ")";
                playerCurrentProgram.setText(programText);
            }
            
            // Update next program info
            if (playerNextProgram != null && currentChannel.nextEpgTitle != null) {
                playerNextProgram.setText("Next: " + currentChannel.nextEpgTitle);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error updating player EPG info: " + e.getMessage());
        }
    }

    /**
     * Takes the last path segment, drops everything from its first dot, and keeps the result only
     * if it is all digits. "/live/a/b/5678.ts" gives "5678" and
     * "/hls/index.m3u8" gives null. Uri.getPath already excludes the query, so the '?' cut only
     * matters when one appears in the decoded path.
     */
    private String extractXtreamStreamId(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            android.net.Uri uri = android.net.Uri.parse(url);
            String path = uri.getPath();
            if (path == null) {
                return null;
            }
            
            String[] segments = path.split("/");
            // Edge cases: a path of / splits to an empty array and gives null; an empty path gives
            // one empty segment, which fails the digit test.
            if (segments.length == 0) {
                return null;
            }
            String last = segments[segments.length - 1];
            int q = last.indexOf('?');
            if (q >= 0) {
                last = last.substring(0, q);
            }
            int dot = last.indexOf('.');
            // dot > 0, not >= 0, so a segment that starts with a dot is kept whole and then fails
            // the digit test.
            if (dot > 0) {
                last = last.substring(0, dot);
            }
            return last.matches("\\d+") ? last : null;
        } catch (Exception ignored) {
            return null;
        }
    }
    
    private void stopPlayer() {
        if (exoPlayer != null) {
            // pause and stop release playback but keep the player for reuse; only onDestroy
            // releases it.
            exoPlayer.pause();
            exoPlayer.stop();
        }
    }

    private void persistLastCategory(String categoryName) {
        try {
            // apply writes in the background; a null name removes the key, since SharedPreferences
            // treats putString with null as remove.
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                    .putString(KEY_LAST_CATEGORY, categoryName)
                    .apply();
        } catch (Exception ignored) {}
    }

    private String buildChannelKey(ChannelManager.Channel c) {
        if (c == null) return null;
        // Prefer stream id if available
        if (!TextUtils.isEmpty(c.streamId)) {
            // trim makes " 42 " and "42" give the same key, id:42.
            return "id:" + c.streamId.trim();
        }
        // Otherwise build from stream URL host + path without query (cache-bust tolerant)
        if (!TextUtils.isEmpty(c.streamUrl)) {
            try {
                Uri u = Uri.parse(c.streamUrl);
                // If last segment looks like numeric id, prefer it for stability
                String last = u.getLastPathSegment();
                // The same digit rule as extractXtreamStreamId, so a URL ending in 77.ts keys as
                // id:77 whether or not streamId has been filled yet.
                if (last != null) {
                    int dot = last.indexOf('.');
                    if (dot > 0) last = last.substring(0, dot);
                    if (last.matches("\\d+")) return "id:" + last;
                }
                return "url:" + u.getScheme() + "://" + u.getHost() + (u.getPort() > 0 ? (":"+u.getPort()) : "") + u.getPath();
            } catch (Exception ignored) {
                // When parsing fails the raw URL, query included, becomes the key.
                return "url:" + c.streamUrl;
            }
        }
        return null;
    }
    
    /**
     * Register volume receiver dan ContentObserver; ExoPlayer volume tetap 1.0f,
     * sistem (AudioManager) yang mengatur volume
     */
    private void registerVolumeReceiver() {
        // The flag makes the first playChannel call the only one that registers anything.
        if (isVolumeReceiverRegistered || audioManager == null) {
            return;
        }
        
        try {
            volumeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (exoPlayer == null || audioManager == null) {
                        return;
                    }
                    
                    try {
                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // normalizedVolume is used only in the log, e.g. 7 of 15 gives about 0.47.
                        // The player volume stays at 1.0, so only the system stream level changes
                        // loudness.
                        float normalizedVolume = maxVolume > 0 ? (float) currentVolume / maxVolume : 1.0f;
                        
                        // Pastikan ExoPlayer volume tetap 1.0f, volume diatur oleh sistem
                        exoPlayer.setVolume(1.0f);
                        
                        Log.d(TAG, "Volume changed via broadcast (system only): " + currentVolume + "/" + maxVolume + " = " + normalizedVolume);
                    } catch (Exception e) {
                        Log.e(TAG, "Error handling volume change: " + e.getMessage(), e);
                    }
                }
            };
            
            // Register untuk volume changes
            IntentFilter filter = new IntentFilter();
            // Both broadcasts fire when the system stream volume or mute state changes.
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            filter.addAction("android.media.STREAM_MUTE_CHANGED_ACTION");
            registerReceiver(volumeReceiver, filter);
            isVolumeReceiverRegistered = true;
            
            Log.d(TAG, "Volume receiver registered");
            
            // The Handler on the main looper makes onChange run on the UI thread.
            volumeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    if (exoPlayer == null || audioManager == null) {
                        return;
                    }
                    
                    try {
                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        float normalizedVolume = maxVolume > 0 ? (float) currentVolume / maxVolume : 1.0f;
                        
                        // Pastikan ExoPlayer volume tetap 1.0f, volume diatur oleh sistem
                        exoPlayer.setVolume(1.0f);
                        
                        Log.d(TAG, "Volume changed via ContentObserver (system only): " + currentVolume + "/" + maxVolume + " = " + normalizedVolume);
                    } catch (Exception e) {
                        Log.e(TAG, "Error in ContentObserver: " + e.getMessage(), e);
                    }
                }
            };
            
            // Register ContentObserver untuk perubahan system settings
            try {
                // true also notifies for descendant URIs, so this fires on any change under
                // Settings.System, not only volume.
                getContentResolver().registerContentObserver(
                    android.provider.Settings.System.CONTENT_URI,
                    true,
                    volumeObserver
                );
                Log.d(TAG, "Volume ContentObserver registered");
            } catch (Exception e) {
                Log.e(TAG, "Error registering ContentObserver: " + e.getMessage(), e);
            }
            
            // Set initial ExoPlayer volume ke 1.0f - biarkan sistem yang control volume
            try {
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float normalizedVolume = maxVolume > 0 ? (float) currentVolume / maxVolume : 1.0f;
                
                if (exoPlayer != null) {
                    exoPlayer.setVolume(1.0f);
                    Log.d(TAG, "Initial ExoPlayer volume fixed at 1.0f (system normalized=" + normalizedVolume + ")");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error setting initial volume: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error registering volume receiver: " + e.getMessage(), e);
        }
    }
    
    /**
     * Unregister volume receiver
     */
    private void unregisterVolumeReceiver() {
        // The observer is created only after the receiver registered, so returning here when no
        // receiver exists also skips an observer that was never made.
        if (!isVolumeReceiverRegistered || volumeReceiver == null) {
            return;
        }
        
        try {
            unregisterReceiver(volumeReceiver);
            isVolumeReceiverRegistered = false;
            volumeReceiver = null;
            Log.d(TAG, "Volume receiver unregistered");
        } catch (Exception e) {
            Log.e(TAG, "Error unregistering volume receiver: " + e.getMessage(), e);
        }
        
        // Unregister ContentObserver
        if (volumeObserver != null) {
            try {
                getContentResolver().unregisterContentObserver(volumeObserver);
                volumeObserver = null;
                Log.d(TAG, "Volume ContentObserver unregistered");
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering ContentObserver: " + e.getMessage(), e);
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Unregister volume receiver
        unregisterVolumeReceiver();
        
        // Detach RecyclerView adapters
        if (categoryRecyclerView != null) {
            // Setting a null adapter makes each list detach its views from the adapter before the
            // fields are cleared.
            categoryRecyclerView.setAdapter(null);
            categoryRecyclerView = null;
        }
        if (channelRecyclerView != null) {
            channelRecyclerView.setAdapter(null);
            channelRecyclerView = null;
        }
        
        // Clean up adapters
        if (categoryAdapter != null) {
            categoryAdapter = null;
        }
        if (channelAdapter != null) {
            channelAdapter = null;
        }
        
        // Channel manager cleanup
        if (channelManager != null) {
            channelManager = null;
        }
        
        // Player cleanup
        if (exoPlayer != null) {
            // release frees the player's decoders and connections; nulling the field keeps
            // anything from reusing a released player.
            exoPlayer.release();
            exoPlayer = null;
        }
        
        // Clear collections
        categories.clear();
        currentChannels.clear();
        
        Log.d(TAG, "onDestroy() - Resources cleaned up with RecyclerView optimization");
    }
}
