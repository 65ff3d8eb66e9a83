package com.obnolia.database.entities;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * An app pinned to the home screen: looked up and deleted by its package name, ordered by position.
 */
@Entity(tableName = "favorite_apps")
public class FavoriteAppEntity {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "package_name")
    public String packageName = "";

    public int position;
}
