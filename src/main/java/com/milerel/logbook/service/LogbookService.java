/*
 * Runs the logbook as a long-lived Android service that owns one LogbookStateMachine, exposes it
 * through static helpers, and reports progress to the UI through permission-protected broadcasts
 * and status-bar notifications. onCreate registers the receivers and posts a placeholder
 * foreground notification. The first onStartCommand resets the session, starts the engine and
 * builds the real notification. enable and disable flip the persisted enabled flag while starting
 * or stopping the engine, wake lock, beacon and notifications. The static helpers reach the
 * service through the static instance set in onCreate and cleared in onDestroy, and most of them
 * return early while it is null. Sleep and wake alternate: scheduleSleep releases the wake lock
 * and arms an alarm aimed at sleepReceiver, and cancelSleep disarms it, wakes the engine and takes
 * the lock again.
 */
package com.milerel.logbook.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.milerel.logbook.AppConfig;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.MainPagesActivity;
import com.milerel.logbook.activity.SplashActivity;
import com.milerel.logbook.activity.car.TroubleCodesActivity;
import com.milerel.logbook.activity.controller.SliderItem;
import com.milerel.logbook.activity.dialog.ShowDialogActivity;
import com.milerel.logbook.LooperServiceIpc;
import com.milerel.logbook.service.acitivityrecognition.ActivityRecognitionReceiver;
import com.milerel.logbook.service.acitivityrecognition.ActivityRecognizerService;
import com.milerel.logbook.service.bluetooth.BluetoothStateReceiver;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.data.DriverData;
import com.milerel.logbook.service.protocol.RequestHost;
import com.milerel.logbook.service.notification.CommandReceiver;
import com.milerel.logbook.service.notification.DataSink;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Debouncer;
import com.milerel.logbook.util.LogbookReceiver;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.TimeFormatter;

import java.util.Locale;

/**
 * Implements RequestHost by routing the cookie calls to the static session fields and the language
 * call to resolveLanguage, so request code reads the same values the static helpers use.
 */
public class LogbookService extends Service implements RequestHost {

    /**
     * Set at the start of onCreate and cleared near the end of onDestroy; the static helpers take
     * null here to mean the service is not running.
     */
    private static LogbookService instance; // this is ok - service is singleton so no leaks!

    /**
     * Starts as an empty string and is only replaced through setSessionCookie, which
     * RequestHost.setCookie also routes to.
     */
    private static String sessionCookie = "";
    private static long sessionCookieTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Last state shown in the foreground notification, shared by updateNotification and
     * updateTripNotification; -1 matches none of the states 1 to 3, so the first real update
     * always gets through.
     */
    private int lastNotificationState = -1;

    private final CommandReceiver commandReceiver = new CommandReceiver(); // dynamic receiver for actions sent from activity
    private final BluetoothStateReceiver bluetoothReceiver = new  BluetoothStateReceiver();
    private final LogbookReceiver sleepReceiver = new LogbookReceiver(); // dynamic receiver for sleep timer
    /**
     * Only built in debug builds with the alpha flag set and null otherwise; onCreate and
     * onDestroy check for null before registering and unregistering it.
     */
    private final ActivityRecognitionReceiver activityRecognizer = (AppConfig.isDebugBuild() && SettingsStore.isAlphaFlagSet()) ? new ActivityRecognitionReceiver() : null; // **ALPHA**

    /**
     * Created lazily by acquireWakeLock and reused afterwards; releaseWakeLock only releases it
     * while it is held.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Set in onCreate only when the alpha flag is set; requestActivityUpdates and
     * removeActivityUpdates do nothing while it is null.
     */
    private ActivityRecognitionClient activityClient;  // **ALPHA**

    private final TimeFormatter timeFormatter = new TimeFormatter();
    /**
     * Handed out by onBind; it receives this service when constructed.
     */
    private final LooperServiceIpc.LooperServiceStub binder = new ServiceController(this);
    /**
     * Looked up through getContext, which returns the application-wide context rather than this
     * service's own context.
     */
    private final ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

    /**
     * Null until createEngine runs and again after stopEngine; isServiceReady tests it.
     */
    private LogbookStateMachine engine;
    /**
     * True from scheduleSleep until cancelSleep, so repeated calls of either do not arm or cancel
     * the alarm twice.
     */
    private boolean sleeping;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logDebug("service.ONCREATE");

        // Published first, so that disable (called below when GPS hardware is missing) and the
        // broadcast helpers can find the instance.
        LogbookService.instance = this;

        if (activityRecognizer != null) {
            IntentFilter recognizerIntentFilter = new IntentFilter("com.milerel.logbook.LogbookService.activity.recognized");
            registerReceiver(activityRecognizer, recognizerIntentFilter, "com.milerel.logbook.permission.IPC_BROADCAST", null);
        }

        IntentFilter intentFilter = new IntentFilter("com.milerel.logbook.LogbookService.BroadcastReceiver");
        // The command and sleep receivers only accept senders that hold the IPC_BROADCAST
        // permission. The Bluetooth receiver is registered without one, since the system sends
        // that broadcast.
        registerReceiver(commandReceiver, intentFilter, "com.milerel.logbook.permission.IPC_BROADCAST", null);

        IntentFilter intentFilter2 = new IntentFilter("com.milerel.logbook.alarm.wakelock.sleep");
        registerReceiver(sleepReceiver, intentFilter2, "com.milerel.logbook.permission.IPC_BROADCAST", null);

        IntentFilter intentFilterBT = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, intentFilterBT);

        // set preference listener
        SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (prefs, key) -> onPreferenceChanged(prefs, key);
        // Every change to these preferences reaches onPreferenceChanged, which asks the UI to
        // refresh.
        SharedPreferences prefs = SettingsStore.getPreferences(getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        // disable service if no feature!
        if (!hasGpsFeature()) {
            Logger.logWarning("NO GPS HW!");
            // Records reason 2 and stops the service's work, but onCreate carries on and still
            // creates the notification channel below.
            disable(2);
        }

        if (SettingsStore.isAlphaFlagSet()) { //**ALPHA**
            activityClient = ActivityRecognition.getClient(getApplicationContext());
        }

        // SET NOTIFICATION CHANNEL
        // **NOTE** SEPARATE NOTIFICATION CHANNELS FOR ANDROID 8!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "DriveLooperNotificationChannel";

            NotificationChannel serviceChannel = new NotificationChannel(
                    channelId,
                    getResources().getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW
            );

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);

                // dummy neutral notification for start
                Notification notification = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_notify_new_meter)
                        .build();

                startForeground(1, notification);
            }
        }
    }

    /**
     * Both arguments are ignored. Any preference change sends text action 101, the same refresh
     * request that enable sends after starting the engine.
     */
    private static void onPreferenceChanged(SharedPreferences sharedPreferences, String a_key) {
        sendTextAction(101, null);
    }

    @Override
    public void onDestroy() {
        Logger.logDebug("service.ONDESTROY");

        // cancelSleep runs before the wake lock is released further down, because cancelSleep
        // takes the lock again while the engine is still ready.
        removeActivityUpdates();
        cancelSleep();

        if (activityRecognizer != null) {
            unregisterReceiver(activityRecognizer);
        }

        unregisterReceiver(commandReceiver);
        unregisterReceiver(sleepReceiver);
        unregisterReceiver(bluetoothReceiver);

        stopForeground(true);

        releaseWakeLock();
        // Saves the trip settings and stops the engine without auto-record. It runs before
        // instance is cleared because it reaches the engine through the static getEngine.
        stopEngine(false);

        instance = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent a_intent, int flags, int a_startId) {
        // Runs on every start command, so file logging is switched off in debug builds whenever
        // the storage permission is missing.
        checkFileLogPermission();

        Logger.logDebug("a_intent: " + a_intent + ", a_startId: " + a_startId);

        // A null notificationManager marks the first start of this instance, because the manager
        // is only assigned inside this block; later calls skip initialisation.
        if (notificationManager == null) {
            Logger.logDebug("service.ONSTARTCOMMAND - first call - do INIT!");
            // This first block is for first service start only!

            resetSession();

            // start engine...
            startEngine();

            // Assigned after startEngine, so notification updates triggered during the engine
            // start find no manager and are skipped.
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // set notification
            if (SettingsStore.isServiceEnabled()) {
                // Replaces the placeholder with the full notification under id 4369, the same id
                // that enable, updateNotification and updateTripNotification post to.
                startForeground(4369, buildNotification());
                // Without both location permissions the service is disabled with reason 3. The
                // dialog and its notification are only requested once setup is configured.
                if (!hasLocationPermission()) {
                    if (SettingsStore.isConfigured()) {
                        showDialog(206);
                    }
                    disable(3);
                }
            }
        }
        else {
            // subsequent calls ...service is already running
            Logger.logDebug("service.ONSTARTCOMMAND - called when already started!");
        }

        return START_STICKY; //START_STICKY = if killed, try restart when resources available! Null intent created!
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.logWarning("ON LOW MEMORY CALLED!");
    }

    @Override
    public void setCookie(String cookie, long time) {
        setSessionCookie(cookie, time);
    }

    @Override
    public String getCookie() {
        return getSessionCookie();
    }

    @Override
    public String getLanguage2() {
        return resolveLanguage();
    }

    @Override
    public Context getContext() {
        // Returns the context held by LooperApplication instead of this service; the
        // connectivityManager field initialiser calls it while the service is being constructed.
        return LooperApplication.getContext();
    }

    public static LogbookService getInstance() {
        return instance;
    }

    /**
     * The cookie is static, so it survives while no instance exists.
     */
    public static void setSessionCookie(String cookie, long time) {
        sessionCookie = cookie;
        sessionCookieTime = time;
    }

    public static String getSessionCookie() {
        return sessionCookie;
    }

    public static long getSessionCookieTime() {
        return sessionCookieTime;
    }

    /**
     * Takes the first configured locale on Android 7 and later, or the single legacy locale before
     * that, and keeps it only if it is en, fi or sv. For example a device set to de, or a call
     * with no running service, yields en.
     */
    public static String resolveLanguage() {
        String language = "en";

        if (instance != null) {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = instance.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = instance.getResources().getConfiguration().locale;
            }
            String deviceLanguage = locale.getLanguage();

            if (!AppUtils.isNullOrEmpty(deviceLanguage) && (deviceLanguage.equals("en") || deviceLanguage.equals("fi") || deviceLanguage.equals("sv"))) {
                language = deviceLanguage;
            }
        }

        return language;
    }

    public static boolean isServiceReady() {
        return (instance != null && instance.engine != null);
    }

    /**
     * Has no null check of its own: callers test isServiceReady first, and the result is null
     * between stopEngine and the next createEngine.
     */
    public static LogbookStateMachine getEngine() {
        return instance.engine;
    }

    // Context.startForegroundService() -> note - always create a notification within 5 seconds for this!!! Otherwise crash!
    public static boolean enable() {
        if (instance == null) { return false; }
        instance.checkFileLogPermission();
        Logger.logDebug("service.ENABLE");

        // The GPS check comes first and disables the service with reason 2, so no session or
        // settings change happens on devices without the hardware.
        if (!instance.hasGpsFeature()) {
            Logger.logWarning("NO GPS HW!");
            sendFlagAction(R.string.common_no_gps_hw, true);
            disable(2);
            return false;
        }
        // A missing valid car stops here, before any session change, with a status message and a
        // flag action carrying the dongle-selection text.
        if (!SettingsStore.hasValidCar()) {
            ServiceStatus.setBluetoothStatus("Settings not valid!", 2);
            sendFlagAction(R.string.main_menuSelectDongle, true);
            return false;
        }

        if (instance == null) {
            ServiceStatus.setBluetoothStatus("Service not running!", 2);
            sendFlagAction(R.string.service_error_unknown, true);
            return false;
        }

        // Reloads the stored trip settings into the trip record, so the driver id checked next
        // comes from storage rather than from an earlier trip.
        resetSession();

        // do these checks after updating session -> see that session has valid driver data!
        if (TripState.getTripRecord().getDriverId() <= 0) {
            ServiceStatus.setBluetoothStatus("Driver id not valid!", 2);
            sendFlagAction(R.string.service_error_driver, false);
            return false;
        }
        // Unlike onStartCommand, a missing permission here returns without calling disable, and
        // the enabled flag has not been saved yet.
        if (!instance.hasLocationPermission()) {
            if (SettingsStore.isConfigured()) {
                showDialog(206);
            }
            return false;
        }

        SettingsStore.saveServiceEnabled(true, 0);  // save flag - user is enabling the service

        // first check through bluetooth
        int bluetoothState = getBluetoothState();
        // Only a fully on adapter starts the engine. A device with no adapter reports STATE_OFF
        // through getBluetoothState and takes the else branch.
        if (bluetoothState == BluetoothAdapter.STATE_ON) {
            boolean res = instance.startEngine();

            if (res) {
                // On Android 7 and later the status becomes the title with empty content text.
                // Older versions put it in the content text below the app-name title that
                // buildNotification set.
                instance.startForeground(4369, instance.buildNotification());

                if (instance.notificationBuilder != null && instance.notificationManager != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        instance.notificationBuilder.setContentText(instance.getText(R.string.service_notification_enabled));
                    } else {
                        instance.notificationBuilder.setContentTitle(instance.getText(R.string.service_notification_enabled));
                        instance.notificationBuilder.setContentText((CharSequence) null);
                    }
                    // The trip icon is only chosen when the engine exists and already reports a
                    // trip.
                    instance.notificationBuilder.setSmallIcon(LogbookService.isServiceReady() && getEngine().isTripOn() ? R.drawable.ic_stat_notify_trip_on_new_meter : R.drawable.ic_stat_notify_new_meter);
                    instance.notificationBuilder.setColor(ContextCompat.getColor(instance, R.color.notification_icon_background));
                    instance.notificationBuilder.setShowWhen(false);
                    instance.notificationBuilder.setCategory("service");
                    instance.notificationBuilder.setPriority(Notification.PRIORITY_LOW);
                    // A failure to post the update is logged instead of thrown, so enable still
                    // reaches its return value.
                    try {
                        instance.notificationManager.notify(4369, instance.notificationBuilder.build());
                    }
                    catch(Exception e) {
                        Logger.logWarning("Exception: " + e.getMessage());
                    }
                }

                if (SettingsStore.isAlphaFlagSet()) {
                    instance.requestActivityUpdates();
                    ServiceStatus.setDebug2Status("Requesting recognition updates", 0);
                }

                //..update view once
                sendTextAction(101, null);

                // Reports whether the engine really runs. In modes three or four, startEngine only
                // sends the beacon start and creates no engine, so this returns false even though
                // startEngine returned true.
                return LogbookService.isServiceReady() ? getEngine().isRunning() : false;
            } else {
                Logger.logWarning("Engine NOT enabled!");
                // The flag saved as true above is rolled back so that the stored setting matches
                // the stopped engine.
                SettingsStore.saveServiceEnabled(false, 0);  // save flag - engine could not be started
                sendFlagAction(R.string.service_error_unknown, false);

                return false;
            }
        } else {
            SettingsStore.saveServiceEnabled(false, 0);  // save flag - bluetooth is not on

            // While the adapter is still turning on no dialog is shown, but the enabled flag has
            // already been cleared and false is returned.
            if (bluetoothState != BluetoothAdapter.STATE_TURNING_ON) {
                showDialog(201);
            }

            return false;
        }
    }

    /**
     * The reason codes at the call sites are 1 from showBluetoothNotification, 2 for missing GPS
     * hardware, 3 for missing location permission and 0 from cancelNotification(8).
     */
    public static void disable(int a_reason) {
        Logger.logDebug("service.DISABLE");
        // The flag and status resets run even with no running instance, so disable also works as a
        // pure settings change.
        SettingsStore.saveServiceEnabled(false, a_reason);  // save flag - service is being disabled

        ServiceStatus.onRangeChanged(-1, null);
        sendSubTypeAction(401, 0, 0, "");

        if (instance != null) {
            if (SettingsStore.isModeThreeOrFour()) {
                instance.sendBeaconStop();
            }

            // cancelSleep may wake the engine and take the wake lock, so it runs before stopEngine
            // and releaseWakeLock, which then drop both.
            cancelSleep();
            instance.stopEngine(true);
            instance.releaseWakeLock();

            if (SettingsStore.isAlphaFlagSet()) {
                instance.removeActivityUpdates();
                ServiceStatus.setDebug2Status("Removed recognition updates", 2);
            }

            if (instance.notificationManager != null) {
                if (a_reason != 1) {
                    instance.notificationManager.cancel(4370); // if disabled because bluetooth is off, keep the bluetooth notification
                }

                // The GPS notification and the notification with id 4372 are always cleared,
                // whatever the reason.
                instance.notificationManager.cancel(4371);
                instance.notificationManager.cancel(4372);
            }

            instance.stopForeground(true);

            // Runs after stopEngine, so refreshDisplay sees no engine and broadcasts the zeroed
            // trip views. The -1 that follows clears the notification count.
            instance.refreshDisplay();
            sendNotificationsBroadcast(-1);
        }

        ServiceStatus.updateStatus(null);
    }

    /**
     * Returns true if the engine was already running or was started by this call. When it starts
     * the engine here, it also calls startTrip and wakes the engine. Unlike startEngine, it takes
     * no wake lock and does not check the beacon modes.
     */
    public static boolean tryStartEngine() {
        boolean startedThisCall = false;

        boolean isRunning = isServiceReady() && getEngine().isRunning();

        if (!isRunning) { //..engine is gone...we need first call
            Logger.logDebug("TRY START ENGINE..");

            if (SettingsStore.isServiceEnabled()) {
                if (instance != null) {
                    // createEngine keeps an existing engine object, so start is retried on the
                    // same instance if an earlier start failed.
                    instance.createEngine();

                    if (LogbookService.getEngine().start()) {
                        // ok started now
                        instance.startTrip();
                        getEngine().wake();
                        startedThisCall = true; // return true only the first call
                    }
                } else {
                    Logger.logWarning("No service!");
                }
            } else {
                Logger.logDebug("Engine disabled!");
            }
        }

        return (isRunning || startedThisCall);
    }

    /**
     * With a trip on, the trip is split; otherwise the engine restarts after a session reset.
     * Nothing happens while the service or engine is missing.
     */
    public void toggleEngine() {
        if (isServiceReady()) {
            if (getEngine().isTripOn()) {
                getEngine().splitTrip();
            }
            else {
                // The session is reset before beginTrip so a new trip starts with freshly loaded
                // trip settings. The split-trip button is blocked in both branches.
                resetSession();

                getEngine().onRestart();
            }

            AutoRecordController.setSplitBlocked(true);
        }
    }

    /**
     * False when there is no instance, no connectivity manager or no active network; otherwise it
     * reflects whether the active network is connected.
     */
    public static boolean isNetworkConnected() {
        boolean result = false;
        if (instance != null && instance.connectivityManager != null) {
            NetworkInfo activeNetwork = instance.connectivityManager.getActiveNetworkInfo();
            result = (activeNetwork != null && activeNetwork.isConnected());
        }
        return result;
    }

    public static boolean isTripActive() {
        return (isServiceReady() && getEngine().isTripOn());
    }

    /**
     * Null whenever the engine is missing, so callers such as refreshDisplay must check before
     * using the data sink.
     */
    public static DataSink getCurrentTrip() {
        return (isServiceReady() ? getEngine().getDataSink() : null);
    }

    /**
     * Saves the current trip's data sink; does nothing while no engine is ready.
     */
    public static void finishTrip() {
        if (isServiceReady()) {
            getEngine().getDataSink().save();
        }
    }

    /**
     * Copies the stored trip settings into the shared trip record and begins a new trip state with
     * 0L and true. It is skipped while no service instance exists.
     */
    public static void resetSession() {
        if (instance != null) {
            TripSettingsStore tripSettingsStore = new TripSettingsStore();
            TripState.getTripRecord().copyFrom(tripSettingsStore.loadTripSettings(), false);
            TripState.startNewTrip(0L, true);
        }
    }

    /**
     * Arms a wake-up alarm and releases the wake lock so the device can sleep until the alarm
     * fires. The interval is 10000 ms while the engine sleeps, 14900 ms when the AppUtils device
     * check holds, and 20000 ms otherwise. For example, at an elapsed realtime of 500000 with the
     * engine sleeping, the alarm is set for 510000.
     */
    public static void scheduleSleep() {
        if (instance != null && !instance.sleeping) {
            // get the alarm service
            AlarmManager alarmManager = (AlarmManager) instance.getSystemService(Context.ALARM_SERVICE);
            // set the wake up call out to BroadcastReceiver
            PendingIntent pending = getSleepPendingIntent(new Intent("com.milerel.logbook.alarm.wakelock.sleep"));
            // set it to start and repeat after the configured period (MS)
            long sleepInterval;
            if (LogbookService.isServiceReady() && LogbookService.getEngine().isSleeping()) { // engine sleeping
                sleepInterval = 10000; // 10s
            }
            else if (AppUtils.isSamsungBetween(21,999)) {
                sleepInterval = 14900;
            }
            else {
                sleepInterval = 20000; // 20s
            }
            // Elapsed realtime keeps counting during deep sleep, which matches the
            // ELAPSED_REALTIME_WAKEUP alarm types used below.
            long alarmTime = (SystemClock.elapsedRealtime() + sleepInterval);

            if (alarmManager != null) {
                // From Android 6 the exact alarm may also fire in Doze, and from Android 5 it is
                // at least exact. Both fire once, and since sleeping stays true until cancelSleep,
                // a new alarm can only be armed after cancelSleep has run. Only older versions use
                // a repeating alarm.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pending);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pending);
                } else {
                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, sleepInterval, pending);
                }
            }

            instance.sleeping = true;

            instance.releaseWakeLock();
        }
    }

    /**
     * Cancels the alarm with a PendingIntent built from the same action and request code as the
     * one scheduleSleep armed. The engine is woken and the wake lock taken again only when an
     * engine exists; sleeping is cleared either way.
     */
    public static void cancelSleep() {
        if (instance != null && instance.sleeping) {
            // get the alarm service
            AlarmManager alarmManager = (AlarmManager) instance.getSystemService(Context.ALARM_SERVICE);
            // set the wake up call out to BroadcastReceiver
            PendingIntent pending = getSleepPendingIntent(new Intent("com.milerel.logbook.alarm.wakelock.sleep"));
            // stop the alarm service
            if (alarmManager != null) {
                alarmManager.cancel(pending);
            }

            if (LogbookService.isServiceReady()) {
                getEngine().wake();
                instance.acquireWakeLock();
            }

            instance.sleeping = false;
        }
    }

    /**
     * Alpha path: an in-vehicle detection with confidence above 40 (41 passes, 40 does not), while
     * no trip is on, ends recognition, stops further updates and takes the wake lock.
     */
    public static void onActivityRecognized(int a_type, int a_confidence) { //**ALPHA**
        if (instance != null && SettingsStore.isAlphaFlagSet()) {
            if (a_type == DetectedActivity.IN_VEHICLE && a_confidence > 40
                    && isServiceReady() && !getEngine().isTripOn()) {
                Logger.logDebug("**ALPHA** Starting BT scan, recognized activity type: " + AppUtils.activityTypeName(a_type) + ", confidence: " + a_confidence);
                getEngine().finishRecognize();
                instance.removeActivityUpdates();
                instance.acquireWakeLock();
            }
        }
    }

    /**
     * The fixed action and request code 0 make scheduleSleep and cancelSleep address the same
     * broadcast; FLAG_CANCEL_CURRENT replaces any earlier PendingIntent of that kind.
     */
    private static PendingIntent getSleepPendingIntent(Intent a_intent) {
        return PendingIntent.getBroadcast(instance, 0, a_intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * A count of -1 is sent by disable and refreshDisplay when there is no trip.
     */
    public static void sendNotificationsBroadcast(int a_notificationCount) {
        if (instance == null) { return; }

        Intent intent = new Intent();
        intent.setAction("com.milerel.logbook.notifications");
        intent.addCategory("com.milerel.logbook.notificationsCat");
        intent.putExtra("com.milerel.logbook.notificationsCount", a_notificationCount);

        instance.sendBroadcast(intent, "com.milerel.logbook.permission.IPC_BROADCAST");
    }

    /**
     * A positive count posts the trouble-code notification and zero cancels it. Negative values,
     * such as the -1 from refreshDisplay, leave the notification as it is.
     */
    public static void sendTroubleCodesBroadcast(int a_troubleCodeCount) {
        if (instance == null) { return; }

        Intent intent = new Intent();
        intent.setAction("com.milerel.logbook.troublecodes");
        intent.addCategory("com.milerel.logbook.troublecodesCat");
        intent.putExtra("com.milerel.logbook.troublecodesCount", a_troubleCodeCount);

        instance.sendBroadcast(intent, "com.milerel.logbook.permission.IPC_BROADCAST");

        if (a_troubleCodeCount > 0) {
            instance.showTroubleCodesNotification(a_troubleCodeCount);
        }
        else if (a_troubleCodeCount == 0) {
            instance.cancelTroubleCodesNotification();
        }
    }

    /**
     * Loads the user settings on every call to add the user score, and merges the live speed, rpm
     * and scores with the top and average speed from the trip record.
     */
    public static void sendSpeedRpmBroadcast(int a_speed, int a_rpm, int a_sesiongScore, int a_averageScore) {
        if (instance == null) { return; }

        UserSettingsStore userSettingsStore = new UserSettingsStore();
        DriverData driverData = userSettingsStore.loadSettings();

        Intent intent = new Intent();
        intent.setAction("com.milerel.logbook.speedRpmScore");
        intent.addCategory("com.milerel.logbook.speedRpmScoreCat");
        intent.putExtra("com.milerel.logbook.speed", a_speed);
        intent.putExtra("com.milerel.logbook.topSpeed", TripState.getTripRecord().getTopSpeed());
        intent.putExtra("com.milerel.logbook.avgSpeed", TripState.getTripRecord().getAvgSpeed());
        intent.putExtra("com.milerel.logbook.rpm", a_rpm);
        intent.putExtra("com.milerel.logbook.currentScore", a_sesiongScore);
        intent.putExtra("com.milerel.logbook.averageScore", a_averageScore);
        intent.putExtra("com.milerel.logbook.userScore", driverData.getUserScore());
        instance.sendBroadcast(intent, "com.milerel.logbook.permission.IPC_BROADCAST");

        if (a_rpm > 300) { // only update if rpm reading is not an error
            // The trip distance is divided by 1000 for the notification, so a total distance of
            // 12345 is shown as 12.345.
            instance.updateTripNotification(3, TripState.getTripStatus().getTotalDistance() / 1000f, TripState.getTripStatus().getDurationMillis());
        }
    }

    /**
     * Combines the live consumption and engine type with the trip record's average consumption and
     * a figure taken from TripState.getDistance divided by 1000.
     */
    public static void sendConsumptionBroadcast(float a_fuelConsumption, int a_engineType) {
        if (instance == null) { return; }

        Intent intent = new Intent();
        intent.setAction("com.milerel.logbook.consumption");
        intent.addCategory("com.milerel.logbook.consumptionCat");
        intent.putExtra("com.milerel.logbook.fuelConsumption", a_fuelConsumption);
        intent.putExtra("com.milerel.logbook.avgConsumption", TripState.getTripRecord().getFuelConsumption());
        intent.putExtra("com.milerel.logbook.totalFuelMl", TripState.getDistance() / 1_000.0f);
        intent.putExtra("com.milerel.logbook.engineType", a_engineType);
        instance.sendBroadcast(intent, "com.milerel.logbook.permission.IPC_BROADCAST");
    }

    /**
     * The three live values are sent next to the trip record's counters and times, so the habit
     * view gets all of its figures from one broadcast.
     */
    public static void sendHabitBroadcast(int a_acceleration, int a_braking, int a_usedGear) {
        if (instance == null) { return; }

        Intent intent = new Intent();
        intent.setAction("com.milerel.logbook.habit");
        intent.addCategory("com.milerel.logbook.habitCat");
        intent.putExtra("com.milerel.logbook.acceleration", a_acceleration);
        intent.putExtra("com.milerel.logbook.braking", a_braking);
        intent.putExtra("com.milerel.logbook.usedGear", a_usedGear);
        intent.putExtra("com.milerel.logbook.engineBrakeCount", TripState.getTripRecord().getEngineBrakingCount());
        intent.putExtra("com.milerel.logbook.engineBrakeTime", TripState.getTripRecord().getEngineBrakingTime());
        intent.putExtra("com.milerel.logbook.stopsCount", TripState.getTripRecord().getStopsCount());
        intent.putExtra("com.milerel.logbook.idlingTime", TripState.getTripRecord().getIdlingTime());
        intent.putExtra("com.milerel.logbook.heavySpeedupCount", TripState.getTripRecord().getHeavyAccelerationCount());
        intent.putExtra("com.milerel.logbook.heavyBrakingCount", TripState.getTripRecord().getHeavyBrakingCount());
        intent.putExtra("com.milerel.logbook.averageRpm", TripState.getTripRecord().getAverageRpm());

        instance.sendBroadcast(intent, "com.milerel.logbook.permission.IPC_BROADCAST");
    }

    /**
     * Duration and distance come from the trip status, with the distance divided by 1000 in the
     * same way as in the notification.
     */
    public static void sendDurationOdoBroadcast(int a_currentRatio, int a_carId) {
        if (instance == null) { return; }

        Intent intent = new Intent();
        intent.setAction("com.milerel.logbook.durationOdo");
        intent.addCategory("com.milerel.logbook.durationOdoCat");
        intent.putExtra("com.milerel.logbook.tripDuration", TripState.getTripStatus().getDurationMillis());
        intent.putExtra("com.milerel.logbook.tripOdo", TripState.getTripStatus().getTotalDistance() / 1000f);
        intent.putExtra("com.milerel.logbook.currentRatio", a_currentRatio);
        intent.putExtra("com.milerel.logbook.carId", a_carId);
        instance.sendBroadcast(intent, "com.milerel.logbook.permission.IPC_BROADCAST");
    }

    /**
     * Formats the trip's start and end millis with the shared timeFormatter and sends both as
     * text.
     */
    public static void sendTripTimeBroadcast() {

        if (instance == null) { return; }

        long startTime = TripState.getTripStatus().getStartMillis();
        long stopTime = TripState.getTripStatus().getEndMillis();

        String startText = instance.timeFormatter.formatDuration(startTime, true, false, false);
        String stopText = instance.timeFormatter.formatDuration(stopTime, true, false, false);

        Intent intent = new Intent();
        intent.setAction("com.milerel.logbook.tripTime");
        intent.addCategory("com.milerel.logbook.tripTimeCat");
        intent.putExtra("com.milerel.logbook.startTime", startText);
        intent.putExtra("com.milerel.logbook.stopTime", stopText);
        instance.sendBroadcast(intent, "com.milerel.logbook.permission.IPC_BROADCAST");
    }

    public static void sendResetView() {
        sendTextAction(102, null);
    }

    /**
     * Wraps sendViewAction with action 100; the value is left out of the intent when it is null or
     * empty.
     */
    public static void sendTextAction(int a_action, String a_value) {
        if (instance != null) {
            instance.sendViewAction(100, a_action, 0, 0, a_value, null);
        }
    }

    /**
     * Uses view action 700, with the line as target and the state as the first number.
     */
    public static void sendTargetTextAction(int a_line, int a_state, String a_value) {
        if (instance != null) {
            instance.sendViewAction(700, a_line, a_state, 0, a_value, null);
        }
    }

    /**
     * Uses view action 300; a target of 0 or below is left out of the intent.
     */
    public static void sendTargetAction(int a_action, int a_target) {
        if (instance != null) {
            instance.sendViewAction(300, a_action, a_target, 0, null, null);
        }
    }

    /**
     * Always broadcasts action 200 for the target first. Targets 201, 203 and 206 also post their
     * status-bar notification, and any other target is logged after the broadcast has already gone
     * out.
     */
    public static void showDialog(int a_target) {
        if (instance != null) {
            instance.sendViewAction(200, a_target, 0, 0, null, null);

            switch (a_target) {
                case 201: // enable bluetooth
                    // Posting the Bluetooth notification also disables the service with reason 1
                    // while it is enabled.
                    instance.showBluetoothNotification(true);
                    break;
                case 203: // enable gps
                    instance.showGpsNotification(true);
                    break;
                case 206: // allow location permission
                    instance.showLocationPermissionNotification(true);
                    break;
                default:
                    Logger.logWarning("Bad dialog target: " + a_target);
                    break;
            }
        }
    }

    /**
     * Mirrors showDialog with action 800: the matching notifications are cancelled, and unknown
     * targets are ignored without a log.
     */
    public static void hideDialog(int a_target) {
        if (instance != null) {
            instance.sendViewAction(800, a_target, 0, 0, null, null);

            switch (a_target) {
                case 201: // enable bluetooth
                    instance.showBluetoothNotification(false);
                    break;
                case 203: // enable gps
                    instance.showGpsNotification(false);
                    break;
                case 206: // allow location permission
                    instance.showLocationPermissionNotification(false);
                    break;
            }
        }
    }

    /**
     * Uses view action 400. disable sends 401 here with zeros and an empty string, so only the
     * action and target extras travel.
     */
    public static void sendSubTypeAction(int a_action, int a_target, int a_subType, String a_value) {
        if (instance != null) {
            instance.sendViewAction(400, a_action, a_target, a_subType, a_value, null);
        }
    }

    /**
     * With a slider item, its type, subtype, title and text fill the view action; without one only
     * the subtype is sent.
     */
    public static void sendOperationResult(int a_subType, SliderItem a_sliderItem) {
        if (instance != null) {
            if (a_sliderItem != null) {
                instance.sendViewAction(500, a_subType, a_sliderItem.getType(), a_sliderItem.getSubType(), a_sliderItem.getTitle(), a_sliderItem.getText());
            }
            else {
                instance.sendViewAction(500, a_subType, 0, 0, null, null);
            }
        }
    }

    /**
     * False becomes 0, and sendViewAction leaves out numbers that are not above zero, so a false
     * flag arrives with no type extra at all.
     */
    public static void sendFlagAction(int a_source, boolean a_value) {
        if (instance != null) {
            instance.sendViewAction(600, a_source, (a_value ? 1 : 0), 0, null, null);
        }
    }

    /**
     * Same view action 600 as sendFlagAction, but the source travels as text with target 0.
     */
    public static void sendStringFlagAction(String a_source, boolean a_value) {
        if (instance != null) {
            instance.sendViewAction(600, 0, (a_value ? 1 : 0), 0, a_source, null);
        }
    }

    /**
     * State 1 also refreshes the whole UI; updateNotification ignores states outside 1 to 3.
     */
    public static void updateNotificationState(int a_state) {
        if (instance != null) {
            instance.updateNotification(a_state);

            if (a_state == 1) {
                // Refresh UI when back in neutral state
                instance.refreshDisplay();
            }
        }
    }

    /**
     * Asks the data sink for its existing data and then re-sends the car name; does nothing while
     * no engine is ready.
     */
    public static void refreshTrip() {
        if (isServiceReady()) {
            getEngine().getDataSink().requestExisting();
            if (instance != null) {
                instance.updateTripInfo();
            }
        }
    }

    private boolean hasGpsFeature() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * No adapter is reported as STATE_OFF, so callers treat a device without Bluetooth like one
     * with Bluetooth switched off.
     */
    public static int getBluetoothState() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        return (btAdapter == null ? BluetoothAdapter.STATE_OFF : btAdapter.getState());
    }

    // This refreshes UI and current stats
    public void refreshDisplay() {
        sendResetView();

        // With a trip, its data sink refreshes the badge; otherwise the notification count is
        // reset to -1.
        DataSink tripObject = getCurrentTrip();
        if (tripObject != null) {
            tripObject.refreshBadge();
        }
        else {
            // no trip so no notifications
            sendNotificationsBroadcast(-1);
        }

        // Trouble codes are only reported for a configured setup with a valid car; otherwise -1 is
        // sent, which leaves the notification untouched.
        if (SettingsStore.isConfigured() && SettingsStore.hasValidCar()) {
            sendTroubleCodesBroadcast(TripState.getMarkerTotal());
        }
        else {
            sendTroubleCodesBroadcast(-1);
        }

        // With a trip on, only the car name and trip times are re-sent, and the live panels wait
        // for their next regular broadcast.
        if (isServiceReady() && getEngine().isTripOn()) { // trip on - update view
            updateTripInfo();
            sendTripTimeBroadcast();
        }
        else {
            // trip not on - reset view
            int engineType = updateTripInfo();

            // reset conditional views
            sendSpeedRpmBroadcast(0, 0, 0, 0);
            // The engine type from updateTripInfo keeps the consumption view matched to the
            // selected car while every value is zeroed. The rpm of 0 above also keeps
            // sendSpeedRpmBroadcast from touching the notification.
            sendConsumptionBroadcast(0, engineType);
            sendHabitBroadcast(0, 0, 0);
            sendDurationOdoBroadcast(0, 0);
            sendTripTimeBroadcast();
        }

        // Runs in both branches, after the view broadcasts, so the auto-record controls and status
        // line match the refreshed state.
        AutoRecordController.update();
        ServiceStatus.updateStatus(null);
    }

    /**
     * Maps command ids to notification ids: 11 to 4374, 5 to 4370 and 4 to 4371, the same command
     * ids that the notification intents carry. Id 8 disables the service with reason 0. Nothing
     * happens before onStartCommand has set the notification manager.
     */
    public void cancelNotification(int a_notification) {
        if (notificationManager != null) {
            switch (a_notification) {
                case 11: // location permission notification
                    notificationManager.cancel(4374);
                    break;
                case 5: // bluetooth notification
                    notificationManager.cancel(4370);
                    break;
                case 4: // gps notification
                    notificationManager.cancel(4371);
                    break;
                case 8:
                    LogbookService.disable(0);
                    break;
            }
        }
    }

    /**
     * Schedules a one-off Debouncer with a timeout of 100, after which TimeoutCallback stops the
     * engine without auto-record.
     */
    public void startRecognitionPolling() {
        Debouncer bouncer = new Debouncer(new TimeoutCallback());
        bouncer.schedule(100);
    }

    private class TimeoutCallback implements Debouncer.TimeoutListener {
        @Override
        public void onTimeout(int a_token) {
            stopEngine(false);
        }
    }

    /**
     * Saves the trip record through TripSettingsStore before stopping, then drops the engine so
     * that isServiceReady becomes false and a later start creates a fresh one.
     */
    private void stopEngine(boolean a_autoRecord) {
        if (isServiceReady()) {
            TripSettingsStore tripSettingsStore = new TripSettingsStore();
            tripSettingsStore.saveTripSettings(TripState.getTripRecord());

            getEngine().stopRunning(a_autoRecord);
            engine = null; // clear this on stop!
        }
    }

    /**
     * The beacon broadcasts carry no permission and select the command through the beaconCommand
     * extra.
     */
    private void sendBeaconStart() {
        Intent intent = new Intent("com.milerel.logbook.beacon.control");
        intent.putExtra("com.milerel.logbook.beaconCommand", "com.milerel.logbook.startBeacon");
        sendBroadcast(intent);
    }

    private void sendBeaconStop() {
        Intent intent = new Intent("com.milerel.logbook.beacon.control");
        intent.putExtra("com.milerel.logbook.beaconCommand", "com.milerel.logbook.stopBeacon");
        sendBroadcast(intent);
    }

    /**
     * The pause is only sent, and the view only reset, when TripState.checkReaderSleep() returns
     * true.
     */
    public void pauseBeacon() {
        if (TripState.checkReaderSleep()) {
            // send pause command to beacon
            Intent intent = new Intent("com.milerel.logbook.beacon.control");
            intent.putExtra("com.milerel.logbook.beaconCommand", "com.milerel.logbook.pauseBeacon");
            sendBroadcast(intent);

            sendResetView();
        }
    }

    /**
     * Returns true if the engine already runs, if the beacon start was sent in modes three or
     * four, or if a new engine started. The wake lock is only taken when neither the alpha flag
     * nor a beacon mode is set.
     */
    private boolean startEngine() {
        boolean result = false;

        boolean isRunning = isServiceReady() && getEngine().isRunning();
        boolean autoStart = SettingsStore.isModeThreeOrFour();

        if (isRunning) {
            result = true;

            if (!SettingsStore.isAlphaFlagSet() && !autoStart) {
                acquireWakeLock();
            }
        }
        else { //..engine is gone...we need first call
            // A disabled service leaves result false, and the failure is logged below.
            if (SettingsStore.isServiceEnabled()) {
                if (autoStart) {
                    // beacon modes: the engine is started after the beacon connects
                    sendBeaconStart();
                    result = true;
                } else {
                    createEngine();

                    if (getEngine().start()) {
                        result = true;

                        if (! SettingsStore.isAlphaFlagSet()) {
                            acquireWakeLock();
                        }

                        startTrip();
                    }
                }
            }
        }

        if (!result) {
            Logger.logWarning("Engine start FAILED!");
        }

        return result;
    }

    /**
     * Keeps an existing engine, so repeated calls never replace an engine that is running or has
     * failed to start.
     */
    private void createEngine() {
        // makes sure engine exist before start
        if (engine == null) {
            engine = new LogbookStateMachine();
        }
    }

    /**
     * Requeues the selected items of the engine's data sink, if the engine has one.
     */
    private void startTrip() {
        DataSink activeTrip = LogbookService.getEngine().getDataSink();
        if (activeTrip != null) {
            activeTrip.requeueSelected();
        }
    }

    /**
     * Both the coarse and the fine location permission must be granted; either one alone counts as
     * missing.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only debug builds are checked, so release builds never have file logging changed here.
     */
    private void checkFileLogPermission() {
        if (AppConfig.isDebugBuild() && ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            Logger.logDebug("Disable filelog - no permission!");
            SettingsStore.saveFileLogging(false); // disable file logging
        }
    }

    /**
     * Builds the single viewAction broadcast that the view helpers share. Action and target always
     * travel, the two numbers only when above zero and the texts only when non-empty, so a
     * receiver cannot tell a 0 from a missing value. Receivers need the IPC_BROADCAST permission.
     */
    private void sendViewAction(int a_action, int a_target, int a_param1, int a_param2, String a_text1, String a_text2) {
        if (instance == null) { return; }

        Intent intent = new Intent();
        intent.setAction("com.milerel.logbook.viewAction");
        intent.addCategory("com.milerel.logbook.viewActionCat");
        intent.putExtra("com.milerel.logbook.viewActionAction", a_action);
        intent.putExtra("com.milerel.logbook.viewActionTarget", a_target);
        if (a_param1 > 0) {
            intent.putExtra("com.milerel.logbook.viewActionType", a_param1);
        }
        if (a_param2 > 0) {
            intent.putExtra("com.milerel.logbook.viewActionSubType", a_param2);
        }
        if (!AppUtils.isNullOrEmpty(a_text1)) {
            intent.putExtra("com.milerel.logbook.viewActionText1", a_text1);
        }
        if (!AppUtils.isNullOrEmpty(a_text2)) {
            intent.putExtra("com.milerel.logbook.viewActionText2", a_text2);
        }

        sendBroadcast(intent, "com.milerel.logbook.permission.IPC_BROADCAST");
    }

    /**
     * Sends the selected car's display name, or the empty-trip text when the record's car id finds
     * no car, and returns that car's engine type, or 0 when none is found.
     */
    private int updateTripInfo() {
        int engineType = 0;

        String carDisplayName = getText(R.string.current_trip_empty).toString();

        CarSyncManager carSyncManager = new CarSyncManager();
        CarData carData = carSyncManager.getCar(TripState.getTripRecord().getCarId());

        if (carData != null) {
            carDisplayName = carData.getDisplayName();
            engineType = carData.getEngineType();
        }

        sendTextAction(104, carDisplayName);

        return engineType;
    }

    /**
     * Skips a state equal to the last one shown. The remembered state only changes when the
     * service is enabled, the builder and manager exist and the state is 1, 2 or 3, so a skipped
     * update is retried on the next call.
     */
    private void updateNotification(int a_state) {
        if (a_state != lastNotificationState) {
            if (SettingsStore.isServiceEnabled() && notificationBuilder != null && notificationManager != null) {
                int smallIcon = R.drawable.ic_stat_notify_new_meter, title = R.string.service_notification_enabled;

                switch (a_state) {
                    case 1: // neutral
                        smallIcon = R.drawable.ic_stat_notify_new_meter;
                        title = R.string.service_notification_enabled;
                        break;
                    case 2: // initialising
                        smallIcon = R.drawable.ic_stat_notify_initialising_new_meter;
                        title = R.string.service_notification_enabled;
                        break;
                    case 3: // trip on
                        smallIcon = R.drawable.ic_stat_notify_trip_on_new_meter;
                        title = R.string.service_notification_has_obd_trip;
                        break;
                    default:
                        return;
                }

                lastNotificationState = a_state;

                notificationBuilder.setSmallIcon(smallIcon);
                notificationBuilder.setColor(ContextCompat.getColor(this, R.color.notification_icon_background));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    notificationBuilder.setContentText(getText(title));
                } else {
                    notificationBuilder.setContentTitle(getText(title));
                    notificationBuilder.setContentText((CharSequence) null);
                }
                notificationBuilder.setShowWhen(false);
                notificationBuilder.setCategory("service");
                notificationBuilder.setPriority(Notification.PRIORITY_LOW);

                try {
                    notificationManager.notify(4369, notificationBuilder.build());
                }
                catch(Exception e) {
                    Logger.logWarning("Exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Only state 3 is handled. Title and icon are set once on each change into state 3, while the
     * body with distance and duration is rebuilt on every call. A distance below 10000 uses the
     * decimal format, so 9999.5 keeps its fraction and 10000 does not.
     */
    private void updateTripNotification(int a_state, float a_odo, long a_time) {
        if (SettingsStore.isServiceEnabled() && notificationBuilder != null && notificationManager != null) {
            if (a_state == 3) {
                if (a_state != lastNotificationState) {
                    lastNotificationState = a_state;
                    notificationBuilder.setContentTitle(getText(R.string.service_notification_has_obd_trip));
                    notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_trip_on_new_meter);
                    notificationBuilder.setColor(ContextCompat.getColor(this, R.color.notification_icon_background));
                    notificationBuilder.setShowWhen(false);
                    notificationBuilder.setCategory("service");
                    notificationBuilder.setPriority(Notification.PRIORITY_LOW);
                }

                String bodyText = String.format(Locale.getDefault(), getResources().getString(R.string.service_notification_has_obd_trip_string_string),
                        String.format(getResources().getString((a_odo < 10000.0f) ? R.string.trip_odo_float : R.string.trip_odo_float_no_decimals), a_odo),
                        timeFormatter.formatDuration(a_time, false, true));

                String bodyTextShort = String.format(Locale.getDefault(), getResources().getString(R.string.service_notification_has_obd_trip_short_string_string),
                        String.format(getResources().getString((a_odo < 10000.0f) ? R.string.trip_odo_float : R.string.trip_odo_float_no_decimals), a_odo),
                        timeFormatter.formatDuration(a_time, false, true));

                // Versions before Android 7 get the long body text; later versions get the short
                // one under the trip title.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    notificationBuilder.setContentText(bodyText);
                } else {
                    notificationBuilder.setContentText(bodyTextShort);
                }

                try {
                    notificationManager.notify(4369, notificationBuilder.build());
                }
                catch(Exception e) {
                    Logger.logWarning("Exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Creates a new builder and stores it in the field that enable and the update methods reuse,
     * so those do nothing until this has run. Tapping opens SplashActivity as a launcher start;
     * request code 8465 with FLAG_UPDATE_CURRENT keeps one PendingIntent that is reused.
     */
    private Notification buildNotification() {
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent intent = PendingIntent.getActivity(this, 8465, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        boolean isRunning = isServiceReady() && getEngine().isTripOn();

        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "DriveLooperNotificationChannel");

        int title = isRunning ? R.string.service_notification_has_obd_trip : R.string.service_notification_enabled;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            notificationBuilder.setContentTitle(getText(R.string.app_name));
            notificationBuilder.setContentText(getText(title));
        } else {
            notificationBuilder.setContentTitle(getText(title));
            notificationBuilder.setContentText((CharSequence) null);
        }

        notificationBuilder.setSmallIcon((isRunning ? R.drawable.ic_stat_notify_trip_on_new_meter : R.drawable.ic_stat_notify_new_meter));
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.notification_icon_background));
        notificationBuilder.setContentIntent(intent);
        notificationBuilder.setCategory("service");
        notificationBuilder.setPriority(Notification.PRIORITY_LOW);

        return notificationBuilder.build();
    }

    /**
     * Tapping opens TroubleCodesActivity once (FLAG_ONE_SHOT). The plural text is chosen by the
     * count, and setOnlyAlertOnce keeps repeated posts under id 4373 from alerting again.
     */
    private void showTroubleCodesNotification(int a_troubleCodesCount) {
        if (instance == null) { return; }

        if (notificationManager != null) {

            Intent dialogIntent = new Intent(instance, TroubleCodesActivity.class);
            PendingIntent resultIntent = PendingIntent.getActivity(instance, 8467, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(instance, "DriveLooperNotificationChannel");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                builder.setContentTitle(getText(R.string.info_text_dtc_title));
                builder.setContentText(getResources().getQuantityString(R.plurals.info_text_dtc_value, a_troubleCodesCount, a_troubleCodesCount));
            } else {
                builder.setContentTitle(getResources().getQuantityString(R.plurals.info_text_dtc_value, a_troubleCodesCount, a_troubleCodesCount));
                builder.setContentText((CharSequence) null);
            }
            builder.setSmallIcon(R.drawable.ic_warning_white_24dp);
            builder.setContentIntent(resultIntent);

            builder.setAutoCancel(true);
            builder.setOnlyAlertOnce(true);

            builder.setDefaults(21);
            builder.setLights(0xFFFF0000, 1500, 1500); // RED

            notificationManager.notify(4373, builder.build());
        }
    }

    private void cancelTroubleCodesNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(4373);
        }
    }

    /**
     * The notification opens ShowDialogActivity with command id 5, which cancelNotification maps
     * back to id 4370.
     */
    private void showBluetoothNotification(boolean a_toShow) {
        if (a_toShow) {
            if (notificationManager != null) {
                Intent dialogIntent = new Intent(this, ShowDialogActivity.class);
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogIntent.putExtra("com.milerel.logbook.commandId", 5);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent btIntent = PendingIntent.getActivity(this, 0, dialogIntent, 0);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "DriveLooperNotificationChannel");
                builder.setContentTitle(getText(R.string.main_dialog_title_enable_bt));
                builder.setContentText(getText(R.string.notification_enable_bt_title));
                builder.setSubText(getText(R.string.main_dialog_text_enable_bt));

                builder.setSmallIcon(R.drawable.ic_warning_white_24dp);
                builder.setContentIntent(btIntent);

                builder.setAutoCancel(true);

                notificationManager.notify(4370, builder.build());

                if (SettingsStore.isServiceEnabled()) {
                    disable(1);
                }
            }
        }
        else {
            cancelNotification(5);
        }
    }

    /**
     * Same pattern as the Bluetooth notification, with command id 4 and notification id 4371, but
     * it does not disable the service.
     */
    private void showGpsNotification(boolean a_toShow) {
        if (a_toShow) {
            if (notificationManager != null) {
                Intent dialogIntent = new Intent(this, ShowDialogActivity.class);
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogIntent.putExtra("com.milerel.logbook.commandId", 4);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent gpsIntent = PendingIntent.getActivity(this, 4371, dialogIntent, 0);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "DriveLooperNotificationChannel");
                builder.setContentTitle(getText(R.string.main_dialog_title_enable_gps));
                builder.setContentText(getText(R.string.notification_enable_gps_title));
                builder.setSubText(getText(R.string.main_dialog_text_enable_gps));

                builder.setSmallIcon(R.drawable.ic_warning_white_24dp);
                builder.setContentIntent(gpsIntent);

                builder.setAutoCancel(true);

                notificationManager.notify(4371, builder.build());
            }
        }
        else {
            cancelNotification(4);
        }
    }

    /**
     * Only posted in modes zero or one. It opens MainPagesActivity with command id 11, which
     * cancelNotification maps back to 4374.
     */
    private void showLocationPermissionNotification(boolean a_toShow) {
        if (a_toShow) {
            if (notificationManager != null && (SettingsStore.isModeZeroOrOne())) {
                Intent dialogIntent = new Intent(this, MainPagesActivity.class); // we need to land on proper page! (and dialog on proper page!)
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogIntent.setAction("com.milerel.logbook.commandId");
                dialogIntent.putExtra("com.milerel.logbook.commandId", 11);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent locationIntent = PendingIntent.getActivity(this, 0, dialogIntent, 0);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "DriveLooperNotificationChannel");
                builder.setContentTitle(getText(R.string.main_dialog_title_allow_location_permission));
                builder.setContentText(getText(R.string.permission_location_permission_explanation));
                builder.setSubText(getText(R.string.main_dialog_text_allow_location_permission));

                builder.setSmallIcon(R.drawable.ic_warning_white_24dp);
                builder.setContentIntent(locationIntent);

                builder.setAutoCancel(true);

                notificationManager.notify(4374, builder.build());
            }
        }
        else {
            cancelNotification(11);
        }
    }

    private void acquireWakeLock() { // partial wake lock - keeps only the processor on
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            }
        }
        if (wakeLock != null && !wakeLock.isHeld()) {
            ServiceStatus.setDebug2Status("WAKE LOCK SET", 2);
            // The timeout of 1000*60*60 = 3600000 ms makes the lock expire after an hour even if
            // releaseWakeLock is never called.
            wakeLock.acquire(1000 * 60 * 60); // max = 60min
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            ServiceStatus.setDebug2Status("WAKE LOCK RELEASED", 1);
            wakeLock.release();
        }
    }

    /**
     * Asks for recognition results every 20000 ms, delivered to ActivityRecognizerService through
     * the PendingIntent below.
     */
    private void requestActivityUpdates() { //**ALPHA**
        if (activityClient != null) {
            activityClient.requestActivityUpdates(20000L, getRecognizerPendingIntent());
        }
    }

    private void removeActivityUpdates() { //**ALPHA**
        if (activityClient != null) {
            activityClient.removeActivityUpdates(getRecognizerPendingIntent());
        }
    }

    /**
     * Request code 0 and FLAG_UPDATE_CURRENT give the request and the removal an equal
     * PendingIntent, so removeActivityUpdates matches the registration.
     */
    private PendingIntent getRecognizerPendingIntent(){ //**ALPHA**
        Intent intent = new Intent(this, ActivityRecognizerService.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
