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
    boolean isPaused();
    void start();
    void stop();
    boolean isLogging();
    boolean isConnected();
    boolean isEnabled();
    boolean isRecording();
    boolean isSyncing();
    boolean isLocked();
    boolean isWifiOnly();
    boolean isGpsEnabled();
    boolean isAlarmSet();
    boolean isBackground();
    boolean isMuted();
    void pause();
    void addEntry(int rangeState, String beaconName, String message);
    boolean isReady();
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
    void clearLog();
    boolean hasData();
    boolean toggleVerbose(boolean refresh);
    boolean isOnline();
    boolean isIdle();
    boolean toggleSimulationMode();
    boolean isSimulationMode();
    boolean toggleFileLogging();
    boolean isFileLogging();
    boolean isNotificationShown();
    boolean isSilent();
    boolean isVibrating();
    boolean isSecure();
    void removeEntry(int i);
    int getEntryCount();
    void reset();
    void updateEntry(int odometer, String name);
    int getIndex();
    String getPath();
    List<String> listEntries();
    void setTags(List<String> list);
    String getToken();
    void fillEntries(List<String> list);
    void removeEntryByName(String value);
    String getLastError();
    void setTimeout(int i);
    int getRetryCount();
    void putTimestamp(String status, long time);
    String getVersion();
    long getStatusTime();
    List<String> listTags();
    List<String> listEntriesAt(int i);
    void setBatchSize(int i);
    void setMaxEntries(int i);
    void setDelay(int i);
    void setExcludes(List<String> list);
    void flush();
    void setRange(int marker, int value);
    void setFilter(String value);
    int getSize();
    int getCountFor(int i);
    List<String> listPending();
    boolean setEnabledFlag(boolean running);
    void setRetention(int i);
    void sync();
    void setValueAt(int action, String text);
    void setColor(int i);
    void setAlpha(int i);
    void setOption(int option, boolean enabled);
    void setNamedOption(String name, boolean enabled);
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
