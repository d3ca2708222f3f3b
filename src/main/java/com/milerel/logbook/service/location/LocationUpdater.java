package com.milerel.logbook.service.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.milerel.logbook.util.Logger;

import java.util.Observable;

/**
 * Observable listener and notifier for location change events.
 */
public class LocationUpdater extends Observable implements LocationListener {

    /**
     * Starts at -1 so the first status is always logged. After that only changes are logged.
     */
    private int lastStatus = -1;

    // forward the new location to the observers
    @Override
    public void onLocationChanged(Location newLocation) {
        // check we have valid location
        if (newLocation != null) {
            // send notification about location change
            setChanged();
            notifyObservers(newLocation);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.logDebug("a_provider: " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.logDebug("a_provider: " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (status != lastStatus) {
            lastStatus = status;
            Logger.logDebug("a_provider: " + provider + ", a_status: " + LocationController.statusToText(status));
        }
    }
}
