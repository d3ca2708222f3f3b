/*
 * Signs a user in on a background thread. startSignIn stores the credentials and starts a
 * minimum-priority thread whose run clears the session cookie in the bound service and then posts
 * the user XML to /users/sign_in. Each attempt gets a fresh SignInResponse, and update forwards
 * its notices to this request's observers, including those from the driver request it chains.
 */
package com.milerel.logbook.request;

import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.protocol.ApiClient;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;
import com.milerel.logbook.service.xml.XmlBuilder;
import com.milerel.logbook.util.Logger;

import java.util.Observable;
import java.util.Observer;

/**
 * This request sign-in user to server.
 */
public class SignInRequest extends ApiClient implements Runnable, Observer {
    /**
     * Users name.
     */
    private String username;
    /**
     * Users password.
     */
    private String password;

    public SignInRequest() {
        super(ServiceBinder.getInstance());
    }

    public void startSignIn(String a_username, String a_password){
        username = a_username;
        password = a_password;

        // The fields are set before start, and Thread.start guarantees the new thread sees them.
        Thread thread = new Thread(this, "signInRequest");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    public void run() {
        SignInResponse responseHandler = new SignInResponse();
        responseHandler.onOperation(Operation.SIGN_IN);
        responseHandler.addObserver(this);
        XmlBuilder builder = new XmlBuilder();
        builder.appendUser(username, password);

        try {
            // A failure to clear the cookie is logged and reported as a lost connection, but the
            // sign-in is still posted.
            ServiceBinder.getService().setSessionCookie("", 0L);
        } catch (Exception e) {
            Logger.logWarning("Exception: " + e.getMessage());
            ServiceBinder.onConnectionLost();
        }

        post("/users/sign_in", builder.toXmlString(), responseHandler, false);
    }

    @Override
    public void update(Observable a_request, Object a_data) {
        setChanged();
        notifyObservers(a_data);
    }
}
