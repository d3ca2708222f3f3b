package com.milerel.logbook.service.bluetooth.ble;

import android.app.Application;
import android.content.pm.PackageManager;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconMonitorTest {
    @Test
    public void probe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("PROBE ble=" + app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                + " enabled=" + BluetoothAdapter.getDefaultAdapter().isEnabled());
        java.lang.reflect.Field f = app.getClass().getDeclaredField("beaconController");
        f.setAccessible(true);
        System.out.println("PROBE controller=" + f.get(app));
    }
}
