/*
 * Posts high-priority Android notifications on a single channel for orders, stages and dispatcher
 * messages. show turns each post into an identifier, per conversation or per event, and hashes it
 * into the notification id, so a repeated identifier replaces the earlier notification. Tapping
 * opens MessagesActivity for direct messages and MainActivity otherwise. Conversations get a
 * messaging style, with reply and mark-read actions sent to CarMessagingService; any other type
 * gets expandable plain text. ensureChannel runs inside show, so callers need no setup step.
 */
package com.belnovia.driver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

final class DriverNotifications {
    static final String CHANNEL = "foxdriver_orders";

    static void ensureChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel is created only when it is absent, so the name, description and importance
        // set here apply only on first creation.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL, "Zlecenia i wiadomości", NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Nowe zlecenia i wiadomości od spedytora");
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * A staff id of 0 never counts as direct, so this overload always opens MainActivity.
     */
    static void show(Context context, String type, String title, String body, int orderId) {
        show(context, type, title, body, orderId, 0);
    }

    static void show(Context context, String type, String title, String body, int orderId, int staffUserId) {
        ensureChannel(context);
        // The type match is case-sensitive here, while the message type below is compared ignoring
        // case.
        boolean direct = "direct_message".equals(type) && staffUserId > 0;
        String safeBody = body == null ? "" : body;
        // Direct messages collapse into one notification per staff user and order messages into
        // one per order, so each new post replaces the last. Other types include the body, so
        // different texts show side by side and an identical text replaces its copy.
        String identifier = direct
            ? "direct:" + staffUserId
            : "message".equalsIgnoreCase(type) && orderId > 0
                ? "message:" + orderId
                : type + ":" + orderId + ":" + safeBody;
        int notificationId = Math.abs(identifier.hashCode());
        Class<?> target = direct ? MessagesActivity.class : MainActivity.class;
        Intent intent = new Intent(context, target)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(
            "order_id",
            orderId
        ).putExtra("staff_user_id", staffUserId);
        // The request code mixes the target id with the type, so notifications for different
        // orders, users or types do not share one PendingIntent. With FLAG_UPDATE_CURRENT, a later
        // post with the same code replaces the extras.
        PendingIntent pending = PendingIntent.getActivity(
            context,
            (direct ? staffUserId : orderId) * 31 + type.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(title == null || title.isEmpty() ? "FoxDriver" : title)
            .setContentText(safeBody).setAutoCancel(true).setContentIntent(
                pending
            ).setPriority(NotificationCompat.PRIORITY_HIGH);
        // && binds tighter than ||: this is direct, or a message type with a positive order id,
        // which is the same split used for the identifier.
        if (direct || "message".equalsIgnoreCase(type) && orderId > 0) {
            Person driver = new Person.Builder()
                .setName("Kierowca")
                .setKey("foxdriver_user")
                .build();
            Person dispatcher = new Person.Builder()
                .setName(title == null || title.isEmpty() ? "Spedytor" : title)
                .setKey("foxdriver_dispatcher")
                .build();
            // The driver is the style's own user, and each message is attributed to the
            // dispatcher, named by the notification title.
            NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(driver)
                .setConversationTitle("Rozmowa ze spedytorem")
                .setGroupConversation(false)
                .addMessage(
                safeBody,
                System.currentTimeMillis(),
                dispatcher
            );
            Intent replyIntent = carIntent(
                    context,
                    CarMessagingService.ACTION_REPLY,
                    orderId,
                    notificationId
            ).putExtra("staff_user_id", staffUserId);
            // Request codes notificationId * 2 and * 2 + 1 keep the reply and mark-read
            // PendingIntents of one notification apart. Reply must be mutable so the system can
            // add the typed text to it.
            PendingIntent replyPending = PendingIntent.getService(
                    context,
                    notificationId * 2,
                    replyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            );
            // The typed reply is attached to the service intent under the
            // CarMessagingService.REMOTE_INPUT key.
            RemoteInput remoteInput = new RemoteInput.Builder(
                    CarMessagingService.REMOTE_INPUT
            ).setLabel("Odpowiedz spedytorowi").build();
            NotificationCompat.Action reply = new NotificationCompat.Action.Builder(
                    android.R.drawable.ic_menu_send,
                    "Odpowiedz",
                    replyPending
            ).addRemoteInput(remoteInput)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    .setShowsUserInterface(false)
                    .build();
            PendingIntent readPending = PendingIntent.getService(
                    context,
                    notificationId * 2 + 1,
                    carIntent(
                            context,
                            CarMessagingService.ACTION_MARK_READ,
                            orderId,
                            notificationId
                    ).putExtra("staff_user_id", staffUserId),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            NotificationCompat.Action markRead = new NotificationCompat.Action.Builder(
                    android.R.drawable.ic_menu_view,
                    "Oznacz jako przeczytane",
                    readPending
            ).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                    .setShowsUserInterface(false)
                    .build();
            // Mark-read is added as an invisible action: no button is shown, but it stays
            // available through its semantic action.
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setStyle(style)
                    .addAction(reply)
                    .addInvisibleAction(markRead);
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(safeBody));
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.notify(notificationId, builder.build());
    }

    /**
     * Both extras travel with every action, so the service knows which order's conversation and
     * which notification it is acting on.
     */
    private static Intent carIntent(
            Context context,
            String action,
            int orderId,
            int notificationId
    ) {
        return new Intent(context, CarMessagingService.class)
                .setAction(action)
                .putExtra(CarMessagingService.EXTRA_ORDER_ID, orderId)
                .putExtra(CarMessagingService.EXTRA_NOTIFICATION_ID, notificationId);
    }

    private DriverNotifications() {}
}
