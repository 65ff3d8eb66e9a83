/*
 * Shows a scrollable list of TV channels, filled from the playlist URL stored in preferences or,
 * when no URL is usable, from a generated demo M3U. onCreate takes media audio focus, builds the
 * views and starts one load. getPrimaryPlaylistUrlFromPrefs picks a playlist entry and fills in
 * MAC placeholders. The URL is then streamed through OptimizedChannelManager, whose batch
 * callbacks append rows to the adapter on the main thread; the demo path reports through this
 * activity's category callbacks instead. Favorite stream ids are kept in a set stored in
 * preferences and stamped onto every batch before display. Taps open the player, volume keys drive
 * the media stream, and a playlist-changed broadcast clears the list and reloads it.
 */
package com.obnolia.activities;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.adapters.OptimizedChannelAdapter;
import com.obnolia.managers.OptimizedChannelManager;
import com.obnolia.ui.TvixSplashView;
import com.obnolia.utils.MemoryManager;
import com.obnolia.utils.PlaylistFilterUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

/**
 * Channel list screen.
 * Streams the playlist saved in preferences in batches and falls back to
 * generated demo channels when no playlist URL is available.
 */
public class OptimizedChannelPageActivity extends AppCompatActivity 
        implements OptimizedChannelManager.OptimizedCategoryCallback,
                  OptimizedChannelAdapter.OnChannelClickListener {

    private static final String TAG = "OptimizedChannelPage";
    /**
     * Preference file and key holding favorite stream ids as a string set. loadFavoriteChannels
     * reads them once during setup, and persistFavoriteChannels rewrites the whole set after every
     * toggle.
     */
    private static final String PREF_OPTIMIZED = "tvix_optimized";
    private static final String KEY_OPTIMIZED_FAVORITES = "optimized_favorites";
    
    // UI Components
    private RecyclerView channelsRecyclerView;
    /**
     * findViewById may return null here, so every use of this view and of statsText is
     * null-checked and the screen still runs without them.
     */
    private TvixSplashView loadingIndicator;
    private TextView statsText;
    
    // Managers for optimization
    private OptimizedChannelManager channelManager;
    private OptimizedChannelAdapter channelAdapter;
    private MemoryManager memoryManager;
    /**
     * Single worker thread created in initializeComponents and shut down in onDestroy.
     */
    private ExecutorService backgroundExecutor;
    private Handler mainHandler;
    /**
     * Both audio fields are set once in requestMediaAudioFocus. onStart asks for focus again and
     * onStop abandons it, each using the same request object; if building it failed, both stay
     * null and those steps are skipped.
     */
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    
    // State tracking
    private boolean isLoading = false;
    /**
     * Zero means the total is unknown, which makes updateStatsUI show the count-only text;
     * streaming sets it only when the last batch arrives.
     */
    private int totalChannels = 0;
    /**
     * Grows by each appended batch, is replaced by the category size in onCategorySelected, and is
     * reset to zero on a playlist change.
     */
    private int loadedChannels = 0;
    /**
     * Value returned by loadChannelsFromUrlStreaming; in this class it is only stored and then
     * cleared in onDestroy.
     */
    private Object streamingController; // Handle returned by the streaming loader
    /**
     * Stream ids of favorite channels. Insertion order is kept in memory, but it is saved as a
     * plain HashSet, so order does not survive a restart.
     */
    private final LinkedHashSet<String> favoriteChannelIds = new LinkedHashSet<>();
    
    /**
     * The order matters: initializeComponents finds the RecyclerView that setupRecyclerView
     * configures, and the adapter must exist before loading starts, because batch callbacks append
     * to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "OptimizedChannelPageActivity onCreate started");
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        requestMediaAudioFocus();
        
        setContentView(R.layout.activity_optimized_channel_page);
        
        initializeComponents();
        setupRecyclerView();
        
        // Start optimized channel loading
        startOptimizedChannelLoading();
    }
    
    /**
     * Favorites are read here, before any load starts, so the first batch already gets correct
     * favorite flags from applyFavoriteState.
     */
    private void initializeComponents() {
        // Initialize UI components
        channelsRecyclerView = findViewById(R.id.channelsRecyclerView);
        loadingIndicator = findViewById(R.id.loadingIndicator);
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        statsText = findViewById(R.id.statsText);
        
        // Initialize managers
        channelManager = new OptimizedChannelManager(this);
        memoryManager = MemoryManager.getInstance();
        memoryManager.initialize(this);
        loadFavoriteChannels();
        
        // Initialize background processing
        backgroundExecutor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        
        Log.d(TAG, "Components initialized successfully");
    }
    
    /**
     * Asks for permanent media focus with delayed gain allowed. The change listener is empty, so
     * losing focus later has no effect on this screen. Any exception is only logged, and the
     * fields stay null.
     */
    private void requestMediaAudioFocus() {
        try {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager == null) return;
            
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
            
            audioFocusRequest = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN
            )
                    .setAudioAttributes(attrs)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusChange -> { })
                    .setWillPauseWhenDucked(false)
                    .build();
            
            audioManager.requestAudioFocus(audioFocusRequest);
        } catch (Exception e) {
            Log.w(TAG, "Failed to request audio focus: " + e.getMessage());
        }
    }
    
    /**
     * Fetches the audio service again if requestMediaAudioFocus did not keep one. The direction is
     * ADJUST_RAISE, ADJUST_LOWER or ADJUST_TOGGLE_MUTE from dispatchKeyEvent, and FLAG_SHOW_UI
     * shows the system volume panel.
     */
    private void adjustHardwareVolume(int direction) {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        if (audioManager != null) {
            audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC, 
                    direction, 
                    AudioManager.FLAG_SHOW_UI
            );
        }
    }
    
    /**
     * The activity itself receives clicks and long clicks from the adapter. Rows are then filled
     * by updateChannels and appendChannels from the load callbacks.
     */
    private void setupRecyclerView() {
        // Setup RecyclerView with performance optimizations
        channelAdapter = new OptimizedChannelAdapter(this);
        channelAdapter.setOnChannelClickListener(this);
        
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        channelsRecyclerView.setLayoutManager(layoutManager);
        channelsRecyclerView.setAdapter(channelAdapter);
        
        // Performance optimizations
        channelsRecyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen row views bound, so short scrolls back do not rebind them.
        channelsRecyclerView.setItemViewCacheSize(20); // Cache more items
        channelsRecyclerView.setDrawingCacheEnabled(true);
        channelsRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        
        // Prefetch items ahead of scrolling
        layoutManager.setInitialPrefetchItemCount(10);
        
        Log.d(TAG, "RecyclerView setup completed with optimizations");
    }
    
    /**
     * Registering here and unregistering in onStop means playlist-change broadcasts only reload
     * the list while the screen is visible. A failed registration is ignored.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            registerReceiver(playlistChangedReceiver, new IntentFilter("com.obnolia.PLAYLIST_CHANGED"));
        } catch (Exception ignored) {}
        // onStop gives up the audio focus, so coming back asks for it again
        if (audioManager != null && audioFocusRequest != null) {
            audioManager.requestAudioFocus(audioFocusRequest);
        }
    }
    
    /**
     * If registration failed in onStart, unregisterReceiver throws; that is swallowed, as is any
     * failure while abandoning focus.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            unregisterReceiver(playlistChangedReceiver);
        } catch (Exception ignored) {}
        try {
            if (audioManager != null && audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        } catch (Exception ignored) {}
    }
    
    /**
     * Only ACTION_DOWN is handled, so each press changes the volume by one step, and held-key
     * repeats keep stepping. Returning true consumes the key so default handling does not change
     * the volume a second time. Key-up events and all other keys go to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                adjustHardwareVolume(AudioManager.ADJUST_RAISE);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                adjustHardwareVolume(AudioManager.ADJUST_LOWER);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                adjustHardwareVolume(AudioManager.ADJUST_TOGGLE_MUTE);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * With a URL, batches come back through the StreamingChannelCallback built in
     * startStreamingFromUrl. Without one, loadChannelsChunked reports through this activity's
     * onCategoriesLoaded, onCategoryChunkLoaded and onError.
     */
    private void startOptimizedChannelLoading() {
        if (isLoading) {
            Log.w(TAG, "Loading already in progress");
            return;
        }
        
        isLoading = true;
        showLoadingUI(true);
        
        Log.d(TAG, "Starting optimized channel loading (GalaTv style)");
        
        // Prefer loading from playlist URL saved in prefs (no download, streaming)
        String primaryUrl = getPrimaryPlaylistUrlFromPrefs();
        if (!TextUtils.isEmpty(primaryUrl)) {
            Log.d(TAG, "Starting streaming parse from URL (no full download/caching): " + primaryUrl);
            startStreamingFromUrl(primaryUrl);
        } else {
            Log.w(TAG, "No playlist URL found in prefs; falling back to demo generator");
            String demoM3U = generateDemoM3U();
            channelManager.loadChannelsChunked(demoM3U, this);
        }
    }

    /**
     * Expects JSON with a "urls" array of objects that carry url, id, name, type and active.
     * Entries without a url are skipped. The pick order is: id matching the preferred id (ignoring
     * case), then the first entry flagged active, then the first non-demo entry, then the first
     * entry with a url. For example, with no preferred id and entries a (inactive) and b (active),
     * b's url is returned. Any parse error returns null, which sends the caller down the demo
     * path.
     */
    private String getPrimaryPlaylistUrlFromPrefs() {
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
            String json = prefs.getString("playlist_data", null);
            if (TextUtils.isEmpty(json)) return null;
            org.json.JSONObject obj = new org.json.JSONObject(json);
            if (!obj.has("urls")) return null;
            org.json.JSONArray urls = obj.optJSONArray("urls");
            if (urls == null || urls.length() == 0) return null;

            // The preferred id comes from active_playlist_id in the same JSON; when that is absent
            // or empty, it comes from playlist_id in the settings file.
            String preferredId = obj.optString("active_playlist_id", "");
            if (TextUtils.isEmpty(preferredId)) {
                try {
                    android.content.SharedPreferences settings = getSharedPreferences("tvix_settings", MODE_PRIVATE);
                    preferredId = settings.getString("playlist_id", null);
                } catch (Exception ignore) {}
            }

            org.json.JSONObject fallback = null;
            org.json.JSONObject preferredEntry = null;
            org.json.JSONObject activeEntry = null;
            org.json.JSONObject nonDemoEntry = null;

            for (int i = 0; i < urls.length(); i++) {
                org.json.JSONObject u = urls.optJSONObject(i);
                if (u == null) continue;
                String url = u.optString("url");
                if (TextUtils.isEmpty(url)) continue;
                if (fallback == null) fallback = u;

                // An entry without an id uses its array index as a string, so the third element
                // would match a preferred id of "2".
                String id = u.optString("id", String.valueOf(i));
                if (preferredEntry == null && !TextUtils.isEmpty(preferredId) && preferredId.equalsIgnoreCase(id)) {
                    preferredEntry = u;
                }
                if (activeEntry == null && u.optBoolean("active", false)) {
                    activeEntry = u;
                }
                // The demo decision is made from id, name, type and url together.
                boolean isDemo = PlaylistFilterUtils.isAdminDemoEntry(
                    id,
                    u.optString("name", ""),
                    u.optString("type", ""),
                    url
                );
                if (!isDemo && nonDemoEntry == null) {
                    nonDemoEntry = u;
                }
            }

            org.json.JSONObject selected = null;
            if (preferredEntry != null) {
                selected = preferredEntry;
            } else if (activeEntry != null) {
                selected = activeEntry;
            } else if (nonDemoEntry != null) {
                selected = nonDemoEntry;
            } else {
                selected = fallback;
            }

            if (selected == null) {
                return null;
            }
            String finalUrl = selected.optString("url", null);
            return TextUtils.isEmpty(finalUrl) ? null : applyMacPlaceholders(finalUrl);
        } catch (Exception e) {
            Log.e(TAG, "Error reading playlist URL from prefs", e);
            return null;
        }
    }
    
    /**
     * Looks for a MAC under device_mac, then last_mac, then last_mac_address. Only if all are
     * empty does it ask DeviceManager, caching a found value under device_mac so later calls skip
     * that step. Any failure leaves the URL as it was.
     */
    private String applyMacPlaceholders(String url) {
        if (TextUtils.isEmpty(url)) return url;
        try {
            android.content.SharedPreferences dataPrefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
            String macAddress = null;
            if (dataPrefs != null) {
                macAddress = dataPrefs.getString("device_mac", null);
                if (TextUtils.isEmpty(macAddress)) {
                    macAddress = dataPrefs.getString("last_mac", null);
                }
                if (TextUtils.isEmpty(macAddress)) {
                    macAddress = dataPrefs.getString("last_mac_address", null);
                }
            }
            if (TextUtils.isEmpty(macAddress)) {
                try {
                    com.obnolia.managers.DeviceManager dm = new com.obnolia.managers.DeviceManager(this);
                    macAddress = dm.getDeviceMacAddress();
                    if (!TextUtils.isEmpty(macAddress) && dataPrefs != null) {
                        dataPrefs.edit().putString("device_mac", macAddress).apply();
                    }
                } catch (Throwable ignore) {}
            }
            return replaceMacPlaceholders(url, macAddress);
        } catch (Exception e) {
            Log.w(TAG, "applyMacPlaceholders error: " + e.getMessage());
            return url;
        }
    }

    /**
     * The MAC is normalized by removing colons, hyphens and spaces and upper-casing. Fewer than 12
     * characters leaves the URL untouched. For example, a1:b2:c3:d4:e5:f6 gives A1B2C3D4E5F6,
     * A1:B2:C3:D4:E5:F6, A1-B2-C3-D4-E5-F6 and a1b2c3d4e5f6 for the plain, colon, hyphen and lower
     * forms.
     */
    private String replaceMacPlaceholders(String url, String rawMac) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(rawMac)) {
            return url;
        }
        String macTrimmed = rawMac.trim();
        if (TextUtils.isEmpty(macTrimmed)) {
            return url;
        }
        String macPlain = macTrimmed.replace(":", "").replace("-", "").replace(" ", "").toUpperCase(Locale.getDefault());
        if (macPlain.length() < 12) {
            return url;
        }
        String macColon = formatMacWithSeparator(macPlain, ':');
        String macHyphen = formatMacWithSeparator(macPlain, '-');
        String macLowerPlain = macPlain.toLowerCase(Locale.getDefault());

        String updated = url;
        // Each token is a case-insensitive regex in which % and braces are escaped.
        // quoteReplacement keeps any $ or backslash in the MAC from being read as a group
        // reference.
        updated = updated.replaceAll("(?i)\\%MAC_COLON\\%", Matcher.quoteReplacement(macColon));
        updated = updated.replaceAll("(?i)\\{MAC_COLON\\}", Matcher.quoteReplacement(macColon));
        updated = updated.replaceAll("(?i)\\%MACCOLON\\%", Matcher.quoteReplacement(macColon));
        updated = updated.replaceAll("(?i)\\{MACCOLON\\}", Matcher.quoteReplacement(macColon));

        updated = updated.replaceAll("(?i)\\%MAC_HYPHEN\\%", Matcher.quoteReplacement(macHyphen));
        updated = updated.replaceAll("(?i)\\{MAC_HYPHEN\\}", Matcher.quoteReplacement(macHyphen));
        updated = updated.replaceAll("(?i)\\%MACHYPHEN\\%", Matcher.quoteReplacement(macHyphen));
        updated = updated.replaceAll("(?i)\\{MACHYPHEN\\}", Matcher.quoteReplacement(macHyphen));

        updated = updated.replaceAll("(?i)\\%MAC_PLAIN\\%", Matcher.quoteReplacement(macPlain));
        updated = updated.replaceAll("(?i)\\{MAC_PLAIN\\}", Matcher.quoteReplacement(macPlain));
        updated = updated.replaceAll("(?i)\\%MACPLAIN\\%", Matcher.quoteReplacement(macPlain));
        updated = updated.replaceAll("(?i)\\{MACPLAIN\\}", Matcher.quoteReplacement(macPlain));
        updated = updated.replaceAll("(?i)\\%MAC_LOWER\\%", Matcher.quoteReplacement(macLowerPlain));
        updated = updated.replaceAll("(?i)\\{MAC_LOWER\\}", Matcher.quoteReplacement(macLowerPlain));
        updated = updated.replaceAll("(?i)\\%MACLOWER\\%", Matcher.quoteReplacement(macLowerPlain));
        updated = updated.replaceAll("(?i)\\{MACLOWER\\}", Matcher.quoteReplacement(macLowerPlain));

        // Bare MAC and DEVICE_ID tokens take the upper-case plain form, while macaddress and
        // mac_address take the colon form.
        updated = updated.replaceAll("(?i)\\%MAC\\%", Matcher.quoteReplacement(macPlain));
        updated = updated.replaceAll("(?i)\\{MAC\\}", Matcher.quoteReplacement(macPlain));
        updated = updated.replaceAll("(?i)\\{mac\\}", Matcher.quoteReplacement(macPlain));
        updated = updated.replaceAll("(?i)\\%DEVICE_ID\\%", Matcher.quoteReplacement(macPlain));
        updated = updated.replaceAll("(?i)\\{DEVICE_ID\\}", Matcher.quoteReplacement(macPlain));
        updated = updated.replaceAll("(?i)\\{device_id\\}", Matcher.quoteReplacement(macPlain));
        updated = updated.replaceAll("(?i)\\{deviceid\\}", Matcher.quoteReplacement(macPlain));
        updated = updated.replaceAll("(?i)\\{macaddress\\}", Matcher.quoteReplacement(macColon));
        updated = updated.replaceAll("(?i)\\{mac_address\\}", Matcher.quoteReplacement(macColon));
        return updated;
    }

    /**
     * Only a string of exactly 12 characters is split. Other lengths are returned unchanged, so a
     * longer normalized value reaches the URL without separators. A separator goes after every
     * pair except the last, for example A1B2C3D4E5F6 with '-' becomes A1-B2-C3-D4-E5-F6.
     */
    private String formatMacWithSeparator(String macPlain, char separator) {
        if (TextUtils.isEmpty(macPlain) || macPlain.length() != 12) {
            return macPlain;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < macPlain.length(); i += 2) {
            builder.append(macPlain, i, i + 2);
            if (i + 2 < macPlain.length()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }
    
    /**
     * Every callback body runs through runOnUiThread, so the adapter, counters and views are
     * touched only on the main thread, whatever thread the manager calls back on.
     */
    private void startStreamingFromUrl(String m3uUrl) {
        Log.d(TAG, "Starting streaming M3U parse from URL: " + m3uUrl);
        
        // Start streaming parse with progress callbacks
        streamingController = channelManager.loadChannelsFromUrlStreaming(m3uUrl, new OptimizedChannelManager.StreamingChannelCallback() {
            @Override
            public void onChannelBatch(List<OptimizedChannelManager.Channel> channels, int totalParsed, boolean isComplete) {
                runOnUiThread(() -> {
                    // Update UI with new channels
                    appendChannelsWithFavorites(channels);
                    // totalChannels stays 0 while batches arrive, so the stats show only the
                    // running count. On the final batch the total is set to the loaded count;
                    // batches of 500, 500 and 200 end at 1200 of 1200.
                    loadedChannels += channels.size();
                    updateStatsUI();
                    
                    if (isComplete) {
                        showLoadingUI(false);
                        isLoading = false;
                        totalChannels = loadedChannels;
                        updateStatsUI();
                        Log.d(TAG, "Streaming M3U parse completed successfully. Total channels: " + totalChannels);
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                // After a streaming error the demo playlist is parsed in chunks, reporting to this
                // activity's category callbacks. isLoading stays true until those callbacks end
                // the load.
                Log.e(TAG, "Streaming parse error: " + error);
                runOnUiThread(() -> {
                    // Fall back to chunked parsing of the demo playlist
                    Log.w(TAG, "Streaming failed, falling back to chunked parsing");
                    String demoM3U = generateDemoM3U();
                    channelManager.loadChannelsChunked(demoM3U, OptimizedChannelPageActivity.this);
                });
            }
            
            @Override
            public void onCancelled() {
                // showError hides the indicator and clears isLoading, so a later reload is not
                // refused.
                Log.d(TAG, "Streaming parse cancelled by user");
                runOnUiThread(() -> {
                    showError(getString(R.string.status_loading_cancelled));
                });
            }
        });
    }
    
    private void loadM3UFromAPI() {
        backgroundExecutor.execute(() -> {
            try {
                Thread.sleep(2000); // Simulate network delay
                
                String demoM3U = generateDemoM3U();
                
                // Cache the M3U content
                memoryManager.putCache("cached_m3u", demoM3U, MemoryManager.CacheLevel.MAIN);
                
                mainHandler.post(() -> {
                    if (statsText != null) {
                        statsText.setText(getString(R.string.status_processing_channels));
                    }
                    channelManager.loadChannelsChunked(demoM3U, this);
                });
                
            } catch (Exception e) {
                Log.e(TAG, "Error loading M3U from API", e);
                mainHandler.post(() -> {
                    showError(getString(R.string.error_failed_to_load_playlist, e.getMessage()));
                });
            }
        });
    }
    
    // OptimizedCategoryCallback implementation
    @Override
    public void onCategoriesLoaded(List<OptimizedChannelManager.Category> categories) {
        // An empty list ends the load as an error. Otherwise only the first category's channels
        // are shown, replacing the adapter contents, while the total sums channelCount over all
        // categories. With the demo playlist, five groups of 20 give 20 shown out of 100. If the
        // first category is empty, the adapter is left as it was.
        Log.d(TAG, "Categories loaded: " + categories.size());
        
        if (categories.isEmpty()) {
            showError(getString(R.string.error_no_channels_found));
            return;
        }
        
        // Load first category immediately for fast display
        OptimizedChannelManager.Category firstCategory = categories.get(0);
        if (!firstCategory.channels.isEmpty()) {
            onCategorySelected(firstCategory);
        }
        
        // Update stats
        totalChannels = categories.stream()
                .mapToInt(cat -> cat.channelCount)
                .sum();
        updateStatsUI();
        // The chunked loader reports no chunks after this, so the load ends here.
        showLoadingUI(false);
        isLoading = false;
    }
    
    @Override
    public void onCategoryChunkLoaded(String categoryId, List<OptimizedChannelManager.Channel> channels, boolean isComplete) {
        Log.d(TAG, "Category chunk loaded: " + categoryId + " - " + channels.size() + " channels");
        
        // Update RecyclerView with new channels
        appendChannelsWithFavorites(channels);
        loadedChannels += channels.size();
        updateStatsUI();
        
        if (isComplete) {
            Log.d(TAG, "Category loading completed: " + categoryId);
            showLoadingUI(false);
            isLoading = false;
        }
    }
    
    @Override
    public void onProgressUpdate(int processedChannels, int totalChannels) {
        // Update progress without blocking UI
        Log.v(TAG, "Progress: " + processedChannels + "/" + totalChannels);
        // Progress bar is already spinning, no need for additional updates
    }
    
    @Override
    public void onError(String message) {
        Log.e(TAG, "Channel loading error: " + message);
        showError(message);
    }
    
    // OnChannelClickListener implementation
    @Override
    public void onChannelClick(OptimizedChannelManager.Channel channel, int position) {
        Log.d(TAG, "Channel clicked: " + channel.name + " at position " + position);
        playChannel(channel);
    }
    
    @Override
    public void onChannelLongClick(OptimizedChannelManager.Channel channel, int position) {
        Log.d(TAG, "Channel long clicked: " + channel.name);
        // The position is passed on so the dialog can refresh just that row after a favorite
        // toggle.
        showChannelOptionsDialog(channel, position);
    }
    
    /**
     * Favorite flags are set before the list reaches the adapter. loadedChannels is replaced by
     * the category size instead of being added to.
     */
    private void onCategorySelected(OptimizedChannelManager.Category category) {
        Log.d(TAG, "Category selected: " + category.categoryName);
        
        // Load category channels
        applyFavoriteState(category.channels);
        channelAdapter.updateChannels(category.channels);
        loadedChannels = category.channels.size();
        updateStatsUI();
    }
    
    private void showLoadingUI(boolean show) {
        if (loadingIndicator != null) {
            if (show) {
                loadingIndicator.setVisibility(View.VISIBLE);
                loadingIndicator.startAnimation();
            } else {
                loadingIndicator.stopAnimation();
                loadingIndicator.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The text that includes the total is used only when the total is known (greater than zero).
     * Memory stats are logged on every call, which means once per batch.
     */
    private void updateStatsUI() {
        if (statsText != null) {
            String stats;
            if (totalChannels > 0) {
                stats = getString(R.string.status_loaded_channels_with_total, loadedChannels, totalChannels);
            } else {
                stats = getString(R.string.status_loaded_channels_simple, loadedChannels);
            }
            statsText.setText(stats);
            
            // Log memory stats
            memoryManager.logMemoryStats();
        }
    }
    
    /**
     * Shared end point for every failure path: it stops the indicator and clears isLoading, then
     * shows a long toast.
     */
    private void showError(String message) {
        showLoadingUI(false);
        isLoading = false;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        Log.e(TAG, "Showing error to user: " + message);
    }
    
    /**
     * Generate demo M3U content for testing
     */
    private String generateDemoM3U() {
        // i % 5 spreads the 100 channels evenly, 20 per group. Channel 1 is "TV 1" in Sports, and
        // channel 5 is "Channel 5" in News.
        StringBuilder m3u = new StringBuilder();
        m3u.append("#EXTM3U\n");
        
        String[] categories = {"News", "Sports", "Movies", "Entertainment", "Music"};
        String[] sampleNames = {"Channel", "TV", "Stream", "Network", "Station"};
        
        // Generate 100 sample channels
        for (int i = 1; i <= 100; i++) {
            String category = categories[i % categories.length];
            String name = sampleNames[i % sampleNames.length] + " " + i;
            
            m3u.append("#EXTINF:-1 group-title=\"").append(category)
               .append("\" tvg-logo=\"https://example.com/logo").append(i).append(".png\"")
               .append(",").append(name).append("\n");
            m3u.append("https://example.com/stream").append(i).append(".m3u8\n");
        }
        
        Log.d(TAG, "Generated demo M3U with 100 channels");
        return m3u.toString();
    }
    
    @Override
    protected void onDestroy() {
        // ExecutorService.shutdown lets already queued work finish but accepts no new tasks.
        super.onDestroy();
        Log.d(TAG, "OptimizedChannelPageActivity onDestroy");
        
        // Drop the streaming controller reference
        if (streamingController != null) {
            streamingController = null;
        }
        
        // Clean up resources for memory optimization
        if (channelAdapter != null) {
            channelAdapter.cleanup();
        }
        
        if (channelManager != null) {
            channelManager.cleanup();
        }
        
        if (memoryManager != null) {
            memoryManager.cleanup();
        }
        
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
        }
        
        isLoading = false;
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread like the other list
     * updates.
     */
    private final BroadcastReceiver playlistChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.obnolia.PLAYLIST_CHANGED".equals(intent.getAction())) {
                Log.d(TAG, "Playlist changed broadcast received; reloading channels");
                // Cleared first; otherwise the guard in startOptimizedChannelLoading would refuse
                // the reload while a previous load is still marked as running.
                isLoading = false;
                // The old playlist's rows go first, so the new batches do not append to them.
                channelAdapter.updateChannels(null);
                loadedChannels = 0;
                totalChannels = 0;
                startOptimizedChannelLoading();
            }
        }
    };
    
    /**
     * The set returned by getStringSet is copied instead of kept, because SharedPreferences does
     * not allow changes to that instance. On any failure the favorites stay empty.
     */
    private void loadFavoriteChannels() {
        favoriteChannelIds.clear();
        try {
            SharedPreferences prefs = getSharedPreferences(PREF_OPTIMIZED, Context.MODE_PRIVATE);
            Set<String> saved = prefs.getStringSet(KEY_OPTIMIZED_FAVORITES, Collections.emptySet());
            favoriteChannelIds.addAll(new HashSet<>(saved));
        } catch (Exception ignored) {}
    }
    
    private void persistFavoriteChannels() {
        SharedPreferences prefs = getSharedPreferences(PREF_OPTIMIZED, Context.MODE_PRIVATE);
        // A fresh HashSet is stored, so later changes to favoriteChannelIds do not alter the
        // instance handed to the editor.
        prefs.edit().putStringSet(KEY_OPTIMIZED_FAVORITES, new HashSet<>(favoriteChannelIds)).apply();
    }
    
    /**
     * Changes each channel object in place. Channels without a streamId keep whatever flag they
     * already had.
     */
    private void applyFavoriteState(List<OptimizedChannelManager.Channel> channels) {
        if (channels == null || channels.isEmpty()) {
            return;
        }
        for (OptimizedChannelManager.Channel channel : channels) {
            if (channel != null && !TextUtils.isEmpty(channel.streamId)) {
                channel.isFavorite = favoriteChannelIds.contains(channel.streamId);
            }
        }
    }
    
    /**
     * Flags are set before the adapter receives the batch, so favorite rows are drawn correctly
     * the first time.
     */
    private void appendChannelsWithFavorites(List<OptimizedChannelManager.Channel> channels) {
        applyFavoriteState(channels);
        channelAdapter.appendChannels(channels);
    }
    
    /**
     * Returns the new state, or false with no change when the channel has no streamId. Each toggle
     * is saved at once.
     */
    private boolean toggleFavoriteState(OptimizedChannelManager.Channel channel) {
        if (channel == null || TextUtils.isEmpty(channel.streamId)) {
            return false;
        }
        boolean newState;
        if (favoriteChannelIds.contains(channel.streamId)) {
            favoriteChannelIds.remove(channel.streamId);
            newState = false;
        } else {
            favoriteChannelIds.add(channel.streamId);
            newState = true;
        }
        channel.isFavorite = newState;
        persistFavoriteChannels();
        return newState;
    }
    
    /**
     * A null channel or an empty stream URL shows the missing-URL toast. movie_id falls back to
     * the channel name, the title falls back to the generic options title, and the category extra
     * is added only when present. A failure to start the player is shown as a toast instead of
     * crashing.
     */
    private void playChannel(OptimizedChannelManager.Channel channel) {
        if (channel == null) {
            Toast.makeText(this, R.string.channel_missing_url_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(channel.streamUrl)) {
            Toast.makeText(this, R.string.channel_missing_url_error, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent playerIntent = new Intent(this, MoviePlayerActivity.class);
            playerIntent.putExtra("movie_id", !TextUtils.isEmpty(channel.streamId) ? channel.streamId : channel.name);
            playerIntent.putExtra("movie_title", !TextUtils.isEmpty(channel.name) ? channel.name : getString(R.string.channel_options_title));
            playerIntent.putExtra("movie_url", channel.streamUrl);
            if (!TextUtils.isEmpty(channel.categoryId)) {
                playerIntent.putExtra("movie_category_id", channel.categoryId);
            }
            startActivity(playerIntent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch player", e);
            Toast.makeText(this, getString(R.string.channel_player_error, e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The first option's label depends on the current favorite state. Index 0 toggles the favorite
     * and refreshes only that row, and index 1 copies the stream URL.
     */
    private void showChannelOptionsDialog(OptimizedChannelManager.Channel channel, int position) {
        if (channel == null) {
            return;
        }
        boolean isFavorite = favoriteChannelIds.contains(channel.streamId);
        String[] options = new String[] {
            getString(isFavorite ? R.string.channel_option_remove_favorite : R.string.channel_option_add_favorite),
            getString(R.string.channel_option_copy_url)
        };
        new AlertDialog.Builder(this)
            .setTitle(!TextUtils.isEmpty(channel.name) ? channel.name : getString(R.string.channel_options_title))
            .setItems(options, (dialog, which) -> {
                if (which == 0) {
                    boolean newState = toggleFavoriteState(channel);
                    channelAdapter.notifyChannelChanged(position);
                    int toastRes = newState ? R.string.added_to_favorites : R.string.removed_from_favorites;
                    Toast.makeText(this, getString(toastRes), Toast.LENGTH_SHORT).show();
                } else if (which == 1) {
                    copyChannelUrlToClipboard(channel.streamUrl);
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }
    
    /**
     * An empty URL gives the missing-URL toast. The clip is plain text labeled channel_url, and if
     * the clipboard service is unavailable nothing is copied and no toast appears.
     */
    private void copyChannelUrlToClipboard(String url) {
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, R.string.channel_missing_url_error, Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("channel_url", url);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, R.string.channel_url_copied, Toast.LENGTH_SHORT).show();
        }
    }
}
