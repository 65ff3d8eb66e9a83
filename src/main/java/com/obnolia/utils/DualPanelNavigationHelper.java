package com.obnolia.utils;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Dual Panel Navigation Helper
 * IPTV-style navigation between left/right panels
 * 
 * Navigation Rules:
 * - Left Panel: Categories and playlist list
 * - Right Panel: Channels from selected category
 * 
 * Key Behavior:
 * - LEFT: Move from right panel to left panel
 * - RIGHT: Move from left panel to right panel
 * - SELECT: Notify listener of the selected item
 * - BACK (in right panel): Return to left panel
 * - BACK (in left panel): Delegate to listener
 */
public class DualPanelNavigationHelper {
    
    private static final String TAG = "DualPanelNav";
    
    // Navigation panels
    public enum Panel {
        LEFT,   // Categories/Playlists
        RIGHT   // Channels/Content
    }
    
    // Navigation listener interface
    public interface NavigationListener {
        void onPanelChanged(Panel fromPanel, Panel toPanel);
        void onLeftPanelItemSelected(int position);
        void onRightPanelItemSelected(int position);
        void onRightPanelEmpty(); // Called when user tries to navigate to empty right panel
        boolean onBackPressedOnLeftPanel(); // Result is returned as the key event result
    }
    
    private final RecyclerView leftPanel;
    private final RecyclerView rightPanel;
    private final NavigationListener listener;
    
    /**
     * Starts on LEFT, matching the visuals the constructor applies.
     */
    private Panel currentPanel = Panel.LEFT;
    private int lastLeftPosition = 0;
    private int lastRightPosition = 0;
    
    // Animation constants
    private static final float INACTIVE_ALPHA = 0.6f;
    private static final float ACTIVE_ALPHA = 1.0f;
    private static final float ACTIVE_SCALE = 1.02f;
    private static final long ANIMATION_DURATION = 150;
    
    public DualPanelNavigationHelper(
            RecyclerView leftPanel,
            RecyclerView rightPanel,
            NavigationListener listener) {
        // Visuals are applied from the constructor, so both panels must already be non-null views.
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;
        this.listener = listener;
        
        // Set initial focus state
        setActivePanelVisuals(Panel.LEFT);
    }
    
    /**
     * Handle key event and return true if consumed
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        // Only keyCode is examined, so key-down and key-up events are treated alike if both are
        // passed in.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return handleLeftKey();
                
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return handleRightKey();
                
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return handleSelectKey();
                
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                // MENU behaves exactly like BACK.
                return handleBackKey();
                
            case KeyEvent.KEYCODE_DPAD_UP:
            // Not consumed, so the RecyclerView's own focus search moves between rows.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Let RecyclerView handle vertical navigation
                return false;
                
            default:
                return false;
        }
    }
    
    /**
     * Handle LEFT arrow: Move focus to left panel (from right panel)
     */
    private boolean handleLeftKey() {
        if (currentPanel == Panel.RIGHT) {
            Log.d(TAG, "LEFT pressed: Moving from RIGHT panel to LEFT panel");
            switchToPanel(Panel.LEFT);
            return true;
        }
        // Already on left panel, let system handle
        return false;
    }
    
    /**
     * Handle RIGHT arrow: Move focus to right panel (from left panel)
     */
    private boolean handleRightKey() {
        if (currentPanel == Panel.LEFT) {
            // Check if right panel has content
            if (isRightPanelEmpty()) {
                Log.w(TAG, "RIGHT pressed: Right panel is empty");
                listener.onRightPanelEmpty();
                // Consumed so that focus does not leave the left panel; the listener decides how
                // to respond.
                return true; // Consume event but don't move
            }
            
            Log.d(TAG, "RIGHT pressed: Moving from LEFT panel to RIGHT panel");
            switchToPanel(Panel.RIGHT);
            return true;
        }
        // Already on right panel, let system handle
        return false;
    }
    
    /**
     * Handle BACK/MENU key
     */
    private boolean handleBackKey() {
        if (currentPanel == Panel.RIGHT) {
            Log.d(TAG, "BACK pressed on RIGHT panel: Moving to LEFT panel");
            switchToPanel(Panel.LEFT);
            return true;
        } else {
            Log.d(TAG, "BACK pressed on LEFT panel: Closing activity");
            // The listener's result becomes the consumed flag for the key event.
            return listener.onBackPressedOnLeftPanel();
        }
    }
    
    /**
     * Handle SELECT/ENTER key
     */
    private boolean handleSelectKey() {
        if (currentPanel == Panel.LEFT) {
            // Get selected position in left panel
            View focusedView = leftPanel.getFocusedChild();
            // With no focused child, or a child without an adapter position, the key is not
            // consumed.
            if (focusedView != null) {
                int position = leftPanel.getChildAdapterPosition(focusedView);
                if (position != RecyclerView.NO_POSITION) {
                    Log.d(TAG, "LEFT panel item selected: position " + position);
                    // The listener runs before the emptiness check. A listener that fills the
                    // right adapter synchronously therefore gets the automatic switch in the same
                    // key press.
                    listener.onLeftPanelItemSelected(position);
                    
                    // Auto-switch to right panel after selecting category
                    if (!isRightPanelEmpty()) {
                        switchToPanel(Panel.RIGHT);
                    }
                    return true;
                }
            }
        } else if (currentPanel == Panel.RIGHT) {
            // Get selected position in right panel
            View focusedView = rightPanel.getFocusedChild();
            if (focusedView != null) {
                int position = rightPanel.getChildAdapterPosition(focusedView);
                if (position != RecyclerView.NO_POSITION) {
                    Log.d(TAG, "RIGHT panel item selected: position " + position);
                    listener.onRightPanelItemSelected(position);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Switch to target panel with smooth transition
     */
    private void switchToPanel(Panel targetPanel) {
        // The position is saved from fromPanel before currentPanel changes, because which panel to
        // read depends on it.
        Panel fromPanel = currentPanel;
        
        // Save current position BEFORE switching
        if (fromPanel == Panel.LEFT) {
            View focused = leftPanel.getFocusedChild();
            if (focused != null) {
                // This may store NO_POSITION (-1); the restore clamps it to 0.
                lastLeftPosition = leftPanel.getChildAdapterPosition(focused);
            }
        } else {
            View focused = rightPanel.getFocusedChild();
            if (focused != null) {
                lastRightPosition = rightPanel.getChildAdapterPosition(focused);
            }
        }
        
        // Update current panel
        currentPanel = targetPanel;
        
        // Update visual states
        setActivePanelVisuals(targetPanel);
        
        // Request focus on target panel
        if (targetPanel == Panel.LEFT) {
            // Focus is requested first. The scroll is posted so it runs later on the UI thread,
            // after this handler returns.
            leftPanel.requestFocus();
            // Restore position
            leftPanel.post(() -> {
                // scrollToPosition only brings the item into view; it does not move focus onto it.
                leftPanel.scrollToPosition(Math.max(0, lastLeftPosition));
            });
        } else {
            rightPanel.requestFocus();
            // Restore position
            rightPanel.post(() -> {
                rightPanel.scrollToPosition(Math.max(0, lastRightPosition));
            });
        }
        
        // Notify listener
        listener.onPanelChanged(fromPanel, targetPanel);
    }
    
    /**
     * Update visual states of panels (active/inactive)
     */
    private void setActivePanelVisuals(Panel activePanel) {
        if (activePanel == Panel.LEFT) {
            // Left panel active
            animatePanel(leftPanel, true);
            animatePanel(rightPanel, false);
        } else {
            // Right panel active
            animatePanel(leftPanel, false);
            animatePanel(rightPanel, true);
        }
    }
    
    /**
     * Animate panel to active/inactive state
     */
    private void animatePanel(RecyclerView panel, boolean isActive) {
        float targetAlpha = isActive ? ACTIVE_ALPHA : INACTIVE_ALPHA;
        // The active panel is enlarged by 2 percent. The inactive one returns to scale 1.0 and
        // alpha 0.6.
        float targetScale = isActive ? ACTIVE_SCALE : 1.0f;
        
        // A new animate() on the same view replaces any running animation of these properties, so
        // quick switches do not pile up.
        panel.animate()
                .alpha(targetAlpha)
                .scaleX(targetScale)
                .scaleY(targetScale)
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
    }
    
    /**
     * Check if right panel is empty (no content to show)
     */
    private boolean isRightPanelEmpty() {
        // A missing adapter counts as empty.
        return rightPanel.getAdapter() == null || 
               rightPanel.getAdapter().getItemCount() == 0;
    }
    
    /**
     * Get current active panel
     */
    public Panel getCurrentPanel() {
        return currentPanel;
    }
    
    /**
     * Set current panel programmatically
     */
    public void setCurrentPanel(Panel panel) {
        // This is a no-op when already on that panel, so onPanelChanged is not fired.
        if (panel != currentPanel) {
            switchToPanel(panel);
        }
    }
    
    /**
     * Check if currently on left panel
     */
    public boolean isOnLeftPanel() {
        return currentPanel == Panel.LEFT;
    }
    
    /**
     * Check if currently on right panel
     */
    public boolean isOnRightPanel() {
        return currentPanel == Panel.RIGHT;
    }
    
    /**
     * Refresh right panel adapter (call after category selection)
     */
    public void refreshRightPanel() {
        // Reset position tracking for new content
        lastRightPosition = 0;
        
        // Notify adapter changed if one is set
        if (rightPanel.getAdapter() != null) {
            rightPanel.getAdapter().notifyDataSetChanged();
        }
    }
    
    /**
     * Reset to initial state (left panel, position 0)
     */
    public void reset() {
        // State is set directly instead of through switchToPanel, so onPanelChanged is not fired
        // and no scroll position is restored.
        currentPanel = Panel.LEFT;
        lastLeftPosition = 0;
        lastRightPosition = 0;
        setActivePanelVisuals(Panel.LEFT);
        leftPanel.requestFocus();
    }
}
