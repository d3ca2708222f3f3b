/*
 * Parses one sub-message that starts with byte 85 and carries version 1. It holds size bytes, an
 * optional IMEI and timestamp, a two-byte id header, a payload and a trailing XOR checksum. The
 * payload reaches parseBody only after the checksum over the whole sub-message matches. A wrong
 * start byte, version or checksum returns null.
 */
package com.milerel.protocol;

final class SubMessageV1Parser extends NestedMessageParser {

    SubMessageV1Parser(byte[] message) {
        super(message);
    }

    @Override
    public Message2 parse(ProtocolLogger logger) {
        Message2 message = null;

        final byte stx = readByte();
        if (stx == 85) {

            byte byte2 = readByte();

            boolean hasTM = ByteUtil.isBitSet(byte2, 6);
            boolean useImei = !ByteUtil.isBitSet(byte2, 5);
            int version = (ByteUtil.toUnsigned(byte2) >> 1) & 7;

            byte byte3 = readByte();
            boolean extendedSize = ByteUtil.isBitSet(byte3, 0);

            // Bit 0 flags a second size byte; the count covers everything after the size bytes,
            // checksum included. For 0x1C the count is 14, and dataLength = 3 + 14 = 17.
            int dataLen = (ByteUtil.toUnsigned(byte3) >> 1);
            if (extendedSize) {
                byte3 = readByte();
                dataLen |= (ByteUtil.toUnsigned(byte3)) << 7;
            }

            this.dataLength = this.getPosition() + dataLen;

            if (useImei) {
                final byte[] imeiBytes = readBytes(8, true);

                imei = ByteUtil.toHexString(imeiBytes);
                
                // dataLen shrinks by each field read, so after the 2 header bytes it counts only
                // payload plus checksum.
                dataLen -= imeiBytes.length;
            }

            if (hasTM) {
                final byte[] tsBytes = readBytes(4, true);
                this.timestamp = decodeLong(tsBytes, true);
                
                dataLen -= tsBytes.length;
            }

            // Copies from buffer index 0 up to dataLength, so the checksum span starts at the
            // start byte; the sub-message has to begin at the buffer's start.
            final byte[] reference = ByteUtil.copyRange(getData(), 0, this.dataLength);

            String idTm = readHeader();
            dataLen -= 2;

            // the last byte is the checksum
            int payloadLen = dataLen - 1;

            if (version == 1) {
                // Continuing the 0x1C example without IMEI or timestamp: 14 - 2 - 1 = 11 payload
                // bytes, which leaves index 16 for the checksum.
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
     * XORs every byte before the last and compares the result with the last byte; an empty array
     * fails.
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
