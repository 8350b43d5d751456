/*
 * Room DAO for the bqItem table: two LiveData reads filtered by type, inserts that replace on
 * conflict (one deferred inside a Single, one blocking), a delete by entity and an update that
 * clears isApply on every applied row of one type.
 */
package com.brarovex.speaker.trevolo.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import io.reactivex.Single;

import java.util.List;

@Dao
public interface BQItemDao {

    @Query("SELECT * FROM bqItem where isApply = 1 and type = :bqType ")
    LiveData<BQItem> loadBQItemByTypeAndStatus(int bqType);

    @Query("SELECT * FROM bqItem where type = :bqType ")
    LiveData<List<BQItem>> loadBQItemByType(int bqType);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Single<Long> insertOne(BQItem bqItem);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Long insertSynchronizedOne(BQItem bqItem);

    @Delete
    void deleteBQItem(BQItem bqItem);

    @Query("update bqItem set isApply = 0 where type= :bqType and  isApply = 1")
    int updateBqItemWhereIsApply(int bqType);

}
