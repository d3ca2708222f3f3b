package com.milerel.logbook;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.util.List;

/**
 * The interface that screens use to talk to the LogbookService. Service and screens run in one
 * process, so the binder is a local one and no marshalling code is needed.
 */
public interface LooperServiceIpc extends IInterface {

    boolean isRunning();
    boolean enableService();
    void disableService();
    void toggleEngine();
    boolean isTripActive();
    boolean isNetworkConnected();
    boolean isEngineRunning();
    boolean isRecording();
    boolean isSyncing();
    boolean isLocked();
    boolean isWifiOnly();
    boolean isGpsEnabled();
    boolean isAlarmSet();
    boolean isBackground();
    boolean isMuted();
    void refreshDisplay();
    void onRangeChanged(int rangeState, String beaconName, String message);
    boolean isServiceEnabled();
    boolean checkCredentials(String firstLabel, String secondLabel);
    void setDebugMode(boolean enabled);
    void setUserName(String value);
    String getUserName();
    void setPassword(String value);
    String getPassword();
    void setPendingCarName(String value);
    String getPendingCarName();
    void setPendingDongleMac(String value);
    String getPendingDongleMac();
    void setSendingInterval(int i);
    int getSendingInterval();
    void setNightMode(int i);
    int getNightMode();
    void setReaderType(int i);
    void setCoffeeBreakTime(int i);
    int getCoffeeBreakTime();
    void saveCarSyncTime();
    boolean isCarSyncDue();
    boolean toggleVerbose(boolean refresh);
    boolean isConfigured();
    boolean isIdle();
    boolean toggleSimulationMode();
    boolean isSimulationMode();
    boolean toggleFileLogging();
    boolean isFileLogging();
    boolean toggleAlphaFlag();
    boolean isAlphaFlagSet();
    boolean toggleBetaFlag();
    boolean isBetaFlagSet();
    void setCarId(int i);
    int getCarId();
    void clearDriverId();
    void setDriverId(int driverId, String name);
    int getDriverId();
    String getPath();
    List<String> getDriverData();
    void setDriverData(List<String> list);
    String getTripFlagText();
    void fillEntries(List<String> list);
    void setTripInfo(String value);
    String getTripInfo();
    void setTripPurpose(int i);
    int getTripPurpose();
    void setSessionCookie(String cookie, long time);
    String getSessionCookie();
    long getSessionCookieTime();
    List<String> listNotificationIds();
    List<String> getNotificationContents(int i);
    void markNotificationDismissed(int i);
    void markNotificationAlerted(int i);
    void scheduleExistingNotification(int i);
    void scheduleNotification(List<String> list);
    void clearMarkersAndMessages();
    void addMarker(int marker, int value);
    void restoreTripState(String value);
    int getMarkerTotal();
    int getMarkerValue(int i);
    List<String> listMessages();
    boolean notifyCarEdited(boolean running);
    void startRatioSampling(int i);
    void cancelRatioSampling();
    void sendTextAction(int action, String text);
    void showDialog(int i);
    void cancelNotification(int i);
    void sendFlagAction(int option, boolean enabled);
    void sendStringFlagAction(String name, boolean enabled);
    void rotate();

    /** Local binder base: the service side extends it, the client side gets it back from asInterface */
    abstract class LooperServiceStub extends Binder implements LooperServiceIpc {

        private static final String DESCRIPTOR = "com.milerel.logbook.LooperServiceIpc";

        public LooperServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Gets the interface held by the given binder (null for null) */
        public static LooperServiceIpc asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof LooperServiceIpc) {
                return (LooperServiceIpc) local;
            }
            return (LooperServiceIpc) binder;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
