package com.belnovia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belnovia.driver.stubs.BackendServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void callsReachTheBackendWithTheToken() throws Exception {
        BackendServer backend = TestSupport.backend();
        String token = TestSupport.signIn(app);

        ApiClient.Result dashboard = ApiClient.get("driver-app-dashboard.php", token);
        assertTrue(dashboard.ok());
        assertEquals(501, dashboard.json.getJSONObject("routes").getJSONArray("today").getJSONObject(0).getInt("id"));

        assertTrue(ApiClient.post("driver-app-location.php", token,
            new JSONObject().put("lat", 52.2).put("lng", 21.0).put("uuid", "fix-1")).ok());
        assertEquals("fix-1", backend.state().getJSONArray("locations").getJSONObject(0).getString("uuid"));

        File scan = new File(app.getCacheDir(), "skan.pdf");
        Files.write(scan.toPath(), "%PDF-1.4 CMR".getBytes("UTF-8"));
        ApiClient.Result upload = ApiClient.uploadQueuedDocument(token, 501, "doc-1", scan, "CMR_Łódź.pdf", "application/pdf", "CMR");
        assertTrue(upload.ok());
        JSONObject document = backend.state().getJSONArray("orders").getJSONObject(0).getJSONArray("documents").getJSONObject(0);
        assertEquals("CMR_Łódź.pdf", document.getString("file_name"));
        assertEquals("application/pdf", document.getString("mime"));
        assertEquals(12, document.getInt("size"));
        assertEquals("doc-1", document.getString("client_request_id"));
        assertEquals("CMR", document.getString("doc_type"));
    }

    @Test
    public void refusedCallsGiveTheirError() throws Exception {
        TestSupport.backend();
        ApiClient.Result anonymous = ApiClient.get("driver-app-dashboard.php", "");
        assertFalse(anonymous.ok());
        assertEquals(401, anonymous.code);
        assertEquals("unauthorized", anonymous.error());

        ApiClient.Result refused = ApiClient.post("driver-app-activate.php", "", new JSONObject().put("code", "ZLY-KOD"));
        assertFalse(refused.ok());
        assertEquals("invalid_code", refused.error());
        assertFalse(refused.json.getString("message").isEmpty());
    }
}
