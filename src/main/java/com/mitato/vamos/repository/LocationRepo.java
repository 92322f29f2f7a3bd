/*
 * Room data access contract for saved search locations: an insert that overwrites a conflicting
 * row, and the newest entries for one language, highest id first.
 */
package com.mitato.vamos.repository;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.mitato.vamos.model.input.SearchLocation;

@Dao
public interface LocationRepo {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SearchLocation searchLocation);

    @Query("select * from `location` where `language` = :language order by `id` DESC limit :limit;")
    SearchLocation[] getLastLocationByLanguage(String language, int limit);
}
