/*
 * Base class for the service states. It holds the shared step list, the step and slot cursors, and
 * the host. Subclasses call enter first and then report one outcome through complete or fail. Both
 * share the completed flag, so only the first outcome reaches the host. exit notifies onExit
 * without touching that flag.
 */
package com.milerel.logbook.service.states;

import android.content.Context;

import com.milerel.logbook.service.location.LocationController;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.service.state.EventListener2.Event;
import com.milerel.logbook.util.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class ServiceState {

	public interface StateListener {

		String getEventText(Event eventId);

		void start(StateHost host);

		void start();

		void stop();

		void dispatchEvent(Event eventId, String value);

		StateId getStateId();
	}

	public interface StateHost {

		void onStateComplete(StateListener reader);

		void onFail(int errorId);

		void onExit();
		
		void onRestart();
		
		LocationController getLocationController();

		Context getContext();			
	}

	public enum StateId {
		NONE, SLEEP, RECOGNIZE, WAIT_SHAKE, CONNECT_BT, INIT, READ, OLD_TRIPS
	}

	StateId stateId = StateId.NONE;
	final List<EventListener2> steps = new ArrayList<EventListener2>();
	/**
	 * -1 means no step is active. Subclasses set it when they start or stop.
	 */
	int currentStep = -1;
	int slotIndex = -1;
	protected StateHost host;
	/**
	 * Never reset, so an instance reports at most one completion or failure in its lifetime.
	 */
	private boolean completed;	

	void enter(StateHost host, StateId id) {

		this.host = host;
		this.stateId = id;
	}

	void exit() {

		// Before enter the host is null, and the call is dropped.
		if(host != null)
			host.onExit();
	}

	void complete(StateListener s) {

		if(!completed) {

			completed = true;			

			if(host != null)
				host.onStateComplete(s);
		} else {
			// A second complete or fail is logged and not passed to the host.
			Logger.logWarning("STATE completed twice!");
		}
	}

	void fail(int i) {

		if(!completed) {

			completed = true;			

			if(host != null)
				host.onFail(i);
		} else {
			Logger.logWarning("STATE completed twice!");
		}
	}	
}
