package com.milerel.logbook;

/**
 * Build configuration of the app. The flags follow one setting, the system property
 * "milerel.build" ("release" by default, "developer" turns on the debug and developer flags);
 * the server addresses follow the system property "milerel.baseUrl".
 */
public final class AppConfig {

    private AppConfig() {
    }

    //region build flavour

    private static boolean isDeveloper() {
        return "developer".equals(System.getProperty("milerel.build", "release"));
    }

    public static boolean isDebugBuild() {
        return isDeveloper();
    }

    public static boolean isDebugEnabled() {
        return isDeveloper();
    }

    public static boolean isDebug() {
        return isDeveloper();
    }

    public static boolean isDebugMode() {
        return isDeveloper();
    }

    public static boolean isDebugLogging() {
        return isDeveloper();
    }

    public static boolean isDevBuild() {
        return isDeveloper();
    }

    public static boolean isDeveloperBuild() {
        return isDeveloper();
    }

    public static boolean isTestMode() {
        return isDeveloper();
    }

    public static boolean isExtraReadersEnabled() {
        return isDeveloper();
    }

    //endregion

    //region logging levels

    public static boolean isVerboseLogging() {
        return isDeveloper();
    }

    public static boolean isVerboseLoggingEnabled() {
        return isDeveloper();
    }

    public static boolean isTraceEnabled() {
        return isDeveloper();
    }

    public static boolean isInfoEnabled() {
        return isDeveloper();
    }

    public static boolean isNoticeEnabled() {
        return isDeveloper();
    }

    public static boolean isDetailEnabled() {
        return isDeveloper();
    }

    public static boolean isFineEnabled() {
        return isDeveloper();
    }

    public static boolean isQuietLogging() {
        return false;
    }

    //endregion

    //region crash reporting

    public static boolean isCrashReportingEnabled() {
        return true;
    }

    public static boolean isCrashlyticsEnabled() {
        return true;
    }

    public static boolean isDetailedReportingEnabled() {
        return isDeveloper();
    }

    //endregion

    //region features

    public static boolean isFuelTypeCheckSkipped() {
        return false;
    }

    public static boolean isWatchdogDisabled() {
        return false;
    }

    public static boolean isLargeFrame() {
        return false;
    }

    public static boolean needsStoragePermission() {
        return true;
    }

    /** The trip purpose a new trip gets: the first of the trip types */
    public static int getDefaultStops() {
        return 0;
    }

    //endregion

    //region server addresses

    public static String getBaseUrl() {
        return System.getProperty("milerel.baseUrl", "http://localhost:8080");
    }

    public static String getApiBaseUrl() {
        return getBaseUrl();
    }

    public static String getMapBaseUrl() {
        return getBaseUrl();
    }

    //endregion
}
