package com.obnolia.navigation;

/**
 * Comando de navegação direcional na grade de categorias
 * Clean Code: Single Responsibility e SOLID - OCP
 */
public class CategoryNavigationCommand implements NavigationCommand {

    private final int direction;

    /**
     * @param direction one of MenuNavigationTable.DIRECTION_*
     */
    public CategoryNavigationCommand(int direction) {
        this.direction = direction;
    }

    @Override
    public boolean execute(MenuContext context) {
        CategoryGridManager gridManager = context.getCategoryGridManager();
        if (gridManager == null) return false;
        return gridManager.moveFocus(direction);
    }
}
