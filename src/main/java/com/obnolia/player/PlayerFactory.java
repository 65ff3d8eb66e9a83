/*
 * Builds and chooses playback engines. baseBuilder assembles an ExoPlayer.Builder tuned for live
 * streams: decoder ordering, an OkHttp data source, multi-program TS extraction, capped but
 * relaxable track selection, short start-up buffers, live speed correction and a one-retry error
 * policy. create builds that player and adds language preferences. createPlayer instead returns an
 * initialized IPlayerEngine chosen by type, loading the VLC engine by reflection and falling back
 * to ExoPlayerEngine on failure, while getSavedPlayerType and savePlayerType round-trip the type
 * through private SharedPreferences as its enum name.
 */
package com.obnolia.player;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.TsExtractor;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.OkHttpClient;

/**
 * Player factory with optimized Media3/ExoPlayer builder for IPTV streams.
 * Includes both Media3 custom renderers factory and traditional player factory.
 */
public final class PlayerFactory {
    private static final String TAG = "PlayerFactory";
    
    private PlayerFactory() { }

    /**
     * Media3 optimized builder for IPTV streams
     */
    public static ExoPlayer.Builder baseBuilder(Context context) {
        // Extension renderers are allowed after the built-in ones, decoder fallback lets a failing
        // decoder give way to the next in the selector's list, and video renderers get up to 5000
        // ms to join ongoing playback seamlessly.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(context)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setEnableDecoderFallback(true)
                .setAllowedVideoJoiningTimeMs(5000L);

        // Hardware decoders first for HEVC/H.264, software decoders kept as fallback
        rf.setMediaCodecSelector((mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
            try {
                // Only HEVC and AVC are reordered: decoders named OMX.google.* or c2.android.*
                // move to the end with their order kept, e.g. (c2.android.hevc.decoder, X) becomes
                // (X, c2.android.hevc.decoder); other MIME types, MPEG-2 included, get the
                // platform list unchanged.
                if ("video/hevc".equals(mimeType) || "video/avc".equals(mimeType)) {
                    java.util.List<MediaCodecInfo> decoderInfos = 
                        MediaCodecUtil.getDecoderInfos(mimeType, 
                            requiresSecureDecoder, requiresTunnelingDecoder);
                    java.util.List<MediaCodecInfo> hardwareFirst = new java.util.ArrayList<>();
                    java.util.List<MediaCodecInfo> others = new java.util.ArrayList<>();
                    for (MediaCodecInfo info : decoderInfos) {
                        if (info.name.startsWith("OMX.google.") || info.name.startsWith("c2.android.")) {
                            others.add(info);
                        } else {
                            hardwareFirst.add(info);
                        }
                    }
                    // Appending keeps every decoder, so decoder fallback can still reach the
                    // software ones.
                    hardwareFirst.addAll(others);
                    android.util.Log.d("PlayerFactory", "HEVC/H.264: Found " + hardwareFirst.size() + "/" + decoderInfos.size() + " hardware decoders");
                    return hardwareFirst;
                }
                return MediaCodecUtil.getDecoderInfos(mimeType, 
                    requiresSecureDecoder, requiresTunnelingDecoder);
            } catch (Exception e) { 
                // If the codec query throws, the empty list gives the renderer no decoder for that
                // MIME type instead of failing the build.
                android.util.Log.e("PlayerFactory", "MediaCodecSelector error for " + mimeType + ": " + e.getMessage());
                return new java.util.ArrayList<>(); 
            }
        });
        
        android.util.Log.d("PlayerFactory", "Initialized Media3 renderers: Hardware priority for HEVC/H.264, software fallback for MPEG-2");

        // Connects within 8 s, reads and writes within 15 s each, and caps a whole request at 30
        // s; up to 8 idle connections are kept for 5 minutes so repeated segment fetches can reuse
        // them.
        OkHttpClient okHttp = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .dns(Dns.SYSTEM)
                .connectionPool(new ConnectionPool(8, 5, TimeUnit.MINUTES))
                .build();
        // Every HTTP request made through the media source factory sends this fixed user agent.
        DataSource.Factory httpDataSourceFactory = new OkHttpDataSource.Factory(okHttp)
                .setUserAgent("ObnoLia/1.0 (Media3) IPTV");

        // Multi-PMT mode lets the TS extractor handle transport streams that carry several program
        // map tables.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                .setTsExtractorMode(TsExtractor.MODE_MULTI_PMT);

        // Live streams target a playback position 3000 ms behind the live edge.
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(httpDataSourceFactory, extractorsFactory)
                .setLiveTargetOffsetMs(3000L);

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        // Video is capped at 3840x2160 and 20,000,000 bps, but the exceed flags still let a track
        // be picked when none fits, so a lone 25 Mbps 4K stream plays rather than failing; among
        // qualifying tracks HEVC is preferred, then AVC, MPEG-2 and MPEG-4 Part 2.
        TrackSelectionParameters params = trackSelector.getParameters()
            .buildUpon()
            .setExceedVideoConstraintsIfNecessary(true)
            .setExceedAudioConstraintsIfNecessary(true)
            .setExceedRendererCapabilitiesIfNecessary(true)
            .setAllowVideoNonSeamlessAdaptiveness(true)
            .setAllowAudioNonSeamlessAdaptiveness(true)
            .setMaxVideoSize(3840, 2160)
            .setMaxVideoBitrate(20_000_000)
            .setPreferredVideoMimeTypes("video/hevc", "video/avc", "video/mpeg2", "video/mp4v-es")
            .setForceHighestSupportedBitrate(false)
            .build();
        trackSelector.setParameters(params);

        // Playback starts once 1500 ms are buffered and resumes after a rebuffer at 3000 ms;
        // loading stops at 180000 ms and restarts below 3000 ms, and with the byte target at -1
        // and time prioritized these durations govern.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(3000, 180000, 1500, 3000)
            .setTargetBufferBytes(-1)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build();

        // When the live media gives no speed bounds, playback may drift between 0.97x and 1.03x to
        // hold the 3000 ms offset.
        DefaultLivePlaybackSpeedControl liveSpeed = new DefaultLivePlaybackSpeedControl.Builder()
            .setFallbackMinPlaybackSpeed(0.97f)
            .setFallbackMaxPlaybackSpeed(1.03f)
            .build();

        // I/O errors are retried once after 2 s, then given up
        LoadErrorHandlingPolicy iptvLoadErrorPolicy = new DefaultLoadErrorHandlingPolicy() {
            @Override
            public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
                // errorCount counts failures of this load, so 1 gets the 2000 ms retry and 2 or
                // more gets C.TIME_UNSET; non-I/O exceptions keep the parent's delays.
                if (loadErrorInfo.exception instanceof java.io.IOException) {
                    return loadErrorInfo.errorCount == 1 ? 2000L : C.TIME_UNSET;
                }
                return super.getRetryDelayMsFor(loadErrorInfo);
            }

            @Override
            public int getMinimumLoadableRetryCount(int dataType) {
                // Every data type gets the same minimum retry count of 2.
                return 2;
            }
        };
        // Attached to the media source factory, so it covers every source this builder creates
        // from MediaItems.
        mediaSourceFactory.setLoadErrorHandlingPolicy(iptvLoadErrorPolicy);

        // The capture policy lets any app capture this audio.
        AudioAttributes audioAttr = new AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .setUsage(C.USAGE_MEDIA)
                .setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_ALL)
            .build();

        // Passing true makes the player manage audio focus with these attributes; the network wake
        // mode holds wake and Wi-Fi locks during playback so streams keep loading with the screen
        // off.
        return new ExoPlayer.Builder(context)
            .setRenderersFactory(rf)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(audioAttr, true)
            .setLivePlaybackSpeedControl(liveSpeed)
            .setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            .setWakeMode(C.WAKE_MODE_NETWORK);
    }

    /**
     * Create optimized Media3 ExoPlayer with MPEG-2 software decoder support
     */
    public static ExoPlayer create(Context context) {
        android.util.Log.d(TAG, "Creating Media3 ExoPlayer with MPEG-2 software decoder support");
        // The builder's track selector already carries the MIME order; the call below adds audio
        // and text language preferences.
        ExoPlayer player = baseBuilder(context).build();
        applyDefaultTrackPreferences(context, player);
        return player;
    }

    /**
     * Apply default track preferences for video, audio, and text
     */
    public static void applyDefaultTrackPreferences(Context context, ExoPlayer player) {
        if (player == null) return;
        try {
            // Starts from the player's current parameters, so only the MIME order and the audio
            // and text languages, both "tr", change; a failure is logged and the previous
            // parameters stay.
            TrackSelectionParameters params = player.getTrackSelectionParameters()
                    .buildUpon()
                    .setPreferredVideoMimeTypes("video/hevc", "video/avc", "video/mpeg2", "video/mp4v-es")
                    .setPreferredAudioLanguage("tr")
                    .setPreferredTextLanguage("tr")
                    .build();
            player.setTrackSelectionParameters(params);
        } catch (Throwable t) {
            android.util.Log.w(TAG, "Failed to apply track preferences", t);
        }
    }

    /**
     * Factory method to create player based on type
     */
    public static IPlayerEngine createPlayer(IPlayerEngine.PlayerType playerType, Context context) {
        android.util.Log.d(TAG, "Creating player: " + playerType);
        
        IPlayerEngine player = null;
        try {
            // A null playerType makes the switch throw, and the outer catch then returns an
            // ExoPlayerEngine.
            switch (playerType) {
                case EXOPLAYER:
                    player = new ExoPlayerEngine(context);
                    break;
                    
                case VLCPLAYER:
                    try {
                        // Looked up by name so the code builds without the VLC engine; the class
                        // needs a public constructor taking a Context.
                        Class<?> vlcClass = Class.forName("com.obnolia.player.VLCPlayerEngine");
                        player = (IPlayerEngine) vlcClass.getConstructor(android.content.Context.class)
                                .newInstance(context);
                        android.util.Log.d(TAG, "VLC Player loaded successfully");
                    } catch (ClassNotFoundException e) {
                        // Only a missing class falls back here; a missing or throwing constructor
                        // goes to the outer catch, which also yields an ExoPlayerEngine.
                        android.util.Log.w(TAG, "VLC Player not available (lite flavor), falling back to ExoPlayer");
                        player = new ExoPlayerEngine(context);
                    }
                    break;
                    
                case IJKPLAYER:
                    android.util.Log.w(TAG, "IJK Player not available, falling back to ExoPlayer");
                    player = new ExoPlayerEngine(context);
                    break;
                    
                default:
                    android.util.Log.w(TAG, "Unknown player type, using ExoPlayer");
                    player = new ExoPlayerEngine(context);
                    break;
            }
            
            if (player != null) {
                // The caller receives an engine whose initialize has already run.
                player.initialize();
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error creating player: " + e.getMessage(), e);
            // An exception from initialize also lands here, so the fallback engine is built and
            // initialized from scratch.
            player = new ExoPlayerEngine(context);
            player.initialize();
        }
        
        return player;
    }
    
    /**
     * Get saved player preference
     */
    public static IPlayerEngine.PlayerType getSavedPlayerType(Context context) {
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences("player_settings", Context.MODE_PRIVATE);
            String playerPref = prefs.getString("player_type", "EXOPLAYER"); // Default to ExoPlayer
            // valueOf needs the exact enum name, so a stored "exoplayer" or unknown value throws
            // and the catch returns EXOPLAYER.
            return IPlayerEngine.PlayerType.valueOf(playerPref);
        } catch (Exception e) {
            android.util.Log.w(TAG, "Error reading player preference, using default ExoPlayer", e);
            return IPlayerEngine.PlayerType.EXOPLAYER;
        }
    }
    
    /**
     * Save player preference
     */
    public static void savePlayerType(Context context, IPlayerEngine.PlayerType playerType) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("player_settings", Context.MODE_PRIVATE);
        // Stores name(), the form valueOf reads back; apply writes to disk asynchronously.
        prefs.edit()
            .putString("player_type", playerType.name())
            .apply();
        android.util.Log.d(TAG, "Saved player preference: " + playerType);
    }
}
