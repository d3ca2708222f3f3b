/*
 * Decodes a frame that starts with byte 85 into header flags, an optional IMEI and timestamp, a
 * command id with an action type, and a payload, with an optional trailing XOR checksum over all
 * bytes before it. validate must run first: it fills the inherited length (used as the command
 * id), mode, timestamp and payload fields, and it sets payload to null on a version mismatch.
 * buildResponse then switches on that id to wrap the payload in a matching response object.
 */
package com.milerel.protocol;

final class ExtendedFrameReader extends Command {

    /**
     * Hex IMEI from the frame; stays null when header bit 5 is set, because no IMEI is present.
     */
    private String imei = null;

    /**
     * Running XOR of every byte read before the trailing checksum; it starts at 0 and only grows
     * during validate.
     */
    private byte checksum = 0;

    ExtendedFrameReader(byte[] message) {
        super(message);
    }

    /**
     * Returns true only when the start byte and version 1 match and, if one is flagged, the
     * checksum matches; any failure logs a warning when a logger is given and returns false.
     */
    @Override
    public boolean validate(ProtocolLogger logger) {

        byte stx = readByte();
        if (stx == 85) {
            updateChecksum(stx);

            byte header1 = readByte();
            updateChecksum(header1);

            // Header bits: 6 set = timestamp present, 5 cleared = IMEI present, 1-3 = version, 0
            // set = checksum present. For 0x43 this means timestamp on, IMEI present, version 1,
            // checksum on.
            boolean useTimestamp = ByteUtil.isBitSet(header1, 6);
            boolean useImei = !ByteUtil.isBitSet(header1, 5);
            // bit 4 ignored
            int version = (ByteUtil.toUnsigned(header1) >> 1) & 7;
            boolean useChecksum = ByteUtil.isBitSet(header1, 0);

            byte header2 = readByte();
            updateChecksum(header2);

            // Bit 0 flags a second size byte. For 0x0B then 0x02: 0x0B >> 1 = 5, plus 2 << 7 =
            // 256, size 261. The size only appears in the dump.
            boolean extendedSize = ByteUtil.isBitSet(header2, 0);
            int size = (ByteUtil.toUnsigned(header2) >> 1);
            if (extendedSize) {
                header2 = readByte();
                updateChecksum(header2);

                size |= ByteUtil.toUnsigned(header2) << 7;
            }

            if (useImei) {

                // Eight bytes give sixteen hex digits, so the stored IMEI has fifteen.
                final byte[] imeiBytes = readBytes(8, true);
                StringBuilder buffer = new StringBuilder();
                for (byte b : imeiBytes) {
                    updateChecksum(b);
                    buffer.append(String.format("%02X", b));
                }

                // drop the last hex digit
                imei = buffer.substring(0, buffer.length() - 1);
            }

            if (useTimestamp) {

                byte[] tsBytes = readBytes(4, true);
                timestamp = decodeLong(tsBytes, true);

                for (byte b : tsBytes) {
                    updateChecksum(b);
                }
            }

            byte id = readByte();
            updateChecksum(id);

            // Bits 2-7 of the id byte hold the low id bits and bits 0-1 the action type; the next
            // byte adds seven more id bits. For 0x41 then 0x01: 0x41 >> 2 = 16, type 1 = SET, 1 <<
            // 6 = 64, id 80.
            this.length = ByteUtil.toUnsigned(id) >> 2;

            int type = id & 0x03;
            switch (type) {
                case 0:
                    mode = Packet.Action.GET;
                    break;
                case 1:
                    mode = Packet.Action.SET;
                    break;
                case 2:
                    mode = Packet.Action.STATUS;
                    break;

                case 3:
                default:
                    mode = Packet.Action.UNDEFINED;
                    break;
            }

            byte idTm = readByte();
            updateChecksum(idTm);

            // Bit 7 of this byte is not part of the id; it only shows as idTm in the dump.
            this.length |= (ByteUtil.toUnsigned(idTm) & 0x7F) << 6;

            if (version == 1) {
                // The payload runs from the current position to the end of the buffer, less one
                // byte when a checksum trails.
                int dataSize = size() - (useChecksum ? 1 : 0) - getPosition();
                payload = readBytes(dataSize, true);

                if (logger != null && DebugFlags.isDumpEnabled()) {
                    boolean hasTM = (idTm & 0x80) > 0;
                    String dump = "id: " + this.length + ", type: " + mode + ", len: " + size + ", idTm: " + hasTM + ", chk: " + useChecksum + ", ver: " + version + ", imei: " + useImei + ", ts: " + useTimestamp;
                    if (imei != null) {
                        dump += ", IMEI: " + imei;
                    }
                    if (timestamp != null) {
                        dump += ", TS: " + timestamp;
                    }
                    dump += ", DATA: " + ByteUtil.toHexString(payload);
                    logger.broadcastLog(dump);
                }

                // The trailing byte is read without being folded in, so it is compared with the
                // XOR of everything from the start byte through the payload.
                for (byte b : payload) {
                    updateChecksum(b);
                }

                if (useChecksum) {
                    byte checksumInFrame = readByte();
                    if (checksumInFrame == this.checksum) {
                        return true;
                    } else {
                        if (logger != null) {
                            logger.logWarn("CHK MISMATCH!, msgChk: " + (int) checksumInFrame + ", ownChk: " + (int) this.checksum);
                        }
                    }
                } else {
                    return true;
                }
            } else {    // version not matched
                payload = null;
                if (logger != null) {
                    logger.logWarn("version: " + version + " MISMATCH!");
                }
            }
        } else {        // STX not match
            if (logger != null) {
                logger.logWarn("STX not match!, stx: " + (int) stx + " vs 85");
            }
        }
        return false;
    }

    /**
     * Returns null when there is no payload; otherwise the result is null for unhandled ids and
     * for the conditional cases below.
     */
    @Override
    public ParsedResponse buildResponse(ProtocolLogger logger) {

        if (payload != null) {
            Object result = null;
            final int commandId = this.length;
            switch (commandId) {
                case 0x02:
                    result = new VersionInfoResponse(payload);
                    break;

                case 0x03:
                    result = new PairRecordParser(payload);
                    break;

                case 0x04:
                    result = new ShortRecordParser(payload);
                    break;

                case 0x07:
                    // Id 0x07 yields an empty string for GET or SET and a null result for any
                    // other action type.
                    if (mode == Packet.Action.GET) {
                        result = "";
                        break;
                    }
                    if (mode == Packet.Action.SET) {
                        result = "";
                    }
                    break;

                case 0x08:
                    result = new BinaryBlockPacket(payload);
                    break;

                case 0x0D:
                case 0x0E:
                    // Passes 1, matching the frame version this reader accepts; the standard frame
                    // reader passes 2.
                    result = new LogDataPacket(1, payload, logger);
                    break;

                case 0x10:
                    result = new LogicalStatusPacket(payload);
                    break;

                case 0x16:
                    result = new SoftwareUpdateResponse(payload);
                    break;

                case 0x17:
                    result = new StatusRecordParser(payload);
                    break;

                case 0x20:
                    result = new PercentageReadingParser(payload);
                    break;

                case 0x24:
                    // OK only for an empty payload; any payload bytes leave the result null.
                    if (payload.length == 0) {
                        result = "OK";
                    }
                    break;

                case 0x25:
                    result = ByteUtil.toHexString(payload);
                    break;

                case 0x26:
                    result = ByteUtil.toHexByte(ByteUtil.bytesToInt(payload, true));
                    break;

                case 0x34:
                    result = new TimestampResponse(payload);
                    break;

                case 0x44:
                    result = new ObdDataPacket(payload, logger);
                    break;

                case 0x4F:
                    result = new ObdInfoPacket(payload);
                    break;

                case 0x54:
                    result = new DtcReportParser(payload);
                    break;

                default:
                    if(logger != null) {
                        logger.logWarn("Response ID: " + commandId + " NOT HANDLED!");
                    }
                    break;
            }
            return new ParsedResponse(commandId, result);
        }
        return null;
    }

    /**
     * XOR is order-independent, and a byte fed twice cancels out.
     */
    private void updateChecksum(byte b) {
        this.checksum ^= b;
    }
}
