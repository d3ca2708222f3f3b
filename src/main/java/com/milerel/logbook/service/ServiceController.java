/*
 * Exposes the logbook service through LooperServiceIpc. Each call goes to the wrapped
 * LogbookService instance, to LogbookService's static methods, or to the static stores
 * SettingsStore, TripState and ServiceStatus. Settings and trip getters and setters pass straight
 * through, so a value written here is seen by any other code that reads the same store. Calls that
 * need the engine first check LogbookService.isServiceReady, and notification calls also check
 * that the engine has a data sink; when a check fails, queries return false or an empty list and
 * commands do nothing. Calls on the instance first check that the wrapped service is not null.
 */
package com.milerel.logbook.service;

import com.milerel.logbook.LooperServiceIpc;
import com.milerel.logbook.activity.controller.SliderItem;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.data.DriverData;
import com.milerel.logbook.service.notification.DataSink;
import com.milerel.logbook.service.notification.Notification2;
import com.milerel.logbook.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own besides the service reference; every setting and trip value lives in
 * static stores, so other code reading those stores sees the same values.
 */
class ServiceController extends LooperServiceIpc.LooperServiceStub implements LooperServiceIpc {
    /**
     * May be null. isRunning reports whether it is set, and toggleEngine, refreshDisplay,
     * cancelNotification and rotate check it before use; every other method works through static
     * calls and does not need it.
     */
    private final LogbookService service;

    ServiceController(LogbookService logbookService) {
        this.service = logbookService;
    }

    @Override
    public boolean isRunning() {
        return this.service != null;
    }

    @Override
    public boolean enableService() {
        return LogbookService.enable();
    }

    @Override
    public void disableService() {
        LogbookService.disable(0);
    }

    @Override
    public void toggleEngine() {
        if (this.service != null) {
            this.service.toggleEngine();
        }
    }

    @Override
    public boolean isTripActive() {
        return LogbookService.isTripActive();
    }

    @Override
    public boolean isNetworkConnected() {
        return LogbookService.isNetworkConnected();
    }

    @Override
    public boolean isEngineRunning() {
        // Short-circuits, so getEngine is only called once isServiceReady is true; a service that
        // is not ready reports false.
        return LogbookService.isServiceReady() && LogbookService.getEngine().isRunning();
    }

    @Override
    public boolean isRecording() {
        // All eight of these checks read the same stored reader type (key "o", default 0), so one
        // setReaderType call changes them together; for example, reader type 3 makes isGpsEnabled
        // and isAlarmSet true and the other six false.
        return SettingsStore.isModeZeroOrOne();
    }

    @Override
    public boolean isSyncing() {
        return SettingsStore.isModeZero();
    }

    @Override
    public boolean isLocked() {
        return SettingsStore.isModeOne();
    }

    @Override
    public boolean isWifiOnly() {
        return SettingsStore.isModeTwo();
    }

    @Override
    public boolean isGpsEnabled() {
        return SettingsStore.isModeThreeOrFour();
    }

    @Override
    public boolean isAlarmSet() {
        return SettingsStore.isModeThree();
    }

    @Override
    public boolean isBackground() {
        return SettingsStore.isModeFour();
    }

    @Override
    public boolean isMuted() {
        return SettingsStore.isModeFive();
    }

    @Override
    public void refreshDisplay() {
        if (this.service != null) {
            this.service.refreshDisplay();
        }
    }

    @Override
    public void onRangeChanged(int rangeState, String beaconName, String message) {
        // ServiceStatus is updated before any action is sent, for every state, including the ones
        // that send nothing below.
        ServiceStatus.onRangeChanged(rangeState, beaconName);
        switch (rangeState) {
            case 0:
                // State 0 always sends action 401 with zero arguments and no message.
                LogbookService.sendSubTypeAction(401, 0, 0, "");
                return;
            case 1:
            default:
                return;
            // State 2 sends 402 only when a message is present; a null or empty message sends
            // nothing, though ServiceStatus has already been given the state and beacon name.
            case 2:
                if (!AppUtils.isNullOrEmpty(message)) {
                    LogbookService.sendSubTypeAction(402, 0, 0, message);
                    return;
                }
                return;
        }
    }

    @Override
    public boolean isServiceEnabled() {
        return SettingsStore.isServiceEnabled();
    }

    @Override
    public boolean checkCredentials(String firstLabel, String secondLabel) {
        TripState.setLabels(firstLabel, secondLabel);
        // The labels are stored first whether or not the start succeeds; the result is whatever
        // tryStartEngine reports.
        return LogbookService.tryStartEngine();
    }

    @Override
    public void setDebugMode(boolean enabled) {
        SettingsStore.saveDebugMode(enabled);
    }

    @Override
    public void setUserName(String value) {
        // The value is stored encrypted; if encryption fails, nothing is written and the previous
        // value stays.
        SettingsStore.saveUserEmail(value);
    }

    @Override
    public String getUserName() {
        // Reading can also reset the stored password when no email is stored or it fails to
        // decrypt.
        return SettingsStore.loadUserEmail();
    }

    @Override
    public void setPassword(String value) {
        SettingsStore.savePassword(value);
    }

    @Override
    public String getPassword() {
        return SettingsStore.loadPassword();
    }

    @Override
    public void setPendingCarName(String value) {
        SettingsStore.savePendingCarName(value);
    }

    @Override
    public String getPendingCarName() {
        return SettingsStore.loadPendingCarName();
    }

    @Override
    public void setPendingDongleMac(String value) {
        SettingsStore.savePendingDongleMac(value);
    }

    @Override
    public String getPendingDongleMac() {
        return SettingsStore.loadPendingDongleMac();
    }

    @Override
    public void setSendingInterval(int i) {
        SettingsStore.saveSendingInterval(i);
    }

    @Override
    public int getSendingInterval() {
        return SettingsStore.getSendingInterval();
    }

    @Override
    public void setNightMode(int i) {
        SettingsStore.saveNightMode(i);
    }

    @Override
    public int getNightMode() {
        return SettingsStore.getNightMode();
    }

    @Override
    public void setReaderType(int i) {
        SettingsStore.saveReaderType(i);
    }

    @Override
    public void setCoffeeBreakTime(int i) {
        SettingsStore.saveCoffeeBreakTime(i);
    }

    @Override
    public int getCoffeeBreakTime() {
        return SettingsStore.getCoffeeBreakTime();
    }

    @Override
    public void saveCarSyncTime() {
        // Stored in seconds, the same unit that isCarSyncDue subtracts from the current time.
        SettingsStore.saveTimestamp(AppUtils.nowSeconds());
    }

    /**
     * The timestamp reads 0 until saveCarSyncTime has run, so this starts out true. After
     * saveCarSyncTime at 1000000 it turns true again once the clock passes 1086400.
     */
    @Override
    public boolean isCarSyncDue() {
        // More than one day since the stored timestamp
        return AppUtils.nowSeconds() - SettingsStore.getTimestamp() > 86400;
    }

    @Override
    public boolean toggleVerbose(boolean refresh) {
        // The car list is checked against the current reader type. On a miss with refresh set,
        // updateCarFlags may switch the reader type to fit the cars, and the check runs again.
        // Example: reader type 0 with one car that has param3 set, param2 other than "OBD2" and a
        // param4 longer than 5 characters fails first; updateCarFlags stores 3, and the second
        // check then succeeds.
        boolean hasValidCar = SettingsStore.hasValidCar();
        if (!hasValidCar && refresh) {
            SettingsStore.updateCarFlags();
            hasValidCar = SettingsStore.hasValidCar();
        }
        return hasValidCar;
    }

    @Override
    public boolean isConfigured() {
        return SettingsStore.isConfigured();
    }

    @Override
    public boolean isIdle() {
        // True when no car fits the reader type or the account is not configured; the isConfigured
        // call can reset the stored password as a side effect.
        return !SettingsStore.hasValidCar() || !SettingsStore.isConfigured();
    }

    /**
     * Flips the stored flag, persists it and returns the new value. isSimulationMode reads it back
     * without changing it.
     */
    @Override
    public boolean toggleSimulationMode() {
        boolean enabled = SettingsStore.getSimulationMode() ^ true;
        SettingsStore.saveSimulationMode(enabled);
        return enabled;
    }

    @Override
    public boolean isSimulationMode() {
        return SettingsStore.getSimulationMode();
    }

    /**
     * Flips and persists the file logging flag and returns the new value. isFileLogging only reads it.
     */
    @Override
    public boolean toggleFileLogging() {
        boolean enabled = SettingsStore.getFileLogging() ^ true;
        SettingsStore.saveFileLogging(enabled);
        return enabled;
    }

    @Override
    public boolean isFileLogging() {
        return SettingsStore.getFileLogging();
    }

    @Override
    public boolean toggleAlphaFlag() {
        // isAlphaFlagSet reads false outside dev builds whatever is stored, so there each toggle
        // stores and returns true while the read-back stays false.
        boolean enabled = SettingsStore.isAlphaFlagSet() ^ true;
        SettingsStore.saveAlphaFlag(enabled);
        return enabled;
    }

    @Override
    public boolean isAlphaFlagSet() {
        return SettingsStore.isAlphaFlagSet();
    }

    @Override
    public boolean toggleBetaFlag() {
        // Same as the alpha flag: outside dev builds this stores and returns true on every call.
        boolean enabled = SettingsStore.isBetaFlagSet() ^ true;
        SettingsStore.saveBetaFlag(enabled);
        return enabled;
    }

    @Override
    public boolean isBetaFlagSet() {
        return SettingsStore.isBetaFlagSet();
    }

    @Override
    public void setCarId(int i) {
        // Goes to the shared trip record, not to the car id that SettingsStore keeps under
        // "2001_C".
        TripState.getTripRecord().setCarId(i);
    }

    @Override
    public int getCarId() {
        return TripState.getTripRecord().getCarId();
    }

    /**
     * Clearing the driver id makes isConfigured false. This store has not loaded a name, so
     * saveDriverId also overwrites the stored driver name with its initial cachedName.
     */
    @Override
    public void clearDriverId() {
        TripState.getTripRecord().setDriverId(0);
        new TripSettingsStore().saveDriverId(0);
    }

    /**
     * The driver id is set on the shared trip record and also stored in the trip settings. The name
     * must be set before saveDriverId, which writes the store's cached name together with the
     * id.
     */
    @Override
    public void setDriverId(int driverId, String name) {
        TripState.getTripRecord().setDriverId(driverId);
        TripSettingsStore tripSettingsStore = new TripSettingsStore();
        tripSettingsStore.setDriverName(name);
        tripSettingsStore.saveDriverId(driverId);
    }

    @Override
    public int getDriverId() {
        // Reads the id stored under "b" in the trip settings rather than the trip record, so it
        // reflects setDriverId and clearDriverId but not other changes made to the record.
        return new TripSettingsStore().loadDriverId();
    }

    @Override
    public String getPath() {
        String resolveLanguage = LogbookService.resolveLanguage();
        // Only "fi" and "sv" pass through; any other language, such as "de", becomes "en".
        return (!resolveLanguage.equals("fi") && !resolveLanguage.equals("sv")) ? "en" : resolveLanguage;
    }

    @Override
    public List<String> getDriverData() {
        // Driver settings cross the interface as a list of strings, converted by DriverData's
        // toList here and by its list constructor in setDriverData.
        return new UserSettingsStore().loadSettings().toList();
    }

    @Override
    public void setDriverData(List<String> list) {
        new UserSettingsStore().saveSettings(new DriverData(list));
    }

    @Override
    public String getTripFlagText() {
        return TripState.getTripRecord().getFlagText();
    }

    /**
     * For the first car whose id equals the record's car id, appends two entries to the caller's
     * list: display name, then engine type. Nothing is added when no car matches, and existing
     * entries are kept.
     */
    @Override
    public void fillEntries(List<String> list) {
        List<CarData> cars = new CarSyncManager().getCars();
        for (CarData carData : cars) {
            if (carData.getId() == TripState.getTripRecord().getCarId()) {
                // With a trim, the first entry reads make, model and the trim in parentheses, e.g.
                // "A B (C)"; without one it reads "A B". The engine type follows in both cases,
                // and the break stops the loop after the first match.
                if (AppUtils.isNullOrEmpty(carData.getTrim())) {
                    list.add(carData.getMake() + " " + carData.getModel());
                    list.add(String.valueOf(carData.getEngineType()));
                } else {
                    list.add(carData.getMake() + " " + carData.getModel() + " (" + carData.getTrim() + ")");
                    list.add(String.valueOf(carData.getEngineType()));
                }
                break;
            }
        }
        // Empties the list returned by getCars once its entries have been copied out.
        cars.clear();
    }

    @Override
    public void setTripInfo(String value) {
        TripState.getTripRecord().setInfo(value);
    }

    @Override
    public String getTripInfo() {
        return TripState.getTripRecord().getInfo();
    }

    /**
     * Purpose is set on the shared record and saved through saveTripSettings. That call writes
     * nothing unless the record came from the settings store, and it also writes cost center and
     * allowance label.
     */
    @Override
    public void setTripPurpose(int i) {
        TripSettingsStore tripSettingsStore = new TripSettingsStore();
        TripState.getTripRecord().setPurpose(i);
        tripSettingsStore.saveTripSettings(TripState.getTripRecord());
    }

    @Override
    public int getTripPurpose() {
        // Reads the in-memory record only; setTripPurpose is the path that also saves it.
        return TripState.getTripRecord().getPurpose();
    }

    @Override
    public void setSessionCookie(String cookie, long time) {
        LogbookService.setSessionCookie(cookie, time);
    }

    @Override
    public String getSessionCookie() {
        return LogbookService.getSessionCookie();
    }

    @Override
    public long getSessionCookieTime() {
        return LogbookService.getSessionCookieTime();
    }

    @Override
    public List<String> listNotificationIds() {
        // The notification methods share this guard: with no ready service or no data sink, the
        // list queries return a fresh empty list and the others do nothing.
        if (LogbookService.isServiceReady()) {
            DataSink dataSink = LogbookService.getEngine().getDataSink();
            if (dataSink != null) {
                return dataSink.listActiveIds();
            }
        }
        return new ArrayList();
    }

    @Override
    public List<String> getNotificationContents(int i) {
        if (LogbookService.isServiceReady()) {
            DataSink dataSink = LogbookService.getEngine().getDataSink();
            if (dataSink != null) {
                return dataSink.getContents(i);
            }
        }
        return new ArrayList();
    }

    @Override
    public void markNotificationDismissed(int i) {
        if (LogbookService.isServiceReady()) {
            DataSink dataSink = LogbookService.getEngine().getDataSink();
            if (dataSink != null) {
                dataSink.markDismissed(i);
            }
        }
    }

    @Override
    public void markNotificationAlerted(int i) {
        if (LogbookService.isServiceReady()) {
            DataSink dataSink = LogbookService.getEngine().getDataSink();
            if (dataSink != null) {
                dataSink.markAlerted(i);
            }
        }
    }

    @Override
    public void scheduleExistingNotification(int i) {
        if (LogbookService.isServiceReady()) {
            DataSink dataSink = LogbookService.getEngine().getDataSink();
            if (dataSink != null) {
                dataSink.scheduleExisting(i);
            }
        }
    }

    /**
     * The list is wrapped in a Notification2 and handed to the sink's scheduleItem. The call is
     * dropped when the service is not ready or has no sink.
     */
    @Override
    public void scheduleNotification(List<String> list) {
        if (LogbookService.isServiceReady()) {
            DataSink dataSink = LogbookService.getEngine().getDataSink();
            if (dataSink != null) {
                Notification2 notification2 = new Notification2();
                notification2.importFromStrings(list);
                dataSink.scheduleItem(notification2);
            }
        }
    }

    @Override
    public void clearMarkersAndMessages() {
        TripState.clearMarkersAndMessages();
    }

    @Override
    public void addMarker(int marker, int value) {
        TripState.addMarker(marker, value);
    }

    @Override
    public void restoreTripState(String value) {
        TripState.restore(value);
    }

    @Override
    public int getMarkerTotal() {
        return TripState.getMarkerTotal();
    }

    @Override
    public int getMarkerValue(int i) {
        return TripState.getMarkerValue(i);
    }

    @Override
    public List<String> listMessages() {
        // Returns a copy, so a caller that changes the list leaves TripState's messages as they
        // are.
        return new ArrayList(TripState.getMessages());
    }

    @Override
    public boolean notifyCarEdited(boolean running) {
        // False when the service is not ready; otherwise the engine's own result.
        return LogbookService.isServiceReady() && LogbookService.getEngine().notifyCarEdited(running);
    }

    @Override
    public void startRatioSampling(int i) {
        // When the service is not ready, both sampling calls return without doing anything.
        if (LogbookService.isServiceReady()) {
            LogbookService.getEngine().startRatioSampling(i);
        }
    }

    @Override
    public void cancelRatioSampling() {
        if (LogbookService.isServiceReady()) {
            LogbookService.getEngine().cancelRatioSampling();
        }
    }

    @Override
    public void sendTextAction(int action, String text) {
        LogbookService.sendTextAction(action, text);
    }

    @Override
    public void showDialog(int i) {
        LogbookService.showDialog(i);
    }

    @Override
    public void cancelNotification(int i) {
        if (this.service != null) {
            this.service.cancelNotification(i);
        }
    }

    @Override
    public void sendFlagAction(int option, boolean enabled) {
        LogbookService.sendFlagAction(option, enabled);
    }

    @Override
    public void sendStringFlagAction(String name, boolean enabled) {
        LogbookService.sendStringFlagAction(name, enabled);
    }

    @Override
    public void rotate() {
        if (this.service != null) {
            // Nothing is sent when the wrapped service is null. Otherwise 501 is sent when the
            // service is ready and the ECU is connected, and 502 in every other case, both without
            // a slider item.
            if (LogbookService.isServiceReady() && LogbookService.getEngine().isEcuConnected()) {
                LogbookService.sendOperationResult(501, (SliderItem) null);
            } else {
                LogbookService.sendOperationResult(502, (SliderItem) null);
            }
        }
    }
}
