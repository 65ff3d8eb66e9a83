/*
 * Adapts a Media3 ExoPlayer to the IPlayerEngine contract. initialize builds the player and
 * bridges its Player.Listener callbacks onto the engine's PlayerListener. play turns a URL plus
 * optional HTTP headers into an HLS or progressive media source and starts it, and the remaining
 * methods forward to the player. The exoPlayer field is the only lifecycle state: it is null
 * before initialize and after release, and every method checks it, so out-of-order calls are
 * logged or ignored and getters return 0 or false. The player comes from a default
 * ExoPlayer.Builder, not from PlayerFactory.baseBuilder.
 */
package com.obnolia.player;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.util.HashMap;
import java.util.Map;

/**
 * ExoPlayer (Media3) implementation of IPlayerEngine
 * Wraps ExoPlayer with Media3 API
 */
public class ExoPlayerEngine implements IPlayerEngine {
    
    private static final String TAG = "ExoPlayerEngine";
    /**
     * Application context, so the engine never keeps an Activity alive through the player it
     * builds.
     */
    private final Context context;
    private ExoPlayer exoPlayer;
    /**
     * Read on every callback rather than captured at initialize, so a listener set before or after
     * initialize, or replaced later, receives events.
     */
    private PlayerListener listener;
    
    public ExoPlayerEngine(Context context) {
        this.context = context.getApplicationContext();
    }
    
    @Override
    public void initialize() {
        // A second initialize while a player exists is ignored; after release the field is null
        // again, so initialize builds a fresh player.
        if (exoPlayer != null) {
            Log.w(TAG, "ExoPlayer already initialized");
            return;
        }
        
        exoPlayer = new ExoPlayer.Builder(context).build();
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (listener == null) return;
                // STATE_IDLE has no case and is not forwarded.
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        listener.onBuffering();
                        break;
                    case Player.STATE_READY:
                        listener.onReady();
                        break;
                    case Player.STATE_ENDED:
                        listener.onEnded();
                        break;
                }
            }
            
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (listener == null) return;
                // isPlaying also turns false when playback stalls or ends, so onPaused can arrive
                // alongside onBuffering or onEnded, not only after pause().
                if (isPlaying) {
                    listener.onPlaying();
                } else {
                    listener.onPaused();
                }
            }
            
            @Override
            public void onPlayerError(PlaybackException error) {
                if (listener != null) {
                    listener.onError(error.getMessage());
                }
                Log.e(TAG, "ExoPlayer error: " + error.getMessage(), error);
            }
        });
        
        Log.d(TAG, "ExoPlayer initialized");
    }
    
    @Override
    public void setVideoSurface(View surface) {
        if (exoPlayer == null) {
            Log.e(TAG, "ExoPlayer not initialized");
            return;
        }
        
        if (surface instanceof SurfaceView) {
            exoPlayer.setVideoSurfaceView((SurfaceView) surface);
        } else if (surface instanceof TextureView) {
            exoPlayer.setVideoTextureView((TextureView) surface);
        } else {
            Log.w(TAG, "Unsupported surface type: " + surface.getClass().getName());
        }
    }
    
    @Override
    public void play(String url) {
        play(url, new HashMap<>());
    }
    
    @Override
    public void play(String url, Map<String, String> headers) {
        if (exoPlayer == null) {
            Log.e(TAG, "ExoPlayer not initialized");
            return;
        }
        
        try {
            // Build data source factory with headers
            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true);
            
            // Headers become default request properties on every request of this stream; an empty
            // map, as passed by play(url), adds none.
            if (headers != null && !headers.isEmpty()) {
                dataSourceFactory.setDefaultRequestProperties(headers);
            }
            
            // Create media item
            MediaItem mediaItem = MediaItem.fromUri(url);
            
            // Create appropriate media source based on URL
            MediaSource mediaSource;
            if (url.contains(".m3u8") || url.contains("m3u")) {
                HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(dataSourceFactory);
                mediaSource = hlsFactory.createMediaSource(mediaItem);
            } else {
                ProgressiveMediaSource.Factory progressiveFactory = 
                        new ProgressiveMediaSource.Factory(dataSourceFactory);
                mediaSource = progressiveFactory.createMediaSource(mediaItem);
            }
            
            // Set media source and prepare
            exoPlayer.setMediaSource(mediaSource);
            // setMediaSource replaces whatever was loaded, prepare starts loading, and play sets
            // play-when-ready, so playback begins once enough is buffered.
            exoPlayer.prepare();
            exoPlayer.play();
            
            Log.d(TAG, "Playing: " + url);
        } catch (Exception e) {
            // Only failures thrown while building the source land here; load and decode errors
            // surface later through onPlayerError.
            Log.e(TAG, "Play error: " + e.getMessage(), e);
            if (listener != null) {
                listener.onError(e.getMessage());
            }
        }
    }
    
    @Override
    public void pause() {
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
    }
    
    @Override
    public void resume() {
        if (exoPlayer != null) {
            exoPlayer.play();
        }
    }
    
    @Override
    public void stop() {
        if (exoPlayer != null) {
            // stop leaves the player idle but allocated; resume alone does not prepare it again,
            // while play(url) does.
            exoPlayer.stop();
        }
    }
    
    @Override
    public void seekTo(long positionMs) {
        if (exoPlayer != null) {
            exoPlayer.seekTo(positionMs);
        }
    }
    
    @Override
    public long getCurrentPosition() {
        return exoPlayer != null ? exoPlayer.getCurrentPosition() : 0;
    }
    
    @Override
    public long getDuration() {
        // While the duration is unknown, as for live streams, ExoPlayer reports C.TIME_UNSET, a
        // negative value, not 0.
        return exoPlayer != null ? exoPlayer.getDuration() : 0;
    }
    
    @Override
    public boolean isPlaying() {
        return exoPlayer != null && exoPlayer.isPlaying();
    }
    
    @Override
    public void setVolume(float volume) {
        if (exoPlayer != null) {
            exoPlayer.setVolume(volume);
        }
    }
    
    @Override
    public void release() {
        if (exoPlayer != null) {
            // Clearing the field makes every later call a no-op until initialize runs again.
            exoPlayer.release();
            exoPlayer = null;
            Log.d(TAG, "ExoPlayer released");
        }
    }
    
    @Override
    public PlayerType getPlayerType() {
        return PlayerType.EXOPLAYER;
    }
    
    @Override
    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }
}
