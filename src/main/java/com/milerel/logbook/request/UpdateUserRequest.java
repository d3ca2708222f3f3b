/*
 * Saves driver data with a PUT to /drivers/<id> on a minimum-priority background thread and relays
 * the outcome to its own observers. startUpdate stores the DriverData and starts the thread. Each
 * run builds a fresh SimpleResultCallback tagged UPDATE_USER_DATA, registers this request on it
 * and sends the driver XML.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.data.DriverData;
import com.milerel.logbook.service.protocol.ApiClient;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;
import com.milerel.logbook.service.xml.XmlBuilder;

import java.util.Observable;
import java.util.Observer;

public class UpdateUserRequest extends ApiClient implements Runnable, Observer {
    /**
     * User data object.
     */
    private DriverData user;

    public UpdateUserRequest() {
        super(ServiceBinder.getInstance());
    }

    /**
     * Save user data to server in background thread.
     * 
     * @param a_user
     *            user data to update.
     */
    public void startUpdate(DriverData a_user) {
        // Stored before start, which makes the value visible to run. run reads getId from it, so a
        // user with id 7 is sent to /drivers/7.
        user = a_user;
        Thread thread = new Thread(this, "updateUserRequest");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    public void run() {
        SimpleResultCallback responseHandler = new SimpleResultCallback();
        responseHandler.onOperation(Operation.UPDATE_USER_DATA);
        responseHandler.addObserver(this);
        XmlBuilder builder = new XmlBuilder();
        builder.appendDriver(user);
        put("/drivers/" + user.getId(), builder.toXmlString(), responseHandler);
    }

    @Override
    public void update(Observable a_observable, Object a_observableData) {
        setChanged();
        notifyObservers(a_observableData);
    }
}
