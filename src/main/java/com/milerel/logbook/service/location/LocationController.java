/*
 * Process-wide singleton around the system LocationManager. One LocationUpdater is registered as
 * the GPS listener, and callers subscribe Observers to it, so each location fix is passed on to
 * every added observer. startUpdates registers that listener once, guarded by updatesRequested;
 * stopUpdates unregisters it and clears the flag, so a later start registers again. The update and
 * proximity-alert methods check both coarse and fine location permission before calling the
 * manager; when either is missing they show dialog 206 and call LogbookService.disable(3).
 * statusToText turns provider status codes into log text for LocationUpdater.
 */
package com.milerel.logbook.service.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.location.LocationProvider;

import androidx.core.content.ContextCompat;

import com.milerel.logbook.R;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.util.Logger;

import java.util.Observer;

public final class LocationController {

    /**
     * Created lazily by the first getInstance call; later calls return the same object and ignore
     * their context argument.
     */
    private static LocationController instance = null;

    /**
     * Guards creation so that two threads making the first call at once still produce a single
     * instance.
     */
    private static final Object lock = new Object();

    /**
     * Reference to the LocationManager object instance
     */
    private final LocationManager locationManager;

    /**
     * Reference to the LocationUpdater listener object
     */
    private final LocationUpdater updateListener;

    /**
     * Set to true only after requestLocationUpdates returns without an exception. It stops
     * startUpdates from registering the listener a second time, and it is reset to false by
     * stopUpdates and by each failure path.
     */
    private boolean updatesRequested;

    /**
     * isGpsEnabled is called for its side effect and its result is ignored: if the GPS provider is
     * off, or there is no manager, dialog 203 is shown as soon as the instance is created.
     */
    private LocationController(Context context) {
        // Initialize instance members
        this.updateListener = new LocationUpdater();
        //
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //
        isGpsEnabled();
    }

    // service the instance
    public static LocationController getInstance(Context context) {
        // Logs on every call, not only on the call that creates the instance.
        Logger.logDebug("LocationController.INSTANTIATE");
        //
        synchronized (lock) {
            if (instance == null) {
                instance = new LocationController(context);
            }
        }
        return instance;
    }

    /**
     * Returns true only when the manager exists and the GPS provider is enabled. In every other
     * case it also shows dialog 203, so each call from startUpdates while GPS is off prompts the
     * user again.
     */
    public boolean isGpsEnabled() {
        if (locationManager != null) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        }
        // we need to enable GPS in system preferences
        LogbookService.showDialog(203);
        return false;
    }

    public void addObserver(Observer observer) {
        if (updateListener != null) {
            updateListener.addObserver(observer);
        }
    }

    public void removeObserver(Observer observer) {
        if (updateListener != null) {
            updateListener.deleteObserver(observer);
        }
    }

    public void clearObservers() {
        if (updateListener != null) {
            updateListener.deleteObservers();
        }
    }

    /**
     * Permissions are checked first on every call because they can change while the app runs. If
     * either one is missing, the flag is cleared, so a later call can still register once the
     * permissions are granted.
     */
    public void startUpdates(Context context) {
        // check permissions, permissions can be changed during app life-cycle
        if ((ContextCompat.checkSelfPermission(context, Manifest.permission
                .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(context, Manifest.permission
                .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            LogbookService.showDialog(206);
            LogbookService.disable(3);
            updatesRequested = false;
            return;
        }
        // prepare for GPS enabling if available
        if (!updatesRequested && locationManager != null) {
            if (isGpsEnabled()) {
                try {
                    // A 1000 ms interval and a 0 distance ask for a fix about every second,
                    // whether the device moves or not.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, // timing
                            0.0F, // distance
                            updateListener);
                    // Set the flag indicating that the updates have been requested
                    updatesRequested = true;
                } catch (IllegalArgumentException e) {
                    // The flag stays false, so the next startUpdates tries again. Only when the
                    // device has no GPS hardware is the flag action sent and disable(2) called.
                    Logger.logWarning("Exception: " + e.getMessage());
                    updatesRequested = false;
                    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
                        LogbookService.sendFlagAction(R.string.common_no_gps_hw, true);
                        LogbookService.disable(2);
                    }
                }
            } else {
                // we need to enable GPS in system preferences
                Logger.logWarning("GPS provider is not enabled");
                updatesRequested = false;
            }
        }
    }

    /**
     * The flag is cleared on every path, including a null manager or missing permissions, so a
     * following startUpdates always attempts to register.
     */
    public void stopUpdates(Context context) {
        // remove GPS updates listener
        if (locationManager != null) {
            Logger.logDebug("Disabling GPS..");
            //
            if ((ContextCompat.checkSelfPermission(context, Manifest.permission
                    .ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(context, Manifest.permission
                    .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                // try to unregister listener
                try {
                    locationManager.removeUpdates(updateListener);
                } catch (Exception e) {
                    Logger.logWarning("Exception: " + e.getMessage());
                }
            } else {
                LogbookService.showDialog(206);
                LogbookService.disable(3);
            }
        }
        updatesRequested = false;
    }

    /**
     * Exceptions from the manager are only logged, so the caller gets no sign that the alert was
     * not added.
     */
    public void addProximityAlert(Context context, double latitude, double longitude, float radius, long expiration,
                                  PendingIntent proximityIntent) {
        if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
                .PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)) {
            try {
                locationManager.addProximityAlert(latitude, longitude, radius, expiration, proximityIntent);
            } catch (Exception e) {
                Logger.logWarning("Exception: " + e.getMessage());
            }
        } else {
            LogbookService.showDialog(206);
            LogbookService.disable(3);
        }
    }

    public void removeProximityAlert(Context context, PendingIntent proximityIntent) {
        if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
                .PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)) {
            try {
                locationManager.removeProximityAlert(proximityIntent);
            } catch (Exception e) {
                Logger.logWarning("Exception: " + e.getMessage());
            }
        } else {
            LogbookService.showDialog(206);
            LogbookService.disable(3);
        }
    }

    /**
     * Maps the three LocationProvider status constants to text; any other value gives "UNKNOWN
     * REASON".
     */
    static String statusToText(int status) {
        if (status == LocationProvider.AVAILABLE) {
            return "AVAILABLE";
        }
        if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            return "TEMPORARILY UNAVAILABLE";
        }
        if (status == LocationProvider.OUT_OF_SERVICE) {
            return "OUT OF SERVICE";
        }
        return "UNKNOWN REASON";
    }
}
