/*
 * Gives every screen of the app a shared set of helpers: runtime permission checks and requests, a
 * progress bar toggle, short messages shown as a Snackbar with a Toast fallback, number formatting
 * into form fields, and teardown of a view tree. The one piece of shared state is progressBar,
 * which a subclass must look up and assign after setting its layout; until then setProgressVisible
 * does nothing. The message helpers hand off to one another, so an empty text or a missing root
 * view ends in the Toast helpers, and those drop empty text.
 */
package com.milerel.logbook.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.milerel.logbook.AppConfig;
import com.milerel.logbook.R;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.util.Locale;

/**
 * Abstract, so it is used only through subclasses, which reach these helpers through protected
 * access.
 */
public abstract class BaseActivity extends AppCompatActivity {
	/**
	 * Stays null until the subclass assigns it; every helper that touches it checks for null
	 * first.
	 */
	protected ProgressBar progressBar;

	/**
	 * Returns true only when both the coarse and the fine location permission are granted; one
	 * alone gives false.
	 */
	protected boolean hasLocationPermission() {
		int coarsePermit = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
		int finePermit = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		return coarsePermit == PackageManager.PERMISSION_GRANTED && finePermit == PackageManager.PERMISSION_GRANTED;
	}

	protected boolean hasStoragePermission() {
		// When AppConfig reports that storage permission is not needed, the check passes without
		// asking the platform.
		if (!AppConfig.needsStoragePermission()) {
			return true;
		}
		int permit = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return permit == PackageManager.PERMISSION_GRANTED;
	}

	protected boolean shouldShowLocationRationale() {
		// True if the platform advises a rationale for either of the two location permissions.
		return  ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) ||
				ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	protected boolean shouldShowStorageRationale() {
		// Matches hasStoragePermission: when the permission is not needed, no rationale is ever
		// suggested.
		if (!AppConfig.needsStoragePermission()) {
			return false;
		}
		return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * callbackId is the request code that comes back in the activity's permission result callback,
	 * so the caller uses it to tell this request apart from others.
	 */
	protected void requestLocationPermissions(int callbackId) {
		String[] names = { Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION };
		ActivityCompat.requestPermissions(this, names, callbackId);
	}

	/**
	 * Unlike the check methods, this asks for the permission without consulting AppConfig.
	 */
	protected void requestStoragePermission(int callbackId) {
		String[] names = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		ActivityCompat.requestPermissions(this, names, callbackId);
	}

	protected boolean isTablet() {
		return getResources().getBoolean(R.bool.isTablet);
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden bar takes no room in the layout.
	 */
	protected void setProgressVisible(boolean visible) {
		if (progressBar != null) {
			progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	protected void showColoredSnackbarByResId(View rootView, int resId, int color) {
		showColoredSnackbar(rootView, getText(resId), color);
	}

	public void showSnackbarByResId(View rootView, int resId) {
		showSnackbar(rootView, getText(resId));
	}

	protected void showSnackbar(View rootView, CharSequence text) {
		// Falls back to showToast when the text is empty or there is no root view; showToast
		// ignores empty text, so empty text shows nothing at all.
		if (!AppUtils.isEmptySequence(text) && rootView != null) {
			Snackbar snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_SHORT);
			snackbar.show();
		} else {
			showToast(text);
		}
	}

	protected void showSnackbarOrToast(View rootView, int duration, CharSequence text) {
		// A Snackbar is used only with text, a root view and one of the three Snackbar duration
		// constants. Any other value goes to a Toast; for example 3000 with a valid root view
		// still gives a short Toast. Snackbar.LENGTH_LONG is 0, the same value as
		// Toast.LENGTH_SHORT, so a caller passing 0 gets a long Snackbar.
		if (!AppUtils.isEmptySequence(text) && rootView != null &&
				(duration == Snackbar.LENGTH_INDEFINITE ||
						duration == Snackbar.LENGTH_SHORT ||
						duration == Snackbar.LENGTH_LONG)) {
			Snackbar snackbar = Snackbar.make(rootView, text, duration);
			snackbar.show();
		} else {
			// 0 = Toast.LENGTH_SHORT, 1 = Toast.LENGTH_LONG
			switch (duration) {
				case Snackbar.LENGTH_INDEFINITE:
					showToastWithDuration(text, Toast.LENGTH_LONG);
					break;

				case Snackbar.LENGTH_LONG:
					showToastWithDuration(text, Toast.LENGTH_LONG);
					break;

				default:
					showToastWithDuration(text, Toast.LENGTH_SHORT);
					break;
			}
		}
	}

	protected void showColoredSnackbar(View rootView, CharSequence text, int color) {
		if (!AppUtils.isEmptySequence(text) && rootView != null) {
			Snackbar snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_SHORT);
			// The Snackbar's own view is recoloured, so the color argument is a resolved color
			// int, not a resource id.
			View parent = snackbar.getView();
			parent.setBackgroundColor(color);
			snackbar.show();
		} else {
			showToast(text);
		}
	}

	protected void showToast(CharSequence text) {
		if (!AppUtils.isEmptySequence(text)) {
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	protected void showToastWithDuration(CharSequence text, int duration) {
		if (!AppUtils.isEmptySequence(text)) {
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
		}
	}

	/**
	 * Besides disabling clicks, the icon alpha drops from 255 to 64, about a quarter of full
	 * opacity, as the visual cue.
	 */
	protected void setFabEnabled(FloatingActionButton button, boolean enabled) {
		if (button != null) {
			button.setEnabled(enabled);
			final int ENABLED_OPACITY = 255;
			final int DISABLED_OPACITY = 64;
			button.setImageAlpha(enabled ? ENABLED_OPACITY : DISABLED_OPACITY);
		}
	}

	protected void setFormattedFloat(EditText editText, int decimals, float number) {
		// Zero and negative numbers leave the field as it was, so an empty field stays empty
		// instead of showing 0.
		if (number > 0) {
			// With decimals 2 the format is "%.2f", so 3.14159 becomes "3.14"; Locale.US keeps the
			// dot as the decimal separator whatever the device locale is.
			String format = "%." + decimals + "f";
			setEditText(editText, String.format(Locale.US, format, number));
		}
	}

	/**
	 * Same rule as setFormattedFloat: only positive values are written.
	 */
	protected static void setIntText(EditText editText, int number) {
		if (number > 0) {
			setEditText(editText, Integer.toString(number));
		}
	}

	protected static void setEditText(EditText editText, String value) {
		if (editText != null) {
			editText.setText(value);
		}
	}

	/**
	 * Returns null, not an empty string, when the view is null, so callers must handle both.
	 */
	protected static String getTrimmedText(EditText editText) {
		String value = null;
		if (editText != null) {
			value = editText.getText().toString().trim();
		}
		return value;
	}

	protected void setTextById(int resourceId, String value) {
		// The cast assumes the id belongs to an AppCompatTextView; an id not found in the layout
		// gives null and the call is skipped.
		AppCompatTextView text = (AppCompatTextView)findViewById(resourceId);
		if (text != null) {
			text.setText(value);
		}
	}

	protected String loadString(int resourceId) {
		android.content.res.Resources res = getResources();
		return res.getString(resourceId);
	}

	/**
	 * Walks the tree depth first, detaching background drawable callbacks and clearing ImageView
	 * bitmaps so they no longer hold references to the views.
	 */
	protected static void recycleViews(View view) {
		// Each recursive call has its own try, so a failure in one child is logged and its
		// siblings are still processed.
		try {
			if (view != null) {
				if (view.getBackground() != null) {
					view.getBackground().setCallback(null);
				}
				if (view instanceof ImageView) {
					ImageView image = (ImageView)view;
					image.setImageBitmap(null);
				} else if (view instanceof ViewGroup) {
					ViewGroup group = (ViewGroup) view;
					for (int i = 0; i < group.getChildCount(); i++) {
						recycleViews(group.getChildAt(i));
					}
					// Remove child views except from AdapterView (crashes)
					if (!(view instanceof AdapterView)) {
						group.removeAllViews();
					}
				}
			}
		} catch (Exception ex) {
			Logger.logWarning("Exception: " + ex.getMessage());
		}
	}

}
