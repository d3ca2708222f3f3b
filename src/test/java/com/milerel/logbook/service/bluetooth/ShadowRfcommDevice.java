package com.milerel.logbook.service.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.milerel.dongle.Elm327Dongle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.UUID;

/**
 * Robolectric doesn't shadow the insecure RFCOMM call that BluetoothConnectionManager makes: each
 * call here gives a new shadowed socket whose streams are linked to the plugged-in dongle stand-in.
 */
@Implements(BluetoothDevice.class)
public class ShadowRfcommDevice extends ShadowBluetoothDevice {
    public static Elm327Dongle dongle;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket streams = Shadow.extract(socket);
        dongle.connect(streams.getOutputStreamSink(), streams.getInputStreamFeeder());
        return socket;
    }
}
