/*
 * Supplies the command lists for a diagnostic trouble code task run over the shared OBD
 * connection. Read and clear both start with the same five-command setup sequence, and clear then
 * adds four identical "04" commands. The DtcTask base walks m_index through the list, calling
 * sendCurrent for each step and checkResponse on each raw reply. Parsed packets are never
 * accepted, so the task only moves forward on text replies.
 */
package com.milerel.logbook.service.state;

import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.data.ObdCommand;
import com.milerel.logbook.util.Logger;
import com.milerel.protocol.ParsedResponse;

import java.util.ArrayList;
import java.util.List;

public class BtDtcTask extends DtcTask {
    /**
     * initCommands rebuilds this list on each start, so the same task object can be reused for a
     * read after a clear.
     */
    private final List<ObdCommand> m_commands = new ArrayList<ObdCommand>();

    public BtDtcTask(DtcTaskListener a_owner) {
        super(a_owner);
    }

    @Override
    public void startRead() {
        m_mode = TaskMode.READ;
        initCommands();
    }

    @Override
    public void startClear() {
        m_mode = TaskMode.CLEAR;
        initCommands();
        // The four identical entries are sent one after another, and each must get an accepted
        // reply before the next goes out.
        m_commands.add(new ObdCommand("04", "44", "5000", "0", "0"));
        m_commands.add(new ObdCommand("04", "44", "5000", "0", "0"));
        m_commands.add(new ObdCommand("04", "44", "5000", "0", "0"));
        m_commands.add(new ObdCommand("04", "44", "5000", "0", "0"));
    }

    @Override
    protected int count() {
        return m_commands.size();
    }

    @Override
    protected void sendCurrent() {
        ObdConnection con = ObdConnection.getInstance();
        if (con != null) {
            // The task registers itself as the connection's callback before every send, so replies
            // come back here even if another component took the callback in between.
            con.setCallback(this);
            if (m_index < m_commands.size()) {
                con.sendCommand(m_commands.get(m_index));
            } else {
                // An index past the end of the list, or a missing connection, ends the task as
                // failed through onErrorCode.
                onErrorCode(-12);
            }
        } else {
            onErrorCode(-12);
        }
    }

    @Override
    protected int checkResponse(final String a_text) {
        if (m_index < 0 || m_index >= m_commands.size()) {
            Logger.logDebug("Bad msg index: " + m_index);
            return -4;
        }
        final String model = m_commands.get(m_index).getModel();
        // A model that starts with "***" accepts any reply. Otherwise the reply must start with
        // the model or have it right after a carriage return, so "X\rOK" matches the model "OK".
        if (model.startsWith("***") || a_text.startsWith(model) || a_text.endsWith("\r" + model)) {
            return 0;
        }
        Logger.logDebug("Bad response for "
                + m_commands.get(m_index).getName() + ": " + a_text + " vs " + model);
        return -4;
    }

    @Override
    protected int checkPacket(ParsedResponse a_resp) {
        // Every parsed packet gets a non-zero code, which makes DtcTask finish the task as failed.
        return -12;
    }

    private void initCommands() {
        m_commands.clear();
        // The index is set to 0 rather than -1 so that the first sendCurrent sends the first
        // entry.
        m_index = 0;
        m_commands.add(new ObdCommand("ATZ", "***", "3000", "500", "3"));
        m_commands.add(new ObdCommand("ATE0", "OK", "3000", "100", "6"));
        m_commands.add(new ObdCommand("ATL0", "OK", "3000", "0", "3"));
        m_commands.add(new ObdCommand("ATSTBB", "OK", "3000", "0", "3"));
        m_commands.add(new ObdCommand("FINDPROTOCOL", "OK", "10000", "0", "0"));
    }
}
