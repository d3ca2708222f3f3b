package com.milerel.logbook.service.request;

import com.milerel.logbook.service.protocol.ResponseListener.Operation;

/**
 * Callbacks for sending data to the server.
 */
public interface DataSendCallback {
    void onDataSent(Operation operation);
    /**
     * filterSequences is null unless the server listed ids, as with reasons 2001 and 2002.
     */
    void onDataSendFailed(Operation operation, int errorCode, int[] filterSequences);
}
