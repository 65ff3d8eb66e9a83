package com.obnolia.navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

/**
 * Sistema de recuperação de foco
 * Independente de Activity; usa só Context.
 */
public class FocusRecoverySystem {

    /**
     * Checks run every 200 ms, and recovery starts once no focus update has come for more than
     * 1000 ms, so the worst-case delay is about 1200 ms.
     */
    private static final String TAG = "FocusRecoverySystem";
    private static final long FOCUS_CHECK_INTERVAL = 200; // 200ms
    private static final long FOCUS_LOST_THRESHOLD = 1000; // 1 segundo
    
    private CategoryGridManager gridManager;
    private Context context;
    // Última posição real de foco (onde o usuário estava)
    private int lastFocusPosition = -1;
    // View focada no momento do save
    private View lastFocusedView;
    /**
     * Bound to the main looper, so the checks and any grid changes they make run on the UI thread.
     */
    private Handler focusCheckHandler = new Handler(Looper.getMainLooper());
    private long lastFocusTime = 0;
    private boolean isMonitoring = false;
    
    /**
     * Runnable para verificação periódica de foco
     */
    private Runnable focusCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable reschedules itself only while monitoring is on. Clearing the flag ends
            // the chain even if one run is already queued.
            if (isMonitoring) {
                checkFocusState();
                focusCheckHandler.postDelayed(this, FOCUS_CHECK_INTERVAL);
            }
        }
    };
    
    public FocusRecoverySystem(Context context, CategoryGridManager gridManager) {
        this.context = context;
        this.gridManager = gridManager;
    }
    
    /**
     * Inicia o monitoramento do foco
     */
    public void startFocusMonitoring() {
        // The guard stops a second start from creating a parallel check chain at twice the rate.
        if (!isMonitoring) {
            isMonitoring = true;
            focusCheckHandler.post(focusCheckRunnable);
            Log.d(TAG, "Focus monitoring started");
        }
    }
    
    /**
     * Para o monitoramento do foco
     */
    public void stopFocusMonitoring() {
        if (isMonitoring) {
            isMonitoring = false;
            // Removes the pending delayed run, so no check fires after stopping.
            focusCheckHandler.removeCallbacks(focusCheckRunnable);
            Log.d(TAG, "Focus monitoring stopped");
        }
    }
    
    /**
     * Verifica o estado atual do foco
     */
    private void checkFocusState() {
        long currentTime = System.currentTimeMillis();
        
        // Se não há foco há mais de 1 segundo, tentar recuperar
        if (lastFocusTime > 0 && (currentTime - lastFocusTime) > FOCUS_LOST_THRESHOLD) {
            Log.w(TAG, "Focus lost for " + (currentTime - lastFocusTime) + "ms");
            performFocusRecovery();
        }
    }
    
    /**
     * Executa recuperação de foco
     */
    public void performFocusRecovery() {
        Log.d(TAG, "Performing focus recovery...");
        
        // Estratégia 1: Usar última posição salva (onde o usuário estava)
        if (lastFocusPosition >= 0 && isValidPosition(lastFocusPosition)) {
            restoreToLastPosition();
            return;
        }
        
        // Estratégia 2: Ir para o centro
        int centerPosition = gridManager.getTotalItemCount() / 2;
        // Integer division makes this 0 for 0 or 1 items, which falls through to position 0. For
        // example, 7 items gives a center of 3.
        if (centerPosition > 0) {
            gridManager.setCurrentFocusPosition(centerPosition);
            updateFocusTime();
            Log.d(TAG, "Recovered to center position: " + centerPosition);
            return;
        }
        
        // Estratégia 3: Ir para o primeiro item (último recurso)
        gridManager.setCurrentFocusPosition(0);
        updateFocusTime();
        Log.d(TAG, "Recovered to first position");
    }
    
    /**
     * Restaura foco para última posição válida
     */
    private void restoreToLastPosition() {
        if (isValidPosition(lastFocusPosition)) {
            gridManager.setCurrentFocusPosition(lastFocusPosition);
            Log.d(TAG, "Restored focus to position: " + lastFocusPosition);
            // Resetting the timestamp keeps the next checks from triggering recovery again for
            // another second.
            updateFocusTime();
        }
    }
    
    /**
     * Verifica se uma posição é válida
     */
    private boolean isValidPosition(int position) {
        return position >= 0 && position < gridManager.getTotalItemCount();
    }
    
    /**
     * Salva estado do foco (posição + view) e persiste a posição.
     */
    public void saveFocusState(View focusedView, int position) {
        this.lastFocusedView = focusedView;
        this.lastFocusPosition = position;
        // The timestamp is updated before persisting so that the stored time matches this save.
        updateFocusTime();
        persistFocusState(position);
    }
    
    /**
     * Atualiza timestamp do foco
     */
    private void updateFocusTime() {
        lastFocusTime = System.currentTimeMillis();
    }
    
    /**
     * Persiste estado do foco
     */
    private void persistFocusState(int position) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
            .putInt(KEY_LAST_POSITION, position)
            .putLong(KEY_LAST_TIME, lastFocusTime)
            .apply();
    }
    
    /**
     * Recupera estado do foco da persistência
     */
    public void restoreFocusFromPersistence() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With nothing stored, both defaults are 0. The elapsed time then far exceeds a day, so
        // this falls back to position 0.
        int savedPosition = prefs.getInt(KEY_LAST_POSITION, 0);
        long savedTime = prefs.getLong(KEY_LAST_TIME, 0);
        
        // Verificar se a posição salva é recente (menos de 24 horas)
        long currentTime = System.currentTimeMillis();
        // 86,400,000 fits in an int, so this int multiplication does not overflow before widening
        // to long.
        long dayInMillis = 24 * 60 * 60 * 1000;
        
        if ((currentTime - savedTime) < dayInMillis && isValidPosition(savedPosition)) {
            gridManager.setCurrentFocusPosition(savedPosition);
            lastFocusPosition = savedPosition;
            updateFocusTime();
            Log.d(TAG, "Restored persisted focus to position: " + savedPosition);
        } else {
            Log.d(TAG, "Persisted focus too old or invalid, starting at position 0");
            gridManager.setCurrentFocusPosition(0);
        }
    }
    
    /**
     * Obtém última posição de foco
     */
    public int getLastFocusPosition() {
        return lastFocusPosition;
    }
    
    /**
     * Limpa estado persistido
     */
    public void clearPersistedState() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Clears every key in this preferences file, not just the two written here.
        prefs.edit().clear().apply();
        Log.d(TAG, "Cleared persisted focus state");
    }
    
    private static final String PREFS_NAME = "focus_state";
    private static final String KEY_LAST_POSITION = "last_focus_position";
    private static final String KEY_LAST_TIME = "last_focus_time";
}
