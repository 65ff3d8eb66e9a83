package com.obnolia.navigation;

/**
 * Interface para comandos de navegação
 */
public interface NavigationCommand {
    /**
     * Executa o comando de navegação
     * @param context O contexto de navegação
     * @return true se o comando foi executado com sucesso
     */
    boolean execute(MenuContext context);
}
