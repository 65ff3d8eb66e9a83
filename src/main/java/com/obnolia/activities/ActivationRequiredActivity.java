/*
 * Blocks the app on an activation screen until the server reports the device's license as
 * activated, then routes onward. onCreate reads the device MAC from DeviceManager and an expiry
 * date from the launching intent, fills the views, draws a QR code for the activation web page
 * with the MAC appended, and starts a main-thread poll. Each poll asks TvixApiService for playlist
 * information; an isTrial value of 2 stops polling and opens SimpleMainActivity when the reply
 * carries the customer's own non-demo playlist URL, or PlaylistUploadActivity otherwise. The
 * autoCheckEnabled flag is shared by the poll runnable, onPause, onResume and onDestroy to stop
 * and restart the loop.
 */
package com.obnolia.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obnolia.R;
import com.obnolia.managers.DeviceManager;
import com.obnolia.services.TvixApiService;
import com.obnolia.utils.QrCodeUtils;

import java.util.Locale;

public class ActivationRequiredActivity extends AppCompatActivity {
    private static final String TAG = "ActivationRequiredActivity";
    
    private TvixApiService apiService;
    private TextView activationMessage;
    private TextView deviceMacInfo;
    private TextView expireInfo;
    private ImageView activationQrImage;
    private ImageButton copyMacButton;
    
    private String deviceMac;
    private String expireDate;
    
    // Auto-activation detection
    private Handler activationCheckHandler;
    private Runnable activationCheckRunnable;
    /**
     * Read by the poll runnable before each run; once false, the runnable neither checks nor
     * reschedules itself, so the loop ends until onResume posts it again.
     */
    private boolean autoCheckEnabled = true;
    /**
     * Delay in milliseconds before the next poll; the next run is posted right after the request
     * starts, without waiting for the previous reply.
     */
    private static final int AUTO_CHECK_INTERVAL = 2000; // 2 seconds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_required);

        Log.d(TAG, getString(R.string.log_activation_activity_started));

        // Initialize API service
        apiService = new TvixApiService(this);
        
        // Initialize views
        initializeViews();
        
        // Setup device info
        setupDeviceInfo();

        // Auto-detection: check activation status every 2 seconds
        startAutoActivationDetection();
        
        Log.d(TAG, getString(R.string.log_activation_page_initialized, deviceMac));
    }

    private void initializeViews() {
        activationMessage = findViewById(R.id.activation_message);
        deviceMacInfo = findViewById(R.id.device_mac_info);
        expireInfo = findViewById(R.id.expire_info);
        activationQrImage = findViewById(R.id.activationQrImage);
        copyMacButton = findViewById(R.id.mac_copy_icon);

        // Both the MAC text and the copy icon copy the same value; the null checks let the
        // activity run with a layout that lacks either view.
        if (deviceMacInfo != null) {
            deviceMacInfo.setOnClickListener(v -> copyMacToClipboard());
        }
        if (copyMacButton != null) {
            copyMacButton.setOnClickListener(v -> copyMacToClipboard());
        }
        
    }

    private void setupDeviceInfo() {
        // Get device info from DeviceManager
        DeviceManager deviceManager = new DeviceManager(this);
        DeviceManager.DeviceInfo deviceInfo = deviceManager.getDeviceInfo();
        deviceMac = deviceInfo.macAddress;
        
        // Get expire date from intent
        expireDate = getIntent().getStringExtra("expire_date");
        if (expireDate == null || expireDate.isEmpty()) {
            expireDate = getString(R.string.demo_expired_default_date);
        }

        Log.d(TAG, getString(R.string.log_activation_device_info, deviceMac, expireDate));

        // Without a MAC the copy icon is hidden and expireInfo is left unset; the QR code below is
        // still drawn, just without the mac parameter.
        if (deviceMac == null || deviceMac.isEmpty()) {
            deviceMacInfo.setText(getString(R.string.device_mac_unavailable));
            activationMessage.setText(getString(R.string.device_mac_unavailable_message));
            if (copyMacButton != null) {
                copyMacButton.setVisibility(View.INVISIBLE);
            }
            Log.e(TAG, getString(R.string.log_activation_mac_unavailable));
        } else {
            deviceMacInfo.setText(deviceMac);

            // Set expire info
            expireInfo.setText(getString(R.string.demo_expired_on, expireDate));

            // Set activation message
            activationMessage.setText(getString(R.string.activation_required_message));

            if (copyMacButton != null) {
                copyMacButton.setVisibility(View.VISIBLE);
            }
        }

        updateActivationQr();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Escape both restart the flow from LoadingActivity; the clear-task plus new-task
        // flags make it the only activity in a fresh task, and returning true consumes the key so
        // default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            Log.d(TAG, getString(R.string.log_activation_back_pressed));
            Intent intent = new Intent(this, LoadingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, getString(R.string.log_activation_resumed));
        // Resume auto-detection
        if (!autoCheckEnabled) {
            autoCheckEnabled = true;
            if (activationCheckHandler != null && activationCheckRunnable != null) {
                activationCheckHandler.removeCallbacks(activationCheckRunnable);
                activationCheckHandler.postDelayed(activationCheckRunnable, 1000);
            }
            Log.d(TAG, "Auto-activation check resumed");
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Pause auto-detection
        autoCheckEnabled = false;
        Log.d(TAG, "Auto-activation check paused");
    }
    
    /**
     * Start auto-detection of activation status
     * Check every 2 seconds if the license has been activated (isTrial=2)
     */
    private void startAutoActivationDetection() {
        Log.d(TAG, "Starting auto-activation detection - checking every 2 seconds");
        
        // Bound to the main looper, so every run happens on the UI thread, the same thread as the
        // lifecycle methods that flip autoCheckEnabled.
        activationCheckHandler = new Handler(Looper.getMainLooper());
        activationCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (autoCheckEnabled) {
                    Log.d(TAG, "Auto-checking activation status...");
                    checkActivationAndRedirect();
                    
                    // Schedule next check
                    activationCheckHandler.postDelayed(this, AUTO_CHECK_INTERVAL);
                }
            }
        };
        
        // Start first check immediately
        activationCheckHandler.post(activationCheckRunnable);
    }
    
    /**
     * Check activation status and redirect based on license state AND playlist:
     * - Activated + Playlist (isTrial=2, playlist=✓) → SimpleMainActivity
     * - Activated + No Playlist (isTrial=2, playlist=✗) → PlaylistUploadActivity
     * Otherwise stay here and keep checking.
     */
    private void checkActivationAndRedirect() {
        // A fresh DeviceManager is built on every poll, so device info is read again each time
        // rather than reusing deviceMac.
        DeviceManager deviceManager = new DeviceManager(this);
        DeviceManager.DeviceInfo deviceInfo = deviceManager.getDeviceInfo();
        
        apiService.fetchPlaylistInformation(deviceInfo, new TvixApiService.PlaylistInfoCallback() {
            @Override
            public void onSuccess(TvixApiService.PlaylistInfoResponse response) {
                // Switching to the UI thread keeps flag changes and startActivity on the same
                // thread as the poll loop, whatever thread the callback arrives on.
                runOnUiThread(() -> {
                    if (response != null && response.isTrial == 2) {
                        // LICENSE ACTIVATED! (isTrial=2) - LEAVE THIS ACTIVITY IMMEDIATELY!
                        Log.d(TAG, "[OK] LICENSE ACTIVATED! Checking for playlist...");
                        // Clearing the flag and removing callbacks together also cancels the
                        // repost that the running poll already queued before this reply came back.
                        autoCheckEnabled = false; // Stop checking
                        activationCheckHandler.removeCallbacks(activationCheckRunnable);

                        // Check if customer has their own playlist (owner check)
                        if (!TextUtils.isEmpty(response.primaryPlaylistUrl) &&
                            response.hasOwnPlaylist && !response.isDemo) {

                            // Activated + Playlist → SimpleMainActivity
                            Log.d(TAG, "[OK] Activated + Playlist found → MainActivity");

                            Intent mainIntent = new Intent(ActivationRequiredActivity.this, SimpleMainActivity.class);
                            mainIntent.putExtra("customer_type", "activated");
                            mainIntent.putExtra("demoMode", false);
                            mainIntent.putExtra("has_own_playlist", true);
                            // The two destinations receive the expiry date under different keys:
                            // trial_expire_date here, expire_date for the upload screen.
                            mainIntent.putExtra("trial_expire_date", response.expireDate);
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(mainIntent);
                            finish(); // CRITICAL: Close this activity!

                        } else {
                            // Activated + No Playlist → PlaylistUploadActivity
                            Log.d(TAG, "[OK] Activated but NO playlist → PlaylistUploadActivity");

                            Intent uploadIntent = new Intent(ActivationRequiredActivity.this, PlaylistUploadActivity.class);
                            uploadIntent.putExtra("customer_type", "activated");
                            uploadIntent.putExtra("expire_date", response.expireDate);
                            uploadIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(uploadIntent);
                            finish(); // CRITICAL: Close this activity!
                        }

                    } else {
                        // Not yet activated, stay here
                        Log.d(TAG, "Not yet activated (isTrial=" +
                            (response != null ? response.isTrial : "null") + "), checking again in 2 seconds...");
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                Log.d(TAG, "Auto-check API error: " + error);
                // Continue checking
            }
            
            @Override
            public void onValidationError(TvixApiService.ValidationResult validationResult) {
                Log.d(TAG, "Auto-check validation error: " + validationResult.type);
                // Other types: continue checking.
                // NO_PLAYLIST is how validation reports an activated device (is_trial 2) without a
                // playlist; it takes the activated-without-playlist route of onSuccess.
                if ("NO_PLAYLIST".equals(validationResult.type)) {
                    // The built response has only isTrial and expireDate set; its
                    // primaryPlaylistUrl is empty, so onSuccess opens PlaylistUploadActivity with
                    // validationResult.data passed as the expire_date extra.
                    TvixApiService.PlaylistInfoResponse activated = new TvixApiService.PlaylistInfoResponse();
                    activated.isTrial = 2;
                    activated.expireDate = validationResult.data;
                    onSuccess(activated);
                }
            }
        });
    }

    private void updateActivationQr() {
        // Returns without drawing when the layout has no QR view.
        if (activationQrImage == null) {
            return;
        }

        // Always use normal activation URL for all users
        String activationUrl = getString(R.string.activation_website_url);
        Log.d(TAG, "Using activation URL for all users");

        if (deviceMac != null && !deviceMac.isEmpty()) {
            // Append MAC address as parameter
            String separator = activationUrl.contains("?") ? "&" : "?";
            activationUrl = activationUrl + separator + "mac=" + deviceMac;
            Log.d(TAG, "QR URL with MAC: " + activationUrl);
        } else {
            Log.w(TAG, "MAC address is null or empty, QR URL without MAC: " + activationUrl);
        }

        // 200 dp converted to pixels so the code keeps its physical size across screens; at a
        // density of 2.0 this requests a 400-pixel bitmap.
        int qrSizePx = dpToPx(200);
        Bitmap bitmap = QrCodeUtils.generate(activationUrl, qrSizePx);
        // A null bitmap leaves the view's previous image in place.
        if (bitmap != null) {
            activationQrImage.setImageBitmap(bitmap);
            Log.d(TAG, "Activation QR code generated successfully");
        } else {
            Log.e(TAG, "Failed to generate activation QR code");
        }
    }

    private void copyMacToClipboard() {
        // A missing MAC, or a missing clipboard service below, shows a toast and copies nothing.
        if (deviceMac == null || deviceMac.isEmpty()) {
            Toast.makeText(this, R.string.demo_mac_missing, Toast.LENGTH_SHORT).show();
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            Toast.makeText(this, R.string.demo_clipboard_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        // The label is only clip metadata; the copied text is the raw deviceMac.
        ClipData clip = ClipData.newPlainText("Device MAC", deviceMac);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.demo_mac_copy_success, Toast.LENGTH_SHORT).show();
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; for example, 200 dp at density 1.5 gives 300.
        return Math.round(dp * density);
    }
    
    /**
     * Check if this is a demo user by checking demo MAC address patterns
     */
    private boolean isDemoUser() {
        if (deviceMac == null || deviceMac.isEmpty()) {
            return false;
        }
        
        // Check for demo MAC address patterns
        String[] demoMacPrefixes = {
            "a2:b3:e0",
            "02:00:00", // Locally administered MAC
            "demo:"     // Explicit demo prefix
        };
        
        String macLower = deviceMac.toLowerCase(Locale.US);
        for (String prefix : demoMacPrefixes) {
            if (macLower.startsWith(prefix)) {
                Log.d(TAG, "Demo MAC detected: " + deviceMac);
                return true;
            }
        }
        
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop auto-detection
        autoCheckEnabled = false;
        // Removing queued callbacks stops a pending poll from running after destruction; the flag
        // alone would let one more queued run fire.
        if (activationCheckHandler != null && activationCheckRunnable != null) {
            activationCheckHandler.removeCallbacks(activationCheckRunnable);
        }

        // The API service is cleaned up only after polling has been stopped above.
        if (apiService != null) {
            apiService.cleanup();
        }
        Log.d(TAG, getString(R.string.log_activation_destroyed) + " - auto-check stopped");
    }
}
