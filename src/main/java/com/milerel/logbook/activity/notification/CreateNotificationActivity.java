/*
 * Collects a notification's title, body, street address, start and end date and time, and radius,
 * then geocodes the address and hands the result to the background service. A Done tap runs
 * lookupAddress, which starts GeocodeTask. The task's matches reach showAddressChoices, and the
 * dialog callbacks route the chosen index through onAddressChosen into saveNotification. The
 * service reports back by broadcast through ViewActionReceiver to onViewAction, which finishes
 * with RESULT_OK or shows an error. Picked date/time parts, their "set" flags and the radius live
 * in static fields. The static picker fragments read and write these directly, and they are saved
 * to and restored from the instance-state bundle.
 */
package com.milerel.logbook.activity.notification;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.milerel.logbook.AppConfig;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.activity.BaseActivity;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.activity.dialog.AlertOptionsDialogFragment;
import com.milerel.logbook.activity.receiver.ViewActionReceiver;
import com.milerel.logbook.service.notification.Notification2;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the listener for three things: index clicks from a dialog (onClick), request status
 * broadcasts (onViewAction), and the positive/negative buttons of AlertOptionsDialogFragment.
 */
public class CreateNotificationActivity
		extends BaseActivity
		implements DialogInterface.OnClickListener,
		           // To handle IPC request status messages from the service
		           ViewActionReceiver.ViewActionListener,
		           // Handles AlertOptionsDialogFragment buttons
		           AlertOptionsDialogFragment.DialogButtonListener
{

	/**
	 * Registered in onStart and unregistered in onStop, so status broadcasts only reach this
	 * activity while it is started.
	 */
	private final ViewActionReceiver actionReceiver = new ViewActionReceiver(this);

	private EditText titleInput;

	private EditText contentInput;

	// Location lookup
	private EditText addressInput;

	/**
	 * Holds the geocoder matches last shown in the address dialog, in the same order. A dialog
	 * index is looked up here by onAddressChosen, and clearForm empties it.
	 */
	private final List<Address> addresses = new ArrayList<>();

	private EditText startDateInput;

	private EditText startTimeInput;

	private EditText endDateInput;

	private EditText endTimeInput;

	/**
	 * Positions in this spinner index into the notification_radius_values array via
	 * RadiusSelectionListener.
	 */
	private Spinner radiusSpinner;

	private MenuItem clearItem;

	private MenuItem doneItem;

	/**
	 * Radius value for the selected spinner position, sent to the service as the notification
	 * priority. Being static, it survives across instances of this activity in the same process.
	 */
	private static int radius;

	/**
	 * Picked start and end parts are stored with Calendar conventions: month is 0-based and hour
	 * is 0-23. They are static so that the static DatePickerFragment and TimePickerFragment can
	 * write them without an activity reference.
	 */
	private static int startYear;

	private static int startMonth;

	private static int startDay;

	private static int startHour;

	private static int startMinute;

	private static int endYear;

	private static int endMonth;

	private static int endDay;

	private static int endHour;

	private static int endMinute;

	/**
	 * The four flags tell the pickers whether to seed themselves from the stored values. clearForm
	 * resets them to false, but it does not reset the values themselves.
	 */
	private static boolean startDateSet;

	private static boolean startTimeSet;

	private static boolean endDateSet;

	private static boolean endTimeSet;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Initialise the application tracker
		((LooperApplication) getApplication()).getTracker(LooperApplication.TrackerId.APP_TRACKER);

		setContentView(R.layout.activity_create_notification);
		Toolbar toolbar = (Toolbar) findViewById(R.id.actionToolbar);
		setSupportActionBar(toolbar);

		progressBar = (ProgressBar) findViewById(R.id.actionProgress);
		setProgressVisible(false);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getText(R.string.create_notification_title_text));
		}

		titleInput = (EditText) findViewById(R.id.editTextTitle);
		// Every text field gets its own watcher, so each edit re-checks whether Done may be
		// enabled.
		titleInput.addTextChangedListener(new FieldTextWatcher());
		contentInput = (EditText) findViewById(R.id.editTextContent);
		contentInput.addTextChangedListener(new FieldTextWatcher());
		addressInput = (EditText) findViewById(R.id.editTexStreetAddress);
		addressInput.addTextChangedListener(new FieldTextWatcher());
		startDateInput = (EditText) findViewById(R.id.editTextStartDate);
		// Date and time fields open picker dialogs on click. The boolean selects the start (true)
		// or end (false) set of static fields.
		startDateInput.setOnClickListener(new DateClickListener(true));
		startDateInput.addTextChangedListener(new FieldTextWatcher());
		startTimeInput = (EditText) findViewById(R.id.editTextStartTime);
		startTimeInput.setOnClickListener(new TimeClickListener(true));
		startTimeInput.addTextChangedListener(new FieldTextWatcher());
		endDateInput = (EditText) findViewById(R.id.editTextStopDate);
		endDateInput.setOnClickListener(new DateClickListener(false));
		endDateInput.addTextChangedListener(new FieldTextWatcher());
		endTimeInput = (EditText) findViewById(R.id.editTextStopTime);
		endTimeInput.setOnClickListener(new TimeClickListener(false));
		endTimeInput.addTextChangedListener(new FieldTextWatcher());
		radiusSpinner = (Spinner) findViewById(R.id.spinnerRadius);
		// If the radius adapter cannot be built, the failure is logged and reported, and the
		// spinner is left without entries.
		try
		{
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource
					(
							this,
							R.array.notification_radius_texts,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			radiusSpinner.setAdapter(adapter);
			// Position 1 is the default radius. The listener attached below maps the selected
			// position to the radius field.
			radiusSpinner.setSelection(1);
		}
		catch (Exception exception)
		{
			if (AppConfig.isCrashReportingEnabled())
				Crashlytics.logException(exception);

			Logger.logWarning("Exception: " + exception.getMessage());

			showSnackbarByResId(findViewById(R.id.rootView), R.string.common_error_unknown);
		}
		radiusSpinner.setOnItemSelectedListener(new RadiusSelectionListener());

		// Default result for the caller. Only a success status in onViewAction replaces it with
		// RESULT_OK.
		setResult(RESULT_CANCELED);

		// Writing the default texts fires the field watchers before the menu exists, which is why
		// updateDoneItem and updateClearItem null-check their items.
		initDefaults();
	}


	@Override
	public void onStart()
	{
		super.onStart();

		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		analytics.reportActivityStart(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.milerel.logbook.viewAction");
		intentFilter.addCategory("com.milerel.logbook.viewActionCat");
		// The permission argument limits delivery to broadcasters holding that permission. Action
		// and category must match what the sender uses.
		registerReceiver(actionReceiver, intentFilter, "com.milerel.logbook.permission.IPC_BROADCAST", null);
	}


	@Override
	public void onStop()
	{
		super.onStop();

		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		analytics.reportActivityStop(this);

		// Pairs with the registration in onStart. Unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(actionReceiver);
	}


	@Override
	protected void onDestroy()
	{
		// Resets the static flags and the address list, so a later instance does not seed its
		// pickers from this one's choices.
		clearForm();

		recycleViews(findViewById(R.id.rootView));

		super.onDestroy();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Every static value is written under its own key. The keys must match those read in
		// onRestoreInstanceState.
		outState.putInt("create_notification_s_year", startYear);
		outState.putInt("create_notification_s_month", startMonth);
		outState.putInt("create_notification_s_day", startDay);
		outState.putInt("create_notification_s_hour", startHour);
		outState.putInt("create_notification_s_min", startMinute);

		outState.putInt("create_notification_e_year", endYear);
		outState.putInt("create_notification_e_month", endMonth);
		outState.putInt("create_notification_e_day", endDay);
		outState.putInt("create_notification_e_hour", endHour);
		outState.putInt("create_notification_e_min", endMinute);

		outState.putInt("create_notification_radius", radius);

		outState.putBoolean("create_notification_sd_set", startDateSet);
		outState.putBoolean("create_notification_st_set", startTimeSet);
		outState.putBoolean("create_notification_ed_set", endDateSet);
		outState.putBoolean("create_notification_et_set", endTimeSet);

		super.onSaveInstanceState(outState);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null)
		{
			// Each read passes the current value as the default, so a missing key leaves that
			// field unchanged.
			startYear = savedInstanceState.getInt("create_notification_s_year", startYear);
			startMonth = savedInstanceState.getInt("create_notification_s_month", startMonth);
			startDay = savedInstanceState.getInt("create_notification_s_day", startDay);
			startHour = savedInstanceState.getInt("create_notification_s_hour", startHour);
			startMinute = savedInstanceState.getInt("create_notification_s_min", startMinute);

			endYear = savedInstanceState.getInt("create_notification_e_year", endYear);
			endMonth = savedInstanceState.getInt("create_notification_e_month", endMonth);
			endDay = savedInstanceState.getInt("create_notification_e_day", endDay);
			endHour = savedInstanceState.getInt("create_notification_e_hour", endHour);
			endMinute = savedInstanceState.getInt("create_notification_e_min", endMinute);

			radius = savedInstanceState.getInt("create_notification_radius", radius);

			startDateSet = savedInstanceState.getBoolean("create_notification_sd_set", startDateSet);
			startTimeSet = savedInstanceState.getBoolean("create_notification_st_set", startTimeSet);
			endDateSet = savedInstanceState.getBoolean("create_notification_ed_set", endDateSet);
			endTimeSet = savedInstanceState.getBoolean("create_notification_et_set", endTimeSet);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.create_notification_activity_menu, menu);
		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Items are cached here for the enable/disable helpers. Before this first runs they are
		// null.
		clearItem = menu.findItem(R.id.action_clear);
		doneItem = menu.findItem(R.id.action_done);

		// Done starts out disabled whenever the menu is prepared. The next field edit re-evaluates
		// it through FieldTextWatcher.
		updateDoneItem(false);

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onViewAction(int requestType, int callStatus, int msgResId, int errorCode, String token, String session)
	{
		// Create notification request
		if (requestType == 300)
		{
			// Any other status is ignored. Since saveNotification disabled the form, it stays
			// disabled until a success or failure status arrives.
			switch (callStatus)
			{
			case 304:

				// Success
				setFormEnabled(true);
				setActionsEnabled(true);

				// Replaces the RESULT_CANCELED set in onCreate before the activity closes.
				setResult(RESULT_OK);

				finish();

				break;
			case 305:

				// Failure
				setFormEnabled(true);
				setActionsEnabled(true);

				// A positive message resource from the service is shown as is. Zero or less falls
				// back to the generic failure text.
				showSnackbarByResId(findViewById(R.id.rootView), msgResId > 0 ? msgResId : R.string.create_notification_failed);

				break;

			default:

				break;
			}
		}
	}


	/**
	 * Posted with runOnUiThread from saveNotification's error path. It re-enables the form and
	 * menu and shows the given message, or the generic failure text when the id is not positive.
	 */
	private class FailureRunnable
			implements Runnable
	{

		private final int messageRes;


		public FailureRunnable(int messageResId)
		{
			messageRes = messageResId;
		}


		@Override
		public void run()
		{
			setFormEnabled(true);
			setActionsEnabled(true);

			showSnackbarByResId(findViewById(R.id.rootView), (messageRes > 0 ? messageRes : R.string.create_notification_failed));
		}

	}


	/**
	 * Passing true does not force Done on. updateDoneItem still requires all seven text fields to
	 * be non-blank.
	 */
	private void setActionsEnabled(boolean enabled)
	{
		updateClearItem(enabled);
		updateDoneItem(enabled);
	}


	/**
	 * Done is enabled only when isFormEnabled is true and every text field has content after
	 * trimming. For example, a title of "   " keeps it disabled. The radius is not checked.
	 */
	private void updateDoneItem(boolean isFormEnabled)
	{
		if (doneItem != null)
		{
			boolean isEnabled = false;

			if (isFormEnabled)
			{
				isEnabled = titleInput.getText().toString().trim().length() > 0 &&
				            contentInput.getText().toString().trim().length() > 0 &&
				            addressInput.getText().toString().trim().length() > 0 &&
				            startDateInput.getText().toString().trim().length() > 0 &&
				            startTimeInput.getText().toString().trim().length() > 0 &&
				            endDateInput.getText().toString().trim().length() > 0 &&
				            endTimeInput.getText().toString().trim().length() > 0;
			}

			doneItem.setEnabled(isEnabled);

			final Drawable icon = doneItem.getIcon();
			// mutate() gives this item its own drawable state, so changing the alpha does not dim
			// other users of the same icon. 255 is fully opaque and 64 is dimmed.
			icon.mutate().setAlpha(isEnabled ? 255 : 64);
		}
	}


	private void updateClearItem(boolean enabled)
	{
		if (clearItem != null)
		{
			if (enabled)
			{
				clearItem.setEnabled(true);

				final Drawable icon = clearItem.getIcon();
				icon.mutate().setAlpha(255);
			}
			else
			{
				clearItem.setEnabled(false);

				final Drawable icon = clearItem.getIcon();
				icon.mutate().setAlpha(64);
			}
		}
	}


	/**
	 * The progress bar shows exactly while the inputs are disabled, that is, while a lookup or
	 * save request is pending.
	 */
	private void setFormEnabled(boolean enabled)
	{
		setProgressVisible(!enabled);

		titleInput.setEnabled(enabled);
		contentInput.setEnabled(enabled);
		addressInput.setEnabled(enabled);
		startDateInput.setEnabled(enabled);
		startTimeInput.setEnabled(enabled);
		endDateInput.setEnabled(enabled);
		endTimeInput.setEnabled(enabled);
		radiusSpinner.setEnabled(enabled);
	}


	/**
	 * Done does not save directly; it starts the address lookup. Every item, including unknown
	 * ones, is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:

			onBackPressed();

			break;

		case R.id.action_clear:

			clearForm();

			break;

		case R.id.action_done:

			lookupAddress();

			break;

		default:

			break;
		}

		return true;
	}


	/**
	 * Both times default to the current time. The start date is today and the end date is the
	 * current moment plus one day. For example, at 14:05 both time fields read 14:05 and the end
	 * date is one day after the start date. The time text is always 24-hour HH:mm.
	 */
	private void initDefaults()
	{
		SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		Calendar calendar = Calendar.getInstance(); // Current date/time

		final String startTimeString = simpleTimeFormat.format(calendar.getTime());
		setTimeText(startTimeString, true);

		startHour = calendar.get(Calendar.HOUR_OF_DAY);
		startMinute = calendar.get(Calendar.MINUTE);
		startTimeSet = true;

		final String endTimeString = simpleTimeFormat.format(calendar.getTime());
		setTimeText(endTimeString, false);

		endHour = calendar.get(Calendar.HOUR_OF_DAY);
		endMinute = calendar.get(Calendar.MINUTE);
		endTimeSet = true;

		Date today = new Date(calendar.getTimeInMillis());
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
		final String startDateString = dateFormat.format(today);
		setDateText(startDateString, true);

		startYear = calendar.get(Calendar.YEAR);
		startMonth = calendar.get(Calendar.MONTH);
		startDay = calendar.get(Calendar.DAY_OF_MONTH);
		startDateSet = true;

		// INTERVAL_DAY is one day in milliseconds. Moving the calendar to this instant at 506,
		// after the start parts were read, is what makes the end parts describe the next day.
		Date tomorrow = new Date(calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
		final String endDateString = dateFormat.format(tomorrow);
		setDateText(endDateString, false);

		calendar.setTime(tomorrow);

		endYear = calendar.get(Calendar.YEAR);
		endMonth = calendar.get(Calendar.MONTH);
		endDay = calendar.get(Calendar.DAY_OF_MONTH);
		endDateSet = true;
	}


	/**
	 * Geocoder support is checked before connectivity, so a device without a geocoder gets that
	 * message even when online. If the ConnectivityManager is unavailable, nothing happens.
	 */
	private void lookupAddress()
	{
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr != null)
		{
			NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
			if (!Geocoder.isPresent())
			{
				showSnackbarByResId(findViewById(R.id.rootView), R.string.create_notification_address_lookup_not_supported);
			}
			else if (netInfo != null && netInfo.isConnected())
			{
				// The task gets the trimmed address text and disables the form in onPreExecute.
				new GeocodeTask(this).execute(new String[]{getTrimmedText(addressInput)});
			}
			else
			{
				// No internet
				showSnackbarByResId(findViewById(R.id.rootView), R.string.common_check_network);
			}
		}
	}


	/**
	 * Rejects an empty list or an index at or past its end. For example, which = 2 with two stored
	 * addresses re-enables the form and shows the lookup-failed message. Otherwise the coordinates
	 * of that match are saved.
	 */
	private void onAddressChosen(int which)
	{
		if (addresses.isEmpty() || addresses.size() <= which)
		{
			setFormEnabled(true);
			setActionsEnabled(true);

			showSnackbarByResId(findViewById(R.id.rootView), R.string.create_notification_address_lookup_failed);
		}
		else
		{
			Address address = addresses.get(which);

			saveNotification(address.getLatitude(), address.getLongitude());
		}
	}


	/**
	 * The form stays disabled after a successful call until onViewAction receives a status.
	 * Calendar.set with five fields keeps the current seconds and milliseconds, and both
	 * timestamps are cut to whole seconds. A start after the end is rejected; equal times are
	 * accepted.
	 */
	private void saveNotification(double lat, double lng)
	{
		setFormEnabled(false);
		setActionsEnabled(false);

		Calendar calendar = Calendar.getInstance();
		calendar.set(startYear, startMonth, startDay, startHour, startMinute);

		Calendar stopCalendar = Calendar.getInstance();
		stopCalendar.set(endYear, endMonth, endDay, endHour, endMinute);

		// For example, a start of 14:05 and an end of 14:00 on the same day re-enables the form
		// and shows the dates-mismatch message without calling the service.
		if (calendar.getTimeInMillis() > stopCalendar.getTimeInMillis())
		{
			setFormEnabled(true);
			setActionsEnabled(true);

			showSnackbarByResId(findViewById(R.id.rootView), R.string.create_notification_dates_mismatch);

			return;
		}

		String title = getTrimmedText(titleInput);
		String content = getTrimmedText(contentInput);

		Notification2 notification2 = new Notification2();
		notification2.setTitle(title);
		notification2.setBody(content);
		notification2.setLatitude(lat);
		notification2.setLongitude(lng);
		notification2.setPriority(radius);
		notification2.setSequence(1);

		// Times go to the service as decimal strings of whole seconds since the epoch. For
		// example, 90500 ms becomes "90".
		notification2.setStartTime(String.valueOf(calendar.getTimeInMillis() / 1000));
		notification2.setEndTime(String.valueOf(stopCalendar.getTimeInMillis() / 1000));

		try
		{
			// On any exception, the failure is shown on the UI thread and ServiceBinder is told
			// the connection was lost.
			ServiceBinder.getService().scheduleNotification(notification2.toStringList());
		}
		catch (Exception exception)
		{
			Logger.logWarning("Exception: " + exception.getMessage());

			runOnUiThread(new FailureRunnable(R.string.create_notification_failed));

			ServiceBinder.onConnectionLost();
		}
	}


	/**
	 * Raw AsyncTask, so parameters and results travel as Object and are cast. The class is static
	 * and keeps only a WeakReference, so a pending lookup does not keep a closed activity alive.
	 * Matches stay in foundAddresses until onPostExecute passes them to the activity.
	 */
	private static class GeocodeTask
			extends AsyncTask
	{

		/**
		 * Boxed constants that handleLookupResult compares with equals.
		 */
		private static final Long RESULT_NOT_FOUND = (long) 0;

		private static final Long RESULT_FOUND = (long) 1;

		private final WeakReference<CreateNotificationActivity> activityRef;

		private final List<Address> foundAddresses = new ArrayList<>();


		@Override
		protected Object doInBackground(Object[] params)
		{
			// The cast holds because lookupAddress passes a String[] as the varargs array.
			return geocodeName((String[]) params);
		}


		@Override
		protected void onPostExecute(Object result)
		{
			handleLookupResult((Long) result);
		}


		GeocodeTask(CreateNotificationActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}


		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			CreateNotificationActivity activity = activityRef.get();
			if (activity != null)
			{
				activity.setFormEnabled(false);
				activity.setActionsEnabled(false);
			}
		}


		/**
		 * Runs on the background thread. It asks the geocoder for at most five matches. A missing
		 * argument, a gone activity, no matches or any exception all yield RESULT_NOT_FOUND.
		 */
		protected Long geocodeName(String... params)
		{
			Thread.currentThread().setName("getFromLocationName");

			if (params == null || params.length <= 0)
				return RESULT_NOT_FOUND;

			CreateNotificationActivity activity = activityRef.get();
			if (activity != null)
			{
				Geocoder geocoder = new Geocoder(activity);

				try
				{
					List<Address> matches = geocoder.getFromLocationName(params[0], 5);
					if (matches == null || matches.isEmpty())
					{
						return RESULT_NOT_FOUND;
					}
					else
					{
						// Lookup result may contain more than one address

						foundAddresses.clear();
						foundAddresses.addAll(matches);

						return RESULT_FOUND;
					}
				}
				catch (Exception exception)
				{
					Logger.logWarning("Exception: " + exception.getMessage());
				}
			}

			return RESULT_NOT_FOUND;
		}


		/**
		 * Runs on the main thread. The form is re-enabled before the choice dialog opens, and
		 * nothing is shown if the activity is gone.
		 */
		protected void handleLookupResult(Long result)
		{
			super.onPostExecute(result);

			CreateNotificationActivity activity = activityRef.get();
			if (activity != null)
			{
				activity.setFormEnabled(true);
				activity.setActionsEnabled(true);

				if (result.equals(RESULT_NOT_FOUND))
				{
					activity.showSnackbarByResId(activity.findViewById(R.id.rootView), R.string.create_notification_address_lookup_failed);
				}
				else if (result.equals(RESULT_FOUND))
				{
					activity.showAddressChoices(foundAddresses);
				}
			}
		}

	}


	/**
	 * Each match becomes one label by joining its address lines with ", ". For example, lines "1
	 * Main St" and "Springfield" give "1 Main St, Springfield". A match with no lines gives an
	 * empty label. The matches are copied into addresses so a dialog index maps to the same entry.
	 */
	private void showAddressChoices(List<Address> addressList)
	{
		if (addressList != null && !addressList.isEmpty())
		{
			List<String> list = new ArrayList<>();

			for (Address address : addressList)
			{
				String addr = "";

				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
				{
					if (!addr.isEmpty() && (i <= address.getMaxAddressLineIndex()))
					{
						addr += ", ";
					}
					addr += address.getAddressLine(i);
				}

				list.add(addr);
			}

			addresses.clear();
			addresses.addAll(addressList);

			FragmentManager fm = getSupportFragmentManager();

			// Several matches open a selection list with only Cancel. A single match opens an
			// OK/Cancel confirmation, whose OK reaches onPositiveClick and uses index 0.
			if (list.size() > 1)
			{
				// Ask which address is correct (max. is 5 currently)

				AlertOptionsDialogFragment.newInstance(R.string.create_notification_select_address, list.toArray(new CharSequence[list.size()]), R.string.common_cancel)
						.show(fm, "addressSelect");
			}
			else
			{
				// Single address found, get user approval

				AlertOptionsDialogFragment.newInstance(R.string.create_notification_check_address, list.toArray(new CharSequence[list.size()]), R.string.common_ok, R.string.common_cancel)
						.show(fm, "addressSelect");
			}
		}
	}


	/**
	 * Reads "CALLER" (start or end) and "REVERT" from its arguments and works directly on the
	 * outer static fields. The start picker seeds from the start date when set. The end picker
	 * seeds from the end date, then the start date, and otherwise today.
	 */
	@SuppressWarnings("WeakerAccess")
	public static class DatePickerFragment
			extends DialogFragment
			implements DatePickerDialog.OnDateSetListener
	{

		private boolean isStartCaller;


		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			boolean fix = false;

			if (getArguments() != null)
			{
				// Whether to use the Holo dialog theme instead of the default one
				fix = getArguments().getBoolean("REVERT", false);
				isStartCaller = getArguments().getBoolean("CALLER", false);
			}

			// Use the current date as the default values
			final Calendar calendar = Calendar.getInstance();

			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			if (isStartCaller && startDateSet)
			{
				year = startYear;
				month = startMonth;
				day = startDay;
			}
			else if (!isStartCaller && (endDateSet || startDateSet))
			{
				if (endDateSet)
				{
					year = endYear;
					month = endMonth;
					day = endDay;
				}
				else
				{
					year = startYear;
					month = startMonth;
					day = startDay;
				}
			}

			// Create a new instance of DatePickerDialog and return it
			Context ctx = getActivity();

			// The Holo-themed context is used only when AppUtils.isSamsungLollipop() is true and
			// the REVERT argument is set.
			if (AppUtils.isSamsungLollipop() && fix)
			{
				ContextThemeWrapper traditionalDialog = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
				ctx = traditionalDialog;
			}

			if (ctx != null)
			{
				DatePickerDialog datePickerDialog = new DatePickerDialog(ctx, this, year, month, day);

				// Disable dates in the past
				final DatePicker datePicker = datePickerDialog.getDatePicker();
				// The minimum is the current moment, so days before today cannot be picked.
				// Without an activity the method returns null.
				datePicker.setMinDate(calendar.getTimeInMillis());

				if (Build.VERSION.SDK_INT < 24)
				{
					datePicker.setCalendarViewShown(false);
				}

				return datePickerDialog;
			}
			else
			{
				return null;
			}
		}


		/**
		 * DatePicker reports a 0-based month, matching the stored Calendar convention. The static
		 * fields are updated even if the activity is gone; only the field text is then left
		 * unchanged.
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day)
		{
			Calendar date = Calendar.getInstance();
			date.set(year, month, day);

			Date timestamp = new Date(date.getTimeInMillis());

			if (isStartCaller)
			{
				startYear = year;
				startMonth = month;
				startDay = day;
				startDateSet = true;
			}
			else
			{
				endYear = year;
				endMonth = month;
				endDay = day;
				endDateSet = true;
			}

			final CreateNotificationActivity activity = (CreateNotificationActivity) getActivity();
			if (activity != null)
			{
				java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(getActivity().getApplicationContext());
				final String dateString = dateFormat.format(timestamp);

				activity.setDateText(dateString, isStartCaller);
			}
		}

	}


	/**
	 * Seeds from the stored start or end time, or 12:00 when none is set. Unlike the date picker,
	 * the end time does not fall back to the start time. The dialog follows the device's
	 * 12/24-hour setting.
	 */
	@SuppressWarnings("WeakerAccess")
	public static class TimePickerFragment
			extends DialogFragment
			implements TimePickerDialog.OnTimeSetListener
	{

		private boolean isStartCaller;


		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			if (getArguments() != null)
			{
				isStartCaller = getArguments().getBoolean("CALLER", false);
			}

			int hour = 12;
			int minute = 0;

			if (isStartCaller && startTimeSet)
			{
				hour = startHour;
				minute = startMinute;
			}
			else if (!isStartCaller && endTimeSet)
			{
				hour = endHour;
				minute = endMinute;
			}

			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		}


		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			// The field text is always 24-hour HH:mm, whatever mode the dialog used.
			SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);

			final String timeString = simpleTimeFormat.format(calendar.getTime());

			if (isStartCaller)
			{
				startHour = hourOfDay;
				startMinute = minute;
				startTimeSet = true;
			}
			else
			{
				endHour = hourOfDay;
				endMinute = minute;
				endTimeSet = true;
			}

			final FragmentActivity activity = getActivity();
			if (activity != null)
				((CreateNotificationActivity) activity).setTimeText(timeString, isStartCaller);
		}

	}

	/**
	 * The position indexes notification_radius_values, so that array needs at least as many
	 * entries as the texts array shown in the spinner.
	 */
	private class RadiusSelectionListener
			implements AdapterView.OnItemSelectedListener
	{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			radius = getResources().getIntArray(R.array.notification_radius_values)[position];
		}


		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			// Do nothing
		}

	}


	/**
	 * Click handler that opens the date picker for the start (true) or end (false) field.
	 */
	private class DateClickListener
			implements View.OnClickListener
	{

		private final boolean isStart;


		DateClickListener(boolean isStartCaller)
		{
			isStart = isStartCaller;
		}


		@Override
		public void onClick(View view)
		{
			showDatePicker(isStart);
		}

	}


	/**
	 * "REVERT" comes from UiSettings.getMigrated and, together with the device check, picks the
	 * Holo dialog theme.
	 */
	private void showDatePicker(boolean isStartCaller)
	{
		// Create an instance of the dialog fragment and show it
		DialogFragment dialog = new DatePickerFragment();

		Bundle args = new Bundle();
		args.putBoolean("REVERT", UiSettings.getMigrated(getApplicationContext()));
		args.putBoolean("CALLER", isStartCaller);

		dialog.setArguments(args);

		FragmentManager fm = getSupportFragmentManager();
		dialog.show(fm, "datePicker");
	}


	private void showTimePicker(boolean isStartCaller)
	{
		// Create an instance of the dialog fragment and show it
		DialogFragment dialog = new TimePickerFragment();

		Bundle args = new Bundle();
		args.putBoolean("CALLER", isStartCaller);

		dialog.setArguments(args);

		FragmentManager fm = getSupportFragmentManager();
		dialog.show(fm, "timePicker");
	}


	private void setDateText(String text, boolean isStartCaller)
	{
		if (isStartCaller)
		{
			startDateInput.setText(text);
		}
		else
		{
			endDateInput.setText(text);
		}
	}


	/**
	 * Click handler that opens the time picker for the start (true) or end (false) field.
	 */
	private class TimeClickListener
			implements View.OnClickListener
	{

		private final boolean isStart;


		TimeClickListener(boolean isStartCaller)
		{
			isStart = isStartCaller;
		}


		@Override
		public void onClick(View view)
		{
			showTimePicker(isStart);
		}

	}


	private void setTimeText(String text, boolean isStartCaller)
	{
		if (isStartCaller)
		{
			startTimeInput.setText(text);
		}
		else
		{
			endTimeInput.setText(text);
		}
	}


	/**
	 * Emptying the fields fires the watchers, which then leave Done disabled. The stored date/time
	 * numbers are kept, but with the flags false the pickers fall back to today and 12:00. The
	 * radius spinner returns to position 0.
	 */
	private void clearForm()
	{
		titleInput.setText("");
		contentInput.setText("");
		addressInput.setText("");
		startDateInput.setText("");
		startTimeInput.setText("");
		endDateInput.setText("");
		endTimeInput.setText("");

		radiusSpinner.setSelection(0);

		addresses.clear();

		startDateSet = false;
		startTimeSet = false;
		endDateSet = false;
		endTimeSet = false;
	}


	/**
	 * Each instance re-checks Done after every edit, assuming the form is enabled.
	 */
	private class FieldTextWatcher
			implements TextWatcher
	{

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			// Intentionally left blank
		}


		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Intentionally left blank
		}


		public void afterTextChanged(Editable s)
		{
			updateDoneItem(true);
		}

	}


	// AlertOptionsDialogFragment.DialogButtonListener
	@Override
	public void onPositiveClick()
	{
		// Use the first best address
		onAddressChosen(0);
	}


	// AlertOptionsDialogFragment.DialogButtonListener
	@Override
	public void onNegativeClick()
	{
		// Nothing
	}


	// android.content.DialogInterface.OnClickListener
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The dialog reports the clicked entry's position, which indexes the addresses list.
		onAddressChosen(which);
	}

}
