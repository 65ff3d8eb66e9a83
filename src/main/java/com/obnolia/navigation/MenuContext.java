/*
 * Bundles the navigation collaborators that key commands need (grid, menu state, focus recovery,
 * empty-category handling) and relays navigation events to a NavigationCallbacks implementation.
 * The collaborators are injected through setters after construction, so an instance can be passed
 * to commands before it is fully wired. Each event method forwards to the callbacks object only
 * when one was supplied.
 */
package com.obnolia.navigation;

/**
 * Contexto de navegação para os comandos
 * Clean Code: Single Responsibility - apenas fornece contexto
 */
public class MenuContext {
    
    /**
     * These references start as null and stay so until their setters run, so the getters can
     * return null and callers such as the category selection command check for that.
     */
    private CategoryGridManager categoryGridManager;
    private MenuStateManager menuStateManager;
    private FocusRecoverySystem focusRecoverySystem;
    private EmptyCategoryHandler emptyCategoryHandler;
    private NavigationCallbacks callbacks;
    
    /**
     * Interface para callbacks de navegação
     */
    public interface NavigationCallbacks {
        void onCategorySelected(Object category);
        void onBackNavigation();
        void onExitApplication();
        void onShowMenu();
        void onShowSearch();
    }
    
    /**
     * A null callbacks argument is accepted; every event method below then does nothing.
     */
    public MenuContext(NavigationCallbacks callbacks) {
        this.callbacks = callbacks;
    }
    
    // Getters
    public CategoryGridManager getCategoryGridManager() {
        return categoryGridManager;
    }
    
    public MenuStateManager getMenuStateManager() {
        return menuStateManager;
    }
    
    public FocusRecoverySystem getFocusRecoverySystem() {
        return focusRecoverySystem;
    }
    
    public EmptyCategoryHandler getEmptyCategoryHandler() {
        return emptyCategoryHandler;
    }
    
    // Setters (para injeção de dependência)
    public void setCategoryGridManager(CategoryGridManager categoryGridManager) {
        this.categoryGridManager = categoryGridManager;
    }
    
    public void setMenuStateManager(MenuStateManager menuStateManager) {
        this.menuStateManager = menuStateManager;
    }
    
    public void setFocusRecoverySystem(FocusRecoverySystem focusRecoverySystem) {
        this.focusRecoverySystem = focusRecoverySystem;
    }
    
    public void setEmptyCategoryHandler(EmptyCategoryHandler emptyCategoryHandler) {
        this.emptyCategoryHandler = emptyCategoryHandler;
    }
    
    // Callback methods
    public void onCategorySelected(Object category) {
        // The same null guard is repeated in each forwarder, so with no callbacks an event is
        // silently dropped instead of throwing.
        if (callbacks != null) {
            callbacks.onCategorySelected(category);
        }
    }
    
    public void onBackNavigation() {
        if (callbacks != null) {
            callbacks.onBackNavigation();
        }
    }
    
    public void onExitApplication() {
        if (callbacks != null) {
            callbacks.onExitApplication();
        }
    }
    
    public void onShowMenu() {
        if (callbacks != null) {
            callbacks.onShowMenu();
        }
    }
    
    public void onShowSearch() {
        if (callbacks != null) {
            callbacks.onShowSearch();
        }
    }
}
