package com.milerel.logbook.service;

public final class AutoRecordController {
    private static int mode;
    // When set, auto recording is always reported as inactive.
    private static boolean suppressed;
    private static boolean active;
    private static boolean forceNotify;

    public static void setMode(int mode) {
        AutoRecordController.mode = mode;
        update();
    }

    public static void setEnabled(boolean enabled) {
        suppressed = enabled;
        update();
    }

    /**
     * Makes the service receive the current state even when it equals the last one sent.
     */
    static void forceUpdate() {
        forceNotify = true;
        update();
    }

    /**
     * Active only when not suppressed, the service is ready and the engine is active. With OBD
     * connected it also needs mode 0 and a trip distance of at least 500. Without OBD it needs a
     * recently active trip.
     */
    public static void update() {
        if (!suppressed && LogbookService.isServiceReady()) {
            if (LogbookService.getEngine().isRunning()) {
                if (LogbookService.getEngine().isEcuConnected()) {
                    notifyState(mode == 0 && TripState.getTripStatus().getTotalDistance() >= 500.0f);
                } else if (TripState.isRecentlyActive()) {
                    notifyState(true);
                } else {
                    notifyState(false);
                }
                return;
            }
        }
        notifyState(false);
    }

    // Sends the state to the service only when it changed or an update was forced.
    private static void notifyState(boolean state) {
        if (state != active || forceNotify) {
            active = state;
            forceNotify = false;
            LogbookService.sendTextAction(105, String.valueOf(state));
        }
    }

}
