/*
 * Gives access to movie categories and movies stored in TvixDatabase. Future-returning operations
 * run on a private two-thread pool, Sync methods run on the calling thread, and Pager-backed Flows
 * serve paged lists and search. The Sync methods let a background caller run steps in a fixed
 * order, such as replacing one category's movies by calling deleteMoviesByCategorySync and then
 * insertMoviesSync.
 */
package com.obnolia.repository;

import android.content.Context;

import androidx.paging.Pager;
import androidx.paging.PagingConfig;
import androidx.paging.PagingData;

import com.obnolia.database.TvixDatabase;
import com.obnolia.database.dao.MovieCategoryDao;
import com.obnolia.database.dao.MovieDao;
import com.obnolia.database.entities.MovieCategoryEntity;
import com.obnolia.database.entities.MovieEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kotlinx.coroutines.flow.Flow;

/**
 * Repository for managing movie categories and movies
 */
public class MovieRepository {

    private final MovieCategoryDao movieCategoryDao;
    private final MovieDao movieDao;
    private final ExecutorService executorService;

    public MovieRepository(Context context) {
        TvixDatabase database = TvixDatabase.getInstance(context);
        this.movieCategoryDao = database.movieCategoryDao();
        this.movieDao = database.movieDao();
        // With two threads, two submitted tasks may run at the same time, so callers that need
        // order should wait on each Future.
        this.executorService = Executors.newFixedThreadPool(2);
    }

    // ============= Movie Category Operations =============

    public Future<List<Long>> insertCategories(List<MovieCategoryEntity> categories) {
        return executorService.submit(() -> movieCategoryDao.insertAll(categories));
    }

    public List<MovieCategoryEntity> getAllCategoriesSync() {
        return movieCategoryDao.getAllCategories();
    }

    public MovieCategoryEntity getCategoryByApiIdSync(String apiId) {
        return movieCategoryDao.findByApiId(apiId);
    }

    /**
     * The delete comes first, so a null or empty list leaves the category table empty rather than
     * unchanged.
     */
    public void replaceCategoriesSync(List<MovieCategoryEntity> categories) {
        movieCategoryDao.deleteAll();
        if (categories != null && !categories.isEmpty()) {
            movieCategoryDao.insertAll(categories);
        }
    }

    public long insertCategorySync(MovieCategoryEntity category) {
        // A null category returns 0 without touching the database.
        if (category == null) {
            return 0L;
        }
        return movieCategoryDao.insert(category);
    }

    public Flow<PagingData<MovieCategoryEntity>> getCategoriesPaged() {
        // Categories load in pages of 30, with 60 loaded first and at most 300 held in memory.
        return new Pager<>(
                new PagingConfig(30, 30, false, 60, 300),
                movieCategoryDao::getCategoriesPaged
        ).getFlow();
    }

    public Future<Void> deleteAllCategories() {
        return executorService.submit(() -> {
            movieCategoryDao.deleteAll();
            return null;
        });
    }

    // ============= Movie Operations =============

    public Future<List<Long>> insertMovies(List<MovieEntity> movies) {
        return executorService.submit(() -> movieDao.insertAll(movies));
    }

    public List<MovieEntity> getMoviesByCategorySync(long categoryId) {
        return movieDao.getMoviesByCategory(categoryId);
    }

    public List<MovieEntity> getAllMoviesSync() {
        return movieDao.getAllMovies();
    }

    public Flow<PagingData<MovieEntity>> getMoviesByCategoryPaged(long categoryId) {
        // The factory captures categoryId, so each new PagingSource after an invalidation reads
        // the same category.
        return new Pager<>(
                new PagingConfig(50, 30, false, 100, 500),
                () -> movieDao.getMoviesByCategoryPaged(categoryId)
        ).getFlow();
    }

    public Flow<PagingData<MovieEntity>> searchMoviesPaged(String query) {
        // Only the page size is set here, and the other paging settings take the library defaults.
        return new Pager<>(
                new PagingConfig(50),
                () -> movieDao.searchMovies(query)
        ).getFlow();
    }

    public Future<Void> deleteAllMovies() {
        return executorService.submit(() -> {
            movieDao.deleteAll();
            return null;
        });
    }

    public Future<Void> deleteMoviesByCategory(long categoryId) {
        return executorService.submit(() -> {
            movieDao.deleteByCategory(categoryId);
            return null;
        });
    }

    public void deleteMoviesByCategorySync(long categoryId) {
        movieDao.deleteByCategory(categoryId);
    }

    public void insertMoviesSync(List<MovieEntity> movies) {
        // The DAO call is skipped for null or empty lists.
        if (movies != null && !movies.isEmpty()) {
            movieDao.insertAll(movies);
        }
    }

    public List<MovieEntity> getMoviesByStreamIdsSync(List<String> streamIds) {
        // A fresh empty list is returned instead of querying with no IDs.
        if (streamIds == null || streamIds.isEmpty()) {
            return new ArrayList<>();
        }
        return movieDao.getMoviesByStreamIds(streamIds);
    }

    public void shutdown() {
        // Tasks already queued still run, and any later submission is rejected.
        if (executorService != null) {
            executorService.shutdown();
        }
    }
}
