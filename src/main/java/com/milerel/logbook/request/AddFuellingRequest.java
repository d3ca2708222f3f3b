/*
 * Sends a new fuelling record to the server on a low-priority background thread and passes the
 * result on to this object's own observers. addFuelling stores the record and starts the thread.
 * run serialises the record to XML and posts it with a SimpleResultCallback. That callback's
 * CommandMessage (3 on success, 4 on error) comes back through update and is forwarded unchanged.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.data.FuellingData;
import com.milerel.logbook.service.protocol.ApiClient;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.xml.XmlBuilder;

import java.util.Observable;
import java.util.Observer;

public class AddFuellingRequest extends ApiClient implements Runnable, Observer {

    private FuellingData fuelling;

    public AddFuellingRequest() {
        super(ServiceBinder.getInstance());
    }

    public void addFuelling(FuellingData a_fuelling) {
        this.fuelling = a_fuelling;
        
        // run reads the fuelling field, so it is assigned before the thread starts.
        Thread tx = new Thread(this, "addFuellingRequest");
        tx.setPriority(Thread.MIN_PRIORITY);
        tx.start();
    }

    @Override
    public void run() {
        final SimpleResultCallback callback = new SimpleResultCallback();
        callback.onOperation(ResponseListener.Operation.CREATE_FUELLING);
        // The observer is attached before the post, so a result delivered during the call is not
        // missed.
        callback.addObserver(this);

        final XmlBuilder builder = new XmlBuilder();
        builder.appendFuelling(fuelling);

        post("/fuellings", builder.toXmlString(), callback, true);
    }

    @Override
    public void update(Observable observable, Object data) {
        // setChanged is required, because notifyObservers does nothing unless the object is marked
        // changed.
        setChanged();
        notifyObservers(data);
    }
}
