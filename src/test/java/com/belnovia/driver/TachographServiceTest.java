/*
 * Drives TachographBleService through Robolectric with the intents the app sends, against
 * FakeTachograph on the shadow Bluetooth stack and against BackendServer. Before each test, setUp
 * resets the backend, signs in, grants BLUETOOTH_CONNECT and installs the fake device. start
 * reuses one ServiceController, so later actions such as history or stop reach the same service
 * instance. Because the service works on its own threads, until advances the main looper clock in
 * 50 ms steps, with a short real sleep, until a condition holds. Assertions read the tachograph
 * section of the backend state, the notification shadows and the GATT objects created for the
 * device.
 */
package com.belnovia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belnovia.driver.stubs.BackendServer;
import com.belnovia.driver.stubs.FakeTachograph;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** TachographBleService as the app starts it, against the tachograph and backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TachographServiceTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The device key the service is given and must echo back in posted records and saved file
     * names.
     */
    private static final String KEY = MessagesActivity.scope(ADDRESS);
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private FakeTachograph tachograph;
    private ServiceController<TachographBleService> service;
    /**
     * Raised on every start so that each command gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        TestSupport.signIn(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        tachograph = FakeTachograph.install(app, ADDRESS, "VDO DTCO 4.1");
    }

    @After
    public void tearDown() {
        // Destroys the service only when a test created it and did not already clear it itself.
        if (service != null) service.destroy();
    }

    private void start(String action) {
        Intent intent = new Intent(app, TachographBleService.class).setAction(action)
            .putExtra(TachographBleService.EXTRA_ADDRESS, ADDRESS)
            .putExtra(TachographBleService.EXTRA_DEVICE_NAME, "VDO DTCO 4.1")
            .putExtra(TachographBleService.EXTRA_DEVICE_KEY, KEY);
        // The controller is created once; later calls deliver a new intent to the same service.
        if (service == null) service = Robolectric.buildService(TachographBleService.class, intent).create();
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the main looper in 50 ms steps of its clock while the app's threads work. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 12 000 steps, which is 600 s of looper time. The 1 ms real sleep lets background
        // threads progress between steps, and if the condition never holds, the final assertion
        // fails the test.
        for (int i = 0; i < 12_000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(1);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private JSONObject tacho() {
        return backend.state().optJSONObject("tachograph");
    }

    /** Values of a field over a list of the tachograph state, repeats in a row dropped. */
    private List<String> values(String list, String field) {
        JSONArray items = tacho().optJSONArray(list);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            String value = items.optJSONObject(i).optString(field);
            // Only consecutive repeats are dropped: a, a, b, a gives a, b, a, so a status that
            // comes back later is counted again.
            if (values.isEmpty() || !values.get(values.size() - 1).equals(value)) values.add(value);
        }
        return values;
    }

    private BluetoothDevice device() {
        return app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ADDRESS);
    }

    private String serviceText() {
        // Reads the text of the notification posted under id 8043.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8043);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static byte[] card(int size) {
        byte[] file = new byte[size];
        for (int i = 0; i < size; i++) file[i] = (byte) (i * 7);
        return file;
    }

    @Test
    public void liveSessionPollsDidsAndPostsSnapshotsAndStates() throws Exception {
        // The 95 minutes set on 0xF923 should come back as 95 × 60 = 5 700 continuous driving
        // seconds.
        tachograph.speedKmh(56.5).odometerKm(123_456.5).minutes(0xF923, 95);
        start(TachographBleService.ACTION_CONNECT);
        until(() -> tacho().optJSONObject("live").has("speed_kmh"));

        JSONObject live = tacho().getJSONObject("live");
        assertEquals(KEY, live.getString("device_key"));
        assertEquals(56.5, live.getDouble("speed_kmh"), 0.001);
        assertEquals(123_456.5, live.getDouble("odometer_km"), 0.001);
        assertEquals("driving", live.getString("activity"));
        assertTrue(live.getBoolean("driver_card_present"));
        assertEquals(5_700, live.getInt("continuous_driving_seconds"));
        assertEquals(1, live.getInt("rhmi_status"));
        // Each live DID must have been read at least once.
        for (int did : TachographItsProtocol.LIVE_DIDS) assertTrue(tachograph.didReads().contains(did));
        // Because values collapses repeated posts of the same state, this checks the order of
        // changes.
        assertEquals(Arrays.asList("paired", "syncing", "connected"), values("states", "status"));
        assertEquals("its_diagnostics_ready", tacho().getJSONObject("connection").getString("transport_detail"));
        // The last status is also kept in the belnovia_tacho preferences.
        assertEquals("connected", app.getSharedPreferences("belnovia_tacho", Context.MODE_PRIVATE)
            .getString("connection_status", ""));
    }

    @Test
    public void cardFileIsDownloadedSavedAndUploaded() throws Exception {
        tachograph.cardFile(card(1000));
        start(TachographBleService.ACTION_CONNECT);
        until(() -> values("history_states", "status").contains("complete"));

        JSONObject file = tacho().getJSONArray("files").getJSONObject(0);
        assertEquals(1000, file.getInt("size"));
        assertEquals(KEY, file.getString("device_key"));
        assertTrue(file.getString("name").matches(KEY + "_[0-9]+\\.ddd"));
        // An uploaded file is removed from tacho-pending, so the directory ends empty.
        assertEquals(0, new File(app.getFilesDir(), "tacho-pending").list().length);
        assertEquals(Arrays.asList("waiting_access", "downloading", "uploading", "complete"),
            values("history_states", "status"));
        // The exact request order seen by the fake device, including three 0x83 acknowledgements
        // before the 0x37 reply.
        assertEquals(Arrays.asList(0x10, 0x81, 0x35, 0x36, 0x83, 0x83, 0x83, 0x37, 0x82), tachograph.downloadRequests());

        // "Dodaj aktualne dane z tachografu" on the same connection reopens the channel and downloads again.
        start(TachographBleService.ACTION_HISTORY);
        until(() -> tacho().optJSONArray("files").length() == 2);
        // One GATT object means the second download ran on the existing connection, with no
        // reconnect.
        assertEquals(1, shadowOf(device()).getBluetoothGatts().size());
    }

    @Test
    public void remoteRequestStartsDownloadAndReportsProgress() throws Exception {
        tachograph.cardFile(card(600));
        start(TachographBleService.ACTION_CONNECT);
        until(() -> values("history_states", "status").contains("complete"));
        // The command carries only the device key; the request_key the backend assigns to it must
        // appear on the second file.
        Dispatcher.send(backend, new JSONObject().put("action", "tachograph_command").put("device_key", KEY));
        until(() -> tacho().optJSONArray("files").length() == 2 && progress().contains("uploading"));

        String requestKey = backend.state().getJSONArray("commands").getJSONObject(0).getString("request_key");
        assertEquals(requestKey, tacho().getJSONArray("files").getJSONObject(1).getString("request_key"));
        // progress keeps each status once, in order of first appearance, unlike values; here the
        // list is exactly these three statuses.
        assertEquals(Arrays.asList("waiting_access", "downloading", "uploading"), progress());
    }

    private List<String> progress() {
        JSONArray posted = backend.state().optJSONArray("commands").optJSONObject(0).optJSONArray("progress");
        List<String> progress = new ArrayList<>();
        for (int i = 0; i < posted.length(); i++) {
            String status = posted.optJSONObject(i).optString("status");
            if (!progress.contains(status)) progress.add(status);
        }
        return progress;
    }

    @Test
    public void statusAlertBecomesNotification() throws Exception {
        // 280 minutes of continuous driving is 4 h 40 min, past the 4:30 named in the expected
        // title.
        tachograph.minutes(0xF923, 280);
        start(TachographBleService.ACTION_CONNECT);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        until(() -> shadowOf(manager).getAllNotifications().stream()
            .anyMatch(n -> TachographAlertManager.CHANNEL.equals(n.getChannelId())));

        Notification alert = shadowOf(manager).getAllNotifications().stream()
            .filter(n -> TachographAlertManager.CHANNEL.equals(n.getChannelId())).findFirst().get();
        assertEquals("Przekroczono 4:30 h jazdy bez przerwy", alert.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void driverStopEndsDownloadAndSession() throws Exception {
        tachograph.cardFile(card(5000));
        start(TachographBleService.ACTION_CONNECT);
        // A 0x83 request means at least one sub-message was acknowledged, so the stop arrives in
        // the middle of the card data.
        until(() -> tachograph.downloadRequests().contains(0x83));
        start(TachographBleService.ACTION_STOP);
        until(() -> values("states", "status").contains("not_connected"));

        assertEquals("stopped_by_driver", tacho().getJSONObject("connection").getString("transport_detail"));
        assertEquals("Pobieranie przerwane przez kierowcę.", tacho().getJSONObject("history").getString("detail"));
        // The stop closes the GATT and the service stops itself.
        assertTrue(shadowOf(shadowOf(device()).getBluetoothGatts().get(0)).isClosed());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // A sticky restart after the driver's stop stays stopped.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(null, 0, ++startId));
    }

    @Test
    public void savedCardUploadEndingAfterStopIsNotReported() throws Exception {
        File pending = new File(app.getFilesDir(), "tacho-pending");
        assertTrue(pending.mkdirs());
        // Ten saved 300-byte files, named with the device key, wait in tacho-pending before the
        // service starts.
        for (int i = 1; i <= 10; i++) Files.write(new File(pending, KEY + "_" + i + ".ddd").toPath(), card(300));
        // The start retries saved files on its upload thread; the driver stops before they are all sent.
        start(TachographBleService.ACTION_CONNECT);
        start(TachographBleService.ACTION_STOP);
        service.destroy();
        // Cleared so that tearDown does not destroy the service a second time.
        service = null;
        until(() -> tacho().optJSONArray("files").length() == 10);
        // The pause and idle let late callbacks from the upload thread reach the main looper
        // before the directory is checked.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // All ten files were sent and removed even though the service was stopped and destroyed.
        assertEquals(0, pending.list().length);
    }

    @Test
    public void cardRemovedDuringDownloadFailsItAndNextCardIsDownloaded() throws Exception {
        tachograph.cardFile(card(5000));
        start(TachographBleService.ACTION_CONNECT);
        until(() -> tachograph.downloadRequests().contains(0x83));
        tachograph.cardPresent(false);
        until(() -> !tacho().optJSONObject("live").optBoolean("driver_card_present", true)
            && values("history_states", "status").contains("error"));
        // The detail names the card_data phase and the negative reply's codes 83 and 22.
        assertEquals("Błąd pobierania historii (card_data): download_negative_83_22",
            tacho().getJSONObject("history").getString("detail"));
        // No file is posted for the failed download.
        assertEquals(0, tacho().getJSONArray("files").length());

        // Re-inserting the card starts a full download again: one 5 000-byte file.
        tachograph.cardPresent(true);
        until(() -> tacho().optJSONArray("files").length() == 1);
        assertEquals(5000, tacho().getJSONArray("files").getJSONObject(0).getInt("size"));
    }

    @Test
    public void bluetoothOffAndOnAndLinkLossReconnect() throws Exception {
        start(TachographBleService.ACTION_CONNECT);
        until(() -> values("states", "status").contains("connected"));
        tachograph.bluetooth(false);
        // Switching Bluetooth off shows up as transport detail bluetooth_disabled, and the
        // foreground text says the service is waiting.
        until(() -> values("states", "transport_detail").contains("bluetooth_disabled"));
        assertEquals("Bluetooth wyłączony · czekam na ponowne włączenie", serviceText());

        tachograph.bluetooth(true);
        // There are seven states because values drops only consecutive repeats, so the second
        // paired, syncing, connected run is counted after error.
        until(() -> values("states", "status").size() == 7);
        assertEquals(Arrays.asList("paired", "syncing", "connected", "error", "paired", "syncing", "connected"),
            values("states", "status"));
        // Turning Bluetooth back on opened a second GATT.
        assertEquals(2, shadowOf(device()).getBluetoothGatts().size());

        // A lost link is retried after the back-off delay (5 s for the first attempt).
        tachograph.dropLink();
        // 4 900 ms is just short of the 5 000 ms first back-off, so no new GATT exists yet; 200 ms
        // more passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_900));
        assertEquals(2, shadowOf(device()).getBluetoothGatts().size());
        assertFalse(tachograph.connected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(3, shadowOf(device()).getBluetoothGatts().size());
        // Three separate its_diagnostics_ready entries show that three connections reached the
        // ready state.
        until(() -> values("states", "transport_detail").stream().filter("its_diagnostics_ready"::equals).count() == 3);
        assertTrue(values("states", "transport_detail").contains("disconnected_status_0"));
    }

    @Test
    public void alertIsShownOnceWhileUnchanged() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        JSONObject alert = new JSONObject().put("code", "continuous_driving_exceeded").put("severity", "critical")
            .put("title", "Przekroczono 4:30 h jazdy bez przerwy").put("message", "Zatrzymaj pojazd.");
        JSONObject status = new JSONObject().put("alerts", new JSONArray().put(alert));
        TachographAlertManager.evaluate(app, status);
        // The first sight of an alert posts one notification.
        assertEquals(1, shadowOf(manager).size());
        manager.cancelAll();
        // The same alert is not shown again, and an object without an alerts key does not count as
        // the alert leaving.
        TachographAlertManager.evaluate(app, status);
        TachographAlertManager.evaluate(app, new JSONObject());
        TachographAlertManager.evaluate(app, status);
        assertEquals(0, shadowOf(manager).size());
        // A changed text is a new alert; one that left the status and came back is shown again.
        alert.put("message", "Zatrzymaj pojazd teraz.");
        TachographAlertManager.evaluate(app, status);
        assertEquals(1, shadowOf(manager).size());
        manager.cancelAll();
        // An empty alerts array does clear the alert, so the same alert afterwards is shown again.
        TachographAlertManager.evaluate(app, new JSONObject().put("alerts", new JSONArray()));
        TachographAlertManager.evaluate(app, status);
        assertEquals(1, shadowOf(manager).size());
    }
}
