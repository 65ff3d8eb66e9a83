/*
 * Lists radio channels and plays the one the user picks, trying several stream URLs before giving
 * up. loadRadios fills the shared radios list through RadioManager, and onChannelSelected resets
 * the retry state and calls playRadio. playRadio resolves playlist and redirect URLs on one
 * background thread, then passes the result to startPlayer on the main thread. startPlayer builds
 * an ExoPlayer source and arms a prepare timeout. Player errors and timeouts step through
 * currentAlternativeUrls with alternativeUrlIndex, and when those run out they switch to a
 * MediaPlayer on the last URL tried. The main-thread handler holds pending retries and the
 * timeout, and onDestroy cancels them and releases both players.
 */
package com.obnolia.activities;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.BuildConfig;
import com.obnolia.R;
import com.obnolia.adapters.ChannelAdapter;
import com.obnolia.managers.ChannelManager;
import com.obnolia.managers.RadioManager;
import com.obnolia.player.PlayerFactory;
import com.obnolia.ui.AudioVisualizerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The adapter is built with this activity as its listener, so a tap or D-pad selection arrives at
 * onChannelSelected with an index into radios.
 */
public class RadioActivity extends AppCompatActivity implements ChannelAdapter.OnChannelSelectedListener {
    /**
     * Each ExoPlayer attempt posts the timeout for this many milliseconds. STATE_READY or an error
     * removes it. If it fires first, the next alternative URL is tried.
     */
    private static final int RADIO_PREPARE_TIMEOUT_MS = 10000; // 10 segundos para r치dio
    private RecyclerView list;
    private ChannelAdapter adapter;
    /**
     * Owned by the activity and handed to the adapter at construction. loadRadios refills it in
     * place, so adapter positions and onChannelSelected indices both refer to this same list.
     */
    private List<ChannelManager.Channel> radios = new ArrayList<>();
    /**
     * Created lazily by the first startPlayer call and then reused for every station, so its
     * single listener stays attached for the life of the activity.
     */
    private ExoPlayer player;
    /**
     * Non-null only after a fallback has started one. startPlayer releases it when a later station
     * goes back to ExoPlayer, and startMediaPlayer releases it before making a new one.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set to true only when the ExoPlayer path is exhausted, and reset to false by every playRadio
     * call. The timeout uses it to tell a first exhaustion from a repeat one.
     */
    private boolean useMediaPlayer = false;
    /**
     * May be an AudioVisualizerView or any other view, so showAnim either starts and stops it or
     * toggles its visibility.
     */
    private View anim;
    private TextView radioTitle;
    private TextView radioStatus;
    /**
     * Read by the listeners at the moment an event fires rather than captured per attempt, so
     * status lines always carry the station selected most recently.
     */
    private String currentRadioName = "";
    /**
     * Bound to the main looper, so the timeout and the delayed retries run on the UI thread.
     * onChannelSelected and onDestroy drop everything posted to it with
     * removeCallbacksAndMessages(null).
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private int retryCount = 0;
    /**
     * Position of the next alternative to try. It equals the list size once every alternative is
     * used. For example, with two alternatives, the first error uses index 0 and moves it to 1,
     * the second uses 1 and moves it to 2, and the third finds 2 == size and goes to MediaPlayer.
     */
    private int alternativeUrlIndex = 0;
    /**
     * Copied from the selected channel in onChannelSelected. The error and timeout paths only read
     * it, so while one station plays its contents do not change.
     */
    private List<String> currentAlternativeUrls = new ArrayList<>();
    private String currentRadioUrl = "";
    // URL passada por 칰ltimo ao player, usada no fallback para MediaPlayer
    private String currentStreamUrl = "";
    /**
     * At most one timeout is pending. playRadio, STATE_READY and onPlayerError each remove it
     * before doing anything else, so an error and a timeout cannot both advance
     * alternativeUrlIndex for the same attempt.
     */
    private Runnable prepareTimeoutRunnable;
    // Executor para resolu칞칚o de URLs fora da Main Thread
    private final java.util.concurrent.ExecutorService resolveExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Written by onDestroy on the main thread and read by the resolver thread, hence volatile. It
     * is checked before the result is posted back to the UI.
     */
    private volatile boolean isDestroyed = false;
    
    /**
     * Sets up audio routing first, then the layout, the channel list and its focus, the status
     * views, and finally starts loading the channels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configurar controle de volume para usar o stream de m칰sica
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Solicitar audio focus para r치dio
        try {
            // Any failure here, including a missing audio service, only skips the focus request.
            // Playback setup below does not depend on it.
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
                
                // Accepting delayed gain lets the system grant focus later instead of refusing the
                // request outright while another app holds it.
                AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusChange -> { })
                    .setWillPauseWhenDucked(false)
                    .build();
                
                // The request result is not checked and focus changes are ignored. Any exception
                // is logged and startup continues.
                am.requestAudioFocus(focusRequest);
                Log.d("RadioActivity", "Audio focus requested successfully");
            }
        } catch (Exception e) {
            Log.w("RadioActivity", "Failed to request audio focus: " + e.getMessage());
        }
        
        Log.d("RadioActivity", "Volume control configured for STREAM_MUSIC");
        
        // The views looked up below must exist in this layout, because list is used without a null
        // check. The anim and text views are null-checked wherever they are used.
        setContentView(R.layout.activity_radio);

        list = findViewById(R.id.radioList);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives the radios list itself, so later calls to adapter.updateChannels
        // pass the same instance back.
        adapter = new ChannelAdapter(radios, this, R.drawable.ic_radio_placeholder);
        list.setAdapter(adapter);
        // Focus handling: garantir que o RecyclerView receba foco para teclas (seta cima/baixo)
        try {
            // Making the list focusable in touch mode and requesting focus lets arrow keys move
            // through stations right away. Any failure is swallowed because focus handling is
            // optional.
            list.setFocusable(true);
            list.setFocusableInTouchMode(true);
            list.requestFocus();
            // Garantir que o container n칚o roube foco de descendentes
            ViewGroup root = findViewById(android.R.id.content);
            // FOCUS_AFTER_DESCENDANTS keeps the content root from taking focus ahead of the list
            // and its rows.
            root.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        } catch (Exception e) {
            // ignore
        }

    // radioManager must be assigned before loadRadios runs. The field is declared after this
    // method, which Java allows for instance fields.
    radioManager = new RadioManager(this);
    anim = findViewById(R.id.radioAnim);
    radioTitle = findViewById(R.id.radioTitle);
    radioStatus = findViewById(R.id.radioStatus);
    // Shown until a station is picked. Every later status goes through updateRadioInfo with
    // currentRadioName.
    updateRadioInfo(getString(R.string.radio_status_welcome_title), getString(R.string.radio_status_welcome_subtitle));

        loadRadios();
    }

    private RadioManager radioManager;

    /**
     * Asks RadioManager for channels and rebuilds radios from the result. Both callbacks switch to
     * the UI thread before touching the list, the adapter or a Toast, because the thread
     * RadioManager calls back on is not fixed here.
     */
    private void loadRadios() {
        radioManager.loadRadioChannels(new RadioManager.RadioCallback() {
            @Override
            public void onRadiosLoaded(List<RadioManager.RadioChannel> channels) {
                runOnUiThread(() -> {
                    // The list is cleared even when channels is null, so a null result leaves an
                    // empty list on screen and keeps no older entries.
                    radios.clear();
                    // For each RadioChannel a ChannelManager.Channel is built from the id, name
                    // and URL, then the category and icons are copied. The cache timestamp is
                    // written only for a non-null result, and an empty list also counts.
                    if (channels != null) {
                        for (RadioManager.RadioChannel rc : channels) {
                            ChannelManager.Channel ch = new ChannelManager.Channel(rc.streamId, rc.name, rc.streamUrl);
                            ch.categoryName = rc.categoryName;
                            ch.streamIcon = rc.streamIcon;
                            ch.tvgLogo = rc.tvgLogo;
                            // Alternatives are copied only when present, so a channel without them
                            // keeps its own, initially empty, alternativeUrls list.
                            if (rc.alternativeUrls != null && !rc.alternativeUrls.isEmpty()) {
                                ch.alternativeUrls.addAll(rc.alternativeUrls);
                            }
                            radios.add(ch);
                        }
                        // Salvar timestamp do cache para valida칞칚o futura
                        updateCacheTimestamp();
                        Log.d("RadioActivity", "Radio channels loaded and cached: " + radios.size());
                    }
                    adapter.updateChannels(radios);
                });
            }

            @Override
            public void onError(String error) {
                // On error the existing list is left as it was, and only a long Toast with
                // RadioManager's message is shown.
                runOnUiThread(() -> Toast.makeText(RadioActivity.this, error, Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Indices outside radios are only logged. A valid pick resets the alternative index and drops
     * every pending handler callback, so a delayed retry queued for the previous station cannot
     * start after the new one.
     */
    @Override
    public void onChannelSelected(int position) {
        if (BuildConfig.DEBUG) Log.d("RADIO_DEBUG", "onChannelSelected called with index: " + position);
        if (position >= 0 && position < radios.size()) {
            ChannelManager.Channel r = radios.get(position);
            Log.d("RADIO_DEBUG", "Selected radio: " + r.name + ", URL: " + r.streamUrl);
            currentRadioName = r.name;
            currentRadioUrl = r.streamUrl; // Armazenar URL original
            retryCount = 0;
            alternativeUrlIndex = 0;
            handler.removeCallbacksAndMessages(null);
            updateRadioInfo(r.name, getString(R.string.radio_status_connecting));
            // With no URL, both players are stopped and no network work is queued, so the screen
            // ends on the no-URL status.
            if (TextUtils.isEmpty(r.streamUrl)) {
                Log.w("RADIO_DEBUG", "Empty stream URL for radio: " + r.name);
                if (player != null) player.stop();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                showAnim(false);
                updateRadioInfo(r.name, getString(R.string.radio_status_no_url));
                Toast.makeText(this, getString(R.string.radio_toast_missing_url), Toast.LENGTH_SHORT).show();
                return;
            }
            // Preparar URLs alternativas
            currentAlternativeUrls.clear();
            // The previous station's alternatives are cleared just above. A channel with none
            // means the first ExoPlayer failure goes straight to MediaPlayer.
            if (r.alternativeUrls != null && !r.alternativeUrls.isEmpty()) {
                currentAlternativeUrls.addAll(r.alternativeUrls);
                Log.d("RADIO_DEBUG", "Prepared " + currentAlternativeUrls.size() + " alternative URLs for " + r.name);
            }
            
            // Always the channel's primary URL. Alternatives are reached only through the error
            // and timeout paths.
            play(r.streamUrl);
        } else {
            Log.w("RADIO_DEBUG", "Invalid channel index: " + position + ", radios size: " + radios.size());
        }
    }

    @Override
    public void onChannelDoubleClicked(int position) {
        // Double-click n칚o faz nada para FMs
    }

    /**
     * Plain pass-through to playRadio, kept as the entry point for a new selection.
     */
    private void play(String url) {
        Log.d("RADIO_DEBUG", "play() called with URL: " + url);
        playRadio(url);
    }

    /**
     * Starts one ExoPlayer attempt for url. It is used both for the primary URL and for each
     * alternative. Clearing useMediaPlayer here sends startPlayer down the ExoPlayer branch again
     * even after an earlier fallback.
     */
    private void playRadio(String url) {
        Log.d("RADIO_DEBUG", "playRadio() called with URL: " + url);
        showAnim(true);
        updateRadioInfo(currentRadioName, getString(R.string.radio_status_loading_stream));

        // Tentar primeiro com ExoPlayer
        useMediaPlayer = false;
        
        // Limpar timeout anterior se existir
        if (prepareTimeoutRunnable != null) {
            // Removes the previous attempt's timeout before the slow resolution starts, so it
            // cannot fire and skip an alternative while this URL is still resolving.
            handler.removeCallbacks(prepareTimeoutRunnable);
            prepareTimeoutRunnable = null;
        }
        
        // Resolver URL em background thread para n칚o bloquear Main Thread
        resolveExecutor.execute(() -> {
            if (BuildConfig.DEBUG) Log.d("RADIO_DEBUG", "Starting URL resolution in background thread");
            
            // Tentar resolver URLs de playlist (PLS, M3U, etc) - opera칞칚o de rede
            String resolvedUrl = resolveStreamUrl(url);
            
            if (BuildConfig.DEBUG) Log.d("RADIO_DEBUG", "URL resolution result: " + resolvedUrl);
            
            // Voltar para Main Thread para iniciar player (opera칞칫es de UI/ExoPlayer)
            if (!isDestroyed) {
                // The resolved URL, or the original one if resolution gave null, is used on the
                // main thread. ExoPlayer and the views are touched only there.
                runOnUiThread(() -> {
                    String finalUrl = (resolvedUrl != null) ? resolvedUrl : url;
                    startPlayer(finalUrl);
                });
            }
        });
    }
    
    /**
     * Plays finalUrl through MediaPlayer when useMediaPlayer is set, otherwise through ExoPlayer.
     * It builds an HTTP data source per call with 30-second connect and read timeouts,
     * cross-protocol redirects and the shared request headers. It then picks a media source,
     * resets the player, arms the timeout and starts playback.
     */
    private void startPlayer(String finalUrl) {
        Log.d("RADIO_DEBUG", "startPlayer called with URL: " + finalUrl + ", useMediaPlayer: " + useMediaPlayer);
        // Recorded before anything can fail, so onPlayerError falls back with the URL that
        // ExoPlayer was actually given, after resolution, rather than the channel's original one.
        currentStreamUrl = finalUrl;
        
        if (useMediaPlayer) {
            startMediaPlayer(finalUrl);
            return;
        }

        // A station picked after a MediaPlayer fallback plays through ExoPlayer, so the
        // previous station's MediaPlayer is released here or both would be heard.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                Log.w("RADIO_DEBUG", "Error releasing previous MediaPlayer: " + e.getMessage());
            }
            mediaPlayer = null;
        }
        
        // The listener is attached only here, once, so later stations reuse it and do not stack
        // duplicate listeners.
        if (player == null) {
            Log.d("RADIO_DEBUG", "Creating new ExoPlayer instance");
            player = PlayerFactory.create(this);
            // Ensure audio is routed as MUSIC/MEDIA so STREAM_MUSIC volume applies
            try {
                androidx.media3.common.AudioAttributes audioAttrs = new androidx.media3.common.AudioAttributes.Builder()
                        .setContentType(2) // CONTENT_TYPE_MUSIC
                        .setUsage(1) // USAGE_MEDIA
                        .build();
                player.setAudioAttributes(audioAttrs, true);
            } catch (Exception ignored) {}
            Log.d("RADIO_DEBUG", "ExoPlayer initialized for audio playback");
            // Runs on the player's application thread. It reads the shared fields at event time,
            // so it always acts for the current station.
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    Log.d("RADIO_DEBUG", "Playback state changed: " + state);
                    switch (state) {
                        case Player.STATE_IDLE:
                            Log.d("RADIO_DEBUG", "Player is idle");
                            break;
                        // Buffering after playback has started updates the status but does not arm
                        // a new timeout.
                        case Player.STATE_BUFFERING:
                            Log.d("RADIO_DEBUG", "Player buffering...");
                            showAnim(true);
                            updateRadioInfo(currentRadioName, getString(R.string.radio_status_buffering));
                            break;
                        case Player.STATE_READY:
                            Log.d("RADIO_DEBUG", "Player ready!");
                            // Cancelar timeout de prepara칞칚o
                            if (prepareTimeoutRunnable != null) {
                                // Reaching READY ends the attempt as a success, so the pending
                                // timeout must not fire and move to another URL.
                                handler.removeCallbacks(prepareTimeoutRunnable);
                                prepareTimeoutRunnable = null;
                            }
                            // The alternative index is reset as well, so if the stream drops later
                            // the error path walks the alternatives again from the first one.
                            retryCount = 0;
                            alternativeUrlIndex = 0;
                            showAnim(true);
                            updateRadioInfo(currentRadioName, getString(R.string.radio_status_playing));
                            break;
                        // A live stream that ends is not retried. Only the status changes.
                        case Player.STATE_ENDED:
                            Log.d("RADIO_DEBUG", "Player ended");
                            showAnim(false);
                            updateRadioInfo(currentRadioName, getString(R.string.radio_status_finished));
                            break;
                    }
                }
                
                // Drops the pending timeout first so it cannot also advance the index. Then it
                // either schedules the next alternative or switches to MediaPlayer. Nothing more
                // is tried once MediaPlayer's own listeners take over.
                @Override
                public void onPlayerError(PlaybackException error) {
                    Log.e("RADIO_DEBUG", "ExoPlayer error: " + error.getMessage(), error);
                    
                    // Cancelar timeout se houver
                    if (prepareTimeoutRunnable != null) {
                        handler.removeCallbacks(prepareTimeoutRunnable);
                        prepareTimeoutRunnable = null;
                    }
                    
                    showAnim(false);
                    
                    // Tentar pr칩xima URL alternativa
                    if (alternativeUrlIndex < currentAlternativeUrls.size()) {
                        // The index moves past the URL before the retry runs, so a second error
                        // during that retry takes the following alternative.
                        String nextUrl = currentAlternativeUrls.get(alternativeUrlIndex);
                        alternativeUrlIndex++;
                        String endpointType = getEndpointName(nextUrl);
                        Log.d("RADIO_DEBUG", "Trying alternative URL #" + alternativeUrlIndex + " (" + endpointType + "): " + nextUrl);
                        // The retry is posted with a 1500 ms delay on the handler, so a new
                        // selection within that window cancels it through
                        // removeCallbacksAndMessages.
                        updateRadioInfo(currentRadioName, getString(R.string.radio_status_trying_alternative, endpointType));
                        
                        // Pequeno delay antes de tentar pr칩xima URL
                        handler.postDelayed(() -> playRadio(nextUrl), 1500);
                        return;
                    }
                    
                    // Se acabaram as alternativas, tentar MediaPlayer como 칰ltimo recurso
                    Log.w("RADIO_DEBUG", "All alternatives exhausted, trying MediaPlayer fallback");
                    // Set before the posted block so the timeout path, seeing true, reports a
                    // timeout instead of starting yet another MediaPlayer.
                    useMediaPlayer = true;
                    // runOnUiThread runs the block at once when already on the main thread and
                    // otherwise posts it there.
                    runOnUiThread(() -> {
                        updateRadioInfo(currentRadioName, getString(R.string.radio_status_trying_mediaplayer));
                        startMediaPlayer(currentStreamUrl);
                    });
                }
            });
        }

        // Configurar DataSource com headers otimizados para 치udio
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("TvixRadio/1.0 (Android TV)")
                .setAllowCrossProtocolRedirects(true) // Suportar redirects cross-protocol
                .setConnectTimeoutMs(30000) // 30 segundos para conex칚o
                .setReadTimeoutMs(30000) // 30 segundos para leitura
                .setDefaultRequestProperties(getRequestHeaders());

        Uri mediaUri = Uri.parse(finalUrl);
        if (BuildConfig.DEBUG) Log.d("RADIO_DEBUG", "Parsed URI: " + mediaUri);
        
        // Detectar tipo de stream com mais precis칚o
        int contentType = Util.inferContentType(mediaUri);
        // The checks below run top to bottom. HLS is chosen when Util.inferContentType reports it
        // or the URL contains ".m3u8", and every other branch builds a ProgressiveMediaSource and
        // differs only in its log line. For example, a URL ending in "radio.aac?id=7" fails the
        // HLS test, then matches ".aac?" and plays as progressive.
        if (BuildConfig.DEBUG) Log.d("RADIO_DEBUG", "Content type: " + contentType);
        
        MediaSource mediaSource;
        // Lower-casing once makes every extension and keyword test below case-insensitive.
        String urlLower = finalUrl.toLowerCase();
        
        // Detectar HLS
        if (contentType == C.CONTENT_TYPE_HLS || 
            urlLower.contains(".m3u8") ||
            urlLower.contains("playlist.m3u8")) {
            if (BuildConfig.DEBUG) Log.d("RADIO_DEBUG", "Using HLS media source for M3U8");
            mediaSource = new HlsMediaSource.Factory(httpFactory)
                    .createMediaSource(MediaItem.fromUri(mediaUri));
        } 
        // Detectar streams de 치udio direto (mais comuns em r치dios)
        else if (urlLower.endsWith(".aac") || 
                   urlLower.contains("format=aac") ||
                   urlLower.contains(".aac?")) {
            if (BuildConfig.DEBUG) Log.d("RADIO_DEBUG", "Using Progressive media source for AAC");
            mediaSource = new ProgressiveMediaSource.Factory(httpFactory)
                    .createMediaSource(MediaItem.fromUri(mediaUri));
        } 
        else if (urlLower.endsWith(".mp3") || 
                   urlLower.contains("format=mp3") ||
                   urlLower.contains(".mp3?")) {
            if (BuildConfig.DEBUG) Log.d("RADIO_DEBUG", "Using Progressive media source for MP3");
            mediaSource = new ProgressiveMediaSource.Factory(httpFactory)
                    .createMediaSource(MediaItem.fromUri(mediaUri));
        } 
        else if (urlLower.endsWith(".ogg") ||
                   urlLower.endsWith(".wav") ||
                   urlLower.endsWith(".flac")) {
            if (BuildConfig.DEBUG) Log.d("RADIO_DEBUG", "Using Progressive media source for other audio formats");
            mediaSource = new ProgressiveMediaSource.Factory(httpFactory)
                    .createMediaSource(MediaItem.fromUri(mediaUri));
        }
        // Streams com par칙metros de r치dio (sem extens칚o clara)
        else if (urlLower.contains("stream") || 
                 urlLower.contains("radio") ||
                 urlLower.contains("live")) {
            // Matches any URL containing "stream", "radio" or "live", so it also catches many URLs
            // with unlisted extensions before the default branch.
            if (BuildConfig.DEBUG) Log.d("RADIO_DEBUG", "Using Progressive media source for live stream");
            mediaSource = new ProgressiveMediaSource.Factory(httpFactory)
                    .createMediaSource(MediaItem.fromUri(mediaUri));
        }
        // Default: Progressive para streaming de 치udio
        else {
            if (BuildConfig.DEBUG) Log.d("RADIO_DEBUG", "Using Progressive media source (default)");
            mediaSource = new ProgressiveMediaSource.Factory(httpFactory)
                    .createMediaSource(MediaItem.fromUri(mediaUri));
        }

        // Stopping and clearing first drops the previous station's source, so setMediaSource
        // starts from an empty playlist.
        try {
            player.stop();
            player.clearMediaItems();
        } catch (Exception ignored) {
            // Ensure player is in a clean state before setting a new media source.
        }
        
        try {
            // The timeout is created only after the source is set. If setMediaSource throws, no
            // timeout is armed for this attempt.
            player.setMediaSource(mediaSource);
            updateRadioInfo(currentRadioName, getString(R.string.radio_status_loading_stream));
            showAnim(true);
            
            // Captures finalUrl, so a MediaPlayer fallback from here uses this attempt's URL.
            // Unlike the error path, the next alternative starts at once, with no 1500 ms delay.
            prepareTimeoutRunnable = () -> {
                Log.w("RADIO_DEBUG", "Prepare timeout! Stream too slow, trying alternative...");
                
                // Tentar parar o player, mas ignorar erros (ExoPlayer pode estar em estado inv치lido)
                if (player != null) {
                    try {
                        // Stop is attempted so the timed-out stream does not keep loading while
                        // the next URL starts.
                        player.stop();
                    } catch (Exception e) {
                        Log.e("RADIO_DEBUG", "Error stopping ExoPlayer on timeout: " + e.getMessage());
                        // Continuar mesmo se stop falhar - importante para n칚o travar o timeout
                    }
                }
                // Cleared before playRadio, which would otherwise try to remove this
                // already-running runnable.
                prepareTimeoutRunnable = null; // Limpar refer칡ncia
                
                // Same stepping rule as onPlayerError, so errors and timeouts share one index.
                // With three alternatives, any mix of three failures uses all three.
                if (alternativeUrlIndex < currentAlternativeUrls.size()) {
                    String nextUrl = currentAlternativeUrls.get(alternativeUrlIndex);
                    alternativeUrlIndex++;
                    String endpointType = getEndpointName(nextUrl);
                    Log.d("RADIO_DEBUG", "Timeout - trying alternative URL #" + alternativeUrlIndex + " (" + endpointType + ")");
                    updateRadioInfo(currentRadioName, getString(R.string.radio_status_timeout_alternative, endpointType));
                    playRadio(nextUrl);
                } else {
                    // Acabaram alternativas, tentar MediaPlayer
                    Log.w("RADIO_DEBUG", "All alternatives exhausted due to timeout - switching to MediaPlayer");
                    // A second exhaustion while useMediaPlayer is already set ends the sequence
                    // with a timeout status and a Toast.
                    if (!useMediaPlayer) {
                        useMediaPlayer = true;
                        runOnUiThread(() -> {
                            updateRadioInfo(currentRadioName, getString(R.string.radio_status_trying_mediaplayer));
                            startMediaPlayer(finalUrl);
                        });
                    } else {
                        showAnim(false);
                        updateRadioInfo(currentRadioName, getString(R.string.radio_status_timeout));
                        Toast.makeText(this, getString(R.string.radio_toast_timeout), Toast.LENGTH_LONG).show();
                    }
                }
            };
            // Agendar timeout
            handler.postDelayed(prepareTimeoutRunnable, RADIO_PREPARE_TIMEOUT_MS);
            
            // prepare starts loading and play sets play-when-ready, so audio begins on its own
            // once READY is reached.
            player.prepare();
            player.play();
            
            Log.d("RADIO_DEBUG", "Player prepare called and playback requested (timeout: " + RADIO_PREPARE_TIMEOUT_MS + "ms)");
        } catch (Exception e) {
                // Only a Toast is shown here. A timeout posted before the failure still fires
                // later and moves on to the next URL.
                Log.e("RADIO_DEBUG", "Error starting player: " + e.getMessage(), e);
                runOnUiThread(() -> {
                Toast.makeText(this, getString(R.string.radio_toast_mediaplayer_setup_error, e.getMessage()), Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * Final fallback. It releases any earlier MediaPlayer, builds a new one routed to the music
     * stream, attaches listeners and prepares asynchronously. Its error listener only reports, so
     * no further URL is tried after this.
     */
    private void startMediaPlayer(String urlToPlay) {
        Log.d("RADIO_DEBUG", "Starting MediaPlayer with URL: " + urlToPlay);
        showAnim(true);
        
        // The old instance is released even if stop or release throws. The field is overwritten
        // just below in either case.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception e) {
                Log.w("RADIO_DEBUG", "Error releasing previous MediaPlayer: " + e.getMessage());
            }
        }
        
        try {
            mediaPlayer = new MediaPlayer();
            
            // Both the legacy stream type and the attributes point at STREAM_MUSIC, so the volume
            // keys configured in onCreate control this player.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
                mediaPlayer.setAudioAttributes(attrs);
            } catch (Exception e) {
                Log.w("RADIO_DEBUG", "AudioAttributes not supported: " + e.getMessage());
            }
            
            // Called once asynchronous preparation finishes. Playback starts only here, not right
            // after prepareAsync.
            mediaPlayer.setOnPreparedListener(mp -> {
                Log.d("RADIO_DEBUG", "MediaPlayer prepared, starting playback");
                try {
                    mp.start();
                    showAnim(true);
                    updateRadioInfo(currentRadioName, getString(R.string.radio_info_now_playing));
                    runOnUiThread(() -> {
                        Toast.makeText(this, getString(R.string.radio_toast_mediaplayer_playing), Toast.LENGTH_SHORT).show();
                    });
                } catch (Exception e) {
                    Log.e("RADIO_DEBUG", "Error starting MediaPlayer: " + e.getMessage());
                    showAnim(false);
                    updateRadioInfo(currentRadioName, getString(R.string.radio_info_start_error));
                }
            });
            
            // Returning true marks the error as handled, so MediaPlayer does not also call a
            // completion listener.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e("RADIO_DEBUG", "MediaPlayer error: what=" + what + ", extra=" + extra);
                String errorMsg = getMediaPlayerErrorString(what, extra);
                showAnim(false);
                updateRadioInfo(currentRadioName, getString(R.string.radio_info_error, errorMsg));
                runOnUiThread(() -> {
                    Toast.makeText(this, getString(R.string.radio_toast_mediaplayer_error, errorMsg), Toast.LENGTH_LONG).show();
                });
                return true;
            });
            
            // Adicionar listener para informa칞칫es/status
            mediaPlayer.setOnInfoListener((mp, what, extra) -> {
                Log.d("RADIO_DEBUG", "MediaPlayer info: what=" + what + ", extra=" + extra);
                // Only buffering start and end change the status. Other info codes are just
                // logged.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    updateRadioInfo(currentRadioName, getString(R.string.radio_info_buffering));
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    updateRadioInfo(currentRadioName, getString(R.string.radio_info_now_playing));
                }
                return false;
            });
            
            // Definir headers para a conex칚o
            java.util.Map<String, String> headers = getRequestHeaders();
            // getRequestHeaders already sets this key to "1", so this put replaces it with the
            // same value. It works because each call returns a new map.
            headers.put("Icy-MetaData", "1");
            
            Log.d("RADIO_DEBUG", "Setting MediaPlayer data source with headers");
            // The headers go with the request for this URI, so the server sees the same Accept,
            // connection and cache fields as the ExoPlayer path.
            mediaPlayer.setDataSource(this, 
                Uri.parse(urlToPlay), headers);
            // Preparation runs in the background, so the main thread is not held up by the
            // connection. Success or failure arrives through the listeners above.
            mediaPlayer.prepareAsync();
            
        } catch (Exception e) {
            // Reached when construction, setDataSource or prepareAsync throws. No listener fires
            // afterwards, so the status and Toast are set here.
            Log.e("RADIO_DEBUG", "Error setting up MediaPlayer: " + e.getMessage(), e);
            showAnim(false);
            updateRadioInfo(currentRadioName, getString(R.string.radio_info_setup_error));
            runOnUiThread(() -> {
                Toast.makeText(this, getString(R.string.radio_toast_mediaplayer_setup_error, e.getMessage()), Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * Maps MediaPlayer's 'what' code to a localized message. An unmapped code passes both 'what'
     * and 'extra' into the generic format, so the two numbers still appear to the user.
     */
    private String getMediaPlayerErrorString(int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                return getString(R.string.radio_error_server_died);
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                return getString(R.string.radio_error_unknown);
            case MediaPlayer.MEDIA_ERROR_IO:
                return getString(R.string.radio_error_io);
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return getString(R.string.radio_error_malformed);
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                return getString(R.string.radio_error_not_progressive);
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return getString(R.string.radio_error_timeout);
            default:
                return getString(R.string.radio_error_generic, what, extra);
        }
    }

    /**
     * Returns a new map on each call, so callers may add entries. No If-Modified-Since is sent,
     * since the players keep no cached copy of the stream.
     */
    private Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "TvixRadio/1.0 (Android TV)");
        headers.put("Accept", "audio/mpeg, audio/aac, audio/ogg, */*");
        headers.put("Connection", "keep-alive");
        headers.put("Cache-Control", "max-age=1800"); // 30 minutos para r치dio
        
        headers.put("Icy-MetaData", "1"); // Solicitar metadados de stream
        return headers;
    }
    
    /**
     * Reads the time stored by updateCacheTimestamp and formats it with an English-locale
     * HTTP-style date pattern. The stored default of 0 means no load has succeeded yet, and then
     * the result is an empty string.
     */
    private String getLastModifiedHeader() {
        android.content.SharedPreferences prefs = getSharedPreferences("radio_cache", Context.MODE_PRIVATE);
        long lastModified = prefs.getLong("radio_last_modified", 0);
        
        if (lastModified > 0) {
            // Locale.US keeps day and month names in English whatever the device language is.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
            return sdf.format(new java.util.Date(lastModified));
        }
        
        return "";
    }
    
    /**
     * Atualiza o timestamp do cache de r치dio
     */
    private void updateCacheTimestamp() {
        android.content.SharedPreferences prefs = getSharedPreferences("radio_cache", Context.MODE_PRIVATE);
        long currentTime = System.currentTimeMillis();
        // Wall-clock milliseconds. apply writes in the background, so a read straight after this
        // still sees the new value through the same preferences object.
        prefs.edit().putLong("radio_last_modified", currentTime).apply();
    }
    
    /**
     * Obt칠m o token Xtream
     */
    private String getXtreamToken() {
        return "XTREAM_USER:XTREAM_PASSWORD";
    }
    
    /**
     * Identifica o tipo de endpoint pela URL
     */
    private String getEndpointName(String url) {
        // Checks run in this order and the first match wins, so a URL containing both "/live/" and
        // "/radio/" reports LIVE. Matching is case-sensitive, and the label is used only in logs
        // and status text.
        if (url.contains("/live/")) return "LIVE";
        if (url.contains("/radio/")) return "RADIO";
        if (url.contains("/streaming/")) return "STREAMING";
        if (url.contains("/play/")) return "PLAY";
        if (url.contains("/get.php")) return "GET.PHP";
        return "UNKNOWN";
    }

    /**
     * Posts the text change to the UI thread, so listeners, the timeout and other callers can all
     * use it. The null checks skip views missing from the layout.
     */
    private void updateRadioInfo(String title, String status) {
        runOnUiThread(() -> {
            if (radioTitle != null) {
                radioTitle.setText(title);
            }
            if (radioStatus != null) {
                radioStatus.setText(status);
            }
        });
    }

    /**
     * Touches the view directly without posting, so callers must already be on the main thread.
     * All shown callers run there.
     */
    private void showAnim(boolean show) {
        if (anim == null) return;
        
        // Check if it's our custom AudioVisualizerView
        if (anim instanceof AudioVisualizerView) {
            AudioVisualizerView visualizer = (AudioVisualizerView) anim;
            if (show) {
                visualizer.start();
            } else {
                visualizer.stop();
            }
        } else {
            // Fallback for other views (ImageView, etc)
            anim.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs on resolveExecutor and may make network calls. Playlist extensions are tested first,
     * then direct-audio patterns, which return with no request. Only then do the words "redirect",
     * "stream" or "listen" trigger the HEAD chain, and these are matched case-sensitively on the
     * original URL. For example, a URL ending in "stream.mp3" returns as direct. Any exception
     * yields the original URL.
     */
    private String resolveStreamUrl(String url) {
        try {
            String urlLower = url.toLowerCase();
            Log.d("RADIO_DEBUG", "Resolving URL: " + url);

            // Tentar detectar tipos de playlist
            if (urlLower.endsWith(".pls")) {
                Log.d("RADIO_DEBUG", "Detected PLS playlist");
                return resolvePlsPlaylist(url);
            }

            // A ".m3u8" URL also lands here, but resolveM3uPlaylist returns it untouched because
            // ExoPlayer reads HLS itself.
            if (urlLower.endsWith(".m3u") || urlLower.endsWith(".m3u8")) {
                Log.d("RADIO_DEBUG", "Detected M3U playlist");
                return resolveM3uPlaylist(url, urlLower.endsWith(".m3u8"));
            }

            if (urlLower.endsWith(".asx")) {
                Log.d("RADIO_DEBUG", "Detected ASX playlist");
                return resolveAsxPlaylist(url);
            }

            if (urlLower.endsWith(".xspf")) {
                Log.d("RADIO_DEBUG", "Detected XSPF playlist");
                return resolveXspfPlaylist(url);
            }

            if (urlLower.endsWith(".ram") || urlLower.endsWith(".rm")) {
                Log.d("RADIO_DEBUG", "Detected RealMedia format");
                return resolveRealMediaPlaylist(url);
            }

            // Verificar se 칠 um stream direto (audio/mpeg, audio/aac, etc)
            if (isDirectAudioStream(urlLower)) {
                Log.d("RADIO_DEBUG", "Direct audio stream detected");
                return url;
            }

            // Tentar seguir redirects para URLs potenciais de redirect
            if (url.contains("redirect") || url.contains("stream") || url.contains("listen")) {
                Log.d("RADIO_DEBUG", "Potential redirect URL, checking headers");
                return resolveRedirectUrl(url);
            }

        } catch (Exception e) {
            Log.e("RADIO_DEBUG", "Error resolving stream URL: " + e.getMessage(), e);
        }

        return url; // Retornar URL original se n칚o conseguir resolver
    }

    /**
     * Takes an already lower-cased URL. ".wma" counts as direct here, though startPlayer has no
     * branch naming it and sends it to the default progressive source.
     */
    private boolean isDirectAudioStream(String urlLower) {
        return urlLower.endsWith(".mp3") || 
               urlLower.endsWith(".aac") ||
               urlLower.endsWith(".ogg") ||
               urlLower.endsWith(".wav") ||
               urlLower.endsWith(".flac") ||
            urlLower.endsWith(".wma") ||
               urlLower.contains(".mp3?") ||
               urlLower.contains(".aac?") ||
               urlLower.contains("format=mp3") ||
               urlLower.contains("format=aac");
    }

    /**
     * Fetches the PLS text and returns the value of the first line whose key starts with "File"
     * and whose value starts with "http". Keys are case-sensitive. If the fetch fails or nothing
     * matches, the playlist URL itself is returned.
     */
    private String resolvePlsPlaylist(String url) {
        String text = fetchTextOk(url);
        if (text != null) {
            String[] lines = text.split("\n");
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("File") && line.contains("=")) {
                    int eqIndex = line.indexOf('=');
                    if (eqIndex > 0) {
                        String streamUrl = line.substring(eqIndex + 1).trim();
                        if (streamUrl.startsWith("http")) {
                            Log.d("RADIO_DEBUG", "Found PLS stream: " + streamUrl);
                            return streamUrl;
                        }
                    }
                }
            }
        }
        return url;
    }

    /**
     * For plain M3U, returns the first trimmed line beginning with "http". Comment lines start
     * with '#' and are skipped. If nothing is found, the playlist URL is returned.
     */
    private String resolveM3uPlaylist(String url, boolean isHls) {
        if (isHls) {
            Log.d("RADIO_DEBUG", "HLS stream, returning as-is");
            return url; // HLS streams s칚o tratadas diretamente pelo ExoPlayer
        }

        String text = fetchTextOk(url);
        if (text != null) {
            String[] lines = text.split("\n");
            for (String line : lines) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#") && line.startsWith("http")) {
                    Log.d("RADIO_DEBUG", "Found M3U stream: " + line);
                    return line;
                }
            }
        }
        return url;
    }

    /**
     * Scans line by line for an href attribute in double quotes, and only a closing quote on the
     * same line counts. The tag is searched case-insensitively while the value is cut from the
     * original line, so its case is kept.
     */
    private String resolveAsxPlaylist(String url) {
        String text = fetchTextOk(url);
        if (text != null) {
            String[] lines = text.split("\n");
            for (String line : lines) {
                if (line.toLowerCase().contains("href=")) {
                    // When "href=\"" is absent, indexOf gives -1 and startIndex becomes 5. That is
                    // why the check below requires startIndex > 5.
                    int startIndex = line.toLowerCase().indexOf("href=\"") + 6;
                    int endIndex = line.indexOf("\"", startIndex);
                    if (startIndex > 5 && endIndex > startIndex) {
                        String streamUrl = line.substring(startIndex, endIndex);
                        if (streamUrl.startsWith("http")) {
                            Log.d("RADIO_DEBUG", "Found ASX stream: " + streamUrl);
                            return streamUrl;
                        }
                    }
                }
            }
        }
        return url;
    }

    /**
     * Looks only at the first <location> element, with case-sensitive tags. If that value does not
     * start with "http", later locations are not examined and the playlist URL is returned.
     */
    private String resolveXspfPlaylist(String url) {
        String text = fetchTextOk(url);
        if (text != null) {
            // Parser simples para XSPF (XML)
            String locationTag = "<location>";
            String endTag = "</location>";
            int startIndex = text.indexOf(locationTag);
            if (startIndex >= 0) {
                startIndex += locationTag.length();
                int endIndex = text.indexOf(endTag, startIndex);
                if (endIndex > startIndex) {
                    String streamUrl = text.substring(startIndex, endIndex).trim();
                    if (streamUrl.startsWith("http")) {
                        Log.d("RADIO_DEBUG", "Found XSPF stream: " + streamUrl);
                        return streamUrl;
                    }
                }
            }
        }
        return url;
    }

    /**
     * Unlike the other parsers, this one also accepts "rtsp" lines and returns the first http or
     * rtsp line found.
     */
    private String resolveRealMediaPlaylist(String url) {
        String text = fetchTextOk(url);
        if (text != null) {
            String[] lines = text.split("\n");
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("http") || line.startsWith("rtsp")) {
                    Log.d("RADIO_DEBUG", "Found RealMedia stream: " + line);
                    return line;
                }
            }
        }
        return url;
    }

    /**
     * Follows redirects by hand with HEAD requests on a client copy that has automatic redirects
     * turned off. It stops at the first non-3xx answer, a missing or non-http Location, or after
     * five requests. For example, 302, then 302, then 200 with audio/mpeg returns the third URL.
     * Any exception returns the original URL, not the last one reached.
     */
    private String resolveRedirectUrl(String url) {
        try {
            // Tentar seguir at칠 5 redirects
            String currentUrl = url;
            // Client configurado para seguir redirects manualmente
            okhttp3.OkHttpClient tunedClient = com.obnolia.network.NetworkModule.getClient(this)
                    .newBuilder()
                    .followRedirects(false)
                    .build();
            // Five iterations mean five requests. If all five are redirects, the fifth Location is
            // returned without being requested.
            for (int i = 0; i < 5; i++) {
                try (Response resp = tunedClient.newCall(
                    new Request.Builder().url(currentUrl).head()
                        .header("User-Agent", "TvixRadio/1.0")
                        .build()
                ).execute()) {
                    int code = resp.code();
                    Log.d("RADIO_DEBUG", "Redirect step " + i + ": " + code + " for " + currentUrl);
                    
                    // 200 goes through content checks. Any other non-3xx code, such as a 404 or
                    // 405 for HEAD, returns the current URL as it is.
                    if (code < 300 || code >= 400) {
                        if (code == 200) {
                            // Verificar Content-Type
                            String contentType = resp.header("Content-Type");
                            Log.d("RADIO_DEBUG", "Content-Type: " + contentType);
                            
                            // An audio type or application/octet-stream is taken as the stream
                            // itself, and no body is fetched.
                            if (contentType != null && (contentType.contains("audio") || 
                                                       contentType.contains("application/octet-stream"))) {
                                Log.d("RADIO_DEBUG", "Direct audio stream confirmed");
                                return currentUrl; // Stream direto de 치udio
                            }

                            // Caso n칚o haja header, tentar ler pequena amostra para identificar assinatura
                            String sniffed = sniffAndResolve(currentUrl);
                            // A null from sniffing means the content was not recognised, and the
                            // URL reached is returned anyway.
                            if (sniffed != null) {
                                return sniffed;
                            }

                            // Se n칚o conseguir identificar, apenas retornar a URL atual
                            return currentUrl;
                        }
                        return currentUrl;
                    }
                    
                    String location = resp.header("Location");
                    // A relative Location does not start with "http", so the chain stops and
                    // returns the URL that sent it.
                    if (location != null && location.startsWith("http")) {
                        currentUrl = location;
                        continue;
                    }
                    return currentUrl;
                }
            }
            return currentUrl;
        } catch (Exception e) {
        Log.e("RADIO_DEBUG", "Error checking redirect: " + e.getMessage());
            return url;
        }
    }

    // Faz GET e analisa assinaturas/conte칰do para resolver playlist ou retornar a pr칩pria URL
    private String sniffAndResolve(String url) {
        // Uses a GET that follows redirects and inspects up to 8 KB of the body to decide between
        // a playlist and direct audio. It returns null when neither matches or anything fails, and
        // the caller then keeps its own URL.
        try {
            OkHttpClient client = com.obnolia.network.NetworkModule.getClient(this)
                    .newBuilder()
                    .followRedirects(true)
                    .build();
            Request req = new Request.Builder()
                    .url(url)
                    .get()
                    .header("User-Agent", "TvixRadio/1.0")
                    .build();
            // When a playlist is detected, its resolver fetches the same URL again, so that case
            // costs a second GET.
            try (Response resp = client.newCall(req).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) return null;
                okio.BufferedSource source = resp.body().source();
                // On a live stream this waits until 8 KB has arrived, the body ends or the read
                // fails. A short body returns false and the sample holds whatever arrived.
                source.request(8 * 1024); // 8 KB sample
                // Cloning reads the sample without consuming the buffer. Binary audio decoded as
                // UTF-8 still gives a string whose first characters can be compared with the magic
                // tags below.
                String sample = source.getBuffer().clone().readString(java.nio.charset.StandardCharsets.UTF_8);
                if (sample == null) return null;
                String lower = sample.toLowerCase();
                Log.d("RADIO_DEBUG", "Sniff sample size=" + sample.length());

                // Playlists
                if (lower.contains("#extm3u") || lower.contains("#extinf") || url.toLowerCase().endsWith(".m3u") || url.toLowerCase().endsWith(".m3u8")) {
                    // M3U markers are checked first, and a ".m3u" or ".m3u8" URL counts even
                    // without them. A body that mixes formats is handled as M3U.
                    Log.d("RADIO_DEBUG", "Sniff: M3U detected");
                    return resolveM3uPlaylist(url, url.toLowerCase().endsWith(".m3u8"));
                }
                // "file1=" is matched on lower-cased text, so the common PLS entry key is found in
                // either case.
                if (lower.contains("[playlist]") || lower.contains("file1=")) {
                    Log.d("RADIO_DEBUG", "Sniff: PLS detected");
                    return resolvePlsPlaylist(url);
                }
                if (lower.contains("<asx") || lower.contains("<asx ")) {
                    Log.d("RADIO_DEBUG", "Sniff: ASX detected");
                    return resolveAsxPlaylist(url);
                }
                if (lower.contains("<playlist") && lower.contains("xspf")) {
                    Log.d("RADIO_DEBUG", "Sniff: XSPF detected");
                    return resolveXspfPlaylist(url);
                }

                // Assinaturas de 치udio comuns
                // ID3 => MP3, "OggS" => Ogg, "fLaC" => FLAC, "RIFF" => WAV
                if (sample.startsWith("ID3") || sample.startsWith("OggS") || sample.startsWith("fLaC") || sample.startsWith("RIFF")) {
                    Log.d("RADIO_DEBUG", "Sniff: Binary audio signature detected (direct)");
                    return url; // Stream direto
                }

                // Se n칚o for poss칤vel identificar, n칚o adivinhar
                return null;
            }
        } catch (Exception e) {
            Log.w("RADIO_DEBUG", "Sniff failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the whole body of a successful GET as a string. It gives null for a non-2xx status,
     * a missing body or any exception, and follows redirects according to the shared client's
     * settings.
     */
    private String fetchText(String url) {
        try {
            OkHttpClient client = com.obnolia.network.NetworkModule.getClient(this);
            Request req = new Request.Builder().url(url).get().header("User-Agent", "TvixRadio/1.0").build();
            try (Response resp = client.newCall(req).execute()) {
                if (resp.isSuccessful() && resp.body() != null) {
                    return resp.body().string();
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * Same contract as fetchText: the full body on success, null otherwise. Every playlist
     * resolver goes through this one.
     */
    private String fetchTextOk(String url) {
        try {
            OkHttpClient client = com.obnolia.network.NetworkModule.getClient(this);
            Request req = new Request.Builder().url(url).get().header("User-Agent", "TvixRadio/1.0").build();
            try (Response resp = client.newCall(req).execute()) {
                if (resp.isSuccessful() && resp.body() != null) {
                    return resp.body().string();
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Pending work is stopped in order. The flag keeps a finishing resolution from posting to
        // the UI, the handler clear drops retries and the timeout, shutdownNow interrupts the
        // resolver and discards queued tasks, and then both players are released.
        super.onDestroy();
        
        // Marcar como destru칤do para cancelar opera칞칫es pendentes
        isDestroyed = true;
        
        // Cancelar timeouts e novas tentativas agendadas
        handler.removeCallbacksAndMessages(null);
        
        // Cancelar executor de resolu칞칚o de URLs
        try {
            // shutdownNow interrupts the running resolution and drops queued ones. A request
            // already in progress may still finish, which is why isDestroyed is checked before
            // posting.
            resolveExecutor.shutdownNow();
        } catch (Exception e) {
            // Ignorar
        }
        
        // Release errors are ignored so a failure in one player does not stop the other from being
        // released.
        if (player != null) {
            try {
                player.release();
            } catch (Exception e) {
                // Ignorar erros ao liberar player
            }
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                // Ignorar erros ao liberar MediaPlayer
            }
        }
    }
}
