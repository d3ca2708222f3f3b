/*
 * Base screen for editing a car: it fills make, model and engine-type spinners, three seek bars,
 * two text fields and a start-stop checkbox, and keeps the chosen values in the shared `car`
 * object. Subclasses must call initServices and initViews before onPostCreate, which attaches
 * listeners to the views those methods look up. Each time the options menu is prepared, the save
 * action is dimmed and carController.syncFromServer is started; the result arrives through the
 * CarSyncListener callbacks onSessionExpired or onError. On success, makes are loaded from
 * carDatabase and the UI is filled through posted runnables, in order: makes, models, enabling
 * controls, then a delayed reset of the edit flags. On failure the make database is reset and the
 * screen is finished.
 */
package com.milerel.logbook.activity.car;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;

import com.crashlytics.android.Crashlytics;
import com.milerel.logbook.AppConfig;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.InputBaseActivity;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarMakeDao;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.car.CarTag;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings({"squid:ClassVariableVisibilityCheck", "OverlyLongMethod"})
public abstract class AbstractCarActivity extends InputBaseActivity implements CarSyncManager.CarSyncListener {

    // Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both methods must use
    // the same key for each value.
    protected static final String CAR_BASE_ENGINE_KEY = "car_base_engine";
    protected static final String CAR_BASE_CAR_KEY = "car_base_car";
    protected static final String CAR_BASE_CAR_MAKE_ID_KEY = "car_base_car_make_id";
    // Milliseconds the Timer waits after the population runnables are posted before ReenableTask
    // clears inputEdited and sets inputLoaded.
    protected static final int CONNECTION_DELAY_MS = 500;

    // Car being edited; selectMake and populateModels read its make, model and WMI, and the make
    // and model listeners write the user's choices back into it.
    protected CarData car;
    protected CarSyncManager carController;
    protected MenuItem actionMenuItem;
    protected SeekBar engineSizeBar;
    protected SeekBar fuelRateBar;
    protected SeekBar biggestGearBar;
    protected AppCompatEditText licensePlateEdit;
    protected AppCompatEditText mileageEdit;
    protected AppCompatCheckBox startStopCheckBox;

    private AppCompatSpinner makeSpinner;
    private AppCompatSpinner modelSpinner;
    private AppCompatSpinner engineTypeSpinner;
    private CarMakeDao carDatabase;
    private List<CarTag> makeList;
    // Tag id of the make matching the car's make name in makeList, or -1 when none matched;
    // populateModels queries models only when it is not -1.
    private int selectedMakeId = -1;
    private ScrollView carScrollView;
    // Created on the first populateModels that finds models, then only notified, because it wraps
    // the same modelNames list that is cleared and refilled in place.
    private ArrayAdapter<String> modelAdapter;

    protected final TextChangeWatcher textWatcher = new TextChangeWatcher();

    // Spinner backing lists; each starts with an empty entry and is kept sorted, which the
    // binarySearch calls in selectMake and populateModels rely on.
    private final List<String> makeNames = new ArrayList<>();
    private final List<String> modelNames = new ArrayList<>();

    // Value taken from R.array.engine_types_values, not a spinner position; setEngineType maps it
    // back to a position.
    private int engineType = 0;

    // Must run before onPrepareOptionsMenu and the sync callbacks, which dereference carController
    // and carDatabase without null checks.
    protected void initServices() {
        carDatabase = CarMakeDao.getInstance(getApplicationContext());
        carController = new CarSyncManager(this, ServiceBinder.getInstance());
    }

    protected void initViews() {
        makeSpinner = (AppCompatSpinner) findViewById(R.id.spinnerMake);
        modelSpinner = (AppCompatSpinner) findViewById(R.id.spinnerModel);
        licensePlateEdit = (AppCompatEditText) findViewById(R.id.editTextLicensePlate);
        mileageEdit = (AppCompatEditText) findViewById(R.id.editTextMileage);
        engineSizeBar = (SeekBar) findViewById(R.id.seekBarEngineSize);
        engineSizeBar.setOnSeekBarChangeListener(new EngineSizeSeekListener());
        fuelRateBar = (SeekBar) findViewById(R.id.seekBarFuelRate);
        fuelRateBar.setOnSeekBarChangeListener(new FuelRateSeekListener());
        biggestGearBar = (SeekBar) findViewById(R.id.seekBarBiggestGear);
        biggestGearBar.setOnSeekBarChangeListener(new GearSeekListener());
        engineTypeSpinner = (AppCompatSpinner) findViewById(R.id.spinnerEngineType);
        startStopCheckBox = (AppCompatCheckBox) findViewById(R.id.checkboxStartStop);
        // If the engine-type texts cannot be loaded, the error is logged and shown as a snackbar,
        // and the spinner is left without an adapter.
        try {
            final ArrayAdapter<CharSequence> adapter =
                    ArrayAdapter.createFromResource(this, R.array.engine_types_texts, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            engineTypeSpinner.setAdapter(adapter);
        } catch (Exception e) {
            if (AppConfig.isDebugBuild()) {
                Crashlytics.logException(e);
            }
            Logger.logWarning("Exception: " + e.getMessage());
            showSnackbarByResId( findViewById(R.id.rootView), R.string.common_error_unknown);
        }
        carScrollView = (ScrollView) findViewById(R.id.scrollViewCarView);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Listeners are attached here, after onCreate, so initViews must already have assigned
        // these views.
        engineTypeSpinner.setOnItemSelectedListener(new EngineTypeSelectedListener());
        makeSpinner.setOnItemSelectedListener(new MakeSelectedListener());
        modelSpinner.setOnItemSelectedListener(new ModelSelectedListener());
        licensePlateEdit.addTextChangedListener(textWatcher);
        mileageEdit.addTextChangedListener(textWatcher);
    }

    @Override
    protected void onDestroy() {
        // Null when initServices never ran, for example if the activity is destroyed before setup
        // finishes.
        if (carDatabase != null) {
            carDatabase.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // `car` is stored as a Parcelable, so the make id and engine type are saved alongside it
        // and restored together in onRestoreInstanceState.
        savedInstanceState.putInt(CAR_BASE_ENGINE_KEY, engineType);
        savedInstanceState.putInt(CAR_BASE_CAR_MAKE_ID_KEY, selectedMakeId);
        savedInstanceState.putParcelable(CAR_BASE_CAR_KEY, car);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Missing keys fall back to the current field values rather than to zero.
            engineType = savedInstanceState.getInt(CAR_BASE_ENGINE_KEY, engineType);
            selectedMakeId = savedInstanceState.getInt(CAR_BASE_CAR_MAKE_ID_KEY, selectedMakeId);
            car = savedInstanceState.getParcelable(CAR_BASE_CAR_KEY);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // saveMenuItem is inherited; save starts disabled and dimmed to alpha 64 of 255 until
        // setControlsEnabled recomputes it.
        saveMenuItem = menu.findItem(R.id.action_done);
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(false);
            // mutate() gives this item its own drawable state, so changing the alpha does not
            // affect other users of the same icon drawable.
            saveMenuItem.getIcon().mutate().setAlpha(64);
        }
        // Starts a sync every time the menu is prepared; completion is reported through
        // onSessionExpired or onError.
        carController.syncFromServer();
        return super.onPrepareOptionsMenu(menu);
    }

    protected int getEngineType() {
        return engineType;
    }

    protected void setStartStopChecked(boolean checked) {
        if (startStopCheckBox != null) {
            startStopCheckBox.setChecked(checked);
        }
    }

    protected boolean isStartStopChecked() {
        return startStopCheckBox != null && startStopCheckBox.isChecked();
    }

    // Stores the value and moves the spinner to the index in engine_types_values that holds it.
    // Only values 1 to 5 are searched; if several indexes match, the last one wins, and if none
    // match the selection stays -1.
    protected void setEngineType(int engineType) {
        this.engineType = engineType;
        if (engineTypeSpinner != null) {
            if (this.engineType > 0 && this.engineType <= 5) {
                final int[] engineTypeValues = getResources().getIntArray(R.array.engine_types_values);
                int position = -1;
                for (int i = 0; i < engineTypeValues.length; i++) {
                    if (engineTypeValues[i] == this.engineType) {
                        position = i;
                    }
                }
                engineTypeSpinner.setSelection(position);
            } else {
                engineTypeSpinner.setSelection(-1);
            }
        }
    }

    // Resolves selectedMakeId by a case-insensitive match of makeName against makeList, then
    // selects the spinner entry. The entry comes from the car's own make, from the WMI-derived
    // make when the make is empty, or from the empty make otherwise. Requires non-null `car` and
    // `makeList`.
    protected void selectMake(String makeName) {
        selectedMakeId = -1;
        if (makeSpinner != null) {
            if (makeName != null && makeName.length() > 0) {
                for (final CarTag makeItem : makeList) {
                    if (makeName.equalsIgnoreCase(makeItem.getTagName())) {
                        selectedMakeId = makeItem.getTagId();
                        break;
                    }
                }
            }
            final String make;
            final String carMake = car.getMake();
            final String carVin = car.getWmi();
            if (!AppUtils.isNullOrEmpty(carMake)) {
                make = car.getMake();
            } else if (!AppUtils.isNullOrEmpty(carVin)) {
                make = car.getMakeForWmi(carVin);
            } else {
                make = carMake;
            }
            // binarySearch is case-sensitive and exact, unlike the equalsIgnoreCase match above,
            // and depends on makeNames having been sorted in populateMakes.
            final int position = Collections.binarySearch(makeNames, make);
            makeSpinner.setSelection(position);
            // Enabled only when the list holds more than the leading empty entry.
            makeSpinner.setEnabled(makeNames.size() > 1);
        }
    }

    // Rebuilds makeNames from makeList, skipping null or empty tag names, sorts them and installs
    // a new adapter, then selects the car's make. When the car has no make but a WMI, the
    // WMI-derived make is used; if both are empty, no make is selected.
    private void populateMakes() {
        makeNames.clear();
        // add empty line
        makeNames.add("");
        for (final CarTag carTag : makeList) {
            if (!AppUtils.isNullOrEmpty(carTag.getTagName())) {
                makeNames.add(carTag.getTagName());
            } else {
                if (AppConfig.isDebugBuild()) {
                    final String warning = "Null item adding makes to ArrayAdapter";
                    Crashlytics.log(warning);
                }
            }
        }
        if ( !makeNames.isEmpty()) {
            // The empty string sorts before every other name, so after sorting the blank entry
            // stays at index 0.
            Collections.sort(makeNames);
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, makeNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            makeSpinner.setAdapter(adapter);
        } else {
            showSnackbarByResId( findViewById(R.id.rootView), R.string.service_error_unknown);
            finish();
        }
        if (car != null) {
            final String make = car.getMake();
            final String vin = car.getWmi();
            if (make != null && !make.isEmpty()) {
                selectMake(make);
            } else if (vin != null && !vin.isEmpty()) {
                final String wmiBasedMake = car.getMakeForWmi(vin);
                if (wmiBasedMake != null && !wmiBasedMake.isEmpty()) {
                    selectMake(wmiBasedMake);
                } else {
                    selectMake(make);
                }
            }
        }
    }

    // Resets modelNames to the single empty entry, then, when the car has a make and
    // selectedMakeId was resolved, appends that make's sorted, non-empty models and selects
    // car.getModel(). Must run after selectedMakeId is set, which is why onSessionExpired posts it
    // after PopulateMakesRunnable.
    private void populateModels() {
        modelNames.clear();
        // add empty line
        modelNames.add("");
        // Notifying right after the reset keeps the spinner in step with the cleared list, even
        // when the lookup below is skipped.
        if (modelAdapter != null) {
            modelAdapter.notifyDataSetChanged();
        }
        if (modelSpinner != null && car != null) {
            if (car.getMake().length() > 0 && selectedMakeId != -1) {
                final List<String> models = carDatabase.getModels(selectedMakeId);
                if (models != null) {
                    // Sorting before appending keeps the whole list sorted, because the leading
                    // empty entry already sorts first; binarySearch below depends on this.
                    Collections.sort(models);
                    for (final String model : models) {
                        if (!AppUtils.isNullOrEmpty(model)) {
                            modelNames.add(model);
                        } else {
                            if (AppConfig.isDebugBuild()) {
                                final String warning = "Null item adding models to ArrayAdapter";
                                Crashlytics.log(warning);
                            }
                        }
                    }
                    if (modelAdapter == null) {
                        if (!modelNames.isEmpty()) {
                            modelAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, modelNames);
                            modelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            modelSpinner.setAdapter(modelAdapter);
                        } else {
                            showSnackbarByResId( findViewById(R.id.rootView), R.string.service_error_unknown);
                            finish();
                        }
                    } else {
                        modelAdapter.notifyDataSetChanged();
                    }
                    final int modelPos = Collections.binarySearch(modelNames, car.getModel());
                    modelSpinner.setSelection(modelPos);
                    modelSpinner.setEnabled(modelNames.size() > 1);
                }
            }
        }
    }

    // Returns 0 for a null bar, so callers get a defined value before initViews has run.
    protected int getSeekProgress(@Nullable final SeekBar seek) {
        return seek != null ? seek.getProgress() : 0;
    }

    // Shows the progress indicator while controls are disabled. The make and model spinners are
    // enabled only when they hold real entries. Save is enabled only if the inherited inputEdited
    // flag is set; both icons use alpha 255 when active and 64 when dimmed.
    protected void setControlsEnabled(boolean enabled) {
        setProgressVisible( ! enabled);
        engineTypeSpinner.setEnabled(enabled);
        engineSizeBar.setEnabled(enabled);
        fuelRateBar.setEnabled(enabled);
        biggestGearBar.setEnabled(enabled);
        makeSpinner.setEnabled(enabled && makeNames.size() > 1);
        modelSpinner.setEnabled(enabled && modelNames.size() > 1);
        licensePlateEdit.setEnabled(enabled);
        mileageEdit.setEnabled(enabled);
        carScrollView.setEnabled(enabled);
        startStopCheckBox.setEnabled(enabled);

        final boolean canSave = inputEdited && enabled;
        Drawable icon;

        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(canSave);
            icon = saveMenuItem.getIcon().mutate();
            icon.setAlpha(canSave ? 255 : 64);
        }

        if (actionMenuItem != null) {
            actionMenuItem.setEnabled(enabled);
            icon = actionMenuItem.getIcon().mutate();
            icon.setAlpha(enabled ? 255 : 64);
        }
    }

    // Loads every make. Fewer than 100 makes, or a null list, is treated as a bad database: it is
    // logged, reset, and the screen is finished through ErrorRunnable. Otherwise the UI work is
    // posted in order, and a Timer clears the edit flags CONNECTION_DELAY_MS later.
    @Override
    public void onSessionExpired() {
        makeList = carDatabase.getAllMakes();
        if (makeList != null && makeList.size() >= 100) {
            runOnUiThread(new PopulateMakesRunnable());
            runOnUiThread(new PopulateModelsRunnable());
            runOnUiThread(new EnableControlsRunnable());
            // The Timer runs ReenableTask on its own thread, and ReenableTask posts back to the UI
            // thread.
            new Timer().schedule(new ReenableTask(), CONNECTION_DELAY_MS);
        } else {
            final StringBuilder logString = new StringBuilder("Bad make db, ");
            if (makeList == null) {
                logString.append("list is null!");
            } else {
                logString.append("only ").append(makeList.size()).append(" items!");
            }
            Logger.logWarning(logString.toString());
            if (AppConfig.isDebugBuild()) {
                Crashlytics.log(logString.toString());
            }
            carDatabase.reset(getApplicationContext());
            runOnUiThread(new ErrorRunnable(R.string.service_error_unknown));
        }
    }

    // The code and message are ignored; any sync error resets the make database and finishes the
    // screen.
    @Override
    public void onError(int code, String errorMessage) {
        carDatabase.reset(getApplicationContext());
        runOnUiThread(new ErrorRunnable(R.string.service_error_unknown));
    }

    private class EngineTypeSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // Maps the spinner position to a stored value; this assumes engine_types_values has an
            // entry for every index in engine_types_texts.
            final int[] engineTypeValues = getResources().getIntArray(R.array.engine_types_values);
            AbstractCarActivity.this.setEngineType(engineTypeValues[position]);
            updateSaveMenuState();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // ignore, nothing to do
        }
    }

    private class MakeSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            updateSaveMenuState();
            // Picking the empty entry stores an empty make and leaves selectedMakeId unchanged,
            // but populateModels then skips the lookup because the make length is 0.
            if (car != null && position < makeNames.size()) {
                car.setMake(makeNames.get(position));
                if (car.getMake().length() > 0) {
                    selectedMakeId = -1;
                    for (final CarTag makeItem : makeList) {
                        if (car.getMake().equalsIgnoreCase(makeItem.getTagName())) {
                            selectedMakeId = makeItem.getTagId();
                            break;
                        }
                    }
                }
                // Re-fills the model list for the newly resolved make id.
                runOnUiThread(new PopulateModelsRunnable());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // ignore
        }
    }

    private class ModelSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            updateSaveMenuState();
            if (car != null && position < modelNames.size()) {
                // Only the name is stored; the position check guards against indexes left over
                // from before the list was refilled.
                car.setModel(modelNames.get(position));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // ignore
        }
    }

    private class EngineSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress maps to tenths offset by 0.5, for example progress 0 gives 0.5 and progress
            // 15 gives 2.0.
            final float engineSize = (float) (progress + 5) / 10;
            setTextById(R.id.textViewEngineSize, String.format(loadString(R.string.car_engine_displacement_float), engineSize));
            updateSaveMenuState();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seekBar.requestFocus();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // ignore stop touch event
        }
    }

    private class FuelRateSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress maps to a factor from 0.80 upward in steps of 0.01, for example progress 20
            // gives 1.00.
            final float fuelRate = (float) ( progress + 80) / 100;
            setTextById(R.id.textViewFuelRate, String.format(loadString(R.string.car_fuel_rate_correction_float), fuelRate));
            updateSaveMenuState();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seekBar.requestFocus();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // ignore stop touch event
        }
    }

    private class GearSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The shown gear count is progress plus 4, so progress 2 displays 6.
            setTextById(R.id.textViewBiggestGear, String.format(loadString(R.string.car_gears_available_int), progress + 4));
            updateSaveMenuState();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // ignore start touch event
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekBar.requestFocus();
        }
    }

    // Shows the message only for a positive resource id, then finishes the activity and hides the
    // progress indicator.
    protected class ErrorRunnable implements Runnable {
        private final int messageResId;

        ErrorRunnable(int messageResId) {
            this.messageResId = messageResId;
        }

        @Override
        public void run() {
            if (messageResId > 0) {
                showSnackbarByResId( findViewById(R.id.rootView), messageResId);
            }
            finish();
            setProgressVisible(false);
        }
    }

    protected class EnableControlsRunnable implements Runnable {
        @Override
        public void run() {
            setControlsEnabled(true);
        }
    }

    protected class PopulateMakesRunnable implements Runnable {
        @Override
        public void run() {
            populateMakes();
        }
    }

    protected class PopulateModelsRunnable implements Runnable {
        @Override
        public void run() {
            populateModels();
        }
    }

    // TimerTask bodies run on the Timer's background thread, so the flag changes are handed to the
    // UI thread.
    protected class ReenableTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new ReenableRunnable());
        }
    }

    private class ReenableRunnable implements Runnable {

        @Override
        public void run() {
            // Clearing inputEdited here means the save action starts disabled after loading;
            // inputLoaded marks the initial fill as done.
            inputEdited = false;
            inputLoaded = true;
            setProgressVisible(false);
        }
    }

}
