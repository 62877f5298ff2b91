/*
 * Test helpers that post staff commands as JSON to the backend's dispatcher endpoint, with the
 * dispatcher key taken from the backend state as a header. They also poll for conditions that
 * background threads set. fail builds its command on top of send.
 */
package com.belnovia.driver;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import com.belnovia.driver.stubs.BackendServer;

import org.json.JSONObject;

/** The staff side of the backend stand-in, and waiting for work the app does on its own threads. */
final class Dispatcher {
    static void send(BackendServer backend, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.baseUrl() + "dispatcher.php").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("X-Dispatcher-Key", backend.state().getString("dispatcher_key"));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test at once, so a rejected command never passes
        // unnoticed.
        if (connection.getResponseCode() != 200) throw new AssertionError("dispatcher " + connection.getResponseCode());
        connection.disconnect();
    }

    /** Makes the next request to the path fail with the code. */
    static void fail(BackendServer backend, String path, int code) throws Exception {
        // Tests call this right before the action that should meet the failure, since count 1
        // covers a single request.
        send(backend, new JSONObject().put("action", "fail").put("path", path).put("code", code).put("count", 1));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about five seconds in all, then checks once more so that
        // a condition reached during the last sleep still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    private Dispatcher() {}
}
