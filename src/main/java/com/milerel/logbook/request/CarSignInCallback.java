/*
 * Listens to the car sync manager during sign-in and turns its outcomes into CommandMessages for
 * observers. A success starts a server sync through a new manager that also reports back here. A
 * failure or an error produces command 4 with a TripSnapshot describing the problem.
 * onSessionExpired is treated as the end of the whole sign-in sequence and produces command 2.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.feed.model.TripSnapshot;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.util.Logger;

import java.util.Observable;

class CarSignInCallback extends Observable implements CarSyncManager.CarSyncListener {

    @Override
    public void onSuccess(ResponseListener.Operation a_type, int a_code) {
        // This callback is the new manager's listener, so the outcome of syncFromServer arrives
        // back in these same methods.
        final CarSyncManager carService = new CarSyncManager(this, ServiceBinder.getInstance());
        carService.syncFromServer();
    }

    @Override
    public void onFailure(ResponseListener.Operation a_type, int a_code, String a_reason) {
        Logger.logDebug("a_type: " + a_type + ", a_reason: " + a_reason);
        setChanged();
        notifyObservers(new CommandMessage(4, new TripSnapshot(a_type, a_code, 0, a_reason)));
    }

    @Override
    public void onSessionExpired() {
        Logger.logDebug("Whole sign in sequence ready!");
        // Command 2 carries no payload.
        setChanged();
        notifyObservers(new CommandMessage(2, null));
    }

    @Override
    public void onError(int a_code, String a_reason) {
        Logger.logDebug("a_reason: " + a_reason);
        setChanged();
        // onError supplies no operation, so GET_MAKES is recorded as the failed operation.
        notifyObservers(new CommandMessage(4, new TripSnapshot(ResponseListener.Operation.GET_MAKES, a_code, 0, a_reason)));
    }
}
