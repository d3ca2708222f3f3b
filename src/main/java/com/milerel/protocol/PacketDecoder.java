/*
 * Decodes one framed group of messages. The version number picks the V2 or V1 parser. The first
 * message must parse, and its IMEI and timestamp label a MessageBundle. Further messages are
 * appended until the parser reaches its last index. The number of bytes consumed is reported so
 * that LogDataPacket can advance past the group.
 */
package com.milerel.protocol;

class PacketDecoder {
    /**
     * Default result is an empty bundle with no IMEI or timestamp, returned when the data is empty
     * or the first message fails.
     */
    private MessageBundle packet = new MessageBundle(null, null);
    private final int consumed;

    PacketDecoder(int whichSubPacket, byte[] data, ProtocolLogger logger) {
        NestedMessageParser _spc = null;
        if (whichSubPacket == 2) {
            _spc = new SubMessageV2Parser(data);
        } else {
            _spc = new SubMessageV1Parser(data);
        }
        if (_spc.size() > 0) {
            Message2 _sub = _spc.parse(logger);
            if (_sub != null) {
                packet = new MessageBundle(_spc.getImei(), _spc.getTimestamp());
                packet.addMessage(_sub);

                // A null message is logged and skipped, and the loop keeps going until the cursor
                // reaches the parser's last index.
                while (_spc.getPosition() < _spc.getLastIndex()) {
                    Message2 _sp = _spc.parseResponse(logger);
                    if (_sp != null) {
                        packet.addMessage(_sp);
                    } else {
                        if (logger != null) {
                            logger.logWarn("Not valid next packet!, DATA: " + ByteUtil.toHexString(_spc.getData()));
                        }
                    }
                }
            } else {
                if (logger != null) {
                    logger.logWarn("Packet not valid!, ID: " + _spc.getMessageId() + ", DATA: " + ByteUtil.toHexString(_spc.getData()));
                }
                // After an invalid first message, the decoder jumps to the parser's last index so
                // the caller can resync at the next group.
                int _start = _spc.getLastIndex();
                if(_start<0) {
                    // A negative last index gives no place to resume, so the whole input is
                    // counted as consumed. The caller then stops at the end of its data.
                    consumed = data.length;
                    return;
                }
                _spc.setPosition(_start);
            }
            // Exactly at the last index, one more byte is counted as consumed. Anywhere else, the
            // position is reported unchanged and a warning is logged.
            if (_spc.getPosition() == _spc.getLastIndex()) {
                _spc.skip(1); // skip the trailing byte
            } else {
                if (logger != null) {
                    logger.logWarn("All data not used!, point: " + _spc.getPosition() + ", sub len: " + _spc.getLastIndex());
                }
            }
        }
        // An empty input leaves this at 0. The LogDataPacket loop then stops.
        consumed = _spc.getPosition();
    }

    MessageBundle getPacket() {
        return packet;
    }

    int getConsumed() {
        return consumed;
    }
} // class PacketDecoder
