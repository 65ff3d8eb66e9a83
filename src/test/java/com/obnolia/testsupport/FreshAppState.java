package com.obnolia.testsupport;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Test support: Robolectric gives each test a fresh Application and fresh files, but reuses one
 * class loader (sandbox) for many test classes, so the app's and its libraries' static singletons
 * and caches would carry one test's context, database and loaded content into the next, making
 * results depend on the order the tests run in. Before every test (registered in
 * META-INF/services, so every Robolectric test gets it), this puts those statics back to their
 * start values.
 */
public final class FreshAppState implements TestEnvironmentLifecyclePlugin {

    /** Class, then field=value pairs; value null, false, 0, -1, or "clear" to empty a collection or map in place. */
    private static final Object[][] STATICS = {
        {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", null, "sDefaultInstance", null},
        {"androidx.startup.AppInitializer", "sInstance", null},
        {"com.bumptech.glide.Glide", "glide", null},
        {"com.obnolia.TvixApplication", "sExitRefreshScheduled", false},
        {"com.obnolia.database.TvixDatabase", "INSTANCE", null},
        {"com.obnolia.network.NetworkModule", "sClient", null},
        {"com.obnolia.network.RetrofitModule", "sRetrofits", "clear"},
        {"com.obnolia.network.HttpsUpgradeInterceptor", "httpsFailedDomains", "clear"},
        {"com.obnolia.cache.ContentCache", "instance", null, "cachedCategories", null, "cachedChannels", null,
            "cachedMovies", "clear", "cachedSeries", "clear",
            "lastChannelLoadTime", 0L, "lastMovieLoadTime", 0L, "lastSeriesLoadTime", 0L},
        {"com.obnolia.managers.ChannelManager", "preloadedCategories", null, "instance", null},
        {"com.obnolia.managers.MovieManager", "cachedCategoryList", null, "categoryListCacheTime", 0L},
        {"com.obnolia.managers.MovieRepository", "latestCategories", "clear", "appContext", null,
            "cachedM3UIndex", null, "cachedCategoryCounts", null, "categoryPrewarmInFlight", false},
        {"com.obnolia.managers.SeriesManager", "cachedCategoryList", null, "categoryListCacheTime", 0L,
            "cachedCategoryOrder", null},
        {"com.obnolia.managers.SettingsManager", "cachedLanguages", null},
        {"com.obnolia.managers.ThemeManager", "instance", null},
        {"com.obnolia.managers.TmdbManager", "cache", "clear", "castCache", "clear"},
        {"com.obnolia.activities.RebuiltChannelPageActivity", "sFirstLiveEntryDone", false},
        {"com.obnolia.adapters.ChannelAdapter", "OVERRIDE_ROW_HEIGHT_PX", 0, "OVERRIDE_LOGO_SIZE_PX", 0,
            "OVERRIDE_PRIMARY_TEXT_SP", 0f, "OVERRIDE_META_TEXT_SP", 0f},
        {"com.obnolia.adapters.LanguageAdapter$ViewHolder", "accentColor", -1, "textPrimaryColor", -1, "textSecondaryColor", -1},
        {"com.obnolia.utils.TVFocusManager", "lastFocusPositions", "clear", "focusChains", "clear"},
        {"com.obnolia.utils.MemoryManager", "instance", null},
        {"com.obnolia.optimization.PerformanceOptimizer", "instance", null},
        {"com.obnolia.optimization.AdvancedImageOptimizer", "instance", null},
        {"com.obnolia.analytics.PerformanceAnalytics", "instance", null},
    };

    /**
     * Waits for what is queued on SettingsManager's cleaner thread, such as the Room wipe that a
     * playlist change starts, so it neither lands in the next test nor after a test's own writes.
     */
    static void drainCacheCleaner() {
        try {
            Field f = Class.forName("com.obnolia.managers.SettingsManager", true, FreshAppState.class.getClassLoader())
                    .getDeclaredField("cacheCleanerExecutor");
            f.setAccessible(true);
            ((ExecutorService) f.get(null)).submit(() -> { }).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("SettingsManager's cleaner thread did not drain", e);
        }
    }

    @Override
    public void onSetupApplicationState() {
        drainCacheCleaner();
        for (Object[] statics : STATICS) {
            try {
                Class<?> owner = Class.forName((String) statics[0], false, FreshAppState.class.getClassLoader());
                for (int i = 1; i < statics.length; i += 2) {
                    Field f = owner.getDeclaredField((String) statics[i]);
                    f.setAccessible(true);
                    Object value = f.get(null);
                    if (!"clear".equals(statics[i + 1])) {
                        f.set(null, statics[i + 1]);
                    } else if (value instanceof Map) {
                        ((Map<?, ?>) value).clear();
                    } else if (value instanceof Collection) {
                        ((Collection<?>) value).clear();
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot reset " + statics[0], e);
            }
        }
    }
}
