/*
 * Runs as one step in a step list and coordinates position requests for the current trip through a
 * small state flag. onEvent records the RPM state and postponement counts, and update receives
 * Location fixes from the owner's LocationController. tick decides whether to ask the current
 * DataSink for an existing position or to requeue the selected one.
 */
package com.milerel.logbook.service.state;

import android.location.Location;

import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.notification.DataSink;
import com.milerel.logbook.util.AppUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * Every tick reports success. While the car is not connected and RPM is non-zero, it drives
 * location requests for a trip that has a car id, if the network is up.
 */
public class LocationStep extends ReadTask implements EventListener2, Observer {

	private boolean rpmNonZero;
	private int postponeCount;

	/**
	 * The flag is 0 before any request, 1 while a request is outstanding or postponed, and 2 once
	 * a usable fix has been stored in the current trip.
	 */
	private int locationState = 0;
	
	public LocationStep(ReaderCallback a_owner) {
		init(a_owner);
		// The owner must return a non-null controller, because the constructor registers on it
		// right away.
		a_owner.getPendingCommand().addObserver(this);
	}

	@Override
	public void tick() {
		// For example, a postpone value of "3" skips the request logic on the next three ticks,
		// while each of those ticks still reports success.
		if(postponeCount > 0) {
			--postponeCount;
		} else {
			if (!TripState.isConnected() && rpmNonZero
					&& TripState.getTripRecord().getCarId() > 0
					&& LogbookService.isNetworkConnected()) {
				DataSink current = LogbookService.getCurrentTrip();
				if (current != null) {
					// State 1 sends nothing, so only a new fix from update, which moves the flag
					// to 2, makes a later tick requeue.
					if(locationState == 0) {
						locationState = 1;
						current.requestExisting();
					} else if(locationState == 2 ) {
						current.requeueSelected();
					}
				} else {
					locationState = 1;
				}
			}
		}
		super.succeed();
	}

	@Override
	public void stop() {
		// The trip is ended and the observer removed before the abort is reported, so no further
		// fixes arrive here.
		LogbookService.finishTrip();
		listener.getPendingCommand().removeObserver(this);
		super.abort();
	}

	@Override
	public void onEvent(Event event, final String value) {
		if(event == Event.POSTPONE_NOTIFICATIONS) {
			this.postponeCount = AppUtils.parseInt(value);
			locationState = 1;
		} else if(event == Event.RPM_IS_NON_ZERO) {
			this.rpmNonZero = AppUtils.parseBoolean(value);
		}
	}

	@Override
	public String onDataSent(Event arg0) {
		return null;
	}
	
	@Override
	public void update(Observable observable, Object a_what) {
		// The cast requires the controller to notify with a Location argument.
		Location loc = (Location)a_what;
		double lat = loc.getLatitude(), lng = loc.getLongitude();
        // Only fixes with a non-zero latitude or longitude are stored.
        if(lat != 0 || lng != 0) {
            final DataSink current = LogbookService.getCurrentTrip();
            if(current != null) {
	            current.setLastLocation(lat, lng);
	            locationState = 2;
            } else {
            	locationState = 1;
            }
        }
	}
}
