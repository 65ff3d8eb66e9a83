/*
 * Wraps the Room category and channel DAOs from TvixDatabase in three calling styles.
 * Future-returning operations run on a private pool of four threads. Callback reads run on the
 * same pool and report through RepositoryCallback. Sync methods run directly on the caller's
 * thread. Paged reads pass DAO PagingSource factories to a Pager and return its Flow for the UI to
 * collect. The pool can run tasks concurrently, so two submitted operations have no set order
 * unless the caller waits on the first Future. After shutdown, the async methods reject new work.
 */
package com.obnolia.repository;

import android.content.Context;
import android.util.Log;

import androidx.paging.Pager;
import androidx.paging.PagingConfig;
import androidx.paging.PagingData;

import com.obnolia.database.TvixDatabase;
import com.obnolia.database.dao.CategoryDao;
import com.obnolia.database.dao.ChannelDao;
import com.obnolia.database.entities.CategoryEntity;
import com.obnolia.database.entities.ChannelEntity;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kotlinx.coroutines.flow.Flow;

/**
 * Repository for managing categories and channels
 */
public class ChannelRepository {

    private static final String TAG = "ChannelRepository";

    private final CategoryDao categoryDao;
    private final ChannelDao channelDao;
    /**
     * This pool is shared by every async method, so up to four DAO calls can be in flight at once.
     */
    private final ExecutorService executorService;
    /**
     * The application context is kept so cleanOldCache can fetch the database later without
     * holding on to an activity.
     */
    private final Context context;

    /**
     * Both methods are called on a pool thread, so callers that touch views must post back to the
     * main thread themselves. An exception thrown inside onSuccess is caught and then also
     * reported through onError.
     */
    public interface RepositoryCallback<T> {
        void onSuccess(T data);
        void onError(String error);
    }

    public ChannelRepository(Context context) {
        this.context = context.getApplicationContext();
        TvixDatabase database = TvixDatabase.getInstance(context);
        this.categoryDao = database.categoryDao();
        this.channelDao = database.channelDao();
        this.executorService = Executors.newFixedThreadPool(4);
    }

    // ============= Category Operations =============

    /**
     * Insert a category
     */
    public Future<Long> insertCategory(CategoryEntity category) {
        // Exceptions from the DAO surface as an ExecutionException when get is called on the
        // returned Future.
        return executorService.submit(() -> categoryDao.insert(category));
    }

    /**
     * Insert multiple categories
     */
    public Future<List<Long>> insertCategories(List<CategoryEntity> categories) {
        return executorService.submit(() -> categoryDao.insertAll(categories));
    }

    /**
     * Get all categories synchronously (for use within background threads)
     */
    public List<CategoryEntity> getAllCategoriesSync() {
        // The query runs on the calling thread, so it must not be called from the main thread
        // under Room's default checks.
        return categoryDao.getAllCategories();
    }

    /**
     * Get all categories
     */
    public void getAllCategories(RepositoryCallback<List<CategoryEntity>> callback) {
        executorService.execute(() -> {
            try {
                List<CategoryEntity> categories = categoryDao.getAllCategories();
                callback.onSuccess(categories);
            } catch (Exception e) {
                Log.e(TAG, "Error fetching categories", e);
                // Only the exception message is passed on, and that message can be null.
                callback.onError(e.getMessage());
            }
        });
    }

    /**
     * Get categories as paged data
     */
    public Flow<PagingData<CategoryEntity>> getCategoriesPaged() {
        // The factory is called for each new paging generation, so every invalidation gets a fresh
        // PagingSource. The initial load of 40 covers two pages, and at most 200 rows stay in
        // memory.
        return new Pager<>(
                new PagingConfig(
                        20,        // pageSize
                        20,        // prefetchDistance
                        false,     // enablePlaceholders
                        40,        // initialLoadSize
                        200        // maxSize
                ),
                categoryDao::getCategoriesPaged
        ).getFlow();
    }

    /**
     * Delete all categories
     */
    public Future<Void> deleteAllCategories() {
        // Returning null only satisfies Callable, which gives the caller a Future to wait on for
        // completion.
        return executorService.submit(() -> {
            categoryDao.deleteAll();
            return null;
        });
    }

    // ============= Channel Operations =============

    /**
     * Insert a channel
     */
    public Future<Long> insertChannel(ChannelEntity channel) {
        return executorService.submit(() -> channelDao.insert(channel));
    }

    /**
     * Insert multiple channels in one batch
     */
    public Future<List<Long>> insertChannels(List<ChannelEntity> channels) {
        return executorService.submit(() -> {
            Log.d(TAG, "Batch inserting " + channels.size() + " channels");
            // The whole list goes to the DAO in one call rather than as one insert per channel.
            List<Long> ids = channelDao.insertAll(channels);
            Log.d(TAG, "Successfully inserted " + ids.size() + " channels");
            return ids;
        });
    }

    /**
     * Get channels by category synchronously (for use within background threads)
     */
    public List<ChannelEntity> getChannelsByCategorySync(long categoryId) {
        return channelDao.getChannelsByCategory(categoryId);
    }

    /**
     * Get channels by category
     */
    public void getChannelsByCategory(long categoryId, RepositoryCallback<List<ChannelEntity>> callback) {
        executorService.execute(() -> {
            try {
                List<ChannelEntity> channels = channelDao.getChannelsByCategory(categoryId);
                callback.onSuccess(channels);
            } catch (Exception e) {
                Log.e(TAG, "Error fetching channels for category " + categoryId, e);
                callback.onError(e.getMessage());
            }
        });
    }

    /**
     * Get channels by category as paged data
     */
    public Flow<PagingData<ChannelEntity>> getChannelsByCategoryPaged(long categoryId) {
        // The factory captures categoryId, so each new PagingSource stays bound to the same
        // category. Showing another category needs a new Flow from another call.
        return new Pager<>(
                new PagingConfig(
                        50,        // pageSize - load 50 channels at a time
                        30,        // prefetchDistance - prefetch when 30 items away
                        false,     // enablePlaceholders
                        100,       // initialLoadSize - load 100 initially
                        500        // maxSize - keep max 500 channels in memory
                ),
                () -> channelDao.getChannelsByCategoryPaged(categoryId)
        ).getFlow();
    }

    /**
     * Get favorite channels
     */
    public void getFavoriteChannels(RepositoryCallback<List<ChannelEntity>> callback) {
        executorService.execute(() -> {
            try {
                List<ChannelEntity> channels = channelDao.getFavoriteChannels();
                callback.onSuccess(channels);
            } catch (Exception e) {
                Log.e(TAG, "Error fetching favorites", e);
                callback.onError(e.getMessage());
            }
        });
    }

    /**
     * Get favorite channels as paged data
     */
    public Flow<PagingData<ChannelEntity>> getFavoriteChannelsPaged() {
        // Favorites load in pages of 30, with 60 loaded first and at most 300 held.
        return new Pager<>(
                new PagingConfig(30, 20, false, 60, 300),
                channelDao::getFavoriteChannelsPaged
        ).getFlow();
    }

    /**
     * Update favorite status
     */
    public Future<Void> toggleFavorite(long channelId, boolean isFavorite) {
        return executorService.submit(() -> {
            // The current wall-clock time is stored along with the new flag.
            channelDao.updateFavoriteStatus(channelId, isFavorite, System.currentTimeMillis());
            Log.d(TAG, "Channel " + channelId + " favorite status: " + isFavorite);
            return null;
        });
    }

    /**
     * Mark channel as played
     */
    public Future<Void> markChannelAsPlayed(long channelId) {
        return executorService.submit(() -> {
            // One DAO call writes both the play-count increment and the current time.
            channelDao.incrementPlayCount(channelId, System.currentTimeMillis());
            return null;
        });
    }

    /**
     * Search channels
     */
    public void searchChannels(String query, int limit, RepositoryCallback<List<ChannelEntity>> callback) {
        executorService.execute(() -> {
            try {
                // The query text and limit pass straight to the DAO, with no trimming or empty
                // check here.
                List<ChannelEntity> channels = channelDao.searchChannels(query, limit);
                callback.onSuccess(channels);
            } catch (Exception e) {
                Log.e(TAG, "Error searching channels", e);
                callback.onError(e.getMessage());
            }
        });
    }

    /**
     * Delete all channels
     */
    public Future<Void> deleteAllChannels() {
        return executorService.submit(() -> {
            channelDao.deleteAll();
            return null;
        });
    }

    /**
     * Get channel count for a category
     */
    public void getChannelCount(long categoryId, RepositoryCallback<Integer> callback) {
        executorService.execute(() -> {
            try {
                int count = channelDao.getChannelCountByCategory(categoryId);
                callback.onSuccess(count);
            } catch (Exception e) {
                Log.e(TAG, "Error getting channel count", e);
                callback.onError(e.getMessage());
            }
        });
    }

    /**
     * Clear all channels and categories from the database
     */
    public void clearAllSync() {
        // This runs on the caller's thread and removes categories before channels. An exception in
        // the first call stops the method before channels are touched.
        categoryDao.deleteAll();
        channelDao.deleteAll();
        Log.d(TAG, "All categories and channels cleared from database");
    }

    /**
     * Clean old cached data
     */
    public Future<Void> cleanOldCache() {
        return executorService.submit(() -> {
            // The database is fetched again through the stored application context, and the
            // cleanup runs on the pool.
            TvixDatabase db = TvixDatabase.getInstance(context);
            db.cleanOldCache();
            return null;
        });
    }

    /**
     * Shutdown the executor service
     */
    public void shutdown() {
        // Tasks already queued still run, and any later submission is rejected.
        executorService.shutdown();
    }
}
