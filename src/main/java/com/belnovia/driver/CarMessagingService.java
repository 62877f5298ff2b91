/*
 * Handles mark-read and reply intents from car notification actions. Mark-read fetches the staff
 * conversation when a staff id is present, then cancels the notification. Reply posts the dictated
 * text as a staff chat message or as an order message. A retryable failure or an exception queues
 * the body offline and triggers a sync. The notification stays when the server rejects the reply
 * or queueing fails.
 */
package com.belnovia.driver;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import java.util.UUID;

import org.json.JSONObject;

/** Handles hands-free reply and read state for messaging-style car notifications. */
public final class CarMessagingService extends IntentService {
    static final String ACTION_REPLY = "com.belnovia.driver.action.CAR_REPLY";
    static final String ACTION_MARK_READ = "com.belnovia.driver.action.CAR_MARK_READ";
    static final String EXTRA_ORDER_ID = "order_id";
    static final String EXTRA_NOTIFICATION_ID = "notification_id";
    static final String REMOTE_INPUT = "foxdriver_car_reply";

    public CarMessagingService() {
        super("FoxDriverCarMessaging");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Zero means no notification id, and cancel then does nothing.
        final int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        final int staffId = intent.getIntExtra("staff_user_id", 0);
        if (ACTION_MARK_READ.equals(intent.getAction())) {
            if (staffId > 0) {
                try {
                    ApiClient.get("driver-app-messages.php?action=conversation&staff_user_id=" + staffId,
                        new SecureStore(this).token());
                } catch (Exception ignored) {}
            }
            cancel(notificationId);
            return;
        }
        if (!ACTION_REPLY.equals(intent.getAction())) return;

        final Bundle input = RemoteInput.getResultsFromIntent(intent);
        final CharSequence typed = input == null ? null : input.getCharSequence(REMOTE_INPUT);
        final String text = typed == null ? "" : typed.toString().trim();
        final int orderId = intent.getIntExtra(EXTRA_ORDER_ID, 0);
        final String token = new SecureStore(this).token();
        // Nothing is sent or queued without text, a target order or staff id, and a token.
        if (text.isEmpty() || (orderId < 1 && staffId < 1) || token.isEmpty()) return;

        JSONObject body = null;
        try {
            body = new JSONObject()
                .put("action", "send_message")
                .put("text", text)
                .put("client_request_id", UUID.randomUUID().toString());
            if (staffId > 0) body.put("staff_user_id", staffId);
            // A staff id takes precedence: the text goes to the chat endpoint and the order id is
            // ignored.
            ApiClient.Result result = ApiClient.post(staffId > 0 ? "driver-app-messages.php"
                : "driver-app-order.php?order_id=" + orderId, token, body);
            // Server errors, 408 and 429 are queued for retry. Other failures, such as 400 or 403,
            // drop the reply and keep the notification.
            if (!result.ok() && (result.code >= 500 || result.code == 408 || result.code == 429)) {
                queue(orderId, staffId, token, body);
            } else if (!result.ok()) {
                return;
            }
        } catch (Exception ignored) {
            try {
                // If the failure happened before the body was built, a minimal body without a
                // request id is queued.
                queue(orderId, staffId, token, body == null ? replyBody(text) : body);
            } catch (Exception queueError) {
                return;
            }
        }
        cancel(notificationId);
    }

    private JSONObject replyBody(String text) throws Exception {
        return new JSONObject().put("action", "send_message").put("text", text);
    }

    private void queue(int orderId, int staffId, String token, JSONObject body) throws Exception {
        try (OfflineStore store = new OfflineStore(this)) {
            if (staffId > 0) {
                // Chat entries also carry a scope derived from the token and are keyed by the
                // request id. Order entries are queued under the order id.
                body.put("staff_user_id", staffId)
                    .put("_chat_token_hash", MessagesActivity.scope(token));
                store.enqueueChatJson(body.optString("client_request_id", null), body);
            } else store.enqueueJson(null, orderId, body);
        }
        SyncScheduler.now(this);
    }

    private void cancel(int notificationId) {
        if (notificationId != 0) {
            getSystemService(NotificationManager.class).cancel(notificationId);
        }
    }
}
