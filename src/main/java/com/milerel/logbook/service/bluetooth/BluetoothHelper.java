/*
 * Finds the enabled Bluetooth adapter, resolves a device address for connecting, and lists bonded
 * devices with display names. Every path that needs an adapter goes through getEnabledAdapter.
 * That method returns null and shows dialog 201 when Bluetooth is turned off, so callers get
 * false, null or an empty list. An instance caches the adapter it finds, while the static
 * getPairedDevices looks the adapter up again on each call.
 */
package com.milerel.logbook.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothHelper {

    private BluetoothAdapter adapter;

    boolean openAdapter()
    {
        BluetoothAdapter btAdapter = getEnabledAdapter();

        if (btAdapter != null) {
            adapter = btAdapter;
        } else {
            return false;
        }

        return true;
    }

    void cancelDiscovery()
    {
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }

    BluetoothDevice resolveDevice(String deviceAddress)
    {
        boolean isPairedDevice = false;

        // Opens the adapter lazily, so resolveDevice still works if openAdapter was never called
        // or failed earlier.
        if (adapter == null) {
            adapter = getEnabledAdapter();
        }

        if (adapter == null) {
            return null;
        }

        // Check if provided address is amongst known devices
        for (BluetoothInfo device : getPairedDevices()) {
            if (device.getAddress().equals(deviceAddress)) {
                isPairedDevice = true;
                break;
            }
        }

        // Get the BluetoothDevice for specified address
        BluetoothDevice bluetoothDevice;

        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; that
            // becomes a logged warning and a null result.
            bluetoothDevice = adapter.getRemoteDevice(deviceAddress);
        } catch (Exception ex) {
            Logger.logWarning("Exception: " + ex.getMessage());
            return null;
        }

        // An address that is not bonded still returns the device; dialog 202 only informs the
        // user.
        if (!isPairedDevice) {
            LogbookService.showDialog(202);
        }

        return bluetoothDevice;
    }

    public static List<BluetoothInfo> getPairedDevices() {
        List<BluetoothInfo> result = new ArrayList<>();
        BluetoothAdapter btAdapter = getEnabledAdapter();

        if (btAdapter == null) {
            return result;
        }

        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

        if (!pairedDevices.isEmpty()) {
            for (BluetoothDevice device : pairedDevices) {
                String deviceName = device.getName();
                String aliasName = null;

                try {
                    // getAliasName is looked up by reflection; if the call fails, the alias stays
                    // null and the plain name is used.
                    aliasName = (String) device.getClass().getMethod("getAliasName").invoke(device);
                } catch (Exception ex) {
                    Logger.logWarning("Exception: " + ex.getMessage());
                }

                // For alias "Car" and name "OBDII" the entry reads "Car (OBDII)". An empty alias,
                // or one that isSameNonEmpty matches to the name, leaves the name unchanged.
                if (!AppUtils.isNullOrEmpty(aliasName) && !AppUtils.isSameNonEmpty(aliasName, deviceName)) {
                    deviceName = aliasName + " (" + deviceName + ")";
                }

                result.add(new BluetoothInfo(deviceName, device.getAddress()));
            }
        }

        return result;
    }
    
	private static BluetoothAdapter getEnabledAdapter()
	{
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// If the adapter is null, then Bluetooth is not supported
		if (btAdapter != null) {
			if (!btAdapter.isEnabled()) {
                Logger.logWarning("Bluetooth is disabled!");
                LogbookService.showDialog(201);
			} else {
				return btAdapter;
			}
		}
		
		return null;
	}
}
