/*
 * Shows the device MAC, expiry text and a QR code for the playlist upload page, then polls the
 * playlist API until the response holds a real customer playlist: a non-empty primary URL, own
 * playlist set, and not demo. Polling runs on a main-looper Handler every two seconds and is gated
 * by the shared autoRefreshEnabled flag. Manual checks, caching, navigation, onPause and onDestroy
 * clear the flag; resumeAutoRefresh and onResume set it again. A found playlist goes to
 * persistPlaylistAndCacheM3U, which saves preferences and downloads the M3U on a worker thread. It
 * then opens SimpleMainActivity in a cleared task, or restarts polling.
 */
package com.obnolia.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obnolia.R;
import com.obnolia.managers.DeviceManager;
import com.obnolia.managers.MovieRepository;
import com.obnolia.network.NetworkModule;
import com.obnolia.services.TvixApiService;
import com.obnolia.storage.PlaylistCacheStorage;
import com.obnolia.utils.PlaylistPreferenceHelper;
import com.obnolia.utils.QrCodeUtils;

import java.time.Duration;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Dedicated activity for customers who are activated but have no uploaded playlist yet.
 * Shows playlist upload instructions with MAC address and expire info.
 */
public class PlaylistUploadActivity extends AppCompatActivity {
    private static final String TAG = "PlaylistUploadActivity";
    private static final String PREFS_NAME = "tvix_data";
    /**
     * This key never reaches SharedPreferences: storePreference sends it to
     * persistM3uSynchronously, which writes through PlaylistCacheStorage instead.
     */
    private static final String PREF_LAST_M3U = "playlist_m3u_cache";
    private static final String PREF_XTREAM_HOST = "xtream_host";
    private static final String PREF_XTREAM_USERNAME = "xtream_username";
    private static final String PREF_XTREAM_PASSWORD = "xtream_password";
    private static final String PREF_PLAYLIST_DATA = "playlist_data";
    
    private TextView macAddressText;
    private TextView expireInfoText;
    private Button checkPlaylistButton;
    private ProgressBar loadingProgress;
    private TextView autoRefreshStatus;
    private ImageView playlistQrImage;
    private ImageButton macCopyIcon;

    private TvixApiService apiService;
    private DeviceManager deviceManager;
    private SharedPreferences prefs;
    
    /**
     * Set once in loadCustomerData. When it is null or empty, the check button stays disabled, the
     * QR URL gets no mac parameter and copying only shows a toast.
     */
    private String deviceMac;
    private String expireDate;
    
    // Auto-refresh
    private Handler autoRefreshHandler;
    private Runnable autoRefreshRunnable;
    /**
     * Milliseconds; the log lines divide by 1000, so they print 2.
     */
    private static final int AUTO_REFRESH_INTERVAL = 2000; // 2s checking interval
    /**
     * Read by the refresh runnable and checkForPlaylistSilently on the main thread; when a run
     * finds it false, that run does not repost and the loop ends.
     */
    private boolean autoRefreshEnabled = true;
    /**
     * Volatile because the worker thread clears it in its finally block while the main thread
     * reads it in persistPlaylistAndCacheM3U.
     */
    private volatile boolean isCachingM3u = false; // Flag to prevent duplicate caching
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "PlaylistUploadActivity created for activated customer without playlist");
        
        setContentView(R.layout.activity_playlist_upload);
        
        // Initialize services
        apiService = new TvixApiService(this);
        deviceManager = new DeviceManager(this);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        // Order matters: setupUI reads the view fields and deviceMac, so views and customer data
        // must be loaded first, and polling starts only once the UI is set.
        initializeViews();
        loadCustomerData();
        setupUI();
        initializeAutoRefresh();
    }
    
    private void initializeViews() {
        macAddressText = findViewById(R.id.macAddressText);
        expireInfoText = findViewById(R.id.expire_info);
        checkPlaylistButton = findViewById(R.id.checkPlaylistButton);
        loadingProgress = findViewById(R.id.loadingProgress);
        playlistQrImage = findViewById(R.id.playlistQrImage);
        macCopyIcon = findViewById(R.id.mac_copy_icon);

        if (macAddressText != null) {
            macAddressText.setOnClickListener(v -> copyMacToClipboard());
        }
        if (macCopyIcon != null) {
            macCopyIcon.setOnClickListener(v -> copyMacToClipboard());
        }
    }
    
    private void loadCustomerData() {
        // Use DeviceManager for real MAC address
        DeviceManager.DeviceInfo deviceInfo = deviceManager.getDeviceInfo();
        deviceMac = deviceInfo.macAddress;

        // Get expire date from intent or saved preferences
        expireDate = getIntent().getStringExtra("expire_date");
        // Falls back to the expire_date stored in preferences, then to a fixed default string, so
        // expireDate is never null when setupUI formats it.
        if (expireDate == null || expireDate.isEmpty()) {
            expireDate = prefs.getString("expire_date", "2025-12-31");
        }
        
        // Only logs the outcome; setupUI turns a missing MAC into a disabled button and a
        // placeholder text.
        if (deviceMac != null && !deviceMac.isEmpty()) {
            Log.d(TAG, "Customer data loaded - MAC: " + deviceMac + ", ExpireDate: " + expireDate);
        } else {
            Log.e(TAG, "MAC address unavailable - cannot proceed with playlist upload");
        }
    }
    
    private void setupUI() {
        // Update MAC address display
        if (macAddressText != null) {
            // With a MAC the button is enabled at full opacity and wired to checkForPlaylist.
            // Without one it is greyed to 0.5 alpha and gets no click listener at all.
            if (deviceMac != null && !deviceMac.isEmpty()) {
                macAddressText.setText(deviceMac);
                if (macCopyIcon != null) {
                    macCopyIcon.setVisibility(View.VISIBLE);
                }
                if (checkPlaylistButton != null) {
                    checkPlaylistButton.setEnabled(true);
                    checkPlaylistButton.setAlpha(1.0f);
                    checkPlaylistButton.setOnClickListener(v -> checkForPlaylist());
                }
            } else {
                macAddressText.setText(getString(R.string.device_mac_unavailable_playlist));
                if (macCopyIcon != null) {
                    macCopyIcon.setVisibility(View.INVISIBLE);
                }
                if (checkPlaylistButton != null) {
                    checkPlaylistButton.setEnabled(false);
                    checkPlaylistButton.setAlpha(0.5f);
                }
            }
        }
        
        // Update expire info
        if (expireInfoText != null) {
            // The string resource is a format string that takes the expiry date as its single
            // argument.
            expireInfoText.setText(getString(R.string.playlist_upload_expire_info, expireDate));
        }
        // Called after deviceMac is loaded so the QR URL can include it.
        updatePlaylistQr();
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
        if (autoRefreshStatus != null) {
            autoRefreshStatus.setVisibility(View.GONE);
        }
    }
    
    private void initializeAutoRefresh() {
        Log.d(TAG, "Initializing silent auto-refresh (no status text) interval=" + (AUTO_REFRESH_INTERVAL / 1000) + "s");
        
        // Bound to the main looper, so the runnable and the UI work it triggers run on the UI
        // thread.
        autoRefreshHandler = new Handler(Looper.getMainLooper());
        autoRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (autoRefreshEnabled) {
                    Log.d(TAG, "Auto-refresh check triggered - checking for playlist every " + (AUTO_REFRESH_INTERVAL / 1000) + " seconds");
                    // The check is asynchronous, and the repost below does not wait for its
                    // answer. If the API is slower than two seconds, several requests can be in
                    // flight; isCachingM3u stops duplicate downloads.
                    checkForPlaylistSilently();
                    // The repost happens only while the flag is true. A run that finds it false
                    // ends the loop, and only onResume or resumeAutoRefresh posts the runnable again.
                    autoRefreshHandler.postDelayed(this, AUTO_REFRESH_INTERVAL);
                }
            }
        };
        
        // Start the auto-refresh
        autoRefreshHandler.post(autoRefreshRunnable);
    }
    
    private void updateAutoRefreshStatus() {
       
    }
    
 
    /**
     * Clears the flag, so the pending refresh run returns without reposting. Every branch below
     * either calls resumeAutoRefresh or goes on to persistPlaylistAndCacheM3U, which restarts
     * polling itself when it fails.
     */
    private void checkForPlaylist() {
        Log.d(TAG, "Manual playlist check triggered");
        
        // Disable auto-refresh during manual check
        autoRefreshEnabled = false;
        
        // Show loading state
        showLoading(true);
        if (checkPlaylistButton != null) {
            checkPlaylistButton.setEnabled(false);
            checkPlaylistButton.setText(R.string.checking_playlist);
        }
        
        DeviceManager.DeviceInfo deviceInfo = deviceManager.getDeviceInfo();
        // The callbacks may arrive off the main thread, so each one hops back with runOnUiThread
        // before touching views or the flag.
        apiService.fetchPlaylistInformation(deviceInfo, new TvixApiService.PlaylistInfoCallback() {
            @Override
            public void onSuccess(TvixApiService.PlaylistInfoResponse response) {
                // Same acceptance rule as the silent check: a demo playlist or a response without
                // own playlist counts as no playlist, even when a URL is present.
                runOnUiThread(() -> {
                    // ✅ STRICT VALIDATION: ONLY proceed if real customer playlist exists
                    if (response != null && 
                        !TextUtils.isEmpty(response.primaryPlaylistUrl) &&
                        response.hasOwnPlaylist &&
                        !response.isDemo) {
                        
                        Log.d(TAG, "[OK] Manual check: Real customer playlist found!");
                        // Passing true makes the caching step show the spinner now and restore the
                        // button if the URL is not saved.
                        autoRefreshEnabled = false;
                        
                        // Persist, cache the M3U in background, then navigate
                        persistPlaylistAndCacheM3U(response, true);
                    } else {
                        // ✅ NO REAL PLAYLIST - reset UI and inform customer
                        showLoading(false);
                        if (checkPlaylistButton != null) {
                            checkPlaylistButton.setEnabled(true);
                            checkPlaylistButton.setText(R.string.check_playlist_uploaded);
                        }
                        // Only the manual path tells the user; the silent check just logs.
                        Toast.makeText(PlaylistUploadActivity.this, R.string.no_playlist_message, Toast.LENGTH_SHORT).show();
                        resumeAutoRefresh();
                        Log.d(TAG, "Manual check: NO customer playlist - hasOwnPlaylist=" + 
                            (response != null ? response.hasOwnPlaylist : "null"));
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // Network or server errors reset the button and resume polling without a
                    // toast.
                    showLoading(false);
                    if (checkPlaylistButton != null) {
                        checkPlaylistButton.setEnabled(true);
                        checkPlaylistButton.setText(R.string.check_playlist_uploaded);
                    }
                    Log.e(TAG, "API error during manual playlist check: " + error);
                    
                    // Resume auto-refresh after error
                    resumeAutoRefresh();
                });
            }
            
            @Override
            public void onValidationError(TvixApiService.ValidationResult validationResult) {
                runOnUiThread(() -> {
                    showLoading(false);
                    if (checkPlaylistButton != null) {
                        checkPlaylistButton.setEnabled(true);
                        checkPlaylistButton.setText(R.string.check_playlist_uploaded);
                    }
                    
                    // Only NO_PLAYLIST produces a toast; other validation types are only logged.
                    // Both branches resume polling.
                    if ("NO_PLAYLIST".equals(validationResult.type)) {
                        // Resume auto-refresh to keep checking
                        resumeAutoRefresh();
                        Log.d(TAG, "Manual check: Still no playlist uploaded");
                        Toast.makeText(PlaylistUploadActivity.this, R.string.no_playlist_message, Toast.LENGTH_SHORT).show();
                    } else {
                        // Other validation error, resume auto-refresh
                        resumeAutoRefresh();
                        Log.w(TAG, "Manual check validation error: " + validationResult.type);
                    }
                });
            }
        });
    }

    /**
     * Removes any queued run before posting, so two loops never repost side by side. The first new
     * check comes two seconds later, not at once.
     */
    private void resumeAutoRefresh() {
        autoRefreshEnabled = true;
        if (autoRefreshHandler != null && autoRefreshRunnable != null) {
            autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
            autoRefreshHandler.postDelayed(autoRefreshRunnable, AUTO_REFRESH_INTERVAL);
        }
    }

    /**
     * The QR is left unchanged if the image view is missing or generation returns null.
     */
    private void updatePlaylistQr() {
        if (playlistQrImage == null) {
            return;
        }
        String playlistUploadUrl = getString(R.string.playlist_upload_step4);
        
        // Add MAC address to the QR code URL if available
        if (deviceMac != null && !deviceMac.isEmpty()) {
            // Chooses the separator from the resource text: a base with an existing query gets
            // "&mac=", otherwise "?mac=" is appended.
            String separator = playlistUploadUrl.contains("?") ? "&" : "?";
            playlistUploadUrl = playlistUploadUrl + separator + "mac=" + deviceMac;
            Log.d(TAG, "Playlist QR URL with MAC: " + playlistUploadUrl);
        } else {
            Log.w(TAG, "MAC address is null or empty, QR URL without MAC: " + playlistUploadUrl);
        }
        
        // 200 dp scaled by screen density; at density 2.0 this is 400 px.
        int size = dpToPx(200);
        Bitmap bitmap = QrCodeUtils.generate(playlistUploadUrl, size);
        if (bitmap != null) {
            playlistQrImage.setImageBitmap(bitmap);
            Log.d(TAG, "Playlist QR code generated successfully");
        } else {
            Log.e(TAG, "Failed to generate playlist QR code");
        }
    }

    /**
     * Click target for both the MAC text and the copy icon; each failure case shows a toast
     * instead of copying.
     */
    private void copyMacToClipboard() {
        if (TextUtils.isEmpty(deviceMac)) {
            Toast.makeText(this, R.string.demo_mac_missing, Toast.LENGTH_SHORT).show();
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) {
            Toast.makeText(this, R.string.demo_clipboard_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        ClipData clip = ClipData.newPlainText("Device MAC", deviceMac);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.demo_mac_copy_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rounds to the nearest pixel; at density 1.5, 200 dp gives 300 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
    
    /**
     * Silent playlist check for auto-refresh.
     * When a real customer playlist is found, it is persisted and cached before navigating to MainActivity.
     */
    private void checkForPlaylistSilently() {
        // Returns early if the flag was cleared after this run was queued, so no request goes out
        // while paused or caching.
        if (!autoRefreshEnabled) {
            return;
        }

        Log.d(TAG, "Auto-refresh silent playlist check - MAC: " + deviceMac);
        
        DeviceManager.DeviceInfo deviceInfo = deviceManager.getDeviceInfo();
        apiService.fetchPlaylistInformation(deviceInfo, new TvixApiService.PlaylistInfoCallback() {
            @Override
            public void onSuccess(TvixApiService.PlaylistInfoResponse response) {
                // Passes false, so background polling gives no spinner and leaves the button alone
                // while the M3U downloads.
                runOnUiThread(() -> {
                    // Check for REAL customer playlist - not demo playlist
                    if (response != null && 
                        !TextUtils.isEmpty(response.primaryPlaylistUrl) &&
                        response.hasOwnPlaylist &&
                        !response.isDemo) { // CRITICAL: Must not be demo playlist
                        
                        Log.d(TAG, "[OK] REAL CUSTOMER PLAYLIST FOUND!");
                        
                        // Persist and cache the M3U in a background thread, then navigate
                        persistPlaylistAndCacheM3U(response, false);
                    } else {
                        // Nothing else happens; the runnable's own repost keeps the loop going.
                        Log.d(TAG, "API success but NO customer playlist - hasOwnPlaylist=" + 
                            (response != null ? response.hasOwnPlaylist : "null") + 
                            ", isDemo=" + (response != null ? response.isDemo : "null"));
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                // Errors are only logged; polling goes on through the runnable's repost.
                runOnUiThread(() -> {
                    // Silent error handling - just log and continue checking
                    Log.d(TAG, "No playlist yet, will retry in " + (AUTO_REFRESH_INTERVAL / 1000) + " seconds...");
                });
            }
            
            @Override
            public void onValidationError(TvixApiService.ValidationResult validationResult) {
                runOnUiThread(() -> {
                    // Silent validation error handling
                    if ("NO_PLAYLIST".equals(validationResult.type)) {
                        Log.d(TAG, "No playlist uploaded yet, checking again in " + (AUTO_REFRESH_INTERVAL / 1000) + " seconds...");
                    } else {
                        Log.w(TAG, "Auto-refresh validation error: " + validationResult.type);
                    }
                });
            }
        });
    }
    
    /**
     * Tests only for a non-empty primary URL, without the own-playlist or demo checks used by the
     * two check methods.
     */
    private boolean hasPlaylistInResponse(TvixApiService.PlaylistInfoResponse resp) {
        if (resp == null) return false;
        try {
            return !android.text.TextUtils.isEmpty(resp.primaryPlaylistUrl);
        } catch (Exception e) { return false; }
    }
    
    // Checks whether a valid M3U is cached locally
    private boolean hasLocalPlaylistConfigured() {
        // Returns false when prefs is not yet set or the validity check throws.
        try {
            if (prefs == null) return false;
            return PlaylistCacheStorage.isValidM3U(this);
        } catch (Exception e) {
            return false;
        }
    }

/**
 * Clears the flag first, so the queued refresh run stops instead of firing after this activity is
 * gone.
 */
private void navigateToMainActivity() {
    autoRefreshEnabled = false;
    Log.d(TAG, "[OK][OK][OK] AUTO-NAVIGATION TRIGGERED - Opening MainActivity with playlist");
    
    // Marks the launch as an activated customer with an own playlist that arrived by automatic
    // navigation.
    Intent intent = new Intent(this, SimpleMainActivity.class);
    intent.putExtra("demoMode", false);
    intent.putExtra("has_own_playlist", true);
    intent.putExtra("customer_type", "activated");
    intent.putExtra("auto_navigated", true);
    
    // Start in a new, cleared task
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    
    // NEW_TASK with CLEAR_TASK drops every activity in the task, and finish() ends this one right
    // away, so Back cannot return to the upload screen.
    startActivity(intent);
    finish(); // Destroy this activity immediately after starting MainActivity
    
    Log.d(TAG, "PlaylistUploadActivity finished - MainActivity should now be active");
}

    /**
     * Uses GONE rather than INVISIBLE, so the hidden spinner takes no layout space.
     */
    private void showLoading(boolean show) {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onDestroy() {
        // Removes queued runs and releases the API service. A caching thread already started is
        // not stopped by this.
        super.onDestroy();
        
        // Stop auto-refresh
        autoRefreshEnabled = false;
        if (autoRefreshHandler != null && autoRefreshRunnable != null) {
            autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
        }
        
        if (apiService != null) {
            apiService.cleanup();
        }
        Log.d(TAG, "PlaylistUploadActivity destroyed - auto-refresh stopped");
    }
    
    @Override
    protected void onPause() {
        // Only clears the flag. A queued run still fires but returns without reposting.
        super.onPause();
        // Pause auto-refresh when activity is not visible
        autoRefreshEnabled = false;
        Log.d(TAG, "Activity paused - auto-refresh paused");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Resume auto-refresh when activity becomes visible
        if (!autoRefreshEnabled) {
            autoRefreshEnabled = true;
            if (autoRefreshHandler != null && autoRefreshRunnable != null) {
                // Drop a still pending check so only one refresh loop runs
                autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
                // Waits five seconds after returning to the screen, longer than the normal
                // two-second interval.
                autoRefreshHandler.postDelayed(autoRefreshRunnable, 5000);
            }
            Log.d(TAG, "Activity resumed - auto-refresh resumed");
        }
    }

    // ======== Helpers to persist seamless auto-navigation inputs ========
    
    private void storePreference(String key, String value) {
        // Most keys go directly to SharedPreferences; the m3u cache is written to disk synchronously
        if (PREF_LAST_M3U.equals(key)) {
            // The M3U body goes through persistM3uSynchronously, which writes it blocking.
            persistM3uSynchronously(value);
            return;
        }
        if (prefs != null) {
            // apply() writes asynchronously; the new value is visible in memory right away.
            prefs.edit().putString(key, value).apply();
        }
    }

    /**
     * An empty value clears the cache. Either way the cached M3U index is invalidated, and
     * category counts are prewarmed only when content was saved. Blocking, so it is called from
     * the worker thread.
     */
    private void persistM3uSynchronously(String value) {
        if (TextUtils.isEmpty(value)) {
            PlaylistCacheStorage.clear(this);
        } else {
            PlaylistCacheStorage.saveBlocking(this, value);
        }
        MovieRepository.invalidateCachedM3UIndex();
        if (!TextUtils.isEmpty(value)) {
            MovieRepository.prewarmCategoryCountsAsync(getApplicationContext());
        }
    }

/**
 * Writes the flags, the playlist URL, any Xtream credentials and a JSON summary. A JSON error is
 * caught and logged after the flag edit has already been applied.
 */
private void persistFromResponse(TvixApiService.PlaylistInfoResponse response) {
        if (response == null) return;
        try {
            // Basic flags
            if (prefs != null) {
                prefs.edit()
                    .putInt("is_trial", response.isTrial)
                    .putBoolean("has_own_playlist", response.hasOwnPlaylist)
                    .putBoolean("is_demo", response.isDemo)
                    .putString("device_key", response.deviceKey)
                    .apply();
            }
            // With a URL present, the URL is stored and credentials are parsed from it. Without
            // one, the cached M3U is cleared.
            if (!TextUtils.isEmpty(response.primaryPlaylistUrl)) {
                storePreference("last_playlist_url", response.primaryPlaylistUrl);
                persistXtreamCredentials(response.primaryPlaylistUrl);
            } else {
                // No playlist: clear the cached M3U
                storePreference(PREF_LAST_M3U, "");
            }
            // Store serialized playlist data
            JSONObject obj = new JSONObject();
            // playlist_url and playlist_name appear in the JSON only when a primary URL exists.
            obj.put("expire_date", response.expireDate);
            obj.put("is_trial", response.isTrial);
            obj.put("has_own_playlist", response.hasOwnPlaylist);
            obj.put("is_demo", response.isDemo);
            obj.put("device_key", response.deviceKey);
            if (!TextUtils.isEmpty(response.primaryPlaylistUrl)) {
                obj.put("playlist_url", response.primaryPlaylistUrl);
                obj.put("playlist_name", response.primaryPlaylistName);
            }
            storePreference(PREF_PLAYLIST_DATA, obj.toString());
        } catch (Exception e) {
            Log.e(TAG, "persistFromResponse error", e);
        }
    }

    private TvixApiService.PlaylistUrl selectPrimaryPlaylist(List<TvixApiService.PlaylistUrl> list) {
        return null;
    }

    /**
     * Example: "host/get.php?username=u&password=p&type=m3u" stores host "host", user "u",
     * password "p". Both parameter names must appear in the URL, or nothing is stored.
     */
    private void persistXtreamCredentials(String url) {
        try {
            if (url == null) return;
            if (!url.contains("username=") || !url.contains("password=")) return;
            String base = url;
            int q = url.indexOf('?');
            // With no '?', q is -1, so base keeps the whole URL and substring(q + 1) below parses
            // the whole URL as the query.
            if (q > 0) base = url.substring(0, q);
            if (base.contains("/get.php")) base = base.substring(0, base.indexOf("/get.php"));
            String user = null, pass = null;
            String query = url.substring(q + 1);
            String[] parts = query.split("&");
            for (String p : parts) {
                // Pairs must split into exactly two parts. "password=" (empty value) or a value
                // containing '=' is skipped, and values are stored without URL decoding.
                String[] kv = p.split("=");
                if (kv.length != 2) continue;
                // Names match case-insensitively, and a later duplicate parameter overrides an
                // earlier one.
                if ("username".equalsIgnoreCase(kv[0])) user = kv[1];
                if ("password".equalsIgnoreCase(kv[0])) pass = kv[1];
            }
            if (base != null && user != null && pass != null && prefs != null) {
                prefs.edit()
                    .putString(PREF_XTREAM_HOST, base)
                    .putString(PREF_XTREAM_USERNAME, user)
                    .putString(PREF_XTREAM_PASSWORD, pass)
                    .apply();
                Log.d(TAG, "Xtream credentials persisted");
            }
        } catch (Exception e) {
            Log.e(TAG, "persistXtreamCredentials error", e);
        }
    }

    // Synchronous small M3U caching (index building needs content)
    private void cacheM3uContent(String url) {
        try {
            OkHttpClient client = NetworkModule.getClient(this).newBuilder()
                    .callTimeout(Duration.ofSeconds(3))
                    .build();
            Request req = new Request.Builder()
                    .url(url)
                    .get()
                    .header("User-Agent", "ObnoLia/1.0")
                    .build();
            try (Response resp = client.newCall(req).execute()) {
                if (resp.isSuccessful() && resp.body() != null) {
                    String body = resp.body().string();
                    // The cap counts characters, not bytes: 512 * 1024 = 524288 characters are
                    // kept.
                    if (body.length() > 512 * 1024) body = body.substring(0, 512 * 1024); // cap 512KB
                    // The body is kept if it has an #EXTM3U header or any "http" text. Otherwise
                    // the cache is cleared, as it is for non-2xx replies and for any exception.
                    if (body.contains("#EXTM3U") || body.contains("http")) {
                        persistM3uSynchronously(body);
                    } else {
                        persistM3uSynchronously("");
                    }
                } else {
                    persistM3uSynchronously("");
                }
            }
        } catch (Exception e) {
            persistM3uSynchronously("");
        }
    }

    /**
     * Persists the playlist preferences, caches the M3U in a background thread and
     * navigates to MainActivity once the playlist URL is confirmed as saved.
     */
    private void persistPlaylistAndCacheM3U(TvixApiService.PlaylistInfoResponse response, boolean showSpinnerImmediately) {
        if (response == null) {
            Log.w(TAG, "Response is null - cannot persist playlist");
            return;
        }
        
        // Must have primaryPlaylistUrl - this is the API playlist URL
        if (TextUtils.isEmpty(response.primaryPlaylistUrl)) {
            Log.w(TAG, "[ERROR] NO PLAYLIST URL in response - customer hasn't uploaded yet!");
            if (showSpinnerImmediately) {
                showLoading(false);
                if (checkPlaylistButton != null) {
                    checkPlaylistButton.setEnabled(true);
                    checkPlaylistButton.setText(R.string.check_playlist_uploaded);
                }
            }
            autoRefreshEnabled = true; // Resume auto-refresh to keep checking
            return;
        }
        
        // ✅ Guard: Prevent duplicate caching if already in progress
        if (isCachingM3u) {
            Log.d(TAG, "M3U cache already in progress, skipping duplicate request");
            return;
        }
        
        Log.d(TAG, "[OK] Playlist URL confirmed! Persisting and caching M3U for auto-navigation");
        
        // 🎨 UI: Show loading spinner immediately
        if (showSpinnerImmediately) {
            showLoading(true);
        }
        
        // Persist preferences before the M3U download
        PlaylistPreferenceHelper.persistResponse(this, response);
        
        // Download and cache M3U in background, then navigate after caching is complete
        if (!TextUtils.isEmpty(response.primaryPlaylistUrl)) {
            isCachingM3u = true;
            // Stops the refresh loop, so no new checks start while the download runs.
            autoRefreshEnabled = false; // Pause auto-refresh during caching
            
            // Capture URL for lambda
            final String url = response.primaryPlaylistUrl;
            
            // Download M3U in background thread - NO NAVIGATION YET
            new Thread(() -> {
                boolean playlistSaved = false;
                try {
                    Log.d(TAG, "[OK] Downloading M3U in background - preparing for MainActivity navigation");
                    // cacheM3uContent catches its own failures, so navigation depends only on the
                    // saved playlist URL, not on whether the M3U download succeeded.
                    cacheM3uContent(url);
                    
                    // ✅ VERIFY: Ensure playlist was actually saved before navigating
                    String savedUrl = prefs.getString("last_playlist_url", "");
                    playlistSaved = !TextUtils.isEmpty(savedUrl);
                    
                    if (playlistSaved) {
                        Log.d(TAG, "[OK] Playlist URL saved - navigating to MainActivity now!");
                    } else {
                        Log.d(TAG, "Playlist URL not saved - will retry");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "M3U cache error during auto-navigation", e);
                } finally {
                    // Post navigation decision to main thread
                    final boolean finalPlaylistSaved = playlistSaved;
                    // Cleared on the worker before the result is posted, so a success handled in
                    // between can start a new caching run.
                    isCachingM3u = false;
                    runOnUiThread(() -> {
                        // With a saved URL the app navigates. Otherwise a manual check gets its
                        // button back, and polling restarts two seconds later.
                        if (finalPlaylistSaved) {
                            Log.d(TAG, "[OK][OK][OK] AUTO-NAVIGATION: Playlist URL found, opening MainActivity immediately!");
                            showLoading(true);
                            navigateToMainActivity();
                        } else {
                            if (showSpinnerImmediately) {
                                showLoading(false);
                                if (checkPlaylistButton != null) {
                                    checkPlaylistButton.setEnabled(true);
                                    checkPlaylistButton.setText(R.string.check_playlist_uploaded);
                                }
                            }
                            // Resume auto-refresh to retry
                            resumeAutoRefresh();
                            Log.w(TAG, "Playlist URL not saved yet, will retry in " + (AUTO_REFRESH_INTERVAL / 1000) + " seconds");
                        }
                    });
                }
            }).start();
        }
    }
}
