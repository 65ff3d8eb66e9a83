package com.obnolia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Firebase Helper - Placeholder
 */
public class FirebaseHelper {
    
    private static final String TAG = "FirebaseHelper";
    /**
     * Not final, but assigned only in the constructor.
     */
    private Context context;
    
    public FirebaseHelper(Context context) {
        // Keeps the application context so that an activity passed in is not retained.
        this.context = context.getApplicationContext();
    }
    
    /**
     * Initialize Firebase (placeholder)
     */
    public void initialize() {
        try {
            Log.d(TAG, "Firebase initialized successfully");
        } catch (Exception e) {
            Log.e(TAG, "Firebase initialization failed", e);
        }
    }
    
    /**
     * Initialize Firebase Remote Config (placeholder)
     */
    private void initRemoteConfig() {
    }
    
    /**
     * Fetch remote config (placeholder)
     */
    public void fetchRemoteConfig() {
    }
    
    /**
     * Apply remote config values to shared preferences (placeholder)
     */
    private void applyRemoteConfig() {
    }
    
    /**
     * Notify when config changes (placeholder)
     */
    private void notifyConfigChanged() {
    }
    
    /**
     * Get player buffer size from shared preferences
     */
    public int getPlayerBufferSize() {
        // Uses the same tvix_data file as CacheMigrationHelper; 15 is returned when the key is
        // unset.
        SharedPreferences prefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        return prefs.getInt("player_buffer_size", 15);
    }
    
    /**
     * Check if ads are enabled
     */
    public boolean isAdsEnabled() {
        SharedPreferences prefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        // The defaults here and below apply when a key is absent: ads off, maintenance off,
        // version "1.0.0".
        return prefs.getBoolean("enable_ads", false);
    }
    
    /**
     * Check if maintenance mode is on
     */
    public boolean isMaintenanceMode() {
        SharedPreferences prefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        return prefs.getBoolean("maintenance_mode", false);
    }
    
    /**
     * Get latest app version
     */
    public String getLatestVersion() {
        SharedPreferences prefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        return prefs.getString("remote_latest_version", "1.0.0");
    }
    
    /**
     * Initialize Firestore Database (placeholder)
     */
    private void initDatabase() {
    }
    
    /**
     * Activation callback interface
     */
    public interface ActivationCallback {
        /**
         * expiryTimestamp is a boxed Long, so implementations must allow null.
         */
        void onSuccess(String customerName, Long expiryTimestamp);
        void onError(String errorMessage);
    }
    
    /**
     * Validate activation code (placeholder)
     */
    public void checkActivationCode(String code, ActivationCallback callback) {
    }
    
    /**
     * Initialize Firebase Analytics (placeholder)
     */
    private void initAnalytics() {
    }
    
    /**
     * Log custom event (placeholder)
     */
    public void logEvent(String eventName, String param1, String value1) {
        // Log to console
        Log.d(TAG, "Event: " + eventName + ", " + param1 + "=" + value1);
    }
}
