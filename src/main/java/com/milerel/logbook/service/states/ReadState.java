/*
 * Service state that runs the trip reading steps in a loop and shuts them down in a fixed slot
 * order. start(StateHost) builds the steps once, choosing the set by whether the OBD link is ready
 * and by settings mode, and records each step's stop slot in slotMap. start() runs the steps in
 * list order through onStepSucceeded. When the list finishes it updates the engine status and runs
 * again while the service is enabled. stop() walks the slots from 0: runCurrentSlot stops that
 * slot's step and onAborted advances to the next slot. After slot 6 the state settles any pending
 * read and then exits or asks the host to restart.
 */
package com.milerel.logbook.service.states;

import android.content.Context;

import com.milerel.logbook.service.AutoRecordController;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.ServiceStatus;
import com.milerel.logbook.service.SettingsStore;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.ecu.reader.CarSelector;
import com.milerel.logbook.service.ecu.reader.FlashReader;
import com.milerel.logbook.service.ecu.reader.ObdTripRecorder;
import com.milerel.logbook.service.ecu.reader.TripRecorder;
import com.milerel.logbook.service.location.LocationController;
import com.milerel.logbook.service.state.ReadTask;
import com.milerel.logbook.service.state.CarMatchState;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.service.state.EventListener2.Event;
import com.milerel.logbook.service.state.GpsTracker;
import com.milerel.logbook.service.state.LocationStep;
import com.milerel.logbook.service.state.ObdReader;
import com.milerel.logbook.service.state.TripSender;
import com.milerel.logbook.service.state.WatchdogTask;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.util.Arrays;

public class ReadState extends ServiceState implements ServiceState.StateListener, ReadTask.ReaderCallback {

	// Index into steps for each stop slot; steps are stopped slot by slot.
	private final int[] slotMap = new int[7];

	/**
	 * Returned for HAS_TRIP queries and set only by finishRead.
	 */
	private boolean tripFound;
	/**
	 * Set by a SPLIT_TRIP event. It is read in finishRead and once more after the last slot in
	 * onAborted.
	 */
	private boolean splitTrip;
	/**
	 * Stays true when no connection instance exists.
	 */
	private boolean bluetoothConnected = true;
	/**
	 * Set on the first start() outside modes three and four. After the last slot, onAborted clears
	 * it and runs a final finishRead(false).
	 */
	private boolean awaitingRecover;

	public ReadState() {

		// -1 marks a slot with no step, and runCurrentSlot exits when it reaches one.
		Arrays.fill(slotMap, -1);		
	}

	@Override
	public void start(StateHost host) {

		super.enter(host, StateId.READ);

		getPendingCommand().isGpsEnabled();

		if (!SettingsStore.isModeThreeOrFour()) {
			
			TripState.getTripRecord().setDirty(false);		
		}		

		if (steps.isEmpty()) {					

			ObdConnection obd = ObdConnection.getInstance();

			if(obd != null)
				bluetoothConnected = obd.isReady();

			// Slots 0 and 1 are the same in every branch. Example for the ready classic branch:
			// steps run in registration order, but stop in slot order: watchdog, location, GPS,
			// OBD recorder, trip recorder, sender, car selector.
			registerStep(new WatchdogTask(this), 0);
			registerStep(new LocationStep(this), 1);
			
			if(bluetoothConnected) {
				
				if(SettingsStore.isModeThreeOrFour()) {

					if (SettingsStore.isModeFour()) {
						// Mode four fails here with only the slot 0 and 1 steps registered. Slot 2
						// stays -1, so a later stop exits there.
						super.fail(-107);
					} else {						
						registerStep(new TripSender(this), 4);
						registerStep(new CarSelector(this), 5);
						registerStep(new FlashReader(this), 2);
						registerStep(new TripRecorder(this), 3);
					}				
				} else {			
					
					registerStep(new TripSender(this), 5);
					registerStep(new CarSelector(this), 6);
					registerStep(new com.milerel.logbook.service.state.TripRecorder(this), 4);
					registerStep(new ObdTripRecorder(this), 3);
					registerStep(new GpsTracker(this), 2);
				}				
			} else {
				
				registerStep(new TripSender(this), 5);
				registerStep(new CarMatchState(this), 6);
				registerStep(new com.milerel.logbook.service.state.TripRecorder(this), 4);
				registerStep(new ObdReader(this), 3);
				registerStep(new GpsTracker(this), 2);
			}			
		}
	}

	@Override
	public StateId getStateId() {
		return stateId;
	}

	@Override
	public void start() {

		currentStep = 0;

		if (currentStep < steps.size()) {

			steps.get(currentStep).reset();
			steps.get(currentStep).tick();

			// Only the first start() evaluates this. The restarts from onStepSucceeded skip it.
			if(!awaitingRecover) {

				awaitingRecover = !SettingsStore.isModeThreeOrFour();				

				// A trip record that is already dirty is reported as found immediately.
				if(TripState.getTripRecord().isDirty()){
					
					LogbookService.updateNotificationState(3);
					finishRead(true);					
				}	
			}

		} else {
			
			LogbookService.updateNotificationState(1);
			super.fail(-104);
		}
	}

	@Override
	public void dispatchEvent(Event eventId, String arg) {

		// The split is recorded before the steps see the event.
		if(eventId == Event.SPLIT_TRIP)
			splitTrip = true;

		for (EventListener2 step : steps) {
			step.onEvent(eventId, arg);			
		}
	}

	@Override
	public String getEventText(Event eventId) {

		String result = null;

		// HAS_TRIP is answered from tripFound without asking the steps.
		if (eventId == Event.HAS_TRIP) {

			result = String.valueOf(tripFound);

		} else {
			for (EventListener2 step : steps) {

				result = step.onDataSent(eventId);

				if(result != null)
					break;
			}
		}

		return result;
	}

	@Override
	public void stop() {

		// -1 makes onStepSucceeded ignore results from steps that are still running during
		// shutdown.
		currentStep = -1;
		// Shutdown starts from slot 0.
		slotIndex = 0;

		runCurrentSlot();
	}

	@Override
	public Context getContext() {
		return host.getContext();
	}

	@Override
	public LocationController getPendingCommand() {
		return host.getLocationController();
	}

	@Override
	public void handleEvent(Event eventId, String value) {

		if (eventId == Event.HAS_TRIP) {
			// HAS_TRIP from a step is handled here and is not forwarded to the other steps.
			finishRead(AppUtils.parseBoolean(value));
		} else {
			dispatchEvent(eventId, value);
		}
	}

	@Override
	public String getValue(Event eventId) {

		return getEventText(eventId);
	}	


	@Override
	public void onStepSucceeded() {
		
		// Results are ignored after stop or onStepFailed, since both set currentStep to -1.
		if(currentStep > -1) {

			currentStep++;
			
			if (currentStep < steps.size()) {

				steps.get(currentStep).reset();
				steps.get(currentStep).tick();

			} else {																

				// Example: rideCount 5 and rideErrors 2 give "5 read (Missed: 2)".
				String status = String.valueOf(TripState.rideCount) + " read";

				if(TripState.rideErrors > 0) {
					status+= " (Missed: " + TripState.rideErrors + ")"; 
				}
				
				ServiceStatus.setEngineStatus(status, 1);					

				if(SettingsStore.isServiceEnabled()) {
					// Runs the whole list again from step 0.
					start();
				} else {

					LogbookService.updateNotificationState(1);
					super.fail(-105);
				}
			}
		}		
	}

	@Override
	public void onStepFailed(String goo) {

		Logger.logDebug("STEP: " + goo + ", m_stepIndex: " + currentStep);
		// Stops onStepSucceeded from advancing any further.
		currentStep = -1;

		LogbookService.updateNotificationState(1);
		super.fail(-106);		
	}

	@Override
	public void onAborted() {

		// Example: slotIndex 6 becomes 7, which equals the slot count, so the final handling runs.
		slotIndex++;

		if (slotIndex < slotMap.length) {

			runCurrentSlot();

		} else {

			if(awaitingRecover) {

				awaitingRecover = false;
				LogbookService.updateNotificationState(1);
				finishRead(false);					
				LogbookService.sendTroubleCodesBroadcast(TripState.getMarkerTotal());
			} 

			if(splitTrip) {
				
				splitTrip = false;				
				
				// A split trip restarts only without a ready link. With one, the state exits.
				if(!bluetoothConnected)
					host.onRestart();
				else
					super.exit();

			} else {
				
				super.exit();
			}			
		}
	}

	private void finishRead(boolean hasTrip) {

		tripFound = hasTrip;
		LogbookService.sendResetView();

		// The split-trip button is unblocked only for a found trip that is not a split.
		if (hasTrip && !splitTrip) {
			AutoRecordController.setSplitBlocked(false);
		} else {
			AutoRecordController.update();
		}

		ServiceStatus.updateStatus(null);
	}

	private void registerStep(EventListener2 step, int slot) {

		int index = steps.size();
		// Steps run in registration order, while slotMap gives their stop order. Registering a
		// second step for the same slot overwrites the first index.
		slotMap[slot] = index;
		steps.add(step);
	}

	private void runCurrentSlot() {

		// A slot with no valid index exits at once, so any later slots are not stopped.
		if (slotMap[slotIndex] > -1 && slotMap[slotIndex] < steps.size())
			steps.get(slotMap[slotIndex]).stop();
		else
			super.exit();
	}
}
