/*
 * Shows an error message and offers two ways out. The text comes from the error_message extra, or
 * from the network_error string when that is absent. Retry starts LoadingActivity and closes this
 * screen, and Exit finishes every activity in the task.
 */
package com.obnolia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obnolia.R;

public class ErrorActivity extends AppCompatActivity {
    private static final String TAG = "ErrorActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        
        // Get error message from intent
        String errorMessage = getIntent().getStringExtra("error_message");
        // Only null falls back. An empty string is shown as it is.
        if (errorMessage == null) {
            errorMessage = getString(R.string.network_error);
        }
        
        // Display error message
        TextView errorMessageView = findViewById(R.id.error_message);
        // The view lookup is null-checked, so a layout without this id still opens without
        // crashing.
        if (errorMessageView != null) {
            errorMessageView.setText(errorMessage);
        }
        
        // Setup buttons
        setupButtons();
    }
    
    private void setupButtons() {
        LinearLayout buttonsContainer = findViewById(R.id.buttons_container);
        // Without the container no buttons are added, and the screen can only be left with Back.
        if (buttonsContainer == null) return;
        
        // Clear existing buttons
        buttonsContainer.removeAllViews();
        
        // Add Retry button
        Button retryButton = new Button(this);
        retryButton.setText(getString(R.string.retry));
        retryButton.setOnClickListener(v -> retryConnection());
        buttonsContainer.addView(retryButton);
        
        // Add Exit button
        Button exitButton = new Button(this);
        exitButton.setText(getString(R.string.exit));
        exitButton.setOnClickListener(v -> exitApp());
        buttonsContainer.addView(exitButton);
    }
    
    private void retryConnection() {
        // Log retry action
        Log.d(TAG, "Retry clicked");
        
        // Navigate to LoadingActivity to retry
        Intent intent = new Intent(this, LoadingActivity.class);
        startActivity(intent);
        // This screen finishes so that Back from the loading screen does not return to the old
        // error.
        finish();
    }
    
    private void exitApp() {
        // Log exit action
        Log.d(TAG, "Exit clicked");
        
        // Close all activities in the task
        try {
            // Any exception is swallowed, so a failed exit simply leaves the screen open.
            finishAffinity();
        } catch (Exception e) {
            // Ignore
        }
    }
}
