/*
 * Deletes a fuelling record on the server from a low-priority background thread and forwards the
 * result to this object's observers. deleteFuelling stores the record and starts the thread. run
 * sends a DELETE with the record's id in the path and its XML as the body, and update relays
 * SimpleResultCallback's command 3 or 4.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.data.FuellingData;
import com.milerel.logbook.service.protocol.ApiClient;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.xml.XmlBuilder;

import java.util.Observable;
import java.util.Observer;

public class DeleteFuellingRequest extends ApiClient implements Runnable, Observer {

    private FuellingData fuelling;

    public DeleteFuellingRequest() {
        super(ServiceBinder.getInstance());
    }

    public void deleteFuelling(FuellingData a_fuelling) {
        this.fuelling = a_fuelling;

        // run reads the fuelling field, so it is assigned before the thread starts.
        Thread tx = new Thread(this, "deleteFuellingRequest");
        tx.setPriority(Thread.MIN_PRIORITY);
        tx.start();
    }

    @Override
    public void run() {
        final SimpleResultCallback callback = new SimpleResultCallback();
        callback.onOperation(ResponseListener.Operation.DELETE_FUELLING);
        callback.addObserver(this);

        final XmlBuilder builder = new XmlBuilder();
        builder.appendFuelling(fuelling);

        // The fuelling must not be null, because its id is read for the path here.
        delete("/fuellings/" + fuelling.getId(), builder.toXmlString(), callback);
    }

    @Override
    public void update(Observable observable, Object data) {
        // setChanged must come first, or notifyObservers sends nothing.
        setChanged();
        notifyObservers(data);
    }
}
