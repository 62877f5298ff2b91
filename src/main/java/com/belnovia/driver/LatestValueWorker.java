/*
 * A consumer receives values one at a time on an executor; a value replaced before it is picked up
 * is never delivered. pending holds at most one value, and running allows at most one scheduled
 * drain. submit stores the value and then schedules. drain keeps taking values until pending is
 * empty, and reschedules itself if a value slipped in as it stopped.
 */
package com.belnovia.driver;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Runs background work serially and keeps only the newest unfinished value. */
final class LatestValueWorker<T> {
    private final AtomicReference<T> pending = new AtomicReference<>();
    private final AtomicBoolean running = new AtomicBoolean();
    private final Executor executor;
    private final Consumer<T> consumer;

    LatestValueWorker(Executor executor, Consumer<T> consumer) {
        this.executor = executor;
        this.consumer = consumer;
    }

    /**
     * A null value acts like clear, because drain stops at the first null it takes.
     */
    void submit(T value) {
        pending.set(value);
        schedule();
    }

    /**
     * Drops only a value not yet taken; a value already handed to the consumer still finishes.
     */
    void clear() {
        pending.set(null);
    }

    private void schedule() {
        // Only the caller that flips running schedules a drain. Other callers rely on the drain
        // already running to pick up their value.
        if (!running.compareAndSet(false, true)) return;
        try {
            executor.execute(this::drain);
        } catch (RuntimeException error) {
            running.set(false);
            throw error;
        }
    }

    private void drain() {
        try {
            for (T value = pending.getAndSet(null); value != null; value = pending.getAndSet(null)) {
                consumer.accept(value);
            }
        } finally {
            running.set(false);
            // Covers a submit that lands after the loop's last getAndSet returned null but before
            // running was reset. That submit saw running still true and did not schedule.
            if (pending.get() != null) schedule();
        }
    }
}
