package com.obnolia.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Device Optimizer
 * Provides device-specific optimizations for low-end devices
 */
public class DeviceOptimizer {
    
    private static final String TAG = "DeviceOptimizer";
    
    // RAM thresholds (in GB)
    private static final int LOW_RAM_THRESHOLD_GB = 2;  // < 2GB = low-end device
    
    // Cached values
    private static Boolean isLowMemoryDevice = null;
    
    /**
     * Check if device is low-memory (< 2GB RAM)
     */
    public static boolean isLowMemoryDevice(Context context) {
        // The result is cached in a static field for the process lifetime, including the fallback
        // after a failure. Access is not synchronized.
        if (isLowMemoryDevice != null) {
            return isLowMemoryDevice;
        }
        
        try {
            // A null from getSystemService falls through to the false default.
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memInfo);
                
                // Get total RAM in GB
                long totalRamGB = memInfo.totalMem / (1024 * 1024 * 1024);
                
                // Integer division truncates. Example: a totalMem of 1.8 GiB gives 1, so the
                // device counts as low memory; 2.0 GiB gives 2, not low.
                isLowMemoryDevice = totalRamGB < LOW_RAM_THRESHOLD_GB;
                Log.d(TAG, "Device RAM: " + totalRamGB + "GB, Low memory: " + isLowMemoryDevice);
                
                return isLowMemoryDevice;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking memory", e);
        }
        
        // Default to false if can't determine
        isLowMemoryDevice = false;
        // A failed check is cached as false, so it is not retried.
        return false;
    }
    
    /**
     * Get optimal thread count for device
     */
    public static int getOptimalThreadCount() {
        // This reads only the cached flag. Until isLowMemoryDevice(Context) has run, this method
        // and the getters below return the higher values.
        if (isLowMemoryDevice != null && isLowMemoryDevice) {
            return 2; // Low-end devices: 2 threads
        }
        return 4; // High-end devices: 4 threads
    }
    
    /**
     * Get optimal chunk size for adapter
     */
    public static int getOptimalChunkSize() {
        if (isLowMemoryDevice != null && isLowMemoryDevice) {
            return 500; // Low-end devices: smaller chunks
        }
        return 1000; // High-end devices: larger chunks
    }
    
    /**
     * Get optimal image cache size (MB)
     */
    public static int getOptimalImageCacheSize() {
        if (isLowMemoryDevice != null && isLowMemoryDevice) {
            return 50; // Low-end devices: 50MB
        }
        return 150; // High-end devices: 150MB
    }
    
    /**
     * Check if device should use aggressive memory management
     */
    public static boolean shouldUseAggressiveMemoryManagement() {
        return isLowMemoryDevice != null && isLowMemoryDevice;
    }
    
    /**
     * Get optimal splash duration
     */
    public static int getSplashDuration() {
        // Fixed duration of 1.5s
        return 1500;
    }
    
    /**
     * Check if device should skip animations
     */
    public static boolean shouldSkipAnimations() {
        return false;
    }
    
    /**
     * Get device optimization summary (for logging)
     */
    public static String getDeviceInfo() {
        return String.format(
            "Model: %s, Manufacturer: %s, Android: %s",
            Build.MODEL,
            Build.MANUFACTURER,
            Build.VERSION.RELEASE
        );
    }
    
    /**
     * Log optimization settings
     */
    public static void logOptimizationSettings(Context context) {
        Log.d(TAG, "=== Device Optimization Settings ===");
        Log.d(TAG, getDeviceInfo());
        // Called before the getters below so they log values based on detection rather than on the
        // unset default.
        Log.d(TAG, "Low Memory Device: " + isLowMemoryDevice(context));
        Log.d(TAG, "Optimal Thread Count: " + getOptimalThreadCount());
        Log.d(TAG, "Optimal Chunk Size: " + getOptimalChunkSize());
        Log.d(TAG, "Image Cache Size: " + getOptimalImageCacheSize() + "MB");
        Log.d(TAG, "Aggressive Memory Mgmt: " + shouldUseAggressiveMemoryManagement());
        Log.d(TAG, "Splash Duration: " + getSplashDuration() + "ms");
        Log.d(TAG, "Skip Animations: " + shouldSkipAnimations());
        Log.d(TAG, "===================================");
    }
}
