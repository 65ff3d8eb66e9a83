/*
 * Full-screen movie playback screen, driven mostly by TV remote keys. onCreate applies a theme
 * from settings, requests audio focus, hides the system bars, reads the intent extras and records
 * the movie in watch history. It then either asks whether to resume from a saved position or calls
 * startPlayback directly. startPlayback wires the player listener, plays from
 * initialResumePositionMs and sets up a media session. Two overlays share the bottom bar: the
 * controls overlay hides after 10 s, and the seek bar hides after 5 s. A fast-seek preview
 * position is kept apart from the player and is only sent to it by commitFastSeekPreview. The
 * resume position is saved on directional jumps, on seek-bar hide, on back and on pause, and is
 * cleared on completion.
 */
package com.obnolia.activities;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obnolia.R;
import com.obnolia.dialogs.PlayerSettingsDialog;
import com.obnolia.managers.MovieRecentsManager;
import com.obnolia.managers.MovieWatchHistoryManager;
import com.obnolia.managers.PlaybackResumeManager;
import com.obnolia.managers.SettingsManager;
import com.obnolia.players.VideoPlayerView;

import java.util.Locale;

/**
 * All state lives in fields touched on the main thread. Every Handler here is bound to the main
 * looper, so posted runnables, key callbacks and listener callbacks never run at the same time.
 */
public class MoviePlayerActivity extends AppCompatActivity {
    
    /**
     * Keys for the string extras read in onCreate. A missing or empty EXTRA_URL finishes the
     * activity. EXTRA_ID and EXTRA_CATEGORY_ID together form the watch-history identifier and the
     * resume key.
     */
    public static final String EXTRA_URL = "movie_url";
    public static final String EXTRA_TITLE = "movie_title";
    public static final String EXTRA_POSTER = "movie_poster";
    public static final String EXTRA_ID = "movie_id";
    public static final String EXTRA_CATEGORY_ID = "movie_category_id";
    
    private VideoPlayerView videoPlayer;
    private TextView titleText;
    private ImageView overlayPoster;
    private ProgressBar loadingProgress;
    private View controlsOverlay;
    private TextView seekIndicator;
    private LinearLayout playerControlsLayout;
    private ImageView playerPoster;
    private TextView playerVideoName;
    private SeekBar progressBar;
    private TextView durationLabel;
    private ImageView prevIcon;
    private ImageView backwardIcon;
    private ImageView playPauseIcon;
    private ImageView forwardIcon;
    private ImageView nextIcon;
    private TextView movieAudiotrack;
    private TextView movieSubtitle;

    /**
     * Mirrors the visibility of controlsOverlay. It is set by showControls and hideControls and
     * read by the key handlers to decide whether D-pad keys move focus.
     */
    private boolean controlsVisible = false;
    /**
     * Starts true and is cleared by onPlayerReady or onPlayerError. While it is set, every
     * bottom-bar button and most keys do nothing, and onResume does not resume the player.
     */
    private boolean isLoading = true;
    /**
     * Gates the 100 ms progress loop and every fast-seek step. The bottom bar stays visible while
     * either this or controlsVisible is set.
     */
    private boolean isSeekBarVisible = false;
    /**
     * Set only while one of the two full track selectors is open. dispatchKeyEvent then skips all
     * player key handling and hands every key straight to default dispatch.
     */
    private boolean isDialogOpen = false;
    /**
     * Runs the 10 s controls auto-hide and the 1.5 s seek-hint hide. Both are removed together in
     * hideControls and onDestroy.
     */
    private final Handler controlsHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideControlsRunnable = this::hideControls;
    private final Runnable hideSeekRunnable = this::hideSeekIndicator;

    private ImageView movieZoom;
    // Sıra: fit, fill, zoom, fixed width, fixed height (etiketlerle aynı sıra)
    private static final int[] RESIZE_MODE_OPTIONS = new int[] {0, 3, 4, 1, 2};
    /**
     * Stays 0 when settingsManager could not be created, because the stored mode is only loaded
     * when the manager exists.
     */
    private int currentResizeMode;
    
    private PlayerSettingsDialog settingsDialog;
    private SettingsManager settingsManager;
    
    private PlaybackResumeManager resumeManager;
    /**
     * Start offset passed to playVideo. onCreate sets it directly when the saved position is at
     * most 30 s; the resume dialog sets it to the saved value or to 0.
     */
    private long initialResumePositionMs = 0L;

    private String movieId;
    private String title;
    private String url;
    private String categoryId;
    
    /**
     * Carries the progress loop, the seek-bar auto-hide and the delayed refresh after a commit.
     * onDestroy clears everything queued on it with a single call.
     */
    private final Handler seekBarHandler = new Handler(Looper.getMainLooper());
    private final Runnable updateSeekBarRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop re-posts itself only while isSeekBarVisible holds. Even a copy that
            // hideSeekBar failed to remove stops at its next tick.
            if (videoPlayer != null && isSeekBarVisible) {
                updateSeekBarProgress();
                seekBarHandler.postDelayed(this, 100); // 100ms'de bir güncelle
            }
        }
    };
    
    /**
     * Holds only the two repeating fast-seek runnables, so cancelFastSeek can remove one direction
     * without touching the other.
     */
    private final Handler fastSeekHandler = new Handler(Looper.getMainLooper());
    
    private boolean fastSeekForwardActive = false;
    private boolean fastSeekBackwardActive = false;
    private int currentFastSeekForwardStep = FAST_SEEK_INCREMENT_MS;
    private int currentFastSeekBackwardStep = FAST_SEEK_INCREMENT_MS;
    /**
     * -1 means no pending target. Any other value is the millisecond position shown on the seek
     * bar but not yet sent to the player.
     */
    private long fastSeekPreviewPosition = -1;
    /**
     * Shared by both directions together with fastSeekLevelIndex, so alternating left and right
     * within the time window keeps climbing the same step ladder.
     */
    private long fastSeekLastStepTimestamp = 0L;
    private int fastSeekLevelIndex = 0;
    
    /**
     * Each tick takes a step from the ladder and re-posts itself every 100 ms until cancelFastSeek
     * clears the flag. Ticks 100 ms apart fall inside the 900 ms window, so the step grows 5 s, 15
     * s, 30 s, 60 s, then 120 s per tick.
     */
    private final Runnable fastSeekForwardRunnable = new Runnable() {
        @Override
        public void run() {
            if (!fastSeekForwardActive) return;
            seekForwardDynamic();
            fastSeekHandler.postDelayed(this, CONTINUOUS_SEEK_INTERVAL_MS);
        }
    };
    
    /**
     * Mirror of the forward runnable. It moves the preview toward 0 instead of toward the
     * duration.
     */
    private final Runnable fastSeekBackwardRunnable = new Runnable() {
        @Override
        public void run() {
            if (!fastSeekBackwardActive) return;
            seekBackwardDynamic();
            fastSeekHandler.postDelayed(this, CONTINUOUS_SEEK_INTERVAL_MS);
        }
    };
    
    private final Runnable autoHideSeekBarRunnable = this::hideSeekBar;
    
    /**
     * Serves three purposes: the size of a direct jump, the minimum saved position that triggers
     * the resume dialog, and the margin from the start and end inside which no resume position is
     * kept.
     */
    private static final int SEEK_JUMP_MS = 30_000;
    private static final int FAST_SEEK_INCREMENT_MS = 1_000;
    private static final int FAST_SEEK_STEP_MS = 5000;
    private static final int FAST_SEEK_MAX_STEP_MS = 5000;
    /**
     * Repeat period of the fast-seek runnables. CONTINUOUS_SEEK_START_DELAY_MS delays only the
     * first repeat, so a short press does not start repeating.
     */
    private static final int CONTINUOUS_SEEK_INTERVAL_MS = 100;
    private static final long SEEK_BAR_AUTO_HIDE_DELAY_MS = 5000;
    /**
     * Two steps at most this far apart raise the ladder level by one. A longer gap drops it back
     * to the first step.
     */
    private static final long FAST_SEEK_WINDOW_MS = 900;
    private static final int CONTINUOUS_SEEK_START_DELAY_MS = 250;

    /**
     * Step ladder, indexed by fastSeekLevelIndex and capped at the last entry of 120 s.
     */
    private static final int[] FAST_SEEK_STEPS_MS = new int[]{
            5_000,
            15_000,
            30_000,
            60_000,
            120_000
    };
    
    private MediaSessionCompat mediaSession;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tema uygula - SettingsManager'dan
        try {
            settingsManager = new SettingsManager(this);
            
            // Tema key'ine göre tema uygula
            String themeKey = settingsManager.getCurrentThemeKey();
            if ("ocean".equalsIgnoreCase(themeKey)) {
                setTheme(R.style.AppTheme_Ocean);
            } else if ("blue".equalsIgnoreCase(themeKey)) {
                setTheme(R.style.AppTheme_Blue);
            } else if ("green".equalsIgnoreCase(themeKey)) {
                setTheme(R.style.AppTheme_Green);
            } else if ("purple".equalsIgnoreCase(themeKey)) {
                setTheme(R.style.AppTheme_Purple);
            } else {
                setTheme(R.style.AppTheme_Red); // Default
            }
        } catch (Exception e) {
            settingsManager = null;
            setTheme(R.style.AppTheme_Red); // Default
        }
        
        Log.d("MoviePlayer", getString(R.string.log_movie_player_oncreate_started));
        
        try {
            super.onCreate(savedInstanceState);
            
            // With focus not disabled, FLAG_ALT_FOCUSABLE_IM makes the window behave as if it
            // needs no soft input method. FLAG_FULLSCREEN hides the status bar before any layout
            // is set.
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            
            getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                               android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            
            // Ses yönetimini optimize et - sistem ses stream'ini kullan
            // USAGE_MEDIA = 1, CONTENT_TYPE_MOVIE = 3, AUDIOFOCUS_GAIN = 1
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            
            // Audio focus isteği - diğer medya uygulamalarını durdur
            try {
                // The focus-change listener is empty, so gaining or losing focus later never
                // pauses or resumes playback from here. Any exception is only logged and playback
                // setup continues.
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build();
                    android.media.AudioFocusRequest focusRequest = 
                            new android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(audioAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(focusChange -> { })
                            .setWillPauseWhenDucked(false)
                            .build();
                    audioManager.requestAudioFocus(focusRequest);
                }
            } catch (Exception e) {
                Log.e("MoviePlayer", "Failed to request audio focus: " + e.getMessage());
            }
            
            Log.d("MoviePlayer", getString(R.string.log_movie_player_super_completed));
            setContentView(R.layout.activity_movie_player);
            Log.d("MoviePlayer", getString(R.string.log_movie_player_setcontent_completed));
            
            // Sistem bar'larını tamamen gizle - fullscreen için
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().setDecorFitsSystemWindows(false);
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                );
            }
            
            // Intent'ten verileri al
            movieId = getIntent().getStringExtra(EXTRA_ID);
            title = getIntent().getStringExtra(EXTRA_TITLE);
            url = getIntent().getStringExtra(EXTRA_URL);
            categoryId = getIntent().getStringExtra(EXTRA_CATEGORY_ID);
            
            Log.d("MoviePlayer", getString(R.string.log_movie_player_title, title));
            Log.d("MoviePlayer", getString(R.string.log_movie_player_url, url));
            
            // İzleme geçmişine ekle (ID, adult content ve kategori bilgilerini kontrol et)
            if (movieId != null && !movieId.isEmpty()) {
                try {
                    // Adult content kontrolü (kategori adı veya film başlığından)
                    boolean isAdultContent = false;
                    if (categoryId != null) {
                        // Kategori adından adult content kontrolü (basit kontrol)
                        String categoryLower = categoryId.toLowerCase(java.util.Locale.ROOT);
                        isAdultContent = categoryLower.contains("adult") || 
                                       categoryLower.contains("xxx") ||
                                       categoryLower.contains("18+") ||
                                       categoryLower.contains("+18") ||
                                       categoryLower.contains("yetişkin") ||
                                       categoryLower.contains("erotik") ||
                                       categoryLower.contains("porn") ||
                                       categoryLower.contains("sex");
                    }
                    
                    // Film başlığından adult content kontrolü
                    if (!isAdultContent && title != null) {
                        String titleLower = title.toLowerCase(java.util.Locale.ROOT);
                        isAdultContent = titleLower.contains("xxx") ||
                                        titleLower.contains("18+") ||
                                        titleLower.contains("adult") ||
                                        titleLower.contains("yetişkin");
                    }
                    
                    MovieWatchHistoryManager historyManager = new MovieWatchHistoryManager(this);
                    // İzleme geçmişine movieId ve categoryId kombinasyonunu ekle
                    // Format: movieId_categoryId
                    String contentIdentifier = movieId + "_" + (categoryId != null ? categoryId : "unknown");
                    historyManager.addToHistory(contentIdentifier, isAdultContent);
                    if (!isAdultContent) {
                        Log.d("MoviePlayer", getString(R.string.log_movie_watch_history_added, contentIdentifier));
                    } else {
                        Log.d("MoviePlayer", "[SECURITY] Adult content not added to history");
                    }
                } catch (Exception e) {
                    Log.e("MoviePlayer", getString(R.string.log_movie_watch_history_failed), e);
                }
            }
        } catch (Exception e) {
            Log.e("MoviePlayer", getString(R.string.log_movie_player_error, e.getMessage()), e);
            throw e;
        }
            
        // titleText, overlayPoster, loadingProgress and controlsOverlay are used later without
        // null checks, so the layout must provide them. The other views are each checked before
        // use.
        videoPlayer = findViewById(R.id.videoPlayer);
        titleText = findViewById(R.id.movieTitleText);
        overlayPoster = findViewById(R.id.overlayPoster);
        loadingProgress = findViewById(R.id.loadingProgress);
        controlsOverlay = findViewById(R.id.controlsOverlay);
        seekIndicator = findViewById(R.id.seekIndicator);
        playerControlsLayout = findViewById(R.id.playerControlsLayout);
        playerPoster = findViewById(R.id.playerPoster);
        playerVideoName = findViewById(R.id.playerVideoName);
        progressBar = findViewById(R.id.progressBar);
        durationLabel = findViewById(R.id.durationLabel);
        prevIcon = findViewById(R.id.prevIcon);
        backwardIcon = findViewById(R.id.backwardIcon);
        playPauseIcon = findViewById(R.id.playPauseIcon);
        forwardIcon = findViewById(R.id.forwardIcon);
        nextIcon = findViewById(R.id.nextIcon);
        movieAudiotrack = findViewById(R.id.movieAudiotrack);
        movieSubtitle = findViewById(R.id.movieSubtitle);
        movieZoom = findViewById(R.id.movieZoom);
        
        if (settingsManager != null) {
            currentResizeMode = settingsManager.getPlayerResizeMode();
        }
        if (videoPlayer != null) {
            videoPlayer.setResizeMode(currentResizeMode);
        }
        
        // The progress units are milliseconds, because showSeekBar sets max to the duration.
        // Dragging only keeps the controls up; the player is seeked once, when the touch is
        // released.
        if (progressBar != null) {
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && videoPlayer != null) {
                        showControls();
                    }
                }
                
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    showControls();
                }
                
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (videoPlayer != null) {
                        long seekPosition = seekBar.getProgress();
                        videoPlayer.seekTo(seekPosition);
                        showControls();
                    }
                }
            });
        }
        
        // Buttons get their listeners before showControls, which moves focus to the play/pause
        // icon.
        setupBottomControls();
        showControls();
        
        titleText.setText(title);
        
        String poster = getIntent().getStringExtra(EXTRA_POSTER);
        if (poster != null && !poster.isEmpty()) {
            // Glide shows a quarter-size thumbnail first and falls back to the default poster both
            // while loading and on error.
            Glide.with(this)
                    .load(poster)
                    .thumbnail(0.25f)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .placeholder(R.drawable.default_movie_poster)
                    .error(R.drawable.default_movie_poster)
                    .into(overlayPoster);
        } else {
            overlayPoster.setImageResource(R.drawable.default_movie_poster);
        }
        
        // The URL is checked only after the views are set up. Returning here skips both the resume
        // lookup and playback.
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, R.string.invalid_stream_url, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        
        // Example: a saved 95 000 ms opens the dialog, and playback waits for a button. A saved 20
        // 000 ms plays from 20 s without asking, and 0 plays from the start. The key cannot be
        // null here because url is non-empty. If anything throws, resumeManager is nulled and
        // every later save or clear does nothing.
        try {
            resumeManager = new PlaybackResumeManager(this);
            String resumeKey = buildMovieResumeKey();
            if (resumeKey != null) {
                long savedPosition = resumeManager.getMoviePosition(resumeKey);
                if (savedPosition > SEEK_JUMP_MS) {
                    showResumeDialog(savedPosition);
                    return;
                }
                initialResumePositionMs = savedPosition;
            }
        } catch (Exception e) {
            resumeManager = null;
            initialResumePositionMs = 0L;
        }
        
        startPlayback();
    }
    
    /**
     * The dialog cannot be cancelled, so the only ways out are the two buttons, and each one
     * starts playback. The buttons are styled after show() because getButton returns null until
     * the dialog has been created. The positive button takes focus for D-pad use.
     */
    private void showResumeDialog(final long savedPosition) {
        String timeStr = formatTime(savedPosition);
        String message = getString(R.string.resume_playback_message);
        String positionText = getString(R.string.resume_playback_position, timeStr);
        
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.TvixResumeDialogTheme)
                .setTitle(R.string.resume_playback_title)
                .setMessage(message + "\n\n" + positionText)
                .setPositiveButton(R.string.resume_playback_yes, (d, which) -> {
                    initialResumePositionMs = savedPosition;
                    startPlayback();
                })
                .setNegativeButton(R.string.resume_playback_no, (d, which) -> {
                    initialResumePositionMs = 0;
                    startPlayback();
                })
                .setCancelable(false)
                .create();
        
        dialog.show();
        
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        
        if (positiveButton != null) {
            positiveButton.setTextColor(getResources().getColor(android.R.color.white));
            positiveButton.setTypeface(null, android.graphics.Typeface.BOLD);
            positiveButton.setFocusable(true);
            positiveButton.setFocusableInTouchMode(true);
            positiveButton.setBackgroundResource(R.drawable.resume_dialog_button_selector);
            positiveButton.requestFocus();
        }
        
        if (negativeButton != null) {
            negativeButton.setTextColor(getResources().getColor(android.R.color.white));
            negativeButton.setTypeface(null, android.graphics.Typeface.BOLD);
            negativeButton.setFocusable(true);
            negativeButton.setFocusableInTouchMode(true);
            negativeButton.setBackgroundResource(R.drawable.resume_dialog_button_selector);
        }
    }
    
    private void startPlayback() {
        // The listener is installed before playVideo so that callbacks raised while playback
        // starts reach it. onPlayerReady clears isLoading and opens the seek bar, which also hides
        // the controls.
        showLoading(true);

        videoPlayer.setVideoPlayerListener(new VideoPlayerView.VideoPlayerListener() {
            @Override
            public void onPlayerReady() {
                showLoading(false);
                updatePlayPauseButton();
                showSeekBar();
            }
            
            @Override
            public void onPlayerError(String error) {
                showLoading(false);
                Toast.makeText(MoviePlayerActivity.this, error, Toast.LENGTH_LONG).show();
            }
            
            @Override
            public void onBuffering() {
            }
            
            @Override
            public void onBufferingEnd() {
            }
            
            @Override
            public void onPlaybackCompleted() {
                clearResumePosition();
                finish();
            }
        });

        videoPlayer.playVideo(url, initialResumePositionMs);
        
        // Son izlenenlere ekle
        try {
            // Failures adding to recents are ignored. The media session is created on each
            // startPlayback call, and onCreate or the resume dialog reach it only once.
            if (movieId != null && !movieId.isEmpty()) {
                new MovieRecentsManager(this).addRecent(movieId);
            }
        } catch (Exception ignored) {}

        setupMediaSession();
    }

    /**
     * Id "42" with category "7" gives "42_7", id alone gives "42", and with no id the stream URL
     * is the key. It returns null only when the id is empty and url is null.
     */
    private String buildMovieResumeKey() {
        if (movieId != null && !movieId.isEmpty()) {
            if (categoryId != null && !categoryId.isEmpty()) {
                return movieId + "_" + categoryId;
            }
            return movieId;
        }
        return url;
    }
    
    private void setupBottomControls() {
        // Each tap handler returns early while isLoading, so nothing reaches the player before it
        // is ready.
        if (backwardIcon != null) {
            backwardIcon.setOnClickListener(v -> {
                if (isLoading) return;
                handleDirectionalSeek(false);
            });
        }
        
        if (playPauseIcon != null) {
            playPauseIcon.setOnClickListener(v -> {
                if (isLoading) return;
                if (videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                } else {
                    videoPlayer.resume();
                }
                updatePlayPauseButton();
                showControls();
            });
        }
        
        if (forwardIcon != null) {
            forwardIcon.setOnClickListener(v -> {
                if (isLoading) return;
                handleDirectionalSeek(true);
            });
        }
        
        if (prevIcon != null) {
            // Previous and next are dimmed and disabled. Their listeners only show an unavailable
            // message.
            prevIcon.setEnabled(false);
            prevIcon.setAlpha(0.35f);
            prevIcon.setOnClickListener(v -> Toast.makeText(this, R.string.player_prev_movie_unavailable, Toast.LENGTH_SHORT).show());
        }
        
        if (nextIcon != null) {
            nextIcon.setEnabled(false);
            nextIcon.setAlpha(0.35f);
            nextIcon.setOnClickListener(v -> Toast.makeText(this, R.string.player_next_movie_unavailable, Toast.LENGTH_SHORT).show());
        }
        
        if (movieAudiotrack != null) {
            movieAudiotrack.setOnClickListener(v -> {
                if (isLoading) return;
                showAudioTrackSelector();
                // Audio and subtitle taps re-run showControls after opening the dialog to restart
                // the 10 s hide timer. The resize tap does the same inside showResizeModeSelector.
                showControls(); // Diyalog açılınca kontrolleri yeniden göster ve timer'ı resetle
            });
        }
        
        if (movieSubtitle != null) {
            movieSubtitle.setOnClickListener(v -> {
                if (isLoading) return;
                showSubtitleTrackSelector();
                showControls(); // Diyalog açılınca kontrolleri yeniden göster ve timer'ı resetle
            });
        }
        
        if (movieZoom != null) {
            movieZoom.setOnClickListener(v -> {
                if (isLoading) return;
                showResizeModeSelector();
            });
        }
        
        // Sets the initial icon. isPlaying is checked here before any video has been started.
        updatePlayPauseButton();
    }
    
    
    /**
     * Playback is paused while the dialog is open. The dialog is created on first use; its dismiss
     * listener is set on every call, so it resumes according to this call's playing state.
     */
    private void showPlayerSettings() {
        if (videoPlayer == null) return;
        
        boolean wasPlaying = videoPlayer.isPlaying();
        if (wasPlaying) {
            videoPlayer.pause();
        }
        
        if (settingsDialog == null) {
            settingsDialog = new PlayerSettingsDialog(this, videoPlayer);
        }
        settingsDialog.setOnDismissListener(dialog -> {
            if (videoPlayer != null) {
                if (wasPlaying) {
                    videoPlayer.resume();
                }
                updatePlayPauseButton();
                showControls();
            }
        });
        
        settingsDialog.show();
    }
    
    /**
     * isLoading and the spinner are changed together, so the spinner is always visible exactly
     * while input is gated.
     */
    private void showLoading(boolean show) {
        isLoading = show;
        loadingProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    private void toggleControls() {
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }
    
    /**
     * Every call restarts the 10 s hide timer. Focus jumps to play/pause only when it is outside
     * the bottom bar, so a user already moving through the bar keeps their place.
     */
    private void showControls() {
        controlsOverlay.setVisibility(View.VISIBLE);
        if (playerControlsLayout != null) {
            playerControlsLayout.setVisibility(View.VISIBLE);
        }
        controlsVisible = true;
        scheduleControlsAutoHide();
        updatePlayPauseButton();
        
        View currentFocus = getCurrentFocus();
        boolean focusInBottomBar = isFocusInBottomBar(currentFocus);
        if (playPauseIcon != null && (currentFocus == null || !focusInBottomBar)) {
            playPauseIcon.requestFocus();
        }
    }
    
    /**
     * The bottom bar stays when the seek bar is up, because they share the layout. Any pending
     * seek-hint hide is cancelled and the hint is hidden at once.
     */
    private void hideControls() {
        controlsOverlay.setVisibility(View.GONE);
        if (playerControlsLayout != null) {
            playerControlsLayout.setVisibility(isSeekBarVisible ? View.VISIBLE : View.GONE);
        }
        controlsVisible = false;
        controlsHandler.removeCallbacks(hideControlsRunnable);
        controlsHandler.removeCallbacks(hideSeekRunnable);
        hideSeekIndicator();
    }
    
    /**
     * The old timer is removed first, so only the latest showControls call decides when the
     * overlay hides.
     */
    private void scheduleControlsAutoHide() {
        controlsHandler.removeCallbacks(hideControlsRunnable);
        controlsHandler.postDelayed(hideControlsRunnable, 10000);
    }
    
    /**
     * The icon shows the action a press would take: pause while playing, play otherwise. The
     * content description keeps this readable for accessibility services.
     */
    private void updatePlayPauseButton() {
        if (playPauseIcon == null) return;

        if (videoPlayer != null && videoPlayer.isPlaying()) {
            // Oynatılıyorken "Pause" ikonu göster ve bunun durdurma olduğunu belirt
            playPauseIcon.setImageResource(android.R.drawable.ic_media_pause);
            playPauseIcon.setContentDescription(getString(R.string.player_control_pause));
        } else {
            // Durdurulmuşken "Play" ikonu göster ve bunun oynatma olduğunu belirt
            playPauseIcon.setImageResource(android.R.drawable.ic_media_play);
            playPauseIcon.setContentDescription(getString(R.string.player_control_play));
        }
    }

    /**
     * Reads the player position right after a jump call. Example: a backward jump in a 1:45:00
     * movie shows "<< 1:02:05 / 1:45:00", and without a known duration only the position is shown.
     * The hint hides after 1.5 s.
     */
    private void showSeekHint(boolean forward) {
        if (seekIndicator == null || videoPlayer == null) return;
        long currentPosition = videoPlayer.getCurrentPosition();
        long duration = videoPlayer.getDuration();
        StringBuilder builder = new StringBuilder();
        builder.append(forward ? ">> " : "<< ");
        builder.append(formatTime(currentPosition));
        if (duration > 0) {
            builder.append(" / ").append(formatTime(duration));
        }
        seekIndicator.setText(builder.toString());
        seekIndicator.setVisibility(View.VISIBLE);
        controlsHandler.removeCallbacks(hideSeekRunnable);
        controlsHandler.postDelayed(hideSeekRunnable, 1500);
    }
    
    private void hideSeekIndicator() {
        if (seekIndicator != null) {
            seekIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Only onPlayerReady calls this. The max is set in milliseconds cast to int, which holds for
     * durations under about 24.8 days. It starts the 100 ms loop and the 5 s auto-hide, and hides
     * the controls overlay so that only the bar remains.
     */
    private void showSeekBar() {
        if (playerControlsLayout == null || videoPlayer == null) return;
        isSeekBarVisible = true;
        playerControlsLayout.setVisibility(View.VISIBLE);
        
        // SeekBar'ı başlat
        long duration = videoPlayer.getDuration();
        long currentPosition = videoPlayer.getCurrentPosition();
        if (duration > 0 && progressBar != null) {
            progressBar.setMax((int) duration);
            progressBar.setProgress((int) currentPosition);
        }
        
        // Video adını güncelle
        if (playerVideoName != null) {
            playerVideoName.setText(!TextUtils.isEmpty(title) ? title : "");
        }
        
        // Süreyi göster
        if (durationLabel != null && videoPlayer != null) {
            long pos = videoPlayer.getCurrentPosition();
            long dur = videoPlayer.getDuration();
            if (dur > 0) {
                durationLabel.setText(formatTime(pos) + " / " + formatTime(dur));
            } else {
                durationLabel.setText(formatTime(pos));
            }
        }
        
        // SeekBar güncelleme döngüsünü başlat
        seekBarHandler.post(updateSeekBarRunnable);
        scheduleSeekBarAutoHide();
        // Kontrolleri gizle
        if (controlsVisible) {
            hideControls();
        }
    }

    /**
     * The preview must be committed before cancelFastSeek runs, because cancelFastSeek resets
     * fastSeekPreviewPosition to -1 once both directions are idle, which would drop the pending
     * target. The resume position is saved on every hide. The bottom bar is shared with the
     * controls, so it stays while they show.
     */
    private void hideSeekBar() {
        if (playerControlsLayout == null) return;
        commitFastSeekPreview();
        isSeekBarVisible = false;
        playerControlsLayout.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        cancelFastSeek(true);
        cancelFastSeek(false);
        seekBarHandler.removeCallbacks(updateSeekBarRunnable);
        seekBarHandler.removeCallbacks(autoHideSeekBarRunnable);
        saveResumePosition(false);
    }
    
    /**
     * The flag check keeps key-down repeats from re-posting the runnable and restarting its 250 ms
     * start delay.
     */
    private void scheduleFastSeek(boolean forward) {
        if (forward) {
            if (!fastSeekForwardActive) {
                fastSeekForwardActive = true;
                fastSeekHandler.removeCallbacks(fastSeekForwardRunnable);
                fastSeekHandler.postDelayed(fastSeekForwardRunnable, CONTINUOUS_SEEK_START_DELAY_MS);
            }
        } else {
            if (!fastSeekBackwardActive) {
                fastSeekBackwardActive = true;
                fastSeekHandler.removeCallbacks(fastSeekBackwardRunnable);
                fastSeekHandler.postDelayed(fastSeekBackwardRunnable, CONTINUOUS_SEEK_START_DELAY_MS);
            }
        }
    }
    
    /**
     * Resets the direction's step to 1 000 ms. The preview, ladder level and timestamp are reset
     * only once both directions are idle.
     */
    private void cancelFastSeek(boolean forward) {
        if (forward) {
            fastSeekForwardActive = false;
            fastSeekHandler.removeCallbacks(fastSeekForwardRunnable);
            currentFastSeekForwardStep = FAST_SEEK_INCREMENT_MS;
            resetFastSeekPreviewIfIdle();
        } else {
            fastSeekBackwardActive = false;
            fastSeekHandler.removeCallbacks(fastSeekBackwardRunnable);
            currentFastSeekBackwardStep = FAST_SEEK_INCREMENT_MS;
            resetFastSeekPreviewIfIdle();
        }
    }
    
    /**
     * The preview is cleared before seeking, so the refresh 50 ms later reads the player's
     * position instead of the old target. The loop is then posted again, since hideSeekBar may
     * have removed it.
     */
    private void commitFastSeekPreview() {
        if (videoPlayer == null) return;
        if (fastSeekPreviewPosition >= 0) {
            long target = fastSeekPreviewPosition;
            fastSeekPreviewPosition = -1;
            // Seek'i yap ve sonra UI'ı güncelle
            videoPlayer.seekTo(target);
            // Seek tamamlandıktan sonra UI'ı güncelle - küçük bir delay ekleyerek
            seekBarHandler.postDelayed(() -> {
                updateSeekBarProgress();
                // SeekBar güncelleme döngüsünü yeniden başlat
                seekBarHandler.post(updateSeekBarRunnable);
            }, 50);
        }
    }
    
    /**
     * Consecutive steps stack on the pending target rather than on the player. With a preview of
     * 600 000 and a 15 000 step the next target is 615 000, even if the player is still at 590
     * 000.
     */
    private long getFastSeekBasePosition() {
        if (fastSeekPreviewPosition >= 0) {
            return fastSeekPreviewPosition;
        }
        return videoPlayer != null ? videoPlayer.getCurrentPosition() : 0L;
    }
    
    private void resetFastSeekPreviewIfIdle() {
        if (!fastSeekForwardActive && !fastSeekBackwardActive) {
            fastSeekPreviewPosition = -1;
            fastSeekLevelIndex = 0;
            fastSeekLastStepTimestamp = 0;
        }
    }
    
    /**
     * Starts a fresh ladder for a single press. The timestamp is stamped now, so a dynamic step
     * within 900 ms begins at level 1, which is 15 s.
     */
    private void prepareFastSeek(boolean forward) {
        fastSeekLevelIndex = 0;
        fastSeekLastStepTimestamp = SystemClock.elapsedRealtime();
        if (forward) {
            currentFastSeekForwardStep = FAST_SEEK_STEPS_MS[0];
        } else {
            currentFastSeekBackwardStep = FAST_SEEK_STEPS_MS[0];
        }
    }
    
    /**
     * Example: stamp at 1 000 ms; a call at 1 400 ms is within 900 ms, so the level goes from 0 to
     * 1 and the step is 15 000. A call at 1 700 ms gives level 2 and 30 000. A call at 3 000 ms is
     * 1 300 ms later, so the level resets to 0 and the step is 5 000. The level never passes index
     * 4.
     */
    private int nextFastSeekStep(boolean forward) {
        long now = SystemClock.elapsedRealtime();
        if (now - fastSeekLastStepTimestamp <= FAST_SEEK_WINDOW_MS) {
            if (fastSeekLevelIndex < FAST_SEEK_STEPS_MS.length - 1) {
                fastSeekLevelIndex++;
            }
        } else {
            fastSeekLevelIndex = 0;
        }
        fastSeekLastStepTimestamp = now;
        
        int step = FAST_SEEK_STEPS_MS[fastSeekLevelIndex];
        if (forward) {
            currentFastSeekForwardStep = step;
        } else {
            currentFastSeekBackwardStep = step;
        }
        return step;
    }
    
    /**
     * Each seek step calls this, so the bar stays up while the user keeps seeking and hides 5 s
     * after the last step.
     */
    private void scheduleSeekBarAutoHide() {
        seekBarHandler.removeCallbacks(autoHideSeekBarRunnable);
        seekBarHandler.postDelayed(autoHideSeekBarRunnable, SEEK_BAR_AUTO_HIDE_DELAY_MS);
    }
    
    private void updateSeekBarProgress() {
        // fastSeekPreviewPosition aralığı ileri sararken videoPlayer yokken de çalışır.
        if (videoPlayer == null && fastSeekPreviewPosition < 0) return;
        // The preview overrides the player position, so the bar and label show the target while
        // the player has not moved. The max is updated whenever the duration changes. An unknown
        // duration leaves the max alone and shows the position only.
        long duration = videoPlayer != null ? videoPlayer.getDuration() : 0L;
        long currentPosition;
        if (fastSeekPreviewPosition >= 0) {
            currentPosition = fastSeekPreviewPosition;
        } else if (videoPlayer != null) {
            currentPosition = videoPlayer.getCurrentPosition();
        } else {
            return;
        }
        if (progressBar != null) {
            if (duration > 0 && progressBar.getMax() != duration) {
                progressBar.setMax((int) duration);
            }
            progressBar.setProgress((int) currentPosition);
        }
        if (durationLabel != null) {
            if (duration > 0) {
                durationLabel.setText(formatTime(currentPosition) + " / " + formatTime(duration));
            } else {
                durationLabel.setText(formatTime(currentPosition));
            }
        }
    }

    /**
     * A single 5 s step applied to the preview only; nothing is sent to the player until commit.
     * Example: base 3 598 000 in a 3 600 000 movie gives 3 600 000 because of the clamp. With an
     * unknown duration the target is not clamped.
     */
    private void seekForward() {
        Log.d("MoviePlayer", "seekForward() called, videoPlayer=" + (videoPlayer != null) + ", isSeekBarVisible=" + isSeekBarVisible);
        if (videoPlayer == null || !isSeekBarVisible) {
            Log.d("MoviePlayer", "seekForward() returning early");
            return;
        }
        prepareFastSeek(true);
        long startPos = getFastSeekBasePosition();
        long duration = videoPlayer != null ? videoPlayer.getDuration() : 0L;
        long newPos = startPos + currentFastSeekForwardStep;
        if (duration > 0) {
            newPos = Math.min(newPos, duration);
        }
        fastSeekPreviewPosition = newPos;
        Log.d("MoviePlayer", "seekForward: startPos=" + startPos + ", newPos=" + newPos + ", duration=" + duration);
        updateSeekBarProgress();
        scheduleSeekBarAutoHide();
    }
    
    /**
     * Same as seekForward, but the step comes from the time-sensitive ladder instead of a fixed 5
     * s.
     */
    private void seekForwardDynamic() {
        if (videoPlayer == null || !isSeekBarVisible) return;
        long startPos = getFastSeekBasePosition();
        int step = nextFastSeekStep(true);
        long duration = videoPlayer != null ? videoPlayer.getDuration() : 0L;
        long newPos = startPos + step;
        if (duration > 0) {
            newPos = Math.min(newPos, duration);
        }
        fastSeekPreviewPosition = newPos;
        updateSeekBarProgress();
        scheduleSeekBarAutoHide();
    }
    
    /**
     * Clamps at 0, so a base of 3 000 ms gives 0 rather than a negative target.
     */
    private void seekBackward() {
        Log.d("MoviePlayer", "seekBackward() called, videoPlayer=" + (videoPlayer != null) + ", isSeekBarVisible=" + isSeekBarVisible);
        if (videoPlayer == null || !isSeekBarVisible) {
            Log.d("MoviePlayer", "seekBackward() returning early");
            return;
        }
        prepareFastSeek(false);
        long startPos = getFastSeekBasePosition();
        long newPos = Math.max(startPos - currentFastSeekBackwardStep, 0);
        fastSeekPreviewPosition = newPos;
        Log.d("MoviePlayer", "seekBackward: startPos=" + startPos + ", newPos=" + newPos);
        updateSeekBarProgress();
        scheduleSeekBarAutoHide();
    }
    
    /**
     * Backward counterpart of seekForwardDynamic, taking its step from the ladder and clamping at
     * 0.
     */
    private void seekBackwardDynamic() {
        if (videoPlayer == null || !isSeekBarVisible) return;
        long startPos = getFastSeekBasePosition();
        int step = nextFastSeekStep(false);
        long newPos = Math.max(startPos - step, 0);
        fastSeekPreviewPosition = newPos;
        updateSeekBarProgress();
        scheduleSeekBarAutoHide();
    }
    
    /**
     * Unlike the fast-seek preview, this jumps the player itself by 30 s at once. The controls are
     * re-shown only if they were already visible, so a jump does not pop up the overlay. It
     * returns true even when it is ignored while loading.
     */
    private boolean handleDirectionalSeek(boolean forward) {
        if (isLoading || videoPlayer == null) return true;
        boolean controlsWereVisible = controlsVisible;
        if (forward) {
            videoPlayer.seekForward(SEEK_JUMP_MS);
        } else {
            videoPlayer.seekBackward(SEEK_JUMP_MS);
        }
        showSeekHint(forward);
        if (controlsWereVisible) {
            showControls();
        }
        saveResumePosition(false);
        return true;
    }
    
    /**
     * 3 725 000 ms gives "1:02:05" and 65 000 ms gives "01:05". Negative input is treated as 0,
     * giving "00:00". Hours appear only from one hour up.
     */
    private String formatTime(long ms) {
        if (ms < 0) ms = 0;
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }
    
    /**
     * Without a player the entry is cleared. With a known duration of 6 000 000 ms, 20 000 is
     * cleared (near the start), 5 980 000 is cleared (20 s from the end) and 1 200 000 is saved.
     * An unknown duration saves the position as is.
     */
    private void saveResumePosition(boolean force) {
        if (resumeManager == null) return;
        String key = buildMovieResumeKey();
        if (key == null) return;

        if (videoPlayer == null) {
            resumeManager.clearMoviePosition(key);
            return;
        }

        long current = videoPlayer.getCurrentPosition();
        long duration = videoPlayer.getDuration();

        if (duration > 0) {
            if (current < SEEK_JUMP_MS || duration - current < SEEK_JUMP_MS) {
                resumeManager.clearMoviePosition(key);
                return;
            }
        }

        resumeManager.saveMoviePosition(key, current);
    }
    
    /**
     * Removes the entry under the same key that saveResumePosition and onCreate use.
     */
    private void clearResumePosition() {
        if (resumeManager == null) return;
        String key = buildMovieResumeKey();
        if (key == null) return;
        resumeManager.clearMoviePosition(key);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d("MoviePlayer", "dispatchKeyEvent called: keyCode=" + (event != null ? event.getKeyCode() : "null"));
        
        // While a full selector is open, every key goes to default dispatch so the dialog can be
        // navigated.
        if (isDialogOpen) {
            return super.dispatchKeyEvent(event);
        }
        
        // Seçiciler görünürken alt menüye müdahale etme
        if (event != null && controlsVisible) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                View focus = getCurrentFocus();
                if (isFocusInBottomBar(focus)) {
                    return super.dispatchKeyEvent(event);
                }
            }
        }
        
        
        // The player gets the next chance at any key; returning true consumes it before the volume
        // keys and onKeyDown are reached.
        if (videoPlayer != null && videoPlayer.handleKeyEvent(event)) {
            return true;
        }
        
        // Volume keys are consumed here on key-down, so onKeyDown's own volume branch sees them
        // only on paths that go to super first, such as while isDialogOpen is set.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            Log.d("MoviePlayer", "ACTION_DOWN keyCode=" + keyCode);
            
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                Log.d("MoviePlayer", "VOLUME_UP in dispatchKeyEvent");
                handleVolumeChange(true);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                Log.d("MoviePlayer", "VOLUME_DOWN in dispatchKeyEvent");
                handleVolumeChange(false);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                Log.d("MoviePlayer", "VOLUME_MUTE in dispatchKeyEvent");
                toggleMute();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    private void showVolumeIndicator(float volume) {
        // A volume of 0.47 shows "Volume: 47%" and 0 shows "Muted". The hide is posted on the view
        // rather than controlsHandler, so removing hideSeekRunnable does not cancel it.
        int percent = Math.round(volume * 100f);
        String state = percent == 0 
            ? "Muted"
            : "Volume: " + percent + "%";
        
        if (seekIndicator != null) {
            seekIndicator.setText(state);
            seekIndicator.setVisibility(View.VISIBLE);
            seekIndicator.postDelayed(() -> {
                if (seekIndicator != null) {
                    seekIndicator.setVisibility(View.GONE);
                }
            }, 1000);
        }
    }
    
    /**
     * The callback acts only on key-down volume and mute events, and everything else gets default
     * handling. A failure is logged and playback goes on without a session.
     */
    private void setupMediaSession() {
        try {
            mediaSession = new MediaSessionCompat(this, "MoviePlayer");
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | 
                                 MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        int keyCode = keyEvent.getKeyCode();
                        Log.d("MoviePlayer", "MediaSession received keyCode: " + keyCode);
                        
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                            Log.d("MoviePlayer", "MediaSession VOLUME_UP");
                            handleVolumeChange(true);
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                            Log.d("MoviePlayer", "MediaSession VOLUME_DOWN");
                            handleVolumeChange(false);
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                            Log.d("MoviePlayer", "MediaSession VOLUME_MUTE");
                            toggleMute();
                            return true;
                        }
                    }
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
            });
            mediaSession.setActive(true);
            Log.d("MoviePlayer", "MediaSession activated");
        } catch (Exception e) {
            Log.e("MoviePlayer", "Failed to setup MediaSession: " + e.getMessage());
        }
    }
    
    private void handleVolumeChange(boolean volumeUp) {
        Log.d("MoviePlayer", "handleVolumeChange: " + (volumeUp ? "UP" : "DOWN"));
        
        // Özel format stream kontrolü
        if (videoPlayer != null && videoPlayer.isSpecialFormatStreamActive()) {
            Log.d("MoviePlayer", "Special format stream - using player volume");
            if (videoPlayer.handleSpecialFormatVolumeKey(volumeUp)) {
                showSystemStreamVolumeIndicator();
                return;
            }
        }
        Log.d("MoviePlayer", "Standard stream - using AudioManager");
        
        // Standart Android ses yönetimi
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int direction = volumeUp ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
            // FLAG_SHOW_UI makes the system draw its own volume panel, so no custom indicator is
            // needed on this path.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
        }
    }
    
    private void toggleMute() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Toggles system mute on the music stream, the same stream set by
            // setVolumeControlStream in onCreate.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI);
        }
    }
    
    private void showSystemStreamVolumeIndicator() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        // The maximum is checked before dividing. Example: 7 of 15 gives 0.4667, shown as 47%.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (maxVolume <= 0) return;
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float normalized = Math.max(0f, Math.min(1f, currentVolume / (float) maxVolume));
        showVolumeIndicator(normalized);
    }
    
    /**
     * Walks up the parent chain, so the layout itself and any nested descendant count as inside
     * the bar. Null focus counts as outside.
     */
    private boolean isFocusInBottomBar(View target) {
        if (target == null || playerControlsLayout == null) return false;
        if (target == playerControlsLayout) return true;
        ViewParent parent = target.getParent();
        while (parent instanceof View) {
            if (parent == playerControlsLayout) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Log.d("MoviePlayer", "VOLUME_UP key received");
            handleVolumeChange(true);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Log.d("MoviePlayer", "VOLUME_DOWN key received");
            handleVolumeChange(false);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            Log.d("MoviePlayer", "VOLUME_MUTE key received");
            toggleMute();
            return true;
        }
        View focusedView = getCurrentFocus();
        boolean focusInControls = isFocusInBottomBar(focusedView);
        
        // Select keys inside the bar go to default handling so the focused button receives its
        // click.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && focusInControls) {
            return super.onKeyDown(keyCode, event);
        }
        
        switch (keyCode) {
            // Outside the bar these keys return false without calling super, so the activity adds
            // no default handling for them here.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (focusInControls) {
                    return super.onKeyDown(keyCode, event);
                }
                return false;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (focusInControls) {
                    return super.onKeyDown(keyCode, event);
                }
                return false;
            // The position is saved before stop so the current time can still be read. onPause
            // then skips its own save because the activity is finishing.
            case KeyEvent.KEYCODE_BACK:
                saveResumePosition(true);
                if (videoPlayer != null) {
                    videoPlayer.stop();
                }
                finish();
                return true;
            // The first up or down press only reveals the controls; later presses move focus
            // through them.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (isLoading) return true;
                if (controlsVisible) {
                    return super.onKeyDown(keyCode, event);
                }
                showControls();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (isLoading) return true;
                if (controlsVisible) {
                    return super.onKeyDown(keyCode, event);
                }
                showControls();
                return true;
            case KeyEvent.KEYCODE_MENU:
                toggleControls();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // With the seek bar up, select hides it, and hideSeekBar commits any pending
                // preview. Otherwise it opens the controls when focus is outside the bar.
                if (isLoading) return true;
                if (isSeekBarVisible) {
                    hideSeekBar();
                    return true;
                }
                if (!focusInControls) {
                    showControls();
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_SETTINGS:
                if (isLoading) return true;
                showPlayerSettings();
                return true;
            // Color keys open quick selectors or toggle subtitles. Each one is ignored while
            // loading.
            case KeyEvent.KEYCODE_PROG_RED:
                if (isLoading) return true;
                showAudioTrackQuickSelector();
                showControls();
                return true;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                if (isLoading) return true;
                toggleSubtitles();
                showControls();
                return true;
            case KeyEvent.KEYCODE_PROG_BLUE:
                if (isLoading) return true;
                showSubtitleTrackQuickSelector();
                showControls();
                return true;
            case KeyEvent.KEYCODE_PROG_GREEN:
                if (isLoading) return true;
                showResizeModeSelector();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing a sideways key commits the preview before cancelling that direction.
        // Cancelling first could reset the preview to -1 and lose the target.
        if (isSeekBarVisible) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                commitFastSeekPreview();
                cancelFastSeek(false);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                commitFastSeekPreview();
                cancelFastSeek(true);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
    
    // Alt ses seçimi
    private void showAudioTrackSelector() {
        if (videoPlayer == null) return;
        
        java.util.List<String> audioTracks = videoPlayer.getAudioTracks();
        if (audioTracks.isEmpty()) {
            Toast.makeText(this, getString(R.string.player_audio_track_missing), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Listeyi string array'e çevir
        String[] tracksArray = audioTracks.toArray(new String[0]);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        isDialogOpen = true;
        builder.setTitle(R.string.player_audio_selection_title)
               .setItems(tracksArray, (dialog, which) -> {
                   videoPlayer.setAudioTrack(which);
                   Toast.makeText(this, getString(R.string.player_audio_track_selected, tracksArray[which]), Toast.LENGTH_SHORT).show();
                   isDialogOpen = false;
               })
               .setNegativeButton(R.string.cancel, (dialog, which) -> {
                   isDialogOpen = false;
               })
               .setOnDismissListener(dialog -> {
                   isDialogOpen = false;
               })
               .show();
    }
    
    // Altyazı seçimi
    private void showSubtitleTrackSelector() {
        if (videoPlayer == null) return;

        java.util.List<String> subtitleTracks = videoPlayer.getSubtitleTracks();
        if (subtitleTracks.isEmpty()) {
            Toast.makeText(this, getString(R.string.player_subtitle_missing), Toast.LENGTH_SHORT).show();
            return;
        }

        // "Altyazıyı Kapat" seçeneği + altyazılar
        java.util.List<String> allOptions = new java.util.ArrayList<>();
        allOptions.add(getString(R.string.player_no_subtitles_option));
        allOptions.addAll(subtitleTracks);
        String[] tracksArray = allOptions.toArray(new String[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        isDialogOpen = true;
        builder.setTitle(R.string.player_subtitle_selection_title)
               .setItems(tracksArray, (dialog, which) -> {
                   if (which == 0) {
                       // Altyazıyı kapat
                       videoPlayer.setSubtitlesEnabled(false);
                       subtitlesEnabled = false;
                       Toast.makeText(this, getString(R.string.player_subtitle_disabled), Toast.LENGTH_SHORT).show();
                   } else {
                       // Altyazı seç (index 1'den başlıyor çünkü 0 "Kapat" seçeneği)
                       videoPlayer.setSubtitleTrack(which - 1);
                       videoPlayer.setSubtitlesEnabled(true);
                       subtitlesEnabled = true;
                       Toast.makeText(this, getString(R.string.player_subtitle_selected, subtitleTracks.get(which - 1)), Toast.LENGTH_SHORT).show();
                   }
                   isDialogOpen = false;
               })
               .setNegativeButton(R.string.cancel, (dialog, which) -> {
                   isDialogOpen = false;
               })
               .setOnDismissListener(dialog -> {
                   isDialogOpen = false;
               })
               .show();
    }
    
    /**
     * Local mirror of the subtitle state, updated by both selectors and the toggle. It starts
     * false, so the first yellow-key press turns subtitles on.
     */
    private boolean subtitlesEnabled = false;

    private void toggleSubtitles() {
        if (videoPlayer == null) return;

        // The flag is flipped before it is sent to the player, so the message always matches the
        // state that was just applied.
        subtitlesEnabled = !subtitlesEnabled;
        videoPlayer.setSubtitlesEnabled(subtitlesEnabled);
        Toast.makeText(this,
                getString(subtitlesEnabled ? R.string.player_subtitle_enabled : R.string.player_subtitle_disabled),
                Toast.LENGTH_SHORT).show();
    }
    
    /**
     * The stored mode is pre-checked. A value not found in RESIZE_MODE_OPTIONS shows the first row
     * checked.
     */
    private void showResizeModeSelector() {
        if (videoPlayer == null) return;
        String[] labels = getResizeModeLabels();
        int currentIndex = findResizeModeIndex(currentResizeMode);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.player_resize_menu_title)
                .setSingleChoiceItems(labels, currentIndex, (dialog, which) -> {
                    dialog.dismiss();
                    applyResizeMode(RESIZE_MODE_OPTIONS[which], labels[which]);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        showControls();
    }
    
    private String[] getResizeModeLabels() {
        return new String[]{
                getString(R.string.player_resize_fit),
                getString(R.string.player_resize_fill),
                getString(R.string.player_resize_zoom),
                getString(R.string.player_resize_fixed_width),
                getString(R.string.player_resize_fixed_height)
        };
    }
    
    /**
     * Falls back to 0, the first row, when the mode is not in the table.
     */
    private int findResizeModeIndex(int mode) {
        for (int i = 0; i < RESIZE_MODE_OPTIONS.length; i++) {
            if (RESIZE_MODE_OPTIONS[i] == mode) {
                return i;
            }
        }
        return 0;
    }
    
    /**
     * Applies the mode to the player, stores it when settings are available, confirms it with the
     * chosen label, and restarts the controls timer.
     */
    private void applyResizeMode(int mode, String label) {
        currentResizeMode = mode;
        if (videoPlayer != null) {
            videoPlayer.setResizeMode(mode);
        }
        if (settingsManager != null) {
            settingsManager.setPlayerResizeMode(mode);
        }
        Toast.makeText(this, getString(R.string.player_resize_applied, label), Toast.LENGTH_SHORT).show();
        showControls();
    }
    
    /**
     * Same list and index mapping as showAudioTrackSelector, but it leaves isDialogOpen unchanged
     * and re-shows the controls after a pick.
     */
    private void showAudioTrackQuickSelector() {
        if (videoPlayer == null) return;
        java.util.List<String> audioTracks = videoPlayer.getAudioTracks();
        if (audioTracks.isEmpty()) {
            Toast.makeText(this, getString(R.string.player_audio_track_missing), Toast.LENGTH_SHORT).show();
            return;
        }
        String[] tracksArray = audioTracks.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.player_quick_audio_title)
                .setItems(tracksArray, (dialog, which) -> {
                    videoPlayer.setAudioTrack(which);
                    Toast.makeText(this, getString(R.string.player_audio_track_selected, tracksArray[which]), Toast.LENGTH_SHORT).show();
                    showControls();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
    
    private void showSubtitleTrackQuickSelector() {
        if (videoPlayer == null) return;
        // There is no empty check here, so with no tracks the dialog offers only the off row. The
        // label comes from arrayOptions, which at index i matches subtitleTracks at i-1.
        java.util.List<String> subtitleTracks = videoPlayer.getSubtitleTracks();
        java.util.List<String> options = new java.util.ArrayList<>();
        options.add(getString(R.string.player_no_subtitles_option));
        options.addAll(subtitleTracks);
        String[] arrayOptions = options.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.player_quick_subtitle_title)
                .setItems(arrayOptions, (dialog, which) -> {
                    if (which == 0) {
                        videoPlayer.setSubtitlesEnabled(false);
                        subtitlesEnabled = false;
                        Toast.makeText(this, getString(R.string.player_subtitle_disabled), Toast.LENGTH_SHORT).show();
                    } else {
                        videoPlayer.setSubtitleTrack(which - 1);
                        videoPlayer.setSubtitlesEnabled(true);
                        subtitlesEnabled = true;
                        Toast.makeText(this, getString(R.string.player_subtitle_selected, arrayOptions[which]), Toast.LENGTH_SHORT).show();
                    }
                    showControls();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
    
    /**
     * Stops any repeating fast-seek runnables so they do not keep stepping while the activity is
     * in the background. The resume position is saved here too, since a process killed in the
     * background gets no back press. Not while loading, when the player has no position yet, nor
     * while finishing: back saves before it stops the player, and a finished movie is cleared.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cancelFastSeek(true);
        cancelFastSeek(false);
        // The position is saved before the player is paused, so the stored time is the one at the
        // moment the activity left the foreground.
        if (!isLoading && !isFinishing()) saveResumePosition(false);
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while isLoading, so resume is never called before onPlayerReady or
        // onPlayerError.
        if (videoPlayer != null && !isLoading) {
            videoPlayer.resume();
        }
    }
    
    @Override
    protected void onDestroy() {
        // All posted work is cleared before the player is released, so no runnable can reach a
        // released player. This includes the 50 ms commit refresh. The fast-seek runnables were
        // already removed in onPause.
        controlsHandler.removeCallbacks(hideControlsRunnable);
        controlsHandler.removeCallbacks(hideSeekRunnable);
        seekBarHandler.removeCallbacksAndMessages(null);
        hideSeekIndicator();
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        if (mediaSession != null) {
            // The session is deactivated before release so it stops receiving media buttons first.
            mediaSession.setActive(false);
            mediaSession.release();
        }
        super.onDestroy();
    }
}
