/*
 * Validates one received frame in either of two layouts and, on success, hands the unescaped body
 * to a payload reader. parseExtendedFrame expects DLE 0x55, version 1, type 1 and a 4-byte CRC32.
 * parseStandardFrame expects DLE 0x02, version 1, type 0 and a 2-byte CRC16. Both copy the header
 * and the still-escaped body into buffer as checksum input, matching FrameBuilder, which computes
 * its checksum after escaping and adding DLE ETX. Because buffer is never cleared, each instance
 * should run one parse call; getPayload stays null until a checksum matches.
 */
package com.milerel.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and validates a DLE/STX framed message
 */
final class FrameReader extends ByteReader {

	/**
	 * Header plus escaped body including DLE ETX, in read order; the checksum is computed over
	 * exactly these bytes.
	 */
	private final List<Byte> buffer = new ArrayList<>();
	private Command payload;

	FrameReader(final byte[] data) {
		super(data);
	}

	boolean parseExtendedFrame(final ProtocolLogger logger) {
		final byte dle = readByte();
		final byte stx = readByte();

		if ((dle != 0x10) || (stx != 0x55)) {
			if (logger != null) {
				logger.logWarn("DLE/STX not match!, dle: "+dle+", stx: "+stx);
			}
			return log(logger);
		}

		appendByte(dle);
		appendByte(stx);

		final byte protocolVer = readByte();	//protocol_id
		appendByte(protocolVer);

		final byte type = readByte();			//msg_type
		appendByte(type);

		// This mismatch returns false directly, without the raw data dump that log writes.
		if(ByteUtil.toUnsigned(protocolVer) != 1 || ByteUtil.toUnsigned(type) != 1) {
			if (logger != null) {
				logger.logWarn("protocolVer: " + protocolVer + ", type: " + type + " MISMATCH!");
			}
			return false;
		}

		// read rest
		// parse command hdr
		if (size() - 4 - getPosition() < 2) {
			return log(logger);
		}
		// The body is everything between the 4 header bytes and the 4 checksum bytes, still
		// escaped and ending in DLE ETX; a 20-byte frame leaves 20 - 4 - 4 = 12 body bytes. The
		// size check above keeps both trailer indexes in range.
		final byte[] cmd = readBytes(size() - 4 - getPosition(), true);

		// payload...
		appendBytes(cmd);

		final byte ext = cmd[cmd.length - 1];
		final byte dle2 = cmd[cmd.length - 2];
		final int ext2 = ByteUtil.toUnsigned(ext);

		if ((dle2 != 0x10) || (ext2 != 0x03)) {
			if (logger != null) {
				logger.logWarn("DLE/EXT not match!, dle: "+dle2+", ext: "+ext2);
			}
			return log(logger);
		}

		// check crc
		final byte[] data = ByteUtil.toByteArray( unstuffBytes(cmd, 2) ); // without trailing DLE ETX
		// Unescaping affects only data; the checksum still covers the escaped buffer. Both sides
		// are compared as uppercase hex text, with the reference CRC32 least significant byte
		// first.
		final byte[] cksumBytes = readBytes(4, true);
		final String crc = ByteUtil.toHexString(cksumBytes);

		String refCrc = ByteUtil.toHexStringFromList( FrameBuilder.computeCrc32(buffer) );

		if(crc.equals(refCrc)) {

			// The frame counts as valid only if the payload reader's own validation passes too;
			// payload stays set even when that fails.
			payload = new ExtendedFrameReader(data);
			return payload.validate(logger);
		} else {

			if (logger != null) {
				logger.logWarn("CRC MISMATCH!, msgCrc: "+crc+", calCrc: "+refCrc);
			}
		}
		return log(logger);
	}

	boolean parseStandardFrame(final ProtocolLogger logger) {
		final byte dle = readByte();
		final byte stx = readByte();

		if ((dle != 0x10) || (stx != 0x02)) {
			if (logger != null) {
				logger.logWarn("DLE/STX not match!, dle: "+dle+", stx: "+stx);
			}
			return log(logger);
		}

		appendByte(dle);
		appendByte(stx);

		final byte protocolVer = readByte();	//protocol_id
		appendByte(protocolVer);

		final byte type = readByte();			//msg_type
		appendByte(type);

		if(ByteUtil.toUnsigned(protocolVer) != 1 || ByteUtil.toUnsigned(type) != 0) {
			if (logger != null) {
				logger.logWarn("protocolVer: " + protocolVer + ", type: " + type + " MISMATCH!");
			}
			return false;
		}

		// read rest
		// parse command hdr
		if (size() - 2 - getPosition() < 2) {
			return log(logger);
		}
		// Standard frames end in a 2-byte CRC16, so the body stops 2 bytes before the end.
		final byte[] cmd = readBytes(size() - 2 - getPosition(), true);

		// payload...
		appendBytes(cmd);

		final byte ext = cmd[cmd.length - 1];
		final byte dle2 = cmd[cmd.length - 2];
		final int ext2 = ByteUtil.toUnsigned(ext);

		if ((dle2 != 0x10) || (ext2 != 0x03)) {
			if (logger != null) {
				logger.logWarn("DLE/EXT not match!, dle: "+dle2+", ext: "+ext2);
			}
			return log(logger);
		}

		// check crc
		final byte[] data = ByteUtil.toByteArray( unstuffBytes(cmd, 2) ); // without trailing DLE ETX
		final byte[] cksumBytes = readBytes(2, true);
		final String crc = ByteUtil.toHexString(cksumBytes);

		// CRC16 over the same escaped buffer, as 2 bytes least significant first.
		String refCrc = ByteUtil.toHexStringFromList( FrameBuilder.computeCrc16(buffer) );

		if(crc.equals(refCrc)) {

			payload = new StandardFrameReader(data);
			return payload.validate(logger);
		} else {

			if (logger != null) {
				logger.logWarn("CRC MISMATCH!, msgCrc: "+crc+", calCrc: "+refCrc);
			}
		}

		return log(logger);
	}

	Command getPayload() {
		return payload;
	}

	// logs the raw frame data and reports the failed parse
	private boolean log(final ProtocolLogger logger) {
		if (logger != null) {
			logger.logWarn("POD DATA: " + ByteUtil.toHexString(getData()));
		}
		// Returning false lets every failure path end with return log(logger).
		return false;
	}

	private void appendByte(final byte dle) {
		buffer.add(dle);
	}

	private void appendBytes(final byte[] cmd) {
		List<Byte> list = new ArrayList<>();
		for(int idx=0; idx < cmd.length; idx++) {
			list.add(cmd[idx]);
		}
		buffer.addAll(list);
	}

	/**
	 * Scans only the first length - trailerSize bytes; a DLE followed by a DLE is emitted once and
	 * the second is skipped, so 10 10 41 becomes 10 41, while a lone DLE, even in the last scanned
	 * position, is kept.
	 */
	private List<Byte> unstuffBytes(byte[] bytes, int trailerSize) {
		List<Byte> result = new ArrayList<>();
			for(int i=0, len = bytes.length - trailerSize; i < len; i++) {
			byte currentByte = bytes[i];
			if ((ByteUtil.toUnsigned(currentByte) == 0x10) && (i + 1) < len ) {
				// next byte in bounds
				byte nextByte = bytes[i + 1];
				if (nextByte == 0x10) {
					// remove one DLE
					i++;
				}
			}
			result.add(bytes[i]);
		}
		return result;
	}

}
