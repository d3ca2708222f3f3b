/*
 * Holds one settings row: a fixed title, a value that can change, and an on/off flag that starts
 * false. The row adapter reads these to fill its text fields and toggles.
 */
package com.milerel.logbook.activity.settings;

/**
 *
 * Abstraction Definition of each row of the setting Fragment
 *
 */

class SettingsItem {
    private final String title;
    private String value;
    private boolean checked;

    SettingsItem(String title, String value) {
        this.title = title;
        this.value = value;
        this.checked = false;
    }

    public String getTitle() {
        return title;
    }

    String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }

    boolean isChecked() {
        return checked;
    }

    void setChecked(boolean checked) {
        this.checked = checked;
    }


}
