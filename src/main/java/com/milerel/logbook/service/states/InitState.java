/*
 * Runs the one-time setup steps after the connection and then completes to ReadState.
 * start(StateHost) builds the step list only once. When the OBD link is ready, or when no
 * connection instance exists, the list is MetaInitState and FotaUpdater, plus SupportedPidsReader
 * and MetaRequestTask in mode two. Otherwise it is ObdInitializer, PidScanner and VinReadTask.
 * start() resets and ticks the first step. Each step reports back through onStepSucceeded, which
 * moves to the next step, or through onStepFailed, which fails the state with -103.
 */
package com.milerel.logbook.service.states;

import android.content.Context;

import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.SettingsStore;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.location.LocationController;
import com.milerel.logbook.service.state.ReadTask;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.service.state.EventListener2.Event;
import com.milerel.logbook.service.state.ObdInitializer;
import com.milerel.logbook.service.state.PidScanner;
import com.milerel.logbook.service.state.VinReadTask;
import com.milerel.logbook.service.ecu.reader.FotaUpdater;
import com.milerel.logbook.service.ecu.reader.MetaInitState;
import com.milerel.logbook.service.ecu.reader.MetaRequestTask;
import com.milerel.logbook.service.ecu.reader.SupportedPidsReader;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

class InitState extends ServiceState implements ServiceState.StateListener, ReadTask.ReaderCallback {

	@Override
	public void start(StateHost host) {

		super.enter(host, StateId.INIT);

		// The guard keeps the existing steps when the same instance is entered again.
		if(steps.isEmpty()){

			// Defaults to true, so the first branch is used when there is no connection instance
			// at all.
			boolean ready = true;
			ObdConnection obd = ObdConnection.getInstance();

			if(obd != null)
				ready = obd.isReady();

			if(ready) {		
				
				steps.add(new MetaInitState(this));
				steps.add(new FotaUpdater(this));
				
				if(SettingsStore.isModeTwo()) {
					
					steps.add(new SupportedPidsReader(this));
					steps.add(new MetaRequestTask(this));
				}
				
			} else {

				steps.add(new ObdInitializer(this));
				steps.add(new PidScanner(this));
				steps.add(new VinReadTask(this));				
			}					
		}	
	}	

	@Override
	public StateId getStateId() {
		return stateId;
	}

	@Override
	public void start() {

		LogbookService.updateNotificationState(2);

		// An empty step list fails the state with -102.
		currentStep = 0;

		if (currentStep < steps.size()) {
			steps.get(currentStep).reset();
			steps.get(currentStep).tick();
		} else {
			super.fail(-102);
		}
	}

	@Override
	public void dispatchEvent(Event eventId, String value) {		

		// A PROGRESS value from 1 to 99 is sent as action 404 with the value. Any other value,
		// including 0 and 100, is sent as 401.
		if(eventId == Event.PROGRESS) {

			int val = AppUtils.parseInt(value);

			if(val > 0 && val < 100) {
				LogbookService.sendSubTypeAction(404, val, 0, "");			
			} else {
				LogbookService.sendSubTypeAction(401, 0, 0, "");
			}
		}

		// Every step also receives every event, including PROGRESS.
		for (EventListener2 step : steps) {
			step.onEvent(eventId, value);			
		}
	}

	@Override
	public String getEventText(Event eventId) {

		String result = null;		

		for (EventListener2 step : steps) {

			// Steps are asked in list order, and the first non-null answer is returned.
			result = step.onDataSent(eventId);

			if(result != null)
				break;
		}

		return result;
	}

	@Override
	public void stop() {

		// Every step is stopped, whether or not it ever ran.
		for (int i = 0; i < steps.size(); i++) {
			steps.get(i).stop();
		}

		super.exit();		
	}

	@Override
	public Context getContext() {
		return host.getContext();
	}

	@Override
	public void handleEvent(Event eventId, String value) {		
		dispatchEvent(eventId, value);
	}

	@Override
	public String getValue(Event eventId) {
		return getEventText(eventId);
	}

	@Override
	public LocationController getPendingCommand() {		
		// This state provides no location controller, so steps get null here.
		return null;
	}

	@Override
	public void onStepFailed(String message) {

		Logger.logDebug("STEP: " + message + ", m_stepIndex: " + currentStep);
		LogbookService.updateNotificationState(1);

		super.fail(-103);
	}

	@Override
	public void onStepSucceeded() {

		// Example: with three steps, the third success makes currentStep 3, which is not below 3.
		// The trouble code broadcast is then sent and the state completes to ReadState.
		currentStep++;

		if (currentStep < steps.size()) {

			steps.get(currentStep).reset();
			steps.get(currentStep).tick();

		} else {

			LogbookService.sendTroubleCodesBroadcast(TripState.getMarkerTotal());			
			super.complete(new ReadState());
		}
	}

	@Override
	public void onAborted() {
		// An aborted step ends the state through the host at once, without stopping the other
		// steps.
		host.onExit();
	}
}
