/*
 * Application class that wires up beacon monitoring, crash handling and analytics when the process
 * starts. onCreate stores a static instance for getContext and builds a BeaconMonitor. Only when
 * that monitor reports it is available does it keep a receiver that turns broadcast commands into
 * start, stop and pause calls, and restart the service binding. As the beacon library's consumer
 * and bootstrap notifier, it checks the bound service's enabled and engine state and the monitor's
 * scanning and paused flags on each region event. From these it picks whether to hand the event on
 * or stop monitoring. Beacon entry points check beaconController, which stays null without beacon
 * support.
 */
package com.milerel.logbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.SettingsStore;
import com.milerel.logbook.service.UserSettingsStore;
import com.milerel.logbook.service.bluetooth.ble.BeaconMonitor;
import com.milerel.logbook.service.data.DriverData;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.FileLogger;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.PrngFixer;

import java.util.IllegalFormatConversionException;
import java.util.concurrent.ConcurrentHashMap;

import org.altbeacon.beacon.Region;

public class LooperApplication extends androidx.multidex.MultiDexApplication implements org.altbeacon.beacon.BeaconConsumer,
        org.altbeacon.beacon.startup.BootstrapNotifier {
    /**
     * Valid only after onCreate has set instance; before that the static field is null.
     */
    public static Context getContext() {
        return instance.appContext;
    }

    /**
     * Changes the process-wide default night mode. The value is not saved here; onCreate applies
     * the stored mode at start up.
     */
    public static void setNightMode(int mode) {
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * Creates at most one tracker per id and caches it in trackers; synchronized so two callers
     * cannot both miss the cache and build two trackers for one id. APP_TRACKER is configured from
     * the app_tracker XML resource, any other id from a property id string. Both kinds get
     * exception reporting and automatic activity tracking.
     */
    public synchronized Tracker getTracker(TrackerId trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance((Context) this);
            // With dry run off, hits are actually dispatched rather than only logged.
            analytics.setDryRun(false);
            Tracker t;
            if (trackerId == TrackerId.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
            } else {
                t = analytics.newTracker("UA-00000000-1");
            }
            t.enableExceptionReporting(true);
            t.enableAutoActivityTracking(true);
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    /**
     * Holds the monitor and the consumer it binds to, and turns control broadcasts into monitor
     * calls.
     */
    private class BeaconReceiver extends BroadcastReceiver {
        private final BeaconMonitor service;
        private final org.altbeacon.beacon.BeaconConsumer manager;

        BeaconReceiver(BeaconMonitor service, org.altbeacon.beacon.BeaconConsumer manager) {
            this.service = service;
            this.manager = manager;
        }

        BeaconMonitor getService() {
            return service;
        }

        org.altbeacon.beacon.BeaconConsumer getManager() {
            return manager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A command matching none of the three strings falls through every branch and does
            // nothing.
            String command = intent.getStringExtra("com.milerel.logbook.beaconCommand");

            if (AppUtils.isSameNonEmpty(command, "com.milerel.logbook.startBeacon")) {
                service.startMonitoring(true, manager, null);
            } else if (AppUtils.isSameNonEmpty(command, "com.milerel.logbook.stopBeacon")) {
                service.stopMonitoring(manager);
            } else if (AppUtils.isSameNonEmpty(command, "com.milerel.logbook.pauseBeacon")) {
                service.pauseMonitoring(manager, 190000);
            }
        }
    }

    public enum TrackerId {
        APP_TRACKER, GLOBAL_TRACKER;
    }

    /**
     * Set at the very start of onCreate and read by the static getContext.
     */
    private static LooperApplication instance;
    private Context appContext;
    /**
     * Tracker cache keyed by id, filled only through getTracker.
     */
    private final ConcurrentHashMap<TrackerId, Tracker> trackers = new ConcurrentHashMap<>();
    /**
     * Null when the BeaconMonitor reports it is unavailable, in which case beacon callbacks and
     * helpers skip their monitor calls.
     */
    private BeaconReceiver beaconController;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so that getContext works for code started below.
        instance = this;
        appContext = getApplicationContext();

        // A monitor is created on each launch but kept only when available. The receiver
        // registration and the ServiceBinder restart depend on that, so without beacon support
        // neither happens here.
        BeaconMonitor bc = new BeaconMonitor(appContext);
        if (bc.isAvailable()) {
            beaconController = new BeaconReceiver(bc, this);
            registerReceiver(beaconController, new IntentFilter("com.milerel.logbook.beacon.control"));
            ServiceBinder.restart(appContext);
        }

        // Fabric is started before reportCrashDetails so the user fields go to an initialised
        // Crashlytics kit.
        if (AppConfig.isCrashReportingEnabled()) {
            Logger.logDebug("Crash reporting is enabled");

            io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
            reportCrashDetails();
        } else {
            Logger.logWarning("Crash reporting is not enabled!");
        }

        // Exactly one default uncaught-exception handler is installed. The detailed one also
        // writes the throwable to the file log before chaining; the other only restarts and
        // chains.
        if (AppConfig.isDetailedReportingEnabled()) {
            installCrashReporter();
        } else {
            installRestartHandler();
        }

        // apply PRNG (Pseudo Random Number Generator) fixes
        try {
            // A SecurityException here is logged to Crashlytics and the local log, and start up
            // continues.
            PrngFixer.apply();
        } catch (SecurityException e)
        {
            com.crashlytics.android.Crashlytics.log(Log.WARN, "LogBook", "Could not apply PRNGFixes: " + e.getMessage());
            Logger.logWarning("Could not apply PRNGFixes: " + e.getMessage());
        }

        // Enables vector drawables from resources, then applies the stored night mode before any
        // activity is created.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        AppCompatDelegate.setDefaultNightMode(SettingsStore.getNightMode());
    }

    @Override
    public void onBeaconServiceConnect() {
        Logger.logTrace("BLE Service connected..");
        if (beaconController != null) {
            beaconController.getService().handleBootstrap(this);
        } else
            Logger.logWarning("No beacon controller!");
    }

    @Override
    public void didEnterRegion(Region region) {
        String tag = null;
        // The region text is built only with verbose logging, so the string work is skipped
        // otherwise.
        if (AppConfig.isVerboseLoggingEnabled())
            tag = "BLE Enter region: " + region.toString();

        if (beaconController != null) {
            boolean isEnabled = false;
            boolean isConnecting = false;
            // Service state comes through the binder. Any exception counts as a lost connection,
            // is reported to ServiceBinder, and the event is dropped.
            try {
                isEnabled = ServiceBinder.getService().isServiceEnabled();
                isConnecting = ServiceBinder.getService().isEngineRunning();
            } catch (Exception e) {
                Logger.logWarning("Exception: " + e.getMessage());
                ServiceBinder.onConnectionLost();
                return;
            }

            BeaconMonitor beaconService = beaconController.getService();
            org.altbeacon.beacon.BeaconConsumer monitor = beaconController.getManager();
            boolean isScanning = beaconService.isMonitoring();
            boolean isPaused = beaconService.isPaused();

            if (tag != null)
                Logger.logDebug(tag + ", isEnabled: " + isEnabled + ", isScanning: " + isScanning + ", isPaused: " + isPaused + ", isRunning: " + isConnecting);
            // An enter is acted on only when the service is enabled, the monitor is neither
            // scanning nor paused, and the engine is not running. For example, enabled=true with
            // the other three false calls handleRegionEnter. A disabled service with no scan stops
            // monitoring. Any other mix, such as enabled while scanning, does nothing.
            if (isEnabled && !isScanning && !isPaused && !isConnecting)
                beaconService.handleRegionEnter();
            else if (!isEnabled && !isScanning)
                beaconService.stopMonitoring(monitor);
        }
    }

    @Override
    public void didExitRegion(Region region) {
        String tag = null;
        if (AppConfig.isVerboseLoggingEnabled())
            tag = "BLE Exit region: " + region.toString();

        if (beaconController != null) {
            boolean isEnabled = false;
            try {
                isEnabled = ServiceBinder.getService().isServiceEnabled();
            } catch (Exception e) {
                Logger.logWarning("Exception: " + e.getMessage());
                ServiceBinder.onConnectionLost();
                return;
            }
            BeaconMonitor beaconService = beaconController.getService();
            org.altbeacon.beacon.BeaconConsumer monitor = beaconController.getManager();
            boolean isScanning = beaconService.isMonitoring();
            boolean isPaused = beaconService.isPaused();

            if (tag != null)
                Logger.logDebug(tag + ", isEnabled: " + isEnabled + ", isScanning: " + isScanning + ", isPaused: " + isPaused);
            // For example, enabled, not scanning and not paused calls handleRegionExit; disabled
            // and not scanning stops monitoring.
            if (isEnabled && !isScanning && !isPaused)
                beaconService.handleRegionExit();
            else if (!isEnabled && !isScanning)
                beaconService.stopMonitoring(monitor);
        }
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        String res;
        switch (state) {
            case 0:
                res = "Outside";
                if (beaconController != null)
                    beaconController.getService().reportEvent(2, null, null);
                break;
            case 1:
                res = "Inside";
                break;
            default:
                res = "Unknown";
                break;
        }
        Logger.logTrace("BLE State: " + res);
    }

    /**
     * Enabled and configured starts monitoring with the first flag set to the opposite of stop;
     * any other state calls stopBeacon. The binder is queried before the controller null check, so
     * a binder failure drops the call either way.
     */
    public void refreshBeacon(boolean stop) {
        boolean enabled;
        boolean logged;
        try {
            enabled = ServiceBinder.getService().isServiceEnabled();
            logged = ServiceBinder.getService().isConfigured();

        } catch (Exception e) {
            Logger.logWarning("Exception: " + e.getMessage());
            ServiceBinder.onConnectionLost();
            return;
        }
        if (beaconController != null) {
            if (enabled && logged)
                beaconController.getService().startMonitoring(!stop, beaconController.getManager(), null);
            else
                stopBeacon();
        }

    }

    /**
     * Starts monitoring with the given listener; without a controller the listener is not passed
     * on.
     */
    public void startMonitoring(BeaconMonitor.BeaconListener listener) {
        if (beaconController != null) {
            beaconController.getService().startMonitoring(true, beaconController.getManager(), listener);
        }
    }

    public void stopBeacon() {
        if (beaconController != null) {
            beaconController.getService().stopMonitoring(beaconController.getManager());
        }
    }

    private void installCrashReporter() {
        // Captures the handler present at install time so the new one can chain to it after
        // restarting and logging.
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            reportCrashAndRestart(oldHandler, t, e);
        });
    }

    /**
     * Order of steps: the home-screen restart is requested first. Then an
     * IllegalFormatConversionException sets the migrated flag in UiSettings, the throwable is
     * written to the file log, and finally the captured handler runs.
     */
    private void reportCrashAndRestart(Thread.UncaughtExceptionHandler oldHandler, Thread t, final Throwable ex) {
        restartApp();

        if(ex instanceof IllegalFormatConversionException)
        {
            UiSettings.setMigrated(getApplicationContext(), true);
        }

        // Restore default handling
        logThrowable(ex);
        // Any handler installed earlier, by the platform or earlier in onCreate, still receives
        // the throwable.
        oldHandler.uncaughtException(t, ex);
    }

    private void installRestartHandler() {
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            restartOnCrash(oldHandler, t, e);
        });
    }

    /**
     * Same steps as reportCrashAndRestart, without writing the throwable to the file log.
     */
    private void restartOnCrash(Thread.UncaughtExceptionHandler oldHandler, Thread t, final Throwable ex) {
        restartApp();

        if(ex instanceof IllegalFormatConversionException)
        {
            UiSettings.setMigrated(getApplicationContext(), true);
        }

        // Restore default handling
        oldHandler.uncaughtException(t, ex);
    }

    /**
     * Starts the home screen in a new task with CLEAR_TOP. It is used by both crash handlers.
     */
    private void restartApp() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is required because startActivity is called on the application context, not on
        // an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Only the detailed crash handler calls this.
     */
    private void logThrowable(Throwable ex) {
        FileLogger.writeError(ex);
    }

    /**
     * Runs only under detailed reporting. It attaches the stored driver's id and name and the
     * saved email to Crashlytics. A missing driver record skips id and name, but the email is
     * still set.
     */
    private void reportCrashDetails() {
        if(AppConfig.isDetailedReportingEnabled()) {
            DriverData driverData = new UserSettingsStore().loadSettings();
            if (driverData != null) {
                com.crashlytics.android.Crashlytics.setUserIdentifier(String.valueOf(driverData.getId()));
                com.crashlytics.android.Crashlytics.setUserName(driverData.getName());
            }
            com.crashlytics.android.Crashlytics.setUserEmail(SettingsStore.loadUserEmail());
        }
    }
}
