/*
 * Shared base for settings screens: it keeps the row array, its adapter and the index of the row
 * last tapped. That index survives recreation through the saved state bundle, and the class opens
 * an options dialog listing a row's choices. Subclasses fill items and adapter and set selectedRow
 * before showing a dialog, so the answer can be applied to the right row.
 */
package com.milerel.logbook.activity.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.milerel.logbook.activity.BaseActivity;
import com.milerel.logbook.activity.dialog.AlertOptionsDialogFragment;
import com.milerel.logbook.util.AppUtils;

public abstract class BaseSettingsActivity extends BaseActivity implements DialogInterface.OnClickListener {

	protected SettingsItem[] items;
	protected SettingsRowAdapter adapter;
	protected int selectedRow;


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("list_base_selected_row", selectedRow);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if ( savedInstanceState != null) {
			// The current value is the fallback, so a bundle without the key leaves selectedRow
			// unchanged.
			selectedRow = savedInstanceState.getInt("list_base_selected_row", selectedRow);
		}
	}


	@Override
	public void showSnackbarByResId(View focusView, int resId) {
		showSnackbar(focusView, getText(resId));
	}


	/**
	 * Show toast, checks if text is empty
	 *
	 * @param  message text to show
	 */
	@Override
	protected void showToast(CharSequence message) {
		if ( !AppUtils.isEmptySequence(message) ) {
			Toast.makeText(BaseSettingsActivity.this, message, Toast.LENGTH_LONG).show();
		}
	}

	protected void showSettingsAlert(int titleId, int itemsArray) {
		// -1 means the row has no options list, and then no dialog is shown.
		if ( itemsArray != -1 ) {
			Context context = getApplicationContext();

			AlertOptionsDialogFragment dialogFragment;

			dialogFragment = AlertOptionsDialogFragment.newInstance(
					context,
					titleId, itemsArray);

			dialogFragment.show(getSupportFragmentManager(), "settingsAlert");
		}
	}

}
