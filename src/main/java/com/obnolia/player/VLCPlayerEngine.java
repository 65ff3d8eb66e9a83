/*
 * Wraps a LibVLC instance and one MediaPlayer behind the IPlayerEngine contract. initialize()
 * builds both and routes VLC player events to the registered PlayerListener, setVideoSurface()
 * binds a SurfaceView to the player's video output, and play() builds a Media from a URL with
 * per-media options before starting it. Every other control call does nothing, or returns 0 or
 * false, until initialize() has created the player. release() tears down in reverse order of
 * creation, so initialize() can run again afterwards. The listener is read when each event
 * arrives, so it may be set before or after initialize(); an initialization failure is reported
 * only if the listener was set first.
 */
package com.obnolia.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;
import java.util.Map;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * VLC Player Engine Wrapper
 * LibVLC kütüphanesini saran implementasyon
 */
public class VLCPlayerEngine implements IPlayerEngine {
    
    private static final String TAG = "VLCPlayerEngine";
    
    private final Context context;
    private LibVLC libVLC;
    private MediaPlayer mediaPlayer;
    private android.view.View attachedSurface;
    private PlayerListener listener;
    
    public VLCPlayerEngine(Context context) {
        // Keeps the application context rather than the caller's, so a long-lived engine does not
        // hold on to an Activity.
        this.context = context.getApplicationContext();
    }
    
    @Override
    public void initialize() {
        // This guard makes repeated calls harmless: the existing LibVLC and player are kept and no
        // second event listener is installed.
        if (libVLC != null) {
            Log.w(TAG, "VLC already initialized");
            return;
        }
        
        try {
            // VLC argümanları
            ArrayList<String> args = new ArrayList<>();
            args.add("--aout=opensles"); // Android native audio
            args.add("--audio-time-stretch");
            args.add("-vvv"); // Verbose logging (debug için)
            
            // Ağ ayarları
            args.add("--network-caching=3000"); // 3 saniye buffer
            args.add("--live-caching=3000");
            args.add("--sout-mux-caching=3000");
            args.add("--file-caching=3000");
            
            // Jitter/latency optimizasyonları
            args.add("--clock-jitter=0");
            args.add("--clock-synchro=0");
            
            // The MediaPlayer is created from this LibVLC instance, which is why release() frees
            // the player before the library.
            libVLC = new LibVLC(context, args);
            mediaPlayer = new MediaPlayer(libVLC);
            
            // Event listener
            mediaPlayer.setEventListener(event -> {
                // Events that arrive while no listener is registered are dropped, not queued.
                if (listener == null) return;
                
                switch (event.type) {
                    case MediaPlayer.Event.Opening:
                        listener.onBuffering();
                        break;
                    case MediaPlayer.Event.Buffering:
                        // Buffering reports a percentage; only the event that reaches 100 signals
                        // ready, and intermediate values such as 40 are not forwarded.
                        if (event.getBuffering() >= 100) {
                            listener.onReady();
                        }
                        break;
                    case MediaPlayer.Event.Playing:
                        listener.onPlaying();
                        break;
                    case MediaPlayer.Event.Paused:
                        listener.onPaused();
                        break;
                    case MediaPlayer.Event.Stopped:
                    // An explicit stop() and a natural end of media both reach the listener as
                    // onEnded, so the listener cannot tell them apart.
                    case MediaPlayer.Event.EndReached:
                        listener.onEnded();
                        break;
                    case MediaPlayer.Event.EncounteredError:
                        listener.onError("VLC playback error");
                        break;
                }
            });
            
            Log.d(TAG, "VLC Player initialized");
            
        } catch (Exception e) {
            Log.e(TAG, "VLC initialization error", e);
            // The error reaches the listener only if setPlayerListener ran before this call.
            if (listener != null) {
                listener.onError("VLC initialization failed: " + e.getMessage());
            }
        }
    }
    
    @Override
    public void setVideoSurface(android.view.View surfaceView) {
        if (mediaPlayer == null) {
            Log.e(TAG, "VLC MediaPlayer not initialized");
            return;
        }
        
        this.attachedSurface = surfaceView;
        
        // VLC Vout ayarı
        IVLCVout vout = mediaPlayer.getVLCVout();
        // Clears any earlier binding first, so a second call can rebind the output to a different
        // view.
        vout.detachViews();
        
        // Only a SurfaceView is bound. A TextureView or any other View is still stored in
        // attachedSurface, but the output stays detached, so no video is shown.
        if (surfaceView instanceof android.view.SurfaceView) {
            vout.setVideoView((android.view.SurfaceView) surfaceView);
            vout.attachViews();
            Log.d(TAG, "VLC attached to SurfaceView");
        } else if (surfaceView instanceof android.view.TextureView) {
            // TextureView desteği sınırlı, SurfaceView tercih edilir
            Log.w(TAG, "VLC does not support TextureView, use SurfaceView");
        }
    }
    
    @Override
    public void play(String url) {
        play(url, null);
    }
    
    @Override
    public void play(String url, Map<String, String> headers) {
        if (mediaPlayer == null) {
            Log.e(TAG, "VLC MediaPlayer not initialized");
            return;
        }
        
        try {
            Media media = new Media(libVLC, Uri.parse(url));
            
            // Header'ları ekle
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // Each header becomes a VLC media option of the form :name=value; an entry
                    // (Referer, x) yields ":Referer=x".
                    media.addOption(":" + entry.getKey() + "=" + entry.getValue());
                }
            }
            
            // Optimizasyon opsiyonları
            media.addOption(":network-caching=3000");
            media.addOption(":clock-jitter=0");
            
            mediaPlayer.setMedia(media);
            // Drops this method's reference once the media has been handed to the player; this
            // method does not touch the Media again.
            media.release();
            
            // Otomatik oynatma başlat
            mediaPlayer.play();
            
            Log.d(TAG, "VLC playing: " + url);
            
        } catch (Exception e) {
            Log.e(TAG, "VLC play error", e);
            if (listener != null) {
                listener.onError("VLC play failed: " + e.getMessage());
            }
        }
    }
    
    @Override
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            Log.d(TAG, "VLC paused");
        }
    }
    
    @Override
    public void resume() {
        // The guard checks only isPlaying, so calling this after stop() starts the currently set
        // media again through play().
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.play();
            Log.d(TAG, "VLC resumed");
        }
    }
    
    @Override
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            Log.d(TAG, "VLC stopped");
        }
    }
    
    @Override
    public void seekTo(long positionMs) {
        if (mediaPlayer != null) {
            // Position is in milliseconds, the same unit getCurrentPosition and getDuration
            // return.
            mediaPlayer.setTime(positionMs);
            Log.d(TAG, "VLC seeked to: " + positionMs + "ms");
        }
    }
    
    @Override
    public long getCurrentPosition() {
        // Returns 0 before initialize() or after release(), as does getDuration.
        return mediaPlayer != null ? mediaPlayer.getTime() : 0;
    }
    
    @Override
    public long getDuration() {
        return mediaPlayer != null ? mediaPlayer.getLength() : 0;
    }
    
    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
    
    @Override
    public void setVolume(float volume) {
        if (mediaPlayer != null) {
            // VLC volume: 0-100
            int vlcVolume = (int) (volume * 100);
            mediaPlayer.setVolume(vlcVolume);
            Log.d(TAG, "VLC volume set to: " + vlcVolume);
        }
    }
    
    @Override
    public void release() {
        if (mediaPlayer != null) {
            // Stops playback and detaches the view before releasing the player; LibVLC is released
            // last because the player was created from it.
            mediaPlayer.stop();
            
            // Vout'u detach et
            IVLCVout vout = mediaPlayer.getVLCVout();
            vout.detachViews();
            
            mediaPlayer.release();
            mediaPlayer = null;
            Log.d(TAG, "VLC MediaPlayer released");
        }
        
        if (libVLC != null) {
            libVLC.release();
            // Nulling both fields lets a later initialize() pass its guard and build fresh
            // instances.
            libVLC = null;
            Log.d(TAG, "VLC LibVLC released");
        }
        
        attachedSurface = null;
    }
    
    @Override
    public PlayerType getPlayerType() {
        return PlayerType.VLCPLAYER;
    }
    
    @Override
    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }
}
