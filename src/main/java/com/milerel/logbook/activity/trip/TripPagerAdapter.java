/*
 * Pages two fragments for one trip: position 0 shows the current-trip meter view, and position 1
 * shows a map built from the trip data passed in. getCount fixes the count at 2, matching the two
 * cases getItem handles. Page titles come from string resources and are empty when no context was
 * given.
 */
package com.milerel.logbook.activity.trip;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.milerel.logbook.R;
import com.milerel.logbook.service.trip.RecentTripData;

class TripPagerAdapter extends FragmentPagerAdapter {

    private final RecentTripData tripData;
    private final Context context;

	TripPagerAdapter(Context context, FragmentManager supportFragmentManager, RecentTripData tripData) {
       super(supportFragmentManager);
        this.context = context;
        this.tripData = tripData;
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
			case 0:
				return CurrentTripFragment.newInstance();
			case 1:
				return TripMapFragment.newInstance(tripData);
			default:
				return null;
		}
	}

	@Override
	public CharSequence getPageTitle(int position) {
        if (context == null) {
            return "";
        }
        switch (position) {
            case 0:
                return context.getText(R.string.menu_about);
            default:
                // Any position other than 0 gets the map route title.
                return context.getText(R.string.titleStrip_mapRoute);

        }
	}

	@Override
	public int getCount() {
		return 2;
	}
}
