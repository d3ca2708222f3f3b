/*
 * Waits for a shake from a ShakeDetector before moving on. A shake leads to BluetoothState, an
 * unavailable sensor fails the state, and a sensor error completes it with no next state. Every
 * exit stops and clears the detector first.
 */
package com.milerel.logbook.service.states;

import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.motion.ShakeDetector;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.service.state.EventListener2.Event;
import com.milerel.logbook.util.Logger;

public class WaitShakeState extends ServiceState implements ShakeDetector.ShakeCallback, ServiceState.StateListener {
	
	/**
	 * The field is static, so the detector is shared across instances; while one exists, a later
	 * start neither broadcasts nor starts another.
	 */
	private static ShakeDetector shakeDetector;
	
	public WaitShakeState() {
	}

	@Override
	public void start(StateHost host) {
		enter(host, StateId.WAIT_SHAKE);
	}

	@Override
	public StateId getStateId() {
		return stateId;
	}

	@Override
	public void start() {
        synchronized (this) {
            if (shakeDetector == null) {
				// The trouble code broadcast goes out only when a new detector is created.
				LogbookService.sendTroubleCodesBroadcast(TripState.getMarkerTotal());
                shakeDetector = new ShakeDetector(this);
                shakeDetector.start(host.getContext());
            }
        }
	}

	@Override
	public void dispatchEvent(final Event event, final String value) {
		// Every step receives each event, in list order.
		for(final EventListener2 listener : steps) {
			listener.onEvent(event, value);
		}
	}

	@Override
	public String getEventText(final Event event) {
		for(final EventListener2 listener : steps) {
			final String value = listener.onDataSent(event);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	@Override
	public void stop() {
		stopShakeDetector();
		exit();
	}

	@Override
	public void onShake() {
		stopShakeDetector();
		complete(new BluetoothState(1));
	}

	@Override
	public void onSensorUnavailable() {
		Logger.logDebug();
		stopShakeDetector();
		fail(-108);
	}

	@Override
	public void onSensorError() {
		stopShakeDetector();
		complete(null);
	}

	private void stopShakeDetector() {
		if(shakeDetector != null) {
			shakeDetector.stop();
			// Clearing the field lets the next start create and start a fresh detector.
			shakeDetector = null;
		}
	}
}
