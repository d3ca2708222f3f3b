/*
 * Drives the trip upload sender as a ReadTask and allows one send at a time through the IDLE,
 * SENDING and CONTINUE states. In normal mode, each tick counts down postponeTicks; once it
 * reaches 0, the tick sends a group when enough OBD rows are stored, then schedules the next tick.
 * INTERMIT_SEND can trigger the same check between ticks. In old-trips mode, groups go out back to
 * back, with each onFinished starting the next. Completion and failure come back through
 * onFinished and onFailure.
 */
package com.milerel.logbook.service.state;

import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.ServiceStatus;
import com.milerel.logbook.service.SettingsStore;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.trip.TripSender.TripSenderListener;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

//Sends the stored trip data in groups
public class TripSender extends ReadTask implements EventListener2, TripSenderListener {
    private final com.milerel.logbook.service.trip.TripSender sender;
    private SendState state = SendState.IDLE;
    /**
     * -1 disables sending until TRIP_CREATED sets a count, 0 means sends are allowed, and a
     * positive value is the number of ticks still to wait.
     */
    private int postponeTicks = -1;

    private boolean oldTripsMode;


    public TripSender(ReaderCallback callback) {
        super.init(callback);

        sender = new com.milerel.logbook.service.trip.TripSender(this);

    }

    @Override
    public void tick() {

        if (this.oldTripsMode) {

            this.state = SendState.IDLE;
            //sending old trips is as fast as we can
            if (!sendGroup(0)) {

                super.fail(Logger.getCallerTag());
            }
        } else {
            //count down a postponed send
            if (0 < this.postponeTicks) {

                this.postponeTicks--;

            } else if (0 == this.postponeTicks) {

                this.maybeSend();

            }

            super.scheduleRetry(0);

        }

    }

    @Override
    public void onEvent(Event eventEnum, String data) {

        if (eventEnum == Event.OLD_TRIPS_MODE) {

            this.oldTripsMode = true;

        } else if (eventEnum == Event.TRIP_CREATED) {

            this.postponeTicks = AppUtils.parseInt(data);

        } else if (eventEnum == Event.INTERMIT_SEND) {

            if (0 == this.postponeTicks) {

                this.maybeSend();

            }

        }

        //ignore

    }

    @Override
    public void stop() {
        this.aborted = true;

        // A send in flight is only marked CONTINUE; onFinished then sees aborted and starts the
        // next group.
        if (SendState.SENDING == this.state) {

            this.state = SendState.CONTINUE;

        } else {

            if (!this.sendGroup(0)) {

                super.fail(Logger.getCallerTag());
            }

        }

    }

    @Override
    public void onFinished() {

        // Once aborted, groups keep going out with index 0 after each finish; the task ends only
        // through onFailure, which then reports success.
        if (this.oldTripsMode || this.aborted) {
            this.state = SendState.IDLE;
            if (!this.sendGroup(0)) {

                super.fail(Logger.getCallerTag());
            }

        } else {

            if (SendState.CONTINUE == this.state) {

                this.state = SendState.IDLE;
                this.sendGroup(1);

            } else {

                this.state = SendState.IDLE;

                // stopCount counts groups finished without a follow-up; the status line reads, for
                // example, "3 group(s) sent (Failed: 1)".
                TripState.stopCount++;

            }

            StringBuilder message = new StringBuilder();
            message.append(TripState.stopCount);
            message.append(" group(s) sent");

            if (0 < TripState.stopErrors) {
                message.append(" (Failed: ").append(TripState.stopErrors).append(')');
            }

            ServiceStatus.setNetworkStatus(message.toString(), 1);

        }

    }

    @Override
    public String onDataSent(Event eventEnum) {
        return null;
    }

    @Override
    public void onFailure(int code) {

        if (this.oldTripsMode) {

            //-6 just retries on the next tick
            if (-6 == code) {

                super.scheduleRetry(0);

            } else {

                Logger.logDebug("Old trip mode, a_code: " + ErrorMessages.describeCode(code));

                super.fail(Logger.getCallerTag());

            }

            return;

        }

        if (this.aborted) {

            this.aborted = false;
            super.succeed();
        } else {
            Logger.logDebug("a_code: " + code);

            TripState.stopErrors++;
            this.state = SendState.IDLE;

            //retry after 120 ticks
            this.postponeTicks = 60 * 2;

            ServiceStatus.setNetworkStatus("Data send postponed (2 min)", 2);

        }

    }

    private void maybeSend() {

        //only send once enough OBD data has been collected
        if (TripState.getTripDetector().getObdCount() >= SettingsStore.getSendingInterval()) {

            sendGroup(1);

        }

    }

    //sends the trip data to the server

    private boolean sendGroup(int indexObd) {

        boolean result = false;

        // SENDING is set before tryResend, so overlapping calls from tick, events or callbacks
        // return false instead of starting a second send; false also results when offline, which
        // fails the task in old-trips mode or on stop.
        if (SendState.IDLE == this.state && LogbookService.isNetworkConnected()) {

            this.state = SendState.SENDING;

            Logger.logDebug(
                    "OBD datas: " + TripState.getTripDetector().getObdCount()
                    + ", GPS datas: " + TripState.getTripDetector().getGpsCount());
            result = this.sender.tryResend(indexObd);

        }

        return result;

    }

    private enum SendState {
        IDLE, SENDING, CONTINUE
    }

}
