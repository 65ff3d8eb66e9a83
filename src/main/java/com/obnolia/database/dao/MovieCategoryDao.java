package com.obnolia.database.dao;

import androidx.paging.PagingSource;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.obnolia.database.entities.MovieCategoryEntity;

import java.util.List;

/**
 * MovieCategoryDao - Interface d'accès aux catégories de films (table movie_categories)
 */
@Dao
public interface MovieCategoryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    List<Long> insertAll(List<MovieCategoryEntity> categories);

    /**
     * REPLACE: MovieManager writes an existing row back (same id) to update its count and time.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(MovieCategoryEntity category);

    @Query("SELECT * FROM movie_categories ORDER BY id ASC")
    List<MovieCategoryEntity> getAllCategories();

    /**
     * @param categoryId ID de la catégorie chez la source (pas la clé primaire)
     */
    @Query("SELECT * FROM movie_categories WHERE categoryId = :categoryId LIMIT 1")
    MovieCategoryEntity findByApiId(String categoryId);

    @Query("SELECT * FROM movie_categories ORDER BY id ASC")
    PagingSource<Integer, MovieCategoryEntity> getCategoriesPaged();

    @Query("DELETE FROM movie_categories")
    void deleteAll();

    @Query("DELETE FROM movie_categories WHERE updatedAt < :durationMs")
    void deleteOlderThan(long durationMs);
}
