/*
 * Pairs with a BLE beacon by running a FotaUpdater task over the shared ObdConnection and turning
 * the task's callbacks into PairListener results. startPairing ends any pending BLE request,
 * installs the updater as the connection's callback with the firmware file chosen for the product
 * id, and sends the beacon's MAC as an AT command. From then on the task reports back through the
 * ReaderCallback methods here. PROGRESS events move the progress dialog, a succeeded step reports
 * the beacon as paired, and a failed step reports the device name together with the firmware file
 * name.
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
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;
import com.milerel.protocol.VersionInfo;

class BeaconPairHandler implements ReadTask.ReaderCallback {

    private final int productId;
    private final ProgressDialog progressDialog;

    private final Context context;
    private final PairListener listener;

    private final LooperBeacon beacon;

    BeaconPairHandler(Context context, PairListener listener, LooperBeacon beacon,
                      int productId, ProgressDialog progressDialog) {
        this.context = context;
        this.listener = listener;
        this.beacon = beacon;
        this.productId = productId;
        this.progressDialog = progressDialog;
    }

    void startPairing() {
        String mac = beacon.getMac();
        if (!AppUtils.isNullOrEmpty(mac)) {
            // The pending BLE request is finished before the OBD connection is switched over to
            // the updater callback.
            BleConnection.finishRequest();
            ObdConnection obdConnection = ObdConnection.getInstance();
            if (obdConnection != null) {
                FotaUpdater task = new FotaUpdater(this);
                task.setFotaFileName(FotaUpdater.fileNameForProduct(productId));
                obdConnection.setCallback(task);
                // Returning here leaves the outcome to the callbacks; an empty MAC, a missing
                // connection or an unsent command all fall through to onFailed below.
                if (obdConnection.sendAtCommand(mac)) {
                    return;
                }
            }
        }
        // No file name is given on this path because the updater never started; onStepFailed
        // supplies one.
        listener.onFailed(VersionInfo.deviceNameFor(productId), null);
    }

    @Override
    public String getValue(EventListener2.Event event) {
        return null;
    }

    @Override
    public void handleEvent(EventListener2.Event event, String data) {
        if (event == EventListener2.Event.PROGRESS) {
            if (progressDialog != null) {
                // The progress value is the event data parsed as an integer, and a null dialog
                // simply skips the update.
                progressDialog.setProgress(AppUtils.parseInt(data));
            }
        }
    }

    @Override
    public LocationController getPendingCommand() {
        return null;
    }

    @Override
    public void onStepSucceeded() {
        listener.onPaired(beacon);
    }

    @Override
    public void onStepFailed(String cbMessage) {
        Logger.logDebug("STEP: " + cbMessage);
        listener.onFailed(VersionInfo.deviceNameFor(productId),
                FotaUpdater.fileNameForProduct(productId));
    }

    @Override
    public void onAborted() {

    }

    @Override
    public Context getContext() {
        return context;
    }


    interface PairListener {
        void onPaired(LooperBeacon beacon);
        void onFailed(String deviceName, String fileName);
    }
}
