package com.milerel.logbook.activity.controller;

import android.content.Context;

import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.LooperServiceIpc;
import com.milerel.logbook.ServiceConnector;
import com.milerel.logbook.service.protocol.RequestHost;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Debouncer;
import com.milerel.logbook.util.Logger;

/**
 * Process-wide singleton that owns one ServiceConnector. The static instance and killTimer are
 * changed under the class lock by the static synchronized methods.
 */
public final class ServiceBinder implements RequestHost {

    private final ServiceConnector connection;
    private boolean connected;

	private static ServiceBinder instance;
	private static Debouncer killTimer;

	private ServiceBinder(Context context) {

        this.connection = new ServiceConnector(context);
        // Binding starts here, so every path that creates an instance (ensureStarted, getInstance)
        // is already binding.
        this.connection.ensureBound();
	}

	@Override
    public void setCookie(String cookie, long timestamp)
	{
        // Service failures are logged and swallowed. Callers get fallbacks instead: "" from
        // getCookie, 0 from getLastTimestamp, "en" from getLanguage2.
        try {
			getService().setSessionCookie(cookie, timestamp);

		} catch (Exception ex) {
            Logger.logWarning("Exception: " + ex.getMessage());
        }
	}

	@Override
    public String getCookie()
	{
		String cookie = "";
        try {
			cookie = getService().getSessionCookie();

		} catch (Exception ex) {
            Logger.logWarning("Exception: " + ex.getMessage());
        }
		return cookie;
	}

	public long getLastTimestamp()
	{
		long timestamp = 0;
        try {
			timestamp = getService().getSessionCookieTime();

		} catch (Exception ex) {
            Logger.logWarning("Exception: " + ex.getMessage());
        }
		return timestamp;
	}

	@Override
    public String getLanguage2()
	{
		String language = "en";
        try {
			language = getService().getPath();

		} catch (Exception ex) {
            Logger.logWarning("Exception: " + ex.getMessage());
		}
		return language;
	}

	@Override
	public Context getContext()
	{
		return LooperApplication.getContext();
	}

	/*===================================================================================
     					   S E R V I C E   B I N D E R
	  ===================================================================================*/



	public static synchronized void restart(Context context) {

		/* existing instance possible only */

		if (instance != null) {
			// A delay of 0 unbinds and clears instance at once, so the ensureStarted that follows
			// always builds a fresh connection.
			scheduleRelease(context, 0);
			ensureStarted(context);
		}
	}

	public static synchronized void ensureStarted(Context context) {

		/* starting of instance */

		if (instance == null) {

			/* new connection */

			Logger.logDebug("Creates new instance..");
			instance = new ServiceBinder(context);

		} else {

			/* reuse connection */

			cancelKillTimer();
		}
	}

	public static synchronized ServiceBinder getInstance() {

	 	/* create new instance if it doesnt exists */

		if (instance == null) {

			/* create new instance */

			instance = new ServiceBinder(LooperApplication.getContext());

        } else {

			// Reusing the instance cancels any pending delayed release, so it is not unbound under
			// its new caller.
			cancelKillTimer();
		}

        return instance;
	}

    /**
    Закрытие сервиса с задержкой
    **/
	public static synchronized void scheduleRelease(Context context, int delay) {

		// Nothing is bound, so there is nothing to release or schedule.
		if (instance == null) {
			return;
		}

		/* close connection with delays */

		if (delay > 0) {

			// Later calls reuse the existing timer, which keeps the context from the first
			// scheduling until it fires or is cancelled.
			if (killTimer == null) {
				killTimer = new Debouncer(new KillTimerCallback(context));
			}

			killTimer.schedule(delay);

		} else {

			/* close connection now */

			Logger.logDebug("Kills instance: " + instance);
			// Any delay of 0 or below releases immediately.
			cancelKillTimer();
			instance.connection.unbind(context);
			instance = null;
		}
	}

    /** Мгновенный интерфейс для сервиса **/
	public static LooperServiceIpc getService() {
		// Creates the instance if needed and cancels a pending release before the connector is
		// read.
		getInstance();
        return instance.connection.getService();
	}

	/** Процедура восстановления связи при ее разрыве **/
	public static synchronized void onConnectionLost() {

		if (instance != null) {
			Logger.logDebug("Service connection lost, BINDS again..");
			// Unbinds before rebinding on the same connector, keeping the existing instance.
			instance.connection.unbind(LooperApplication.getContext());
			instance.connection.ensureBound();
		}
	}

	/** Проверка актуальности данных **/
	public static boolean needsRefresh() {
		final long now = AppUtils.nowSeconds();
		// Stale when the cookie is empty or more than 1740 s have passed since the last timestamp.
		// For example, last 1000 and now 2740 gives 1740, not stale, while 2741 is stale. A failed
		// read returns "" or 0, so it counts as stale.
		return getInstance().getCookie().isEmpty() || (now - getInstance().getLastTimestamp() > 1740L);
	}


    /**
     * Sets the connection state
     * @param connected True if connection up, False otherwise
     */
    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }


    /**
     * check the connection from Service and return the actual state
     * @return True if connection up, False otherwise
     */
    public boolean checkConnected()
    {
        // Returns whatever setConnected last stored. The bind request does not change that value
        // here.
        getInstance().connection.ensureBound();
        return connected;
    }

	private static void cancelKillTimer() {
		if (killTimer != null) {
			killTimer.cancel();
			killTimer = null;
		}
	}

	private static class KillTimerCallback implements Debouncer.TimeoutListener {

		private final Context context;

		KillTimerCallback(Context context) {
			this.context = context;
		}

		@Override
		public void onTimeout(int timerId) {
			synchronized (ServiceBinder.class) {
				// Instance may already be null if it was released or restarted in the meantime, and
				// killTimer is null if this release was cancelled.
				if (instance != null && killTimer != null) {

					Logger.logDebug("Kills instance: " + instance);
					instance.connection.unbind(context);
					instance = null;
				}
				// Cleared after firing so the next delayed release creates a fresh timer.
				killTimer = null;
			}
		}
	}
}
