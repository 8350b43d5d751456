/*
 * Runs DownloadDbHelper under Robolectric against the application context and walks one task
 * through insert, duplicate insert, update, query and delete, checking the counts each call
 * returns and that nothing is left afterwards.
 */
package com.brarovex.http.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarovex.http.task.DownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadDbHelperTest {

    @Test
    public void storesUpdatesAndRemovesATask() {
        DownloadDbHelper db = new DownloadDbHelper(RuntimeEnvironment.getApplication());
        String path = "/cache/ota/app.apk", url = "http://127.0.0.1/app.apk";
        // The getters checked below show length 1000, read length 0 and not paused to start with.
        DownloadTask task = new DownloadTask(0, path, url, 1000, 0, false);
        assertTrue(db.insertTask(task) > 0);
        // A second insert of the same task returns 0, so duplicates are rejected rather than
        // stored twice.
        assertEquals(0, db.insertTask(task));

        task.setReadLength(600);
        task.setPause(true);
        // The update reports one changed row, the row inserted above.
        assertEquals(1, db.updateTask(task));
        DownloadTask stored = db.queryTask(path, url);
        // Joining the four fields into one string makes a failure show them all at once; the
        // expected id is whatever the task holds after insert.
        assertEquals(task.getId() + " 1000 600 true", stored.getId() + " " + stored.getLength() + " " + stored.getReadLength() + " " + stored.isPause());

        assertEquals(1, db.deleteTask(task));
        assertNull(db.queryTask(path, url));
        // After the delete, neither the lookup by path and URL nor the full listing finds
        // anything.
        assertTrue(db.queryAllTasks().isEmpty());
    }
}
