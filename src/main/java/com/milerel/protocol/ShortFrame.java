package com.milerel.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Short packet
 * @see {@link Packet}
 *
 */
public final class ShortFrame extends Packet {

    ShortFrame() {
    }

    @Override
    public List<Byte> toBytes() {

        // The checksum covers the whole frame. That includes the 0x55 header, flags and length
        // bytes as well as prefix, timestamp and body.
        List<Byte> inner = new ArrayList<>();
        if (this.prefix != null)
            inner.addAll(this.prefix);
        if (this.hasTimestamp)
            inner.addAll(timestampBytes());
        inner.addAll(this.body);

        List<Byte> packet = new ArrayList<>();
        packet.add((byte) 0x55);
        packet.add(buildFlags());
        // Includes checksum, but not header/footer
        packet.addAll(buildLengthBytes(inner.size() + (hasChecksum ? 1 : 0)));
        packet.addAll(inner);
        // Computed before the checksum byte is added, so that byte is not part of its own XOR.
        if (hasChecksum)
            packet.add((byte) computeChecksum(packet));

        return packet;
    }

    @Override
    public void setCommand(int command, Action action) {
        this.commandId = command;
        // Any extra accepted IDs from a previous command are dropped here.
        this.commandIds.clear();
        this.commandIds.add(command);
        this.action = action;

        this.body.clear();
        if (command != 0x08) this.parameter = ConfigParameter.None;

        int actFrame = 0;
        switch (action) {
            case GET:
                actFrame |= 0;
                break;
            case SET:
                actFrame |= 1;
                break;
            case STATUS:
                actFrame |= 2;
                break;
            default:
                actFrame |= 3;
                break;
        }

        // first byte: command ID shifted left by 2, action in the low 2 bits
        // second byte: remaining upper bits of the command ID
        int header = (commandId << 2) | (actFrame & 0x3);
        this.body.add((byte) header);
        this.body.add((byte) ((commandId >> 6) & 0x7f));
    }

    // bit 0 - checksum present
    // bit 1 - always set
    // bit 5 - no prefix
    // bit 6 - timestamp present
    private byte buildFlags() {
        // Example: checksum on, no prefix and no timestamp gives 0x23.
        byte flags = 0;
        flags |= 0x02;
        if (this.hasChecksum)
            flags |= 0x01;
        if (this.prefix == null)
            flags |= 0x20;
        if (this.hasTimestamp)
            flags |= 0x40;
        return flags;
    }

    // 1st byte: low 7 bits of length shifted left by one,
    // bit 0 set when a second byte with the remaining bits follows
    private List<Byte> buildLengthBytes(int bodyLength) {
        List<Byte> bytes = new ArrayList<>();

        // Example: a length of 200 gives (72 << 1) | 1 = 0x91 followed by 0x01. A length of 127 or
        // less fits in one byte.
        boolean longLen = bodyLength > 127;
        byte lenLow = (byte) ((bodyLength & 0x7f) << 1);
        if (longLen)
            lenLow |= 1;
        bytes.add(lenLow);
        if (longLen)
            bytes.add((byte) (bodyLength >> 7));
        return bytes;
    }

    private int computeChecksum(List<Byte> message) {
        int sum = 0;
        for (byte b : message)
            sum ^= b;
        return sum;
    }
}
