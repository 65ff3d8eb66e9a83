package com.obnolia.activities;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import com.obnolia.adapters.CategoryAdapter;
import com.obnolia.adapters.ChannelAdapter;
import com.obnolia.managers.ChannelManager;
import com.obnolia.managers.SettingsManager;
import com.obnolia.players.SpecialFormatPlaybackManager;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilt ChannelPage activity.
 * - Uses ExoPlayer as the live player (sets PlayerView visible when starting), with VLC as a fallback
 */
public class RebuiltChannelPageActivity extends AppCompatActivity
        implements CategoryAdapter.OnCategorySelectedListener, ChannelAdapter.OnChannelSelectedListener {

    private ExoPlayer exoPlayer;
    private SurfaceView vlcSurfaceView;
    private TextureView vlcTextureView;
    private Object vlcPlayer; // org.videolan.libvlc.MediaPlayer instance (reflection)
    private Object vlcVideoLayoutListener;
    private Runnable vlcResolutionPoller;
    private int vlcResolutionPollAttempts = 0;
    private PlayerView playerView;
    private View playerInfoOverlay;
    private TextView overlayResolution;
    
    private RecyclerView categoryList;
    private RecyclerView channelList;

    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;
    private SettingsManager settingsManager;
    private SpecialFormatPlaybackManager specialFormatManager;
    private final List<ChannelManager.Channel> currentChannels = new ArrayList<>();
    private final List<ChannelManager.Channel> allChannelsMaster = new ArrayList<>();

    // PERF: remember last key-press timestamp for simple latency measurement
    private long lastSelectTs = -1L;
    private boolean suppressNextPlayerErrorToast = false;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private int currentSelectedIndex = -1;

    private int lastVideoWidth = 0;
    private int lastVideoHeight = 0;

    // Numeric zap-by-number state
    private final StringBuilder numberInputBuffer = new StringBuilder();
    private long lastNumberInputTimeMs = 0L;
    private final Runnable commitNumericInputRunnable = new Runnable() {
        @Override
        public void run() { commitNumericInput(); }
    };

    private void playWithExo(String url) {
        // Stop any pending VLC resolution polling
        stopVlcResolutionPolling();
        
        // Create ExoPlayer
        if (exoPlayer == null) {
            // Buffering is by time: start after 750 ms, resume after a stall at 1 s, and keep 5 to
            // 15 s ahead; -1 leaves the byte target unset, and time thresholds win over size.
            LoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(5000, 15000, 750, 1000)
                    .setTargetBufferBytes(-1)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();
            androidx.media3.common.AudioAttributes audioAttrs =
                    new androidx.media3.common.AudioAttributes.Builder()
                            .setUsage(androidx.media3.common.C.USAGE_MEDIA)
                            .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_MOVIE)
                            .setFlags(androidx.media3.common.C.AUDIO_FLAG_AUDIBILITY_ENFORCED)
                            .build();

            // The true flag lets the player handle audio focus with these attributes; this builder
            // path runs only once, and later calls reuse the same instance and listener.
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
                @Override
                public void onPlayerError(PlaybackException error) {
                    // This is a one-shot flag: it silences only the next error, and that error
                    // also skips the VLC fallback.
                    if (suppressNextPlayerErrorToast) {
                        suppressNextPlayerErrorToast = false;
                        Log.w("RebuiltChannelPage", "Suppressing initial player error toast after quick resume");
                    } else {
                        // Check if it's a decoder failure - try VLC fallback
                        boolean isDecoderError = error.getMessage() != null && 
                            (error.getMessage().contains("Decoder failed") || 
                             error.getMessage().contains("MediaCodecVideoRenderer") ||
                             error.getMessage().contains("MediaCodecVideoDecoderException"));
                        
                        // Decoder failures are recognised only by message text, so an error with a
                        // null message never takes the VLC path.
                        if (isDecoderError && isVlcAvailable()) {
                            Log.w("RebuiltChannelPage", "ExoPlayer decoder failed - trying VLC fallback for MPEG2/special formats");
                            try {
                                // Get current channel from currentSelectedIndex
                                if (currentSelectedIndex >= 0 && currentSelectedIndex < currentChannels.size()) {
                                    ChannelManager.Channel currentChannel = currentChannels.get(currentSelectedIndex);
                                    if (currentChannel != null && !TextUtils.isEmpty(currentChannel.streamUrl)) {
                                        // Try VLC playback
                                        Log.d("RebuiltChannelPage", "Retrying with VLC: " + currentChannel.name);
                                        // Release ExoPlayer, then play with VLC
                                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                            releaseExo();
                                            playWithVlc(currentChannel.streamUrl);
                                        }, 100);
                                        // Returning here also skips the error log below.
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
                    // dt is -1 when no selection time was recorded.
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
                    // The special-format manager sees the new size before the overlay does.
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

        // Stopping first resets the reused player before the new source replaces the old one.
        try { exoPlayer.stop(); } catch (Exception ignored) {}
        androidx.media3.exoplayer.source.MediaSource mediaSource = buildMediaSource(url);
        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();
        exoPlayer.play();
        Log.d("RebuiltChannelPage", "Player: Exo prepare+play url=" + url);
        
        registerVolumeReceiver();
    }

    /**
     * Only stops and clears items; the ExoPlayer instance is kept, so playWithExo reuses it with
     * its existing listener.
     */
    private void releaseExo() {
        if (exoPlayer != null) {
            try { exoPlayer.stop(); } catch (Exception ignored) {}
            try { exoPlayer.clearMediaItems(); } catch (Exception ignored) {}
        }
        if (playerView != null) playerView.setVisibility(View.GONE);
    }

    private void handleSpecialFormatIfNeeded(int width, int height) {
        if (specialFormatManager == null || exoPlayer == null || playerView == null) {
            return;
        }
        specialFormatManager.updateVideoSizeHint(width, height);
        specialFormatManager.evaluateTracks(exoPlayer.getCurrentTracks(), exoPlayer, playerView);
    }

    private void updateVideoResolution(int width, int height) {
        lastVideoWidth = width;
        lastVideoHeight = height;
        if (overlayResolution != null) {
            String res = formatVideoResolution();
            if (!TextUtils.isEmpty(res)) {
                overlayResolution.setText(res);
                overlayResolution.setVisibility(View.VISIBLE);

                // Showing the overlay and scheduling its hide happen only on a hidden-to-visible
                // change, so size updates while it is shown do not extend the 5 s timer.
                if (playerInfoOverlay != null && playerInfoOverlay.getVisibility() != View.VISIBLE) {
                    playerInfoOverlay.setVisibility(View.VISIBLE);

                    // Cancel previous hide, then schedule new hide
                    playerInfoOverlay.removeCallbacks(hideOverlayRunnable);
                    playerInfoOverlay.postDelayed(hideOverlayRunnable, 5000);
                }
            } else {
                // A zero or negative size clears and hides the label.
                overlayResolution.setText("");
                overlayResolution.setVisibility(View.GONE);
            }
        }
    }
    private String formatVideoResolution() {
        if (lastVideoWidth > 0 && lastVideoHeight > 0) {
            return lastVideoWidth + "x" + lastVideoHeight;
        }
        return "";
    }

    // Simple Runnable to hide overlay
    private final Runnable hideOverlayRunnable = () -> {
        try {
            if (playerInfoOverlay != null) {
                playerInfoOverlay.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {}
    };
    /**
     * Numbers are 1-based in master-list order, and null entries use no number; for example [A,
     * null, B] gives A=1 and B=2. Calling this again renumbers from 1.
     */
    private void assignChannelNumbers() {
        int num = 1;
        for (ChannelManager.Channel c : allChannelsMaster) {
            if (c == null) continue;
            c.channelNumber = num++;
        }
        Log.d("RebuiltChannelPage", "Numeric zap: assigned " + (num - 1) + " channel numbers");
    }

    // === Numeric zap-by-number helpers ===

    private void handleNumericKeyInput(int digit) {
        long now = SystemClock.elapsedRealtime();

        // If previous key was long ago, start a new sequence
        if (now - lastNumberInputTimeMs > 800L) {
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
        // Each digit pushes the commit back 800 ms after the last key.
        uiHandler.postDelayed(commitNumericInputRunnable, 800L);
    }

    private void commitNumericInput() {
        if (numberInputBuffer.length() == 0) return;

        String buf = numberInputBuffer.toString();
        numberInputBuffer.setLength(0);

        int targetNumber;
        try {
            // At most 5 digits always fits in an int; leading zeros are dropped, so "007" gives 7.
            targetNumber = Integer.parseInt(buf);
        } catch (NumberFormatException e) {
            return;
        }

        // Input such as "0" or "00" gives 0, which no channel has because numbering starts at 1.
        if (targetNumber <= 0) return;

        ChannelManager.Channel target = findChannelByNumber(targetNumber);
        if (target == null) return;

        zapToChannel(target);
    }

    /**
     * This is a linear scan, and the first channel with the number wins.
     */
    private ChannelManager.Channel findChannelByNumber(int number) {
        if (allChannelsMaster.isEmpty()) return null;
        for (ChannelManager.Channel c : allChannelsMaster) {
            if (c != null && c.channelNumber == number) {
                return c;
            }
        }
        return null;
    }

    private void zapToChannel(ChannelManager.Channel channel) {
        if (channel == null) return;

        // categoryName takes precedence over groupTitle; when both are empty, the channel is
        // looked up only in the list already shown, without switching category.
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
        // found below is into currentChannels.
        updateChannelListFor(targetCat);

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
        if (channel == null || currentChannels.isEmpty()) return -1;
        for (int i = 0; i < currentChannels.size(); i++) {
            ChannelManager.Channel cc = currentChannels.get(i);
            if (cc == null) continue;
            // Identity is tried first, then an equal non-empty streamUrl, so a copy of the channel
            // in a rebuilt list still matches; with duplicate URLs the first one wins.
            if (cc == channel) return i;
            if (!TextUtils.isEmpty(cc.streamUrl) && cc.streamUrl.equals(channel.streamUrl)) {
                return i;
            }
        }
        return -1;
    }

    private void selectAndPlayChannelAt(int position) {
        if (position < 0 || position >= currentChannels.size()) return;
        // Set before onChannelSelected, because the ExoPlayer error handler reads this index to
        // pick the channel for the VLC retry.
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
        try {
            Class.forName("org.videolan.libvlc.LibVLC");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The user's VLC setting wins. Otherwise matching is case-insensitive and HLS is tested first,
     * so ".../live.ts" goes to VLC but ".../hls/live.ts" stays on ExoPlayer.
     */
    private boolean shouldUseVlcForUrl(String url) {
        // Prefer user setting if set to VLC
        try {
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

    /**
     * The proxy is created lazily and cached; if creation fails it stays null, and the next call
     * tries again.
     */
    private Object ensureVlcVideoLayoutListener() {
        if (vlcVideoLayoutListener != null) {
            return vlcVideoLayoutListener;
        }
        try {
            Class<?> listenerClass = Class.forName("org.videolan.libvlc.interfaces.IVLCVout$OnNewVideoLayoutListener");
            vlcVideoLayoutListener = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class[]{listenerClass},
                    (proxy, method, args) -> {
                        // The arguments are read as the video output, width, height, visible
                        // width, visible height and two aspect-ratio values, hence the minimum of
                        // 7.
                        if ("onNewVideoLayout".equals(method.getName()) && args != null && args.length >= 7) {
                            final int width = safeInt(args[1]);
                            final int height = safeInt(args[2]);
                            final int visibleWidth = safeInt(args[3]);
                            final int visibleHeight = safeInt(args[4]);
                            // Visible (cropped) dimensions are preferred over coded ones; for
                            // example, coded 1920x1088 with visible 1920x1080 shows "1920x1080".
                            int w = visibleWidth > 0 ? visibleWidth : width;
                            int h = visibleHeight > 0 ? visibleHeight : height;
                            if (w > 0 && h > 0) {
                                final int finalW = w;
                                final int finalH = h;
                                // Views may only be touched on the main thread, so the overlay
                                // update is posted there.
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

    /**
     * Non-numeric arguments become 0, which then falls back to the coded size or is ignored.
     */
    private static int safeInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private void startVlcResolutionPolling() {
        if (uiHandler == null) {
            return;
        }
        // Any earlier chain is cancelled first, so only one poller runs at a time.
        stopVlcResolutionPolling();
        vlcResolutionPollAttempts = 0;
        vlcResolutionPoller = new Runnable() {
            @Override
            public void run() {
                // Polling ends by itself once the VLC player is cleared.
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
                // This gives at most 12 tries: one right away and 11 more every 500 ms, ending
                // about 5.5 s after the start.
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
        if (uiHandler != null && vlcResolutionPoller != null) {
            uiHandler.removeCallbacks(vlcResolutionPoller);
        }
        vlcResolutionPoller = null;
    }

    private boolean extractVlcVideoSize() {
        try {
            if (vlcPlayer == null) {
                return false;
            }
            // libvlc is reached only through reflection, so this activity does not link against
            // libvlc and checks availability with isVlcAvailable.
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
    }}
