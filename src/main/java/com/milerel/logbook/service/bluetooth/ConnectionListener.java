/*
 * Callbacks that deliver alarm ids, two-int progress updates, raw byte buffers, text lines and a
 * parameterless response signal.
 */
package com.milerel.logbook.service.bluetooth;

/**
 * Listener for connection handler
 */
public interface ConnectionListener {

    void onAlarm(int id);

    void onProgress(int type, int width);

    void onBytes(byte[] buffer);

    void detectError(String line);

    void onMessage(String line);

    void handleResponse();

}
