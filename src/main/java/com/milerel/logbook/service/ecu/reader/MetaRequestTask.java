/*
 * Tries to obtain a VIN over the OBD connection when the trip has none yet and secondary flag 1 is
 * set, and stores it in the trip record. The constructor builds one enable request with a timeout
 * of 3000. Each tick resets the index and the finished flag, registers this task as the connection
 * callback, sends the request and schedules a 1000 debounce. Every response callback sets
 * finished, which keeps onTimeout from resending. Only a parsed response that carries ObdData, for
 * a request whose code matches the GET command built from 68, succeeds; error codes, raw text and
 * values all fail the task.
 */
package com.milerel.logbook.service.ecu.reader;

import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.data.DataRequest;
import com.milerel.logbook.service.state.EventListener2;
import com.milerel.logbook.service.state.ReadTask;
import com.milerel.logbook.util.Debouncer;
import com.milerel.logbook.util.Logger;
import com.milerel.protocol.ByteUtil;
import com.milerel.protocol.DeviceProtocol;
import com.milerel.protocol.ObdData;
import com.milerel.protocol.Packet;
import com.milerel.protocol.ParsedResponse;

import java.util.ArrayList;
import java.util.List;

public class MetaRequestTask extends ReadTask implements Debouncer.TimeoutListener,
    ObdConnection.ObdCallback, EventListener2 {

  /**
   * Holds the single request built in the constructor; requestIndex selects it and stays -1 until
   * the first tick.
   */
  private final List<DataRequest> requests = new ArrayList<>();
  private int requestIndex = -1;
  /**
   * Set by stop and by every response callback; onTimeout checks it before resending.
   */
  private boolean finished;

  public MetaRequestTask(ReaderCallback callback) {
    init(callback);
    DeviceProtocol protocol = new DeviceProtocol();
    List<Byte> request = protocol.buildEnableRequest();
    int timeOut = 3000;
    requests.add(new DataRequest(request, timeOut, 0, protocol.getBuilder()));
  }

  @Override
  public void tick() {
    requestIndex = 0;
    finished = false;
    // Skips the request and succeeds at once when a VIN is already stored or secondary flag 1 is
    // not set.
    if (!TripState.getTripRecord().hasVinSet()) {
      if (TripState.getSecondaryFlag(1)) {
        ObdConnection service = ObdConnection.getInstance();
        if (service != null) {
          service.setCallback(this);
          service.sendRequest(requests.get(requestIndex));
          // On timeout, onTimeout resends the same request unless the task has finished by then.
          new Debouncer(this).schedule(1000);
        } else {
          // Without a connection instance nothing can be sent, so the tick fails at once.
          fail(Logger.getCallerTag());
        }
      } else {
        succeed();
      }
    } else {
      succeed();
    }
  }

  @Override
  public void stop() {
    finished = true;
    abort();
  }

  @Override
  public void onValue(int a_instruction, int a_code) {
    Logger.logDebug("a_error: " + ErrorMessages.describeCode(a_instruction));
    finished = true;
    fail(Logger.getCallerTag());
  }

  @Override
  public void onRawResponse(String a_desc) {
    Logger.logWarning("Not meta response: " + a_desc);
    finished = true;
    fail(Logger.getCallerTag());
  }

  @Override
  public void onFinished() {
  }

  @Override
  public void onText(String a_text) {
  }

  @Override
  public void onDataReceived(ParsedResponse a_e) {
    finished = true;
    // requestIndex is -1 only before the first tick, so this rejects a response that arrives
    // before any request was sent.
    if ((requestIndex > -1)
        && requests.get(requestIndex).getCode()
        == ByteUtil.encodeCommand(68, Packet.Action.GET)) {
      String data = extractPayload(a_e);
      // A null response or a payload that is not ObdData gives null here and falls through to
      // failure.
      if (data != null) {
        TripState.getTripRecord().setVin(data);
        succeed();
        return;
      }
    }
    fail(Logger.getCallerTag());
  }

  @Override
  public String onDataSent(Event a_type) {
    return null;
  }

  @Override
  public void onEvent(Event a_type, String a_data) {
  }

  @Override
  public void onErrorCode(int a_errorCode) {
    Logger.logDebug("a_error: " + ErrorMessages.describeCode(a_errorCode));
    finished = true;
    fail(Logger.getCallerTag());
  }

  // implement TimeoutListener
  @Override
  public void onTimeout(int a_us) {
    Logger.logWarning("a_interval: " + a_us);
    // A result has already arrived or stop has run, so nothing is resent.
    if (finished) {
      return;
    }
    // Resends the request at requestIndex; if there is no connection the retry is dropped, and
    // this method schedules no further timeout.
    ObdConnection service = ObdConnection.getInstance();
    if (service != null) {
      service.setCallback(this);
      service.sendRequest(requests.get(requestIndex));
    }
  }

  private String extractPayload(ParsedResponse a_object) {
    String result = null;
    if (a_object != null) {
      if (a_object.getPayload() instanceof ObdData) {
        result = ((ObdData) a_object.getPayload()).getVin();
      } else {
        Logger.logWarning("Unprocessed response, type: " + a_object.getType());
      }
    }
    return result;
  }
}
