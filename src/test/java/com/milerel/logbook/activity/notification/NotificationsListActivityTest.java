/*
 * Checks that the notifications list screen shows what the bound logbook service reports, and that
 * tapping a row sends the service the right calls. A dynamic proxy plays the service interface: it
 * serves one notification and records every other call in calls. The proxy is wrapped in a Binder,
 * registered with Robolectric for LogbookService, and polled until ServiceBinder holds it. Only
 * then is the activity built, so it finds a bound service when it loads its rows.
 */
package com.milerel.logbook.activity.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.milerel.logbook.LooperServiceIpc;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.notification.Notification2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is a method name, followed by its argument when the call had exactly one, e.g.
     * "markNotificationDismissed 7"; the click assertions search this list.
     */
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() {
        // Releases the binding with zero delay so the proxy bound here does not leak into the next
        // test.
        ServiceBinder.scheduleRelease(app, 0);
    }

    /** A service binder holding one notification; other calls answer defaults and are recorded */
    private void bindServiceWithOneNotification() throws InterruptedException {
        Notification2 notification = new Notification2();
        notification.setId(7);
        notification.setTitle("Road works");
        notification.setBody("<b>Lane</b> closed");
        Object ipc = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { LooperServiceIpc.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "listNotificationIds": return Collections.singletonList("7");
                        case "getNotificationContents": return notification.toStringList();
                        default:
                            // A call with zero or several arguments is recorded as its bare name,
                            // so only one-argument calls can match the "name id" strings asserted
                            // below.
                            calls.add(method.getName() + (args != null && args.length == 1 ? " " + args[0] : ""));
                            Class<?> type = method.getReturnType();
                            if (type == boolean.class) {
                                return false;
                            }
                            // Primitive return types need a non-null value, because a proxy
                            // returning null for int, long or boolean throws NullPointerException
                            // on unboxing.
                            return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                    }
                });
        ServiceBinder.scheduleRelease(app, 0); // drops a binding an earlier test left behind
        Binder binder = new Binder();
        // With the interface attached, queryLocalInterface for this descriptor returns the proxy
        // itself, so the calls reach the handler without parceling.
        binder.attachInterface((LooperServiceIpc) ipc, "com.milerel.logbook.LooperServiceIpc");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LogbookService.class), binder);
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // time so the posted service connection can run. It stops as soon as ServiceBinder has a
        // service and ends silently on timeout, leaving the assertions to fail.
        for (int i = 0; i < 500 && ServiceBinder.getService() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listsTheServiceNotificationsAndMarksOneRead() throws InterruptedException {
        bindServiceWithOneNotification();
        NotificationsListActivity activity = Robolectric.buildActivity(NotificationsListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);

        // One row, because listNotificationIds returned the single id "7".
        assertEquals(1, list.getAdapter().getCount());
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.notificationTitle);
        assertEquals("Road works", title.getText().toString());

        // Both calls must carry id 7, which the click takes from the notification shown in row 0.
        shadowOf(list).performItemClick(0);
        assertTrue(calls.contains("markNotificationDismissed 7"));
        assertTrue(calls.contains("scheduleExistingNotification 7"));
    }
}
