/*
 * Runs sign-up and sign-in through SignUpRequest and SignInRequest against a BackendServer started
 * for each test, with the milerel.baseUrl system property pointing at it. Each request reports its
 * steps to an observer that queues them as CommandMessage values. next() takes them one at a time,
 * pumping the main looper while it waits. The tests check the order of command numbers, then the
 * driver id, the configured state and the car makes left behind.
 */
package com.milerel.logbook.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.milerel.backend.BackendServer;
import com.milerel.logbook.BoundApp;
import com.milerel.logbook.LooperServiceIpc;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.feed.model.TripSnapshot;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.car.CarMakeDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Sign-up and sign-in through the app's request classes against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class SignUpRequestTest {

    private static final String EMAIL = "driver@example.com";
    private static final String PASSWORD = "secret123";

    private final Application app = ApplicationProvider.getApplicationContext();
    private final BlockingQueue<CommandMessage> messages = new LinkedBlockingQueue<>();
    private ServiceController<LogbookService> service;
    private BackendServer backend;
    private LooperServiceIpc ipc;

    @Before
    public void setUp() throws Exception {
        // The server starts first because its base URL is only known once it runs. That URL goes
        // into the property before the service is bound.
        backend = BackendServer.start(0);
        System.setProperty("milerel.baseUrl", backend.getBaseUrl());
        service = BoundApp.bind();
        // ServiceBinder gives the interface of the service that was just bound; a null here means
        // the binding did not complete.
        ipc = ServiceBinder.getService();
        assertNotNull(ipc);
    }

    @After
    public void tearDown() {
        BoundApp.release(service);
        backend.stop();
        // Clearing the property keeps a later test class from being sent to this server after it
        // has stopped.
        System.clearProperty("milerel.baseUrl");
    }

    /** The next command the request chain reports; the chain runs on its own threads. */
    private CommandMessage next() throws InterruptedException {
        // This polls at most 1000 times with a 10 ms sleep, about 10 seconds plus the looper work,
        // and stops as soon as a message is queued. Idling the main looper on each round lets any
        // part of the chain posted there run.
        for (int i = 0; i < 1000 && messages.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        CommandMessage message = messages.poll();
        assertNotNull("no reply from the request chain", message);
        return message;
    }

    @Test
    public void signUpThenSignInStoresTheDriverAndTheCarCatalogue() throws InterruptedException {
        ipc.setUserName(EMAIL);
        ipc.setPassword(PASSWORD);
        SignUpRequest signUp = new SignUpRequest();
        // The observer casts every update to CommandMessage. Sign-in below adds its messages to
        // the same queue, so they are read in the order they arrive.
        signUp.addObserver((o, message) -> messages.add((CommandMessage) message));
        signUp.startSignUp(EMAIL, PASSWORD);

        assertEquals(2, next().getCommand()); // account created
        assertEquals(3, next().getCommand()); // signed in, driver stored
        assertEquals(2, next().getCommand()); // cars, makes and models synced
        assertTrue(ipc.getDriverId() > 0);
        assertTrue(CarMakeDao.getInstance(app).countMakes() > 0);

        // Clearing the driver id makes the service unconfigured again, so isConfigured can only
        // turn true if the following sign-in stores the driver anew.
        ipc.clearDriverId();
        assertFalse(ipc.isConfigured());
        SignInRequest signIn = new SignInRequest();
        signIn.addObserver((o, message) -> messages.add((CommandMessage) message));
        signIn.startSignIn(EMAIL, PASSWORD);

        assertEquals(3, next().getCommand());
        assertEquals(2, next().getCommand());
        assertTrue(ipc.isConfigured());
    }

    @Test
    public void signInWithAWrongPasswordReportsTheServerText() throws InterruptedException {
        SignInRequest signIn = new SignInRequest();
        signIn.addObserver((o, message) -> messages.add((CommandMessage) message));
        signIn.startSignIn(EMAIL, "wrong-password");

        CommandMessage message = next();
        // A refusal arrives as command 4. Its payload is a TripSnapshot holding the status 401 in
        // its first field and the server's message as its label.
        assertEquals(4, message.getCommand());
        TripSnapshot error = (TripSnapshot) message.getPayload();
        assertEquals(401, error.getFirst());
        assertEquals("Invalid email or password.", error.getLabel());
    }
}
