/*
 * Handles a confirm key by taking the grid's currently selected item, reporting it through the
 * context callbacks and then asking the state manager to move to the content grid.
 */
package com.obnolia.navigation;

import android.util.Log;

/**
 * Comando para seleção de categoria
 * Clean Code: Single Responsibility e SOLID - OCP
 */
public class SelectCategoryCommand implements NavigationCommand {
    
    private static final String TAG = "SelectCategoryCommand";
    
    @Override
    public boolean execute(MenuContext context) {
        CategoryGridManager gridManager = context.getCategoryGridManager();
        if (gridManager == null) return false;
        
        // With no grid or no selected item, it returns false and neither the callback nor the
        // state change happens.
        Object selectedCategory = gridManager.getCurrentSelectedItem();
        if (selectedCategory != null) {
            Log.d(TAG, "Category selected: " + selectedCategory);
            
            // Notificar callback
            context.onCategorySelected(selectedCategory);
            
            // Mudar estado
            MenuStateManager stateManager = context.getMenuStateManager();
            if (stateManager != null) {
                // The result is ignored, so a refused transition, such as from MAIN_MENU, still
                // returns true.
                stateManager.transitionToState(MenuStateManager.MenuState.CONTENT_GRID);
            }
            
            return true;
        }
        
        return false;
    }
}
