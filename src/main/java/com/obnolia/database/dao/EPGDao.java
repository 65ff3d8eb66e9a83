package com.obnolia.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.obnolia.database.entities.EPGEntity;

import java.util.List;

/**
 * EPGDao - Interface d'accès aux données EPG
 * Gère les opérations CRUD sur la table epg
 */
@Dao
public interface EPGDao {

    /**
     * Récupérer les données EPG pour une chaîne
     * @param channelId ID de la chaîne
     * @return Liste des entrées EPG
     */
    @Query("SELECT * FROM epg WHERE channel_id = :channelId ORDER BY start_time ASC")
    List<EPGEntity> getEPGForChannel(String channelId);

    /**
     * Récupérer l'entrée EPG courante pour une chaîne
     * @param channelId ID de la chaîne
     * @param currentTime Timestamp actuel
     * @return L'entrée EPG courante ou null
     */
    @Query("SELECT * FROM epg WHERE channel_id = :channelId AND start_time <= :currentTime AND end_time > :currentTime LIMIT 1")
    EPGEntity getCurrentEPG(String channelId, long currentTime);

    /**
     * Récupérer l'entrée EPG suivante pour une chaîne
     * @param channelId ID de la chaîne
     * @param currentTime Timestamp actuel
     * @return L'entrée EPG suivante ou null
     */
    @Query("SELECT * FROM epg WHERE channel_id = :channelId AND start_time > :currentTime ORDER BY start_time ASC LIMIT 1")
    EPGEntity getNextEPG(String channelId, long currentTime);

    /**
     * Récupérer les EPG pour une liste de chaînes
     * @param channelIds Liste des IDs de chaînes
     * @return Liste des entrées EPG
     */
    @Query("SELECT * FROM epg WHERE channel_id IN (:channelIds) ORDER BY channel_id, start_time ASC")
    List<EPGEntity> getEPGForChannels(List<String> channelIds);

    /**
     * Récupérer les EPG dans une plage horaire
     * @param channelId ID de la chaîne
     * @param startTime Timestamp de début
     * @param endTime Timestamp de fin
     * @return Liste des entrées EPG
     */
    @Query("SELECT * FROM epg WHERE channel_id = :channelId AND start_time <= :endTime AND end_time >= :startTime ORDER BY start_time ASC")
    List<EPGEntity> getEPGForTimeRange(String channelId, long startTime, long endTime);

    /**
     * Insérer une entrée EPG
     * @param epg L'entrée EPG à insérer
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EPGEntity epg);

    /**
     * Insérer plusieurs entrées EPG en une fois
     * @param epgList Liste des entrées EPG
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<EPGEntity> epgList);

    /**
     * Supprimer les données EPG pour une chaîne
     * @param channelId ID de la chaîne
     * @return Nombre de lignes supprimées
     */
    @Query("DELETE FROM epg WHERE channel_id = :channelId")
    int deleteEPGForChannel(String channelId);

    /**
     * Supprimer toutes les données EPG
     */
    @Query("DELETE FROM epg")
    void deleteAll();

    /**
     * Supprimer les EPG expirés (terminés avant le timestamp limite)
     * @param expirationThreshold Timestamp limite
     * @return Nombre de lignes supprimées
     */
    @Query("DELETE FROM epg WHERE end_time < :expirationThreshold")
    int deleteExpiredEPG(long expirationThreshold);

    /**
     * Vérifier si une chaîne a des EPG
     * @param channelId ID de la chaîne
     * @return Nombre d'entrées EPG (0 si aucune)
     */
    @Query("SELECT COUNT(*) FROM epg WHERE channel_id = :channelId")
    int hasEPGForChannel(String channelId);

    /**
     * Récupérer le nombre d'entrées EPG pour une chaîne
     * @param channelId ID de la chaîne
     * @return Nombre d'entrées EPG
     */
    @Query("SELECT COUNT(*) FROM epg WHERE channel_id = :channelId")
    int getEPGCountForChannel(String channelId);

    /**
     * Récupérer les EPG récemment cachés
     * @param fetchThreshold Timestamp limite (entrées cachées après cette date)
     * @return Liste des entrées EPG récentes
     */
    @Query("SELECT * FROM epg WHERE cache_time > :fetchThreshold")
    List<EPGEntity> getRecentlyCachedEPG(long fetchThreshold);
    
    /**
     * Récupérer tous les channel_id distincts pour lesquels on a des données EPG
     * @return Liste des channel_id uniques
     */
    @Query("SELECT DISTINCT channel_id FROM epg")
    List<String> getChannelsWithEPG();
    
    /**
     * Obtenir le plus ancien timestamp de cache EPG
     * @return Le plus ancien cache_time (0 si aucune donnée)
     */
    @Query("SELECT MIN(cache_time) FROM epg")
    long getOldestCacheTime();
    
    /**
     * Obtenir le plus récent timestamp de cache EPG
     * @return Le plus récent cache_time (0 si aucune donnée)
     */
    @Query("SELECT MAX(cache_time) FROM epg")
    long getNewestCacheTime();
    
    /**
     * Compter le nombre total d'entrées EPG dans la base
     * @return Nombre total d'entrées EPG
     */
    @Query("SELECT COUNT(*) FROM epg")
    int getTotalEPGCount();
    
    /**
     * Compter le nombre de chaînes distinctes avec EPG
     * @return Nombre de chaînes uniques
     */
    @Query("SELECT COUNT(DISTINCT channel_id) FROM epg")
    int getUniqueChannelCount();
}
