package com.obnolia.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.obnolia.managers.SettingsManager;

import java.util.Locale;

public final class LocaleHelper {

    private LocaleHelper() {
    }

    /**
     * Returns a context using the stored language. If none is stored even after the automatic
     * pick, base is returned unchanged.
     */
    public static Context wrap(Context base) {
        SettingsManager settingsManager = new SettingsManager(base);
        String storedTag = settingsManager.getCurrentLanguage();
        if (TextUtils.isEmpty(storedTag)) {
            settingsManager.applyAutoLanguageIfEmpty(base);
            storedTag = settingsManager.getCurrentLanguage();
        }

        if (TextUtils.isEmpty(storedTag)) {
            return base;
        }

        // An ill-formed tag yields an empty language, so the raw string is then used as a plain
        // language code. The list keeps Brazilian Portuguese as the resource qualifier "pt-rBR",
        // which BCP 47 reads as language "rbr", so the "-r" region prefix is dropped first.
        Locale locale = Locale.forLanguageTag(storedTag.replace("-r", "-"));
        if (TextUtils.isEmpty(locale.getLanguage())) {
            locale = new Locale(storedTag);
        }

        // This also changes the process-wide default, which affects locale-sensitive formatting
        // everywhere, not only resources.
        Locale.setDefault(locale);

        Configuration baseConfig = base.getResources().getConfiguration();
        Configuration configuration = new Configuration(baseConfig);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocale(locale);
            configuration.setLocales(localeList);
            return base.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            base.getResources().updateConfiguration(configuration, base.getResources().getDisplayMetrics());
            return base;
        }
    }
}
