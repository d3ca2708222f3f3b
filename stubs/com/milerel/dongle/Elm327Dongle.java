package com.milerel.dongle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for an ELM327 OBD-II Bluetooth dongle plugged into a car with one engine ECU on CAN 11/500.
 * One thread reads the commands the app writes to the RFCOMM socket (up to '\r') and writes the
 * ELM327's text answer, ended by the "\r\r>" prompt: AT commands, protocol search, supported PIDs,
 * VIN, live mode 01 PIDs computed from a small simulated car (speed, rpm, load, MAF, coolant,
 * odometer) that drives off after the engine starts, stored trouble codes (03) that a clear (04)
 * removes, and the ELM's error texts. The car's state outlives each link; under Robolectric a link
 * is a new socket's ShadowBluetoothSocket getOutputStreamSink() and getInputStreamFeeder().
 */
public class Elm327Dongle {

    private static final String VIN = "1G1JC5444R7252367";
    /** Mode 01 PIDs the engine ECU answers (0x20 and 0x40 chain the next blocks). */
    private static final List<Integer> PIDS = Arrays.asList(0x01, 0x04, 0x05, 0x0B, 0x0C, 0x0D, 0x0F,
            0x10, 0x11, 0x1C, 0x20, 0x21, 0x31, 0x33, 0x40, 0x42, 0x46);

    private final List<String> storedCodes = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private Thread link;

    private volatile boolean ignitionOn = true;
    private boolean echo, linefeeds, headers, protocolFound;
    private long engineStartMs;
    private double odometerKm = 48210.0, odometerAtClear = 48000.0;
    private long lastDriveMs;

    public Elm327Dongle(String... storedCodes) {
        this.storedCodes.addAll(Arrays.asList(storedCodes));
    }

    /** A new RFCOMM link replaces the last one: one thread answers on these streams until unplug(). */
    public synchronized void connect(InputStream fromApp, OutputStream toApp) {
        if (link != null) {
            link.interrupt();
        }
        reset();
        link = new Thread(() -> serve(fromApp, toApp), "Elm327Dongle");
        link.start();
    }

    /** Pulls the dongle out: its thread ends, and the app's next read fails as on a lost link. */
    public void unplug() throws InterruptedException {
        Thread current;
        synchronized (this) {
            current = link;
        }
        if (current != null) {
            current.interrupt();
            current.join();
        }
    }

    /** With the ignition off the ECU is silent, so the ELM answers "UNABLE TO CONNECT" or "NO DATA". */
    public void setIgnition(boolean on) {
        ignitionOn = on;
    }

    public synchronized List<String> getStoredCodes() {
        return new ArrayList<>(storedCodes);
    }

    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    private void serve(InputStream fromApp, OutputStream toApp) {
        StringBuilder line = new StringBuilder();
        try {
            int c;
            while ((c = nextByte(fromApp)) != -1) {
                if (c != '\r') {
                    line.append((char) c);
                    continue;
                }
                String command = line.toString().trim();
                line.setLength(0);
                boolean echoed = echo;
                String answer = answer(command.replace(" ", "").toUpperCase(Locale.US));
                String sep = linefeeds ? "\r\n" : "\r";
                toApp.write(((echoed ? command + sep : "") + answer.replace("\r", sep) + sep + sep + ">")
                        .getBytes(StandardCharsets.US_ASCII));
                toApp.flush();
            }
        } catch (IOException | InterruptedException ex) {
            // unplugged or the app closed the socket
        }
    }

    /** Polls, because a pipe's reader only wakes once a second for writes that aren't flushed. */
    private static int nextByte(InputStream fromApp) throws IOException, InterruptedException {
        while (fromApp.available() == 0) {
            Thread.sleep(1);
        }
        return fromApp.read();
    }

    private void reset() {
        echo = true;
        linefeeds = false;
        headers = false;
        protocolFound = false;
    }

    synchronized String answer(String cmd) {
        received.add(cmd);
        if (cmd.startsWith("AT")) {
            return answerAt(cmd.substring(2));
        }
        if (cmd.length() < 2 || !cmd.matches("[0-9A-F]+")) {
            return "?";
        }
        // An odd length carries the expected response count as the last digit ("010C1").
        String request = cmd.length() % 2 == 1 ? cmd.substring(0, cmd.length() - 1) : cmd;
        String search = protocolFound ? "" : "SEARCHING...\r";
        if (!ignitionOn) {
            return protocolFound ? "NO DATA" : search + "UNABLE TO CONNECT";
        }
        protocolFound = true;
        String data = obd(request);
        return search + (data == null ? "NO DATA" : data);
    }

    private String answerAt(String at) {
        if (at.equals("Z")) {
            reset();
            return "ELM327 v1.5";
        } else if (at.equals("I")) {
            return "ELM327 v1.5";
        } else if (at.equals("DP")) {
            return protocolFound ? "AUTO, ISO 15765-4 (CAN 11/500)" : "AUTO";
        } else if (at.startsWith("E") || at.startsWith("L") || at.startsWith("H")) {
            boolean on = at.endsWith("1");
            if (at.startsWith("E")) {
                echo = on;
            } else if (at.startsWith("L")) {
                linefeeds = on;
            } else {
                headers = on;
            }
            return "OK";
        } else if (at.startsWith("SP")) {
            protocolFound = false;
            return "OK";
        } else if (at.startsWith("ST") || at.startsWith("SH") || at.startsWith("AT") || at.equals("D")) {
            return "OK";
        }
        return "?";
    }

    /** The ECU's reply bytes as the ELM prints them, or null when it doesn't answer. */
    private String obd(String request) {
        int mode = Integer.parseInt(request.substring(0, 2), 16);
        int pid = request.length() >= 4 ? Integer.parseInt(request.substring(2, 4), 16) : -1;
        drive();
        switch (mode) {
            case 0x01:
                int[] value = pid01(pid);
                return value == null ? null : frame(0x41, pid, value);
            case 0x03: {
                int[] bytes = new int[1 + storedCodes.size() * 2];
                bytes[0] = storedCodes.size();
                for (int i = 0; i < storedCodes.size(); i++) {
                    int code = encodeDtc(storedCodes.get(i));
                    bytes[1 + 2 * i] = code >> 8;
                    bytes[2 + 2 * i] = code & 0xFF;
                }
                return frame(0x43, -1, bytes);
            }
            case 0x04:
                storedCodes.clear();
                odometerAtClear = odometerKm;
                return frame(0x44, -1);
            case 0x09:
                if (pid == 0x00) {
                    return frame(0x49, 0x00, 0xC0, 0x00, 0x00, 0x00);
                } else if (pid == 0x01) {
                    return frame(0x49, 0x01, 0x01);
                } else if (pid == 0x02) {
                    // ISO-TP multi-frame as the ELM prints it: byte count, then numbered lines
                    StringBuilder sb = new StringBuilder("014 ");
                    byte[] vin = ("\u0001" + VIN).getBytes(StandardCharsets.US_ASCII);
                    int[] all = new int[20];
                    all[0] = 0x49;
                    all[1] = 0x02;
                    for (int i = 0; i < vin.length; i++) {
                        all[2 + i] = vin[i];
                    }
                    for (int line = 0, i = 0; i < all.length; line++) {
                        sb.append('\r').append(line).append(": ");
                        for (int n = 0; n < (line == 0 ? 6 : 7) && i < all.length; n++, i++) {
                            sb.append(String.format("%02X ", all[i]));
                        }
                    }
                    return sb.toString();
                }
                return frame(0x7F, 0x09, 0x12);
            default:
                return frame(0x7F, mode, 0x11);
        }
    }

    /** Current mode 01 values from the simulated car, raw as the ECU encodes them. */
    private int[] pid01(int pid) {
        if (pid == 0x00 || pid == 0x20 || pid == 0x40) {
            int mask = 0;
            for (int p : PIDS) {
                if (p > pid && p <= pid + 32) {
                    mask |= 1 << (32 - (p - pid));
                }
            }
            return new int[]{mask >>> 24, (mask >> 16) & 0xFF, (mask >> 8) & 0xFF, mask & 0xFF};
        }
        if (!PIDS.contains(pid)) {
            return null;
        }
        double speed = speedKmh();
        double rpm = speed > 0 ? 900 + speed * 28 : 800;
        double load = speed > 0 ? 45 : 20;
        switch (pid) {
            case 0x01:
                return new int[]{(storedCodes.isEmpty() ? 0 : 0x80) | storedCodes.size(), 0x07, 0x65, 0x00};
            case 0x04:
                return new int[]{(int) (load * 255 / 100)};
            case 0x05:
                return new int[]{(int) Math.min(90, 20 + secondsRunning() * 2) + 40};
            case 0x0B:
                return new int[]{(int) (30 + load)};
            case 0x0C:
                return word(rpm * 4);
            case 0x0D:
                return new int[]{(int) speed};
            case 0x0F:
                return new int[]{25 + 40};
            case 0x10:
                return word(rpm * load / 100 * 0.045 * 100);
            case 0x11:
                return new int[]{(int) (load * 255 / 100)};
            case 0x1C:
                return new int[]{0x06};
            case 0x21:
                return word(0);
            case 0x31:
                return word(odometerKm - odometerAtClear);
            case 0x33:
                return new int[]{101};
            case 0x42:
                return word(14200);
            default:
                return new int[]{25 + 40};
        }
    }

    /** The car idles for 2 s after the first OBD request, then speeds up 12 km/h a second up to 90. */
    private double speedKmh() {
        return Math.max(0, Math.min(90, (secondsRunning() - 2) * 12));
    }

    private double secondsRunning() {
        return engineStartMs == 0 ? 0 : (System.currentTimeMillis() - engineStartMs) / 1000.0;
    }

    private void drive() {
        long now = System.currentTimeMillis();
        if (engineStartMs == 0) {
            engineStartMs = now;
        } else {
            odometerKm += speedKmh() * (now - lastDriveMs) / 3600000.0;
        }
        lastDriveMs = now;
    }

    private static int[] word(double value) {
        int v = (int) value;
        return new int[]{(v >> 8) & 0xFF, v & 0xFF};
    }

    /** "P0133" -> 0x0133, "C0123" -> 0x4123 (two bits letter, then four hex digits). */
    private static int encodeDtc(String code) {
        return ("PCBU".indexOf(code.charAt(0)) << 14) | Integer.parseInt(code.substring(1), 16);
    }

    private String frame(int service, int pid, int... data) {
        StringBuilder sb = new StringBuilder();
        int length = 1 + (pid >= 0 ? 1 : 0) + data.length;
        if (headers) {
            sb.append(String.format("7E8 %02X ", length));
        }
        sb.append(String.format("%02X ", service));
        if (pid >= 0) {
            sb.append(String.format("%02X ", pid));
        }
        for (int b : data) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }
}
