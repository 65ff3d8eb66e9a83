package com.obnolia.database.dao;

import androidx.paging.PagingSource;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.obnolia.database.entities.CategoryEntity;

import java.util.List;

/**
 * CategoryDao - Interface d'accès aux catégories
 * Gère les opérations CRUD sur la table categories
 */
@Dao
public interface CategoryDao {

    /**
     * Récupérer toutes les catégories
     * @return Liste de toutes les catégories
     */
    @Query("SELECT * FROM categories ORDER BY name ASC")
    List<CategoryEntity> getAllCategories();

    /**
     * Récupérer une catégorie par son ID
     * @param categoryId ID de la catégorie API
     * @return La catégorie ou null
     */
    @Query("SELECT * FROM categories WHERE category_id = :categoryId LIMIT 1")
    CategoryEntity getCategoryById(String categoryId);

    /**
     * Récupérer une catégorie par sa clé primaire
     * @param id Clé primaire
     * @return La catégorie ou null
     */
    @Query("SELECT * FROM categories WHERE id = :id LIMIT 1")
    CategoryEntity getCategoryByPrimaryId(long id);

    /**
     * Récupérer les catégories avec pagination
     * @return PagingSource pour Paging 3
     */
    @Query("SELECT * FROM categories ORDER BY name ASC")
    PagingSource<Integer, CategoryEntity> getCategoriesPaged();

    /**
     * Récupérer les catégories d'une source spécifique
     * @param sourceId ID de la playlist
     * @return Liste des catégories
     */
    @Query("SELECT * FROM categories WHERE source_id = :sourceId ORDER BY name ASC")
    List<CategoryEntity> getCategoriesBySource(String sourceId);

    /**
     * Insérer une nouvelle catégorie
     * @param category La catégorie à insérer
     * @return ID de la catégorie insérée
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(CategoryEntity category);

    /**
     * Insérer plusieurs catégories en une fois
     * @param categories Liste des catégories
     * @return Liste des IDs insérés
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    List<Long> insertAll(List<CategoryEntity> categories);

    /**
     * Mettre à jour une catégorie
     * @param category La catégorie à mettre à jour
     */
    @Update
    void update(CategoryEntity category);

    /**
     * Supprimer une catégorie
     * @param category La catégorie à supprimer
     */
    @Delete
    void delete(CategoryEntity category);

    /**
     * Supprimer toutes les catégories
     */
    @Query("DELETE FROM categories")
    void deleteAll();

    /**
     * Compter le nombre de catégories
     * @return Nombre total de catégories
     */
    @Query("SELECT COUNT(*) FROM categories")
    int getCategoryCount();

    /**
     * Mettre à jour le nombre de chaînes d'une catégorie
     * @param categoryId ID de la catégorie (clé primaire)
     * @param count Nouveau nombre de chaînes
     * @param lastSyncTime Timestamp de la dernière sync
     */
    @Query("UPDATE categories SET channel_count = :count, last_sync_time = :lastSyncTime WHERE id = :categoryId")
    void updateChannelCount(long categoryId, int count, long lastSyncTime);
    
    /**
     * Supprimer les données synchronisées avant le timestamp donné
     * @param durationMs Timestamp limite en ms
     */
    @Query("DELETE FROM categories WHERE last_sync_time > 0 AND last_sync_time < :durationMs")
    void deleteOlderThan(long durationMs);
}
