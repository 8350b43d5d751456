/*
 * Lazily builds one Room database over the file bq_item.db and exposes its BQItem DAO. Callers
 * reach it only through getInstance, whose first call creates the instance under a class lock.
 */
package com.brarovex.speaker.trevolo.dao;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's Room database. Its implementation AppDatabase_Impl is written by hand in the shape the
 * Room annotation processor generates (no processor runs in this build), next to the checked-in
 * BQItemDao_Impl.
 */
@Database(entities = {BQItem.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "bq_item.db";
    private static volatile AppDatabase instance;

    public abstract BQItemDao getBQItemDao();

    /**
     * One instance for the process, on the application context.
     */
    public static AppDatabase getInstance(Context context) {
        // Double-checked locking. The volatile field lets the unlocked first check see a fully
        // built instance, and the second check inside the lock stops two threads from each
        // building one.
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context keeps the long-lived database from holding on to an
                    // activity that was passed in.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }
}
