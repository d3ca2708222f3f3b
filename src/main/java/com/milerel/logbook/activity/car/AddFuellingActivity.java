/*
 * Runs the screen for entering a new fuelling, or for editing or deleting an existing one. The
 * launch intent decides the mode: a fuelling parcel means edit, none means add, and the result
 * intent echoes the caller's list position back. Cost, volume and price-per-litre watchers fill in
 * the third value from the other two, and lastCalculated remembers which field was derived so that
 * user-typed values are not overwritten. Saving copies the form into fuellingDraft and starts an
 * add or update request. The observer callback update posts the outcome to the UI thread, where
 * onSaveResult sets the activity result and then either finishes or reports an error. The chosen
 * date lives in static fields shared with the static date picker fragment.
 */
package com.milerel.logbook.activity.car;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.milerel.logbook.AppConfig;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.activity.BaseActivity;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.activity.dialog.AlertOptionsDialogFragment;
import com.milerel.logbook.request.AddFuellingRequest;
import com.milerel.logbook.request.CommandMessage;
import com.milerel.logbook.request.DeleteFuellingRequest;
import com.milerel.logbook.request.UpdateFuellingRequest;
import com.milerel.logbook.feed.model.SnapshotHolder;
import com.milerel.logbook.feed.model.TripSnapshot;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.data.FuellingData;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens for request results as an Observer and for the delete confirmation buttons as the
 * dialog's listener. Most form state is held in instance fields; only the picked date is static.
 */
@SuppressWarnings("deprecation")
public class AddFuellingActivity extends BaseActivity implements AlertOptionsDialogFragment.DialogButtonListener,
        Observer {

    /**
     * Engine type of the selected car, as last read in updateFuelTypes. It picks which fuel type
     * text and value arrays the spinner uses, and a change in it makes updateFuelTypes rebuild the
     * adapter.
     */
    private int engineType;
    /**
     * Selected fuel type value taken from a values array, not a spinner position. saveFuelling
     * sends only values 1 to 5.
     */
    private int fuelType;

    /**
     * List position handed in by the caller and returned unchanged in the result intent. It is -1
     * when the launch intent carries none.
     */
    private int listPosition;

    private EditText costInput;
    private EditText volumeInput;
    private EditText mileageInput;
    private EditText dateInput;
    private EditText pricePerLitreInput;
    private CheckBox fullTankCheckBox;
    private Spinner carSpinner;
    private Spinner fuelTypeSpinner;
    private MenuItem doneItem;
    private MenuItem clearItem;

    /**
     * Static so that the static DatePickerFragment can read and write them without an activity
     * reference, which means every instance of this screen shares them. Month is zero-based as in
     * Calendar, and year 0 means no date has been chosen.
     */
    private static int selectedYear;
    private static int selectedMonth;
    private static int selectedDay;

    /**
     * Entry being edited, or null in add mode. Many branches test it to choose between add and
     * edit behaviour.
     */
    private FuellingData fuelling;
    /**
     * Reused for every save attempt and sent back in the result intent, so it holds the values of
     * the last save.
     */
    private final FuellingData fuellingDraft;
    private CarData car;
    private CarSyncManager carService;
    private List<CarData> cars;

    /**
     * Kept as fields so that a watcher can detach another field's watcher while writing a computed
     * value into it, which stops that write from triggering a second recalculation.
     */
    private final CostWatcher costWatcher;
    private final PriceWatcher pricePerLitreWatcher;
    private final VolumeWatcher volumeWatcher;
    private final FuelTypeSelectedListener fuelTypeListener;
    // which field was computed last: 1 none, 2 volume, 3 cost, 4 price per litre
    private int lastCalculated;

    /**
     * Starts with add-mode defaults: no list position, nothing calculated (lastCalculated 1), and
     * engine and fuel type 0 until a car is read.
     */
    public AddFuellingActivity() {
        engineType = 0;
        fuelType = 0;
        listPosition = -1;
        fuellingDraft = new FuellingData();
        costWatcher = new CostWatcher();
        pricePerLitreWatcher = new PriceWatcher();
        volumeWatcher = new VolumeWatcher();
        fuelTypeListener = new FuelTypeSelectedListener();
        lastCalculated = 1;
    }

    /**
     * Builds the form and fills it, either from the fuelling in the launch intent or from the
     * current car and today's date. Only then does it attach the cost, volume and price watchers,
     * so the initial fill does not run the auto-calculation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ServiceBinder.ensureStarted(getApplicationContext());

        LooperApplication application = (LooperApplication) getApplication();
        application.getTracker(LooperApplication.TrackerId.APP_TRACKER);

        setContentView(R.layout.activity_add_fuelling);
        Toolbar toolbar = findViewById(R.id.actionToolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.actionProgress);

        setProgressVisible(false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        costInput = findViewById(R.id.editTextFuelCost);
        // Cost and volume accept up to five integer digits and two decimals; price per litre,
        // below, accepts three and three.
        costInput.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(5, 2)});

        volumeInput = findViewById(R.id.editTextFuelVolume);
        volumeInput.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(5, 2)});

        pricePerLitreInput = findViewById(R.id.editTextFuelCostPerLitre);
        pricePerLitreInput.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 3)});

        mileageInput = findViewById(R.id.editTextFuellingMileage);
        // Mileage changes only need the Done state rechecked, so this field and the date field
        // both use MileageWatcher.
        mileageInput.addTextChangedListener(new MileageWatcher());

        fullTankCheckBox = findViewById(R.id.fullTankInput);
        fullTankCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                validateInputs();
            }
        });

        carSpinner = findViewById(R.id.spinnerCar);
        fuelTypeSpinner = findViewById(R.id.spinnerFuelType);

        costInput.setNextFocusDownId(R.id.editTextFuelVolume);
        volumeInput.setNextFocusDownId(R.id.editTextFuelCostPerLitre);
        pricePerLitreInput.setNextFocusDownId(R.id.editTextFuellingMileage);

        dateInput = findViewById(R.id.editTextDate);
        // Date text changes, including those written by updateDateField, only revalidate the form;
        // tapping the field opens the picker.
        dateInput.addTextChangedListener(new MileageWatcher());
        dateInput.setOnClickListener(new DatePickerClickListener());

        carService = new CarSyncManager();
        cars = carService.getCars();
        List<String> carsToSpinner = new ArrayList<>();

        // One spinner entry is added per car, with a placeholder for a missing name. This keeps
        // spinner position i matching cars.get(i), which CarSelectedListener relies on.
        for (CarData currentCar: cars) {
            String name = "";
            if (AppUtils.isNullOrEmpty(currentCar.getDisplayName())) {
                name = "???";
                if (AppConfig.isCrashlyticsEnabled()) {
                    Crashlytics.log("Car has null name, when adding to ArrayAdapter");
                }
            } else {
                name = currentCar.getDisplayName();
            }
            carsToSpinner.add(name);
        }

        if (!carsToSpinner.isEmpty()) {
            ArrayAdapter<String> carAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                    carsToSpinner);
            carAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            carSpinner.setAdapter(carAdapter);
        } else {
            // With no cars the screen shows an error and closes. finish only schedules the close,
            // so the rest of onCreate still runs with an empty list.
            showSnackbarByResId(findViewById(R.id.rootView), R.string.service_error_unknown);
            finish();
        }
        carSpinner.setOnItemSelectedListener(new CarSelectedListener());

        // Default result until a save or delete succeeds, so leaving by back or up reports a
        // cancel.
        setResult(RESULT_CANCELED);

        // Reads the fuelling and list position from the launch intent. A non-null fuelling
        // switches the rest of onCreate into edit mode.
        onNewIntent(getIntent());

        if (fuelling != null) {
            getSupportActionBar().setTitle(getText(R.string.fuelling_edit));

            // The fuelling's carId field carries the car id as text, because saveFuelling
            // writes Integer.toString(car.getId()) into it. It is parsed back here to look the car
            // up.
            car = carService.getCar(AppUtils.parseInt(fuelling.getCarId()));

            // Price per litre is derived, not stored. It is set only when both values are
            // positive, which avoids a division by zero. Example: cost 60.00 and volume 40.00 give
            // 1.500.
            float cost = fuelling.getTotalCost();
            float volume = fuelling.getTotalLitres();
            setFormattedFloat(volumeInput, 2, volume);
            // The cost is formatted with Locale.US so that the decimal separator is a point, the
            // only separator the digit filter pattern accepts.
            costInput.setText("");
            costInput.append(String.format(Locale.US, "%.2f", cost));
            if ((cost > 0) && (volume > 0)) {
                setFormattedFloat(pricePerLitreInput, 3, cost / volume);
            }
            // The mileage field holds the mileage, as written from mileageInput in
            // saveFuelling.
            setIntText(mileageInput, (int) fuelling.getMileage());
            fullTankCheckBox.setChecked(fuelling.isFullTank());
            // The date is stored as a string of seconds and converted to milliseconds here. The
            // long literal keeps the multiplication in long arithmetic.
            Date date = new Date(AppUtils.parseLong(fuelling.getDate()) * 1000L);
            setEditText(dateInput, android.text.format.DateFormat.getDateFormat(
                    getApplicationContext()).format(date));

            Calendar cal = Calendar.getInstance();

            // Seeds the picker fields from the stored date. If the date is empty, they keep
            // whatever an earlier instance left in them.
            String dateData = fuelling.getDate();
            if (!AppUtils.isNullOrEmpty(dateData)) {
                cal.setTimeInMillis(AppUtils.parseInt(dateData) * 1000L);
                selectedYear = cal.get(Calendar.YEAR);
                selectedMonth = cal.get(Calendar.MONTH);
                selectedDay = cal.get(Calendar.DAY_OF_MONTH);
            }

        } else {
            // Add mode starts from the car the service reports. If that call throws, id 0 is
            // looked up instead.
            int carId;
            try {
                carId = ServiceBinder.getService().getCarId();
            } catch (Exception e) {
                Logger.logWarning("Exception: " + e.getMessage());
                ServiceBinder.onConnectionLost();
                carId = 0;
            }
            car = carService.getCar(carId);
            getSupportActionBar().setTitle(getText(R.string.fuelling_add));

            // If the lookup finds no car, the first car in the list is used, and the screen closes
            // when there is none.
            if (car == null) {
                if (cars.isEmpty()) {
                    finish();
                } else {
                    car = carService.getCar(cars.get(0).getId());
                    if (car == null) {
                        finish();
                    }
                }
            }

            // A new entry defaults to today, both in the visible field and in the picker fields
            // that saveFuelling reads.
            Calendar cal = Calendar.getInstance();
            Date date = new Date(cal.getTimeInMillis());
            setEditText(dateInput, android.text.format.DateFormat.getDateFormat(
                    getApplicationContext()).format(date));

            Calendar c = Calendar.getInstance();

            selectedYear = c.get(Calendar.YEAR);
            selectedMonth = c.get(Calendar.MONTH);
            selectedDay = c.get(Calendar.DAY_OF_MONTH);
        }

        // Selects the current car in the spinner and builds the fuel type list for its engine
        // type.
        updateFuelTypes(true);
        volumeInput.addTextChangedListener(volumeWatcher);
        costInput.addTextChangedListener(costWatcher);
        pricePerLitreInput.addTextChangedListener(pricePerLitreWatcher);
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        recycleViews(findViewById(R.id.rootView));
        super.onDestroy();
    }

    /**
     * Saves everything needed to rebuild the form state, including lastCalculated, so that a
     * recreated screen still knows which field was derived.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("add_fuelling_year", selectedYear);
        outState.putInt("add_fuelling_month", selectedMonth);
        outState.putInt("add_fuelling_day", selectedDay);
        outState.putInt("add_fuelling_engine", engineType);
        outState.putInt("add_fuelling_fuel", fuelType);
        outState.putInt("add_fuelling_position", listPosition);
        outState.putInt("add_fuelling_last_calculated", lastCalculated);
        outState.putParcelable("add_fuelling_data", fuelling);
        outState.putParcelable("add_fuelling_car", car);

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate, so these values replace what onCreate derived from the intent and the
     * service. Field text is not refilled here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            selectedYear = savedInstanceState.getInt("add_fuelling_year", selectedYear);
            selectedMonth = savedInstanceState.getInt("add_fuelling_month", selectedMonth);
            selectedDay = savedInstanceState.getInt("add_fuelling_day", selectedDay);
            engineType = savedInstanceState.getInt("add_fuelling_engine", engineType);
            fuelType = savedInstanceState.getInt("add_fuelling_fuel", fuelType);
            listPosition = savedInstanceState.getInt("add_fuelling_position", listPosition);
            lastCalculated = savedInstanceState.getInt("add_fuelling_last_calculated", lastCalculated);
            fuelling = savedInstanceState.getParcelable("add_fuelling_data");
            car = savedInstanceState.getParcelable("add_fuelling_car");
        }
    }

    /**
     * A missing extra yields null and -1, which puts the screen into add mode. Only these two
     * fields change; the form is not refilled.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            fuelling = intent.getParcelableExtra("com.milerel.logbook.fuellingData");
            listPosition = intent.getIntExtra("com.milerel.logbook.fuellingDataPosition", -1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_fuelling_activity_menu, menu);
        return true;
    }

    /**
     * Each preparation disables Done again until validateInputs or a car change enables it. Delete
     * is shown only in edit mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        doneItem = menu.findItem(R.id.action_done);
        setDoneEnabled(false);
        clearItem = menu.findItem(R.id.action_clear);
        MenuItem deleteItem = menu.findItem(R.id.action_delete);
        if ((fuelling == null) && (deleteItem != null)) {
            deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every item is reported as handled, including unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.action_done:
                saveFuelling();
                break;
            case R.id.action_delete:
                confirmDelete();
                break;
            case R.id.action_clear:
                clearInputs();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Clears only the three linked amounts; mileage, date and fuel type stay. Each setText fires
     * the attached watchers, which may blank a derived field, and lastCalculated is reset to none
     * afterwards whatever they left.
     */
    public void clearInputs() {
        costInput.setText("");
        pricePerLitreInput.setText("");
        volumeInput.setText("");
        lastCalculated = 1;
        validateInputs();
    }

    /**
     * Syncs the car spinner, mileage and fuel type list with car. Engine types map as follows: 1
     * and 4 get the diesel-only list, fuel type 1 and a locked spinner; 2 and 5 get the petrol
     * list; 3 gets the flexifuel list; any other value gets the full list and is logged. Every
     * type except diesel defaults to fuel type 2. In edit mode the stored fuel type value wins.
     */
    @SuppressWarnings("PMD.ConfusingTernary")
    private void updateFuelTypes(boolean updateCar) {
        int newFuelType;
        int fuelTypeTexts = 0;
        boolean listUpdated = false;

        if (car != null) {
            if (updateCar) {
                // select the current car in the spinner
                int currentPosition = -1;
                for (CarData currentCar: cars) {
                    currentPosition++;

                    if (currentCar.getId() == car.getId()) {
                        break;
                    }
                }
                carSpinner.setSelection(currentPosition);
            }

            // In add mode mileage starts at the car's recorded mileage; in edit mode the stored
            // mileage stays.
            if (fuelling == null) {
                setIntText(mileageInput, (int) car.getMileage());
            }

            // Kept so that the adapter is rebuilt only when the engine type actually changes.
            int previousEngineType = engineType;
            engineType = car.getEngineType();

            switch (engineType) {
                case 1:
                case 4:
                    fuelTypeTexts = R.array.fuel_types_just_diesel_texts;
                    newFuelType = 1;
                    this.fuelTypeSpinner.setEnabled(false);
                    break;
                case 2:
                case 5:
                    fuelTypeTexts = R.array.fuel_types_just_petrol_texts;
                    newFuelType = 2;
                    this.fuelTypeSpinner.setEnabled(true);
                    break;
                case 3:
                    fuelTypeTexts = R.array.fuel_types_flexifuel_texts;
                    newFuelType = 2;
                    this.fuelTypeSpinner.setEnabled(true);
                    break;
                default:
                    if (AppConfig.isCrashlyticsEnabled()) {
                        Crashlytics.log(Log.WARN, "LogBook", "Engine type not set properly (" + engineType
                                + "), car id: " + car.getId());
                    }
                    fuelTypeTexts = R.array.fuel_types_all_texts;
                    newFuelType = 2;
                    this.fuelTypeSpinner.setEnabled(true);
                    break;
            }

            if (fuelling != null) {
                newFuelType = AppUtils.parseInt(fuelling.getFuelType());
            }

            if (fuelTypeTexts > 0) {

                // The adapter is built on the first call and rebuilt when the engine type changes.
                // Other calls keep the existing list and only change the selection below.
                if ((fuelTypeSpinner != null)
                        && ((fuelTypeSpinner.getAdapter() == null) || (previousEngineType != engineType))) {

                    // A failure while building the adapter is logged and shown as an error, and
                    // the spinner keeps its earlier adapter.
                    try {
                        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, fuelTypeTexts,
                                android.R.layout.simple_spinner_item);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        fuelTypeSpinner.setAdapter(adapter);
                        listUpdated = true;
                        // The selection is applied before the listener is attached.
                        selectFuelType(newFuelType, true);
                        fuelTypeSpinner.setOnItemSelectedListener(fuelTypeListener);

                    } catch (Exception e) {
                        if (AppConfig.isCrashlyticsEnabled()) {
                            Crashlytics.logException(e);
                        }
                        Logger.logWarning("Exception: " + e.getMessage());
                        showSnackbarByResId(findViewById(R.id.rootView), R.string.common_error_unknown);
                    }
                }
            } else {
                showSnackbarByResId(findViewById(R.id.rootView), R.string.common_error_unknown);
            }

            // When the list was not rebuilt but the value differs, the selection is moved with the
            // listener detached, so the move is not read back as a user choice.
            if (fuelType != newFuelType && !listUpdated) {
                fuelTypeSpinner.setOnItemSelectedListener(null);
                selectFuelType(newFuelType, true);
                fuelTypeSpinner.setOnItemSelectedListener(fuelTypeListener);
            }
        } else {
            // Without a car no fuel type can be chosen.
            fuelTypeSpinner.setEnabled(false);
        }
    }

    /**
     * Copies the form into fuellingDraft and sends either an add or an update request. Mapping:
     * total litres from volume, total cost from cost, mileage from mileage, fuel type from the
     * selected fuel type.
     */
    private void saveFuelling() {
        fuellingDraft.setTotalLitres(AppUtils.parseFloat(getTrimmedText(volumeInput)));
        fuellingDraft.setTotalCost(AppUtils.parseFloat(getTrimmedText(costInput)));
        fuellingDraft.setMileage(AppUtils.parseFloat(getTrimmedText(mileageInput)));
        fuellingDraft.setFullTank(fullTankCheckBox.isChecked());
        fuellingDraft.setFuelType(Integer.toString(getFuelType()));

        // Calendar.getInstance holds the current time of day, and set changes only the date. The
        // stored timestamp is therefore the chosen day at the current clock time, truncated to
        // whole seconds.
        Calendar cal = Calendar.getInstance();
        cal.set(selectedYear, selectedMonth, selectedDay);

        Long timestamp = cal.getTimeInMillis() / 1000L;
        fuellingDraft.setDate(timestamp.toString());

        UpdateFuellingRequest updateRequest;
        AddFuellingRequest addRequest;
        int driverIdNumber;
        // For a new entry, the carId field gets the car id and the driver id comes from the
        // service (0 if the call throws). For an edit, both are kept from the stored fuelling.
        if (fuelling == null) {
            try {
                driverIdNumber = ServiceBinder.getService().getDriverId();
            } catch (Exception e) {
                Logger.logWarning("Exception: " + e.getMessage());
                ServiceBinder.onConnectionLost();
                driverIdNumber = 0;
            }
            fuellingDraft.setCarId(Integer.toString(car.getId()));
            fuellingDraft.setDriverId(Integer.toString(driverIdNumber));
        } else {
            fuellingDraft.setCarId(fuelling.getCarId());
            fuellingDraft.setDriverId(fuelling.getDriverId());
        }

        // Sends only when litres and cost are positive and the fuel type is 1 to 5; mileage is not
        // checked here. Otherwise the values already copied into fuellingDraft stay there and
        // nothing is sent.
        if ((fuellingDraft.getTotalLitres() > 0) && (fuellingDraft.getTotalCost() > 0)
                && (getFuelType() != 0) && (getFuelType() <= 5)) {
            // Locks the form and shows progress until onSaveResult unlocks it.
            setFormEnabled(false);

            if (fuelling != null) {
                // Updates carry over the id of the original entry.
                fuellingDraft.setId(fuelling.getId());
                updateRequest = new UpdateFuellingRequest();
                // The observer is registered before the request starts, so its result reaches
                // update.
                updateRequest.addObserver(this);
                updateRequest.startUpdate(fuellingDraft);
            } else {
                addRequest = new AddFuellingRequest();
                addRequest.addObserver(this);
                addRequest.addFuelling(fuellingDraft);
            }
        } else {
            showSnackbarByResId(findViewById(R.id.rootView), R.string.common_fill_all_fields);
        }
    }

    private void confirmDelete() {
        // The confirming button is handled in onPositiveClick below, which starts the delete.
        AlertOptionsDialogFragment dialog = AlertOptionsDialogFragment.newInstance(R.string.fuelling_delete_question,
                null, R.string.common_ok, R.string.common_cancel);

        dialog.show(getSupportFragmentManager(), "delete");
    }

    /**
     * Reached only from the confirmation, and the Delete item is visible only when fuelling is
     * non-null.
     */
    private void deleteFuelling() {
        setFormEnabled(false);
        DeleteFuellingRequest deleteRequest;
        if (fuelling != null) {
            deleteRequest = new DeleteFuellingRequest();
            deleteRequest.addObserver(this);
            deleteRequest.deleteFuelling(fuelling);
        }
    }

    /**
     * Passes the migrated flag from UiSettings to the picker as REVERT. A failure to show the
     * dialog is logged and the screen carries on.
     */
    public void showDatePicker() {
        DialogFragment newFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        boolean revert = UiSettings.getMigrated(getApplicationContext());
        args.putBoolean("REVERT", revert);
        newFragment.setArguments(args);
        try {
            newFragment.show(getSupportFragmentManager(), "datePicker");
        } catch (Exception e) {
            Logger.logWarning("Exception: " + e.getMessage());
        }
    }

    /**
     * Static so that the fragment manager can recreate it without the activity. It therefore
     * exchanges the date through the static selected fields and reaches the activity only through
     * getActivity.
     */
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int localYear;
            int localMonth;
            int localDay;

            boolean revert = getArguments() != null ? getArguments().getBoolean("REVERT", false) : false;

            localYear = selectedYear;
            localMonth = selectedMonth;
            localDay = selectedDay;

            // Year 0 means no date was ever set, so the picker opens on 1 January 1990 (month 0 is
            // January).
            if (localYear == 0) {
                localYear = 1990;
                localMonth = 0;
                localDay = 1;
            }

            Context context;

            // The Holo dialog theme is used only when AppUtils.isSamsungLollipop is true and
            // REVERT is set.
            if (AppUtils.isSamsungLollipop() && revert) {
                context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
            } else {
                context = getActivity();
            }

            if (context != null) {
                DatePickerDialog dialog = new DatePickerDialog(context, this, localYear, localMonth, localDay);
                // Before API 24 the calendar view is hidden, so the picker shows only its
                // spinners.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    dialog.getDatePicker().setCalendarViewShown(false);
                }
                return dialog;
            }
            // Returns null when the fragment has no activity to build the dialog with.
            return null;
        }

        /**
         * Stores the picked date in the static fields first, so that both the activity's refresh
         * and any later save see it.
         */
        @Override
        public void onDateSet(DatePicker view, int y, int m, int d) {
            selectedYear = y;
            selectedMonth = m;
            selectedDay = d;

            AddFuellingActivity activity = (AddFuellingActivity) getActivity();
            if (activity != null) {
                activity.updateDateField();
            }
        }
    }

    /**
     * Year 0 empties the field; otherwise the date is formatted in the device's date format.
     * Either text change fires MileageWatcher, which revalidates.
     */
    private void updateDateField() {
        if (dateInput != null) {
            if (selectedYear == 0) {
                setEditText(dateInput, "");
            } else {
                Date date;
                Calendar cal = Calendar.getInstance();
                cal.set(selectedYear, selectedMonth, selectedDay);
                date = new Date(cal.getTimeInMillis());
                setEditText(dateInput, android.text.format.DateFormat.getDateFormat(
                        getApplicationContext()).format(date));
            }
        }
    }

    private class DatePickerClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            showDatePicker();
        }
    }

    /**
     * Create and delete close the screen, returning the result already set; an update keeps it
     * open and shows a confirmation. Done is disabled in every case until the next edit enables
     * it.
     */
    private class SaveFinishedRunnable implements Runnable {

        private final Operation operation;

        SaveFinishedRunnable(Operation operation) {
            super();
            this.operation = operation;
        }

        @Override
        public void run() {
            if ((operation == Operation.CREATE_FUELLING) || (operation == Operation.DELETE_FUELLING)) {
                finish();
            } else {
                showSnackbarByResId(findViewById(R.id.rootView), R.string.common_changes_saved_ok);
            }
            setDoneEnabled(false);
        }
    }

    /**
     * Carries a request outcome onto the UI thread, where onSaveResult touches the views.
     */
    private class ResultRunnable implements Runnable {

        private final boolean success;
        private final int code;
        private final Operation operation;

        ResultRunnable(boolean success, int code, Operation operation) {
            super();
            this.success = success;
            this.code = code;
            this.operation = operation;
        }

        @Override
        public void run() {
            onSaveResult(success, code, operation);
        }
    }

    /**
     * Unlocks the form first in every case. On success the result intent carries the draft, the
     * operation and the list position, and it is set before SaveFinishedRunnable can finish the
     * screen. On failure a code of 500 or above gets the network message, and any other code,
     * including 0, gets the delete or save message.
     */
    public void onSaveResult(boolean success, int code, Operation operation) {
        setFormEnabled(true);
        if (success) {
            Intent dataPackage = new Intent();
            dataPackage.putExtra("com.milerel.logbook.fuellingData", fuellingDraft);
            dataPackage.putExtra("com.milerel.logbook.fuellingDataAction", operation);
            dataPackage.putExtra("com.milerel.logbook.fuellingDataPosition", listPosition);
            setResult(RESULT_OK, dataPackage);
            runOnUiThread(new SaveFinishedRunnable(operation));
        } else {
            if (code >= 500) {
                showSnackbarByResId(findViewById(R.id.rootView), R.string.common_send_fail_check_network);
            } else {
                if (operation == Operation.DELETE_FUELLING) {
                    showSnackbarByResId(findViewById(R.id.rootView), R.string.fuelling_delete_failed);
                } else {
                    showSnackbarByResId(findViewById(R.id.rootView), R.string.fuelling_save_failed);
                }
            }
        }
    }

    /**
     * Request callbacks arrive here and are posted to the UI thread by the helpers below, so this
     * may run on any thread. Command 3 carries a SnapshotHolder whose object is taken as the
     * finished operation and treated as success. Command 4 carries a TripSnapshot whose first
     * value is passed on as the error code. Other commands and payload types are only logged.
     */
    @Override
    public void update(Observable observable, Object data) {

        Operation operation;

        if (data instanceof CommandMessage) {
            CommandMessage message = (CommandMessage) data;
            switch (message.getCommand()) {
                case 3:
                    SnapshotHolder holder = (SnapshotHolder) message.getPayload();
                    if (holder != null) {
                        operation = holder.getObject();
                        runOnFuellingAction(operation);
                    }
                    break;
                case 4:
                    TripSnapshot snapshot = (TripSnapshot) message.getPayload();
                    if (snapshot != null) {
                        operation = snapshot.getObject();
                        onRequestResult(operation, snapshot.getFirst());
                    }
                    break;
                default:
                    Logger.logWarning("Unknown command");
            }
        } else {
            Logger.logWarning("Unknown object");
        }
    }

    /**
     * Operations other than the three fuelling ones are ignored.
     */
    private void runOnFuellingAction(Operation operation) {
        if ((operation == Operation.UPDATE_FUELLING) || (operation == Operation.CREATE_FUELLING)
                || (operation == Operation.DELETE_FUELLING)) {
            runOnUiThread(new ResultRunnable(true, 0, operation));
        }
    }

    private void onRequestResult(Operation operation, int code) {
        if ((operation == Operation.UPDATE_FUELLING) || (operation == Operation.CREATE_FUELLING)
                || (operation == Operation.DELETE_FUELLING)) {
            runOnUiThread(new ResultRunnable(false, code, operation));
        }
    }

    /**
     * refreshList false comes from a user choice, and a changed value revalidates the form.
     * refreshList true comes from code: the spinner moves to the index of the value in the values
     * array for the engine type. The last match wins, and -1 is used when none matches.
     */
    private void selectFuelType(int newFuelType, boolean refreshList) {

        if ((newFuelType != fuelType) && !refreshList) {
            validateInputs();
        }

        fuelType = newFuelType;

        if ((fuelTypeSpinner != null)) {
            int valuesResId;
            int index = -1;

            if (refreshList) {
                switch (engineType) {
                    case 2:
                    case 5:
                        valuesResId = R.array.fuel_types_just_petrol_values;
                        break;
                    case 1:
                    case 4:
                        valuesResId = R.array.fuel_types_just_diesel_values;
                        break;
                    case 3:
                        valuesResId = R.array.fuel_types_flexifuel_values;
                        break;
                    default:
                        valuesResId = R.array.fuel_types_all_values;
                        break;
                }
                // Every case takes the same path, so the lookup runs for all engine types.
                switch (engineType) {
                    case 2:
                    case 3:
                    default:
                        int[] values = getResources().getIntArray(valuesResId);
                        for (int i = 0; i < values.length; i++) {
                            if (values[i] == fuelType) {
                                index = i;
                            }
                        }
                        fuelTypeSpinner.setSelection(index);
                        break;
                }
            }
        }
    }

    /**
     * Also shows the progress bar whenever the form is disabled, and hides it when the form is
     * enabled.
     */
    private void setFormEnabled(boolean enabled) {
        carSpinner.setEnabled(enabled);
        volumeInput.setEnabled(enabled);
        costInput.setEnabled(enabled);
        mileageInput.setEnabled(enabled);
        pricePerLitreInput.setEnabled(enabled);
        fullTankCheckBox.setEnabled(enabled);
        fuelTypeSpinner.setEnabled(enabled);
        dateInput.setEnabled(enabled);
        setDoneEnabled(enabled);
        setClearEnabled(enabled);
        setProgressVisible(!enabled);
    }

    /**
     * Menu items are null until the menu is prepared, so calls before then do nothing. mutate
     * gives this icon its own drawable state, so dimming it to alpha 64 (about a quarter of 255)
     * does not dim other users of the same drawable.
     */
    private void setDoneEnabled(boolean enabled) {

        if (doneItem != null) {
            if (enabled) {
                doneItem.setEnabled(true);
                doneItem.getIcon().mutate().setAlpha(255);
            } else {
                doneItem.setEnabled(false);
                doneItem.getIcon().mutate().setAlpha(64);
            }
        }
    }

    /**
     * Applies the same dimming as setDoneEnabled, for the clear item.
     */
    private void setClearEnabled(boolean enabled) {

        if (clearItem != null) {
            if (enabled) {
                clearItem.setEnabled(true);
                clearItem.getIcon().mutate().setAlpha(255);
            } else {
                clearItem.setEnabled(false);
                clearItem.getIcon().mutate().setAlpha(64);
            }
        }
    }

    private int getFuelType() {
        return fuelType;
    }

    /**
     * Switching cars enables Done without revalidating. In edit mode the new car id is written
     * into the fuelling's carId field, which saveFuelling then copies into the draft.
     */
    private class CarSelectedListener implements AdapterView.OnItemSelectedListener {
        /**
         * Records the previous car id, or 0 when there is none. It then switches to the car at the
         * chosen position and refreshes the fuel type list without moving the car spinner.
         */
        @Override
        public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
            if ((position) <= cars.size()) {
                int carId;
                if (car != null) {
                    carId = car.getId();
                } else {
                    carId = 0;
                }
                car = carService.getCar(cars.get(position).getId());
                updateFuelTypes(false);
                if (car.getId() != carId) {
                    setDoneEnabled(true);
                    if (fuelling != null) {
                        fuelling.setCarId(Integer.toString(car.getId()));
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> spinner) {
            // do nothing
        }
    }

    /**
     * Turns a spinner position into a fuel type value through the values array that matches the
     * engine type. Each values array must stay in the same order as the texts array that
     * updateFuelTypes shows for that engine type.
     */
    private class FuelTypeSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
            switch (engineType) {
                case 2:
                case 5:
                    selectFuelType(getResources().getIntArray(R.array.fuel_types_just_petrol_values)[position], false);
                    break;
                case 1:
                case 4:
                    selectFuelType(getResources().getIntArray(R.array.fuel_types_just_diesel_values)[position], false);
                    break;
                case 3:
                    selectFuelType(getResources().getIntArray(R.array.fuel_types_flexifuel_values)[position], false);
                    break;
                default:
                    selectFuelType(getResources().getIntArray(R.array.fuel_types_all_values)[position], false);
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> spinner) {
            // do nothing
        }
    }

    /**
     * Done depends only on the four numeric fields being non-blank. Date, fuel type and the
     * full-tank box do not affect the result.
     */
    private void validateInputs() {
        String cost = costInput.getText().toString();
        String pricePerLitre = pricePerLitreInput.getText().toString();
        String volume = volumeInput.getText().toString();
        String mileage = mileageInput.getText().toString();

        if (((cost.trim().length() > 0)
                && (pricePerLitre.trim().length() > 0)
                && (volume.trim().length() > 0)
                && (mileage.trim().length() > 0))) {
            setDoneEnabled(true);
        } else {
            setDoneEnabled(false);
        }
    }

    /**
     * Confirmation from the delete dialog starts the delete request.
     */
    @Override
    public void onPositiveClick() {
        deleteFuelling();
    }

    @Override
    public void onNegativeClick() {
        // nothing
    }

    /**
     * Used by the mileage and date fields, where a change only needs the Done state rechecked.
     */
    private class MileageWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable arg0) {
            validateInputs();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing
        }
    }

    /**
     * Runs when the user edits the price per litre. A price that was derived last becomes user
     * input again. With volume set, cost is derived: price 1.500 and volume 40.00 give cost 60.00.
     * Otherwise, with cost set, volume is derived: cost 60.00 over price 1.500 gives 40.00.
     */
    private class PriceWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable arg0) {
            String rawString = getTrimmedText(pricePerLitreInput);
            float perLitre = AppUtils.parseFloat(rawString);
            float totalCost;
            float newVolume;

            rawString = getTrimmedText(costInput);
            float currentCost = AppUtils.parseFloat(rawString);
            rawString = getTrimmedText(volumeInput);
            float currentVolume = AppUtils.parseFloat(rawString);
            // A positive price derives a field. An empty or zero price instead clears whichever
            // field was derived from it and resets lastCalculated to none.
            if (perLitre > 0f) {
                if (lastCalculated == 4) {
                    lastCalculated = 1;
                }
                // Cost is chosen as the derived field when nothing is derived yet or when cost
                // already was. When volume was derived, the next branch keeps recomputing volume,
                // so the derived field stays the same on later edits.
                if ((currentVolume > 0f) && (lastCalculated == 1 || lastCalculated == 3)) {
                    totalCost = perLitre * currentVolume;
                    lastCalculated = 3;
                    // The target's watcher is detached during the write, so filling in cost does
                    // not start CostWatcher and recompute the price in turn.
                    costInput.removeTextChangedListener(costWatcher);
                    setFormattedFloat(costInput, 2, totalCost);
                    costInput.addTextChangedListener(costWatcher);
                } else if ((currentCost > 0f) && (lastCalculated == 1 || lastCalculated == 2)) {
                    newVolume = currentCost / perLitre;
                    lastCalculated = 2;
                    volumeInput.removeTextChangedListener(volumeWatcher);
                    setFormattedFloat(volumeInput, 2, newVolume);
                    volumeInput.addTextChangedListener(volumeWatcher);
                }
            } else {
                if ((currentVolume > 0f) && (lastCalculated == 3)) {
                    costInput.removeTextChangedListener(costWatcher);
                    costInput.setText("");
                    costInput.addTextChangedListener(costWatcher);
                } else if ((currentCost > 0f) && (lastCalculated == 2)) {
                    volumeInput.removeTextChangedListener(volumeWatcher);
                    volumeInput.setText("");
                    volumeInput.addTextChangedListener(volumeWatcher);
                }
                lastCalculated = 1;
            }
            validateInputs();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing
        }
    }

    /**
     * Runs when the user edits the total cost. A cost that was derived last becomes user input
     * again. With volume set, price is derived: 60.00 over 40.00 gives 1.500. Otherwise, with
     * price set, volume is derived: 60.00 over 1.500 gives 40.00. Each division runs only when its
     * divisor is positive.
     */
    private class CostWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable arg0) {
            String rawString = getTrimmedText(costInput);
            float totalCost = AppUtils.parseFloat(rawString);
            float newVolume;
            float newPerLitre;
            rawString = getTrimmedText(volumeInput);
            float currentVolume = AppUtils.parseFloat(rawString);
            rawString = getTrimmedText(pricePerLitreInput);
            float currentPerLitre = AppUtils.parseFloat(rawString);

            if (totalCost > 0f) {
                if (lastCalculated == 3) {
                    lastCalculated = 1;
                }

                    if ((currentVolume > 0f) && (lastCalculated == 1 || lastCalculated == 4)) {
                    newPerLitre = totalCost / currentVolume;
                    lastCalculated = 4;
                    pricePerLitreInput.removeTextChangedListener(pricePerLitreWatcher);
                    setFormattedFloat(pricePerLitreInput, 3, newPerLitre);
                    pricePerLitreInput.addTextChangedListener(pricePerLitreWatcher);
                } else if ((currentPerLitre > 0f) && (lastCalculated == 1 || lastCalculated == 2)) {
                    newVolume = totalCost / currentPerLitre;
                    lastCalculated = 2;
                    volumeInput.removeTextChangedListener(volumeWatcher);
                    setFormattedFloat(volumeInput, 2, newVolume);
                    volumeInput.addTextChangedListener(volumeWatcher);
                }
            } else {
                // A cleared or zero cost blanks the price or the volume only if that field was
                // derived, then resets lastCalculated to none.
                if ((currentVolume > 0f) && (lastCalculated == 4)) {
                    pricePerLitreInput.removeTextChangedListener(pricePerLitreWatcher);
                    pricePerLitreInput.setText("");
                    pricePerLitreInput.addTextChangedListener(pricePerLitreWatcher);
                } else if ((currentPerLitre > 0f) && (lastCalculated == 2)) {
                    volumeInput.removeTextChangedListener(volumeWatcher);
                    volumeInput.setText("");
                    volumeInput.addTextChangedListener(volumeWatcher);
                }
                lastCalculated = 1;
            }
            validateInputs();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing
        }
    }


    /**
     * Runs when the user edits the volume. A volume that was derived last becomes user input
     * again. With cost set, price is derived: 60.00 over 40.00 gives 1.500. Otherwise, with price
     * set, cost is derived: 40.00 times 1.500 gives 60.00.
     */
    private class VolumeWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable arg0) {
            float totalCost;
            float newPerLitre;
            float newVolume;
            String rawString = getTrimmedText(volumeInput);
            float currentVolume = AppUtils.parseFloat(rawString);
            rawString = getTrimmedText(costInput);
            float currentCost = AppUtils.parseFloat(rawString);
            rawString = getTrimmedText(pricePerLitreInput);
            float currentPerLitre = AppUtils.parseFloat(rawString);

            if (currentVolume > 0f) {
                if (lastCalculated == 2) {
                    lastCalculated = 1;
                }
                if ((currentCost > 0f) && (lastCalculated == 1 || lastCalculated == 4)) {
                    newPerLitre = currentCost / currentVolume;
                    lastCalculated = 4;
                    pricePerLitreInput.removeTextChangedListener(pricePerLitreWatcher);
                    setFormattedFloat(pricePerLitreInput, 3, newPerLitre);
                    pricePerLitreInput.addTextChangedListener(pricePerLitreWatcher);
                } else if ((currentPerLitre > 0f) && (lastCalculated == 1 || lastCalculated == 3)) {
                    totalCost = currentVolume * currentPerLitre;
                    lastCalculated = 3;
                    costInput.removeTextChangedListener(costWatcher);
                    setFormattedFloat(costInput, 2, totalCost);
                    costInput.addTextChangedListener(costWatcher);
                }
            } else {
                // A cleared or zero volume blanks the price or the cost only if that field was
                // derived from it.
                if ((currentCost > 0f) && (lastCalculated == 4)) {
                    pricePerLitreInput.removeTextChangedListener(pricePerLitreWatcher);
                    pricePerLitreInput.setText("");
                    pricePerLitreInput.addTextChangedListener(pricePerLitreWatcher);
                } else if ((currentPerLitre > 0f) && (lastCalculated == 3)) {
                    costInput.removeTextChangedListener(costWatcher);
                    costInput.setText("");
                    costInput.addTextChangedListener(costWatcher);
                }
                lastCalculated = 1;
            }
            validateInputs();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing
        }
    }

    // limits integer and fraction digits of the text already in the field
    private static class DecimalDigitsInputFilter implements InputFilter {

        private final Pattern mPattern;

        /**
         * The pattern is checked against the text already in the field before the edit, so it
         * allows one digit fewer than the limit and the edit then adds one more. For (5, 2): 1234
         * matches, so a fifth digit is accepted, but 12345 no longer matches and further
         * insertions are refused. A lone point or empty text also matches.
         */
        DecimalDigitsInputFilter(int digits, int decimals) {
            mPattern = Pattern.compile("[0-9]{0," + (digits - 1) + "}+((\\.[0-9]{0," + (decimals - 1) + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning an empty string replaces the inserted text with nothing, which refuses the
            // insertion. A deletion has an empty source, so it still goes through. null keeps the
            // edit as typed.
            Matcher matcher = mPattern.matcher(dest);
            if (!matcher.matches()) {
                return "";
            }
            return null;
        }
    }
}
