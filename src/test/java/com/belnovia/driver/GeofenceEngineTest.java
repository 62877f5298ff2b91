/*
 * Follows one stop arrival from start to end. refresh stores geofence targets from the dashboard.
 * Repeated evaluate calls at a stop's coordinates, once the dwell time is long enough, queue a
 * single status update and one notification. The unique sync work, once its constraints are met,
 * delivers the update to the backend and empties the offline queue.
 */
package com.belnovia.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.belnovia.driver.stubs.BackendServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofenceEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dwellAtAStopQueuesOneStatusUpdateThatIsSynced() throws Exception {
        BackendServer backend = TestSupport.backend();
        String token = TestSupport.signIn(app);
        // The test WorkManager is created before evaluation, so the immediate sync work it
        // enqueues can be found and driven later.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        GeofenceEngine.refresh(app, ApiClient.get("driver-app-dashboard.php", token).json);
        SharedPreferences geofence = app.getSharedPreferences("foxdriver_geofence", Context.MODE_PRIVATE);
        // Today's two stops and the future order's loading in two days; its unloading is too far ahead.
        assertEquals(3, new JSONArray(geofence.getString("targets", "[]")).length());

        Location loading = new Location("gps");
        loading.setLatitude(52.1709);
        loading.setLongitude(20.8125);
        // The first fix inside the stop records an entry time under a key built from order id,
        // stop index and status.
        GeofenceEngine.evaluate(app, loading);
        // The driver has stayed 46 s since the first fix inside the stop.
        String entered = "entered_501:0:arrived_loading";
        // Moving the stored entry time 46 s into the past gives the next evaluate a long enough
        // dwell without sleeping; commit writes synchronously, so evaluate reads the new value.
        geofence.edit().putLong(entered, geofence.getLong(entered, 0L) - 46_000L).commit();
        GeofenceEngine.evaluate(app, loading);
        // A third evaluate at the same place must not queue a second update, which the single
        // queued item below confirms.
        GeofenceEngine.evaluate(app, loading);

        List<OfflineStore.Item> queued = new OfflineStore(app).pending(10);
        assertEquals(1, queued.size());
        assertEquals(501, queued.get(0).orderId);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Etap trasy zapisany",
            shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        WorkInfo sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork("foxdriver-offline-sync-now").get().get(0);
        // Meeting all constraints runs the sync; the event's client request id repeats the order,
        // stop and status parts, so the id for this arrival is stable.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(sync.getId());
        JSONObject event = backend.state().getJSONArray("orders").getJSONObject(0).getJSONArray("events").getJSONObject(0);
        assertEquals("arrived_loading", event.getString("status"));
        assertEquals("geo-501-0-arrived_loading", event.getString("client_request_id"));
        assertEquals(0, new OfflineStore(app).pendingCount());
    }
}
