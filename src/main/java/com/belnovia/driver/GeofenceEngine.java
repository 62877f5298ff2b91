/*
 * Turns route stops into geofence targets and confirms arrivals from location fixes. refresh reads
 * today's and future orders from server data, keeping stops dated one day before to two days after
 * the server date. It resolves coordinates from the data, a geocode cache or the platform
 * Geocoder, and stores up to 32 targets in the foxdriver_geofence preferences. For each fix,
 * evaluate checks those targets. After a dwell inside 250 m lasting 45 s or more, it queues a
 * status update in OfflineStore, marks the target sent, starts a sync and shows a notification.
 * Entry times and sent flags share those preferences, keyed by target key.
 */
package com.belnovia.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class GeofenceEngine {
    private static final float RADIUS_METERS = 250f;
    private static final long DWELL_MS = 45_000L;

    /**
     * Stored targets are replaced as a whole, and only at the end. An early return or any
     * exception leaves the previously stored targets and cache in place.
     */
    static void refresh(Context context, JSONObject data) {
        try {
            JSONArray targets = new JSONArray();
            JSONObject routes = data.optJSONObject("routes");
            if (routes == null) return;
            LocalDate serverDate;
            try {
                // A missing server_date falls back to the device date, and so does one that cannot
                // be parsed.
                serverDate = LocalDate.parse(data.optString("server_date", LocalDate.now().toString()));
            } catch (Exception ignore) {
                serverDate = LocalDate.now();
            }
            SharedPreferences prefs = context.getSharedPreferences("foxdriver_geofence", Context.MODE_PRIVATE);
            JSONObject cache = readJson(prefs.getString("geocode_cache", "{}"));
            for (String group : new String[]{"today", "future"}) {
                JSONArray orders = routes.optJSONArray(group);
                if (orders == null) continue;
                // The 32-target cap counts across both groups and all orders, and today is read
                // first, so today's stops take the places before future ones.
                for (int i = 0; i < orders.length() && targets.length() < 32; i++) {
                    JSONObject order = orders.optJSONObject(i);
                    if (order == null) continue;
                    JSONArray points = order.optJSONArray("points");
                    if (points == null) continue;
                    for (int p = 0; p < points.length() && targets.length() < 32; p++) {
                        JSONObject point = points.optJSONObject(p);
                        if (point == null) continue;
                        if (!isNearDate(point.optString("date"), serverDate)) continue;
                        String address = join(
                            point.optString("address"), point.optString("postal_code"),
                            point.optString("city"), point.optString("area")
                        );
                        if (address.isEmpty()) continue;
                        // The cache is keyed by the joined address string, so the same address
                        // text reuses coordinates across orders and refreshes.
                        JSONObject cached = cache.optJSONObject(address);
                        double lat = point.optDouble("lat", Double.NaN);
                        double lng = point.optDouble("lng", Double.NaN);
                        // Server coordinates win. The cache is consulted only when either
                        // coordinate is missing or not finite.
                        if ((!Double.isFinite(lat) || !Double.isFinite(lng)) && cached != null) {
                            lat = cached.optDouble("lat", Double.NaN); lng = cached.optDouble("lng", Double.NaN);
                        }
                        if (!Double.isFinite(lat) || !Double.isFinite(lng)) {
                            // Geocoding runs only for addresses that neither the data nor the
                            // cache could resolve. Stops that still cannot be located are skipped,
                            // and successful results are added to the cache.
                            double[] coords = geocode(context, address);
                            if (coords == null) continue;
                            lat = coords[0]; lng = coords[1];
                            cache.put(address, new JSONObject().put("lat", lat).put("lng", lng));
                        }
                        // Any point type other than loading is treated as unloading.
                        String status = "loading".equals(point.optString("type"))
                            ? "arrived_loading" : "arrived_unloading";
                        // The key is order id, point index and status. Example: stop 2 of order 15
                        // gives 15:2:arrived_unloading. The index is the position in the points
                        // array.
                        String key = order.optInt("id") + ":" + p + ":" + status;
                        targets.put(new JSONObject()
                            .put("key", key).put("order_id", order.optInt("id"))
                            .put("reference", order.optString("reference")).put("point_index", p)
                            .put("status", status).put("address", address)
                            .put("lat", lat).put("lng", lng));
                    }
                }
            }
            prefs.edit().putString("targets", targets.toString())
                .putString("geocode_cache", cache.toString()).apply();
        } catch (Exception ignored) { }
    }

    /**
     * Skipped when the user turned automatic stages off (they are on by default), or when the fix
     * reports an accuracy worse than 200 m.
     */
    static void evaluate(Context context, Location location) {
        SharedPreferences ui = context.getSharedPreferences("belnovia_ui", Context.MODE_PRIVATE);
        if (!ui.getBoolean("auto_stages", true)) return;
        if (location.hasAccuracy() && location.getAccuracy() > 200f) return;
        SharedPreferences prefs = context.getSharedPreferences("foxdriver_geofence", Context.MODE_PRIVATE);
        JSONArray targets = readArray(prefs.getString("targets", "[]"));
        long now = System.currentTimeMillis();
        for (int i = 0; i < targets.length(); i++) {
            JSONObject target = targets.optJSONObject(i);
                if (target == null) continue;
            String key = target.optString("key");
            // Once a target is marked sent it is skipped on every later fix; nothing here clears
            // the flag.
            if (key.isEmpty() || prefs.getBoolean("sent_" + key, false)) continue;
            float[] results = new float[1];
            Location.distanceBetween(
                location.getLatitude(), location.getLongitude(),
                target.optDouble("lat"), target.optDouble("lng"), results
            );
            String entered = "entered_" + key;
            // Leaving the radius forgets the entry time, so the 45 s must be spent inside without
            // a fix outside in between.
            if (results[0] > RADIUS_METERS) {
                prefs.edit().remove(entered).apply();
                continue;
            }
            long since = prefs.getLong(entered, 0L);
            // The first fix inside only records the entry time. Example: enter at t, a fix at t +
            // 30 s waits, and a fix at t + 50 s sends.
            if (since == 0L) {
                prefs.edit().putLong(entered, now).apply();
                continue;
            }
            if (now - since < DWELL_MS) continue;
            try {
                // The queue id follows from the key, e.g. geo-15-2-arrived_unloading, so each stop
                // and status has one fixed id.
                String id = "geo-" + key.replace(':', '-');
                JSONObject payload = new JSONObject()
                    .put("action", "update_status").put("status", target.optString("status"))
                    .put("note", "Automatyczne potwierdzenie wjazdu: " + target.optString("address"))
                    .put("lat", location.getLatitude()).put("lng", location.getLongitude());
                new OfflineStore(context).enqueueJson(id, target.optInt("order_id"), payload);
                // The sent flag is written only after enqueueing succeeds. If enqueueJson throws,
                // the target is tried again on the next fix.
                prefs.edit().putBoolean("sent_" + key, true).remove(entered).apply();
                SyncScheduler.now(context);
                DriverNotifications.show(context, "geofence", "Etap trasy zapisany",
                    target.optString("reference") + " · " + target.optString("address"),
                    target.optInt("order_id"));
            } catch (Exception ignored) { }
        }
    }

    /**
     * Missing or unparseable dates count as near. Otherwise the window runs from one day before to
     * two days after, inclusive. Example: with server date D, a stop on D - 1 is kept and one on D
     * + 3 is dropped.
     */
    private static boolean isNearDate(String value, LocalDate today) {
        if (value == null || value.isEmpty()) return true;
        try { return ChronoUnit.DAYS.between(today, LocalDate.parse(value)) >= -1
            && ChronoUnit.DAYS.between(today, LocalDate.parse(value)) <= 2; }
        catch (Exception e) { return true; }
    }

    /**
     * Returns null when no Geocoder backend is present, when there is no result, or when the
     * lookup throws, and refresh then skips the stop.
     */
    private static double[] geocode(Context context, String address) {
        if (!Geocoder.isPresent()) return null;
        try {
            List<Address> results = new Geocoder(context, Locale.getDefault())
                .getFromLocationName(address, 1);
            if (results == null || results.isEmpty()) return null;
            return new double[]{results.get(0).getLatitude(), results.get(0).getLongitude()};
        } catch (Exception e) { return null; }
    }

    /**
     * Skips blank parts and the literal text null, so a JSON null field does not end up in the
     * address. Non-empty parts are trimmed and joined with a comma and space.
     */
    private static String join(String... values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim())) continue;
            if (out.length() > 0) out.append(", ");
            out.append(value.trim());
        }
        return out.toString();
    }

    /**
     * Stored text that fails to parse yields an empty object, so a damaged cache simply starts
     * again.
     */
    private static JSONObject readJson(String value) {
        try { return new JSONObject(value); } catch (Exception ignore) { return new JSONObject(); }
    }

    /**
     * Damaged target text yields an empty array, so evaluate then checks nothing until the next
     * refresh.
     */
    private static JSONArray readArray(String value) {
        try { return new JSONArray(value); } catch (Exception ignore) { return new JSONArray(); }
    }

    private GeofenceEngine() { }
}
