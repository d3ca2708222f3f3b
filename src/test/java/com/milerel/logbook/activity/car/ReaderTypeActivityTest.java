/*
 * Follows a reader choice from start to end. A stored car is opened in CarEditActivity, its reader
 * menu action starts ReaderTypeActivity, and tapping the T2+ row starts ReaderSelectActivity with
 * the type and car id. A faked OK result from that screen is then fed back. The type screen sets
 * the service mode and finishes, and its own result is handed to the edit form, which stores the
 * reader on the car as one '#'-joined string. The service is bound through BoundApp at the start
 * and released after the test.
 */
package com.milerel.logbook.activity.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.milerel.logbook.BoundApp;
import com.milerel.logbook.R;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.SettingsStore;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Choosing the reader type of a stored car, from the car form's reader action to the stored reader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTypeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as a field so tearDown can release the same service controller the test bound.
     */
    private ServiceController<LogbookService> service;

    @After
    public void tearDown() {
        // JUnit runs @After even when an assertion failed, so the binding made in the test is
        // handed back before the next test.
        BoundApp.release(service);
    }

    @Test
    public void chosenTypeSetsTheServiceModeAndTheCarKeepsTheReader() throws Exception {
        service = BoundApp.bind();
        // Permissions and hardware features are in place before any screen is built, so the
        // screens in the flow run with location and BLE available.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        CarData car = new CarData();
        car.setId(42);
        car.setMake("Audi");
        car.setModel("A4");
        // Stored before the edit form opens, because the form is given only the id 42 and
        // getCar(42) is read back at the end.
        new CarSyncManager().saveCar(car, false);

        CarEditActivity edit = Robolectric.buildActivity(CarEditActivity.class,
                new Intent(app, CarEditActivity.class).putExtra("com.milerel.logbook.carId", 42)).setup().get();
        // Calls the handler with the toolbar's own menu item instead of clicking, so the real item
        // id reaches the form.
        edit.onOptionsItemSelected(((Toolbar) edit.findViewById(R.id.actionToolbar)).getMenu().findItem(R.id.action_reader));
        // Robolectric records the intent instead of starting the screen, so the test builds
        // ReaderTypeActivity from that same intent with its extras.
        Intent opened = shadowOf(edit).getNextStartedActivity();
        ReaderTypeActivity types = Robolectric.buildActivity(ReaderTypeActivity.class, opened).setup().get();

        RecyclerView list = types.findViewById(R.id.recyclerReaderTypes);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Layout creates the visible rows; without it getChildCount is zero and no row is found.
        list.layout(0, 0, 480, 800);
        View row = null;
        // Rows are matched by their shown label, not by position, so the order of types doesn't
        // matter; if no label matches, row stays null and the next assertion fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            row = BoundApp.texts(list.getChildAt(i)).contains(app.getString(R.string.reader_name_meta_t2plus))
                    ? list.getChildAt(i) : row;
        }
        assertNotNull("no T2+ row", row);
        row.performClick();
        Intent select = shadowOf(types).getNextStartedActivity();
        assertEquals(ReaderSelectActivity.class.getName(), select.getComponent().getClassName());
        // The T2+ row maps to type 3; the default of -1 makes a missing extra fail instead of
        // passing silently.
        assertEquals(3, select.getIntExtra("com.milerel.logbook.readerType", -1));
        assertEquals(42, select.getIntExtra("com.milerel.logbook.carId", 0));

        // the reader picked on the next screen: the type becomes the service's mode, the pick goes back to the form
        shadowOf(types).receiveResult(select, Activity.RESULT_OK, new Intent()
                .putExtra("com.milerel.logbook.resultName", "T2").putExtra("com.milerel.logbook.resultUuid", "U1")
                .putExtra("com.milerel.logbook.resultMac", "00:11:22:33:44:55").putExtra("com.milerel.logbook.resultAes", "K1"));
        assertTrue(SettingsStore.isModeThreeOrFour());
        assertTrue(types.isFinishing());
        // Hands the type screen's recorded result back to the form under the request intent that
        // opened it, as the system would on return.
        shadowOf(edit).receiveResult(opened, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        // The stored value joins a leading field with the name, uuid, MAC and key extras by '#',
        // in that order; for this choice the leading field is 4.
        assertEquals("4#T2#U1#00:11:22:33:44:55#K1", new CarSyncManager().getCar(42).getReaderParam());
    }
}
