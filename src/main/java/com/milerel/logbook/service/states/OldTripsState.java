/*
 * Works through leftover trip database files one at a time before moving on to the next service
 * state. collectOldTrips fills a queue of "trip_*.db" names, and openCurrentTrip loads the first
 * one into TripState and starts the car-matching, cloud or sender step. The step callbacks use
 * m_sendState to choose the next step, another pass over the same trip, or finishTrip. finishTrip
 * drops the first name, either deleting its file or counting it as a failure, then schedules the
 * next trip or posts a ProceedTask. start(StateHost) must run before start(), since it builds the
 * steps and stores the context that sendNextTrip needs.
 */
package com.milerel.logbook.service.states;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.ServiceStatus;
import com.milerel.logbook.service.SettingsStore;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.location.LocationController;
import com.milerel.logbook.service.state.CarMatchState;
import com.milerel.logbook.service.state.CloudStep;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.service.state.EventListener2.Event;
import com.milerel.logbook.service.state.ReadTask;
import com.milerel.logbook.service.state.TripSender;
import com.milerel.logbook.service.trip.TripDatabase;
import com.milerel.logbook.service.trip.TripSummary;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OldTripsState extends ServiceState implements ServiceState.StateListener, ReadTask.ReaderCallback {

    /**
     * This value matches no case in onStepSucceeded, so a step result that arrives after the queue
     * empties only resets the state to pending.
     */
    private static final int STATE_END = 5;
    
	private final List<String>	m_tripFileNames = new ArrayList<String>();
	private int m_failCount;
	/**
	 * Decides how the next step result is handled; the constants are distinct tags, not an ordered
	 * sequence.
	 */
	private int m_sendState = 0;
	private Handler m_handler;
	private final boolean m_autoStart;
	private Context m_context;
	
	private int m_oldStep = -1;
	private int m_userStep = -1;
	private int m_workerStep = -1;

	private static final int STATE_PENDING = 0;
	private static final int STATE_AFTER_OLD = 1;
	private static final int STATE_AFTER_NEW = 2;
	private static final int STATE_RETRY = 4;
	private static final int STATE_ALL_DONE = 3;
    /**
     * When the queue holds exactly this many names, finishTrip applies its flag-and-keep rule to
     * the first trip.
     */
    private final int a_countLimit;

	/**
	 * True while the first trip is loaded into TripState, so later passes reuse that record
	 * instead of reloading the file.
	 */
	private boolean a_tripReadyFlag;
	
	public OldTripsState(final boolean autoStart, final int count) {
		m_autoStart = autoStart;
		a_countLimit = count;
	}

	@Override
	public void start(final StateHost host) {
		enter(host, StateId.OLD_TRIPS);
    	// The steps are built only once and their indexes recorded, so restarting the state keeps
    	// the same step objects.
    	if(steps.isEmpty()) {
    		m_oldStep = steps.size();
    		steps.add(new CarMatchState(this));
    		m_userStep = steps.size();
    		steps.add(new CloudStep(this));
    		m_workerStep = steps.size();
    		steps.add(new TripSender(this));
    	}
        if(m_handler == null) {
        	m_handler = new Handler(Looper.getMainLooper());
        }
        m_context = host.getContext();
	}
	
	
	private class ProceedTask implements Runnable {
		@Override
		public void run() {
			// With auto-start the next state is always InitState. Otherwise the settings mode
			// chooses between Bluetooth and waiting for a shake.
			if(SettingsStore.isModeThreeOrFour()) {
				if(m_autoStart) {
					complete(new InitState());
				} else {
					complete(new BluetoothState(1));
				}
			} else {
				if(m_autoStart) {
					complete(new InitState());
				} else {
					complete(new WaitShakeState());
				}
			}
		}
	}
	
	@Override
	public StateId getStateId() {
		return stateId;
	}

	@Override
	public void start() {
		// Runs only when no trips are queued and no send is in progress. After failures,
		// ResetSendStateTask allows it again five minutes later.
		if(m_tripFileNames.isEmpty() && m_sendState == STATE_PENDING) {
			m_failCount = 0;
			sendNextTrip();
		}
		ServiceStatus.updateStatus(null);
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
		// The first step that returns non-null text answers, in list order.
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
	
	@Override
	public Context getContext() {
		return host.getContext();
	}

	@Override
    public void handleEvent(Event a_event, String a_value) {
        // The cloud step raises this event for certain create errors; the first trip is removed
        // from the queue and its file deleted.
        if (a_event == Event.REMOVE_OLD_TRIP) {
			Logger.logWarning("Driver id didn't match!");
			finishTrip(true, true);
		} else {
			dispatchEvent(a_event, a_value);
		}
    }

	@Override
	public String getValue(Event a_type) {
		return getEventText(a_type);
	}
    
	@Override
    public void onStepSucceeded() {
		switch (m_sendState) {
			// Car matching succeeded, so the same trip is examined again from the cached record.
			case STATE_AFTER_OLD:
				sendNextTrip();
				break;
			case STATE_AFTER_NEW:
				// The cloud upload succeeded, so the sender step runs next.
				startOtherUserStep();
				break;
			case STATE_RETRY:
				// The retry upload of an empty trip succeeded, so its file is deleted.
				finishTrip(true, false);
				break;
			case STATE_ALL_DONE:
				sendNextTrip();
				break;
			default:
				m_sendState = STATE_PENDING;	
				break;
		}
    }
    
	@Override
    public void onStepFailed(String a_tag) {
		Logger.logDebug("STEP: " + a_tag + ", m_sendState: " + m_sendState);
		switch (m_sendState) {
			case STATE_AFTER_OLD:
				Logger.logWarning("Local car not found!");
				// No car matched, so the trip is removed from the queue and its file deleted.
				finishTrip(true, true);
				break;
			case STATE_ALL_DONE:
				Logger.logWarning("Trip to other user!");
				// The sender failed. The trip leaves the queue but stays on disk as a counted
				// failure, unless the queue is at the count limit, in which case it is deleted.
				finishTrip(false, true);
				break;
			default:
				// The trip is kept on disk and counted as a failure; at the count limit its file
				// is also flagged.
				finishTrip(false, false);
				break;
		}
    }
    
	@Override
	public void onAborted() {
		exit();
	}

	private void sendNextTrip() {
		// Without a context from start(StateHost), no trip is read and the state moves on.
		if(m_context != null) {
			collectOldTrips(m_context);
			openCurrentTrip();
		} else {
			Logger.logWarning("No context!");
			m_handler.postDelayed(new ProceedTask(), 0);
		}
	}

	private void collectOldTrips(final Context context) {
		// The queue is refilled only when it is empty, so names already queued keep their order
		// across passes.
		if(m_tripFileNames.isEmpty()) {
		List<String> dbTripFiles = new ArrayList<String>();
		for(String file : context.databaseList()) {
			if (file.startsWith("trip_") && file.endsWith(".db")) {
				if(!dbTripFiles.contains(file)) {
					dbTripFiles.add(file);
				}
			}
		}
		if(dbTripFiles.isEmpty()) {
			ServiceStatus.setNetworkStatus("No old trips", 0);
			m_handler.postDelayed(new ProceedTask(), 0);
		} else {
			List<TripSummary> sortedList = new ArrayList<TripSummary>();
			for(String file : dbTripFiles) {
				TripDatabase  db = new TripDatabase();
				TripSummary rec = db.loadTrip(m_context, file);
				// Files whose record has no name go into the queue at once, ahead of all named
				// trips. The named trips follow in the order set by the TripSummary comparator.
				if(rec != null && !AppUtils.isNullOrEmpty(rec.getName())) {
					sortedList.add(rec);
				} else {
					Logger.logDebug("Found without tripId: " + file);
					m_tripFileNames.add(file);
				}
			}
			
			Collections.sort(sortedList, new TripSummary());
			for(TripSummary t : sortedList) {
				// The queued name is rebuilt from the trip name, so a name of "42" gives
				// "trip_42.db".
				String fileName = "trip_" + t.getName() + ".db"; 
				m_tripFileNames.add(fileName);
				Logger.logDebug("Found: " + fileName);
			}

		}
		}
	}
	
	private void openCurrentTrip() {
		if(!m_tripFileNames.isEmpty()) {
			TripDatabase trip1;
			TripSummary trip;
			// The first file is loaded only on the first pass for a trip; later passes reuse
			// TripState's record and detector.
			if(!a_tripReadyFlag) {
				trip1 = new TripDatabase();
				trip = trip1.loadTrip(m_context, m_tripFileNames.get(0));
				TripState.setTripDetector(trip1);
				if(trip != null) {
					// A trip that lacks either a driver id or a car id is deleted at once.
					if(trip.getDriverId() > 0 && trip.getCarId() > 0) {
						// A missing stop time is set to the start time and the flag is cleared, so
						// the trip can still be sent.
						if(trip.getStopTime().isEmpty()) {
							trip.setStopTime(trip.getStartTime());
							trip.setFlag(false);
						}
						// In settings modes three and four the record is copied into TripState's
						// existing record; otherwise TripState loads it.
						if(SettingsStore.isModeThreeOrFour()) {
							TripState.getTripRecord().copyFrom(trip, false);
						} else {
							TripState.loadTrip(trip);
						}
						
						a_tripReadyFlag = true;
					} else {	// delete the trip
						finishTrip(true, true);
						return;
					}
				}
			} else {
				trip = TripState.getTripRecord();
				trip1 = TripState.getTripDetector();
			}
			if(trip != null) {
				// With no OBD or GPS samples, a flagged trip is deleted. An unflagged one gets one
				// cloud pass in retry mode, which deletes it on success.
				if(trip1.getObdCount() <= 0 && trip1.getGpsCount() <= 0) { // empty trip
					if(trip.isFlag()) {
						finishTrip(true, false);
					} else {
						startCloudRetry();
					}
				} else if(trip.getCarId() <= 0) {
					startCarStep();
				} else {
					if(trip.isFlag()) {
						finishTrip(true, false);
					} else {
						startCloudStep();
					}
				}
			} else {
				// An unreadable file leaves the queue. Its file is deleted only when the database
				// reports it is not ready; otherwise it is kept and counted as a failure.
				boolean goNext = !trip1.isReady();
				Logger.logDebug("Could not open " + m_tripFileNames.get(0) + (goNext ? ", it will be deleted!" : ""));
				finishTrip(goNext, true);
			}
		}
	}
	
	private void startCarStep() {
		// The index checks skip the call if the steps have not been built. OLD_TRIPS_MODE is sent
		// before reset and tick.
		if(m_oldStep > -1 && m_oldStep < steps.size()) {
			m_sendState = STATE_AFTER_OLD;
			steps.get(m_oldStep).onEvent(Event.OLD_TRIPS_MODE, null);
			steps.get(m_oldStep).reset();
			steps.get(m_oldStep).tick();
		}
	}
	
	private void startCloudStep() {
		if(m_userStep > -1 && m_userStep < steps.size()) {
			m_sendState = STATE_AFTER_NEW;
			steps.get(m_userStep).reset();
			steps.get(m_userStep).tick();
		}
	}
	
	private void startOtherUserStep() {
		if(m_workerStep > -1 && m_workerStep < steps.size()) {
			m_sendState = STATE_ALL_DONE;
			steps.get(m_workerStep).onEvent(Event.OLD_TRIPS_MODE, null);
			steps.get(m_workerStep).reset();
			steps.get(m_workerStep).tick();
		}
	}
	
	private void startCloudRetry() {
		if(m_userStep > -1 && m_userStep < steps.size()) {
			m_sendState = STATE_RETRY;
			steps.get(m_userStep).reset();
			steps.get(m_userStep).tick();
		}
	}
	
	private void finishTrip(final boolean updateInfo, final boolean storeSkipped) {
		// Cleared first so that the next trip is loaded from its file.
		a_tripReadyFlag = false;
		boolean add = updateInfo;
		if(!m_tripFileNames.isEmpty()) {
			// Take a limit of 3 with three queued names. finishTrip(x, false) flags the first trip
			// in its file and keeps it as a counted failure, while finishTrip(x, true) deletes it.
			// Below the limit, only updateInfo decides.
			if(m_tripFileNames.size() == a_countLimit) {
				if(!storeSkipped) {
					TripDatabase db = new TripDatabase();
					TripSummary rec = db.loadTrip(m_context, m_tripFileNames.get(0));
					if(rec != null) {
						rec.setFlag(true);
						db.saveTrip(rec);
					}
				}
				add = storeSkipped;
			}
			final String path = m_tripFileNames.get(0);
			m_tripFileNames.remove(0);
			if(add) {
				// TripState is detached from the database before the database is deleted.
				TripState.setTripDetector(null);
				final TripDatabase db = new TripDatabase();
				if(db.openDatabase(m_context, path)) {
					db.delete(m_context);
				}
			} else {
				m_failCount++;
			}
		}
		if(m_tripFileNames.isEmpty()) {
			// Once the queue is empty, the session is reset if the last trip was deleted. The
			// status severity is 1 for a single failure and 2 for more, and then the state moves
			// on.
			if(add) {
				LogbookService.resetSession();
			}
			if(m_failCount > 0) {
				// 1000 * 60 * 5 = 300000 ms, which is five minutes before start() may send again.
				m_handler.postDelayed(new ResetSendStateTask(), 1000 * 60 * 5);
				ServiceStatus.setNetworkStatus("Old trips left (" + m_failCount + ")", 
						(m_failCount > 1) ? 2 : 1);
			} else {
				Logger.logDebug("Old trips done");
				ServiceStatus.setNetworkStatus("Old trips done", 0);
			}
			m_sendState = STATE_END;
			m_handler.postDelayed(new ProceedTask(), 0);
		} else {
			// The next trip starts 100 ms later from the handler instead of inside the current
			// callback chain.
			m_handler.postDelayed(new RetryTask(), 100);
			ServiceStatus.setNetworkStatus("Sending old trips (" + m_tripFileNames.size() + ")", 1);
		}
	}
	
	private class RetryTask implements Runnable {
		@Override
		public void run() {
			sendNextTrip();
		}
	}

	private class ResetSendStateTask implements Runnable {
		@Override
		public void run() {
			m_sendState = STATE_PENDING;
		}
	}
	
	@Override
	public LocationController getPendingCommand() {
		// Returns null, so a step that registers on the controller, as LocationStep does, cannot
		// run under this state.
		return null;
	}
}
