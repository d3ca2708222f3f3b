/*
 * Runs geo notifications against a SignedInBackend started in setUp, where the driver's first car
 * gets reader params and recording is enabled. The first test creates a notification from an
 * address, which the ShadowNameGeocoder resolves to fixed coordinates, and then finds it on the
 * server near them. The second feeds a position to the current trip's DataSink until a proximity
 * alarm exists, fires the alarm broadcast, and waits for the shown notification and the
 * server-side event. It then checks the list row and the size of the image loaded from the server.
 * The service works asynchronously, so waitFor polls each condition.
 */
package com.milerel.logbook.activity.notification;

import static com.milerel.logbook.SignedInBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.milerel.logbook.R;
import com.milerel.logbook.SignedInBackend;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.notification.DataSink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Geo notifications: one created from an address, and the server's ones near the car raised and listed with their images. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeoNotificationTest.ShadowNameGeocoder.class)
public class GeoNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SignedInBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = SignedInBackend.start(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // recording on, with the signed-in driver's car and its dongle: the service's notifications run while it records
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // Relies on the signed-in driver having at least one car on the backend.
        CarData car = new CarSyncManager().getCars().get(0);
        car.setReaderParams("ELM327", "OBD2", "00:11:22:33:44:55", "NoAES");
        new CarSyncManager().saveCar(car, false);
        // Asserted here so a service that never started shows up in setUp rather than as a later
        // timeout.
        assertTrue(LogbookService.enable());
    }

    @After
    public void tearDown() throws Exception {
        // Stopped after each test, so every test starts from a fresh backend.
        backend.stop();
    }

    @Test
    public void notificationCreatedAtAnAddressIsStoredOnTheServer() throws Exception {
        CreateNotificationActivity create = Robolectric.buildActivity(CreateNotificationActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.editTextTitle)).setText("Parking");
        ((EditText) create.findViewById(R.id.editTextContent)).setText("Free after six");
        ((EditText) create.findViewById(R.id.editTexStreetAddress)).setText("Mannerheimintie 1, Helsinki");
        // The done action sends the entered address to the geocoder, and the screen then shows the
        // "addressSelect" choice.
        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(waitFor(() -> create.getSupportFragmentManager().findFragmentByTag("addressSelect") != null));
        // Accepts the single address the geocoder shadow returned.
        create.onPositiveClick();

        // Creation goes through the service and server, so the screen's finish is awaited.
        assertTrue(waitFor(create::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The query centre lies within a few thousandths of a degree of the geocoder's 60.1699,
        // 24.9384, so the new item falls inside the search.
        String near = backend.call("GET", "/get_notifications?lon=24.941&lat=60.169&radius=1000", null);
        assertTrue(near, near.contains("<title>Parking</title>"));
    }

    @Test
    public void serverNotificationNearTheCarIsRaisedShownAndListed() throws Exception {
        Intent alarm = new Intent("com.milerel.logbook.LogbookService.BroadcastReceiver");
        // the recording's location step hands the car's position, near the operator's speed camera, to the
        // service's notifications on each tick; the service arms a proximity alert for the camera
        DataSink sink = LogbookService.getCurrentTrip();
        assertTrue(waitFor(() -> {
            // FLAG_NO_CREATE returns null unless a matching broadcast with request code 600 is
            // already registered, so this detects the armed alert without creating one.
            if (PendingIntent.getBroadcast(app, 600, alarm, PendingIntent.FLAG_NO_CREATE) != null) {
                return true;
            }
            // Each poll hands in the position again and requeues the sink's work, since the alert
            // is armed only by a later tick.
            sink.setLastLocation(60.1700, 24.9390);
            sink.requeueSelected();
            return false;
        }));

        // the car enters the alert's area (again, where a refetch from the server replaced the item meanwhile)
        NotificationManager shown = backend.service.get().getSystemService(NotificationManager.class);
        assertTrue(waitFor(() -> {
            // Mimics the proximity alert LocationManager sends, with id 600 and the entering flag;
            // it is repeated until notification 4372 shows, in case a refetch replaced the item.
            app.sendBroadcast(new Intent(alarm).putExtra("com.milerel.logbook.uniqueId", 600)
                    .putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(shown).getNotification(4372) != null;
        }));

        // the next ticks send the hit back to the server as the notification's event
        assertTrue(waitFor(() -> {
            sink.requeueSelected();
            try {
                // The response to an empty event list is searched for the camera's title, showing
                // that the hit reached the server.
                return backend.call("PUT", "/notification_event/", "<notification_events/>").contains("Speed camera");
            } catch (Exception e) {
                // call throws checked exceptions, which the lambda cannot pass on, so they are
                // wrapped.
                throw new AssertionError(e);
            }
        }));
        NotificationsListActivity list = Robolectric.buildActivity(NotificationsListActivity.class).setup().get();
        ListView rows = list.findViewById(android.R.id.list);
        // The row is taken from the adapter directly, so no layout pass is needed.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Speed camera", ((TextView) row.findViewById(R.id.notificationTitle)).getText().toString());
        // the HTML body's image comes from the server, 40 x 20 pixels scaled to eight lines of text
        TextView body = row.findViewById(R.id.notificationText);
        // The first ImageSpan in the body holds the drawable that the server image is loaded into.
        Drawable image = ((Spanned) body.getText()).getSpans(0, body.length(), ImageSpan.class)[0].getDrawable();
        // Height is eight times the text size; for a text size of 14 it is 112, and with the 40 x
        // 20 source the width is 224.
        int height = Math.round(body.getTextSize() * 8);
        // The image arrives asynchronously, and its bounds change only once it is loaded, so the
        // height is awaited.
        assertTrue(waitFor(() -> image.getBounds().height() == height));
        assertEquals(2 * height, image.getBounds().width());
    }

    /** Robolectric's Geocoder shadow answers only the listener form; this one answers the name lookup the screen makes */
    @Implements(Geocoder.class)
    public static class ShadowNameGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder present, so the screen proceeds to the name lookup.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, name);
            address.setLatitude(60.1699);
            address.setLongitude(24.9384);
            return Collections.singletonList(address);
        }
    }
}
