/*
 * Handles Firebase Cloud Messaging callbacks. A new push token is posted to the backend together
 * with the stored session token. Each incoming message becomes a local notification through
 * DriverNotifications.show, with defaults filled in for missing data fields. Title and body from a
 * notification payload take precedence over the data fields.
 */
package com.belnovia.driver;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class FoxMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        String sessionToken = new SecureStore(this).token();
        // Nothing is sent when no session token is stored.
        if (sessionToken.isEmpty()) return;
        // Network work leaves the callback thread; failures are ignored, so this token is sent
        // once and never retried. The executor is shut down once the post has run.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                ApiClient.post(
                    "driver-app-status.php", sessionToken,
                    new JSONObject().put("push_token", token)
                );
            } catch (Exception ignore) {
            }
        });
        executor.shutdown();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A missing type defaults to message. With a positive order id, that groups the post into
        // the order's conversation notification.
        String type = message.getData().getOrDefault("type", "message");
        String title = message.getData().getOrDefault("title", "FoxDriver");
        String body = message.getData().getOrDefault("body", "Masz nowe powiadomienie.");
        int orderId = 0;
        int staffUserId = 0;
        try {
            // A missing or non-numeric id leaves 0, which DriverNotifications treats as no order.
            orderId = Integer.parseInt(message.getData().getOrDefault("order_id", "0"));
        } catch (Exception ignore) {
        }
        // Notification-payload values override the data fields only where they are non-null.
        if (message.getNotification() != null) {
            if (message.getNotification().getTitle() != null) title = message.getNotification()
                .getTitle();
            if (message.getNotification().getBody() != null) body = message.getNotification()
                .getBody();
        }
        try {
            staffUserId = Integer.parseInt(message.getData().getOrDefault("staff_user_id", "0"));
        } catch (Exception ignore) {
        }
        DriverNotifications.show(this, type, title, body, orderId, staffUserId);
    }
}
