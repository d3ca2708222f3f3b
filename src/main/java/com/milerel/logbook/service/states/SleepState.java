/*
 * Asks the service to schedule sleep when started, then waits for a SLEEP_DONE event and hands
 * over to WaitShakeState; all other events are ignored.
 */
package com.milerel.logbook.service.states;

import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.service.state.EventListener2.Event;

public class SleepState extends ServiceState implements ServiceState.StateListener {

	public SleepState() {
	}

	@Override
	public void start(StateHost host) {
		enter(host, StateId.SLEEP);
	}
	
	@Override
	public StateId getStateId() {
		return stateId;
	}

	@Override
	public void start() {
		LogbookService.scheduleSleep();
	}

	@Override
	public void dispatchEvent(final Event event, final String value) {
		if(event == Event.SLEEP_DONE) {
			complete(new WaitShakeState());
		}
	}

	@Override
	public String getEventText(final Event event) {
		// The first step that returns non-null text answers.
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
		exit();
	}
}
