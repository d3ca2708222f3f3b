/*
 * Reads integers and byte runs sequentially from a fixed byte array through one cursor. Command
 * extends it, and the packet classes wrap their input in one. Each packet class stores the final
 * cursor position as the number of bytes it consumed. No read throws when the input is too short:
 * an out-of-range read returns 0 or an empty array and leaves the cursor where it was.
 */
package com.milerel.protocol;

class ByteReader {

    /**
     * Index of the next byte to read, moved only by reads, skip and setPosition. setPosition and
     * skip do not check bounds.
     */
    private int position = 0;
    private final byte[] data;

    ByteReader(byte[] data) {
        this.data = data;
    }

    int size() {
        return data.length;
    }

    void setPosition(int p) {
        position = p;
    }

    void skip(int s) {
        position += s;
    }

    int getPosition() {
        return position;
    }

    byte[] getData() {
        return data;
    }

    byte readByte() {
        if (position < data.length) {
            return data[position++];
        }
        // Past the end this returns 0 and does not advance, so it cannot be told apart from a real
        // zero byte.
        return 0;
    }

    byte[] readBytes(int len, boolean shouldMovePos) {
        byte[] _res;
        // position + len > position rejects a len of zero or less and a sum that wraps past
        // Integer.MAX_VALUE. The second test keeps the copy inside the array.
        if (position + len > position && position + len <= data.length) {
            _res = new byte[len];
            int _start = position;
            System.arraycopy(data, _start, _res, 0, len);
            if (shouldMovePos) {
                position += len;
            }
        } else {
            // A failed read returns an empty array and leaves position unchanged.
            _res = new byte[0];
        }
        return _res;
    }

    /**
     * The shifts give the first byte weight 1 when isBigEndian is true, so bytes 0x34 0x12 give
     * 0x1234. With false, the bytes are reversed first, so the same input gives 0x3412.
     */
    int readInt(int len, boolean isBigEndian) {
        int _res = 0;
        int _start = position;
        int _end = _start + len;
        // If the range runs past the array or len is not positive, this returns 0 and the cursor
        // stays put. Callers that pass a length taken from the data will then see 0.
        if (_start >= 0 && _end <= this.data.length && len > 0) {
            byte[] _t = new byte[len];
            System.arraycopy(this.data, _start, _t, 0, len);
            int _i = 0;
            if (isBigEndian) {
                for (byte _ib : _t) {
                    _res += ByteUtil.toUnsigned(_ib) << (_i++ * 8);
                }
            } else {
                for (byte _ib : ByteUtil.reverseBytesOrEmpty(_t)) {
                    _res += ByteUtil.toUnsigned(_ib) << (_i++ * 8);
                }
            }
            // The cursor moves only after a successful read.
            position = _end;
        }
        return _res;
    }

    /**
     * Works like readInt, except it builds a long and leaves the byte-order handling to
     * decodeLong.
     */
    long readLong(int len, Boolean isBigEndian) {
        long _res = 0;
        int _start = position;
        int _end = _start + len;
        if (_start >= 0 && _end <= this.data.length && len > 0) {
            byte[] _t = new byte[len];
            System.arraycopy(this.data, _start, _t, 0, len);
            position = _end;
            return decodeLong(_t, isBigEndian);
        }
        return _res;
    }

    /**
     * Shifts each byte, passed through ByteUtil.toUnsigned, left by 8 times its index and adds the
     * results. When isBigEndian is false, the bytes are reversed first.
     */
    long decodeLong(byte[] buf, Boolean isBigEndian) {
        long _res = 0, _i = 0;
        if (isBigEndian) {
            for (byte _ib : buf) {
                _res += ByteUtil.toUnsigned(_ib) << (_i++ * 8);
            }
        } else {
            for (byte _ib : ByteUtil.reverseBytesOrEmpty(buf)) {
                _res += ByteUtil.toUnsigned(_ib) << (_i++ * 8);
            }
        }
        return _res;
    }
}
