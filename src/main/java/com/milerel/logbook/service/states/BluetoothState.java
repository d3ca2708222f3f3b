/*
 * Service state that picks an OBD Bluetooth device from the stored car records, connects to it and
 * then hands over to the next state. start(StateHost) chooses the target. In encrypted mode (mode
 * three or four) it takes the first car whose param3 equals TripState.reset(). Otherwise it builds
 * a list of cars marked "OBD2", preferring the last saved address and falling back to the first
 * entry. start() then connects through connectWhenReady or connectClassic and fails with -100 when
 * no request went out. Results arrive through the ObdCallback methods: onText completes the state,
 * and onValue either retries the next candidate or fails. The classic path also arms a 15000 ms
 * timeout that fails with -101.
 */
package com.milerel.logbook.service.states;

import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.ServiceStatus;
import com.milerel.logbook.service.SettingsStore;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.bluetooth.BluetoothInfo;
import com.milerel.logbook.service.bluetooth.BluetoothObdConnection;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ObdConnection.ObdCallback;
import com.milerel.logbook.service.bluetooth.ble.BleConnection;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.service.state.EventListener2.Event;
import com.milerel.protocol.ParsedResponse;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Debouncer;
import com.milerel.logbook.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BluetoothState extends ServiceState implements
		Debouncer.TimeoutListener, ObdCallback, ServiceState.StateListener {

	/**
	 * Set in start(StateHost). start() only tries to connect when it is non-empty.
	 */
	private String deviceAddress = null;
	private String deviceName = null;
	private final int timeoutMs;
	private Debouncer connectionManager;
	private final boolean encrypted;
	private final List<BluetoothInfo> candidates = new ArrayList<BluetoothInfo>();	
	/**
	 * Position in candidates of the device being tried. onValue advances it on each classic
	 * connection error.
	 */
	private int deviceIndex;

	public BluetoothState(int timeoutInterval) {
		timeoutMs = timeoutInterval;
		// Read once per instance. It decides the branch taken in start(StateHost), start(), onText
		// and onValue.
		encrypted = SettingsStore.isModeThreeOrFour();
	}

	@Override
	public void start(StateHost host) {

		super.enter(host, StateId.CONNECT_BT);		

		if(encrypted) {

			CarSyncManager db = new CarSyncManager();			
			List<CarData> cars = db.getCars();

			for (CarData c : cars) {					

				String param3 = c.getParam3();

				// The first matching car wins, and later cars are not examined. With no match the
				// address stays null and start() fails.
				if(param3 != null && param3.equals(TripState.reset())) {

					deviceAddress = param3;
					deviceName = c.getParam1();

					break;
				}					
			}

		} else {

			deviceIndex = 0;			
			candidates.clear();

			CarSyncManager db = new CarSyncManager();		
			List<CarData> cars = db.getCars();

			for (CarData c : cars) {

				String param2 = c.getParam2();

				if(param2 != null && param2.equals("OBD2")) {						

					BluetoothInfo device = new BluetoothInfo(c.getParam1(), c
							.getParam3());					

					// contains uses BluetoothInfo equality, so an entry equal to one already
					// listed is added only once.
					if (!candidates.contains(device)) {
						candidates.add(device);
					}
				}					
			}	

			if(candidates.size() > 0) {					

				String lastAddress = SettingsStore.getLastDeviceAddress();

				if(!AppUtils.isNullOrEmpty(lastAddress)) {

					// The loop does not break, so if the saved address appears more than once, the
					// last match supplies the name.
					for (BluetoothInfo bi : candidates) {

						if(bi.getAddress().equals(lastAddress)){
							deviceAddress = lastAddress;
							deviceName = bi.getName();
						}
					}					
				}

				// Example: candidates A and B with no saved address leave the address empty, so A
				// (deviceIndex 0) is chosen.
				if(AppUtils.isNullOrEmpty(deviceAddress)) {

					deviceAddress = candidates.get(deviceIndex).getAddress();
					deviceName = candidates.get(deviceIndex).getName();
				}					
			}
		}	
	}	

	@Override
	public StateId getStateId() {
		return stateId;
	}

	@Override
	public synchronized void start() {	

		boolean connected = false;		

		// With no chosen address no connection is attempted, connected stays false, and the state
		// fails with -100.
		if(!AppUtils.isNullOrEmpty(deviceAddress)) {

			if(encrypted) {
				connected = connectWhenReady();
			} else {
				connected = connectClassic();
			}
		}

		// If a connect call already completed the state, for example through an existing link in
		// connectClassic, the completed guard in ServiceState drops this fail.
		if(!connected)
			super.fail(-100);
	}

	@Override
	public void dispatchEvent(Event eventId, String arg) {

		for (EventListener2 step : steps) {
			step.onEvent(eventId, arg);			
		}
	}

	@Override
	public String getEventText(Event eventId) {

		String result = null;		

		for (EventListener2 step : steps) {

			result = step.onDataSent(eventId);

			if(result != null)
				break;
		}

		return result;
	}

	@Override
	public void stop() {

		cancelTimeout();
		super.exit();
	}

	@Override
	public void onText(String text) {

		Logger.logInfo("a_deviceName: " + text);

		cancelTimeout();		

		// Only classic mode saves the address, and start(StateHost) prefers it on the next run.
		if(!encrypted) {
			TripState.setLabels(deviceAddress, "NoAES");			
			SettingsStore.saveLastDeviceAddress(deviceAddress);
		}

		TripState.sessionTag = text;

		notifyConnected(text);			
	}

	@Override
	public void onValue(int x, int timeout) {

		Logger.logDebug("a_error: " + ErrorMessages.describeCode(x));
		cancelTimeout();

		if(encrypted) {

			ServiceStatus.setBluetoothStatus("Connection error", 2);				
			super.fail(timeout);					

		} else {			

			// Example: with candidates A and B, an error on A moves to index 1 and tries B. An
			// error on B makes the index 2, which is not below 2, so the state fails with the
			// given timeout. Only the address is switched; deviceName keeps its earlier value.
			deviceIndex++;

			if(deviceIndex < candidates.size()) {

				ServiceStatus.setBluetoothStatus("Connection error " + deviceIndex, 1);
				deviceAddress = candidates.get(deviceIndex).getAddress();
				// A retry that cannot even send its request fails at once with -100.
				if(!connectClassic())
					super.fail(-100);

			} else {

				ServiceStatus.setBluetoothStatus("Connection error", 2);
				super.fail(timeout);
			}
		}
	}

	@Override
	public void onTimeout(int x) {

		Logger.logWarning("a_interval: " + x);			
		super.fail(-101);
	}

	private boolean connectWhenReady() {

		boolean success = false;
		
		ObdConnection obd = ObdConnection.getInstance();

		if (obd != null && !obd.isConnected()) {					
			// An instance that exists but is not connected is discarded before the instance is
			// fetched again below.
			ObdConnection.kill();
		}
				
		// This tests the reference taken before kill, so it runs only when no instance existed on
		// entry.
		if (obd == null) {
			
			BleConnection.finishRequest();
			LogbookService.sendSubTypeAction(403, 0, 0, deviceName);
		}

		// Fetched again because kill or finishRequest may have changed the current instance.
		obd = ObdConnection.getInstance();

		if (obd != null) {						

			if(obd.connect()) {

				obd.setCallback(this);
				// Success only means the command went out. The device's answer arrives later
				// through onText or onValue.
				success = obd.sendAtCommand(deviceAddress);
			}			
		}
		
		return success;
	}

	private boolean connectClassic() {

		boolean result = false;

		ObdConnection obd = ObdConnection.getInstance();

		// An already connected link completes immediately with the stored sessionTag, without
		// sending any command or arming the timeout.
		if (obd != null && obd.isConnected()) {

			notifyConnected(TripState.sessionTag);
			result = true;

		} else {	

			// A fresh classic connection is created and then read back through getInstance.
			BluetoothObdConnection.create(true);
			
			obd = ObdConnection.getInstance();

			if (obd != null && obd.connect()) {

				obd.setCallback(this);

				if(obd.sendAtCommand(deviceAddress)) {

					LogbookService.sendSubTypeAction(403, 0, 0, deviceName);
					startTimeout();
					result = true;
				}

			} else {

				// A null instance or a failed connect is logged as Bluetooth being off, and the
				// method returns false.
				Logger.logWarning("Bluetooth is turned off!");				
			}
		}
		return result;
	}

	private void notifyConnected(String tag) {

		ServiceStatus.setBluetoothStatus("Connected " + tag, 1);

		// The next state is OldTripsState when online, otherwise InitState directly.
		if(LogbookService.isNetworkConnected()) {						
			super.complete(new OldTripsState(true, timeoutMs));
		} else {					
			super.complete(new InitState());
		}
	}

	private void startTimeout() {	

		if(connectionManager == null ) {
			connectionManager = new Debouncer(this);
		}		
		// The same Debouncer is reused across the retries started from onValue.
		connectionManager.schedule(15000);
	}

	private void cancelTimeout() {
		if(connectionManager != null)
			connectionManager.cancel();
	}

	/**
	 * The remaining ObdCallback events have no role while connecting and are ignored.
	 */
	@Override
	public void onRawResponse(String mode) {}

	@Override
	public void onErrorCode(int errorCode) {}

	@Override
	public void onDataReceived(ParsedResponse pid) {}

	@Override
	public void onFinished() {}	
}
