/*
 * Shows the reader types this device can use and passes the user's choice on to a reader-selection
 * screen. loadReaderTypes builds the list from GPS and Bluetooth LE hardware features and a config
 * flag. It then asks for location permission, showing a rationale dialog first when needed, and
 * only attaches the adapter once permission is held. A tap stores the chosen type in
 * selectedReaderType and starts ReaderSelectActivity with the type, car id and text id. When that
 * screen returns OK with a non-empty MAC, the type is pushed to the service and the result is
 * forwarded to this screen's caller.
 */
package com.milerel.logbook.activity.car;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.milerel.logbook.AppConfig;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.BaseActivity;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.activity.dialog.AlertOptionsDialogFragment;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ReaderTypeActivity extends BaseActivity implements AlertOptionsDialogFragment.DialogButtonListener {

	private static final int REQUEST_TYPE_PERMISSION = 1;
	private static final int REQUEST_TYPE_SELECT = 1;

	private RecyclerView recyclerView;
	private ReaderTypeAdapter adapter;
	/**
	 * The adapter keeps this same list instance, so refreshAdapter only needs notifyDataSetChanged
	 * after the list changes.
	 */
	private final ArrayList<ReaderType> readerTypes = new ArrayList<>();
	/**
	 * Set by the selection listener just before ReaderSelectActivity starts; read and then cleared
	 * in onActivityResult.
	 */
	private ReaderType selectedReaderType;
	private String textId;
	private int carId;
	/**
	 * Set to 1 when the rationale dialog is shown; onPositiveClick requests permission only when
	 * it is 1.
	 */
	private int permissionDialogStep;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reader_type);

		Toolbar toolbar = findViewById(R.id.actionToolbar);
		setSupportActionBar(toolbar);

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null)
		{
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setTitle(getText(R.string.reader_type));
		}

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		recyclerView = findViewById(R.id.recyclerReaderTypes);
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);

		loadReaderTypes();
		// Extras are read after the list is built; carId and textId are only needed once a row is
		// tapped.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null)
		{
			// A missing extra leaves carId at 0, which makes the selection listener refuse to
			// continue.
			carId = intent.getIntExtra("com.milerel.logbook.carId", 0);
			textId = intent.getStringExtra("com.milerel.logbook.textId");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_TYPE_SELECT)
		{
			if (resultCode == RESULT_OK)
			{
				// The reader type is stored only when the child screen returned a non-empty MAC
				// and a type is still selected; otherwise the result is just forwarded.
				if (!AppUtils.isNullOrEmpty(data.getStringExtra("com.milerel.logbook.resultMac"))
						&& selectedReaderType != null)
				{
					try
					{
						ServiceBinder.getService().setReaderType(selectedReaderType.getType());
					}
					catch(Exception e)
					{
						Logger.logWarning("Exception: " + e.getMessage());
						// On a service failure the connection is marked lost and the screen
						// finishes without forwarding any result.
						ServiceBinder.onConnectionLost();
						finish();
						return;
					}
				}
			}

			// Finish when done
			selectedReaderType = null;
			// Forwards the child's result code and data unchanged, including RESULT_CANCELED.
			setResult(resultCode, data);
			finish();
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_TYPE_PERMISSION)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		else
		{
			// Both location permissions are seeded as denied, so a permission missing from the
			// callback arrays counts as denied. For example, if only fine location comes back
			// granted, coarse stays denied and the snackbar branch runs.
			ConcurrentHashMap<String, Integer> results = new ConcurrentHashMap<>();
			results.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
			results.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_DENIED);

			for (int i = 0; i < permissions.length; ++i)
			{
				results.put(permissions[i], grantResults[i]);
			}

			Integer fineResult = results.get(Manifest.permission.ACCESS_FINE_LOCATION);
			Integer coarseResult = results.get(Manifest.permission.ACCESS_COARSE_LOCATION);
			if (fineResult != null && coarseResult != null
					&& fineResult == PackageManager.PERMISSION_GRANTED
					&& coarseResult == PackageManager.PERMISSION_GRANTED)
			{
				// Permission has been granted
				runOnUiThread(new RefreshAdapterRunnable());
			}
			else
			{
				// Location permission was not given, show reason.
				showSnackbar(findViewById(R.id.rootView), getText(R.string.permission_location_permission_denied_snack));

				if (AppConfig.isCrashReportingEnabled() && !AppConfig.isDebugBuild())
				{
					Crashlytics.log("User denied location permission");
				}

				// Without location permission the service is disabled and no adapter is ever
				// attached, so the list stays empty.
				releaseReader();
			}
		}
	}

	@Override
	public void onPositiveClick() {
		if (permissionDialogStep == 1)
		{
			requestLocationPermissions(REQUEST_TYPE_PERMISSION);
		}
	}

	@Override
	public void onNegativeClick() {
	}

	private class RefreshAdapterRunnable implements Runnable {
		@Override
		public void run() {
			refreshAdapter();
		}
	}

	private void loadReaderTypes() {
		PackageManager pm = getPackageManager();
		// With no GPS hardware, nothing is added to the list and the service is disabled.
		if (!pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS))
		{
			showSnackbarByResId(findViewById(R.id.rootView), R.string.common_no_gps_hw);
			releaseReader();
			return;
		}

		Resources res = getResources();
		// The numeric type (0, 1, 3 or 5) is what ReaderSelectActivity and setReaderType receive.
		// With BLE present and extra readers off, the list holds types 0 and 3.
		readerTypes.add(new ReaderType(res.getString(R.string.reader_name_drivelooper),
				res.getString(R.string.reader_mode_obd_live), 0, R.drawable.looper_obd));

		if (AppConfig.isExtraReadersEnabled())
		{
			readerTypes.add(new ReaderType(res.getString(R.string.reader_name_standard),
					res.getString(R.string.reader_mode_obd_live), 1, R.drawable.looper_obd));
		}

		boolean BLESupported = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

		if (BLESupported)
		{
			readerTypes.add(new ReaderType(res.getString(R.string.reader_name_meta_t2plus),
					res.getString(R.string.reader_mode_meta_obd_event), 3, R.drawable.obdajotietokone));
		}

		if (AppConfig.isExtraReadersEnabled())
		{
			readerTypes.add(new ReaderType(res.getString(R.string.reader_name_meta_t31),
					res.getString(R.string.reader_mode_meta_acc_event), 5, R.drawable.obdajotietokone));
		}

		// The adapter is attached only on the granted path, either here or from
		// onRequestPermissionsResult.
		if (!hasLocationPermission())
		{
			if (shouldShowLocationRationale())
			{
				try
				{
					// Display a dialog with rationale.
					AlertOptionsDialogFragment newFragment = AlertOptionsDialogFragment.newInstance(
							R.string.main_dialog_title_allow_location_permission,
							R.string.permission_location_permission_explanation_direct,
							null,
							R.string.common_ok,
							R.string.common_cancel);

					permissionDialogStep = 1;

					newFragment.show(getSupportFragmentManager(), "permissionRationaleDialog");
				}
				catch(Exception e)
				{
					Logger.logWarning("Exception: " + e.getMessage());
				}
			}
			else
			{
				// Dialog not needed, just request permissions.
				requestLocationPermissions(REQUEST_TYPE_PERMISSION);
			}
		}
		else
		{
			// Permissions ok
			runOnUiThread(new RefreshAdapterRunnable());
		}
	}

	private void refreshAdapter() {
		// The first call creates and attaches the adapter; later calls only refresh it.
		if (adapter == null)
		{
			adapter = new ReaderTypeAdapter(readerTypes, new ReaderSelectListener());
			if (recyclerView != null)
			{
				recyclerView.setAdapter(adapter);
			}
		}
		else
		{
			adapter.notifyDataSetChanged();
		}

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null default adapter means the device has no Bluetooth, so no prompt is shown.
		if (btAdapter != null)
		{
			if (!btAdapter.isEnabled())
			{
				// Bluetooth not enabled.
				showBluetoothSnackbar();
			}
		}
	}

	private void showBluetoothSnackbar() {
		View rootView = findViewById(R.id.rootView);
		if (rootView != null)
		{
			Snackbar snackbar = Snackbar.make(rootView, R.string.main_dialog_text_enable_bt_short, Snackbar.LENGTH_INDEFINITE);
			snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.looper_green));
			snackbar.setAction(R.string.common_enable, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestBluetoothEnable(v);
				}
			});
			snackbar.show();
		}
		else
		{
			showToast(getText(R.string.main_dialog_text_enable_bt_short));
		}
	}

	private void requestBluetoothEnable(View v) {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

		try
		{
			// A negative request code means no result is delivered, so onActivityResult never sees
			// this request.
			startActivityForResult(enableBtIntent, -1);
		}
		catch(Exception e)
		{
			Logger.logWarning("Exception: " + e.getMessage());
		}
	}

	private void releaseReader() {
		try
		{
			ServiceBinder.getService().disableService();
		}
		catch(Exception e)
		{
			Logger.logWarning("Exception: " + e.getMessage());
			ServiceBinder.onConnectionLost();
		}
	}

	private class ReaderSelectListener implements ReaderTypeAdapter.ReaderTypeSelectListener {
		@Override
		public void onReaderTypeSelected(ReaderType readerType) {
			// With no car id a tap is only logged, and no reader screen opens.
			if (carId == 0)
			{
				Logger.logWarning("No car id!");
			}
			else
			{
				selectedReaderType = readerType;
				startReaderSelect();
			}
		}

		private void startReaderSelect() {
			Intent readerIntent = new Intent(getApplicationContext(), ReaderSelectActivity.class);
			readerIntent.putExtra("com.milerel.logbook.readerType", selectedReaderType.getType());
			readerIntent.putExtra("com.milerel.logbook.carId", carId);
			readerIntent.putExtra("com.milerel.logbook.textId", textId);

			startActivityForResult(readerIntent, REQUEST_TYPE_SELECT);
		}
	}
}
