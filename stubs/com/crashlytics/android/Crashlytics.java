/* Stand-in for Crashlytics (crash reporting service, not rebuilt here): accepts the calls and does nothing. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void log(String message) {
    }

    public static void log(int priority, String tag, String message) {
    }

    /**
     * Drops the throwable, unlike Crashlytics, which records it as a non-fatal event.
     */
    public static void logException(Throwable throwable) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserName(String name) {
    }

    public static void setUserEmail(String email) {
    }
}
