/*
 * Serializes GATT writes so only one is outstanding. add and addFirst enqueue and then call next.
 * next makes the head mCurrent, arms a main-looper timeout tagged with that transaction, and hands
 * it to the consumer. onConsumed or the timeout clears mCurrent and calls next again, so the queue
 * drains in order. clear drops everything without starting anything new.
 */
package com.brarovex.speaker.ble.send;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.LinkedList;

/**
 * Hands GATT transactions to the consumer one at a time. The next one goes out when onConsumed is
 * called or when the one in flight has waited its timeout. Any thread may call in; the consumer
 * is never called while the lock is held, because a write callback can arrive inside onTransact.
 */
public class TransactionQueue {

    public interface Consumer<T> {
        void onTransact(T transaction);
    }

    private final LinkedList<GattTransaction> mPending = new LinkedList<>();
    private final Consumer<GattTransaction> mConsumer;
    /**
     * Timeouts always run on the main looper, whatever thread enqueued the transaction.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // The transaction in flight, null when none. It is also the token of its timeout, so a late
    // timeout cannot end a newer transaction.
    private GattTransaction mCurrent;

    public TransactionQueue(Consumer<GattTransaction> consumer) {
        mConsumer = consumer;
    }

    public void add(GattTransaction transaction) {
        synchronized (this) {
            mPending.addLast(transaction);
        }
        next();
    }

    /**
     * Puts the transaction at the head of the pending ones; the one in flight is not interrupted.
     */
    public void addFirst(GattTransaction transaction) {
        synchronized (this) {
            mPending.addFirst(transaction);
        }
        next();
    }

    /**
     * Cancels the timeout of the write in flight through its token and starts the next one. With
     * nothing in flight it returns without calling next, so a stray call is ignored.
     */
    public void onConsumed() {
        synchronized (this) {
            if (mCurrent == null) {
                return;
            }
            mHandler.removeCallbacksAndMessages(mCurrent);
            mCurrent = null;
        }
        next();
    }

    /**
     * Does not call next, and nothing stays pending; a later add restarts the flow. A late
     * onConsumed for the cleared write finds mCurrent null and does nothing.
     */
    public void clear() {
        synchronized (this) {
            mPending.clear();
            if (mCurrent != null) {
                mHandler.removeCallbacksAndMessages(mCurrent);
                mCurrent = null;
            }
        }
    }

    private void next() {
        final GattTransaction transaction;
        synchronized (this) {
            if (mCurrent != null || mPending.isEmpty()) {
                return;
            }
            transaction = mPending.removeFirst();
            mCurrent = transaction;
            // Example: a 500 ms timeout posted at uptime 1000 fires at 1500. If onConsumed came
            // first, removeCallbacksAndMessages(transaction) has already removed it.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    synchronized (TransactionQueue.this) {
                        if (mCurrent != transaction) {
                            return;
                        }
                        mCurrent = null;
                    }
                    next();
                }
            }, transaction, SystemClock.uptimeMillis() + transaction.timeout);
        }
        // If onTransact calls onConsumed synchronously, next recurses and sends the following
        // transaction before this call returns.
        mConsumer.onTransact(transaction);
    }
}
