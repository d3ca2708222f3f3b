/*
 * Creates an account on a background thread. startSignUp stores the credentials and starts a
 * minimum-priority thread whose run posts the account XML to /accounts. One SignUpResponse is kept
 * for the life of this object, and update passes its notices to this request's observers,
 * including those of the automatic sign-in it starts.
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
 * Make sign-up request to server in order to create new user.
 */
public class SignUpRequest extends ApiClient implements Runnable, Observer {
    /**
     * Response handler.
     */
    private final SignUpResponse signUpResponse = new SignUpResponse();
    /**
     * User name.
     */
    private String username;
    /**
     * Password.
     */
    private String password;

    public SignUpRequest() {
        super(ServiceBinder.getInstance());
    }

    public void startSignUp(String a_username, String a_password){
        username = a_username;
        password = a_password;

        Thread thread = new Thread(this, "signUpRequest");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    public void run() {
        signUpResponse.onOperation(Operation.SIGN_UP);
        // java.util.Observable ignores an observer that was already added, so repeated runs do not
        // duplicate notices.
        signUpResponse.addObserver(this);
        XmlBuilder builder = new XmlBuilder();
        builder.appendAccount(username, password);

        try {
            // If clearing the cookie fails, the sign-up is still posted, so observers hear the
            // outcome.
            host.setCookie("", 0L);
        } catch(Exception e) {
            Logger.logWarning("Exception: " + e.getMessage());
        }

        post("/accounts", builder.toXmlString(), signUpResponse, false);
    }

    @Override
    public void update(Observable a_notifier, Object a_data) {
        setChanged();
        notifyObservers(a_data);
    }
}
