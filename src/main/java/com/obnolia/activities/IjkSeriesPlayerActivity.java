/*
 * Reads a series title, season number, episode index and a serialized episode list from the
 * launching intent. It finishes at once with a toast when the list is missing or empty, and
 * otherwise forwards to SeriesPlayerActivity. The episode helpers all work on the shared pair of
 * episodes and currentEpisodeIndex: D-pad keys step the index within its bounds, and the menu key
 * sets it from a picker dialog. releasePlayer is guarded by isReleased, so calling it from both
 * onBackPressed and onDestroy does its work once.
 */
package com.obnolia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Fallback screen: every path through onCreate either finishes or forwards the current episode
 * to SeriesPlayerActivity, so no playback happens here.
 */
public class IjkSeriesPlayerActivity extends AppCompatActivity {
    
    private static final String TAG = "IjkSeriesPlayer";
    
    // UI Components
    private SurfaceView surfaceView;
    private View controlsLayout;
    private TextView titleText;
    private TextView episodeInfoText;
    private ProgressBar loadingProgress;
    private Button nextEpisodeBtn;
    private Button prevEpisodeBtn;
    
    // Player related variables (currently unused as this is fallback class)
    private boolean isPrepared = false;
    private boolean isReleased = false;
    private boolean autoPlayNext = true;
    
    // Series data
    private String seriesTitle;
    private int seasonNumber;
    private int currentEpisodeIndex;
    private List<Episode> episodes;
    
    // Timing
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable hideControlsRunnable;
    
    // Episode class
    public static class Episode implements Serializable {
        /**
         * The class is Serializable so that a List of episodes can be written into an intent extra
         * and cast back from getSerializableExtra, as onCreate and redirectToDefaultPlayer do.
         */
        public String streamUrl;
        public String title;
        public int episodeNumber;
        public int duration;
        
        /**
         * The constructor never sets duration, so it keeps the int default of 0.
         */
        public Episode(String streamUrl, String title, int episodeNumber) {
            this.streamUrl = streamUrl;
            this.title = title;
            this.episodeNumber = episodeNumber;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start in fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Parse intent data
        seriesTitle = getIntent().getStringExtra("title");
        // Missing extras fall back to season 1 and the first episode (index 0).
        seasonNumber = getIntent().getIntExtra("season_number", 1);
        currentEpisodeIndex = getIntent().getIntExtra("episode_index", 0);
        // The cast is unchecked, and a missing extra yields null, which the next check turns into
        // an empty list.
        episodes = (List<Episode>) getIntent().getSerializableExtra("episodes");
        
        if (episodes == null) {
            episodes = new ArrayList<>();
        }
        
        // This has to run before any redirect, because redirectToDefaultPlayer calls
        // episodes.get(currentEpisodeIndex) and would fail on an empty list.
        if (episodes.isEmpty()) {
            Toast.makeText(this, "Bölüm listesi bulunamadı", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // Check if IJK Player library is available
        if (!isIjkPlayerAvailable()) {
            Log.w(TAG, "IJK Player library not available, redirecting to default player");
            // This branch and the statement after the if both forward the same way, so the library
            // check only decides whether the warning is logged.
            redirectToDefaultPlayer();
            return;
        }
        
        // This activity requires IJK Player library which may not be available
        // Redirect to default player
        redirectToDefaultPlayer();
    }
    
    private boolean isIjkPlayerAvailable() {
        try {
            // Loading the class by name avoids any compile-time link to the library. A missing
            // class raises ClassNotFoundException, which is mapped to false.
            Class.forName("tv.danmaku.ijk.media.player.IjkMediaPlayer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    private void initializeViews() {
    }
    
    private void setupPlayer() {
    }
    
    private void updateEpisodeInfo() {
        if (episodes.isEmpty()) return;
        
        Episode currentEpisode = episodes.get(currentEpisodeIndex);
    }
    
    private void playPreviousEpisode() {
        if (!hasPreviousEpisode()) return;
        
        currentEpisodeIndex--;
        setupPlayer();
        updateEpisodeInfo();
    }
    
    private void playNextEpisode() {
        if (!hasNextEpisode()) return;
        
        currentEpisodeIndex++;
        setupPlayer();
        updateEpisodeInfo();
    }
    
    private boolean hasPreviousEpisode() {
        // Valid indexes run from 0 to episodes.size() - 1. With 5 episodes, index 0 has no
        // previous and index 4 has no next.
        return currentEpisodeIndex > 0;
    }
    
    private boolean hasNextEpisode() {
        // A one-episode list gives 0 < 0, which is false, so there is never a next episode.
        return currentEpisodeIndex < episodes.size() - 1;
    }
    
    private void toggleControls() {
    }
    
    private void showEpisodeListDialog() {
        // The labels keep list order, so the dialog position "which" can be used directly as an
        // episode index.
        String[] episodeTitles = new String[episodes.size()];
        for (int i = 0; i < episodes.size(); i++) {
            Episode episode = episodes.get(i);
            // %02d pads the number to two digits: episode 3 titled "Pilot" becomes "E03 - Pilot".
            episodeTitles[i] = String.format("E%02d - %s", episode.episodeNumber, episode.title);
        }
        
        new AlertDialog.Builder(this)
                .setTitle("Bölüm Seç")
                .setItems(episodeTitles, (dialog, which) -> {
                    currentEpisodeIndex = which;
                    setupPlayer();
                    updateEpisodeInfo();
                })
                .setNegativeButton("İptal", null)
                .show();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Left and right consume the key only when a move is possible. At either end, control
            // falls through to super.onKeyDown.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (hasPreviousEpisode()) {
                    playPreviousEpisode();
                    return true;
                }
                break;
                
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (hasNextEpisode()) {
                    playNextEpisode();
                    return true;
                }
                break;
                
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                toggleControls();
                return true;
                
            case KeyEvent.KEYCODE_MENU:
                showEpisodeListDialog();
                return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    private void releasePlayer() {
        // The flag makes a second call return at once. The back press path calls this before the
        // activity is destroyed, and onDestroy calls it again.
        if (isReleased) return;
        isReleased = true;
    }
    
    private void redirectToDefaultPlayer() {
        Toast.makeText(this, "IJK Player mevcut değil, varsayılan player kullanılıyor", Toast.LENGTH_SHORT).show();
        
        // The current episode's URL, title and number are sent as separate extras, along with the
        // full list and index, so the receiver can start playback and still navigate the series.
        Intent intent = new Intent(this, SeriesPlayerActivity.class);
        Episode episode = episodes.get(currentEpisodeIndex);
        intent.putExtra("episode_url", episode.streamUrl);
        intent.putExtra("episode_title", episode.title);
        intent.putExtra("episode_number", episode.episodeNumber);
        intent.putExtra("series_title", seriesTitle);
        intent.putExtra("season_number", seasonNumber);
        intent.putExtra("episode_index", currentEpisodeIndex);
        intent.putExtra("episodes", (Serializable) episodes);
        // With CLEAR_TOP, an existing SeriesPlayerActivity in the task has the activities above it
        // cleared and receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing here keeps this screen out of the back stack, so going back from the player
        // skips it.
        finish();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        // A null token removes every pending callback and message on this handler, such as a
        // queued hideControlsRunnable.
        handler.removeCallbacksAndMessages(null);
    }
    
    @Override
    public void onBackPressed() {
        releasePlayer();
        super.onBackPressed();
    }
}
