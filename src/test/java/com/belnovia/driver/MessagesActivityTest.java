/*
 * Tests the chat screen opened for staff user 11. The loaded conversation lists messages with
 * sender prefixes, and an empty send is refused. A sent text reaches the backend and appears on
 * screen. After an injected 503 the next text is queued as chat_json, carrying the staff id and a
 * scope derived from the token. The test WorkManager is initialized before the activity starts.
 */
package com.belnovia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.belnovia.driver.stubs.BackendServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void conversationIsShownSentRefusedWhenEmptyAndQueuedOffline() throws Exception {
        BackendServer backend = TestSupport.backend();
        String token = TestSupport.signIn(app);
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // The staff_user_id extra selects the conversation, and the same id turns up later in the
        // queued payload.
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class,
            new Intent(app, MessagesActivity.class).putExtra("staff_user_id", 11)).setup().get();
        Views.drain(activity.io);
        // Lines from staff and from the driver carry different prefixes in the rendered list.
        assertTrue(Views.texts(activity).contains("Spedytor: Dzień dobry, proszę potwierdzić załadunek w Pruszkowie."));
        assertTrue(Views.texts(activity).contains("Ty: Będę około 8:30."));

        Button send = Views.withText(activity, Button.class, "Wyślij wiadomość");
        send.performClick();
        // No drain is needed here, since the empty-text message is already on screen right after
        // the click.
        assertTrue(Views.texts(activity).contains("Wpisz treść wiadomości."));

        EditText field = Views.all(activity, EditText.class).get(0);
        field.setText("Jestem na miejscu.");
        send.performClick();
        Views.drain(activity.io);
        assertTrue(backend.state().getJSONArray("messages").toString().contains("Jestem na miejscu."));
        assertTrue(Views.texts(activity).contains("Ty: Jestem na miejscu."));

        // Only the next messages request fails, so this text is sent to the offline queue.
        Dispatcher.fail(backend, "driver-app-messages.php", 503);
        field.setText("Korek na A1.");
        send.performClick();
        Views.drain(activity.io);
        assertTrue(Views.texts(activity).contains("Zapisano offline. Wyślemy automatycznie po odzyskaniu internetu."));
        List<OfflineStore.Item> queued = new OfflineStore(app).pending(10);
        assertEquals(1, queued.size());
        JSONObject payload = new JSONObject(queued.get(0).payload);
        assertEquals("chat_json", queued.get(0).type);
        assertEquals("Korek na A1.", payload.getString("text"));
        assertEquals(11, payload.getInt("staff_user_id"));
        // The payload carries MessagesActivity.scope(token), which ties the queued text to the
        // token that wrote it; SyncWorkerTest shows that a different scope is not sent.
        assertEquals(MessagesActivity.scope(token), payload.getString("_chat_token_hash"));
    }
}
