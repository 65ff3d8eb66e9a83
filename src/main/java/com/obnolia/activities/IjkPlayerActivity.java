/*
 * Acts as a hand-off screen for playback requests. It makes the window fullscreen and keeps the
 * screen on before reading its extras. It checks by reflection whether the IjkMediaPlayer class
 * can be loaded and logs a warning when it cannot, but both outcomes lead to the same redirect.
 * The release flag and the handler cleanup run from onBackPressed and onDestroy.
 */
package com.obnolia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Every path through onCreate either finishes on a missing URL or forwards stream_url and title to
 * MoviePlayerActivity (as its movie_url and movie_title) and finishes.
 */
public class IjkPlayerActivity extends AppCompatActivity {
    private static final String TAG = "IjkPlayerActivity";
    
    private SurfaceView surfaceView;
    private ProgressBar loadingProgress;
    private TextView titleText;
    
    private String streamUrl;
    private String title;
    private boolean isPrepared = false;
    /**
     * This makes releasePlayer run its body once, even though both onBackPressed and onDestroy
     * call it.
     */
    private boolean isReleased = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        streamUrl = getIntent().getStringExtra("stream_url");
        title = getIntent().getStringExtra("title");
        
        // Null and empty URLs are both rejected before any redirect, so MoviePlayerActivity never
        // receives a missing movie_url from here.
        if (streamUrl == null || streamUrl.isEmpty()) {
            Toast.makeText(this, "Stream URL bulunamadı", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // Check if IJK Player library is available
        if (!isIjkPlayerAvailable()) {
            Log.w(TAG, "IJK Player library not available, redirecting to default player");
            redirectToDefaultPlayer();
            return;
        }
        
        // Always redirect to the default player
        redirectToDefaultPlayer();
    }
    
    private boolean isIjkPlayerAvailable() {
        try {
            // Class.forName only tests whether the class can be loaded and initialised. A
            // ClassNotFoundException means it is not packaged.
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
    
    private void releasePlayer() {
        if (isReleased) return;
        isReleased = true;
    }
    
    private void redirectToDefaultPlayer() {
        Toast.makeText(this, "IJK Player mevcut değil, varsayılan player kullanılıyor", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, MoviePlayerActivity.class);
        intent.putExtra("movie_url", streamUrl);
        intent.putExtra("movie_title", title);
        // If MoviePlayerActivity is already in the task, the activities above it are closed, so
        // repeated requests do not stack players.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing here keeps this screen out of the back stack, so Back from the player returns
        // to the caller.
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
        // Passing null removes every pending callback and message posted to this handler.
        handler.removeCallbacksAndMessages(null);
    }
    
    @Override
    public void onBackPressed() {
        // onDestroy calls releasePlayer again afterwards, and the isReleased guard makes that
        // second call return early.
        releasePlayer();
        super.onBackPressed();
    }
}
