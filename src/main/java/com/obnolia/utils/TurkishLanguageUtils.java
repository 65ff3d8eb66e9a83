/*
 * Cleans and folds Turkish text for display and search, and reads or sets the app locale.
 * normalizeTurkishText repairs garbled character sequences and feeds smartContains,
 * cleanMovieTitle and cleanCategoryName, while cleanCategoryName in turn feeds toTurkishTitleCase.
 * getLocalizedCategoryName first looks for a string resource and falls back to cleanCategoryName.
 * The static maps are filled once when the class loads, and only the English map is read by these
 * methods. setAppLocale also changes the JVM default locale, which smartContains and
 * getLocalizedCategoryName use when lowercasing.
 */
package com.obnolia.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.obnolia.BuildConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Türkçe karakterleri ve dil desteği için utility sınıfı
 */
public class TurkishLanguageUtils {
    
    private static final String TAG = "TurkishLanguageUtils";
    
    // Türkçe karakter setleri
    private static final Map<String, String> TURKISH_CHAR_MAP = new HashMap<>();
    /**
     * Each key is one Turkish letter and each value is a plain ASCII letter that is not itself a
     * key. The unordered HashMap iteration in turkishToEnglish therefore gives the same result in
     * any order.
     */
    private static final Map<String, String> TURKISH_TO_ENGLISH_MAP = new HashMap<>();
    
    static {
        // Türkçe -> Türkçe normalize edilmiş karakterler
        TURKISH_CHAR_MAP.put("ı", "ı");
        TURKISH_CHAR_MAP.put("İ", "İ");
        TURKISH_CHAR_MAP.put("ğ", "ğ");
        TURKISH_CHAR_MAP.put("Ğ", "Ğ");
        TURKISH_CHAR_MAP.put("ü", "ü");
        TURKISH_CHAR_MAP.put("Ü", "Ü");
        TURKISH_CHAR_MAP.put("ş", "ş");
        TURKISH_CHAR_MAP.put("Ş", "Ş");
        TURKISH_CHAR_MAP.put("ö", "ö");
        TURKISH_CHAR_MAP.put("Ö", "Ö");
        TURKISH_CHAR_MAP.put("ç", "ç");
        TURKISH_CHAR_MAP.put("Ç", "Ç");
        
        // Türkçe -> İngilizce dönüşümler
        TURKISH_TO_ENGLISH_MAP.put("ı", "i");
        TURKISH_TO_ENGLISH_MAP.put("İ", "I");
        TURKISH_TO_ENGLISH_MAP.put("ğ", "g");
        TURKISH_TO_ENGLISH_MAP.put("Ğ", "G");
        TURKISH_TO_ENGLISH_MAP.put("ü", "u");
        TURKISH_TO_ENGLISH_MAP.put("Ü", "U");
        TURKISH_TO_ENGLISH_MAP.put("ş", "s");
        TURKISH_TO_ENGLISH_MAP.put("Ş", "S");
        TURKISH_TO_ENGLISH_MAP.put("ö", "o");
        TURKISH_TO_ENGLISH_MAP.put("Ö", "O");
        TURKISH_TO_ENGLISH_MAP.put("ç", "c");
        TURKISH_TO_ENGLISH_MAP.put("Ç", "C");
    }
    
    /**
     * Türkçe karakterleri normalize eder
     */
    public static String normalizeTurkishText(String text) {
        // Null and empty input are returned as they are, so callers must handle a null result.
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Normalizing Turkish text: " + text);
        }
        
        // The chained replacements run in the written order. The multi-character sequences
        // starting with "Å" and "Ä" are replaced before the bare "Å" and "Ä". Any lone "Ä" left
        // over at the end becomes "Ğ".
        String result = text;
        
        // UTF-8 hatalarını düzelt (mojibake düzeltmeleri)
        result = result.replace("Ä±", "ı")
                      .replace("Ä°", "İ")
                      .replace("Ã¼", "ü")
                      .replace("Ãœ", "Ü")
                      .replace("Ã¶", "ö")
                      .replace("Ã–", "Ö")
                      .replace("Ã§", "ç")
                      .replace("Ã‡", "Ç")
                      .replace("\u00c5\u017e", "Ş")
                      .replace("\u00c5\u0178", "ş")
                      .replace("Å", "Ş")
                      .replace("ÄŸ", "ğ")
                      .replace("Ä", "Ğ");
        
        // The comparison uses the untouched input, so this logs only when some replacement
        // actually changed the text.
        if (BuildConfig.DEBUG && !text.equals(result)) {
            Log.d(TAG, "Turkish text normalized: '" + text + "' -> '" + result + "'");
        }
        
        return result;
    }
    
    /**
     * Türkçe metni İngilizce karaktere dönüştürür (fallback için)
     */
    public static String turkishToEnglish(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        
        String result = text;
        // Each replace pass swaps every occurrence of one letter, so a string is scanned once per
        // map entry, twelve times in all.
        for (Map.Entry<String, String> entry : TURKISH_TO_ENGLISH_MAP.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue());
        }
        
        return result;
    }
    
    /**
     * Arama için akıllı metin karşılaştırması (Türkçe karakter toleranslı)
     */
    public static boolean smartContains(String haystack, String needle) {
        // An empty needle returns false here, although String.contains would match it.
        if (TextUtils.isEmpty(haystack) || TextUtils.isEmpty(needle)) {
            return false;
        }
        
        // Orijinal metinleri normalize et
        String normalizedHaystack = normalizeTurkishText(haystack).toLowerCase(Locale.getDefault());
        // Lowercasing follows the default locale, so on a Turkish default "I" becomes "ı". The
        // English fallback below then folds that to "i", so "Izmir" still matches "izmir".
        String normalizedNeedle = normalizeTurkishText(needle).toLowerCase(Locale.getDefault());
        
        // Direkt eşleşme
        if (normalizedHaystack.contains(normalizedNeedle)) {
            return true;
        }
        
        // İngilizce fallback ile de dene
        String englishHaystack = turkishToEnglish(normalizedHaystack);
        // Folding both sides catches searches typed without Turkish letters. For example, the
        // haystack "Şeker" lowers to "şeker", which does not contain "seker", but it folds to
        // "seker", which does.
        String englishNeedle = turkishToEnglish(normalizedNeedle);
        
        return englishHaystack.contains(englishNeedle);
    }
    
    /**
     * Film isimlerini temizler (numara, tire, dil ve kalite bilgisi çıkarır)
     */
    public static String cleanMovieTitle(String movieTitle) {
        // Missing titles get the same placeholder as titles that become empty after cleaning
        // below.
        if (TextUtils.isEmpty(movieTitle)) {
            return "Bilinmeyen Film";
        }
        
        // For "1289 - Example Film HD", the prefix rule leaves "Example Film HD". The quality rule
        // turns "HD" into a space, and the collapse and trim step gives "Example Film".
        String cleaned = movieTitle.trim();
        
        // Başındaki numara ve tireyi temizle (Example: "1289 - Example Film" -> "Example Film")
        cleaned = cleaned.replaceAll("^\\d+\\s*[-\\.]\\s*", "");
        
        // Türkçe dil bilgilerini temizle
        cleaned = cleaned.replaceAll("(?i)\\s*\\b(TR|TÜRKÇE|TURKISH)\\b\\s*", " ");
        
        // Kalite bilgilerini temizle
        cleaned = cleaned.replaceAll("(?i)\\s*\\b(HD|FHD|4K|720P|1080P)\\b\\s*", " ");
        
        // Fazla boşlukları temizle
        cleaned = cleaned.replaceAll("\\s+", " ").trim();
        
        // Türkçe normalize uygula
        cleaned = normalizeTurkishText(cleaned);
        
        // A title made only of tags, such as "TR HD", is reduced to nothing and falls back to the
        // placeholder.
        return !TextUtils.isEmpty(cleaned) ? cleaned : "Bilinmeyen Film";
    }
    
    /**
     * Kategori isimlerini Türkçe karakterlerle düzgün gösterir
     */
    public static String cleanCategoryName(String categoryName) {
        if (TextUtils.isEmpty(categoryName)) {
            return "Genel";
        }
        
        // Normalizing runs first so the later steps see repaired letters. The brackets are then
        // stripped and the text is trimmed before spaces collapse. For example, "[yerli  dizi]"
        // becomes "yerli dizi" and then "Yerli Dizi".
        String cleaned = categoryName;
        
        // Türkçe normalize uygula
        cleaned = normalizeTurkishText(cleaned);
        
        // Parantez ve köşeli parantezleri temizle
        cleaned = cleaned.replaceAll("[\\[\\](){}]", "").trim();
        
        // Fazla boşlukları temizle
        cleaned = cleaned.replaceAll("\\s+", " ");
        
        // Kelimelerin ilk harfini büyük yap
        if (!cleaned.isEmpty()) {
            cleaned = toTurkishTitleCase(cleaned);
        }
        
        // Input made only of brackets ends empty here and returns "Genel".
        return !cleaned.isEmpty() ? cleaned : "Genel";
    }
    
    /**
     * Türkçe karakter desteği ile title case dönüşümü
     */
    public static String toTurkishTitleCase(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        
        // Lowercasing with the tr-TR locale maps "I" to "ı" and "İ" to "i", so dotted and dotless
        // letters keep their Turkish forms. Leading whitespace yields an empty first element,
        // which the loop skips.
        String[] words = str.toLowerCase(new Locale("tr", "TR")).split("\\s+");
        StringBuilder result = new StringBuilder();
        
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (!word.isEmpty()) {
                String firstChar = word.substring(0, 1);
                String rest = word.length() > 1 ? word.substring(1) : "";
                
                // İlk harf için doğru casing
                if (firstChar.equals("i")) {
                    // A word starting with "i" gets a capital "İ", so "istanbul" becomes
                    // "İstanbul", while "ışık" becomes "Işık".
                    firstChar = "İ";
                } else {
                    firstChar = firstChar.toUpperCase(new Locale("tr", "TR"));
                }
                
                result.append(firstChar).append(rest);
                
                // Words are joined with one space however much whitespace separated them in the
                // input.
                if (i < words.length - 1) {
                    result.append(" ");
                }
            }
        }
        
        return result.toString();
    }
    
    /**
     * Kategori ismini kullanıcı dostu hale getirir
     */
    public static String getLocalizedCategoryName(Context context, String rawCategoryName) {
        // A null context leaves the name untouched, without the cleaning that the fallback below
        // would apply.
        if (context == null || TextUtils.isEmpty(rawCategoryName)) {
            return rawCategoryName;
        }
        
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        Locale currentLocale = config.locale;
        
        // Kategori ismini normalize et
        String normalized = rawCategoryName.toLowerCase()
                                          .replace(" ", "_")
                                          .replace("ş", "s")
                                          .replace("ğ", "g")
                                          .replace("ü", "u")
                                          .replace("ö", "o")
                                          .replace("ç", "c")
                                          .replace("ı", "i");
        
        // Resources'dan çeviri al
        int resourceId = resources.getIdentifier("category_" + normalized, "string", context.getPackageName());
        
        // getIdentifier returns 0 when no such string resource exists, which sends the name to
        // cleanCategoryName.
        if (resourceId != 0) {
            return context.getString(resourceId);
        }
        
        // Fallback: Temizlenmiş isim
        return cleanCategoryName(rawCategoryName);
    }
    
    /**
     * Uygulama dilini verilen dil koduna ayarlar
     */
    public static void setAppLocale(Context context, String languageCode) {
        // Only a language is set, with no country. Both the JVM default and the resources
        // configuration change, so the lowercasing in smartContains and in
        // getLocalizedCategoryName follows this language from now on.
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
    
    /**
     * Mevcut dil kodunu döndürür
     */
    public static String getCurrentLanguage(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.locale.getLanguage();
    }
    
    /**
     * Mevcut dilin Türkçe olup olmadığını kontrol eder
     */
    public static boolean isTurkish(Context context) {
        // The constant goes first in the comparison, so a null language yields false.
        return "tr".equals(getCurrentLanguage(context));
    }
}
