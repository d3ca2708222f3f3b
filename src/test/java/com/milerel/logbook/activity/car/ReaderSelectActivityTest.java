/*
 * Checks that a device already bonded to the shadow Bluetooth adapter appears as a row in
 * ReaderSelectActivity and that tapping it finishes the screen with an OK result carrying that
 * device's address. The adapter is set up first, the screen is opened with a reader type and car
 * id, and the RecyclerView is forced through measure and layout so that rows exist before one is
 * clicked.
 */
package com.milerel.logbook.activity.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.milerel.logbook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

/** Choosing a paired OBD dongle for a car. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSelectActivityTest {

    @Test
    public void pairedDongleIsReturnedWithoutEncryption() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Adapter state and the bonded set are arranged before the activity is built, so anything
        // the screen reads during setup already sees exactly one dongle.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice dongle = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
        shadowOf(dongle).setName("OBDII");
        shadowOf(adapter).setBondedDevices(Collections.singleton(dongle));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderSelectActivity.class)
                .putExtra("com.milerel.logbook.readerType", 0).putExtra("com.milerel.logbook.carId", 7);
        ReaderSelectActivity select = Robolectric.buildActivity(ReaderSelectActivity.class, intent).setup().get();
        // Runs work the screen posted to the main looper during setup before the list is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = select.findViewById(R.id.recyclerReaders);
        // Robolectric does not lay views out on its own, and a RecyclerView creates child rows
        // only during layout; without these two calls getChildAt(0) is null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertNotNull("no dongle row", row);

        // The click result is recorded only after the looper runs the posted handling.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        // With reader type 0 the uuid and key extras hold these fixed strings, while the MAC is
        // taken from the bonded device.
        assertEquals("OBD2", result.getStringExtra("com.milerel.logbook.resultUuid"));
        assertEquals("00:1D:A5:68:98:8B", result.getStringExtra("com.milerel.logbook.resultMac"));
        assertEquals("NoAES", result.getStringExtra("com.milerel.logbook.resultAes"));
    }
}
