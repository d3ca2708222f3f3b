/*
 * Checks SettingsStore against a preference file that is cleared before each test. The email and
 * password come back as saved, while the raw value under the key a does not contain the email
 * text. A later save with reason 9 leaves the earlier disable reason 2 in place but still turns
 * the service on.
 */
package com.milerel.logbook.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        SettingsStore.getPreferences(app).edit().clear().commit();
    }

    @Test
    public void secureTokensRoundTripEncrypted() {
        SettingsStore.saveUserEmail("driver@example.com");
        SettingsStore.savePassword("secret-password");

        assertEquals("driver@example.com", SettingsStore.loadUserEmail());
        assertEquals("secret-password", SettingsStore.loadPassword());
        assertFalse(SettingsStore.getPreferences(app).getString("a", "").contains("driver"));
    }

    @Test
    public void badDisableReasonKeepsTheEarlierOne() {
        SettingsStore.saveServiceEnabled(false, 2);
        // The enabled flag is stored even though reason 9 does not replace 2, so the flag and the
        // reason are kept apart.
        SettingsStore.saveServiceEnabled(true, 9);

        assertEquals(2, SettingsStore.getDisableReason());
        assertEquals(true, SettingsStore.isServiceEnabled());
    }
}
