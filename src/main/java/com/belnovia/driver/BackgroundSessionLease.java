/*
 * Start runs a renewal task that takes the partial wake lock with a ten-minute timeout and reposts
 * itself on the given handler. Stop clears the flag, cancels the pending task and releases the
 * lock if it is held.
 */
package com.belnovia.driver;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

/** Temporary partial wake lock, renewed every minute while enabled. */
final class BackgroundSessionLease {
    private static final long TIMEOUT_MS = 10L * 60L * 1000L;

    private final PowerManager.WakeLock lock;
    private final Handler handler;
    private boolean enabled;
    private final Runnable renew = new Runnable() {
        @Override public void run() {
            if (!enabled) return;
            lock.acquire(TIMEOUT_MS);
            handler.postDelayed(this, 60_000L);
        }
    };

    BackgroundSessionLease(Context context, Handler handler, String tag) {
        this.handler = handler;
        PowerManager power = context.getSystemService(PowerManager.class);
        lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FoxDriver:" + tag);
        // Without reference counting, each renewal replaces the previous timeout, and a single
        // release frees the lock.
        lock.setReferenceCounted(false);
    }

    void start() {
        enabled = true;
        // Removing any pending renewal first keeps repeated start calls from running two chains.
        handler.removeCallbacks(renew);
        renew.run();
    }

    void stop() {
        enabled = false;
        handler.removeCallbacks(renew);
        if (lock.isHeld()) lock.release();
    }
}
