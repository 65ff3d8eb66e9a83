/*
 * Shows a device's demo or trial status (its MAC address, an expiry message and a QR code whose
 * URL carries the MAC as a mac= parameter) and decides when to leave the screen. Playlist
 * information is fetched through the API service on start, on each reload click and every 2
 * seconds from a main-thread Handler loop. Each result rewrites the shared fields deviceMac,
 * expireDate, isDemo, hasPlaylist and allowFullAccess on the UI thread, and the button listeners
 * then read those fields. onCreate must create apiService and look up the views before any fetch
 * or layout pass runs. The activity routes to SimpleMainActivity or PlaylistUploadActivity once a
 * real playlist or an activated license (isTrial 2) appears.
 */
package com.obnolia.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.obnolia.R;
import com.obnolia.managers.DeviceManager;
import com.obnolia.services.TvixApiService;
import com.obnolia.utils.PlaylistPreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Every callback that touches views or the shared status fields wraps its work in runOnUiThread,
 * and polling runs on a Handler built during construction, so all of that state is read and
 * written on the main thread.
 */
public class DemoInfoActivity extends AppCompatActivity {

    private static final String TAG = "DemoInfoActivity";

    private Button continueDemoButton;
    private Button reloadButton;
    private TextView demoExpireDate;
    private TextView deviceMacInfo;
    private ImageButton copyMacButton;
    private ImageView demoQrImage;

    /**
     * Created in onCreate before any fetch and released through cleanup() in onDestroy; the
     * initial load, reload, retry and polling paths all share this one instance.
     */
    private TvixApiService apiService;
    /**
     * Each branch that sets this field gives it the same value as hasPlaylist, and when it is true
     * in the initial load the response is persisted through PlaylistPreferenceHelper.
     */
    private boolean allowFullAccess = false;
    /**
     * First read from DeviceManager in initializeViews and then overwritten in every API branch.
     * It feeds the MAC text, the clipboard copy and the mac= query parameter of both QR URLs.
     */
    private String deviceMac;
    /**
     * Stays null until an API branch or the local fallback assigns it. adjustQrCodeSize treats a
     * non-null value as the sign that a result has arrived and only then redraws the QR bitmap.
     */
    private String expireDate;
    /**
     * Read by the continue button: true navigates to SimpleMainActivity and false shows the
     * no-playlist dialog. It starts false, so any click before a result arrives shows the dialog.
     */
    private boolean hasPlaylist = false;
    /**
     * Written by each API branch and read only by the debug logging in the initial load path.
     */
    private boolean isDemo = false;

    // Auto-check handler for license activation detection
    private android.os.Handler licenseCheckHandler = new android.os.Handler();
    /**
     * Cleared by onPause, onDestroy and a detected activation, and set again by onResume. The
     * runnable checks it on each tick to decide whether to fetch and reschedule.
     */
    private boolean autoCheckEnabled = true;
    /**
     * Each tick starts one fetch and reposts itself 2000 ms later without waiting for that fetch's
     * callback. If responses take longer than 2 seconds, several requests can be in flight at
     * once.
     */
    private Runnable licenseCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // When the flag is false the runnable neither fetches nor reposts. That is how onPause
            // ends the loop: a tick already queued still fires once, sees false and stops.
            if (autoCheckEnabled) {
                Log.d(TAG, "Auto-checking license activation status...");
                checkLicenseActivationAndRedirect();
                // Check again in 2 seconds
                licenseCheckHandler.postDelayed(this, 2000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_info);

        Log.d(TAG, "DemoInfoActivity created - fetching device info from API");

        // Initialize API service
        apiService = new TvixApiService(this);

        // Also reads the MAC from DeviceManager, so the clipboard action works before any API
        // result.
        initializeViews();

        // Adjust layout based on current orientation and device type
        adjustLayoutForDevice();

        // Asynchronous: the UI text and QR code are filled in by the callbacks, not by this call.
        loadDeviceInfoFromApi();
        setupButtonListeners();

        // Start auto-check for license activation
        startAutoLicenseDetection();

        // Gives the D-pad a starting point; onKeyDown moves focus between this button and the
        // continue button.
        reloadButton.requestFocus();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "Configuration changed - adjusting layout for new screen size");
        // Adjust layout when orientation changes (phone foldable support)
        adjustLayoutForDevice();
    }

    /**
     * Chooses the card's maximum width, its vertical margins and the QR size in dp from the
     * orientation and the DeviceManager device type, then converts them with the display density.
     * Example: a landscape phone at density 2.0 gets a 700 dp cap of 1400 px, margins of 16 px and
     * a 110 dp QR of 220 px.
     */
    private void adjustLayoutForDevice() {
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidthPx = metrics.widthPixels;
        int screenHeightPx = metrics.heightPixels;
        float density = metrics.density;
        boolean isLandscape = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;

        // Use DeviceManager to detect device type
        DeviceManager deviceManager = new DeviceManager(this);
        DeviceManager.DeviceType deviceType = deviceManager.getDeviceType();

        Log.d(TAG, String.format("Adjusting layout - Screen: %dx%d, Density: %.2f, Landscape: %b, DeviceType: %s",
                screenWidthPx, screenHeightPx, density, isLandscape, deviceType));

        // Get the card container view
        View cardContainer = findViewById(R.id.cardContainer);
        // Without the card view there is nothing to size, so the QR view is not resized either.
        if (cardContainer == null) {
            Log.w(TAG, "cardContainer not found!");
            return;
        }

        // The cast only holds while the card's parent in activity_demo_info is a ConstraintLayout;
        // any other parent throws ClassCastException here.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) cardContainer.getLayoutParams();
        // Stays at 140 when the device is in landscape but its type is none of PHONE, TABLET or
        // ANDROID_TV. In that case the card's params are left as inflated and only the QR is
        // sized.
        int qrSizeDp = 140;

        // Adjust dimensions based on orientation and device type
        if (isLandscape) {
            // LANDSCAPE: Fold opened OR Tablet landscape - wider card, smaller margins
            if (deviceType == DeviceManager.DeviceType.PHONE || deviceType == DeviceManager.DeviceType.TABLET) {
                // Phone fold opened or Tablet landscape mode
                params.matchConstraintMaxWidth = (int) (700 * density); // Fit in landscape
                params.topMargin = (int) (8 * density);
                params.bottomMargin = (int) (8 * density);

                // Smaller QR in landscape to fit everything
                qrSizeDp = 110;
                Log.d(TAG, "Applied LANDSCAPE layout (fold opened/tablet landscape) - QR: " + qrSizeDp + "dp");
            } else if (deviceType == DeviceManager.DeviceType.ANDROID_TV) {
                // Android TV landscape mode
                params.matchConstraintMaxWidth = (int) (800 * density); // Wider for TV screens
                params.topMargin = (int) (20 * density);
                params.bottomMargin = (int) (20 * density);

                // Medium QR for TV landscape
                qrSizeDp = 160;
                Log.d(TAG, "Applied TV LANDSCAPE layout - QR: " + qrSizeDp + "dp");
            }
        } else {
            // PORTRAIT: Fold closed OR Tablet OR Android TV portrait - Normal layout
            params.matchConstraintMaxWidth = (int) (560 * density);
            params.topMargin = (int) (16 * density);
            params.bottomMargin = (int) (16 * density);

            // Slightly bigger QR in portrait mode for better scanning
            qrSizeDp = 140;
            Log.d(TAG, "Applied PORTRAIT layout (fold closed/normal phone) - QR: " + qrSizeDp + "dp");
        }

        // Apply the new layout parameters
        cardContainer.setLayoutParams(params);
        cardContainer.requestLayout();
        // Resizing the QR is done last, once the final dp size is known, and it also redraws the
        // bitmap when a result is present.
        adjustQrCodeSize(qrSizeDp);
    }

    /**
     * Makes the QR ImageView a square of sizeDp and redraws the bitmap at exactly that pixel size.
     * The encoded text is the activation_website_url string plus the MAC. updateDemoQr encodes
     * playlist_upload_step4 instead, so after this runs the image shows the activation URL.
     */
    private void adjustQrCodeSize(int sizeDp) {
        if (demoQrImage == null) return;

        // The cast truncates: 140 dp at density 1.5 gives 210 px, and 110 dp at density 1.33 gives
        // 146 px (146.3 truncated).
        int sizePx = (int) (sizeDp * getResources().getDisplayMetrics().density);
        android.view.ViewGroup.LayoutParams qrParams = demoQrImage.getLayoutParams();
        qrParams.width = sizePx;
        qrParams.height = sizePx;
        demoQrImage.setLayoutParams(qrParams);

        // Regenerate QR code with new size - ONLY MAC ADDRESS
        if (deviceMac != null && expireDate != null) {

            // Activation website with MAC address
            String url = getString(R.string.activation_website_url);
            if (deviceMac != null && !deviceMac.isEmpty()) {
                // Uses '&' when the resource already contains a query string and '?' otherwise, so
                // a base with no '?' ends in "?mac=" followed by the MAC.
                url += (url.contains("?") ? "&" : "?") + "mac=" + deviceMac;
            }

            Bitmap bitmap = com.obnolia.utils.QrCodeUtils.generate(url, sizePx);
            // A null bitmap from QrCodeUtils.generate leaves whatever image was already showing.
            if (bitmap != null) {
                demoQrImage.setImageBitmap(bitmap);
                Log.d(TAG, "QR code regenerated with size: " + sizeDp + "dp (" + sizePx + "px)");
            }
        }
    }

    /**
     * Looks up the views by id. The MAC text, copy icon and QR image are null-checked where they
     * are used, but reloadButton and continueDemoButton are dereferenced unconditionally later, so
     * the layout must contain both.
     */
    private void initializeViews() {
        continueDemoButton = findViewById(R.id.continue_demo_button);
        reloadButton = findViewById(R.id.reload_button);
        copyMacButton = findViewById(R.id.mac_copy_icon);
        demoExpireDate = findViewById(R.id.demo_expire_date);
        deviceMacInfo = findViewById(R.id.device_mac_info);
        demoQrImage = findViewById(R.id.demoQrImage);

        DeviceManager deviceManager = new DeviceManager(this);
        DeviceManager.DeviceInfo deviceInfo = deviceManager.getDeviceInfo();
        // Setting the MAC here gives the copy action and the first QR pass a value before any
        // network result.
        deviceMac = deviceInfo.macAddress;

        if (deviceMacInfo != null) {
            // The MAC text itself is tappable and copies the MAC, in addition to the copy icon
            // wired in setupButtonListeners.
            deviceMacInfo.setOnClickListener(v -> copyMacToClipboard());
        }
    }

    /**
     * Shared renderer for the demo, trial and fallback branches. It writes the expiry line with
     * the website hint on a second line, writes the MAC (or a placeholder) and redraws the QR.
     * Every caller assigns expireDate first, so the text never contains "null".
     */
    private void setupDemoInfo() {
        String expireInfo = getString(R.string.demo_expire_info) + " " + expireDate;
        String websiteInfo = "\n" + getString(R.string.license_website_info);
        String completeText = expireInfo + websiteInfo;

        if (demoExpireDate != null) {
            demoExpireDate.setText(completeText);
        }

        if (deviceMacInfo != null) {
            // A null or empty MAC shows the demo_mac_missing string instead.
            String macDisplay = !TextUtils.isEmpty(deviceMac)
                ? deviceMac
                : getString(R.string.demo_mac_missing);
            deviceMacInfo.setText(macDisplay);
        }

        // Redraws at the fixed 200 dp size of updateDemoQr rather than the size chosen in
        // adjustLayoutForDevice, so the ImageView scales that bitmap to its own dimensions.
        updateDemoQr();
    }

    /**
     * Performs one fetch and branches on its outcome. Success leads either to the
     * activated-without-playlist screen or to the normal status. A transport error or a validation
     * type other than NO_PLAYLIST uses the local 7-day fallback, and NO_PLAYLIST triggers a second
     * fetch that separates a trial customer from a plain demo user.
     */
    private void loadDeviceInfoFromApi() {
        DeviceManager deviceManager = new DeviceManager(this);
        DeviceManager.DeviceInfo deviceInfo = deviceManager.getDeviceInfo();

        apiService.fetchPlaylistInformation(deviceInfo, new TvixApiService.PlaylistInfoCallback() {
            @Override
            public void onSuccess(TvixApiService.PlaylistInfoResponse response) {
                Log.d(TAG, "API response received for device info: " + response.toString());

                // runOnUiThread runs the block at once when already on the main thread and posts
                // it otherwise, so the view updates are correct whichever thread delivers the
                // callback.
                runOnUiThread(() -> {
                    // Uses the DeviceInfo captured when this load started, not a fresh read.
                    deviceMac = deviceInfo.macAddress;

                    // Special case: activated customers who haven't uploaded a playlist yet
                    if (response.isTrial == 2 && !response.hasOwnPlaylist) {
                        Log.w(TAG, "SPECIAL CASE: ACTIVATED customer (is_trial=2) but no playlist uploaded!");
                        Log.d(TAG, "Setting up activated customer playlist upload instructions");

                        // Override the flags - this is an activated customer, not a demo user
                        isDemo = false;
                        hasPlaylist = false;
                        allowFullAccess = false;
                        // This branch falls back to a literal "No expire date" rather than a
                        // string resource; the text is inserted into the
                        // activated_customer_no_playlist_message format.
                        expireDate = response.expireDate != null ? response.expireDate : "No expire date";

                        // Setup special UI for activated customer without playlist
                        setupActivatedCustomerNoPlaylistInfo();
                        return;
                    }

                    // Normal logic for other cases
                    isDemo = response.isDemo;
                    // The decision comes from hasCustomerPlaylist's URL checks, not from
                    // response.hasOwnPlaylist, so a demo-looking or non-http URL counts as no
                    // playlist.
                    hasPlaylist = hasCustomerPlaylist(response);
                    allowFullAccess = hasPlaylist; // Only allow full access with real playlist

                    // Only a real customer playlist is written to preferences, so a demo URL never
                    // replaces stored playlist data here.
                    if (allowFullAccess) {
                        PlaylistPreferenceHelper.persistResponse(DemoInfoActivity.this, response);
                    }

                    // Enhanced logging for demo MAC addresses
                    if (isDemo) {
                        Log.d(TAG, "Demo MAC detected - checking playlist availability");
                        Log.d(TAG, "Primary playlist URL: " + response.primaryPlaylistUrl);
                        Log.d(TAG, "hasOwnPlaylist: " + response.hasOwnPlaylist);
                        Log.d(TAG, "allowFullAccess: " + allowFullAccess);
                        Log.d(TAG, "hasPlaylist: " + hasPlaylist);
                    }

                    // Use backend expire date for all scenarios
                    if (response.expireDate != null && !response.expireDate.isEmpty()) {
                        expireDate = response.expireDate;
                    } else {
                        expireDate = getString(R.string.unknown_expire_date);
                    }

                    setupDemoInfo();

                    Log.d(TAG, "Demo info updated - MAC: " + deviceMac + ", Expire: " + expireDate + ", isDemo: " + isDemo + ", hasPlaylist: " + hasPlaylist);
                });
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "API error loading device info: " + error);
                runOnUiThread(() -> {
                    setupDemoInfoFallback();
                });
            }

            @Override
            public void onValidationError(TvixApiService.ValidationResult validationResult) {
                // This method is not wrapped in runOnUiThread; it only logs and starts another
                // fetch, and the UI work below is posted separately.
                Log.w(TAG, "Initial API validation error: " + validationResult.type);

                // NO_PLAYLIST leads to a second fetch with freshly read DeviceInfo; its result
                // decides between trial access and a plain demo. Any other type goes straight to
                // the local fallback.
                if ("NO_PLAYLIST".equals(validationResult.type)) {
                    Log.d(TAG, "NO_PLAYLIST on initial load - checking for customer trial playlist");

                    // Try to re-fetch data to see if customer trial playlist was added
                    DeviceManager demoDeviceManager = new DeviceManager(DemoInfoActivity.this);
                    DeviceManager.DeviceInfo deviceInfo = demoDeviceManager.getDeviceInfo();

                    Log.d(TAG, "Re-checking backend for customer trial playlist: " + deviceInfo.macAddress);

                    // Make another API call to check if backend has been updated
                    apiService.fetchPlaylistInformation(deviceInfo, new TvixApiService.PlaylistInfoCallback() {
                        @Override
                        public void onSuccess(TvixApiService.PlaylistInfoResponse response) {
                            Log.d(TAG, "Backend playlist check successful");
                            Log.d(TAG, "Primary playlist URL: " + response.primaryPlaylistUrl);

                            runOnUiThread(() -> {
                                // A real playlist URL in the retry result turns the device into a
                                // trial customer with full access and persisted playlist data;
                                // anything else leaves it a demo user.
                                if (hasCustomerPlaylist(response)) {
                                    // FOUND CUSTOMER TRIAL PLAYLIST!
                                    Log.d(TAG, "Customer trial playlist found - enabling 7-day trial access");

                                    deviceMac = deviceInfo.macAddress;
                                    isDemo = false; // This is a customer trial with real playlist
                                    hasPlaylist = true;
                                    allowFullAccess = true; // Full access for trial customer

                                    // Trial expiration from backend, default if missing
                                    expireDate = response.expireDate != null ? response.expireDate : getString(R.string.default_demo_expire_date);

                                    PlaylistPreferenceHelper.persistResponse(DemoInfoActivity.this, response);

                                    Log.d(TAG, "Customer trial setup complete - expire: " + expireDate);

                                    // Update UI to show trial playlist info
                                    setupDemoInfo();
                                } else {
                                    // NO CUSTOMER PLAYLIST - Standard demo user
                                    Log.d(TAG, "No customer playlist found - standard demo user");

                                    deviceMac = deviceInfo.macAddress;
                                    isDemo = true;
                                    hasPlaylist = false;
                                    allowFullAccess = false;
                                    // validationResult here is the first call's NO_PLAYLIST result
                                    // captured from the outer method, so its data field supplies
                                    // the demo expiry.
                                    expireDate = validationResult.data != null ? validationResult.data : getString(R.string.default_demo_expire_date);

                                    Log.d(TAG, "Demo user setup complete - expire: " + expireDate);

                                    // Update UI to show demo info
                                    setupDemoInfo();
                                }
                            });
                        }

                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "Backend playlist check failed: " + error);
                            runOnUiThread(() -> {
                                // Fallback to demo mode
                                DeviceManager fallbackDeviceManager = new DeviceManager(DemoInfoActivity.this);
                                DeviceManager.DeviceInfo fallbackInfo = fallbackDeviceManager.getDeviceInfo();

                                deviceMac = fallbackInfo.macAddress;
                                isDemo = true;
                                hasPlaylist = false;
                                allowFullAccess = false;
                                // This lambda also reads the outer NO_PLAYLIST result: an error in
                                // the second fetch ends with the same demo setup and the same
                                // expiry source as the no-playlist case.
                                expireDate = validationResult.data != null ? validationResult.data : getString(R.string.default_demo_expire_date);

                                Log.d(TAG, "Fallback demo user setup - expire: " + expireDate);

                                // Update UI to show demo info
                                setupDemoInfo();
                            });
                        }

                        @Override
                        public void onValidationError(TvixApiService.ValidationResult validationResult) {
                            Log.w(TAG, "Validation error during playlist check: " + validationResult.type);
                            // Delegates to onError, so a validation failure on the retry ends in
                            // the same demo fallback, still using the first call's data as the
                            // expiry.
                            onError(getString(R.string.error_validation_failed, validationResult.type));
                        }
                    });

                } else {
                    // Any validation type other than NO_PLAYLIST skips the retry and uses the
                    // locally computed 7-day expiry.
                    Log.e(TAG, "Other validation error: " + validationResult.type);
                    runOnUiThread(() -> {
                        setupDemoInfoFallback();
                    });
                }
            }
        });
    }

    /**
     * Used when the API gives no usable answer. It re-reads the MAC and computes today plus 7 days
     * as a yyyy-MM-dd string; for example, a run on the 28th of a 30-day month gives the 5th of
     * the next month. Then it renders through setupDemoInfo.
     */
    private void setupDemoInfoFallback() {
        // Fallback to local calculation if API fails
        DeviceManager deviceManager = new DeviceManager(this);
        DeviceManager.DeviceInfo fallbackInfo = deviceManager.getDeviceInfo();

        deviceMac = fallbackInfo.macAddress;

        // Calculate demo expire date as fallback
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.add(java.util.Calendar.DAY_OF_YEAR, 7);
            expireDate = sdf.format(cal.getTime());
        } catch (Throwable t) {
            expireDate = getString(R.string.default_demo_expire_date);
        }

        setupDemoInfo();
        Log.d(TAG, "Using fallback demo info - MAC: " + deviceMac + ", Expire: " + expireDate);
    }

    /**
     * Copies the MAC as plain text under the label "Device MAC". An empty MAC or a missing
     * clipboard service each show a toast and return without copying.
     */
    private void copyMacToClipboard() {
        if (TextUtils.isEmpty(deviceMac)) {
            Toast.makeText(this, R.string.demo_mac_missing, Toast.LENGTH_SHORT).show();
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            Toast.makeText(this, R.string.demo_clipboard_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        ClipData clip = ClipData.newPlainText("Device MAC", deviceMac);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.demo_mac_copy_success, Toast.LENGTH_SHORT).show();
    }

    private void setupButtonListeners() {
        // Reload button - check for new playlist assignment via API
        reloadButton.setOnClickListener(v -> {
            Log.d(TAG, "Reload clicked - re-checking API for latest playlist status");

            // Show loading spinner
            showPlaylistLoadingSpinner();

            // Re-check API to see if playlist has been assigned
            DeviceManager deviceManager = new DeviceManager(this);
            DeviceManager.DeviceInfo deviceInfo = deviceManager.getDeviceInfo();

            Log.d(TAG, "Making API call with device info: " + deviceInfo.macAddress);

            apiService.fetchPlaylistInformation(deviceInfo, new TvixApiService.PlaylistInfoCallback() {
                @Override
                public void onSuccess(TvixApiService.PlaylistInfoResponse response) {
                    Log.d(TAG, "API re-check successful - analyzing playlist availability");
                    Log.d(TAG, "Response analysis - isDemo: " + response.isDemo);
                    Log.d(TAG, "Response analysis - hasOwnPlaylist: " + response.hasOwnPlaylist);
                    Log.d(TAG, "Response analysis - primaryPlaylistUrl: " + response.primaryPlaylistUrl);

                    runOnUiThread(() -> {
                        // Check if customer actually has M3U playlist in backend
                        boolean isActuallyCustomerPlaylist = hasCustomerPlaylist(response);

                        Log.d(TAG, "Reload decision logic - hasCustomerPlaylist: " + isActuallyCustomerPlaylist);

                        // Uses the same URL checks as the initial load, so a demo URL keeps the
                        // user on this screen.
                        if (isActuallyCustomerPlaylist) {
                            // CASE 1: Customer now has M3U playlist → go to SimpleMainActivity
                            Log.d(TAG, "RELOAD: Customer playlist detected - updating and redirecting...");
                            hasPlaylist = true;
                            allowFullAccess = true;

                            // Save the new playlist data
                            PlaylistPreferenceHelper.persistResponse(DemoInfoActivity.this, response);

                            // Go to SimpleMainActivity as trial customer
                            Intent intent = new Intent(DemoInfoActivity.this, SimpleMainActivity.class);
                            intent.putExtra("customer_type", "trial_customer");
                            intent.putExtra("demoMode", false);
                            // Passes the expiry held from the earlier load or polling state, not
                            // the expireDate of this reload's response.
                            intent.putExtra("trial_expire_date", expireDate);
                            intent.putExtra("auto_redirect", true);
                            intent.putExtra("playlist_refreshed", true);
                            startActivity(intent);
                            // finish() takes this activity off the back stack, and its onDestroy
                            // stops polling and cleans up the API service.
                            finish();

                        } else {
                            // CASE 2: Customer has no real playlist → Stay on DemoInfoActivity and show dialog
                            Log.d(TAG, "No customer playlist - staying on DemoInfoActivity");
                            hidePlaylistLoadingSpinner();
                            showNoPlaylistDialog();
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "API re-check failed: " + error);
                    runOnUiThread(() -> {
                        hidePlaylistLoadingSpinner();
                        // Both error dialogs build their titles and messages from literal text in
                        // code instead of string resources.
                        showErrorDialog("Connection Error", "Unable to check playlist status: " + error + ". Please check your internet connection.");
                    });
                }

                @Override
                public void onValidationError(TvixApiService.ValidationResult validationResult) {
                    Log.w(TAG, "Validation error during reload: " + validationResult.type);
                    runOnUiThread(() -> {
                        hidePlaylistLoadingSpinner();
                        showErrorDialog("Account Issue", "Please check your account status: " + validationResult.type);
                    });
                }
            });
        });

        // Continue demo button - main CTA for trial users
        continueDemoButton.setOnClickListener(v -> {
            Log.d(TAG, "Continue clicked - checking hasPlaylist: " + hasPlaylist);

            if (hasPlaylist) {
                // Has M3U playlist → Go to SimpleMainActivity
                Log.d(TAG, "M3U playlist available - redirecting to SimpleMainActivity");
                Intent intent = new Intent(this, SimpleMainActivity.class);
                intent.putExtra("customer_type", "trial_customer");
                intent.putExtra("demoMode", false);
                intent.putExtra("trial_expire_date", expireDate);
                intent.putExtra("auto_redirect", true);
                startActivity(intent);
                finish();
            } else {
                // No M3U playlist → Show informational dialog
                Log.d(TAG, "No M3U playlist - showing dialog");
                showNoPlaylistDialog();
            }
        });

        // The copy icon is optional in the layout, so its listener is only attached when the view
        // exists.
        if (copyMacButton != null) {
            copyMacButton.setOnClickListener(v -> copyMacToClipboard());
        }
    }

    // ==================================================================================
    // AUTO LICENSE ACTIVATION DETECTION
    // ==================================================================================

    private void startAutoLicenseDetection() {
        // post() with no delay queues the first tick for the next pass of the main looper.
        Log.d(TAG, "Starting auto license activation detection - checking every 2 seconds");
        licenseCheckHandler.post(licenseCheckRunnable);
    }

    /**
     * Only isTrial 2 counts as activation. On it, polling stops and the user is routed by three
     * checks (a non-empty URL, hasOwnPlaylist and not isDemo) rather than by hasCustomerPlaylist.
     * Both targets are started with NEW_TASK and CLEAR_TASK, so the existing task is emptied
     * first.
     */
    private void checkLicenseActivationAndRedirect() {
        DeviceManager deviceManager = new DeviceManager(this);
        DeviceManager.DeviceInfo deviceInfo = deviceManager.getDeviceInfo();

        apiService.fetchPlaylistInformation(deviceInfo, new TvixApiService.PlaylistInfoCallback() {
            @Override
            public void onSuccess(TvixApiService.PlaylistInfoResponse response) {
                runOnUiThread(() -> {
                    // A null response or any other isTrial value falls through to the logging
                    // branch; the runnable has already scheduled the next tick.
                    if (response != null && response.isTrial == 2) {
                        // LICENSE ACTIVATED!
                        Log.d(TAG, "[OK] LICENSE ACTIVATED! Checking for playlist...");

                        // Stop auto-checking
                        autoCheckEnabled = false;
                        licenseCheckHandler.removeCallbacks(licenseCheckRunnable);

                        // Check if has playlist
                        if (!TextUtils.isEmpty(response.primaryPlaylistUrl) &&
                            response.hasOwnPlaylist &&
                            !response.isDemo) {

                            // Has playlist → MainActivity
                            Log.d(TAG, "[OK] License activated + Playlist found →" +
                                " MainActivity");
                            Intent intent = new Intent(DemoInfoActivity.this, SimpleMainActivity.class);
                            intent.putExtra("customer_type", "activated");
                            intent.putExtra("demoMode", false);
                            intent.putExtra("has_own_playlist", true);
                            intent.putExtra("trial_expire_date", response.expireDate);
                            // CLEAR_TASK takes effect only together with NEW_TASK; together they
                            // remove this activity and anything under it before the new one
                            // starts.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            // No playlist → PlaylistUploadActivity
                            Log.d(TAG, "[OK] License activated but NO playlist → " +
                                "PlaylistUploadActivity");
                            Intent intent = new Intent(DemoInfoActivity.this, PlaylistUploadActivity.class);
                            intent.putExtra("customer_type", "activated");
                            // The upload screen receives the expiry under "expire_date", while
                            // every SimpleMainActivity intent in this class uses
                            // "trial_expire_date".
                            intent.putExtra("expire_date", response.expireDate);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // Still not activated - continue checking
                        Log.d(TAG, "License not yet activated (isTrial=" +
                            (response != null ? response.isTrial : "null") +
                            "), checking again in 2 seconds...");
                    }
                });
            }

            @Override
            public void onError(String error) {
                // Silently fail - will retry in 2 seconds
                Log.d(TAG, "Auto-check API error: " + error);
            }

            @Override
            public void onValidationError(TvixApiService.ValidationResult validationResult) {
                // Other types fail silently - will retry in 2 seconds
                Log.d(TAG, "Auto-check validation error: " + validationResult.type);
                // NO_PLAYLIST is how validation reports an activated device (is_trial 2) without a
                // playlist; it takes the activated-without-playlist route of onSuccess.
                if ("NO_PLAYLIST".equals(validationResult.type)) {
                    TvixApiService.PlaylistInfoResponse activated = new TvixApiService.PlaylistInfoResponse();
                    activated.isTrial = 2;
                    activated.expireDate = validationResult.data;
                    onSuccess(activated);
                }
            }
        });
    }

    /**
     * Builds a full-screen overlay in code and adds it on top of the content view.
     * hidePlaylistLoadingSpinner later finds it by type and background, not by id.
     */
    private void showPlaylistLoadingSpinner() {
        // Full-screen overlay with a 3-dot animation
        android.widget.RelativeLayout loadingOverlay = new android.widget.RelativeLayout(this);
        loadingOverlay.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT
        ));
        // In the ARGB value 0xCC000000 the alpha is 0xCC, or 204 of 255, so the overlay is about
        // 80 percent opaque black.
        loadingOverlay.setBackgroundColor(0xCC000000); // Semi-transparent black overlay
        // The generated id is not stored anywhere; removal relies on the instanceof and background
        // checks instead.
        loadingOverlay.setId(android.view.View.generateViewId());

        // Add TvixSplashView for 3-dot animation
        LinearLayout loadingContainer = new LinearLayout(this);
        loadingContainer.setOrientation(LinearLayout.VERTICAL);
        loadingContainer.setGravity(android.view.Gravity.CENTER);

        com.obnolia.ui.TvixSplashView dotsAnimation = new com.obnolia.ui.TvixSplashView(this);
        // A fixed 420 x 72 dp box: at density 2.0 the casts give 840 x 144 px, truncated rather
        // than rounded.
        LinearLayout.LayoutParams dotsParams = new LinearLayout.LayoutParams(
                (int)(420 * getResources().getDisplayMetrics().density), // Convert 420dp to pixels
                (int)(72 * getResources().getDisplayMetrics().density)   // Convert 72dp to pixels
        );
        dotsParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        dotsAnimation.setLayoutParams(dotsParams);

        dotsAnimation.setVisibility(android.view.View.VISIBLE);

        // Start the 3-dot animation
        dotsAnimation.startAnimation();

        loadingContainer.addView(dotsAnimation);

        android.widget.RelativeLayout.LayoutParams containerParams = new android.widget.RelativeLayout.LayoutParams(
            android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
            android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        containerParams.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
        loadingContainer.setLayoutParams(containerParams);

        loadingOverlay.addView(loadingContainer);

        // Add overlay to activity
        ((android.view.ViewGroup) findViewById(android.R.id.content)).addView(loadingOverlay);

        Log.d(TAG, "3-dot loading animation started and displayed!");
    }

    /**
     * Check if customer actually has M3U playlist in backend
     * @param response API response from backend
     * @return true only if customer has real M3U playlist URL
     */
    private boolean hasCustomerPlaylist(TvixApiService.PlaylistInfoResponse response) {
        if (response == null) {
            return false;
        }

        // Check if backend provided a playlist URL
        if (TextUtils.isEmpty(response.primaryPlaylistUrl)) {
            Log.d(TAG, "hasCustomerPlaylist: [FAIL] No playlist from backend");
            return false;
        }

        // Backend provides playlist - validate URL format
        String playlistUrl = response.primaryPlaylistUrl.trim();

        // Validate it's a valid URL
        if (!playlistUrl.startsWith("http://") && !playlistUrl.startsWith("https://")) {
            Log.d(TAG, "hasCustomerPlaylist: [FAIL] Invalid playlist URL format: " + playlistUrl);
            return false;
        }

        // Demo playlist URLs don't count as a customer playlist
        String lowerUrl = playlistUrl.toLowerCase();
        if (lowerUrl.contains("/demo") || lowerUrl.contains("demo.m3u") || lowerUrl.contains("playlist=demo")) {
            Log.d(TAG, "hasCustomerPlaylist: [FAIL] Demo playlist URL detected - customer has no M3U");
            return false;
        }

        // Valid M3U playlist URL from backend = customer has playlist
        Log.d(TAG, "hasCustomerPlaylist: [OK] Real customer M3U playlist detected: " + playlistUrl);
        return true;
    }

    // ⚡ OPTIMIZED FAST REDIRECT - NO DELAYS, NO HEAVY PROCESSING!
    private void preparePlaylistAndRedirect(TvixApiService.PlaylistInfoResponse response) {
        Log.d(TAG, "INSTANT redirect - NO delays, NO parsing, MAXIMUM SPEED!");

        // Save playlist URL (fast)
        PlaylistPreferenceHelper.persistResponse(DemoInfoActivity.this, response);
        Log.d(TAG, "Playlist URL saved: " + response.primaryPlaylistUrl);

        // INSTANT redirect - NO delays!
        Log.d(TAG, "Redirecting NOW - SimpleMainActivity handles all loading");
        Intent intent = new Intent(DemoInfoActivity.this, SimpleMainActivity.class);
        intent.putExtra("customer_type", "trial_customer");
        intent.putExtra("demoMode", false);
        intent.putExtra("trial_expire_date", response.expireDate);
        intent.putExtra("auto_redirect", true);
        intent.putExtra("playlist_preloaded", false);
        startActivity(intent);
        finish();
        Log.d(TAG, "Redirect complete - INSTANT! (< 100ms)");
    }

    // Old method: downloads and parses the playlist before redirecting
    private void preparePlaylistAndRedirectOLD_SLOW(TvixApiService.PlaylistInfoResponse response) {
        Log.d(TAG, "OLD SLOW METHOD - Starting REAL playlist preparation - pre-loading customer data");

        // Save playlist URL first
        PlaylistPreferenceHelper.persistResponse(DemoInfoActivity.this, response);

        // Run playlist preparation in background thread
        new Thread(() -> {
            try {
                Log.d(TAG, "Pre-loading customer playlist URL...");

                // Ensure we have a valid playlist URL
                if (!TextUtils.isEmpty(response.primaryPlaylistUrl)) {
                    Log.d(TAG, "Found primary playlist URL to pre-load: " + response.primaryPlaylistUrl);

                    // Try to fetch and parse the M3U playlist content
                    try {
                        String playlistContent = fetchPlaylistContent(response.primaryPlaylistUrl);
                        // Null or whitespace-only content skips all three parsers and just logs a
                        // warning.
                        if (playlistContent != null && !playlistContent.trim().isEmpty()) {
                            // Parse and cache the playlist data
                            parseAndCacheLiveTV(playlistContent);
                            parseAndCacheVOD(playlistContent);
                            parseAndCacheSeries(playlistContent);
                            Log.d(TAG, "Successfully cached playlist data");
                        } else {
                            Log.w(TAG, "Empty playlist content");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error pre-loading playlist: " + e.getMessage());
                    }

                    Log.d(TAG, "Playlist pre-loading completed successfully");
                } else {
                    Log.w(TAG, "No playlist URL found in response");
                }

                // An InterruptedException from this sleep goes to the outer catch, which still
                // redirects, only without the preloaded flag.
                Thread.sleep(1000);

                runOnUiThread(() -> {
                    Log.d(TAG, "Redirecting with pre-loaded playlist data");

                    // Go to SimpleMainActivity with trial customer type
                    Intent intent = new Intent(DemoInfoActivity.this, SimpleMainActivity.class);
                    intent.putExtra("customer_type", "trial_customer");
                    intent.putExtra("demoMode", false);
                    intent.putExtra("trial_expire_date", response.expireDate);
                    intent.putExtra("auto_redirect", true);
                    intent.putExtra("playlist_preloaded", true); // Flag indicating data is ready
                    startActivity(intent);
                    finish();
                });

            } catch (Exception e) {
                Log.e(TAG, "Error during playlist preparation: " + e.getMessage(), e);

                // Fallback - still redirect but without pre-loading
                runOnUiThread(() -> {
                    Intent intent = new Intent(DemoInfoActivity.this, SimpleMainActivity.class);
                    intent.putExtra("customer_type", "trial_customer");
                    intent.putExtra("demoMode", false);
                    intent.putExtra("trial_expire_date", response.expireDate);
                    intent.putExtra("auto_redirect", true);
                    startActivity(intent);
                    finish();
                });
            }
        }).start();
    }

    /**
     * Fetch playlist content from URL
     */
    private String fetchPlaylistContent(String playlistUrl) throws Exception {
        Log.d(TAG, "Fetching playlist content from: " + playlistUrl);

        java.net.URL url = new java.net.URL(playlistUrl);
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();

        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000); // 10 seconds
            connection.setReadTimeout(15000);    // 15 seconds
            connection.setRequestProperty("User-Agent", "ObnoLia/1.0");

            int responseCode = connection.getResponseCode();
            if (responseCode != java.net.HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP error code: " + responseCode);
            }

            java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(connection.getInputStream())
            );

            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            reader.close();

            String result = content.toString();
            Log.d(TAG, "Playlist content fetched successfully, size: " + result.length() + " characters");
            return result;

        } finally {
            // disconnect() in finally releases the connection on both the success path and the
            // error paths.
            connection.disconnect();
        }
    }

    /**
     * Parse and cache Live TV data from playlist
     */
    private void parseAndCacheLiveTV(String playlistContent) {
        Log.d(TAG, "Parsing and caching Live TV playlist...");

        try {
            com.obnolia.parsers.M3UPlaylistParser.ParseResult parseResult =
                com.obnolia.parsers.M3UPlaylistParser.parseContent(playlistContent);

            if (parseResult.success && parseResult.channels != null) {
                // Cache the data using SettingsManager
                com.obnolia.managers.SettingsManager settingsManager =
                    new com.obnolia.managers.SettingsManager(this);

                // Create categories from channels
                java.util.List<String> categories = new java.util.ArrayList<>();
                java.util.Map<String, Integer> categoryChannelCount = new java.util.HashMap<>();

                for (com.obnolia.parsers.M3UPlaylistParser.Channel channel : parseResult.channels) {
                    String category = channel.category != null ? channel.category : "General";
                    if (!categories.contains(category)) {
                        categories.add(category);
                        categoryChannelCount.put(category, 0);
                    }
                    // The first sighting of a category stores 0 and this line then raises it to 1;
                    // each later channel in the same category adds one more.
                    categoryChannelCount.put(category, categoryChannelCount.get(category) + 1);
                }

                // Save categories to cache
                settingsManager.saveLastLiveCategories(categories);

                Log.d(TAG, "Cached " + parseResult.channels.size() + " live channels in " + categories.size() + " categories");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing Live TV playlist: " + e.getMessage(), e);
        }
    }

    /**
     * Parse and cache VOD data from playlist
     */
    private void parseAndCacheVOD(String playlistContent) {
        Log.d(TAG, "Parsing and caching VOD playlist...");

        try {
            com.obnolia.parsers.M3UPlaylistParser.ParseResult parseResult =
                com.obnolia.parsers.M3UPlaylistParser.parseContent(playlistContent);

            if (parseResult.success && parseResult.vodItems != null) {
                // Cache the data using SettingsManager
                com.obnolia.managers.SettingsManager settingsManager =
                    new com.obnolia.managers.SettingsManager(this);

                // Create categories from VOD items
                java.util.List<String> categories = new java.util.ArrayList<>();

                for (com.obnolia.parsers.M3UPlaylistParser.VodItem vodItem : parseResult.vodItems) {
                    String category = vodItem.category != null ? vodItem.category : "Movies";
                    if (!categories.contains(category)) {
                        categories.add(category);
                    }
                }

                // Save categories to cache
                settingsManager.saveLastVodCategories(categories);

                Log.d(TAG, "Cached " + parseResult.vodItems.size() + " VOD items in " + categories.size() + " categories");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing VOD playlist: " + e.getMessage(), e);
        }
    }

    /**
     * Parse and cache Series data from playlist
     */
    private void parseAndCacheSeries(String playlistContent) {
        Log.d(TAG, "Parsing and caching Series playlist...");

        try {
            com.obnolia.parsers.M3UPlaylistParser.ParseResult parseResult =
                com.obnolia.parsers.M3UPlaylistParser.parseContent(playlistContent);

            if (parseResult.success) {
                // Cache the data using SettingsManager
                com.obnolia.managers.SettingsManager settingsManager =
                    new com.obnolia.managers.SettingsManager(this);

                java.util.List<String> categories = new java.util.ArrayList<>();

                // Check both parsed VOD items and channels for series data
                if (parseResult.vodItems != null && !parseResult.vodItems.isEmpty()) {
                    for (com.obnolia.parsers.M3UPlaylistParser.VodItem vodItem : parseResult.vodItems) {
                        String category = vodItem.category != null ? vodItem.category : "Series";
                        if (!categories.contains(category)) {
                            categories.add(category);
                        }
                    }
                    Log.d(TAG, "Found " + parseResult.vodItems.size() + " series VOD items");
                }

                if (parseResult.channels != null && !parseResult.channels.isEmpty()) {
                    for (com.obnolia.parsers.M3UPlaylistParser.Channel channel : parseResult.channels) {
                        String category = channel.category != null ? channel.category : "Series";
                        if (!categories.contains(category)) {
                            categories.add(category);
                        }
                    }
                    Log.d(TAG, "Found " + parseResult.channels.size() + " series channels");
                }

                // Save categories to cache
                settingsManager.saveLastSeriesCategories(categories);

                // Counts both lists and treats a null list as 0, so 3 VOD items and 5 channels are
                // logged as 8 series items.
                int totalItems = (parseResult.vodItems != null ? parseResult.vodItems.size() : 0) +
                               (parseResult.channels != null ? parseResult.channels.size() : 0);
                Log.d(TAG, "Cached " + totalItems + " series items in " + categories.size() + " categories");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing Series playlist: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop auto-check when activity is destroyed
        autoCheckEnabled = false;
        if (licenseCheckHandler != null && licenseCheckRunnable != null) {
            licenseCheckHandler.removeCallbacks(licenseCheckRunnable);
        }

        if (apiService != null) {
            apiService.cleanup();
        }
        Log.d(TAG, "DemoInfoActivity destroyed - auto-check stopped");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop auto-check when activity is paused
        autoCheckEnabled = false;
        Log.d(TAG, "Activity paused - auto-check paused");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restart auto-check when activity resumes
        if (!autoCheckEnabled) {
            autoCheckEnabled = true;
            if (licenseCheckHandler != null && licenseCheckRunnable != null) {
                // Drop a still-pending check so only one polling loop runs
                licenseCheckHandler.removeCallbacks(licenseCheckRunnable);
                licenseCheckHandler.postDelayed(licenseCheckRunnable, 1000); // Start after 1 second
            }
            Log.d(TAG, "Activity resumed - auto-check resumed");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Handle back button - go to home screen instead of previous activity
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
                if (continueDemoButton.hasFocus()) {
                    reloadButton.requestFocus();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (reloadButton.hasFocus()) {
                    continueDemoButton.requestFocus();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (continueDemoButton.hasFocus()) {
                    reloadButton.requestFocus();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (reloadButton.hasFocus()) {
                    continueDemoButton.requestFocus();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Returning false here, without calling super, leaves these keys unconsumed by the
                // activity.
                return false; // Let normal processing handle it
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Alternative rendering for an activated license without a playlist. It writes the MAC, fills
     * the activated_customer_no_playlist_message format with expireDate, relabels both buttons and
     * redraws the QR. hasPlaylist stays false, so continue still shows the no-playlist dialog and
     * reload still runs the playlist check.
     */
    private void setupActivatedCustomerNoPlaylistInfo() {
        Log.d(TAG, "Setting up ACTIVATED customer no playlist UI");

        // Update MAC address display
        if (deviceMacInfo != null) {
            String macDisplay = !TextUtils.isEmpty(deviceMac) ? deviceMac : getString(R.string.demo_mac_missing);
            deviceMacInfo.setText(macDisplay);
        }

        // Update expire date with special message for activated customers
        if (demoExpireDate != null) {
            String message = getString(R.string.activated_customer_no_playlist_message, expireDate);
            demoExpireDate.setText(message);
        }

        // Change button text to playlist-specific
        if (reloadButton != null) {
            reloadButton.setText(R.string.check_playlist_uploaded);
        }

        // Change continue button for activated customers
        if (continueDemoButton != null) {
            continueDemoButton.setText(R.string.continue_without_playlist);
        }

        // Update QR code to show playlist upload instructions
        updateDemoQr();

        Log.d(TAG, "Activated customer no playlist UI setup complete");
    }

    /**
     * Always encodes the playlist_upload_step4 string plus "mac=" when a MAC is known, at a fixed
     * 200 dp; for example, density 1.5 gives 300 px. A null bitmap leaves the previous image in
     * place.
     */
    private void updateDemoQr() {
        if (demoQrImage == null) return;

        // Always use mylist URL for playlist upload
        String url = getString(R.string.playlist_upload_step4);
        Log.d(TAG, "DemoInfoActivity - Using mylist URL for playlist upload");

        // Add MAC address as parameter
        if (deviceMac != null && !deviceMac.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + "mac=" + deviceMac;
            Log.d(TAG, "QR URL with MAC: " + url);
        } else {
            Log.w(TAG, "MAC address is null or empty, QR URL without MAC: " + url);
        }

        int size = dpToPx(200);
        Bitmap bitmap = com.obnolia.utils.QrCodeUtils.generate(url, size);
        if (bitmap != null) {
            demoQrImage.setImageBitmap(bitmap);
            Log.d(TAG, "QR code generated successfully");
        } else {
            Log.e(TAG, "Failed to generate QR code");
        }
    }

    /**
     * Returns false for a null, empty or unparseable date. The parsed date is midnight at the
     * start of that day in the default time zone, so today.after() is already true during the
     * whole expiry day. For a date string naming today, any time after 00:00:00 counts as expired.
     */
    private boolean isDemoExpired(String expireDateStr) {
        if (expireDateStr == null || expireDateStr.isEmpty()) {
            return false; // No expire date = not expired
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date expireDate = sdf.parse(expireDateStr);
            Date today = new Date();

            boolean expired = today.after(expireDate);
            Log.d(TAG, "Demo expiration check - Expire date: " + expireDateStr + ", Today: " + sdf.format(today) + ", Expired: " + expired);
            return expired;
        } catch (Exception e) {
            Log.e(TAG, "Error parsing expire date: " + expireDateStr, e);
            return false; // If can't parse, assume not expired for demo users
        }
    }

    /**
     * Rounds instead of truncating: 200 dp at density 1.33 gives 266 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Lower-cases the MAC and reports a demo device when it starts with any of the three listed
     * prefixes. A null or empty MAC returns false.
     */
    private boolean isDemoUser() {
        // Check if device MAC indicates demo user
        if (deviceMac == null || deviceMac.isEmpty()) {
            return false;
        }

        // Demo MAC patterns
        String[] demoMacPrefixes = {"a2:b3:e0", "02:00:00", "demo:"};
        String macLower = deviceMac.toLowerCase();

        for (String prefix : demoMacPrefixes) {
            if (macLower.startsWith(prefix)) {
                Log.d(TAG, "Demo MAC detected: " + deviceMac);
                return true;
            }
        }

        return false;
    }

    /**
     * Scans the content view's children from last to first and removes the first RelativeLayout
     * that has a background, which is the most recently added overlay. The match uses type and
     * background only, so any such RelativeLayout placed directly under the content view would be
     * taken too.
     */
    private void hidePlaylistLoadingSpinner() {
        // Find and remove the 3-dot animation overlay if it exists
        android.view.ViewGroup rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            // Look for the loading overlay (RelativeLayout with black background)
            for (int i = rootView.getChildCount() - 1; i >= 0; i--) {
                View child = rootView.getChildAt(i);
                if (child instanceof android.widget.RelativeLayout) {
                    android.widget.RelativeLayout relativeLayout = (android.widget.RelativeLayout) child;
                    if (relativeLayout.getBackground() != null) {
                        // Remove the loading overlay
                        rootView.removeView(relativeLayout);
                        Log.d(TAG, "Loading spinner hidden");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Shows the no-playlist message in the app's dialog style. OK dismisses the dialog and returns
     * focus to reload; cancelling with Back or an outside touch closes it without moving focus.
     */
    private void showNoPlaylistDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
            com.obnolia.R.style.TvixAlertDialogBase);
        builder.setTitle(com.obnolia.R.string.no_playlist_message)
               .setMessage(com.obnolia.R.string.no_playlist_error)
               .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                   dialog.dismiss();
                   reloadButton.requestFocus();
               })
               .setCancelable(true)
               .show();
    }

    /**
     * Same pattern as the no-playlist dialog, but with the title and message supplied by the
     * caller.
     */
    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
            com.obnolia.R.style.TvixAlertDialogBase);
        builder.setTitle(title)
               .setMessage(message)
               .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                   dialog.dismiss();
                   reloadButton.requestFocus();
               })
               .setCancelable(true)
               .show();
    }
}
