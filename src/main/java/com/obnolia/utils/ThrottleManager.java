package com.obnolia.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Throttle Manager - Prevents function spam
 * Features:
 * - Time-based throttling
 * - Debouncing support
 */
public class ThrottleManager {
    private static final String TAG = "ThrottleManager";
    
    /**
     * Keys are per instance, so the same key in two instances is throttled separately.
     */
    private final Map<String, Long> lastCallTimes = new HashMap<>();
    private final long throttleDelay;
    
    // Singleton instance for global usage
    private static ThrottleManager throttleInstance;
    private static final long DEFAULT_THROTTLE_DELAY = 500; // 500ms default
    private static final long DEFAULT_DEBOUNCE_DELAY = 300; // 300ms default
    
    /**
     * Constructor with custom delay
     */
    public ThrottleManager(long delayMs) {
        this.throttleDelay = delayMs;
    }
    
    /**
     * Constructor with default delay
     */
    public ThrottleManager() {
        this(DEFAULT_THROTTLE_DELAY);
    }
    
    /**
     * Get global throttle instance
     */
    public static synchronized ThrottleManager getThrottle() {
        if (throttleInstance == null) {
            throttleInstance = new ThrottleManager(DEFAULT_THROTTLE_DELAY);
        }
        return throttleInstance;
    }
    
    /**
     * Get custom throttle instance
     */
    public static ThrottleManager getThrottle(long delayMs) {
        // Each call returns a new instance with empty history. Keep the reference to throttle
        // across calls.
        return new ThrottleManager(delayMs);
    }
    
    /**
     * Check if action should be allowed
     * @param key Unique key for the action
     * @return true if allowed, false if throttled
     */
    public boolean shouldAllow(String key) {
        long now = System.currentTimeMillis();
        Long lastCall = lastCallTimes.get(key);
        
        // The comparison is strict: with 500 ms and a last allowed call at 1000, a call at 1500 is
        // blocked and 1501 passes. Blocked calls do not move the timestamp, so the window counts
        // from the last allowed call. Time is wall-clock, so setting the clock back keeps a key
        // blocked longer.
        if (lastCall == null || (now - lastCall) > throttleDelay) {
            lastCallTimes.put(key, now);
            return true;
        }
        
        Log.v(TAG, "Throttled: " + key + " (too soon, wait " + 
              (throttleDelay - (now - lastCall)) + "ms)");
        return false;
    }
    
    /**
     * Execute action with throttling
     */
    public boolean execute(String key, Runnable action) {
        // The key is stamped before action runs, so a throwing action still uses up the slot.
        // action runs on the caller's thread.
        if (shouldAllow(key)) {
            action.run();
            return true;
        }
        return false;
    }
    
    /**
     * Clear throttle for key
     */
    public void clear(String key) {
        lastCallTimes.remove(key);
    }
    
    /**
     * Clear all throttles
     */
    public void clearAll() {
        lastCallTimes.clear();
    }
    
    // ==========================================
    // DEBOUNCE SUPPORT
    // ==========================================
    
    private static DebounceManager debounceInstance;
    
    /**
     * Debounce Manager - Delays execution until calls stop
     */
    public static class DebounceManager {
        /**
         * Bound to the main looper, so debounced actions run on the UI thread whatever thread
         * called debounce.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Map<String, Runnable> pendingRunnables = new HashMap<>();
        private final long debounceDelay;
        
        public DebounceManager(long delayMs) {
            this.debounceDelay = delayMs;
        }
        
        public DebounceManager() {
            this(DEFAULT_DEBOUNCE_DELAY);
        }
        
        /**
         * Debounce an action
         */
        public synchronized void debounce(String key, Runnable action) {
            // Cancel existing runnable
            cancel(key);
            
            // Create new runnable
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (DebounceManager.this) {
                        if (pendingRunnables.get(key) == this) {
                            pendingRunnables.remove(key);
                        }
                    }
                    action.run();
                }
            };
            
            // cancel(key) runs first, so only the newest action per key survives. With 300 ms,
            // calls at 0, 100 and 250 ms run only the last action, once, at about 550 ms.
            pendingRunnables.put(key, runnable);
            handler.postDelayed(runnable, debounceDelay);
            
            Log.v(TAG, "Debounced: " + key + " (will execute in " + debounceDelay + "ms)");
        }
        
        /**
         * Cancel pending action
         */
        public synchronized void cancel(String key) {
            Runnable pending = pendingRunnables.remove(key);
            if (pending != null) {
                handler.removeCallbacks(pending);
                Log.v(TAG, "Cancelled debounce: " + key);
            }
        }
        
        /**
         * Cancel all pending actions
         */
        public synchronized void cancelAll() {
            for (Runnable runnable : pendingRunnables.values()) {
                handler.removeCallbacks(runnable);
            }
            pendingRunnables.clear();
            Log.v(TAG, "Cancelled all debounces");
        }
    }
    
    /**
     * Get global debounce instance
     */
    public static synchronized DebounceManager getDebounce() {
        if (debounceInstance == null) {
            debounceInstance = new DebounceManager(DEFAULT_DEBOUNCE_DELAY);
        }
        return debounceInstance;
    }
    
    /**
     * Get custom debounce instance
     */
    public static DebounceManager getDebounce(long delayMs) {
        return new DebounceManager(delayMs);
    }
}
