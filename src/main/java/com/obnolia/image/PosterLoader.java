package com.obnolia.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.obnolia.R;
import com.obnolia.utils.DeviceOptimizer;

/**
 * Carga optimizada de pósters y logos con caché multi-nivel.
 */
public class PosterLoader {
    
    // Tamaños de pósters (proporción 2:3 típica)
    public static final int POSTER_WIDTH_SMALL = 150;
    public static final int POSTER_HEIGHT_SMALL = 225;
    
    public static final int POSTER_WIDTH_MEDIUM = 300;
    public static final int POSTER_HEIGHT_MEDIUM = 450;
    
    public static final int POSTER_WIDTH_LARGE = 500;
    public static final int POSTER_HEIGHT_LARGE = 750;
    
    // Tamaños de logos
    public static final int LOGO_SIZE_SMALL = 80;
    public static final int LOGO_SIZE_MEDIUM = 120;
    public static final int LOGO_SIZE_LARGE = 200;
    
    /**
     * Only static methods are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private PosterLoader() {
    }
    
    /**
     * Enum para tamaño de póster.
     */
    public enum PosterSize {
        SMALL,  // 150x225
        MEDIUM, // 300x450
        LARGE   // 500x750
    }
    
    /**
     * Enum para tamaño de logo.
     */
    public enum LogoSize {
        SMALL,  // 80x80
        MEDIUM, // 120x120
        LARGE   // 200x200
    }
    
    /**
     * Carga un póster con tamaño MEDIUM.
     */
    public static void loadPoster(Context context, String url, ImageView imageView) {
        loadPoster(context, url, imageView, PosterSize.MEDIUM);
    }
    
    /**
     * Carga un póster con tamaño específico.
     * 
     * @param context Context usado para detectar la memoria del dispositivo
     * @param url URL del póster
     * @param imageView Target ImageView
     * @param size Tamaño de póster
     */
    public static void loadPoster(Context context, String url, ImageView imageView, PosterSize size) {
        // A null context or view returns before any request starts, so the view keeps what it
        // already shows. A null url is not filtered here and is passed on to Glide.
        if (context == null || imageView == null) {
            return;
        }
        
        final int width;
        final int height;
        
        // A null size throws NullPointerException at this switch. The default branch makes MEDIUM
        // the size for any other constant.
        switch (size) {
            case SMALL:
                width = POSTER_WIDTH_SMALL;
                height = POSTER_HEIGHT_SMALL;
                break;
            case LARGE:
                width = POSTER_WIDTH_LARGE;
                height = POSTER_HEIGHT_LARGE;
                break;
            case MEDIUM:
            default:
                width = POSTER_WIDTH_MEDIUM;
                height = POSTER_HEIGHT_MEDIUM;
                break;
        }
        
        boolean isLowMemory = DeviceOptimizer.isLowMemoryDevice(context);
        boolean skipAnimations = DeviceOptimizer.shouldSkipAnimations();
        
        // The override fixes the decode target whatever the view measures. AT_LEAST keeps the
        // decoded bitmap no smaller than that box, and centerCrop then fills it exactly. For
        // example, a 1000x1500 source for MEDIUM can decode at 500x750 before being cropped and
        // scaled to 300x450.
        RequestOptions options = new RequestOptions()
                // Caché de disco (preservar imágenes descargadas)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                // Override de tamaño para evitar decodificación completa
                .override(width, height)
                // CenterCrop para llenar el ImageView
                .centerCrop()
                // DownsampleStrategy para optimizar memoria
                .downsample(DownsampleStrategy.AT_LEAST);
        
        // RGB_565 takes 2 bytes per pixel instead of 4. A MEDIUM poster of 135,000 pixels then
        // needs about 270 KB instead of about 540 KB. Hardware bitmaps are disallowed so Glide
        // cannot choose that config over the 565 preference.
        if (isLowMemory) {
            options = options.format(DecodeFormat.PREFER_RGB_565)
                    .disallowHardwareConfig();
        }
        
        // The request is bound to the view's lifecycle; the context is only used for the memory
        // check. The 0.1 thumbnail is scaled from the override size, giving 30x45 for MEDIUM.
        RequestBuilder<Drawable> request = Glide.with(imageView)
                .load(url)
                .apply(options)
                .placeholder(R.drawable.placeholder_poster)
                .error(R.drawable.error_poster)
                .thumbnail(0.1f);
        
        if (skipAnimations) {
            request = request.dontAnimate();
        } else {
            request = request.transition(DrawableTransitionOptions.withCrossFade(200));
        }
        
        // Starting a new request into the same view cancels the previous one, which recycled list
        // cells rely on.
        request.into(imageView);
    }
    
    /**
     * Carga un logo con tamaño MEDIUM.
     */
    public static void loadLogo(Context context, String url, ImageView imageView) {
        loadLogo(context, url, imageView, LogoSize.MEDIUM);
    }
    
    /**
     * Carga un logo con tamaño específico.
     * 
     * @param context Context usado para detectar la memoria del dispositivo
     * @param url URL del logo
     * @param imageView Target ImageView
     * @param size Tamaño del logo
     */
    public static void loadLogo(Context context, String url, ImageView imageView, LogoSize size) {
        if (context == null || imageView == null) {
            return;
        }
        
        final int logoSize;
        
        switch (size) {
            case SMALL:
                logoSize = LOGO_SIZE_SMALL;
                break;
            case LARGE:
                logoSize = LOGO_SIZE_LARGE;
                break;
            case MEDIUM:
            default:
                logoSize = LOGO_SIZE_MEDIUM;
                break;
        }
        
        boolean isLowMemory = DeviceOptimizer.isLowMemoryDevice(context);
        boolean skipAnimations = DeviceOptimizer.shouldSkipAnimations();
        
        // The square override crops non-square logos. A 400x100 logo keeps only its central
        // 100x100 area, scaled up to 120x120.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .override(logoSize, logoSize)
                .centerCrop()
                .downsample(DownsampleStrategy.AT_LEAST);
        
        if (isLowMemory) {
            options = options.format(DecodeFormat.PREFER_RGB_565)
                    .disallowHardwareConfig();
        }
        
        RequestBuilder<Drawable> request = Glide.with(imageView)
                .load(url)
                .apply(options)
                .placeholder(R.drawable.placeholder_logo)
                .error(R.drawable.error_logo)
                .thumbnail(0.1f);
        
        if (skipAnimations) {
            request = request.dontAnimate();
        } else {
            // Logos fade in over 150 ms, shorter than the 200 ms used for posters.
            request = request.transition(DrawableTransitionOptions.withCrossFade(150));
        }
        
        request.into(imageView);
    }
    
    /**
     * Carga una imagen genérica con opciones personalizadas.
     * 
     * @param context Context del llamador
     * @param url URL de la imagen
     * @param imageView Target ImageView
     * @param placeholderResId ID del drawable placeholder
     * @param errorResId ID del drawable de error
     */
    public static void loadImage(Context context, String url, ImageView imageView, int placeholderResId, int errorResId) {
        // This path applies no size override, crop or low-memory format, and it always
        // cross-fades. Only the app-wide defaults apply, and AUTOMATIC here replaces their disk
        // strategy.
        if (context == null || imageView == null) {
            return;
        }
        
        Glide.with(imageView)
                .load(url)
                .placeholder(placeholderResId)
                .error(errorResId)
                .thumbnail(0.1f)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(imageView);
    }
    
    /**
     * Precarga una imagen en caché sin mostrarla.
     * Útil para preparar imágenes antes de que se necesiten.
     * 
     * Este método requiere un Context explícito porque no hay ImageView
     */
    public static void preload(Context context, String url) {
        // Unlike the loaders above, this method also ignores a null url.
        if (context == null || url == null) {
            return;
        }
        
        // preload() decodes at original size, so this memory-cache entry does not match the sized,
        // cropped loads above. Only the disk cache is shared with them.
        Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .preload();
    }
    
    /**
     * Actualmente no realiza ninguna acción.
     */
    public static void clearCache(Context context, String url) {
    }
    
    /**
     * Limpia todo el caché de Glide (memoria y disco).
     * La caché de disco se limpia en un hilo aparte.
     * 
     * Este método requiere un Context explícito
     */
    public static void clearAllCache(Context context) {
        // The caller must be on the main thread because clearMemory runs inline. The disk clear
        // runs on a separate thread with no completion signal, so a load started right after may
        // still find old disk entries.
        if (context == null) {
            return;
        }
        
        // Limpiar caché de memoria (debe estar en el hilo principal)
        Glide.get(context).clearMemory();
        
        // Limpiar caché de disco (debe estar en background)
        new Thread(() -> Glide.get(context).clearDiskCache()).start();
    }
}
