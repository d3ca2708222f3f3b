package com.milerel.logbook.service.bluetooth.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.milerel.dongle.BleReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Robolectric's GATT shadow keeps only the latest write; this one also hands every write to the
 * BLE reader stand-in plugged in with plugIn(), which answers on the main looper.
 */
@Implements(BluetoothGatt.class)
public class ShadowBleGatt extends ShadowBluetoothGatt {
    /**
     * Set per GATT by the interceptor; while it is null, writes go only to the parent shadow.
     */
    private BleReader reader;

    /** Switches Bluetooth on and plugs the reader in as the device with this address and name. */
    public static BleReader plugIn(BleReader reader, String mac, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // The interceptor runs for every GATT connection to this device, so each reconnect is
        // wired to the same reader again.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBleGatt shadow = Shadow.extract(gatt);
            shadow.reader = reader;
            shadow.addDiscoverableService(reader.getService());
            shadow.allowCharacteristicNotification(reader.getNotifyCharacteristic());
            // The reader answers through this GATT and callback, so it has to be attached before
            // any write is made.
            reader.attach(gatt, shadow.getGattCallback());
        });
        return reader;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // handed over before the shadow's write callback, which may already start the next write
        if (reader != null) {
            reader.onWrite(characteristic.getValue());
        }
        return super.writeCharacteristic(characteristic);
    }
}
