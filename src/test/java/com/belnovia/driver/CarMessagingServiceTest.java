package com.belnovia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.belnovia.driver.stubs.BackendServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    private Notification showDirectMessage() {
        DriverNotifications.show(app, "direct_message", "Anna Nowak", "Proszę o ETA", 0, 11);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** Runs the action's intent as the car would, typing the reply into its remote input. */
    private void handle(NotificationCompat.Action action, String reply) {
        Intent intent = new Intent(shadowOf(action.getActionIntent()).getSavedIntent());
        if (reply != null) {
            Bundle typed = new Bundle();
            typed.putCharSequence(action.getRemoteInputs()[0].getResultKey(), reply);
            RemoteInput.addResultsToIntent(action.getRemoteInputs(), intent, typed);
        }
        Robolectric.buildService(CarMessagingService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void carReplyIsPostedOrQueuedOnServerErrorAndClears() throws Exception {
        BackendServer backend = TestSupport.backend();
        TestSupport.signIn(app);
        WorkManagerTestInitHelper.initializeTestWorkManager(app);

        handle(NotificationCompat.getAction(showDirectMessage(), 0), "Będę o 9:00");
        assertEquals(0, shadowOf(manager).size());
        JSONArray messages = backend.state().getJSONArray("messages");
        JSONObject sent = messages.getJSONObject(messages.length() - 1);
        assertEquals("Będę o 9:00", sent.getString("text"));
        assertEquals(11, sent.getInt("staff_user_id"));

        Dispatcher.fail(backend, "driver-app-messages.php", 503);
        handle(NotificationCompat.getAction(showDirectMessage(), 0), "Korek na A2");
        assertEquals(0, shadowOf(manager).size());
        List<OfflineStore.Item> queued = new OfflineStore(app).pending(10);
        assertEquals(1, queued.size());
        assertEquals("chat_json", queued.get(0).type);
        assertEquals("Korek na A2", new JSONObject(queued.get(0).payload).getString("text"));
        assertEquals(messages.length(), backend.state().getJSONArray("messages").length());
    }

    @Test
    public void markReadFetchesTheConversationAndClears() throws Exception {
        BackendServer backend = TestSupport.backend();
        TestSupport.signIn(app);
        handle(NotificationCompat.getInvisibleActions(showDirectMessage()).get(0), null);
        assertEquals(0, shadowOf(manager).size());
        assertTrue(backend.state().getJSONArray("messages").getJSONObject(0).getBoolean("read"));
    }
}
