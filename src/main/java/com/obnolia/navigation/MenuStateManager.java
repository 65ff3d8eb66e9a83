/*
 * Tracks which menu screen is active and accepts only the moves listed in a static transition
 * table. Each accepted move pushes the state being left onto a stack, and goBack pops it, giving
 * back navigation in reverse order. A registered listener is told about every change, both forward
 * and back, after the current state has been updated.
 */
package com.obnolia.navigation;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Gerenciador de estados da navegação
 * Clean Code: transições de estado centralizadas e baseadas em stack
 */
public class MenuStateManager {
    
    private static final String TAG = "MenuStateManager";
    
    /**
     * Estados possíveis do menu/navegação
     */
    public enum MenuState {
        MAIN_MENU,
        MOVIES_CATEGORIES,
        SERIES_CATEGORIES,
        CONTENT_GRID,
        PLAYER_MODE,
        SETTINGS_MENU
    }
    
    /**
     * Listener interface para transições de estado
     */
    public interface StateTransitionListener {
        void onStateChanged(MenuState oldState, MenuState newState);
    }
    
    /**
     * Holds the states left by accepted transitions, most recent on top; its size is the number of
     * accepted transitions not yet undone by goBack or discarded by clearStack.
     */
    private Stack<MenuState> stateStack;
    private MenuState currentState;
    private StateTransitionListener listener;
    
    // Tabela de validação de transições
    private static final Map<MenuState, List<MenuState>> VALID_TRANSITIONS = new HashMap<>();
    
    static {
        // Transições válidas entre estados
        VALID_TRANSITIONS.put(MenuState.MAIN_MENU, Arrays.asList(
            MenuState.MOVIES_CATEGORIES,
            MenuState.SERIES_CATEGORIES,
            MenuState.SETTINGS_MENU
        ));
        
        VALID_TRANSITIONS.put(MenuState.MOVIES_CATEGORIES, Arrays.asList(
            MenuState.CONTENT_GRID,
            MenuState.MAIN_MENU
        ));
        
        VALID_TRANSITIONS.put(MenuState.SERIES_CATEGORIES, Arrays.asList(
            MenuState.CONTENT_GRID,
            MenuState.MAIN_MENU
        ));
        
        VALID_TRANSITIONS.put(MenuState.CONTENT_GRID, Arrays.asList(
            MenuState.PLAYER_MODE,
            MenuState.MOVIES_CATEGORIES,
            MenuState.SERIES_CATEGORIES
        ));
        
        VALID_TRANSITIONS.put(MenuState.PLAYER_MODE, Arrays.asList(
            MenuState.CONTENT_GRID,
            MenuState.MOVIES_CATEGORIES,
            MenuState.SERIES_CATEGORIES
        ));
        
        // SETTINGS_MENU can only lead back to MAIN_MENU. No state lists itself, so a request to
        // move to the current state is always refused.
        VALID_TRANSITIONS.put(MenuState.SETTINGS_MENU, Arrays.asList(
            MenuState.MAIN_MENU
        ));
    }
    
    /**
     * The initial state is not pushed, so goBack from it returns false. If initialState is null,
     * the HashMap lookup finds no entry and every transition is refused.
     */
    public MenuStateManager(MenuState initialState) {
        this.stateStack = new Stack<>();
        this.currentState = initialState;
    }
    
    /**
     * Define listener para transições
     */
    public void setStateTransitionListener(StateTransitionListener listener) {
        this.listener = listener;
    }
    
    /**
     * Transiciona para um novo estado
     */
    public boolean transitionToState(MenuState newState) {
        List<MenuState> validStates = VALID_TRANSITIONS.get(currentState);
        
        // For example, from MAIN_MENU a request for CONTENT_GRID is not in that state's list, so
        // it returns false with the state and stack unchanged.
        if (validStates != null && validStates.contains(newState)) {
            Log.d(TAG, "State transition: " + currentState + " -> " + newState);
            
            MenuState oldState = currentState;
            // Pushing before assigning is what lets goBack return here: MAIN_MENU to
            // MOVIES_CATEGORIES to CONTENT_GRID leaves the stack holding MAIN_MENU and
            // MOVIES_CATEGORIES, and one goBack restores MOVIES_CATEGORIES.
            stateStack.push(currentState);
            currentState = newState;
            
            // The listener runs after currentState is assigned, so getCurrentState called inside
            // it already returns newState.
            if (listener != null) {
                listener.onStateChanged(oldState, newState);
            }
            
            return true;
        }
        
        Log.w(TAG, "Invalid state transition: " + currentState + " -> " + newState);
        return false;
    }
    
    /**
     * Volta para o estado anterior (stack-based)
     */
    public boolean goBack() {
        // The popped state is restored without checking the transition table.
        if (!stateStack.isEmpty()) {
            MenuState oldState = currentState;
            currentState = stateStack.pop();
            
            Log.d(TAG, "State back: " + oldState + " -> " + currentState);
            
            if (listener != null) {
                listener.onStateChanged(oldState, currentState);
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Obtém estado atual
     */
    public MenuState getCurrentState() {
        return currentState;
    }
    
    /**
     * Verifica se há histórico para voltar
     */
    public boolean canGoBack() {
        return !stateStack.isEmpty();
    }
    
    /**
     * Limpa o histórico de estados
     */
    public void clearStack() {
        // The current state is kept; afterwards canGoBack is false and goBack returns false
        // without notifying the listener.
        stateStack.clear();
    }
    
    /**
     * Obtém profundidade do stack
     */
    public int getStackDepth() {
        return stateStack.size();
    }
}
