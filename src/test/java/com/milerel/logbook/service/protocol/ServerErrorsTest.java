/*
 * Runs the app's request code against a signed-in backend that is started before each test and
 * stopped after it, and checks how server refusals and a missing network surface. A profile save
 * with no active network shows the network snackbar. An unknown session cookie is cleared once the
 * profile screen loads. A trip is created and gets a server id, while a repeat and a trip for a
 * car the account lacks fail with their codes. Each step polls with waitFor until the asynchronous
 * result appears.
 */
package com.milerel.logbook.service.protocol;

import static com.milerel.logbook.SignedInBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.milerel.logbook.LooperServiceIpc;
import com.milerel.logbook.R;
import com.milerel.logbook.SignedInBackend;
import com.milerel.logbook.activity.ProfileActivity;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;
import com.milerel.logbook.service.request.DataSendCallback;
import com.milerel.logbook.service.request.TripsRequest;
import com.milerel.logbook.service.trip.TripSummary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The server's refusals and a lost network, as the app's request classes handle them. */
@RunWith(RobolectricTestRunner.class)
public class ServerErrorsTest {

    private SignedInBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = SignedInBackend.start(true);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    @Test
    public void profileSaveWithNoNetworkShowsTheNetworkMessage() throws Exception {
        // The network is only cut after the profile has loaded the name "Tester", so the load
        // itself still succeeds.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        EditText name = profile.findViewById(R.id.editTextName);
        assertTrue(waitFor(() -> name.getText().toString().equals("Tester")));
        // Setting the active network info to null makes the connectivity check report no network.
        shadowOf(profile.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(waitFor(() -> profile.findViewById(com.google.android.material.R.id.snackbar_text) != null));
        assertEquals(profile.getString(R.string.common_send_fail_check_network),
                ((TextView) profile.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void aSessionTheServerRefusesIsCleared() throws Exception {
        LooperServiceIpc ipc = ServiceBinder.getService();
        // The second argument is the current time in seconds.
        ipc.setSessionCookie("_drivelooper_session=forgotten", System.currentTimeMillis() / 1000);

        Robolectric.buildActivity(ProfileActivity.class).setup();
        // An empty cookie string means the refused session was cleared.
        assertTrue(waitFor(() -> ipc.getSessionCookie().isEmpty()));
    }

    @Test
    public void aCreatedTripGetsItsServerIdAndRefusedTripsTheirCodes() throws Exception {
        // A copy-on-write list lets the test thread poll size while callbacks append from
        // whichever thread calls them.
        List<String> results = new CopyOnWriteArrayList<>();
        DataSendCallback callback = new DataSendCallback() {
            @Override
            public void onDataSent(Operation operation) {
                results.add(operation + " sent");
            }

            @Override
            public void onDataSendFailed(Operation operation, int errorCode, int[] filterSequences) {
                results.add(operation + " " + errorCode);
            }
        };
        TripSummary trip = TripState.getTripRecord();
        trip.setName("T-9");
        // The backend's car and driver ids are strings, so they are parsed to the ints the trip
        // takes.
        trip.setCarId(Integer.parseInt(backend.carId));
        trip.setDriverId(Integer.parseInt(backend.driverId));
        // The start time is given in seconds as a string.
        trip.setStartTime(String.valueOf(System.currentTimeMillis() / 1000));

        assertTrue(new TripsRequest(callback).createTrip(trip));
        assertTrue(waitFor(() -> results.size() == 1));
        // A positive server id shows that the first create succeeded and was stored on the trip.
        assertTrue(trip.getServerId() > 0);
        // the same trip again, then a trip of a car the account doesn't have
        new TripsRequest(callback).createTrip(trip);
        assertTrue(waitFor(() -> results.size() == 2));
        trip.setName("T-10");
        trip.setCarId(999);
        // Only the name and car change here; the other fields stay as they were set for the first
        // trip.
        new TripsRequest(callback).createTrip(trip);
        assertTrue(waitFor(() -> results.size() == 3));
        // The order is fixed, because each request waits for one more result before the next one
        // is sent.
        assertEquals(List.of("CREATE_TRIP sent", "CREATE_TRIP -7", "CREATE_TRIP -9"), results);
    }
}
