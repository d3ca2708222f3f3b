/*
 * Shows stored diagnostic trouble codes and lets the user read or clear them through an OBD
 * reader. updateStatus queries the service for connection state, fault total and messages, then
 * sets the texts, code list and action button. The button label decides whether a tap reads or
 * clears. A car is picked from CarSyncManager, filtered to match the reader kind, and a DtcTask is
 * created. The matching connection is prepared, the task becomes its callback, and the car's AT
 * command is sent. Every task callback clears dtcTask, kills the connection, hides progress and
 * posts a status refresh. Broadcast receivers, live from onStart to onStop, deliver code counts
 * and snackbar messages.
 */
package com.milerel.logbook.activity.car;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.snackbar.Snackbar;
import com.milerel.logbook.AppConfig;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.activity.BaseActivity;
import com.milerel.logbook.activity.MainPagesActivity;
import com.milerel.logbook.activity.component.NonScrollListView;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.activity.dialog.AlertOptionsDialogFragment;
import com.milerel.logbook.activity.dialog.ProgressDialogFragment;
import com.milerel.logbook.activity.receiver.TroubleCodesReceiver;
import com.milerel.logbook.activity.receiver.ViewActionReceiver;
import com.milerel.logbook.service.bluetooth.BluetoothObdConnection;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ble.BleConnection;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.state.BtDtcTask;
import com.milerel.logbook.service.state.DtcTask;
import com.milerel.logbook.service.ecu.reader.DataTask;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class TroubleCodesActivity extends BaseActivity implements DialogInterface.OnClickListener, View.OnClickListener,
		AdapterView.OnItemClickListener, TroubleCodesReceiver.TroubleCodesListener,
		ViewActionReceiver.ViewActionListener, AlertOptionsDialogFragment.DialogButtonListener,
		DtcTask.DtcTaskListener {

	private TextView statusText;
	private NonScrollListView codeList;
	private TextView infoText;
	private TextView noteText;
	private Button actionButton;

	/**
	 * Both receivers are registered in onStart and unregistered in onStop, so they only deliver
	 * while the screen is started.
	 */
	private final TroubleCodesReceiver troubleCodesReceiver = new TroubleCodesReceiver(this);
	private final ViewActionReceiver viewActionReceiver = new ViewActionReceiver(this);

	/**
	 * Indexes match the car-selection dialog items, which onClick(DialogInterface, int) relies on.
	 */
	private final List<CarData> carList = new ArrayList<>();
	/**
	 * Backing list for codeAdapter; it is always cleared and refilled in place so the adapter
	 * keeps the same instance.
	 */
	private final List<String> codeList2 = new ArrayList<>();
	private SearchHintAdapter codeAdapter;

	/**
	 * Keeps repeated positive clicks from starting a second clear; the clear callbacks reset it.
	 */
	private boolean clearRequested;
	/**
	 * Once a car is chosen it is kept, so later button presses skip car selection.
	 */
	private CarData selectedCar;
	/**
	 * Non-null while an action runs; createDtcTask reuses an existing task instead of replacing
	 * it.
	 */
	private DtcTask dtcTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The service is started here because onResume immediately queries it through
		// updateStatus.
		ServiceBinder.ensureStarted(getApplicationContext());

		LooperApplication application = (LooperApplication) getApplication();
		application.getTracker(LooperApplication.TrackerId.APP_TRACKER);

		setContentView(R.layout.activity_trouble_codes);

		Toolbar toolbar = findViewById(R.id.actionToolbar);
		setSupportActionBar(toolbar);

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null)
		{
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setTitle(getText(R.string.dtc_activity_title));
		}

		statusText = findViewById(R.id.dtcStatus);
		codeList = findViewById(R.id.dtcList);
		codeList.setOnItemClickListener(this);
		infoText = findViewById(R.id.dtcInformation);
		actionButton = findViewById(R.id.dtcActionButton);
		if (actionButton != null)
		{
			actionButton.setOnClickListener(this);
		}
		noteText = findViewById(R.id.dtcNote);

		progressBar = findViewById(R.id.actionProgress);

		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotifyMgr != null)
		{
			// Cancels a posted notification by its fixed id when this screen opens.
			mNotifyMgr.cancel(4373);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		GoogleAnalytics.getInstance(this).reportActivityStart(this);

		// Add a broadcast receiver for trouble code reports
		IntentFilter troubleCodesFilter = new IntentFilter();
		troubleCodesFilter.addAction("com.milerel.logbook.troublecodes");
		troubleCodesFilter.addCategory("com.milerel.logbook.troublecodesCat");
		registerReceiver(troubleCodesReceiver, troubleCodesFilter,
				"com.milerel.logbook.permission.IPC_BROADCAST", null);

		// Add a broadcast receiver for view actions
		IntentFilter viewFilter = new IntentFilter();
		viewFilter.addAction("com.milerel.logbook.viewAction");
		viewFilter.addCategory("com.milerel.logbook.viewActionCat");
		registerReceiver(viewActionReceiver, viewFilter,
				"com.milerel.logbook.permission.IPC_BROADCAST", null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Status 0 reports no read or clear failure, so only the service state drives the texts.
		updateStatus(0);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The progress dialog is removed on pause so it is not left showing when the screen
		// returns.
		hideProgressDialog();
	}

	@Override
	public void onStop() {
		super.onStop();

		unregisterReceiver(troubleCodesReceiver);
		unregisterReceiver(viewActionReceiver);

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The connection is closed so a task outliving the screen no longer reports to it.
		if (dtcTask != null)
		{
			ObdConnection.kill();
			dtcTask = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home)
		{
			onBackPressed();
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		// Back always opens MainPagesActivity before this screen closes.
		startActivity(new Intent(getApplicationContext(), MainPagesActivity.class));

		super.onBackPressed();
	}

	@Override
	public void onPositiveClick() {
		// Reached from the clear-confirmation dialog shown by confirmClear.
		if (!clearRequested)
		{
			clearRequested = true;
			startClear();
		}
	}

	@Override
	public void onNegativeClick() {
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.dtcActionButton)
		{
			onActionButtonClicked();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which indexes carList, built in the same order as the dialog's names.
		selectedCar = carList.get(which);
		runDtcAction();
	}

	@Override
	public void onReadDone() {
		dtcTask = null;
		// Clearing dtcTask and killing the connection makes the next action build a fresh task and
		// connection.
		ObdConnection.kill();

		hideProgressDialog();
		// Status codes passed to updateStatus: 0 means no failure, -2 read failed, -3 clear
		// failed.
		runOnUiThread(new StatusUpdateRunnable(0));
		showSnackbarByResId(findViewById(R.id.rootView), R.string.dtc_read_ready);
	}

	@Override
	public void onReadFailed() {
		dtcTask = null;
		ObdConnection.kill();

		hideProgressDialog();
		runOnUiThread(new StatusUpdateRunnable(-2));
		showSnackbarByResId(findViewById(R.id.rootView), R.string.dtc_read_failed);
	}

	@Override
	public void onClearDone() {
		dtcTask = null;
		clearRequested = false;
		ObdConnection.kill();

		hideProgressDialog();
		runOnUiThread(new StatusUpdateRunnable(0));
		showSnackbarByResId(findViewById(R.id.rootView), R.string.dtc_clear_ready);
	}

	@Override
	public void onClearFailed() {
		dtcTask = null;
		clearRequested = false;
		ObdConnection.kill();

		hideProgressDialog();
		runOnUiThread(new StatusUpdateRunnable(-3));
		showSnackbarByResId(findViewById(R.id.rootView), R.string.dtc_clear_failed);
	}

	@Override
	public void onTroubleCodesCount(int count) {
		// -2 and -3 pass through as failure statuses; -10 is ignored; every other value, including
		// real counts, refreshes with status 0.
		switch(count)
		{
			case -2:
			case -3:
				runOnUiThread(new StatusUpdateRunnable(count));
				break;

			case -10:
				// No action
				break;

			default:
				runOnUiThread(new StatusUpdateRunnable(0));
				break;
		}
	}

	@Override
	public void onViewAction(int action, int id, int state, int result, String txt, String txt2) {
		switch(action)
		{
			case 600:
			{
				// id is a string resource shown in the snackbar; state 1 selects the long
				// duration, any other value the short one.
				if (id > 0)
				{
					showSnackbarOrToast(findViewById(R.id.rootView),
							state == 1 ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT,
							getText(id));
				}
				break;
			}
		}
	}

	private void onActionButtonClicked() {
		if (selectedCar == null)
		{
			boolean isBLEReader;

			try
			{
				// The service's isGpsEnabled result picks which car filter below applies.
				isBLEReader = ServiceBinder.getService().isGpsEnabled();
			}
			catch(Exception e)
			{
				Logger.logWarning("Exception: " + e.getMessage());
				ServiceBinder.onConnectionLost();
				onReadFailed();
				return;
			}

			carList.clear();
			List<CarData> allCars = new CarSyncManager().getCars();

			List<CharSequence> carNames = new ArrayList<>();
			for(CarData car : allCars)
			{
				boolean match;
				// With the flag true, a car matches when param2 is non-empty and not "OBD2" and
				// param4 is non-empty and not "NoAES". With it false, param2 must be "OBD2" and
				// param4 "NoAES". So a car with "OBD2"/"NoAES" matches only the second case.
				if (isBLEReader)
				{
					match = !AppUtils.isSameNonEmpty(car.getParam2(), "OBD2")
							&& !AppUtils.isNullOrEmpty(car.getParam2());
					match &= !AppUtils.isSameNonEmpty(car.getParam4(), "NoAES")
							&& !AppUtils.isNullOrEmpty(car.getParam4());
				}
				else
				{
					match = AppUtils.isSameNonEmpty(car.getParam2(), "OBD2");
					match &= AppUtils.isSameNonEmpty(car.getParam4(), "NoAES");
				}

				if (match)
				{
					carList.add(car);
					carNames.add(car.getDisplayName());
				}
			}

			// No match reports a read failure, one match runs at once, and several open a dialog
			// whose choice returns through onClick(DialogInterface, int).
			if (carNames.isEmpty())
			{
				// No valid cars
				onReadFailed();
				return;
			}
			else if (carNames.size() == 1)
			{
				selectedCar = carList.get(0);
				runDtcAction();
			}
			else
			{
				AlertOptionsDialogFragment newFragment = AlertOptionsDialogFragment.newInstance(
						R.string.car_select_car,
						carNames.toArray(new CharSequence[0]));

				try
				{
					newFragment.show(getSupportFragmentManager(), "carList");
				}
				catch(Exception e)
				{
					Logger.logWarning("Exception: " + e.getMessage());
				}
			}
		}
		else
		{
			// Car set
			runDtcAction();
		}
	}

	private void runDtcAction() {
		clearCodeList();

		// Don't allow pressing button again
		actionButton.setEnabled(false);

		// The label set by updateStatus decides the mode: the clear label confirms and clears, any
		// other label reads.
		if (actionButton.getText().equals(getText(R.string.dtc_clear_button)))
		{
			confirmClear();
		}
		else
		{
			startCheck();
		}
	}

	private void confirmClear() {
		// When UiSettings.getAutoStart returns true, the clear starts without confirmation and
		// clearRequested is not set.
		boolean doNotShow = UiSettings.getAutoStart(getApplicationContext());
		if (doNotShow)
		{
			startClear();
		}
		else
		{
			try
			{
				AlertOptionsDialogFragment newFragment = AlertOptionsDialogFragment.newInstance(
						R.string.dtc_clear_dialog,
						R.string.dtc_clear_dialog_msg,
						null,
						R.string.common_ok,
						R.string.common_cancel,
						R.string.common_dont_show_again,
						1,
						UiSettings.getAutoStart(getApplicationContext()));

				newFragment.show(getSupportFragmentManager(), "clearDTC");
			}
			catch(Exception e)
			{
				Logger.logWarning("Exception: " + e.getMessage());
			}
		}
	}

	private void startCheck() {
		// Unlike the car filter, the reader kind here comes from the car's param2: anything other
		// than "OBD2" takes the BLE path.
		boolean isBLEReader = !AppUtils.isSameNonEmpty(selectedCar.getParam2(), "OBD2");
		createDtcTask(isBLEReader);

		// The task is started before the connection exists and before it is set as the callback;
		// runTaskWithProgress then wires both.
		dtcTask.startRead();
		runTaskWithProgress(isBLEReader, R.string.dtc_checking);
	}

	private void startClear() {
		boolean isBLEReader = !AppUtils.isSameNonEmpty(selectedCar.getParam2(), "OBD2");
		createDtcTask(isBLEReader);

		dtcTask.startClear();
		runTaskWithProgress(isBLEReader, R.string.dtc_clearing);
	}

	private void createDtcTask(boolean isBLEReader) {
		if (dtcTask == null)
		{
			if (isBLEReader)
			{
				// The BLE task is built with the car's param4; the other path needs only this
				// listener.
				dtcTask = new DataTask(this, selectedCar.getParam4());
			}
			else
			{
				dtcTask = new BtDtcTask(this);
			}
		}
	}

	private void runTaskWithProgress(boolean isBLEReader, int progressTitle) {
		if (isBLEReader)
		{
			// The BLE path finishes any pending request, while the classic path creates a
			// Bluetooth OBD connection, before the shared instance is fetched.
			BleConnection.finishRequest();
		}
		else
		{
			BluetoothObdConnection.create(false);
		}

		ObdConnection btConnection = ObdConnection.getInstance();
		// If no connection instance exists, the method returns with no progress dialog and no
		// failure callback.
		if (btConnection != null)
		{
			btConnection.setCallback(dtcTask);

			// Sends the car's param3 as the AT command. If sending fails, the progress title picks
			// the read or the clear failure callback.
			if (btConnection.sendAtCommand(selectedCar.getParam3()))
			{
				showProgressDialog(progressTitle, R.string.progress_refresh_please_wait_text);
			}
			else
			{
				if (progressTitle == R.string.dtc_checking)
				{
					onReadFailed();
				}
				else
				{
					onClearFailed();
				}
			}
		}
	}

	private void showProgressDialog(int title, int body) {
		try
		{
			// The same tag is used in hideProgressDialog so it can find this dialog.
			String TAG = "dtc_progress_fragment";

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			// First check for previous
			Fragment prev = getSupportFragmentManager().findFragmentByTag(TAG);
			if (prev != null)
			{
				// Any earlier progress dialog is removed in the same transaction, so at most one
				// is shown.
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			// Create and show the dialog.
			ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(
					title, getString(body));
			fragment.show(ft, TAG);
		}
		catch (Exception e)
		{
			Logger.logWarning("Exception: " + e.getMessage());

			if (AppConfig.isCrashReportingEnabled())
			{
				Crashlytics.log("Exception showing progress dialog");
			}
		}
	}

	private void hideProgressDialog() {
		try
		{
			String TAG = "dtc_progress_fragment";

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			// First check for previous
			Fragment prev = getSupportFragmentManager().findFragmentByTag(TAG);
			if (prev != null)
			{
				((ProgressDialogFragment) prev).dismiss();
				ft.remove(prev);
			}
			ft.commit();
		}
		catch(Exception e)
		{
			Logger.logWarning("Exception: " + e.getMessage());

			if (AppConfig.isCrashReportingEnabled())
			{
				Crashlytics.log("Exception dismissing progress dialog");
			}
		}
	}

	private void updateStatus(int status) {
		boolean connected = false;
		boolean isBLEReader = false;
		int faults = 0;

		try
		{
			// If a query throws, values fetched before it keep their results and the rest keep
			// their defaults. With the defaults (not connected, 0 faults), the disconnected
			// no-fault branch runs.
			isBLEReader = ServiceBinder.getService().isGpsEnabled();
			connected = ServiceBinder.getService().isNetworkConnected();
			faults = ServiceBinder.getService().getMarkerTotal();
		}
		catch(Exception e)
		{
			Logger.logWarning("Exception: " + e.getMessage());
			ServiceBinder.onConnectionLost();
		}

		if (connected)
		{
			// Connected.
			if (faults == 0)
			{
				statusText.setText(R.string.dtc_no_faults);
				clearCodeList();
				infoText.setText(R.string.dtc_info_auto_check);
				actionButton.setText(R.string.dtc_read_button);
			}
			else
			{
				statusText.setText(R.string.dtc_has_faults);
				showCodeList();

				if (isBLEReader)
				{
					// Only to read
					infoText.setText("");
				}
				else
				{
					infoText.setText(R.string.dtc_info_trip_active);
					actionButton.setText(R.string.dtc_clear_button);
				}
			}
			noteText.setText("");
			// While connected, the button is always disabled, whatever the fault count.
			actionButton.setEnabled(false);
		}
		else
		{
			// Disconnected.
			if (status == -2)
			{
				statusText.setText(R.string.dtc_read_failed);
			}
			else if (status == -3)
			{
				statusText.setText(R.string.dtc_clear_failed);
			}

			if (faults == 0)
			{
				if (status == 0)
				{
					statusText.setText(R.string.dtc_no_faults);
				}

				clearCodeList();
				infoText.setText(R.string.dtc_info_check_ignition);
				noteText.setText("");
				actionButton.setText(R.string.dtc_read_button);
			}
			else
			{
				if (status == 0)
				{
					statusText.setText(R.string.dtc_has_faults);
				}

				showCodeList();
				infoText.setText(R.string.dtc_info_clear_ignition);
				noteText.setText(R.string.dtc_note_clear);
				actionButton.setText(R.string.dtc_clear_button);
			}

			actionButton.setEnabled(true);
		}
	}

	private void clearCodeList() {
		if (codeAdapter != null)
		{
			codeList2.clear();
			codeAdapter.notifyDataSetChanged();
		}

		if (codeList != null)
		{
			codeList.setVisibility(View.GONE);
		}
	}

	private void showCodeList() {
		try
		{
			codeList2.clear();
			// If the service call throws, the list stays cleared and is still shown.
			codeList2.addAll(ServiceBinder.getService().listMessages());
		}
		catch(Exception e)
		{
			Logger.logWarning("Exception: " + e.getMessage());
			ServiceBinder.onConnectionLost();
		}

		if (codeList != null)
		{
			codeList.setVisibility(View.VISIBLE);

			if (codeAdapter == null)
			{
				codeAdapter = new SearchHintAdapter(this, R.layout.row_dtc_item_layout, codeList2);
				codeList.setAdapter(codeAdapter);
			}
			else
			{
				codeAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		String code = "";
		try
		{
			// An out-of-range position is caught and reported as an unknown error.
			code = codeList2.get(position);
		}
		catch(Exception e)
		{
			Logger.logWarning("Failed to get DTC from list");
			showSnackbarByResId(findViewById(R.id.rootView), R.string.service_error_unknown);
			return;
		}

		if (!AppUtils.isNullOrEmpty(code))
		{
			Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
			intent.putExtra(SearchManager.QUERY, code);
			PackageManager packageManager = getPackageManager();
			// If no app handles a web search intent, a browser view of a Google search URL with
			// the code appended is used instead.
			boolean appInstalled = (packageManager.queryIntentActivities(intent, 0).size() > 0);

			if (!appInstalled)
			{
				Uri searchUri = Uri.parse("http://www.google.com/#q=" + code);
				intent = new Intent(Intent.ACTION_VIEW, searchUri);
			}

			try
			{
				startActivity(intent);
			}
			catch(Exception e)
			{
				Logger.logWarning("Exception: " + e.getMessage());
				showSnackbarByResId(findViewById(R.id.rootView), R.string.service_error_unknown);
			}
		}
		else
		{
			showSnackbarByResId(findViewById(R.id.rootView), R.string.service_error_unknown);
		}
	}

	private class StatusUpdateRunnable implements Runnable {
		/**
		 * Carries the status code into updateStatus when the runnable runs on the UI thread.
		 */
		final int resultCode;

		StatusUpdateRunnable(int code)
		{
			resultCode = code;
		}

		@Override
		public void run() {
			updateStatus(resultCode);
		}
	}
}
