/*
 * LoadingManager sends a MAC address and device key to TvixApiService and turns the result into
 * calls on a ValidationCallback. A successful reply is flattened into a JSON object, cached under
 * "api_data" in the "tvix_data" preferences, and classified by analyzeResponse. A plain error
 * reclassifies that cached copy, so the last good reply can be reused when the fetch fails.
 * Validation errors are mapped straight from their type. The save helpers and static utilities all
 * use the same preferences file.
 */
package com.obnolia.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obnolia.services.TvixApiService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LoadingManager {
    
    private Context context;
    private ExecutorService executorService;
    private TvixApiService apiService;
    private DeviceManager deviceManager;

    // Callback interfaces
    public interface ValidationCallback {
        void onSuccess(Object apiResponse);
        void onExpiredAccount();
        void onTrialAccount(String expireDate);
        void onNoPlaylist();
        void onNetworkError();
    }

    /**
     * Each instance builds its own TvixApiService and DeviceManager from the given context, so the
     * context must be usable for SharedPreferences access.
     */
    public LoadingManager(Context context) {
        this.context = context;
        this.executorService = Executors.newCachedThreadPool();
        this.apiService = new TvixApiService(context);
        this.deviceManager = new DeviceManager(context);
    }

    public String getMacAddress() {
        return deviceManager.getDeviceMacAddress();
    }

    public String generateDeviceKey() {
        return deviceManager.getDeviceKey();
    }

    /**
     * Writes the given credentials into the DeviceInfo from deviceManager before handing it to
     * fetchPlaylistInformation. The outcome arrives through one of the three service callbacks
     * below.
     */
    public void validateDevice(String macAddress, String deviceKey, ValidationCallback callback) {
        // Update device info with the provided credentials
        DeviceManager.DeviceInfo deviceInfo = deviceManager.getDeviceInfo();
        deviceInfo.macAddress = macAddress;
        deviceInfo.deviceKey = deviceKey;
        
        Log.d("TVIX", "Validating device with MAC: " + macAddress);
        
        apiService.fetchPlaylistInformation(deviceInfo, new TvixApiService.PlaylistInfoCallback() {
            @Override
            public void onSuccess(TvixApiService.PlaylistInfoResponse response) {
                Log.d("TVIX", "API Success: " + response.toString());
                
                try {
                    // Convert TvixApiService.PlaylistInfoResponse to JSONObject
                    JSONObject responseJson = new JSONObject();
                    responseJson.put("expire_date", response.expireDate);
                    responseJson.put("is_trial", response.isTrial);
                    responseJson.put("has_own_playlist", response.hasOwnPlaylist);
                    responseJson.put("device_key", response.deviceKey);
                    // Always false here, so the JSON built here and cached never takes the expired
                    // branch in analyzeResponse. Expiry from this fetch reaches the caller only
                    // via onValidationError with type EXPIRED.
                    responseJson.put("is_expired", false);
                    
                    // Save API data
                    saveToPreferences("api_data", responseJson.toString());
                    
                    // Process the response
                    analyzeResponse(responseJson, callback);
                } catch (Exception e) {
                    Log.e("TVIX", "Error converting API response", e);
                    // Nothing is cached when the conversion fails, so the previous "api_data"
                    // value stays in place.
                    callback.onNetworkError();
                }
            }
            
            @Override
            public void onError(String error) {
                Log.e("TVIX", "API Error: " + error);
                
                // Try to use cached data if available
                String cachedData = getFromPreferences("api_data", null);
                // A null value means no successful reply has been saved yet. Unparsable cached
                // JSON is only logged and falls through to onNetworkError.
                if (cachedData != null) {
                    try {
                        JSONObject cachedResponse = new JSONObject(cachedData);
                        analyzeResponse(cachedResponse, callback);
                        return;
                    } catch (Exception e) {
                        Log.e("TVIX", "Error parsing cached data", e);
                    }
                }
                
                callback.onNetworkError();
            }
            
            @Override
            public void onValidationError(TvixApiService.ValidationResult validationResult) {
                Log.w("TVIX", "Validation Error: " + validationResult.type + " - " + validationResult.data);
                
                switch (validationResult.type) {
                    case "EXPIRED":
                        callback.onExpiredAccount();
                        break;
                    case "TRIAL":
                        // A null payload becomes an empty string, so onTrialAccount never receives
                        // null from this path.
                        String expireDate = validationResult.data != null ? validationResult.data : "";
                        callback.onTrialAccount(expireDate);
                        break;
                    case "NO_PLAYLIST":
                        callback.onNoPlaylist();
                        break;
                    default:
                        // Any other error type is shown as a network error
                        callback.onNetworkError();
                        break;
                }
            }
        });
    }

    /**
     * Checks run in a fixed order: expired, then is_trial of 2, then playlist presence, then the
     * trial fallback. For example, is_trial=2 with no playlist gives onNoPlaylist. is_trial=1 with
     * no playlist gives onTrialAccount. is_trial=0 with a playlist gives onSuccess.
     */
    private void analyzeResponse(JSONObject response, ValidationCallback callback) {
        try {
            Log.d("TVIX", "=== ANALYZE RESPONSE START ===");
            Log.d("TVIX", "Full JSON Response: " + response.toString());
            
            boolean isExpired = response.optBoolean("is_expired", false);
            boolean hasPlaylist = response.optBoolean("has_own_playlist", false);
            // A missing key reads as 0, which never matches the special value checked below.
            int isTrial = response.optInt("is_trial", 0);
            
            Log.d("TVIX", "analyzeResponse: isExpired=" + isExpired + ", hasPlaylist=" + hasPlaylist + ", isTrial=" + isTrial);
            
            Log.d("TVIX", "=== DECISION LOGIC ===");
            
            // Priority order (most specific to least specific)
            
            if (isExpired) {
                Log.d("TVIX", "DECISION: Account Expired -> onExpiredAccount()");
                callback.onExpiredAccount();
                return;
            }
            
            // Only this value separates "no playlist" from "trial". With any other is_trial and no
            // playlist, control reaches the trial fallback instead.
            if (isTrial == 2) {
                // Need playlist to determine success vs no playlist
                if (hasPlaylist) {
                    Log.d("TVIX", "DECISION: SUCCESS -> saveCustomerData() and onSuccess()");
                    saveCustomerData(response);
                    callback.onSuccess(response);
                    return;
                } else {
                    Log.d("TVIX", "DECISION: No Playlist (hasPlaylist=" + hasPlaylist + ") -> onNoPlaylist()");
                    callback.onNoPlaylist();
                    return;
                }
            }
            
            // Reached for any is_trial other than 2. Having a playlist alone is enough for success
            // here.
            if (hasPlaylist) {
                // If trial but has playlist, treat as success
                Log.d("TVIX", "DECISION: Trial but has playlist -> SUCCESS (like continue_trial=true)");
                saveCustomerData(response);
                callback.onSuccess(response);
                return;
            }
            
            // Default: Trial Account
            String expireDate = response.optString("expire_date", "");
            // A missing expire_date is passed on as an empty string.
            Log.d("TVIX", "DECISION: Trial Account (isTrial=" + isTrial + ") -> onTrialAccount()");
            callback.onTrialAccount(expireDate);
            
        } catch (Exception e) {
            Log.e("LoadingManager", "Error analyzing response", e);
            // Any exception in the block, including one thrown by a callback method, ends up as
            // onNetworkError.
            callback.onNetworkError();
        }
    }

    private void saveToPreferences(String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    private String getFromPreferences(String key, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    /**
     * Checks only the MAC format: null or empty input returns false. Six two-digit hex groups
     * separated by ':' or '-' pass, and separators may be mixed. So "AA:BB-CC:DD:EE:FF" passes,
     * while "AABBCCDDEEFF" fails.
     */
    public static boolean validateServer(String macAddress) {
        if (macAddress == null || macAddress.isEmpty()) {
            return false;
        }
        
        String macPattern = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$";
        if (!macAddress.matches(macPattern)) {
            return false;
        }
        
        return true;
    }

    /**
     * Static, so it needs no LoadingManager instance. It writes the demo flags into the same
     * "tvix_data" file that the instance methods use.
     */
    public static void loadDemoPlaylist(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("playlist_type", "demo");
        editor.putBoolean("is_demo_user", true);
        editor.apply();
    }

    /**
     * Stores playlist_urls only when the key is present. The object built in validateDevice has no
     * such key, so on that path the commit runs with no changes. If playlist_urls is not a JSON
     * array, getJSONArray throws, apply is skipped, and the error is only logged.
     */
    public void saveCustomerData(JSONObject customerData) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("tvix_data", Context.MODE_PRIVATE).edit();
            if (customerData.has("playlist_urls")) {
                editor.putString("playlist_urls", customerData.getJSONArray("playlist_urls").toString());
            }
            editor.apply();
        } catch (Exception e) {
            Log.e("LoadingManager", "Error saving customer data", e);
        }
    }
}
