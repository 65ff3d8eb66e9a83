package com.obnolia.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * TV Focus Manager Utility
 * Centralizes focus navigation management for Android TV/Box
 */
public class TVFocusManager {
    
    private static final String TAG = "TVFocusManager";
    
    // Store last focused positions for different screens/sections
    private static Map<String, Integer> lastFocusPositions = new HashMap<>();
    private static Map<String, View> focusChains = new HashMap<>();
    private static Map<View, AnimatorSet> focusAnimators = new WeakHashMap<>();
    
    /**
     * Setup focus chain for a list of views (horizontal, vertical or grid navigation)
     */
    public static void setupFocusChain(View[] views, FocusDirection direction) {
        // Null or empty input returns without touching any view.
        if (views == null || views.length == 0) return;
        
        Log.d(TAG, "Setting up focus chain for " + views.length + " views");
        
        // Each view's OnFocusChangeListener is replaced here, so any listener set earlier is lost.
        // Set extra listeners after this call.
        for (int i = 0; i < views.length; i++) {
            View currentView = views[i];
            if (currentView == null) continue;
            
            // Make view focusable
            currentView.setFocusable(true);
            // Chained views do not take focus in touch mode, so a tap clicks at once instead of
            // first moving focus.
            currentView.setFocusableInTouchMode(false);
            
            // Set focus navigation based on direction
            switch (direction) {
                case HORIZONTAL:
                    // The first and last views get no outward id, so D-pad moves past the ends
                    // fall back to the framework's geometric focus search.
                    if (i > 0 && views[i - 1] != null) {
                        currentView.setNextFocusLeftId(views[i - 1].getId());
                    }
                    if (i < views.length - 1 && views[i + 1] != null) {
                        currentView.setNextFocusRightId(views[i + 1].getId());
                    }
                    break;
                    
                case VERTICAL:
                    if (i > 0 && views[i - 1] != null) {
                        currentView.setNextFocusUpId(views[i - 1].getId());
                    }
                    if (i < views.length - 1 && views[i + 1] != null) {
                        currentView.setNextFocusDownId(views[i + 1].getId());
                    }
                    break;
                    
                // This path always assumes three columns. Use the public setupGridFocus overload
                // for other widths.
                case GRID:
                    // For grid layouts, we need more complex logic
                    setupGridFocus(views, i);
                    break;
            }

            // Animated focus feedback
            currentView.setOnFocusChangeListener((v, hasFocus) -> animateFocusChange(v, hasFocus));
        }
    }
    
    // Animated focus transition
    private static void animateFocusChange(View view, boolean hasFocus) {
        // Start values are fixed, so a focus flip mid-animation jumps to 1.0 or 1.05 before
        // animating. Focused views end at 1.05 scale and full alpha; unfocused ones end at 1.0
        // scale and 0.7 alpha.
        if (view == null) return;
        // Önceki animasyonu durdur
        view.clearAnimation();
        AnimatorSet previous = focusAnimators.remove(view);
        if (previous != null) previous.cancel();
        // Sabit değerler
        AnimatorSet set = new AnimatorSet();
        focusAnimators.put(view, set);
        // bringChildToFront reorders the parent's children so the enlarged view draws over its
        // neighbours. A LinearLayout places children by index, so there it would move the view;
        // it is skipped there.
        if (hasFocus) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.05f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.05f);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0.7f, 1.0f);
            set.playTogether(scaleX, scaleY, alpha);
            set.setDuration(200);
            // Ebeveyn ViewGroup ise görünümü öne getir
            if (view.getParent() instanceof ViewGroup && !(view.getParent() instanceof LinearLayout)) {
                ((ViewGroup) view.getParent()).bringChildToFront(view);
            }
        } else {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.05f, 1.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.05f, 1.0f);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.7f);
            set.playTogether(scaleX, scaleY, alpha);
            set.setDuration(150);
        }
        set.start();
    }
    
    /**
     * Setup grid focus navigation
     */
    private static void setupGridFocus(View[] views, int position) {
        // Assuming 3 columns
        setupGridFocus(views, position, 3);
    }

    /**
     * Setup grid focus navigation with custom column count.
     * Tüm satırlar için sola/sağa gezinmeyi destekler.
     */
    public static void setupGridFocus(View[] views, int position, int columns) {
        if (views == null || views.length == 0 || columns <= 0) return;
        // position must index into views; out-of-range values throw. With 3 columns and 7 views,
        // position 4 is row 1, col 1: left 3, right 5, up 1, and no down, because 7 is not below
        // 7.
        View current = views[position];
        if (current == null) return;
        
        int totalItems = views.length;
        int currentRow = position / columns;
        int currentCol = position % columns;
        
        // Sol - aynı satırda solda
        if (currentCol > 0) {
            int leftIdx = position - 1;
            if (leftIdx >= 0 && views[leftIdx] != null) {
                current.setNextFocusLeftId(views[leftIdx].getId());
            }
        }
        // Sağ - aynı satırda sağda
        if (currentCol < columns - 1) {
            int rightIdx = position + 1;
            if (rightIdx < totalItems && views[rightIdx] != null) {
                current.setNextFocusRightId(views[rightIdx].getId());
            }
        }
        // Yukarı - önceki satırda aynı sütun
        int upIdx = position - columns;
        // Up and down need no column check, since stepping by columns keeps the column. A short
        // last row simply has no down target.
        if (upIdx >= 0 && views[upIdx] != null) {
            current.setNextFocusUpId(views[upIdx].getId());
        }
        // Aşağı - sonraki satırda aynı sütun
        int downIdx = position + columns;
        if (downIdx < totalItems && views[downIdx] != null) {
            current.setNextFocusDownId(views[downIdx].getId());
        }
        
        // Debug için satır/sütun bilgisi
        Log.d(TAG, String.format("Grid focus [%d]: row=%d, col=%d, left=%d, right=%d, up=%d, down=%d",
                position, currentRow, currentCol,
                currentCol > 0 ? position - 1 : -1,
                currentCol < columns - 1 ? position + 1 : -1,
                upIdx >= 0 ? upIdx : -1,
                downIdx < totalItems ? downIdx : -1));
    }

    /**
     * RecyclerView için grid focus navigasyonu kurar.
     * RecyclerView'in span count bilgisini loglar.
     */
    public static void setupRecyclerGridFocus(RecyclerView recyclerView) {
        if (recyclerView == null) return;
        
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Only GridLayoutManager is handled; any other layout manager leaves the RecyclerView
        // unchanged. spanCount is only logged, not used for navigation.
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            int spanCount = gridLayoutManager.getSpanCount();
            
            Log.d(TAG, "RecyclerView grid focus setup with " + spanCount + " columns");
            
            // Focus değişimlerini otomatik yönet
            recyclerView.setOnFocusChangeListener((v, hasFocus) -> {
                // This replaces any focus listener already on the RecyclerView. getChildAt(0) is
                // the first attached child, which is not necessarily adapter position 0. With no
                // children, focus stays on the RecyclerView.
                if (hasFocus) {
                    // İlk çocuk öğeyi focusla
                    View firstChild = recyclerView.getChildAt(0);
                    if (firstChild != null) {
                        firstChild.requestFocus();
                    }
                }
            });
        }
    }
    
    /**
     * Save focus position for a screen/section
     */
    public static void saveFocusPosition(String screenId, int position) {
        // Positions live in a static map for the whole process, keyed by screenId. A later save
        // for the same id overwrites the earlier one, and nothing removes entries.
        lastFocusPositions.put(screenId, position);
        Log.d(TAG, "Saved focus position " + position + " for screen " + screenId);
    }
    
    /**
     * Restore focus position for a screen/section
     */
    public static int restoreFocusPosition(String screenId) {
        // Returns 0 when nothing was saved, so callers cannot tell "never saved" from "saved 0".
        int position = lastFocusPositions.getOrDefault(screenId, 0);
        Log.d(TAG, "Restored focus position " + position + " for screen " + screenId);
        return position;
    }
    
    /**
     * Called on screen change; saved positions are kept
     */
    public static void clearFocusOnScreenChange() {
        Log.d(TAG, "Clearing focus on screen change");
        // Intentionally no-op to preserve lastFocusPositions
    }
    
    /**
     * Focus direction enum
     */
    public enum FocusDirection {
        HORIZONTAL,
        VERTICAL,
        GRID
    }
    
    /**
     * Request focus with animation
     */
    public static void requestFocusWithAnimation(View view) {
        if (view == null) return;
        
        // Posted so it runs on the view's UI thread after the current message. The animation plays
        // even if requestFocus() returns false. On a chained view, the focus listener animates
        // scale at the same time.
        view.post(() -> {
            view.requestFocus();
            
            // Geçiş animasyonu
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0.5f, 1.0f);
            ObjectAnimator scaleIn = ObjectAnimator.ofFloat(view, "scaleX", 0.95f, 1.0f);
            ObjectAnimator scaleInY = ObjectAnimator.ofFloat(view, "scaleY", 0.95f, 1.0f);

            AnimatorSet enterAnimator = new AnimatorSet();
            enterAnimator.playTogether(fadeIn, scaleIn, scaleInY);
            enterAnimator.setDuration(300);
            enterAnimator.start();
        });
    }
    
    /**
     * Create focus navigation between panels (e.g., category list to content list)
     */
    public static void setupCrossPanelFocus(View leftPanel, View rightPanel) {
        // Only the two panel views are linked. Focus search reads the nextFocus id of the focused
        // view, so this applies only while a panel view itself holds focus, not one of its
        // children.
        if (leftPanel == null || rightPanel == null) return;
        
        // Sol panelden sağ panele geçiş
        leftPanel.setNextFocusRightId(rightPanel.getId());
        
        // Sağ paneldeyken sola dönüş
        rightPanel.setNextFocusLeftId(leftPanel.getId());
        
        Log.d(TAG, "Setup cross-panel focus between category and content");
    }
}
