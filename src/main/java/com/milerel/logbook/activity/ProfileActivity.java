/*
 * Shows and edits the current driver's profile (name, driving licence, address, phone and birth
 * date) together with a score meter. onCreate builds the form and starts a load. requestData sends
 * either a GetUserDataRequest or an UpdateUserRequest with this activity as observer, and
 * pendingRequest lets only one run at a time. Replies arrive through update, which posts
 * DataLoadTask or ActionCompleteTask to the UI thread; those fill the form from the service's
 * driver data or report the save result, then clear pendingRequest. The birth date lives in static
 * fields so the static DatePickerFragment can read and write it.
 */
package com.milerel.logbook.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.activity.component.MeterColors;
import com.milerel.logbook.activity.component.PieChart;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.request.CommandMessage;
import com.milerel.logbook.request.GetUserDataRequest;
import com.milerel.logbook.request.UpdateUserRequest;
import com.milerel.logbook.feed.model.SnapshotHolder;
import com.milerel.logbook.feed.model.TripSnapshot;
import com.milerel.logbook.service.data.DriverData;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

@SuppressWarnings("HardCodedStringLiteral")
public class ProfileActivity extends InputBaseActivity implements View.OnClickListener, PieChart.SizeChangedListener, Observer {
    /**
     * Top of the score scale: the chart's maximum and the divisor that turns a score into a 0 to 1
     * colour fraction.
     */
    private static final int MAX_SCORE = 100;
    /**
     * Values of pendingRequest: NO_REQUEST means idle, while LOADING_DATA and SAVING_DATA mark
     * which request is in flight; requestData refuses to start another until a result task resets
     * it.
     */
    public static final int SAVING_DATA = 2;
    public static final int NO_REQUEST = 0;
    public static final int LOADING_DATA = 1;
    /**
     * Birth date shared by every instance and by the static DatePickerFragment. The month is
     * zero-based as in Calendar, and birthYear 0 means no date is set; being static, the date
     * outlives the activity within the process.
     */
    private static int birthYear;
    private static int birthMonth;
    private static int birthDay;
    /**
     * Id read from the driver data in populateFields and sent back unchanged with each save.
     */
    private int profileId;
    private EditText nameField;
    private EditText drivingLicenseField;
    private EditText addressField;
    private EditText phoneField;
    private EditText dobField;
    private TextView scoreValueView;
    private PieChart scoreChart;
    private TextView scoreTitleView;
    private SwipeRefreshLayout refreshLayout;
    private GetUserDataRequest loadRequest;
    private UpdateUserRequest saveRequest;
    private MeterColors meterColors;
    private int pendingRequest = NO_REQUEST;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LooperApplication application = (LooperApplication) getApplication();
        application.getTracker(LooperApplication.TrackerId.APP_TRACKER);

        setContentView(R.layout.activity_profile);

        Toolbar mainToolbar = this.findViewById(R.id.actionToolbar);
        setSupportActionBar(mainToolbar);
        progressBar = (ProgressBar) this.findViewById(R.id.actionProgress);
        setProgressVisible(true);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getText(R.string.main_menuProfile));
        }

        // Probes the service before building the form: if the call throws, the binder is told the
        // connection is lost and the screen closes without wiring any views.
        try {
            ServiceBinder.getService().getDriverData();
        }catch(final Exception ex)
        {
            Logger.logWarning("Exception: " + ex.getMessage());
            ServiceBinder.onConnectionLost();
            finish();
            return;
        }

        meterColors = new MeterColors(getApplicationContext(), 0.30f, 0.95f, true);
        dobField = (EditText) this.findViewById(R.id.editTextDob);
        dobField.addTextChangedListener(new TextChangeWatcher());
        nameField = (EditText) this.findViewById(R.id.editTextName);
        nameField.addTextChangedListener(new TextChangeWatcher());
        drivingLicenseField = (EditText) this.findViewById(R.id.editTextDrivingLicense);
        drivingLicenseField.addTextChangedListener(new TextChangeWatcher());
        addressField = (EditText) this.findViewById(R.id.editTextAddress);
        addressField.addTextChangedListener(new TextChangeWatcher());
        phoneField = (EditText) this.findViewById(R.id.editTextPhoneNumber);
        phoneField.addTextChangedListener(new TextChangeWatcher());

        Button buttonAccount = (Button) this.findViewById(R.id.accountButton);
        if (buttonAccount != null) {
            buttonAccount.setEnabled(true);
            buttonAccount.setOnClickListener(this);
        }

        scoreTitleView = (TextView) this.findViewById(R.id.meterProfileScoreTitle);

        final View scoreMeter = this.findViewById(R.id.meterProfileScore);
        if (scoreMeter != null) {
            scoreChart = (PieChart) scoreMeter.findViewById(R.id.meterPieChart);
            scoreValueView = (TextView) scoreMeter.findViewById(R.id.meterValueText);
            final TextView scoreTitle = (TextView) scoreMeter.findViewById(R.id.meterTitleText);
            if (scoreChart != null) {
                // The meter gets meterColors' low and high thresholds and MAX_SCORE, and this
                // activity as its size listener, so onPieSizeChanged can scale the value text.
                scoreChart.configure(2, meterColors.getLowThreshold(), meterColors.getHighThreshold(), MAX_SCORE, false,
                        R.id.meterScore, this);
                // The meter's own title is hidden; scoreTitleView shows the score level instead.
                scoreTitle.setVisibility(TextView.INVISIBLE);
            }
            final ImageView scoreBackground = (ImageView) scoreMeter
                    .findViewById(R.id.meterBackground);
            if (scoreBackground != null) {
                final int color = ContextCompat.getColor(this, R.color.looper_meter_background_light);
                scoreBackground.getDrawable().setColorFilter(color, PorterDuff.Mode.DST);
            }
        }

        dobField.setOnClickListener(new OpenDatePickerListener());

        refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(
                R.color.looper_swipe_1, R.color.looper_swipe_2,
                R.color.looper_swipe_3, R.color.looper_swipe_4);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts a reload only when idle; otherwise the spinner is switched
                // straight off so it does not spin for a request this pull did not start.
                if(pendingRequest == NO_REQUEST) {
                    refreshLayout.setRefreshing(true);
                    requestData(LOADING_DATA);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        setProgressVisible(true);
        requestData(LOADING_DATA);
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.common_save_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Keeps the save item for later updates. Each preparation resets it to disabled with alpha
        // 64 of 255, about a quarter opacity, until setFormEnabled sees loaded and edited input.
        saveMenuItem = menu.findItem(R.id.action_done);
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(false);
            saveMenuItem.getIcon().mutate().setAlpha(64);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_done:
                submitSave();
                return true;
            default:
                // Any other item is reported as handled without further action.
                return true;
        }
    }

    /**
     * Starts one request and records it in pendingRequest; a call while another is pending, or
     * with an unknown value, only logs a warning. The form is disabled with saving true, so the
     * progress indicator stays up until a result task re-enables it.
     */
    private void requestData(final int request) {
        if(pendingRequest == NO_REQUEST) {
            pendingRequest = request;
            if (request == LOADING_DATA) {
                loadRequest = new GetUserDataRequest();
                loadRequest.addObserver(this);
                loadRequest.fetchCurrentDriver();
                setFormEnabled(false, true);
            } else if (request == SAVING_DATA) {
                final Calendar cal = Calendar.getInstance();
                // Only year, month and day are set, so hour, minute and second keep the current
                // time of day; dividing by 1000 turns milliseconds into Unix seconds.
                cal.set(birthYear, birthMonth, birthDay);
                final Long time = cal.getTimeInMillis() / 1000;

                final DriverData data = new DriverData();
                // DriverData fields carry profile data: id holds the profile id, date of birth the
                // birth date as Unix seconds, and the others the form field of the same name.
                // populateFields reads them back with the same mapping.
                data.setId(profileId);
                // With no date chosen (birthYear 0), an empty string is sent instead of the
                // seconds.
                data.setDateOfBirth((birthYear == 0) ? "" : time.toString());
                data.setName(getTrimmedText(nameField));
                data.setDrivingLicense(getTrimmedText(drivingLicenseField));
                data.setPhoneNumber(getTrimmedText(phoneField));
                data.setAddress(getTrimmedText(addressField));

                saveRequest = new UpdateUserRequest();
                saveRequest.addObserver(this);
                saveRequest.startUpdate(data);
                setFormEnabled(false, true);
            } else {
                Logger.logWarning("Refresh called with invalid request value: " + request);
            }
        }
        else
        {
            Logger.logWarning("Refresh called but request already pending");
        }
    }

    private void submitSave() {
        setProgressVisible(true);
        requestData(SAVING_DATA);
    }

    @Override
    public void onDestroy() {
        // A request still running no longer reaches this destroyed screen.
        if (loadRequest != null) {
            loadRequest.deleteObserver(this);
        }
        if (saveRequest != null) {
            saveRequest.deleteObserver(this);
        }
        loadRequest = null;
        saveRequest = null;
        recycleViews(this.findViewById(R.id.swipeRefreshLayout));
        super.onDestroy();
    }

    @Override
    public void onPieSizeChanged(final int w, final int h, final int oldh) {
        if (scoreValueView != null) {
            // The value text is sized to the chart height: a height of 330 px gives 100 px text.
            scoreValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h / 3.3f);
        }
    }

    @Override
    public void update(final Observable observable, final Object data) {
        if (data instanceof CommandMessage) {
            final CommandMessage cmd = (CommandMessage) data;
            switch (cmd.getCommand()) {
                case 3: {
                    final SnapshotHolder response = (SnapshotHolder) cmd.getPayload();
                    if (response != null) {
                        onUserDataEvent(response.getObject());
                    }
                    break;
                }
                case 4: {
                    final TripSnapshot snapshot = (TripSnapshot) cmd.getPayload();
                    if (snapshot != null) {
                        onUserDataFailure(snapshot.getObject(), snapshot.getFirst());
                    }
                    break;
                }
                default:
                    Logger.logWarning("Unknown command");
                    break;
            }
        } else {
            Logger.logWarning("Unknown object");
        }
    }

    @Override
    public void onClick(final View view) {
        final Intent intent = new Intent(getApplicationContext(), CredentialsActivity.class);
        final Bundle data = new Bundle();
        data.putBoolean("com.milerel.logbook.welcome.returnToPrevious", true);
        intent.putExtras(data);
        startActivity(intent);
    }

    /**
     * Refills the form from the service's driver data, which is read again here rather than taken
     * from the request's reply. If the service call throws, the connection is reported lost and
     * DriverData is built from the empty list.
     */
    private void populateFields() {
        List<String> args = new ArrayList<String>();
        try {
            args = ServiceBinder.getService().getDriverData();
        }catch(final Exception ex)
        {
            Logger.logWarning("Exception: " + ex.getMessage());
            ServiceBinder.onConnectionLost();
        }
        final DriverData driver = new DriverData(args);

        profileId = driver.getId();
        nameField.setText(driver.getName());
        drivingLicenseField.setText(driver.getDrivingLicense());
        addressField.setText(driver.getAddress());
        phoneField.setText(driver.getPhoneNumber());

        final int score = driver.getUserScore();

        scoreChart.setValue((float) score);
        scoreValueView.setText(String.valueOf(score));

        final String scoreTitle;

        // Levels by score: 72 is not below 70 but is below 90, so it gets the level_90 title, and
        // 95 and above get level_100.
        if (score < 25) {
            scoreTitle = loadString(R.string.profile_score_level_25);
        } else if (score < 50) {
            scoreTitle = loadString(R.string.profile_score_level_50);
        } else if (score < 70) {
            scoreTitle = loadString(R.string.profile_score_level_70);
        } else if (score < 90) {
            scoreTitle = loadString(R.string.profile_score_level_90);
        } else if (score < 95) {
            scoreTitle = loadString(R.string.profile_score_level_95);
        } else {
            scoreTitle = loadString(R.string.profile_score_level_100);
        }
        scoreTitleView.setText(scoreTitle);

        // Colour fraction of the full scale; a score of 72 gives 0.72.
        final float color = score / (float) MAX_SCORE;
        scoreTitleView.setTextColor(meterColors.colorFor(color));

        // The date of birth holds Unix seconds, and multiplying by 1000L does the arithmetic in
        // long. An empty date of birth leaves the previous static birth date untouched.
        final Calendar cal = Calendar.getInstance();
        final String time = driver.getDateOfBirth();
        if (!AppUtils.isNullOrEmpty(time)) {
            cal.setTimeInMillis(AppUtils.parseInt(time) * 1000L);

            birthYear = cal.get(Calendar.YEAR);
            birthMonth = cal.get(Calendar.MONTH);
            birthDay = cal.get(Calendar.DAY_OF_MONTH);
        }

        refreshDobField();
    }

    /**
     * Enables or disables every input and the score meter. When saving is false, the pull spinner
     * is stopped and the progress indicator hidden; when it is true, both are left as they are.
     * The save item is enabled only once input is loaded and edited, with full opacity when
     * enabled and alpha 64 otherwise.
     */
    private void setFormEnabled(final boolean enabled, final boolean saving) {
        nameField.setEnabled(enabled);
        drivingLicenseField.setEnabled(enabled);
        addressField.setEnabled(enabled);
        phoneField.setEnabled(enabled);
        dobField.setEnabled(enabled);
        setScoreEnabled(scoreChart, scoreValueView, enabled);
        if(refreshLayout != null && !saving) {
            refreshLayout.setRefreshing(false);
            setProgressVisible(false);
        }

        if(saveMenuItem != null)
        {
            if(inputLoaded) {
                saveMenuItem.setEnabled(inputEdited);
                saveMenuItem.getIcon().mutate().setAlpha(inputEdited ? 255 : 64);
            } else {
                saveMenuItem.setEnabled(false);
                saveMenuItem.getIcon().mutate().setAlpha(64);
            }
        }
    }

    private void setScoreEnabled(@Nullable final PieChart scoreChart,
                                 @Nullable final TextView scoreValueView,
                                 final boolean enabled) {
        if (scoreChart != null) {
            scoreChart.setMeterEnabled(enabled);
        }

        if (scoreValueView != null) {
            scoreValueView.setEnabled(enabled);
        }
    }

    /**
     * Shows the birth date in the device's date format, or empty text when birthYear is 0. It
     * reads the static fields, so it reflects the picker's last choice.
     */
    private void refreshDobField() {
        if (dobField != null) {
            if (birthYear == 0) {
                setEditText(dobField, "");
            } else {
                final Calendar cal = Calendar.getInstance();
                cal.set(birthYear, birthMonth, birthDay);
                final Date dob = new Date(cal.getTimeInMillis());
                final java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                final String dobFormatted = dateFormat.format(dob);
                setEditText(dobField, dobFormatted);
            }
        }
    }

    /**
     * Re-enables the form and reports the save. Failures with a status of 500 or more, such as
     * 503, get the network message; lower codes such as 400 get the generic save failure. The save
     * request's observers are then dropped so it sends nothing more to this screen.
     */
    private void onSaveFinished(final boolean success, final int statusCode) {
        pendingRequest = NO_REQUEST;
        setFormEnabled(true, false);

        if(success) {
            showSnackbarByResId(this.findViewById(R.id.rootView), R.string.common_changes_saved_ok);
        } else {
            if (statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                showSnackbarByResId(this.findViewById(R.id.rootView), R.string.common_send_fail_check_network);
            } else {
                showSnackbarByResId(this.findViewById(R.id.rootView), R.string.common_changes_save_failed);
            }
        }

        if (saveRequest != null) {
            saveRequest.clearBusy();
            saveRequest.deleteObservers();
            saveRequest = null;
        }
    }

    /**
     * Success path: a finished load refills the form, and a finished update reports success with
     * status 202. Any other operation posts nothing.
     */
    private void onUserDataEvent(final ResponseListener.Operation operation) {
        if (operation == ResponseListener.Operation.GET_USER_DATA) {
            this.runOnUiThread(new DataLoadTask(true, false));
        } else if (operation == ResponseListener.Operation.UPDATE_USER_DATA) {
            this.runOnUiThread(new ActionCompleteTask(true, HttpURLConnection.HTTP_ACCEPTED));
        }
    }

    /**
     * A failed load is handled like a successful one, so the form is still re-enabled and filled
     * from the service's current data; a failed update passes its reason on to the save report.
     */
    private void onUserDataFailure(final ResponseListener.Operation operation, final int reason) {
        if (operation == ResponseListener.Operation.GET_USER_DATA) {
            this.runOnUiThread(new DataLoadTask(true, false));
        } else if (operation == ResponseListener.Operation.UPDATE_USER_DATA) {
            this.runOnUiThread(new ActionCompleteTask(false, reason));
        }
    }

    private void showDatePicker() {
        final DialogFragment fragment = new DatePickerFragment();
        final Bundle data = new Bundle();
        // The migrated setting travels as the REVERT argument, which the fragment combines with a
        // device check to pick the dialog theme.
        final boolean revert = UiSettings.getMigrated(getApplicationContext());
        data.putBoolean(DatePickerFragment.REVERT, revert);
        fragment.setArguments(data);
        fragment.show(this.getSupportFragmentManager(), "datePicker");
    }

    /**
     * Being static, it holds no reference to the activity instance: it shares the birth date
     * through the static fields and reaches the activity only through getActivity.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        private static final String REVERT = "REVERT";

        @Override
        public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {

            final boolean revert = (getArguments() != null) ? getArguments().getBoolean(REVERT, false) : false;

            int y = birthYear;
            int m = birthMonth;
            int d = birthDay;

            // no birth date set yet, start at a default date
            if(y == 0) {
                y = 1990;
                // Month 0 is January in Calendar and DatePickerDialog numbering.
                m = 0;
                d = 1;
            }

            final FragmentActivity activity = getActivity();
            Context context = activity;
            // When AppUtils.isSamsungLollipop() is true and the revert argument is set, the dialog
            // uses the Holo dialog theme; otherwise it uses the activity's own theme.
            if(AppUtils.isSamsungLollipop() && revert) {
                context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
            }
            if(context != null) {
                final DatePickerDialog dialog = new DatePickerDialog(context, this, y, m, d);
                // Below API 24, the picker's calendar view is turned off.
                if (Build.VERSION.SDK_INT < 24) {
                    dialog.getDatePicker().setCalendarViewShown(false);
                }
                return dialog;
            }
            // Without an activity there is no context, and null is returned.
            return null;
        }

        @Override
        public void onDateSet(final DatePicker view, final int year, final int month, final int day) {
            birthYear = year;
            birthMonth = month;
            birthDay = day;

            final FragmentActivity activity = getActivity();
            if(activity != null) {
                ((ProfileActivity)activity).refreshDobField();
            }
        }
    }

    private class OpenDatePickerListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            showDatePicker();
        }
    }

    /**
     * Runs on the UI thread after an update reply, carrying the success flag and status for
     * onSaveFinished.
     */
    private class ActionCompleteTask implements Runnable {
        private final boolean success;
        private final int statusCode;

        ActionCompleteTask(final boolean success, final int status) {
            this.success = success;
            this.statusCode = status;
        }

        @Override
        public void run() {
            onSaveFinished(success, statusCode);

            // Dimmed again after the save, overriding the state setFormEnabled just set from
            // inputEdited, so the item stays disabled whatever inputEdited holds.
            if(saveMenuItem != null) {
                saveMenuItem.setEnabled(false);
                saveMenuItem.getIcon().mutate().setAlpha(64);
            }

            pendingRequest = NO_REQUEST;
        }
    }

    /**
     * Runs on the UI thread after a load reply, successful or not.
     */
    private class DataLoadTask implements Runnable {
        private final boolean formEnabled;
        private final boolean saveEnabled;

        DataLoadTask(final boolean formEnabled, final boolean saveEnabled) {
            this.formEnabled = formEnabled;
            this.saveEnabled = saveEnabled;
        }

        @Override
        public void run() {
            populateFields();
            // saveEnabled is passed as the saving flag, so the false used by both callers stops
            // the spinner and hides progress.
            setFormEnabled(formEnabled, saveEnabled);

            // inputLoaded is set after setFormEnabled, so that call still sees the previous value;
            // the save item is dimmed explicitly below either way.
            inputLoaded = formEnabled;
            if(saveMenuItem != null) {
                saveMenuItem.setEnabled(false);
                saveMenuItem.getIcon().mutate().setAlpha(64);
            }

            loadRequest = null;

            // Clearing this last lets the next pull or save start.
            pendingRequest = NO_REQUEST;
        }
    }
}
