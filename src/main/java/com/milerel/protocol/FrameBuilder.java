package com.milerel.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Build a packet according: <DLE><STX> <version> <type> <payload> <DLE><ETX> CRC16/CRC32
 *		protocol version 2 -> STX 0x02, CRC16
 *		any other version  -> STX 0x55, CRC32
 */
final class FrameBuilder {
	private final int protocolVersion;
	private final Packet codec;

	FrameBuilder(final int protocolVersion) {
		this.protocolVersion = protocolVersion;
		if(this.protocolVersion == 2) {
			codec = new LongFrame();
		} else {
			codec = new ShortFrame();
		}
	}

	int getProtocolVersion() {
		return protocolVersion;
	}

	Packet getCodec() {
		return codec;
	}

	/**
	 * Order matters. Escaping happens before DLE ETX is added, so the trailer DLE stays single.
	 * The CRC is computed last over the escaped frame, including DLE ETX, and the CRC bytes are
	 * not escaped.
	 */
	List<Byte> buildFrame() {
		final List<Byte> frame = new ArrayList<>(); // TODO: do not misuse List as queue

		frame.add( (byte)0x10 );	// DLE

		if(protocolVersion == 2) {
			frame.add( (byte)0x02 );	// STX
			frame.add( (byte)0x01 );	// version
			frame.add( (byte)0x00 );	// type
		} else {
			frame.add( (byte)0x55 );	// STX
			frame.add( (byte)0x01 );	// version
			frame.add( (byte)0x01 );	// type
		}

		frame.addAll( codec.toBytes() );

		// escape 10 (=DLE)
		final List<Byte> resultFrame = escapeDle(frame);

		resultFrame.add( (byte)0x10 );
		resultFrame.add( (byte)0x03 );	// ETX = 0x03

		if(protocolVersion == 2) {
			List<Byte> crc16 = computeCrc16(resultFrame);
			resultFrame.addAll(crc16);
		} else {
			List<Byte> crc32 = computeCrc32(resultFrame);
			resultFrame.addAll(crc32);
		}

		return resultFrame;
	}

	/**
	 * Replace every Byte of DLE with DLE DLE, except within the leading DLE STX
	 */
	private List<Byte> escapeDle(List<Byte> bytes) {
		final List<Byte> resultFrame = new ArrayList<>();

		for(int i=0; i<bytes.size(); i++) {
			final Byte item = bytes.get(i);
			// i >= 2 skips the leading DLE and STX. Example: a payload byte 0x10 becomes 0x10
			// 0x10.
			if((item == 0x10) && (i >= 2)) {
				// | DLE | STX | DLE DLE xxx yyy DLE DLE zzz DLE | ETX | CRC
				resultFrame.add((byte) 0x10);
			}
			resultFrame.add(item);
		}

		return resultFrame;
	}

	static List<Byte> computeCrc16(List<Byte> bytes) {
		Crc16 crc16 = new Crc16();
		byte[] bytesArray = new byte[bytes.size()];
        for(int idx=0; idx < bytes.size(); idx++) {
			bytesArray[idx] = bytes.get(idx);
		}
		crc16.update(bytesArray); // update with complete array
		int crc16Value = crc16.getValue();
		// The CRC16 goes out little endian: 0xABCD becomes CD AB.
		return ByteUtil.toLittleEndianBytes(crc16Value, 2);
	}

	static List<Byte> computeCrc32(List<Byte> bytes) {
		CRC32 crc32 = new CRC32();
		byte[] bytesArray = new byte[bytes.size()];
		for(int idx=0; idx < bytes.size(); idx++) {
			bytesArray[idx] = bytes.get(idx);
		}
		crc32.update(bytesArray); // update with complete array
		long crc32Value = crc32.getValue();
		// getValue is 0..2^32-1. Its low 4 bytes are sent little endian.
		return ByteUtil.toLittleEndianBytes(crc32Value, 4);
	}
}
