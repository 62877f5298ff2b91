/*
 * Loads the driver's current route for the car screens on one background thread. loadNow needs a
 * stored token. It fetches and caches the dashboard, or falls back to the cached copy and marks
 * the result offline. It then takes the first route under today, else future, and fetches that
 * order's details the same way. RouteData.from turns the route JSON and the order's events into
 * display points and chooses the next one.
 */
package com.belnovia.driver;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads the current order from the network, falling back to cached data. */
final class CarOrderRepository {
    /**
     * One worker thread, so loads run one after another and the callback runs on it, not on the
     * caller's thread.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    interface Callback { void onLoaded(LoadResult result); }

    /**
     * A null route with an empty error means no order, and a non-empty error means the load
     * failed. Offline is true only when the dashboard came from the cache.
     */
    static final class LoadResult {
        final RouteData route;
        final String error;
        final boolean offline;

        private LoadResult(RouteData route, String error, boolean offline) {
            this.route = route;
            this.error = error;
            this.offline = offline;
        }

        static LoadResult success(RouteData route, boolean offline) { return new LoadResult(route, "", offline); }
        static LoadResult empty(boolean offline) { return new LoadResult(null, "", offline); }
        static LoadResult error(String error) { return new LoadResult(null, error, false); }
    }

    static final class RouteData {
        final int id;
        final String reference;
        final String start;
        final String end;
        final List<PointData> points;
        final int nextPointIndex;

        private RouteData(int id, String reference, String start, String end,
                          List<PointData> points, int nextPointIndex) {
            this.id = id;
            this.reference = reference;
            this.start = start;
            this.end = end;
            this.points = Collections.unmodifiableList(points);
            this.nextPointIndex = nextPointIndex;
        }

        PointData nextPoint() {
            if (points.isEmpty()) return null;
            // Clamps the stored index into range, e.g. index 5 with three points yields 2.
            final int safeIndex = Math.max(0, Math.min(nextPointIndex, points.size() - 1));
            return points.get(safeIndex);
        }

        static RouteData from(JSONObject route, JSONObject order) {
            final List<PointData> points = new ArrayList<>();
            final JSONArray pointJson = route.optJSONArray("points");
            if (pointJson != null) {
                for (int i = 0; i < pointJson.length(); i++) {
                    JSONObject point = pointJson.optJSONObject(i);
                    // Position is the array index plus one, so a skipped non-object entry still
                    // uses up a number.
                    if (point != null) points.add(PointData.from(point, i + 1));
                }
            }
            final String start = points.isEmpty() ? "Początek trasy" : points.get(0).shortLocation();
            final String end = points.isEmpty() ? "Cel trasy" : points.get(points.size() - 1).shortLocation();
            // Without order details there are no events, so the first loading point is chosen.
            int next = nextPoint(points, order == null ? null : order.optJSONArray("events"));
            return new RouteData(route.optInt("id"), value(route, "reference", "Zlecenie"), start, end, points, next);
        }

        /**
         * Each event's type is read, falling back to its status. Any delivered event picks the
         * last point. Any loaded-or-later event picks the first unloading point, otherwise the
         * first loading point, else 0. Example: loading, unloading, unloading with a loaded event
         * gives index 1.
         */
        private static int nextPoint(List<PointData> points, JSONArray events) {
            if (points.isEmpty()) return 0;
            boolean loaded = false;
            boolean delivered = false;
            if (events != null) {
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);
                    final String type = event == null ? "" : event.optString("type", event.optString("status"));
                    loaded = loaded || "loaded".equals(type) || "arrived_unloading".equals(type)
                        || "unloading_started".equals(type) || "delivered".equals(type);
                    delivered = delivered || "delivered".equals(type);
                }
            }
            if (delivered) return points.size() - 1;
            if (loaded) for (int i = 0; i < points.size(); i++) if (!points.get(i).loading) return i;
            for (int i = 0; i < points.size(); i++) if (points.get(i).loading) return i;
            return 0;
        }
    }

    static final class PointData {
        final boolean loading;
        final int position;
        final String company;
        final String address;
        final String city;
        final String dateTime;
        final double latitude;
        final double longitude;

        private PointData(boolean loading, int position, String company, String address, String city,
                          String dateTime, double latitude, double longitude) {
            this.loading = loading;
            this.position = position;
            this.company = company;
            this.address = address;
            this.city = city;
            this.dateTime = dateTime;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        String label() { return (loading ? "Załadunek " : "Rozładunek ") + position; }
        String title() { return company.isEmpty() ? label() : label() + " • " + company; }
        /**
         * Prefers city, then company, then the full address.
         */
        String shortLocation() { return city.isEmpty() ? (company.isEmpty() ? address : company) : city; }
        /**
         * Missing lat or lng default to NaN in from, which fails this check.
         */
        boolean hasCoordinates() { return Double.isFinite(latitude) && Double.isFinite(longitude); }
        boolean canNavigate() { return hasCoordinates() || !address.isEmpty(); }

        static PointData from(JSONObject point, int position) {
            // Empty parts are skipped, e.g. address "Park 1", empty postal code, city "Riverside"
            // and empty area give "Park 1, Riverside".
            final String address = join(", ", point.optString("address"), point.optString("postal_code"),
                point.optString("city"), point.optString("area"));
            final String day = point.optString("date");
            // Example: time_from "08:00" and an empty time_to give "08:00", and with a date the
            // field reads date • 08:00.
            final String hours = join("–", point.optString("time_from"), point.optString("time_to"));
            return new PointData("loading".equals(point.optString("type")), position,
                clean(point.optString("company")), address, clean(point.optString("city")),
                join(" • ", day, hours), point.optDouble("lat", Double.NaN),
                point.optDouble("lng", Double.NaN));
        }
    }

    static void load(Context context, Callback callback) {
        final Context app = context.getApplicationContext();
        IO.execute(() -> callback.onLoaded(loadNow(app)));
    }

    private static LoadResult loadNow(Context context) {
        final String token = new SecureStore(context).token();
        if (token.isEmpty()) return LoadResult.error("Aktywuj FoxDriver na telefonie, aby zobaczyć zlecenia.");
        JSONObject dashboard = null;
        boolean offline = false;
        // The store is closed on every return, including the early error and empty ones.
        try (OfflineStore store = new OfflineStore(context)) {
            try {
                ApiClient.Result result = ApiClient.get("driver-app-dashboard.php", token);
                // Only an OK response replaces the cached dashboard. A non-OK reply or an
                // exception falls back to the cache.
                if (result.ok()) {
                    dashboard = result.json;
                    store.cache("dashboard", dashboard);
                }
            } catch (Exception ignored) {}
            if (dashboard == null) {
                dashboard = store.cached("dashboard");
                offline = dashboard != null;
            }
            if (dashboard == null) return LoadResult.error("Nie udało się pobrać aktualnego zlecenia.");
            final JSONObject selected = firstRoute(dashboard.optJSONObject("routes"));
            if (selected == null) return LoadResult.empty(offline);

            final int id = selected.optInt("id");
            JSONObject order = null;
            // Details are fetched only for a positive id, with that order's cached copy as
            // fallback. A missing order still yields a route, only without events, and does not
            // affect the offline flag.
            if (id > 0) {
                try {
                    final ApiClient.Result result = ApiClient.get("driver-app-order.php?order_id=" + id, token);
                    if (result.ok()) { order = result.json; store.cache("order:" + id, order); }
                } catch (Exception ignored) {}
                if (order == null) order = store.cached("order:" + id);
            }
            return LoadResult.success(RouteData.from(selected, order), offline);
        }
    }

    private static JSONObject firstRoute(JSONObject routes) {
        if (routes == null) return null;
        // Today is searched before future, and the first object entry wins.
        final String[] groups = {"today", "future"};
        for (String group : groups) {
            final JSONArray items = routes.optJSONArray(group);
            if (items == null) continue;
            for (int i = 0; i < items.length(); i++) {
                JSONObject candidate = items.optJSONObject(i);
                if (candidate != null) return candidate;
            }
        }
        return null;
    }

    private static String value(JSONObject json, String key, String fallback) {
        final String value = clean(json.optString(key));
        return value.isEmpty() ? fallback : value;
    }

    private static String join(String separator, String... values) {
        final StringBuilder joined = new StringBuilder();
        for (String raw : values) {
            final String value = clean(raw);
            if (value.isEmpty()) continue;
            if (joined.length() > 0) joined.append(separator);
            joined.append(value);
        }
        return joined.toString();
    }

    /**
     * Null becomes empty, text is trimmed, and the word null in any case counts as empty.
     */
    private static String clean(String value) {
        if (value == null) return "";
        final String text = value.trim();
        return "null".equalsIgnoreCase(text) ? "" : text;
    }

    private CarOrderRepository() {}
}
