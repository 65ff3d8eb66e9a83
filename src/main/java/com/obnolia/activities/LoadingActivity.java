/*
 * Startup screen that animates a brand intro, shows a one-time legal agreement, and then decides
 * where the app opens. Once the agreement is accepted, a background task resolves the device MAC
 * and selected playlist id and asks the backend for playlist information. The success, error and
 * validation-error callbacks persist what came back and pick the next screen: the main screen
 * (after a content preload), playlist upload, the demo info page, or activation required. A shared
 * hasNavigated flag and apiResponseReceived coordinate these routes with a timeout fallback.
 * Navigation is also held until the splash has been visible for a minimum time measured from
 * splashStartTime.
 */
package com.obnolia.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obnolia.R;
import com.obnolia.data.DefaultPlaylistRepository;
import com.obnolia.data.PlaylistRepository;
import com.obnolia.managers.ChannelManager;
import com.obnolia.managers.DeviceManager;
import com.obnolia.managers.MovieManager;
import com.obnolia.managers.MovieRepository;
import com.obnolia.managers.SeriesManager;
import com.obnolia.models.MovieCategory;
import com.obnolia.parsers.ParallelM3UParser;
import com.obnolia.services.TvixApiService;
import com.obnolia.storage.PlaylistCacheStorage;
import com.obnolia.ui.TvixSplashView;
import com.obnolia.utils.DeviceOptimizer;
import com.obnolia.utils.PlaylistPreferenceHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Network and disk work runs on the single-thread executor or on ad hoc threads, and views are
 * touched only after hopping back through mainHandler or runOnUiThread. Most navigation helpers
 * post to the main thread and check hasNavigated, so the first route that commits wins and later
 * ones return. The validation-error branches and the network-error branch start activities
 * directly without that check.
 */
public class LoadingActivity extends AppCompatActivity {
    private static final String TAG = "LoadingActivity";
    /**
     * SharedPreferences file for device and playlist state: last MAC, expire date, Xtream
     * credentials, legacy playlist JSON, and the content_preloaded and last_content_load_time
     * flags. navigateToHome and the preload read and write the same file by its literal name
     * rather than through this constant.
     */
    private static final String PREFS_NAME = "tvix_data";
    /**
     * This key never reaches SharedPreferences: storePreference redirects it to
     * PlaylistCacheStorage, where an empty value clears the cached playlist text and a non-empty
     * value replaces it.
     */
    private static final String PREF_LAST_M3U = "playlist_m3u_cache";
    private static final String PREF_XTREAM_HOST = "xtream_host";
    private static final String PREF_XTREAM_USERNAME = "xtream_username";
    private static final String PREF_XTREAM_PASSWORD = "xtream_password";
    /**
     * Legacy JSON with a "urls" array; quickPrimeM3uCache takes the first entry's url from it when
     * last_playlist_url is not stored.
     */
    private static final String PREF_PLAYLIST_DATA = "playlist_data";
    private static final String PREF_LAST_MAC = "last_mac";
    private static final String PREF_EXPIRE_DATE = "expire_date";
    /**
     * Written true by the agreement dialog's Accept button; once set, onCreate skips the dialog
     * and goes straight to validation on every later start.
     */
    private static final String PREF_LEGAL_ACCEPTED = "legal_disclaimer_accepted";
    
    private static final String APP_VERSION = "1.0.0";
    
    
    /**
     * Timeout used by fadeOutAndNavigate: if no backend callback has set apiResponseReceived
     * within 10,000 ms, the fallback route runs.
     */
    private static final long MAX_WAIT_FOR_API = 10000; // 10 seconds
    
    // Minimum splash screen display time (milliseconds) - ensures spinner is visible
    private static final long MIN_SPLASH_HOLD_MS = 1500; // 1.5 seconds
    
    // Loading spinner views
    private TvixSplashView splashView;
    /**
     * The container and the four letter views are looked up by id and may be null; prepareLetter
     * and animateLetter skip null views, and the splash code checks the container and spinner
     * before use.
     */
    private View brandLettersContainer;
    private TextView letterT, letterV, letterI, letterX;
    private TvixApiService apiService;
    private DeviceManager deviceManager;
    
    /**
     * Runs the validation task and, while still open, the automatic playlist download. onDestroy
     * calls shutdownNow, which interrupts a running task, and downloadPlaylistAndEnter falls back
     * to a plain thread once it is shut down.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    /**
     * Bound to the main looper so background callbacks can update views and start activities;
     * onDestroy removes everything pending on it, so any queued navigation or status update is
     * dropped once the activity is destroyed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    
    // Navigation guard to prevent multiple navigation calls
    private boolean hasNavigated = false;
    /**
     * Set by every callback of the first backend request, including error paths, so the timeout in
     * fadeOutAndNavigate does not launch the fallback after a real answer. splashStartTime below
     * stays 0 until onCreate records it; a hold check made before then sees a huge elapsed time
     * and runs at once.
     */
    private boolean apiResponseReceived = false;
    
    // MIN SPLASH DELAY: Track when splash started to enforce minimum visible time
    private long splashStartTime = 0;
    
    
    /**
     * Startup order matters: the block flag is checked first, device tuning and language run
     * before the layout is inflated, prefs and the managers are created before the animations and
     * validation use them, and only then does the legal gate decide whether validation starts now
     * or after Accept.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Respect auto-navigation blocked flag from Settings
        try {
            // A separate preferences file from PREFS_NAME; when block_auto_nav is true the
            // activity finishes before inflating any layout, so no animation, network call or
            // navigation happens.
            SharedPreferences appPrefs = getSharedPreferences("tvix_prefs", MODE_PRIVATE);
            boolean block = appPrefs.getBoolean("block_auto_nav", false);
            if (block) {
                Log.w(TAG, "Auto-navigation blocked by Settings; finishing LoadingActivity");
                finish();
                return;
            }
        } catch (Exception ignored) {}
        
        Log.d(TAG, "LoadingActivity onCreate started");
        
        // Everything below is wrapped so that any exception during setup, including a missing view
        // or a manager constructor failing, ends in SimpleMainActivity in demo mode instead of a
        // crash.
        try {
            // CRITICAL: Apply device optimizations for smooth spinner rendering
            DeviceOptimizer.logOptimizationSettings(this);
            // Both tuning calls run before setContentView, so they are in effect before the splash
            // layout is drawn and before any playlist parsing starts.
            ParallelM3UParser.applyDeviceOptimizations(this);

            // Apply automatic language based on device country if no language set yet
            try {
                // Failure is swallowed so a language problem cannot block startup; running before
                // setContentView means the layout is inflated after any locale change.
                new com.obnolia.managers.SettingsManager(this).applyAutoLanguageIfEmpty(this);
            } catch (Exception ignored) {}
            
            setContentView(R.layout.activity_loading);
            
            // Initialize preferences
            prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // Try async warm of category counts so Home shows instantly next time/if cache present
            try {
                // Only a non-empty cached playlist triggers the asynchronous category-count
                // warm-up, so a first install does no extra work here.
                String cached = com.obnolia.storage.PlaylistCacheStorage.read(this);
                if (!android.text.TextUtils.isEmpty(cached)) {
                    com.obnolia.managers.MovieRepository.prewarmCategoryCountsAsync(getApplicationContext());
                }
            } catch (Exception ignored) {}
            
            // Initialize components
            apiService = new TvixApiService(this);
            // apiService and deviceManager must exist before startSplashAnimations, which asks
            // deviceManager for an animation duration, and before validation, which uses both.
            deviceManager = new DeviceManager(this);
            // Warm the home layout profile cache
            com.obnolia.utils.HomeLayoutProfileManager.ensureProfileCached(this);
            
            // Initialize splash views
            splashView = findViewById(R.id.splash_dots);
            brandLettersContainer = findViewById(R.id.brand_letters);
            letterT = findViewById(R.id.letter_t);
            letterV = findViewById(R.id.letter_v);
            letterI = findViewById(R.id.letter_i);
            letterX = findViewById(R.id.letter_x);
            
            // Start splash animations (fire-and-forget)
            startSplashAnimations();
            
            // splashStartTime is taken after the animations start, so the minimum hold in
            // runAfterMinSplashHold is measured from this point and not from process start.
            Log.d(TAG, "Views initialized successfully");

            // Record splash start time for minimum visibility enforcement
            splashStartTime = System.currentTimeMillis();

            
            // Legal agreement gate before any startup/validation work
            if (prefs.getBoolean(PREF_LEGAL_ACCEPTED, false)) {
                // Validation starts immediately only when the agreement was accepted on an earlier
                // run; otherwise the dialog's Accept handler starts it.
                startValidationProcess();
            } else {
                showLegalAgreementDialog();
            }
            
            
        } catch (Exception e) {
            // Emergency route: demo mode in SimpleMainActivity, started without clear-task flags,
            // after which this activity finishes.
            Log.e(TAG, "Error in onCreate: " + e.getMessage(), e);
            // Emergency fallback - go to demo mode
            Intent demoIntent = new Intent(this, SimpleMainActivity.class);
            demoIntent.putExtra("demoMode", true);
            startActivity(demoIntent);
            finish();
        }
    }

    /**
     * Builds a non-cancelable dialog from a custom layout, so Back and outside touches cannot
     * dismiss it and only the two buttons decide. Accept stores the flag and starts validation;
     * Decline finishes the activity without any network work.
     */
    private void showLegalAgreementDialog() {
        // Showing a dialog on a finishing or destroyed activity would fail to attach a window, so
        // the dialog is skipped in that state.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Inflate the service agreement dialog layout
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_service_agreement, null, false);
        TextView title = dialogView.findViewById(R.id.agreement_title);
        TextView message = dialogView.findViewById(R.id.agreement_message);
        Button accept = dialogView.findViewById(R.id.button_accept);
        Button decline = dialogView.findViewById(R.id.button_decline);

        title.setText(R.string.legal_disclaimer_title);
        message.setText(R.string.legal_disclaimer_message);

        // The custom view supplies its own title and buttons, so the builder adds none of its own.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        accept.setOnClickListener(v -> {
            // apply() writes asynchronously; the flag stays set even if the validation that
            // follows fails, so the next launch skips the dialog.
            prefs.edit().putBoolean(PREF_LEGAL_ACCEPTED, true).apply();
            dialog.dismiss();
            startValidationProcess();
        });

        decline.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });

        // Focus goes to Accept once the dialog is shown so key navigation starts on a button, and
        // the window background is set to a zero (transparent) ColorDrawable so only the inflated
        // layout's own background shows.
        dialog.setOnShowListener(d -> {
            accept.requestFocus();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
        });

        dialog.show();
    }
    
    /**
     * Plays the letter intro, then reveals the dot spinner; nothing here waits on or triggers
     * navigation.
     */
    private void startSplashAnimations() {
        long animationDuration = deviceManager.getRecommendedAnimationDuration();
        
        // OBNOLIA word intro with signature easing
        long letterDelay = 150; // Slower, elegant stagger 
        // letterDelay is used both as the stagger and as each letter's duration, so each letter
        // ends as the next one starts: starts at 150, 300, 450 and 600 ms, and the last finishes
        // at 750 ms.
        long introStart = 150;  // Small initial delay
        float density = getResources().getDisplayMetrics().density;
        // Entry travel of 56 dp converted to pixels, e.g. 112 px on a screen with density 2.0.
        float entryOffsetPx = 56f * density; // Entry travel distance for letters

        // Show the letters container directly
        if (brandLettersContainer != null) {
            brandLettersContainer.setVisibility(View.VISIBLE);
            brandLettersContainer.setAlpha(1f);
        }

        // Prepare letters with entry offset and zero alpha
        prepareLetter(letterT, -entryOffsetPx);
        // The first letter slides in from the left (negative offset) and the other three from the
        // right.
        prepareLetter(letterV,  entryOffsetPx);
        prepareLetter(letterI,  entryOffsetPx);
        prepareLetter(letterX,  entryOffsetPx);

        // Sequence letters with Decelerate easing for natural settle
        animateLetter(letterT, introStart + 0 * letterDelay,  letterDelay, null);
        animateLetter(letterV, introStart + 1 * letterDelay,  letterDelay, null);
        animateLetter(letterI, introStart + 2 * letterDelay,  letterDelay, null);
        // Only the last letter's end action is used, so the spinner fades in over 200 ms after the
        // word settles, around 950 ms after the animations start, and begins its own animation
        // when fully visible.
        animateLetter(letterX, introStart + 3 * letterDelay,  letterDelay, () -> {
            if (splashView != null) {
                splashView.setAlpha(0f);
                splashView.setVisibility(View.VISIBLE);
                splashView.animate().alpha(1f).setDuration(200)
                        .withEndAction(() -> splashView.startAnimation())
                        .start();
            }
        });
        
        Log.d(TAG, "Splash animation running; navigation gated by preload");
    }

    /**
     * Puts a letter into its hidden start state; animateLetter animates only alpha and
     * translation, so the 0.98 scale set here stays after the intro.
     */
    private void prepareLetter(TextView tv, float startOffsetPx) {
        if (tv == null) return;
        tv.setAlpha(0f);
        tv.setTranslationX(startOffsetPx);
        tv.setScaleX(0.98f);
        tv.setScaleY(0.98f);
    }

    /**
     * Animates a letter back to full opacity and zero offset after the given delay with
     * decelerating easing; onEnd may be null for letters that trigger nothing.
     */
    private void animateLetter(TextView tv, long delay, long duration, Runnable onEnd) {
        if (tv == null) return;
        tv.animate()
                .alpha(1f)
                .translationX(0f)
                .setStartDelay(delay)
                .setDuration(duration)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(onEnd)
                .start();
    }
    
    /**
     * Fades the loading card and arms a one-shot timeout of MAX_WAIT_FOR_API; the timeout acts
     * only if nothing has navigated and no backend callback has arrived by then.
     */
    private void fadeOutAndNavigate() {
        if (hasNavigated) return; // Prevent multiple calls
        
        Log.d(TAG, "Splash animation completed, checking API status");
        
        // Hide the loading card first  
        View loadingCard = findViewById(R.id.loading_card);
        if (loadingCard != null) {
            loadingCard.animate().alpha(0f).setDuration(200).start();
        }
        
        // Set timeout handler for API response
        mainHandler.postDelayed(() -> {
            // hasNavigated is set before the minimum hold so no other route starts during the
            // wait; the delayed runnable is cancelled by onDestroy clearing mainHandler.
            if (!hasNavigated && !apiResponseReceived) {
                Log.w(TAG, "API timeout - navigating via safe fallback path after spinner");
                hasNavigated = true;
                // Enforce minimum splash visibility before navigating
                runAfterMinSplashHold(this::navigateToFallback);
            }
        }, MAX_WAIT_FOR_API);
    }

    // Honor minimum splash screen display duration before navigation callbacks
    private void runAfterMinSplashHold(Runnable action) {
        // Delays an action until MIN_SPLASH_HOLD_MS (1,500 ms) has passed since splashStartTime.
        // Splash started at t=1000 and a call at t=1600 gives elapsed 600 and remaining 900, so
        // the action is posted 900 ms later; a call at t=3000 gives remaining -500 and runs at
        // once. Without a wait the action runs on the calling thread, and with one it runs on the
        // main thread. A null action is ignored.
        if (action == null) return;
        long now = System.currentTimeMillis();
        long elapsed = now - splashStartTime;
        long remaining = MIN_SPLASH_HOLD_MS - elapsed;
        if (remaining <= 0) {
            action.run();
        } else {
            mainHandler.postDelayed(action, remaining);
        }
    }

    /**
     * Starts the content preload without a backend response; when it reports completion, the demo
     * info page opens with demoMode and fromTimeout set, but only if nothing has navigated by
     * then.
     */
    private void navigateToFallback() {
        try {
            Log.d(TAG, "API timeout - starting background preload anyway");
            preloadContentInBackground(null, () -> {
                Log.d(TAG, "Background preload completed (fallback mode) - navigating to SimpleMainActivity");
                mainHandler.post(() -> {
                    if (!hasNavigated) {
                        Intent demoIntent = new Intent(this, DemoInfoActivity.class);
                        demoIntent.putExtra("demoMode", true);
                        demoIntent.putExtra("fromTimeout", true);
                        demoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(demoIntent);
                        finish();
                    }
                });
            });
        } catch (Exception fallbackError) {
            // Reached only if starting the preload throws synchronously; opens the demo info page
            // without clear-task flags as a last resort.
            Log.e(TAG, "Fallback navigation failed", fallbackError);
            // Last resort - force start DemoInfoActivity
            Intent emergencyIntent = new Intent(this, DemoInfoActivity.class);
            emergencyIntent.putExtra("demoMode", true);
            startActivity(emergencyIntent);
            finish();
        }
    }
    
    
    /**
     * Device/playlist validation process run on every app start
     */
    private void startValidationProcess() {
        // The freshness checks below run synchronously on the main thread before the background
        // task starts, and their failures are only logged so validation still proceeds.
        try {
            Log.d(TAG, "App startup: verifying playlist cache freshness");
            
            // CRITICAL: Ensure playlist cache is fresh on startup
            // If playlist expired, clear it immediately so UI shows "No VOD available"
            try {
                MovieManager movieManager = new MovieManager(getApplicationContext(), apiService, deviceManager);
                movieManager.ensurePlaylistFreshness();
                
                // Also check series
                SeriesManager seriesManager = new SeriesManager(getApplicationContext());
                seriesManager.ensurePlaylistFreshness();
                
                Log.d(TAG, "Playlist cache verification completed");
            } catch (Exception e) {
                Log.e(TAG, "Error verifying playlist freshness at startup: " + e.getMessage(), e);
            }
            
            // Shows the MAC-analysis status with an empty placeholder first; it is re-shown with
            // the real MAC once the background task resolves it.
            updateStatus(getString(R.string.loading_mac_analysis, ""));
            
            // Device lookup, preference writes and the backend request are issued from the single
            // executor thread, so the main thread keeps animating the splash.
            executorService.execute(() -> {
                try {
                    DeviceManager.DeviceInfo deviceInfo = deviceManager.getDeviceInfo();
                    com.obnolia.managers.SettingsManager settings = new com.obnolia.managers.SettingsManager(this);
                    // The selected playlist id is attached to the device info before the request,
                    // so the backend answers for the playlist currently chosen in settings.
                    deviceInfo.playlistId = settings.getCurrentPlaylistId();
                    Log.d(TAG, "Selected playlist ID: " + deviceInfo.playlistId);
                    String mac = deviceInfo.macAddress;
                    Log.d(TAG, "Resolved MAC: " + mac);
                    // The MAC is stored under two keys, last_mac and device_mac, and each is
                    // written through storePreference.
                    storePreference(PREF_LAST_MAC, mac);
                    storePreference("device_mac", mac);
                    
                    updateStatusOnMain(getString(R.string.loading_mac_analysis, mac));
                    
                    // LIGHTWEIGHT INSTANT STREAMING: Skip heavy cache validation
                    checkContentCacheExists(); // Just check cache, no downloads
                    
                    long lastContentLoad = prefs.getLong("last_content_load_time", 0L);
                    long timeSinceLastLoad = System.currentTimeMillis() - lastContentLoad;
                    
                    // Always perform fresh content load on app start
                    Log.d(TAG, "Startup refresh: performing full content load");
                    
                    // Request fresh data from TVIX-X backend
                    updateStatusOnMain(getString(R.string.loading_server_connection));
                    
                    // Device validation: Normal startup flow
                    requestPlaylistFromService(deviceInfo, false);
                    
                } catch (Exception e) {
                    Log.e(TAG, "Validation failed", e);
                    // Any exception in the task ends in showError, which opens SimpleMainActivity
                    // in demo mode with the networkError flag.
                    showError(e.getMessage());
                }
            });
            
        } catch (Exception e) {
            // Only exceptions thrown while setting up the task land here; the screen shows a retry
            // message and stays where it is.
            Log.e(TAG, "Error in startValidationProcess: " + e.getMessage(), e);
            // Continue anyway - don't crash
            updateStatus(getString(R.string.status_error_try_again));
        }
    }
    
    
    
    /**
     * LIGHTWEIGHT CACHE CHECK - Fast and non-blocking
     * Check if valid cached content exists, don't wait for downloads
     */
    private boolean checkContentCacheExists() {
        // Returns the content_preloaded flag written after a successful preload; a preferences
        // failure is treated as no cache.
        try {
            return prefs.getBoolean("content_preloaded", false);
        } catch (Exception e) {
            Log.e(TAG, "Error checking cache: " + e.getMessage());
            return false;
        }
    }

    
    /**
     * Asks the backend for playlist information and routes by outcome. When isQuickCheck is true,
     * a success only persists the response, and other errors show no error UI; network-type errors
     * and validation errors still route. The activity-state guard prevents a request from an
     * activity that is already closing.
     */
    private void requestPlaylistFromService(DeviceManager.DeviceInfo deviceInfo, boolean isQuickCheck) {
        // Check activity state before API call
        if (isFinishing() || isDestroyed()) {
            Log.w(TAG, "Activity finishing/destroyed - aborting API call");
            return;
        }
        
        apiService.fetchPlaylistInformation(deviceInfo, new TvixApiService.PlaylistInfoCallback() {
            @Override
            public void onSuccess(TvixApiService.PlaylistInfoResponse response) {
                try {
                    // Check activity state before processing response
                    if (isFinishing() || isDestroyed()) {
                        Log.w(TAG, "Activity destroyed during API response - ignoring");
                        return;
                    }
                    
                    // Marked only after the finishing check, so a response that arrives after
                    // destruction leaves the flag unset; that does not matter because onDestroy
                    // has already removed the timeout.
                    apiResponseReceived = true; // Mark API as responded
                    
                    Log.d(TAG, "API success: " + response.toString());
                    
                    // Determine customer type
                    boolean isActivatedCustomer = (response.isTrial == 2);
                    // Only isTrial == 2 counts as activated; any other value, such as 0, 1 or a
                    // negative number, is treated as a trial customer.
                    String customerType = isActivatedCustomer ? "activated" : "trial_customer";
                    
                    if (isQuickCheck) {
                        // Quick check: only persist the response
                        persistPlaylistInfoFromService(response);
                        return;
                    }
                    
                    // Persisting can block: when the cached playlist is not valid it downloads the
                    // M3U synchronously, so the routing below waits for that download and can rely
                    // on its result.
                    persistPlaylistInfoFromService(response);
                    Log.i(TAG, "Customer validation SUCCESS (" + customerType + ") - routing logic");
                    
                    // Based only on whether the backend supplied a primary playlist URL; used by
                    // the trial branch for the has_playlist and allow_full_access extras.
                    boolean hasRealCustomerPlaylist = hasCustomerPlaylistInResponse(response);
                    
                    if (isActivatedCustomer) {
                        // Activated customers continue with normal main activity flow
                        Log.d(TAG, "ACTIVATED customer (is_trial=2) - checking playlist status");
                        
                        // Show completion status before navigation
                        updateStatusOnMain(getString(R.string.status_completed));
                        
                        // Routing runs on the main thread and rechecks hasNavigated, because the
                        // timeout fallback or another route may already have committed.
                        mainHandler.post(() -> {
                            if (hasNavigated) {
                                return;
                            }
                            
                            // Activated routing table: own playlist plus a local M3U or Xtream
                            // setup goes to the main screen; own playlist plus a backend URL
                            // downloads it first; everything else goes to upload. For example,
                            // hasOwnPlaylist true with no local setup but a URL leads to
                            // downloadPlaylistAndEnter. The persist step above may already have
                            // cached the M3U, which makes the first branch apply.
                            if (response.hasOwnPlaylist) {
                                if (hasLocalPlaylistConfigured()) {
                                    proceedToMain(response, customerType);
                                } else if (!TextUtils.isEmpty(response.primaryPlaylistUrl)) {
                                    downloadPlaylistAndEnter(response, customerType);
                                } else {
                                    navigateToPlaylistUpload(response, customerType);
                                }
                            } else {
                                navigateToPlaylistUpload(response, customerType);
                            }
                        });
                    } else {
                        // Trial customer - ALWAYS go to DemoInfoActivity
                        // User MUST see Download Information page and choose an action
                        Log.d(TAG, "TRIAL customer - routing to DemoInfoActivity (must press Continue button)");
                        
                        // Show completion status before navigation
                        updateStatusOnMain(getString(R.string.status_completed));
                        
                        // hasNavigated is set before the minimum hold so nothing else navigates
                        // during the wait; the trial customer always lands on the demo info page,
                        // with full access granted only when the backend sent a playlist URL.
                        mainHandler.post(() -> {
                            if (!hasNavigated) {
                                hasNavigated = true;
                                runAfterMinSplashHold(() -> {
                                    Intent demoIntent = new Intent(LoadingActivity.this, DemoInfoActivity.class);
                                    demoIntent.putExtra("expire_date", response.expireDate);
                                    demoIntent.putExtra("has_playlist", hasRealCustomerPlaylist);
                                    demoIntent.putExtra("allow_full_access", hasRealCustomerPlaylist);
                                    demoIntent.putExtra("customer_type", customerType);
                                    demoIntent.putExtra("is_trial", response.isTrial);
                                    demoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    Log.d(TAG, "TRIAL customer - routing to DemoInfoActivity (hasPlaylist=" + hasRealCustomerPlaylist + ")");
                                    startActivity(demoIntent);
                                    finish();
                                });
                            }
                        });
                    }
                    
                } catch (Exception e) {
                    // Quick checks stay silent on processing errors; a full check falls back to
                    // showError.
                    Log.e(TAG, "Error processing API response", e);
                    if (!isQuickCheck) {
                        showError(e.getMessage());
                    }
                }
            }
            
            @Override
            public void onError(String error) {
                // Handle errors with timeout detection and UI feedback
                apiResponseReceived = true; // Mark API as responded to prevent timeout fallback
                // No activity-state check is made in this callback before it routes.
                Log.e(TAG, "API error: " + error);
                
                // Check if this is a timeout or network error
                if (error != null && (error.contains("timeout") || error.contains("network") || 
                                      error.contains("connection") || error.contains("unavailable"))) {
                    // The match is case-sensitive on these four lowercase words: "connection
                    // refused" takes this branch, while "Timeout" or "HTTP 500" go to showError,
                    // or are ignored on a quick check.
                    Log.i(TAG, "Network error detected");
                    // If no local playlist → go directly to PlaylistUploadActivity and stay
                    
                        if (!hasLocalPlaylistConfigured()) {
                            // Without a valid cached M3U or complete Xtream credentials, the
                            // upload screen opens with a cleared task; otherwise
                            // SimpleMainActivity opens in demo mode with networkError, without
                            // clear-task flags.
                            Log.i(TAG, "No local playlist configured -> route to PlaylistUploadActivity (stay) ");
                            Intent out = new Intent(LoadingActivity.this, PlaylistUploadActivity.class);
                            out.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(out);
                            finish();
                        } else {
                            Intent demoIntent = new Intent(LoadingActivity.this, SimpleMainActivity.class);
                            demoIntent.putExtra("demoMode", true);
                            demoIntent.putExtra("networkError", true);
                            startActivity(demoIntent);
                            finish();
                        }
                    
                } else if (!isQuickCheck) {
                    // For other errors, show error UI
                    showError(error);
                }
            }
            
            @Override
            public void onValidationError(TvixApiService.ValidationResult validationResult) {
                // Set before the finishing check, unlike onSuccess, so the timeout fallback is
                // suppressed even when the result is ignored.
                apiResponseReceived = true; // Mark API as responded
                Log.w(TAG, "Validation issue: " + validationResult.type + " - " + validationResult.data);
                
                // Check activity state before validation error handling
                if (isFinishing() || isDestroyed()) {
                    Log.w(TAG, "Activity destroyed during validation - ignoring");
                    return;
                }
                
                // A null type becomes an empty string so the equals checks cannot throw; an empty
                // type falls through every branch to the demo info page.
                String validationType = (validationResult.type != null) ? validationResult.type : "";
                // The payload is forwarded as the expire_date extra of the next screen and may be
                // null.
                String validationData = validationResult.data;
                
                // Routes on the validation type: EXPIRED, NO_PLAYLIST, TRIAL or DEMO, anything
                // containing NETWORK or TIMEOUT, and a final default.
                if (validationType.equals("EXPIRED")) {
                    // Expired activated customer → Activation Required page
                    Log.i(TAG, "License expired - routing to ActivationRequiredActivity");
                    
                    Intent expiredIntent = new Intent(LoadingActivity.this, ActivationRequiredActivity.class);
                    expiredIntent.putExtra("expire_date", validationData);
                    expiredIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(expiredIntent);
                    finish();
                    
                } else if (validationType.equals("NO_PLAYLIST")) {
                    // Activated customer without playlist → clear all cached data, go to playlist upload
                    Log.i(TAG, "Activated but no playlist - clearing cached data and routing to PlaylistUploadActivity");
                    
                    // Clear all channel and playlist data
                    com.obnolia.managers.SettingsManager settings = new com.obnolia.managers.SettingsManager(LoadingActivity.this);
                    // Playlist data is cleared before the upload screen opens, so that screen
                    // starts without stale channels.
                    settings.clearPlaylistAndNotify();
                    
                    // Route to playlist upload screen
                    Intent uploadIntent = new Intent(LoadingActivity.this, PlaylistUploadActivity.class);
                    uploadIntent.putExtra("expire_date", validationData);
                    uploadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(uploadIntent);
                    finish();
                    
                } else if (validationType.equals("TRIAL") || validationType.equals("DEMO")) {
                    // Check if trial/demo user has real playlist before routing
                    Log.i(TAG, "Trial/Demo user detected - checking if they have REAL playlist");
                    
                    // Get device info and check playlist status
                    DeviceManager deviceManager = new DeviceManager(LoadingActivity.this);
                    // A trial or demo result triggers a second backend request with a freshly
                    // built device info and the selected playlist id. Its outcome alone picks the
                    // screen, and none of its callbacks touch apiResponseReceived or hasNavigated.
                    DeviceManager.DeviceInfo deviceInfo = deviceManager.getDeviceInfo();
                    // Add playlist ID to device info
                    com.obnolia.managers.SettingsManager settings = new com.obnolia.managers.SettingsManager(LoadingActivity.this);
                    deviceInfo.playlistId = settings.getCurrentPlaylistId();
                    Log.d(TAG, "Trial user - selected playlist ID: " + deviceInfo.playlistId);
                    
                    // Check playlist status with backend
                    apiService.fetchPlaylistInformation(deviceInfo, new TvixApiService.PlaylistInfoCallback() {
                        @Override
                        public void onSuccess(TvixApiService.PlaylistInfoResponse response) {
                            Log.d(TAG, "TRIAL user playlist check successful");
                            boolean hasRealCustomerPlaylist = hasCustomerPlaylistInResponse(response);
                            
                            // Starting activities from the callback is done on the UI thread; a
                            // backend playlist URL means full app mode, and its absence means the
                            // demo info page.
                            runOnUiThread(() -> {
                                if (hasRealCustomerPlaylist) {
                                    // Trial/demo user HAS real playlist → Direct to main app
                                    Log.d(TAG, "TRIAL user has REAL playlist - direct access to SimpleMainActivity");
                                    // demoMode false opens the full app; the expire date from the
                                    // first validation result travels as trial_expire_date.
                                    Intent directIntent = new Intent(LoadingActivity.this, SimpleMainActivity.class);
                                    directIntent.putExtra("demoMode", false); // Full app mode
                                directIntent.putExtra("has_own_playlist", response.hasOwnPlaylist);
                                directIntent.putExtra("is_trial", response.isTrial);
                                directIntent.putExtra("customer_type", "trial_customer"); // Proper customer type
                                directIntent.putExtra("trial_expire_date", validationData); // Pass expire date for SimpleMainActivity
                                directIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(directIntent);
                                    finish();
                                } else {
                                    // Trial/demo user has NO real playlist → Route to DemoInfoActivity for upload
                                    Log.d(TAG, "TRIAL user has NO real playlist - routing to DemoInfoActivity for upload");
                                    Intent demoIntent = new Intent(LoadingActivity.this, DemoInfoActivity.class);
                                    demoIntent.putExtra("expire_date", validationData);
                                    demoIntent.putExtra("demoMode", true);
                                    demoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(demoIntent);
                                    finish();
                                }
                            });
                        }
                        
                        @Override
                        public void onError(String error) {
                            // Any failure of the second request falls back to the demo info page
                            // with the first result's expire date.
                            Log.e(TAG, "TRIAL user playlist check failed: " + error);
                            // Fallback to DemoInfoActivity on error
                            runOnUiThread(() -> {
                                Intent demoIntent = new Intent(LoadingActivity.this, DemoInfoActivity.class);
                                demoIntent.putExtra("expire_date", validationData);
                                demoIntent.putExtra("demoMode", true);
                                demoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(demoIntent);
                                finish();
                            });
                        }
                        
                        @Override
                        public void onValidationError(TvixApiService.ValidationResult validationResult) {
                            // A validation error on the second request is handled like a failure:
                            // the demo info page in demo mode.
                            Log.w(TAG, "TRIAL user playlist check validation error: " + validationResult.type);
                            // Fallback to DemoInfoActivity on validation error
                            runOnUiThread(() -> {
                                Intent demoIntent = new Intent(LoadingActivity.this, DemoInfoActivity.class);
                                demoIntent.putExtra("expire_date", validationData);
                                demoIntent.putExtra("demoMode", true);
                                demoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(demoIntent);
                                finish();
                            });
                        }
                    });
                    
                } else if (validationType.contains("NETWORK") || validationType.contains("TIMEOUT")) {
                    // Network/timeout errors
                    Log.i(TAG, "Network issue detected during validation");
                    // Schedule a one-time background refresh so content can appear ASAP
                    scheduleImmediatePlaylistRefresh();
                    // If no local playlist → upload first
                    if (!hasLocalPlaylistConfigured()) {
                        // The refresh is enqueued before routing, whichever screen follows;
                        // without a local playlist the upload screen comes first, otherwise the
                        // demo info page opens in demo mode.
                        Intent up = new Intent(LoadingActivity.this, PlaylistUploadActivity.class);
                        up.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(up);
                        finish();
                    } else {
                        Intent demoIntent = new Intent(LoadingActivity.this, DemoInfoActivity.class);
                        demoIntent.putExtra("demoMode", true);
                        demoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(demoIntent);
                        finish();
                    }
                } else {
                    // UNKNOWN ERROR - default to DEMO INFO PAGE
                    Log.i(TAG, "Unknown validation type - routing to DemoInfoActivity");
                    // Any other validation type, including an empty one, opens the demo info page
                    // in demo mode.
                    Intent demoIntent = new Intent(LoadingActivity.this, DemoInfoActivity.class);
                    demoIntent.putExtra("demoMode", true);
                    demoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(demoIntent);
                    finish();
                }
            }
        });
    }
    /**
     * Enqueues a one-time WorkManager job that waits for a connected network and then runs
     * PlaylistRefreshWorker, possibly after this activity has finished. The tag lets the work be
     * queried or cancelled, and each call enqueues a new request. Any Throwable is logged so
     * scheduling problems never interrupt routing.
     */
    private void scheduleImmediatePlaylistRefresh() {
        try {
            androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
                    .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                    .build();
            androidx.work.OneTimeWorkRequest req = new androidx.work.OneTimeWorkRequest.Builder(com.obnolia.workers.PlaylistRefreshWorker.class)
                    .setConstraints(constraints)
                    .addTag("playlist_immediate_refresh")
                    .build();
            androidx.work.WorkManager.getInstance(this).enqueue(req);
            Log.d(TAG, "One-time playlist refresh enqueued");
        } catch (Throwable t) {
            Log.w(TAG, "Failed to enqueue immediate refresh: " + t.getMessage());
        }
    }
    
    /**
     * Touches views, so it must run on the main thread; background callers use updateStatusOnMain.
     * A null status shows as empty text, and the instanceof check skips the update when the layout
     * has no TextView with that id.
     */
    private void updateStatus(String status) {
        Log.d(TAG, "Status: " + status);
        try {
            View statusView = findViewById(R.id.status_text);
            if (statusView instanceof TextView) {
                ((TextView) statusView).setText(status != null ? status : "");
                ((TextView) statusView).setVisibility(View.VISIBLE);
            }
        } catch (Throwable ignored) {}
    }
    
    private void updateStatusOnMain(String status) {
        mainHandler.post(() -> updateStatus(status));
    }
    
    /**
     * Posts a demo info navigation that carries the expire date and own-playlist flag when a
     * response exists; it does not check hasNavigated, and if starting the activity throws it
     * falls back to navigateToHome.
     */
    private void navigateToDemoInfo(TvixApiService.PlaylistInfoResponse response, boolean allowFullAccess) {
        mainHandler.post(() -> {
            try {
                Intent intent = new Intent(LoadingActivity.this, DemoInfoActivity.class);
                if (response != null) {
                    intent.putExtra("expire_date", response.expireDate);
                    intent.putExtra("has_playlist", response.hasOwnPlaylist);
                }
                intent.putExtra("allow_full_access", allowFullAccess);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                Log.e(TAG, "Error navigating to DemoInfoActivity", e);
                navigateToHome();
            }
        });
    }

    /**
     * Routes from cached customer state instead of a backend response, after honouring the same
     * block_auto_nav flag as onCreate.
     */
    private void navigateToHome() {
        // Respect auto-navigation blocked flag; skip navigation if set
        try {
            SharedPreferences appPrefs = getSharedPreferences("tvix_prefs", MODE_PRIVATE);
            if (appPrefs.getBoolean("block_auto_nav", false)) {
                Log.w(TAG, "navigateToHome() blocked by Settings; skipping navigation");
                return;
            }
        } catch (Exception ignored) {}
        
        mainHandler.post(() -> {
            try {
                // Differentiate between trial and activated customers for Home route
                SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
                boolean hasOwnPlaylist = prefs.getBoolean("has_own_playlist", false);
                int isTrial = prefs.getInt("is_trial", 0);
                String expireDate = prefs.getString("expire_date", "");
                
                boolean isActivatedCustomer = (isTrial == 2);
                
                // Trial customers always see the demo info page, whose extras come from the cached
                // flags; every route here waits for the minimum splash hold.
                if (!isActivatedCustomer) {
                    // TRIAL CUSTOMER: Always go to DemoInfoActivity first (never directly to Home)
                    Log.d(TAG, "TRIAL customer from cache - routing to DemoInfoActivity");
                    Intent demoIntent = new Intent(LoadingActivity.this, DemoInfoActivity.class);
                    demoIntent.putExtra("expire_date", expireDate);
                    demoIntent.putExtra("has_playlist", hasOwnPlaylist);
                    demoIntent.putExtra("allow_full_access", hasOwnPlaylist);
                    demoIntent.putExtra("customer_type", "trial_customer");
                    demoIntent.putExtra("is_trial", isTrial);
                    demoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    runAfterMinSplashHold(() -> {
                        startActivity(demoIntent);
                        finish();
                    });
                } else {
                    // ACTIVATED CUSTOMER: Check playlist status
                    Log.d(TAG, "ACTIVATED customer from cache - checking playlist status");
                    // Activated customers reach the main screen only when the cached own-playlist
                    // flag is set and a local M3U or Xtream setup exists; otherwise they go to
                    // upload.
                    if (hasOwnPlaylist && hasLocalPlaylistConfigured()) {
                        // Has playlist → Direct to Home
                        Log.d(TAG, "ACTIVATED customer HAS playlist - routing to SimpleMainActivity");
                        Intent intent = new Intent(LoadingActivity.this, SimpleMainActivity.class);
                        intent.putExtra("demoMode", false);
                        intent.putExtra("has_own_playlist", true);
                        intent.putExtra("is_trial", isTrial);
                        runAfterMinSplashHold(() -> {
                            startActivity(intent);
                            finish();
                        });
                    } else {
                        // No playlist → Go to upload screen
                        Log.d(TAG, "ACTIVATED customer NO playlist - routing to PlaylistUploadActivity");
                        Intent intent = new Intent(LoadingActivity.this, PlaylistUploadActivity.class);
                        intent.putExtra("expire_date", expireDate);
                        intent.putExtra("has_own_playlist", false);
                        intent.putExtra("is_trial", isTrial);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        runAfterMinSplashHold(() -> {
                            startActivity(intent);
                            finish();
                        });
                    }
                }
            } catch (Exception e) {
                // If reading preferences or building intents throws, the demo info page is opened
                // after the minimum hold.
                Log.e(TAG, "Error in navigateToHome", e);
                // Ultimate fallback to demo page
                Intent fallbackIntent = new Intent(LoadingActivity.this, DemoInfoActivity.class);
                runAfterMinSplashHold(() -> {
                    startActivity(fallbackIntent);
                    finish();
                });
            }
        });
    }
    
    /**
     * Preloads content and navigates to the main screen when the preload reports readiness,
     * through either an early quick prime or full completion. The callback may be invoked from a
     * background thread, so it posts to the main thread and rechecks hasNavigated there before
     * committing.
     */
    private void proceedToMain(TvixApiService.PlaylistInfoResponse response, String customerType) {
        if (hasNavigated) {
            Log.d(TAG, "proceedToMain skipped - already navigated");
            return;
        }
        // The second hasNavigated check covers a preload that finishes after another route has
        // already navigated; the flag is set before the minimum hold so nothing else starts during
        // the wait.
        Runnable cb = () -> mainHandler.post(() -> {
            if (hasNavigated) {
                return;
            }
            hasNavigated = true;
            runAfterMinSplashHold(() -> {
                Intent intent = new Intent(LoadingActivity.this, SimpleMainActivity.class);
                intent.putExtra("demoMode", false);
                // Optional extras are added only when non-empty, so the main screen sees them
                // absent rather than empty.
                if (!TextUtils.isEmpty(customerType)) {
                    intent.putExtra("customer_type", customerType);
                }
                if (response != null) {
                    if (!TextUtils.isEmpty(response.expireDate)) {
                        intent.putExtra("expire_date", response.expireDate);
                    }
                    intent.putExtra("has_playlist", response.hasOwnPlaylist);
                    intent.putExtra("is_trial", response.isTrial);
                    if (!TextUtils.isEmpty(response.deviceKey)) {
                        intent.putExtra("device_key", response.deviceKey);
                    }
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            });
        });
        
        // The preload is the only trigger for this navigation; if it never calls back, the
        // activity stays on the splash.
        preloadContentInBackground(response, cb);
    }
    
    /**
     * Downloads the backend's primary playlist off the main thread, then proceeds to the main
     * screen if the cache now holds a valid M3U, or shows the failure and opens upload. The result
     * is posted back so the activity state is checked on the main thread before routing.
     */
    private void downloadPlaylistAndEnter(TvixApiService.PlaylistInfoResponse response,
                                          String customerType) {
        // Without a URL there is nothing to download, so the upload screen opens with whatever
        // response data exists.
        if (response == null || TextUtils.isEmpty(response.primaryPlaylistUrl)) {
            Log.w(TAG, "downloadPlaylistAndEnter: Missing playlist URL - routing to upload screen");
            navigateToPlaylistUpload(response, customerType);
            return;
        }
        
        updateStatusOnMain(getString(R.string.status_loading_m3u_playlist));
        
        // cacheM3uContent catches its own exceptions, so success is judged by asking
        // PlaylistCacheStorage whether a valid M3U is now stored, not by whether the call threw.
        Runnable task = () -> {
            boolean success = false;
            String errorMessage = null;
            try {
                cacheM3uContent(response.primaryPlaylistUrl);
                success = PlaylistCacheStorage.isValidM3U(LoadingActivity.this);
            } catch (Exception e) {
                Log.e(TAG, "Auto playlist download failed", e);
                errorMessage = e.getMessage();
            }
            
            boolean finalSuccess = success;
            String finalErrorMessage = errorMessage;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (finalSuccess) {
                    Log.d(TAG, "Auto playlist download successful");
                    proceedToMain(response, customerType);
                } else {
                    String errorText = !TextUtils.isEmpty(finalErrorMessage)
                            ? finalErrorMessage
                            : getString(R.string.common_error_unknown);
                    updateStatus(getString(R.string.error_failed_to_load_playlist, errorText));
                    navigateToPlaylistUpload(response, customerType);
                }
            });
        };
        
        try {
            // After onDestroy has shut the executor down, a plain named thread runs the download
            // instead.
            if (executorService != null && !executorService.isShutdown()) {
                executorService.execute(task);
            } else {
                new Thread(task, "PlaylistAutoDownload").start();
            }
        } catch (Exception e) {
            // If neither the executor nor the thread can take the task, the upload screen opens.
            Log.e(TAG, "Failed to schedule playlist download", e);
            navigateToPlaylistUpload(response, customerType);
        }
    }
    
    /**
     * True when either a valid M3U is cached or all three Xtream credentials are non-empty. Host
     * and user set with an empty password gives hasXtream false, so the result depends on the
     * cached M3U alone. A null prefs or any exception gives false.
     */
    private boolean hasLocalPlaylistConfigured() {
        try {
            if (prefs == null) return false;
            boolean hasManual = PlaylistCacheStorage.isValidM3U(this);
            String host = prefs.getString(PREF_XTREAM_HOST, null);
            String user = prefs.getString(PREF_XTREAM_USERNAME, null);
            String pass = prefs.getString(PREF_XTREAM_PASSWORD, null);
            boolean hasXtream = !TextUtils.isEmpty(host) && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass);
            Log.d(TAG, "Local playlist check → hasValidM3U=" + hasManual + ", hasXtream=" + hasXtream);
            return hasManual || hasXtream;
        } catch (Exception e) {
            Log.w(TAG, "hasLocalPlaylistConfigured error", e);
            return false;
        }
    }
    /**
     * Demo info navigation guarded by hasNavigated; when no expire date is stored, a fixed default
     * string is sent instead. If the first attempt throws, a plainer intent with only demoMode is
     * tried.
     */
    private void navigateToDemoPage() {
        mainHandler.post(() -> {
            if (!hasNavigated) {
                hasNavigated = true;
                try {
                    // FIRST TIME DEMO USER: Always go to DEMO INFO PAGE first
                    Log.d(TAG, "DEMO USER: Navigating directly to DEMO INFO PAGE (DemoInfoActivity)");
                    Intent demoIntent = new Intent(LoadingActivity.this, DemoInfoActivity.class);
                    demoIntent.putExtra("demoMode", true);
                    demoIntent.putExtra("customer_type", "demo");
                    demoIntent.putExtra("expire_date", prefs != null ? prefs.getString(PREF_EXPIRE_DATE, "2025-09-28") : "2025-09-28");
                    demoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(demoIntent);
                    finish();
                } catch (Exception e) {
                    Log.e(TAG, "Error navigating to demo info page", e);
                    Intent fallbackIntent = new Intent(LoadingActivity.this, DemoInfoActivity.class);
                    fallbackIntent.putExtra("demoMode", true);
                    fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(fallbackIntent);
                    finish();
                }
            }
        });
    }
    
    /**
     * Always ends in SimpleMainActivity demo mode with networkError and a cleared task, without
     * checking hasNavigated. The status shows the generic network_error string.
     */
    private void showError(String message) {
        mainHandler.post(() -> {
            // Fast-prime M3U cache for instant demo on error screen
            new Thread(() -> {
                // Primes the playlist cache on a separate thread that is not waited on and keeps
                // running after this activity finishes.
                try { quickPrimeM3uCache(); } catch (Throwable ignored) {}
            }).start();
            updateStatus(getString(R.string.network_error));
            
            // Go to demo mode with error flag - SimpleMainActivity will show demo
            Intent demoIntent = new Intent(LoadingActivity.this, SimpleMainActivity.class);
            demoIntent.putExtra("demoMode", true);
            demoIntent.putExtra("networkError", true);
            demoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(demoIntent);
            finish();
        });
    }
    
    /**
     * Central preference writer. The playlist key is redirected to file storage; every other key
     * is written through prefs with apply(), or silently dropped when prefs is null.
     */
    private void storePreference(String key, String value) {
        // For the playlist key, an empty value clears storage and a non-empty value is saved
        // blocking on the calling thread; the M3U index is then invalidated either way so the
        // repository does not serve entries parsed from the old text.
        if (PREF_LAST_M3U.equals(key)) {
            if (TextUtils.isEmpty(value)) {
                PlaylistCacheStorage.clear(this);
            } else {
                PlaylistCacheStorage.saveBlocking(this, value);
            }
            // Category counts are warmed only when new text was stored, since there is nothing to
            // count after a clear.
            MovieRepository.invalidateCachedM3UIndex();
            if (!TextUtils.isEmpty(value)) {
                // Warm counts in background for quick Home rendering next start
                MovieRepository.prewarmCategoryCountsAsync(getApplicationContext());
            }
            return;
        }
        
        if (prefs == null) {
            return;
        }
        
        prefs.edit().putString(key, value).apply();
    }
    
    /**
     * Stores what the backend returned, then makes sure a playlist is cached. It can fetch Xtream
     * category order and download the M3U synchronously on the calling thread, so it must not run
     * on the main thread when a download is needed. A null response is ignored, and any exception
     * is logged without being rethrown.
     */
    private void persistPlaylistInfoFromService(TvixApiService.PlaylistInfoResponse response) {
        if (response == null) {
            return;
        }
        try {
            // An absent or empty expire date leaves the previously stored one in place.
            if (response.expireDate != null && !response.expireDate.isEmpty()) {
                storePreference(PREF_EXPIRE_DATE, response.expireDate);
            }
            
            // The helper saves the response and returns the primary playlist, whose URL decides
            // everything below.
            TvixApiService.PlaylistUrl primaryPlaylist = PlaylistPreferenceHelper.persistResponse(this, response);
            if (primaryPlaylist != null && !TextUtils.isEmpty(primaryPlaylist.url)) {
                // Trigger immediate Xtream category ordering prime using dynamic credentials from URL
                try {
                    String url = primaryPlaylist.url;
                    // An Xtream-style URL is recognised by a /get.php path and username and
                    // password parameters; the server base is everything before /get.php. For a
                    // URL ending in /get.php?username=a&password=b, u is a and p is b.
                    if (url.contains("/get.php") && url.contains("username=") && url.contains("password=")) {
                        Uri uri = Uri.parse(url);
                        String u = uri.getQueryParameter("username");
                        String p = uri.getQueryParameter("password");
                        String base = url.substring(0, url.indexOf("/get.php"));
                        if (!TextUtils.isEmpty(u) && !TextUtils.isEmpty(p)) {
                            Log.d(TAG, "========== CATEGORY ORDER: Fetching Xtream category order ==========");
                            primeXtreamLiveOrder(base, u, p);
                            Log.d(TAG, "========== Xtream category order fetch completed ==========");
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to extract/fetch Xtream category order: " + e.getMessage(), e);
                }
                
                // Check if M3U cache exists before downloading
                PlaylistRepository cacheCheckRepo = new DefaultPlaylistRepository();
                // The download happens only when no valid playlist cache exists, so later starts
                // reuse the cached text instead of fetching again.
                if (!cacheCheckRepo.isPlaylistCacheValid(this)) {
                    // Only download M3U if cache doesn't exist (first install)
                    
                    final String finalUrl = primaryPlaylist.url;
                    Log.d(TAG, "First install detected - synchronous M3U download");
                    try {
                        updateStatusOnMain(getString(R.string.status_loading_m3u_playlist));
                        // Runs on the calling thread; cacheM3uContent clears the cache on its own
                        // failures, so the catch below mostly covers errors outside it.
                        cacheM3uContent(finalUrl); // Direct synchronous call
                        Log.d(TAG, "First install M3U cache completed successfully");
                        updateStatusOnMain(getString(R.string.status_completed));
                       
                    } catch (Exception e) {
                        Log.e(TAG, "First install M3U cache error: " + e.getMessage());
                        // Clear failed cache
                        storePreference(PREF_LAST_M3U, "");
                    }
                } else {
                    Log.d(TAG, "M3U cache already valid - skipping download");
                }
            } else if (!response.hasOwnPlaylist) {
                // No primary playlist and no own playlist means demo, so any stale cached M3U is
                // removed. With hasOwnPlaylist true but no URL, the cache is left as it is.
                Log.d(TAG, "Demo user - no M3U download needed");
                // Clear any stale M3U cache for demo users
                storePreference(PREF_LAST_M3U, "");
            }
        } catch (Exception e) {
            Log.e(TAG, "persistPlaylistInfoFromService error", e);
        }
    }

    // Quickly fetch Xtream live category order and store in tvix_settings
    private void primeXtreamLiveOrder(String host, String username, String password) {
        // Fetches the live category list from an Xtream player_api endpoint synchronously and
        // stores the category names, in response order, as a JSON array string under
        // xtream_live_order in tvix_settings. Missing credentials return early, and any Throwable
        // is logged, so callers never see a failure.
        try {
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                Log.w(TAG, "primeXtreamLiveOrder: Missing credentials");
                return;
            }
            // A trailing slash is added so the endpoint path can be appended directly; username
            // and password are URI-encoded before being placed into the query.
            if (!host.endsWith("/")) host = host + "/";
            String url = String.format(java.util.Locale.US,
                    "%splayer_api.php?username=%s&password=%s&action=get_live_categories",
                    host, Uri.encode(username), Uri.encode(password));
            Log.d(TAG, "Fetching Xtream category order from: " + host + "player_api.php?action=get_live_categories");
            // A dedicated client with 5 s connect and 10 s read timeouts, so this call can add up
            // to about 15 s to the calling thread's work.
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                    .build();
            okhttp3.Request req = new okhttp3.Request.Builder().url(url).get().build();
            try (okhttp3.Response resp = client.newCall(req).execute()) {
                if (resp.isSuccessful() && resp.body() != null) {
                    String body = resp.body().string();
                    Log.d(TAG, "Xtream API response received, length: " + body.length());
                    org.json.JSONArray arr = null;
                    String t = body != null ? body.trim() : "";
                    // Accepts either a top-level array or an object wrapping the array in results,
                    // data or categories, checked in that order; a body matching none of these
                    // leaves arr null and only logs a warning.
                    if (t.startsWith("[")) {
                        arr = new org.json.JSONArray(t);
                    } else if (t.startsWith("{")) {
                        org.json.JSONObject root = new org.json.JSONObject(t);
                        if (root.has("results")) {
                            arr = root.optJSONArray("results");
                        } else if (root.has("data")) {
                            arr = root.optJSONArray("data");
                        } else if (root.has("categories")) {
                            arr = root.optJSONArray("categories");
                        }
                    }
                    // Entries that are not objects or have a blank category_name are skipped. For
                    // example [{"category_name":"News"},{"category_name":" "},{}] saves ["News"].
                    if (arr != null && arr.length() > 0) {
                        org.json.JSONArray save = new org.json.JSONArray();
                        Log.d(TAG, "Parsing " + arr.length() + " categories from Xtream API:");
                        for (int i = 0; i < arr.length(); i++) {
                            org.json.JSONObject o = arr.optJSONObject(i);
                            if (o == null) continue;
                            String cn = o.optString("category_name", null);
                            if (cn != null && !cn.trim().isEmpty()) {
                                save.put(cn);
                                // Uses the raw index, so skipped entries still count toward the
                                // ten names logged.
                                if (i < 10) {
                                    Log.d(TAG, "  [" + i + "] " + cn);
                                }
                            }
                        }
                        // Nothing is written when no usable names were found, so a previously
                        // saved order survives an empty or malformed response.
                        if (save.length() > 0) {
                            getSharedPreferences("tvix_settings", MODE_PRIVATE)
                                    .edit()
                                    .putString("xtream_live_order", save.toString())
                                    .apply();
                            Log.d(TAG, "[OK] CATEGORY ORDER: Saved Xtream category order (" + save.length() + " categories)");
                        }
                    } else {
                        Log.w(TAG, "Xtream API returned no categories");
                    }
                } else {
                    Log.e(TAG, "Xtream API request failed: " + resp.code());
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "primeXtreamLiveOrder failed: " + t.getMessage());
        }
    }
    
    /**
     * Cache M3U content for the playlist
     * CRITICAL: Must not crash or cause spinner loops
     */
    private void cacheM3uContent(String m3uUrl) {
        // Downloads the playlist and replaces the cached M3U, or clears the cache on any failure:
        // invalid URL, non-2xx response, content that fails the check, or an exception. A failed
        // download therefore removes a previously cached playlist, and nothing propagates to the
        // caller.
        try {
            // SPINNER CRASH PREVENTION: Handle null or invalid URLs
            if (m3uUrl == null || m3uUrl.trim().isEmpty()) {
                // Null or blank URLs clear the cache instead of attempting a request.
                Log.w(TAG, "Invalid M3U URL - spinner crash prevention");
                storePreference(PREF_LAST_M3U, ""); // Clear invalid cache
                return;
            }
            
            // Append timestamp for fresh content and better cache bypass
            String urlWithTs = appendTimestamp(m3uUrl);
            
            // Timeout-safe implementation to prevent Application Not Responding
            Log.d(TAG, "Fast M3U caching to prevent spinner crash: " + redactUrl(urlWithTs));
            
            // SPINNER CRASH PREVENTION: Shorter timeouts and better error handling
            okhttp3.OkHttpClient client = com.obnolia.network.NetworkModule.getClient(this)
                .newBuilder()
                .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)    // Faster failure
                .readTimeout(20, java.util.concurrent.TimeUnit.SECONDS)      // Read timeout for M3U download
                .callTimeout(java.time.Duration.ofSeconds(20))               // Total call limit
                .build();
            // The client built just above derives from the shared NetworkModule client with 5 s
            // connect, 20 s read and a 20 s total call limit; the timestamp parameter and no-cache
            // headers keep intermediate caches from returning an old playlist.
            okhttp3.Request req = new okhttp3.Request.Builder()
                    .url(urlWithTs)
                    .get()
                    .header("User-Agent", "ObnoLia/1.0")
                    .header("Cache-Control", "no-cache")
                    .header("Pragma", "no-cache")
                    .build();
                    
            // try-with-resources closes the response on every path, including the early return
            // after failed content checks.
            try (okhttp3.Response resp = client.newCall(req).execute()) {
                int code = resp.code();
                Log.d(TAG, "M3U cache response: " + code + " (spinner crash protection)");
                
                // string() reads the whole body into memory, with no size cap, unlike
                // quickPrimeM3uCache.
                if (resp.isSuccessful() && resp.body() != null) {
                    // Read the whole playlist so no entries are cut off
                    String body = resp.body().string();
                    
                    // Validate M3U content before caching
                    if (!body.contains("#EXTM3U") && !body.contains("http")) {
                        // Content must contain either #EXTM3U or http to be cached, so a bare list
                        // of stream URLs without a header is accepted.
                        Log.w(TAG, "Invalid M3U content - not caching (GalaTV style)");
                        storePreference(PREF_LAST_M3U, "");
                        return;
                    }

                    // The stored body replaces the cached playlist through storePreference, which
                    // also invalidates the index and warms category counts.
                    storePreference(PREF_LAST_M3U, body);
                    Log.d(TAG, "Cached valid M3U content length: " + body.length());
                    // The movie candidate count is only logged; it does not affect what is cached.
                    int count = countMovieStreams(body);
                    Log.d(TAG, "M3U movie stream candidates: " + count);
                } else if (code == 404) {
                    // A 404 and other failure codes clear the cache the same way and differ only
                    // in the log message, which carries only the scheme and host.
                    Log.w(TAG, "M3U URL not found (404): " + redactUrl(m3uUrl));
                    storePreference(PREF_LAST_M3U, ""); // Clear invalid cache
                } else {
                    Log.w(TAG, "Failed to cache M3U (Response: " + code + "): " + redactUrl(m3uUrl));
                    storePreference(PREF_LAST_M3U, ""); // Clear invalid cache
                }
            }
        } catch (Exception e) {
            // Catches network, timeout and storage exceptions so the download never crashes the
            // caller.
            Log.e(TAG, "Error caching M3U (GalaTV style crash protection)", e);
            // Clear any partial cache to prevent spinner loops
            storePreference(PREF_LAST_M3U, "");
        }
    }

    // Keeps only scheme and host so playlist credentials never reach the log
    private String redactUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            return uri.getScheme() + "://" + uri.getHost();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Counts #EXTINF lines whose lowercased text contains movie, film, vod, sinema or cinema. A
     * line such as #EXTINF:-1 group-title="VOD Action",X counts once. Lines not starting exactly
     * with #EXTINF: are ignored, and empty input gives 0.
     */
    private int countMovieStreams(String m3u) {
        if (TextUtils.isEmpty(m3u)) return 0;
        String[] lines = m3u.split("\n");
        int c = 0;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                String l = line.toLowerCase();
                if (l.contains("movie") || l.contains("film") || l.contains("vod") || l.contains("sinema") || l.contains("cinema")) {
                    c++;
                }
            }
        }
        return c;
    }
    
    /**
     * Maps a validation type to a localized message; switching on a String requires a non-null
     * type. TRIAL falls back to a generic expiry string when there is no date, and NETWORK_ERROR
     * shares the default network message with any unknown type.
     */
    private String getLocalizedValidationMessage(TvixApiService.ValidationResult validationResult) {
        switch (validationResult.type) {
            case "EXPIRED":
                return getString(R.string.expired_error);
            case "TRIAL":
                String expireDate = validationResult.data != null ? validationResult.data : getString(R.string.trial_expire_soon);
                return getString(R.string.trial_warning, expireDate);
            case "NO_PLAYLIST":
                return getString(R.string.no_playlist_error);
            case "NETWORK_ERROR":
            default:
                return getString(R.string.network_error);
        }
    }
    
    /**
     * Opens ErrorActivity with a lowercase error type that mirrors the message mapping, the device
     * MAC and an expire date after the minimum hold. Any exception ends in showError with a
     * generic system message.
     */
    private void navigateToErrorActivity(TvixApiService.ValidationResult validationResult, String localizedMessage) {
        mainHandler.post(() -> {
            try {
                DeviceManager.DeviceInfo deviceInfo = deviceManager.getDeviceInfo();
                com.obnolia.managers.SettingsManager settings = new com.obnolia.managers.SettingsManager(this);
                deviceInfo.playlistId = settings.getCurrentPlaylistId();
                Log.d(TAG, "Error activity - selected playlist ID: " + deviceInfo.playlistId);
                
                Intent intent = new Intent(LoadingActivity.this, ErrorActivity.class);
                
                // Map validation type to error type
                String errorType;
                // Like the message mapping, this switch requires a non-null type; unknown types
                // become network.
                switch (validationResult.type) {
                    case "EXPIRED":
                        errorType = "expired";
                        break;
                    case "TRIAL":
                        errorType = "trial";
                        break;
                    case "NO_PLAYLIST":
                        errorType = "no_playlist";
                        break;
                    case "NETWORK_ERROR":
                    default:
                        errorType = "network";
                        break;
                }
                
                intent.putExtra("error_type", errorType);
                intent.putExtra("error_message", localizedMessage);
                intent.putExtra("device_mac", deviceInfo.macAddress);
                intent.putExtra("device_key", "123456");
                
                // Get expire date
                String expireDate = validationResult.data != null ? validationResult.data : 
                    (prefs != null ? prefs.getString(PREF_EXPIRE_DATE, "--") : "--");
                // The expire date comes from the validation payload, then from the stored
                // preference, and finally from the placeholder "--".
                intent.putExtra("expire_date", expireDate);
                
                runAfterMinSplashHold(() -> {
                    startActivity(intent);
                    finish();
                });
                
            } catch (Exception e) {
                Log.e(TAG, "Error navigating to ErrorActivity", e);
                // Ultimate fallback
                showError(getString(R.string.error_system_occurred));
            }
        });
    }

    
    
    /**
     * Teardown stops the spinner, stops the executor and clears every message queued on
     * mainHandler. Threads started directly with new Thread, such as the preload and the showError
     * prime, are not stopped here and may keep running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // SPINNER CRASH PREVENTION: Clean shutdown to prevent memory leaks
        if (splashView != null) {
            // Stops the spinner's own animation after the activity is destroyed.
            splashView.stopAnimation();
        }
        
        if (executorService != null && !executorService.isShutdown()) {
            Log.d(TAG, "Shutting down executor service (spinner crash prevention)");
            // shutdownNow interrupts a running validation or download task and discards queued
            // ones.
            executorService.shutdownNow();
            
            // Wait a bit for cleanup but don't block too long
            try {
                // Blocks the main thread for up to 2 seconds while the executor finishes; a
                // timeout is only logged.
                if (!executorService.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS)) {
                    Log.w(TAG, "Executor did not terminate gracefully");
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "Interrupted during executor shutdown");
                Thread.currentThread().interrupt();
            }
        }
        
        
        // Clear handlers to prevent memory leaks
        try {
            // A null token removes every callback and message, so pending navigations and hold
            // delays never fire after destruction.
            mainHandler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {}
        Log.d(TAG, "LoadingActivity destroyed safely - no spinner crash");
    }
    
    /**
     * Check if demo period has expired based on expire date
     */
    private boolean isDemoExpired(String expireDate) {
        // Missing, empty or unparseable dates count as not expired.
        if (expireDate == null || expireDate.isEmpty()) {
            Log.d(TAG, "No expire date provided - assuming active demo");
            return false; // If no expire date, assume active demo
        }
        
        try {
            // The date is parsed as local midnight, so a date expires as soon as that day begins:
            // an expire date equal to today at 09:00 gives current time after 00:00 and returns
            // true.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date demoExpireDate = sdf.parse(expireDate);
            Date currentDate = new Date();
            
            boolean expired = currentDate.after(demoExpireDate);
            Log.d(TAG, "Demo expiration check - ExpireDate: " + expireDate + 
                  ", Current: " + sdf.format(currentDate) + ", Expired: " + expired);
            
            return expired;
            
        } catch (ParseException e) {
            Log.e(TAG, "Failed to parse expire date: " + expireDate, e);
            return false; // If can't parse, assume active
        }
    }
    
    
    /**
     * Navigate to PlaylistUploadActivity for activated customers without playlist
     */
    private void navigateToPlaylistUpload(String expireDate) {
        // Wraps a non-empty expire date in a response object so the main overload can carry it; an
        // empty date passes null, and upload then opens with no extras.
        TvixApiService.PlaylistInfoResponse fallback = null;
        if (!TextUtils.isEmpty(expireDate)) {
            fallback = new TvixApiService.PlaylistInfoResponse();
            fallback.expireDate = expireDate;
        }
        navigateToPlaylistUpload(fallback, null);
    }
    
    /**
     * Values are read from the response before posting so the lambda only uses local copies;
     * isTrial is -1 without a response, though it is sent only when a response exists.
     * hasNavigated is checked and set on the main thread.
     */
    private void navigateToPlaylistUpload(TvixApiService.PlaylistInfoResponse response, String customerType) {
        String expireDate = response != null ? response.expireDate : null;
        boolean hasOwnPlaylist = response != null && response.hasOwnPlaylist;
        int isTrial = response != null ? response.isTrial : -1;
        String playlistUrl = response != null ? response.primaryPlaylistUrl : null;
        String playlistName = response != null ? response.primaryPlaylistName : null;
        String deviceKey = response != null ? response.deviceKey : null;
        
        mainHandler.post(() -> {
            if (hasNavigated) {
                return;
            }
            hasNavigated = true;
            
            try {
                Intent intent = new Intent(LoadingActivity.this, PlaylistUploadActivity.class);
                if (!TextUtils.isEmpty(expireDate)) {
                    intent.putExtra("expire_date", expireDate);
                }
                if (!TextUtils.isEmpty(customerType)) {
                    intent.putExtra("customer_type", customerType);
                }
                if (response != null) {
                    intent.putExtra("has_own_playlist", hasOwnPlaylist);
                    intent.putExtra("is_trial", isTrial);
                    if (!TextUtils.isEmpty(deviceKey)) {
                        intent.putExtra("device_key", deviceKey);
                    }
                    if (!TextUtils.isEmpty(playlistName)) {
                        intent.putExtra("playlist_name", playlistName);
                    }
                    if (!TextUtils.isEmpty(playlistUrl)) {
                        intent.putExtra("primary_playlist_url", playlistUrl);
                    }
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                Log.d(TAG, "Navigated to PlaylistUploadActivity for activated customer without playlist");
            } catch (Exception e) {
                Log.e(TAG, "Failed to navigate to playlist upload activity", e);
                // The flag is reset before the fallback because navigateToDemoPage skips
                // navigation while hasNavigated is true.
                hasNavigated = false;
                navigateToDemoPage();
            }
        });
    }
    
    /**
     * Navigate to ActivationRequiredActivity for expired demos
     */
    private void navigateToActivationRequired(String expireDate) {
        // Opens the activation-required screen with the given expire date, guarded by
        // hasNavigated; if starting it throws, showError takes over.
        mainHandler.post(() -> {
            if (!hasNavigated) {
                hasNavigated = true;
                try {
                    Intent intent = new Intent(LoadingActivity.this, ActivationRequiredActivity.class);
                    intent.putExtra("expire_date", expireDate);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    Log.d(TAG, "Navigated to ActivationRequiredActivity - demo expired on: " + expireDate);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to navigate to activation activity", e);
                    // Fallback: show error and stay in demo mode
                    showError(getString(R.string.error_demo_expired_activate));
                }
            }
        });
    }

    /**
     * Background content preload:
     * 1. Quickly prime the M3U cache and navigate early if that succeeds
     * 2. Continue with full content loading in background
     * 3. Fall back to fetching and parsing the playlist if the full load fails
     */
    private void preloadContentInBackground(TvixApiService.PlaylistInfoResponse response, Runnable onComplete) {
        // Update status to show content loading
                updateStatusOnMain(getString(R.string.loading_preparing_content));
        
        // Start background thread for content loading
        new Thread(() -> {
            // CHANNELS-FIRST EARLY NAVIGATION: allow triggering navigation as soon as channels are ready
            final java.util.concurrent.atomic.AtomicBoolean earlyNavigated = new java.util.concurrent.atomic.AtomicBoolean(false);
            // The preload runs on its own thread. earlyNavigated is atomic because content
            // callbacks may arrive on other threads, and every completion path checks it so
            // onComplete runs at most once from this method, and only when it is non-null.
            try {
                long startTime = System.currentTimeMillis();
                Log.d(TAG, "BACKGROUND PRELOAD STARTED - loading channels, movies, series");
                
                // INSTANT PRIME: fetch from cached playlist URL immediately (no wait)
                try {
                    // The quick prime blocks this thread on two network calls; if it caches a
                    // valid playlist and nothing has navigated, navigation starts right away while
                    // the full load below continues.
                    boolean primed = quickPrimeM3uCache();
                    Log.d(TAG, "Quick M3U prime result: " + primed);
                    // hasNavigated is read here from the preload thread; once another route has
                    // committed, the early callback is skipped.
                    if (primed && onComplete != null && !hasNavigated) {
                        Log.i(TAG, "Channels ready via quick prime – navigating early (channels-first)");
                        earlyNavigated.set(true);
                        onComplete.run();
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Quick M3U priming failed: " + t.getMessage());
                }
                
                // Load all content through the unified content manager
                com.obnolia.managers.UnifiedContentManager contentManager = 
                    new com.obnolia.managers.UnifiedContentManager(LoadingActivity.this);
                
                // Full load of channels, movies and series. Success marks content as preloaded;
                // failure tries a direct fetch-and-parse before giving up.
                contentManager.loadAllContent(new com.obnolia.managers.UnifiedContentManager.AllContentCallback() {
                    @Override
                    public void onAllContentLoaded(List<ChannelManager.Category> channelCats, 
                                                   List<MovieCategory> movieCats, 
                                                   List<SeriesManager.SeriesCategory> seriesCats) {
                        
                        long totalTime = System.currentTimeMillis() - startTime;
                        
                        // Calculate content counts for verification
                        int totalChannels = 0;
                        // Channel and movie categories must carry non-null lists, while series
                        // lists may be null and count as 0; the totals are only logged.
                        for (ChannelManager.Category cat : channelCats) {
                            totalChannels += cat.channels.size();
                        }
                        
                        int totalMovies = 0;
                        for (MovieCategory cat : movieCats) {
                            totalMovies += cat.movies.size();
                        }
                        
                        int totalSeries = 0;
                        for (SeriesManager.SeriesCategory cat : seriesCats) {
                            totalSeries += (cat.seriesList != null ? cat.seriesList.size() : 0);
                        }
                        
                        Log.i(TAG, "===== BACKGROUND PRELOAD COMPLETED in " + totalTime + "ms =====");
                        Log.i(TAG, "Channels: " + totalChannels + " items in " + channelCats.size() + " categories");
                        Log.i(TAG, "Movies: " + totalMovies + " items in " + movieCats.size() + " categories");
                        Log.i(TAG, "Series: " + totalSeries + " items in " + seriesCats.size() + " categories");
                        
                        // Update UI to show completion
                        updateStatusOnMain(getString(R.string.loading_content_ready));
                        
                        // Mark content as preloaded for faster next startup
                        try {
                            // Both flags are written together so the next start can read when
                            // content was last loaded and that the load completed.
                            SharedPreferences prefs = getSharedPreferences("tvix_data", MODE_PRIVATE);
                            prefs.edit()
                                .putBoolean("content_preloaded", true)
                                .putLong("last_content_load_time", System.currentTimeMillis())
                                .apply();
                        } catch (Exception ignored) {}
                        
                        // IMMEDIATELY execute navigation callback - no delays
                        if (!earlyNavigated.get() && onComplete != null) {
                            // Reached only when the quick prime did not navigate, so the user sees
                            // the main screen once everything is ready.
                            Log.i(TAG, "Executing navigation callback – all content ready");
                            onComplete.run();
                        }
                    }
                    
                    @Override
                    public void onError(String error) {
                        long totalTime = System.currentTimeMillis() - startTime;
                        Log.w(TAG, "UNIFIED preload failed after " + totalTime + "ms: " + error);
                        // HARD FALLBACK: fetch full M3U and populate managers on background thread
                        try {
                            // Hard fallback: fetch and parse the playlist through the API service,
                            // then cache it and preload channels from it.
                            DeviceManager.DeviceInfo di = deviceManager.getDeviceInfo();
                            apiService.fetchAndParsePlaylist(di, new TvixApiService.PlaylistContentCallback() {
                                @Override
                                public void onSuccess(TvixApiService.PlaylistContentResponse r) {
                                    try {
                                        if (r != null && r.m3uContent != null && !r.m3uContent.isEmpty()) {
                                            // Cache & index for consistency
                                            com.obnolia.storage.PlaylistCacheStorage.saveAsync(LoadingActivity.this, r.m3uContent);
                                            // The playlist is saved asynchronously here, but
                                            // channels are preloaded directly from the fetched
                                            // text, so the channel list does not wait on the
                                            // write.
                                            com.obnolia.managers.MovieRepository.invalidateCachedM3UIndex();
                                            com.obnolia.managers.MovieRepository.prewarmCategoryCountsAsync(getApplicationContext());
                                            // Immediately preload channels from the fetched M3U
                                            com.obnolia.managers.ChannelManager cm = 
                                                com.obnolia.managers.ChannelManager.getInstance(LoadingActivity.this);
                                            cm.preloadFromM3u(r.m3uContent);
                                            
                                        }
                                        updateStatusOnMain(getString(R.string.loading_content_ready));
                                        // Mark content as preloaded to skip loading on next startup
                                        try {
                                            SharedPreferences p = getSharedPreferences("tvix_data", MODE_PRIVATE);
                                            p.edit().putBoolean("content_preloaded", true).putLong("last_content_load_time", System.currentTimeMillis()).apply();
                                        } catch (Exception ignored) {}
                                        // Navigate immediately after parsing completes (unless fast navigation already triggered)
                                        if (!earlyNavigated.get() && onComplete != null) onComplete.run();
                                        // Return skips the second onComplete call below; that call
                                        // is reached only when processing threw.
                                        return;
                                    } catch (Exception ex) {
                                        Log.e(TAG, "Fallback parse map error: " + ex.getMessage());
                                    }
                                    if (!earlyNavigated.get() && onComplete != null) onComplete.run();
                                }
                                @Override
                                public void onError(String e) {
                                    Log.e(TAG, "HARD FALLBACK failed: " + e);
                                    // A failed fallback still invokes the callback, so the user is
                                    // not left on the splash.
                                    if (!earlyNavigated.get() && onComplete != null) onComplete.run();
                                }
                            });
                            // The fetch callbacks now own the completion call, so this return
                            // keeps the trailing onComplete from also running.
                            return;
                        } catch (Exception ex) {
                            Log.e(TAG, "Fallback exception: " + ex.getMessage());
                        }
                        // Continue despite error - navigation callback handles failures gracefully
                        if (!earlyNavigated.get() && onComplete != null) onComplete.run();
                    }
                });
                
            } catch (Exception e) {
                // Exceptions thrown synchronously while starting the load still complete
                // navigation unless the early path already did.
                Log.e(TAG, "BACKGROUND PRELOAD EXCEPTION: " + e.getMessage(), e);
                // Continue to navigation even if preload fails (unless fast navigation already triggered)
                if (!earlyNavigated.get() && onComplete != null) {
                    onComplete.run();
                }
            }
        }).start();
    }

    
    // Synchronous quick prime of M3U cache using last known playlist URL
    private boolean quickPrimeM3uCache() {
        // Re-downloads the last known playlist and caches it only if it is complete and looks like
        // M3U, then preloads channels from it. Returns true only when the text was stored; any
        // Throwable returns false.
        try {
            SharedPreferences ap = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // The URL comes from last_playlist_url, else from the first entry of the legacy JSON,
            // such as {"urls":[{"url":"..."}]}; with neither, there is nothing to prime.
            String url = ap.getString("last_playlist_url", null);
            if (TextUtils.isEmpty(url)) {
                String legacy = ap.getString(PREF_PLAYLIST_DATA, null);
                if (!TextUtils.isEmpty(legacy)) {
                    org.json.JSONObject root = new org.json.JSONObject(legacy);
                    org.json.JSONArray arr = root.optJSONArray("urls");
                    if (arr != null && arr.length() > 0) {
                        org.json.JSONObject first = arr.optJSONObject(0);
                        if (first != null) url = first.optString("url", null);
                    }
                }
            }
            // An empty URL from both sources ends the prime before any network access.
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            
            // Extract Xtream credentials from URL for category ordering (same as main extraction)
            try {
                // Same Xtream detection as persistPlaylistInfoFromService; the category-order
                // fetch runs synchronously before the playlist download.
                if (url.contains("/get.php") && url.contains("username=") && url.contains("password=")) {
                    Uri uri = Uri.parse(url);
                    String u = uri.getQueryParameter("username");
                    String p = uri.getQueryParameter("password");
                    String base = url.substring(0, url.indexOf("/get.php"));
                    if (!TextUtils.isEmpty(u) && !TextUtils.isEmpty(p)) {
                        Log.d(TAG, "========== CATEGORY ORDER: Fetching Xtream category order from cache ==========");
                        primeXtreamLiveOrder(base, u, p);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to fetch Xtream order from cached URL: " + e.getMessage());
            }
            
            url = appendTimestamp(url);
            // A separate client with 5 s connect, 15 s read and retry on connection failure; the
            // timestamp was appended just above to bypass caches.
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
            okhttp3.Request req = new okhttp3.Request.Builder()
                    .url(url)
                    .header("User-Agent", "ObnoLia/QuickPrime")
                    .header("Cache-Control", "no-cache")
                    .header("Pragma", "no-cache")
                    .build();
            try (okhttp3.Response resp = client.newCall(req).execute()) {
                if (resp.isSuccessful() && resp.body() != null) {
                    // Stream body and hard-limit to ~8MB to avoid OOM
                    java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(resp.body().byteStream()));
                    // Reads line by line so the caps can stop the read early; readLine drops \r
                    // and \n, and the text is rebuilt with \n endings.
                    StringBuilder sb = new StringBuilder();
                    String line; int bytes = 0; int lines = 0; boolean truncated = false;
                    // The 8 MiB cap counts characters plus one per line, not encoded bytes, so
                    // multibyte text can exceed 8 MiB on the wire.
                    int maxBytes = 8 * 1024 * 1024; // 8MB cap
                    while ((line = br.readLine()) != null) {
                        // A line that would push the total past the cap stops the read and marks
                        // it truncated.
                        if (bytes + line.length() + 1 > maxBytes) { truncated = true; break; }
                        sb.append(line).append('\n');
                        bytes += line.length() + 1;
                        // After 50,000 lines one more readLine decides truncation: exactly 50,000
                        // lines reads null and still counts as complete, while 50,001 lines counts
                        // as truncated.
                        if (++lines >= 50000) { truncated = br.readLine() != null; break; } // safety cap
                    }
                    // Truncated text is never stored, so a very large playlist makes the prime
                    // return false and leaves the cache to the full download paths.
                    String body = sb.toString();
                    // A capped read is incomplete, so it is not stored as the playlist.
                    if (!truncated && !TextUtils.isEmpty(body) && (body.contains("#EXTM3U") || body.contains("http"))) {
                        // CRITICAL: Use blocking save to ensure M3U content is available immediately
                        // This prevents race condition where navigation window opens before M3U is cached
                        com.obnolia.storage.PlaylistCacheStorage.saveBlocking(LoadingActivity.this, body);
                        // Saved blocking, as the existing note says; the index is then invalidated
                        // and category counts warmed for the new text.
                        com.obnolia.managers.MovieRepository.invalidateCachedM3UIndex();
                        com.obnolia.managers.MovieRepository.prewarmCategoryCountsAsync(getApplicationContext());
                        Log.d(TAG, "Quick prime cached M3U, length=" + body.length());
                        
                        // Preload channels from the cached content
                        try {
                            // Channels are preloaded from the same text; a failure is logged and
                            // the prime still reports success because the playlist was stored.
                            com.obnolia.managers.ChannelManager cm = 
                                com.obnolia.managers.ChannelManager.getInstance(LoadingActivity.this);
                            cm.preloadFromM3u(body);
                        } catch (Exception e) {
                            Log.w(TAG, "Channel preloading failed: " + e.getMessage());
                        }
                        
                        // true is the signal preloadContentInBackground uses to navigate early.
                        return true; // Success
                    }
                }
            }
            return false; // Failed or invalid response
        } catch (Throwable t) {
            Log.w(TAG, "quickPrimeM3uCache error: " + t.getMessage());
        }
        return false;
    }

    /**
     * Adds a millisecond timestamp as a ts query parameter: a URL that already has a query gets
     * &ts=<millis>, and list.m3u becomes list.m3u?ts=<millis>. A null URL is caught and returned
     * unchanged.
     */
    private String appendTimestamp(String url) {
        try {
            String ts = String.valueOf(System.currentTimeMillis());
            if (url.contains("?")) return url + "&ts=" + ts;
            return url + "?ts=" + ts;
        } catch (Exception ignored) {}
        return url;
    }
    
    /**
     * Check if the backend response contains a real customer playlist
     */
    private boolean hasCustomerPlaylistInResponse(TvixApiService.PlaylistInfoResponse response) {
        // True only when the backend sent a non-empty primary playlist URL; hasOwnPlaylist is
        // ignored, so hasOwnPlaylist true with an empty URL returns false.
        if (response == null) {
            Log.d(TAG, "hasCustomerPlaylistInResponse: response is null");
            return false;
        }
        
        // If backend provides a playlist URL, customer has playlist
        boolean hasPlaylistUrl = !TextUtils.isEmpty(response.primaryPlaylistUrl);
        
        Log.d(TAG, "hasCustomerPlaylistInResponse: " + 
              (hasPlaylistUrl ? "[OK] Backend provided playlist" : "[FAIL] No playlist from backend"));
        
        // A null response was already answered false above.
        return hasPlaylistUrl;
    }
    
    
    
}
