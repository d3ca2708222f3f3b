package com.milerel.logbook.activity.car;

import static com.milerel.logbook.SignedInBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.milerel.logbook.R;
import com.milerel.logbook.SignedInBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** A stored car edited on its screen and updated on the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class CarEditServerTest {

    private SignedInBackend backend;

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void editedCarIsUpdatedOnTheServer() throws Exception {
        backend = SignedInBackend.start(true);
        CarEditActivity edit = Robolectric.buildActivity(CarEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CarEditActivity.class)
                        .putExtra("com.milerel.logbook.carId", Integer.parseInt(backend.carId))).setup().get();
        Spinner makes = edit.findViewById(R.id.spinnerMake);
        assertTrue(waitFor(makes::isEnabled));
        assertEquals("Audi", makes.getSelectedItem());
        EditText plate = edit.findViewById(R.id.editTextLicensePlate);
        assertEquals("ABC-123", plate.getText().toString());

        plate.setText("XYZ-987");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(waitFor(() -> {
            try {
                return backend.call("GET", "/cars", null).contains("<plate>XYZ-987</plate>");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }
}
