/*
 * Binds the real service and checks how its broadcasts and IPC callbacks appear on the main
 * screen's pages and in the status bar. Most values go in through static LogbookService send
 * methods and the shared TripState status. tearDown resets the total distance to 0, so the value
 * from one test does not leak into the next. Notifications are looked up by the ids these tests
 * expect, and tap returns the intent behind a notification's content PendingIntent.
 */
package com.milerel.logbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.milerel.logbook.BoundApp;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.car.TroubleCodesActivity;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.TripState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What the running service shows: the live pages of the main screen and the status-bar notifications */
@RunWith(RobolectricTestRunner.class)
public class ServiceBroadcastsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<LogbookService> service;

    @Before
    public void setUp() throws Exception {
        service = BoundApp.bind();
    }

    @After
    public void tearDown() throws Exception {
        TripState.getTripStatus().setTotalDistance(0);
        BoundApp.release(service);
    }

    /**
     * Throws if no notification with that id is posted, so tests call it only after the broadcast
     * that creates the notification.
     */
    private Intent tap(int id) {
        return shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
    }

    @Test
    public void thePagesShowTheLiveValuesAndStatusLinesThatTheServiceSends() {
        MainPagesActivity main = Robolectric.buildActivity(MainPagesActivity.class).setup().get();
        // The distance is set before the broadcasts; the page expects 12345 shown as 12.345, a
        // division by 1000.
        TripState.getTripStatus().setTotalDistance(12345);

        LogbookService.sendSpeedRpmBroadcast(87, 2100, 0, 0);
        // The duration/odometer broadcast is what makes the page show the distance just set.
        LogbookService.sendDurationOdoBroadcast(0, 0);
        BoundApp.idle();

        String shown = BoundApp.texts(main.getWindow().getDecorView());
        // Texts are joined with newlines, so "\n87\n" matches the speed as a text of its own and
        // not as part of another number.
        assertTrue(shown, shown.contains("\n87\n"));
        assertTrue(shown, shown.contains(String.format(main.getString(R.string.trip_odo_float), 12.345f)));

        // Passing null for the text at the range reset must remove the status line shown before.
        ServiceBinder.getService().onRangeChanged(2, "Beacon", "Near your car"); // a status line, then its reset
        BoundApp.idle();
        assertTrue(BoundApp.texts(main.getWindow().getDecorView()).contains("Near your car"));
        ServiceBinder.getService().onRangeChanged(0, "Beacon", null);
        BoundApp.idle();
        assertFalse(BoundApp.texts(main.getWindow().getDecorView()).contains("Near your car"));
    }

    @Test
    public void recordingAndTripOnNotificationsOpenTheApp() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        BoundApp.saveCar("ELM327", "OBD2", "00:11:22:33:44:55", "NoAES");
        ServiceBinder.getService().setDriverId(5, "Driver");
        // Car, driver, location and Bluetooth are all set before this call, so enableService can
        // return true.
        assertTrue(ServiceBinder.getService().enableService()); // enables recording

        Notification recording = shadowOf(notifications).getNotification(4369);
        assertEquals(app.getText(R.string.service_notification_enabled).toString(),
                recording.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the recording notification opens the app at SplashActivity.
        assertEquals(SplashActivity.class.getName(), tap(4369).getComponent().getClassName());

        TripState.getTripStatus().setTotalDistance(12345);
        // A speed broadcast during recording switches the same notification, id 4369, to the trip
        // title; no second notification is posted.
        LogbookService.sendSpeedRpmBroadcast(50, 2000, 0, 0);

        Notification trip = shadowOf(notifications).getNotification(4369);
        assertEquals(app.getText(R.string.service_notification_has_obd_trip).toString(),
                trip.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Only the start is checked: "12.3" is 12345 divided by 1000, shown with fewer digits than
        // the page's format.
        assertTrue(trip.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("12.3"));
    }

    @Test
    public void troubleCodesNotificationOpensTheTroubleCodes() {
        LogbookService.sendTroubleCodesBroadcast(2);
        assertEquals(TroubleCodesActivity.class.getName(), tap(4373).getComponent().getClassName());

        // A count of 0 removes the trouble-codes notification instead of updating it.
        LogbookService.sendTroubleCodesBroadcast(0);
        assertNull(shadowOf(notifications).getNotification(4373));
    }
}
