package com.milerel.logbook.util;

import android.content.Context;

import com.milerel.logbook.R;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** Common class to format time values as durations and timestamps */
public final class TimeFormatter {

    /**
     * SimpleDateFormat is not thread-safe, and formatDuration changes the time zone of these
     * shared instances on every call. One TimeFormatter must therefore be used from one thread at
     * a time.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat minuteFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    //region text formatters

    /** Formats a timeMillis value as text
     * @param timeMillis Millisecond value to format
     * @param localTime If true, the time zone is set to the caller time zone. If not set, the time zone
     *                  is assumed to be UTC
     * @param minuteDuration If set, the format lacks hours in case < 1 hour
     * @param allowLongDuration If set, the format contains day counter in case >= 1 day  */
    public String formatDuration(long timeMillis, boolean localTime, boolean minuteDuration, boolean allowLongDuration) {
        // 3_600_000 ms is one hour. For example, 125_000 ms in UTC gives "02:05".
        if (minuteDuration && timeMillis < 3_600_000) {
            // With localTime the zone offset is added to the value. A duration formatted this way
            // shifts by the zone's offset.
            if (localTime) {
                this.minuteFormat.setTimeZone(TimeZone.getDefault());
            } else {
                this.minuteFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            return this.minuteFormat.format(timeMillis); //"minute:second"
        } else if (allowLongDuration && timeMillis >= 86_400_000) {
            if (localTime) {
                this.dayFormat.setTimeZone(TimeZone.getDefault());
            } else {
                this.dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            return String.format(Locale.getDefault(), "%d:%s",
                    (timeMillis + this.dayFormat.getTimeZone().getOffset(timeMillis)) / 86_400_000,
                    this.dayFormat.format(timeMillis)); //"day:hour:minute:second"
        } else {
            // HH wraps at 24. Without allowLongDuration, 90_000_000 ms gives "01:00:00".
            if (localTime) {
                this.timeFormat.setTimeZone(TimeZone.getDefault());
            } else {
                this.timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            return this.timeFormat.format(timeMillis); //"hour:minute:second"
        }
    }

    /** Formats a timeMillis value as text in UTC
     * @param timeMillis Millisecond value to format
     * @param minuteDuration If set, the format lacks hours in case < 1 hour
     * @param allowLongDuration If set, the format contains day counter in case >= 1 day  */
    public String formatDuration(long timeMillis, boolean minuteDuration, boolean allowLongDuration) {
        return formatDuration(timeMillis, false, minuteDuration, allowLongDuration);
    }

    /** Formats a client side range in seconds */
    public static String formatRange(Context context, long from, long to) {
        // A to value of zero or below counts as an open end, and a placeholder text is shown
        // instead.
        if (to > 0) {
            return String.format(Locale.getDefault(), context.getResources().getString(R.string.common_string_dash_string),
                    formatClock(from), formatClock(to));
        } else {
            return String.format(Locale.getDefault(), context.getResources().getString(R.string.common_string_dash_string),
                    formatClock(from), context.getText(R.string.current_trip_empty_short_time).toString());
        }
    }

    /** Formats a timestamp as clock */
    public static String formatClock(long timeInSeconds) {
        // evaluate entry date for overview
        Time localTime = new Time(timeInSeconds * 1000);
        // Takes seconds, not milliseconds. The time is shown in the default time zone, and a new
        // formatter is created per call, so static use from several threads is allowed.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(localTime);
    }

    /** Formats a date and a label text for list entries */
    public static String formatWithLabel(Context context, long timeInSeconds, String label) {
        String timeString = TimeFormatter.formatDate(timeInSeconds);
        String valueString = label;
        return String.format(Locale.getDefault(), context.getResources().getString(R.string.common_string_dash_string), timeString, valueString);
    }

    /** Formats a date in seconds as dd.MM.yyyy date */
    public static String formatDate(long timeInSeconds) {
        // evaluate entry date for overview
        Time localTime = new Time(timeInSeconds * 1000);
        // The pattern is fixed, so the day.month.year order does not follow the locale.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(localTime);
    }

    /** Formats a complete date time */
    public static String formatDateTime(long timeInSeconds) {
        // evaluate entry date for overview
        Time localTime = new Time(timeInSeconds * 1000);
        return new SimpleDateFormat("EEE d. MMM yyyy HH:mm:ss", Locale.getDefault()).format(localTime);
    }

    //endregion
}
