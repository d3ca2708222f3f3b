/*
 * Status lines live in static fields, so all callers share one set. updateStatus recomputes the
 * lines from the service-enabled setting, service readiness, ECU connection and the last reported
 * range state, then pushes all five to LogbookService; each set...Status method changes and pushes
 * one line. onRangeChanged either records a new range state or briefly shows an "In range" text,
 * and a Debouncer callback later puts the saved text back.
 */
package com.milerel.logbook.service;

import com.milerel.logbook.service.states.ServiceState;
import com.milerel.logbook.util.Debouncer;
import com.milerel.logbook.util.Logger;

/**
 * Holds five status lines, targets 0 to 4 (the main screen's Bluetooth, engine, network, debug and
 * second debug lines), each with a text and a code. The set...Status methods log a line when its
 * code is 2.
 */
public final class ServiceStatus {
    private static int bluetoothStatusCode = 0;
    private static int engineStatusCode = 0;
    private static int networkStatusCode = 0;
    private static int debugStatusCode = 0;
    private static int debug2StatusCode = 0;
    /**
     * Stays -1 until onRangeChanged reports a state, so an enabled service that is not running
     * falls to updateStatus's default case and shows "Service disabled".
     */
    private static int lastRangeState = -1;
    private static final Debouncer rangeTimer = new Debouncer(new StatusCallback());
    /**
     * Non-null from the moment a beacon text is shown until the timeout clears it.
     */
    private static String beaconText = null;
    /**
     * The Bluetooth text and code to put back when the beacon text times out.
     */
    private static String savedStatusText = "";
    private static int savedStatusCode = 0;
    private static String bluetoothStatusText = "";
    private static String engineStatusText = "";
    private static String networkStatusText = "";
    private static String debugStatusText = "";
    private static String debug2StatusText = "";

    public static void updateStatus(ServiceState.StateListener stateListener) {
        if (SettingsStore.isServiceEnabled()) {
            // Enabled but not running: the Bluetooth line follows the last range state, and engine
            // and network both show Idle with code 2.
            if (!LogbookService.isServiceReady() || !LogbookService.getEngine().isRunning()) {
                switch (lastRangeState) {
                    case 0:
                        setBluetoothStatusText("Monitoring disabled", 2);
                        break;
                    case 1:
                        setBluetoothStatusText("Monitoring paused", 1);
                        break;
                    case 2:
                        setBluetoothStatusText("Waiting beacon", 0);
                        break;
                    default:
                        setBluetoothStatusText("Service disabled", 2);
                        break;
                }
                setEngineStatusText("Idle", 2);
                setNetworkStatusText("Idle", 2);
            } else if (LogbookService.isServiceReady() && LogbookService.getEngine().isEcuConnected()) {
                setBluetoothStatusText("Connected " + TripState.sessionTag, 1);
            } else if (stateListener != null) {
                switch (stateListener.getStateId()) {
                    case INIT:
                        setEngineStatusText("Initialising..", 0);
                        break;
                    case READ:
                        setEngineStatusText("Reading..", 1);
                        break;
                    case CONNECT_BT:
                        setBluetoothStatusText("Connecting..", 0);
                        break;
                }
            }
        } else {
            setBluetoothStatusText("Service disabled", 2);
            setEngineStatusText("Idle", 2);
            setNetworkStatusText("Idle", 2);
        }
        LogbookService.sendTargetTextAction(0, bluetoothStatusCode, bluetoothStatusText);
        LogbookService.sendTargetTextAction(1, engineStatusCode, engineStatusText);
        LogbookService.sendTargetTextAction(2, networkStatusCode, networkStatusText);
        LogbookService.sendTargetTextAction(3, debugStatusCode, debugStatusText);
        LogbookService.sendTargetTextAction(4, debug2StatusCode, debug2StatusText);
    }

    public static void setBluetoothStatus(String text, int code) {
        setBluetoothStatusText(text, code);
        LogbookService.sendTargetTextAction(0, bluetoothStatusCode, bluetoothStatusText);
        // Lines with code 2 are also logged; codes 0 and 1 are only shown.
        if (bluetoothStatusCode == 2) {
            Logger.logDebug(bluetoothStatusText);
        }
    }

    public static void setEngineStatus(String text, int code) {
        setEngineStatusText(text, code);
        LogbookService.sendTargetTextAction(1, engineStatusCode, engineStatusText);
        if (engineStatusCode == 2) {
            Logger.logDebug(text);
        }
    }

    public static void setNetworkStatus(String text, int code) {
        setNetworkStatusText(text, code);
        LogbookService.sendTargetTextAction(2, networkStatusCode, networkStatusText);
        if (networkStatusCode == 2) {
            Logger.logDebug(text);
        }
    }

    public static void setDebugStatus(String text, int code) {
        setDebugStatusText(text, code);
        LogbookService.sendTargetTextAction(3, debugStatusCode, debugStatusText);
        if (debugStatusCode == 2) {
            Logger.logDebug(text);
        }
    }

    static void setDebug2Status(String text, int code) {
        setDebug2StatusText(text, code);
        LogbookService.sendTargetTextAction(4, debug2StatusCode, debug2StatusText);
        if (debug2StatusCode == 2) {
            Logger.logDebug(text);
        }
    }

    private static void setBluetoothStatusText(String text, int code) {
        bluetoothStatusText = text;
        bluetoothStatusCode = code;
    }

    private static void setEngineStatusText(String text, int code) {
        engineStatusText = text;
        engineStatusCode = code;
    }

    private static void setNetworkStatusText(String text, int code) {
        networkStatusText = text;
        networkStatusCode = code;
    }

    private static void setDebugStatusText(String text, int code) {
        debugStatusText = text;
        debugStatusCode = code;
    }

    private static void setDebug2StatusText(String text, int code) {
        debug2StatusText = text;
        debug2StatusCode = code;
    }

    static void onRangeChanged(int state, String name) {
        // A new state refreshes every line. A repeated state 2 with a name shows the beacon
        // instead, and any other repeat does nothing.
        if (state != lastRangeState) {
            lastRangeState = state;
            updateStatus(null);
        } else if (state == 2 && name != null) {
            // Show the beacon briefly, then restore the regular status
            if (beaconText == null || !beaconText.equals(bluetoothStatusText)) {
                // The regular status is saved only when the beacon text is not what is showing, so
                // a second beacon in a row keeps the first saved status rather than saving a
                // beacon text.
                savedStatusText = bluetoothStatusText;
                savedStatusCode = bluetoothStatusCode;
            }
            beaconText = "In range " + name;
            // When this timer fires, StatusCallback.onTimeout puts the saved text back.
            rangeTimer.schedule(5000);
            setBluetoothStatus(beaconText, 1);
        }
    }

    private static class StatusCallback implements Debouncer.TimeoutListener {
        @Override
        public void onTimeout(int i) {
            // Restores the line only if the beacon text is still showing; if another status
            // replaced it in the meantime, that status stays.
            if (beaconText != null && beaconText.equals(bluetoothStatusText)) {
                setBluetoothStatusText(savedStatusText, savedStatusCode);
            }
            beaconText = null;
            // updateStatus can then overwrite the restored text; for example, an enabled service
            // that is not running, with last range state 2, shows "Waiting beacon".
            updateStatus(null);
        }
    }
}
