/*
 * Drives the sign-in and profile screens against a local test backend that SignedInBackend starts,
 * and checks what ends up stored in the service's LooperServiceIpc and on the server. Each test
 * starts its own backend and tearDown stops it. The first test starts with start(false) and signs
 * in through the form. The others start with start(true) and rely on credentials already being
 * stored, because nothing in them enters any. Asynchronous results are polled with waitFor, and
 * server state is read back with backend.call on the backend's current cookie.
 */
package com.milerel.logbook.activity;

import static com.milerel.logbook.SignedInBackend.EMAIL;
import static com.milerel.logbook.SignedInBackend.PASSWORD;
import static com.milerel.logbook.SignedInBackend.tag;
import static com.milerel.logbook.SignedInBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.TextView;

import com.milerel.logbook.BoundApp;
import com.milerel.logbook.LooperServiceIpc;
import com.milerel.logbook.R;
import com.milerel.logbook.SignedInBackend;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.car.CarMakeDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Calendar;

/** Sign in and out, the re-sign-in at start and on an old session, and the profile, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private SignedInBackend backend;

    @After
    public void tearDown() throws Exception {
        // Runs after every test; every test assigns backend before doing anything else, so the
        // backend started by one test is always stopped before the next test starts its own.
        backend.stop();
    }

    @Test
    public void signInFromTheFormThenSignOutClearsTheStoredCredentials() throws Exception {
        // start(false) is the only case where the form's own sign-in must supply the credentials;
        // the IPC fetched next is the same object the activity writes into.
        backend = SignedInBackend.start(false);
        LooperServiceIpc ipc = ServiceBinder.getService();
        CredentialsActivity form = Robolectric.buildActivity(CredentialsActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.userName)).setText(EMAIL);
        ((EditText) form.findViewById(R.id.passWord)).setText(PASSWORD);
        form.findViewById(R.id.signInButton).performClick();

        // signed in once the driver is stored; the cars, makes and models follow
        assertTrue(waitFor(() -> shadowOf(form).peekNextStartedActivity() != null));
        // Reading with getNextStartedActivity consumes the intent that the peek above only waited
        // for.
        assertEquals(MainPagesActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertTrue(waitFor(form::isFinishing));
        assertTrue(ipc.isConfigured());
        assertEquals(EMAIL, ipc.getUserName());
        // backend.driverId is a String while the IPC keeps an int, so it is parsed before the two
        // are compared.
        assertEquals(Integer.parseInt(backend.driverId), ipc.getDriverId());
        // Makes and models arrive after the driver is stored, so their count is polled separately
        // rather than checked right away.
        assertTrue(waitFor(() -> CarMakeDao.getInstance(form).countMakes() > 0));

        // A fresh form opened after sign-in must prefill the stored email; that is the
        // precondition for the clear step below.
        CredentialsActivity again = Robolectric.buildActivity(CredentialsActivity.class).setup().get();
        assertEquals(EMAIL, ((EditText) again.findViewById(R.id.userName)).getText().toString());
        // action_clear does not clear anything by itself; the stored values are wiped only once
        // onPositiveClick confirms it.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
        again.onPositiveClick();
        assertFalse(ipc.isConfigured());
        // Clearing leaves empty strings rather than null, so these checks compare against "".
        assertEquals("", ipc.getUserName());
        assertEquals("", ipc.getPassword());
        assertEquals("", ipc.getSessionCookie());
        assertEquals("", ((EditText) again.findViewById(R.id.userName)).getText().toString());
    }

    @Test
    public void theMainScreenSignsInAgainWithTheStoredCredentials() throws Exception {
        backend = SignedInBackend.start(true);
        LooperServiceIpc ipc = ServiceBinder.getService();
        String unknown = "_drivelooper_session=unknown";
        // The cookie is stamped with the current time in seconds, so it is not stale by age; the
        // app still has to replace it, because the backend does not know it.
        ipc.setSessionCookie(unknown, System.currentTimeMillis() / 1000);

        Robolectric.buildActivity(MainPagesActivity.class).setup();
        // Passes only when the stored cookie has changed from the unknown one and is not empty,
        // meaning a new sign-in completed.
        assertTrue(waitFor(() -> !unknown.equals(ipc.getSessionCookie()) && !ipc.getSessionCookie().isEmpty()));
        // The backend client switches to the app's new cookie, so the /current_driver request
        // below succeeds only if that cookie is a live session for the same driver.
        backend.cookie = ipc.getSessionCookie();
        assertEquals(backend.driverId, tag(backend.call("GET", "/current_driver", null), "id"));
    }

    @Test
    public void profileLoadsAfterAnOldSessionIsRenewedAndSavesTheEdit() throws Exception {
        backend = SignedInBackend.start(true);
        // Time is in seconds here: the cookie set below is stamped now - 1741, one second past 29
        // minutes (29 × 60 = 1740), so the app must sign in again before the profile can load.
        long now = System.currentTimeMillis() / 1000;
        // Seeds the server-side profile so the screen has a known phone number and, through this
        // trip's looper_score of 80, a known score to show.
        backend.call("PUT", "/drivers/" + backend.driverId, "<driver><phone_number>555-1234</phone_number></driver>");
        backend.call("POST", "/trips", "<trip><trip_id>T-1</trip_id><driver_id>" + backend.driverId + "</driver_id><car_id>"
                + backend.carId + "</car_id><looper_score>80</looper_score><unixtime>" + now + "</unixtime><start_time>"
                + now + "</start_time></trip>");
        // the app's session is older than the 29 minutes it trusts, and the server no longer knows it
        ServiceBinder.getService().setSessionCookie("_drivelooper_session=old", now - 1741);

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        EditText phone = profile.findViewById(R.id.editTextPhoneNumber);
        // The phone field is the signal that the profile finished loading after the renewed
        // session; the name and score checks depend on that wait.
        assertTrue(waitFor(() -> phone.getText().toString().equals("555-1234")));
        // "Tester" is not set anywhere in this test, so it comes from the driver the backend
        // starts with.
        assertEquals("Tester", ((EditText) profile.findViewById(R.id.editTextName)).getText().toString());
        assertEquals("80", ((TextView) profile.findViewById(R.id.meterProfileScore)
                .findViewById(R.id.meterValueText)).getText().toString());

        ((EditText) profile.findViewById(R.id.editTextAddress)).setText("Main Street 1");
        // action_done sends the edit to the server; the wait below then reads /current_driver
        // until the new address appears in it.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(waitFor(() -> {
            try {
                // Exceptions from backend.call are rethrown as AssertionError, which ends the poll
                // with the cause instead of it counting as a false condition.
                return backend.call("GET", "/current_driver", null).contains("<address>Main Street 1</address>");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }

    @Test
    public void profileShowsTheDateOfBirthAndSavesThePickedOne() throws Exception {
        backend = SignedInBackend.start(true);
        Calendar born = Calendar.getInstance();
        // Setting the time to 12:00:00 puts the instant at noon local time, and the screen shows
        // it with the locale's date format.
        born.set(1990, Calendar.JUNE, 15, 12, 0, 0);
        // The server takes seconds, so the milliseconds are divided by 1000; the read-back below
        // multiplies by 1000 again.
        backend.call("PUT", "/drivers/" + backend.driverId, "<driver><date_of_birth>" + born.getTimeInMillis() / 1000
                + "</date_of_birth></driver>");

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        EditText dob = profile.findViewById(R.id.editTextDob);
        // The expected text is built with the same DateFormat the activity context uses, so the
        // check does not depend on the test locale.
        String shown = DateFormat.getDateFormat(profile).format(born.getTime());
        assertTrue(waitFor(() -> dob.getText().toString().equals(shown)));

        dob.performClick();
        // Idling lets the picker fragment's transaction commit; without it, findFragmentByTag
        // would find nothing.
        BoundApp.idle();
        ((ProfileActivity.DatePickerFragment) profile.getSupportFragmentManager().findFragmentByTag("datePicker"))
                .onDateSet(null, 1985, Calendar.MARCH, 20);
        // Only the date fields change; the earlier 12:00:00 stays, so the expected text is
        // formatted from the same time of day.
        born.set(1985, Calendar.MARCH, 20);
        assertEquals(DateFormat.getDateFormat(profile).format(born.getTime()), dob.getText().toString());

        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        Calendar saved = Calendar.getInstance();
        assertTrue(waitFor(() -> {
            try {
                String stored = tag(backend.call("GET", "/current_driver", null), "date_of_birth");
                saved.setTimeInMillis(Long.parseLong(stored) * 1000L);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Only year, month and day are compared, so whatever time of day the saved value
            // carries does not affect the result.
            return saved.get(Calendar.YEAR) == 1985 && saved.get(Calendar.MONTH) == Calendar.MARCH
                    && saved.get(Calendar.DAY_OF_MONTH) == 20;
        }));
    }
}
