/*
 * Loads remote images into ImageViews on a small shared thread pool, downsamples them, and keeps
 * the results in an in-memory LRU cache keyed by URL. A load checks the cache first; on a miss it
 * queues a task that fetches the image through java.net.URL, which bypasses the shared OkHttp
 * client, its interceptors and its disk cache. Each decode reads the image twice, once for its
 * dimensions and once for its pixels, and may reuse a bitmap from the PerformanceOptimizer pool.
 * Images are set on the view through post, so they are applied on the UI thread.
 */
package com.obnolia.optimization;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AdvancedImageOptimizer {
    private static final String TAG = "AdvancedImageOptimizer";
    /**
     * Created lazily in the synchronized getInstance; the context from the first call is the one
     * kept.
     */
    private static AdvancedImageOptimizer instance;
    
    private final LruCache<String, Bitmap> bitmapCache;
    private final PerformanceOptimizer performanceOptimizer;
    
    // ThreadPoolExecutor compartilhado para carregamento de imagens
    private static final ThreadPoolExecutor BACKGROUND_EXECUTOR;
    
    static {
        // Executor inicializado apenas uma vez na carga da classe
        BACKGROUND_EXECUTOR = new ThreadPoolExecutor(
            2,                                // Core threads: 2
            4,                                // Max threads: 4
            30L, TimeUnit.SECONDS,            // Keep-alive: 30s por thread
            new LinkedBlockingQueue<>(100),  // Fila: 100 tarefas máximo
            new ThreadFactory() {
                private int threadCount = 0;
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ObnoLia-ImageLoader-" + (++threadCount));
                    t.setPriority(4); // Prioridade um pouco abaixo da normal
                    return t;
                }
            },
            new ThreadPoolExecutor.DiscardOldestPolicy()
        );
    }

    private AdvancedImageOptimizer(Context context) {
        // Cache de bitmaps: 1/8 da memória máxima (em KB)
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Both values are in kilobytes: with a 256 MB heap limit, maxMemory is 262,144 and the
        // cache holds up to 32,768 KB.
        int cacheSize = maxMemory / 8;
        
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Reported in KB to match the cache capacity's units; a bitmap smaller than 1 KB
                // counts as zero.
                return bitmap.getByteCount() / 1024;
            }
        };
        
        performanceOptimizer = PerformanceOptimizer.getInstance(context);
        
        android.util.Log.d(TAG, "AdvancedImageOptimizer initialized with cache size: " + cacheSize + "KB");
    }

    public static synchronized AdvancedImageOptimizer getInstance(Context context) {
        if (instance == null) {
            instance = new AdvancedImageOptimizer(context);
        }
        return instance;
    }

    public void loadImageOptimized(final ImageView imageView, final String url, 
                                   final int targetWidth, final int targetHeight) {
        if (imageView == null || url == null || url.isEmpty()) {
            return;
        }

        Bitmap cachedBitmap = bitmapCache.get(url);
        // A recycled cached bitmap counts as a miss and is reloaded; the new result then replaces
        // it in the cache.
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            // Posting sets the image on the UI thread even when this method is called from another
            // thread.
            imageView.post(() -> imageView.setImageBitmap(cachedBitmap));
            return;
        }

        // The pool grows past 2 threads only once 100 tasks are queued. With 4 threads busy and
        // 100 queued, the oldest queued task is dropped to make room for this one.
        BACKGROUND_EXECUTOR.execute(() -> {
            try {
                Bitmap bitmap = loadBitmapOptimized(url, targetWidth, targetHeight);
                
                if (bitmap != null && !bitmap.isRecycled()) {
                    // Stored before posting, so a later call for the same URL hits the cache even
                    // if this view is gone.
                    bitmapCache.put(url, bitmap);
                    
                    imageView.post(() -> {
                        // Checked again because time passes between queuing the post and running
                        // it.
                        if (!bitmap.isRecycled()) {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            } catch (Exception e) {
                // loadBitmapOptimized catches its own failures and returns null, which leaves the
                // view unchanged; this catch only covers the cache and post steps.
                android.util.Log.e(TAG, "Error loading image: " + url, e);
            }
        });
    }

    private Bitmap loadBitmapOptimized(String url, int targetWidth, int targetHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            
            // This first fetch only fills outWidth and outHeight; no pixel memory is allocated.
            try (InputStream boundsStream = new URL(url).openStream()) {
                BitmapFactory.decodeStream(boundsStream, null, options);
            }
            
            // If the bounds decode fails, outWidth and outHeight are -1 and the sample size falls
            // back to 1.
            int sampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
            
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            // RGB_565 stores 2 bytes per pixel and no alpha, half the size of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            
            // Pool reuse is tried only when both target sizes are positive. For a 999×749 source
            // with sample 2, the pool is asked for (999+1)/2 × (749+1)/2 = 500×375.
            if (targetWidth > 0 && targetHeight > 0) {
                // The pool is asked for the source size divided by the sample, rounded up, which
                // covers the decoded size. Any exception from either decode, including one from an
                // unusable inBitmap, is caught below and returns null.
                Bitmap poolBitmap = performanceOptimizer.getBitmapFromPool(
                    (options.outWidth + sampleSize - 1) / sampleSize, 
                    (options.outHeight + sampleSize - 1) / sampleSize
                );
                if (poolBitmap != null) {
                    options.inBitmap = poolBitmap;
                }
            }
            
            Bitmap bitmap;
            // A second, full download of the same URL for the real decode.
            try (InputStream imageStream = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            }
            
            return bitmap;
            
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to load bitmap: " + url, e);
            return null;
        }
    }

    private int calculateInSampleSize(BitmapFactory.Options options, 
                                      int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Returns 1 when either requested size is zero or negative, or when the source already
        // fits.
        if ((height > reqHeight || width > reqWidth) && reqHeight > 0 && reqWidth > 0) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // The sample doubles while both halves divided by it stay at or above the request. For
            // a 1920×1080 source and a 200×300 request, the halves are 960×540: sample 1 passes,
            // sample 2 gives 480×270 and fails on height, so the result is 2 and the decode comes
            // out near 960×540.
            while ((halfHeight / inSampleSize) >= reqHeight 
                   && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public void loadImageOptimized(ImageView imageView, String url) {
        loadImageOptimized(imageView, url, 200, 300);
    }

    public void preloadImage(String url, int targetWidth, int targetHeight) {
        if (url == null || url.isEmpty()) {
            return;
        }
        
        Bitmap cached = bitmapCache.get(url);
        // Unlike loadImageOptimized, only presence is checked here; a preload stores its result
        // but touches no view.
        if (cached != null) {
            return;
        }

        // Concurrent preloads or loads of one URL each download it, and the last put replaces the
        // earlier entry.
        BACKGROUND_EXECUTOR.execute(() -> {
            try {
                Bitmap bitmap = loadBitmapOptimized(url, targetWidth, targetHeight);
                if (bitmap != null) {
                    bitmapCache.put(url, bitmap);
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "Preload failed: " + url);
            }
        });
    }

    public void clearImage(ImageView imageView) {
        if (imageView == null) return;
        
        // Runs on the UI thread; the cache keeps any entry for the image that was shown.
        imageView.post(() -> {
            imageView.setImageBitmap(null);
            imageView.setImageDrawable(null);
        });
    }
    
    /**
     * Retorna estatísticas do pool de threads para debugging
     */
    public String getExecutorStats() {
        // Locale.US keeps the digits ASCII; ThreadPoolExecutor reports these counts only
        // approximately while tasks are running.
        return String.format(java.util.Locale.US,
            "Image Loader Pool: Active=%d, Queue=%d, Completed=%d",
            BACKGROUND_EXECUTOR.getActiveCount(),
            BACKGROUND_EXECUTOR.getQueue().size(),
            BACKGROUND_EXECUTOR.getCompletedTaskCount()
        );
    }
    
    /**
     * Desliga o executor, aguardando até 5s pelo término das tarefas
     */
    public void shutdown() {
        try {
            // The executor is static and never recreated, so after this every later load or
            // preload in the process is silently dropped by the discard policy.
            BACKGROUND_EXECUTOR.shutdown();
            BACKGROUND_EXECUTOR.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // On interruption, running loads are interrupted and queued ones are dropped.
            BACKGROUND_EXECUTOR.shutdownNow();
        }
    }
}
