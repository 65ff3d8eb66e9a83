package com.obnolia.player;

import android.view.View;

import java.util.Map;

/**
 * Interface for player engine abstraction
 * Allows switching between ExoPlayer, IJKPlayer, and VLCPlayer
 */
public interface IPlayerEngine {
    
    /**
     * Names are saved with name() and read back with valueOf, so renaming a constant makes saved
     * values fall back to EXOPLAYER.
     */
    enum PlayerType {
        EXOPLAYER,
        IJKPLAYER,
        VLCPLAYER
    }
    
    /**
     * Initialize the player engine
     */
    void initialize();
    
    /**
     * Set video surface for rendering
     */
    void setVideoSurface(View surface);
    
    /**
     * Play a URL/stream
     */
    void play(String url);
    
    /**
     * Play a URL/stream with optional headers
     */
    void play(String url, Map<String, String> headers);
    
    /**
     * Pause playback
     */
    void pause();
    
    /**
     * Resume playback
     */
    void resume();
    
    /**
     * Stop playback
     */
    void stop();
    
    /**
     * Seek to position (for VOD)
     */
    void seekTo(long positionMs);
    
    /**
     * Get current playback position
     */
    long getCurrentPosition();
    
    /**
     * Get total duration
     */
    long getDuration();
    
    /**
     * Check if currently playing
     */
    boolean isPlaying();
    
    /**
     * Set volume (0.0 - 1.0)
     */
    void setVolume(float volume);
    
    /**
     * Release all resources
     */
    void release();
    
    /**
     * Get player type
     */
    PlayerType getPlayerType();
    
    /**
     * Set player listener for events
     */
    void setPlayerListener(PlayerListener listener);
    
    /**
     * Player event listener
     */
    interface PlayerListener {
        /**
         * Playing and paused report whether playback advances, separately from the buffering,
         * ready and ended states, so they can interleave.
         */
        void onBuffering();
        void onReady();
        void onPlaying();
        void onPaused();
        /**
         * message may be null.
         */
        void onError(String message);
        void onEnded();
    }
}
