package com.milerel.protocol;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Abstract looper packet
 *
 */
public abstract class Packet {

    /**
     * Null means the frame carries no prefix; both frame types test this field to set their prefix
     * flag bit.
     */
    protected List<Byte> prefix = null;
    protected int sourceAddress = 0x00;
    protected int commandId = 0x00;
    protected Action action = Action.UNDEFINED;
    /**
     * These two flags persist across commands, because setCommand does not reset them. A command
     * that needs a particular checksum setting must set it itself.
     */
    protected boolean hasTimestamp = false;
    protected boolean hasChecksum = true;

    /**
     * Command IDs accepted as a reply to this packet. setCommand resets the list to just the sent
     * command, so extra IDs must be added after setCommand.
     */
    protected final List<Integer> commandIds = new ArrayList<>();
    protected ConfigParameter parameter = ConfigParameter.None;

    /**
     * Command payload. setCommand clears it, so every append must come after setCommand.
     */
    protected final List<Byte> body = new ArrayList<>();

    Packet() {
    }

    public int getCommandId() {
        return commandId;
    }

    public List<Integer> getCommandIds() {
        return commandIds;
    }

    public Action getAction() {
        return action;
    }

    public ConfigParameter getParameter() {
        return parameter;
    }

    /**
     * Must reset the body and the accepted IDs and record the action. Every request method relies
     * on calling this first.
     */
    public abstract void setCommand(int command, Action action);

    /**
     * Request device info.
     */
    void requestInfo() {
        setCommand(0x02, Action.GET);
    }

    /**
     * RequestStatus
     */
    void requestStatus() {
        setCommand(0x24, Action.GET);
    }

    /**
     * Enable or disable device
     *
     * @param doEnable True to enable device, false to disable it
     */
    void setEnabled(boolean doEnable) {
        // The enable and disable payloads are fixed byte strings, appended in the order written.
        setCommand(0x04, Action.SET);
        if (doEnable)
            appendHex("0004", false);
        else
            appendHex("0400", false);
    }

    /**
     * Requests parameter from device, used in separate request
     *
     * @param parId ID of requested parameter
     * @param offset Offset from start of page
     */
    void setParameter(ConfigParameter parId, int offset) {
        // Set before setCommand. That is still safe, because command 0x08 is the only one that
        // keeps the parameter.
        parameter = parId;
        // 0x08 setParameter
        setCommand(0x08, Action.GET);
        // 2b, param id
        appendNumber(parameter.getValue(), 2, true);
        // 2b, page id(default 0)
        appendNumber(0, 2, true);
        // 2b, offset from start of page
        appendNumber(offset & 0x7f, 2, true);
    }

    /**
     * Send write request to config
     *
     * @param parId ID of parameter written
     * @param offset Offset from start of page
     * @param data Data to be written
     * @param byteCount How many bytes to be written, if higher than data size, data will be aligned to fit byteCount
     */
    void writeParameter(ConfigParameter parId, int offset, byte[] data, int byteCount, ProtocolLogger logger) {
        // The logger is optional. A null data array fails here or at the next line, before
        // anything is appended.
        if (logger != null) {
            logger.broadcastLog("a_parameterId: " + parId + "(" + parId.getValue() + "), a_offset: " + offset + ", " +
                    "a_values: " + ByteUtil.toHexString(data) + ", a_forceLength: " + byteCount);
        }

        // Padding applies only when byteCount is larger than the data. Otherwise byteCount is
        // ignored and the data length is used.
        boolean dataAligned = byteCount > 0 && byteCount > data.length;

        parameter = parId;
        // 0x08 setParameter
        setCommand(0x08, Action.SET);
        // 2b, param id
        appendNumber(parameter.getValue(), 2, true);
        // 2b, offset from start of page
        appendNumber(offset, 2, true);
        // 2b, length of written data
        appendNumber((dataAligned ? byteCount : data.length) & 0x7f, 2, true);

        // Padded data is zero-filled at the end and is not reversed. For example, 3 data bytes
        // with byteCount 4 give d0 d1 d2 00. Unpadded data is appended in reversed byte order.
        if (dataAligned) {
            byte[] dataAlignedArray = new byte[byteCount];
            System.arraycopy(data, 0, dataAlignedArray, 0, data.length);
            appendBytes(dataAlignedArray, false);
        } else {
            appendBytes(data, true);
        }
    }

    /**
     * Request device state
     */
    void requestState() {
        // GetState
        setCommand(0x20, Action.GET);
    }

    /**
     * Start session
     */
    void startSession() {
        // 0x0c startSession
        setCommand(0x0c, Action.SET);
        // replace accepted command IDs with 0x0e
        commandIds.clear();
        // The reply to this command comes back under 0x0e, so the sent ID is replaced rather than
        // kept.
        commandIds.add(0x0e);
    }

    /**
     * startSession2
     * @param a Value sent as a single byte
     * @param b Value sent as two bytes in reversed order
     */
    void sendSessionConfig(int a, int b) {
        // 0x0d startSession2
        setCommand(0x0d, Action.SET);
        // see above
        commandIds.clear();
        commandIds.add(0x0e);
        // 01B
        appendNumber(a, 1, false);
        // 02B, reversed
        appendNumber(b, 2, true);
    }

    /**
     * Sends reset request
     */
    void sendReset() {
        // Forces a checksum here because an earlier firmware chunk may have turned it off.
        hasChecksum = true;
        // 0x16 sendCommand
        setCommand(0x16, Action.SET);
        // 01B - reset request(00h)
        appendNumber(0x00, 1, false);
        // 05B - atack key(0xFFFFFFFFFF)
        appendHex("FFFFFFFFFF", false);
    }

    /**
     * Sends attack key request
     * @param arrSuches Attack key data
     */
    void sendKey(byte[] arrSuches) {
        hasChecksum = true;
        // 0x16 sendCommand
        setCommand(0x16, Action.SET);
        // 01B - attack key(01h)
        appendNumber(0x01, 1, false);
        // 01B - 01h
        appendNumber(0x01, 1, false);
        // NB - data of key
        appendBytes(arrSuches, false);
    }

    /**
     * Sends clear DTC code request
     */
    void sendClear() {
        hasChecksum = true;
        // 0x16 sendCommand
        setCommand(0x16, Action.SET);
        // 01B - clear DTC codes(05h)
        appendNumber(0x05, 1, false);
        // 05B - atack key(0xFFFFFFFFFF)
        appendHex("FFFFFFFFFF", false);
    }

    /**
     * Sends firmware data
     * @param increment Data increment, starting from 0 at first packet
     * @param checksum Checksum of data
     * @param data Raw data
     */
    void sendFirmwareChunk(int increment, int checksum, byte[] data) {
        // Firmware chunks go without a checksum. This stays off for the following commands until
        // one of them turns it back on.
        hasChecksum = false;
        // 0x18 sendFirmwareChunk
        setCommand(0x18, Action.SET);
        // Added after setCommand so that replies with either 0x18 or 0x17 are accepted.
        commandIds.add(0x17);
        // 01B - 83h
        appendNumber(0x83, 1, false);
        // 02B - increment
        appendNumber(increment, 2, true);
        // 02B - checksum
        appendNumber(checksum, 2, true);
        // 01B - padding
        appendNumber(0x00, 1, false);
        // NB - data
        appendBytes(data, false);
    }

    /**
     * RequestLooperAddress
     */
    void requestAddress() {
        // 0x25 requestLooperAddress
        setCommand(0x25, Action.GET);
    }

    /**
     * Both arguments are hex strings. The attack key is encrypted with the encryption key before
     * it goes into the body.
     */
    void setEncryptedKey(String atackKey, String encryptionKey) {
        // 0x26 sendEncryptedKey
        setCommand(0x26, Action.SET);
        // Replies with either 0x26 or 0x10 are accepted.
        commandIds.add(0x10);

        KeyCipher c = new KeyCipher(ByteUtil.fromHexString(encryptionKey));

        byte[] arrSuches = ByteUtil.toByteArray(ByteUtil.fromHexString(atackKey));
        byte[] encoded = c.encrypt(arrSuches);

        body.addAll(ByteUtil.toByteList(encoded));
    }

    /**
     * Sends device system time
     * @param time Current system time
     */
    void setTime(long time) {
        // 0x34 sendTime
        setCommand(0x34, Action.SET);
        // 4B - time relative to ByteUtil.EPOCH_2000
        appendNumber((int) (time - ByteUtil.EPOCH_2000), 4, true);
    }

    /**
     * Request device system time
     */
    void requestTime() {
        setCommand(0x34, Action.GET);
    }

    /**
     * Request counters
     */
    void requestCounter() {
        setCommand(0x44, Action.GET);
    }

    /**
     * Request history
     */
    void requestHistory() {
        setCommand(0x4f, Action.GET);
    }

    /**
     * Request looper settings, used alone
     */
    void requestSettings() {
        // 0x54 requestConfig
        setCommand(0x54, Action.GET);
    }

    /**
     * Sends requestConfig with SET action
     */
    void setSettings() {
        // 0x54 requestConfig
        setCommand(0x54, Action.SET);
    }

    /**
     * Convert current timestamp to Looper time specification
     *
     * @return List of bytes to append to packet
     */
    protected List<Byte> timestampBytes() {
        // Milliseconds between now and the calendar reference, sent as the low 4 bytes, least
        // significant first. Larger differences wrap around.
        Calendar c2 = new GregorianCalendar();
        c2.setTime(new Date());
        Calendar c = new GregorianCalendar(2000, Calendar.JANUARY, 1, 0, 0, 0);
        long datePoleta = c2.getTimeInMillis() - c.getTimeInMillis();

        List<Byte> ts = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            ts.add((byte) ((datePoleta >> i * 8) & 0xff));
        return ts;
    }

    /**
     * Appends data provided as hex string
     *
     * @param data       Data to be appended
     * @param correctEnd Reverse byte order of the data
     */
    protected void appendHex(String data, boolean correctEnd) {
        if (correctEnd)
            data = ByteUtil.reverseHexString(data);

        ArrayList<Byte> converted = new ArrayList<>(ByteUtil.fromHexString(data));
        body.addAll(converted);
    }

    /**
     * Appends byte to body of data packet
     *
     * @param value Number to write to hex
     * @param size  Minimum data size in bytes
     * @param order Reverse byte order
     */
    protected void appendNumber(int value, int size, boolean order) {
        //compute hex data
        String base = ByteUtil.toHexByte(value);

        //align to right and add leading zeroes
        for (int i = 2; i <= size * 2; i++) {
            if (i > base.length()) {
                base = "0" + base;
            }
        }

        // The byte order is swapped only after padding, so the zero bytes end up on the reversed
        // side.
        if (order)
            base = ByteUtil.reverseHexString(base);

        body.addAll(ByteUtil.fromHexString(base));
    }

    /**
     * Appends every byte of data, in reversed order when reverse is true.
     */
    protected void appendBytes(byte[] data, boolean reverse) {
        if (reverse)
            body.addAll(ByteUtil.toReversedByteList(data));
        else
            body.addAll(ByteUtil.toByteList(data));
    }

    public abstract List<Byte> toBytes();

    public enum Action {
        GET, SET, STATUS, UNDEFINED
    }
}
