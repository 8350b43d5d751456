/*
 * Checks BQItemRepository against the real Room database. Two items of type 0 are inserted and
 * applied one after the other on a worker thread, and the resulting LiveData queries are then
 * awaited on the main looper. Applying the second item must clear the first, leaving one applied
 * row out of two.
 */
package com.brarovex.speaker.trevolo.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class BQItemRepositoryTest {

    @Test
    public void insertApplyAndQuery() throws Exception {
        final AppDatabase database = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        final BQItemRepository repository = BQItemRepository.getInstance(database.getBQItemDao());
        final BQItem first = newItem("first");
        final BQItem second = newItem("second");
        // Room refuses the main thread, as the app's worker threads do.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // get() blocks until the block ends and rethrows any failure inside it as an
        // ExecutionException, so errors there fail the test.
        worker.submit(new Runnable() {
            @Override
            public void run() {
                // Emptying the tables first keeps rows from earlier tests out of the counts.
                database.clearAllTables();
                // Keeping the returned row ID on each item makes apply's later insert land on the
                // same row, which is why the total stays at two.
                first.setId((int) repository.insertSynchronizedOne(first));
                second.setId((int) repository.insertSynchronizedOne(second));
                apply(repository, first);
                apply(repository, second);
            }
        }).get();
        worker.shutdown();

        // The applied item is the second one, because applying it cleared the first one's flag.
        BQItem applied = await(repository.loadBQItemByTypeAndStatus(0));
        assertEquals("second", applied.getName());
        assertEquals("000203fdfd03", applied.getTable());
        List<BQItem> all = await(repository.loadBQItemByType(0));
        assertEquals(2, all.size());
        // Exactly one of the two rows is flagged as applied.
        assertTrue(all.get(0).isApply() != all.get(1).isApply());
    }

    /**
     * As the hearing screens apply an item: clear the applied one of the type, then replace.
     */
    private static void apply(BQItemRepository repository, BQItem item) {
        // Clearing before inserting keeps at most one applied item per type.
        repository.updateBqItemWhereIsApply(item.getType());
        item.setApply(true);
        repository.insertSynchronizedOne(item);
    }

    private static BQItem newItem(String name) {
        BQItem item = new BQItem();
        item.setType(0);
        item.setTable("000203fdfd03");
        item.setName(name);
        return item;
    }

    private static <T> T await(LiveData<T> liveData) throws InterruptedException {
        // One-element arrays act as holders the anonymous observer can write to, since captured
        // locals must be effectively final.
        final Object[] value = new Object[1];
        final boolean[] changed = new boolean[1];
        Observer<T> observer = new Observer<T>() {
            @Override
            public void onChanged(T t) {
                value[0] = t;
                changed[0] = true;
            }
        };
        liveData.observeForever(observer);
        // Up to 250 rounds of 20 ms, about 5 s. Each idle runs what Room posted to the main looper
        // so that onChanged can fire.
        for (int i = 0; i < 250 && !changed[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        liveData.removeObserver(observer);
        assertTrue(changed[0]);
        // Unchecked cast; the result is whatever onChanged last received, including null.
        return (T) value[0];
    }
}
