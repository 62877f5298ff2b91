/*
 * Exercises push handling against the test backend. A new messaging token must be posted to the
 * backend, a data message must become a system notification, and the manifest must route the push
 * broadcast to the library receiver. A second test checks that PushManager sets up Firebase only
 * once the dashboard config's firebase entry is enabled. Firebase instances are cleared after each
 * test.
 */
package com.belnovia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.belnovia.driver.stubs.BackendServer;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FoxMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetFirebase() {
        // FirebaseApp keeps its instances in static state; without clearing, a later test would
        // find an app already set up.
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void newTokenIsPostedAndAMessageBecomesANotification() throws Exception {
        BackendServer backend = TestSupport.backend();
        TestSupport.signIn(app);
        FoxMessagingService service = Robolectric.setupService(FoxMessagingService.class);

        service.onNewToken("fcm-token-1");
        // The token reaches the backend from another thread, so the test polls the backend state
        // until exactly one token is recorded.
        Dispatcher.await(() -> backend.state().optJSONArray("push_tokens").length() == 1);
        assertEquals("fcm-token-1", backend.state().getJSONArray("push_tokens").getString(0));

        service.onMessageReceived(new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
            .addData("type", "order").addData("title", "Nowe zlecenie").addData("body", "ZL/2026/0502 na jutro")
            .addData("order_id", "502").build());
        // Only one notification exists at this point, so index 0 is the one built from the data
        // message.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Nowe zlecenie", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("ZL/2026/0502 na jutro", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // On a phone the push arrives through the library's receiver, which the manifest declares.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // Resolving the receive intent through the package manager checks the manifest declaration
        // rather than any code path.
        assertEquals("com.google.firebase.iid.FirebaseInstanceIdReceiver",
            app.getPackageManager().queryBroadcastReceivers(push, 0).get(0).activityInfo.name);
    }

    @Test
    public void firebaseIsSetUpOnlyWhenTheDashboardEnablesIt() throws Exception {
        TestSupport.backend();
        String token = TestSupport.signIn(app);
        // The dashboard config is fetched as served; its firebase entry is not enabled there, so
        // the first configure must leave no app.
        JSONObject config = ApiClient.get("driver-app-dashboard.php", token).json.getJSONObject("config");
        PushManager.configure(app, config, token);
        assertTrue(FirebaseApp.getApps(app).isEmpty());

        // Turning on enabled in the same config object is enough for the next configure to set up
        // the default app with the project and sender ids from that config.
        config.getJSONObject("firebase").put("enabled", true);
        PushManager.configure(app, config, token);
        assertEquals("foxdriver-local", FirebaseApp.getInstance().getOptions().getProjectId());
        assertEquals("123456789012", FirebaseApp.getInstance().getOptions().getGcmSenderId());
    }
}
