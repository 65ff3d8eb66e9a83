/*
 * Plays one series episode full-screen in a VideoPlayerView and drives it with TV remote keys and
 * on-screen controls. onCreate reads the intent extras, builds the views and looks up a saved
 * resume position. A position over 30 s puts up a dialog, and setupPlayer runs only after a button
 * is chosen; otherwise playback starts at once. Two bars share playerControlsLayout: a controls
 * overlay that hides itself after 10 s, and a seek bar that refreshes every 100 ms, can show a
 * pending preview position and hides after 5 s. A season episode list loaded through SeriesManager
 * enables previous and next navigation. Keys pass through dispatchKeyEvent, then the player, then
 * onKeyDown and onKeyUp, and resume positions are saved on back, on pause and when switching
 * episodes.
 */
package com.obnolia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obnolia.R;
import com.obnolia.dialogs.PlayerSettingsDialog;
import com.obnolia.managers.PlaybackResumeManager;
import com.obnolia.managers.SeriesManager;
import com.obnolia.managers.SettingsManager;
import com.obnolia.players.VideoPlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Every Handler here is bound to the main looper, so the posted runnables, the view updates and
 * the fields they share all run on one thread.
 */
public class SeriesPlayerActivity extends AppCompatActivity {
    private static final String TAG = "SeriesPlayerActivity";

    /**
     * The views are looked up in initializeViews; most of them are null-checked before use because
     * findViewById returns null for an id the layout lacks.
     */
    private VideoPlayerView videoPlayer;
    private TextView seriesTitleText;
    private TextView episodeTitleText;
    private TextView episodeInfoText;
    private ProgressBar loadingProgress;
    private View controlsOverlay;
    private TextView seekIndicator;
    private LinearLayout playerControlsLayout;
    private ImageView playerPoster;
    private SeekBar progressBar;
    private TextView durationLabel;
    private TextView playerVideoName;
    private ImageView prevIcon;
    private ImageView backwardIcon;
    private ImageView playPauseIcon;
    private ImageView forwardIcon;
    private ImageView nextIcon;
    private TextView movieSubtitle;
    private TextView movieAudiotrack;
    private ImageView movieZoom;
    /**
     * Created on first use in showPlayerSettings and kept for the rest of the activity.
     */
    private PlayerSettingsDialog settingsDialog;

    // Intent data
    private String episodeTitle;
    /**
     * Comes from the intent and is replaced by startEpisodePlayback; when seriesId is empty it
     * also serves as the resume key.
     */
    private String episodeUrl;
    private String seriesTitle;
    /**
     * When empty, no episode list is loaded and markAsRecent stores nothing.
     */
    private String seriesId;
    private int seasonNumber;
    private int episodeNumber;
    /**
     * Holds the loaded season sorted by episodeNum ascending; the current episode's index in it
     * drives previous and next.
     */
    private final List<SeriesManager.Episode> seasonEpisodes = new ArrayList<>();
    /**
     * Stays -1 while the list is not loaded or the playing episode is not in it, and
     * getEpisodeAtOffset then returns null for every offset.
     */
    private int currentEpisodeIndex = -1;
    /**
     * True from the load request until either callback; navigateEpisode refuses to switch while it
     * is set.
     */
    private boolean episodeListLoading = false;
    /**
     * The season the list belongs to. startEpisodePlayback compares it with the new episode's
     * season, so going from S1E10 to S2E1 triggers a reload.
     */
    private int loadedSeasonNumber = -1;

    // State variables
    private boolean controlsVisible = false;
    /**
     * Set only by showSeekBar and cleared by hideSeekBar; it keeps updateSeekBarRunnable looping
     * and lets onKeyUp commit a seek preview.
     */
    private boolean isSeekBarVisible = false;
    /**
     * Starts true, so most controls and keys are ignored until onPlayerReady calls
     * showLoading(false).
     */
    private boolean isLoading = true;

    // Handlers for auto-hide
    private final Handler controlsHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 10 s after each showControls call and removed again by hideControls.
     */
    private final Runnable hideControlsRunnable = this::hideControls;

    /**
     * Hides the seek hint 1.5 s after showSeekHint shows it.
     */
    private final Runnable hideSeekRunnable = this::hideSeekIndicator;

    private final Handler seekBarHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 100 ms while the seek bar is visible; once isSeekBarVisible is false
     * the next run returns without reposting, so the loop ends.
     */
    private final Runnable updateSeekBarRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoPlayer != null && isSeekBarVisible) {
                updateSeekBarProgress();
                seekBarHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Each preview step calls scheduleSeekBarAutoHide, so the bar stays as long as steps keep
     * coming at least every 5 s.
     */
    private static final long SEEK_BAR_AUTO_HIDE_DELAY_MS = 5000L;
    /**
     * Two dynamic steps within 900 ms of each other move one level up SERIES_FAST_SEEK_STEPS_MS; a
     * longer gap falls back to level 0.
     */
    private static final long SERIES_FAST_SEEK_WINDOW_MS = 900L;
    /**
     * Step ladder in ms, from 5 s up to 2 min; nextSeriesFastSeekStep stops at the last entry.
     */
    private static final int[] SERIES_FAST_SEEK_STEPS_MS = {5000, 15000, 30000, 60000, 120000};

    /**
     * Size of a single seekForward or seekBackward preview step, and the value the current step
     * fields return to in cancelFastSeek.
     */
    private static final int FAST_SEEK_INCREMENT_MS = 1000;

    private final Handler fastSeekHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by scheduleFastSeek and cleared by cancelFastSeek; each repeating runnable checks its
     * own flag before every step.
     */
    private boolean fastSeekForwardActive = false;
    private boolean fastSeekBackwardActive = false;
    /**
     * Record the last step size per direction; prepareSeriesFastSeek and nextSeriesFastSeekStep
     * write them and cancelFastSeek resets them to 1000 ms.
     */
    private int currentFastSeekForwardStep = FAST_SEEK_INCREMENT_MS;
    private int currentFastSeekBackwardStep = FAST_SEEK_INCREMENT_MS;
    /**
     * -1 means no preview is pending. A value of 0 or more is a target shown on the seek bar that
     * has not been sought yet; commitFastSeekPreview turns it into a seek.
     */
    private long fastSeekPreviewPosition = -1L;
    /**
     * elapsedRealtime of the last step, compared with the 900 ms window. 0 after a reset, so the
     * next dynamic step always starts at level 0.
     */
    private long fastSeekLastStepTimestamp = 0L;
    /**
     * Index into SERIES_FAST_SEEK_STEPS_MS for the next dynamic step.
     */
    private int fastSeekLevelIndex = 0;

    private static final int FAST_SEEK_STEP_MS = 5000;
    private static final int FAST_SEEK_MAX_STEP_MS = 5000;

    /**
     * Delay from scheduleFastSeek to the first repeated step.
     */
    private static final int CONTINUOUS_SEEK_START_DELAY_MS = 250;
    /**
     * Gap between repeated steps while a fast seek stays active.
     */
    private static final int CONTINUOUS_SEEK_INTERVAL_MS = 100;
    private static final int CONTINUOUS_SEEK_STEP_MS = 1000;

    // Resume playback
    private PlaybackResumeManager resumeManager;
    /**
     * Passed to playVideo as the start position; 0 plays from the beginning.
     */
    private long initialResumePositionMs = 0L;

    /**
     * Fixed 30 s jump used by the backward and forward icons, sought on the player directly with
     * no preview.
     */
    private static final int SEEK_JUMP_MS = 30_000;
    // Resize modes in menu order: fit, fill, zoom, fixed width, fixed height
    private static final int[] RESIZE_MODE_OPTIONS = {0, 3, 4, 1, 2};

    /**
     * Holds one of the RESIZE_MODE_OPTIONS values; initializeViews loads it from SettingsManager
     * and applyResizeMode stores it back.
     */
    private int currentResizeMode = 0;

    /**
     * Posted by scheduleSeekBarAutoHide; onDestroy clears it with every other seekBarHandler
     * message.
     */
    private final Runnable autoHideSeekBarRunnable = this::hideSeekBar;

    private MediaSessionCompat mediaSession;
    /**
     * Local copy of the subtitle state that toggleSubtitles flips; the track selectors set it to
     * match their choice.
     */
    private boolean subtitlesEnabled = false;
    /**
     * Set after addToRecent succeeds, so each activity instance adds the series to the recent list
     * at most once.
     */
    private boolean recentMarked = false;

    private SeriesManager seriesManager;

    private SettingsManager settingsManager;

    /**
     * While true, dispatchKeyEvent hands every key straight to the default dispatch and skips the
     * player and the volume handling.
     */
    private boolean isDialogOpen = false; // Set while a track selection dialog is open
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: window flags come before setContentView, the intent is read before
        // initializeViews sets the titles, and the resume check runs before setupPlayer so the
        // start position is known.
        super.onCreate(savedInstanceState);


        // Fullscreen
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Hides the status bar for pre-R devices; the insets controller below covers R and later.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set volume stream to music for hardware volume keys
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Request audio focus
        try {
            // Requests media focus with a listener that ignores focus changes. Any exception is
            // logged and setup goes on without focus.
            android.media.AudioManager audioManager = (android.media.AudioManager)
                    getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Request audio focus
                android.media.AudioAttributes playbackAttributes =
                        new android.media.AudioAttributes.Builder()
                                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE)
                                .build();

                android.media.AudioFocusRequest focusRequest =
                        new android.media.AudioFocusRequest
                                .Builder(android.media.AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(playbackAttributes)
                                .setAcceptsDelayedFocusGain(true)
                                .setOnAudioFocusChangeListener(focusChange -> { })
                                .setWillPauseWhenDucked(false)
                                .build();

                // The result of the request is not checked; playback starts either way.
                audioManager.requestAudioFocus(focusRequest);
            }
        } catch (Exception e) {
            android.util.Log.e("SeriesPlayer", "Failed to request audio focus: " + e.getMessage());
        }

        setContentView(R.layout.activity_series_player);

        // On R and later the bars are hidden through the insets controller and come back briefly
        // on a swipe; older versions use the immersive sticky flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.statusBars() |
                               android.view.WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        getIntentData();
        initializeViews();

        // Check for resume position
        try {
            // If anything here throws, resumeManager stays null, and saveResumePosition and
            // clearResumePosition then do nothing.
            resumeManager = new PlaybackResumeManager(this);
            // The key is null only when seriesId is empty and the intent had no episode_url.
            String episodeKey = buildEpisodeResumeKey();
            if (episodeKey != null) {
                long savedPosition = resumeManager.getSeriesPosition(episodeKey);
                // For example, a saved 45000 ms opens the dialog, while a saved 20000 ms starts
                // playback at 20 s without asking.
                if (savedPosition > 30000) { // Show dialog if > 30 seconds
                    showResumeDialog(savedPosition);
                    // Skips setupPlayer here; the dialog buttons reach it later through
                    // continueSetup.
                    return;
                }
                initialResumePositionMs = savedPosition;
            }
        } catch (Exception e) {
            resumeManager = null;
            initialResumePositionMs = 0L;
        }
        setupPlayer();
    }

    /**
     * The header uses two-digit numbers, so season 2 episode 5 reads "S02E05". The dialog cannot
     * be cancelled, so one of the two buttons must start playback.
     */
    private void showResumeDialog(final long savedPosition) {
        String timeStr = formatTime(savedPosition);
        String message = getString(R.string.resume_playback_message);
        String position = getString(R.string.resume_playback_position, timeStr);
        String episodeInfo = String.format(Locale.getDefault(), "S%02dE%02d",
                seasonNumber, episodeNumber);

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.TvixResumeDialogTheme)
                .setTitle(R.string.resume_playback_title)
                .setMessage(episodeInfo + ": " + episodeTitle + "\n\n" + message + "\n\n" + position)
                .setPositiveButton(R.string.resume_playback_yes, (dialogInterface, which) -> {
                    initialResumePositionMs = savedPosition;
                    continueSetup();
                })
                .setNegativeButton(R.string.resume_playback_no, (dialogInterface, which) -> {
                    initialResumePositionMs = 0L;
                    continueSetup();
                })
                .setCancelable(false)
                .create();

        // AlertDialog creates its buttons only once it is shown, which is why they are fetched
        // after show.
        dialog.show();

            // Style buttons for TV
            android.widget.Button yesButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            android.widget.Button noButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            if (yesButton != null) {
                yesButton.setTextColor(getResources().getColor(android.R.color.white));
                yesButton.setTypeface(null, android.graphics.Typeface.BOLD);
                yesButton.setFocusable(true);
                yesButton.setFocusableInTouchMode(true);
                yesButton.setBackgroundResource(R.drawable.resume_dialog_button_selector);
                // Only the resume button takes focus, so pressing center on the remote resumes
                // playback.
                yesButton.requestFocus();
            }
            if (noButton != null) {
                noButton.setTextColor(getResources().getColor(android.R.color.white));
                noButton.setTypeface(null, android.graphics.Typeface.BOLD);
                noButton.setFocusable(true);
                noButton.setFocusableInTouchMode(true);
                noButton.setBackgroundResource(R.drawable.resume_dialog_button_selector);
            }

    }

    /**
     * Continues the onCreate flow after the resume dialog, once initialResumePositionMs has been
     * set by the chosen button.
     */
    private void continueSetup() {
        setupPlayer();
    }

    /**
     * Missing season and episode numbers default to 1; missing strings stay null, and a null URL
     * makes setupPlayer close the activity.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        episodeTitle = intent.getStringExtra("episode_title");
        episodeUrl = intent.getStringExtra("episode_url");
        seriesTitle = intent.getStringExtra("series_title");
        seriesId = intent.getStringExtra("series_id");
        seasonNumber = intent.getIntExtra("season_number", 1);
        episodeNumber = intent.getIntExtra("episode_number", 1);
    }

    private void initializeViews() {
        videoPlayer = findViewById(R.id.videoPlayer);
        seriesTitleText = findViewById(R.id.seriesTitleText);
        episodeTitleText = findViewById(R.id.episodeTitleText);
        episodeInfoText = findViewById(R.id.episodeInfoText);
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

        settingsManager = new SettingsManager(this);
        
        if (settingsManager != null) {
            // Restores the last resize mode chosen in applyResizeMode.
            currentResizeMode = settingsManager.getPlayerResizeMode();
        }

        if (videoPlayer != null) {
            videoPlayer.setResizeMode(currentResizeMode);
        }

        // SeekBar listener for dragging
        if (progressBar != null) {
            // Progress is in milliseconds because showSeekBar and updateSeekBarProgress set the
            // maximum to the duration; the player is sought only when the drag ends.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && videoPlayer != null) {
                        // Dragging keeps restarting the 10 s auto-hide so the controls stay up
                        // while the user scrubs.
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

        // setText accepts null, so a missing title shows an empty label.
        seriesTitleText.setText(seriesTitle);
        episodeTitleText.setText(episodeTitle);
        episodeInfoText.setText(getString(R.string.series_episode_info_format, seasonNumber, episodeNumber));

        // Listeners are attached before the async episode load, which later enables or disables
        // the previous and next icons.
        setupBottomControls();
        seriesManager = new SeriesManager(this);
        loadEpisodeNavigationData();
        showControls();
    }

    private void setupPlayer() {
        // An empty or null URL shows a toast and closes the activity before any player work
        // starts.
        if (episodeUrl == null || episodeUrl.isEmpty()) {
            Toast.makeText(this, getString(R.string.series_player_invalid_url), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        showLoading(true);

        // The listener is set before playVideo so that ready and error callbacks from the start
        // are delivered.
        videoPlayer.setVideoPlayerListener(new VideoPlayerView.VideoPlayerListener() {
            @Override
            public void onPlayerReady() {
                // Ready ends the loading state, which unlocks the controls. showSeekBar then hides
                // the overlay if it is up, leaving only the bottom bar.
                showLoading(false);
                markAsRecent();
                updatePlayPauseButton();
                showSeekBar(); // Show SeekBar immediately
            }

            @Override
            public void onPlayerError(String error) {
                // On an error the activity stays open, showing the message from the player.
                showLoading(false);
                Toast.makeText(SeriesPlayerActivity.this,
                        getString(R.string.series_player_playback_error, error),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onBuffering() {
            }

            @Override
            public void onBufferingEnd() {
            }

            @Override
            public void onPlaybackCompleted() {
                Toast.makeText(SeriesPlayerActivity.this, getString(R.string.series_player_completed), Toast.LENGTH_SHORT).show();
                markAsRecent();
                clearResumePosition();
                finish();
            }
        });

        videoPlayer.playVideo(episodeUrl, initialResumePositionMs);

        // The media session is set up after playback starts so that volume keys delivered as media
        // buttons reach handleVolumeChange.
        setupMediaSession();
    }

    private void showLoading(boolean show) {
        // isLoading gates the controls, the click handlers and most keys.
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
     * Each call restarts the 10 s auto-hide. Focus moves to play/pause unless it is already inside
     * the bottom bar, so an ongoing D-pad walk along the buttons is not interrupted.
     */
    private void showControls() {
        controlsOverlay.setVisibility(View.VISIBLE);
        if (playerControlsLayout != null) {
            playerControlsLayout.setVisibility(View.VISIBLE);
        }
        controlsVisible = true;
        scheduleControlsAutoHide();

        updatePlayPauseButton();

        View focused = getCurrentFocus();
        boolean isNavigating = isFocusInBottomBar(focused);

        if (playPauseIcon != null && (focused == null || !isNavigating)) {
            playPauseIcon.requestFocus();
        }
    }

    /**
     * The bar stays visible when the seek bar mode is on, because the seek bar and the controls
     * share playerControlsLayout.
     */
    private void hideControls() {
        controlsOverlay.setVisibility(View.GONE);
        if (playerControlsLayout != null) {
            playerControlsLayout.setVisibility(isSeekBarVisible ? View.VISIBLE : View.GONE);
        }
        controlsVisible = false;
        // Pending hides are removed so a later run cannot act on controls shown again.
        controlsHandler.removeCallbacks(hideControlsRunnable);
        controlsHandler.removeCallbacks(hideSeekRunnable);
        hideSeekIndicator();
    }

    private void scheduleControlsAutoHide() {
        controlsHandler.removeCallbacks(hideControlsRunnable);
        // Hide controls after 10 seconds
        controlsHandler.postDelayed(hideControlsRunnable, 10000);
    }

    /**
     * Called from the default dispatch once dispatchKeyEvent has not consumed the event; the
     * volume branches repeat what dispatchKeyEvent does for the same keys.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle hardware volume keys FIRST (before any other handling)
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            android.util.Log.d("SeriesPlayer", "VOLUME_UP key received");
            handleVolumeChange(true);
            return true; // ALWAYS consume
        }
        
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            android.util.Log.d("SeriesPlayer", "VOLUME_DOWN key received");
            handleVolumeChange(false);
            return true; // ALWAYS consume
        }
        
        if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            android.util.Log.d("SeriesPlayer", "VOLUME_MUTE key received");
            toggleMute();
            return true; // ALWAYS consume
        }

        View focused = getCurrentFocus();
        boolean isNavigating = isFocusInBottomBar(focused);

        // If focus is in the bottom bar, let the focus system handle confirm keys
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && isNavigating) {
            return super.onKeyDown(keyCode, event);
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (isNavigating) return super.onKeyDown(keyCode, event);
                return false; // Do not consume when focus is outside the bottom bar

            // Center or enter outside the bottom bar only brings hidden controls up; it is
            // consumed either way.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (isNavigating) return super.onKeyDown(keyCode, event);
                if (!controlsVisible) {
                    showControls();
                    return true;
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
                // Swallowed while loading so the overlay cannot open before the player is ready.
                if (isLoading) return true;
                // If controls are visible, let system handle focus navigation
                if (controlsVisible) {
                    return super.onKeyDown(keyCode, event);
                }
                // Only show controls if they are hidden.
                showControls();
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (isLoading) return true;
                // If controls are visible, let system handle focus navigation.
                if (controlsVisible) {
                    return super.onKeyDown(keyCode, event);
                }
                // Only show controls if they are hidden.
                showControls();
                return true;

            case KeyEvent.KEYCODE_BACK:
                // The save reads the player's position and duration, so it runs before stop; the
                // activity then closes.
                saveResumePosition(true);
                if (videoPlayer != null) {
                    videoPlayer.stop();
                }
                markAsRecent();
                finish();
                return true;

            case KeyEvent.KEYCODE_SETTINGS:
            case KeyEvent.KEYCODE_INFO:
                // Settings, info and the four color keys do nothing while loading, because the
                // player has no tracks or state yet.
                if (isLoading) return true;
                showPlayerSettings();
                return true;

            case KeyEvent.KEYCODE_PROG_YELLOW:
                if (isLoading) return true;
                // Yellow toggles subtitles, red opens the audio tracks, blue opens the subtitle
                // tracks and green opens the resize modes.
                toggleSubtitles();
                showControls();
                return true;

            case KeyEvent.KEYCODE_PROG_RED:
                if (isLoading) return true;
                showAudioTrackQuickSelector();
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

            case KeyEvent.KEYCODE_MENU:
                // Menu shows or hides the overlay no matter where focus is.
                toggleControls();
                return true;

            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each release of a seek key while the seek bar is visible turns any pending preview into a
     * real seek. The commit must come before cancelFastSeek: once both directions are idle,
     * cancelFastSeek drops the preview and it would never be sought.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Commit the seek preview when a seek key is released
        if (isSeekBarVisible) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                commitFastSeekPreview();
                cancelFastSeek(false);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                commitFastSeekPreview();
                cancelFastSeek(true);
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Wires the bottom bar icons. Seek, play/pause, track and zoom clicks are ignored while
     * loading; previous and next rely on the checks inside navigateEpisode.
     */
    private void setupBottomControls() {
        if (backwardIcon != null) {
            backwardIcon.setOnClickListener(v -> {
                if (isLoading) {
                    return;
                }
                handleDirectionalSeek(false);
            });
        }

        if (playPauseIcon != null) {
            playPauseIcon.setOnClickListener(v -> {
                if (isLoading) {
                    return;
                }
                // Pause and resume switch on the live player state, then the icon is refreshed to
                // match.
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
                if (isLoading) {
                    return;
                }
                handleDirectionalSeek(true);
            });
        }

        if (prevIcon != null) {
            prevIcon.setOnClickListener(v -> navigateEpisode(-1));
        }

        if (nextIcon != null) {
            nextIcon.setOnClickListener(v -> navigateEpisode(1));
        }

        if (movieAudiotrack != null) {
            movieAudiotrack.setOnClickListener(v -> {
                if (isLoading) {
                    return;
                }
                showAudioTrackSelector();
                showControls();
            });
        }

        if (movieSubtitle != null) {
            movieSubtitle.setOnClickListener(v -> {
                if (isLoading) {
                    return;
                }
                showSubtitleTrackSelector();
                showControls();
            });
        }

        if (movieZoom != null) {
            movieZoom.setOnClickListener(v -> {
                if (isLoading) {
                    return;
                }
                showResizeModeSelector();
            });
        }

        // Sets the initial icon; with no player playing yet it shows the play icon.
        updatePlayPauseButton();
    }

    /**
     * Shows the pause icon only while the player reports playing; in every other case, including a
     * missing player, it shows play.
     */
    private void updatePlayPauseButton() {
        if (playPauseIcon == null) {
            return;
        }
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            playPauseIcon.setImageResource(android.R.drawable.ic_media_pause);
            playPauseIcon.setContentDescription(getString(R.string.player_control_pause));
        } else {
            playPauseIcon.setImageResource(android.R.drawable.ic_media_play);
            playPauseIcon.setContentDescription(getString(R.string.player_control_play));
        }
    }

    /**
     * Builds text such as ">> 01:05 / 42:10", leaving out the total when the duration is unknown.
     * The hide is rescheduled on each call, so repeated jumps keep the hint up.
     */
    private void showSeekHint(boolean forward) {
        if (seekIndicator == null || videoPlayer == null) {
            return;
        }
        long currentPosition = videoPlayer.getCurrentPosition();
        long totalDuration = videoPlayer.getDuration();
        StringBuilder builder = new StringBuilder();
        builder.append(forward ? ">> " : "<< ");
        builder.append(formatTime(currentPosition));
        if (totalDuration > 0) {
            builder.append(" / ").append(formatTime(totalDuration));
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
     * Fills the bar at once instead of waiting 100 ms for the first loop run, then starts the
     * refresh loop and the 5 s auto-hide.
     */
    private void showSeekBar() {
        if (playerControlsLayout == null || videoPlayer == null) return;
        isSeekBarVisible = true;
        playerControlsLayout.setVisibility(View.VISIBLE);

        // Initialize values immediately
        long duration = videoPlayer.getDuration();
        long position = videoPlayer.getCurrentPosition();

        // With an unknown duration of 0 the bar keeps its previous maximum and only the label
        // shows the position.
        if (duration > 0 && progressBar != null) {
            progressBar.setMax((int)duration);
            progressBar.setProgress((int)position);
        }

        if (playerVideoName != null) {
            // A missing title shows an empty name instead of null.
            playerVideoName.setText(!TextUtils.isEmpty(episodeTitle) ? episodeTitle : "");
        }

        if (durationLabel != null) {
            if (duration > 0) {
                durationLabel.setText(formatTime(position) + " / " + formatTime(duration));
            } else {
                durationLabel.setText(formatTime(position));
            }
        }

        seekBarHandler.post(updateSeekBarRunnable);
        scheduleSeekBarAutoHide();
        if (controlsVisible) {
            hideControls();
        }
    }

    /**
     * The pending preview is committed first. cancelFastSeek clears it once both directions are
     * idle, and it would otherwise be lost. The bottom bar is shared with the controls, so it
     * stays while they show.
     */
    private void hideSeekBar() {
        if (playerControlsLayout == null) return;
        commitFastSeekPreview();
        isSeekBarVisible = false;
        playerControlsLayout.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        cancelFastSeek(true);
        cancelFastSeek(false);
        // Removing the update runnable ends the 100 ms loop at once, instead of on its next
        // isSeekBarVisible check.
        seekBarHandler.removeCallbacks(updateSeekBarRunnable);
        seekBarHandler.removeCallbacks(autoHideSeekBarRunnable);
    }

    /**
     * Removing the pending hide before posting keeps a single 5 s countdown, measured from the
     * latest call.
     */
    private void scheduleSeekBarAutoHide() {
        seekBarHandler.removeCallbacks(autoHideSeekBarRunnable);
        seekBarHandler.postDelayed(autoHideSeekBarRunnable, SEEK_BAR_AUTO_HIDE_DELAY_MS);
    }

    /**
     * A pending preview wins over the player position, so the bar shows the target while the key
     * is held; without a preview it follows playback.
     */
    private void updateSeekBarProgress() {
        if (videoPlayer == null && fastSeekPreviewPosition < 0) return;

        // Safe getters for duration/position
        long duration = (videoPlayer != null) ? videoPlayer.getDuration() : 0;
        // A preview of 0 counts as pending, since only -1 means none.
        long position = (fastSeekPreviewPosition >= 0) ? fastSeekPreviewPosition : (videoPlayer != null ? videoPlayer.getCurrentPosition() : 0);

        if (progressBar != null) {
            // Update SeekBar even if duration is 0 to show the preview position
            if (duration > 0 && progressBar.getMax() != duration) {
                progressBar.setMax((int)duration);
            }
            progressBar.setProgress((int)position);
        }

        if (durationLabel != null) {
            if (duration > 0) {
                durationLabel.setText(formatTime(position) + " / " + formatTime(duration));
            } else {
                durationLabel.setText(formatTime(position));
            }
        }
    }

    /**
     * Resets the step ladder through prepareSeriesFastSeek, then moves the preview 1000 ms from
     * the base position, clamped to the duration when it is known. For example, base 61500 with
     * duration 62000 gives min(62500, 62000) = 62000.
     */
    private void seekForward() {
        if (videoPlayer == null || !isSeekBarVisible) return;

        prepareSeriesFastSeek(true);
        long currentPos = getFastSeekBasePosition();
        long duration = videoPlayer != null ? videoPlayer.getDuration() : 0;
        long newPos = currentPos + FAST_SEEK_INCREMENT_MS;
        if (duration > 0) {
            newPos = Math.min(newPos, duration);
        }

        fastSeekPreviewPosition = newPos;
        updateSeekBarProgress();
        scheduleSeekBarAutoHide();
    }

    /**
     * Like seekForward but with a step from the ladder. For example, base 100000 with a returned
     * step of 15000 gives a preview of 115000.
     */
    private void seekForwardDynamic() {
        if (videoPlayer == null || !isSeekBarVisible) return;

        long currentPos = getFastSeekBasePosition();
        long duration = videoPlayer != null ? videoPlayer.getDuration() : 0;
        int stepMs = nextSeriesFastSeekStep(true);
        long newPos = currentPos + stepMs;
        if (duration > 0) {
            newPos = Math.min(newPos, duration);
        }

        fastSeekPreviewPosition = newPos;
        updateSeekBarProgress();
        scheduleSeekBarAutoHide();
    }

    /**
     * The backward preview is clamped at 0, so a base of 400 ms gives max(-600, 0) = 0.
     */
    private void seekBackward() {
        if (videoPlayer == null || !isSeekBarVisible) return;

        prepareSeriesFastSeek(false);
        long currentPos = getFastSeekBasePosition();
        long newPos = Math.max(currentPos - FAST_SEEK_INCREMENT_MS, 0);

        fastSeekPreviewPosition = newPos;
        updateSeekBarProgress();
        scheduleSeekBarAutoHide();
    }

    /**
     * Same as seekBackwardDynamic's forward twin; the ladder step comes from
     * nextSeriesFastSeekStep(false) and the result is clamped at 0.
     */
    private void seekBackwardDynamic() {
        if (videoPlayer == null || !isSeekBarVisible) return;

        long currentPos = getFastSeekBasePosition();
        int stepMs = nextSeriesFastSeekStep(false);
        long newPos = Math.max(currentPos - stepMs, 0);

        fastSeekPreviewPosition = newPos;
        updateSeekBarProgress();
        scheduleSeekBarAutoHide();
    }

    /**
     * Nothing happens while that direction is already active, so repeated calls do not stack
     * runnables. The first step comes after 250 ms and each later one 100 ms after the previous.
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
     * Stops one direction. The preview and the ladder are reset only when the other direction is
     * idle as well.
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
     * Steps chain from the pending preview, so consecutive steps add up before anything is sought.
     */
    private long getFastSeekBasePosition() {
        if (fastSeekPreviewPosition >= 0) {
            return fastSeekPreviewPosition;
        }
        return videoPlayer != null ? videoPlayer.getCurrentPosition() : 0;
    }

    private void resetFastSeekPreviewIfIdle() {
        if (!fastSeekForwardActive && !fastSeekBackwardActive) {
            fastSeekPreviewPosition = -1;
            fastSeekLevelIndex = 0;
            fastSeekLastStepTimestamp = 0L;
        }
    }

    /**
     * Stamps the current time, so a dynamic step within 900 ms climbs straight to level 1 (15000
     * ms).
     */
    private void prepareSeriesFastSeek(boolean forward) {
        fastSeekLevelIndex = 0;
        fastSeekLastStepTimestamp = SystemClock.elapsedRealtime();
        if (forward) {
            currentFastSeekForwardStep = SERIES_FAST_SEEK_STEPS_MS[0];
        } else {
            currentFastSeekBackwardStep = SERIES_FAST_SEEK_STEPS_MS[0];
        }
    }

    /**
     * Example starting from a prepare call at time t: steps at t+100, t+200, t+300 and t+400
     * return 15000, 30000, 60000 and 120000, and later steps stay at 120000. A pause longer than
     * 900 ms returns 5000 again.
     */
    private int nextSeriesFastSeekStep(boolean forward) {
        long now = SystemClock.elapsedRealtime();
        if (now - fastSeekLastStepTimestamp <= SERIES_FAST_SEEK_WINDOW_MS) {
            if (fastSeekLevelIndex < SERIES_FAST_SEEK_STEPS_MS.length - 1) {
                fastSeekLevelIndex++;
            }
        } else {
            fastSeekLevelIndex = 0;
        }
        fastSeekLastStepTimestamp = now;
        int step = SERIES_FAST_SEEK_STEPS_MS[fastSeekLevelIndex];
        if (forward) {
            currentFastSeekForwardStep = step;
        } else {
            currentFastSeekBackwardStep = step;
        }
        return step;
    }

    /**
     * The preview is cleared before the seek so the bar follows the player again. After 50 ms the
     * bar is refreshed and the update loop is posted again; that loop continues only while
     * isSeekBarVisible is true.
     */
    private void commitFastSeekPreview() {
        if (videoPlayer == null) return;
        if (fastSeekPreviewPosition >= 0) {
            long targetPosition = fastSeekPreviewPosition;
            fastSeekPreviewPosition = -1;
            fastSeekLevelIndex = 0;
            fastSeekLastStepTimestamp = 0L;
            videoPlayer.seekTo(targetPosition);
            seekBarHandler.postDelayed(() -> {
                updateSeekBarProgress();
                seekBarHandler.post(updateSeekBarRunnable);
            }, 50);
        }
    }

    /**
     * Steps the forward preview and reposts itself every 100 ms until cancelFastSeek clears the
     * flag; cancelFastSeek also removes any post still pending.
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
     * Backward twin of fastSeekForwardRunnable, driven by fastSeekBackwardActive.
     */
    private final Runnable fastSeekBackwardRunnable = new Runnable() {
        @Override
        public void run() {
            if (!fastSeekBackwardActive) return;
            seekBackwardDynamic();
            fastSeekHandler.postDelayed(this, CONTINUOUS_SEEK_INTERVAL_MS);
        }
    };

    /**
     * Without a seriesId, the icons are refreshed against an empty list, which disables both of
     * them. The season is captured before the request so the callback records the season that was
     * asked for, even if seasonNumber has changed by then.
     */
    private void loadEpisodeNavigationData() {
        if (seriesManager == null) {
            seriesManager = new SeriesManager(this);
        }
        if (TextUtils.isEmpty(seriesId)) {
            updateEpisodeNavigationUi();
            return;
        }
        episodeListLoading = true;
        final int seasonToLoad = seasonNumber;
        seriesManager.loadSeasonEpisodes(seriesId, seasonToLoad, new SeriesManager.EpisodeCallback() {
            @Override
            public void onEpisodesLoaded(List<SeriesManager.Episode> episodes) {
                episodeListLoading = false;
                seasonEpisodes.clear();
                if (episodes != null) {
                    // Sorts the received list in place by episodeNum before copying it into
                    // seasonEpisodes.
                    Collections.sort(episodes, Comparator.comparingInt(ep -> ep.episodeNum));
                    seasonEpisodes.addAll(episodes);
                }
                loadedSeasonNumber = seasonToLoad;
                findCurrentEpisodeIndex();
                updateEpisodeNavigationUi();
            }

            @Override
            public void onError(String error) {
                // On failure both navigation icons end up disabled, and a non-empty error text is
                // shown as a toast.
                episodeListLoading = false;
                seasonEpisodes.clear();
                currentEpisodeIndex = -1;
                updateEpisodeNavigationUi();
                if (!TextUtils.isEmpty(error)) {
                    Toast.makeText(SeriesPlayerActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Both season and episode numbers must match, and the first match wins. For example, with a
     * list of season 2 loaded while season 1 plays, the index stays -1.
     */
    private void findCurrentEpisodeIndex() {
        currentEpisodeIndex = -1;
        if (seasonEpisodes.isEmpty()) {
            return;
        }
        for (int i = 0; i < seasonEpisodes.size(); i++) {
            SeriesManager.Episode episode = seasonEpisodes.get(i);
            if (episode.episodeNum == episodeNumber && episode.seasonNum == seasonNumber) {
                currentEpisodeIndex = i;
                break;
            }
        }
    }

    /**
     * Episodes that exist get full opacity and a description that includes their title; missing
     * ones are disabled and dimmed to 0.4.
     */
    private void updateEpisodeNavigationUi() {
        SeriesManager.Episode previous = getEpisodeAtOffset(-1);
        SeriesManager.Episode next = getEpisodeAtOffset(1);

        if (prevIcon != null) {
            if (previous != null) {
                prevIcon.setEnabled(true);
                prevIcon.setAlpha(1.0f);
                prevIcon.setContentDescription(getString(R.string.player_prev_episode_with_title, safeEpisodeTitle(previous)));
            } else {
                prevIcon.setEnabled(false);
                prevIcon.setAlpha(0.4f);
                prevIcon.setContentDescription(getString(R.string.player_prev_episode));
            }
        }
        if (nextIcon != null) {
            if (next != null) {
                nextIcon.setEnabled(true);
                nextIcon.setAlpha(1.0f);
                nextIcon.setContentDescription(getString(R.string.player_next_episode_with_title, safeEpisodeTitle(next)));
            } else {
                nextIcon.setEnabled(false);
                nextIcon.setAlpha(0.4f);
                nextIcon.setContentDescription(getString(R.string.player_next_episode));
            }
        }
    }

    /**
     * With 10 episodes and the current one at index 9, offset 1 gives index 10, which is out of
     * range, so null is returned.
     */
    private SeriesManager.Episode getEpisodeAtOffset(int offset) {
        if (seasonEpisodes.isEmpty() || currentEpisodeIndex < 0) {
            return null;
        }
        int targetIndex = currentEpisodeIndex + offset;
        if (targetIndex < 0 || targetIndex >= seasonEpisodes.size()) {
            return null;
        }
        return seasonEpisodes.get(targetIndex);
    }

    private void navigateEpisode(int offset) {
        // While the list loads, a click shows a toast instead of an episode switch.
        if (episodeListLoading) {
            Toast.makeText(this, R.string.series_player_episode_list_loading, Toast.LENGTH_SHORT).show();
            return;
        }
        SeriesManager.Episode target = getEpisodeAtOffset(offset);
        if (target == null) {
            Toast.makeText(this, R.string.series_player_episode_navigation_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        startEpisodePlayback(target);
    }

    /**
     * The outgoing episode's position is saved first, because buildEpisodeResumeKey reads the
     * season and episode fields that are overwritten next. Playback restarts through the
     * one-argument playVideo, and no saved position is looked up for the new episode here.
     */
    private void startEpisodePlayback(SeriesManager.Episode episode) {
        if (episode == null || TextUtils.isEmpty(episode.streamUrl)) {
            Toast.makeText(this, R.string.series_preview_no_episode, Toast.LENGTH_SHORT).show();
            return;
        }

        saveResumePosition(true);
        episodeTitle = safeEpisodeTitle(episode);
        episodeUrl = episode.streamUrl;
        seasonNumber = episode.seasonNum;
        episodeNumber = episode.episodeNum;

        if (episodeTitleText != null) {
            episodeTitleText.setText(episodeTitle);
        }
        if (episodeInfoText != null) {
            episodeInfoText.setText(getString(R.string.series_episode_info_format, seasonNumber, episodeNumber));
        }

        // Loading is set again, so the controls stay locked until the player reports ready.
        showLoading(true);

        if (videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer.playVideo(episodeUrl);
        }

        // A change of season reloads the list; within the same season only the index and the icons
        // are refreshed.
        if (loadedSeasonNumber != seasonNumber) {
            loadEpisodeNavigationData();
        } else {
            // Com a lista ja carregada, apenas atualiza o indice
            findCurrentEpisodeIndex();
            updateEpisodeNavigationUi();
        }
    }

    /**
     * Episodes without a title use the navigation-unavailable string as their title.
     */
    private String safeEpisodeTitle(SeriesManager.Episode episode) {
        return (episode != null && !TextUtils.isEmpty(episode.title))
                ? episode.title
                : getString(R.string.series_player_episode_navigation_unavailable);
    }

    /**
     * Jumps 30 s on the player at once, with no preview, and shows the hint. The overlay timer
     * restarts only if the overlay was already visible. It returns true in every case.
     */
    private boolean handleDirectionalSeek(boolean forward) {
        if (isLoading || videoPlayer == null) {
            return true;
        }
        boolean hadControlsVisible = controlsVisible;
        if (forward) {
            videoPlayer.seekForward(SEEK_JUMP_MS);
        } else {
            videoPlayer.seekBackward(SEEK_JUMP_MS);
        }
        showSeekHint(forward);
        if (!hadControlsVisible) {
        } else {
            showControls();
        }
        return true;
    }

    /**
     * Negative input shows as zero. For example, 3725000 ms is 3725 s, which gives "1:02:05";
     * 65000 ms gives "01:05".
     */
    private String formatTime(long millis) {
        if (millis < 0) millis = 0;
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

    /**
     * A seriesId of "42" with season 1 and episode 3 gives "42_S1_E3". Without a seriesId, the
     * stream URL is the key.
     */
    private String buildEpisodeResumeKey() {
        if (seriesId == null || seriesId.isEmpty()) {
            return episodeUrl;
        }
        return seriesId + "_S" + seasonNumber + "_E" + episodeNumber;
    }

    /**
     * Positions within 30 s of the start or end are cleared instead of saved. For example, a
     * duration of 2400000 with a position of 2385000 leaves 15000, which is under 30000, so the
     * entry is cleared. With a duration of 0 the position is saved as it is.
     */
    private void saveResumePosition(boolean forceSave) {
        if (resumeManager == null) return;

        String key = buildEpisodeResumeKey();
        if (key == null) return;

        if (videoPlayer == null) {
            // Without a player there is no position to keep, so any stored one is cleared.
            resumeManager.clearSeriesPosition(key);
            return;
        }

        long currentPosition = videoPlayer.getCurrentPosition();
        long duration = videoPlayer.getDuration();
        long delta = 30000L;

        if (duration > 0 && (currentPosition < delta || duration - currentPosition < delta)) {
            resumeManager.clearSeriesPosition(key);
            return;
        }

        resumeManager.saveSeriesPosition(key, currentPosition);
    }

    /**
     * Used on completion, so a finished episode does not offer to resume.
     */
    private void clearResumePosition() {
        if (resumeManager == null) return;
        String key = buildEpisodeResumeKey();
        if (key == null) return;
        resumeManager.clearSeriesPosition(key);
    }

    /**
     * Runs before onKeyDown and onKeyUp. An open track dialog gets every key; then bottom bar
     * navigation keys go to the focus system; then the player may consume the event; and last,
     * volume key presses are handled here.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Log all key events for debugging
        android.util.Log.d("SeriesPlayer", "dispatchKeyEvent called: keyCode=" +
              (event != null ? event.getKeyCode() : "null"));

        // Skip custom handling if a dialog is open - let dialog handle keys
        if (isDialogOpen) {
            return super.dispatchKeyEvent(event);
        }

        // With the controls up and focus in the bottom bar, arrows and confirm skip
        // videoPlayer.handleKeyEvent so the focused buttons receive them.
        if (event != null && controlsVisible) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                View focused = getCurrentFocus();
                if (isFocusInBottomBar(focused)) {
                    return super.dispatchKeyEvent(event);
                }
            }
        }

        // The player sees every remaining event, key-up events included, before the activity's own
        // key methods.
        if (videoPlayer != null && videoPlayer.handleKeyEvent(event)) {
            return true;
        }

        // Handle hardware volume keys explicitly (higher priority)
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            android.util.Log.d("SeriesPlayer", "ACTION_DOWN keyCode=" + keyCode);

            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                android.util.Log.d("SeriesPlayer", "VOLUME_UP in dispatchKeyEvent");
                handleVolumeChange(true);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                android.util.Log.d("SeriesPlayer", "VOLUME_DOWN in dispatchKeyEvent");
                handleVolumeChange(false);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                android.util.Log.d("SeriesPlayer", "VOLUME_MUTE in dispatchKeyEvent");
                toggleMute();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Turns a 0–1 level into a percentage, so 7 of 15 gives 0.4667 and shows "Volume: 47%". The
     * hide is posted on the view itself, apart from hideSeekRunnable, and can cut a seek hint
     * short.
     */
    private void showVolumeIndicator(float volume) {
        int percentage = Math.round(volume * 100);
        String message;
        if (percentage == 0) {
            message = "Muted";
        } else {
            message = "Volume: " + percentage + "%";
        }

        if (seekIndicator != null) {
            seekIndicator.setText(message);
            seekIndicator.setVisibility(View.VISIBLE);
            seekIndicator.postDelayed(() -> {
                if (seekIndicator != null) {
                    seekIndicator.setVisibility(View.GONE);
                }
            }, 1000);
        }
    }

    /**
     * Special-format streams first try the player's own volume handling and show the music stream
     * level if it accepts the key. Otherwise the music stream is stepped through AudioManager and
     * the system volume panel appears.
     */
    private void handleVolumeChange(boolean volumeUp) {
        android.util.Log.d("SeriesPlayer", "handleVolumeChange: " + (volumeUp ? "UP" : "DOWN"));

        if (videoPlayer != null && videoPlayer.isSpecialFormatStreamActive()) {
            android.util.Log.d("SeriesPlayer", "Special format stream - using player volume");
            if (videoPlayer.handleSpecialFormatVolumeKey(volumeUp)) {
                showSystemStreamVolumeIndicator();
                return;
            }
        }

        android.util.Log.d("SeriesPlayer", "Standard stream - using AudioManager");
        android.media.AudioManager audioManager =
                (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int direction = volumeUp ? android.media.AudioManager.ADJUST_RAISE : android.media.AudioManager.ADJUST_LOWER;
            // Show the system volume UI
            audioManager.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, direction,
                    android.media.AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Toggles mute on the music stream and shows the system volume panel.
     */
    private void toggleMute() {
        android.media.AudioManager audioManager =
                (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,
                    android.media.AudioManager.ADJUST_TOGGLE_MUTE, android.media.AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Claims media buttons so volume keys that arrive as media button intents go to
     * handleVolumeChange and toggleMute; all other buttons fall through to the default callback.
     * Any failure is logged and playback goes on without a session.
     */
    private void setupMediaSession() {
        try {
            mediaSession = new MediaSessionCompat(this, "SeriesPlayer");
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                                 MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    android.view.KeyEvent keyEvent = (android.view.KeyEvent)
                            mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                    // Only press events act, so one key press changes the volume once rather than
                    // once for the press and again for the release.
                    if (keyEvent != null && keyEvent.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                        int keyCode = keyEvent.getKeyCode();
                        android.util.Log.d("SeriesPlayer", "MediaSession received keyCode: " + keyCode);

                        if (keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP) {
                            android.util.Log.d("SeriesPlayer", "MediaSession VOLUME_UP");
                            handleVolumeChange(true);
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                            android.util.Log.d("SeriesPlayer", "MediaSession VOLUME_DOWN");
                            handleVolumeChange(false);
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                            android.util.Log.d("SeriesPlayer", "MediaSession VOLUME_MUTE");
                            toggleMute();
                            return true;
                        }
                    }
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
            });

            mediaSession.setActive(true);
            android.util.Log.d("SeriesPlayer", "MediaSession activated");
        } catch (Exception e) {
            android.util.Log.e("SeriesPlayer", "Failed to setup MediaSession: " + e.getMessage());
        }
    }

    /**
     * Reads the music stream's current and maximum level and clamps the ratio to 0–1; for example,
     * 7 of 15 shows 47%.
     */
    private void showSystemStreamVolumeIndicator() {
        android.media.AudioManager audioManager =
                (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }

        int maxVolume = audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
        // A maximum of 0 would make the ratio divide by zero, so no indicator is shown.
        if (maxVolume <= 0) {
            return;
        }

        int currentVolume = audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
        float volumePercent = (float) currentVolume / (float) maxVolume;
        volumePercent = Math.max(0f, Math.min(1f, volumePercent));
        showVolumeIndicator(volumePercent);
    }

    /**
     * Repeating seek runnables are stopped so they do not keep moving the preview while paused.
     * The resume position is saved here too, since a process killed in the background gets no
     * back press. Not while loading, when the player has no position yet, nor while finishing:
     * back saves before it stops the player.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cancelFastSeek(true);
        cancelFastSeek(false);
        if (!isLoading && !isFinishing()) saveResumePosition(false);
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumed while loading too: onPause paused the player, and a paused player never
        // reports ready, which is what ends loading.
        if (videoPlayer != null) {
            videoPlayer.resume();
        }
    }

    /**
     * removeCallbacksAndMessages(null) drops every seekBarHandler post, including the auto-hide
     * and the 50 ms commit refresh. Fast seek posts were already removed by onPause, which always
     * runs before onDestroy.
     */
    @Override
    protected void onDestroy() {
        controlsHandler.removeCallbacks(hideControlsRunnable);
        controlsHandler.removeCallbacks(hideSeekRunnable);
        seekBarHandler.removeCallbacksAndMessages(null);
        hideSeekIndicator();

        if (videoPlayer != null) {
            videoPlayer.release();
        }

        // Release MediaSession to restore volume control to system
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }

        // This does nothing when an earlier call already succeeded.
        markAsRecent();

        super.onDestroy();
    }

    /**
     * Walks up the parent chain, so any view nested at any depth inside playerControlsLayout
     * counts as being in the bottom bar.
     */
    private boolean isFocusInBottomBar(View focused) {
        if (focused == null || playerControlsLayout == null) return false;

        if (focused == playerControlsLayout) return true;

        ViewParent parent = focused.getParent();
        while (parent instanceof View) {
            if (parent == playerControlsLayout) return true;
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Pauses while the settings dialog is open and resumes on dismiss only if playback was running
     * before. wasPlaying is captured per call, which is why the dismiss listener is set again each
     * time.
     */
    private void showPlayerSettings() {
        if (videoPlayer == null) return;
        boolean wasPlaying = videoPlayer.isPlaying();
        if (wasPlaying) {
            videoPlayer.pause();
        }

        // The dialog is created on first use and reused after that; its dismiss listener is set
        // on every call.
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
     * isDialogOpen is set before the dialog shows, and every way of closing it resets the flag.
     * Selecting an index passes it straight to setAudioTrack, since the options keep the player's
     * track order.
     */
    private void showAudioTrackSelector() {
        if (videoPlayer == null) {
            return;
        }
        List<String> tracks = videoPlayer.getAudioTracks();
        if (tracks.isEmpty()) {
            Toast.makeText(this, getString(R.string.player_audio_track_missing), Toast.LENGTH_SHORT).show();
            return;
        }
        String[] options = tracks.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        isDialogOpen = true;

        builder.setTitle(R.string.player_audio_selection_title)
                .setItems(options, (dialog, which) -> {
                    videoPlayer.setAudioTrack(which);
                    Toast.makeText(this, getString(R.string.player_audio_track_selected, options[which]), Toast.LENGTH_SHORT).show();
                    isDialogOpen = false; // Reset flag after selection
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> isDialogOpen = false)
                .setOnDismissListener(dialog -> isDialogOpen = false) // Reset flag on any dismiss
                .show();
    }

    /**
     * Entry 0 is the no-subtitles option, so choice n maps to track n-1; for example, choice 2
     * selects track 1. With no tracks, a toast appears instead of a dialog.
     */
    private void showSubtitleTrackSelector() {
        if (videoPlayer == null) {
            return;
        }
        List<String> tracks = videoPlayer.getSubtitleTracks();
        if (tracks.isEmpty()) {
            Toast.makeText(this, getString(R.string.player_subtitle_missing), Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> options = new ArrayList<>();
        options.add(getString(R.string.player_no_subtitles_option));
        options.addAll(tracks);
        String[] items = options.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        isDialogOpen = true;

        builder.setTitle(R.string.player_subtitle_selection_title)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        videoPlayer.setSubtitlesEnabled(false);
                        subtitlesEnabled = false;
                        Toast.makeText(this, getString(R.string.player_subtitle_disabled), Toast.LENGTH_SHORT).show();
                    } else {
                        videoPlayer.setSubtitleTrack(which - 1);
                        videoPlayer.setSubtitlesEnabled(true);
                        subtitlesEnabled = true;
                        Toast.makeText(this, getString(R.string.player_subtitle_selected, tracks.get(which - 1)), Toast.LENGTH_SHORT).show();
                    }
                    isDialogOpen = false; // Reset flag after selection
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> isDialogOpen = false)
                .setOnDismissListener(dialog -> isDialogOpen = false) // Reset flag on any dismiss
                .show();
    }

    /**
     * Flips the local flag and applies it to the player without changing which track is selected.
     */
    private void toggleSubtitles() {
        if (videoPlayer == null) {
            return;
        }
        subtitlesEnabled = !subtitlesEnabled;
        videoPlayer.setSubtitlesEnabled(subtitlesEnabled);
        Toast.makeText(this,
                getString(subtitlesEnabled ? R.string.player_subtitle_enabled : R.string.player_subtitle_disabled),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * The current mode sets the checked row, and a choice is mapped back through
     * RESIZE_MODE_OPTIONS; for example, row 1 gives mode 3. The overlay is shown right away,
     * before any choice is made.
     */
    private void showResizeModeSelector() {
        if (videoPlayer == null) {
            return;
        }

        String[] labels = getResizeModeLabels();
        int checkedIndex = findResizeModeIndex(currentResizeMode);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.player_resize_menu_title)
                .setSingleChoiceItems(labels, checkedIndex, (dialog, which) -> {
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
     * A mode not in the list falls back to row 0.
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
     * Stores the mode in SettingsManager so the next onCreate restores it through initializeViews.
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
     * Same track list as showAudioTrackSelector, but it leaves isDialogOpen unset and brings the
     * overlay back after a choice.
     */
    private void showAudioTrackQuickSelector() {
        if (videoPlayer == null) {
            return;
        }
        List<String> tracks = videoPlayer.getAudioTracks();
        if (tracks.isEmpty()) {
            Toast.makeText(this, getString(R.string.player_audio_track_missing), Toast.LENGTH_SHORT).show();
            return;
        }
        String[] items = tracks.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.player_quick_audio_title)
                .setItems(items, (dialog, which) -> {
                    videoPlayer.setAudioTrack(which);
                    Toast.makeText(this, getString(R.string.player_audio_track_selected, items[which]), Toast.LENGTH_SHORT).show();
                    showControls();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Without an empty-list check the dialog always opens, with at least the no-subtitles entry.
     * items[which] is the same text as the track at which-1.
     */
    private void showSubtitleTrackQuickSelector() {
        if (videoPlayer == null) {
            return;
        }
        List<String> tracks = videoPlayer.getSubtitleTracks();
        List<String> options = new ArrayList<>();
        options.add(getString(R.string.player_no_subtitles_option));
        options.addAll(tracks);
        String[] items = options.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.player_quick_subtitle_title)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        videoPlayer.setSubtitlesEnabled(false);
                        subtitlesEnabled = false;
                        Toast.makeText(this, getString(R.string.player_subtitle_disabled), Toast.LENGTH_SHORT).show();
                    } else {
                        videoPlayer.setSubtitleTrack(which - 1);
                        videoPlayer.setSubtitlesEnabled(true);
                        subtitlesEnabled = true;
                        Toast.makeText(this, getString(R.string.player_subtitle_selected, items[which]), Toast.LENGTH_SHORT).show();
                    }
                    showControls();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Called on ready, completion, back and destroy; recentMarked makes all but the first success
     * return early. A failure leaves the flag false, so a later call tries again.
     */
    private void markAsRecent() {
        if (recentMarked) {
            return;
        }
        try {
            if (seriesId == null || seriesId.trim().isEmpty()) {
                return;
            }
            if (seriesManager == null) {
                seriesManager = new SeriesManager(this);
            }
            SeriesManager.Series recentSeries =
                    new SeriesManager.Series(seriesId, seriesTitle != null ? seriesTitle : "");
            seriesManager.addToRecent(recentSeries);
            recentMarked = true;
        } catch (Exception ignored) {
            // Keep playback flow even if recent storage fails.
        }
    }

    /**
     * Stops the player before the default back handling closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (videoPlayer != null) {
            videoPlayer.stop();
        }
        super.onBackPressed();
    }
}
