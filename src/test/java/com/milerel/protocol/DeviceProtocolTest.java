/*
 * Unit tests of the device protocol decoders. DeviceProtocol.parseResponse is fed a captured log
 * frame and its parsed data block is checked down to one GPS position. The same parser is then
 * shown to refuse frames with a bad CRC, frames cut short, and frames too short to hold a payload,
 * and a failed parse clears the earlier result. ObdDataPacket is tested for skipping an unknown
 * record by its length, and ObdInfoPacket for mapping each flag bit to its own getter. The hex
 * fixtures are turned into bytes with ByteUtil.
 */
package com.milerel.protocol;

import static org.junit.Assert.*;

import org.junit.Test;

public class DeviceProtocolTest {

    static final String CAPTURE = "1055010155031B06146145256273323F390000FEFE0255634C735AFC2266000000A200735AFC22341BD9032C33820101003C00362F020101AE00000000005F55634C775AFC2266000000A200775AFC22381BD9032033820100003C00362F020101AE00000000005E55634C7B5AFC2266000000A2007B5AFC223B1BD9031C33820100003C00362F020101AE00000000006155634C7F5AFC2266000000A2007F5AFC223F1BD903FF32820100003C00362F020101AE000000000087556350805AFC22420000000000A200805AFC22431BD903F132820100003C00362F020101AE0000000000CD55634C805AFC2266000000A200805AFC22431BD903F132820100003C00362F020101AE0000000000F5556316F85AFC228E0006000100D5556316FA5AFC228E0006000000D65563163A3DFD228E0006000100715563163C3DFD228E0006000000765563507943FD22420001000000A2007943FD22341BD9036032820101000000092F010001AE00000000002A55634C7943FD2266000000A2007943FD22341BD9036032820101000000092F010001AE00000000001355634C7C43FD2266000000A2007C43FD22361BD9035F32820101000000082F020001AE00000000002C5563165E43FD228E0005000000695563501244FD22420001000000A2001244FD220000000000000000971900000020171717AE00000000009055634C1244FD2266000000A2001244FD220000000000000000971900000020171717AE0000000000A95563504D44FD22420000000000A2004D44FD2200000000000000000E0200000020171717AE00000000001355634C4D44FD2266000000A2004D44FD2200000000000000000F0200000020171717AE00000000002A556316CE44FD228E0006000100FC556316CF44FD228E0006000000FC5563507245FD22420001000000A2007245FD220000000000000000971900000020171717AE00000000009055634C7345FD2266000000A2007345FD220000000000000000971900000020171717AE0000000000A9556350AF45FD22420000000000A200AF45FD220000000000000000060044000020171717AE00000000005D791003F11FA4C5";

    /**
     * Goes through ByteUtil.fromHexString and then ByteUtil.toByteArray, the same two steps for
     * every fixture in this class.
     */
    private static byte[] bytes(String hex) {
        return ByteUtil.toByteArray(ByteUtil.fromHexString(hex));
    }

    @Test
    public void decodesCapturedLogPacket() {
        DeviceProtocol protocol = new DeviceProtocol();
        // parseResponse returns the type of the parsed response, and fetchResponse then hands over
        // that same result.
        assertEquals(14, protocol.parseResponse(bytes(CAPTURE)));
        ParsedResponse response = protocol.fetchResponse();
        assertEquals(14, response.getType());
        DataBlock block = (DataBlock) response.getPayload();
        assertEquals(0, block.getPacketNumber());
        assertEquals(254, block.getRemaining());
        assertEquals(766, block.getReceivedBytes());
        assertEquals(23, block.getBundles().size());
        MessageBundle first = block.getBundles().get(0);
        assertEquals(Long.valueOf(1533648371L), first.getTimestamp());
        assertEquals(3, first.getMessages().size());
        // The second message of the first bundle is expected to carry the position; the cast fails
        // the test if the decoder puts another message type there.
        GpsPosition position = ((PositionWithDop) first.getMessages().get(1)).getPosition();
        assertTrue(position.isValid());
        // Coordinates are compared in degrees within a tolerance of 1e-4.
        assertEquals(64.9332, position.getLatitude(), 1e-4);
        assertEquals(25.5167, position.getLongitude(), 1e-4);
        assertEquals(10, position.getSpeed());
    }

    @Test
    public void rejectsBadCrcAndShortFrames() {
        DeviceProtocol protocol = new DeviceProtocol();
        // A good frame is parsed first so the next assertion can show that a refused frame also
        // clears this result.
        assertEquals(14, protocol.parseResponse(bytes(CAPTURE)));
        // one CRC byte changed: the frame is refused and the earlier result is cleared
        assertEquals(0, protocol.parseResponse(bytes(CAPTURE.substring(0, CAPTURE.length() - 2) + "C6")));
        assertEquals(0, protocol.fetchResponse().getType());
        // a frame cut short before its DLE ETX
        assertEquals(0, protocol.parseResponse(bytes(CAPTURE.substring(0, 64))));
        // Only two bytes, so nothing beyond a frame start is present.
        assertEquals(0, protocol.parseResponse(bytes("1055")));
        // fewer than two bytes between the header and the CRC
        assertEquals(0, protocol.parseResponse(bytes("1055010103AABBCCDD")));
        assertEquals(0, protocol.parseResponse(bytes("10550101AABBCCDD")));
        // The same minimum-length rule is checked directly on FrameReader for frames that start
        // with 10 02, passing null; both are expected to be refused.
        assertFalse(new FrameReader(bytes("1002010003AABB")).parseStandardFrame(null));
        assertFalse(new FrameReader(bytes("10020100AABB")).parseStandardFrame(null));
    }

    @Test
    public void skipsTheValueOfAnUnknownObdRecord() {
        // length 33, then id 9 (unknown) with 5 value bytes, coolant (id 3) 800 and the VIN (id 0)
        ObdDataPacket obd = new ObdDataPacket(bytes("2100" + "0900050102030405" + "0300022003"
                + "000011" + "5756575A5A5A314A5A5857303030303031"), null);
        // Coolant can only read 800 if the unknown record's declared length of 5 was used to skip
        // its value; otherwise every record after it would be read out of place.
        assertEquals(Integer.valueOf(800), obd.getCoolantTemp());
        assertEquals("WVWZZZ1JZXW000001", obd.getVin());
    }

    @Test
    public void readsEachFlagOfAnInfoPacketUnderItsOwnName() {
        // protocol 1, then flags with only bit 1 (milOn) and bit 5 (tripActive) set
        ObdInfo info = new ObdInfoPacket(bytes("0122000000"));
        assertTrue(info.isMilOn());
        assertTrue(info.isTripActive());
        // A single assertFalse over the OR fails if any of the four other flags is wrongly set,
        // though it does not say which one.
        assertFalse(info.isEngineRunning() || info.isDtcAvailable() || info.isSleeping() || info.isObdReady());
    }
}
