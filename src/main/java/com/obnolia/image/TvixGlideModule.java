package com.obnolia.image;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.obnolia.network.NetworkModule;

import java.io.InputStream;

import okhttp3.OkHttpClient;

/**
 * Configuración personalizada de Glide para Tivix Player.
 * Incluye optimizaciones de caché, integración OkHttp y tamaños de caché adaptados.
 */
public class TvixGlideModule extends AppGlideModule implements com.bumptech.glide.module.GlideModule {
    
    private static final String TAG = "TvixGlideModule";
    
    // Tamaño de caché de disco: 250MB
    private static final int DISK_CACHE_SIZE = 250 * 1024 * 1024;
    
    // Multiplicador de memoria: 3 pantallas para caché de memoria
    private static final float MEMORY_CACHE_SCREENS = 3.0f;
    
    /**
     * Glide calls this once, when it first initializes. Changes take effect only in a new process.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        Log.d(TAG, "Configuring Glide with Tivix Player optimizations");
        
        // 1. CACHÉ DE MEMORIA: 3x tamaño de pantalla
        MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context)
                .setMemoryCacheScreens(MEMORY_CACHE_SCREENS)
                .setBitmapPoolScreens(MEMORY_CACHE_SCREENS)
                .build();
        
        // Configurar memoria caché con LruResourceCache
        int memoryCacheSize = calculator.getMemoryCacheSize();
        // Three screens of ARGB_8888 pixels are requested. On a 1920x1080 screen that is about 7.9
        // MB each, or about 23.7 MB in total, before the calculator applies its cap based on the
        // heap.
        builder.setMemoryCache(new LruResourceCache(memoryCacheSize));
        builder.setMemorySizeCalculator(calculator);
        
        // Integer division truncates, so a cache under 1 MB is logged as 0MB.
        Log.d(TAG, "Memory cache: " + (memoryCacheSize / 1024 / 1024) + "MB");
        
        // 2. CACHÉ DE DISCO: 250MB
        // Prefiere el directorio de caché externo
        int diskCacheSizeBytes = DISK_CACHE_SIZE;
        // 250 MB is 262,144,000 bytes, which fits in an int. The factory uses the internal cache
        // directory when external storage is unavailable.
        builder.setDiskCache(
                new ExternalPreferredCacheDiskCacheFactory(context, diskCacheSizeBytes));
        
        Log.d(TAG, "Disk cache: " + (diskCacheSizeBytes / 1024 / 1024) + "MB");

        // These options apply to every request. Overlapping per-request options win, for example
        // AUTOMATIC in the poster and logo loaders over ALL here.
        RequestOptions defaultOptions = new RequestOptions()
            .format(DecodeFormat.PREFER_RGB_565)
            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
            .downsample(DownsampleStrategy.AT_LEAST)
            .timeout(15000);
    builder.setDefaultRequestOptions(defaultOptions);
        
        // Configurar nivel de logging
        builder.setLogLevel(android.util.Log.INFO);
        
        Log.d(TAG, "Glide configuration complete");
    }
    
    @Override
    public void registerComponents(
            Context context,
            Glide glide,
            Registry registry) {
        // Reemplazar el loader de URLs para utilizar OkHttp3.
        try {
                // If building the client throws, the error is only logged. Glide then keeps its
                // default URL loader, so images still load without OkHttp.
                OkHttpClient client = NetworkModule.getClient(context);
                OkHttpUrlLoader.Factory factory = new OkHttpUrlLoader.Factory(client);
                registry.replace(GlideUrl.class, InputStream.class, factory);
                Log.d(TAG, "Registered OkHttp3 client for Glide");
        } catch (Exception e) {
            Log.e(TAG, "Failed to register OkHttp client", e);
        }

        super.registerComponents(context, glide, registry);
    }
    
    /**
     * Consulted only on an annotation-generated module. This class itself is registered through
     * its GlideModule meta-data entry in the manifest, which Glide reads when no generated module
     * exists.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        // Desactivar parsing del manifest
        return false;
    }
}
