/*
 * Queries which PIDs the vehicle supports and publishes the result to TripState. tick clears the
 * published masks and flags, registers this object as the connection callback and sends the first
 * query. Each raw reply is checked against its expected header and parsed into per-PID flags and
 * hex masks. The parse then decides whether the next block is queried, the scan jumps to the last
 * (0900) query, or finishScan runs. finishScan accepts the car only if speed, RPM and one
 * fuel-consumption method are available. Error codes can lead to a one-time probe, a skip to the
 * last query or a single resend; other failures fail the step.
 */
package com.milerel.logbook.service.state;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.ServiceStatus;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ObdConnection.ObdCallback;
import com.milerel.logbook.service.data.ObdCommand;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.IntParseResult;
import com.milerel.logbook.util.Logger;
import com.milerel.protocol.ParsedResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PidScanner extends ReadTask implements ObdCallback, EventListener2 {
        
    /**
     * Index into m_commands of the query awaiting a reply. Blocks are queried in list order, and
     * only sendLastCommand jumps ahead.
     */
    private int m_commandIdx = -1;
    /**
     * Counts resends after error code -3 on the current query. Any raw reply resets it to 0, so
     * each query gets at most one resend.
     */
    private int m_retry = 0;
    private int m_noData = -1; // -1: not executed, 0: first sent, 1: success/fail return
    /**
     * Set by parseResponse when it has already failed the step, so that onRawResponse returns
     * without sending more.
     */
    private boolean m_parseFailed = false;
    
    /**
     * Hex text of every parsed block, concatenated in query order from 0100 through 0900.
     * m_pidMask01 holds only the mode 01 blocks, and m_pidMask09 holds the 0900 block.
     */
    private String m_pidMask;
    private String m_pidMask01;
    private String m_pidMask09;

    private final List <ObdCommand> m_commands = new ArrayList <ObdCommand>();
    /**
     * Flags indexed directly by PID number: 1 to 128 here and 1 to 32 in m_pids09, with slot 0
     * unused.
     */
    private final List <Boolean> m_pids = new ArrayList <Boolean>(129);
    private final List <Boolean> m_pids09 = new ArrayList <Boolean>(33);

    public PidScanner(ReaderCallback a_callback) {
        super.init(a_callback);
        
        if (m_commands.isEmpty()) {
            String s_dataById = "41 ";
            // Each expected reply is the response mode byte plus the echoed PID, so "0120" expects
            // text starting "41 20 ".
            m_commands.add(new ObdCommand("0100", s_dataById + "00 ", "10000", "0", "0"));   // Supported PIDs, 1-32
            m_commands.add(new ObdCommand("0120", s_dataById + "20 ", "6000", "0", "0"));   // Supported PIDs, 33-64
            m_commands.add(new ObdCommand("0140", s_dataById + "40 ", "6000", "0", "0"));   // Supported PIDs, 65-96
            m_commands.add(new ObdCommand("0160", s_dataById + "60 ", "6000", "0", "0"));   // Supported PIDs, 97-128
            m_commands.add(new ObdCommand("0900", "49 00 ", "6000", "0", "0"));             // Supported mode 09 PIDs
        }
    }    
    
    @Override
    public void tick() {
        // Clearing the published flags and masks first means a failed scan leaves no result from
        // an earlier scan.
        TripState.setPrimaryFlags(null);
        TripState.setSecondaryFlags(null);
        TripState.getTripRecord().setPidMasks("", "", "");
        
        // Inserts false entries at the front until the lists have at least 129 and 33 slots, so
        // set(pid) works for every PID number that parseResponse produces.
        for (int idx = 0; idx < 129; ++idx){
            m_pids.add(0, false);
            if (idx < 33)
                m_pids09.add(0, false);
        }
        
        // Resets the scan so each tick restarts at 0100 with the NODATAFOR0100 probe still unused.
        m_commandIdx = 0;
        m_retry = 0;
        m_noData = -1;
        
        ObdConnection conn = ObdConnection.getInstance();
        if (conn != null) {
            conn.setCallback(this);
            conn.sendCommand(m_commands.get(m_commandIdx));
        } else {
            super.fail(Logger.getCallerTag());
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onText(String a_text) {
    }

    @Override
    public void onValue(int a_error, int a_reply) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(a_error));
        super.fail(Logger.getCallerTag());
    }

    @Override
    public void onRawResponse(String a_msg) {
        // Any reply clears the resend count used by onErrorCode.
        m_retry = 0;
        
        if (m_noData == 0) { // if the NODATAFOR0100 has been sent to return error statuses..
            m_noData = 1;
            
            // Resends the current query, 0100, once the probe has answered; the probe's reply text
            // is not checked.
            sendCurrentCommand();
        }
        else {
            int checkCode = checkResponse(a_msg);
            // -10 is returned only for the last command, so the NAK is parsed and the scan then
            // finishes, unless the reply is too short to parse, which fails the step.
            if (checkCode == 0 || checkCode == -10) { // -10: the last command (0900) was answered with NAK
                m_parseFailed = false;
                // parseResponse returns whether the lowest bit of the block's last byte announces
                // the next block.
                boolean nextOk = parseResponse(a_msg);
                if (m_parseFailed)
                    return;
                
                // Example: if the 0100 and 0120 replies set that bit but 0140 does not, the order
                // is 0100, 0120, 0140, then sendLastCommand jumps to 0900 and skips 0160. The 0900
                // reply then reaches finishScan.
                if (nextOk && m_commandIdx < m_commands.size() - 1) { 
                    ++m_commandIdx;
                    sendCurrentCommand();
                }
                else if (m_commandIdx < m_commands.size() - 1)
                    sendLastCommand();
                else
                    finishScan();                  
            } 
            else 
                super.fail(Logger.getCallerTag());
        }
    }

    @Override
    public void onDataReceived(ParsedResponse ignored) {
        super.fail(Logger.getCallerTag());
    }

    @Override
    public void onErrorCode(int a_value) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(a_value));

        // Only codes -3 and -5 lead to a resend, probe or skip; every other code fails the step.
        boolean resend00 = (a_value == -3 || a_value == -5);
        
        if (m_commandIdx == 0 && resend00 && m_noData == -1) { // the first 0100 command failed, probe once with NODATAFOR0100
            sendNoDataProbe();
        }            
        else if (a_value == -5) {
            if (m_commandIdx < m_commands.size() - 1) 
                sendLastCommand();
            else 
                finishScan();
        }
        else if (a_value == -3 && m_commandIdx > 0) {
            ++m_retry;
            
            // m_retry counts up, so the first -3 resends and a second one before any reply fails
            // the step. When the current query is 0900, sendLastCommand resends that same query.
            if (m_retry <= 1) {
                if (m_commandIdx < m_commands.size() - 1) 
                    sendCurrentCommand();
                else
                    sendLastCommand();
            }
            else
                super.fail(Logger.getCallerTag());
        }
        else
            super.fail(Logger.getCallerTag());
    }
    
    private void sendNoDataProbe() {
        ObdConnection conn = ObdConnection.getInstance();
        if (conn != null) {
            // m_noData is set to 0 before sending, so that onRawResponse treats the next reply as
            // the probe's answer rather than a block.
            m_noData = 0;
            ObdCommand dummy = new ObdCommand();
            dummy.setName("NODATAFOR0100");
            conn.sendCommand(dummy);
        } else 
            super.fail(Logger.getCallerTag());
    }
    
    private void sendCurrentCommand() {
        ObdConnection conn = ObdConnection.getInstance();
        if (conn != null) {
            conn.sendCommand(m_commands.get(m_commandIdx));
        } else 
            super.fail(Logger.getCallerTag());
    }
    
    private void sendLastCommand() {
        ObdConnection conn = ObdConnection.getInstance();

        if (conn != null) {
            // if there are commands that will be skipped here, then the return must be checked accordingly
            m_commandIdx = m_commands.size() - 1;
            conn.sendCommand(m_commands.get(m_commandIdx));
        } else 
            super.fail(Logger.getCallerTag());
    }
    
    private void finishScan() {
        // isSupported may clear flags in m_pids, so the flag array published below reflects the
        // consumption method it chose.
        boolean pidsok = isSupported();
        
        Logger.logDebug("m_pidMask: " + m_pidMask);
        Logger.logDebug("m_pidMask01: " + m_pidMask01);
        Logger.logDebug("m_pidMask09: " + m_pidMask09);
        
        if (pidsok) {
            // On success the three masks and both flag arrays are published to TripState before
            // the step succeeds.
            TripState.getTripRecord().setPidMasks(m_pidMask, m_pidMask01, m_pidMask09);
            TripState.setPrimaryFlags(m_pids.toArray(new Boolean[m_pids.size()]));
            TripState.setSecondaryFlags(m_pids09.toArray(new Boolean[m_pids09.size()]));
                        
            super.succeed(); // success ends here..
        }
        else {
            Logger.logWarning("PIDs not ok, step failed");
            LogbookService.showDialog(205);
            ServiceStatus.setNetworkStatus("Unsupported car", 2);
            super.fail(Logger.getCallerTag());            
        }
    }

    /**
     * Returns 0 if ok
     */
    private int checkResponse(String a_reply) {
        if ((m_commandIdx >= 0) && (m_commandIdx < m_commands.size())) {
            final String s_match = m_commands.get(m_commandIdx).getModel();

            // Prefix match: the reply must start with the query's expected header, for example "41
            // 00 ".
            if (a_reply.startsWith(s_match)) // Success, carry on..
                return 0;

            // if the message is not a new PID block, 7F 09 specifies that
            // the command was recognized as OBD II, but is not supported
            if (m_commandIdx == m_commands.size() - 1 && a_reply.startsWith("7F 09 ")){
                Logger.logWarning("0900 message responds NAK: " + a_reply);
                return -10;
            }
            else
                Logger.logDebug("Bad response(" + m_commandIdx + "): " + a_reply + " vs " + s_match);
        } else {
            Logger.logDebug("Bad msg index: " + m_commandIdx);
        }
        // -4 makes onRawResponse fail the step.
        return -4;
    }
    
    /**
     * Returns true if the next PID block is supported
     */ 
    private boolean parseResponse(String a_msg) {
        int bytes = 0;
        int byteIndex = 0;
        
        String cmdName = m_commands.get(m_commandIdx).getName();
        
        // bytes is the number of mask bytes read, and byteIndex is the PID number just before the
        // block's first PID, so 0120 fills PIDs 33 to 64. A scan starting at 0100 clears the mode
        // 01 masks, while 0900 clears only its own mask.
        if (cmdName.equals("0100")) {
            m_pidMask = "";
            m_pidMask01 = "";
            bytes = 4;
        }
        else if (cmdName.equals("0120")) {
            bytes = 4;
            byteIndex = 32;
        }
        else if (cmdName.equals("0140")) {
            bytes = 4;
            byteIndex = 64;            
        }
        else if (cmdName.equals("0160")) {
            bytes = 4;      
            byteIndex = 96;            
        }
        else if (cmdName.equals("0900")) {
            m_pidMask09 = "";
            bytes = 4;
        }
        else
            return false;
                
        String header = m_commands.get(m_commandIdx).getModel();
                
        ObdConnection oc = ObdConnection.getInstance();
        // Protocol 0 is used when no connection exists, which leaves no extra cut.
        int protoNum = (oc != null) ? oc.getProtocolNumber() : 0;
        
        int msgCutLen = 0;

        // For 0900 on protocols 1 to 5, three more characters after the header are skipped before
        // the mask bytes; protocols 6 to 10 cut nothing extra.
        if (cmdName.equals("0900"))
            switch (protoNum) {
                case 1:  
                case 2:
                case 3: 
                case 4:
                case 5:
                    msgCutLen = 3;
                    break;
                case 6:  
                case 7:          
                case 8:  
                case 9:  
                case 10: break;
            }
        
        // Keeps the text after the header, so "41 00 BE 1F A8 13 " becomes "BE 1F A8 13 ";
        // Math.min keeps the start within the string.
        a_msg = a_msg.substring(Math.min(a_msg.indexOf(header) + header.length() + msgCutLen, a_msg.length()));  // find the start of the relevant part, cut off the header
        
        String [] as_hexRespStrArr = a_msg.split(" ");
        // Fewer than four tokens cannot be parsed. The step fails here, and m_parseFailed stops
        // onRawResponse from sending more.
        if (as_hexRespStrArr.length < bytes) {
            Logger.logWarning("Convert failed, too few bytes, hexResp: " + a_msg);
            m_parseFailed = true;
            super.fail(Logger.getCallerTag());
            return false; // no further actions
        }
        
        boolean nextPidSupported = false;
        
        // The mask text drops spaces and keeps at most eight hex digits, so "BE 1F A8 13 " adds
        // "BE1FA813".
        a_msg = a_msg.replace(" ", "");
        a_msg = a_msg.substring(0, Math.min(8, a_msg.length())); // truncate just in case..
        m_pidMask += a_msg;
                                    
        if (cmdName.equals("0900"))
            m_pidMask09 = a_msg;
        else
            m_pidMask01 += a_msg;
            
        // Fill in the int based supported PIDs
        for (int x = 0; x < bytes; ++x){
            
            // A token that is not hex stops parsing and reports no next block. Flags from earlier
            // bytes stay set, and the masks already hold this block's text.
            IntParseResult parsed = AppUtils.parseIntResultRadix(as_hexRespStrArr[x], 16);            
            if (parsed.getSuccess() == false) {
                Logger.logDebug("Convert failed, mask: " + as_hexRespStrArr[x]);
                return false;
            } else {
                for (int y = 0; y < 8; ++y) {                    
                    // Bit 7 of byte x is the block's lowest PID. With byteIndex 0, bit 7 of byte 0
                    // is PID 1 and bit 0 of byte 3 is PID 32. 0xBE (10111110) as byte 0 marks PIDs
                    // 1, 3, 4, 5, 6 and 7 as supported.
                    final int pid = byteIndex + 1 + (x * 8) + y;
                                        
                    if (cmdName.equals("0900")) {
                        boolean flag = isBitSet(parsed.getValue(), 7 - y);
                        if (AppConfig.isVerboseLogging()) {
                            Logger.logDebug("0900 PID: " + String.format("0x%s", Integer.toHexString(pid).toUpperCase(Locale.US)) + " " + (flag ? "1" : "0"));
                        }
                        m_pids09.set(pid, flag);
                    }
                    else {
                        boolean flag = isBitSet(parsed.getValue(), 7 - y);
                        if (AppConfig.isVerboseLogging()) {
                            Logger.logDebug("0x00 PID: " + String.format("0x%s", Integer.toHexString(pid).toUpperCase(Locale.US)) + " " + (flag ? "1" : "0"));
                        }
                        m_pids.set(pid, flag);
                    }
                }          
                
                // Only the fourth byte decides: 0x13 ends in a set bit, so that byte in a 0100
                // reply leads on to 0120.
                if (x == 3) {
                    nextPidSupported = isBitSet(parsed.getValue(), 0); // lowest bit of the last byte marks support of the next PID block
                }
            }
        }
        
        if (nextPidSupported) {        
            Logger.logDebug("Case " + cmdName + " - next PIDs supported!");        
            return true;
        } else {
            Logger.logDebug("Case " + cmdName + " - next PIDs NOT supported!");
            return false;
        }        
    }
    
    private boolean isSupported() {
        // check all necessary pids available

        final boolean skipFuelTypeCheck = AppConfig.isFuelTypeCheckSkipped();        
        
        // Unless the fuel type check is skipped, the flag for PID 0x1C is cleared before
        // publishing.
        if (!skipFuelTypeCheck)
            m_pids.set(0x1C, false);
          
        // The consumption methods are tried in order, and the flags of PIDs the chosen method does
        // not need are cleared. For example, with 0x5E absent but 0x10 and 0x04 present, 0x0B and
        // 0x0F are cleared even if the car supports them.
        boolean ok0 = m_pids.get(0x5E); // engine fuel rate
        if (ok0) {
            m_pids.set(0x10, false);    // MAF air flow rate
            m_pids.set(0x0B, false);    // intake manifold pressure
            m_pids.set(0x0F, false);    // intake air temperature
            
            m_pids.set(0x04, false);    // engine load
        }
        else if (m_pids.get(0x10) && m_pids.get(0x04)) {
            ok0 = true;

            m_pids.set(0x0B, false);
            m_pids.set(0x0F, false);
        }
        else if (m_pids.get(0x0B) && m_pids.get(0x04) && m_pids.get(0x0F)) {        
            ok0 = true;
        }
        else {
            // With no method available, the fallback PIDs are cleared and the car is rejected
            // whatever the speed and RPM flags say.
            Logger.logWarning("None of consumption calculation methods supported!");
            ok0 = false;

            m_pids.set(0x0B, false);
            m_pids.set(0x0F, false);
            m_pids.set(0x04, false);
        }

        // vehicle speed and engine RPM are required
        boolean ok1 = m_pids.get(0x0D) && m_pids.get(0x0C) && ok0;

        return ok1;
    }
    
    private boolean isBitSet(int number, int location) {
        // Shifts without sign, then masks: isBitSet(0x13, 0) is true and isBitSet(0x13, 2) is
        // false.
        return ((number >>> location) & 1) == 1;
    }

    @Override
    public void onEvent(EventListener2.Event a_eventID, String a_value) {
    }

    @Override
    public String onDataSent(EventListener2.Event a_eventID) {
        return null;
    }
}
