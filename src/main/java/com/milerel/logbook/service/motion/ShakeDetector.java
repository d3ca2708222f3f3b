/*
 * Watches the default accelerometer and reports a single shake, or an error when no shake arrives
 * within 5000 ms. start gets the sensor manager, registers an inner listener and arms a Debouncer
 * whose TimeoutListener is this object. Each sensor event compares the new axis values with the
 * previous ones, and once two of the three axes change by more than the threshold the detector
 * stops itself and calls onShake. If the timer fires first, onTimeout stops the detector and calls
 * onSensorError. stop cancels the timer and unregisters the listener, and every end path calls it
 * before the callback.
 */
package com.milerel.logbook.service.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.milerel.logbook.util.Debouncer;
import com.milerel.logbook.util.Logger;

/**
 * Handles shake detection using the acceleration sensor.
 */
public class ShakeDetector implements Debouncer.TimeoutListener {


	private SensorEventListener sensorListener;
	private SensorManager sensorManager;

	// For shake motion detection.
	private float threshold;

	/**
	 * Previous readings the next event is compared with; they are not updated on the event that is
	 * reported as a shake.
	 */
	private float lastX, lastY, lastZ;
	/**
	 * Once true, isShake cannot report another shake. Only start resets it.
	 */
	private boolean shaken;
	/**
	 * Counts isSignificantChange calls, which happen three per event. The first three events give
	 * counts 1 to 9 and are never compared, so the zero start values of lastX, lastY and lastZ are
	 * replaced by real readings first.
	 */
	private int sampleCount;

	private Debouncer timer;

	private final ShakeCallback callback;

	public ShakeDetector(ShakeCallback callback) {
		this.callback = callback;
	}

	public interface ShakeCallback {
		void onShake();

		void onSensorError();

		void onSensorUnavailable();
	}

	public void start(Context context) {

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		if (sensorManager == null) {
			Logger.logWarning("Could not get sensor manager");
			return;
		}

		// Android accelerometer values are in m/s², so an axis counts as changed when it moves by
		// more than 0.2 m/s² between events.
		threshold = 0.2f;		
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			sensorListener = new SensorListener();
			shaken = false;
			sampleCount = 0;
			registerSensor(accelerometer);
		} else {
			callback.onSensorUnavailable();
		}
	}

	private void startTimer() {
		if(timer == null)
			timer = new Debouncer(this);
		timer.schedule(5000);
	}

	private void stopTimer() {
		if(timer != null)
			timer.cancel();
	}

	private void registerSensor(Sensor sensor) {

		// registerListener returns false when it cannot register. In that case the detector is
		// torn down and reported unavailable, and the timeout is never armed.
		if (!sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)) {
			Logger.logWarning("Couldn't initialize acceleration sensor!");
			stop();
			callback.onSensorUnavailable();
		} else {
			startTimer();
		}
	}

	public void stop() {

		stopTimer();
		if (sensorManager != null && sensorListener != null)
			sensorManager.unregisterListener(sensorListener);
		sensorListener = null;
		sensorManager = null;
	}



	@Override
	public void onTimeout(int interval) {
		stop();
		callback.onSensorError();		
	}

	private class SensorListener implements SensorEventListener {

		@Override
		public void onSensorChanged(SensorEvent ev) {

			if (isShake(ev)) {
				stop();
				callback.onShake();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int i) {}

		private boolean isShake(SensorEvent ev) {

			boolean xs = isSignificantChange(ev.values[0], lastX);
			boolean ys = isSignificantChange(ev.values[1], lastY);
			boolean zs = isSignificantChange(ev.values[2], lastZ);

			if (!shaken) {				
				// Requires at least two of the three axes to have changed.
				if ((xs && ys) || (xs && zs) || (ys && zs)) {
					shaken = true;
					return true;
				}
			}

			lastX = ev.values[0];
			lastY = ev.values[1];
			lastZ = ev.values[2];

			return false;
		}

		/**
		 * x is the new reading and y is the stored previous one. Returns false until the sample
		 * counter passes 9.
		 */
		private boolean isSignificantChange(float x, float y) {

			// The counter increases on every call, including calls that return false.
			++sampleCount;

			if (sampleCount > 9)
				return Math.abs(x - y) > threshold;
			else
				return false;			
		}
	}
}
