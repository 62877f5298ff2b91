/*
 * Sends queued offline actions to the server in one WorkManager run, oldest first, at most 40 per
 * run. Each row is deleted on success or kept with its attempt count raised on failure. The run
 * asks for a retry after a server error, timeout, rate limit or exception, and otherwise reports
 * success and waits for the next pass.
 */
package com.belnovia.driver;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public final class SyncWorker extends Worker {
    public SyncWorker(final Context context, final WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public ListenableWorker.Result doWork() {
        String token = new SecureStore(getApplicationContext()).token();
        // Without a session token nothing can be sent; the queue is kept and the run ends as
        // success so it is not retried.
        if (token.isEmpty()) return ListenableWorker.Result.success();

        OfflineStore store = new OfflineStore(getApplicationContext());
        List<OfflineStore.Item> pending = store.pending(40);
        if (pending.isEmpty()) return ListenableWorker.Result.success();

        boolean shouldRetry = false;
        for (OfflineStore.Item item : pending) {
            try {
                ApiClient.Result result;
                if ("document".equals(item.type)) {
                    File file = new File(item.filePath == null ? "" : item.filePath);
                    // A document whose copied file is gone can never upload, so its row is
                    // dropped.
                    if (!file.isFile()) {
                        store.done(item);
                        continue;
                    }
                    result = ApiClient.uploadQueuedDocument(
                        token, item.orderId, item.requestId, file, item.fileName, item.mime, item.docType);
                } else {
                    JSONObject payload = new JSONObject(item.payload);
                    if ("chat_json".equals(item.type)) {
                        // A chat message queued under a different token scope is dropped rather
                        // than sent with the current token; the marker field is stripped before
                        // posting.
                        if (!MessagesActivity.scope(token).equals(payload.optString("_chat_token_hash"))) {
                            store.done(item);
                            continue;
                        }
                        payload.remove("_chat_token_hash");
                    }
                    payload.put("client_request_id", item.requestId);
                    String endpoint = "chat_json".equals(item.type) ? "driver-app-messages.php"
                        : "vehicle_json".equals(item.type) ? "driver-app-vehicle.php"
                        : "driver-app-order.php?order_id=" + item.orderId;
                    result = ApiClient.post(endpoint, token, payload);
                }
                if (result.ok()) {
                    store.done(item);
                } else {
                    store.failed(item, result.error());
                    // Only 5xx, 408 and 429 count as temporary; other errors stay queued for the
                    // next scheduled run without a retry.
                    if (result.code >= 500 || result.code == 408 || result.code == 429) {
                        shouldRetry = true;
                    }
                }
            } catch (Exception failure) {
                store.failed(item, failure.getClass().getSimpleName());
                shouldRetry = true;
                // An exception stops the pass, leaving later items for the retry.
                break;
            }
        }
        return shouldRetry ? ListenableWorker.Result.retry() : ListenableWorker.Result.success();
    }
}
