/*
 * Tests ServiceBinder's connection to LogbookService in three cases: a first bind, a rebind after
 * onConnectionLost, and a new bind after the system refused one. The binder and ServiceConnector
 * keep static state shared across tests. setUp and tearDown therefore release it with
 * scheduleRelease(app, 0), and setUp also clears the connector's private connecting flag by
 * reflection. Binding runs on a background thread with a callback on the main looper, so the tests
 * poll getService while sleeping and idling the looper.
 */
package com.milerel.logbook.activity.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.milerel.logbook.LooperServiceIpc;
import com.milerel.logbook.ServiceConnector;
import com.milerel.logbook.service.LogbookService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ServiceBinderTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private ServiceController<LogbookService> service;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // A bind left pending by an earlier test's application never completes here
        ServiceBinder.scheduleRelease(app, 0);
        // The field is private and static, shared by every test in the same JVM, so it is reset
        // through reflection to false.
        Field connecting = ServiceConnector.class.getDeclaredField("connecting");
        connecting.setAccessible(true);
        ((AtomicBoolean) connecting.get(null)).set(false);
    }

    @After
    public void tearDown() {
        ServiceBinder.scheduleRelease(app, 0);
        // Null when the refused-bind test fails before a service is built, so destroy is only
        // called on a created controller.
        if (service != null) {
            service.destroy();
        }
    }

    /** Waits for the connector's bind thread and the connection callback on the main looper */
    private LooperServiceIpc awaitService() throws InterruptedException {
        // 500 rounds of 10 ms give about 5 seconds; if the bind never completes, null is returned
        // and the caller's assertNotNull fails.
        for (int i = 0; i < 500 && ServiceBinder.getService() == null; i++) {
            // The sleep lets the connector's bind thread run, and idle then delivers the
            // connection callback it posted to the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ServiceBinder.getService();
    }

    @Test
    public void bindsTheServiceAndAnswersItsIpc() throws InterruptedException {
        service = Robolectric.buildService(LogbookService.class).create();
        Intent intent = new Intent(app, LogbookService.class);
        // Robolectric returns this binder to bindService calls for that component, so the
        // connector receives a live service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LogbookService.class), service.get().onBind(intent));

        LooperServiceIpc ipc = awaitService();

        assertNotNull(ipc);
        assertTrue(ipc.isRunning());
        // A round trip through the IPC: the value written is read back unchanged.
        ipc.setDriverId(42, "Driver");
        assertEquals(42, ipc.getDriverId());
        // Binding also started the service, which Robolectric records as a started service.
        assertEquals(LogbookService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void rebindsAfterTheConnectionIsLost() throws InterruptedException {
        service = Robolectric.buildService(LogbookService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LogbookService.class), service.get().onBind(new Intent(app, LogbookService.class)));
        assertNotNull(awaitService());

        // After the loss no new binder is registered, so the second wait passing shows the binder
        // reconnects by itself.
        ServiceBinder.onConnectionLost();

        assertNotNull(awaitService());
    }

    @Test
    public void bindsAgainAfterTheSystemRefusedABind() throws InterruptedException {
        CountDownLatch refused = new CountDownLatch(1);
        // This context refuses every bind, and the latch counts down when the attempt arrives,
        // which may come from the connector's own thread.
        ServiceBinder.ensureStarted(new ContextWrapper(app) {
            @Override
            public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
                refused.countDown();
                return false;
            }
        });
        assertTrue(refused.await(5, TimeUnit.SECONDS));
        // Clears the state the refused bind left behind before a real binder is made available.
        ServiceBinder.scheduleRelease(app, 0);
        service = Robolectric.buildService(LogbookService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LogbookService.class), service.get().onBind(new Intent(app, LogbookService.class)));

        // the app asks again, as checkConnected does, until the service is bound
        for (int i = 0; i < 500 && ServiceBinder.getService() == null; i++) {
            // Each call asks the binder to bind again if it is not connected; the loop stops as
            // soon as getService is non-null, at most 500 times.
            ServiceBinder.getInstance().checkConnected();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("not bound again after a refused bind", ServiceBinder.getService());
    }
}
