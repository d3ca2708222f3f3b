/*
 * Runs the service's trip-logging states one at a time on the main looper. start sets isRunning
 * and posts runNextState, which builds a state when none is active and runs it; the state then
 * calls onStateComplete with its successor, or onFail. onFail marks the post phase, stops the
 * state 100 ms later and arms a 15 s timeout. onExit, called by the state or by the timeout, then
 * chooses the next state or releases resources. onStateComplete, onFail, onExit and runNextState
 * are synchronized, and the flags isRunning, postStateRunning and stepIndex carry decisions
 * between them.
 */
package com.milerel.logbook.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.notification.DataSink;
import com.milerel.logbook.service.states.BluetoothState;
import com.milerel.logbook.service.states.ReadState;
import com.milerel.logbook.service.states.OldTripsState;
import com.milerel.logbook.service.states.ServiceState;
import com.milerel.logbook.service.states.SleepState;
import com.milerel.logbook.service.states.WaitShakeState;
import com.milerel.logbook.service.location.LocationController;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

/**
 * Drives the service's state objects. Each state reports success or failure. After a failure a
 * post state runs, and onExit ends it and picks what runs next.
 */
public class LogbookStateMachine implements DataSink.ScheduleCallback {
    /**
     * Every task is posted to the main looper. Each task is a single reused Runnable, so
     * removeCallbacks can cancel all pending posts of it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable nextStateTask = new NextStateTask();
    private class NextStateTask implements Runnable {
        @Override
        public void run() {
            runNextState();
        }
    }
    /**
     * Posted 100 ms after onFail. It stops the failed state so its post state can run; the 15 s
     * timeout covers the case where onExit never arrives.
     */
    private final Runnable stateFailTask = new StateFailTask();
    private class StateFailTask implements Runnable {
        @Override
        public void run() {
            if (activeState != null) {
                activeState.stop();
            } else {
                Logger.logDebug("No active state!");
            }
        }
    }
    /**
     * Armed by onFail, and cancelled at the start of onExit and in onRestart.
     */
    private final Runnable postStateTimeoutTask = new PostStateTimeoutTask();
    private class PostStateTimeoutTask implements Runnable {
        @Override
        public void run() {
            Logger.logDebug("POST STATE TIME OUT!");
            onExit(); // to prevent hanging in post state if it does not end
        }
    }
    private final DataSink scanner;
    private final LocationController tripDataStore;
    /**
     * Passed to the next BluetoothState or OldTripsState and then reset to 1. splitTrip sets it
     * to 0 first.
     */
    private int stepIndex;

    /**
     * Null means idle: either waiting for the next runNextState to build a state, or parked after
     * a completion with no successor.
     */
    private ServiceState.StateListener activeState;
    /**
     * Set by the first onFail. While it is true, onStateComplete and further onFail calls are
     * ignored and isTripOn reports false. It is cleared by onExit, onRestart, runNextState and
     * stopService.
     */
    private boolean postStateRunning;

    /**
     * Outside modes three and four this picks the state runNextState builds: true gives
     * SleepState, false gives WaitShakeState.
     */
    private boolean wasWaitingShake;
    /**
     * Link status sampled when a state fails; cleared when a state completes without a successor.
     */
    private boolean bluetoothOk;
    /**
     * Last isTripOn value for which a view reset was sent.
     */
    private boolean lastReadyState;
    /**
     * Read only in onExit when stopped: true also drops the trip detector, and the flag is then
     * cleared.
     */
    private boolean stoppedByUser;

    private boolean isRunning;

    /**
     * The DataSink receives this machine as its schedule callback.
     */
    LogbookStateMachine() {
        stepIndex = 1;

        tripDataStore = LocationController.getInstance(getContext());
        scanner = new DataSink(this);
    }

    @Override
    public Context getContext() {
        return LooperApplication.getContext();
    }

    @Override
    public LocationController getLocationController() {
        return tripDataStore;
    }

    /**
     * Ignored once stopped or during the post phase. A null successor leaves no active state and
     * records whether the finished state was WAIT_SHAKE, so the run 10 ms later builds a
     * SleepState instead of a WaitShakeState outside modes three and four. A non-null successor is
     * bound with start(this) here and then run by runNextState.
     */
    @Override
    public synchronized void onStateComplete(ServiceState.StateListener a_nextState) {
        Logger.logDebug("m_activeState: " + activeState + ", STATE SUCCEED, a_nextState: " + a_nextState);
        if (isRunning && !postStateRunning) {
            if (a_nextState == null) {
                wasWaitingShake = isWaitShakeState();
                bluetoothOk = false;
                activeState = null; // inactive until shake detected
            } else {
                activeState = a_nextState;
                activeState.start(this);

                ServiceStatus.updateStatus(activeState);

                if (activeState.getStateId() == ServiceState.StateId.READ) { // on transition to read state
                    LogbookService.sendSubTypeAction(401, 0, 0, "");
                    ServiceStatus.setEngineStatus("Initialised", 1);
                }
            }

            scheduleNextState(10);
        }
    }

    /**
     * Only the first failure of an active state starts the post phase. Further failures are
     * ignored until onExit clears postStateRunning.
     */
    @Override
    public synchronized void onFail(int errorCode) {
        Logger.logDebug("m_activeState: " + activeState + ", STATE FAILED, status: " + errorCode + ", postStateRunning: " + postStateRunning);
        if (activeState != null && !postStateRunning) {
            ServiceStatus.setEngineStatus(activeState.getStateId() + " failed", 2);

            postStateRunning = true;

            ObdConnection bt = ObdConnection.getInstance();
            // The link is sampled before the fail task stops the state, so isBluetoothOk reflects
            // the moment of failure.
            bluetoothOk = bt != null && bt.isConnected();

            // give PostState some time to execute
            schedulePostStateTimeout(15 * 1000); // 15s

            // The state is stopped 100 ms later on the main looper, not inside this call.
            scheduleFailTask(100);
            notifyReadyIfChanged();
        }
    }

    /**
     * Ends the post phase and chooses what follows. While running: in modes three or four with the
     * reader asleep or in CONNECT_BT, it tears down and schedules nothing. From READ, with network
     * and an OBD connection, it builds an OldTripsState and runs it in 100 ms. Otherwise a
     * BluetoothState (modes three and four) or no state runs after 3 s. When stopped, it releases
     * everything and clears the status.
     */
    @Override
    public synchronized void onExit() {
        // Cancelled first so the timeout task cannot call onExit a second time after this one.
        cancelPostStateTimeout();

        Logger.logDebug("m_activeState: " + activeState + ", POST STATE DONE, isRunning: " + isRunning);

        LogbookService.sendSubTypeAction(401, 0, 0, "");

        postStateRunning = false;

        if (isRunning) {
            boolean isModeThreeOrFour = SettingsStore.isModeThreeOrFour();
            // isRunning stays true here, but no state remains and no run is scheduled from this
            // branch.
            if (isModeThreeOrFour && (TripState.isReaderSleeping() || isConnectBtState())) {
                activeState = null;
                TripState.clearTimestamp();
                stopService();

                return;
            } else if (isReadState() && LogbookService.isNetworkConnected() && ObdConnection.getInstance() != null) {
                // stepIndex is consumed here and reset to 1, so a split trip's 0 reaches only this
                // one state.
                activeState = new OldTripsState(false, stepIndex);
                activeState.start(this);
                scheduleNextState(100);

                lastReadyState = false; // force update
                stepIndex = 1;

                notifyReadyIfChanged();
                return;
            }

            if (isModeThreeOrFour) {
                activeState = new BluetoothState(stepIndex);
                stepIndex = 1;
            } else {
                // Coming from CONNECT_BT, the next runNextState builds a SleepState rather than a
                // WaitShakeState.
                wasWaitingShake = isConnectBtState();
                activeState = null;
            }

            if (activeState != null) {
                activeState.start(this);
            }

            scheduleNextState(3 * 1000);
        } else {
            activeState = null;

            if (stoppedByUser) {
                TripState.setTripDetector(null);
            }

            stoppedByUser = false;

            releaseResources();
            ServiceStatus.updateStatus(null);
        }

        // With lastReadyState false, the view reset is sent only if isTripOn is now true.
        lastReadyState = false; // force update
        notifyReadyIfChanged();
    }

    /**
     * Acts only in READ. It clears any pending run, fail task and timeout, leaves the post phase,
     * and starts a fresh trip with a new ReadState, run 10 ms later.
     */
    @Override
    public void onRestart() {
        Logger.logDebug("m_activeState: " + activeState);

        if (isReadState()) {
            cancelNextState();
            handler.removeCallbacks(stateFailTask);
            cancelPostStateTimeout();
            postStateRunning = false;

            TripState.startNewTrip(0, true);
            TripState.compensated = true;
            activeState = new ReadState();
            activeState.start(this);

            scheduleNextState(10);
        }
    }

    @Override
    public void onPostpone(int priority) {
        if (isReadState()) {
            activeState.dispatchEvent(EventListener2.Event.POSTPONE_NOTIFICATIONS, String.valueOf(priority));
        }
    }

    /**
     * These forwarders send an event only when the active state has the matching id; otherwise the
     * call does nothing.
     */
    void finishRecognize() {
        if (activeState != null && activeState.getStateId() == ServiceState.StateId.RECOGNIZE) {
            activeState.dispatchEvent(EventListener2.Event.RECOGNIZE_DONE, null);
        }
    }

    void wake() {
        if (activeState != null && activeState.getStateId() == ServiceState.StateId.SLEEP) {
            activeState.dispatchEvent(EventListener2.Event.SLEEP_DONE, null);
        }
    }

    void splitTrip() {
        if (isReadState()) {
            resetStepIndex();
            activeState.dispatchEvent(EventListener2.Event.SPLIT_TRIP, "0");
        }
    }

    void resetStepIndex() {
        stepIndex = 0;
    }

    public boolean isRunning() {
        return isRunning;
    }

    boolean isBluetoothOk() {
        return bluetoothOk;
    }

    /**
     * True while the OBD link is up.
     */
    boolean isEcuConnected() {
        ObdConnection bt = ObdConnection.getInstance();
        return bt != null && bt.isConnected();
    }

    boolean isSleeping() {
        return activeState != null && activeState.getStateId() == ServiceState.StateId.SLEEP;
    }

    /**
     * Only a READ state outside the post phase can report a trip; its HAS_TRIP text is parsed by
     * AppUtils.parseBoolean.
     */
    public boolean isTripOn() {
        if (activeState != null && !postStateRunning && activeState.getStateId() == ServiceState.StateId.READ) {
            String result = activeState.getEventText(EventListener2.Event.HAS_TRIP);
            return AppUtils.parseBoolean(result);
        }

        return false;
    }

    void startRatioSampling(int startSamplingInSeconds) {
        if (isReadState()) {
            activeState.dispatchEvent(EventListener2.Event.START_RATIO_SAMPLING, String.valueOf(startSamplingInSeconds));
        }
    }

    void cancelRatioSampling() {
        if (isReadState()) {
            activeState.dispatchEvent(EventListener2.Event.CANCEL_RATIO_SAMPLING, null);
        }
    }

    /**
     * Returns whether the edit reached a READ state; false means no state received it.
     */
    boolean notifyCarEdited(boolean setAutoTripDetectEnabled) {
        if (isReadState()) {
            activeState.dispatchEvent(EventListener2.Event.CAR_EDITED_BY_USER, String.valueOf(setAutoTripDetectEnabled));
            return true;
        }

        return false;
    }

    /**
     * The first state is built 3 s later by runNextState. This always returns true.
     */
    boolean start() {
        isRunning = true;
        scheduleNextState(3 * 1000);
        ServiceStatus.updateStatus(null);
        return true;
    }

    /**
     * A stop by the user forces the post phase through onFail(0), or calls onExit directly when
     * no state is active. Otherwise the next
     * runNextState sees isRunning false and fails with -111.
     */
    void stopRunning(boolean stoppedByUser) {
        isRunning = false;
        this.stoppedByUser = stoppedByUser;

        if (stoppedByUser) {
            if (activeState != null) {
                onFail(0);
            } else {
                onExit();
            }
        }
    }

    DataSink getDataSink() {
        return scanner;
    }

    private boolean isWaitShakeState() {
        return activeState != null && activeState.getStateId() == ServiceState.StateId.WAIT_SHAKE;
    }

    private boolean isConnectBtState() {
        return activeState != null && activeState.getStateId() == ServiceState.StateId.CONNECT_BT;
    }

    private boolean isReadState() {
        return activeState != null && activeState.getStateId() == ServiceState.StateId.READ;
    }

    /**
     * Posting again before the first post fires queues a second run; cancelNextState removes every
     * pending one.
     */
    private void scheduleNextState(int delayMs) {
        handler.postDelayed(nextStateTask, delayMs);
    }

    private void cancelNextState() {
        handler.removeCallbacks(nextStateTask);
    }

    private void scheduleFailTask(int delayMs) {
        handler.postDelayed(stateFailTask, delayMs);
    }

    /**
     * Also drops a pending runNextState, so no new state starts while the failed one finishes.
     */
    private void schedulePostStateTimeout(int delayMs) {
        cancelPostStateTimeout();
        cancelNextState(); // in case it was scheduled
        handler.postDelayed(postStateTimeoutTask, delayMs);
    }

    private void cancelPostStateTimeout() {
        handler.removeCallbacks(postStateTimeoutTask);
    }

    /**
     * Builds a state when none is active. Example: outside modes three and four, with compensated
     * false and no open detector, isRecentlyActive is false. A new trip therefore starts and is
     * marked compensated before a SleepState or WaitShakeState is built. When stopped, it reports
     * -111 through onFail, which acts only if a state is active.
     */
    private synchronized void runNextState() {
        Logger.logDebug("RUN NEXT STATE, m_activeState: " + activeState);

        if (isRunning) {
            postStateRunning = false;

            if (activeState == null) {
                if (SettingsStore.isModeThreeOrFour()) {
                    activeState = new BluetoothState(stepIndex);
                    stepIndex = 1;
                } else {
                    boolean createNewTrip = !TripState.compensated;

                    if (createNewTrip) {
                        createNewTrip = !TripState.isRecentlyActive();
                    }

                    if (createNewTrip) {
                        TripState.startNewTrip(0, true);
                        TripState.compensated = true;
                        AutoRecordController.update();
                    }

                    if (wasWaitingShake) {
                        ServiceStatus.setBluetoothStatus("Sleeping", 0);
                        activeState = new SleepState();
                    } else {
                        ServiceStatus.setBluetoothStatus("Wait shaking", 0);
                        activeState = new WaitShakeState();
                    }
                }

                activeState.start(this);
            }

            // Runs the active state on each tick, whether it was just built here or handed over by
            // onStateComplete.
            activeState.start();
            notifyReadyIfChanged();
        } else {
            onFail(-111);
        }
    }

    /**
     * Reached when the reader sleeps. isRunning stays true, but the link, shown data and location
     * updates are released, and the service refreshes its display and starts recognition polling.
     */
    private void stopService() {
        postStateRunning = false;

        releaseResources();
        notifyReadyIfChanged();

        LogbookService service = LogbookService.getInstance();
        if (service != null) {
            service.refreshDisplay();
            service.startRecognitionPolling();
        }
    }

    /**
     * Shared by stopService and the stopped branch of onExit.
     */
    private void releaseResources() {
        ObdConnection.kill();
        scanner.clearShown();
        tripDataStore.stopUpdates(LooperApplication.getContext());
        tripDataStore.clearObservers();
    }

    /**
     * Sends a view reset only when isTripOn differs from the last value sent.
     */
    private void notifyReadyIfChanged() {
        boolean readyState = isTripOn();
        if (readyState != lastReadyState) {
            LogbookService.sendResetView();
            lastReadyState = readyState;
        }
    }
}
