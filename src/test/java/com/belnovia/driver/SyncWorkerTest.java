/*
 * Fills the offline queue with one item of each kind and then runs SyncWorker once. The queue
 * includes a chat with another token's scope, a file whose local copy is deleted, and a mileage
 * reading whose endpoint fails once. The assertions show which items are delivered, dropped or
 * kept. Only the vehicle item remains, and the result is retry.
 */
package com.belnovia.driver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.belnovia.driver.stubs.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncWorkerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void queuedItemsReachTheirEndpointsUnderTheQueueRules() throws Exception {
        BackendServer backend = TestSupport.backend();
        String token = TestSupport.signIn(app);
        try (OfflineStore store = new OfflineStore(app)) {
            store.enqueueJson(null, 501, new JSONObject().put("action", "update_status").put("status", "loaded"));
            store.enqueueChatJson(null, chat("Jestem na miejscu", MessagesActivity.scope(token)));
            // This chat's scope belongs to a different token, so it must not be sent: the message
            // count stays at three, with the current-scope text last.
            store.enqueueChatJson(null, chat("Z poprzedniej sesji", MessagesActivity.scope("another-token")));
            File scan = new File(app.getCacheDir(), "scan.pdf");
            Files.write(scan.toPath(), "%PDF-1.4".getBytes("UTF-8"));
            store.enqueueFile(app, 501, Uri.fromFile(scan), "CMR", "CMR_501.pdf");
            // enqueueFile returns the request id, which is used below to find this item and delete
            // its stored copy; the upload then has no file and never reaches the backend.
            String gone = store.enqueueFile(app, 501, Uri.fromFile(scan), "CMR", "zgubiony.pdf");
            for (OfflineStore.Item item : store.pending(10)) {
                if (item.requestId.equals(gone)) new File(item.filePath).delete();
            }
            store.enqueueVehicleJson(null, new JSONObject().put("mileage_km", 412400));
            // The injected 503 hits the vehicle item, which stays queued and makes the run return
            // retry, while the stored mileage stays 412350.
            Dispatcher.fail(backend, "driver-app-vehicle.php", 503);

            ListenableWorker.Result result = TestListenableWorkerBuilder.from(app, SyncWorker.class).build().doWork();

            assertEquals(ListenableWorker.Result.retry(), result);
            List<OfflineStore.Item> left = store.pending(10);
            // Of six queued items only the vehicle item is left, so items that were sent, refused
            // by scope or missing their file are all removed.
            assertEquals(1, left.size());
            assertEquals("vehicle_json", left.get(0).type);
            JSONObject state = backend.state();
            JSONObject order = state.getJSONArray("orders").getJSONObject(0);
            assertEquals("loaded", order.getString("status"));
            JSONArray documents = order.getJSONArray("documents");
            assertEquals(1, documents.length());
            assertEquals("CMR_501.pdf", documents.getJSONObject(0).getString("file_name"));
            JSONArray messages = state.getJSONArray("messages");
            assertEquals("Jestem na miejscu", messages.getJSONObject(messages.length() - 1).getString("text"));
            assertEquals(3, messages.length());
            assertEquals(412350, state.getJSONObject("vehicle").getInt("mileage_km"));
        }
    }

    /**
     * Builds a send_message payload for staff user 11, tagged with the given scope.
     */
    private static JSONObject chat(String text, String scope) throws Exception {
        return new JSONObject().put("action", "send_message").put("staff_user_id", 11).put("text", text)
            .put("_chat_token_hash", scope);
    }
}
