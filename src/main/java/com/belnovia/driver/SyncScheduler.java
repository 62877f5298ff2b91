/*
 * Queues background runs of SyncWorker through WorkManager, allowed only while a network
 * connection is available: a recurring run every 15 minutes and an on-demand immediate run.
 */
package com.belnovia.driver;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

final class SyncScheduler {
    private static Constraints online() {
        return new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
    }

    static void schedule(final Context context) {
        PeriodicWorkRequest periodic = new PeriodicWorkRequest.Builder(SyncWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(online())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build();
        // UPDATE keeps a single periodic job under this name and applies the new settings to it
        // rather than adding a second one; scheduling also sets up NotificationWorker.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "foxdriver-offline-sync", ExistingPeriodicWorkPolicy.UPDATE, periodic);
        NotificationWorker.schedule(context);
    }

    static void now(final Context context) {
        OneTimeWorkRequest immediate = new OneTimeWorkRequest.Builder(SyncWorker.class)
            .setConstraints(online())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 20, TimeUnit.SECONDS)
            .build();
        // REPLACE drops any immediate run still waiting and enqueues this one, so repeated calls
        // collapse into one pending run.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "foxdriver-offline-sync-now", ExistingWorkPolicy.REPLACE, immediate);
    }

    private SyncScheduler() {}
}
