package com.milerel.logbook.util;

import android.util.Log;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.service.SettingsStore;

/** Custom application logging implementation. */
public final class Logger {

    //region static plain api methods

    /** Method for temporary debug messages */
    public static void logDebug (String... debugMessage) {
        if (AppConfig.isDebugEnabled()) {
            final String logMessage = joinMessages(debugMessage);
            // The depth picks the stack frame of the method that called logDebug.
            final String tag = getStackTag(4);
            // write to logcat
            Log.d("MileRel-" + tag, logMessage);
            // write to file
            logFile(tag, logMessage);
        }
    }

    /** Method for function trace and loop traces */
    public static void logTrace (String... debugMessage) {
        // Every level method also needs debug mode, because logVerbose checks it again.
        if (AppConfig.isTraceEnabled()) {
            logVerbose(debugMessage);
        }
    }

    /** Method for informative messages */
    public static void logInfo (String... debugMessage) {
        if (AppConfig.isInfoEnabled()) {
            logVerbose(debugMessage);
        }
    }

    /** Method for default messages */
    public static void logNotice (String... debugMessage) {
        if (AppConfig.isNoticeEnabled()) {
            logVerbose(debugMessage);
        }
    }

    /** Method for detailed parameters or message dumps */
    public static void logDetail (String... debugMessage) {
        if (AppConfig.isDetailEnabled()) {
            logVerbose(debugMessage);
        }
    }

    /** Method for highly detailed information */
    public static void logFine (String... debugMessage) {
        if (AppConfig.isFineEnabled()) {
            logVerbose(debugMessage);
        }
    }

    /** Provides full informative messages */
    public static void logVerbose (String... debugMessage) {
        if (AppConfig.isDebugEnabled()) {
            final String logMessage = joinMessages(debugMessage);
            // One frame deeper than logDebug because the level methods call logVerbose, so the tag
            // names their caller.
            final String tag = getStackTag(5);
            // write to logcat
            Log.d("MileRel-" + tag, logMessage);
            // write to file
            logFile(tag, logMessage);
        }
    }

    /** Method for warning messages */
    public static void logWarning (String... warningMessage) {
        if (AppConfig.isDebugEnabled()) {
            final String logMessage = "WARN-" + joinMessages(warningMessage);
            final String tag = getStackTag(4);
            // write to logcat
            Log.w("MileRel-" + tag, logMessage);
            // write to file
            logFile(tag, logMessage);
        }
    }

    /** Method for error messages */
    public static void logException(Throwable error) {
        if (AppConfig.isDebugEnabled()) {
            // error must be non-null. A null message appears as "Exception: null".
            final String logMessage = joinMessages("Exception: " + error.getMessage());
            final String tag = getStackTag(5);
            // write to logcat
            Log.w("MileRel-" + tag, logMessage);
            // write to log file
            if (SettingsStore.getFileLogging()) {
                logFile(tag, logMessage);
            } else {
                FileLogger.writeError(error);
            }
        }
    }

    /** Gets the current log tag */
    public static String getCallerTag() {
        return getStackTag(4);
    }

    //endregion

    //region private helpers

    /** Method joining log messages */
    private static String joinMessages (String... errorMessage) {
        StringBuilder result = new StringBuilder();
        // Null parts are appended as the text "null".
        for (String str :errorMessage) {
            result.append(str);
        }

        // An empty message becomes "_" so the log line is never blank.
        if (AppUtils.isNullOrEmpty(result.toString())) {
            result.append('_');
        }

        return result.toString();
    }

    /** Formats the log tag */
    private static String getStackTag(int depth) {
        // a central place to modify the log format
        // a thread's own run() has no caller below it, so the tag falls back to the deepest frame
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StackTraceElement frame = stack[Math.min(depth, stack.length - 1)];
        return getShortClassName(frame.getClassName()) + "." + frame.getMethodName() + "()";
    }

    /** Creates log file entries */
    private static void logFile(String tag, String message) {
        if (SettingsStore.getFileLogging()) {
            final String result = tag + " " + message;
            FileLogger.writeDebug(result);
        }
    }

    /** Gets the simple name of the class (w/o namespace) */
    private static String getShortClassName(String className) {
        // lastIndexOf gives -1 when there is no dot, so +1 keeps the whole name. Nested classes
        // keep their "Outer$Inner" form.
        return className.substring(className.lastIndexOf('.') + 1);
    }

    //endregion
}
