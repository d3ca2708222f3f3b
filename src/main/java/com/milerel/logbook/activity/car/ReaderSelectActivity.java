/*
 * Lets the user pick a reader for a car and returns its name, UUID, MAC and key as the activity
 * result. The reader type in the launch intent sets a mode: OBD2 lists paired Bluetooth devices,
 * META scans for beacons through the application and may require a QR-scanned name, while LHR and
 * NONE start no search. Picking an entry first checks that no other car uses the same MAC. It then
 * either finishes at once or, in META mode, fetches the reader's key through CarSyncManager and
 * runs a connection test with a progress dialog, possibly followed by a software update. The
 * shared fields m_beacons, m_scannedName and m_readerMode feed RefreshUiTask, and the callbacks
 * post Runnables to the UI thread to show dialogs or finish.
 */
package com.milerel.logbook.activity.car;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.milerel.logbook.AppConfig;
import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.activity.BaseActivity;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.activity.dialog.AlertOptionsDialogFragment;
import com.milerel.logbook.service.bluetooth.BluetoothHelper;
import com.milerel.logbook.service.bluetooth.BluetoothInfo;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ble.BeaconMonitor;
import com.milerel.logbook.service.bluetooth.ble.BleConnection;
import com.milerel.logbook.service.bluetooth.ble.LooperBeacon;
import com.milerel.logbook.service.car.AesKeyInfo;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ReaderSelectActivity extends BaseActivity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, AlertOptionsDialogFragment.DialogButtonListener {
    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState to keep the found
     * readers, the scanned name and the mode when the activity is recreated.
     */
    private static final String READER_ARRAY_LIST_KEY = "reader_array_list";
    private static final String READER_SCANNED_NAME_KEY = "reader_scanned_name";
    private static final String READER_SELECTED_TYPE_KEY = "reader_selected_type";

    /**
     * Set from the intent's reader type in setReaderType. The mode is saved by ordinal, so
     * reordering these constants changes how saved states are read back.
     */
    private enum ReaderMode { NONE, OBD2, META, LHR }

    /**
     * Car the reader is chosen for; 0 when the intent has no car id, and then a selection in
     * ReaderItemClickListener ends in an error dialog.
     */
    private int m_carId;

    private RecyclerView m_list;
    private BeaconListAdapter m_adapter;
    private AppCompatTextView m_readerName;
    private AppCompatButton m_noReader;
    private AppCompatTextView m_empty;
    private ReaderMode m_readerMode;
    /**
     * Reader name expected in META mode, taken from the intent, the stored filter or a QR scan;
     * when empty, onBeaconChosen enforces no name.
     */
    private String m_scannedName;
    /**
     * Set when the user cancels the progress dialog, so failure callbacks arriving afterwards show
     * no error dialog; each ConnectTask clears it at its start.
     */
    private boolean m_canceled;
    /**
     * Progress dialog of the running connect or update; dismissProgress nulls it so it is
     * dismissed at most once.
     */
    private ProgressDialog m_progressDlg;

    /**
     * Readers shown in the list. The adapter wraps this same list object, so it is always cleared
     * and refilled in place, never replaced.
     */
    private final ArrayList<LooperBeacon> m_beacons = new ArrayList<>();

    @Override
    protected void onCreate(Bundle a_state) {
        super.onCreate(a_state);
        LooperApplication application = (LooperApplication) getApplication();
        application.getTracker(LooperApplication.TrackerId.APP_TRACKER);
        setContentView(R.layout.activity_reader_select);
        Toolbar toolbar = findViewById(R.id.actionToolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.actionProgress);
        setProgressVisible(false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.main_menuSelectDongle));
        }
        LinearLayout area = findViewById(R.id.readerQrArea);
        AppCompatImageButton scan = findViewById(R.id.buttonQrScan);
        scan.setOnClickListener(new QrScanClickListener());
        m_readerName = findViewById(R.id.textViewReaderName);
        m_noReader = findViewById(R.id.buttonNoReader);
        m_noReader.setOnClickListener(new NoReaderClickListener());
        LinearLayoutManager layout = new LinearLayoutManager(this);
        layout.setOrientation(RecyclerView.VERTICAL);
        m_list = findViewById(R.id.recyclerReaders);
        m_list.setNestedScrollingEnabled(false);
        m_list.setHasFixedSize(true);
        m_list.setLayoutManager(layout);
        m_empty = findViewById(R.id.emptyText);
        // onNewIntent sets m_readerMode and m_scannedName from the launch intent; it must run
        // before the visibility checks and startReaderSearch below, which read m_readerMode.
        onNewIntent(getIntent());
        // The QR area and the scanned-name text are shown only in META mode.
        area.setVisibility(m_readerMode == ReaderMode.META ? View.VISIBLE : View.GONE);
        m_readerName.setVisibility(m_readerMode == ReaderMode.META ? View.VISIBLE : View.GONE);
        startReaderSearch();
    }

    @Override
    protected void onNewIntent(Intent a_intent) {
        super.onNewIntent(a_intent);
        if (a_intent != null) {
            // A missing extra gives type 0, which setReaderType maps to OBD2.
            int readerType = a_intent.getIntExtra("com.milerel.logbook.readerType", 0);
            setReaderType(readerType);
            m_carId = a_intent.getIntExtra("com.milerel.logbook.carId", 0);
            String scanned = a_intent.getStringExtra("com.milerel.logbook.textId");
            // An explicit name in the intent wins; otherwise the name stored by an earlier QR scan
            // is reused.
            if (!AppUtils.isNullOrEmpty(scanned)) {
                m_scannedName = scanned;
            } else {
                m_scannedName = UiSettings.getFilter(getApplicationContext());
            }
            CarSyncManager manager = new CarSyncManager();
            CarData car = manager.getCar(m_carId);
            // When no car exists for the id, the name chosen above stays as it is.
            if (car != null) {
                String aesKey = car.getParam4();
                // Test dongles and readers without encryption need no scanned name
                if (AppUtils.isSameNonEmpty(aesKey, "TEST_AES_KEY_PLACEHOLDER") ||
                    AppUtils.isSameNonEmpty(aesKey, "NoAES")) {
                    m_scannedName = "";
                }
            }
        }
        // Redraws the views for the new mode and name; when called from the UI thread, as from
        // onCreate, runOnUiThread runs the task at once.
        runOnUiThread(new RefreshUiTask());
    }

    @Override
    protected void onActivityResult(int a_requestCode, int a_resultCode, Intent a_data) {
        super.onActivityResult(a_requestCode, a_resultCode, a_data);
        // Request code 2 is the QR scan started by QrScanClickListener.
        switch (a_requestCode) {
            case 2: {
                if ((a_resultCode == Activity.RESULT_OK) && (a_data != null)) {
                    String qrName = a_data.getStringExtra("com.milerel.logbook.resultName");
                    if (qrName != null) {
                        // A scanned name replaces the current one and is also stored as the
                        // filter, which onNewIntent reads the next time the screen opens.
                        m_scannedName = qrName;
                        UiSettings.setFilter(getApplicationContext(), qrName);
                        runOnUiThread(new RefreshUiTask());
                        return;
                    }
                }
                Logger.logWarning("No scan result!");
                break;
            }
        }
        // Other request codes, a canceled scan and a result without a name all reach this point
        // and clear both the current name and the stored filter, so META mode then accepts any
        // beacon name.
        m_scannedName = "";
        UiSettings.setFilter(getApplicationContext(), m_scannedName);
        runOnUiThread(new RefreshUiTask());
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LooperApplication application = (LooperApplication) getApplication();
        if (application != null) {
            // Stops the beacon monitoring started in startReaderSearch and ends any BLE
            // connection, so neither outlives this screen.
            application.stopBeacon();
        }
        BleConnection.kill();
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        outState.putParcelableArrayList(READER_ARRAY_LIST_KEY, m_beacons);
        outState.putString(READER_SCANNED_NAME_KEY, m_scannedName);
        // Stored as an ordinal and read back by index into ReaderMode.values() in
        // onRestoreInstanceState.
        outState.putInt(READER_SELECTED_TYPE_KEY, m_readerMode.ordinal());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle a_state) {
        super.onRestoreInstanceState(a_state);
        if (a_state == null) {
            return;
        }
        ArrayList<LooperBeacon> parcels =
            a_state.getParcelableArrayList(READER_ARRAY_LIST_KEY);
        // When the saved list is missing, the current beacons stay; when present, it replaces them
        // in place so the adapter keeps seeing the same list.
        if (parcels != null) {
            m_beacons.clear();
            m_beacons.addAll(parcels);
        }
        m_scannedName = a_state.getString(READER_SCANNED_NAME_KEY, m_scannedName);
        // Falls back to the current mode when the key is absent.
        m_readerMode = ReaderMode.values()[a_state.getInt(READER_SELECTED_TYPE_KEY, m_readerMode.ordinal())];
        runOnUiThread(new RefreshUiTask());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem a_item) {
        switch (a_item.getItemId()) {
            case android.R.id.home: {
                // Closes any open OBD connection before leaving the screen.
                stopBeaconScan();
                onBackPressed();
                return true;
            }
        }
        // Every other menu item is also reported as handled.
        return true;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) { stopBeaconScan(); }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) { stopBeaconScan(); }

    @Override
    public void onPositiveClick() { stopBeaconScan(); }

    @Override
    public void onNegativeClick() {}

    private void setReaderType(int a_readerType) {
        // Types 0 and 1 give OBD2, 2 to 4 give META, 5 gives LHR and any other value gives NONE;
        // for example, type 3 selects META and shows the QR area.
        switch (a_readerType) {
            case 0:
            case 1: {
                m_readerMode = ReaderMode.OBD2;
                break;
            }
            case 2:
            case 3:
            case 4: {
                m_readerMode = ReaderMode.META;
                break;
            }
            case 5: {
                m_readerMode = ReaderMode.LHR;
                break;
            }
            default:
                m_readerMode = ReaderMode.NONE;
        }
    }

    private void startReaderSearch() {
        // OBD2 fills the list at once from paired devices, while META starts beacon monitoring
        // whose results arrive later in BeaconScanCallback.
        switch (m_readerMode) {
            case OBD2: {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // With Bluetooth absent or off the list stays empty, and RefreshUiTask then shows
                // the pair-dongle hint.
                if ((adapter != null) && adapter.isEnabled()) {
                    List<BluetoothInfo> paired = BluetoothHelper.getPairedDevices();
                    // The list is cleared only when at least one paired device exists.
                    if (paired.size() > 0) {
                        m_beacons.clear();
                        for (BluetoothInfo bondedDevice : paired) {
                            // Each paired device is wrapped as a beacon of type "OBD2" with zero
                            // numeric fields, carrying the device's name and address.
                            LooperBeacon beacon =
                                new LooperBeacon(
                                    "OBD2",
                                    0, 0, 0.0F, bondedDevice.getName(), bondedDevice.getAddress());
                            // The key "NoAES" is the same value onNewIntent treats as needing no
                            // scanned name.
                            beacon.setKey("NoAES");
                            m_beacons.add(beacon);
                            runOnUiThread(new RefreshUiTask());
                        }
                    }
                }
                break;
            }
            case META: {
                // Beacon scanning needs location permission; without it no scan starts in this
                // call.
                if (hasLocationPermission()) {
                    LooperApplication application = (LooperApplication) getApplication();
                    application.startMonitoring(new BeaconScanCallback());
                } else {
                    Logger.logWarning("No beacon permission!");
                    // When a rationale should be shown, an explanatory dialog comes first; its
                    // DismissListener then requests the permission and finishes this activity.
                    if (shouldShowLocationRationale()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.main_dialog_title_allow_beacon_permission);
                        builder.setMessage(R.string.main_dialog_text_allow_beacon_permission);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setOnDismissListener(new DismissListener(this));
                        builder.show();
                    } else {
                        requestLocationPermissions(8);
                    }
                }
                break;
            }
            case NONE:
            case LHR:
                break;
        }
    }

    private class QrScanClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens BarcodeActivity with request code 2; the name it returns is handled in
            // onActivityResult.
            Intent intent = new Intent(getApplicationContext(), BarcodeActivity.class);
            startActivityForResult(intent, 2);
        }
    }

    private class ReaderItemClickListener implements BeaconListAdapter.BeaconSelectListener {
        @Override
        public void onBeaconSelected(LooperBeacon a_beacon) {
            // Both a mode and a car id are required; otherwise a check-network error dialog is
            // shown.
            if ((m_readerMode != ReaderMode.NONE) && (m_carId != 0)) {
                // If another car already uses this MAC, a dialog names that car and the selection
                // stops. For example, picking a reader stored on car 7 while choosing for car 3
                // shows car 7's display name.
                String usedByName = findCarUsingReader(a_beacon.getMac());
                if (usedByName != null) {
                    Resources resources = getResources();
                    String message = resources.getString(R.string.meta_multiple_used_reader) + "\n\n" + usedByName;
                    List<CharSequence> items = new ArrayList<>();
                    items.add(message);
                    AlertOptionsDialogFragment dialog =
                        AlertOptionsDialogFragment.newInstance(
                            R.string.meta_reader_already_used,
                            items.toArray(new CharSequence[0]),
                            R.string.common_ok, 0);
                    dialog.show(getSupportFragmentManager(), "readerSelectFailed");
                } else {
                    onBeaconChosen(a_beacon);
                }
            } else {
                Logger.logWarning("No mode or car id!");
                runOnUiThread(new ErrorDialogTask(R.string.common_check_network));
            }
        }
    }

    private class NoReaderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Finishes with RESULT_OK and empty strings in all four extras; the button is visible
            // only when RefreshUiTask finds the reader optional.
            finishWithBeacon(null);
        }
    }

    private class BeaconScanCallback implements BeaconMonitor.BeaconListener {
        @Override
        public void onBeaconsFound(List<LooperBeacon> a_foundList) {
            // A null list is treated as a scan failure and shows the generic error dialog.
            if (a_foundList != null) {
                for (LooperBeacon beacon : a_foundList) {
                    // contains relies on LooperBeacon's equals, so a beacon reported by several
                    // scans is listed once.
                    if (!m_beacons.contains(beacon)) {
                        m_beacons.add(beacon);
                    }
                }
                runOnUiThread(new RefreshUiTask());
            } else {
                runOnUiThread(new ErrorDialogTask(0));
            }
        }
    }

    private class RefreshUiTask implements Runnable {
        @Override
        public void run() {
            boolean readerOptional = false;
            // The no-reader button is shown only for an existing car whose getParam3 value is
            // non-null; findCarUsingReader compares MACs against that same value.
            if (m_carId > 0) {
                CarData car = new CarSyncManager().getCar(m_carId);
                if (car != null) {
                    String beaconId = car.getParam3();
                    readerOptional = (beaconId != null);
                }
            }
            m_noReader.setVisibility(readerOptional? View.VISIBLE: View.GONE);
            // LHR and NONE change no status text here.
            switch (m_readerMode) {
                case OBD2: {
                    if (m_beacons.size() == 0) {
                        m_empty.setVisibility(View.VISIBLE);
                        m_empty.setText(R.string.notification_pair_dongle_title);
                    } else {
                        m_empty.setVisibility(View.GONE);
                    }
                    break;
                }
                case META: {
                    // Without a scanned name the user is asked to scan first, and the progress
                    // indicator stays hidden even if beacons were found.
                    if (AppUtils.isNullOrEmpty(m_scannedName)) {
                        m_readerName.setText(R.string.meta_qr_code_not_scanned);
                        m_empty.setText(R.string.meta_scan_first);
                        m_empty.setVisibility(View.VISIBLE);
                        setProgressVisible(false);
                    } else {
                        m_readerName.setText(m_scannedName);
                        m_empty.setText(R.string.meta_reader_searching);
                        // With a name, the searching text and the progress indicator stay until
                        // the first beacon arrives.
                        if (m_beacons.size() > 0) {
                            m_empty.setVisibility(View.GONE);
                            setProgressVisible(false);
                        } else {
                            m_empty.setVisibility(View.VISIBLE);
                            setProgressVisible(true);
                        }
                    }
                    break;
                }
            }
            refreshReaderList();
        }
    }

    private void refreshReaderList() {
        // The adapter is created on the first refresh and wraps m_beacons itself, so later changes
        // only need notifyDataSetChanged.
        if (m_adapter == null) {
            m_adapter = new BeaconListAdapter(m_beacons, new ReaderItemClickListener());
            if (m_list != null) {
                m_list.setAdapter(m_adapter);
            }
        } else {
            m_adapter.notifyDataSetChanged();
        }
    }

    private class DismissListener implements DialogInterface.OnDismissListener {
        private final Activity m_activity;
        DismissListener(Activity a_activity) {
            m_activity = a_activity;
        }
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            // Requests the permission with request code 8 and closes this screen, so the search
            // starts only when the screen is opened again.
            requestLocationPermissions(8);
            m_activity.finish();
        }
    }

    private class CancelButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Only the negative (Cancel) button counts as a cancel; other buttons leave m_canceled
            // and the connection unchanged.
            switch (i) {
                case DialogInterface.BUTTON_NEGATIVE: {
                    m_canceled = true;
                    stopBeaconScan();
                    break;
                }
            }
        }
    }

    private class CancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            m_canceled = true;
            stopBeaconScan();
        }
    }

    private void onBeaconChosen(LooperBeacon a_beacon) {
        // OBD2 and LHR return the picked beacon at once without a connection test; NONE does
        // nothing.
        switch (m_readerMode) {
            case OBD2:
            case LHR: {
                finishWithBeacon(a_beacon);
                break;
            }
            case META: {
                // With a scanned name, the beacon's name must match exactly; for example, scanned
                // "ABC" against beacon "ABD" shows the mismatch error and nothing is returned.
                if (!AppUtils.isNullOrEmpty(m_scannedName) && !m_scannedName.equals(a_beacon.getName())) {
                    runOnUiThread(new ErrorDialogTask(R.string.meta_qr_code_not_match));
                    break;
                }
                stopBeaconScan();
                // Outside test mode, or when a name was scanned, the key is looked up through
                // CarSyncManager instead.
                if (AppUtils.isNullOrEmpty(m_scannedName) && AppConfig.isTestMode()) {
                    // In test mode an unscanned reader is tested with the test dongle key
                    a_beacon.setKey("TEST_AES_KEY_PLACEHOLDER");
                    runOnUiThread(new ConnectTask(false, a_beacon, 0, R.string.meta_connection_test_title, R.string.progress_refresh_please_wait_text));
                } else {
                    ReaderTestCallback readerTestCallback = new ReaderTestCallback(a_beacon);
                    // The callback needs the manager to read the fetched key, so the manager is
                    // built with the callback and then handed back through setConnector.
                    CarSyncManager carSyncManager = new CarSyncManager(readerTestCallback, ServiceBinder.getInstance());
                    readerTestCallback.setConnector(carSyncManager);
                    // A false result shows the generic error right away; otherwise the outcome is
                    // handled by ReaderTestCallback.
                    if (!carSyncManager.hasCarForBeacon(a_beacon)) {
                        runOnUiThread(new ErrorDialogTask(0));
                    }
                }
                break;
            }
        }
    }

    /**
     * Handles the key lookup for one beacon and, when a key is found, starts the connection test.
     */
    private class ReaderTestCallback implements CarSyncManager.CarSyncListener {
        private final LooperBeacon m_device;
        private CarSyncManager m_connector;

        ReaderTestCallback(LooperBeacon a_device) {
            m_device = a_device;
        }

        void setConnector(CarSyncManager a_connector) {
            m_connector = a_connector;
        }

        @Override
        public void onSuccess(ResponseListener.Operation a_type, int a_data) {
            // Without a connector set, success is ignored.
            if (m_connector != null) {
                AesKeyInfo aes = m_connector.getAesKey();
                if (aes != null) {
                    // The fetched key is put on the beacon before the test, since ConnectTask
                    // treats a beacon with an empty key as not accepted.
                    m_device.setKey(aes.getKey());
                    runOnUiThread(new ConnectTask(false, m_device, 0, R.string.meta_connection_test_title, R.string.progress_refresh_please_wait_text));
                } else {
                    runOnUiThread(new NoAesDialogTask());
                }
            }
        }

        @Override
        public void onFailure(ResponseListener.Operation a_type, int a_errorCode, String a_reason) {
            Logger.logWarning("a_type: " + a_type + ", a_code: " + ErrorMessages.describeCode(a_errorCode) + ", a_reason: " + a_reason);
            // Error codes -3 and 404 show the reader-not-accepted dialog; any other code shows the
            // check-network error.
            switch (a_errorCode) {
                case -3:
                case 404: {
                    runOnUiThread(new NoAesDialogTask());
                    break;
                }
                default: {
                    runOnUiThread(new ErrorDialogTask(R.string.common_check_network));
                }
            }
        }

        @Override
        public void onError(int a_errorCode, String a_data) { }

        @Override
        public void onSessionExpired() { }
    }

    private class NoAesDialogTask implements Runnable {
        @Override
        public void run() {
            // Tells the user the reader is not accepted and how to get help; it has only an OK
            // button.
            AlertOptionsDialogFragment dialog =
                AlertOptionsDialogFragment.newInstance(
                    R.string.meta_reader_not_accepted,
                    R.string.meta_contact_looper_team,
                    null, R.string.common_ok, 0);
            dialog.show(getSupportFragmentManager(), "readerNoAes");
        }
    }

    /**
     * Receives the outcome of the software update that ConnectTask starts when m_isUpdate is set.
     */
    private class UpdateCallback implements BeaconPairHandler.PairListener {
        @Override
        public void onPaired(LooperBeacon a_device) {
            dismissProgress();
            // After a successful update, the beacon is returned as the result.
            finishWithBeacon(a_device);
        }

        @Override
        public void onFailed(String a_filter, String a_folder) {
            Logger.logDebug("m_canceled: " + m_canceled);
            dismissProgress();
            // After a failure the user did not cause by canceling, the reported folder is stored,
            // with null turned into an empty string, before the generic error is shown.
            if (!m_canceled) {
                String safeFolder = AppUtils.nullToEmpty(a_folder);
                UiSettings.setFolder(getApplicationContext(), safeFolder);
                runOnUiThread(new ErrorDialogTask(0));
            }
        }
    }

    /**
     * Receives the outcome of the connection test run by BeaconReadHandler.
     */
    private class ConnectCallback implements BeaconReadHandler.ReadListener {
        @Override
        public void onReady(LooperBeacon a_device, boolean a_needSwUpdate, int a_product) {
            Logger.logDebug("a_device: " + a_device, ", a_needSwUpdate: " + a_needSwUpdate + ", a_product: " + a_product);
            dismissProgress();
            // A beacon tested with the test key has its name stored as the filter, which
            // onNewIntent picks up as the scanned name next time.
            if (a_device.getKey().equals("TEST_AES_KEY_PLACEHOLDER")) {
                UiSettings.setFilter(getApplicationContext(), a_device.getName());
            }
            // When the reader needs a software update, a second ConnectTask runs it with its own
            // progress dialog, and the beacon is returned only after onPaired.
            if (a_needSwUpdate) {
                runOnUiThread(new ConnectTask(true, a_device, a_product, R.string.meta_sw_update_title, R.string.progress_refresh_takes_minutes));
            } else {
                finishWithBeacon(a_device);
            }
        }

        @Override
        public void onUnauthorized() {
            // An access-challenge failure is shown even if the user canceled.
            dismissProgress();
            runOnUiThread(new ErrorDialogTask(R.string.meta_access_challenge_failed));
        }

        @Override
        public void onFailure() {
            Logger.logDebug("m_canceled: " + m_canceled);
            dismissProgress();
            if (!m_canceled) {
                runOnUiThread(new ErrorDialogTask(0));
            }
        }
    }

    /**
     * Shows a cancelable horizontal progress dialog, then starts either the update or the
     * connection test, passing the dialog to the handler, which holds it while it works.
     */
    private class ConnectTask implements Runnable {
        private final boolean m_isUpdate;
        private final LooperBeacon m_device;
        private final int m_product;
        private final int m_titleRes;
        private final int m_textRes;

        ConnectTask(boolean a_isUpdate, LooperBeacon a_beacon, int a_product, int a_titleRes, int a_textRes) {
            m_isUpdate = a_isUpdate;
            m_device = a_beacon;
            m_product = a_product;
            m_titleRes = a_titleRes;
            m_textRes = a_textRes;
        }

        @Override
        public void run() {
            // Cleared so that a cancel from an earlier attempt does not hide this attempt's
            // failures.
            m_canceled = false;
            try {
                m_progressDlg = new ProgressDialog(ReaderSelectActivity.this);
                m_progressDlg.setMax(100);
                m_progressDlg.setCancelable(true);
                m_progressDlg.setOnCancelListener(new CancelListener());
                m_progressDlg.setTitle(m_titleRes);
                m_progressDlg.setMessage(loadString(m_textRes));
                m_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                m_progressDlg.setCanceledOnTouchOutside(false);
                m_progressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.common_cancel), new CancelButtonListener());
                m_progressDlg.show();
                if (m_isUpdate) {
                    new BeaconPairHandler(getApplicationContext(), new UpdateCallback(), m_device, m_product, m_progressDlg).startPairing();
                } else if (AppUtils.isNullOrEmpty(m_device.getKey())) {
                    dismissProgress();
                    runOnUiThread(new NoAesDialogTask());
                } else {
                    new BeaconReadHandler(getApplicationContext(), new ConnectCallback(), m_carId, m_device, m_progressDlg).startReading();
                }
            } catch (Exception e) {
                // Any exception is only logged, and no error dialog is shown for it.
                Logger.logWarning("Exception: " + e.getMessage());
            }
        }
    }

    private class ErrorDialogTask implements Runnable {
        /**
         * String resource for the detail text; 0 means the dialog shows only the title and the OK
         * button.
         */
        private final int m_message;
        ErrorDialogTask(int a_message) { m_message = a_message; }
        @Override
        public void run() {
            // Closes any OBD connection before the dialog appears.
            stopBeaconScan();
            try {
                if (m_message != 0) {
                    AlertOptionsDialogFragment dialog =
                        AlertOptionsDialogFragment.newInstance(
                            R.string.meta_connection_test_failed,
                            m_message,
                            null, R.string.common_ok, 0);
                    dialog.show(getSupportFragmentManager(), "readerSelectFailed");
                } else {
                    AlertOptionsDialogFragment dialog =
                        AlertOptionsDialogFragment.newInstance(
                            R.string.meta_connection_test_failed,
                            null, R.string.common_ok, 0);
                    dialog.show(getSupportFragmentManager(), "readerSelectFailed");
                }
            } catch (Exception e) {
                Logger.logWarning("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the display name of the first other car whose getParam3 value matches the MAC, or
     * null. For example, with m_carId 3 and cars 3 and 7 both holding MAC X, car 3 is skipped and
     * car 7's name is returned.
     */
    private String findCarUsingReader(String a_beaconMac) {
        String matching = null;
        CarSyncManager syncMgr = new CarSyncManager();
        List<CarData> cars = syncMgr.getCars();
        for (CarData car : cars) {
            boolean differentCarid = (car.getId() != m_carId);
            boolean sameMac = AppUtils.isSameNonEmpty(a_beaconMac, car.getParam3());
            if (sameMac && differentCarid) {
                matching = car.getDisplayName();
                break;
            }
        }
        return matching;
    }

    private void dismissProgress() {
        if (m_progressDlg != null) {
            m_progressDlg.dismiss();
            m_progressDlg = null;
        }
    }

    private void finishWithBeacon(LooperBeacon a_device) {
        // Both branches set RESULT_OK; a null beacon yields empty strings for name, UUID, MAC and
        // key.
        Intent resultIntent = new Intent();
        if (a_device != null) {
            resultIntent.putExtra("com.milerel.logbook.resultName", a_device.getName());
            resultIntent.putExtra("com.milerel.logbook.resultUuid", a_device.getUuid());
            resultIntent.putExtra("com.milerel.logbook.resultMac", a_device.getMac());
            resultIntent.putExtra("com.milerel.logbook.resultAes", a_device.getKey());
            setResult(RESULT_OK, resultIntent);
        } else {
            resultIntent.putExtra("com.milerel.logbook.resultName", "");
            resultIntent.putExtra("com.milerel.logbook.resultUuid", "");
            resultIntent.putExtra("com.milerel.logbook.resultMac", "");
            resultIntent.putExtra("com.milerel.logbook.resultAes", "");
            setResult(RESULT_OK, resultIntent);
        }
        // Closes any OBD connection before the activity finishes.
        stopBeaconScan();
        finish();
    }

    /**
     * Closes the shared ObdConnection only when one exists and is connected; beacon monitoring
     * itself is stopped in onDestroy.
     */
    private void stopBeaconScan() {
        ObdConnection connection = ObdConnection.getInstance();
        if ((connection != null) && connection.isConnected()) {
            connection.close();
        }
    }
}
