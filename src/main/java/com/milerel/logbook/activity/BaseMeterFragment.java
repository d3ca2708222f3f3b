/*
 * Shared base for meter fragments: it holds number formatters and the view references that
 * subclasses fill in, works out a column count from the display's aspect ratio, and gives one
 * meter's chart, icon, title and value an enabled or disabled look together. loadResources and
 * updateColumnCount only fill their fields when called; neither runs on its own.
 */
package com.milerel.logbook.activity;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.milerel.logbook.R;
import com.milerel.logbook.activity.component.PieChart;

import java.text.DecimalFormat;

public abstract class BaseMeterFragment extends Fragment
{
  protected final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
  protected final DecimalFormat wholeFormat = new DecimalFormat("0");
  /**
   * CurrentTripFragment.initMeter does nothing while this is false, and nothing in this class sets
   * it.
   */
  protected boolean initialized;
  protected Resources resources;
  protected View rootView;
  protected TextView odoValue;
  protected TextView durationValue;
  protected TextView mainMeterValue;
  protected TextView mainMeterTitle;
  protected ImageView mainMeterBackground;
  protected ImageView mainMeterBubble;
  protected ImageView odoIcon;
  protected ImageView durationIcon;

  /**
   * Stays 0 until updateColumnCount picks a value, and keeps its previous value when the screen
   * falls in the third class.
   */
  protected int columnCount;

  protected void loadResources()
  {
    resources = getResources();
  }

  protected void updateColumnCount()
  {
    final DisplayMetrics metrics = new DisplayMetrics();
    final FragmentActivity activity = getActivity();
    // When the fragment is detached the metrics stay all zero, so 0/0 gives NaN, every comparison
    // below is false, and the screen lands in type 3.
    if (activity != null)
    {
      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    float screenRatio;
    // Long side over short side, so portrait and landscape give the same ratio.
    if (metrics.heightPixels > metrics.widthPixels)
    {
      screenRatio = (float) metrics.heightPixels / (float) metrics.widthPixels;
    }
    else
    {
      screenRatio = (float) metrics.widthPixels / (float) metrics.heightPixels;
    }

    // classify the screen by its aspect ratio
    int screenType;
    // Example: 1080 x 1920 gives 1920/1080 = 1.778, which is not above 1.7888889 but is above
    // 1.503125, so it is type 2; 1536 x 2048 gives 1.333, so it is type 3.
    if (screenRatio > 1.7888889f)
    {
      screenType = 1;
    }
    else if (screenRatio > 1.503125f)
    {
      screenType = 2;
    }
    else
    {
      screenType = 3;
    }

    // Types 1 and 2 both give six columns; type 3 has no case, so columnCount is left unchanged.
    switch (screenType)
    {
      case 1:
      case 2:
        columnCount = 6;
        break;
    }
  }

  protected String getStringRes(int resource)
  {
    return getString(resource);
  }

  /**
   * Any of the views may be null and is then skipped; enabled clears the icon tint, while disabled
   * tints it with the disabled-meter colour, which is skipped when the fragment has no context.
   */
  protected void applyMeterState(PieChart pieChart, ImageView imageView, TextView titleView, TextView valueView, boolean enabled)
  {
    if (pieChart != null)
    {
      pieChart.setMeterEnabled(enabled);
    }

    if (imageView != null)
    {
      if (enabled)
      {
        imageView.clearColorFilter();
      }
      else
      {
        Context context = getContext();
        if (context != null)
        {
          imageView.setColorFilter(ContextCompat.getColor(context, R.color.looper_meter_color_filter_meters_disabled));
        }
      }
    }

    if (titleView != null)
    {
      titleView.setEnabled(enabled);
    }

    if (valueView != null)
    {
      valueView.setEnabled(enabled);
    }
  }
}
