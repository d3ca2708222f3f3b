package com.milerel.logbook.service;

public final class AutoRecordController {
    private static int mode;
    // When set, the split-trip button is always reported as disabled.
    private static boolean splitBlocked;
    private static boolean splitEnabled;
    private static boolean forceNotify;

    public static void setMode(int mode) {
        AutoRecordController.mode = mode;
        update();
    }

    public static void setSplitBlocked(boolean blocked) {
        splitBlocked = blocked;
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
     * The split-trip button is enabled only when not blocked, the service is ready and the engine
     * is active. With OBD connected it also needs mode 0 and a trip distance of at least 500.
     * Without OBD it needs a recently active trip.
     */
    public static void update() {
        if (!splitBlocked && LogbookService.isServiceReady()) {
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
        if (state != splitEnabled || forceNotify) {
            splitEnabled = state;
            forceNotify = false;
            LogbookService.sendTextAction(105, String.valueOf(state));
        }
    }

}
