package com.belnovia.driver;

import android.content.Context;

import com.belnovia.driver.stubs.BackendServer;
import com.belnovia.driver.stubs.FakeAndroidKeyStore;

import org.json.JSONObject;

/** Shared test set-up: the backend stand-in on a free port and a signed-in driver. */
final class TestSupport {
    private static BackendServer backend;

    /** The backend stand-in with its data file state restored; ApiClient points at it. */
    static BackendServer backend() throws Exception {
        // The server is shared across tests, but its state is reset before each one.
        final BackendServer server = server();
        server.reset();
        return server;
    }

    private static synchronized BackendServer server() throws Exception {
        // Port 0 takes a free port, once per test process.
        if (backend == null) backend = BackendServer.start(0);
        // The base URL is set on every call, so each test points ApiClient at the server.
        System.setProperty(ApiClient.BASE_PROPERTY, backend.baseUrl());
        return backend;
    }

    static String activationCode() throws Exception {
        return server().activationCode();
    }

    /** Activates with the data file's code and stores the token as the app does. */
    static String signIn(Context context) throws Exception {
        FakeAndroidKeyStore.install();
        final String code = activationCode();
        final ApiClient.Result result = ApiClient.post("driver-app-activate.php", "", new JSONObject().put("code", code));
        final String token = result.json.getString("token");
        new SecureStore(context).save(token);
        return token;
    }

    private TestSupport() {}
}
