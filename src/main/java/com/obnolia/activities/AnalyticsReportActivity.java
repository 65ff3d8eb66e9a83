/*
 * Shows a text report from PerformanceAnalytics and lets the user refresh it, clear the collected
 * data, or run OptimizationTestHelper's tests, whose text output replaces the report in the same
 * view. Tests run on a separate thread and post their result back to the UI thread.
 */
package com.obnolia.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obnolia.R;
import com.obnolia.analytics.PerformanceAnalytics;
import com.obnolia.test.OptimizationTestHelper;

/**
 * Activity to display performance analytics and test results
 */
public class AnalyticsReportActivity extends AppCompatActivity {
    
    private TextView reportTextView;
    private Button runTestButton;
    private Button clearDataButton;
    private Button refreshButton;
    private PerformanceAnalytics analytics;
    private OptimizationTestHelper testHelper;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analytics_report);
        
        initializeViews();
        initializeAnalytics();
        setupListeners();
        loadReport();
    }
    
    private void initializeViews() {
        reportTextView = findViewById(R.id.reportTextView);
        runTestButton = findViewById(R.id.runTestButton);
        clearDataButton = findViewById(R.id.clearDataButton);
        refreshButton = findViewById(R.id.refreshButton);
    }
    
    private void initializeAnalytics() {
        analytics = PerformanceAnalytics.getInstance(this);
        testHelper = new OptimizationTestHelper(this);
    }
    
    private void setupListeners() {
        runTestButton.setOnClickListener(v -> runTests());
        
        clearDataButton.setOnClickListener(v -> clearData());
        
        refreshButton.setOnClickListener(v -> loadReport());
    }
    
    private void loadReport() {
        String report = analytics.generateReport();
        reportTextView.setText(report);
    }
    
    private void runTests() {
        // The button stays disabled and relabelled until the tests finish, so a second tap cannot
        // start another test thread meanwhile.
        runTestButton.setEnabled(false);
        runTestButton.setText(R.string.running_tests);
        
        // runAllTests runs off the UI thread; only the view updates and the toast are posted back
        // with runOnUiThread, because views must be touched on the main thread.
        new Thread(() -> {
            String testReport = testHelper.runAllTests();
            
            runOnUiThread(() -> {
                reportTextView.setText(testReport);
                runTestButton.setEnabled(true);
                runTestButton.setText(R.string.run_tests);
                Toast.makeText(this, R.string.tests_completed, Toast.LENGTH_SHORT).show();
            });
        }).start();
    }
    
    private void clearData() {
        analytics.clear();
        // After clearing, the view shows a fixed message rather than a regenerated report; Refresh
        // calls loadReport to show the new state.
        reportTextView.setText(R.string.analytics_cleared);
        Toast.makeText(this, R.string.analytics_cleared, Toast.LENGTH_SHORT).show();
    }
}
