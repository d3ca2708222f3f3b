package com.milerel.protocol;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Long packet
 * @see {@link Packet}
 *
 */
public final class LongFrame extends Packet {
    /**
     * Encryption mode is packed into flag bits 6 and 7, so only values 0 to 3 fit.
     */
    private boolean hasExtra = false;
    private int encryptMode = 0x00;
    private int keyType = 00;
    private int keyIndex = 00;
    private List<Byte> extraBytes;
    private int counter = 0x00;

    LongFrame() {
    }

    @Override
    public void setCommand(int command, Action action) {
        this.commandId = command;

        this.commandIds.clear();
        this.commandIds.add(command);
        this.action = action;

        this.body.clear();
        if (command != 0x08) this.parameter = ConfigParameter.None;
    }

    @Override
    public List<Byte> toBytes() {
        List<Byte> packetBytes = new ArrayList<>();

        //append flags and extra flags
        packetBytes.add(buildFlags());
        if (this.hasExtra)
            packetBytes.add(buildExtraFlags());

        List<Byte> innerBytes = new ArrayList<>();

        //add extra data
        if (this.extraBytes != null)
            innerBytes.addAll(this.extraBytes);
        //add prefix to body
        if (this.prefix != null)
            innerBytes.addAll(this.prefix);
        //add key bytes to body
        byte[] key = null;
        int keyOffset = innerBytes.size();
        // Key types 2 and 3 reserve four 0xff bytes ahead of the timestamp.
        if (this.keyType == 2 || this.keyType == 3) {
            key = new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };
            for (byte b : key)
                innerBytes.add(b);
        }
        //add timestamp if present
        if (this.hasTimestamp)
            innerBytes.addAll(this.timestampBytes());
        //add counter if encrypted
        if (this.encryptMode > 0) {
            // The counter goes out as 3 little-endian bytes. It advances by 0x10 per built frame
            // only in mode 2, so calling toBytes twice sends two different counters.
            innerBytes.addAll(ByteUtil.toLittleEndianBytes(counter, 3));
            if (encryptMode == 0x02)
                counter += 0x10;
        }
        //add body
        innerBytes.addAll(this.buildBody());

        //if key is present, digest it to key bytes
        if (key != null) {
            // The digest covers every inner byte, the reserved key bytes included. If SHA-1 is
            // unavailable the key array stays 0xff.
            byte[] digest = sha1Digest(innerBytes);
            if (digest != null) {
                for (int i = 0; i < 4; i++)
                    innerBytes.set(keyOffset + i, key[i] = digest[i]);
            }
        }

        //add body length
        packetBytes.addAll(buildLengthBytes(innerBytes.size()));
        //add body
        packetBytes.addAll(innerBytes);

        return packetBytes;
    }

    // bit 0 - extra flags byte present
    // bit 1 - timestamp present
    // bit 3 - always set
    // bit 5 - prefix present
    // bits 6-7 - encryption mode
    private byte buildFlags() {
        byte flags = 0;
        if (this.hasExtra)
            flags |= 1;
        if (this.hasTimestamp)
            flags |= 2;
        flags |= 8;
        if (this.prefix != null)
            flags |= 32;
        flags |= (encryptMode << 6);
        return flags;
    }

    private byte buildExtraFlags() {
        byte b = 0x00;
        // Key type occupies bits 1 to 3 and key index bits 4 to 6. Bit 7 marks extra bytes. For
        // example, key type 3 with index 1 and no extra bytes gives 0x16.
        b |= (keyType << 1);
        b |= (keyIndex << 4);
        if (extraBytes != null)
            b |= 0x80;
        return b;
    }

    private List<Byte> buildBody() {
        int act = 0;
        switch (this.action) {
            case GET:
                act = 0;
                break;
            case SET:
                act = 1;
                break;
            case STATUS:
                act = 2;
                break;
            default:
                act = 3;
                break;
        }

        List<Byte> packet = new ArrayList<>();
        // source address
        packet.add((byte) this.sourceAddress);
        // command ID
        packet.add((byte) this.commandId);
        // low byte of body length
        int len = body.size();
        // Example: a 300-byte body (0x12c) gives 0x2c, then for SET (1 << 4) | 0x1 = 0x11. Only 12
        // bits of length fit.
        packet.add((byte) (len & 0xff));
        // action in the high nibble, upper bits of body length in the low nibble
        packet.add((byte) ((act << 4) | (byte) ((len >> 8) & 0x0f)));
        packet.addAll(this.body);

        return packet;
    }

    private List<Byte> buildLengthBytes(int length) {
        List<Byte> bytes = new ArrayList<>();
        // Low byte first, then 4 more bits. Lengths above 4095 lose their upper bits.
        bytes.add((byte) length);
        bytes.add((byte) ((length >> 8) & 0x0f));
        return bytes;
    }

    private byte[] sha1Digest(List<Byte> packetBytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] bytes = ByteUtil.toByteArray(packetBytes);
            md.update(bytes, 0, bytes.length);

            byte[] digest = md.digest();
            return digest;
        } catch (Exception e) {
            return null;
        }
    }
}
