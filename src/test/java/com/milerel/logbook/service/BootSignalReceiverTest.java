/*
 * Sends the boot broadcast to the application under Robolectric and checks that LogbookService is
 * started only when the logging flag is on. Each test first drops UiSettings' cached preferences
 * by reflection and writes the flag straight into the uisettings preference file. It then idles
 * the main looper so the broadcast is delivered before the started services are read.
 */
package com.milerel.logbook.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.milerel.logbook.UiSettings;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootSignalReceiverTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    private void setLoggingEnabled(boolean enabled) throws ReflectiveOperationException {
        // UiSettings keeps the preferences of the first test's application; drop them
        Field cache = UiSettings.class.getDeclaredField("uiSettingsPreferences");
        cache.setAccessible(true);
        // Passing null as the target is how reflection sets a static field, here setting it to
        // null as well.
        cache.set(null, null);
        app.getSharedPreferences("com.milerel.logbook.uisettings", Context.MODE_PRIVATE).edit()
                .putBoolean(UiSettings.LOGGING_ENABLED_FLAG, enabled).commit();
    }

    @Test
    public void bootStartsTheServiceWhenLoggingIsEnabled() throws ReflectiveOperationException {
        setLoggingEnabled(true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Under Robolectric the broadcast waits on the main looper, so without this idle the
        // receiver would not have run and no service would be recorded as started.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LogbookService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bootLeavesTheServiceStoppedWhenLoggingIsDisabled() throws ReflectiveOperationException {
        setLoggingEnabled(false);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedService());
    }
}
