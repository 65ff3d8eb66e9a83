package com.obnolia.utils;

/**
 * Deprecated facade kept for backwards compatibility. Weather is served
 * via managers.WeatherManager; this class always reports an error.
 */
public class WeatherModule {
    public interface WeatherCallback {
        void onWeatherResult(String location, int tempCelsius, String description);
        void onWeatherError(String error);
    }

    /** Always reports an error to the callback. */
    public static void getCurrentWeather(WeatherCallback cb) {
        // The callback receives onWeatherError synchronously on the caller's thread;
        // onWeatherResult is never called. A null callback does nothing.
        if (cb != null) cb.onWeatherError("Deprecated: use com.obnolia.weather.WeatherModule via managers.WeatherManager");
    }
}
