package com.obnolia.activities;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import com.obnolia.adapters.CategoryAdapter;
import com.obnolia.adapters.ChannelAdapter;
import com.obnolia.managers.ChannelManager;
import com.obnolia.players.SpecialFormatPlaybackManager;
import java.util.ArrayList;
import java.util.List;

public class RebuiltChannelPageActivity extends AppCompatActivity
        implements CategoryAdapter.OnCategorySelectedListener, ChannelAdapter.OnChannelSelectedListener {
    private PlayerView playerView;
    private android.view.TextureView vlcTextureView;
    private android.view.Surface vlcTextureSurface;
    private RecyclerView categoryList;
    private RecyclerView channelList;
    private View categoriesContainer;
    private View channelsContainer;
    private View epgContainer;
    private View legendBlue;
    private View legendRed;
    private View legendYellow;
    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;
    private final List<ChannelManager.Category> categoryItems = new ArrayList<>();
    private final List<ChannelManager.Channel> currentChannels = new ArrayList<>();
    private String selectedCategory;

    private boolean isFullscreen = false;
    private boolean enterFromCategoryRight = false;
    private View searchOverlay;
    private SpecialFormatPlaybackManager specialFormatManager;
    private long lastExitFullscreenAtMs = 0L;
    private long swallowOkUntilMs = 0L;
    private boolean suppressInitialCategorySelect = false;
    private boolean isMoveMode = false;
    private int currentSelectedIndex = -1;
    private boolean adultUnlocked = false;
    private String lockedCategory = null;
    private android.media.AudioManager audioManager;
    private String lastEpgNowText = "";

    private Object vlcLib;
    private Object vlcPlayer;
    private android.view.SurfaceView vlcSurfaceView;

    /**
     * Plays through libVLC by reflection only, so the app runs without the library on the
     * classpath. Any Throwable, including a missing class or method, hides the VLC views and falls
     * back to playWithExo with the same url. vlcLib is built once and kept; vlcPlayer is rebuilt
     * only after releaseVlc clears it.
     */
    private void playWithVlc(String url) {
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
            // The texture path has no SurfaceHolder, so null is passed. The SurfaceView path
            // passes its own holder. If neither view exists, no surface is set before attachViews.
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
                // Null aspect ratio and scale 0 ask libVLC for the source aspect and automatic
                // fit. Failures are ignored so playback still starts.
                mediaPlayerClass.getMethod("setAspectRatio", String.class).invoke(vlcPlayer, (Object) null);
            } catch (Throwable ignored) {
            }
            try {
                mediaPlayerClass.getMethod("setScale", float.class).invoke(vlcPlayer, 0f);
            } catch (Throwable ignored) {
            }
            try {
                // The local Media handle is released after setMedia and before play. A failure
                // here is ignored and does not block playback.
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

    /**
     * Steps run in the order stop, detach views, release, each in its own try so one failure does
     * not skip the rest. vlcLib is kept for reuse. vlcPlayer is nulled even if release threw, so
     * the next playWithVlc builds a fresh player.
     */
    private void releaseVlc() {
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

    /**
     * Logo falls back to tvgLogo when streamIcon is empty. apply() writes asynchronously and any
     * failure is ignored.
     */
    private void persistLastStreamInfo(ChannelManager.Channel channel) {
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
        // Connect timeout 15 s, read timeout 20 s. Cross-protocol redirects let an http url
        // redirect to https and back.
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
        // Only the lists and EPG panel are hidden; the player views keep their own visibility.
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
        isFullscreen = !isFullscreen;
        applyFullscreenUi();
        android.util.Log.d("RebuiltChannelPage", "UX: toggleFullscreen -> " + isFullscreen);
    }

    /**
     * OK keys from remotes, keyboards and gamepads are all treated the same.
     */
    private boolean isOkKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A
                || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT;
    }

    private void enterFullscreen() {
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
        isFullscreen = false;
        lastExitFullscreenAtMs = android.os.SystemClock.elapsedRealtime();
        // Marks a 500 ms window on the monotonic clock; exiting at 10000 ms gives swallowOkUntilMs
        // 10500.
        swallowOkUntilMs = lastExitFullscreenAtMs + 500;
        enterFromCategoryRight = false;
        try {
            if (categoryAdapter != null) {
                // Turned off before lists reappear so focus landing on category rows during the
                // restore cannot switch category. It is turned back on only at the end of the
                // channel-list post below.
                categoryAdapter.enableSelectOnFocus(false);
            }
        } catch (Exception ignored) {
        }
        // A locked category stands in when the selection was cleared, so the category row can be
        // highlighted again.
        if (TextUtils.isEmpty(selectedCategory) && !TextUtils.isEmpty(lockedCategory)) {
            selectedCategory = lockedCategory;
            android.util.Log.d("RebuiltChannelPage", "Restored selectedCategory from lockedCategory on exitFullscreen: " + selectedCategory);
        }
        applyFullscreenUi();
        android.util.Log.d("RebuiltChannelPage", "UX: exitFullscreen show lists");
        try {
            if (categoryList != null) {
                // Posted so it runs after the lists are visible again and laid out. The name match
                // ignores case and takes the first hit; no match leaves the selection untouched.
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
                        // Falls back to row 0 when the index is out of range, including an empty
                        // channel list. If the row's view holder is not laid out yet, the list
                        // itself takes focus instead.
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
        // BACK from the channel list returns to the category row; BACK from the category list
        // closes the activity. Any other focus goes to the default handler.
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
        try {
            SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
            String currentCategory = prefs.getString("live_last_category", null);
            if (!TextUtils.isEmpty(currentCategory) && isAdultCategoryName(currentCategory)) {
                return true;
            }
            boolean prefFlag = prefs.getBoolean("was_watching_adult_content", false);
            return prefFlag;
        } catch (Exception e) {
            Log.e("RebuiltChannelPage", "[SECURITY] isCurrentlyWatchingAdultContent: Error: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Handles exit from adult content by clearing state and resetting to a default category.
     */
    private void handleAdultContentExit() {
        try {
            SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
            String currentCategory = prefs.getString("live_last_category", null);
            // Cleanup only runs when the saved category is itself adult. The
            // "was_watching_adult_content" flag alone makes isCurrentlyWatchingAdultContent true
            // but does nothing here.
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
                // The channel index restarts at 0 for the new category.
                editor.putInt("live_last_channel_index", 0);
                editor.apply();
                
                Log.d("RebuiltChannelPage", "[SECURITY] resetToDefaultNormalCategory: Reset to normal category: " + normalCategoryName);
            }
        } catch (Exception e) {
            Log.e("RebuiltChannelPage", "[SECURITY] resetToDefaultNormalCategory: Error: " + e.getMessage(), e);
        }
    }

}
