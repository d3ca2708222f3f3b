/*
 * Queues SliderItems and shows them one at a time in DownSliderActivity, oldest first. showNext
 * starts a slider only when none is active, and onDismissed must be called after each one closes
 * so the next is launched or the queue goes idle.
 */
package com.milerel.logbook.activity.controller;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.milerel.logbook.activity.notification.DownSliderActivity;
import com.milerel.logbook.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SliderQueue
{
	private final List<SliderItem> items = new ArrayList<>();
	private boolean active;


	public void add(SliderItem item) {
		items.add(item);
	}


	public void showNext(AppCompatActivity activity) {

		if (active) {
			return;
		}

		if (items.size() > 0 ) {

			active = true;
			startSlider(activity, items.get(0));
			items.remove(0);
		}
	}


	public void onDismissed(AppCompatActivity activity) {

		if (items.isEmpty()) {
			active = false;

		} else {
			startSlider(activity, items.get(0));
			items.remove(0);
		}
	}


	public void clear() {
		active = false;
		items.clear();
	}


	private void startSlider(AppCompatActivity activity, SliderItem item) {
		// With a null activity nothing is launched, but the caller still removes the item from the
		// queue.
		if (activity == null) {
			return;
		}
		final Intent intent = new Intent(activity, DownSliderActivity.class);
		intent.putExtra("com.milerel.logbook.sliderTitle", AppUtils.htmlToPlainText(item.getTitle()));
		intent.putExtra("com.milerel.logbook.sliderText", AppUtils.htmlToPlainText(item.getText()));
		intent.putExtra("com.milerel.logbook.sliderType", item.getType());
		intent.putExtra("com.milerel.logbook.sliderSubType", item.getSubType());
        activity.startActivity(intent);
	}
}
