package com.obnolia.managers;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obnolia.BuildConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/**
 * Device identity and hardware classification. Only the application context is kept, so an
 * instance can outlive any Activity.
 */
public class DeviceManager {

    private static final String TAG = "DeviceManager";
    private static final String PREFS_NAME = "tvix_device";
    private static final String PREF_DEVICE_ID = "tvix_device_identifier";
    private static final String PREF_TV_MAC = "tv_mac_address";
    private static final String DEFAULT_DEVICE_KEY = "123456";

    private final Context context;

    public DeviceManager(Context context) {
        // A null context throws NullPointerException here.
        this.context = context.getApplicationContext();
    }
    /**
     * This is not the hardware address. It is the first 12 hex digits of a SHA-256 of the stored
     * id, so it stays stable while that id persists. For example, "a1b2c3d4e5f6..." becomes
     * "A1:B2:C3:D4:E5:F6".
     */
    public String getDeviceMacAddress() {
        String deviceId = getOrCreateDeviceId();
        String hashedId = hashIdentifier(deviceId);
        return formatAsMac(hashedId);
    }

    public String getDeviceId() {
        return getOrCreateDeviceId();
    }

    /**
     * Sources are tried in order: stored id, migrated legacy MAC, hashed Android ID, random UUID.
     * The first value stored is returned from then on, until clearCachedDeviceId removes it.
     */
    private String getOrCreateDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String cachedId = prefs.getString(PREF_DEVICE_ID, null);
        if (!TextUtils.isEmpty(cachedId)) {
            return cachedId;
        }

        // Legacy migration: reuse previously stored MAC address if present.
        String legacyMac = prefs.getString(PREF_TV_MAC, null);
        if (!TextUtils.isEmpty(legacyMac)) {
            // Trimming and lowercasing make differently cased or padded copies of the same MAC
            // hash alike. Removing the old key makes the migration run only once.
            String hashed = hashIdentifier(legacyMac.trim().toLowerCase(Locale.US));
            prefs.edit()
                    .putString(PREF_DEVICE_ID, hashed)
                    .remove(PREF_TV_MAC)
                    .apply();
            Log.d(TAG, "Migrated legacy MAC to hashed device id");
            return hashed;
        }

        // Use Android ID when available.
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }

        if (!TextUtils.isEmpty(androidId)) {
            // The "android_id|" prefix keeps this hash from matching a legacy MAC hash of the same
            // text.
            String hashed = hashIdentifier("android_id|" + androidId);
            prefs.edit().putString(PREF_DEVICE_ID, hashed).apply();
            return hashed;
        }

        // Final fallback: random UUID persisted locally.
        String generated = "tvix-" + UUID.randomUUID().toString();
        // This id is stored unhashed as "tvix-" plus a UUID. getDeviceMacAddress still hashes it.
        prefs.edit().putString(PREF_DEVICE_ID, generated).apply();
        Log.d(TAG, "Generated new device identifier");
        return generated;
    }

    /**
     * Null or empty input is hashed as "tvix-default", so all such inputs share one digest. Normal
     * output is 64 lowercase hex characters. On failure the result is a random value that differs
     * on every call.
     */
    private String hashIdentifier(String value) {
        String safeValue = TextUtils.isEmpty(value) ? "tvix-default" : value;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(safeValue.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // %02x formats a negative byte as unsigned, so -1 becomes "ff".
                builder.append(String.format(Locale.US, "%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            Log.w(TAG, "Hash failed, falling back to GUID", e);
            return "tvix-" + UUID.randomUUID().toString();
        }
    }

    /**
     * Non-hex characters are stripped and only the first 12 hex digits are used. Shorter input is
     * padded with zeros: "abc" gives "AB:C0:00:00:00:00". Empty input returns a fixed constant
     * address.
     */
    private String formatAsMac(String hexSource) {
        if (TextUtils.isEmpty(hexSource)) {
            return "00:11:22:33:44:55";
        }
        String clean = hexSource.replaceAll("[^0-9a-fA-F]", "");
        if (clean.length() < 12) {
            clean = (clean + "000000000000").substring(0, 12);
        }
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                mac.append(":");
            }
            mac.append(clean.substring(i * 2, i * 2 + 2).toUpperCase(Locale.US));
        }
        return mac.toString();
    }

    /**
     * Every device reports the same constant key.
     */
    public String getDeviceKey() {
        return DEFAULT_DEVICE_KEY;
    }
    /**
     * Returns false when the service is missing or the check throws. A connected network does not
     * mean the internet is reachable.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                return activeNetwork != null && activeNetwork.isConnected();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking network", e);
        }
        return false;
    }
    
    /**
     * Obtiene la información completa del dispositivo
     */
    public DeviceInfo getDeviceInfo() {
        // Each getter queries preferences or system services again. Version is fixed text, and
        // playlistId stays null. isTV comes from isTvDevice.
        DeviceInfo info = new DeviceInfo();
        info.deviceId = getDeviceId();
        info.macAddress = getDeviceMacAddress();
        info.appType = "android";
        info.version = "1.0.0";
        info.platform = "android";
        info.deviceKey = getDeviceKey();
        info.isLowMemory = isLowMemoryDevice();

        info.deviceModel = getDeviceModel();
        info.deviceBrand = getDeviceBrand();
        info.deviceManufacturer = getDeviceManufacturer();
        info.isTV = isTvDevice(context);
        info.deviceType = getDeviceType();
        info.screenDiagonalInches = getScreenDiagonalInches();
        
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "DeviceInfo: " + info.toString());
        }
        
        return info;
    }
    
    /**
     * Obtiene marca y modelo del dispositivo (Build.BRAND y Build.MODEL),
     * con el sufijo "(TV)" en televisores.
     */
    public String getDeviceModel() {
        try {
            String model = Build.MODEL;
            String brand = Build.BRAND;
            
            // The licence panel receives this model, so large screens keep the suffix it has
            // always been sent with.
            if (isTvDevice(context) || context.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
                return String.format(Locale.US, "%s %s (TV)", 
                    brand != null ? brand.toUpperCase(Locale.US) : "UNKNOWN",
                    model != null ? model : "Smart TV"
                );
            } else {
                return String.format(Locale.US, "%s %s",
                    brand != null ? brand.toUpperCase(Locale.US) : "UNKNOWN",
                    model != null ? model : "Android Device"
                );
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting device model", e);
            return "Unknown Android Device";
        }
    }
    
    /**
     * Obtiene la marca del dispositivo (Build.BRAND)
     * Ejemplo: "AMAZON", "SAMSUNG", "GOOGLE"
     */
    public String getDeviceBrand() {
        try {
            return Build.BRAND != null ? Build.BRAND.toUpperCase(Locale.US) : "UNKNOWN";
        } catch (Exception e) {
            Log.e(TAG, "Error getting device brand", e);
            return "UNKNOWN";
        }
    }
    
    /**
     * Obtiene el fabricante del dispositivo (Build.MANUFACTURER)
     * Ejemplo: "AMAZON", "SAMSUNG", "GOOGLE"
     */
    public String getDeviceManufacturer() {
        try {
            return Build.MANUFACTURER != null ? Build.MANUFACTURER.toUpperCase(Locale.US) : "UNKNOWN";
        } catch (Exception e) {
            Log.e(TAG, "Error getting device manufacturer", e);
            return "UNKNOWN";
        }
    }
    
    /**
     * Obtiene el tipo de dispositivo (Phone, Tablet, TV, etc.)
     */
    public DeviceType getDeviceType() {
        // Devices in television UI mode return ANDROID_TV before reaching any tablet check.
        // For example, 1080x1920 at 401 dpi gives about 5.49
        // inches, which is PHONE; under 5 inches gives UNKNOWN. An exception gives PHONE.
        try {
            if (isTvDevice(context)) {
                return DeviceType.ANDROID_TV;
            }
            
            // Calcular si es tablet basado en tamaño de pantalla
            android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            
            // Usar xdpi y ydpi para obtener el tamaño físico de la pantalla
            if (metrics.xdpi > 0 && metrics.ydpi > 0) {
                // Calcular diagonal en pulgadas
                float widthInches = metrics.widthPixels / metrics.xdpi;
                float heightInches = metrics.heightPixels / metrics.ydpi;
                double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
                
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "Screen diagonal: " + diagonalInches + " inches (xdpi=" + metrics.xdpi + ", ydpi=" + metrics.ydpi + ")");
                }
                
                // Clasificar según tamaño real de pantalla
                if (diagonalInches >= 13.0) {
                    return DeviceType.LARGE_TABLET;
                } else if (diagonalInches >= 8.0) {
                    return DeviceType.TABLET;
                } else if (diagonalInches >= 5.0) {
                    return DeviceType.PHONE;
                } else {
                    return DeviceType.UNKNOWN;
                }
            }
            
            // Fallback: usar smallestScreenWidthDp si xdpi/ydpi no están disponibles
            android.content.res.Configuration config = context.getResources().getConfiguration();
            // This fallback runs only when xdpi or ydpi is not positive.
            int screenWidthDp = config.smallestScreenWidthDp;
            
            if (screenWidthDp >= 720) {
                return DeviceType.LARGE_TABLET;
            } else if (screenWidthDp >= 600) {
                return DeviceType.TABLET;
            } else if (screenWidthDp >= 360) {
                return DeviceType.PHONE;
            } else {
                return DeviceType.UNKNOWN;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error detecting device type", e);
            return DeviceType.PHONE;
        }
    }
    
    /**
     * Calcula la diagonal de la pantalla en pulgadas
     * 
     * @return Diagonal de pantalla en pulgadas, o 6.0 si no puede calcularse
     */
    public double getScreenDiagonalInches() {
        // This uses the same formula as getDeviceType. It returns 6.0 when the dpi values are not
        // positive or reading them throws.
        try {
            android.util.DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            
            if (displayMetrics.xdpi > 0 && displayMetrics.ydpi > 0) {
                // Calcular diagonal usando dimensiones físicas (DPI)
                float widthInches = displayMetrics.widthPixels / displayMetrics.xdpi;
                float heightInches = displayMetrics.heightPixels / displayMetrics.ydpi;
                
                // Teorema de Pitágoras para obtener diagonal
                return Math.sqrt(widthInches * widthInches + heightInches * heightInches);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error calculating screen diagonal", e);
        }
        return 6.0;
    }
    
    /**
     * Calcula el número de columnas óptimo para grillas según el ancho de pantalla y tipo de dispositivo.
     * 
     * @param itemWidthDp Ancho fijo del item en dp
     * @param itemSpacingDp Espaciado horizontal entre items en dp
     * @return Número óptimo de columnas para el grid
     */
    public int calculateOptimalGridColumns(int itemWidthDp, int itemSpacingDp) {
        // Example: 1920 px at density 2.0 is 960 dp, minus 32 leaves 928. With an item of 140 dp
        // and spacing of 16 dp, that is 928 / 156 = 5, clamped by device type. A zero sum of width
        // and spacing throws ArithmeticException, which is caught and gives 4. A negative result
        // is raised to the type's minimum.
        try {
            android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            
            // Verificar si la densidad es válida
            if (metrics.density <= 0) {
                Log.w(TAG, "Invalid density, using fallback");
                return 4;
            }
            
            int screenWidthDp = (int) (metrics.widthPixels / metrics.density);
            int sideMarginsDp = 32; // 16dp en cada lado
            int availableWidthDp = screenWidthDp - sideMarginsDp;
            
            // Verificar que el ancho disponible sea positivo
            if (availableWidthDp <= 0) {
                Log.w(TAG, "Invalid available width, using fallback");
                return 4;
            }
            
            int calculatedSpanCount = availableWidthDp / (itemWidthDp + itemSpacingDp);
            
            DeviceType type = getDeviceType();
            switch (type) {
                case LARGE_TABLET:
                    return Math.max(5, Math.min(calculatedSpanCount, 10));
                case TABLET:
                    return Math.max(3, Math.min(calculatedSpanCount, 5));
                case PHONE:
                    return Math.max(2, Math.min(calculatedSpanCount, 3));
                case ANDROID_TV:
                    return Math.max(4, Math.min(calculatedSpanCount, 8));
                default:
                    return Math.max(2, Math.min(calculatedSpanCount, 4));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error calculating grid columns", e);
            return 4;
        }
    }
    
    /**
     * The UI mode is checked first. The configuration's UI mode type is checked as well; screen
     * width plays no part.
     */
    public static boolean isTvDevice(Context context) {
        try {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(
                    Context.UI_MODE_SERVICE
            );
            
            boolean isTvByMode = uiModeManager != null && 
                    uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
            
            if (isTvByMode) {
                return true;
            }
            
            Configuration config = context.getResources().getConfiguration();
            return (config.uiMode & Configuration.UI_MODE_TYPE_MASK)
                    == Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Resetea el device ID cacheado. Útil para testing o debugging.
     * ADVERTENCIA: Solo usar si sabes lo que haces.
     */
    public void clearCachedDeviceId() {
        // Where an Android ID exists, the next call recreates the same hashed id; only the UUID
        // fallback gives a new value. The legacy MAC removed here can no longer be migrated.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .remove(PREF_DEVICE_ID)
                .remove(PREF_TV_MAC)
                .apply();
        Log.w(TAG, "Device identifier cleared (debug use only).");
    }
    
    /**
     * Checks only the television UI mode, with no screen-width rule.
     */
    public static boolean isTV(Context context) {
        try {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(
                    Context.UI_MODE_SERVICE
            );

            return uiModeManager != null && 
                    uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception e) {
            Log.e(TAG, "Error checking TV mode", e);
            return false;
        }
    }
    
    /**
     * Detecta si el dispositivo tiene memoria RAM limitada (< 1.5GB)
     * Útil para optimizar comportamiento de la aplicación
     */
    public boolean isLowMemoryDevice() {
        try {
            ActivityManager activityManager = (ActivityManager) 
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            
            if (activityManager != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                
                long totalRamBytes = memoryInfo.totalMem;
                long requiredMB = 1536; // 1.5 GB

                // RAM is compared in whole MB: 1024 MB is low and 2048 MB is not. Any failure
                // reports not low.
                boolean isLowMemoryDevice = (totalRamBytes / 1024 / 1024) < requiredMB;
                
                if (BuildConfig.DEBUG) {
                    long totalRamMB = totalRamBytes / 1024 / 1024;
                    Log.d(TAG, "Total RAM=" + totalRamMB + "MB low=" + isLowMemoryDevice);
                }
                
                return isLowMemoryDevice;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking memory", e);
        }
        return false;
    }
    
    /**
     * Obtiene el timeout de red recomendado según el dispositivo
     */
    public int getRecommendedNetworkTimeout() {
        // Both values are in milliseconds, and each call queries ActivityManager again.
        if (isLowMemoryDevice()) {
            return 20000;
        }
        return 15000;
    }
    
    /**
     * Obtiene la duración recomendada de animaciones
     */
    public long getRecommendedAnimationDuration() {
        if (isLowMemoryDevice()) {
            return 1000;
        }
        return 1200;
    }
    
    /**
     * Verifica si debe deshabilitarse StrictMode para este dispositivo
     */
    public boolean shouldEnableStrictMode() {
        // Deshabilitar StrictMode en dispositivos de baja memoria
        if (isLowMemoryDevice()) {
            Log.i(TAG, "StrictMode disabled for low-memory device");
            return false;
        }
        return true;
    }
    
    /**
     * Plain mutable holder. toString includes the device id and derived MAC, and getDeviceInfo
     * logs it only in debug builds.
     */
    public static class DeviceInfo {
        public String macAddress;
        public String deviceId;
        public String appType;
        public String version;
        public String platform;
        public String deviceKey = DEFAULT_DEVICE_KEY;
        public String playlistId;
        public boolean isLowMemory = false;
        
        // Información detallada del dispositivo
        public String deviceModel;           // Marca y modelo del dispositivo
        public String deviceBrand;           // Marca: "AMAZON", "GOOGLE", "SAMSUNG", etc.
        public String deviceManufacturer;    // Fabricante: Similar a brand
        public boolean isTV = false;        // TRUE si es Android TV
        public DeviceType deviceType = DeviceType.UNKNOWN;  // Tipo de dispositivo
        public double screenDiagonalInches = 0.0;  // Diagonal de pantalla en pulgadas
        
        @Override
        public String toString() {
            return "DeviceInfo{" +
                    "macAddress='" + macAddress + '\'' +
                    ", deviceId='" + deviceId + '\'' +
                    ", appType='" + appType + '\'' +
                    ", version='" + version + '\'' +
                    ", platform='" + platform + '\'' +
                    ", deviceKey='" + deviceKey + '\'' +
                    ", isLowMemory=" + isLowMemory +
                    ", deviceModel='" + deviceModel + '\'' +
                    ", deviceBrand='" + deviceBrand + '\'' +
                    ", deviceManufacturer='" + deviceManufacturer + '\'' +
                    ", isTV=" + isTV +
                    ", deviceType=" + deviceType +
                    ", screenDiagonalInches=" + screenDiagonalInches +
                    ", playlistId='" + playlistId + '\'' +
                    '}';
        }
    }
    
    /**
     * Enum para diferentes tipos de dispositivo
     */
    public enum DeviceType {
        PHONE,                  // Teléfono
        TABLET,                 // Tablet Android
        ANDROID_TV,             // Android TV / Smart TV
        LARGE_TABLET,           // Tablet grande
        UNKNOWN                 // Dispositivo desconocido
    }
}
