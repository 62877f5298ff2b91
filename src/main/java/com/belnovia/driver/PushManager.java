/*
 * Registers the device for Firebase push messages when the app config enables it, and reports the
 * push token to the server under the driver's session token. Firebase is set up from config values
 * only if no app exists yet, so later calls reuse the first setup. Any error, including a missing
 * config key, ends the attempt silently.
 */
package com.belnovia.driver;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class PushManager {
    static void configure(final Context context, final JSONObject config, final String token) {
        JSONObject push = config == null ? null : config.optJSONObject("firebase");
        // A missing firebase object or enabled flag counts as disabled.
        if (push == null || !push.optBoolean("enabled", false)) return;
        try {
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(push.getString("application_id"))
                    .setApiKey(push.getString("api_key"))
                    .setProjectId(push.getString("project_id"))
                    .setGcmSenderId(push.getString("sender_id"))
                    .build();
                FirebaseApp.initializeApp(context.getApplicationContext(), options);
            }
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(pushToken -> {
                // Nothing is sent unless there is both a push token and a session token to
                // authenticate the post.
                if (pushToken == null || pushToken.isEmpty() || token == null || token.isEmpty()) return;
                // The network call runs off the listener's thread on a new single-thread executor
                // each time, shut down once the post has run.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(() -> {
                    try {
                        ApiClient.post("driver-app-status.php", token, new JSONObject().put("push_token", pushToken));
                    } catch (Exception ignored) {}
                });
                executor.shutdown();
            });
        } catch (Exception ignored) {}
    }

    private PushManager() {}
}
