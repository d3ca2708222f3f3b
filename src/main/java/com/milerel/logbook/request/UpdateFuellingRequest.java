/*
 * Saves one fuelling record with a PUT to /fuellings/<id> on a background thread and relays the
 * result to its own observers. The constructor sets up a single SimpleResultCallback for the life
 * of the object and registers this request on it once. Every startUpdate on the same instance
 * therefore reports through that handler.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.data.FuellingData;
import com.milerel.logbook.service.protocol.ApiClient;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;
import com.milerel.logbook.service.xml.XmlBuilder;

import java.util.Observable;
import java.util.Observer;

public class UpdateFuellingRequest extends ApiClient implements Runnable, Observer {
    /**
     * Observer for server responses.
     */
    private final SimpleResultCallback responseHandler = new SimpleResultCallback();
    /**
     * Object that gets update to server.
     */
    private FuellingData fuelling;

    public UpdateFuellingRequest() {
        super(ServiceBinder.getInstance());
        responseHandler.onOperation(Operation.UPDATE_FUELLING);
        responseHandler.addObserver(this);
    }

    /**
     * Save fuelling data to server in background thread.
     * 
     * @param a_fuelling
     *            object to update.
     */
    public void startUpdate(FuellingData a_fuelling) {
        fuelling = a_fuelling;
        Thread thread = new Thread(this, "updateFuellingRequest");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    public void run() {
        XmlBuilder builder = new XmlBuilder();
        builder.appendFuelling(fuelling);
        // With an id of 42 the request goes to /fuellings/42.
        put("/fuellings/" + fuelling.getId(), builder.toXmlString(), responseHandler);
    }

    @Override
    public void update(Observable a_observer, Object a_data) {
        setChanged();
        notifyObservers(a_data);
    }
}
