/*
 * Completes HTTP requests off the handler's thread: handleMessage takes a ResponseHolder from the
 * message, records either its error text or its connection, keeps its listener, and starts a
 * low-priority ResponseThread. That thread reads the status code and body, stores the session
 * cookie on success or clears it after a 401 or a status of 500 and above, hands the listener
 * either an error list or an input stream, then closes the stream and disconnects. The errors,
 * listener and connection fields are shared between handleMessage and the worker, which reads them
 * after it starts.
 */
package com.milerel.logbook.service.protocol;

import android.os.Handler;
import android.os.Message;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.service.xml.ResponseParser;
import com.milerel.logbook.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import static com.milerel.logbook.util.AppUtils.isNullOrEmpty;
import static com.milerel.logbook.util.AppUtils.nowSeconds;
import static com.milerel.logbook.util.AppUtils.parseInt;

class RequestHandler extends Handler {

    private List<String> errors = new ArrayList<>(3);
    private final RequestHost session;
    private ResponseListener listener;
    private HttpURLConnection connection;

    RequestHandler(RequestHost session) {
        this.session = session;
    }

    @Override
    public void handleMessage(Message inputMessage) {
        // Each message starts with an empty error list, so errors from an earlier request are not
        // reported again.
        errors.clear();
        ResponseHolder message = (ResponseHolder) inputMessage.obj;
        // A holder with error text records it as the only error and leaves connection as it was;
        // otherwise the holder's connection is the one the worker reads.
        if(message.getMessage() != null) {
            errors.add(message.getMessage());
        } else {
            connection = message.getConnection();
        }
        listener = message.getListener();
        // The worker runs at minimum priority so network reads yield to other threads.
        ResponseThread t = new ResponseThread();
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private void logMask(int a_mask) {
        if(AppConfig.isDebugMode()) {
            Logger.logDebug("a_mask: " + a_mask);
        }
    }

    private class ResponseThread extends Thread {
        private String errorMessage = "Unknown network error!";
        private InputStream responseStream;

        @Override
        public void run() {
            LooperThread thread = new LooperThread();
            int code = 0;
            int size = 0;
            boolean success = false;
            if(connection != null) {
                try {
                    code = connection.getResponseCode();
                } catch (IOException e) {
                    Logger.logDebug("Exception " + e.getLocalizedMessage());
                    // After an IOException the status is asked for once more; if that also fails,
                    // code stays 0 and errorMessage carries the exception text.
                    try {
                        code = connection.getResponseCode();
                    } catch (Exception e1) {
                        errorMessage = "Exception " + e1.getLocalizedMessage();
                    }
                }
                try {
                    // The content length is -1 when the server gives none; readBody then starts
                    // with room for 100 bytes.
                    size = connection.getContentLength();
                    responseStream = new BufferedInputStream(connection.getInputStream());
                } catch (IOException e) {
                    errorMessage = "IOException " + e.getLocalizedMessage();
                } catch (Exception e) {
                    errorMessage = "Exception " + e.getLocalizedMessage();
                } finally {
                    // HttpURLConnection throws from getInputStream on error statuses, so the body
                    // is read from the error stream instead.
                    if (responseStream == null) {
                        responseStream = new BufferedInputStream(connection.getErrorStream());
                    }
                }
                // Only 200 and 201 count as success; 204 or 302, for example, go through
                // handleFailure.
                success = code == HttpURLConnection.HTTP_OK ||
                        code == HttpURLConnection.HTTP_CREATED;
                if (success) {
                    String header = connection.getHeaderField("Set-Cookie");
                    if (!isNullOrEmpty(header) && header.startsWith("_drivelooper_session=")) {
                        // A header "_drivelooper_session=abc; path=/" is cut at the first
                        // semicolon, keeping "_drivelooper_session=abc" with the current time in
                        // seconds.
                        String[] cookie = header.split(";", 2);
                        if(cookie.length > 0 && session != null) {
                            session.setCookie(cookie[0], nowSeconds());
                        }
                    }
                    header = connection.getHeaderField("Postman");
                    if(!isNullOrEmpty(header) && !header.equals("0"))
                        logMask(parseInt(header));
                }
            } else {
                // Without a connection the request is reported as status 502, which also clears
                // the cookie in handleFailure.
                code = 502;
            }
            if(!success) {
                handleFailure(size, code);
            }
            if (listener != null) {
                if (!success || !errors.isEmpty()) {
                    listener.onErrors(code, errors);
                } else {
                    // In debug mode the body is read into memory so it can be logged and still
                    // handed to the listener; otherwise the listener gets the live stream and must
                    // finish reading before onData returns, since the stream is closed right
                    // after.
                    if(AppConfig.isDebugMode()) {
                        byte[] body = readBody(size);
                        logStream(new ByteArrayInputStream(body));
                        listener.onData(new ByteArrayInputStream(body));
                    } else {
                        listener.onData(responseStream);
                    }
                }
            }
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    Logger.logWarning(e.getMessage());
                }
                responseStream = null;
            }
            if(connection != null) {
                connection.disconnect();
                connection = null;
            }
            thread.quit2();
            thread.loop();
        }

        private void handleFailure(int size, int code) {
            byte[] body = readBody(size);
            // The body is parsed for errors only when no error text came with the message; if the
            // parser yields none, errorMessage is the fallback.
            if(errors.isEmpty()) {
                ResponseParser parser = new ResponseParser(new ByteArrayInputStream(body));
                errors = parser.collectErrors(errors);
                if (errors.isEmpty()) {
                    errors.add(errorMessage);
                }
            }
            // Status 401, or 500 and above, clears the stored session cookie.
            if ((code == HttpURLConnection.HTTP_UNAUTHORIZED || code >= HttpURLConnection.HTTP_INTERNAL_ERROR) && session != null) {
                session.setCookie("", 0);
            }
            logStream(new ByteArrayInputStream(body));
        }

        private byte[] readBody(int size) {
            // Bytes are read one at a time and the stream is closed in finally, so the response
            // can be read only once.
            List<Byte> elements = new ArrayList<>(size < 0 ? 100 : size);
            try {
                int b;
                if (responseStream != null) {
                    b = responseStream.read();
                    while (b > -1) {
                        elements.add((byte) b);
                        b = responseStream.read();
                    }
                }
            } catch (IOException e) {
                Logger.logWarning("IOException" + e.getMessage());
            } finally {
                try {
                    if (responseStream != null) {
                        responseStream.close();
                    }
                } catch (IOException e) {
                    Logger.logWarning("IOException" + e.getMessage());
                }
            }
            byte[] result = new byte[elements.size()];
            for (int i = 0; i < elements.size(); ++i) {
                result[i] = elements.get(i);
            }
            elements.clear();
            return result;
        }

        private void logStream(InputStream stream) {
            BufferedReader reader = null;
            try {
                // Closing the reader in finally also closes the stream passed in.
                reader = new BufferedReader(new InputStreamReader(stream));
                String line;
                for (line = reader.readLine(); line != null; line = reader.readLine()) {
                    Logger.logDebug(line);
                }
            } catch (IOException e) {
                Logger.logWarning("IOException" + e.getMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Logger.logWarning("IOException" + e.getMessage());
                    }
                }
            }
        }
    }
}
