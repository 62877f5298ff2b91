/*
 * Checks that a fresh SecureStore returns an empty string when nothing was saved, and that a token
 * saved by one instance is read back by another, so the value outlives the object; the test
 * keystore is installed first.
 */
package com.belnovia.driver;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.belnovia.driver.stubs.FakeAndroidKeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
    @Test
    public void savedTokenIsReadBackAndNothingStoredGivesEmpty() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FakeAndroidKeyStore.install();
        assertEquals("", new SecureStore(app).token());
        new SecureStore(app).save("token-abc");
        assertEquals("token-abc", new SecureStore(app).token());
    }
}
