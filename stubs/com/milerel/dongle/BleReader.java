package com.milerel.dongle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.milerel.protocol.ByteUtil;
import com.milerel.protocol.Packet.Action;
import com.milerel.protocol.ReaderFrames;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stand-in for the BLE OBD reader ("T2+" family) plugged into a car: a GATT service
 * f000bb00-0451-4000-b000-000000000000 with one READ+NOTIFY characteristic (CCCD 0x2902) and one
 * WRITE characteristic, answering the binary MxP protocol. It reads the frames the app writes
 * (decoded with the protocol package's own frame reader) and posts its replies as notifications
 * on the main looper: status, address and key check, version, clock, config parameters, live OBD
 * data from a small simulated car, supported data, flash usage and the stored event log, trouble
 * codes that a clear really clears, and the firmware-update block exchange. Under Robolectric it is
 * attached to the shadowed BluetoothGatt; each write the app makes is handed to onWrite().
 */
public class BleReader {

    public static final UUID SERVICE = UUID.fromString("f000bb00-0451-4000-b000-000000000000");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int FOTA_BLOCK = 180;

    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(
            "f000bb01-0451-4000-b000-000000000000"), BluetoothGattCharacteristic.PROPERTY_READ
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(
            "f000bb02-0451-4000-b000-000000000000"), BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final List<Integer> received = new ArrayList<>();
    private final List<Integer> codes = new ArrayList<>();
    private final List<byte[]> log = new ArrayList<>();
    private final byte[] seed = {0x5A, 0x3C, 0x11, 0x22, 0x33, 0x44};

    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;
    private final String key;
    private boolean silent;
    private int product = 15, major = 4, minor = 54, bank = 12;
    private long clockOffset = -120;
    private final Map<Integer, byte[]> params = new HashMap<>();

    // the car
    private long engineStartMs = -1;
    private double odometerKm = 48210.0;
    private long odometerAtMs;

    // flash log download
    private int packetNumber;
    private int packetGroups;

    // firmware update
    private int fotaSize = -1;
    private int fotaBlocks;
    private ByteArrayOutputStream image;

    /** key: the pairing key (hex) the reader checks; null for a reader not paired yet, which takes any. */
    public BleReader(String key, int... storedCodes) {
        this.key = key;
        for (int code : storedCodes) {
            codes.add(code);
        }
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
    }

    public BluetoothGattService getService() {
        return service;
    }

    public BluetoothGattCharacteristic getNotifyCharacteristic() {
        return notify;
    }

    /** The command ids of the frames received, in order. */
    public List<Integer> getReceived() {
        return received;
    }

    /** A config parameter as the app last wrote it (the bytes of an 0x08 SET), or null. */
    public byte[] getParameter(int id) {
        return params.get(id);
    }

    /** The firmware this reader reports, and the size of the update image its bank takes. */
    public BleReader setFirmware(int product, int major, int minor, int bank, int fotaSize) {
        this.product = product;
        this.major = major;
        this.minor = minor;
        this.bank = bank;
        this.fotaSize = fotaSize;
        return this;
    }

    /** A silent reader takes the writes but answers nothing. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** The GATT link came up: the connection is reported on the main looper. */
    public void attach(BluetoothGatt gatt, BluetoothGattCallback callback) {
        this.gatt = gatt;
        this.callback = callback;
        main.post(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** Pulls the reader out of the car: the link drops. */
    public void unplug() {
        main.post(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** Sends raw bytes as one notification (a frame or anything else). */
    public void notifyBytes(byte[] bytes) {
        main.post(() -> {
            notify.setValue(bytes);
            callback.onCharacteristicChanged(gatt, notify);
        });
    }

    public void startEngine() {
        engineStartMs = SystemClock.uptimeMillis();
        odometerAtMs = engineStartMs;
    }

    /** Speed in km/h: the car pulls away and cruises at 60 km/h; 255 (invalid) with the engine off. */
    private int speedAt(long drivenSeconds) {
        return (int) Math.min(60, drivenSeconds * 2);
    }

    /**
     * Records a drive of the given length into the flash log, one group (GPS position and OBD
     * data) every 4 s from startUnixSeconds on, as the reader does while the phone is away.
     */
    public void logDrive(long startUnixSeconds, int seconds) {
        double km = odometerKm;
        for (int t = 0; t <= seconds; t += 4) {
            final int speed = speedAt(t);
            km += speed * 4 / 3600.0;
            final long ts = startUnixSeconds + t - ByteUtil.EPOCH_2000;
            final ByteArrayOutputStream group = new ByteArrayOutputStream();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            le(body, ts, 4);
            body.write(0x28 << 2);
            body.write(0);
            le(body, ts, 4); // GPS fix time, latitude and longitude in degrees and minutes * 1e4
            le(body, minutes(60.17 + (km - odometerKm) / 111.0), 4); // north by the distance driven
            le(body, minutes(24.94), 4);
            le(body, speed / 10, 2);
            body.write(new byte[]{1, 2, 8, 0x0D, 2, 1, 2}, 0, 7);
            body.write((0x44 << 2) & 0xff);
            body.write(0x44 >> 6);
            final byte[] obd = obdRecords(speed, km, t > 0);
            body.write(obd, 0, obd.length);
            final int len = body.size() + 1;
            group.write(0x55);
            group.write(0x63);
            if (len > 127) {
                group.write(((len & 0x7f) << 1) | 1);
                group.write(len >> 7);
            } else {
                group.write(len << 1);
            }
            group.write(body.toByteArray(), 0, body.size());
            int xor = 0;
            for (byte b : group.toByteArray()) {
                xor ^= b;
            }
            group.write(xor);
            log.add(group.toByteArray());
        }
        odometerKm = km;
    }

    private static long minutes(double degrees) {
        final int whole = (int) degrees;
        return whole * 1000000L + Math.round((degrees - whole) * 60 * 10000);
    }

    /** The OBD data record list: [len16 LE] then id16 LE, len8, value per reading. */
    private byte[] obdRecords(int speed, double km, boolean engineOn) {
        final ByteArrayOutputStream r = new ByteArrayOutputStream();
        final byte[] vin = "WVWZZZ1KZAW000123".getBytes(StandardCharsets.US_ASCII);
        record(r, 0, vin);
        record(r, 1, new byte[]{(byte) ((long) km >> 24), (byte) ((long) km >> 16), (byte) ((long) km >> 8), (byte) (long) km});
        record(r, 2, new byte[]{(byte) (engineOn ? speed : 255)});
        record(r, 3, leBytes(engineOn ? 800 + speed * 35 : 0, 2));
        record(r, 4, new byte[]{(byte) (engineOn ? 20 + speed / 2 : 0)});
        record(r, 5, new byte[]{(byte) (30 + speed)});
        record(r, 6, new byte[]{(byte) (engineOn ? 3 + speed / 5 : 0)});
        record(r, 7, new byte[]{25});
        record(r, 8, leBytes(engineOn ? 1 + speed / 20 : 0, 2));
        final byte[] records = r.toByteArray();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, records.length, 2);
        out.write(records, 0, records.length);
        return out.toByteArray();
    }

    private static void record(ByteArrayOutputStream out, int id, byte[] value) {
        le(out, id, 2);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static void le(ByteArrayOutputStream out, long value, int size) {
        for (int i = 0; i < size; i++) {
            out.write((int) (value >> (8 * i)) & 0xff);
        }
    }

    private static byte[] leBytes(long value, int size) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, value, size);
        return out.toByteArray();
    }

    /** A write on the W characteristic: bytes gather until they make a whole frame. */
    public void onWrite(byte[] value) {
        incoming.write(value, 0, value.length);
        final byte[] bytes = incoming.toByteArray();
        if (bytes.length < 10 || !ByteUtil.isWellFormed(ByteUtil.toHexString(bytes))) {
            return;
        }
        incoming.reset();
        final ReaderFrames.Request request = ReaderFrames.decode(bytes);
        if (request == null) {
            return; // a bad frame gets no answer
        }
        received.add(request.id);
        if (silent) {
            return;
        }
        final byte[] reply = answer(request);
        if (reply != null) {
            notifyBytes(reply);
        }
    }

    private byte[] answer(ReaderFrames.Request r) {
        final byte[] p = r.payload;
        switch (r.id) {
            case 0x24: // status
                return ReaderFrames.encode(0x24, Action.GET, new byte[0]);
            case 0x25: // address, the seed of the key check
                return ReaderFrames.encode(0x25, Action.GET, seed);
            case 0x26: // the seed encrypted with the pairing key
                return ReaderFrames.encode(0x26, Action.SET, new byte[]{(byte) (key == null
                        || ReaderFrames.isKeyValid(key, seed, p) ? 1 : 0)});
            case 0x02:
                return ReaderFrames.encode(0x02, Action.GET, new byte[]{(byte) product, 0, 0, (byte) major,
                        (byte) minor, 0, 0, 0, (byte) bank});
            case 0x34: // clock, seconds since 2000
                final long now = System.currentTimeMillis() / 1000;
                if (r.action == Action.SET) {
                    clockOffset = (readLe(p, 0, 4) + ByteUtil.EPOCH_2000) - now;
                }
                return ReaderFrames.encode(0x34, r.action, leBytes(now + clockOffset - ByteUtil.EPOCH_2000, 4));
            case 0x08: { // config parameter: [id16][offset16][len16][data]
                final int id = (int) readLe(p, 0, 2);
                final int len = (int) readLe(p, 4, 2);
                if (r.action == Action.SET) {
                    params.put(id, Arrays.copyOfRange(p, 6, 6 + len));
                }
                final byte[] data = params.containsKey(id) ? params.get(id) : new byte[1];
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                le(out, 0, 2);
                le(out, 1, 2);
                le(out, data.length, 2);
                out.write(data, 0, data.length);
                return ReaderFrames.encode(0x08, r.action, out.toByteArray());
            }
            case 0x54: { // trouble codes; a SET clears them
                if (r.action == Action.SET) {
                    codes.clear();
                }
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(codes.size());
                for (int code : codes) {
                    le(out, code, 2);
                }
                return ReaderFrames.encode(0x54, r.action, out.toByteArray());
            }
            case 0x44: { // live data
                final boolean on = engineStartMs >= 0;
                final long nowMs = SystemClock.uptimeMillis();
                final int speed = on ? speedAt((nowMs - engineStartMs) / 1000) : 0;
                if (on) {
                    odometerKm += speed * (nowMs - odometerAtMs) / 3600000.0;
                    odometerAtMs = nowMs;
                }
                return ReaderFrames.encode(0x44, Action.GET, obdRecords(speed, odometerKm, on));
            }
            case 0x4F: // protocol CAN 11/500 and the data supported: VIN, speed, rpm, load, MAP, MAF, IAT, fuel rate
                return ReaderFrames.encode(0x4F, Action.GET, new byte[]{6, (byte) 0xBF, 0x01, 0, 0});
            case 0x20: { // flash: size, used mark, empty mark
                int used = 0;
                for (byte[] group : log) {
                    used += group.length;
                }
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                le(out, 0x100000, 4);
                le(out, 0x1000 + used, 4);
                le(out, 0x1000, 4);
                return ReaderFrames.encode(0x20, Action.GET, out.toByteArray());
            }
            case 0x0C: // log download from the oldest group
                packetGroups = 0;
                return logPacket();
            case 0x0D: // [packet number][bytes received]: that packet is acknowledged, the next goes out
                if ((p[0] & 0xff) == packetNumber) {
                    log.subList(0, packetGroups).clear();
                    packetNumber = (packetNumber + 1) & 0xff;
                }
                packetGroups = 0;
                return logPacket();
            case 0x16:
                return softwareUpdate(p);
            case 0x18: { // firmware block: 83, block16, crc16, 00, data
                final int block = (int) readLe(p, 1, 2);
                image.write(p, 6, p.length - 6);
                main.post(() -> requestBlock(block + 1));
                return null;
            }
            default:
                return null;
        }
    }

    /** The next log packet: [packet number][kB left after it][data length16 LE][whole groups]. */
    private byte[] logPacket() {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        int left = 0;
        for (byte[] group : log) {
            if (packetGroups == log.indexOf(group) && data.size() + group.length <= 400) {
                data.write(group, 0, group.length);
                packetGroups++;
            } else {
                left += group.length;
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(packetNumber);
        if (left == 0) { // the app acknowledges no last packet: it is gone once sent
            log.subList(0, packetGroups).clear();
            packetGroups = 0;
        }
        out.write((left + 1023) / 1024);
        le(out, data.size(), 2);
        out.write(data.toByteArray(), 0, data.size());
        return ReaderFrames.encode(0x0E, Action.SET, out.toByteArray());
    }

    /** 0x16: 00 start, 05 stop, 01 01 crc32 end of image; answers 128 accepted, 130 stopped, 129 done, 131 failed. */
    private byte[] softwareUpdate(byte[] p) {
        int status = 131;
        if (p[0] == 0 && fotaSize > 0) {
            status = 128;
            image = new ByteArrayOutputStream();
            fotaBlocks = (fotaSize % FOTA_BLOCK != 0 ? 3 : 2) + fotaSize / FOTA_BLOCK;
            main.post(() -> requestBlock(1));
        } else if (p[0] == 5) {
            status = 130;
        } else if (p[0] == 1 && image != null) {
            final byte[] bin = image.toByteArray();
            final CRC32 crc = new CRC32();
            crc.update(bin, 4, Math.max(0, bin.length - 4));
            if (bin.length == fotaSize && readLe(p, 2, 4) == crc.getValue() && readLe(bin, 0, 4) == crc.getValue()) {
                status = 129;
                major = bin[4]; // the image header: version, revision and build at 4, 13 and 14
                minor = bin[13];
                bank = bin[14];
            }
            image = null;
        }
        return ReaderFrames.encode(0x16, Action.SET, new byte[]{(byte) status, 0, 0, 0, 0});
    }

    /** Unsolicited 0x17: [3 active][block16 LE][0][2][0]; block == the count asks for the end. */
    private void requestBlock(int block) {
        if (image != null && block <= fotaBlocks) {
            notifyBytes(ReaderFrames.encode(0x17, Action.STATUS, new byte[]{3, (byte) block, (byte) (block >> 8), 0, 2, 0}));
        }
    }

    private static long readLe(byte[] p, int from, int size) {
        long v = 0;
        for (int i = 0; i < size && from + i < p.length; i++) {
            v |= (long) (p[from + i] & 0xff) << (8 * i);
        }
        return v;
    }
}
