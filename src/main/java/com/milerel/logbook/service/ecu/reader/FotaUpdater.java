/*
 * Updates device firmware from a bundled asset as one step of a reading task. Events supply
 * product, bank and version, and if they fall in the compatible range, tick sends the prepared
 * start or stop request. Once the device accepts, it asks for blocks by index through status
 * records. Each block is read from the asset, wrapped in a range request and sent after a short
 * delay, either whole or as 20-byte packets written one by one as each write finishes. An index
 * equal to the block count triggers sending the file CRC, and a completed status ends the step
 * with success. On timeout or onValue failures the asset name is stored in settings for resuming.
 */
package com.milerel.logbook.service.ecu.reader;

import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.data.DataRequest;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.service.state.ReadTask;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Debouncer;
import com.milerel.logbook.util.Logger;
import com.milerel.protocol.ByteUtil;
import com.milerel.protocol.DeviceProtocol;
import com.milerel.protocol.Packet;
import com.milerel.protocol.ParsedResponse;
import com.milerel.protocol.SoftwareUpdateMessage;
import com.milerel.protocol.SoftwareUpdateStatus;
import com.milerel.protocol.StatusRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FotaUpdater extends ReadTask implements ObdConnection.ObdCallback, EventListener2 {

    /**
     * Size of every full data block. The part of the file that does not fill a block is sent
     * first, split over blocks 1 and 2.
     */
    private static final int BINARY_BLOCK_LENGTH = 180;

    private Integer productId;
    private Integer bankId;
    private boolean versionMatches;

    /**
     * The request in flight or about to be sent. handleResponse uses it to tell the start phase
     * (non-null) from the block phase (null), so each block send path clears it after sending.
     */
    private DataRequest m_message;

    /**
     * Total number of block indices, including the unused index 0; it is recomputed every time
     * loadBlock has the file loaded.
     */
    private int m_blocks = 0;
    /**
     * Set while a timeout retry is scheduled, so a further timeout fails instead of scheduling
     * another. It is cleared by any reply that handleResponse accepts.
     */
    private boolean retryPending = false;
    /**
     * Counts every -1 timeout over the whole run and is never reset, so at most ten retries are
     * scheduled in total.
     */
    private int timeoutCount = 0;

    private String fotaFileName;
    /**
     * True when the stored resume name equals the current file name; setFotaFileName sets it.
     */
    private boolean resumed; // resumed from save

    private int binVersion = 0;
    private int binRevision = 0;
    private int binBuild = 0;
    /**
     * Null until readHeader runs, so a non-null value marks the header as read.
     */
    private Integer binCrc = null;

    private final FotaPacketSender sender;
    /**
     * Wraps the packet sender, so scheduling it runs FotaPacketSender.onTimeout after the given
     * delay.
     */
    private final Debouncer delayedAction;
    /**
     * Whole asset contents, read on the first loadBlock call that succeeds and kept for later
     * blocks.
     */
    private byte[] firmwareBytes;

    public FotaUpdater(final ReaderCallback callback) {
        init(callback);

        sender = new FotaPacketSender();
        delayedAction = new Debouncer(sender);

        final DeviceProtocol protocol = new DeviceProtocol();
        final List<Byte> message;
        if (resumed) {
            message = protocol.buildStopRequest();
            UiSettings.setFolder(this.listener.getContext(), ""); // invalidate resume memory
        } else {
            message = protocol.buildStartRequest();
        }
        // The request waits up to 10000 ms once sent; it is only sent when tick passes control to
        // onText.
        m_message = new DataRequest(message, 10000, 0, protocol.getBuilder());
    }

    public void setFotaFileName(final String fileName) {
        this.fotaFileName = fileName;
        // Resume mode is on only when the stored name equals this file name.
        resumed = UiSettings.getFolder(listener.getContext()).equals(this.fotaFileName);
    }

    /**
     * Accepts versions below 4.54 for products 15 and 29. It accepts exactly 4.54 only when the
     * bank is known and below 12 for product 15, or below 9 for product 29. For product 15,
     * version 4.54 with bank 11 gives true, bank 12 gives false, and version 4.53 gives true for
     * any bank. Other products give false. A null productId throws NullPointerException when the
     * switch unboxes it.
     */
    public static boolean isVersionCompatible(final Integer productId, final float version, final Integer bankId) {
        switch (productId) {
            default: return false;
            case 15:
            {
                boolean oldBank = (version < 4.54f);
                boolean specificVersion = (version == 4.54f);

                if (!oldBank && specificVersion && bankId != null && bankId < 12) {
                    return true;
                }

                return oldBank;
            }
            case 29:
            {
                boolean oldBank = (version < 4.54f);
                boolean specificVersion = (version == 4.54f);

                if (!oldBank && specificVersion && bankId != null && bankId < 9) {
                    return true;
                }

                return oldBank;
            }
        }
    }

    /**
     * Returns the asset name for products 15 and 29 and null otherwise; like isVersionCompatible,
     * it needs a non-null id.
     */
    public static String fileNameForProduct(final Integer productId) {
        switch (productId) {
            default: return null; // no file
            case 15:
                return "T2_PLUS_V4R54_12_crc.bin";
            case 29:
                return "T2_PLUS_LSM_V4R54_9_crc.bin";
        }
    }

    @Override
    public void tick() {
        // versionMatches is false until a compatible VERSION event arrives; until then the step
        // succeeds with nothing sent.
        if (versionMatches) {
            Logger.logDebug("FOTA file: " + fotaFileName + ", m_resumed: " + resumed);
            final ObdConnection engine = ObdConnection.getInstance();
            if (engine != null && engine.isConnected()) {
                // onText ignores the tag; the call just sends the prepared request.
                onText(TripState.sessionTag);
                return;
            }
            fail(Logger.getCallerTag());
        } else {
            succeed(); // nothing to update
        }
    }

    @Override
    public void onEvent(final Event event, final String data) {
        // PRODUCT and BANK must arrive before VERSION, because the compatibility check and the
        // file name use the values stored at that moment.
        if (event == Event.PRODUCT) {
            this.productId = AppUtils.parseInt(data);
        } else if (event == Event.BANK) {
            this.bankId = AppUtils.parseInt(data);
        } else if (event == Event.VERSION) {
            this.versionMatches = isVersionCompatible(productId, AppUtils.parseFloat(data), bankId);
            setFotaFileName(fileNameForProduct(productId));
        }
    }

    @Override
    public String onDataSent(final Event event) {
        return null;
    }

    @Override
    public void stop() {
        // The flag stops FotaPacketSender from writing further sub packets.
        aborted = true;
        super.abort();
    }

    @Override
    public void onText(final String result) {
        if (m_message != null) {
            final ObdConnection engine = ObdConnection.getInstance();
            if (engine != null) {
                // Takes over the connection callback, so the replies and errors of the update come
                // back to this object.
                engine.setCallback(this);
                engine.sendRequest(m_message);
                listener.handleEvent(Event.PROGRESS, "0");
            } else {
                Logger.logDebug("No Bluetooth engine!");
                fail(Logger.getCallerTag());
            }
        } else {
            Logger.logWarning("No SW update start/restart message!");
            fail(Logger.getCallerTag());
        }
    }

    @Override
    public void onFinished() {
        // continue with the next sub packet
        if (sender.isStepRunning()) {
            sender.sendNextPacket();
        }
    }

    @Override
    public void onValue(final int a_error, final int a_val) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(a_error));
        // Stores the file name, so a later setFotaFileName with the same name sets resumed.
        UiSettings.setFolder(listener.getContext(), fotaFileName);
        fail(Logger.getCallerTag());
    }

    @Override
    public void onRawResponse(final String message) {
        Logger.logWarning("Not meta response: " + message);
        fail(Logger.getCallerTag());
    }

    @Override
    public void onDataReceived(final ParsedResponse response) {
        final int statusCode = handleResponse(response);
        // A result of -12 from handleResponse means the device reported completion; 0 means the
        // exchange goes on.
        if (statusCode != 0) {
            if (statusCode == -12) {
                succeed();
            } else {
                Logger.logWarning("status: " + ErrorMessages.describeCode(statusCode));
                fail(Logger.getCallerTag());
            }
        } else {
            // A reply arrived, so the next timeout may schedule a retry again.
            retryPending = false;
        }
    }

    @Override
    public void onErrorCode(final int a_error) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(a_error));
        // Only -1 is treated as a retryable timeout; other codes fail at once without storing the
        // resume name.
        if (a_error == -1) {
            timeoutCount++;
            if (!retryPending && timeoutCount <= 10) {
                retryPending = true;

                final ObdConnection engine = ObdConnection.getInstance();
                // A retry is scheduled only while the connection reports busy. It replaces
                // m_message with a newly built stop request, which RetryCallback sends after 5000
                // ms.
                if (engine != null && engine.isBusy()) {
                    final DeviceProtocol protocol = new DeviceProtocol();
                    final List<Byte> message = protocol.buildStopRequest();
                    m_message = new DataRequest(message, 10000, 0, protocol.getBuilder());

                    // and send it after a short break
                    final Debouncer delayedAction = new Debouncer(new RetryCallback());
                    delayedAction.schedule(5000); // 5 s
                    return;
                }
            }
            // Retries are used up or not possible, so the file name is stored for resuming before
            // failing.
            UiSettings.setFolder(listener.getContext(), fotaFileName);
        }
        fail(Logger.getCallerTag());
    }

    /**
     * Handles a device reply during the software update
     * @param response the response from ECU
     * @return 0 to go on, -12 when the update is complete, otherwise an error code
     */
    private int handleResponse(final ParsedResponse response) {
        if (m_message != null) {
            // Only a pending request coded as command 22 SET is handled here; with any other
            // pending request, the reply falls through to -4.
            final int command = m_message.getCode();
            if (command == ByteUtil.encodeCommand(22, Packet.Action.SET)) {
                if (response != null) {
                    if (response.getPayload() instanceof SoftwareUpdateMessage) {
                        final SoftwareUpdateMessage message = (SoftwareUpdateMessage) response.getPayload();
                        final SoftwareUpdateStatus status = message.getStatus();
                        // On acceptance the block phase begins: m_message is cleared so later
                        // status records take the else branch, and the PID request follows.
                        if (status == SoftwareUpdateStatus.SW_UPDATE_ACCEPTED || status == SoftwareUpdateStatus.SW_UPDATE_RESTART_ACCEPTED) {
                            m_message = null;
                            sendEndRequest();
                            return 0;
                        } else {
                            if (status == SoftwareUpdateStatus.SW_UPDATE_FAILED) {
                                // A failed resume is retried once as a fresh start. Since resumed
                                // is then false, a second failure ends the step with -4.
                                if (resumed) {
                                    resumed = false; // try a fresh start
                                    final DeviceProtocol protocol = new DeviceProtocol();
                                    final List<Byte> startMessage = protocol.buildStartRequest();
                                    m_message = new DataRequest(startMessage, 10000, 0, protocol.getBuilder());

                                    final ObdConnection engine = ObdConnection.getInstance();
                                    if (engine != null) {
                                        engine.sendRequest(m_message);
                                        return 0;
                                    } else {
                                        Logger.logDebug("No Bluetooth engine!");
                                        fail(Logger.getCallerTag());
                                    }
                                }
                            } else if (status == SoftwareUpdateStatus.SW_UPDATE_COMPLETED) {
                                Logger.logDebug("SW update complete, size: " + BINARY_BLOCK_LENGTH + ", blocks: " + m_blocks + ", timeouts: " + timeoutCount);
                                // Clears the stored name, so the next run does not start resumed.
                                UiSettings.setFolder(listener.getContext(), ""); // invalidate resume memory
                                return -12;
                            }
                            Logger.logWarning("SW update status: " + message.getStatus() + ", timeouts: " + timeoutCount);
                        }
                    } else {
                        Logger.logWarning("Unprocessed response, type: " + response.getType());
                    }
                }
            }
        } else if (response != null) {
            if (response.getPayload() instanceof StatusRecord) {
                final StatusRecord statusRecord = (StatusRecord) response.getPayload();
                // The record's value is the block index the device asks for. A null message means
                // no block can be built, which includes the index equal to m_blocks handled below.
                final DataRequest message = buildBlockMessage(statusRecord);
                if (message != null) {
                    m_message = message;
                    int connectResult = 0;
                    final ObdConnection engine = ObdConnection.getInstance();
                    if (engine != null) {
                        connectResult = (engine.initialize() ? 1 : 0);
                    }
                    // Indices 1 and 2 carry the file remainder. For later indices, a successful
                    // initialize switches the sender to 20-byte packets with no delay; otherwise
                    // the whole request goes out after 20 ms.
                    final boolean dataSetStart = (statusRecord.getValue() <= 2);
                    sender.setRestartPending(connectResult != 0 && !dataSetStart);

                    delayedAction.schedule(connectResult != 0 && !dataSetStart ? 0 : 20); // send the block request after a small delay

                    // Progress is the requested index over the block count; for example, index 50
                    // of 558 gives 8.96, rounded to 9 percent.
                    final int progress = java.lang.Math.round(((float) statusRecord.getValue() / m_blocks) * 100.0f);
                    listener.handleEvent(Event.PROGRESS, String.valueOf(progress));

                    return 0;
                } else if (statusRecord.getValue() == m_blocks) {
                    if (binCrc == null) { // not loaded yet?
                        // Index 0 only reads the header, so this loads the file and CRC if they
                        // were not read earlier in this run.
                        loadBlock(0);
                    }
                    if (binCrc != null) {
                        resumed = false;

                        // send the file CRC as the end message
                        final DeviceProtocol protocol = new DeviceProtocol();
                        // The CRC goes out as 4 little-endian bytes; for example, 0x12345678 is
                        // sent as 78 56 34 12.
                        final List<Byte> endMessage = protocol.buildPayloadRequest(ByteUtil.toByteArray(ByteUtil.toLittleEndianBytes((long) binCrc, 4)));
                        m_message = new DataRequest(endMessage, 6000, 0, protocol.getBuilder());

                        final ObdConnection engine = ObdConnection.getInstance();
                        if (engine != null) {
                            engine.sendRequest(m_message);
                            return 0;
                        } else {
                            Logger.logDebug("No Bluetooth engine!");
                            fail(Logger.getCallerTag());
                        }
                    } else {
                        Logger.logWarning("No SW update end CRC!");
                    }
                } else {
                    Logger.logWarning("No SW update block reply message!");
                }
            } else {
                Logger.logWarning("Unprocessed response, type: " + response.getType());
            }
        }
        // Every path that does not return earlier, including a null response, reports -4, which
        // onDataReceived turns into failure.
        return -4;
    }

    private DataRequest buildBlockMessage(final StatusRecord statusRecord) {
        final int blockIndex = statusRecord.getValue();
        final List<Byte> blockBytes = loadBlock(blockIndex);
        // A block is built only for a non-empty slice, an active record and an index below
        // m_blocks. Index 0, and any index of a file under 100000 bytes, gives an empty slice.
        if (blockBytes.size() > 0 && statusRecord.isActive() && (blockIndex < m_blocks)) {
            final DeviceProtocol protocol = new DeviceProtocol();
            // The same index is passed as both range start and end, so each request carries one
            // block.
            final List<Byte> message = protocol.buildRangeDataRequest(blockIndex, blockIndex, ByteUtil.toByteArray(blockBytes));
            return new DataRequest(message, 3000, 0, protocol.getBuilder());
        }
        return null;
    }

    private List<Byte> loadBlock(final int index) {
        final List<Byte> block = new ArrayList<>();
        if (firmwareBytes == null) {
            try {
                final InputStream inputStream = LooperApplication.getContext().getAssets().open(fotaFileName);
                // The buffer is sized from available() and filled with one read; a read returning
                // zero or less leaves no file loaded.
                firmwareBytes = new byte[inputStream.available()];
                if (inputStream.read(firmwareBytes) <= 0) {
                    firmwareBytes = null;
                }
            } catch (final IOException e) {
                Logger.logWarning("Exception: " + e.toString());
            }
        }
        if (firmwareBytes != null) {
            // calculate number of blocks
            final int fileLength = firmwareBytes.length;
            int dataLength = 0;
            // Largest multiple of 180 not above the file length; for example, 100050 bytes give
            // 555 full blocks (99900 bytes) and a remainder of 150.
            dataLength = BINARY_BLOCK_LENGTH * (int) (fileLength / BINARY_BLOCK_LENGTH);
            int lastBlockLength = BINARY_BLOCK_LENGTH;
            if (dataLength < fileLength) {
                lastBlockLength = fileLength - dataLength; // remainder that is sent first

                // Index 0 is unused, 1 and 2 hold the remainder, and 3 onward hold full blocks, so
                // 100050 bytes give 3 + 555 = 558 indices.
                m_blocks = 3 + dataLength / BINARY_BLOCK_LENGTH;
            } else {
                // the file divides evenly into full blocks
                m_blocks = 2 + this.firmwareBytes.length / BINARY_BLOCK_LENGTH;
            }

            // read metadata
            if (index == 0) {
                readHeader(firmwareBytes);
            }
            // check block ranges
            if (index < 1 || index >= m_blocks || fileLength < 100000) {
                return block;
            }
            // blocks 1 and 2 carry the two halves of the remainder, later blocks are full blocks
            int start, len;
            if (index <= 2) {
                if (index == 1) {
                    start = 0;
                    // The remainder is halved with truncation for block 1 and rounding for block
                    // 2, so an odd remainder of 151 becomes 75 + 76 bytes, starting at 0 and
                    // covering it exactly.
                    len = computeBlockSize(lastBlockLength, 2, false);
                    readHeader(firmwareBytes);
                } else {
                    start = computeBlockSize(lastBlockLength, 2, false);
                    len = computeBlockSize(lastBlockLength, 2, true);
                }
            } else {
                // Full blocks start after the remainder. With a remainder of 150, block 3 covers
                // bytes 150 to 329, and block 557 covers 99870 to 100049, the last byte of a
                // 100050-byte file.
                start = lastBlockLength + (index - 3) * BINARY_BLOCK_LENGTH;
                len = BINARY_BLOCK_LENGTH;
            }
            Logger.logDebug("Next block: " + index + ", range: " + start + "-" + (start + len - 1) + ", len: " + len);
            // A slice that would pass the end of the file is logged and returned empty, so no
            // block message is built for it.
            if (start + len <= fileLength) {
                for (int i = start; i < start + len; i++) {
                    block.add(firmwareBytes[i]);
                }
                Logger.logNotice("Block data: " + ByteUtil.toHexStringFromList(block));
            } else {
                Logger.logWarning("Try to read beyond the EOF!" + " (" + (start + len - 1) + "/" + fileLength);
            }
        } else {
            // no file in assets!
            Logger.logWarning("FOTA file not found: " + fotaFileName + "!");
        }

        return block;
    }

    private void readHeader(final byte[] data) {
        final byte[] crcData = ByteUtil.copyRange(data, 0, 4);
        // The leading bytes hold the CRC that is sent at the end; later fixed offsets hold the
        // version, revision and build numbers.
        final int crc = ByteUtil.bytesToInt(crcData, true);

        Logger.logDebug("binCrc: " + Integer.toString(crc, 16) + ", blocks: " + m_blocks);

        final byte[] versionData = ByteUtil.copyRange(data, 4, 5);
        binVersion = ByteUtil.bytesToInt(versionData, false);

        final byte[] revisionData = ByteUtil.copyRange(data, 13, 14);
        binRevision = ByteUtil.bytesToInt(revisionData, false);
        final byte[] buildData = ByteUtil.copyRange(data, 14, 15);
        binBuild = ByteUtil.bytesToInt(buildData, false);

        // Set last, so a non-null binCrc means the header has been read.
        binCrc = crc;
    }

    /**
     * Truncation and rounding together split an odd count without losing a byte; for example, 151
     * over 2 gives 75 and 76.
     */
    private int computeBlockSize(final int totalBytes, final int parts, final boolean roundUp) {
        if (roundUp) {
            return java.lang.Math.round((float) totalBytes / parts);
        } else {
            return (int) ((float) totalBytes / parts);
        }
    }

    private void sendEndRequest() {
        // request OBD PID 0x17
        final List<Integer> pids = new ArrayList<>();
        pids.add(23);
        final ObdConnection engine = ObdConnection.getInstance();
        if (engine != null) {
            // Asks for PID 23 with a 5000 ms timeout; this follows the start acceptance and each
            // block send.
            engine.requestPids(5000, pids);
        } else {
            Logger.logDebug("No Bluetooth engine!");
            fail(Logger.getCallerTag());
        }
    }

    private class FotaPacketSender implements Debouncer.TimeoutListener {
        /**
         * Captured once when the updater is built, so the packet writes do not see a connection
         * created later.
         */
        private final ObdConnection connection; // may be null in some situations
        private boolean restartFlag;
        private Debouncer currentStep;
        private int packetCount;
        /**
         * Sub packets of the current request, 20 bytes each except possibly the last.
         */
        private byte[][] packets;
        private int packetIndex;

        FotaPacketSender() {
            this.connection = ObdConnection.getInstance();
        }

        void setRestartPending(final boolean flag) {
            this.restartFlag = flag;
        }

        boolean isStepRunning() {
            return (currentStep != null);
        }

        void sendNextPacket() {
            if (!aborted && connection != null && connection.isBusy()) {
                packetIndex++;
                // Packets before the last are written through a Debouncer with no delay and a -1
                // timeout. The last packet is written directly with a 5000 ms timeout, then the
                // PID request follows and currentStep is cleared so onFinished stops.
                if (packetIndex < packetCount -1) {
                    currentStep = new Debouncer(new PacketSendCallback(connection, packets[packetIndex]));
                    currentStep.schedule(0);
                } else {
                    currentStep = null;
                    connection.writeBytes(packets[packetCount -1], 5000, true);
                    sendEndRequest();
                }
            } else {
                Logger.logWarning("Step failed during sub packet sending!");
            }
        }

        @Override
        public void onTimeout(int times) {
            // Runs after the delay scheduled in handleResponse; restartFlag picks packet mode over
            // sending the request whole.
            if (restartFlag) {
                // send the message split into sub packets
                splitIntoPackets();
                // m_message is cleared in both modes, so the next status record is read as a block
                // request.
                m_message = null;
                packetIndex = 0;
                currentStep = new Debouncer(new PacketSendCallback(connection, packets[packetIndex]));
                currentStep.schedule(0);
            } else {
                // send original request
                currentStep = null;
                if (m_message != null) {
                    final ObdConnection engine = ObdConnection.getInstance();
                    if (engine != null) {
                        engine.sendRequest(m_message);
                        m_message = null;
                        sendEndRequest();
                    } else {
                        Logger.logWarning("No bluetooth engine!");
                        fail(Logger.getCallerTag());
                    }
                } else {
                    Logger.logWarning("No SW update packet message!");
                    fail(Logger.getCallerTag());
                }
            }
        }

        private void splitIntoPackets() {
            final List<Byte> list = m_message.getBytes();
            if (list != null) {
                final byte[] buf = ByteUtil.toByteArray(list);
                // The packet count comes from rounding the length over 20 plus 0.5; for example,
                // 195 bytes give round(10.25) = 10 packets, with the last one holding 15 bytes.
                packetCount = Math.round(buf.length / 20.0f + 0.5f);
                packets = new byte[packetCount][0];
                int begin = 0;
                int length = 0;
                for (int i = 0; i < packetCount; i++) {
                    begin = i * 20;
                    length = begin + 20;
                    if (begin < buf.length) {
                        if (length >= buf.length) {
                            length = buf.length;
                        }
                        packets[i] = new byte[length - begin];
                        System.arraycopy(buf, begin, packets[i], 0, length - begin);
                    }
                }
            } else {
                Logger.logWarning("No FOTA packet message!");
                // Without message bytes, the listener is told the step failed.
                listener.onStepFailed(Logger.getCallerTag());
            }
        }
    }

    private class PacketSendCallback implements Debouncer.TimeoutListener {
        private final ObdConnection connection;
        private final byte[] data;

        PacketSendCallback(final ObdConnection connection, final byte[] data) {
            this.connection = connection;
            this.data = data;
        }

        @Override
        public void onTimeout(int times) {
            if (connection != null) {
                // Passes a timeout of -1 for these packets, unlike the 5000 ms used for the last
                // one.
                connection.writeBytes(data, -1, true);
            } else {
                Logger.logWarning("No bluetooth engine!");
                fail(Logger.getCallerTag());
            }
        }
    }

    private class RetryCallback implements Debouncer.TimeoutListener {

        @Override
        public void onTimeout(int times) {
            // send the request that was already built
            if (m_message != null) {
                // Resends the stop request that onErrorCode built; its reply or error comes back
                // through this updater's callbacks.
                final ObdConnection engine = ObdConnection.getInstance();
                if (engine != null) {
                    engine.sendRequest(m_message);
                } else {
                    Logger.logWarning("No bluetooth engine!");
                    fail(Logger.getCallerTag());
                }
            } else {
                Logger.logWarning("No SW update control message!");
                fail(Logger.getCallerTag());
            }
        }
    }
}
