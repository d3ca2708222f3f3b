/*
 * Keeps one driver profile in a private SharedPreferences file, one string per field under
 * single-letter keys. saveSettings turns the id and score into text with String.valueOf, and
 * loadSettings parses them back through AppUtils.parseInt, so both methods must use the same key
 * for each field.
 */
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
     * A missing key reads back as an empty string, so a profile that was never saved still yields
     * a DriverData with empty text fields.
     */
    public DriverData loadSettings() {
        DriverData data = new DriverData();
        data.setId(AppUtils.parseInt(this.preferences.getString("a", "")));
        data.setUserScore(AppUtils.parseInt(this.preferences.getString("g", "")));
        data.setName(this.preferences.getString("b", ""));
        data.setDrivingLicense(this.preferences.getString("c", ""));
        data.setPhoneNumber(this.preferences.getString("d", ""));
        data.setAddress(this.preferences.getString("f", ""));
        data.setDateOfBirth(this.preferences.getString("e", ""));
        return data;
    }

    public void saveSettings(DriverData data) {
        SharedPreferences.Editor editor = this.preferences.edit();
        String driverId = String.valueOf(data.getId());
        editor.putString("a", driverId);
        String userScore = String.valueOf(data.getUserScore());
        editor.putString("g", userScore);
        String name = data.getName();
        editor.putString("b", name);
        String drivingLicense = data.getDrivingLicense();
        editor.putString("c", drivingLicense);
        String phoneNumber = data.getPhoneNumber();
        editor.putString("d", phoneNumber);
        String address = data.getAddress();
        editor.putString("f", address);
        String dateOfBirth = data.getDateOfBirth();
        editor.putString("e", dateOfBirth);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a loadSettings call right after already sees the new values.
        editor.apply();
    }
}
