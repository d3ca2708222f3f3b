/*
 * Maps the server's reply to a data send onto DataSendCallback, tagging each result with the
 * operation last set through onOperation. Any reply body counts as sent, and some error replies
 * are treated as sent as well.
 */
package com.milerel.logbook.service.request;

import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.io.InputStream;
import java.util.List;

/**
 * Reports the server's response to a data send request to the callback.
 */
public class DataSendResponseHandler implements ResponseListener {
    private final DataSendCallback callback;
    private Operation requestType = Operation.NONE;

    DataSendResponseHandler(DataSendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onOperation(Operation op) {
        requestType = op;
    }

    @Override
    public void onData(InputStream stream) {
        callback.onDataSent(requestType);
    }

    @Override
    public void onErrors(int errorCode, List<String> messages) {
        Logger.logDebug("a_code: " + errorCode + ", reason: " + messages.get(0));
        if (errorCode == 400) {
            // A 400 carries a message, a reason id and an id list. For example, messages x, 2002
            // and "4, 9" give a failure with code 2002 and ids {4, 9}, and reason 2003 counts as
            // sent. Other reason ids, or fewer than three messages, fall through to a plain
            // failure with code 400.
            if (messages.size() >= 3) {
                int reasonId = AppUtils.parseInt(messages.get(1));
                Logger.logDebug("reasonId: " + reasonId);
                switch (reasonId) {
                    case 2001:
                    case 2002: int[] ids = parseIds(messages.get(2)); callback.onDataSendFailed(requestType, reasonId, ids); return;
                    case 2003: callback.onDataSent(requestType); return;
                };
            }
        }
        else if (errorCode == 422) {
            callback.onDataSent(requestType);
            return;
        }

        callback.onDataSendFailed(requestType, errorCode, null);
    }

    private int[] parseIds(String data) {
        // Ids must be separated by exactly a comma and one space.
        String[] strings = data.split(", ");
        int[] res = new int[strings.length];
        for (int i = 0; i < res.length; ++i) res[i] = AppUtils.parseInt(strings[i]);
        return res;
    }
}
