/*
 * Persists resumable download state in a SQLite table, with one row per download. A row is keyed
 * in practice by the filePath and url pair, and holds a pause flag, the total length and the bytes
 * read. Lookups, updates and deletes all match on that pair, not on _id; the generated _id is only
 * written back to the task on insert. The readers index cursor columns by position, so they depend
 * on the column order in onCreate. Any schema change needs a DB_VERSION bump, because onUpgrade
 * drops and recreates the table, which discards saved progress.
 */
package com.brarovex.http.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brarovex.http.task.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Describe: 断点 数据库 逻辑处理
 */
public class DownloadDbHelper extends SQLiteOpenHelper {

    /**
     * 数据库名
     */
    private static final String DB_NAME = "http_info.db";

    /**
     * 表名
     */
    private static final String DB_TABLE_NAME = "download_infos";

    /**
     * 版本 升级请删除之前本地文件包 防止遗留历史数据
     */
    private static final int DB_VERSION = 12;

    /**
     * Opens http_info.db at DB_VERSION with the default cursor factory.
     */
    public DownloadDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        // Column positions are fixed here: 0 is _id, 1 isPause, 2 filePath, 3 url, 4 length and 5
        // readLength. queryAllTasks and queryTask read by these indices. isPause is stored as 0 or
        // 1.
        db.execSQL("create table " + DB_TABLE_NAME + " (_id integer primary key autoincrement,isPause integer,filePath varchar,url varchar,length integer,readLength integer)");
    }

    /**
     * 每次升级先删除数据库表,
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        // The drop must come first, otherwise onCreate's create table would fail because the table
        // already exists.
        db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_NAME);
        this.onCreate(db);
    }


    /**
     * 插入新的 下载数据 task
     *
     * @param downloadInfo 下载信息
     * @return id 下载唯一id
     */
    public long insertTask(DownloadTask downloadInfo) {
        // If a row with the same filePath and url already exists, nothing is inserted, 0 is
        // returned and the task's id is left unchanged. A failing existence check counts as "not
        // present", so an insert is still attempted.
        if (!isExit(downloadInfo)) {
            ContentValues values = new ContentValues();
            values.put("filePath", downloadInfo.getFilePath());
            values.put("url", downloadInfo.getUrl());
            values.put("length", downloadInfo.getLength());
            values.put("readLength", downloadInfo.getReadLength());
            values.put("isPause", downloadInfo.isPause() ? 1 : 0);
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value is
            // stored on the task either way.
            long result = getWritableDatabase().insert(DB_TABLE_NAME, null, values);
            downloadInfo.setId(result);
            return result;
        }
        return 0;
    }

    /**
     * 查询所有信息
     *
     * @return List<DownloadTask> 集合
     */
    public List<DownloadTask> queryAllTasks() {
        Cursor cursor = getWritableDatabase().query(DB_TABLE_NAME, null, null, null, null, null, null);
        List<DownloadTask> downloadInfos = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                // The autoincrement _id is read as an int.
                int id = cursor.getInt(0);
                // Any stored value other than 1 reads as not paused.
                boolean isPause = cursor.getInt(1) == 1;
                String filePath = cursor.getString(2);
                String url = cursor.getString(3);
                long length = cursor.getLong(4);
                long readLength = cursor.getLong(5);
                downloadInfos.add(new DownloadTask(id, filePath, url, length, readLength, isPause));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return downloadInfos;
    }


    /**
     * 当前task 是否存在
     *
     * @param downloadInfo 下载单元
     * @return boolean
     */
    public boolean isExit(DownloadTask downloadInfo) {
        return isExit(downloadInfo.getFilePath(), downloadInfo.getUrl());
    }

    /**
     * 判断 下载是否存在
     *
     * @param filePath 下载路径
     * @param url      下载网络地址
     * @return boolean
     */
    public boolean isExit(String filePath, String url) {
        SQLiteDatabase db;
        try {
            db = getWritableDatabase();
            // Only _id is fetched because only whether a row exists matters; the key values are
            // bound as selection arguments.
            Cursor cursor = db.query(DB_TABLE_NAME, new String[]{"_id"}, "filePath=? AND url=?", new String[]{filePath, url}, null, null, null);
            boolean exists = cursor.moveToFirst();
            cursor.close();
            if (exists)
                return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * 删除下载文件
     *
     * @param downloadInfo task
     * @return long
     */
    public long deleteTask(DownloadTask downloadInfo) {
        // Removes every row with this filePath and url and returns the number of rows deleted.
        return getWritableDatabase().delete(DB_TABLE_NAME, "filePath=? AND url=?", new String[]{downloadInfo.getFilePath(), downloadInfo.getUrl()});
    }

    /**
     * 更新下载信息
     *
     * @param downloadInfo task
     * @return long
     */
    public long updateTask(DownloadTask downloadInfo) {
        // Only the progress fields and pause flag change; filePath and url identify the row. The
        // method returns the count of rows updated, which is 0 when no row matches.
        ContentValues values = new ContentValues();
        values.put("readLength", downloadInfo.getReadLength());
        values.put("length", downloadInfo.getLength());
        values.put("isPause", downloadInfo.isPause() ? 1 : 0);
        return getWritableDatabase().update(DB_TABLE_NAME, values, "filePath=? AND url=?", new String[]{downloadInfo.getFilePath(), downloadInfo.getUrl()});
    }


    /**
     * 查询当前 task 下载信息
     *
     * @param filePath 下载路径
     * @param url      下载网络地址
     * @return DownloadTask
     */
    public DownloadTask queryTask(String filePath, String url) {
        // A separate existence query runs first, then a second query reads the full row. The
        // result is null when no row matches or when the check fails.
        if (isExit(filePath, url)) {
            Cursor cursor = getWritableDatabase().query(DB_TABLE_NAME, null, "filePath=? AND url=?", new String[]{filePath, url}, null, null, null);
            if (cursor.moveToFirst()) {
                // filePath and url are not read back from the cursor, because they equal the
                // arguments.
                int id = cursor.getInt(0);
                boolean isPause = cursor.getInt(1) == 1;
                long length = cursor.getLong(4);
                long readLength = cursor.getLong(5);
                cursor.close();
                return new DownloadTask(id, filePath, url, length, readLength, isPause);
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Clears the whole table and returns the number of rows removed.
     */
    public long deleteAll() {
        return getWritableDatabase().delete(DB_TABLE_NAME, null, null);
    }

    /**
     * Same match as deleteTask(DownloadTask), but takes the key values directly.
     */
    public long deleteTask(String filePath, String url) {
        return getWritableDatabase().delete(DB_TABLE_NAME, "filePath=? AND url=?", new String[]{filePath, url});

    }
}
