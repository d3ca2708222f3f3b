/*
 * Detects cruising from the three newest buffered samples: speed and distance values must both be
 * falling while the rate stays low. It records each cruising episode and its length on the trip
 * record, and raises the trip score offset while cruising lasts. Its two fields survive save and
 * load.
 */
package com.milerel.logbook.service.obd;

import com.milerel.logbook.service.TripState;
import com.milerel.logbook.util.StateStore;

class CruiseDetector
{
	/**
	 * Whether the previous update was cruising, so setCruising can tell a new episode from a
	 * continuing one.
	 */
	private boolean cruising;
	/**
	 * Qualifying samples since the last score increment; kept, not cleared, while cruising with
	 * enabled false or speed of 100 or more.
	 */
	private int counter;
	
	boolean update(TripSampleBuffer history, boolean enabled)
	{
		boolean ret = false;

		ret = isCruising(history);
		
		setCruising(ret);
		
		if (ret) {
			if (enabled) {
				if (history.getSpeed() < 100) {
					if (tickCounter()) {
						TripState.incrementScoreOffset();
						counter = 0;
					}
				}
			}
		}
		else {
			counter = 0;
		}
		
		return ret;
	}
	
	private boolean isCruising(TripSampleBuffer history)
	{
		// Index 0 is the newest sample. The loop compares index 2 with 1 and 1 with 0. Speed and
		// distance values must strictly fall toward the newer sample. The current distance must be
		// at least 1000, both rates at most 3.0, and the rate may not rise by more than 0.2.
		if (history.size() < 3) {
			return false;
		}

		for (int i = 2;i > 0;i--) {
			if (history.speedAt(i) - history.speedAt(i - 1) <= 0) {
				return false;
			}
			
			if (history.distanceAt(i) - history.distanceAt(i - 1) <= 0) {
				return false;
			}
			
			if (history.getDistance() < 1000) {
				return false;
			}
			
			if ((history.rateAt(i) > 3.0f) || (history.rateAt(i - 1) > 3.0f)) {
				return false;
			}
			
			if (history.rateAt(i) - history.rateAt(i - 1) < -0.2) {
				return false;
			}
		}

		return true;
	}
	
	private void setCruising(boolean cruising)
	{
		if (cruising) {
			// A new episode is counted once and credited 2 time units; each further cruising
			// update adds 1.
			if (this.cruising) {
				TripState.getTripRecord().addEngineBrakingTime(1);
			} else {
				this.cruising = true;
				TripState.getTripRecord().incrementEngineBrakingCount();
				TripState.getTripRecord().addEngineBrakingTime(2);
			}
		} else {
			this.cruising = false;
		}
	}

	// true on every 12th consecutive cruising sample
	private boolean tickCounter()
	{
		return (++counter >= 12);
	}

	void load(String state)
	{
		StateStore store = new StateStore();
		
		counter = store.getInt(state, "MG");
		cruising = store.getBoolean(state, "MA");
	}
	
	String save()
	{
		StateStore store = new StateStore();
		
		store.putInt(counter, "MG");
		store.putBoolean(cruising, "MA");

		return store.getValues();
	}
}
