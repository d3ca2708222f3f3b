/*
 * Builds and runs the main settings screen. buildSettingsItems reads each current value from the
 * service returned by ServiceBinder.getService() and fills a fixed-position row array, where rows
 * 0 to 7 are always present and rows 8 to 11 exist only in developer builds. Tapping a row either
 * opens a choice dialog, whose answer comes back to onClick and is applied to the row stored in
 * selectedRow, or acts at once by toggling a flag, opening another screen or sending mail. Writing
 * logs needs the storage permission, and sending logs leads through an activity result to a
 * confirmation that clears them; pendingAction tells onPositiveClick which of these dialogs was
 * answered. Service calls that throw are logged and reported through
 * ServiceBinder.onConnectionLost(), and the code goes on with a default value where it needs one.
 */
package com.milerel.logbook.activity.settings;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.milerel.logbook.AppConfig;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.activity.CredentialsActivity;
import com.milerel.logbook.activity.MainPagesActivity;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.activity.dialog.AlertOptionsDialogFragment;
import com.milerel.logbook.activity.welcome.WelcomeActivity;
import com.milerel.logbook.service.SettingsStore;
import com.milerel.logbook.service.bluetooth.BluetoothInfo;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.FileLogger;
import com.milerel.logbook.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SettingsActivity extends BaseSettingsActivity implements AdapterView.OnItemClickListener, AlertOptionsDialogFragment.DialogButtonListener {


	/**
	 * 2 is set when the storage permission rationale dialog is shown, and 3 when the clear-logs
	 * confirmation is shown. onPositiveClick acts on both.
	 */
	private int pendingAction;


	/**
	 * Kept only across state save and restore; it becomes null on restore when the bundle has no
	 * list.
	 */
	private List<BluetoothInfo> bluetoothDevices;


	// ---------------------- Activity lifecycle methods --------------------------------


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		LooperApplication application = (LooperApplication) getApplication();
		application.getTracker(LooperApplication.TrackerId.APP_TRACKER);


		setContentView(R.layout.activity_settings);


		Toolbar toolbar = (Toolbar) findViewById(R.id.actionToolbar);
		setSupportActionBar(toolbar);


		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getText(R.string.main_menuSettings));
		}


		// Rows are built before the adapter so it is created over the filled array; the service
		// values read there decide the texts shown first.
		buildSettingsItems();

		adapter = new SettingsRowAdapter(this, items);

		ListView listView = (ListView) findViewById(android.R.id.list);

		if(null != listView)
		{
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
		else
		{
			// Without the list view there is nothing to show, so the screen closes.
			finish();
		}
	}


	@Override
	public void onStart() {
		super.onStart();

		// Start and stop are reported to Google Analytics so this screen's visible time is
		// tracked.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// An empty or missing list is not written, so a later restore yields null for it.
		if ( bluetoothDevices != null && !bluetoothDevices.isEmpty() ) {
			outState.putParcelableArrayList("settings_device_list", new ArrayList<>(bluetoothDevices));
		}

		super.onSaveInstanceState(outState);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if ( savedInstanceState != null) {
			bluetoothDevices = savedInstanceState.getParcelableArrayList("settings_device_list");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_activity_menu, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch ( item.getItemId() ) {
			case android.R.id.home:
				// Up in the action bar takes the same path as Back, to the main pages.
				onBackPressed();

				return true;
			case R.id.action_about:
				Intent intent;

				intent = new Intent(getApplicationContext(), WelcomeActivity.class);

				Bundle extras = new Bundle();
				extras.putBoolean("com.milerel.logbook.welcome.showFTU", true);
				extras.putBoolean("com.milerel.logbook.welcome.showNewFeatures", true);
				extras.putBoolean("com.milerel.logbook.welcome.showSkipButton", true);

				intent.putExtras(extras);

				startActivity(intent);

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onBackPressed() {
		Context context = getApplicationContext();
		Intent intent;

		// Back always returns to the main pages; CLEAR_TOP removes activities above an existing
		// instance of that screen, and super then finishes this one.
		intent = new Intent(context, MainPagesActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);

		super.onBackPressed();
	}

	// Selection in a settings options dialog
	@Override
	public void onClick(DialogInterface dialog, int index) {
		Resources resources;
		// -1 marks that no row text is updated, and it stays so for rows other than 0 to 2.
		int textsArrayId = -1;
		int[] valuesArray;
		boolean recreate = false;


		resources = getResources();
		switch (selectedRow) {
			case 0: {
				// The values array runs parallel to the texts array shown in the dialog, so the
				// tapped index picks the value at the same position.
				valuesArray = resources.getIntArray(R.array.sending_interval_values);
				try {
					ServiceBinder.getService().setSendingInterval(valuesArray[index]);
				} catch (Exception ex) {
					Logger.logWarning("Exception: " + ex.getMessage());
					ServiceBinder.onConnectionLost();
				}

				textsArrayId = R.array.sending_interval_texts;
				break;
			}
			case 1: {
				valuesArray = resources.getIntArray(R.array.coffee_break_values);
				try {
					ServiceBinder.getService().setCoffeeBreakTime(valuesArray[index]);
				} catch (Exception ex) {
					Logger.logWarning("Exception: " + ex.getMessage());
					ServiceBinder.onConnectionLost();
				}

				textsArrayId = R.array.coffee_break_texts;
				break;
			}
			case 2: {
				valuesArray = resources.getIntArray(R.array.daynight_values);
				int nightMode;

				// Values -1 to 2 pass through unchanged, and any other value becomes 1.
				switch ( valuesArray[index] ) {
					case -1:
						nightMode = -1;

						break;
					case 0:
						nightMode = 0;

						break;
					case 1:
						nightMode = 1;

						break;
					case 2:
						nightMode = 2;

						break;
					default:
						nightMode = 1;
				}


				try {
					// A new mode is saved and applied only when it differs from the current one,
					// because it leads to recreating the activity below; choosing the current mode
					// just updates the row text.
					recreate = nightMode != ServiceBinder.getService().getNightMode();

					if ( recreate ) {
						ServiceBinder.getService().setNightMode(nightMode);

						LooperApplication.setNightMode(nightMode);
					}
				} catch (Exception ex) {
					Logger.logWarning("Exception: " + ex.getMessage());
					ServiceBinder.onConnectionLost();
				}

				textsArrayId = R.array.daynight_texts;


				break;
			}
			default:
				break;
		}

		// The row shows the text at the same index the user picked, taken from the matching texts
		// array.
		if (textsArrayId > -1)
			items[selectedRow].setValue(resources.getStringArray(textsArrayId)[index]);

		adapter.notifyDataSetChanged();

		// After a night mode change the dialog is closed, and the activity is then recreated so
		// its views take the new mode.
		if ( recreate )
			dialog.dismiss();

		if ( recreate )
			recreate();
	}


	// Clear log file after user confirmed that
	@Override
	public void onPositiveClick()
	{
		// OK on the rationale dialog (2) requests the storage permission; OK on the clear-logs
		// confirmation (3) clears the logs.
		switch ( pendingAction ) {
			case 2:
				requestStoragePermission(2);

				break;
			case 3:
				// Only the adapter is refreshed here; no row text is changed.
				FileLogger.clearLogs();

				adapter.notifyDataSetChanged();
		}
	}



	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long rowId) {
		AlertOptionsDialogFragment dialogFragment;
		Context context;

		// Stored before any dialog opens so that onClick, which gets only the option index, knows
		// which setting it answers; the base class keeps it across recreation.
		selectedRow = position;


		context = getApplicationContext();



		switch ( position ) {
			case 0: {
				showSettingsAlert(R.string.sets_sending_interval, R.array.sending_interval_texts);

				break;
			}
			case 1: {
				showSettingsAlert(R.string.sets_coffee_break,R.array.coffee_break_texts);

				break;
			}
			case 2: {
				showSettingsAlert(R.string.sets_daynight, R.array.daynight_texts);

				break;
			}
			case 3: {
				// Rows 3 and 4 flip a stored UI flag at once and show the new value as the row's
				// check state.
				boolean newValue = !UiSettings.getShowAlerts(context);

				UiSettings.setShowAlerts(context, newValue);

				items[3].setChecked(newValue);

				this.adapter.notifyDataSetChanged();

				break;
			}
			case 4: {
				boolean newValue = !UiSettings.getShowTimer(context);

				UiSettings.setShowTimer(context, newValue);

				items[4].setChecked(newValue);

				this.adapter.notifyDataSetChanged();

				break;
			}

			case 5: {
				Intent intent;

				intent = new Intent(getApplicationContext(), CredentialsActivity.class);

				Bundle extras = new Bundle();
				extras.putBoolean("com.milerel.logbook.welcome.returnToPrevious", true);

				intent.putExtras(extras);

				startActivity(intent);

				break;
			}
			case 6: {
				// Stays empty if the service call fails, so the mail body's user line then has no
				// name.
				String carFlags = "";

				try {
					carFlags = ServiceBinder.getService().getUserName();

				} catch (Exception ex) {
					Logger.logWarning("Exception: " + ex.getMessage());
					ServiceBinder.onConnectionLost();
				}

				// Builds a mailto intent whose subject holds the current time text. Its body holds
				// the app version, the Android release and API level, the user name and the
				// settings_feedback_car_details text.
				Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto","info@company.example", null));
				email.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.settings_feedback_subject_string), AppUtils.nowSecondsText()));
				email.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.sets_app_version), AppUtils.getAppVersion(getApplicationContext())) + ", "  + String.format(getString(R.string.sets_android_release_api), Build.VERSION.RELEASE, Build.VERSION.SDK_INT) + "\n" + getString(R.string.sig_user_name) + " " + carFlags + "\n\n" + getString(R.string.settings_feedback_car_details));

				try {
					Intent chooser = Intent.createChooser(email, getString(R.string.settings_email_chooser));
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(chooser);
				}
				catch (ActivityNotFoundException e) {
					// With no app to handle the mail, a snackbar shows the address to write to
					// instead.
					Logger.logWarning("Exception: " + e.getMessage());
					showSnackbar(findViewById(R.id.rootView), String.format(getString(R.string.settings_no_email_clients_string), "info@company.example"));
				}
				catch (Exception e) {
					Logger.logWarning("Exception: " + e.getMessage());
				}

				break;
			}
			case 7: {
				new de.psdev.licensesdialog.LicensesDialog.Builder(this)
						.setTitle(R.string.common_third_party_licenses)
						.setCloseText(R.string.common_close)
						.setNotices(R.raw.licenses)
						.setIncludeOwnLicense(true)
						.build()
						.show();

				break;
			}
			case 8: {
				// Rows 8 and 9 need the storage permission first. Without it, the tap only starts
				// the permission flow, showing the explanation dialog when the platform asks for
				// one, and the toggle itself is not done.
				if ( !hasStoragePermission() ) {
					if (shouldShowStorageRationale()) {
						try {
							dialogFragment = AlertOptionsDialogFragment.newInstance(
									R.string.main_dialog_title_allow_file_write,
									R.string.permission_file_write_permission_explanation_long_direct,
									null,
									R.string.common_ok, R.string.common_cancel);

							// Set before the dialog is shown so that its OK, handled in
							// onPositiveClick, requests the permission with code 2.
							pendingAction = 2;
							dialogFragment.show(getSupportFragmentManager(), "permissionRationaleDialog");
						} catch (Exception ex) {
							Logger.logWarning("Exception: " + ex.getMessage());
						}
					} else {
						requestStoragePermission(2);
					}

					break;
				}

				boolean simMode = false;

				try {
					// The service returns the new simulation state, which the check mark then
					// shows; after a failure the row shows unchecked.
					simMode = ServiceBinder.getService().toggleSimulationMode();
				} catch (Exception ex) {
					Logger.logWarning("Exception: " + ex.getMessage());
					ServiceBinder.onConnectionLost();
				}

				items[8].setChecked(simMode);
				this.adapter.notifyDataSetChanged();

				break;
			}
			case 9: {
				if ( !hasStoragePermission() ) {
					if (shouldShowStorageRationale()) {
						try {
							dialogFragment = AlertOptionsDialogFragment.newInstance(
									R.string.main_dialog_title_allow_file_write,
									R.string.permission_file_write_permission_explanation_long_direct,
									null,
									R.string.common_ok, R.string.common_cancel);

							pendingAction = 2;
							dialogFragment.show(getSupportFragmentManager(), "permissionRationaleDialog");
						} catch (Exception ex) {
							Logger.logWarning("Exception: " + ex.getMessage());
						}
					} else {
						requestStoragePermission(2);
					}

					break;
				}

				updateFileLogging();

				break;
			}
			case 10: {

				boolean fileLog = false;

				try {
					fileLog = ServiceBinder.getService().isFileLogging();
				} catch (Exception ex) {
					Logger.logWarning("Exception: " + ex.getMessage());
					ServiceBinder.onConnectionLost();

				}

				// While file logging is on, sending is refused with a log-off hint.
				if ( fileLog ) {
					showSnackbarByResId(findViewById(R.id.rootView), R.string.settings_log_off_first);

					break;
				}
				else if ( !FileLogger.hasDebugLog() ) {
					// No log exists, so there is nothing to attach.
					showSnackbarByResId(findViewById(R.id.rootView), R.string.common_no_results);

					break;
				}

				Intent emailIntent = new Intent();
				// SEND_MULTIPLE with an EXTRA_STREAM list attaches every log file URI that
				// FileLogger returns.
				emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@company.example"});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Log file(s) (" + AppUtils.getAppVersion(getApplicationContext()) + ", Android " + android.os.Build.VERSION.RELEASE + ", API " + android.os.Build.VERSION.SDK_INT + ")");

				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, FileLogger.getLogUris(getApplicationContext()));
				emailIntent.setType("text/plain");

				// Request code 16 ties the chooser's return to onActivityResult, which then offers
				// to clear the logs.
				startActivityForResult(Intent.createChooser(emailIntent, getResources().getText(R.string.common_send_to)), 16);

				break;
			}
			case 11: {
				// Row 11, like rows 8 to 10, exists only in developer builds.
				toggleActivityRecognition();

				break;
			}
			default: {
				Logger.logDebug("Default case!");
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.logDebug("Got activity result, req code = " + requestCode + ", result code = " + resultCode);

		AlertOptionsDialogFragment dialogFragment;

		switch ( requestCode ) {
			case 16: {
				// On API 26 and above the result code is not checked, so the clear question
				// follows any return from the chooser; below that, only RESULT_OK leads to it.
				if ( resultCode == Activity.RESULT_OK || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
					// Set before the dialog is shown so that its OK clears the logs.
					pendingAction = 3;

					dialogFragment = AlertOptionsDialogFragment.newInstance(
							R.string.settings_log_clear_title,
							R.string.settings_log_clear_question,
							null,
							R.string.common_ok, R.string.common_cancel);
					dialogFragment.show(getSupportFragmentManager(), "clear");
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch ( requestCode ) {
			case 2: {
				// The write permission starts out marked denied, so it counts as denied when the
				// result arrays omit it, for example when the request was interrupted and the
				// arrays are empty.
				Map<String, Integer> perms = new ConcurrentHashMap<>();

				// Initial
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);

				// Fill with results
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);


				Integer permResult = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if ( permResult == null  ||  permResult != PackageManager.PERMISSION_GRANTED ) {
					showSnackbar(findViewById(R.id.rootView), getText(R.string.permission_file_write_permission_denied_snack));
				}
				else {
					// A grant goes straight to updateFileLogging, which toggles file logging
					// whichever of rows 8 and 9 started the request.
					updateFileLogging();
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}


	/**
	 * Toggles file logging in the service, stores the returned state with SettingsStore and shows
	 * it on row 9; a failed call stores and shows false.
	 */
	private void updateFileLogging() {
		boolean flag = false;

		try {
			flag = ServiceBinder.getService().toggleFileLogging();
		}
		catch(Exception ex) {
			Logger.logWarning("Exception: " + ex.getMessage());
			ServiceBinder.onConnectionLost();
		}

		SettingsStore.saveFileLogging(flag);

		items[9].setChecked(flag);

		adapter.notifyDataSetChanged();
	}


	/**
	 * Toggles the flag behind row 11 and shows the returned state; in either case it then asks the
	 * service to disable itself through stopActivityRecognition.
	 */
	private void toggleActivityRecognition() {

		boolean enabled = false;

		try {
			enabled = ServiceBinder.getService().toggleAlphaFlag();
		} catch (Exception ex) {
			Logger.logWarning("Exception: " + ex.getMessage());
			ServiceBinder.onConnectionLost();
		}


		stopActivityRecognition();


		items[11].setChecked(enabled);

		adapter.notifyDataSetChanged();
	}

	private void stopActivityRecognition() {
		try {
			ServiceBinder.getService().disableService();
		} catch (Exception ex) {
			Logger.logWarning("Exception: " + ex.getMessage());
			ServiceBinder.onConnectionLost();
		}
	}


	private void buildSettingsItems() {
		// Developer builds get rows 8 to 11, giving 12 rows instead of 8; these array positions
		// must match the cases in onItemClick and onClick.
		int extraItemCount = AppConfig.isDeveloperBuild() ? 4 : 0;

		int itemCount = 8 + extraItemCount;
		Context context = getApplicationContext();

		// Defaults stay in effect when the service cannot be reached: 15 for the coffee break, 30
		// for the interval, 1 for night mode and an empty user name.
		int coBreakTime = 15;

		String userData = "";

		try {
			userData = ServiceBinder.getService().getUserName();
		} catch (Exception ex) {
			Logger.logWarning("Exception: " + ex.getMessage());
			ServiceBinder.onConnectionLost();
		}

		SettingsItem settingsItem;

		items = new SettingsItem[itemCount];

		String sendingIntervalValue;
		int sendingIntervalInt = 30;

		try {
			sendingIntervalInt = ServiceBinder.getService().getSendingInterval();
		}
		catch (Exception ex ) {
			Logger.logWarning("Exception: " + ex.getMessage());
			ServiceBinder.onConnectionLost();
		}

		// May be null when the stored value is not in the values array.
		sendingIntervalValue = findTextForValue(sendingIntervalInt,
				R.array.sending_interval_texts, R.array.sending_interval_values);
		settingsItem = new SettingsItem(getString(R.string.sets_sending_interval), sendingIntervalValue);
		items[0] = settingsItem;


		int nightmodeint = 1;
		try {
			nightmodeint = ServiceBinder.getService().getNightMode();
		}
		catch (Exception ex ) {
			Logger.logWarning("Exception: " + ex.getMessage());
			ServiceBinder.onConnectionLost();
		}

		String nightModeValue = findTextForValue(nightmodeint,
				R.array.daynight_texts, R.array.daynight_values);

		settingsItem = new SettingsItem(getString(R.string.sets_daynight), nightModeValue);
		// Array positions, not the order of these statements, decide the row order; index 2 is
		// filled before 1, and 7 before 6.
		items[2] = settingsItem;

		try {
			coBreakTime = ServiceBinder.getService().getCoffeeBreakTime();
		}
		catch (Exception ex ) {
			Logger.logWarning("Exception: " + ex.getMessage());
			ServiceBinder.onConnectionLost();
		}

		String coffeeBreakTime = findTextForValue(coBreakTime,
				R.array.coffee_break_texts, R.array.coffee_break_values);

		settingsItem = new SettingsItem(getString(R.string.sets_coffee_break), coffeeBreakTime);
		items[1] = settingsItem;


		settingsItem = new SettingsItem(getString(R.string.sets_keep_lights_on), getString(R.string.sets_keep_lights_on_second_row));
		settingsItem.setChecked(UiSettings.getShowAlerts(context));
		items[3] = settingsItem;

		settingsItem = new SettingsItem(getString(R.string.sets_play_notification_sounds), getString(R.string.sets_play_notification_sounds_second_row));
		settingsItem.setChecked(UiSettings.getShowTimer(context));
		items[4] = settingsItem;

		settingsItem = new SettingsItem(getString(R.string.sig_user_account_settings), userData);
		items[5] = settingsItem;


		settingsItem = new SettingsItem(String.format(getString(R.string.sets_app_version), AppUtils.getAppVersion(getApplicationContext())), String.format(getString(R.string.sets_android_release_api), Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
		items[7] = settingsItem;

		settingsItem = new SettingsItem(getString(R.string.common_feedback), getString(R.string.settings_send_feedback));
		items[6] = settingsItem;


		if ( AppConfig.isDeveloperBuild() ) {
			boolean simMode = false;
			boolean fileLog = false;
			boolean recognition = false;

			// One try covers all three reads, so a failure in the first leaves the later flags
			// false as well.
			try {
				simMode = ServiceBinder.getService().isSimulationMode();
				fileLog = ServiceBinder.getService().isFileLogging();
				recognition = ServiceBinder.getService().isAlphaFlagSet();
			} catch (Exception ex) {
				Logger.logWarning("Exception: " + ex.getMessage());
				ServiceBinder.onConnectionLost();
			}


			settingsItem = new SettingsItem(getString(R.string.sets_simulation_mode), "");
			settingsItem.setChecked(simMode);

			items[8] = settingsItem;


			settingsItem = new SettingsItem(getString(R.string.sets_filelog), "");
			settingsItem.setChecked(fileLog);
			items[9] = settingsItem;

			// The log size is read once, here, so this text does not change while the screen stays
			// open.
			settingsItem = new SettingsItem(getString(R.string.settings_send_log_file), FileLogger.getDebugLogSizeKb() + " kB");
			items[10] = settingsItem;


			settingsItem = new SettingsItem(getString(R.string.sets_alpha_feature), "Activity recognition");
			settingsItem.setChecked(recognition);
			items[11] = settingsItem;
		}
	}


	/**
	 * Searches the two parallel arrays up to the shorter length and returns the text at the
	 * position whose value matches. For example, with values 15, 30, 60 and selectedValue 30 it
	 * returns the second text; with no match it returns null.
	 */
	private String findTextForValue(int selectedValue, int textsArrayId, int valuesArrayId) {
		Resources resources;
		String[] textsArray;
		int index;
		int[] valuesArray;

		resources = getResources();
		textsArray = resources.getStringArray(textsArrayId);
		valuesArray = resources.getIntArray(valuesArrayId);

		for (index = 0; index < textsArray.length && index < valuesArray.length; index++) {
			if (selectedValue == valuesArray[index]) {
				return textsArray[index];
			}
		}

		return null;
	}


	/**
	 * Cancel needs no action; pendingAction keeps its value until another dialog sets it.
	 */
	@Override
	public void onNegativeClick() {

	}
}
