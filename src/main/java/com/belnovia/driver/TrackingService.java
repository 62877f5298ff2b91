/*
 * Foreground service that, once started with location permission, receives GPS fixes every 30 s
 * and network fixes every 60 s. For each fix it evaluates geofences, builds a JSON location record
 * and posts it on a single background thread. After each post attempt, that thread polls for
 * server notifications at most once every 45 s. A stop intent, or an empty stored token when a fix
 * arrives, removes the updates, stops the lease and ends the service.
 */
package com.belnovia.driver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own LocationListener for both providers, so one removeUpdates(this) cancels both.
 */
public class TrackingService extends Service implements LocationListener {
    public static final String ACTION_START = "com.belnovia.driver.START_TRACKING";
    public static final String ACTION_STOP = "com.belnovia.driver.STOP_TRACKING";

    private static final String CHANNEL = "belnovia_tracking";

    /**
     * A single thread runs posts and polls one after another off the main thread;
     * lastNotificationPoll is only touched from it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler shared with the lease; onDestroy removes everything posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private long lastNotificationPoll;
    private BackgroundSessionLease backgroundLease;

    @Override
    public void onCreate() {
        super.onCreate();
        backgroundLease = new BackgroundSessionLease(this, handler, "location");
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel title is translated once, when the service is created.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                translated("Lokalizacja pojazdu"),
                NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop intent ends the service without posting the notification. A null intent from a
        // sticky restart takes the start path.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopTracking();
            return START_NOT_STICKY;
        }

        Intent openIntent = new Intent(this, MainActivity.class);
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 10, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(translated("FoxDriver przesyła lokalizację pojazdu"))
                .setOngoing(true)
                .setContentIntent(openPendingIntent)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        // The notification is posted before tracking begins, so it is shown even when
        // startTracking then stops the service for lack of permission.
        startForeground(8042, notification);
        backgroundLease.start();
        startTracking();
        return START_STICKY;
    }

    private void startTracking() {
        // Either fine or coarse permission is enough; with neither, the service stops itself.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return;
        }
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Each provider is registered in its own try block, so a failure on one does not keep
            // the other from registering. The minimum distance is 0, so updates come by time
            // alone.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 0, this);
        } catch (Exception ignored) {
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0, this);
        } catch (Exception ignored) {
        }
    }

    private void stopTracking() {
        backgroundLease.stop();
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (Exception ignored) {
            }
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The token is read on every fix; once it is empty, tracking ends and the fix is not sent.
        String token = new SecureStore(this).token();
        if (token.isEmpty()) {
            stopTracking();
            return;
        }
        // Geofences are evaluated before the body is built, so they still run when building the
        // body fails.
        GeofenceEngine.evaluate(this, location);
        JSONObject body = new JSONObject();
        try {
            // Uses the fix's own time in UTC to whole seconds, not the time of sending.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            body.put("recorded_at", iso.format(new Date(location.getTime())));
            body.put("lat", location.getLatitude());
            body.put("lng", location.getLongitude());
            body.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL);
            // Converts metres per second to km/h, so 10 m/s gives 36.0.
            body.put("speed_kmh", location.hasSpeed() ? location.getSpeed() * 3.6D : JSONObject.NULL);
            body.put("heading", location.hasBearing() ? location.getBearing() : JSONObject.NULL);
            body.put("altitude", location.hasAltitude() ? location.getAltitude() : JSONObject.NULL);
            body.put("battery", batteryPercent());
            body.put("is_mock", location.isFromMockProvider() ? 1 : 0);
            // Each fix gets a fresh random identifier.
            body.put("uuid", UUID.randomUUID().toString());
        } catch (Exception ignored) {
            return;
        }
        // A failed post is ignored, and the notification poll still runs after it.
        io.execute(() -> {
            try {
                ApiClient.post("driver-app-location.php", token, body);
            } catch (Exception ignored) {
            }
            pollNotifications(token);
        });
    }

    private void pollNotifications(String token) {
        long now = System.currentTimeMillis();
        // The timestamp is set before the request, so after a failed poll the next one still waits
        // 45 s.
        if (now - lastNotificationPoll < 45_000L) return;
        lastNotificationPoll = now;
        try {
            ApiClient.Result result = ApiClient.get("driver-app-notifications.php", token);
            if (!result.ok()) return;
            JSONArray events = result.json.optJSONArray("events");
            if (events == null) return;
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                if (event != null) {
                    // Missing fields fall back to an empty string or 0.
                    DriverNotifications.show(this, event.optString("type"),
                            event.optString("title"), event.optString("body"),
                            event.optInt("order_id"), event.optInt("staff_user_id"));
                }
            }
        } catch (Exception ignored) {
            // Polling failures are ignored.
        }
    }

    private int batteryPercent() {
        // Reads the sticky battery broadcast with no receiver. For example level 37 with scale 50
        // gives 74; unknown values give 0.
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) return 0;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) return 0;
        return Math.round((level * 100f) / scale);
    }

    private String translated(String polish) {
        SharedPreferences preferences = getSharedPreferences("belnovia_ui", MODE_PRIVATE);
        // The language defaults to "pl" when none is stored.
        return Translations.get(preferences.getString("language", "pl"), polish);
    }

    @Override
    public void onDestroy() {
        backgroundLease.stop();
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (Exception ignored) {
            }
        }
        // Interrupts any post or poll still running and drops queued ones.
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override public void onProviderDisabled(String provider) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
}
