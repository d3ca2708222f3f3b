package com.milerel.logbook.service;

import com.milerel.logbook.service.states.ServiceState;
import com.milerel.logbook.util.Debouncer;
import com.milerel.logbook.util.Logger;

/**
 * Holds five status lines, targets 0 to 4, each with a text and a code. The setStatus methods log
 * a line when its code is 2.
 */
public final class ServiceStatus {
    private static int statusCodeA = 0;
    private static int statusCodeB = 0;
    private static int statusCodeC = 0;
    private static int statusCodeD = 0;
    private static int statusCodeE = 0;
    /**
     * -1 matches no range state, so the first onRangeChanged always refreshes. Until then
     * updateStatus falls through to "Service disabled".
     */
    private static int lastRangeState = -1;
    private static final Debouncer rangeTimer = new Debouncer(new StatusCallback());
    private static String beaconText = null;
    private static String savedStatusText = "";
    private static int savedStatusCode = 0;
    private static String statusText = "";
    private static String statusTextB = "";
    private static String statusTextC = "";
    private static String statusTextD = "";
    private static String statusTextE = "";

    /**
     * With a null listener and an active engine that has no ECU connection, no text changes and
     * the current texts are only sent again.
     */
    public static void updateStatus(ServiceState.StateListener stateListener) {
        if (SettingsStore.isServiceEnabled()) {
            if (!LogbookService.isServiceReady() || !LogbookService.getEngine().isRunning()) {
                switch (lastRangeState) {
                    case 0:
                        setStatusTextA("Monitoring disabled", 2);
                        break;
                    case 1:
                        setStatusTextA("Monitoring paused", 1);
                        break;
                    case 2:
                        setStatusTextA("Waiting beacon", 0);
                        break;
                    default:
                        setStatusTextA("Service disabled", 2);
                        break;
                }
                setStatusTextB("Idle", 2);
                setStatusTextC("Idle", 2);
            } else if (LogbookService.isServiceReady() && LogbookService.getEngine().isEcuConnected()) {
                setStatusTextA("Connected " + TripState.sessionTag, 1);
            } else if (stateListener != null) {
                switch (stateListener.getStateId()) {
                    case INIT:
                        setStatusTextB("Initialising..", 0);
                        break;
                    case READ:
                        setStatusTextB("Reading..", 1);
                        break;
                    case CONNECT_BT:
                        setStatusTextA("Connecting..", 0);
                        break;
                }
            }
        } else {
            setStatusTextA("Service disabled", 2);
            setStatusTextB("Idle", 2);
            setStatusTextC("Idle", 2);
        }
        // All five targets are sent even when only some texts changed, so receivers always get the
        // full set.
        LogbookService.sendTargetTextAction(0, statusCodeA, statusText);
        LogbookService.sendTargetTextAction(1, statusCodeB, statusTextB);
        LogbookService.sendTargetTextAction(2, statusCodeC, statusTextC);
        LogbookService.sendTargetTextAction(3, statusCodeD, statusTextD);
        LogbookService.sendTargetTextAction(4, statusCodeE, statusTextE);
    }

    public static void setStatusA(String text, int code) {
        setStatusTextA(text, code);
        LogbookService.sendTargetTextAction(0, statusCodeA, statusText);
        if (statusCodeA == 2) {
            Logger.logDebug(statusText);
        }
    }

    public static void setStatusB(String text, int code) {
        setStatusTextB(text, code);
        LogbookService.sendTargetTextAction(1, statusCodeB, statusTextB);
        if (statusCodeB == 2) {
            Logger.logDebug(text);
        }
    }

    public static void setStatusC(String text, int code) {
        setStatusTextC(text, code);
        LogbookService.sendTargetTextAction(2, statusCodeC, statusTextC);
        if (statusCodeC == 2) {
            Logger.logDebug(text);
        }
    }

    public static void setStatusD(String text, int code) {
        setStatusTextD(text, code);
        LogbookService.sendTargetTextAction(3, statusCodeD, statusTextD);
        if (statusCodeD == 2) {
            Logger.logDebug(text);
        }
    }

    static void setStatusE(String text, int code) {
        setStatusTextE(text, code);
        LogbookService.sendTargetTextAction(4, statusCodeE, statusTextE);
        if (statusCodeE == 2) {
            Logger.logDebug(text);
        }
    }

    private static void setStatusTextA(String text, int code) {
        statusText = text;
        statusCodeA = code;
    }

    private static void setStatusTextB(String text, int code) {
        statusTextB = text;
        statusCodeB = code;
    }

    private static void setStatusTextC(String text, int code) {
        statusTextC = text;
        statusCodeC = code;
    }

    private static void setStatusTextD(String text, int code) {
        statusTextD = text;
        statusCodeD = code;
    }

    private static void setStatusTextE(String text, int code) {
        statusTextE = text;
        statusCodeE = code;
    }

    /**
     * A changed state triggers a full refresh. Only a repeated state 2 with a name shows the
     * beacon, and a repeated state without a name does nothing.
     */
    static void onRangeChanged(int state, String name) {
        if (state != lastRangeState) {
            lastRangeState = state;
            updateStatus(null);
        } else if (state == 2 && name != null) {
            // Show the beacon briefly, then restore the regular status
            if (beaconText == null || !beaconText.equals(statusText)) {
                savedStatusText = statusText;
                savedStatusCode = statusCodeA;
            }
            beaconText = "In range " + name;
            rangeTimer.schedule(5000);
            setStatusA(beaconText, 1);
        }
    }

    private static class StatusCallback implements Debouncer.TimeoutListener {
        @Override
        public void onTimeout(int i) {
            if (beaconText != null && beaconText.equals(statusText)) {
                setStatusTextA(savedStatusText, savedStatusCode);
            }
            beaconText = null;
            updateStatus(null);
        }
    }
}
