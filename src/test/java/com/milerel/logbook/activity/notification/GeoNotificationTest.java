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
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.milerel.logbook.R;
import com.milerel.logbook.SignedInBackend;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;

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

/** Geo notifications: one created from an address, and the server's ones near the car raised and listed. */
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
        CarData car = new CarSyncManager().getCars().get(0);
        car.setReaderParams("ELM327", "OBD2", "00:11:22:33:44:55", "NoAES");
        new CarSyncManager().saveCar(car, false);
        // the car is near the operator's speed camera
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(60.1700);
        here.setLongitude(24.9390);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(provider, here);
        }
        assertTrue(LogbookService.enable());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void notificationCreatedAtAnAddressIsStoredOnTheServer() throws Exception {
        CreateNotificationActivity create = Robolectric.buildActivity(CreateNotificationActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.editTextTitle)).setText("Parking");
        ((EditText) create.findViewById(R.id.editTextContent)).setText("Free after six");
        ((EditText) create.findViewById(R.id.editTexStreetAddress)).setText("Mannerheimintie 1, Helsinki");
        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(waitFor(() -> create.getSupportFragmentManager().findFragmentByTag("addressSelect") != null));
        create.onPositiveClick();

        assertTrue(waitFor(create::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        String near = backend.call("GET", "/get_notifications?lon=24.941&lat=60.169&radius=1000", null);
        assertTrue(near, near.contains("<title>Parking</title>"));
    }

    @Test
    public void serverNotificationNearTheCarIsRaisedShownAndListed() throws Exception {
        Intent alarm = new Intent("com.milerel.logbook.LogbookService.BroadcastReceiver");
        // the service armed a proximity alert for the speed camera of the operator data
        assertTrue(waitFor(() -> PendingIntent.getBroadcast(app, 600, alarm, PendingIntent.FLAG_NO_CREATE) != null));

        app.sendBroadcast(new Intent(alarm).putExtra("com.milerel.logbook.uniqueId", 600)
                .putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        NotificationManager shown = app.getSystemService(NotificationManager.class);
        assertTrue(waitFor(() -> shadowOf(shown).getAllNotifications().size() == 1));

        NotificationsListActivity list = Robolectric.buildActivity(NotificationsListActivity.class).setup().get();
        ListView rows = list.findViewById(android.R.id.list);
        TextView title = rows.getAdapter().getView(0, null, rows).findViewById(R.id.notificationTitle);
        assertEquals("Speed camera", title.getText().toString());
        // the hit went back to the server as the notification's event
        assertTrue(waitFor(() -> {
            try {
                return backend.call("PUT", "/notification_event/", "<notification_events/>").contains("Speed camera");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }

    /** Robolectric's Geocoder shadow answers only the listener form; this one answers the name lookup the screen makes */
    @Implements(Geocoder.class)
    public static class ShadowNameGeocoder {
        @Implementation
        protected static boolean isPresent() {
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
