/*
 * Drives a sequence of commands over ObdConnection and reports the outcome to a DtcTaskListener. A
 * subclass fills its command list and sets m_mode in startRead or startClear. The connection's
 * onText callback then sends the first command, and each accepted reply, raw text or parsed
 * packet, moves m_index forward. Any rejected reply, error code or value callback ends the task as
 * failed. After the last command, READ reports done, while CLEAR first asks the bound service to
 * clear stored markers and messages.
 */
package com.milerel.logbook.service.state;

import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.util.Logger;
import com.milerel.protocol.ParsedResponse;

public abstract class DtcTask implements ObdConnection.ObdCallback {
    private final DtcTaskListener m_owner;
    protected TaskMode m_mode = TaskMode.NONE;
    /**
     * The index is -1 before any start. Subclasses set it to 0 when they build the command list,
     * and sendNext raises it after each accepted reply.
     */
    protected int m_index = -1;

    public DtcTask(DtcTaskListener a_owner) {
        m_owner = a_owner;
    }

    public void reset() {
        // Only the index is reset; m_mode keeps its last value, so finish still reports against
        // the previous mode.
        m_index = -1;
    }

    @Override
    public void onValue(int a_code, int a_value) {
        Logger.logWarning("a_error: " + ErrorMessages.describeCode(a_code));
        finish();
    }

    public abstract void startRead();

    public abstract void startClear();

    protected abstract int count();

    protected abstract void sendCurrent();

    @Override
    public void onText(String a_model) {
        // With an empty list nothing is sent, and the failure callback for the current mode fires.
        if (count() > 0) {
            sendCurrent();
        } else {
            Logger.logDebug("No messages!");
            finish();
        }
    }

    @Override
    public void onRawResponse(String a_text) {
        int code = checkResponse(a_text);
        if (code == 0) {
            sendNext();
        } else {
            finish();
        }
    }

    protected abstract int checkResponse(String a_text);

    protected void finish() {
        // Only READ reports a read failure; CLEAR and NONE both report a clear failure.
        if (m_mode == TaskMode.READ) {
            m_owner.onReadFailed();
        } else {
            m_owner.onClearFailed();
        }
    }

    @Override
    public void onDataReceived(ParsedResponse a_resp) {
        int code = checkPacket(a_resp);
        if (code == 0) {
            sendNext();
        } else {
            finish();
        }
    }

    protected abstract int checkPacket(ParsedResponse a_resp);

    /**
     * For example, with five commands, accepted replies at indexes 0 to 4 raise m_index to 5. That
     * equals count, so the completion branch runs instead of another send.
     */
    private void sendNext() {
        m_index++;
        if (m_index < count()) {
            sendCurrent();
        } else {
            switch (m_mode) {
                case READ: {
                    m_owner.onReadDone();
                    break;
                }
                case CLEAR: {
                    try {
                        // If this call throws, the connection is treated as lost and the clear is
                        // reported as failed, and the return skips onClearDone.
                        ServiceBinder.getService().clearMarkersAndMessages();
                    } catch (Exception ex) {
                        Logger.logWarning("Exception: " + ex.getMessage());
                        ServiceBinder.onConnectionLost();
                        m_owner.onClearFailed();
                        return;
                    }
                    m_owner.onClearDone();
                    break;
                }
                default:
                    break;
            }

        }
    }

    @Override
    public void onErrorCode(int a_code) {
        Logger.logDebug("a_error: " + ErrorMessages.describeCode(a_code));
        finish();
    }

    @Override
    public void onFinished() {
    }

    public interface DtcTaskListener {
        public void onReadDone();

        public void onReadFailed();

        public void onClearDone();

        public void onClearFailed();
    }

    public enum TaskMode {
        NONE,
        READ,
        CLEAR
    }
}
