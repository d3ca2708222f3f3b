/*
 * Base type for a parsed frame payload. It reads the payload bytes with ByteReader and carries a
 * timestamp, a retry count, a length and an action mode. Subclasses supply validate and
 * buildResponse, and DeviceProtocol reads getLength after parsing and later calls buildResponse.
 */
package com.milerel.protocol;

public abstract class Command extends ByteReader {

    protected Long timestamp = null;
    protected int retries = 0;
    protected int length = 0;
    protected Packet.Action mode = Packet.Action.UNDEFINED;
    protected byte[] payload = null;

    Command(byte[] data) {
        super(data);
    }

    int getLength() {
        return length;
    }

    abstract public boolean validate(ProtocolLogger l);

    abstract public ParsedResponse buildResponse(ProtocolLogger l);
}
