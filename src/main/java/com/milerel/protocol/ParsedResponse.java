/*
 * Wraps a numeric response type and at most one payload object. toString names the type, and
 * getPayload never returns null.
 */
package com.milerel.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a typed response extracted from a binary frame.
 */
public final class ParsedResponse {
    private final int type;
    private final List<Object> payload;

    ParsedResponse(int type, Object payload) {
        this.type = type;
        // The list holds either the one payload or nothing, so a null payload becomes an empty
        // list rather than a null entry.
        this.payload = new ArrayList<>();
        if (payload != null) {
            this.payload.add(payload);
        }
    }

    /**
     * Returns the response type identifier.
     */
    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        // Several codes share a name: 13 and 14 both map to "MxpLogDataPacket", and 7, 36, 37 and
        // 38 all map to "String". Any unlisted code, including the 0 returned by an empty
        // fetchResponse, gives "None".
        switch (type) {
            case 2:
                return "MxpSwVersion";
            case 3:
                return "MxpError";
            case 4:
                return "MxpActivation";
            case 7:
                return "String";
            case 8:
                return "MxpParameters";
            case 13:
            case 14:
                return "MxpLogDataPacket";
            case 16:
                return "MxpLogicalStatus";
            case 22:
                return "MxpSwUpdateStatus";
            case 23:
                return "MxpBlockRequest";
            case 25:
                return "MxpTripInfo";
            case 28:
                return "MxpNotification";
            case 29:
                return "MxpCrashAccelerometerData";
            case 32:
                return "MxpAreaLogInfo";
            case 34:
                return "MxpCrashPosition";
            case 35:
                return "MxpDebug";
            case 40:
                return "MxpLogPositionWithDop";
            case 43:
                return "MxpOdometerInfo";
            case 51:
                return "MxpTripInfoDetailed";
            case 52:
                return "MxpSystemTime";
            case 68:
                return "MxpObdData";
            case 79:
                return "MxpObdInfo";
            case 36:
            case 37:
            case 38:
                return "String";
            case 84:
                return "MxpDtcInfo";
            default:
                return "None";
        }
    }

    public Object getPayload() {
        if (payload.size() > 0) {
            return payload.get(0);
        }
        // An empty response gives a new plain Object instead of null, so callers must check the
        // type, not test for null.
        return new Object();
    }
} // class ParsedResponse
