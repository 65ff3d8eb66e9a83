package com.obnolia.network;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor que tenta atualizar URLs HTTP para HTTPS automaticamente.
 * Se HTTPS falhar por qualquer motivo, continua com HTTP automaticamente.
 */
public class HttpsUpgradeInterceptor implements Interceptor {
    /**
     * The failed-host set is static, so a failure recorded through any instance skips HTTPS for
     * that host until the process ends.
     */
    private static final String TAG = "HttpsUpgrade";
    private final Context appContext;
    
    // Cache de domínios que falharam HTTPS (evita re-testes constantes)
    private static final Set<String> httpsFailedDomains = 
        Collections.newSetFromMap(new ConcurrentHashMap<>());
    
    // Tamanho máximo do cache em memória
    private static final int MAX_CACHE_SIZE = 500;

    public HttpsUpgradeInterceptor(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * This is read on every request, so a settings change applies to the next call. A missing key
     * or any read error counts as enabled.
     */
    private boolean isAutoUpgradeEnabled() {
        try {
            return appContext.getSharedPreferences("tvix_settings", Context.MODE_PRIVATE)
                .getBoolean("auto_https_upgrade", true);
        } catch (Throwable ignored) {
            return true;
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        HttpUrl url = original.url();
        
        // Se desabilitado, proceder sem upgrade
        if (!isAutoUpgradeEnabled()) {
            return chain.proceed(original);
        }

        // Só processa URLs HTTP
        if (url == null || !"http".equalsIgnoreCase(url.scheme())) {
            return chain.proceed(original);
        }
        
        String host = url.host();
        // encodedPath excludes the query, so "/a.m3u8?x=1" still skips the upgrade. "/live/"
        // matches anywhere in the path.
        String path = url.encodedPath();

        // Streams e playlists seguem sem upgrade
        if (path != null && (path.endsWith(".ts") || path.endsWith(".m3u8") || 
                            path.endsWith(".m3u") || path.contains("/live/"))) {
            return chain.proceed(original);
        }

        // 1. Não fazer upgrade de IPs brutos
        if (host != null && host.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) {
            return chain.proceed(original);
        }

        // 2. Não fazer upgrade de domínios TMDB
        if (host != null && (host.contains("tmdb.org") || host.contains("themoviedb.org"))) {
            return chain.proceed(original);
        }

        // 3. Verificar se domínio já sabidamente falhou em HTTPS
        if (httpsFailedDomains.contains(host)) {
            return chain.proceed(original);
        }

        // 4. Tentar HTTPS com timeouts curtos
        HttpUrl httpsUrl = url.newBuilder().scheme("https").build();
        Request httpsRequest = original.newBuilder().url(httpsUrl).build();

        try {
            // These shorter timeouts apply only to the HTTPS attempt. The HTTP fallback keeps the
            // chain's own timeouts. A failed attempt can use up to 5 s + 7 s = 12 s of the
            // client's overall call timeout.
            Response httpsResponse = chain.withConnectTimeout(5000, TimeUnit.MILLISECONDS)
                                 .withReadTimeout(7000, TimeUnit.MILLISECONDS)
                                 .proceed(httpsRequest);
            
            // Sucesso: resposta HTTPS válida
            int code = httpsResponse.code();
            if (code >= 200 && code < 400) {
                Log.d(TAG, "Upgraded to HTTPS: " + httpsUrl.host());
                return httpsResponse;
            }
            
            // Se 4xx do HTTPS, tentar HTTP como fallback
            if (code >= 400 && code < 500) {
                // Closing releases the HTTPS body and its connection before the same chain
                // proceeds a second time.
                httpsResponse.close();
                Log.d(TAG, "HTTPS returned " + code + ", falling back to HTTP for: " + url.host());
                return chain.proceed(original);
            }
            
            // Se 5xx do HTTPS, tentar HTTP como fallback
            httpsResponse.close();
            Log.d(TAG, "HTTPS 5xx, falling back to HTTP for: " + url.host());
            return chain.proceed(original);

        } catch (IOException e) {
            // Erro SSL/conexão: servidor sem suporte a HTTPS
            Log.d(TAG, "HTTPS failed (\"" + e.getClass().getSimpleName() + "\") for: " + url.host());
            
            // Cachear falha para não tentar novamente
            if (httpsFailedDomains.size() < MAX_CACHE_SIZE) {
                // Once 500 hosts are stored, later failures are not recorded, and nothing here
                // removes entries.
                httpsFailedDomains.add(host);
                Log.d(TAG, "Cached HTTPS failure for domain: " + host + 
                      " (total cached: " + httpsFailedDomains.size() + ")");
            }

            // Fallback para HTTP (modo compatibilidade)
            Log.d(TAG, "Falling back to HTTP (compat mode)");
            // If this HTTP attempt also throws, the exception propagates to the caller.
            return chain.proceed(original);
        }
    }
}
