package com.milerel.logbook.service;

import android.content.SharedPreferences;

import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.service.data.DriverData;
import com.milerel.logbook.util.AppUtils;

public class UserSettingsStore {
    /**
     * Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
     */
    private final SharedPreferences preferences = LooperApplication.getContext()
            .getSharedPreferences("com.milerel.logbook.usersettings", 0);

    /**
     * Each field is read from the same one-letter key that saveSettings writes. Renaming a key in
     * only one method loses that field. Missing keys fall back to an empty string.
     */
    public DriverData loadSettings() {
        DriverData data = new DriverData();
        data.setOdometer(AppUtils.parseInt(this.preferences.getString("a", "")));
        data.setQuantity(AppUtils.parseInt(this.preferences.getString("g", "")));
        data.setStation(this.preferences.getString("b", ""));
        data.setFuelType(this.preferences.getString("c", ""));
        data.setCurrency(this.preferences.getString("d", ""));
        data.setLocation(this.preferences.getString("f", ""));
        data.setNote(this.preferences.getString("e", ""));
        return data;
    }

    public void saveSettings(DriverData data) {
        SharedPreferences.Editor editor = this.preferences.edit();
        // Ids are stored as strings and parsed back with AppUtils.parseInt on load.
        String driverId = String.valueOf(data.getOdometer());
        editor.putString("a", driverId);
        String vehicleId = String.valueOf(data.getQuantity());
        editor.putString("g", vehicleId);
        String firstName = data.getStation();
        editor.putString("b", firstName);
        String lastName = data.getFuelType();
        editor.putString("c", lastName);
        String company = data.getCurrency();
        editor.putString("d", company);
        String address = data.getLocation();
        editor.putString("f", address);
        String email = data.getNote();
        editor.putString("e", email);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // later loadSettings already sees them.
        editor.apply();
    }
}
