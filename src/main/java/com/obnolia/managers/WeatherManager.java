/*
 * Looks up the device's approximate location from its public IP address, then asks the Open-Meteo
 * forecast service for the current temperature at those coordinates, on a new background thread
 * for each call. fetchByIp chains both HTTP requests through the shared OkHttpClient, and
 * postSuccess and postError hand the outcome to the callback on the main looper. Coordinates from
 * the first step are required before the second runs. An unsuccessful weather response or a TLS
 * handshake failure there still reports the place name with the placeholder temperature, while
 * other exceptions end in onError.
 */
package com.obnolia.managers;

import android.text.TextUtils;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Fetches current weather for the device's IP location:
 * 1. https://ipapi.co/json -> city, country, lat, lon
 * 2. https://api.open-meteo.com/v1/forecast -> current temperature
 */
public class WeatherManager {
    private static final String TAG = "WeatherManager";
    private final OkHttpClient http = new OkHttpClient();
    private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());

    public interface Callback {
        void onSuccess(String city, String temp);
        void onError(String message);
    }

    public void fetchByIp(android.content.Context context, Callback cb) {
        new Thread(() -> {
            String city = null;
            String country = null;
            // The placeholder is kept whenever the weather response lacks a usable temperature.
            String tempText = "--\u00b0C"; // default placeholder
            Double lat = null, lon = null;
            try {
                Request ipReq = new Request.Builder()
                        .url("https://ipapi.co/json")
                        .header("User-Agent", "ObnoLia/1.0")
                        .build();
                // A non-success geo response leaves the coordinates null and leads to "Geo fail";
                // a TLS handshake failure reports an error and skips the weather request.
                try (Response ipResp = http.newCall(ipReq).execute()) {
                    if (ipResp.isSuccessful() && ipResp.body() != null) {
                        String body = ipResp.body().string();
                        JSONObject jo = new JSONObject(body);
                        city = jo.optString("city", null);
                        country = jo.optString("country_name", null);
                        // Coordinates are taken only when both keys exist, so a response with just
                        // one of them counts as a geo failure.
                        if (jo.has("latitude") && jo.has("longitude")) {
                            lat = jo.optDouble("latitude");
                            lon = jo.optDouble("longitude");
                        }
                    }
                } catch (javax.net.ssl.SSLHandshakeException e) {
                    Log.w(TAG, "SSL error fetching geo location - check device date/time: " + e.getMessage());
                    postError(cb, "Weather unavailable");
                    return;
                }
                if (lat == null || lon == null) {
                    postError(cb, "Geo fail");
                    return;
                }
                // Open-Meteo current temperature request
                String url = "https://api.open-meteo.com/v1/forecast?latitude=" + lat + "&longitude=" + lon + "&current=temperature_2m&timezone=auto";
                Request wxReq = new Request.Builder()
                        .url(url)
                        .header("User-Agent", "ObnoLia/1.0")
                        .build();
                try (Response wxResp = http.newCall(wxReq).execute()) {
                    if (wxResp.isSuccessful() && wxResp.body() != null) {
                        String body = wxResp.body().string();
                        JSONObject jo = new JSONObject(body);
                        JSONObject current = jo.optJSONObject("current");
                        if (current != null) {
                            // NaN stands in for a missing value, so a response without
                            // temperature_2m keeps the placeholder.
                            double t = current.optDouble("temperature_2m", Double.NaN);
                            if (!Double.isNaN(t)) {
                                // Math.round rounds halves upward, so 21.6 gives "22°C" and -2.5
                                // gives "-2°C".
                                long rounded = Math.round(t);
                                tempText = rounded + "\u00b0C";
                            }
                        }
                    }
                } catch (javax.net.ssl.SSLHandshakeException e) {
                    Log.w(TAG, "SSL error fetching weather - check device date/time: " + e.getMessage());
                    // Return city with placeholder temperature
                    String finalCity = !TextUtils.isEmpty(city) ? city : (country != null ? country : "");
                    postSuccess(cb, finalCity, "--\u00b0C");
                    return;
                }
                // The place name falls back from an empty city to the country name, then to an
                // empty string.
                String finalCity = !TextUtils.isEmpty(city) ? city : (country != null ? country : "");
                postSuccess(cb, finalCity, tempText);
            } catch (javax.net.ssl.SSLHandshakeException e) {
                Log.w(TAG, "Weather service SSL error - device date/time may be incorrect", e);
                postError(cb, "Weather unavailable");
            } catch (Exception e) {
                Log.e(TAG, "weather error", e);
                postError(cb, e.getMessage());
            }
        }).start();
    }

    /**
     * A null callback drops the result; otherwise the post makes the callback run on the main
     * thread rather than on the worker thread.
     */
    private void postSuccess(Callback cb, String city, String temp) {
        if (cb == null) return;
        main.post(() -> cb.onSuccess(city, temp));
    }
    private void postError(Callback cb, String msg) {
        if (cb == null) return;
        main.post(() -> cb.onError(msg));
    }
}
