package com.belnovia.driver;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Polls driver-app-notifications.php while online and shows each event as a notification. */
public final class NotificationWorker extends Worker {
    public NotificationWorker(final Context context, final WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Periodic poll every 15 minutes while online, under its own unique name beside the sync.
     */
    static void schedule(final Context context) {
        PeriodicWorkRequest periodic = new PeriodicWorkRequest.Builder(NotificationWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "foxdriver-notifications", ExistingPeriodicWorkPolicy.UPDATE, periodic);
    }

    @Override
    public ListenableWorker.Result doWork() {
        String token = new SecureStore(getApplicationContext()).token();
        // Without a token there is nobody to poll for.
        if (token.isEmpty()) return ListenableWorker.Result.success();
        try {
            ApiClient.Result result = ApiClient.get("driver-app-notifications.php", token);
            if (!result.ok()) {
                return result.code >= 500 || result.code == 408 || result.code == 429
                    ? ListenableWorker.Result.retry() : ListenableWorker.Result.success();
            }
            JSONArray events = result.json.optJSONArray("events");
            if (events == null) return ListenableWorker.Result.success();
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                if (event != null) {
                    DriverNotifications.show(getApplicationContext(), event.optString("type"),
                        event.optString("title"), event.optString("body"),
                        event.optInt("order_id"), event.optInt("staff_user_id"));
                }
            }
            return ListenableWorker.Result.success();
        } catch (Exception failure) {
            return ListenableWorker.Result.retry();
        }
    }
}
