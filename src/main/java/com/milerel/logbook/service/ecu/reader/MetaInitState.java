/*
 * Runs a device setup handshake over the OBD connection by sending queued requests one at a time
 * and checking each reply. The constructor queues two requests. Replies to some of them append
 * more requests, such as pairing, parameter writes, a lock request or a clock correction. tick
 * sends the first request. onDataReceived validates each reply through checkResponse, then sends
 * the next request, retries the same one, or fails. succeed is called only once the index passes
 * the end of the list, so any requests appended along the way are also sent before completion.
 */
package com.milerel.logbook.service.ecu.reader;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.data.DataRequest;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.service.state.ReadTask;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.TimeFormatter;
import com.milerel.protocol.BinaryBlock;
import com.milerel.protocol.ByteUtil;
import com.milerel.protocol.ConfigParameter;
import com.milerel.protocol.DeviceProtocol;
import com.milerel.protocol.DtcReport;
import com.milerel.protocol.Packet;
import com.milerel.protocol.ParsedResponse;
import com.milerel.protocol.TimestampMessage;
import com.milerel.protocol.VersionInfo;

import java.util.ArrayList;
import java.util.List;

import static com.milerel.logbook.util.AppUtils.nowSeconds;
import static com.milerel.logbook.util.AppUtils.parseFloat;

/**
 * Runs the device setup handshake as a queue of requests sent one at a time. Responses may append
 * further requests, so the queue length is only known once the last one is answered; succeed is
 * called after that.
 */
public class MetaInitState extends ReadTask implements ObdConnection.ObdCallback,
                                                       EventListener2
{
    /**
     * Ordered request queue. It grows while the handshake runs, so its size is re-read each time a
     * reply is checked rather than fixed in advance.
     */
    private final List<DataRequest> messages = new ArrayList<>();
    /**
     * Index of the request now awaiting a reply. It stays -1 until tick runs, and checkResponse
     * treats any out-of-range value as a failed reply.
     */
    private int m_msgIndex = -1;
    /**
     * Remaining attempts for the current request, reloaded from the request's getLength value
     * whenever a new request is sent.
     */
    private int m_retries = 0;
    /**
     * Settings whose values were written to the device. It is set only when the reply to command
     * 37 arrives, so checkSetResponse can compare the echoed bytes against them and rejects the
     * reply while this is still null.
     */
    private ProtocolSettings m_params = null;


    public MetaInitState(ReaderCallback handler)
    {
        init(handler);

        DeviceProtocol dp = new DeviceProtocol();
        List<Byte> req = dp.buildQueryRequest();
        // Both initial requests are queued here. Further requests are added only by reply
        // handlers.
        messages.add(new DataRequest(req, 2000, 1, dp.getBuilder()));

        List<Byte> req2 = dp.buildCloseRequest();
        messages.add(new DataRequest(req2, 2000, 1, dp.getBuilder()));
    }

    /**
     * Each call restarts at index 0 and sends the first request, registering this object as the
     * connection callback first so replies are routed here. When no connection instance exists,
     * nothing is sent and no failure is reported.
     */
    @Override
    public void tick()
    {
        if (messages.size() > 0)
        {
            m_msgIndex = 0;
            DataRequest msg = messages.get(m_msgIndex);
            m_retries = msg.getLength();
            ObdConnection btc = ObdConnection.getInstance();
            if (btc != null)
            {
                btc.setCallback(this);
                btc.sendRequest(msg);
            }
        }
        else
        {
            Logger.logDebug("No Meta init messages!");
            super.fail(Logger.getCallerTag());
        }
    }

    /**
     * Stopping aborts the task with no further traffic to the device.
     */
    @Override
    public void stop()
    {
        super.abort();
    }


    /* EventListener2 */

    @Override
    public void onEvent(Event event, String value)
    {
        // No-op
    }

    @Override
    public String onDataSent(Event event)
    {
        return null;
    }


    /* ObdCallback */

    @Override
    public void onFinished()
    {
        // No-op
    }

    @Override
    public void onText(String message)
    {
        // No-op
    }

    /**
     * A value or error notification during setup ends the handshake at once, with no retry.
     */
    @Override
    public void onValue(int code, int detail)
    {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(code));
        super.fail(Logger.getCallerTag());
    }

    /**
     * A reply that is not parsed as a protocol message fails the handshake immediately.
     */
    @Override
    public void onRawResponse(final String response)
    {
        Logger.logWarning("Not meta response: " + response);
        super.fail(Logger.getCallerTag());
    }

    /**
     * A checkResponse result of 0 advances to the next queued request. This includes requests the
     * handler has just appended, because the size check comes after the handler runs. Any other
     * result spends one attempt and resends the same request until the attempts reach zero, and
     * then the task fails.
     */
    @Override
    public void onDataReceived(ParsedResponse response)
    {
        ObdConnection btc = ObdConnection.getInstance();
        if (checkResponse(response) == 0)
        {
            m_msgIndex++;
            // With two queued requests and no appends, index 1 sends the second one, and index 2
            // equals the size, so the task succeeds.
            if (m_msgIndex < messages.size())
            {
                DataRequest msg = messages.get(m_msgIndex);
                m_retries = msg.getLength();
                if (btc != null)
                    btc.sendRequest(msg);
            }
            else
            {
                super.succeed();
            }
        }
        else
        {
            // With a getLength of 1, the first bad reply takes the count to 0 and fails without
            // any resend.
            m_retries --;
            if (m_retries > 0)
            {
                if (btc != null)
                {
                    DataRequest msg = messages.get(m_msgIndex);
                    btc.sendRequest(msg);
                }
            }
            else
            {
                super.fail(Logger.getCallerTag());
            }
        }
    }

    /**
     * Device error codes are retried only while the first request is outstanding. An error on any
     * later request fails the task, however many attempts remain.
     */
    @Override
    public void onErrorCode(int value)
    {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(value));
        m_retries --;
        ObdConnection btc = ObdConnection.getInstance();
        if (btc != null && m_msgIndex == 0)
        {
            if (m_retries > 0)
            {
                DataRequest msg = messages.get(m_msgIndex);
                btc.sendRequest(msg);
                return;
            }
        }
        super.fail(Logger.getCallerTag());
    }


    /**
     * The handler is chosen from the command code of the request that was sent, not from the reply
     * itself. The parameter id is needed only for the command 8 handlers.
     */
    private int checkResponse(ParsedResponse response)
    {
        // Any path that does not match and accept a reply returns -4, which onDataReceived counts
        // as a failed attempt.
        int result = -4;    // Safe fallback

        if (m_msgIndex >= 0 && m_msgIndex < messages.size())
        {
            ConfigParameter parameterId = messages.get(m_msgIndex).getSender();
            int commandCode = messages.get(m_msgIndex).getCode();
            // For command 36, the reply is accepted only when its payload is exactly the string
            // "OK".
            if (commandCode == ByteUtil.encodeCommand(36, Packet.Action.GET))
            {
                String payload = response.getPayload() instanceof String ? (String)response.getPayload() : null;
                if ("OK".equals(payload))
                    result = 0;
            }
            else
            if (commandCode == ByteUtil.encodeCommand(37, Packet.Action.GET))
            {
                result = handleMetaResponse(response);
            }
            else
            if (commandCode == ByteUtil.encodeCommand(38, Packet.Action.SET))
            {
                result = checkAck(response);
            }
            else
            if (commandCode == ByteUtil.encodeCommand(2, Packet.Action.GET))
            {
                result = handleProductInfo(response);
            }
            else
            if (commandCode == ByteUtil.encodeCommand(84, Packet.Action.GET))
            {
                result = handleStringList(response);
            }
            else
            if (commandCode == ByteUtil.encodeCommand(52, Packet.Action.GET))
            {
                result = handleSystemTime(response, true);
            }
            else
            if (commandCode == ByteUtil.encodeCommand(52, Packet.Action.SET))
            {
                result = handleSystemTime(response, false);
            }
            else
            if (commandCode == ByteUtil.encodeCommand(8, Packet.Action.SET))
            {
                result = checkSetResponse(response, parameterId);
            }
            else
            if (commandCode == ByteUtil.encodeCommand(8, Packet.Action.GET))
            {
                result = checkGetResponse(response, parameterId);
            }
            else
            {
                Logger.logWarning("Unprocessed response, type: " + response.getType());
            }
        }
        else
        {
            Logger.logDebug("Bad msg index: " + m_msgIndex);
        }
        return result;
    }


    /**
     * A string payload is taken as the registration value used to build the pairing request. After
     * it, the toggle, refresh and four parameter-write requests are appended in that order, so
     * they run after every request already queued.
     */
    private int handleMetaResponse(ParsedResponse response)
    {
        if (response != null)
        {
            if (response.getPayload() instanceof String)
            {
                String reg = (String)response.getPayload();

                // Generate messages
                DeviceProtocol dp = new DeviceProtocol();

                // Pairing
                List<Byte> rMeta = dp.buildPairRequest(reg, TripState.stop());
                messages.add(new DataRequest(rMeta, 2000, 1, dp.getBuilder()));

                List<Byte> rToggle = dp.buildToggleRequest();
                messages.add(new DataRequest(rToggle, 2000, 1, dp.getBuilder()));

                // Refresh
                List<Byte> rRefresh = dp.buildRefreshRequest();
                messages.add(new DataRequest(rRefresh, 2000, 1, dp.getBuilder()));

                // Parameters
                m_params = new ProtocolSettings();

                // Each parameter write sends one value from m_params. The reply to the write is
                // later matched against that same value in checkSetResponse.
                List<Byte> r0 = dp.buildDataRequest(ConfigParameter.PositionLogInterval, ByteUtil.toByteArray(m_params.getExtFlagBytes()));
                messages.add(new DataRequest(r0, 2000, 1, dp.getBuilder()));

                List<Byte> r1 = dp.buildDataRequest(ConfigParameter.ObdDataReadRate, ByteUtil.toByteArray(m_params.getStatusOnBytes()));
                messages.add(new DataRequest(r1, 2000, 1, dp.getBuilder()));

                List<Byte> r2 = dp.buildDataRequest(ConfigParameter.ObdPeriodicTransmissionRate, ByteUtil.toByteArray(m_params.getStatusOffBytes()));
                messages.add(new DataRequest(r2, 2000, 1, dp.getBuilder()));

                List<Byte> r3 = dp.buildDataRequest(ConfigParameter.ObdLogFrequency, ByteUtil.toByteArray(m_params.getFlagValueBytes()));
                messages.add(new DataRequest(r3, 2000, 1, dp.getBuilder()));

                return 0;
            }

            Logger.logWarning("Unprocessed response, type: " + response.getType());
        }
        return -4;
    }

    /**
     * Accepted only when the reply type is 38 and the status string is "01". Any other string is
     * rejected without a warning.
     */
    private int checkAck(ParsedResponse response)
    {
        if (response != null)
        {
            if (response.getPayload() instanceof String)
            {
                String status = (String)response.getPayload();
                // status cannot be null here because the instanceof check has already passed.
                if (response.getType() == 38 && status.equals("01"))
                    return 0;
            }
            else
            {
                Logger.logWarning("Unprocessed response, type: " + response.getType());
            }
        }
        return -4;
    }

    /**
     * The product, bank and version events are sent before the version check. So they are reported
     * even when no lock request is appended.
     */
    private int handleProductInfo(ParsedResponse response)
    {
        if (response != null)
        {
            if (response.getPayload() instanceof VersionInfo)
            {
                VersionInfo version = (VersionInfo)response.getPayload();
                Logger.logDebug("PRODUCT: " + version.getDeviceName()
                        + ", VERSION: " + version.getVersionLabel() + " (" + version.getVersionString()
                        + "), BANK: " + version.getRevision());
                listener.handleEvent(Event.PRODUCT, String.valueOf(version.getDeviceType()));
                listener.handleEvent(Event.BANK, String.valueOf(version.getRevision()));
                listener.handleEvent(Event.VERSION, version.getVersionString());
                // The version string is compared as a float. For example, "4.6" gives 4.6, which
                // is at least 4.54 and appends a lock request, while "4.5" appends nothing.
                if (parseFloat(version.getVersionString()) >= 4.54f)
                {
                    DeviceProtocol dp = new DeviceProtocol();
                    List<Byte> lockPair = dp.buildLockRequest();
                    messages.add(new DataRequest(lockPair, 2000, 1, dp.getBuilder()));
                }

                return 0;
            }

            Logger.logWarning("Unprocessed response, type: " + response.getType());
        }
        return -4;
    }

    /**
     * Replaces the stored markers and messages with the codes from the report, starting with one
     * summary marker at position 0.
     */
    private int handleStringList(ParsedResponse response)
    {
        if (response != null)
        {
            if (response.getPayload() instanceof DtcReport)
            {
                DtcReport report = (DtcReport)response.getPayload();

                TripState.clearMarkersAndMessages();

                // The high bit is set and the code count goes in the low bits. For example, three
                // codes give 0x80 | 3 = 0x83.
                int markerType = 0x80 | report.getCodes().size();
                TripState.addMarker(0, markerType);
                for (String code : report.getCodes())
                {
                    TripState.restore(code);
                }

                return 0;
            }

            Logger.logWarning("Unprocessed response, type: " + response.getType());
        }
        return -4;
    }

    /**
     * A GET reply may trigger a clock correction. A SET reply is accepted as long as it carries a
     * timestamp.
     */
    private int handleSystemTime(ParsedResponse response, boolean showTime)
    {
        if (response != null)
        {
            if (response.getPayload() instanceof TimestampMessage)
            {
                TimestampMessage timeStamp = (TimestampMessage)response.getPayload();

                if (showTime)
                {
                    // The device counts seconds from its own epoch, so EPOCH_2000 is added to
                    // place the value on the same scale as nowSeconds.
                    long time = timeStamp.getTimestamp() + ByteUtil.EPOCH_2000;
                    long delta = nowSeconds() - time;
                    // The drift is corrected only when it exceeds 10 seconds either way. For
                    // example, a delta of 15 or -11 appends a set-time request, while a delta of
                    // 10 does not.
                    if (Math.abs(delta) > 10)
                    {
                        DeviceProtocol dp = new DeviceProtocol();
                        List<Byte> l = dp.buildTimeRequest(nowSeconds());
                        messages.add(new DataRequest(l, 2000, 1, dp.getBuilder()));
                    }
                    if (AppConfig.isDebugEnabled())
                        Logger.logDebug("SYSTEM TIME: " + time + " as " + TimeFormatter.formatDateTime(time)
                            + ", drifted: " + delta + " s");
                }
                return 0;
            }

            Logger.logWarning("Unprocessed response, type: " + response.getType());
        }
        return -4;
    }

    /**
     * Each known parameter passes only when the first echoed byte equals the value held in
     * m_params. Empty data or an unknown parameter falls through to -4.
     */
    private int checkSetResponse(ParsedResponse response, ConfigParameter param)
    {
        if (response != null)
        {
            if (response.getPayload() instanceof BinaryBlock)
            {
                BinaryBlock block = (BinaryBlock)response.getPayload();

                switch (param)
                {
                    case PositionLogInterval:
                    {
                        byte[] p1 = block.getData();
                        if (p1.length > 0 && m_params != null)
                        {
                            if (p1[0] == m_params.getExtFlag())
                                return 0;
                        }
                    }
                    break;

                    case ObdDataReadRate:
                    {
                        byte[] p1 = block.getData();
                        if (p1.length > 0 && m_params != null)
                        {
                            if (p1[0] == m_params.getStatusOn())
                                return 0;
                        }
                    }
                    break;

                    case ObdPeriodicTransmissionRate:
                    {
                        byte[] p1 = block.getData();
                        if (p1.length > 0 && m_params != null)
                        {
                            if (p1[0] == m_params.getStatusOff())
                                return 0;
                        }
                    }
                    break;

                    case ObdLogFrequency:
                    {
                        byte[] p1 = block.getData();
                        if (p1.length > 0 && m_params != null)
                        {
                            if (p1[0] == m_params.getFlagValue())
                                return 0;
                        }
                    }
                    break;

                    default:
                    {
                        Logger.logWarning("Unhandled m_parameterId: " + param);
                    }
                }
            }
            else
            {
                Logger.logWarning("SET parameter id: " + param + ", Unprocessed response, type: " + response.getType());
            }
        }
        return -4;
    }

    /**
     * Every path through this method returns -4, so any GET reply to command 8 counts as a failed
     * attempt.
     */
    private int checkGetResponse(ParsedResponse response, ConfigParameter param)
    {
        if (response != null)
        {
            if (response.getPayload() instanceof BinaryBlock)
            {
                switch (param)
                {
                    default:
                        Logger.logWarning("Unhandled m_parameterId! " + param);
                }
            }
            else
            {
                Logger.logWarning("GET parameter id: " + param + ", Unprocessed response, type: " + response.getType());
            }
        }
        return -4;
    }
}
