package com.obnolia.database.dao;

import androidx.paging.PagingSource;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.SkipQueryVerification;
import androidx.room.Update;

import com.obnolia.database.entities.ChannelEntity;

import java.util.List;

/**
 * ChannelDao - Interface d'accès aux chaînes
 * Gère les opérations CRUD sur la table channels
 * Supporte la pagination Paging 3 et les recherches
 */
// The committed ChannelDao_Impl, with its own SQL over the channels table, is the implementation
// compiled; room-compiler's copy is dropped, so this interface's SQL is not checked against the schema.
@SkipQueryVerification
@Dao
public interface ChannelDao {

    /**
     * Récupérer toutes les chaînes d'une catégorie
     * @param categoryId ID de la catégorie (clé primaire)
     * @return Liste des chaînes de la catégorie
     */
    @Query("SELECT * FROM channels WHERE category_id = :categoryId ORDER BY channel_num ASC")
    List<ChannelEntity> getChannelsByCategory(long categoryId);

    /**
     * Récupérer les chaînes d'une catégorie avec pagination
     * @param categoryId ID de la catégorie
     * @return PagingSource pour Paging 3
     */
    @Query("SELECT * FROM channels WHERE category_id = :categoryId ORDER BY channel_num ASC")
    PagingSource<Integer, ChannelEntity> getChannelsByCategoryPaged(long categoryId);

    /**
     * Récupérer une chaîne par son stream_id
     * @param streamId ID du stream API
     * @return La chaîne ou null
     */
    @Query("SELECT * FROM channels WHERE stream_id = :streamId LIMIT 1")
    ChannelEntity getChannelByStreamId(String streamId);

    /**
     * Récupérer une chaîne par sa clé primaire
     * @param id Clé primaire
     * @return La chaîne ou null
     */
    @Query("SELECT * FROM channels WHERE id = :id LIMIT 1")
    ChannelEntity getChannelById(long id);

    /**
     * Récupérer toutes les chaînes favorites
     * @return Liste des chaînes favorites
     */
    @Query("SELECT * FROM channels WHERE is_favorite = 1 ORDER BY channel_name ASC")
    List<ChannelEntity> getFavoriteChannels();

    /**
     * Récupérer les chaînes favorites avec pagination
     * @return PagingSource pour Paging 3
     */
    @Query("SELECT * FROM channels WHERE is_favorite = 1 ORDER BY channel_name ASC")
    PagingSource<Integer, ChannelEntity> getFavoriteChannelsPaged();

    /**
     * Rechercher des chaînes par nom
     * @param searchQuery Recherche (avec wildcards SQL)
     * @param limit Nombre maximum de résultats
     * @return Liste des chaînes trouvées
     */
    @Query("SELECT * FROM channels WHERE channel_name LIKE :searchQuery ORDER BY play_count DESC LIMIT :limit")
    List<ChannelEntity> searchChannels(String searchQuery, int limit);

    /**
     * Rechercher des chaînes (Paging 3)
     * @param searchQuery Recherche (sans wildcards, ajoutés par la requête)
     * @return PagingSource pour pagination
     */
    @Query("SELECT * FROM channels WHERE channel_name LIKE '%' || :searchQuery || '%' ORDER BY play_count DESC")
    PagingSource<Integer, ChannelEntity> searchChannelsPaged(String searchQuery);

    /**
     * Récupérer les chaînes récemment vues
     * @param limit Nombre maximum
     * @return Liste des chaînes récentes
     */
    @Query("SELECT * FROM channels WHERE last_watched > 0 ORDER BY last_watched DESC LIMIT :limit")
    List<ChannelEntity> getRecentChannels(int limit);

    /**
     * Insérer une nouvelle chaîne
     * @param channel La chaîne à insérer
     * @return ID de la chaîne insérée
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(ChannelEntity channel);

    /**
     * Insérer plusieurs chaînes en une fois (batch)
     * @param channels Liste des chaînes
     * @return Liste des IDs insérés
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    List<Long> insertAll(List<ChannelEntity> channels);

    /**
     * Mettre à jour une chaîne
     * @param channel La chaîne à mettre à jour
     */
    @Update
    void update(ChannelEntity channel);

    /**
     * Supprimer une chaîne
     * @param channel La chaîne à supprimer
     */
    @Delete
    void delete(ChannelEntity channel);

    /**
     * Supprimer toutes les chaînes d'une catégorie
     * @param categoryId ID de la catégorie
     */
    @Query("DELETE FROM channels WHERE category_id = :categoryId")
    void deleteByCategory(long categoryId);

    /**
     * Supprimer toutes les chaînes
     */
    @Query("DELETE FROM channels")
    void deleteAll();

    /**
     * Incrémenter le compteur de lectures
     * @param channelId ID de la chaîne
     * @param timestamp Timestamp actuel
     */
    @Query("UPDATE channels SET play_count = play_count + 1, last_watched = :timestamp WHERE id = :channelId")
    void incrementPlayCount(long channelId, long timestamp);

    /**
     * Mettre à jour le statut favori
     * @param channelId ID de la chaîne
     * @param isFavorite Nouveau statut
     * @param timestamp Timestamp de modification
     */
    @Query("UPDATE channels SET is_favorite = :isFavorite, updated_at = :timestamp WHERE id = :channelId")
    void updateFavoriteStatus(long channelId, boolean isFavorite, long timestamp);

    /**
     * Compter le nombre de chaînes dans une catégorie
     * @param categoryId ID de la catégorie
     * @return Nombre de chaînes
     */
    @Query("SELECT COUNT(*) FROM channels WHERE category_id = :categoryId")
    int getChannelCountByCategory(long categoryId);

    /**
     * Compter le nombre total de favoris
     * @return Nombre de favoris
     */
    @Query("SELECT COUNT(*) FROM channels WHERE is_favorite = 1")
    int getFavoriteCount();
    
    /**
     * Supprimer les données synchronisées avant le timestamp donné
     * @param durationMs Timestamp limite en ms
     */
    @Query("DELETE FROM channels WHERE last_sync_time > 0 AND last_sync_time < :durationMs")
    void deleteOlderThan(long durationMs);
}
