package com.obnolia.navigation;

/**
 * Comando para exibir busca
 * Clean Code: Single Responsibility e SOLID - OCP
 */
public class ShowSearchCommand implements NavigationCommand {
    
    @Override
    public boolean execute(MenuContext context) {
        context.onShowSearch();
        // Always consumes the key, even when no callbacks are set.
        return true;
    }
}
