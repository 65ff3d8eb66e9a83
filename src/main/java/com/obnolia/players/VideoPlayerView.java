/*
 * Wraps a Media3 ExoPlayer and its PlayerView in a FrameLayout, adding a top-right seek overlay,
 * D-pad key handling, track and subtitle selection helpers, and volume control. init builds the
 * player and registers one Player.Listener that forwards state changes to the VideoPlayerListener,
 * starts a 500 ms progress loop on READY, applies a deferred seek, and rebuilds the player once
 * per item on decoder errors. Relative seeks from key presses collect in pendingSeekOffsetMs, are
 * previewed on the overlay, and are committed after a one-second pause or on key release; a commit
 * made while the player is not READY is parked until READY. All timers share one Handler and are
 * removed in release, which runs when the view is detached.
 */
package com.obnolia.players;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.common.collect.ImmutableList;
import com.obnolia.R;
import com.obnolia.dialogs.PlayerSettingsDialog;
import com.obnolia.managers.SettingsManager;
import com.obnolia.utils.TimeFormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * VideoPlayerView using Media3 ExoPlayer for IPTV streaming
 */
public class VideoPlayerView extends FrameLayout {

    // ExoPlayer
    private ExoPlayer exoPlayer;
    /**
     * Child view that renders exoPlayer with its built-in controller turned off; the decoder
     * recovery path points it at the rebuilt player, so it always shows the current instance.
     */
    private PlayerView playerView; // Add PlayerView reference

    // Standard CBS progress bar with preview
    private LinearLayout overlayContainer;
    /**
     * Overlay text fields for position, total duration, seek target preview and video resolution,
     * all looked up from the inflated layout in initOverlayUI.
     */
    private TextView overlayCurrent, overlayDuration, overlayPreview, overlayResolution;
    /**
     * Receives the percentage from TimeFormatUtils.progressPercent, truncated to an int in
     * updateOverlayProgress.
     */
    private ProgressBar overlayProgress;

    // Special media format playback optimization
    private SpecialFormatPlaybackManager specialFormatManager;

    // Listener
    private VideoPlayerListener listener;
    private static final String TAG = "VideoPlayerView";

    // Settings
    private SettingsManager settingsManager;

    // Disable subtitles until tracks ready
    private boolean initialSubtitleDisabled = false;

    // Keep last video url for potential recovery
    private String currentVideoUrl;
    /**
     * Cleared in playVideo and set before the rebuild starts, so a second codec error on the same
     * item, or a failure during the rebuild itself, goes straight to the error report.
     */
    private boolean decoderRecoveryAttempted = false; // Decoder rebuild is tried once per item

    // Playback state
    private int currentResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    /**
     * Last requested volume, already clamped to 0..1 by setVolume; playVideo reapplies it so a new
     * item keeps the level.
     */
    private float currentVolume = 1.0f;

    // Accumulated seek support
    private long pendingSeekOffsetMs = 0; // Accumulates relative seek offsets
    /**
     * Each accumulated press removes and reposts the commit, so for example three presses 300 ms
     * apart produce one seek, 1000 ms after the third.
     */
    private static final long SEEK_COMMIT_DELAY_MS = 1000L; // Delay to allow rapid incremental presses
    /**
     * Absolute target computed when a commit happens outside READY; consumed and set back to null
     * on the next READY with playWhenReady true, and cleared by playVideo so it never carries over
     * to another item.
     */
    private Long pendingAbsoluteSeekOnReady = null; // Stores absolute seek target to apply once player READY
    /**
     * Seconds added per D-pad press; loaded from settings in init and changed only through
     * setFastSeekStepSeconds, which keeps it in 1..600.
     */
    private int fastSeekStepSeconds = 10; // Default configurable step

    /**
     * The no-argument Handler binds to the looper of the constructing thread; it carries the seek
     * commit, the progress loop and the overlay hide.
     */
    private Handler internalHandler = new Handler(); // For overlay hide etc.
    /**
     * Debounced commit, posted by accumulateSeekOffset and removed by the explicit commit, cancel
     * and release paths.
     */
    private final Runnable seekCommitRunnable = new Runnable() {
        @Override public void run() {
            commitAccumulatedSeekInternal();
        }
    };

    /**
     * Progress loop started on READY; it reposts itself every 500 ms as long as a player exists,
     * but reports to the listener and refreshes the overlay only while the player is actually
     * playing, so it keeps ticking silently through pauses.
     */
    private final Runnable progressUpdateRunnable = new Runnable() {
        @Override public void run() {
            if (exoPlayer != null && listener != null && exoPlayer.isPlaying()) {
                listener.onProgress(exoPlayer.getCurrentPosition(), exoPlayer.getDuration());
                updateOverlayProgress(false);
            }
            // Stops rescheduling once release has set exoPlayer to null; release also removes any
            // pending post.
            if (exoPlayer != null) {
                internalHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Hides the overlay; it is rescheduled with different delays: 3000 ms after a preview, 4000 ms
     * after a commit and 1500 ms after a cancel.
     */
    private final Runnable overlayHideRunnable = new Runnable() {
        @Override public void run() {
            if (overlayContainer != null) overlayContainer.setVisibility(View.GONE);
        }
    };

    /**
     * Callbacks for the hosting screen; the four abstract ones cover state and errors, while the
     * default ones let hosts ignore progress and seek events.
     */
    public interface VideoPlayerListener {
        void onPlayerReady();
        void onBuffering();
        void onBufferingEnd();
        void onPlaybackCompleted();
        /**
         * Called with a ready-to-show message by the player listener and also by playVideo for an
         * empty URL or a thrown exception.
         */
        void onPlayerError(String error);
        
        // Optional callbacks for UI updates
        default void onProgress(long currentPositionMs, long durationMs) {}
        
        // Fired repeatedly while user is accumulating rewind/forward inputs
        default void onSeekPreview(long targetPositionMs, long durationMs) {}
        // Fired once the seek has been committed to the player
        default void onSeekCommit(long finalPositionMs, long durationMs) {}
    }

    /**
     * Every constructor runs init, so the player, the PlayerView and the overlay exist as soon as
     * the view is created, before it is attached or a URL is given.
     */
    public VideoPlayerView(Context context) {
        super(context);
        init(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Order matters: the player is built before the PlayerView that renders it, the PlayerView is
     * added before the overlay so the overlay draws above it, and the listener is registered last
     * once every field it reads is set.
     */
    private void init(Context context) {
        // Initialize settings manager
        settingsManager = new SettingsManager(context);
        
        // Initialize special format manager
        specialFormatManager = new SpecialFormatPlaybackManager(context);
        
        // Initialize volume state
        currentVolume = 1.0f;

        // Load configurable seek step
        fastSeekStepSeconds = settingsManager.getFastSeekStepSeconds();

        // Create RenderersFactory with extension renderers support for better codec compatibility
        DefaultRenderersFactory rf =
                new DefaultRenderersFactory(context)
                        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                        .setEnableDecoderFallback(true)
                        .setAllowedVideoJoiningTimeMs(5000L);

        // Configure track selector for better compatibility
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        // Prefers the "tr" language code for audio and text, accepts untagged text tracks, and
        // lets selection go past video, audio and renderer limits so a track is still chosen when
        // the device reports it cannot fully handle it; video MIME preference runs HEVC, AVC,
        // MPEG-2, MPEG-4.
        DefaultTrackSelector.Parameters trackParams = trackSelector.getParameters()
                .buildUpon()
                .setPreferredAudioLanguage("tr") // Turkish audio preference; change if needed
                .setPreferredTextLanguage("tr") // Prefer Turkish subtitles by default
                .setSelectUndeterminedTextLanguage(true) // Allow undetermined language subtitles
                .setExceedVideoConstraintsIfNecessary(true)
                .setExceedAudioConstraintsIfNecessary(true)
                .setExceedRendererCapabilitiesIfNecessary(true) // For extension renderers
                .setAllowVideoNonSeamlessAdaptiveness(true)
                .setAllowAudioNonSeamlessAdaptiveness(true)
                // Prefer modern codecs for better compatibility
                .setPreferredVideoMimeTypes("video/hevc", "video/avc", "video/mpeg2", "video/mp4v-es")
                .build();
        // Parameters are set on the selector before it is handed to the ExoPlayer builder.
        trackSelector.setParameters(trackParams);

        // Configure load control for better IPTV streaming
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                3_000,    // minBufferMs (sane default)
                180_000,  // maxBufferMs (cap memory growth)
                1_500,    // bufferForPlaybackMs
                3_000     // bufferForPlaybackAfterRebufferMs
            )
            .setTargetBufferBytes(-1)                 // default target buffer size
            .setPrioritizeTimeOverSizeThresholds(true)
            .build();

        // Build ExoPlayer
        exoPlayer = new ExoPlayer.Builder(context)
                .setRenderersFactory(rf)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setSeekBackIncrementMs(15_000)
                .setSeekForwardIncrementMs(15_000)
                .setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(C.USAGE_MEDIA)
                                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                                .setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_ALL)
                                .build(),
                        true // handleAudioFocus
                )
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .setPauseAtEndOfMediaItems(false)
                .build();

        // Always start with a safe volume
        exoPlayer.setVolume(1.0f);

        // Video scaling mode
        exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);

        // Create PlayerView for video rendering
        playerView = new PlayerView(context);
        // Binds the view to the player built above; recovery repeats this for the replacement
        // player.
        playerView.setPlayer(exoPlayer);
        playerView.setUseController(false); // Disable default controls, use our custom ones
        
        // Initialize with saved resize mode from settings or default
        currentResizeMode = settingsManager != null ? settingsManager.getPlayerResizeMode() : AspectRatioFrameLayout.RESIZE_MODE_FIT;
        // Applies the saved resize mode so the first frame already uses it; later changes go
        // through setResizeMode.
        playerView.setResizeMode(currentResizeMode);

        // Focus optimization for remote control support
        playerView.setFocusable(false); // Let parent handle focus
        playerView.setFocusableInTouchMode(false); // No touch focus for TV
        
        playerView.setShowSubtitleButton(true); // Enable subtitle controls
        playerView.setShowShuffleButton(false);

        // Added first, so it is the bottom child and the overlay added in initOverlayUI stays on
        // top.
        addView(playerView);

        // Initialize overlay UI for dynamic seek HUD
        initOverlayUI(context);
        
        // Makes the first onTracksChanged of the first item turn subtitles off.
        initialSubtitleDisabled = false; // Reset the flag

        // Set up player listener
        exoPlayer.addListener(new Player.Listener() {
            // Maps player states to listener calls; STATE_IDLE has no case and is ignored.
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        if (listener != null) listener.onBuffering();
                        break;
                    case Player.STATE_READY:
                        if (listener != null) listener.onBufferingEnd();
                        // A READY reached while paused only ends buffering; it neither reports
                        // readiness nor starts the progress loop.
                        if (listener != null && exoPlayer.getPlayWhenReady()) {
                            // Removing before posting keeps a single progress loop even when READY
                            // arrives several times, for example after each rebuffer or seek.
                            listener.onPlayerReady();
                            internalHandler.removeCallbacks(progressUpdateRunnable);
                            internalHandler.postDelayed(progressUpdateRunnable, 500);
                            // Applies a seek that was committed while the player was not ready.
                            if (pendingAbsoluteSeekOnReady != null) {
                                long dur = exoPlayer.getDuration();
                                long target = pendingAbsoluteSeekOnReady;
                                // With a known duration only the upper bound is enforced, e.g.
                                // 130000 with duration 120000 seeks to 120000; with an unknown,
                                // negative duration only negatives are raised to 0, and the stored
                                // target was already clamped at 0 by clampSeekTarget.
                                if (dur > 0) {
                                    if (target > dur) target = dur;
                                } else if (target < 0) {
                                    target = 0;
                                }
                                exoPlayer.seekTo(target);
                                if (listener != null) listener.onSeekCommit(target, dur);
                                // Cleared after use so a later READY, such as after rebuffering,
                                // does not seek again.
                                pendingAbsoluteSeekOnReady = null;
                            }
                        }
                        break;
                    case Player.STATE_ENDED:
                        // Only reported; the player is not stopped or cleared here.
                        if (listener != null) listener.onPlaybackCompleted();
                        break;
                }
            }

            // Codec failures get one player rebuild per item; everything else, and codec failures
            // that cannot be rebuilt, becomes a message for the listener.
            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "Player error: " + error.getMessage(), error);
                
                // Check if it's a MediaCodec error that can be recovered
                if (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                    error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
                    (error.getMessage() != null && error.getMessage().contains("MediaCodec"))) {
                    
                    // Reached for decoder init or decoding error codes, or any message mentioning
                    // MediaCodec.
                    Log.w(TAG, "MediaCodec error detected - attempting software decoder fallback");
                    
                    // Try to recover with software decoder
                    if (exoPlayer != null && currentVideoUrl != null && !decoderRecoveryAttempted) {
                        try {
                            // Set first, so even an exception partway through the rebuild prevents
                            // another attempt for this item.
                            decoderRecoveryAttempted = true;
                            // Position, play state and volume are read before the old player is
                            // released, since a released player can no longer provide them.
                            long currentPosition = exoPlayer.getCurrentPosition();
                            boolean wasPlaying = exoPlayer.isPlaying();
                            float currentVol = exoPlayer.getVolume();
                            
                            Log.w(TAG, "Attempting recovery: position=" + currentPosition + "ms, playing=" + wasPlaying);
                            
                            // Release current player
                            exoPlayer.stop();
                            // this is the anonymous listener; it is detached from the old player
                            // and re-added to the new one so the same callbacks continue.
                            exoPlayer.clearMediaItems();
                            exoPlayer.removeListener(this);
                            // The old instance is finished here; everything below uses a newly
                            // built player.
                            exoPlayer.release();
                            
                            // Create new player with extension renderers and decoder fallback
                            Context ctx = getContext();
                            // The renderer factory keeps extension preference and decoder fallback
                            // but not the video joining time from init.
                            DefaultRenderersFactory softwareRenderer =
                                new DefaultRenderersFactory(ctx)
                                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                                    .setEnableDecoderFallback(true);
                            
                            // This selector only allows exceeding renderer capabilities; the
                            // language and MIME preferences from init are not set on it.
                            DefaultTrackSelector trackSelector = new DefaultTrackSelector(ctx);
                            DefaultTrackSelector.Parameters params = trackSelector.getParameters()
                                .buildUpon()
                                .setExceedRendererCapabilitiesIfNecessary(true)
                                .build();
                            trackSelector.setParameters(params);
                            
                            // Built without the custom load control, audio attributes, seek
                            // increments or wake mode from init, so the library defaults apply to
                            // these.
                            exoPlayer = new ExoPlayer.Builder(ctx)
                                .setRenderersFactory(softwareRenderer)
                                .setTrackSelector(trackSelector)
                                .build();
                            
                            // Repoints the visible view; without this the view would still
                            // reference the released player.
                            playerView.setPlayer(exoPlayer);
                            exoPlayer.addListener(this);
                            // Carries over the volume read from the old player rather than
                            // currentVolume.
                            exoPlayer.setVolume(currentVol);
                            
                            // Resume playback from same position
                            MediaItem mediaItem = MediaItem.fromUri(currentVideoUrl);
                            // Reloads the stored URL at the captured position so playback resumes
                            // where it failed.
                            exoPlayer.setMediaItem(mediaItem, currentPosition);
                            exoPlayer.prepare();
                            // Restores the play state captured before the release.
                            exoPlayer.setPlayWhenReady(wasPlaying);
                            
                            Log.i(TAG, "Successfully recovered with software decoder");
                            // Returning skips the codec error report below.
                            return;
                            
                        } catch (Exception e) {
                            // Falls through to the codec error report.
                            Log.e(TAG, "Failed to recover with software decoder: " + e.getMessage(), e);
                        }
                    }
                    
                    // If recovery failed or not applicable, report codec error
                    if (listener != null) {
                        // Fallback label used when the message names none of the known codecs.
                        String codec = "Bilinmeyen";
                        String errorMsg = "";
                        if (error.getMessage() != null) {
                            // Lowercasing makes the keyword checks case-insensitive; a null
                            // message leaves an empty string that matches nothing.
                            errorMsg = error.getMessage().toLowerCase();
                        }
                        
                        // Checks run top to bottom, so a message containing both "hevc" and "avc"
                        // is labelled HEVC.
                        if (errorMsg.contains("hevc") || errorMsg.contains("hvc1") || 
                            errorMsg.contains("h.265") || errorMsg.contains("h265")) {
                            codec = "HEVC (H.265)";
                        } else if (errorMsg.contains("avc") || errorMsg.contains("h264") || 
                                   errorMsg.contains("h.264")) {
                            codec = "H.264";
                        } else if (errorMsg.contains("mpeg2") || errorMsg.contains("mpeg-2")) {
                            codec = "MPEG-2";
                        } else if (errorMsg.contains("vp9")) {
                            codec = "VP9";
                        } else if (errorMsg.contains("av1")) {
                            codec = "AV1";
                        }
                        
                        // The user-facing text includes the guessed codec label and points the
                        // user to the player settings.
                        listener.onPlayerError("Video codec hatası (" + codec + "): Cihazınız bu video formatını oynatamıyor. Lütfen Ayarlar > Oynatıcı menüsünden VLC Player'ı deneyin.");
                    }
                } else if (listener != null) {
                    // Non-codec errors pass the raw exception message through, which prints as
                    // "null" when the message is absent.
                    listener.onPlayerError("Oynatma hatası: " + error.getMessage());
                }
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                // Loading also runs ahead during smooth playback, so onBuffering is only sent
                // here while the player is actually buffering. onBufferingEnd comes from
                // STATE_READY.
                if (listener != null && exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                    // Only loading starts are forwarded during STATE_BUFFERING; loading changes
                    // during playback are ignored.
                    if (isLoading) {
                        listener.onBuffering();
                    }
                }
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                // The first track change after each playVideo turns text tracks off; the user
                // turns them back on through setSubtitleTrack or setSubtitlesEnabled.
                if (!initialSubtitleDisabled) {
                    setSubtitlesEnabled(false);
                    initialSubtitleDisabled = true;
                }
                // Re-evaluate strategy anytime tracks reshuffle (e.g., adaptive down/up-switch)
                if (specialFormatManager != null) {
                    // Runs on every track change, not just the first, so the manager sees adaptive
                    // switches.
                    specialFormatManager.evaluateTracks(tracks, exoPlayer, playerView);
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // Pass format hints to special format manager for adaptive optimization
                if (specialFormatManager != null) {
                    // The manager gets the new size and then reevaluates the current tracks with
                    // it.
                    specialFormatManager.updateVideoSizeHint(videoSize.width, videoSize.height);
                    specialFormatManager.evaluateTracks(exoPlayer != null ? exoPlayer.getCurrentTracks() : null, exoPlayer, playerView);
                }
                if (overlayResolution != null) {
                    // Shown as width x height, e.g. 1920x1080.
                    overlayResolution.setText(videoSize.width + "x" + videoSize.height);
                }
            }
        });
    }

    private void initOverlayUI(Context context) {
        // Standard CBS Progress Bar Layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching so it can be added below with its own layout params.
        View overlayView = inflater.inflate(R.layout.player_seek_overlay, this, false);
        
        // Get references to overlay views
        overlayContainer = overlayView.findViewById(R.id.tvix_seek_overlay_container);
        overlayCurrent = overlayView.findViewById(R.id.tvix_seek_current);
        overlayDuration = overlayView.findViewById(R.id.tvix_seek_duration);
        overlayPreview = overlayView.findViewById(R.id.tvix_seek_preview);
        overlayResolution = overlayView.findViewById(R.id.tvix_seek_resolution);
        overlayProgress = overlayView.findViewById(R.id.tvix_seek_progress);
        
        // Hidden until a seek preview makes it visible.
        overlayContainer.setVisibility(View.GONE);
        
        // Align to top-right
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // Wrap-content box anchored at the top end corner of the player.
        lp.gravity = android.view.Gravity.TOP | android.view.Gravity.END;
        overlayView.setLayoutParams(lp);
        addView(overlayView);
    }

    private void updateOverlayProgress(boolean initial) {
        if (exoPlayer == null || overlayContainer == null) return;
        // Skips work while the overlay is hidden, so the 500 ms progress loop costs little outside
        // seeks.
        if (overlayContainer.getVisibility() != View.VISIBLE) return;
        long pos = exoPlayer.getCurrentPosition();
        long dur = exoPlayer.getDuration();
        
        overlayCurrent.setText(TimeFormatUtils.formatMs(pos));
        // An unknown or zero duration shows a placeholder instead of a formatted time.
        overlayDuration.setText("/ " + (dur > 0 ? TimeFormatUtils.formatMs(dur) : "--:--"));
        
        // Update progress bar
        float pct = TimeFormatUtils.progressPercent(pos, dur);
        // The percentage is truncated, e.g. 42.7 becomes 42.
        overlayProgress.setProgress((int) pct);
    }

    private void setupCustomControlButtons() {
    }

    private void showAudioTrackSelection() {
        // Show comprehensive player settings dialog
        if (getContext() instanceof Activity) {
            // Opens the settings dialog only when the context is an Activity; otherwise the call
            // does nothing.
            PlayerSettingsDialog dialog = new PlayerSettingsDialog(getContext(), this);
            dialog.show();
        }
    }

    private void showSubtitleTrackSelection() {
        List<String> subtitleTracks = getSubtitleTracks();
        // Shows a toast when no text tracks exist, otherwise the same settings dialog.
        if (subtitleTracks.isEmpty()) {
            Toast.makeText(getContext(), getContext().getString(R.string.video_no_subtitles_available), Toast.LENGTH_SHORT).show();
        } else {
            // Use the comprehensive settings dialog instead
            showAudioTrackSelection();
        }
    }

    public void setVideoPlayerListener(VideoPlayerListener listener) {
        // Replaces any earlier listener; null is allowed since every call site checks for it.
        this.listener = listener;
    }

    public void setResizeMode(int resizeMode) {
        // Cached so getResizeMode answers even without a view; this does not save the mode to
        // settings.
        this.currentResizeMode = resizeMode;
        if (playerView != null) {
            playerView.setResizeMode(resizeMode);
        }
    }

    public int getResizeMode() {
        return currentResizeMode;
    }

    public void playVideo(String videoUrl) {
        // Starts at the default position of the item.
        playVideo(videoUrl, 0);
    }

    /**
     * Check if an HEVC (H.265) decoder is available on this device
     */
    private boolean isHEVCSupported() {
        // Asks for a non-secure, non-tunneling H.265 decoder; any exception during the query
        // counts as unsupported.
        try {
            androidx.media3.exoplayer.mediacodec.MediaCodecInfo decoderInfo = 
                MediaCodecUtil.getDecoderInfo(
                    MimeTypes.VIDEO_H265, false, false);
            return decoderInfo != null;
        } catch (Exception e) {
            Log.w(TAG, "HEVC decoder not available: " + e.getMessage());
            return false;
        }
    }

    public void playVideo(String videoUrl, long startPositionMs) {
        // Null or empty URLs are reported to the listener and leave the current item untouched.
        if (videoUrl == null || videoUrl.isEmpty()) {
            Log.e(TAG, "Invalid video URL");
            if (listener != null) {
                listener.onPlayerError("Invalid video URL");
            }
            return;
        }

        try {
            // Store URL for potential recovery
            currentVideoUrl = videoUrl;
            
            // Reset subtitle flag for new video
            initialSubtitleDisabled = false;
            // Clears per-item state so a deferred seek or a used-up recovery attempt from the
            // previous item does not apply to this one.
            pendingAbsoluteSeekOnReady = null;
            decoderRecoveryAttempted = false;
            
            // Check for HEVC codec support before playing
            String lowerUrl = videoUrl.toLowerCase();
            // A URL-based hint only; an unsupported result is logged and playback continues either
            // way.
            if (lowerUrl.contains("hevc") || lowerUrl.contains("h265") || 
                lowerUrl.contains("hvc1")) {
                if (!isHEVCSupported()) {
                    Log.w(TAG, "HEVC video detected but hardware decoder not available - will attempt software fallback");
                }
            }
            
            // Create MediaItem
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(videoUrl));
            
            // Zero or negative start positions use the default start of the item.
            if (startPositionMs > 0) {
                exoPlayer.setMediaItem(mediaItem, startPositionMs);
            } else {
                exoPlayer.setMediaItem(mediaItem);
            }
            
            // prepare begins loading; with playWhenReady true the READY callback then reports
            // readiness and starts the progress loop.
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
            
            // Preserve volume when starting new video
            exoPlayer.setVolume(currentVolume);
            
            Log.d(TAG, "Playing video with Media3 ExoPlayer (HEVC hardware + software decoder fallback): " + videoUrl);
            
        } catch (Exception e) {
            // Any exception from building or setting the item is turned into a localized listener
            // message containing its reason.
            Log.e(TAG, "Error playing video: " + e.getMessage());
            if (listener != null) {
                String msg = getContext().getString(R.string.video_player_error_with_reason, e.getMessage());
                listener.onPlayerError(msg);
            }
        }
    }

    public void stopVideo() {
        if (exoPlayer != null) {
            // Stops and clears the item; the player stays usable for a later playVideo.
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
        }
    }

    public void pauseVideo() {
        if (exoPlayer != null) {
            // Pausing only clears playWhenReady, so the player keeps its buffer and position.
            exoPlayer.setPlayWhenReady(false);
        }
    }

    public void resumeVideo() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    public void pause() {
        // Alias kept alongside pauseVideo; both behave the same.
        pauseVideo();
    }

    public void resume() {
        resumeVideo();
    }

    public void stop() {
        stopVideo();
    }

    public void seekBackward(long millis) {
        if (exoPlayer != null) {
            long currentPosition = exoPlayer.getCurrentPosition();
            // Clamped at 0, e.g. position 5000 with millis 10000 seeks to 0.
            long newPosition = Math.max(0, currentPosition - millis);
            exoPlayer.seekTo(newPosition);
        }
    }

    public void seekForward(long millis) {
        if (exoPlayer != null) {
            long currentPosition = exoPlayer.getCurrentPosition();
            long duration = exoPlayer.getDuration();
            // Does nothing when the duration is unknown or zero; otherwise clamps, e.g. 110000 +
            // 15000 with duration 120000 seeks to 120000.
            if (duration > 0) {
                long newPosition = Math.min(duration, currentPosition + millis);
                exoPlayer.seekTo(newPosition);
            }
        }
    }

    // ----------------- Accumulated / Preview Seek Logic -----------------
    public void accumulateSeekForwardSeconds(int seconds) { // positive
        // Seconds become milliseconds, e.g. 10 becomes 10000.
        accumulateSeekOffset(seconds * 1000L);
    }

    public void accumulateSeekBackwardSeconds(int seconds) { // negative
        // Negated so backward presses subtract from the same accumulated offset.
        accumulateSeekOffset(-seconds * 1000L);
    }

    private void accumulateSeekOffset(long deltaMs) {
        // The preview is recomputed from the live position on every press, so the target follows
        // playback, e.g. at 60000 with three 10 s presses the offset is 30000 and the preview
        // 90000.
        if (exoPlayer == null) return;
        pendingSeekOffsetMs += deltaMs;
        long duration = exoPlayer.getDuration();
        long current = exoPlayer.getCurrentPosition();
        long previewTarget = clampSeekTarget(current + pendingSeekOffsetMs, duration);
        // Hosts get each intermediate target; nothing is sent to the player until the commit.
        if (listener != null) listener.onSeekPreview(previewTarget, duration);
        // Internal overlay update
        if (overlayContainer != null) {
            // Shows the overlay and pushes its hide back to 3000 ms after the latest press.
            overlayContainer.setVisibility(View.VISIBLE);
            overlayPreview.setText("\u00BB " + TimeFormatUtils.formatMs(previewTarget));
            internalHandler.removeCallbacks(overlayHideRunnable);
            internalHandler.postDelayed(overlayHideRunnable, 3000);
        }
        // Reset debounce timer
        internalHandler.removeCallbacks(seekCommitRunnable);
        // Each press restarts the commit countdown.
        internalHandler.postDelayed(seekCommitRunnable, SEEK_COMMIT_DELAY_MS);
    }

    private long clampSeekTarget(long target, long duration) {
        // Negative targets become 0, e.g. -5000 becomes 0; a known duration caps the top, e.g.
        // 130000 becomes 120000 when the duration is 120000.
        if (target < 0) return 0;
        if (duration > 0 && target > duration) return duration;
        return target;
    }

    private void commitAccumulatedSeekInternal() {
        if (exoPlayer == null) return;
        // Nothing to do after a cancel or when presses cancel out, e.g. one forward and one
        // backward step of 10 s.
        if (pendingSeekOffsetMs == 0) return;
        long duration = exoPlayer.getDuration();
        long current = exoPlayer.getCurrentPosition();
        // The offset is turned into an absolute target here, so a deferred seek lands on this
        // position rather than being recomputed later.
        long finalTarget = clampSeekTarget(current + pendingSeekOffsetMs, duration);
        // Seeks right away only when READY; otherwise the target waits for the READY case in the
        // listener.
        if (exoPlayer.getPlaybackState() == Player.STATE_READY) {
            exoPlayer.seekTo(finalTarget);
            if (listener != null) listener.onSeekCommit(finalTarget, duration);
        } else {
            // Defer until READY
            pendingAbsoluteSeekOnReady = finalTarget;
        }
        // Update overlay to final static view
        if (overlayPreview != null) {
            // Clears the preview and shows the committed position for 4000 ms before hiding.
            overlayPreview.setText("");
            updateOverlayProgress(false);
            internalHandler.removeCallbacks(overlayHideRunnable);
            internalHandler.postDelayed(overlayHideRunnable, 4000);
        }
        // Reset in both branches, so the next press starts from zero.
        pendingSeekOffsetMs = 0; // reset after commit
    }

    public void commitAccumulatedSeek() { // Force immediate commit (e.g., seek key released)
        // Removes the pending debounce so the commit cannot run a second time.
        internalHandler.removeCallbacks(seekCommitRunnable);
        commitAccumulatedSeekInternal();
    }

    public void cancelAccumulatedSeek() { // Reset without seeking
        // Drops the offset without seeking; the overlay hides after 1500 ms.
        internalHandler.removeCallbacks(seekCommitRunnable);
        pendingSeekOffsetMs = 0;
        if (overlayPreview != null) {
            overlayPreview.setText("");
            internalHandler.removeCallbacks(overlayHideRunnable);
            internalHandler.postDelayed(overlayHideRunnable, 1500);
        }
    }

    // Key handling convenience
    public boolean handleKeyEvent(KeyEvent event) {
        // Other actions return false so the caller can handle them.
        if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) return false;
        int code = event.getKeyCode();
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // A held key sends repeated down events, each adding one step, until the up
                    // event commits.
                    accumulateSeekBackwardSeconds(fastSeekStepSeconds);
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    commitAccumulatedSeek();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    accumulateSeekForwardSeconds(fastSeekStepSeconds);
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    commitAccumulatedSeek();
                    return true;
                }
                break;
            // Returns false even after cancelling, so the caller still sees back and can leave the
            // screen.
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Do not commit on back; just cancel pending changes so user can exit safely
                    cancelAccumulatedSeek();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Toggles on key down only; the matching up event returns false.
                    if (isPlaying()) pauseVideo(); else resumeVideo();
                    return true;
                }
                break;
        }
        return false;
    }

    public void setFastSeekStepSeconds(int seconds) {
        // Values outside 1..600 are ignored without saving; valid ones are also saved to settings.
        if (seconds > 0 && seconds <= 600) {
            fastSeekStepSeconds = seconds;
            if (settingsManager != null) settingsManager.setFastSeekStepSeconds(seconds);
        }
    }

    public int getFastSeekStepSeconds() { return fastSeekStepSeconds; }

    public long getCurrentPosition() {
        // Returns 0 once release has cleared the player.
        return exoPlayer != null ? exoPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(long positionMs) {
        if (exoPlayer != null) {
            // Seeks at once, bypassing accumulation, clamping and the READY deferral.
            exoPlayer.seekTo(positionMs);
        }
    }

    public long getDuration() {
        // Returns 0 after release; before that it passes the player value through unchanged, which
        // can be negative when unknown.
        return exoPlayer != null ? exoPlayer.getDuration() : 0;
    }

    public boolean isPlaying() {
        // False after release or while paused or buffering.
        return exoPlayer != null && exoPlayer.isPlaying();
    }

    /**
     * Get available audio tracks
     * @return List of audio track names
     */
    public java.util.List<String> getAudioTracks() {
        // Flattens every audio group into one list whose order matches the index counting in
        // setAudioTrack.
        List<String> audioTracks = new ArrayList<>();
        
        if (exoPlayer != null && exoPlayer.getCurrentTracks() != null) {
            Tracks tracks = exoPlayer.getCurrentTracks();
            
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() == C.TRACK_TYPE_AUDIO) {
                    for (int i = 0; i < group.length; i++) {
                        Format format = group.getTrackFormat(i);
                        // Label wins over language, which wins over the numbered default; the
                        // number restarts in each group, so names can repeat across groups.
                        String trackName = "Audio " + (i + 1);
                        
                        if (format.language != null) {
                            trackName = format.language;
                        }
                        if (format.label != null) {
                            trackName = format.label;
                        }
                        
                        audioTracks.add(trackName);
                    }
                }
            }
        }
        
        return audioTracks;
    }

    /**
     * Get available subtitle tracks
     * @return List of subtitle track names
     */
    public java.util.List<String> getSubtitleTracks() {
        // Same flattening for text groups; indexes line up with setSubtitleTrack.
        List<String> subtitleTracks = new ArrayList<>();
        
        if (exoPlayer != null && exoPlayer.getCurrentTracks() != null) {
            Tracks tracks = exoPlayer.getCurrentTracks();
            
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() == C.TRACK_TYPE_TEXT) {
                    for (int i = 0; i < group.length; i++) {
                        Format format = group.getTrackFormat(i);
                        // Same naming order as audio: label, then language, then a per-group
                        // number.
                        String trackName = "Subtitle " + (i + 1);
                        
                        if (format.language != null) {
                            trackName = format.language;
                        }
                        if (format.label != null) {
                            trackName = format.label;
                        }
                        
                        subtitleTracks.add(trackName);
                    }
                }
            }
        }
        
        return subtitleTracks;
    }

    /**
     * Set audio track by index
     * @param trackIndex Index of the audio track to select
     */
    public void setAudioTrack(int trackIndex) {
        // An index past the flattened count finds no match and leaves the selection unchanged.
        if (exoPlayer == null) return;
        
        try {
            Tracks tracks = exoPlayer.getCurrentTracks();
            int currentAudioTrackIndex = 0;
            
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() == C.TRACK_TYPE_AUDIO) {
                    for (int i = 0; i < group.length; i++) {
                        // The running counter spans all audio groups, while i is the position
                        // inside the current group used by the override.
                        if (currentAudioTrackIndex == trackIndex) {
                            // Found the target track, select it
                            TrackSelectionOverride override = new TrackSelectionOverride(
                                group.getMediaTrackGroup(), 
                                ImmutableList.of(i)
                            );
                            
                            // Re-enables audio in case it was disabled, and the override replaces
                            // any earlier one for the same track group.
                            TrackSelectionParameters parameters = exoPlayer.getTrackSelectionParameters()
                                .buildUpon()
                                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                                .addOverride(override)
                                .build();
                            
                            exoPlayer.setTrackSelectionParameters(parameters);
                            Log.d(TAG, "Audio track selected: " + trackIndex + " (group index: " + i + ")");
                            return;
                        }
                        currentAudioTrackIndex++;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting audio track: " + e.getMessage(), e);
        }
    }

    /**
     * Set subtitle track by index
     * @param trackIndex Index of the subtitle track to select
     */
    public void setSubtitleTrack(int trackIndex) {
        // Same lookup as setAudioTrack over text groups.
        if (exoPlayer == null) return;
        
        try {
            Tracks tracks = exoPlayer.getCurrentTracks();
            int currentTextTrackIndex = 0;
            
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() == C.TRACK_TYPE_TEXT) {
                    for (int i = 0; i < group.length; i++) {
                        if (currentTextTrackIndex == trackIndex) {
                            // Found the target track, select it
                            TrackSelectionOverride override = new TrackSelectionOverride(
                                group.getMediaTrackGroup(), 
                                ImmutableList.of(i)
                            );
                            
                            // Re-enabling text undoes the automatic disable done on the first
                            // track change of each item.
                            TrackSelectionParameters parameters = exoPlayer.getTrackSelectionParameters()
                                .buildUpon()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                .addOverride(override)
                                .build();
                            
                            exoPlayer.setTrackSelectionParameters(parameters);
                            Log.d(TAG, "Subtitle track selected: " + trackIndex + " (group index: " + i + ")");
                            return;
                        }
                        currentTextTrackIndex++;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting subtitle track: " + e.getMessage(), e);
        }
    }

    /**
     * Enable or disable subtitles
     * @param enabled Whether to enable subtitles
     */
    public void setSubtitlesEnabled(boolean enabled) {
        if (exoPlayer == null) return;
        
        try {
            // Only the disabled flag changes; any earlier subtitle override stays in the
            // parameters.
            TrackSelectionParameters parameters = exoPlayer.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled)
                .build();
            
            exoPlayer.setTrackSelectionParameters(parameters);
        } catch (Exception e) {
            Log.e(TAG, "Error setting subtitles enabled: " + e.getMessage(), e);
        }
    }

    /**
     * Get the underlying ExoPlayer instance
     * @return ExoPlayer instance
     */
    public ExoPlayer getExoPlayer() {
        // The instance changes after a decoder rebuild and is null after release, so a held
        // reference can go stale.
        return exoPlayer;
    }

    /**
     * Get the PlayerView instance
     * @return PlayerView instance
     */
    public PlayerView getPlayerView() {
        // The PlayerView itself is the same for the life of this view.
        return playerView;
    }

    /**
     * Set volume (0.0 to 1.0)
     * @param volume Volume level (0.0 = mute, 1.0 = max)
     */
    public void setVolume(float volume) {
        // Clamped and stored even without a player, e.g. 1.3 becomes 1.0, so the next playVideo
        // applies it.
        currentVolume = Math.max(0.0f, Math.min(1.0f, volume));
        if (exoPlayer != null) {
            exoPlayer.setVolume(currentVolume);
            Log.d(TAG, "ExoPlayer volume set to: " + currentVolume);
        }
    }

    /**
     * Get current volume level
     * @return Current volume (0.0 to 1.0)
     */
    public float getVolume() {
        return currentVolume;
    }

    /**
     * Increase volume by 10%
     */
    public void volumeUp() {
        // Steps by 0.1 and stops at 1.0, e.g. 0.95 becomes 1.0.
        float newVolume = Math.min(1.0f, currentVolume + 0.1f);
        setVolume(newVolume);
    }

    /**
     * Decrease volume by 10%
     */
    public void volumeDown() {
        // Steps down by 0.1 and stops at 0.0.
        float newVolume = Math.max(0.0f, currentVolume - 0.1f);
        setVolume(newVolume);
    }

    /**
     * Mute or unmute
     */
    public void toggleMute() {
        // Unmuting always restores full volume, not the level before muting.
        if (currentVolume > 0.0f) {
            setVolume(0.0f);
        } else {
            setVolume(1.0f);
        }
    }

    /**
     * Release resources
     */
    public void release() {
        if (exoPlayer != null) {
            // After this most public methods return early; the view has no way to build a new
            // player.
            exoPlayer.release();
            exoPlayer = null;
        }
        
        // Release special format manager
        if (specialFormatManager != null) {
            // Lets the special format manager free what it holds alongside the player.
            specialFormatManager.release();
        }
        
        // Removes all three runnables so none runs against the released player.
        internalHandler.removeCallbacks(seekCommitRunnable);
        internalHandler.removeCallbacks(progressUpdateRunnable);
        internalHandler.removeCallbacks(overlayHideRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching always releases, and re-attaching does not rebuild the player, since init runs
        // only from the constructors.
        release();
    }
    
    /**
     * Handle hardware volume keys for special format streams
     * @param increase true to increase volume, false to decrease
     * @return true if volume was handled by special format manager
     */
    public boolean handleSpecialFormatVolumeKey(boolean increase) {
        if (specialFormatManager != null) {
            // Returns the manager answer so the caller can fall back to its own volume handling
            // when this is false.
            return specialFormatManager.handleHardwareVolume(increase);
        }
        return false;
    }
    
    /**
     * Check if special format stream is currently active
     * @return true if special format is playing
     */
    public boolean isSpecialFormatStreamActive() {
        // False when no manager exists or it reports no special format active.
        return specialFormatManager != null && specialFormatManager.isSpecialFormatActive();
    }
}
