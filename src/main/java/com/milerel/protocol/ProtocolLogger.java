/*
 * Sends log lines from protocol parsing as an app-local broadcast, and also writes them to logcat
 * when tracing is on. Each message is prefixed with the calling class and method name, taken from
 * the stack trace.
 */
package com.milerel.protocol;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Logging helper used by protocol components.
 */
public final class ProtocolLogger {

    /**
     * May be null. Broadcasts are then skipped, but logcat output still follows the trace flag.
     */
    private final Context context;

    ProtocolLogger(Context context) {
        this.context = context;
    }

    void logDebug(String... parts) {
        String message = joinMessages(parts);
        // Index 4 counts frames from the stack-trace call itself. It relies on logDebug and
        // logWarn calling callerName directly, so adding a wrapper call would shift the reported
        // caller.
        String caller = callerName(4);
        broadcastLog(caller + " " + message);
        if (DebugFlags.isTraceEnabled()) {
            Log.d("MxpLibrary-" + caller, message);
        }
    }

    void logWarn(String... parts) {
        String message = joinMessages(parts);
        String caller = callerName(4);
        broadcastLog(caller + " " + message);
        if (DebugFlags.isTraceEnabled()) {
            Log.w("MxpLibrary-" + caller, message);
        }
    }

    void broadcastLog(String message) {
        if (context != null) {
            Intent intent = new Intent("com.milerel.mxplibrary.logging");
            intent.putExtra("com.milerel.mxplibrary.updateLog", message);
            // Restricting the intent to this app's package keeps other apps from receiving the log
            // broadcast.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    private String joinMessages(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        // An empty result becomes "_", so a log line always has a message after the caller name.
        if (builder.toString().isEmpty()) {
            builder.append('_');
        }
        return builder.toString();
    }

    private String callerName(int stackIndex) {
        String fullName = Thread.currentThread().getStackTrace()[stackIndex].getClassName();
        // Keeps only the simple class name after the last dot and appends the method name with
        // "()", for example "PacketDecoder.<init>()".
        return fullName.substring(fullName.lastIndexOf('.') + 1)
                + "." + Thread.currentThread().getStackTrace()[stackIndex].getMethodName() + "()";
    }
}
