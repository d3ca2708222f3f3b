/*
 * Builds request frames for the device and parses its replies. Each build method first configures
 * the single shared codec held by the FrameBuilder, then asks the FrameBuilder for the frame
 * bytes, so the codec call decides what the frame contains. parseResponse keeps the decoded
 * payload in a field, and fetchResponse later turns it into a ParsedResponse. initLogger should
 * run first, because until then the logger passed to the codec and parser is null.
 */
package com.milerel.protocol;

import android.content.Context;

import java.util.List;

/**
 * High-level facade for building protocol requests and parsing responses.
 */
public final class DeviceProtocol {

    /**
     * Shared by every build and parse call, so requests and replies all use the same codec and
     * protocol version.
     */
    private final FrameBuilder queue = new FrameBuilder(1);
    /**
     * Payload from the last parseResponse call. It is null when that parse failed or before any
     * parse has run.
     */
    private Command command;
    private ProtocolLogger logger;

    public void initLogger(Context activityContext) {
        logger = new ProtocolLogger(activityContext);
    }

    /**
     * The frame content comes from the codec method called here, not from this method's name. The
     * same is true for every build method below.
     */
    public List<Byte> buildQueryRequest() {
        queue.getCodec().requestStatus();
        return queue.buildFrame();
    }

    public List<Byte> buildToggleRequest() {
        queue.getCodec().requestInfo();
        return queue.buildFrame();
    }

    public List<Byte> buildFlagRequest(boolean t) {
        queue.getCodec().setEnabled(t);
        return queue.buildFrame();
    }

    public List<Byte> buildIndexedRequest(ConfigParameter p, int index) {
        queue.getCodec().setParameter(p, index);
        return queue.buildFrame();
    }

    public List<Byte> buildDataRequest(ConfigParameter p, byte[] data) {
        // Offset 0 and index 0 are fixed here, so only the parameter and data vary.
        queue.getCodec().writeParameter(p, 0, data, 0, logger);
        return queue.buildFrame();
    }

    public List<Byte> buildResetRequest() {
        queue.getCodec().requestState();
        return queue.buildFrame();
    }

    public List<Byte> buildCancelRequest() {
        queue.getCodec().startSession();
        return queue.buildFrame();
    }

    public List<Byte> buildRangeRequest(int start, int end) {
        queue.getCodec().sendSessionConfig(start, end);
        return queue.buildFrame();
    }

    public List<Byte> buildStartRequest() {
        queue.getCodec().sendReset();
        return queue.buildFrame();
    }

    public List<Byte> buildPayloadRequest(byte[] payload) {
        queue.getCodec().sendKey(payload);
        return queue.buildFrame();
    }

    public List<Byte> buildStopRequest() {
        queue.getCodec().sendClear();
        return queue.buildFrame();
    }

    public List<Byte> buildRangeDataRequest(int index, int start, byte[] data) {
        queue.getCodec().sendFirmwareChunk(index, start, data);
        return queue.buildFrame();
    }

    public List<Byte> buildCloseRequest() {
        queue.getCodec().requestAddress();
        return queue.buildFrame();
    }

    public List<Byte> buildPairRequest(String publicKey, String encryptionMethod) {
        queue.getCodec().setEncryptedKey(publicKey, encryptionMethod);
        return queue.buildFrame();
    }

    public List<Byte> buildTimeRequest(long time) {
        queue.getCodec().setTime(time);
        return queue.buildFrame();
    }

    public List<Byte> buildRefreshRequest() {
        queue.getCodec().requestTime();
        return queue.buildFrame();
    }

    public List<Byte> buildEnableRequest() {
        queue.getCodec().requestCounter();
        return queue.buildFrame();
    }

    public List<Byte> buildDisableRequest() {
        queue.getCodec().requestHistory();
        return queue.buildFrame();
    }

    public List<Byte> buildLockRequest() {
        queue.getCodec().requestSettings();
        return queue.buildFrame();
    }

    public List<Byte> buildUnlockRequest() {
        queue.getCodec().setSettings();
        return queue.buildFrame();
    }

    /**
     * Parses a raw response frame and stores the parsed command payload.
     *
     * @return the parsed command's length field, 0 if invalid
     */
    public int parseResponse(byte[] response) {
        FrameReader frame = new FrameReader(response);
        // Protocol version 2 uses the standard frame layout, and every other version uses the
        // extended layout.
        boolean parsed = queue.getProtocolVersion() == 2
                ? frame.parseStandardFrame(logger)
                : frame.parseExtendedFrame(logger);

        if (parsed) {
            command = frame.getPayload();
            return command.getLength();
        }
        // Clears the payload on failure so that fetchResponse cannot return a response left over
        // from an earlier frame.
        command = null;
        return 0;
    }

    public ParsedResponse fetchResponse() {
        if (this.command != null) {
            return this.command.buildResponse(this.logger);
        }
        // With no parsed payload, this returns type 0 with no contents. Its toString gives "None",
        // and getPayload gives a fresh Object.
        return new ParsedResponse(0, null);
    }

    public Packet getBuilder() {
        return queue.getCodec();
    }
}
