package com.obnolia.navigation;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Tabela de navegação
 * Mapeia códigos de tecla para comandos de navegação
 */
public class MenuNavigationTable {
    
    /**
     * One command instance per key is shared across all calls, so commands must keep no per-call
     * state.
     */
    private static final Map<Integer, NavigationCommand> COMMAND_TABLE = new HashMap<>();
    
    static {
        // Navegação direcional nas categorias
        COMMAND_TABLE.put(KeyEvent.KEYCODE_DPAD_LEFT, new CategoryNavigationCommand(MenuNavigationTable.DIRECTION_LEFT));
        COMMAND_TABLE.put(KeyEvent.KEYCODE_DPAD_RIGHT, new CategoryNavigationCommand(MenuNavigationTable.DIRECTION_RIGHT));
        COMMAND_TABLE.put(KeyEvent.KEYCODE_DPAD_UP, new CategoryNavigationCommand(MenuNavigationTable.DIRECTION_UP));
        COMMAND_TABLE.put(KeyEvent.KEYCODE_DPAD_DOWN, new CategoryNavigationCommand(MenuNavigationTable.DIRECTION_DOWN));
        
        // Seleção de categorias
        COMMAND_TABLE.put(KeyEvent.KEYCODE_DPAD_CENTER, new SelectCategoryCommand());
        // ENTER behaves the same as DPAD_CENTER.
        COMMAND_TABLE.put(KeyEvent.KEYCODE_ENTER, new SelectCategoryCommand());
        
        // Navegação global
        COMMAND_TABLE.put(KeyEvent.KEYCODE_BACK, new BackNavigationCommand());
        COMMAND_TABLE.put(KeyEvent.KEYCODE_MENU, new ShowMenuCommand());
        COMMAND_TABLE.put(KeyEvent.KEYCODE_SEARCH, new ShowSearchCommand());
    }
    
    /**
     * Executa comando para o keyCode fornecido
     * @param keyCode O código de tecla
     * @param context O contexto de navegação
     * @return true se o comando foi executado
     */
    public static boolean executeCommand(int keyCode, MenuContext context) {
        NavigationCommand command = COMMAND_TABLE.get(keyCode);
        if (command != null) {
            return command.execute(context);
        }
        // Unmapped keys return false so the caller can pass the event to default handling.
        return false;
    }
    
    /**
     * Verifica se um keyCode é tratado pela tabela
     * @param keyCode O código de tecla
     * @return true se o keyCode é tratado
     */
    public static boolean isHandledKeyCode(int keyCode) {
        // True means the key is mapped, not that executing it will succeed.
        return COMMAND_TABLE.containsKey(keyCode);
    }
    
    // Constantes de direção
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;
    public static final int DIRECTION_UP = 2;
    public static final int DIRECTION_DOWN = 3;
}
