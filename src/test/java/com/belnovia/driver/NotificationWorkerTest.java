/*
 * Checks that the notification worker turns events polled from the backend into notifications only
 * once a token exists. Two events are queued through the dispatcher. A run without sign-in shows
 * nothing yet still returns success. A run after sign-in shows both events, each opening the
 * activity for its kind.
 */
package com.belnovia.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.belnovia.driver.stubs.BackendServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationWorkerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void polledEventsBecomeNotificationsOnceSignedIn() throws Exception {
        BackendServer backend = TestSupport.backend();
        Dispatcher.send(backend, new JSONObject().put("action", "notify").put("type", "new_order")
            .put("title", "Nowe zlecenie").put("body", "ZL/2026/0502 czeka na potwierdzenie").put("order_id", 502));
        Dispatcher.send(backend, new JSONObject().put("action", "message").put("staff_user_id", 11).put("text", "Proszę o telefon."));
        // The same worker instance is run twice, once before and once after sign-in.
        NotificationWorker worker = TestListenableWorkerBuilder.from(app, NotificationWorker.class).build();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Without a token the run ends and the events stay queued at the backend.
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        TestSupport.signIn(app);
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        // Notifications are keyed by their text, so the assertions do not depend on the order they
        // were posted in.
        Map<String, Notification> shown = new HashMap<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            shown.put(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), notification);
        }
        assertEquals(2, shown.size());
        assertEquals(MainActivity.class.getName(), target(shown.get("ZL/2026/0502 czeka na potwierdzenie")));
        assertEquals(MessagesActivity.class.getName(), target(shown.get("Proszę o telefon.")));
    }

    private static String target(Notification notification) {
        // Reads the activity class the content intent would start, from the intent Robolectric
        // saved when the pending intent was made.
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }
}
