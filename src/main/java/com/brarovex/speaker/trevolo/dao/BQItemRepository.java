/*
 * Process-wide singleton that forwards to a BQItemDao; only the delete is moved off the calling
 * thread, while update and the synchronous insert block their caller.
 */
package com.brarovex.speaker.trevolo.dao;

import androidx.lifecycle.LiveData;

import io.reactivex.Single;

import java.util.List;

public class BQItemRepository {
    private static BQItemRepository instance;
    private BQItemDao bqItemDao;

    private BQItemRepository(final BQItemDao bqItemDao) {
        this.bqItemDao = bqItemDao;
    }

    /**
     * Double-checked locking: the first call creates the instance, and the dao passed on any later
     * call is ignored.
     */
    public static BQItemRepository getInstance(final BQItemDao bqItemDao) {
        if (instance == null) {
            synchronized (BQItemRepository.class) {
                if (instance == null) {
                    instance = new BQItemRepository(bqItemDao);
                }
            }
        }
        return instance;
    }

    public LiveData<BQItem> loadBQItemByTypeAndStatus(int bqType) {
        return bqItemDao.loadBQItemByTypeAndStatus(bqType);
    }

    public LiveData<List<BQItem>> loadBQItemByType(int bqType) {
        return bqItemDao.loadBQItemByType(bqType);
    }

    public void deleteBQItem(final BQItem bqItem) {
        // Posted to the disk executor and returns at once, so the caller cannot tell when or
        // whether the delete finished.
        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                bqItemDao.deleteBQItem(bqItem);
            }
        });
    }

    public int updateBqItemWhereIsApply(int bqType) {
        return bqItemDao.updateBqItemWhereIsApply(bqType);
    }

    public long insertSynchronizedOne(final BQItem bqItem) {
        return bqItemDao.insertSynchronizedOne(bqItem);
    }

    public Single<Long> insertOne(final BQItem bqItem) {
        return bqItemDao.insertOne(bqItem);
    }


}
