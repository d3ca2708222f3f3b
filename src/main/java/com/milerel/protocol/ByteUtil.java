/*
 * Static byte and hex-text helpers for the framing code. They convert between byte arrays, Byte
 * lists and uppercase hex strings, reverse byte order, pack and unpack little-endian integers and
 * test bits. isWellFormed checks that hex text of an extended frame has its header, its DLE ETX
 * trailer and its escaping in place. No method keeps state; the three mark constants are
 * four-character uppercase strings compared against hex text.
 */
package com.milerel.protocol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Static helper functions
 */
public final class ByteUtil {
    /**
     * Offset that MessageBundle.getTimestamp adds to a stored device timestamp.
     */
    public static final Long EPOCH_2000 = 946684800L;   //01.01.2000
    public static final Long EPOCH_2017 = 1483225200L;  //01.01.2017
    public static final Long MAX_INT32 = 2147483647L;   //32 bit signed int max

    /**
     * These call toHexByte, which uses String.format and not HEX_DIGITS, so they are valid even
     * though HEX_DIGITS is initialised after them.
     */
    private static final String HEADER_PREFIX = toHexByte(0x10) + toHexByte(0x55);
    private static final String HEADER_MARK = toHexByte(0x10) + toHexByte(0x10);
    private static final String TRAILER_MARK = toHexByte(0x10) + toHexByte(0x03);
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Works on hex text at two characters per byte: the text must start with DLE 0x55 and have DLE
     * ETX exactly four bytes from the end, which leaves room for a 4-byte checksum.
     */
    public static boolean isWellFormed(String hexData){
        //1. starts with <header_prefix>
        if(!hexData.startsWith(HEADER_PREFIX))
            return false;

        //2. count from end (any length possible)
        int trailerStartIndex = hexData.length() - TRAILER_MARK.length() - (4 * 2);	//4 bytes, where 1 byte is 2 chars of hex string
        // For a 24-character string, trailerStartIndex is 24 - 4 - 8 = 12, so characters 12 to 23
        // hold the trailer mark and the checksum.
        String trailer = hexData.substring(trailerStartIndex);

        //3. end with <trailer_mark>
        if(!trailer.startsWith(TRAILER_MARK))
            return false;

        //4. a DLE right before the trailer must be escaped (DLE DLE)
        boolean correct = true;

        // Takes the byte before the trailer together with the trailer's own DLE; "1010" here means
        // a DLE sits right before the trailer.
        String check = hexData.substring(trailerStartIndex - (1 * 2), trailerStartIndex + (1 * 2));

        if(check.equals(HEADER_MARK)){
            // That DLE must itself follow a DLE: "...10101003..." passes, while "...AB101003..."
            // fails because "AB10" is not "1010".
            check = hexData.substring(trailerStartIndex - (2 * 2), trailerStartIndex);
            correct = check.equals(HEADER_MARK);
        }

        return correct;
    }

    /**
     * Packs id and action as 10 * id + action, with GET 0, SET 1, STATUS 2 and any other action 3;
     * for example id 7 with SET gives 71.
     */
    public static int encodeCommand(int commandId, Packet.Action commandAction){
        int action;

        switch(commandAction){
            case GET:
                action = 0;
                break;

            case SET:
                action = 1;
                break;

            case STATUS:
                action = 2;
                break;

            default:
                action = 3;
                break;
        }

        return (10 * commandId) + action;
    }

    public static byte[] toByteArray(List<Byte> list) {
        byte[] array = new byte[list.size()];
        Iterator<Byte> iterator = list.iterator();
        int idx=0;
        while (iterator.hasNext()) {
            array[idx++] = iterator.next();
        }
        return array;
    }

    /**
     * Map byte array to its upper case hex representation
     * @return hex representation of byte array
     */
    public static String toHexString(byte[] bytes) {
        // Each byte becomes two digits, high nibble first, after masking to 0..255; byte -1 gives
        // "FF" and {0x10, 0x03} gives "1003".
        char[] hexChars = new char[bytes.length * 2];
        for ( int i = 0; i < bytes.length; i++ ) {
            int v = toUnsigned(bytes[i]);
            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * List counterpart of toHexString, used to turn computed checksums into text comparable with a
     * received checksum.
     */
    public static String toHexStringFromList(List<Byte> list) {
        char[] hexChars = new char[list.size() * 2];
        for ( int i = 0; i < list.size(); i++ ) {
            int v = toUnsigned( list.get(i) );
            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Odd-length input gives an empty list, and a pair that is not hex becomes 0 through
     * parseHexInt, so "1G" yields a single zero byte.
     */
    public static List<Byte> fromHexString(String hexValue){
        int len = hexValue.length();
        if(len % 2 == 0){
            List<Byte> result = new ArrayList<>();
            for (int i = 0; i < len; i += 2) {
                byte b = (byte)ByteUtil.parseHexInt( hexValue.substring(i, i + 2) );
                result.add(b);
            }
            return result;
        }
        return new ArrayList<>();
    }

    public static List<Byte> toByteList(byte[] array) {
        List<Byte> result = new ArrayList<>();
        for(byte b : array) {
            result.add(b);
        }
        return result;
    }

    public static List<Byte> toReversedByteList(byte[] array) {
        List<Byte> result = new ArrayList<>();
        // Going through reverseBytesOrEmpty makes a null array yield an empty list.
        byte[] reversedArray = ByteUtil.reverseBytesOrEmpty(array);
        for(byte b : reversedArray) {
            result.add(b);
        }
        return result;
    }

    /**
     * @return Array with same content but reversed
     */
    public static byte[] reverseBytes(byte[] srcArray) {
        byte[] destArray = new byte[srcArray.length];
        // Source index i goes to destination index length-1-i, so {1,2,3} becomes {3,2,1}.
        int j = destArray.length - 1;
        for (int i = 0; i < srcArray.length && j >= 0; i++, j--) {
            destArray[j] = srcArray[i];
        }
        return destArray;
    }

    /**
     * Convert value to list of bytes as a little endian
     * @return List of bytes
     */
    public static List<Byte> toLittleEndianBytes(long value, int valueSize){
        List<Byte> result = new ArrayList<>();
        // Emits valueSize bytes starting from the least significant; 0x1234 with size 2 gives
        // {0x34, 0x12}, and higher bytes beyond valueSize are dropped.
        for ( int i = 0; i < valueSize; i++ ) {
            int shift = (i * 8);
            long b = (value >> shift) & 0xFF;
            result.add( (byte)b);
        }
        return result;
    }

    public static int bytesToInt(byte[] value, boolean isLittleEndian) {
        int result = 0;
        int power = 0;

        // Each unsigned byte is shifted 8 bits more than the previous one, so little endian turns
        // {0x34, 0x12} into 0x1234, while big endian reverses first and gives 0x3412.
        if (isLittleEndian) {
            for(byte b : value) {
                result += toUnsigned(b) << (power * 8);
                power++;
            }
        } else {
            // In big endian mode a null array becomes empty here, so the result is 0.
            byte[] reversedValue = ByteUtil.reverseBytesOrEmpty(value);
            for(byte b : reversedValue) {
                result += toUnsigned(b) << (power * 8);
                power++;
            }
        }
        return result;
    }

    /**
     * Copy Range fromIndex inclusive, toIndex exclusive
     * @param src source of bytes
     * @param fromIndex inclusive
     * @param toIndex exclusive
     * @return empty array if outbound
     */
    public static byte[] copyRange(byte[] src, int fromIndex, int toIndex) {
        // Only toIndex is checked against the length: with a 4-byte source, copying 1 to 3 gives 2
        // bytes, while toIndex 5 gives an empty array.
        int len = toIndex - fromIndex;
        if (toIndex <= src.length) {
            byte[] result = new byte[len];
            System.arraycopy(src, fromIndex, result, 0, len);
            return result;
        }
        return new byte[0];
    }

    public static String toHexByte(int value) {
        // Negative values format as "00", and values above 0xFF give more than two digits; 256
        // gives "100".
        if (value >= 0) {
            return String.format("%02X", value);
        } else {
            return String.format("%02X", 0);
        }
    }

    public static boolean isBitSet(byte value, int pos) {
        // Masking to unsigned first keeps sign extension out, so bit 7 of (byte)0x80 reads as set
        // and positions 8 and above read as clear.
        return (ByteUtil.toUnsigned(value) >> pos & 1) > 0;
    }

    public static boolean isBitSet(int value, int pos) {
        return (value >> pos & 1) > 0;
    }


    public static int toUnsigned(byte signed){
        return signed & 0xFF;
    }

    public static int parseHexInt(String hexValue){
        // Null and unparsable text both return 0, so "00", "ZZ" and null cannot be told apart.
        if(hexValue != null){
            try{
                return Integer.parseInt(hexValue, 16);
            }catch(Exception e){
                return 0;
            }
        }
        return 0;
    }

    static String reverseHexString(String hexValue) {
        // "1234" becomes "3412"; odd-length text gives "" because fromHexString returns an empty
        // list.
        byte[] srcArray = ByteUtil.toByteArray( ByteUtil.fromHexString(hexValue) );
        byte[] reversedArray = ByteUtil.reverseBytes(srcArray);
        return ByteUtil.toHexString(reversedArray);
    }

    static byte[] reverseBytesOrEmpty(byte[] srcArray) {
        // Unlike reverseBytes, this accepts null and returns an empty array for it.
        if(srcArray == null) {
            return new byte[0];
        }
        byte[] destArray = new byte[srcArray.length];
        int j = destArray.length - 1;
        for (int i = 0; i < srcArray.length && j >= 0; i++, j--) {
            destArray[j] = srcArray[i];
        }
        return destArray;
    }
}
