/*
 * Reads a beacon's product, bank and firmware version through a ReadCallback on the shared
 * ObdConnection and reports whether that firmware is compatible. The constructor splits one int
 * into bank and reader codes. startReading passes these codes and the beacon's key to the
 * ReadCallback, then sends the beacon's MAC as an AT command. Events arriving in handleEvent fill
 * product, bank and compatible. onStepSucceeded hands the collected values to the ReadListener,
 * and onStepFailed reports either an unauthorized result or a plain failure.
 */
package com.milerel.logbook.activity.car;

import android.app.ProgressDialog;
import android.content.Context;

import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ble.BleConnection;
import com.milerel.logbook.service.bluetooth.ble.LooperBeacon;
import com.milerel.logbook.service.location.LocationController;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.service.state.ReadTask;
import com.milerel.logbook.service.ecu.reader.FotaUpdater;
import com.milerel.logbook.service.ecu.reader.ReadCallback;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

class BeaconReadHandler implements ReadTask.ReaderCallback {

    private final int bankCode;
    private final int readerCode;

    /**
     * Stays null until a BANK event arrives and is passed unchanged to the compatibility check.
     */
    private Integer bank = null;
    private int product;
    /**
     * Set only when a VERSION event arrives, using the product and bank seen up to that point, so
     * PRODUCT and BANK must come first; without any VERSION event it stays false.
     */
    private boolean compatible;

    private final Context context;
    private final ReadListener listener;
    private final LooperBeacon beacon;
    private final ProgressDialog progressDialog;

    BeaconReadHandler(Context context, ReadListener listener, int bankAndReader, LooperBeacon beacon, ProgressDialog progressDialog) {
        this.context = context;
        this.listener = listener;
        this.beacon = beacon;
        this.progressDialog = progressDialog;

        // High 16 bits hold the bank code, low 16 bits the reader code
        this.bankCode = (bankAndReader >> 16) & 0xFFFF;
        // For example, 0x00030007 gives bank code 3 and reader code 7.
        this.readerCode = bankAndReader & 0xFFFF;
    }

    void startReading() {
        String mac = beacon.getMac();
        String key = beacon.getKey();
        // Both the MAC and the key are required; if either is empty, if there is no connection, or
        // if the command is not sent, onFailure is called below.
        if (!AppUtils.isNullOrEmpty(mac) && !AppUtils.isNullOrEmpty(key)) {
            BleConnection.finishRequest();
            ObdConnection obdConnection = ObdConnection.getInstance();
            if (obdConnection != null) {
                obdConnection.setCallback(new ReadCallback(this, key, bankCode, readerCode));
                if (obdConnection.sendAtCommand(mac)) {
                    return;
                }
            }
        }
        listener.onFailure();
    }

    @Override
    public String getValue(EventListener2.Event event) {
        return null;
    }

    @Override
    public void handleEvent(EventListener2.Event event, String data) {
        if (event == EventListener2.Event.PROGRESS) {
            progressDialog.setProgress(AppUtils.parseInt(data));
        } else if (event == EventListener2.Event.PRODUCT) {
            product = AppUtils.parseInt(data);
        } else if (event == EventListener2.Event.BANK) {
            bank = AppUtils.parseInt(data);
        } else if (event == EventListener2.Event.VERSION) {
            float version = AppUtils.parseFloat(data);
            // The float parse of the data is checked against the stored product and bank, and a
            // later VERSION event overwrites the result.
            compatible = FotaUpdater.isVersionCompatible(product, version, bank);
        }
    }

    @Override
    public LocationController getPendingCommand() {
        return null;
    }

    @Override
    public void onStepSucceeded() {
        listener.onReady(beacon, compatible, product);
    }

    @Override
    public void onStepFailed(String cbMessage) {
        Logger.logDebug("STEP: " + cbMessage);
        // A failure message that parses to -15 is reported as unauthorized, and any other value is
        // reported as a generic failure.
        if (AppUtils.parseInt(cbMessage) == -15) {
            listener.onUnauthorized();
        } else {
            listener.onFailure();
        }
    }

    @Override
    public void onAborted() {

    }

    interface ReadListener {
        void onReady(LooperBeacon beacon, boolean compatible, int product);
        void onFailure();
        void onUnauthorized();
    }

    @Override
    public Context getContext() {
        return context;
    }
}
