/*
 * Base for the sub-message parsers. Subclasses read their own framing, set dataLength, and then
 * call readHeader and parseBody. parseResponse covers a bare header-plus-body form. readHeader
 * fills messageId and messageType, and parseBody picks a body parser by messageId and advances
 * this reader past the bytes that parser consumed.
 */
package com.milerel.protocol;

public abstract class NestedMessageParser extends ByteReader {

    protected String imei = null;

    protected Long timestamp = null;

    /**
     * Set by readHeader; stays 0 until a header is read.
     */
    protected int messageId = 0;

    protected Packet.Action messageType = Packet.Action.UNDEFINED;

    /**
     * Absolute end offset of the sub-message in the buffer, not a count after the header;
     * parseResponse and getLastIndex work from it.
     */
    protected int dataLength = 0;

    NestedMessageParser(byte[] message) {
        super(message);
    }

    public abstract Message2 parse(ProtocolLogger logger);

    /**
     * Reads the two header bytes, then takes every byte from the position up to dataLength as the
     * body; an unhandled id still returns null after parseBody's default skip.
     */
    public Message2 parseResponse(ProtocolLogger logger) {
        String idTm = readHeader();

        Message2 message = null;
        final int dataSize = this.dataLength - this.getPosition();
        final byte[] data = readBytes(dataSize, false);

        message = parseBody(data, logger);

        if (DebugFlags.isTraceEnabled()) {
            String dataHex;
            if (message != null) {
                // Traces only the bytes the body parser reports consuming through getSequence.
                dataHex = ByteUtil.toHexString(ByteUtil.copyRange(data, 0, message.getSequence()));
            } else {
                dataHex = ByteUtil.toHexString(data);
            }

            if (logger != null) {
                logger.broadcastLog("m_nextId(" + idTm + "): " + this.messageId + ", m_nextType: " + this.messageType + ", len: " + dataSize + ", DATA: " + dataHex);
            }
        }

        return message;
    }

    /**
     * Returns an empty string rather than null when no IMEI was read.
     */
    String getImei() {
        String msg = "";
        if (this.imei != null) {
            msg += this.imei;
        }
        return msg;
    }

    /**
     * Returns 0 when no timestamp was read.
     */
    long getTimestamp() {
        long val = 0L;
        if (this.timestamp != null) {
            val = this.timestamp;
        }
        return val;
    }

    public int getMessageId() {
        return messageId;
    }

    /**
     * Index of the last sub-message byte, which the subclasses treat as the checksum.
     */
    public int getLastIndex() {
        return this.dataLength - 1;
    }

    /**
     * First byte: id bits 0-5 sit in bits 2-7 and the action type in bits 0-1; the second byte
     * adds seven id bits and its bit 7 is ignored. For 0x8C, 0x01: 35 + 64 = id 99, type 0 = GET.
     * Returns both raw bytes as hex for logging.
     */
    protected String readHeader() {
        int byte1 = ByteUtil.toUnsigned(readByte());
        this.messageId = byte1 >> 2;

        int type = (byte1) & 0x03;
        switch (type) {
            case 0:
                this.messageType = Packet.Action.GET;
                break;
            case 1:
                this.messageType = Packet.Action.SET;
                break;
            case 2:
                this.messageType = Packet.Action.STATUS;
                break;
            case 3:
            default:
                this.messageType = Packet.Action.UNDEFINED;
                break;
        }

        int byte2 = ByteUtil.toUnsigned(readByte());
        messageId |= (byte2 & 0x7F) << 6;

        return ByteUtil.toHexString(new byte[]{(byte) byte1, (byte) byte2});
    }

    protected Message2 parseBody(byte[] data, ProtocolLogger logger) {

        Message2 message = null;

        // Each case advances this reader by the count the body parser reports through getSequence,
        // which keeps the position in step with the bytes consumed.
        switch (messageId) {
            case 0x10:
                message = new LogicalStatusPacket(data);
                skip(message.getSequence());
                break;

            case 0x19:
                message = new BasicStatusParser(data);
                skip(message.getSequence());
                break;

            case 0x1C:
                message = new CrashAccelerometerPacket(data);
                skip(message.getSequence());
                break;

            case 0x1D:
                message = new RecordGroupParser(data);
                skip(message.getSequence());
                break;

            case 0x22:
                message = new CrashReportParser(data);
                skip(message.getSequence());
                break;

            case 0x23:
                message = new DataRecordParser(data);
                skip(message.getSequence());
                break;

            case 0x28:
                message = new PositionWithDopPacket(data);
                skip(message.getSequence());
                break;

            case 0x2B:
                message = new OdometerInfoPacket(data);
                skip(message.getSequence());
                break;

            case 0x33:
                message = new DeviceStatusParser(data);
                skip(message.getSequence());
                break;

            case 0x44:
                message = new ObdDataPacket(data, logger);
                skip(message.getSequence());
                break;

            default:
                if (logger != null) {
                    logger.logWarn("m_subId: " + messageId + " NOT HANDLED!");
                }
                // Unhandled ids return null and skip data.length - 1 bytes.
                skip(data.length - 1);
                break;
        }

        return message;
    }
}
