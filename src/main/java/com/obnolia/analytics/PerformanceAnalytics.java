/*
 * Collects app performance data: in-memory start times for named operations, plus counters and
 * duration samples persisted in a private SharedPreferences file. Callers get the single shared
 * instance from getInstance and then report events. Each record method reduces its event to
 * incrementCounter, recordMetric, or both. Counters are int entries keyed by a prefix plus a name.
 * Duration samples are JSON arrays stored under a key ending in "_metrics". The getters and
 * generateReport read those same keys back, so the key prefixes and suffixes must stay matched on
 * both sides.
 */
package com.obnolia.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Analytics for tracking app performance and cache effectiveness
 */
public class PerformanceAnalytics {

    private static final String TAG = "PerformanceAnalytics";
    private static final String PREFS_NAME = "performance_analytics";

    /**
     * Created lazily on the first getInstance call and then shared by every caller in the process.
     */
    private static PerformanceAnalytics instance;
    private final SharedPreferences prefs;
    /**
     * Start times keyed by event name, held only in memory and never persisted; an entry lives
     * from startTimer until the matching stopTimer removes it.
     */
    private final Map<String, Long> timings = new HashMap<>();

    private PerformanceAnalytics(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized on the class so that concurrent first calls still create only one instance.
     */
    public static synchronized PerformanceAnalytics getInstance(Context context) {
        if (instance == null) {
            // The application context is kept because the instance is static and outlives
            // whichever component first asked for it.
            instance = new PerformanceAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Start timing an operation
     */
    public void startTimer(String event) {
        // A second startTimer for the same event before stopTimer overwrites the earlier start
        // time.
        timings.put(event, System.currentTimeMillis());
    }

    /**
     * Stop timing and record duration
     */
    public void stopTimer(String event) {
        // Removing rather than reading means a repeated stopTimer, or one without a start, finds
        // null and records nothing.
        Long startTime = timings.remove(event);
        if (startTime != null) {
            long duration = System.currentTimeMillis() - startTime;
            // Stored under event + "_duration_metrics", which is exactly the key
            // getAverageDuration(event) reads.
            recordMetric(event + "_duration", duration);
            Log.d(TAG, event + " took " + duration + "ms");
        }
    }

    /**
     * Record cache hit
     */
    public void recordCacheHit(String cacheType) {
        incrementCounter("cache_hit_" + cacheType);
    }

    /**
     * Record cache miss
     */
    public void recordCacheMiss(String cacheType) {
        incrementCounter("cache_miss_" + cacheType);
    }

    /**
     * Record error
     */
    public void recordError(String errorType, String message) {
        incrementCounter("error_" + errorType);
        Log.e(TAG, "Error recorded: " + errorType + " - " + message);
    }

    /**
     * Record network call
     */
    public void recordNetworkCall(String endpoint, long duration, boolean success) {
        incrementCounter("network_call_" + endpoint);
        // Shares the "_duration" suffix with stopTimer, so getAverageDuration(endpoint) averages
        // these network times.
        recordMetric(endpoint + "_duration", duration);
        if (success) {
            incrementCounter("network_success_" + endpoint);
        } else {
            incrementCounter("network_fail_" + endpoint);
        }
    }

    /**
     * Record image load
     */
    public void recordImageLoad(long duration, boolean fromCache) {
        // Read back by getAverageDuration("image_load"), which the report uses for its Images load
        // time.
        recordMetric("image_load_duration", duration);
        if (fromCache) {
            incrementCounter("image_from_cache");
        } else {
            incrementCounter("image_from_network");
        }
    }

    private void incrementCounter(String key) {
        // Missing counters start from 0; apply() commits the write asynchronously.
        int current = prefs.getInt(key, 0);
        prefs.edit().putInt(key, current + 1).apply();
    }

    private void recordMetric(String key, long value) {
        try {
            // Each metric key holds a JSON array of {timestamp, value} objects as a string; a
            // missing key starts as an empty array.
            String metricsJson = prefs.getString(key + "_metrics", "[]");
            JSONArray metrics = new JSONArray(metricsJson);

            JSONObject metric = new JSONObject();
            metric.put("timestamp", System.currentTimeMillis());
            metric.put("value", value);
            metrics.put(metric);

            // Keep only the 100 most recent samples
            if (metrics.length() > 100) {
                JSONArray recent = new JSONArray();
                // For example, 101 entries copy indexes 1 to 100, dropping only the oldest sample
                // at index 0.
                for (int i = metrics.length() - 100; i < metrics.length(); i++) {
                    recent.put(metrics.get(i));
                }
                metrics = recent;
            }

            prefs.edit().putString(key + "_metrics", metrics.toString()).apply();
        } catch (Exception e) {
            // Any JSON failure is logged and that one sample is lost, so callers never see an
            // exception.
            Log.e(TAG, "Failed to record metric", e);
        }
    }

    /**
     * Get cache hit rate for a category
     */
    public double getCacheHitRate(String cacheType) {
        int hits = prefs.getInt("cache_hit_" + cacheType, 0);
        int misses = prefs.getInt("cache_miss_" + cacheType, 0);
        int total = hits + misses;
        // Returns a percentage from 0 to 100; for example, 3 hits and 1 miss give 3 / 4 * 100 =
        // 75.0. With no samples it returns 0 instead of dividing by zero.
        return total > 0 ? (double) hits / total * 100 : 0;
    }

    /**
     * Get average duration for an event
     */
    public long getAverageDuration(String event) {
        try {
            String metricsJson = prefs.getString(event + "_duration_metrics", "[]");
            JSONArray metrics = new JSONArray(metricsJson);

            // No samples yields 0, the same as the failure path below.
            if (metrics.length() == 0) return 0;

            long sum = 0;
            for (int i = 0; i < metrics.length(); i++) {
                sum += metrics.getJSONObject(i).getLong("value");
            }
            // Integer division truncates; for example, samples 10 and 15 average to 12.
            return sum / metrics.length();
        } catch (Exception e) {
            // Stored data that cannot be parsed is reported as 0, which cannot be told apart from
            // having no data.
            return 0;
        }
    }

    /**
     * Get error count for a type
     */
    public int getErrorCount(String errorType) {
        return prefs.getInt("error_" + errorType, 0);
    }

    /**
     * Generate performance report
     */
    public String generateReport() {
        StringBuilder report = new StringBuilder();
        report.append("Performance Analytics Report\n");
        report.append("===========================\n\n");

        report.append("Cache Performance:\n");
        // String.format uses the default locale, so the decimal separator can vary by device.
        report.append("  Movies: ").append(String.format("%.1f%%", getCacheHitRate("movies"))).append("\n");
        report.append("  Series: ").append(String.format("%.1f%%", getCacheHitRate("series"))).append("\n");
        report.append("  Images: ").append(String.format("%.1f%%", getCacheHitRate("images"))).append("\n\n");

        report.append("Average Load Times:\n");
        report.append("  Movies: ").append(getAverageDuration("load_movies")).append("ms\n");
        report.append("  Series: ").append(getAverageDuration("load_series")).append("ms\n");
        report.append("  Images: ").append(getAverageDuration("image_load")).append("ms\n\n");

        report.append("Errors:\n");
        report.append("  Network: ").append(getErrorCount("network")).append("\n");
        report.append("  Parse: ").append(getErrorCount("parse")).append("\n");
        report.append("  Image: ").append(getErrorCount("image")).append("\n");

        return report.toString();
    }

    /**
     * Clear all analytics data
     */
    public void clear() {
        // Removes every counter and metric array in the preferences file; in-progress timers in
        // the timings map are kept.
        prefs.edit().clear().apply();
        Log.d(TAG, "Analytics data cleared");
    }
}
