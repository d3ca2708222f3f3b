/*
 * Shows the figures of one trip on a ring meter, a set of text fields and two enable-able labels
 * for duration and distance. onActivityCreated binds every view, then initMeter applies defaults,
 * reads the trip purpose and extra info from the bound service, and sets the inherited initialized
 * flag. After that the host activity is asked to fill the fragment, and the protected update
 * methods write speeds, fuel and CO2, counters, times and car. Fuel, totals and duration each pass
 * through a private helper that returns early once the fragment is detached. Changes to trip type
 * or info can also be pushed back to the service.
 */
package com.milerel.logbook.activity.trip;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.milerel.logbook.R;
import com.milerel.logbook.activity.BaseMeterFragment;
import com.milerel.logbook.activity.component.PieChart;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.TimeFormatter;

/**
 * Acts as the meter's size listener, so the main value text can scale with the drawn ring.
 */
public class CurrentTripFragment extends BaseMeterFragment implements PieChart.SizeChangedListener {

	private AppCompatTextView averageSpeedText;
	private AppCompatTextView topSpeedText;
	private AppCompatTextView averageConsumptionText;
	private AppCompatTextView totalConsumptionText;
	private AppCompatTextView averageCo2Text;
	private AppCompatTextView totalCo2Text;
	private LinearLayout consumptionArea;
	private LinearLayout co2Area;
	private LinearLayout averageRpmArea;
	private AppCompatTextView startTimeText;
	private AppCompatTextView endTimeText;
	private AppCompatTextView durationText;
	private AppCompatTextView tripTypeText;
	private AppCompatTextView additionalInfoText;
	private AppCompatTextView currentCarText;
	private AppCompatTextView averageRpmText;
	private AppCompatTextView engineBrakeCountText;
	private AppCompatTextView engineBrakeTimeText;
	private AppCompatTextView idleCountText;
	private AppCompatTextView idleTimeText;
	private AppCompatTextView heavySpeedupCountText;
	private AppCompatTextView heavyBrakingCountText;

	private PieChart pieChart;

	/**
	 * A single formatter shared by every duration field: counters, the trip duration and the
	 * meter's duration label.
	 */
	private final TimeFormatter durationFormatter = new TimeFormatter();

	public static CurrentTripFragment newInstance() {
		return new CurrentTripFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView, the mainMeter views, the odo and duration views and their icons are inherited
		// fields, and this class assigns them.
		rootView = inflater.inflate(R.layout.fragment_recent_trip, container, false);
		return rootView;
	}

	@Override
	@SuppressLint("CutPasteId")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadResources();

		// The meter widgets are looked up inside the meterCurrentTrip container, so ids repeated
		// in the included meter layout resolve to this instance; the lint suppression covers these
		// repeated lookups.
		pieChart = (PieChart) rootView.findViewById(R.id.meterCurrentTrip).findViewById(R.id.meterPieChart);

		mainMeterValue = (TextView) rootView.findViewById(R.id.meterCurrentTrip).findViewById(R.id.meterValueText);
		mainMeterTitle = (TextView) rootView.findViewById(R.id.meterCurrentTrip).findViewById(R.id.meterTitleText);
		mainMeterBubble = (ImageView) rootView.findViewById(R.id.meterCurrentTrip).findViewById(R.id.meterBubble);
		mainMeterBackground = (ImageView) rootView.findViewById(R.id.meterCurrentTrip).findViewById(R.id.meterBackground);

		currentCarText = (AppCompatTextView) rootView.findViewById(R.id.currentCar);

		tripTypeText = (AppCompatTextView) rootView.findViewById(R.id.currentTripType);
		if (tripTypeText != null) {
			// A trailing edit icon marks the trip type and extra info as editable fields.
			tripTypeText.setCompoundDrawablesWithIntrinsicBounds(null, null, AppUtils.getCompatDrawable(getContext(), R.drawable.ic_mode_edit_dark_18dp), null);
		}

		additionalInfoText = (AppCompatTextView) rootView.findViewById(R.id.currentTripAdditionalInfo);
		if (additionalInfoText != null) {
			additionalInfoText.setCompoundDrawablesWithIntrinsicBounds(null, null, AppUtils.getCompatDrawable(getContext(), R.drawable.ic_mode_edit_dark_18dp), null);
		}
		consumptionArea = (LinearLayout) rootView.findViewById(R.id.consumptionArea);
		averageConsumptionText = (AppCompatTextView) rootView.findViewById(R.id.currentTripAverageConsumption);
		totalConsumptionText = (AppCompatTextView) rootView.findViewById(R.id.currentTripTotalConsumption);
		co2Area = (LinearLayout) rootView.findViewById(R.id.co2Area);
		averageCo2Text = (AppCompatTextView) rootView.findViewById(R.id.currentTripAverageCo2);
		totalCo2Text = (AppCompatTextView) rootView.findViewById(R.id.currentTripTotalCo2);

		averageSpeedText = (AppCompatTextView) rootView.findViewById(R.id.currentTripAverageSpeed);
		topSpeedText = (AppCompatTextView) rootView.findViewById(R.id.currentTripTopSpeed);
		startTimeText = (AppCompatTextView) rootView.findViewById(R.id.currentTripStartTime);
		endTimeText = (AppCompatTextView) rootView.findViewById(R.id.currentTripEndTime);
		durationText = (AppCompatTextView) rootView.findViewById(R.id.currentTripDurationTime);

		engineBrakeCountText = (AppCompatTextView) rootView.findViewById(R.id.currentTripEngineBrakeCount);
		engineBrakeTimeText = (AppCompatTextView) rootView.findViewById(R.id.currentTripEngineBrakeTime);
		idleCountText = (AppCompatTextView) rootView.findViewById(R.id.currentTripIdleCount);
		idleTimeText = (AppCompatTextView) rootView.findViewById(R.id.currentTripIdleTime);
		heavySpeedupCountText = (AppCompatTextView) rootView.findViewById(R.id.currentTripHeavySpeedupCount);
		heavyBrakingCountText = (AppCompatTextView) rootView.findViewById(R.id.currentTripHeavyBrakingCount);
		averageRpmArea = (LinearLayout) rootView.findViewById(R.id.averageRpmArea);
		averageRpmText = (AppCompatTextView) rootView.findViewById(R.id.currentTripAverageRpm);

		odoValue = (TextView) rootView.findViewById(R.id.textOdoCurrent);
		durationValue = (TextView) rootView.findViewById(R.id.textDurationCurrent);
		odoIcon = (ImageView) rootView.findViewById(R.id.imageOdoCurrent);
		durationIcon = (ImageView) rootView.findViewById(R.id.imageDurationCurrent);

		// initMeter needs every view above to be bound, and it sets initialized, which
		// setMeterActive checks.
		initMeter();
			// The host is asked to populate only after views and defaults are in place, and only
			// when it is a RecentTripActivity.
			if (getActivity() instanceof RecentTripActivity) {
				((RecentTripActivity) getActivity()).populateFragment();
			}
	}

	@Override
	public void onPieSizeChanged(int w, int h, int oldH) {
		if (mainMeterValue != null) {
			// The font follows the new ring height; for example, h = 330 gives 330 / 3.3 = 100 px.
			// The width and old height are ignored.
			mainMeterValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, h / 3.3f);
		}
	}

	/**
	 * tripType is an index used for two resource arrays: trip_type_values supplies the value sent
	 * to the service, and trip_type_texts supplies the label. Each array is bounds-checked on its
	 * own, so an index beyond one array skips only that step. A service failure is logged and
	 * reported as a lost connection, but the label is still updated.
	 */
	public void setTripType(int tripType, boolean updateService) {
		if (tripTypeText != null) {
			if (updateService) {
				int[] tripTypeValues = resources.getIntArray(R.array.trip_type_values);
				if (tripType < tripTypeValues.length) {
					try {
						ServiceBinder.getService().setTripPurpose(tripTypeValues[tripType]);
					} catch (Exception e) {
						Logger.logWarning("Exception: " + e.getMessage());
						ServiceBinder.onConnectionLost();
					}
				}
			}

			String[] tripTypeTexts = resources.getStringArray(R.array.trip_type_texts);
			if (tripType < tripTypeTexts.length) {
				tripTypeText.setText(tripTypeTexts[tripType]);
			}
		}
	}

	/**
	 * The text is sent to the service only when updateService is true. The label is set even if
	 * that call throws, because the exception is caught and reported as a lost connection.
	 */
	public void setAdditionalInfo(String additionalInfo, boolean updateService) {
		if (additionalInfoText != null) {
			if (updateService) {
				try {
					ServiceBinder.getService().setTripInfo(additionalInfo);
				} catch (Exception e) {
					Logger.logWarning("Exception: " + e.getMessage());
					ServiceBinder.onConnectionLost();
				}
			}
			additionalInfoText.setText(additionalInfo);
		}
	}

	protected void updateSpeedAndMeter(int maxSpeed, float averageSpeed, int value) {
		// Skipped when detached, because getString needs an attached fragment.
		if (! isAdded()) {
			return;
		}

		if (topSpeedText != null){
			// Zero or less means no data, and an empty placeholder string is shown instead of a
			// number.
			if (maxSpeed > 0) {
				topSpeedText.setText(String.format(getString(R.string.current_trip_top_speed_decimal), maxSpeed));
			} else {
				topSpeedText.setText(getString(R.string.current_trip_empty_max_speed));
			}
		}
		if (averageSpeedText != null){
			if (averageSpeed > 0) {
				averageSpeedText.setText(String.format(getString(R.string.current_trip_average_speed_float), averageSpeed));
			} else {
				averageSpeedText.setText(getString(R.string.current_trip_empty_average_speed));
			}
		}
		// The ring and its number always get the same value, and wholeFormat is inherited.
		if (pieChart != null && mainMeterValue != null) {
			pieChart.setValue(value);
			mainMeterValue.setText(wholeFormat.format(value));
		}
	}

	/**
	 * Turns fuel figures into CO2 by multiplying with a factor chosen by engine type. Types 1 and
	 * 4 use 26.5 for the average and 2650 for the total; types 2, 3 and 5 use 23.2 and 2320. Any
	 * other type gives 0 for both. Example: average 6.0 with type 1 gives 6.0 × 26.5 = 159, and
	 * total 2.0 gives 2.0 × 2650 = 5300.
	 */
	protected void updateFuelStats(float averageConsumption, float totalFuel, int engineType, boolean hideConsumptionArea) {
		float averageCo2;
		float totalCo2Coefficient;
		float avgCo2Coefficient = 0.0f;
		// CO2 factors per engine type
		switch (engineType) {
			case 1:
			case 4:
				avgCo2Coefficient = 26.5f;
				totalCo2Coefficient = 2650.0f;
			    break;
			case 2:
			case 3:
			case 5:
				avgCo2Coefficient = 23.2f;
				totalCo2Coefficient = 2320.0f;
			    break;
			default:
				totalCo2Coefficient = 0.0f;
			    break;
		}
		averageCo2 = averageConsumption * avgCo2Coefficient;
		updateTotals(totalFuel, totalFuel * totalCo2Coefficient);
		updateConsumptionViews(averageConsumption, averageCo2, hideConsumptionArea);
	}

	/**
	 * Every argument uses -1 (or any negative) to mean "not available", which shows a placeholder;
	 * zero is shown as a real value. The time arguments are in seconds.
	 */
	protected void updateCounters(int engineBrakeCount, int engineBrakeTime, int idleCount, int idleTime,
	                              int heavySpeedupCount, int heavyBrakingCount, int averageRpm) {
		if (engineBrakeCountText != null) {
			if (engineBrakeCount > -1) {
				engineBrakeCountText.setText(String.valueOf(engineBrakeCount));
			} else {
				engineBrakeCountText.setText(getStringRes(R.string.current_trip_empty));
			}
		}
		if (engineBrakeTimeText != null) {
			if (engineBrakeTime > -1) {
				// Seconds become milliseconds through a long multiply, so large second counts do
				// not overflow int. For example, 90 s becomes 90000 ms.
				String csEngineBrakeTime = durationFormatter.formatDuration(engineBrakeTime * 1000L, true, true);
				engineBrakeTimeText.setText(csEngineBrakeTime);
			} else {
				engineBrakeTimeText.setText(getStringRes(R.string.current_trip_empty_short_time));
			}
		}
		if (idleCountText != null) {
			if (idleCount > -1) {
				idleCountText.setText(String.valueOf(idleCount));
			} else {
				idleCountText.setText(getStringRes(R.string.current_trip_empty));
			}
		}
		if (idleTimeText != null) {
			if (idleTime > -1) {
				String csIdleTime = durationFormatter.formatDuration(idleTime * 1000L, true, true);
				idleTimeText.setText(csIdleTime);
			} else {
				idleTimeText.setText(getStringRes(R.string.current_trip_empty_short_time));
			}
		}
		if (heavySpeedupCountText != null) {
			if (heavySpeedupCount > -1) {
				heavySpeedupCountText.setText(String.valueOf(heavySpeedupCount));
			} else {
				heavySpeedupCountText.setText(getStringRes(R.string.current_trip_empty));
			}
		}
		if (heavyBrakingCountText != null) {
			if (heavyBrakingCount > -1) {
				heavyBrakingCountText.setText(String.valueOf(heavyBrakingCount));
			} else {
				heavyBrakingCountText.setText(getStringRes(R.string.current_trip_empty));
			}
		}
		if (averageRpmText != null) {
			if (averageRpm > -1) {
				averageRpmText.setText(String.valueOf(averageRpm));
			} else {
				averageRpmText.setText(getStringRes(R.string.current_trip_empty));
			}
		}
	}

	/**
	 * Makes two renderings of the same duration: one with both formatter flags set for the detail
	 * text, and one with the first flag cleared for the meter label. A zero duration replaces only
	 * the detail text with the short empty placeholder.
	 */
	protected void updateDuration(long duration, float odo) {
		String formattedDuration = durationFormatter.formatDuration(duration, true, true);
		String csDuration = formattedDuration;
		if (duration == 0) {
			csDuration = getStringRes(R.string.current_trip_empty_short_time);
		}
		updateDurationAndOdo(durationFormatter.formatDuration(duration, false,true), csDuration, odo);
	}
	
	protected void setStartEndTime(String startTime, String endTime) {
		if (startTimeText != null) {
			startTimeText.setText(startTime);
		}
		if (endTimeText != null) {
			endTimeText.setText(endTime);
		}
	}
	
	/**
	 * Does nothing until initMeter has run and while the fragment is detached, so early calls from
	 * the host are dropped.
	 */
	protected void setMeterActive(boolean active) {
		if (! initialized || ! isAdded()) {
			return;
		}
		if (active) {
			enableMeter();
		} else {
			disableMeter();
		}
	}

	/**
	 * Reverses disableMeter: the labels are re-enabled and the icons' tint is removed.
	 */
	protected void enableMeter() {
		applyMeterState(pieChart, mainMeterBubble, mainMeterTitle, mainMeterValue, true);

		if (durationValue != null) {
			durationValue.setEnabled(true);
		}
		if (odoValue != null) {
			odoValue.setEnabled(true);
		}
		if (durationIcon != null) {
			durationIcon.clearColorFilter();
		}
		if (odoIcon != null) {
			odoIcon.clearColorFilter();
		}
	}

	/**
	 * Dims the meter via applyMeterState, disables the labels and tints both icons with the
	 * overcast colour; the tint needs a context, so it is skipped when detached.
	 */
	protected void disableMeter() {
		applyMeterState(pieChart, mainMeterBubble, mainMeterTitle, mainMeterValue, false);

		if (durationValue != null) {
			durationValue.setEnabled(false);
		}
		if (odoValue != null) {
			odoValue.setEnabled(false);
		}
		if (durationIcon != null && getContext() != null) {
			durationIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.looper_meter_overcast_light_transparency));
		}
		if (odoIcon != null && getContext() != null) {
			odoIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.looper_meter_overcast_light_transparency));
		}
	}

	protected void setCurrentCar(String currentCar) {
		if (currentCarText != null) {
			currentCarText.setText(currentCar);
		}
	}

	public Bundle copyBundle(Bundle bundle) {
		return bundle;
	}

	public void onRestoreState(Bundle savedInstanceState) {	}

	/**
	 * Shared end point of updateDuration; the odo value is formatted through the trip_odo_float
	 * resource string.
	 */
	private void updateDurationAndOdo(String formattedDuration, String csDuration, float odo) {
		if (! isAdded()) {
			return;
		}
		if (durationValue != null) {
			durationValue.setText(formattedDuration);
		}
		if (durationText != null) {
			durationText.setText(csDuration);
		}
		if (odoValue != null) {
			odoValue.setText(String.format(getString(R.string.trip_odo_float), odo));
		}
	}

	/**
	 * When hidden, the consumption, CO2 and average-RPM areas are all collapsed together, and no
	 * text is written. When shown, all three areas are made visible again before their texts are
	 * set.
	 */
	private void updateConsumptionViews(float averageConsumption, float averageCo2, boolean hideConsumptionArea) {
		if (! isAdded()) {
			return;
		}
		if (hideConsumptionArea) {
			consumptionArea.setVisibility(View.GONE);
			co2Area.setVisibility(View.GONE);
			averageRpmArea.setVisibility(View.GONE);
			return;
		}
		consumptionArea.setVisibility(View.VISIBLE);
		co2Area.setVisibility(View.VISIBLE);
		averageRpmArea.setVisibility(View.VISIBLE);

		if (averageConsumptionText != null) {
			// Values above 99.9 show a fixed "max" string. Values above 0 are formatted, and 0 or
			// less shows the empty placeholder.
			if (averageConsumption > 99.9f) {
				averageConsumptionText.setText(getString(R.string.current_trip_average_consumption_max));
			} else if (averageConsumption > 0) {
				averageConsumptionText.setText(String.format(getString(R.string.current_trip_consumption_float), averageConsumption));
			} else {
				averageConsumptionText.setText(getString(R.string.current_trip_empty_average_consumption));
			}
		}
		if (averageCo2Text != null) {
			if (averageConsumption > 0) {
				// Shown whenever the average consumption is positive, including above 99.9, and
				// rounded to a whole number. Example: 159.4 shows 159.
				averageCo2Text.setText(String.format(getString(R.string.current_trip_co2_decimal), Math.round(averageCo2)));
			} else {
				averageCo2Text.setText(getString(R.string.current_trip_empty_average_co2));
			}
		}
	}

	/**
	 * Both totals are gated on totalConsumption being positive, so CO2 is never shown without
	 * fuel.
	 */
	private void updateTotals(float totalConsumption, float totalCo2) {
		if (! isAdded()) {
			return;
		}
		if (totalConsumptionText != null) {
			if (totalConsumption > 0) {
				totalConsumptionText.setText(String.format(getString(R.string.current_trip_total_consumption_float), totalConsumption));
			} else {
				totalConsumptionText.setText(getString(R.string.current_trip_empty_total_consumption));
			}
		}
		if (totalCo2Text != null) {
			if (totalConsumption > 0) {
				// Below 1000 the total is rounded and shown whole. From 1000 up, it is divided by
				// 1000 and shown with decimals, so 5300 becomes 5.3. A zero total CO2 from an
				// unknown engine type also takes the divided branch and shows 0.
				if (totalCo2 > 0 && totalCo2 < 1000) {
					totalCo2Text.setText(String.format(getString(R.string.current_trip_total_co2_decimal), Math.round(totalCo2)));
				} else {
					totalCo2Text.setText(String.format(getString(R.string.current_trip_total_co2_float), totalCo2 / 1000));
				}
			} else {
				totalCo2Text.setText(getString(R.string.current_trip_empty_total_co2));
			}
		}
	}

	private void initMeter() {
		// updateColumnCount is inherited and runs before any meter styling.
		updateColumnCount();

		if (mainMeterBackground != null && getContext() != null) {
			// Multiplies the background drawable with a dark colour to tint it.
			mainMeterBackground.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.looper_meter_background_dark), PorterDuff.Mode.MULTIPLY);
		}
		if (pieChart != null) {
			pieChart.configure(2, 0.3f, 0.95f, 100.0f, false, R.id.meterCurrentTrip, this);
		}
		if (mainMeterTitle != null) {
			mainMeterTitle.setVisibility(View.INVISIBLE);
		}
		if (tripTypeText != null) {
			// Falls back to index 0 if the service call throws, so the first trip type text is
			// shown.
			int tripType = 0;
			try {
				tripType = ServiceBinder.getService().getTripPurpose();
			} catch (Exception e) {
				Logger.logWarning("Exception: " + e.getMessage());
				ServiceBinder.onConnectionLost();
			}

			String[] tripTypes = resources.getStringArray(R.array.trip_type_texts);
			if (tripType < tripTypes.length) {
				tripTypeText.setText(tripTypes[tripType]);
			}
		}
		if (additionalInfoText != null) {
			// Falls back to an empty string if the service call throws.
			String additionalTripInfo = "";
			try {
				additionalTripInfo = ServiceBinder.getService().getTripInfo();
			} catch (Exception e) {
				Logger.logWarning("Exception: " + e.getMessage());
				ServiceBinder.onConnectionLost();
			}

			additionalInfoText.setText(additionalTripInfo);
		}
		if (odoValue != null) {
			// Starts the meter labels at zero distance and zero duration until real data arrives.
			odoValue.setText(String.format(getString(R.string.trip_odo_float), Float.valueOf(0.0f)));
		}
		if (durationValue != null) {
			durationValue.setText(durationFormatter.formatDuration(0, false, false));
		}

		// Set last, so setMeterActive acts only on a fully prepared meter.
		initialized = true;
	}
}
