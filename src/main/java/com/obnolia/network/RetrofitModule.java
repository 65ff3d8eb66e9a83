/*
 * Returns one Retrofit per base URL string and keeps each one in a static map for the life of the
 * process. Each Retrofit uses a client derived from the shared OkHttpClient plus a logging
 * interceptor. A lookup first reads the map without a lock, then takes a class lock and checks
 * again, so concurrent first calls for one URL build only one instance.
 */
package com.obnolia.network;

import android.content.Context;

import com.obnolia.BuildConfig;

import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitModule {

    private static final ConcurrentHashMap<String, Retrofit> sRetrofits = new ConcurrentHashMap<>();

    public static Retrofit getRetrofit(Context context, String baseUrl) {
        if (baseUrl == null) {
            throw new IllegalArgumentException("baseUrl cannot be null");
        }
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        Retrofit existing = sRetrofits.get(baseUrl);
        if (existing != null) {
            return existing;
        }

        synchronized (RetrofitModule.class) {
            // Checked again under the lock because another thread may have stored this key after
            // the unlocked read.
            existing = sRetrofits.get(baseUrl);
            if (existing != null) {
                return existing;
            }

            // newBuilder keeps the shared client's connection pool, cache and interceptors; the
            // logger is appended last, so it logs each request as actually sent, both the HTTPS
            // attempt and the HTTP fallback.
            OkHttpClient client = NetworkModule.getClient(context)
                    .newBuilder()
                    .addInterceptor(buildLoggingInterceptor())
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            // Keys are exact strings, so base URLs that differ only in letter case get separate
            // instances.
            sRetrofits.put(baseUrl, retrofit);
            return retrofit;
        }
    }

    private static HttpLoggingInterceptor buildLoggingInterceptor() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Basic logging on debug builds only; none in production.
        logging.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BASIC : HttpLoggingInterceptor.Level.NONE);
        return logging;
    }
}
