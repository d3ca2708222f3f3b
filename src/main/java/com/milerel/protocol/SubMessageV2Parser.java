/*
 * Parses one sub-message that opens with byte 2 and must declare version 2. The framing matches
 * the version 1 parser: size bytes, optional IMEI and timestamp, a two-byte id header, a payload
 * and a final XOR checksum. parseBody only sees the payload once that checksum matches. Otherwise,
 * or on a wrong start byte or version, null is returned.
 */
package com.milerel.protocol;

final class SubMessageV2Parser extends NestedMessageParser {

    SubMessageV2Parser(byte[] message) {
        super(message);
    }

    @Override
    public Message2 parse(ProtocolLogger logger) {
        Message2 message = null;

        final byte stx = readByte();
        if (stx == 2) {

            byte byte2 = readByte();

            boolean hasTM = ByteUtil.isBitSet(byte2, 6);
            boolean useImei = !ByteUtil.isBitSet(byte2, 5);
            int version = (ByteUtil.toUnsigned(byte2) >> 1) & 7;

            byte byte3 = readByte();
            boolean extendedSize = ByteUtil.isBitSet(byte3, 0);

            // With bit 0 set, a second byte adds bits above the first seven. For 0x20 the count is
            // 16, and dataLength = 3 + 16 = 19.
            int dataLen = (ByteUtil.toUnsigned(byte3) >> 1);
            if (extendedSize) {
                byte3 = readByte();
                dataLen |= (ByteUtil.toUnsigned(byte3)) << 7;
            }

            this.dataLength = this.getPosition() + dataLen;

            if (useImei) {
                final byte[] imeiBytes = readBytes(8, true);
                imei = ByteUtil.toHexString(imeiBytes);
                // Each optional field read is taken off dataLen; with an IMEI, 16 - 8 = 8 remain
                // before the header.
                dataLen -= imeiBytes.length;
            }

            if (hasTM) {
                final byte[] tsBytes = readBytes(4, true);
                this.timestamp = decodeLong(tsBytes, true);
                
                dataLen -= tsBytes.length;
            }

            // The copy starts at buffer index 0, so the start byte and size bytes are inside the
            // checksum span.
            final byte[] reference = ByteUtil.copyRange(getData(), 0, this.dataLength);

            String idTm = readHeader();
            dataLen -= 2;

            // the last byte is the checksum
            int payloadLen = dataLen - 1;

            if (version == 2) {
                // For 0x20 without IMEI or timestamp: 16 - 2 - 1 = 13 payload bytes, with the
                // checksum at index 18.
                byte[] data = readBytes(payloadLen, false);

                if (logger != null && DebugFlags.isDumpEnabled()) {
                    logger.broadcastLog("m_subId(" + idTm + "): " + this.messageId + ", m_subType: " + this.messageType + ", dataLen: " + payloadLen + ", ver: " + version + ", imei: " + useImei + ", ts: " + hasTM);
                    if (timestamp != null) {
                        logger.broadcastLog("TS: " + this.timestamp + ", DATA: " + ByteUtil.toHexString(data));
                    } else {
                        logger.broadcastLog("DATA: " + ByteUtil.toHexString(data));
                    }
                }

                if (verifyChecksum(reference, logger)) {
                    message = parseBody(data, logger);
                } else {
                    if (logger != null) {
                        logger.logWarn("Can not continue parsing, SYNC LOST!");
                    }
                }
            } else {
                if (logger != null) {
                    logger.logWarn("version: " + version + " MISMATCH!");
                }
            }
        }

        return message;
    }

    /**
     * Compares the XOR of all bytes except the last with that last byte; an empty array is
     * rejected.
     */
    private boolean verifyChecksum(byte[] message, ProtocolLogger logger) {
        boolean valid = false;

        if (message.length > 0) {
            final int chkPos = message.length - 1;
            final int msgChecksum = ByteUtil.toUnsigned(message[chkPos]);

            final byte[] dumpData = ByteUtil.copyRange(message, 0, chkPos);
            int ownChk = 0;
            for (byte b : dumpData) {
                ownChk ^= ByteUtil.toUnsigned(b);
            }

            if (ownChk == msgChecksum) {
                valid = true;
            } else {
                if (logger != null) {
                    logger.logWarn("Sub CHK MISMATCH!, msgChk: " + msgChecksum + ", ownChk: " + ownChk + ", DATA: " + ByteUtil.toHexString(message));
                }
            }
        }

        return valid;
    }
}
