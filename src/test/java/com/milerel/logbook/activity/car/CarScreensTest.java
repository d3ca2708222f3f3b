/*
 * Exercises the car list, car form, fuelling form and list, and trouble-code screens against a
 * local BackendServer and a bound LogbookService. setUp starts the server on a free port and
 * points the app at it through the milerel.baseUrl property. It then signs up and signs in through
 * call, which keeps the session cookie, creates one car, and hands the same cookie to the service
 * so the app and the test act as one user. Screens load over real HTTP on other threads, so the
 * helpers loop with short sleeps and main-looper idling until rows, spinners or saves show up.
 */
package com.milerel.logbook.activity.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Menu;
import android.widget.AbsSpinner;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.milerel.backend.BackendServer;
import com.milerel.logbook.BoundApp;
import com.milerel.logbook.LooperServiceIpc;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.LogbookService;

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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The car list, the fuellings list and the trouble codes, fed by the stand-in backend and the service. */
@RunWith(RobolectricTestRunner.class)
public class CarScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LogbookService> service;
    private BackendServer backend;
    /**
     * Name=value pair from the last Set-Cookie header. It stays null until the first response that
     * sets one, so the sign-up request goes without a cookie.
     */
    private String cookie;
    /**
     * Server id of the car made in setUp, kept as text and parsed where an int extra is compared.
     */
    private String carId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port. Its base URL is read back both for the app's
        // property and for call.
        backend = BackendServer.start(0);
        System.setProperty("milerel.baseUrl", backend.getBaseUrl());
        call("POST", "/accounts", "<account><email>cars@example.com</email><password>secret123</password>"
                + "<password_confirmation>secret123</password_confirmation><name>Tester</name></account>");
        call("POST", "/users/sign_in", "<user><email>cars@example.com</email><password>secret123</password></user>");
        carId = tag(call("POST", "/cars", "<car><make>Audi</make><model>A4</model><plate>ABC-123</plate>"
                + "<fuel_type>2</fuel_type></car>"), "id");

        service = BoundApp.bind();
        // The session time is passed in seconds since the epoch.
        ServiceBinder.getService().setSessionCookie(cookie, System.currentTimeMillis() / 1000);
    }

    @After
    public void tearDown() {
        ServiceBinder.scheduleRelease(app, 0);
        service.destroy();
        backend.stop();
        // Cleared so a later test does not reach this stopped server.
        System.clearProperty("milerel.baseUrl");
    }

    @Test
    public void listShowsTheServerCarsAndARowOpensTheCar() throws Exception {
        CarListActivity list = Robolectric.buildActivity(CarListActivity.class).setup().get();
        View row = firstRow(list.findViewById(R.id.recyclerCars));
        assertNotNull("no car row", row);
        assertEquals("Audi A4", text(row, R.id.carName));
        assertEquals("ABC-123", text(row, R.id.carDetail));

        row.performClick();
        // Robolectric records the started intent instead of launching the activity, so the target
        // class and car id can be checked.
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(CarEditActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Integer.parseInt(carId), opened.getIntExtra("com.milerel.logbook.carId", 0));
    }

    @Test
    public void addedCarIsCreatedOnTheServer() throws Exception {
        // A carId of 0 opens the form for a new car.
        CarEditActivity edit = openForm(new Intent(app, CarEditActivity.class).putExtra("com.milerel.logbook.carId", 0));
        Spinner makes = edit.findViewById(R.id.spinnerMake);
        makes.setSelection(position(makes, "Volvo"));
        // Idling lets the make selection fill the model spinner before a model is picked.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner models = edit.findViewById(R.id.spinnerModel);
        models.setSelection(1);
        // The model is read from the adapter, so the assert does not depend on what the model list
        // contains.
        String model = (String) models.getAdapter().getItem(1);
        ((EditText) edit.findViewById(R.id.editTextLicensePlate)).setText("XYZ-987");
        ((EditText) edit.findViewById(R.id.editTextMileage)).setText("5000");
        shadowOf(Looper.getMainLooper()).idle();

        String cars = save(edit, "XYZ-987");
        assertTrue(cars, cars.contains("<make>Volvo</make><model>" + model + "</model>"));

        // the stored car now carries the server's id, which the reader choice is kept under
        shadowOf(Looper.getMainLooper()).idle();
        edit.onOptionsItemSelected(((Toolbar) edit.findViewById(R.id.actionToolbar)).getMenu().findItem(R.id.action_reader));
        Intent reader = shadowOf(edit).getNextStartedActivity();
        assertEquals(ReaderTypeActivity.class.getName(), reader.getComponent().getClassName());
        // The new car's id is taken from the list XML, where <id> comes just before <make>. It
        // must equal the id sent to the reader screen.
        Matcher created = Pattern.compile("<id>(\\d+)</id><make>Volvo</make>").matcher(cars);
        assertTrue(created.find());
        assertEquals(created.group(1), String.valueOf(reader.getIntExtra("com.milerel.logbook.carId", 0)));
    }

    @Test
    public void editedCarIsUpdatedOnTheServer() throws Exception {
        CarListActivity list = Robolectric.buildActivity(CarListActivity.class).setup().get();
        firstRow(list.findViewById(R.id.recyclerCars)).performClick();
        // The intent started by the list row is replayed, so the form opens for the existing car.
        CarEditActivity edit = openForm(shadowOf(list).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.editTextLicensePlate)).setText("NEW-456");

        String cars = save(edit, "NEW-456");
        // The old plate must be gone, which shows the car was updated in place rather than added a
        // second time.
        assertTrue(cars, cars.contains("<id>" + carId + "</id><make>Audi</make><model>A4</model>")
                && cars.contains("<plate>NEW-456</plate>") && !cars.contains("ABC-123"));
    }

    @Test
    public void addedFuellingIsStoredOnTheServerForTheCar() throws Exception {
        // Loading the car list first stores the cars that the fuelling form offers. The returned
        // row is not used.
        firstRow(Robolectric.buildActivity(CarListActivity.class).setup().get().findViewById(R.id.recyclerCars));

        AddFuellingActivity add = Robolectric.buildActivity(AddFuellingActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.editTextFuelCost)).setText("60.50");
        ((EditText) add.findViewById(R.id.editTextFuelVolume)).setText("40.25");
        ((EditText) add.findViewById(R.id.editTextFuellingMileage)).setText("12345");
        Menu menu = ((Toolbar) add.findViewById(R.id.actionToolbar)).getMenu();
        add.onOptionsItemSelected(menu.findItem(R.id.action_done));
        // Up to 300 rounds of a 10 ms sleep and an idle, about 3 s, for the save to answer and
        // finish the activity.
        for (int i = 0; i < 300 && !add.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(add.isFinishing());
        String stored = call("GET", "/fuellings/recent_fuellings/99999999", null);
        // Prefix matches such as "<sum>60.5" accept whatever trailing digits the server writes
        // after the value.
        assertTrue(stored, stored.contains("<car_id>" + carId + "</car_id>") && stored.contains("<mileage>12345")
                && stored.contains("<volume>40.25") && stored.contains("<sum>60.5"));
    }

    @Test
    public void editedFuellingShowsItsFuelTypeAndTheListFollowsTheChosenCar() throws Exception {
        String petrolCar = tag(call("POST", "/cars", "<car><make>Audi</make><model>A6</model><plate>PET-5</plate>"
                + "<fuel_type>5</fuel_type></car>"), "id");
        call("POST", "/cars", "<car><make>Volvo</make><model>V70</model><plate>DSL-1</plate><fuel_type>1</fuel_type></car>");
        // The fuelling is dated one day (86400 s) back and belongs to the petrol-only car.
        call("POST", "/fuellings", "<fuelling><car_id>" + petrolCar + "</car_id><mileage>12345</mileage>"
                + "<full_tank>true</full_tank><pa_type>3</pa_type><sum>60.5</sum><volume>40.25</volume>"
                + "<unix_time>" + (System.currentTimeMillis() / 1000 - 86400) + "</unix_time></fuelling>");
        // The car list is loaded so that the form's car spinner can offer both new cars.
        firstRow(Robolectric.buildActivity(CarListActivity.class).setup().get().findViewById(R.id.recyclerCars));
        FuellingsActivity fuellings = Robolectric.buildActivity(FuellingsActivity.class).setup().get();
        firstRow(fuellings.findViewById(R.id.recycler)).performClick();
        AddFuellingActivity edit = Robolectric.buildActivity(AddFuellingActivity.class,
                shadowOf(fuellings).getNextStartedActivity()).setup().get();

        // the petrol-only car's stored fuel type (3) is the one shown
        Spinner fuelTypes = edit.findViewById(R.id.spinnerFuelType);
        // The stored type is expected to show as entry 1 of the petrol-only texts.
        assertEquals(app.getResources().getStringArray(R.array.fuel_types_just_petrol_texts)[1],
                String.valueOf(fuelTypes.getSelectedItem()));

        // choosing the diesel car brings the diesel list
        Spinner cars = edit.findViewById(R.id.spinnerCar);
        cars.setSelection(position(cars, "Volvo V70"));
        // Idling lets the car spinner's selection swap the fuel-type adapter before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getResources().getStringArray(R.array.fuel_types_just_diesel_texts).length,
                fuelTypes.getAdapter().getCount());
    }

    @Test
    public void fuellingsListShowsEachValueAndARowIsDeleted() throws Exception {
        long time = System.currentTimeMillis() / 1000 - 86400;
        call("POST", "/fuellings", "<fuelling><car_id>" + carId + "</car_id><mileage>12345</mileage>"
                + "<full_tank>true</full_tank><pa_type>2</pa_type><sum>60.5</sum><volume>40.25</volume>"
                + "<unix_time>" + time + "</unix_time></fuelling>");
        // the car list stores the cars that name the fuelling's car
        firstRow(Robolectric.buildActivity(CarListActivity.class).setup().get().findViewById(R.id.recyclerCars));

        FuellingsActivity fuellings = Robolectric.buildActivity(FuellingsActivity.class).setup().get();
        View row = firstRow(fuellings.findViewById(R.id.recycler));
        assertNotNull("no fuelling row", row);
        // The row shows the car name, the volume in litres and the mileage in km. The cost is only
        // checked to begin with two decimals, leaving its suffix open.
        assertEquals("Audi A4", text(row, R.id.zeroRow));
        assertEquals("40.25 l", text(row, R.id.firstRow2));
        assertEquals("12345 km", text(row, R.id.secondRow2));
        assertTrue(text(row, R.id.firstRow1).startsWith("60.50 "));

        // the row opens the fuelling for editing, where it is deleted
        row.performClick();
        AddFuellingActivity edit = Robolectric.buildActivity(AddFuellingActivity.class,
                shadowOf(fuellings).getNextStartedActivity()).setup().get();
        // Confirms the delete straight away, without opening it through the menu first. Afterwards
        // no fuelling may remain on the server.
        edit.onPositiveClick();
        for (int i = 0; i < 300 && !edit.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(edit.isFinishing());
        assertFalse(call("GET", "/fuellings/recent_fuellings/99999999", null).contains("<fuelling>"));
    }

    @Test
    public void troubleCodesShowTheServiceCodesAndACodeIsLookedUp() {
        LooperServiceIpc ipc = ServiceBinder.getService();
        // Cleared first so that only the marker and trip state added here feed the screen.
        ipc.clearMarkersAndMessages();
        ipc.addMarker(1, 0x80 | 1);
        ipc.restoreTripState("P0301");

        TroubleCodesActivity dtc = Robolectric.buildActivity(TroubleCodesActivity.class).setup().get();
        assertEquals(app.getString(R.string.dtc_has_faults), text(dtc.getWindow().getDecorView(), R.id.dtcStatus));
        ListView codes = dtc.findViewById(R.id.dtcList);
        assertEquals("P0301", codes.getAdapter().getItem(0));

        // Clicking position 0 with a null view must start a search intent whose URI contains the
        // code.
        codes.performItemClick(null, 0, 0);
        Intent search = shadowOf(dtc).getNextStartedActivity();
        assertTrue(search.toUri(0), search.toUri(0).contains("P0301"));
    }

    /** Lets the requests answer and the list lay out; null when no row shows up */
    private static View firstRow(RecyclerView recycler) throws InterruptedException {
        // Each round sleeps 10 ms for network threads, idles the main looper, and lays the list
        // out at 480 by 800 so children are created. It stops once a child exists and item 0 has
        // view type 0, or after 500 rounds (about 5 s). A null recycler just spins until that
        // limit.
        for (int i = 0; i < 500 && (recycler == null || recycler.getChildCount() == 0
                || recycler.getAdapter().getItemViewType(0) != 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (recycler != null) {
                recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                recycler.layout(0, 0, 480, 800);
            }
        }
        // After the limit, child 0 may still be absent, which gives null, or may be a row of
        // another view type.
        return recycler != null ? recycler.getChildAt(0) : null;
    }

    /** Opens the car form and lets it load the makes */
    private static CarEditActivity openForm(Intent intent) throws InterruptedException {
        // Waits up to about 3 s until the make spinner has an adapter and is enabled. A further
        // 600 ms sleep and one idle then give the remaining loads time to land before the test
        // edits the form.
        CarEditActivity edit = Robolectric.buildActivity(CarEditActivity.class, intent).setup().get();
        Spinner makes = edit.findViewById(R.id.spinnerMake);
        for (int i = 0; i < 300 && (makes.getAdapter() == null || !makes.isEnabled()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        return edit;
    }

    /** Saves the form; the server's cars once they hold the text */
    private String save(CarEditActivity edit, String text) throws Exception {
        edit.onOptionsItemSelected(((Toolbar) edit.findViewById(R.id.actionToolbar)).getMenu().findItem(R.id.action_done));
        String cars = "";
        // Polls the server list every 10 ms for up to 300 rounds. If the text never appears, the
        // last list is still returned and the caller's assert fails with it as the message.
        for (int i = 0; i < 300 && !cars.contains(text); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            cars = call("GET", "/cars", null);
        }
        return cars;
    }

    /**
     * Returns the first adapter position whose item equals the text, or -1 when none does.
     */
    private static int position(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (item.equals(spinner.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the text of the first element with that name, so "<id>7</id>" gives "7". It returns
     * "" when there is no such element or when the element holds a nested tag.
     */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** One request to the backend with the session cookie; keeps the cookie it sets. */
    private String call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/xml");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading a header sends the request, so this must come after the body is written. Only
        // the part before the first ";" is kept, so "s=abc; Path=/" gives "s=abc". A response
        // without Set-Cookie keeps the previous cookie.
        String set = c.getHeaderField("Set-Cookie");
        if (set != null) {
            cookie = set.split(";", 2)[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Statuses of 400 and up are read from the error stream, because getInputStream throws for
        // them.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(bytes);
        }
        // Any status of 300 or more fails with the response body as the message, redirects
        // included.
        assertEquals(bytes.toString("UTF-8"), true, c.getResponseCode() < 300);
        return bytes.toString("UTF-8");
    }

    /** A spinner that, like a device's, reports no selection when the position stays the same (robolectric.properties) */
    @Implements(AbsSpinner.class)
    public static class ShadowDeviceSpinner extends ShadowAbsSpinner {
        /**
         * The real spinner this shadow belongs to, injected by Robolectric.
         */
        @RealObject
        private AbsSpinner spinner;

        @Implementation
        @Override
        protected void setSelection(int position) {
            // A call for the current position is dropped, so no selection callback fires. A new
            // position runs the shadow's own handling and then the framework method through the
            // reflector.
            if (position != spinner.getSelectedItemPosition()) {
                super.setSelection(position);
                reflector(SpinnerReflector.class, spinner).setSelection(position);
            }
        }
    }

    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
