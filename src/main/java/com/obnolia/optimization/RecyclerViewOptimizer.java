package com.obnolia.optimization;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView Optimizer Utility
 * 
 * This class provides performance optimizations for RecyclerView
 * components
 * to ensure smooth scrolling and rendering, especially on TV devices.
 */
public class RecyclerViewOptimizer {

    private static final String TAG = "RecyclerViewOptimizer";

    /**
     * Apply maximum performance optimizations to a RecyclerView
     * 
     * @param recyclerView The RecyclerView to optimize
     * @param isTvDevice   Whether the device is a TV device (affects cache size)
     */
    public static void applyMaximumOptimization(RecyclerView recyclerView, boolean isTvDevice) {
        if (recyclerView == null) {
            Log.w(TAG, "Cannot optimize null RecyclerView");
            return;
        }

        // A single try covers all steps, so an exception skips the remaining steps while earlier
        // ones stay applied.
        try {
            // 1. Size optimization - RecyclerView will not change size based on content
            recyclerView.setHasFixedSize(true);

            // 2. Increase item cache - More items stored in memory for smooth scrolling
            // TV devices get 2x cache
            int cacheSize = isTvDevice ? 80 : 40;
            // Number of off-screen views kept ready for reuse without rebinding.
            recyclerView.setItemViewCacheSize(cacheSize);

            // 3. Enable drawing cache for better rendering performance
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            // 4. Disable nested scrolling to prevent conflicts
            recyclerView.setNestedScrollingEnabled(false);

            // 5. Remove item animations for instant updates
            recyclerView.setItemAnimator(null);

            // 6. Optimize RecycledViewPool for view recycling
            RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool();
            // Only view type 0 gets the raised limit; other view types keep the pool's default.
            pool.setMaxRecycledViews(0, 200); // Cache up to 200 view holders
            // The fresh pool replaces any pool shared with other RecyclerViews.
            recyclerView.setRecycledViewPool(pool);

            // 7. TV-specific optimizations
            if (isTvDevice) {
                // Enable focus management for TV
                recyclerView.setFocusable(true);
                // Lets the list take focus from a D-pad even while in touch mode.
                recyclerView.setFocusableInTouchMode(true);
            }

            Log.d(TAG, "Maximum optimization applied (TV: " + isTvDevice + ", Cache: " + cacheSize + ")");

        } catch (Exception e) {
            Log.e(TAG, "Error applying optimization: " + e.getMessage());
        }
    }

    /**
     * Apply moderate performance optimizations to a RecyclerView
     * 
     * @param recyclerView The RecyclerView to optimize
     */
    public static void applyModerateOptimization(RecyclerView recyclerView) {
        // The moderate variant leaves nested scrolling, the recycled-view pool and focus settings
        // unchanged.
        if (recyclerView == null) {
            return;
        }

        try {
            // 1. Size optimization
            recyclerView.setHasFixedSize(true);

            // 2. Moderate cache size
            recyclerView.setItemViewCacheSize(20);

            // 3. Enable drawing cache
            recyclerView.setDrawingCacheEnabled(true);

            // 4. Disable animations for performance
            recyclerView.setItemAnimator(null);

            Log.d(TAG, "Moderate optimization applied");

        } catch (Exception e) {
            Log.e(TAG, "Error in moderate optimization: " + e.getMessage());
        }
    }

    /**
     * Apply optimization for GridLayoutManager
     * 
     * @param recyclerView   The RecyclerView with GridLayoutManager
     * @param spanCount      Number of columns in the grid
     * @param isTvDevice     Whether running on TV device
     */
    public static void applyGridOptimization(RecyclerView recyclerView, int spanCount, boolean isTvDevice) {
        if (recyclerView == null) {
            return;
        }

        // Base settings are applied first, so grid-specific settings are layered on top of them.
        try {
            // Apply base maximum optimization
            applyMaximumOptimization(recyclerView, isTvDevice);

            // Grid-specific optimizations
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                // With any other layout manager only the base optimization takes effect.
                GridLayoutManager gridLM = 
                    (GridLayoutManager) recyclerView.getLayoutManager();
                
                // Pre-fetch items for smooth grid scrolling
                try {
                    // Prefetches four rows; with 4 columns that is 16 items.
                    gridLM.setInitialPrefetchItemCount(spanCount * 4);
                } catch (Exception e) {
                    // Prefetch setting is optional; ignore failures
                }
            }

            Log.d(TAG, "Grid optimization applied (Span: " + spanCount + ")");

        } catch (Exception e) {
            Log.e(TAG, "Error in grid optimization: " + e.getMessage());
        }
    }

    /**
     * Apply optimization for LinearLayoutManager
     * 
     * @param recyclerView The RecyclerView with LinearLayoutManager
     * @param isTvDevice   Whether running on TV device
     */
    public static void applyLinearOptimization(RecyclerView recyclerView, boolean isTvDevice) {
        if (recyclerView == null) {
            return;
        }

        try {
            // Apply base maximum optimization
            applyMaximumOptimization(recyclerView, isTvDevice);

            // Linear-specific optimizations
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                // GridLayoutManager extends LinearLayoutManager, so grids also pass this check and
                // get a fixed count of 10.
                LinearLayoutManager linearLM = 
                    (LinearLayoutManager) recyclerView.getLayoutManager();
                
                // Pre-fetch items for smooth scrolling
                try {
                    linearLM.setInitialPrefetchItemCount(10);
                } catch (Exception e) {
                    // Prefetch setting is optional; ignore failures
                }
            }

            Log.d(TAG, "Linear optimization applied");

        } catch (Exception e) {
            Log.e(TAG, "Error in linear optimization: " + e.getMessage());
        }
    }

    /**
     * Check if device is a TV device based on system features
     * 
     * @param context Application context
     * @return true if device is TV, false otherwise
     */
    public static boolean isTvDevice(Context context) {
        if (context == null) {
            return false;
        }

        try {
            PackageManager pm = context.getPackageManager();
            // Either the leanback or the television feature marks the device as a TV.
            return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                   pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
        } catch (Exception e) {
            // A failed lookup is treated as a non-TV device.
            return false;
        }
    }

    /**
     * Get optimization info as string for debugging
     * 
     * @param recyclerView The RecyclerView to check
     * @return Optimization information string
     */
    public static String getOptimizationInfo(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return "RecyclerView is null";
        }

        StringBuilder info = new StringBuilder();
        info.append("RecyclerView Optimization Status:\n");
        info.append("- Has Fixed Size: ").append(recyclerView.hasFixedSize()).append("\n");
        info.append("- Drawing Cache Enabled: ").append(recyclerView.isDrawingCacheEnabled()).append("\n");
        info.append("- Nested Scrolling: ").append(recyclerView.isNestedScrollingEnabled()).append("\n");
        // True means an animator is still set and item animations remain on.
        info.append("- Item Animator: ").append(recyclerView.getItemAnimator() != null).append("\n");
        info.append("- Adapter: ").append(recyclerView.getAdapter() != null).append("\n");
        info.append("- Layout Manager: ").append(recyclerView.getLayoutManager() != null).append("\n");

        return info.toString();
    }
}
