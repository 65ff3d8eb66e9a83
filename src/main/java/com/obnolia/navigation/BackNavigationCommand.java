package com.obnolia.navigation;

/**
 * Comando para voltar
 * Clean Code: Single Responsibility e SOLID - OCP
 */
public class BackNavigationCommand implements NavigationCommand {

    @Override
    public boolean execute(MenuContext context) {
        context.onBackNavigation();
        // Always consumes the key, even when no callbacks are set.
        return true;
    }
}
