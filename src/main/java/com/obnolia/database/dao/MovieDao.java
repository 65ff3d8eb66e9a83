/*
 * Room DAO for the movies table. Inserts replace rows on key conflict. Reads return lists or
 * PagingSources ordered by row id or by title. Deletes remove rows by category, by age or all at
 * once.
 */
package com.obnolia.database.dao;

import androidx.paging.PagingSource;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.obnolia.database.entities.MovieEntity;

import java.util.List;

/**
 * MovieDao - Interface d'accès aux films (table movies)
 */
@Dao
public interface MovieDao {

    /**
     * REPLACE removes a conflicting row before inserting, so the returned list holds one new row
     * id per input movie.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    List<Long> insertAll(List<MovieEntity> movies);

    /**
     * @param categoryId Clé primaire de la MovieCategoryEntity
     */
    @Query("SELECT * FROM movies WHERE categoryId = :categoryId ORDER BY id ASC")
    List<MovieEntity> getMoviesByCategory(long categoryId);

    @Query("SELECT * FROM movies ORDER BY id ASC")
    List<MovieEntity> getAllMovies();

    /**
     * Same filter and order as getMoviesByCategory, so paged and full lists show movies in the
     * same sequence.
     */
    @Query("SELECT * FROM movies WHERE categoryId = :categoryId ORDER BY id ASC")
    PagingSource<Integer, MovieEntity> getMoviesByCategoryPaged(long categoryId);

    /**
     * @param searchQuery Recherche (sans wildcards, ajoutés par la requête)
     */
    @Query("SELECT * FROM movies WHERE title LIKE '%' || :searchQuery || '%' ORDER BY title ASC")
    PagingSource<Integer, MovieEntity> searchMovies(String searchQuery);

    /**
     * The query has no ORDER BY, so results need not follow the order of streamIds.
     */
    @Query("SELECT * FROM movies WHERE streamId IN (:streamIds)")
    List<MovieEntity> getMoviesByStreamIds(List<String> streamIds);

    @Query("DELETE FROM movies WHERE categoryId = :categoryId")
    void deleteByCategory(long categoryId);

    @Query("DELETE FROM movies")
    void deleteAll();

    /**
     * A row is deleted when its updatedAt is below the given value, so callers pass a cutoff on
     * updatedAt's own scale.
     */
    @Query("DELETE FROM movies WHERE updatedAt < :durationMs")
    void deleteOlderThan(long durationMs);
}
