/*
 * Runs an adapter set-up sequence over the shared ObdConnection. tick registers this object as the
 * connection's callback, builds the command list once, and sends the first command. Each raw reply
 * is matched against the current command's expected prefix: a match moves to the next command, and
 * the step succeeds after the last one. A mismatch resends the same command until the retry budget
 * taken from that command runs out, and then the step fails. Error codes retry only the first
 * command, and any parsed data or value callback fails the step.
 */
package com.milerel.logbook.service.state;

import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ObdConnection.ObdCallback;
import com.milerel.logbook.service.data.ObdCommand;
import com.milerel.logbook.util.Logger;
import com.milerel.protocol.ParsedResponse;

import java.util.ArrayList;
import java.util.List;

public class ObdInitializer extends ReadTask implements ObdCallback, EventListener2 {

    private List<ObdCommand> m_commands;

    /**
     * Index of the command awaiting a reply. It is -1 until tick sends the first command, and
     * checkResponse treats any index outside the list as an error.
     */
    private int m_commandIdx = -1;
    /**
     * Remaining sends for the current command. It is loaded from getEngineSize of each command
     * when that command is first sent, and decremented before each resend.
     */
    private int m_retry;

    public ObdInitializer(ReaderCallback a_callback) {
        super.init(a_callback);
    }

    @Override
    public void onText(String a_text) {
    }

    @Override
    public void tick() {
        ObdConnection conn = ObdConnection.getInstance();
        if (conn != null) {
            conn.setCallback(this);
            
            // The list is built only on the first tick; later ticks reuse it and restart from the
            // first command.
            if (m_commands == null) {
                /* Initialization commands and their expected replies */
                m_commands = new ArrayList <ObdCommand>();
                
                // "***" accepts any reply
                m_commands.add(new ObdCommand("ATZ", "***", "3000", "500", "3"));   // Reset
                
                // Others respond with "OK" in the end ..
                m_commands.add(new ObdCommand("ATE0", "OK", "3000", "100", "6"));   // Echo off
                m_commands.add(new ObdCommand("ATL0", "OK", "3000", "0", "3"));     // Linefeed Off, Settings: 0: off, 1: on
                
                m_commands.add(new ObdCommand("ATSTBB", "OK", "3000", "0", "3"));   // Set response timeout (0xBB)
                
                m_commands.add(new ObdCommand("FINDPROTOCOL", "OK", "10000", "0", "0"));
            }

            sendFirstCommand(conn);
        } else {
            Logger.logDebug("No OBD init messages!");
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
    public void onValue(int a_error, int a_reply) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(a_error));
        super.fail(Logger.getCallerTag());
    }

    @Override
    public void onRawResponse(String a_msg) {
        ObdConnection conn = ObdConnection.getInstance();
        int ret = checkResponse(a_msg);
        if (ret == 0) {
            // The pre-increment moves to the next command. Once the index passes the end, or no
            // connection exists, the sequence counts as complete and the step succeeds.
            if (++m_commandIdx < m_commands.size() && conn != null) {
                m_retry = m_commands.get(m_commandIdx).getEngineSize();
                conn.sendCommand(m_commands.get(m_commandIdx));
            } else {
                super.succeed();
            }
        } else {
            // Pre-decrement: with a budget of 3, a failing command is sent, resent twice, and the
            // third mismatch fails the step.
            if (--m_retry > 0 && conn != null) {
                conn.sendCommand(m_commands.get(m_commandIdx));
            } else {
                super.fail(Logger.getCallerTag());
            }
        }
    }

    @Override
    public void onDataReceived(ParsedResponse a_values) {
        super.fail(Logger.getCallerTag());
    }

    /** @param a_value might be error code */
    @Override
    public void onErrorCode(int a_value) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(a_value));

        ObdConnection conn = ObdConnection.getInstance();
        // Only the first command is retried on an error code, using the same budget as mismatched
        // replies; an error on any later command fails the step at once.
        if (m_commandIdx == 0 && --m_retry > 0 && conn != null)
            conn.sendCommand(m_commands.get(m_commandIdx)); /* try again */
        else
            super.fail(Logger.getCallerTag());
    }

    private void sendFirstCommand(ObdConnection a_conn) {
        m_commandIdx = 0;

        m_retry = m_commands.get(m_commandIdx).getEngineSize();
        a_conn.sendCommand(m_commands.get(m_commandIdx));
    }

    /**
     * Returns 0 if ok
     */
    private int checkResponse(String reply) {
        // check received message
        if ((m_commandIdx >= 0) && (m_commandIdx < m_commands.size())) {
            // getModel holds the command's expected reply prefix.
            String s_match = m_commands.get(m_commandIdx).getModel();

            // Commands whose expected text begins with "***" pass with any reply, so the first
            // command succeeds on whatever the adapter answers.
            if (s_match.startsWith("***") == true) { // Ignore response
                return 0;
            }

            if (reply.startsWith(s_match) == true) {
                return 0; // match
            } else {
                Logger.logDebug("Bad response for " + m_commands.get(m_commandIdx).getName() + ": " + reply + " vs " + s_match);
            }
        } else {
            Logger.logDebug("Bad msg index: " + m_commandIdx);
        }
        // Any non-zero result makes onRawResponse resend the command or fail the step.
        return -4; // error
    }

    @Override
    public void onEvent(EventListener2.Event a_eventID, String a_value) {
    }

    @Override
    public String onDataSent(EventListener2.Event a_eventID) {
        return null;
    }
}
