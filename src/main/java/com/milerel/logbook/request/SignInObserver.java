/*
 * Performs a silent sign-in again using the stored credentials and acts on its outcome.
 * checkAutoSignIn reads the configured state and the credentials from the service, then starts a
 * SignInRequest with this object as its observer. update handles the results: command 3 stores the
 * app version label and applies any pending dongle, command 4 logs the failure, and command 2
 * needs no action. A service exception reports a lost connection and stops the sign-in.
 */
package com.milerel.logbook.request;

import android.content.Context;

import com.milerel.logbook.UiSettings;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.activity.welcome.CarDongleSetup;
import com.milerel.logbook.feed.model.TripSnapshot;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.util.Observable;
import java.util.Observer;

public class SignInObserver implements Observer {

    private final Context context;

    public SignInObserver(Context a_context) {
        this.context = a_context;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only CommandMessages coming from a SignInRequest are handled, and anything else is only
        // logged.
        if ((arg instanceof CommandMessage) && (o instanceof SignInRequest)) {
            final CommandMessage message = (CommandMessage)arg;

            switch (message.getCommand()) {
                // Command 2, the end of the whole sequence, needs no action here.
                case 2:
                    break;

                case 3:
                    Logger.logDebug("Auto re-sign in succeed!");

                    final String versionName = AppUtils.getAppVersion(context);
                    UiSettings.setLabel(context, versionName);

                    String carName;
                    String bleMac;
                    try {
                        carName = ServiceBinder.getService().getPendingCarName();
                        bleMac = ServiceBinder.getService().getPendingDongleMac();
                    } catch (Exception e) {
                        Logger.logWarning("Exception: " + e.getMessage());
                        // If the pending values cannot be read, the dongle step is skipped.
                        return;
                    }

                    // Only the dongle address is checked, so an empty car name is still passed on.
                    if (!AppUtils.isNullOrEmpty(bleMac)) {
                        CarDongleSetup carSetup = new CarDongleSetup(carName, bleMac);
                        carSetup.assignDongle();
                    }

                    break;

                case 4:
                    final TripSnapshot snapshot = (TripSnapshot)message.getPayload();
                    // A failure message with no payload logs nothing.
                    if (snapshot != null) {
                        Logger.logWarning("reason: " + snapshot.getLabel() + ", reason id" + snapshot.getSecond());
                    }
                    break;

                default:
                    Logger.logWarning("Unknown command");
                    break;
            }
        } else {
            Logger.logWarning("Unknown object");
        }
    }

    public void checkAutoSignIn() {
        boolean signedIn;
        try {
            signedIn = ServiceBinder.getService().isConfigured();
        } catch (Exception e) {
            Logger.logWarning("Exception: " +e.getMessage());
            ServiceBinder.onConnectionLost();
            return;
        }

        // When the service is not configured, no request is made and no message will arrive.
        if (signedIn) {
            final String email;
            final String password;
            try {
                email = ServiceBinder.getService().getUserName();
                password = ServiceBinder.getService().getPassword();
            } catch (Exception e) {
                Logger.logWarning("Exception: " +e.getMessage());
                ServiceBinder.onConnectionLost();
                return;
            }

            final SignInRequest signInRequest = new SignInRequest();
            signInRequest.addObserver(this);
            signInRequest.startSignIn(email, password);
        }
    }
}
