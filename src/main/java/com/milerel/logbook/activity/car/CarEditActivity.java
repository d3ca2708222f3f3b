package com.milerel.logbook.activity.car;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.milerel.logbook.R;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;
import com.milerel.logbook.util.AppUtils;

/**
 * Adds a car (extra carId 0) or edits the stored car with the given id, and picks its reader
 * through ReaderTypeActivity. The form stays disabled until the makes are loaded.
 */
public class CarEditActivity extends AbstractCarActivity {

    private static final int REQUEST_READER = 1;

    private boolean newCar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_edit);

        setSupportActionBar((Toolbar) findViewById(R.id.actionToolbar));
        progressBar = findViewById(R.id.actionProgress);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.car_edit_title));
        }

        initServices();
        initViews();

        // A car that is not stored (any more) is entered as a new one.
        int carId = getIntent().getIntExtra("com.milerel.logbook.carId", 0);
        car = carId != 0 ? carController.getCar(carId) : null;
        newCar = car == null;
        if (newCar) {
            car = new CarData();
        }
        fillForm();
        setControlsEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.car_edit_menu, menu);
        actionMenuItem = menu.findItem(R.id.action_reader);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_done) {
            saveCar();
        } else if (id == R.id.action_reader) {
            selectReader();
        } else if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_READER && resultCode == RESULT_OK && data != null) {
            // "No reader" returns four empty values, which setReaderParams stores as no reader.
            car.setReaderParams(data.getStringExtra("com.milerel.logbook.resultName"),
                    data.getStringExtra("com.milerel.logbook.resultUuid"),
                    data.getStringExtra("com.milerel.logbook.resultMac"),
                    data.getStringExtra("com.milerel.logbook.resultAes"));
            carController.saveCar(car, true);
            setControlsEnabled(false);
            carController.updateCar(car);
        }
    }

    @Override
    public void onSuccess(Operation operation, int id) {
        if (operation == Operation.CREATE_CAR) {
            car.setId(id);
            newCar = false;
        } else if (operation != Operation.UPDATE_CAR) {
            return;
        }
        runOnUiThread(new SavedRunnable());
    }

    @Override
    public void onFailure(Operation operation, int code, String reason) {
        if (operation == Operation.CREATE_CAR || operation == Operation.UPDATE_CAR) {
            runOnUiThread(new SaveFailedRunnable(operation == Operation.CREATE_CAR
                    ? R.string.main_dialog_title_car_not_created : R.string.common_send_fail_check_network));
        }
    }

    private void fillForm() {
        setEditText(licensePlateEdit, car.getPlateNumber());
        if (car.getMileage() > 0) {
            setIntText(mileageEdit, (int) car.getMileage());
        }
        // The reverse of the seek bar texts: progress 0 is 0.5 litres, 0.80 and 4 gears.
        engineSizeBar.setProgress(Math.round(car.getEngineSize() * 10) - 5);
        fuelRateBar.setProgress(Math.round(car.getFuelCorrection() * 100) - 80);
        biggestGearBar.setProgress(car.getMaxGear() - 4);
        setEngineType(car.getEngineType());
        setStartStopChecked(car.isReady());
    }

    private void readForm() {
        car.setPlateNumber(getTrimmedText(licensePlateEdit));
        car.setMileage(AppUtils.parseFloat(getTrimmedText(mileageEdit)));
        car.setEngineSize((float) (getSeekProgress(engineSizeBar) + 5) / 10);
        car.setFuelCorrection((float) (getSeekProgress(fuelRateBar) + 80) / 100);
        car.setMaxGear(getSeekProgress(biggestGearBar) + 4);
        car.setEngineType(getEngineType());
        car.setReady(isStartStopChecked());
    }

    /**
     * A new car is stored with an id of 0 and a timestamp in its empty plate and VIN; when the
     * server creates it, CarSyncManager gives the stored copy the server's id.
     */
    private void saveCar() {
        readForm();
        if (!car.isConfigValid(newCar)) {
            showSnackbarByResId(findViewById(R.id.rootView), R.string.common_fill_all_fields);
            return;
        }
        setControlsEnabled(false);
        if (newCar) {
            car.fillBlankWithTimestamp();
            carController.saveCar(car, true);
            carController.createCar(car);
        } else {
            carController.saveCar(car, true);
            carController.updateCar(car);
        }
    }

    // The reader is stored under the car's server id, so a new car must be saved first.
    private void selectReader() {
        if (newCar || car.getId() <= 0) {
            showSnackbarByResId(findViewById(R.id.rootView), R.string.main_dialog_title_car_not_created);
            return;
        }
        Intent intent = new Intent(getApplicationContext(), ReaderTypeActivity.class);
        intent.putExtra("com.milerel.logbook.carId", car.getId());
        intent.putExtra("com.milerel.logbook.textId", car.getParam1());
        startActivityForResult(intent, REQUEST_READER);
    }

    private class SavedRunnable implements Runnable {
        @Override
        public void run() {
            inputEdited = false;
            setControlsEnabled(true);
            showSnackbarByResId(findViewById(R.id.rootView), R.string.common_changes_saved_ok);
        }
    }

    private class SaveFailedRunnable implements Runnable {
        private final int messageResId;

        SaveFailedRunnable(int messageResId) {
            this.messageResId = messageResId;
        }

        @Override
        public void run() {
            setControlsEnabled(true);
            showSnackbarByResId(findViewById(R.id.rootView), messageResId);
        }
    }
}
