/*
 * Builds one OkHttpClient shared across the process and returns it from getClient. The first call
 * creates it under a class lock, with a disk cache and three application interceptors. OkHttp runs
 * these interceptors in the order they are added, so the error logger wraps the HTTPS upgrade, and
 * the HTTPS upgrade wraps the User-Agent step. Because the User-Agent step is innermost, both the
 * HTTPS attempt and any HTTP fallback carry the header, and an exception from the fallback still
 * passes through the logger.
 */
package com.obnolia.network;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkModule {

    /**
     * Volatile so that a thread reading it outside the lock sees a fully built client; only the
     * context from the first call is ever used.
     */
    private static volatile OkHttpClient sClient;

    public static OkHttpClient getClient(Context context) {
        if (sClient == null) {
            synchronized (NetworkModule.class) {
                if (sClient == null) {
                    // Cache HTTP do OkHttp
                    File cacheDir = new File(context.getCacheDir(), "http_cache");
                    // The cache sits under the app cache directory and holds up to 20 × 1024 ×
                    // 1024 = 20,971,520 bytes.
                    Cache cache = new Cache(cacheDir, 20L * 1024L * 1024L); // 20MB para API responses
                    
                    // The 45-second call timeout covers the whole call, so an HTTPS attempt and
                    // its HTTP fallback share that one budget.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(20, TimeUnit.SECONDS)
                            
                            .retryOnConnectionFailure(true)            // true: tentar reconectar se cair
                            
                            .callTimeout(45, TimeUnit.SECONDS)
                            .cache(cache);

                    // Interceptor que registra erros de rede e os propaga
                    builder.addInterceptor(chain -> {
                        try {
                            return chain.proceed(chain.request());
                        } catch (SocketTimeoutException | UnknownHostException | ConnectException | SSLException e) {
                            Log.w("NetworkModule", "Network error (WiFi changed?): " + e.getClass().getSimpleName());
                            // Rethrown unchanged so callers still see the failure; IOException
                            // types not listed in the catch pass through without being logged.
                            throw e;
                        }
                    });
                    
                    // Adicionar HTTPS upgrade interceptor
                    builder.addInterceptor(new HttpsUpgradeInterceptor(context));
                    
                    // Interceptor para adicionar User-Agent
                    builder.addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request original = chain.request();
                            Request request = original.newBuilder()
                                .header("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Mobile Safari/537.36")
                                .build();
                            return chain.proceed(request);
                        }
                    });
                    
                    sClient = builder.build();
                }
            }
        }
        return sClient;
    }
}
