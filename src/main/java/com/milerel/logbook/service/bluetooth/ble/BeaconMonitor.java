/*
 * Scans for one fixed beacon region through the AltBeacon BeaconManager and turns each sighting
 * into a LooperBeacon. startMonitoring binds the scanner. handleBootstrap then either ranges at
 * once in foreground mode, or in background mode arms a RegionBootstrap whose region enter and
 * exit calls start and stop ranging. Range results go in batches to a registered BeaconListener.
 * With no listener they go through handleBeacon, which keeps only account cars within 5 m and,
 * after a 2 s window, submits the closest one's MAC and key for a credential check.
 * pauseMonitoring stops everything, and a timer later restarts monitoring without a listener.
 */
package com.milerel.logbook.service.bluetooth.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Debouncer;
import com.milerel.logbook.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconMonitor
{
	/**
	 * Null when BLE was not ready at construction; every method that calls the manager checks for
	 * null first.
	 */
	private final BeaconManager m_beaconManager;
	/**
	 * Shared by both delivery paths. With a listener it holds the batch of one range callback.
	 * Without one it holds the beacons accepted during the current 2 s window. Equality by MAC
	 * keeps one entry per device.
	 */
	private final List<LooperBeacon> m_scannedBeacons = new ArrayList<>();
	private RegionBootstrap m_bootStrapHandler;
	private BeaconRangeHandler m_rangeHandler;
	/**
	 * Non-null from pauseMonitoring until the timer is cancelled; isPaused reports exactly this.
	 */
	private Debouncer m_pauseHandler;
	private BeaconListener m_beaconListener;
	private final Region m_region;
	/**
	 * PAUSED is set only by pauseMonitoring for a foreground session, so resumeMonitoring can
	 * choose foreground mode again.
	 */
	private MonitorMode m_monitorMode = MonitorMode.NONE;
	private final BackgroundPowerSaver m_scanHelper;
	/**
	 * Guard that keeps startRanging and stopRanging from repeating calls to the manager.
	 */
	private boolean m_isRanging;
	/**
	 * Non-null while a ResumeTask is pending; handleBeacon posts a new one only when this is null,
	 * so there is one window at a time.
	 */
	private Handler m_handler;

	private class BeaconRangeHandler implements RangeNotifier
	{
		@Override
		public void didRangeBeaconsInRegion(Collection<Beacon> a_beacons, Region a_region)
		{
			// With no listener while the engine runs, results are dropped and the collected set is
			// emptied.
			if (m_beaconListener == null && LogbookService.isServiceReady() && LogbookService.getEngine().isRunning())
			{
				m_scannedBeacons.clear();
				return;
			}

			if (a_beacons.size() > 0)
			{
				Iterator<Beacon> beaconIterator = a_beacons.iterator();

				while (beaconIterator.hasNext())
				{
					Beacon beacon = beaconIterator.next();
					// Every LooperBeacon built here gets this fixed uuid, the same value
					// handleBeacon compares against.
					String driveLooperUUID = "f000bb00-0451-4000-b000-000000000000".toUpperCase();
					int major = beacon.getId2().toInt();
					int minor = beacon.getId3().toInt();
					// The library's distance estimate in metres, stored as accuracy; it feeds the
					// 0 to 5 m filter in handleBeacon and findClosestBeacon.
					double accuracy = beacon.getDistance();
					LooperBeacon driveLooperBeacon = new LooperBeacon(driveLooperUUID, major, minor, (float) accuracy, beacon.getBluetoothName(), beacon.getBluetoothAddress());

					if (m_beaconListener != null)
						m_scannedBeacons.add(driveLooperBeacon); // collected for m_beaconListener
					else
						handleBeacon(driveLooperBeacon);

					beaconIterator.remove();
				}

				if (m_beaconListener != null)
				{
					// The listener receives the shared list itself, and the list is cleared right
					// after the call, so the listener must copy anything it keeps.
					m_beaconListener.onBeaconsFound(m_scannedBeacons);
					m_scannedBeacons.clear();
				}
			}
		}
	}
	
	/**
	 * Debouncer callback that restarts monitoring with the scanner given to pauseMonitoring; the
	 * tag is not used.
	 */
	private class PauseTask implements Debouncer.TimeoutListener
	{
		private final BeaconConsumer m_scanner;

		PauseTask(BeaconConsumer a_scanner)
		{
			m_scanner = a_scanner;
		}


		@Override
		public void onTimeout(int a_tag)
		{
			resumeMonitoring(m_scanner);
		}
	}

	/**
	 * Posted on the main looper 2 s after the first accepted beacon; it submits the closest beacon
	 * collected by then.
	 */
	private class ResumeTask implements Runnable
	{
		@Override
		public void run()
		{
			submitClosestBeacon();
		}
	}

	private enum MonitorMode {NONE, FOREGROUND, BACKGROUND, PAUSED}

	public interface BeaconListener
	{
		void onBeaconsFound(List<LooperBeacon> a_beacons);
	}

	/* Constructor */
	public BeaconMonitor(Context a_context)
	{
		// BLE readiness is checked once, here; if it fails or throws, the manager, region and
		// power saver all stay null for the life of the object.
		BeaconManager beaconManager = BeaconManager.getInstanceForApplication(a_context);

		if (isBleReady(beaconManager))
		{
			m_beaconManager = beaconManager;
			// Clearing the list first makes this layout the only parser, so only frames in this
			// format are ranged.
			m_beaconManager.getBeaconParsers().clear();
			m_beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
			// The region matches on the first identifier only; null major and minor match any
			// value.
			m_region = new Region("com.milerel.DriveLooperBeacon", Identifier.parse("00000000-0000-00b0-0040-510400bb00f0"), null, null);
			m_scanHelper = new BackgroundPowerSaver(a_context);
		} else
		{
			m_beaconManager = null;
			m_region = null;
			m_scanHelper = null;
		}
	}

	/* Getters */
	public boolean isAvailable()
	{
		return (m_beaconManager != null && m_beaconManager.checkAvailability());
	}

	public boolean isPaused()
	{
		return (m_pauseHandler != null);
	}

	public boolean isMonitoring()
	{
		return (m_beaconListener != null);
	}

	public void startMonitoring(boolean a_foreground, BeaconConsumer a_scanner, BeaconListener a_listener)
	{
		Logger.logTrace("BLE Start monitoring, a_foreground: " + a_foreground + ", a_observer: " + a_listener);

		// Cancelling a pending pause first lets a direct start override the scheduled resume.
		cancelPauseTimer();
		m_monitorMode = (a_foreground ? MonitorMode.FOREGROUND : MonitorMode.BACKGROUND);
		m_beaconListener = a_listener;

		// A foreground session ranges directly, so a bootstrap left from an earlier background
		// session is disabled.
		if (m_monitorMode == MonitorMode.FOREGROUND)
			stopBootstrap();

		bindScanner(a_scanner);
		reportEvent(2, null, null); // 2: scanning
	}

	public void handleBootstrap(BootstrapNotifier a_bootStrapNotifier)
	{
		if (m_beaconManager == null)
			return;

		// NONE and PAUSED do nothing. In foreground mode the notifier is unused, which is why
		// bindScanner can pass null.
		switch (m_monitorMode)
		{
			case FOREGROUND:
				startRangeNotifier();
				startRanging();
				break;
			case BACKGROUND:
				if (a_bootStrapNotifier != null)
					startBootstrap(a_bootStrapNotifier);
				else
					Logger.logWarning("a_bootStrapNotifier in NULL!");
				break;
		}
	}

	public void stopMonitoring(BeaconConsumer a_scanner)
	{
		cancelPauseTimer();
		m_monitorMode = MonitorMode.NONE;
		m_beaconListener = null;
		stopBootstrap();
		stopRanging();
		stopRangeNotifier();
		unbindScanner(a_scanner);
		reportEvent(0, null, null); // 0: idle
	}

	public void pauseMonitoring(BeaconConsumer a_scanner, int a_ms)
	{
		Logger.logTrace("BLE Pause monitoring, a_ms: " + a_ms + ", m_mode: " + m_monitorMode);

		// The mode must be taken before stopMonitoring resets it to NONE. A foreground session
		// becomes PAUSED and anything else becomes NONE.
		MonitorMode mode = (m_monitorMode == MonitorMode.FOREGROUND ? MonitorMode.PAUSED : MonitorMode.NONE);

		stopMonitoring(a_scanner);
		m_monitorMode = mode;
		cancelPauseTimer();
		// Example: pauseMonitoring(scanner, 30000) on a foreground session leaves the mode PAUSED.
		// After 30 s, PauseTask calls startMonitoring(true, scanner, null).
		m_pauseHandler = new Debouncer(new PauseTask(a_scanner));
		m_pauseHandler.schedule(a_ms);
		reportEvent(1, null, null); // 1: paused
	}

	public void reportEvent(int a_bleState, String a_name, String a_carName)
	{
		// Any failure reaching the bound service is logged and reported as a lost connection
		// instead of being thrown to the caller.
		try
		{
			ServiceBinder.getService().onRangeChanged(a_bleState, a_name, a_carName);
		} catch (Exception e)
		{
			Logger.logWarning("Exception: " + e.getMessage());
			ServiceBinder.onConnectionLost();
		}
	}

	/**
	 * Background bootstrap path: entering the region starts ranging, leaving it stops ranging.
	 */
	public void handleRegionEnter()
	{
		startRangeNotifier();
		startRanging();
	}

	public void handleRegionExit()
	{
		stopRanging();
		stopRangeNotifier();
	}

	public void startRanging()
	{
		if (m_beaconManager != null && !m_isRanging)
		{
			Logger.logTrace("BLE Start ranging beacons..");

			try
			{
				// m_isRanging is set in the finally block even when this call throws, so later
				// startRanging calls do nothing until stopRanging runs.
				m_beaconManager.startRangingBeaconsInRegion(m_region);
			} catch (RemoteException e)
			{
				Logger.logDebug("Exception: " + e.toString());
			} finally
			{
				m_isRanging = true;
			}
		}
	}

	public void stopRanging()
	{
		if (m_beaconManager != null && m_isRanging)
		{
			Logger.logTrace("BLE Stop ranging beacons");

			try
			{
				m_beaconManager.stopRangingBeaconsInRegion(m_region);
			} catch (RemoteException e)
			{
				Logger.logDebug("Exception: " + e.toString());
			} finally
			{
				m_isRanging = false;
			}
		}

		// The collected set is emptied on every call, even when ranging was not active.
		m_scannedBeacons.clear();
	}

	/* private methods */
	/**
	 * checkAvailability throws on a device without Bluetooth LE, which counts as a failed check.
	 */
	private static boolean isBleReady(BeaconManager a_manager)
	{
		try
		{
			return a_manager.checkAvailability();
		} catch (BleNotAvailableException e)
		{
			Logger.logWarning("Exception: " + e.getMessage());
			return false;
		}
	}

	private void bindScanner(BeaconConsumer a_scanner)
	{
		if (m_beaconManager != null)
		{
			// In foreground mode, when isBound(a_scanner) returns true, ranging starts at once through
			// handleBootstrap. Otherwise unbindScanner runs before binding again.
			if (m_monitorMode == MonitorMode.FOREGROUND && m_beaconManager.isBound(a_scanner))
				handleBootstrap(null);
			else
			{
				unbindScanner(a_scanner);

				Logger.logTrace("BLE Bind service..");

				m_beaconManager.bind(a_scanner);
			}
		}
	}

	private void unbindScanner(BeaconConsumer a_scanner)
	{
		// Unbinding only a bound scanner lets stopMonitoring and bindScanner call this repeatedly.
		if (m_beaconManager != null && m_beaconManager.isBound(a_scanner))
		{
			Logger.logTrace("BLE Unbind service");

			m_beaconManager.unbind(a_scanner);
		}
	}

	private void startRangeNotifier()
	{
		// One notifier instance is kept so stopRangeNotifier can remove it by reference; a second
		// start is ignored.
		if (m_beaconManager != null && m_rangeHandler == null)
		{
			Logger.logTrace("BLE Start range notifier..");

			m_rangeHandler = new BeaconRangeHandler();
			m_beaconManager.addRangeNotifier(m_rangeHandler);
		}
	}

	private void stopRangeNotifier()
	{
		if (m_beaconManager != null && m_rangeHandler != null)
		{
			Logger.logTrace("BLE Stop range notifier");

			m_beaconManager.removeRangeNotifier(m_rangeHandler);
			m_rangeHandler = null;
		}
	}

	private void startBootstrap(BootstrapNotifier a_notifier)
	{
		// At most one RegionBootstrap exists; stopBootstrap disables it before dropping the
		// reference.
		if (m_bootStrapHandler == null)
		{
			Logger.logTrace("BLE Start bootstrap..");

			m_bootStrapHandler = new RegionBootstrap(a_notifier, m_region);
		}
	}

	private void stopBootstrap()
	{
		if (m_bootStrapHandler != null)
		{
			Logger.logTrace("BLE Stop bootstrap");

			m_bootStrapHandler.disable();
			m_bootStrapHandler = null;
		}
	}

	private void resumeMonitoring(BeaconConsumer a_scanner)
	{
		Logger.logTrace("BLE Resume monitoring, m_mode: " + m_monitorMode);

		// A null listener means a resumed session routes beacons through handleBeacon. Only a
		// paused foreground session resumes in foreground.
		startMonitoring(m_monitorMode == MonitorMode.PAUSED, a_scanner, null);
	}

	private void cancelPauseTimer()
	{
		if (m_pauseHandler != null)
		{
			m_pauseHandler.cancel();
			m_pauseHandler = null;
		}
	}

	private void handleBeacon(LooperBeacon a_beacon)
	{
		// Reported for every sighting, before any filtering, so ignored beacons still show as
		// scanning.
		reportEvent(2, a_beacon.getName(), null);
		float accuracyM = a_beacon.getAccuracy();
		final int ACCURACY_MIN_M = 0;
		final int ACCURACY_MAX_M = 5;
		// Accepts 0 to 5 m inclusive; a negative estimate such as -1 is rejected.
		boolean filterByAccuracy = (accuracyM >= ACCURACY_MIN_M && accuracyM <= ACCURACY_MAX_M);

		if (a_beacon.getUuid().equals("f000bb00-0451-4000-b000-000000000000".toUpperCase()) && filterByAccuracy) // filters alien beacons!
		{
			// The car id puts major in the high 16 bits and minor in the low 16: major 1 and minor
			// 2 give 65538.
			String carName = lookupCarName((a_beacon.getMajor() << 0x10) | a_beacon.getMinor(), a_beacon);

			// Because equality is by MAC, a device seen again in the same window is skipped.
			// Beacons of cars missing from the account are never collected.
			if (m_scannedBeacons.contains(a_beacon) || carName == null)
				return;

			m_scannedBeacons.add(a_beacon);

			if (AppConfig.isVerboseLogging())
				Logger.logDebug("Used beacon, name: " + a_beacon.getName() + ", major: " + a_beacon.getMajor() + ", minor: " + a_beacon.getMinor() + ", accuracy: " + a_beacon.getAccuracy() + ", mac: " + a_beacon.getMac() + ", aes: " + !AppUtils.isNullOrEmpty(a_beacon.getKey()));

			boolean accessWaiting = false;

			try
			{
				// The car name is reported only when no trip is active; if the call fails,
				// accessWaiting stays false and the name is still reported.
				accessWaiting = ServiceBinder.getService().isTripActive();
			} catch (Exception e)
			{
				Logger.logWarning("Exception: " + e.getMessage());
				ServiceBinder.onConnectionLost();
			}

			if (!accessWaiting)
				reportEvent(2, a_beacon.getName(), carName);

			/* Start the resume handler once:
			 * beacons found until it fires are collected and the closest one is submitted */

			if (m_handler == null)
			{

				m_handler = new Handler(Looper.getMainLooper());
				m_handler.postDelayed(new ResumeTask(), 2000);
			}
		} else
			Logger.logTrace("Ignored beacon: " + a_beacon.getUuid() + ", major: " + a_beacon.getMajor() + ", minor: " + a_beacon.getMinor() + ", accuracy: " + accuracyM);
	}

	private String lookupCarName(int a_id, LooperBeacon a_beacon)
	{
		// Scans the account's cars linearly. On a match, the car's param4 is stored on the beacon
		// as its key, which submitClosestBeacon later passes to checkCredentials; with no match
		// the result is null.
		CarSyncManager cloudManager = new CarSyncManager();

		for (CarData car : cloudManager.getCars())
		{
			if (a_id == car.getId())
			{
				a_beacon.setKey(car.getParam4());
				return (car.getDisplayName()); // return with car name
			}
		}

		Logger.logTrace("Car: " + a_id + ", " + a_beacon.getName() + " is not in account!");
		return null;
	}

	private LooperBeacon findClosestBeacon()
	{
		// Example with accuracies -1, 3, 2: the start is the -1 entry; the first pass keeps it; 3
		// replaces it because the current value is -1; 2 then replaces 3.
		if (!m_scannedBeacons.isEmpty())
		{
			LooperBeacon closestBeacon = m_scannedBeacons.get(0);

			if (closestBeacon != null)
			{
				for (LooperBeacon beacon : m_scannedBeacons)
				{
					float accuracy = beacon.getAccuracy();

					// A value of -1 counts as unknown. Any known estimate replaces it, and an
					// unknown one never replaces a known one.
					if (closestBeacon.getAccuracy() == -1 || (accuracy > -1 && accuracy < closestBeacon.getAccuracy()))
						closestBeacon = beacon;
				}

				return closestBeacon;
			}
		}

		return null;
	}

	private void submitClosestBeacon()
	{
		LooperBeacon closestBeacon = findClosestBeacon();

		if (closestBeacon != null)
		{
			String addr = closestBeacon.getMac();
			String key = closestBeacon.getKey();

			if (!AppUtils.isNullOrEmpty(addr))
			{
				try
				{
					ServiceBinder.getService().checkCredentials(addr, key);
				} catch (Exception e)
				{
					// On failure the handler is posted again and the collected set is kept, so the
					// check retries after 2 s with any beacons found meanwhile.
					Logger.logWarning("Exception: " + e.getMessage());
					ServiceBinder.onConnectionLost();
					/**
					 * Reinitialize resume handler
					 */
					m_handler.postDelayed(new ResumeTask(), 2000);
					return;
				}
			}
		}

		// Reached after a submit, or when there is no beacon or MAC to submit; the reset lets the
		// next accepted beacon open a new 2 s window.
		m_handler = null;
		m_scannedBeacons.clear();
	}

}
