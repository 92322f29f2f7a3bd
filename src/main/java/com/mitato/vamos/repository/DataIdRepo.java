/*
 * Room data access contract for the `data` table: an insert that overwrites a conflicting row, and
 * a single-row lookup by type and item.
 */
package com.mitato.vamos.repository;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.mitato.vamos.model.DataId;

@Dao
public interface DataIdRepo {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(DataId dataId);

    @Query("select * from `data` where `type` = :type and `item` = :item")
    DataId getDataByTypeItem(String type, int item);
}
