/*
 * Starts a deferred HTTP request once it is itself notified as a ResponseListener. When onData is
 * called, the incoming stream is ignored and a GET, POST, PUT or DELETE request is started for the
 * method name given at construction, with the wrapped listener receiving that request's reply.
 * Errors that reach this router are logged and forwarded to the same listener unchanged.
 */
package com.milerel.logbook.service.request;

import com.milerel.logbook.service.protocol.DeleteRequest;
import com.milerel.logbook.service.protocol.GetRequest;
import com.milerel.logbook.service.protocol.PostRequest;
import com.milerel.logbook.service.protocol.PutRequest;
import com.milerel.logbook.service.protocol.RequestHost;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.util.Logger;

import java.io.InputStream;
import java.util.List;

/**
 * Router that decides what kind of requests to create based on the given parameters.
 */
public class RequestRouter implements ResponseListener {
    private final String method;
    private final String url;
    private final String body;
    private final ResponseListener listener;
    private final RequestHost options;

    public RequestRouter(String method, String url, String body, ResponseListener listener, RequestHost options) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.listener = listener;
        this.options = options;
    }

    @Override
    public void onOperation(Operation op) { }

    @Override
    public void onData(InputStream stream) {
        // Method names must match exactly, so "get" in lowercase only logs a warning and no
        // request or listener call follows.
        switch (method) {
            case "GET":
                new GetRequest(url, listener, options).start();
                break;
            case "POST":
                new PostRequest(url, body, listener, options).start();
                break;
            case "PUT":
                new PutRequest(url, body, listener, options).start();
                break;
            case "DELETE":
                // DELETE carries the body as well.
                new DeleteRequest(url, body, listener, options).start();
                break;
            default:
                Logger.logWarning("Bad method: " + method);
        }
    }

    @Override
    public void onErrors(int errorCode, List<String> messages) {
        Logger.logDebug("a_code: " + errorCode + ", reason: " + messages.get(0));
        // Because the wrapped listener receives errors here and from its own request, it handles
        // both through one error path.
        listener.onErrors(errorCode, messages);
    }

}
