/*
 * Collects cache hit rates, average durations and error counts from PerformanceAnalytics into one
 * plain-text report with a verdict for each section, then saves it as a text file in the app's
 * external files area and returns it. runAllTests drives everything in a fixed order: it clears
 * the shared testReport builder, then writes the header, timestamp, four test sections and
 * summary, then saves. Every private helper appends to that same builder, so the order of calls is
 * the order of the text in the report. resetAnalytics is separate and wipes the analytics data
 * that later runs will read.
 */
package com.obnolia.test;

import android.content.Context;
import android.util.Log;

import com.obnolia.analytics.PerformanceAnalytics;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class for testing optimization improvements
 * Use this to verify performance improvements in development
 */
public class OptimizationTestHelper {
    private static final String TAG = "OptimizationTest";
    private final Context context;
    /**
     * Source of every figure in the report; clearing it through resetAnalytics changes what the
     * next runAllTests call reports.
     */
    private final PerformanceAnalytics analytics;
    /**
     * Every runAllTests call clears this builder first, so each run returns and saves only its own
     * report.
     */
    private final StringBuilder testReport;
    
    public OptimizationTestHelper(Context context) {
        this.context = context;
        this.analytics = PerformanceAnalytics.getInstance(context);
        this.testReport = new StringBuilder();
    }
    
    /**
     * Run all optimization tests and generate report
     */
    public String runAllTests() {
        testReport.setLength(0);
        addHeader("OPTIMIZATION TEST REPORT");
        addTimestamp();
        
        // Test 1: Cache Performance
        testCachePerformance();
        
        // Test 2: Loading Times
        testLoadingTimes();
        
        // Test 3: Error Tracking
        testErrorTracking();
        
        // Test 4: Analytics Metrics
        testAnalyticsMetrics();
        
        // Summary
        generateSummary();
        
        // The text is captured before saving, and save failures are only logged, so the caller
        // gets the report even if writing the file fails.
        String report = testReport.toString();
        saveReportToFile(report);
        
        return report;
    }
    
    private void testCachePerformance() {
        addSection("CACHE PERFORMANCE TEST");
        
        // Test movie cache hit rate
        double moviesCacheRate = analytics.getCacheHitRate("movies");
        double seriesCacheRate = analytics.getCacheHitRate("series");
        double imagesCacheRate = analytics.getCacheHitRate("images");
        
        addMetric("Movie Cache Hit Rate", String.format("%.1f%%", moviesCacheRate));
        addMetric("Series Cache Hit Rate", String.format("%.1f%%", seriesCacheRate));
        addMetric("Image Cache Hit Rate", String.format("%.1f%%", imagesCacheRate));
        
        // Only one of movies or series needs at least 50; the image rate is printed but never
        // judged, so movies 40 and series 55 gives PASS.
        boolean passed = moviesCacheRate >= 50.0 || seriesCacheRate >= 50.0;
        addResult("Cache Performance", passed ? "PASS" : "FAIL");
        
        Log.d(TAG, "Cache test: Movies=" + moviesCacheRate + "%, Series=" + seriesCacheRate + "%");
    }
    
    private void testLoadingTimes() {
        addSection("LOADING TIME TEST");
        
        long moviesLoadTime = analytics.getAverageDuration("load_movies");
        long seriesLoadTime = analytics.getAverageDuration("load_series");
        long imageLoadTime = analytics.getAverageDuration("image_load");
        
        addMetric("Average Movie Load", moviesLoadTime + "ms");
        addMetric("Average Series Load", seriesLoadTime + "ms");
        addMetric("Average Image Load", imageLoadTime + "ms");
        
        // Target: movies or series < 2000ms
        boolean passed = (moviesLoadTime < 2000 && moviesLoadTime > 0) || 
                        (seriesLoadTime < 2000 && seriesLoadTime > 0);
        // The greater-than-zero checks stop a zero average from passing, so movies or series must
        // average between 1 and 1999 ms; image load time is shown only.
        addResult("Loading Times", passed ? "PASS" : "FAIL");
        
        Log.d(TAG, "Load times: Movies=" + moviesLoadTime + "ms, Series=" + seriesLoadTime + "ms");
    }
    
    private void testErrorTracking() {
        addSection("ERROR TRACKING TEST");
        
        int networkErrors = analytics.getErrorCount("network");
        int parseErrors = analytics.getErrorCount("parse");
        int imageErrors = analytics.getErrorCount("image");
        int totalErrors = networkErrors + parseErrors + imageErrors;
        
        addMetric("Network Errors", String.valueOf(networkErrors));
        addMetric("Parse Errors", String.valueOf(parseErrors));
        addMetric("Image Errors", String.valueOf(imageErrors));
        addMetric("Total Errors", String.valueOf(totalErrors));
        
        // Fewer than 10 errors across the three categories; reaching 10 prints WARN rather than
        // FAIL.
        boolean passed = totalErrors < 10;
        addResult("Error Tracking", passed ? "PASS" : "WARN");
        
        Log.d(TAG, "Errors: Network=" + networkErrors + ", Parse=" + parseErrors + 
              ", Image=" + imageErrors);
    }
    
    private void testAnalyticsMetrics() {
        addSection("ANALYTICS METRICS TEST");
        
        String fullReport = analytics.generateReport();
        // The analytics report is inserted verbatim under its section heading, without the metric
        // or result formatting the other sections use.
        testReport.append(fullReport).append("\n\n");
        
        Log.d(TAG, "Full analytics report:\n" + fullReport);
    }
    
    /**
     * Queries analytics again instead of reusing the values from the earlier sections, so the
     * summary reflects the data at the moment it runs.
     */
    private void generateSummary() {
        addSection("TEST SUMMARY");
        
        // Calculate overall metrics
        double avgCacheRate = (analytics.getCacheHitRate("movies") + 
                              analytics.getCacheHitRate("series")) / 2.0;
        
        // Long division truncates, so averages of 1500 and 2501 give 2000; a zero on one side
        // pulls the mean down, so 0 and 3000 give 1500.
        long avgLoadTime = (analytics.getAverageDuration("load_movies") + 
                           analytics.getAverageDuration("load_series")) / 2;
        
        int totalErrors = analytics.getErrorCount("network") + 
                         analytics.getErrorCount("parse") + 
                         analytics.getErrorCount("image");
        
        addMetric("Overall Cache Rate", String.format("%.1f%%", avgCacheRate));
        addMetric("Overall Load Time", avgLoadTime + "ms");
        addMetric("Total Errors", String.valueOf(totalErrors));
        
        // Overall pass/fail
        boolean overallPass = avgCacheRate >= 30.0 && avgLoadTime < 3000 && totalErrors < 20;
        // All three limits must hold, and two are looser than in the sections: movies 35% and
        // series 40% fail the cache section but average 37.5, which passes the cache part here.
        addResult("OVERALL TEST", overallPass ? "PASS" : "REVIEW NEEDED");
    }
    
    private void addHeader(String title) {
        testReport.append("=".repeat(60)).append("\n");
        testReport.append(title).append("\n");
        testReport.append("=".repeat(60)).append("\n\n");
    }
    
    private void addSection(String section) {
        testReport.append("\n").append("-".repeat(60)).append("\n");
        testReport.append(section).append("\n");
        testReport.append("-".repeat(60)).append("\n");
    }
    
    private void addMetric(String name, String value) {
        // Pads the name to 25 characters, left-aligned, so the colons line up, as in "  Network
        // Errors           : 3".
        testReport.append(String.format("  %-25s: %s\n", name, value));
    }
    
    private void addResult(String test, String status) {
        // Puts a blank line before each verdict and the status first, as in "[PASS] Cache
        // Performance".
        testReport.append(String.format("\n  [%s] %s\n", status, test));
    }
    
    private void addTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        testReport.append("Test Date: ").append(sdf.format(new Date())).append("\n\n");
    }
    
    private void saveReportToFile(String report) {
        try {
            // Reports go in a test_reports folder under the app's external files directory, which
            // is created on the first save.
            File reportDir = new File(context.getExternalFilesDir(null), "test_reports");
            if (!reportDir.exists()) {
                reportDir.mkdirs();
            }
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            // The name has one-second resolution, so two runs in the same second write the same
            // file, and the later run replaces the earlier one.
            String filename = "optimization_test_" + sdf.format(new Date()) + ".txt";
            File reportFile = new File(reportDir, filename);
            
            FileWriter writer = new FileWriter(reportFile);
            writer.write(report);
            writer.close();
            
            Log.d(TAG, "Test report saved to: " + reportFile.getAbsolutePath());
        } catch (Exception e) {
            // Every exception ends here and is only logged, so runAllTests still returns the
            // report.
            Log.e(TAG, "Failed to save test report", e);
        }
    }
    
    /**
     * Clear all analytics data
     */
    public void resetAnalytics() {
        analytics.clear();
        Log.d(TAG, "Analytics data cleared");
    }
}
