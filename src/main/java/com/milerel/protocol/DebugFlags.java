/*
 * Debug switches for the frame readers; both return false, which turns off trace and dump logs.
 */
package com.milerel.protocol;

final class DebugFlags {

    static boolean isTraceEnabled() {
        return false;
    }

    static boolean isDumpEnabled() {
        return false;
    }
}
