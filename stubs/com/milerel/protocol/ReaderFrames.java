package com.milerel.protocol;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in helper for the BLE reader stand-in (com.milerel.dongle.BleReader): the reader's side of
 * the MxP frames, read and written with the app's own frame reader, frame builder, CRC and key
 * cipher, whose members are package-private.
 */
public final class ReaderFrames {

    /** One decoded request: command id, action and raw payload. */
    public static final class Request {
        public final int id;
        public final Packet.Action action;
        public final byte[] payload;

        Request(int id, Packet.Action action, byte[] payload) {
            this.id = id;
            this.action = action;
            this.payload = payload;
        }
    }

    private ReaderFrames() {
    }

    /** Decodes a whole frame the app wrote; null when its CRC, checksum or layout is wrong. */
    public static Request decode(byte[] frame) {
        final FrameReader reader = new FrameReader(frame);
        if (!reader.parseExtendedFrame(null)) {
            return null;
        }
        final Command command = reader.getPayload();
        return new Request(command.getLength(), command.mode, command.payload);
    }

    /** Builds a reply frame with the given command id, action and payload (inner checksum on). */
    public static byte[] encode(int id, Packet.Action action, byte[] payload) {
        final FrameBuilder builder = new FrameBuilder(1);
        final Packet packet = builder.getCodec();
        packet.hasChecksum = true;
        packet.setCommand(id, action);
        packet.appendBytes(payload, false);
        final List<Byte> frame = builder.buildFrame();
        return ByteUtil.toByteArray(frame);
    }

    /** True when the encrypted key equals the seed encrypted with the pairing key (hex). */
    public static boolean isKeyValid(String keyHex, byte[] seed, byte[] encrypted) {
        return Arrays.equals(new KeyCipher(ByteUtil.fromHexString(keyHex)).encrypt(seed), encrypted);
    }
}
