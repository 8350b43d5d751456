/*
 * Tests a TransactionQueue that hands GattTransactions to its consumer one at a time. The next
 * transaction goes out only after onConsumed, or after the in-flight one's own timeout fires on
 * the main looper. The consumer records every hand-off in sent, and idle moves the looper's clock
 * forward so those timeouts can fire.
 */
package com.brarovex.speaker.ble.send;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransactionQueueTest {
    private final List<GattTransaction> sent = new ArrayList<>();
    /**
     * Records instead of sending, so each assertion checks the exact order in which transactions
     * were handed out.
     */
    private final TransactionQueue queue = new TransactionQueue(new TransactionQueue.Consumer<GattTransaction>() {
        @Override
        public void onTransact(GattTransaction transaction) {
            sent.add(transaction);
        }
    });

    /**
     * The timeout counts milliseconds of looper time: a 100 ms one fires after idle(99) plus
     * idle(1), not before.
     */
    private static GattTransaction write(int timeout) {
        return new GattTransaction(null, new byte[]{1}, timeout);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void oneInFlightInOrderAndAddFirstGoesNext() {
        GattTransaction a = write(2000), b = write(2000), c = write(2000);
        queue.add(a);
        queue.add(b);
        // c goes ahead of b but not of a, because a is already in flight; the two onConsumed calls
        // then release c and b in that order.
        queue.addFirst(c);
        assertEquals(Arrays.asList(a), sent);
        queue.onConsumed();
        queue.onConsumed();
        assertEquals(Arrays.asList(a, c, b), sent);
    }

    @Test
    public void timeoutMovesOnButNotForAConsumedOne() {
        GattTransaction a = write(100), b = write(300), c = write(2000), d = write(2000);
        queue.add(a);
        queue.add(b);
        idle(99);
        assertEquals(Arrays.asList(a), sent);
        // At exactly 100 ms, a's timeout hands out b even though onConsumed was never called.
        idle(1);
        assertEquals(Arrays.asList(a, b), sent);
        queue.onConsumed();
        queue.add(c);
        queue.add(d);
        idle(500); // past b's deadline: c stays in flight
        assertEquals(Arrays.asList(a, b, c), sent);
    }

    @Test
    public void clearDropsPendingAndInFlight() {
        GattTransaction a = write(2000), b = write(2000), c = write(2000);
        queue.add(a);
        queue.add(b);
        queue.clear();
        queue.add(c);
        // 3000 ms passes both a's and c's 2000 ms timeouts, but b was dropped, so nothing follows
        // c.
        idle(3000);
        assertEquals(Arrays.asList(a, c), sent);
    }
}
