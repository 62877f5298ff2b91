/*
 * Drives MainActivity against the test backend, with a test keystore and a WorkManager whose
 * executor runs work synchronously. The tests cover activation, the dashboard view with its cache,
 * geofence targets and the two switches, and a restart without network. They also cover a picked
 * document that SyncWorker later uploads, and mileage checks with local, server and offline
 * outcomes. Views.drain waits for the activity's io work before assertions read the screen.
 */
package com.belnovia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.belnovia.driver.stubs.BackendServer;
import com.belnovia.driver.stubs.FakeAndroidKeyStore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // The token store relies on the Android keystore, which Robolectric does not provide, so
        // the test keystore goes in before any activity saves a token.
        FakeAndroidKeyStore.install();
        // SynchronousExecutor makes enqueued work visible to getWorkInfosForUniqueWork straight
        // away.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @Test
    public void activationRefusesAnEmptyCodeThenStoresTheTokenAndSchedulesWork() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Button activate = Views.withText(activity, Button.class, "Aktywuj aplikację");
        activate.performClick();
        assertTrue(Views.texts(activity).contains("Wpisz pełny kod aktywacyjny."));
        // The request log shows that the empty code never produced an activation call.
        assertFalse(backend.state().getJSONArray("requests").toString().contains("driver-app-activate.php"));

        Views.all(activity, EditText.class).get(0).setText(TestSupport.activationCode());
        activate.performClick();
        // Activation runs on the activity's io executor; draining it before reading the store
        // avoids reading the empty token from before the save.
        Views.drain(activity.io);
        String token = new SecureStore(app).token();
        assertTrue(backend.state().getJSONArray("tokens").toString().contains(token));
        assertTrue(Views.texts(activity).contains("Telefon został połączony z pojazdem."));
        WorkManager work = WorkManager.getInstance(app);
        assertEquals(1, work.getWorkInfosForUniqueWork("foxdriver-offline-sync").get().size());
        assertEquals(1, work.getWorkInfosForUniqueWork("foxdriver-notifications").get().size());
    }

    @Test
    public void mainViewCachesTheDashboardStoresGeofencesAndStartsTracking() throws Exception {
        TestSupport.signIn(app);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Views.drain(activity.io);
        // The dashboard is cached under the key dashboard, and its routes object holds two
        // entries.
        assertEquals(2, new OfflineStore(app).cached("dashboard").getJSONObject("routes").length());
        JSONArray targets = new JSONArray(app.getSharedPreferences("foxdriver_geofence", 0).getString("targets", "[]"));
        assertEquals(3, targets.length());
        // Target keys follow orderId:stopIndex:status, so index 1 is the unloading stop of order
        // 501.
        assertEquals("501:1:arrived_unloading", targets.getJSONObject(1).getString("key"));

        // Permission is granted before the click so the switch can start tracking; the started
        // service intent is then read from the shadow application.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Views.withText(activity, Switch.class, "Udostępniaj lokalizację dyspozytorowi").performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.ACTION_START, started.getAction());
        Views.withText(activity, Switch.class, "Automatyczne etapy po wjeździe na punkt").performClick();
        // The fallback of true in getBoolean makes the check prove that false was really written
        // by the click.
        assertFalse(app.getSharedPreferences("belnovia_ui", 0).getBoolean("auto_stages", true));

        // Without network the next start shows the cached dashboard and starts the sharing left on again.
        System.setProperty(ApiClient.BASE_PROPERTY, "http://127.0.0.1:1/");
        MainActivity offline = Robolectric.setupActivity(MainActivity.class);
        Views.drain(offline.io);
        assertTrue(Views.texts(offline).contains("Wyświetlam dane zapisane w telefonie."));
        assertEquals(TrackingService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void aPickedDocumentIsQueuedForTheCurrentOrderAndDelivered() throws Exception {
        TestSupport.signIn(app);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Views.drain(activity.io);
        Views.withText(activity, Button.class, "Dodaj dokument").performClick();
        // Item 0 of the chooser dialog opens the file picker, whose intent Robolectric records
        // instead of launching.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("Wybierz plik z telefonu", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

        // A tiny file with an upper-case extension is handed back as the picker's result.
        File scan = new File(app.getCacheDir(), "skan.JPG");
        Files.write(scan.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(scan)));
        // The save reports back through the main thread, so each poll idles the main looper before
        // looking for the confirmation text.
        Dispatcher.await(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return Views.texts(activity).contains("Dokument zapisany. Zostanie wysłany automatycznie.");
        });

        // Running SyncWorker directly uploads the queued file; the doc type CMR and a name holding
        // the order number and a date show that the current order was used.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder.from(app, SyncWorker.class).build().doWork());
        JSONArray documents = backend.state().getJSONArray("orders").getJSONObject(0).getJSONArray("documents");
        assertEquals(1, documents.length());
        assertEquals("CMR", documents.getJSONObject(0).getString("doc_type"));
        String name = documents.getJSONObject(0).getString("file_name");
        assertTrue(name, name.matches("CMR_ZL.2026.0501_\\d{4}-\\d{2}-\\d{2}\\.jpg"));
    }

    @Test
    public void mileageIsCheckedSavedOrQueuedOffline() throws Exception {
        String token = TestSupport.signIn(app);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Views.drain(activity.io);
        assertTrue(Views.texts(activity).contains("Aktualny przebieg: 412350 km"));
        EditText field = Views.all(activity, EditText.class).get(0);
        Button save = Views.withText(activity, Button.class, "Zapisz przebieg");

        // 0 is refused as invalid and 412000 as lower than the loaded 412350, with no drain needed
        // before the messages appear.
        field.setText("0");
        save.performClick();
        assertTrue(Views.texts(activity).contains("Podaj prawidłowy przebieg."));
        field.setText("412000");
        save.performClick();
        assertTrue(Views.texts(activity).contains("Nowy przebieg nie może być mniejszy od aktualnego."));

        // Another device has stored a higher reading since the dashboard was loaded.
        ApiClient.post("driver-app-vehicle.php", token, new JSONObject().put("mileage_km", 412500));
        field.setText("412400");
        save.performClick();
        Views.drain(activity.io);
        assertTrue(Views.texts(activity).contains("W systemie zapisany jest już wyższy przebieg."));

        field.setText("412600");
        save.performClick();
        Views.drain(activity.io);
        assertTrue(Views.texts(activity).contains("Przebieg zaktualizowany."));
        assertTrue(Views.texts(activity).contains("Aktualny przebieg: 412600 km"));
        assertEquals(412600, backend.state().getJSONObject("vehicle").getInt("mileage_km"));

        // One injected 503 makes the next save fail, so the reading is queued with its payload and
        // a unique immediate sync is enqueued.
        Dispatcher.fail(backend, "driver-app-vehicle.php", 503);
        field.setText("412700");
        save.performClick();
        Views.drain(activity.io);
        assertTrue(Views.texts(activity).contains("Przebieg zapisany offline. Wyślemy go automatycznie."));
        List<OfflineStore.Item> queued = new OfflineStore(app).pending(10);
        assertEquals(1, queued.size());
        assertEquals(412700, new JSONObject(queued.get(0).payload).getInt("mileage_km"));
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("foxdriver-offline-sync-now").get().size());
    }
}
