package com.belnovia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.belnovia.driver.stubs.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private TrackingService start() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildService(TrackingService.class, new Intent(TrackingService.ACTION_START))
            .create().startCommand(0, 1).get();
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(12f);
        // 10 m/s is the speed asserted later as 36 km/h (10 × 3.6).
        location.setSpeed(10f);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Idling the main looper delivers the fix to the service's listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fixesArePostedAndPolledEventsShownInTheChosenLanguage() throws Exception {
        BackendServer backend = TestSupport.backend();
        TestSupport.signIn(app);
        // commit stores the language synchronously, before the service starts and reads it.
        app.getSharedPreferences("belnovia_ui", Context.MODE_PRIVATE).edit().putString("language", "en").commit();
        Dispatcher.send(backend, new JSONObject().put("action", "notify").put("type", "order")
            .put("title", "Nowe zlecenie").put("body", "ZL/2026/0502 na jutro").put("order_id", 502));

        TrackingService service = start();
        // The foreground text follows the chosen language.
        assertEquals("FoxDriver is sharing the vehicle location",
            shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        fix(52.2297, 21.0122);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Waits until the backend has no queued notifications left and the event's title has been
        // shown.
        Dispatcher.await(() -> backend.state().optJSONArray("notifications").length() == 0
            && shownTitle(manager, "Nowe zlecenie"));
        JSONArray locations = backend.state().getJSONArray("locations");
        assertEquals(1, locations.length());
        assertEquals(52.2297, locations.getJSONObject(0).getDouble("lat"), 1e-9);
        assertEquals(36.0, locations.getJSONObject(0).getDouble("speed_kmh"), 1e-3);
    }

    @Test
    public void withoutATokenTrackingStops() {
        TrackingService service = start();
        fix(52.2297, 21.0122);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    private static boolean shownTitle(NotificationManager manager, String title) {
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) return true;
        }
        return false;
    }
}
