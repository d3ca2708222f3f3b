package com.milerel.logbook.service;

import android.content.SharedPreferences;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.service.trip.TripSummary;
import com.milerel.logbook.util.AppUtils;

/**
 * Numbers are kept as strings and parsed back. Key "b" holds the driver id, key "a" the driver
 * name.
 */
public class TripSettingsStore {
    private String cachedName = "";
    private final SharedPreferences preferences;

    public TripSettingsStore() {
        this.preferences = LooperApplication.getContext().getSharedPreferences("com.milerel.logbook.tripsettings", 0);
    }

    public TripSummary loadTripSettings() {
        // Caching the name here lets a later saveDriverId keep it instead of writing the initial
        // value.
        this.cachedName = this.preferences.getString("a", "");
        TripSummary tripSummary = new TripSummary(true);
        tripSummary.setDriverId(AppUtils.parseInt(this.preferences.getString("b", "")));
        tripSummary.setPurpose(AppUtils.parseInt(this.preferences.getString("c", String.valueOf(AppConfig.getDefaultStops()))));
        tripSummary.setAllowanceLabel(this.preferences.getString("f", "Default allowance"));
        tripSummary.setCostCenterId(this.preferences.getString("g", "0"));
        return tripSummary;
    }

    /**
     * Writes only purpose, cost center and allowance label, and only for summaries from this store. Name and
     * "b" go through saveDriverId.
     */
    public void saveTripSettings(TripSummary tripSummary) {
        if (tripSummary.isFromSettings()) {
            SharedPreferences.Editor edit = this.preferences.edit();
            edit.putString("c", String.valueOf(tripSummary.getPurpose()));
            edit.putString("g", tripSummary.getCostCenterId());
            edit.putString("f", tripSummary.getAllowanceLabel());
            edit.apply();
        }
    }

    void saveDriverId(int driverId) {
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putString("a", this.cachedName);
        edit.putString("b", String.valueOf(driverId));
        edit.apply();
    }

    int loadDriverId() {
        return AppUtils.parseInt(this.preferences.getString("b", "0"));
    }

    void setDriverName(String name) {
        this.cachedName = name;
    }
}
