package com.milerel.logbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milerel.backend.BackendServer;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.request.CommandMessage;
import com.milerel.logbook.request.SignInRequest;
import com.milerel.logbook.service.LogbookService;

import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: the stand-in backend on a free port holding one account with one car, the service bound
 * (BoundApp), and, if asked, the app signed in through its own SignInRequest with the credentials stored
 * the way the sign-in screen stores them.
 */
public final class SignedInBackend {

    public static final String EMAIL = "driver@example.com";
    public static final String PASSWORD = "secret123";

    public final BackendServer server;
    public ServiceController<LogbookService> service;
    public String driverId;
    public String carId;
    /** The session cookie of the test's own calls */
    public String cookie;
    public int status;

    private SignedInBackend(BackendServer server) {
        this.server = server;
    }

    public static SignedInBackend start(boolean signIn) throws Exception {
        SignedInBackend b = new SignedInBackend(BackendServer.start(0));
        System.setProperty("milerel.baseUrl", b.server.getBaseUrl());
        b.call("POST", "/accounts", "<account><email>" + EMAIL + "</email><password>" + PASSWORD
                + "</password><password_confirmation>" + PASSWORD + "</password_confirmation><name>Tester</name></account>");
        b.call("POST", "/users/sign_in", "<user><email>" + EMAIL + "</email><password>" + PASSWORD + "</password></user>");
        b.driverId = tag(b.call("GET", "/current_driver", null), "id");
        b.carId = tag(b.call("POST", "/cars", "<car><make>Audi</make><model>A4</model><plate>ABC-123</plate>"
                + "<fuel_type>2</fuel_type></car>"), "id");
        b.service = BoundApp.bind();
        if (signIn) {
            List<Integer> commands = new CopyOnWriteArrayList<>();
            SignInRequest request = new SignInRequest();
            request.addObserver((o, message) -> commands.add(((CommandMessage) message).getCommand()));
            request.startSignIn(EMAIL, PASSWORD);
            waitFor(() -> commands.contains(2) || commands.contains(4));
            assertEquals(List.of(3, 2), commands);
            ServiceBinder.getService().setUserName(EMAIL);
            ServiceBinder.getService().setPassword(PASSWORD);
        }
        return b;
    }

    public void stop() throws Exception {
        BoundApp.release(service);
        BoundApp.idle();
        server.stop();
        System.clearProperty("milerel.baseUrl");
    }

    /** Idles the main looper until the condition holds or 10 s have passed; returns the condition */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            BoundApp.idle();
        }
        return condition.getAsBoolean();
    }

    public static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** One request to the backend with the test's session cookie; asserts success */
    public String call(String method, String path, String body) throws Exception {
        String reply = send(method, path, body);
        assertTrue(reply, status < 300);
        return reply;
    }

    /** One request to the backend with the test's session cookie; the status goes to {@link #status} */
    public String send(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        String set = c.getHeaderField("Set-Cookie");
        if (set != null) {
            cookie = set.split(";", 2)[0];
        }
        status = c.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(bytes);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
