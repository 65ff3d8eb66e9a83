package com.obnolia.navigation;

/**
 * Comando para exibir menu
 * Clean Code: Single Responsibility e SOLID - OCP
 */
public class ShowMenuCommand implements NavigationCommand {
    
    @Override
    public boolean execute(MenuContext context) {
        context.onShowMenu();
        // Always consumes the key, even when no callbacks are set.
        return true;
    }
}
