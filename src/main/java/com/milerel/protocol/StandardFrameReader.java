/*
 * Decodes a version 2 frame whose optional fields are switched on by header bits. In fixed order,
 * these are the extended header with encryption, bearer and MAC flag, then MAC, IMEI, a signature
 * when encryption is 2 or 3, timestamp and message counter. validate must run first; it fills the
 * inherited retries, length (used as the command id), mode, timestamp and payload. It has no
 * checksum step, only a check that the declared data size fits the buffer. buildResponse then
 * wraps the payload by command id.
 */
package com.milerel.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class StandardFrameReader extends Command {

    /**
     * Three-byte message counter, read only for message number formats 1 and 2, otherwise 0.
     */
    private int counter = 0;

    /**
     * Two-bit bearer from the extended header, reset to 0 at each validate.
     */
    private int bearer = 0;

    private String imei;

    private String mac;

    /**
     * Four signature bytes, present only for encryption types 2 and 3; null otherwise.
     */
    private List<Byte> signature;

    StandardFrameReader(byte[] message) {
        super(message);
    }

    @Override
    public boolean validate(ProtocolLogger logger) {
        // Header bits: 0 = extended header, 1 = timestamp, 2-4 = version, 5 = IMEI present, 6-7 =
        // message number format. For 0xA9 this means extended, no timestamp, version 2, IMEI
        // present, format 2.
        byte header1 = readByte();

        boolean useExtendedHeader = ByteUtil.isBitSet(header1, 0);
        boolean useTimestamp = ByteUtil.isBitSet(header1, 1);
        int version = (ByteUtil.toUnsigned(header1) >> 2) & 7;
        boolean useImei = ByteUtil.isBitSet(header1, 5);
        int messageNumberFormat = (ByteUtil.toUnsigned(header1) >> 6) & 3;

        bearer = 0;

       	boolean useMac = false;
        int encryption = 0;
        if (useExtendedHeader) {
            byte header2 = readByte();
            // Extended header: bits 1-3 are the encryption type, bits 4-5 the bearer, and bit 7
            // flags a MAC.
            encryption = (ByteUtil.toUnsigned(header2) >> 1) & 7;
            bearer = (ByteUtil.toUnsigned(header2) >> 4) & 3;
            useMac = ByteUtil.isBitSet(header2, 7);
        }

        byte[] lengthBytes = readBytes(2, true);
        // Twelve-bit length, low byte first, with the high nibble taken from the second byte:
        // 0x34, 0x12 give 0x234 = 564. It only appears in the dump.
        int messageLength = ((ByteUtil.toUnsigned(lengthBytes[1]) & 0xF) << 8) | ByteUtil.toUnsigned(lengthBytes[0]);

        if (useMac) {
            mac = toHex(readBytes(8, true));
        }

        if (useImei) {
            imei = toHex(readBytes(8, true));
        }

       	if (encryption == 2 || encryption == 3) {
            signature = new ArrayList<>();
            byte[] signatureBytes = readBytes(4, true);
            for (byte b : signatureBytes) {
                signature.add(b);
            }
        }

        if (useTimestamp) {
            timestamp = readLong(4, true);
        }

        // Formats 1 and 2 carry a three-byte counter; formats 0 and 3 carry none.
        if (messageNumberFormat == 1 || messageNumberFormat == 2) {
            counter = readInt(3, true);
        }

        // Two single bytes follow, retries and length; buildResponse later uses length as the
        // command id.
        retries = readInt(1, false);
        length = readInt(1, false);

        byte[] idBytes = readBytes(2, true);

        // The low twelve bits give the payload size and the top nibble the action type. For 0x05,
        // 0x10: size 5, type 1 = SET; types above 2 become UNDEFINED.
        int dataSize = ((ByteUtil.toUnsigned(idBytes[1]) & 0xF) << 8) | ByteUtil.toUnsigned(idBytes[0]);

        int type = (ByteUtil.toUnsigned(idBytes[1]) >> 4) & 0x0F;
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
            default:
                mode = Packet.Action.UNDEFINED;
                break;
        }

        if (version == 2) {
            // The declared payload must fit in the buffer. For a 40-byte buffer at position 30, a
            // size of 12 gives end 42, so the frame is rejected with payload null.
            int end = getPosition() + dataSize;
            if (end <= size()) {
                payload = readBytes(dataSize, true);

                if (logger != null && DebugFlags.isDumpEnabled()) {
                    String dump = "Class: " + this.retries + ", id: " + this.length + ", type: " + mode + ", ver: " + version + ", len: " + messageLength;
                    if (encryption > 0) {
                        dump += ", ENCc: " + encryption;
                    }
                    if (bearer > 0) {
                        dump += ", BEARER: " + bearer;
                    }
                    if (counter > 0) {
                        dump += ", CNTf: " + counter;
                    }
                    if (signature != null) {
                        dump += ", SIGN: " + signature;
                    }
                    if (imei != null) {
                        dump += ", IMEI: " + imei;
                    }
                    if (mac != null) {
                        dump += ", MAC: " + mac;
                    }
                    if (timestamp != null) {
                        dump += ", TS: " + timestamp;
                    }
                    if (dataSize > 0) {
                        dump += ", DATA: " + ByteUtil.toHexString(payload);
                    }
                    logger.broadcastLog(dump);
                }
            } else {
                payload = null;
                if (logger != null) {
                    logger.logWarn("total: " + end + ", data size: " + size());
                }
                return false;
            }

            return true;

        } else {    // version not matched
            payload = null;
            if (logger != null) {
                logger.logWarn("version: " + version + " MISMATCH!");
            }
            return false;
        }
    }

    /**
     * Returns null without a payload; ids 0x25 and 0x26 have no case here and fall to the warning.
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
                    // Passes 2, matching the only version validate accepts.
                    result = new LogDataPacket(2, payload, logger);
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
                    // OK only for an empty payload; otherwise the result stays null.
                    if (payload.length == 0) {
                        result = "OK";
                    }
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
                    if (logger != null) {
                        logger.logWarn("Response ID: " + commandId + " NOT HANDLED!");
                    }
                    break;
            }
            return new ParsedResponse(commandId, result);
        }

        return null;
    }

    /**
     * Each byte becomes two uppercase hex digits under a fixed US locale, so eight bytes give
     * sixteen characters with none dropped.
     */
    private String toHex(byte[] value) {
        StringBuilder message = new StringBuilder();
        for (byte b : value) {
            message.append(String.format(Locale.US, "%02X", ByteUtil.toUnsigned(b)));
        }
        return message.toString();
    }
}
