package com.obnolia.utils;

/**
 * Zaman formatlama yardımcısı.
 *
 * Yan etkisiz: sadece saf statik metodlar.
 */
public final class TimeFormatUtils {

    private TimeFormatUtils() {}

    /**
     * ms cinsinden süre değerini "H:MM:SS" veya "M:SS" formatına çevirir.
     * Negatif değerler 0:00 olarak döner.
     */
    public static String formatMs(long ms) {
        if (ms < 0) ms = 0;
        long seconds = (ms / 1000) % 60;
        long minutes = (ms / (1000 * 60)) % 60;
        // Hours do not wrap at 24. For example, 3,725,000 ms gives 1:02:05, and 65,000 ms gives
        // 1:05.
        long hours = (ms / (1000 * 60 * 60));

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%d:%02d", minutes, seconds);
        }
    }

    /**
     * Position / duration yüzde hesabı (0..100).
     */
    public static float progressPercent(long position, long duration) {
        if (duration <= 0) return 0f;
        if (position < 0) position = 0;
        if (position > duration) position = duration;
        // After clamping, the result stays in 0..100; for example, 30,000 of 120,000 gives 25.0.
        return (position * 100f) / duration;
    }
}
