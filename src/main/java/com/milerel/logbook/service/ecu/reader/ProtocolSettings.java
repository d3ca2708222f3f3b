/*
 * Holds the header field values used to build device packets, each with an int getter and a
 * byte-list form. Version and sequence start at 1 and can be changed. The extended flag is read
 * from SettingsStore and the frame size from AppConfig, both once in the constructor, so later
 * setting changes need a new instance. Multi-byte fields go through ByteUtil.toLittleEndianBytes
 * at width 2 or 4 and then through toReversedByteList, while single-byte fields are cast straight
 * to byte.
 */
package com.milerel.logbook.service.ecu.reader;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.service.SettingsStore;
import com.milerel.protocol.ByteUtil;

import java.util.ArrayList;
import java.util.List;

class ProtocolSettings {
    /**
     * 68 is used when AppConfig.isLargeFrame() is true, and 64 otherwise.
     */
    private static final int mode34PacketSize = 68;
    private static final int mode034PacketSize = 64;

    private final boolean useExtended;
    private int frameSize;

    private int version;
    private int sequence;

    // CONSTRUCTOR *********************************************************************************

    ProtocolSettings() {
        this.version = 1;
        this.sequence = 1;
        // Captured once here; every flag and status getter below depends on this value.
        this.useExtended = SettingsStore.isModeThreeOrFour();

        this.frameSize = AppConfig.isLargeFrame() ? mode34PacketSize : mode034PacketSize;
    }

    // METHODS *************************************************************************************

    void setVersion(int version) {
        this.version = version;
    }

    int getVersion() {
        return version;
    }

    List<Byte> getVersionBytes() {
        // Converted at a width of 2 bytes, so with the default version 1 the list holds two bytes.
        byte[] temp = ByteUtil.toByteArray(ByteUtil.toLittleEndianBytes(getVersion(), 2));
        return ByteUtil.toReversedByteList(temp);
    }

    void setSequence(int sequence) {
        this.sequence = sequence;
    }

    int getSequence() {
        return sequence;
    }

    List<Byte> getSequenceBytes() {
        byte[] temp = ByteUtil.toByteArray(ByteUtil.toLittleEndianBytes(getSequence(), 2));
        return ByteUtil.toReversedByteList(temp);
    }

    int getMarker() {
        // Fixed single-byte marker; cast to a Java byte, 0xBA becomes the signed value -70.
        return 0xBA;
    }

    List<Byte> getMarkerBytes() {
        List<Byte> bytes = new ArrayList<>();
        bytes.add((byte) getMarker());
        return bytes;
    }

    int getReserved() {
        return 0;
    }

    int getExtFlag() {
        // 4 when extended mode is on and 0 otherwise, encoded at a width of 2 bytes.
        return useExtended ? 4 : 0;
    }

    List<Byte> getExtFlagBytes() {
        byte[] temp = ByteUtil.toByteArray(ByteUtil.toLittleEndianBytes(getExtFlag(), 2));
        return ByteUtil.toReversedByteList(temp);
    }

    int getStatusOn() {
        return useExtended ? 1 : 1;
    }

    List<Byte> getStatusOnBytes() {
        List<Byte> bytes = new ArrayList<>();
        bytes.add((byte) getStatusOn());
        return bytes;
    }

    int getStatusOff() {
        return useExtended ? 0 : 0;
    }

    List<Byte> getStatusOffBytes() {
        List<Byte> bytes = new ArrayList<>();
        bytes.add((byte) getStatusOff());
        return bytes;
    }

    int getFlagValue() {
        // 1 in extended mode and 0 otherwise, sent as a single byte.
        return useExtended ? 1 : 0;
    }

    List<Byte> getFlagValueBytes() {
        List<Byte> bytes = new ArrayList<>();
        bytes.add((byte) getFlagValue());
        return bytes;
    }

    int getFrameSize() {
        return frameSize;
    }

    List<Byte> getFrameSizeBytes() {
        // The frame size uses a width of 4 bytes, unlike the 2-byte version, sequence and flag
        // fields.
        byte[] temp = ByteUtil.toByteArray(ByteUtil.toLittleEndianBytes(getFrameSize(), 4));
        return ByteUtil.toReversedByteList(temp);
    }
}
