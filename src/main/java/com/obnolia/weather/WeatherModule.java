/*
 * Finds the device's approximate location from its public IP, then fetches current weather for
 * those coordinates and hands a WeatherInfo to a callback on the main thread.
 * fetchWeatherForCurrentIp queues the work on one background thread, where loadWeatherInfo makes
 * two requests in order through fetchJson, since the weather request needs the coordinates from
 * the first response. That first response also supplies the place names that buildLocationDisplay
 * joins. Every failure reaches the caller as one fixed message, with details only in the log.
 */
package com.obnolia.weather;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obnolia.network.NetworkModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherModule {
    private static final String TAG = "WeatherModule";
    /**
     * The two %s slots take the coordinates as Double.toString output, so latitude 41.01 and
     * longitude 28.95 become latitude=41.01&longitude=28.95.
     */
    private static final String WEATHER_URL_TEMPLATE = "https://api.open-meteo.com/v1/forecast?latitude=%s&longitude=%s&current_weather=true&timezone=auto";
    private static final String IP_LOOKUP_URL = "https://ipapi.co/json/";
    private static final Locale LOCALE_TR = new Locale("tr", "TR");

    private final Context context;
    /**
     * One thread, so overlapping fetch calls run one after another in submission order.
     */
    private final ExecutorService executorService;
    private final Handler mainHandler;
    private final String fallbackLocation;
    private final String weatherErrorMessage;
    private final String weatherDefaultDescription;

    /**
     * Each accepted fetch call ends in exactly one of these, always on the main thread.
     */
    public interface WeatherCallback {
        void onSuccess(WeatherInfo info);
        void onError(String message);
    }

    public static class WeatherInfo {
        private final String displayLocation;
        private final String description;
        /**
         * Null when the response had no temperature; getFormattedTemperature then shows a
         * placeholder.
         */
        private final Integer temperatureC;

        public WeatherInfo(String displayLocation, String description, Integer temperatureC) {
            this.displayLocation = displayLocation;
            this.description = description;
            this.temperatureC = temperatureC;
        }

        public String getDisplayLocation() {
            return displayLocation;
        }

        public String getDescription() {
            return description;
        }

        public Integer getTemperatureC() {
            return temperatureC;
        }

        public String getFormattedTemperature() {
            if (temperatureC == null) {
                return "--°C";
            }
            // The default locale drives %d, so digits follow that locale's digit set.
            return String.format(Locale.getDefault(), "%d°C", temperatureC);
        }
    }

    public WeatherModule(Context context) {
        // Keeps only the application context, so no shorter-lived context passed in is retained.
        this.context = context.getApplicationContext();
        this.executorService = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.fallbackLocation = "Location unavailable";
        this.weatherErrorMessage = "Weather information unavailable";
        this.weatherDefaultDescription = "Weather";
    }

    public void fetchWeatherForCurrentIp(WeatherCallback callback) {
        if (callback == null) {
            return;
        }

        // Both outcomes are posted to the main looper, so callers can touch UI directly in the
        // callback.
        executorService.execute(() -> {
            try {
                WeatherInfo info = loadWeatherInfo();
                if (info != null) {
                    mainHandler.post(() -> callback.onSuccess(info));
                } else {
                    mainHandler.post(() -> callback.onError(weatherErrorMessage));
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to load weather info", e);
                mainHandler.post(() -> callback.onError(weatherErrorMessage));
            }
        });
    }

    public void shutdown() {
        // Interrupts a running fetch; any later fetch call is rejected by the executor with
        // RejectedExecutionException.
        executorService.shutdownNow();
    }

    private WeatherInfo loadWeatherInfo() throws IOException, JSONException {
        JSONObject ipData = fetchJson(IP_LOOKUP_URL);
        if (ipData == null) {
            throw new IOException("IP lookup failed");
        }

        // The IP service can answer successfully with an error flag; its reason becomes the
        // exception message, which is only logged.
        if (ipData.optBoolean("error", false)) {
            String reason = ipData.optString("reason", "Unknown IP error");
            throw new IOException(reason);
        }

        // NaN marks a missing or non-numeric field, since 0.0 is a real coordinate.
        double latitude = ipData.optDouble("latitude", Double.NaN);
        double longitude = ipData.optDouble("longitude", Double.NaN);
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            throw new IOException("Invalid coordinates from IP service");
        }

        String weatherUrl = String.format(Locale.US, WEATHER_URL_TEMPLATE, latitude, longitude);
        JSONObject weatherData = fetchJson(weatherUrl);
        if (weatherData == null) {
            throw new IOException("Weather service response empty");
        }

        JSONObject currentWeather = weatherData.optJSONObject("current_weather");
        if (currentWeather == null) {
            throw new IOException("Current weather missing");
        }

        double temperature = currentWeather.optDouble("temperature", Double.NaN);
        // MIN_VALUE marks a missing code and falls to the default label below.
        int weatherCode = currentWeather.optInt("weathercode", Integer.MIN_VALUE);

        Integer temperatureValue = null;
        if (!Double.isNaN(temperature)) {
            // Rounds half up: 21.5 gives 22, -0.5 gives 0.
            temperatureValue = (int) Math.round(temperature);
        }

        String description = mapWeatherCodeToDescription(weatherCode);
        String location = buildLocationDisplay(ipData);

        return new WeatherInfo(location, description, temperatureValue);
    }

    /**
     * Returns the parsed body or throws; a non-2xx status or absent body throws IOException, and a
     * body that is not a JSON object throws JSONException.
     */
    private JSONObject fetchJson(String urlString) throws IOException, JSONException {
        OkHttpClient client = NetworkModule.getClient(context);
        Request request = new Request.Builder()
                .url(urlString)
                .get()
                .header("Accept", "application/json")
                .build();

        try (Response resp = client.newCall(request).execute()) {
            if (!resp.isSuccessful() || resp.body() == null) {
                throw new IOException("Request failed with code: " + (resp != null ? resp.code() : -1));
            }
            StringBuilder responseBuilder = new StringBuilder();
            // Lines are joined without separators; JSON treats the dropped newlines as whitespace,
            // so parsing is unaffected.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(resp.body().byteStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
            }
            return new JSONObject(responseBuilder.toString());
        }
    }

    /**
     * Example: city Ankara, region Ankara, country Turkey become ANKARA, ANKARA, TURKEY; region is
     * skipped as equal to city, giving "ANKARA · TURKEY".
     */
    private String buildLocationDisplay(JSONObject ipData) {
        String city = sanitizeForDisplay(ipData.optString("city", ""));
        String region = sanitizeForDisplay(ipData.optString("region", ""));
        String country = sanitizeForDisplay(ipData.optString("country_name", ""));

        StringBuilder builder = new StringBuilder();
        if (!city.isEmpty()) {
            builder.append(city);
        }
        if (!region.isEmpty() && !region.equalsIgnoreCase(city)) {
            if (builder.length() > 0) {
                builder.append(" · ");
            }
            builder.append(region);
        }
        // With no city or region the country stands alone; otherwise it is appended unless it
        // equals the region.
        if (builder.length() == 0 && !country.isEmpty()) {
            builder.append(country);
        } else if (builder.length() > 0 && !country.isEmpty() && !country.equalsIgnoreCase(region)) {
            builder.append(" · ").append(country);
        }

        // All three names empty gives the fixed fallback text.
        if (builder.length() == 0) {
            builder.append(fallbackLocation);
        }

        return builder.toString();
    }

    private String sanitizeForDisplay(String raw) {
        if (raw == null) {
            return "";
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        // Turkish rules map dotted i to İ, so "istanbul" becomes "İSTANBUL"; comparisons in
        // buildLocationDisplay happen on these uppercased forms.
        return trimmed.toUpperCase(LOCALE_TR);
    }

    private String mapWeatherCodeToDescription(int code) {
        switch (code) {
            case 0:
                return "CLEAR";
            case 1:
            case 2:
                return "PARTLY CLOUDY";
            case 3:
                return "CLOUDY";
            case 45:
            case 48:
                return "FOGGY";
            case 51:
            case 53:
            case 55:
                return "DRIZZLE";
            case 56:
            case 57:
                return "FREEZING DRIZZLE";
            case 61:
            case 63:
            case 65:
                return "RAIN";
            case 66:
            case 67:
                return "FREEZING RAIN";
            case 71:
            case 73:
            case 75:
                return "SNOW";
            case 77:
                return "SNOW GRAINS";
            case 80:
            case 81:
            case 82:
                return "SHOWER";
            case 85:
            case 86:
                return "SNOW SHOWER";
            case 95:
                return "THUNDERSTORM";
            case 96:
            case 99:
                return "HAIL THUNDERSTORM";
            default:
                // Any unlisted code, including the missing-code sentinel, yields the generic
                // label.
                return weatherDefaultDescription;
        }
    }
}
