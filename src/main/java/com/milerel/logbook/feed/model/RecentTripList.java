/*
 * Holds a copy of a RecentTripData list. A null list makes the ArrayList constructor throw, and
 * getRecentTrips returns the stored copy itself, not a new one.
 */
package com.milerel.logbook.feed.model;

import com.milerel.logbook.service.trip.RecentTripData;

import java.util.ArrayList;
import java.util.List;

public class RecentTripList {

    private final List<RecentTripData> recentTrips;

    public RecentTripList(List<RecentTripData> recentTrips) {
        this.recentTrips = new ArrayList<>(recentTrips);
    }

    public List<RecentTripData> getRecentTrips() {
        return recentTrips;
    }
}
