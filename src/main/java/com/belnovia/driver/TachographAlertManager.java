package com.belnovia.driver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Turns the alerts of the tachograph status (GET driver-app-tachograph.php) into notifications. */
final class TachographAlertManager {
    static final String CHANNEL = "belnovia_tachograph_alerts";
    private static final String SHOWN = "shown_alert_keys";

    private TachographAlertManager() {}

    static void ensureChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL, translated(context, "Tachograf i limity"), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(translated(context, "Odczyty, ostrzeżenia i archiwum DDD."));
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Each alert is shown once and not again while the status keeps carrying it unchanged; its key
     * is its code with a hash of severity, title and message, so a changed text shows again. Keys
     * of alerts no longer in the status are forgotten, so an alert that returns later is shown
     * again. A status without an alerts array leaves the shown keys as they are. Synchronized
     * because the alert refresh and the upload path both call it on their own threads.
     */
    static synchronized void evaluate(Context context, JSONObject status) {
        JSONArray alerts = status == null ? null : status.optJSONArray("alerts");
        if (alerts == null) return;
        ensureChannel(context);
        SharedPreferences preferences = context.getSharedPreferences("belnovia_tacho", Context.MODE_PRIVATE);
        Set<String> shown = preferences.getStringSet(SHOWN, new HashSet<>());
        Set<String> current = new HashSet<>();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (int index = 0; index < alerts.length(); index++) {
            JSONObject alert = alerts.optJSONObject(index);
            String code = alert == null ? "" : alert.optString("code", "");
            if (code.isEmpty()) continue;
            String severity = alert.optString("severity", "warning");
            String title = alert.optString("title", "");
            String message = alert.optString("message", "");
            String key = code + ":" + Integer.toHexString((severity + "\n" + title + "\n" + message).hashCode());
            current.add(key);
            if (shown.contains(key)) continue;
            PendingIntent open = PendingIntent.getActivity(context, 8045, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // One notification per code, so a changed alert replaces its earlier version.
            manager.notify(("tachograph_alert:" + code).hashCode(), new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_tachograph)
                .setContentTitle(title.isEmpty() ? translated(context, "Tachograf") : title)
                .setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority("critical".equals(severity) ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true).setContentIntent(open).build());
        }
        preferences.edit().putStringSet(SHOWN, current).apply();
    }

    private static String translated(Context context, String polish) {
        return Translations.get(context.getSharedPreferences("belnovia_ui", Context.MODE_PRIVATE)
            .getString("language", "pl"), polish);
    }
}
