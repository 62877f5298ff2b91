/*
 * Stand-in for the BelnoVia backend (the driver-app-*.php endpoints, activation, the
 * document and DDD uploads) plus a dispatcher side that staff would use. It keeps its state in
 * memory, loaded from stubs/backend-data.json (or the file named by the system property
 * "belnovia.backend.data"), and does the real work on it: activation codes give tokens, posted
 * events change orders, posts are stored and read back, and the tachograph status carries alerts
 * computed from the last stored live snapshot.
 * Run alone: java ... com.belnovia.driver.stubs.BackendServer [port] (default 8080).
 */
package com.belnovia.driver.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final HttpServer server;
    private JSONObject state;
    private int nextId;

    private BackendServer(HttpServer server) throws IOException {
        this.server = server;
        reset();
    }

    public static BackendServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendServer backend = new BackendServer(http);
        http.createContext("/", backend::handle);
        http.setExecutor(Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Reloads the data file; dates are written as day offsets from today and resolved here. */
    public synchronized void reset() {
        try {
            String path = System.getProperty("belnovia.backend.data", "stubs/backend-data.json");
            JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()),
                StandardCharsets.UTF_8));
            LocalDate today = LocalDate.now();
            JSONArray orders = data.getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                if (!order.has("events")) order.put("events", new JSONArray());
                if (!order.has("messages")) order.put("messages", new JSONArray());
                if (!order.has("documents")) order.put("documents", new JSONArray());
                JSONArray points = order.getJSONArray("points");
                for (int p = 0; p < points.length(); p++) {
                    JSONObject point = points.getJSONObject(p);
                    point.put("date", today.plusDays(point.optInt("day_offset")).toString());
                    point.remove("day_offset");
                }
            }
            JSONArray messages = data.optJSONArray("messages");
            if (messages == null) data.put("messages", messages = new JSONArray());
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                message.put("created_at", Instant.now().minus(message.optLong("minutes_ago"), ChronoUnit.MINUTES)
                    .truncatedTo(ChronoUnit.SECONDS).toString());
                message.remove("minutes_ago");
            }
            for (String key : new String[]{"tokens", "locations", "notifications", "vehicle_updates",
                    "push_tokens", "status_updates", "commands", "requests"}) {
                data.put(key, new JSONArray());
            }
            data.put("processed", new JSONObject()).put("failures", new JSONObject())
                .put("tachograph", new JSONObject().put("live", new JSONObject())
                    .put("connection", new JSONObject()).put("history", new JSONObject())
                    .put("states", new JSONArray()).put("history_states", new JSONArray())
                    .put("telemetry", new JSONArray()).put("files", new JSONArray()));
            state = data;
            nextId = 1000;
        } catch (Exception error) {
            throw new IllegalStateException("backend data not loaded: " + error, error);
        }
    }

    /** The data file's first activation code. */
    public synchronized String activationCode() throws Exception {
        return state.getJSONArray("activation_codes").getJSONObject(0).getString("code");
    }

    /** A deep copy of the live state, for checking what arrived. */
    public synchronized JSONObject state() {
        try {
            return new JSONObject(state.toString());
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + backend.baseUrl() + " (activation code "
            + backend.activationCode() + ")");
    }

    // ---- HTTP plumbing ----

    private static final class Reply extends Exception {
        final int code;
        final JSONObject body;

        Reply(int code, JSONObject body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    private static final class Request {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        Map<String, String> fields = new HashMap<>();
        JSONObject json = new JSONObject();
        String token = "";
        String dispatcherKey = "";
        String fileName;
        String fileMime;
        int fileSize = -1;

        String param(String key) {
            if (json.has(key)) return json.optString(key);
            if (fields.containsKey(key)) return fields.get(key);
            return query.getOrDefault(key, "");
        }

        int intParam(String key) {
            try {
                return Integer.parseInt(param(key).trim());
            } catch (NumberFormatException error) {
                return 0;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        JSONObject body;
        try {
            Request request = read(exchange);
            synchronized (this) {
                try {
                    body = route(request);
                    code = 200;
                } catch (Reply reply) {
                    code = reply.code;
                    body = reply.body;
                }
            }
        } catch (Exception error) {
            code = 400;
            body = error("bad_request");
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Request read(HttpExchange exchange) throws Exception {
        Request request = new Request();
        request.method = exchange.getRequestMethod().toUpperCase();
        request.path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                request.query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) request.token = authorization.substring(7).trim();
        String key = exchange.getRequestHeaders().getFirst("X-Dispatcher-Key");
        request.dispatcherKey = key == null ? "" : key;
        byte[] raw = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(request, raw, type);
        } else if (raw.length > 0) {
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) request.json = new JSONObject(text);
        }
        return request;
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** Minimal multipart/form-data: text fields, and one file part whose name, type and size are kept. */
    private static void parseMultipart(Request request, byte[] raw, String type) {
        int at = type.indexOf("boundary=");
        if (at < 0) return;
        String boundary = type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 maps each byte to one char, so lengths and offsets stay byte-exact.
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (name == null) continue;
            if (fileName != null) {
                request.fileName = new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                request.fileSize = content.length();
                java.util.regex.Matcher mime = java.util.regex.Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
                request.fileMime = mime.find() ? mime.group(1).trim() : "application/octet-stream";
            } else {
                request.fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String headerValue(String headers, String key) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("ok", false).put("error", code);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static Reply fail(int code, String error) {
        return new Reply(code, error(error));
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private int newId() {
        return ++nextId;
    }

    // ---- routing ----

    private JSONObject route(Request request) throws Exception {
        JSONArray log = state.getJSONArray("requests");
        log.put(new JSONObject().put("method", request.method).put("path", request.path)
            .put("action", request.param("action")));
        if (log.length() > 500) log.remove(0);
        // A dispatcher-set failure answers the next requests to that path with the given code.
        JSONObject failure = state.getJSONObject("failures").optJSONObject(request.path);
        if (failure != null && failure.optInt("count") > 0) {
            failure.put("count", failure.optInt("count") - 1);
            throw fail(failure.optInt("code", 503), "http_" + failure.optInt("code", 503));
        }
        switch (request.path) {
            case "driver-app-activate.php": return activate(request);
            case "dispatcher.php": return dispatcher(request);
            default: break;
        }
        if (request.token.isEmpty() || !contains(state.getJSONArray("tokens"), request.token)) {
            throw fail(401, "unauthorized");
        }
        switch (request.path) {
            case "driver-app-dashboard.php": return dashboard();
            case "driver-app-order.php": return order(request);
            case "driver-app-location.php": return location(request);
            case "driver-app-notifications.php": return notifications();
            case "driver-app-messages.php": return messages(request);
            case "driver-app-vehicle.php": return vehicle(request);
            case "driver-app-status.php": return status(request);
            case "driver-app-tachograph.php": return tachograph(request);
            case "driver-app-tachograph-command.php": return tachographCommand(request);
            default: throw fail(404, "not_found");
        }
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) if (value.equals(array.optString(i))) return true;
        return false;
    }

    private static String hex(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private JSONObject activate(Request request) throws Exception {
        if (!"POST".equals(request.method)) throw fail(405, "method_not_allowed");
        String code = request.param("code").trim();
        boolean known = false;
        JSONArray codes = state.getJSONArray("activation_codes");
        for (int i = 0; i < codes.length(); i++) known |= codes.getJSONObject(i).optString("code").equalsIgnoreCase(code);
        if (code.isEmpty() || !known) {
            JSONObject refused = error("invalid_code").put("message", "Nieprawidłowy lub wygasły kod aktywacyjny.");
            throw new Reply(403, refused);
        }
        String token = hex(32);
        state.getJSONArray("tokens").put(token);
        return ok().put("token", token).put("driver", state.getJSONObject("driver"))
            .put("vehicle", state.optJSONObject("vehicle"));
    }

    /** Answers a repeated client_request_id with the first reply instead of applying it again. */
    private JSONObject once(Request request, Work work) throws Exception {
        String requestId = request.param("client_request_id");
        JSONObject processed = state.getJSONObject("processed");
        if (!requestId.isEmpty() && processed.has(requestId)) {
            return new JSONObject(processed.getJSONObject(requestId).toString()).put("duplicate", true);
        }
        JSONObject reply = work.run();
        if (!requestId.isEmpty()) processed.put(requestId, reply);
        return reply;
    }

    private interface Work { JSONObject run() throws Exception; }

    private JSONObject dashboard() throws Exception {
        LocalDate today = LocalDate.now();
        JSONArray todayRoutes = new JSONArray();
        JSONArray futureRoutes = new JSONArray();
        JSONArray orders = state.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            JSONObject route = new JSONObject().put("id", order.getInt("id"))
                .put("reference", order.optString("reference")).put("status", order.optString("status"))
                .put("cargo", order.optString("cargo")).put("points", order.getJSONArray("points"));
            // An order belongs to today once its first stop is due; later orders are future ones.
            String first = order.getJSONArray("points").getJSONObject(0).optString("date");
            (LocalDate.parse(first).isAfter(today) ? futureRoutes : todayRoutes).put(route);
        }
        return ok().put("driver", state.getJSONObject("driver")).put("vehicle", state.optJSONObject("vehicle"))
            .put("routes", new JSONObject().put("today", todayRoutes).put("future", futureRoutes))
            .put("staff", state.optJSONArray("staff")).put("unread_messages", unread(0))
            .put("server_date", today.toString()).put("config", state.optJSONObject("config"));
    }

    private int unread(int staffId) {
        JSONArray messages = state.optJSONArray("messages");
        int count = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if ("staff".equals(message.optString("from")) && !message.optBoolean("read")
                    && (staffId == 0 || message.optInt("staff_user_id") == staffId)) count++;
        }
        return count;
    }

    private JSONObject findOrder(int id) throws Reply {
        JSONArray orders = state.optJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.optJSONObject(i).optInt("id") == id) return orders.optJSONObject(i);
        }
        throw fail(404, "order_not_found");
    }

    private JSONObject findStaff(int id) throws Reply {
        JSONArray staff = state.optJSONArray("staff");
        for (int i = 0; i < staff.length(); i++) {
            if (staff.optJSONObject(i).optInt("id") == id) return staff.optJSONObject(i);
        }
        throw fail(404, "staff_not_found");
    }

    private JSONObject order(Request request) throws Exception {
        JSONObject order = findOrder(request.intParam("order_id"));
        if ("GET".equals(request.method)) {
            JSONObject summary = new JSONObject(order.toString());
            summary.remove("events");
            summary.remove("messages");
            summary.remove("documents");
            return ok().put("order", summary).put("events", order.getJSONArray("events"))
                .put("messages", order.getJSONArray("messages")).put("documents", order.getJSONArray("documents"));
        }
        String action = request.param("action");
        return once(request, () -> {
            switch (action) {
                case "update_status": {
                    String status = request.param("status").trim();
                    if (status.isEmpty()) throw fail(422, "invalid_status");
                    JSONObject event = new JSONObject().put("id", newId()).put("type", status)
                        .put("status", status).put("note", request.param("note")).put("created_at", now())
                        .put("client_request_id", request.param("client_request_id"));
                    if (request.json.has("lat")) event.put("lat", request.json.optDouble("lat"))
                        .put("lng", request.json.optDouble("lng"));
                    order.getJSONArray("events").put(event);
                    order.put("status", status);
                    return ok().put("event", event);
                }
                case "send_message": {
                    String text = request.param("text").trim();
                    if (text.isEmpty()) throw new Reply(422, error("empty_message").put("message", "Wpisz treść wiadomości."));
                    JSONObject message = new JSONObject().put("id", newId()).put("from", "driver")
                        .put("text", text).put("created_at", now());
                    order.getJSONArray("messages").put(message);
                    return ok().put("message", message);
                }
                case "upload_document": {
                    if (request.fileSize < 0) throw fail(422, "file_missing");
                    JSONObject document = new JSONObject().put("id", newId())
                        .put("doc_type", request.param("doc_type")).put("file_name", request.fileName)
                        .put("mime", request.fileMime).put("size", request.fileSize).put("created_at", now())
                        .put("client_request_id", request.param("client_request_id"));
                    order.getJSONArray("documents").put(document);
                    return ok().put("document", document);
                }
                default: throw fail(400, "unknown_action");
            }
        });
    }

    private JSONObject location(Request request) throws Exception {
        if (!"POST".equals(request.method)) throw fail(405, "method_not_allowed");
        if (!request.json.has("lat") || !request.json.has("lng")) throw fail(422, "invalid_location");
        JSONArray locations = state.getJSONArray("locations");
        String uuid = request.json.optString("uuid");
        for (int i = 0; i < locations.length() && !uuid.isEmpty(); i++) {
            if (uuid.equals(locations.getJSONObject(i).optString("uuid"))) return ok().put("duplicate", true);
        }
        locations.put(new JSONObject(request.json.toString()).put("received_at", now()));
        return ok();
    }

    private JSONObject notifications() throws Exception {
        JSONArray events = state.getJSONArray("notifications");
        state.put("notifications", new JSONArray());
        return ok().put("events", events);
    }

    private JSONObject messages(Request request) throws Exception {
        JSONArray messages = state.getJSONArray("messages");
        if ("GET".equals(request.method)) {
            if (!"conversation".equals(request.param("action"))) {
                JSONArray conversations = new JSONArray();
                JSONArray staff = state.getJSONArray("staff");
                for (int i = 0; i < staff.length(); i++) {
                    int id = staff.getJSONObject(i).getInt("id");
                    conversations.put(new JSONObject().put("staff_user_id", id)
                        .put("name", staff.getJSONObject(i).optString("name")).put("unread", unread(id)));
                }
                return ok().put("conversations", conversations);
            }
            JSONObject staff = findStaff(request.intParam("staff_user_id"));
            JSONArray conversation = new JSONArray();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if (message.optInt("staff_user_id") != staff.getInt("id")) continue;
                conversation.put(new JSONObject().put("id", message.getInt("id")).put("from", message.optString("from"))
                    .put("text", message.optString("text")).put("created_at", message.optString("created_at")));
                // Reading the conversation marks the staff member's messages as read.
                if ("staff".equals(message.optString("from"))) message.put("read", true);
            }
            return ok().put("staff", staff).put("messages", conversation);
        }
        if (!"send_message".equals(request.param("action"))) throw fail(400, "unknown_action");
        JSONObject staff = findStaff(request.intParam("staff_user_id"));
        return once(request, () -> {
            String text = request.param("text").trim();
            if (text.isEmpty()) throw new Reply(422, error("empty_message").put("message", "Wpisz treść wiadomości."));
            JSONObject message = new JSONObject().put("id", newId()).put("staff_user_id", staff.getInt("id"))
                .put("from", "driver").put("text", text).put("read", true).put("created_at", now())
                .put("client_request_id", request.param("client_request_id"));
            messages.put(message);
            return ok().put("message", message);
        });
    }

    private JSONObject vehicle(Request request) throws Exception {
        JSONObject vehicle = state.getJSONObject("vehicle");
        if ("GET".equals(request.method)) return ok().put("vehicle", vehicle);
        return once(request, () -> {
            JSONObject update = new JSONObject(request.json.toString());
            long mileage = update.optLong("mileage_km", -1L);
            // The odometer only grows: a lower reading than the stored one is refused.
            if (mileage >= 0 && mileage < vehicle.optLong("mileage_km")) {
                throw new Reply(409, error("mileage_lower")
                    .put("message", "W systemie zapisany jest już wyższy przebieg."));
            }
            state.getJSONArray("vehicle_updates").put(new JSONObject(update.toString()).put("received_at", now()));
            update.remove("action");
            update.remove("client_request_id");
            for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
                String key = keys.next();
                vehicle.put(key, update.get(key));
            }
            return ok().put("vehicle", vehicle);
        });
    }

    private JSONObject status(Request request) throws Exception {
        if (!"POST".equals(request.method)) throw fail(405, "method_not_allowed");
        state.getJSONArray("status_updates").put(new JSONObject(request.json.toString()).put("received_at", now()));
        String pushToken = request.json.optString("push_token");
        if (!pushToken.isEmpty() && !contains(state.getJSONArray("push_tokens"), pushToken)) {
            state.getJSONArray("push_tokens").put(pushToken);
        }
        return ok();
    }

    // ---- tachograph ----

    private JSONObject tachograph(Request request) throws Exception {
        JSONObject tacho = state.getJSONObject("tachograph");
        if ("GET".equals(request.method)) {
            JSONObject live = tacho.getJSONObject("live");
            return ok().put("live", live).put("alerts", alerts(live)).put("connection", tacho.getJSONObject("connection"))
                .put("history", tacho.getJSONObject("history")).put("files", tacho.getJSONArray("files"));
        }
        String deviceKey = request.param("device_key");
        JSONObject body = new JSONObject(request.json.toString()).put("received_at", now());
        switch (request.param("action")) {
            case "live_snapshot":
                tacho.put("live", body);
                return ok().put("stored", true);
            case "connection_state":
                tacho.put("connection", body);
                append(tacho.getJSONArray("states"), body);
                return ok();
            case "history_state":
                tacho.put("history", body);
                append(tacho.getJSONArray("history_states"), body);
                return ok();
            case "ble_telemetry":
                append(tacho.getJSONArray("telemetry"), body);
                return ok();
            case "upload_card": {
                if (request.fileSize <= 0) throw fail(422, "file_missing");
                if (!deviceKey.matches("[a-f0-9]{64}")) throw fail(422, "invalid_device_key");
                JSONObject file = new JSONObject().put("id", newId()).put("name", request.fileName)
                    .put("size", request.fileSize).put("device_key", deviceKey)
                    .put("request_key", request.param("request_key")).put("created_at", now());
                tacho.getJSONArray("files").put(file);
                // The upload closes the remote request it answers.
                JSONObject command = findCommand(request.param("request_key"));
                if (command != null) command.put("status", "complete").put("file_id", file.getInt("id"));
                return ok().put("file", file);
            }
            default: throw fail(400, "unknown_action");
        }
    }

    private static void append(JSONArray list, JSONObject item) {
        list.put(item);
        if (list.length() > 200) list.remove(0);
    }

    /** EU 561/2006 limits checked on the last live snapshot's counters. */
    private static JSONArray alerts(JSONObject live) throws Exception {
        JSONArray alerts = new JSONArray();
        long continuous = live.optLong("continuous_driving_seconds", -1L);
        if (continuous >= 16_200L) {
            alert(alerts, "continuous_driving_exceeded", "critical", "Przekroczono 4:30 h jazdy bez przerwy",
                "Zatrzymaj pojazd i rozpocznij obowiązkową przerwę 45 minut.");
        } else if (continuous >= 15_300L) {
            alert(alerts, "continuous_driving_near_limit", "warning", "Zbliża się obowiązkowa przerwa",
                "Do limitu 4:30 h jazdy bez przerwy zostało mniej niż 15 minut.");
        }
        long today = live.optLong("driving_today_seconds", -1L);
        if (today > 36_000L) {
            alert(alerts, "daily_driving_exceeded", "critical", "Przekroczono 10 h jazdy dziennej",
                "Dzienny czas jazdy przekroczył dopuszczalne 10 godzin.");
        } else if (today > 32_400L) {
            alert(alerts, "daily_driving_extended", "warning", "Przekroczono 9 h jazdy dziennej",
                "Trwa wydłużony dzień jazdy (do 10 h, najwyżej dwa razy w tygodniu).");
        }
        if (live.optLong("driving_week_seconds", -1L) > 201_600L) {
            alert(alerts, "weekly_driving_exceeded", "critical", "Przekroczono 56 h jazdy w tygodniu",
                "Tygodniowy czas jazdy przekroczył 56 godzin.");
        }
        if (live.optLong("driving_fortnight_seconds", -1L) > 324_000L) {
            alert(alerts, "fortnight_driving_exceeded", "critical", "Przekroczono 90 h jazdy w dwóch tygodniach",
                "Czas jazdy w dwóch kolejnych tygodniach przekroczył 90 godzin.");
        }
        return alerts;
    }

    private static void alert(JSONArray alerts, String code, String severity, String title, String message) throws Exception {
        alerts.put(new JSONObject().put("code", code).put("severity", severity).put("title", title).put("message", message));
    }

    private JSONObject findCommand(String requestKey) {
        JSONArray commands = state.optJSONArray("commands");
        for (int i = 0; i < commands.length() && !requestKey.isEmpty(); i++) {
            if (requestKey.equals(commands.optJSONObject(i).optString("request_key"))) return commands.optJSONObject(i);
        }
        return null;
    }

    private JSONObject tachographCommand(Request request) throws Exception {
        if (!"POST".equals(request.method)) throw fail(405, "method_not_allowed");
        switch (request.param("action")) {
            case "poll": {
                // The open request for this tachograph is handed out until it completes or fails.
                JSONArray commands = state.getJSONArray("commands");
                for (int i = 0; i < commands.length(); i++) {
                    JSONObject command = commands.getJSONObject(i);
                    String status = command.optString("status");
                    if (command.optString("device_key").equals(request.param("device_key"))
                            && !"complete".equals(status) && !"error".equals(status)) {
                        if ("pending".equals(status)) command.put("status", "sent");
                        return ok().put("command", new JSONObject().put("request_key", command.getString("request_key"))
                            .put("device_key", command.getString("device_key")).put("type", "card_download")
                            .put("created_at", command.optString("created_at")));
                    }
                }
                return ok().put("command", JSONObject.NULL);
            }
            case "progress": {
                JSONObject command = findCommand(request.param("request_key"));
                if (command == null) throw fail(404, "request_not_found");
                // A late progress report does not reopen a finished request.
                if (!"complete".equals(command.optString("status"))) command.put("status", request.param("status"));
                command.getJSONArray("progress").put(new JSONObject().put("status", request.param("status"))
                    .put("detail", request.param("detail")).put("received_at", now()));
                return ok();
            }
            default: throw fail(400, "unknown_action");
        }
    }

    // ---- dispatcher side ----

    private JSONObject dispatcher(Request request) throws Exception {
        if (!state.optString("dispatcher_key").equals(request.dispatcherKey)) throw fail(403, "forbidden");
        switch (request.param("action")) {
            case "notify": {
                JSONObject event = event(request.param("type").isEmpty() ? "message" : request.param("type"),
                    request.param("title"), request.param("body"), request.intParam("order_id"), request.intParam("staff_user_id"));
                return ok().put("event", event);
            }
            case "message": {
                JSONObject staff = findStaff(request.intParam("staff_user_id"));
                String text = request.param("text").trim();
                if (text.isEmpty()) throw new Reply(422, error("empty_message").put("message", "Wpisz treść wiadomości."));
                JSONObject message = new JSONObject().put("id", newId()).put("staff_user_id", staff.getInt("id"))
                    .put("from", "staff").put("text", text).put("read", false).put("created_at", now());
                state.getJSONArray("messages").put(message);
                event("direct_message", staff.optString("name"), text, 0, staff.getInt("id"));
                return ok().put("message", message);
            }
            case "tachograph_command": {
                String deviceKey = request.param("device_key");
                if (!deviceKey.matches("[a-f0-9]{64}")) throw fail(422, "invalid_device_key");
                JSONObject command = new JSONObject().put("request_key", hex(16)).put("device_key", deviceKey)
                    .put("status", "pending").put("created_at", now()).put("progress", new JSONArray());
                state.getJSONArray("commands").put(command);
                return ok().put("command", command);
            }
            case "fail": {
                // Test hook: the next "count" requests to "path" are answered with "code".
                state.getJSONObject("failures").put(request.param("path"), new JSONObject()
                    .put("code", request.intParam("code")).put("count", Math.max(1, request.intParam("count"))));
                return ok();
            }
            default: throw fail(400, "unknown_action");
        }
    }

    private JSONObject event(String type, String title, String body, int orderId, int staffId) throws Exception {
        JSONObject event = new JSONObject().put("type", type).put("title", title).put("body", body)
            .put("order_id", orderId).put("staff_user_id", staffId);
        state.getJSONArray("notifications").put(event);
        return event;
    }
}
