package com.milerel.logbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.util.Logger;

/** Stores flags for the UI and provides access to the persisted values */
public final class UiSettings {

    /** .F - a flag if the application shall automatically get started when the app is loaded */
    public static final String AUTOSTART_FLAG = "a";

    /** .T - a flag indicating if the workflow hints are shown */
    public static final String SHOW_HINTS_FLAG = "h";

    /** .T - a flag indicating that alerts are shown in the UI */
    public static final String SHOW_ALERTS_FLAG = "b";

    /** .F - a flag indicating that the screen is to be kept on */
    public static final String KEEP_SCREEN_ON_FLAG = "c";

    /** .F - a flag indicating that the metric system shall be used */
    public static final String USE_METRIC_FLAG = "d";

    /** .T - a flag indicating that a timer shall be shown */
    public static final String SHOW_TIMER_FLAG = "e";

    /** .F - a flag indicating that logging is enabled */
    public static final String LOGGING_ENABLED_FLAG = "f";

    /** A property to store the viewmode */
    public static final String VIEW_MODE = "g";

    /** a label to store the current label */
    public static final String LABEL = "k";

    /** a filter to store the current filter */
    public static final String FILTER = "o";

    /** a index to store the current selection */
    public static final String SELECTION = "m";

    /** a token to store the current folder (diary view) */
    public static final String FOLDER = "p";

    //region private index

    private static SharedPreferences uiSettingsPreferences;

    /**
     * Cached in a static field after the first call, so the context of that first call is the one
     * used for every later access.
     */
    private static SharedPreferences getPreferences(Context context) {
        if (uiSettingsPreferences == null) {
            // The file name must stay stable. Changing it leaves every stored setting unread, and
            // the getters fall back to their defaults.
            uiSettingsPreferences = context.getSharedPreferences("com.milerel.logbook.uisettings", Context.MODE_PRIVATE);
        }
        return uiSettingsPreferences;
    }

    //endregion

    //region flags

    /** .F - stores the autostart flag and writes the settings to the storage */
    public static void setAutoStart(Context context, boolean autostart) {
        // apply updates the in-memory values at once and writes to disk in the background, and it
        // reports no failure.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // The one-letter keys are the stored names. Changing a key constant drops the value
        // already saved under the old key.
        editor.putBoolean(AUTOSTART_FLAG, autostart);
        editor.apply();
    }

    /** .F - gets the autostart flag */
    public static boolean getAutoStart(Context context) {
        // The default of false matches the .F marker in the doc comment. The .T getters default to
        // true.
        return getPreferences(context).getBoolean(AUTOSTART_FLAG, false);
    }

    /** .T - stores the showhints flag and writes the settings to the storage */
    public static void setShowHints(Context context, boolean showHints) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(SHOW_HINTS_FLAG, showHints);
        editor.apply();
    }

    /** .T - gets the showhints flag */
    public static boolean getShowHints(Context context) {
        // true when never stored, so hints show on a fresh install.
        return getPreferences(context).getBoolean(SHOW_HINTS_FLAG, true);
    }

    /** .T - stores the showalerts flag and writes the settings to the storage */
    public static void setShowAlerts(Context context, boolean showAlerts) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(SHOW_ALERTS_FLAG, showAlerts);
        editor.apply();
    }

    /** .T - gets the showalerts flag */
    public static boolean getShowAlerts(Context context) {
        return getPreferences(context).getBoolean(SHOW_ALERTS_FLAG, true);
    }

    /** .F - stores the KeepScreenOn flag and writes the settings to the storage */
    public static void setKeepScreenOn(Context context, boolean keepScreenOn) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(KEEP_SCREEN_ON_FLAG, keepScreenOn);
        editor.apply();
    }

    /** .F - gets the KeepScreenOn flag */
    public static boolean getKeepScreenOn(Context context) {
        return getPreferences(context).getBoolean(KEEP_SCREEN_ON_FLAG, false);
    }

    /** .F - stores the UseMetric flag and writes the settings to the storage */
    public static void setUseMetric(Context context, boolean useMetric) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(USE_METRIC_FLAG, useMetric);
        editor.apply();
    }

    /** .F - gets the UseMetric flag */
    public static boolean getUseMetric(Context context) {
        return getPreferences(context).getBoolean(USE_METRIC_FLAG, false);
    }

    /** .T - stores the ShowTimer flag and writes the settings to the storage */
    public static void setShowTimer(Context context, boolean showTimer) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(SHOW_TIMER_FLAG, showTimer);
        editor.apply();
    }

    /** .T - gets the ShowTimer flag */
    public static boolean getShowTimer(Context context) {
        return getPreferences(context).getBoolean(SHOW_TIMER_FLAG, true);
    }

    /** Sets a custom label and writes the settings to the storage */
    public static void setLabel(Context context, String label) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // putString with null removes the key, so getLabel then returns the empty default.
        editor.putString(LABEL, label);
        editor.apply();
    }

    /** Gets a custom label */
    public static String getLabel(Context context) {
        // Returns the empty string when no label was ever stored or after it was set to null.
        return getPreferences(context).getString(LABEL, "");
    }

    /** .F - stores the logging enabled flag and writes the settings to the storage */
    public static void setLoggingEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(LOGGING_ENABLED_FLAG, enabled);
        editor.apply();

        // The preference is stored first, and any failure to reach the service is only logged. The
        // stored flag and the service state can then differ until the next call.
        try {
            ServiceBinder.getService().setDebugMode(enabled);
        } catch (Exception e) {
            // log and proceed
            Logger.logWarning("Exception: " + e.getMessage());
        }
    }

    /** .F - gets the logging enabled flag */
    public static boolean getLoggingEnabled(Context context) {
        return getPreferences(context).getBoolean(LOGGING_ENABLED_FLAG, false);
    }

    //endregion

    //region additional properties

    /** Sets the currently viewed counter type */
    public static void setViewMode(Context context, int viewMode) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(VIEW_MODE, viewMode);
        editor.apply();
    }

    /** Gets the currently viewed counter type */
    public static int getViewMode(Context context) {
        // 0 when no view mode has been stored.
        return getPreferences(context).getInt(VIEW_MODE, 0);
    }

    /** Sets the current selection */
    public static void setSelection(Context context, int selection) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(SELECTION, selection);
        editor.apply();
    }

    /** Gets the current selection */
    public static int getSelection(Context context) {
        // 0 when no selection has been stored.
        return getPreferences(context).getInt(SELECTION, 0);
    }

    /** Sets the currently opened folder */
    public static void setFolder(Context context, String folder) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(FOLDER, folder);
        editor.apply();
    }

    /** Gets the currently opened folder */
    public static String getFolder(Context context) {
        // Empty when no folder has been stored.
        return getPreferences(context).getString(FOLDER, "");
    }

    /** Sets the current filter criteria
     * @param filter the filter criteria as tokens
     */
    public static void setFilter(Context context, String filter) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(FILTER, filter);
        editor.apply();
    }

    /** Gets the current filter */
    public static String getFilter(Context context) {
        // Empty when no filter has been stored.
        return getPreferences(context).getString(FILTER, "");
    }

    /** Stores the migrated flag and writes the settings to the storage */
    @SuppressLint("ApplySharedPref")
    static void setMigrated(Context context, boolean migrated) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // This key must match the one read in getMigrated.
        editor.putBoolean("zzzzzzzzzzzz zzzzzzzzzzzz", migrated);
        // commit writes to disk before returning, unlike apply in the other setters, so the flag
        // is persisted when this method ends. Its boolean result is not checked.
        editor.commit();
    }

    /** Gets the migrated flag */
    public static boolean getMigrated(Context context) {
        return getPreferences(context).getBoolean("zzzzzzzzzzzz zzzzzzzzzzzz", false);
    }

    //endregion
}
