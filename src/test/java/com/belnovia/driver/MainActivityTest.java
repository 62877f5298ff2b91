package com.belnovia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.belnovia.driver.stubs.BackendServer;
import com.belnovia.driver.stubs.FakeAndroidKeyStore;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        FakeAndroidKeyStore.install();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @Test
    public void activationRefusesAnEmptyCodeThenStoresTheTokenAndSchedulesWork() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Button activate = Views.withText(activity, Button.class, "Aktywuj aplikację");
        activate.performClick();
        assertTrue(Views.texts(activity).contains("Wpisz pełny kod aktywacyjny."));
        assertFalse(backend.state().getJSONArray("requests").toString().contains("driver-app-activate.php"));

        Views.all(activity, EditText.class).get(0).setText(TestSupport.activationCode());
        activate.performClick();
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
        assertEquals(2, new OfflineStore(app).cached("dashboard").getJSONObject("routes").length());
        JSONArray targets = new JSONArray(app.getSharedPreferences("foxdriver_geofence", 0).getString("targets", "[]"));
        assertEquals(3, targets.length());
        assertEquals("501:1:arrived_unloading", targets.getJSONObject(1).getString("key"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Views.withText(activity, Switch.class, "Udostępniaj lokalizację dyspozytorowi").performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.ACTION_START, started.getAction());
        Views.withText(activity, Switch.class, "Automatyczne etapy po wjeździe na punkt").performClick();
        assertFalse(app.getSharedPreferences("belnovia_ui", 0).getBoolean("auto_stages", true));

        // Without network the next start shows the cached dashboard.
        System.setProperty(ApiClient.BASE_PROPERTY, "http://127.0.0.1:1/");
        MainActivity offline = Robolectric.setupActivity(MainActivity.class);
        Views.drain(offline.io);
        assertTrue(Views.texts(offline).contains("Wyświetlam dane zapisane w telefonie."));
    }
}
