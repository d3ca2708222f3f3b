package com.milerel.logbook;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/** A class as accessible front to the LogbookService */
public class ServiceConnector extends Thread {

    //region private properties

    private final Context appContext;
    private final ServiceConnection connection;
    private LooperServiceIpc service;
    /**
     * Static, so it is shared by every ServiceConnector. It allows only one bind attempt at a time
     * and is cleared on connect, disconnect and unbind.
     */
    private static final AtomicBoolean connecting = new AtomicBoolean(false);

    //endregion

    /** Creates the connector for the given context */
    public ServiceConnector(Context appContext) {
        this.appContext = appContext;
        this.connection = new LogbookConnection(appContext);
    }

    //region public members

    /** Ensures and enforces binding to the existing service.
     * - true is returned if the service connection is available.
     * - false is returned if a connection attempt was initiated in the background. */
    public boolean ensureBound() {
        // The field is only set later by onServiceConnected, so the first call always returns
        // false and starts a bind in the background.
        if (this.service == null) {
            // check and start the thread if there is no service available
            this.startThread();
            // service is not yet available - caller has to take an appropriate action
            return false;
        } else {
            // service is available - caller can proceed
            return true;
        }
    }

    /** Gets the service instance (might be null if service is not bound) */
    public LooperServiceIpc getService() {
        return this.service;
    }

    /** Unbinds and disconnects a service connection. */
    public void unbind(Context context) {
        // Nothing happens unless a service is held, so an unbind before the connection arrives
        // does not call unbindService.
        if (this.service != null) {
            // Cleared before unbinding so getService returns null from here on.
            this.service = null;
            context.unbindService(this.connection);
            // Reset so a later ensureBound can start a new bind attempt.
            connecting.set(false);
        }
    }

    //endregion

    //region private helpers

    /** Runs the binder thread */
    @Override
    public void run() {
        // service connect runs in this thread
        bindLogbookService(this.appContext);
    }

    /** Starts a binder thread in background */
    private synchronized void startThread() {

        // Only the caller that flips the flag from false to true goes on. Others return while an
        // attempt is pending.
        if (connecting.compareAndSet(false, true)) {
            if(!this.isAlive()) {
                try {
                    // Each attempt runs on a new thread, since a Thread may be started only once
                    // and a rebind after unbind needs another run.
                    new Thread(this).start();
                } catch (Exception e) {
                    // Proceed with a warning
                    Logger.logWarning("Trying to start thread, got exception: " + e.getMessage());
                    if (AppConfig.isDebugEnabled() && AppConfig.isCrashReportingEnabled()) {
                        Crashlytics.log("Trying to start thread in bindService, got exception: " + e.getMessage());
                    }
                }
            }
        }
    }

    /** Starts and binds the service */
    private void bindLogbookService(Context context) {

        // start service
        Intent service = new Intent(context, LogbookService.class);
        // From Android O a background app must use startForegroundService. The service then has to
        // call startForeground within a few seconds, or the system stops it with an error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, service);
        } else {
            context.startService(service);
        }

        // BIND_AUTO_CREATE creates the service if it is not running. BIND_IMPORTANT raises the
        // service's priority toward that of this client.
        int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
        // bind service
        try {
            // Returns at once. The connection arrives later through onServiceConnected. A refused
            // bind or an exception here clears the flag so a later attempt can run.
            if (!context.bindService(service, this.connection, flags)) {
                connecting.set(false);
            }
        } catch (Exception e) {
            // Log and proceed
            Logger.logWarning("Exception: " + e.getMessage());
            connecting.set(false);
        }
    }

    //endregion

    //region private member class

    /** Connection bridge to service ipc */
    private class LogbookConnection implements ServiceConnection {

        private final Context context;

        LogbookConnection(Context context) {
            this.context = context;
        }

        /* Gets called after the Service was bound, so get its stub object */
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // Runs on the main thread once the binder is available.
            Logger.logDebug("Service connected: " + className);
            // grab the binder from the stub
            service = LooperServiceIpc.LooperServiceStub.asInterface(iservice);
            // Cleared after the service field is set, so a new attempt is allowed only once
            // ensureBound already returns true.
            connecting.set(false);

            // notify the app that the service is connected
            Intent viewReceiver = new Intent();
            viewReceiver.setAction("com.milerel.logbook.viewAction");
            viewReceiver.addCategory("com.milerel.logbook.viewActionCat");
            viewReceiver.putExtra("com.milerel.logbook.viewActionAction", 300);
            viewReceiver.putExtra("com.milerel.logbook.viewActionTarget", 301);

            // Only receivers holding the named permission get this broadcast.
            context.sendBroadcast(viewReceiver, "com.milerel.logbook.permission.IPC_BROADCAST");

            // pause is a remote call, so it can fail if the service process died right after
            // connecting.
            try {
                // send the pause signal to the service
                service.refreshDisplay();
            } catch (Exception e) {
                // log and proceed
                Logger.logWarning("Exception: " + e.getMessage());
            }
        }

        /**
         * The binding stays registered, so the system calls onServiceConnected again when the
         * service comes back.
         */
        public void onServiceDisconnected(ComponentName className) {
            /* This is called when the connection is lost;
            the service is started again and the app returns to the home screen. */
            Logger.logWarning("Connection to service was lost - service killed? - try to restart service!");
            // reset the service reference - otherwise other interface calls might still succeed
            service = null;
            connecting.set(false);

            // restart service
            Intent service = new Intent(context, LogbookService.class);
            // Same start rule as in bindLogbookService: a foreground start from Android O on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, service);
            } else {
                context.startService(service);
            }

            // leave the app to the home screen
            Intent vmGoneIntent = new Intent(Intent.ACTION_MAIN);
            vmGoneIntent.addCategory(Intent.CATEGORY_HOME);
            // The context may be the application, which needs a new task to start an activity.
            vmGoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(vmGoneIntent);
        }
    }

    //endregion

}
