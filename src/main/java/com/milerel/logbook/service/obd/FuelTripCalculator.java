/*
 * Consumes one OBD sample's data items, feeding parsed values into a sample buffer, a rate
 * accumulator and helper estimators. It then scores driving behaviour from the buffered window and
 * appends derived points (total distance, a 0–100 score, consumption) to the trip record, with
 * optional broadcasts. Scoring writes inherited fields such as canStart, tripStarted,
 * penaltyCountdown and rideErrors, which carry over between samples. The whole state round-trips
 * through one concatenated string, with components saved and loaded in the same order.
 */
package com.milerel.logbook.service.obd;

import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.data.DataItem;
import com.milerel.logbook.service.trip.TripRecord;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.IntParseResult;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.StateStore;
import com.milerel.logbook.util.ValueFlag;

import java.util.List;
import java.util.Locale;

public class FuelTripCalculator extends ObdBaseData
{
	private final TripSampleBuffer history = new TripSampleBuffer();
	private final GearRatioEstimator tripWriter = new GearRatioEstimator(this);
	private final FuelCalculator rateAccumulator = new FuelCalculator();
	private final CruiseDetector cruiseDetector = new CruiseDetector();
	private final TripStateTracker fuelState = new TripStateTracker();
	private final SpeedPenaltyCounter fuelStore = new SpeedPenaltyCounter();

	private int lastSpeed;
	
	public FuelTripCalculator()
	{
		super();
	}

	/**
	 * Only checks membership: returns true when the buffer does not yet hold this timestamp, and
	 * adds nothing.
	 */
	public boolean pushTimestamp(long timestamp)
	{
		boolean ret = false;

		if (!history.containsTime(timestamp)) {
			ret = true;
		}

		return ret;
	}

	@Override
	public void setSampleRate(int carId)
	{
		CarSyncManager manager = new CarSyncManager();
		
		CarData car = manager.getCar(carId);

		// A missing car or an invalid config leaves sessionTag and the ratio estimator unchanged.
		if (car != null) {
			if (car.isConfigValid(false)) {
				sessionTag.copyFrom(car);
				tripWriter.update(sessionTag);
			}
		}
	}

	@Override
	public void reset()
	{
		CarSyncManager manager = new CarSyncManager();
		
		//
		//	Write the learned ratios to sessionTag and save the car
		//
		sessionTag.copyFrom(tripWriter.applyTo(sessionTag));
		
		manager.saveCar(sessionTag, true);
	}
	
	@Override
	public void addSample(float odoSinceUpdate)
	{
		Logger.logDebug("a_odoSinceUpdate: " + odoSinceUpdate);
		
		CarSyncManager manager = new CarSyncManager();
		
		CarData car = manager.getCar(TripState.getTripRecord().getCarId());

		if (car != null) {
			sessionTag.copyFrom(car);
			
			sessionTag.copyFrom(tripWriter.applyTo(sessionTag));
			
			float odo = sessionTag.getMileage()+odoSinceUpdate;
			
			sessionTag.setMileage(odo);

			// Reloads the trip's car on each call, so mileage accumulates on the stored value
			// rather than on a stale copy.
			manager.saveCar(sessionTag, false);
		}
	}

	@Override
	public void setInterval(int interval)
	{
		// Gears outside 1..getMaxGear() are ignored silently.
		if ((interval > 0) && (interval <= sessionTag.getMaxGear())) {
			tripWriter.setGear(interval);
		}
	}
	
	@Override
	public void stop()
	{
		tripWriter.reset();
	}
	
	@Override
	public TripRecord updateTrip(TripRecord record, List<DataItem> data, long timestamp, boolean doLogFlag)
	{
		boolean addThisDataItem, addPointsFlag;
		
		addPointsFlag = true;
		
		IntParseResult rpmR = null;
		IntParseResult speedR = null;
		
		// Items are removed from the caller's list as they are read. The first failed parse stops
		// the loop and leaves the rest of the list in place.
		while (!data.isEmpty() && addPointsFlag) {
			addThisDataItem = false;
			
			switch (data.get(0).getCode()) {
				case 4:
					ValueFlag throttle = AppUtils.parseFloatResult(data.get(0).getName());
					addPointsFlag = throttle.getFlag();
					if (addPointsFlag) {
						rateAccumulator.setTankPercent((int)throttle.getValue());
					}
					break;
				case 5:
					addPointsFlag = AppUtils.parseIntResult(data.get(0).getName()).getSuccess();
					break;
				case 11:
				case 16:
				case 94:
					// recompute the rate over the time between the two newest samples
					if (history.size() > 1) {
						int delta = (int) (history.timeAt(0) - history.timeAt(1));
						if (delta > 0) {
							rateAccumulator.update(data, history, delta, sessionTag);
						}
					}
					break;
				case 12:
					rpmR = AppUtils.parseIntResult(data.get(0).getName());
					addPointsFlag = rpmR.getSuccess();
					if (addPointsFlag) {
						if (rpmR.getValue() < 0) {
							Logger.logDebug("Negative RPM: " + rpmR.getValue());
						}
						history.setDistance(Math.abs(rpmR.getValue()));
						addThisDataItem = true;
					}
					break;
				case 13:
					speedR = AppUtils.parseIntResult(data.get(0).getName());
					addPointsFlag = speedR.getSuccess();
					if (addPointsFlag) {
						// Values of 255 or more are not accepted, and the previous lastSpeed is
						// reused for this sample.
						if (speedR.getValue() < 255) {
							lastSpeed = speedR.getValue();
						}
						history.setSpeedAndTime(lastSpeed, timestamp / 1000);
						
						if (lastSpeed > TripState.getTripRecord().getTopSpeed()) {
							TripState.getTripRecord().setTopSpeed(lastSpeed);
						}
						addThisDataItem = true;
					}
					break;
				case 15:
					IntParseResult coolant = AppUtils.parseIntResult(data.get(0).getName());
					addPointsFlag = coolant.getSuccess();
					// Adds 273.15 to the coolant value (Celsius to Kelvin); a failed parse passes
					// -1.
					rateAccumulator.setTuning(addPointsFlag ? (coolant.getValue() + 273.15f) : -1f);
					break;
				case 28:
					// Unlike other codes, a failed parse here does not stop processing.
					logStandard(AppUtils.parseIntResult(data.get(0).getName()).getValue());
					break;
				case 44:
					addPointsFlag = AppUtils.parseFloatResult(data.get(0).getName()).getFlag();
					break;
				case 51:
					addPointsFlag = AppUtils.parseIntResult(data.get(0).getName()).getSuccess();
					break;
				case 68:
					ValueFlag pedal = AppUtils.parseFloatResult(data.get(0).getName());
					addPointsFlag = pedal.getFlag();
					if (addPointsFlag) {
						rateAccumulator.setScale(pedal.getValue());
					}
					break;
				case 70:
					addPointsFlag = AppUtils.parseIntResult(data.get(0).getName()).getSuccess();
					if (addPointsFlag) {
						addThisDataItem = true;
					}
					break;
				case 98:
					addPointsFlag = AppUtils.parseIntResult(data.get(0).getName()).getSuccess();
					break;
			}
			// Only items of codes 12, 13 and 70 are copied into the record as points.
			if (addThisDataItem) {
				record.addPoint(data.get(0));
			}
			data.remove(0);
		}

		// A sample is appended even when a parse failed, keeping the buffer one entry per call.
		if (rateAccumulator.isValid()) {
			history.addSample(rateAccumulator.getPercent(), rateAccumulator.getConsumption());
		}
		else {
			history.addSample(0.0f, 0.0f);
		}

		if (addPointsFlag) {
			// Distance grows only when this call carried a speed item and the speed is positive.
			if ((speedR != null) && (lastSpeed > 0)) {
				TripState.getTripStatus().accumulateDistance(lastSpeed, timestamp, history.timeGap());
			}
			
			int idx = 0;

			DataItem distanceData = new DataItem(210, "", "m");
			distanceData.setName(TripState.getTripStatus().formatTotalDistance());
			record.addPoint(distanceData);

			// An id of 0 means no car is loaded. Scoring is skipped, idx stays 0 and point 212
			// reuses the previous canStart.
			if (sessionTag.getId() != 0) {
				fuelState.track(history);
				idx = fuelState.applyScale(setManualOverride(doLogFlag));
			}
			
			DataItem percentData = new DataItem(212, "", "");
			
			percentData.setName(String.valueOf(Math.min(Math.max(canStart, 0), 100)));
			record.addPoint(percentData);
			
			DataItem realCons = new DataItem(211, "", "l/h");
			if (rateAccumulator.isValid()) {
				realCons.setName(String.format(Locale.US, "%.1f", rateAccumulator.getConsumptionKmh()));
			} else {
				realCons.setName(String.format(Locale.US, "%.1f", 0.0f));
			}
			
			record.addPoint(realCons);

			if (speedR != null) {
				float avgSpeed;
				
				float km = TripState.getTripStatus().getTotalDistance() / 1000.0f;
				float hours = (timestamp - TripState.getTripStatus().getStartMillis()) / 3600000f;
				
				// For example 30000 m after 1800000 ms gives 30 km / 0.5 h = 60 km/h. A zero
				// elapsed time skips the update to avoid dividing by zero.
				if (hours > 0) {
					avgSpeed = km / hours;
					TripState.getTripRecord().setAvgSpeed(avgSpeed);
				}

				if (doLogFlag) {
					LogbookService.sendSpeedRpmBroadcast(lastSpeed, rpmR != null ? rpmR.getValue() : 0, idx, TripState.computeScore());
				}
			}
			
			TripState.getTripStatus().setEndMillis(timestamp);
			
			if (doLogFlag) {
				LogbookService.sendDurationOdoBroadcast(tripWriter.takePendingRatio(), sessionTag.getId());
				LogbookService.sendTripTimeBroadcast();
			}
		} else {
			Logger.logWarning("Bad OBD value, all fields are ignored!");
			if (doLogFlag) {
				LogbookService.sendDurationOdoBroadcast(tripWriter.takePendingRatio(), sessionTag.getId());
			}
			// Returning null tells the caller this sample produced no record.
			return null;
		}

		return record;
	}

	public void loadState(String state, int max)
	{
		history.restore(state);
		tripWriter.load(state);
		rateAccumulator.load(state);
		cruiseDetector.load(state);
		fuelState.load(state);
		fuelStore.load(state);
		
		StateStore store = new StateStore();
		lastSpeed = store.getInt(state, "LL");
		
		super.restore(state);
		
		//
		//	No car restored from the state: load the given one
		//
		if (sessionTag.getId() == 0) {
			setSampleRate(max);
		}
	}
	
	public String getOldestTimestamp()
	{
		// The append order must match the restore order in loadState.
		String state = history.serialize();
		state += tripWriter.save();
		state += rateAccumulator.serialize();
		state += cruiseDetector.save();
		state += fuelState.save();
		state += fuelStore.save();
		
		StateStore store = new StateStore();
		store.putInt(lastSpeed, "LL");
		
		state += store.getValues();

		state += super.serialize();
		
		return state;
	}
	
	private int setManualOverride(boolean doLogFlag)
	{
		int ret = 0;
		
		computeScores(doLogFlag);
		
		// Each 1 point of rate above 2.5 costs 6.667 of 100, reaching 0 at 17.5. For example 10
		// gives overAir 7.5, im_Cuser 50 and adjust 25, so a computeScores result of 25 becomes
		// 50. Rates at or below 2.5 add the full 50.
		float imUsed = rateAccumulator.getPercent();

		float overAir = Math.min(imUsed - 2.5f, 15.0f);
		float im_Cuser = 100.0f;

		if (overAir > 0.0f) {
			im_Cuser = (15.0f - overAir) * 6.666666667f;
		}

		// With a rate of 999, a distance over 300 and an inactive tracker, the score is 0. With
		// distance at most 300 and a clean score of exactly 50, it becomes 100, or 101 when
		// inactive.
		if (imUsed == 999.0f) {
			if (history.getDistance() > 300) {
				if (fuelState.isActive() == false) {
					canStart = 0;
				}
			} else if (canStart == 50f) {
				if (fuelState.isActive()) {
					canStart = 100;
				} else {
					canStart = 101;
				}
			}
		}
		else if ((imUsed == 0.0f) && (history.getDistance() == 0)) {
			if (canStart == 50) {
				if (fuelState.isActive()) {
					canStart = 100;
				} else {
					canStart = 101;
				}
			}
		}
		else {
			float adjust = im_Cuser * 0.5f;
			canStart += adjust;
		}
		
		canStart = Math.max(0, canStart);
		float noise = canStart;
		
		// Rises are damped to half: tripStarted 60 and canStart 80 give noise 70. Falls pass
		// straight through.
		if (canStart > tripStarted) {
			noise = ((canStart - tripStarted) / 2.0f) + tripStarted;
		}

		// A 101 result is shown as 100 but is neither stored in tripStarted nor counted as a
		// sample.
		if (canStart <= 100) {
			tripStarted = canStart;
			
			TripState.addTilt((float)canStart);
			TripState.incrementSampleCount();
		}
		else {
			noise = 100.0f;
		}

		// setInterval is called when getRatio is -1 or canStart is below it.
		if (TripState.getRatio() == -1) {
			TripState.setInterval((int)canStart);
		}
		
		else if (canStart < TripState.getRatio()) {
			TripState.setInterval((int)canStart);			
		}

		ret = Math.round(noise);

		return ret;
	}
	
	private void computeScores(boolean doLog)
	{
		//
		// 		Determines if over maximum values, updates & write scores
		//
		int score1 = 0;
		int score2 = 0;
		int score3 = 0;
		int scoreNow = 0;
		int DM5 = 0;
		int upFacts = 0;
		int downFacts = 0;
		boolean CV19 = true;
		
		int[] DL7MAX = {500, 0, 500};

		// walks from the oldest sample to the newest
		int i = history.size() - 1;
		while (i > 0) {	
			int speed = history.speedAt(i);
			int speedChange = history.speedAt(i - 1) - history.speedAt(i);
			int speedChangeAbs = Math.abs(speedChange);
			int distanceChange = history.distanceAt(i - 1) - history.distanceAt(i);
			float fuelChange = history.rateAt(i - 1) - history.rateAt(i);
			int time = (int) (history.timeAt(i - 1) - history.timeAt(i));

			// Thresholds scale with the gap: base 6 at 1 s gives round(7.5) = 8, at 2 s gives 15.
			if (speedChange >= addMarker(6, time)) {
				score1 += speedChange;
				// i == 1 is the pair ending at the newest sample, the only pair that sets the
				// tracker's pressed flags.
				if (i == 1) {
					if (speedChange >= addMarker(9, time)) {
						fuelState.setFirstPressed(true);
					}
					scoreNow = 8;
				}
				
				if ((history.speedAt(i) >= 10) && (history.rateAt(i) > 30)) {
					score1 += (history.rateAt(i) - 30) / 10;
					upFacts = 0;
					DM5 = 0;
					downFacts = 0;
					score2 = 0;
					CV19 = false;
				}
				else {
					upFacts = 0;
					DM5 = 0;
					downFacts = 0;
					score2 = 0;
					CV19 = false;
				}
			} else {
				if (i == 1) {
					fuelState.setFirstPressed(false);
				}
				
				// DM5 holds the last moderate swing direction (1 up, -1 down, 0 none). score2
				// grows only when up and down swings alternate at 30 or more; any hard
				// acceleration or braking clears it and sets CV19 false.
				if ((history.speedAt(i) >= 30)
					&& (DM5 <= 0)
					&& ((speedChange > addMarker(2, time)) || ((speedChangeAbs <= 2) && (fuelChange > 2.5f) && (distanceChange >= -50) && (distanceChange < 500) && history.isStable(i)))) {
					upFacts++;
					if (downFacts > 0) {
						score2 += (speedChange * 2.0f + fuelChange) * upFacts;
						DM5 = 1;
					}
					else {
						DM5 = 1;
					}
				}
			}

			if (speedChange <= -addMarker(5, time)) {
				score3 += -speedChange * 2;
				if (i == 1) {
					if (speedChange <= -addMarker(8, time)) {
						fuelState.setSecondPressed(true);
					}
					
					DM5 = 0;
					upFacts = 0;
					downFacts = 0;
					score2 = 0;
					scoreNow = 6;
					CV19 = false;
				} else {
					DM5 = 0;
					upFacts = 0;
					downFacts = 0;
					score2 = 0;
					CV19 = false;
				}
			
			} else {
				if (i == 1) {
					fuelState.setSecondPressed(false);
				}
				
				if ((history.speedAt(i) >= 30)
					&& (DM5 >= 0)
					&& ((speedChange < -addMarker(2, time)) || ((speedChangeAbs <= 2) && (fuelChange < -2.5f) && (distanceChange <= 50) && (distanceChange > -500) && history.isStable(i)))) {
					downFacts++;
					if (upFacts > 0) {
						score2 += (Math.abs(speedChange * 2.0f + fuelChange)) * downFacts;
						DM5 = -1;
					}
					else {
						DM5 = -1;
					}
				}
			}
	
			// Speeds over 60 are split by position: the minimum beyond index 15, the maximum at 15
			// and the minimum below 15. They are used below to spot a peak at index 15.
			if (speed > 60) {
				if (i > 15) {
					DL7MAX[2] = Math.min(speed, DL7MAX[2]);
				} else if (i == 15) {
					DL7MAX[1] = Math.max(speed, DL7MAX[1]);
				} else {
					DL7MAX[0] = Math.min(speed, DL7MAX[0]);
				}
			}
	
			i--;
		}

		if (history.getSpeed() > 0) {
			TripState.getTripRecord().addRpm(history.getDistance());
		}
		
		boolean cruising = cruiseDetector.update(history, CV19);
		rateAccumulator.publish(cruising, sessionTag.getEngineType(), doLog);
		
		if (cruising) {
			scoreNow = 15;
		}

		// Over the limits, the offset drops on the first such sample and then on every fifth
		// consecutive one, as the countdown runs 5 to 0.
		if ((score1 <= 120) && (score3 <= 100) && ((score1 + score3) <= 160)) {
			penaltyCountdown = 0;
		} else {
			penaltyCountdown = penaltyCountdown - 1;
			
			if (penaltyCountdown <= 0) {
				penaltyCountdown = 5;
				TripState.decrementScoreOffset();
			}
		}
	
		if (DL7MAX[2] > 60 && DL7MAX[0] > 60 && (DL7MAX[1] - DL7MAX[2] > 15) && (DL7MAX[1] - DL7MAX[0] > 15)) {
			// rideErrors latches, so a lasting peak costs only one decrement until the condition
			// clears.
			if (rideErrors == false) {
				rideErrors = true;
				TripState.decrementScoreOffset();
			}
		} else {
			rideErrors = false;
		}
	
		int interval = tripWriter.processSample(history);
		
		if (CV19) {
			int fin = fuelStore.accumulate(interval, history.getSpeed(), tripWriter.getKnownRatioCount());

			score1 += fin;
			if (fin > 0) {
				scoreNow = 9;
			}
		}

		if (interval < tripWriter.getKnownRatioCount()) {
			int maxRPM;
			
			if (sessionTag.getEngineType() == 1) {
				maxRPM = 2200;
			}
			else {
				maxRPM = 3500;
			}
			
			int i2 = history.size() - 1;
			// Unlike the first loop, this one includes index 0. A value of 4000 against 3500 adds
			// 5.
			while (i2 >= 0) {
				if (history.distanceAt(i2) > maxRPM && history.speedAt(i2) < 120) {
					score1 += (history.distanceAt(i2) - maxRPM) / 100;

					if (i2 == 0) {
						scoreNow = 9;
					}
				}

				i2--;
			}
		}

		// score2 is split evenly with integer division, so 9 adds 4 to each.
		if (score2 >= 8) {
			score1 += score2 / 2;
			score3 += score2 / 2;

			scoreNow = 7;
		}

		if (doLog) {
			LogbookService.sendHabitBroadcast(score1, score3, interval);
		}
		
		// Later assignments override earlier ones, so the last matching cause wins: 8
		// acceleration, 6 braking, 15 cruising, 9 gear or RPM, 7 swings.
		if ((scoreNow > 0) && (TripState.getSamplingInterval() == -1)) {
			TripState.logStandard(scoreNow);
		}
		
		// Maps the combined score into 0..50: 0 gives 50, 60 gives 20, and 200 or more gives 0.
		canStart = (int)((100 - Math.min(score1 + score3, 200)) * 0.5f);
	}
	
	private int addMarker(int base, int time)
	{
		return Math.round(base * (time / 0.8f));
	}
}
