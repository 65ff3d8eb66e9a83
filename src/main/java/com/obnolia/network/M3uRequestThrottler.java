package com.obnolia.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 🔥 M3U REQUEST THROTTLER
 * 
 * Previne requisições M3U excessivas ao servidor usando combinação de:
 * 1. Controle de tempo mínimo entre requisições
 * 2. Headers HTTP ETag e Last-Modified
 * 3. Validação de cache com TTL
 */
public class M3uRequestThrottler {
    private static final String TAG = "M3uThrottler";
    private static final String PREFS_NAME = "m3u_throttler";
    
    // 🔥 THROTTLING CONFIG
    private static final long MIN_REQUEST_INTERVAL_MS = 30000; // 30s mínimo entre requisições
    private static final long CACHE_VALIDITY_MS = 3600000; // 1 hora de cache válido
    private static final long FORCE_REFRESH_MS = 86400000; // 24 horas para forçar refresh
    
    // 🔥 KEYS
    private static final String KEY_LAST_REQUEST_TIME = "last_request_time";
    private static final String KEY_CACHE_TIMESTAMP = "cache_timestamp";
    private static final String KEY_LAST_ETAG = "last_etag";
    private static final String KEY_LAST_MODIFIED = "last_modified";
    
    /**
     * All state lives in SharedPreferences, so the limits hold across restarts. apply() updates
     * memory at once and writes to disk later, so the next read already sees the new values.
     */
    private final SharedPreferences prefs;
    
    public M3uRequestThrottler(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * 🔥 Verifica se pode fazer uma nova requisição M3U
     * 
     * @return true se a requisição deve ser permitida, false para throttle
     */
    public boolean shouldAllowM3uRequest() {
        // The order of checks matters. A cache timestamp that is 0 or more than 24 h old is
        // allowed before the 1 h and 30 s checks run.
        long currentTime = System.currentTimeMillis();
        long lastRequestTime = prefs.getLong(KEY_LAST_REQUEST_TIME, 0);
        // A timestamp of 0 (never saved) makes the age equal to the whole clock value, far above
        // 24 h, so the first request is always allowed.
        long cacheTimestamp = prefs.getLong(KEY_CACHE_TIMESTAMP, 0);
        
        // 🔥 CASO 1: FORCE REFRESH - Se 24h se passaram, permitir refresh
        if (currentTime - cacheTimestamp > FORCE_REFRESH_MS) {
            Log.d(TAG, "FORCE REFRESH: Cache 24h+ old, allowing request");
            return true;
        }
        
        // 🔥 CASO 2: Cache com menos de 1 hora, não fazer requisição
        if (currentTime - cacheTimestamp < CACHE_VALIDITY_MS) {
            Log.d(TAG, "CACHE VALID: " + 
                  (CACHE_VALIDITY_MS - (currentTime - cacheTimestamp)) / 1000 + "s left, blocking request");
            return false;
        }
        
        // 🔥 CASO 3: Última requisição foi muito recente (menos de 30s), bloquear
        if (currentTime - lastRequestTime < MIN_REQUEST_INTERVAL_MS) {
            // Example: last request 12 s ago gives (30000 - 12000) / 1000 = 18 s to wait.
            long waitTime = (MIN_REQUEST_INTERVAL_MS - (currentTime - lastRequestTime)) / 1000;
            Log.d(TAG, "THROTTLE: Wait " + waitTime + "s, blocking request");
            return false;
        }
        
        // 🔥 CASO 4: Intervalo mínimo foi respeitado, permitir
        Log.d(TAG, "ALLOW: Request permitted");
        return true;
    }
    
    /**
     * 🔥 Marca uma requisição como bem-sucedida
     * Atualiza o timestamp de última requisição e cache
     */
    public void recordSuccessfulRequest() {
        // Both timestamps get the same value, so case 2 blocks requests for the next hour.
        long currentTime = System.currentTimeMillis();
        prefs.edit()
            .putLong(KEY_LAST_REQUEST_TIME, currentTime)
            .putLong(KEY_CACHE_TIMESTAMP, currentTime)
            .apply();
        Log.d(TAG, "Recorded successful M3U request");
    }
    
    /**
     * 🔥 Retorna o último ETag salvo (para cache HTTP)
     */
    public String getLastETag() {
        return prefs.getString(KEY_LAST_ETAG, null);
    }
    
    /**
     * 🔥 Retorna o último Last-Modified salvo
     */
    public String getLastModified() {
        return prefs.getString(KEY_LAST_MODIFIED, null);
    }
    
    /**
     * 🔥 Salva headers de resposta HTTP para cache em próximas requisições
     */
    public void saveResponseHeaders(String etag, String lastModified) {
        // Null values are stored as an empty string, so after any save the getters no longer
        // return null for these keys.
        prefs.edit()
            .putString(KEY_LAST_ETAG, etag != null ? etag : "")
            .putString(KEY_LAST_MODIFIED, lastModified != null ? lastModified : "")
            .apply();
    }
    
    /**
     * 🔥 Verifica se o cache expirou
     */
    public boolean isCacheExpired() {
        long currentTime = System.currentTimeMillis();
        long cacheTimestamp = prefs.getLong(KEY_CACHE_TIMESTAMP, 0);
        // This uses > while shouldAllowM3uRequest uses <. At exactly one hour, this reports not
        // expired, yet the cache-age check no longer blocks.
        return currentTime - cacheTimestamp > CACHE_VALIDITY_MS;
    }
    
    /**
     * 🔥 Invalida o cache manualmente (force refresh na próxima requisição)
     */
    public void invalidateCache() {
        // Writing 0 sends the next shouldAllowM3uRequest into the 24 h branch, which skips the 30
        // s interval.
        prefs.edit().putLong(KEY_CACHE_TIMESTAMP, 0).apply();
        Log.d(TAG, "Cache invalidated, next request will be forced");
    }
    
    /**
     * 🔥 Log de status do throttler para debugging
     */
    public void logStatus() {
        long currentTime = System.currentTimeMillis();
        long lastRequestTime = prefs.getLong(KEY_LAST_REQUEST_TIME, 0);
        long cacheTimestamp = prefs.getLong(KEY_CACHE_TIMESTAMP, 0);
        
        Log.d(TAG, "=== M3U THROTTLER STATUS ===");
        Log.d(TAG, "Last request: " + 
              (currentTime - lastRequestTime) / 1000 + "s ago");
        Log.d(TAG, "Cache age: " + 
              (currentTime - cacheTimestamp) / 1000 + "s");
        Log.d(TAG, "Cache valid: " + !isCacheExpired());
        // shouldAllowM3uRequest only reads preferences, so this adds its log lines but changes no
        // state.
        Log.d(TAG, "Request allowed: " + shouldAllowM3uRequest());
        Log.d(TAG, "==========================");
    }
}
