/*
 * Process-wide holder of one single-thread executor. Tasks given to diskIO run one after another,
 * in submission order, on the same worker, so disk tasks never overlap.
 */
package com.brarovex.speaker.trevolo.dao;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Executors shared by the whole app; disk work runs one task at a time.
 */
public class AppExecutors {
    private static volatile AppExecutors instance;
    private final Executor diskIO = Executors.newSingleThreadExecutor();

    private AppExecutors() {
    }

    public static AppExecutors getInstance() {
        // Double-checked locking on the class with a volatile field, so concurrent first calls
        // still create only one instance.
        if (instance == null) {
            synchronized (AppExecutors.class) {
                if (instance == null) {
                    instance = new AppExecutors();
                }
            }
        }
        return instance;
    }

    public Executor diskIO() {
        return diskIO;
    }
}
