package com.milerel.logbook.service.trip;

import com.milerel.logbook.service.TripState;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;
import com.milerel.protocol.ByteUtil;

import java.util.Locale;

/**
 * Tracks one trip's start and end times and adds up distance in meters from timed speed samples.
 */
public class TripAccumulator
{
    private long startMillis;
    private long endMillis;
    /**
     * Holds the previous sample's uxMS value in milliseconds. -1 means there is no reference
     * sample yet.
     */
    private long lastTimeSeconds = -1L;

    private float segmentDistance;
    private float totalDistance;

    /**
     * Prepare accumulator to be started with new Trip. If 'force' argument is set
     * to true, all fields will be cleared, in opposite case only start time will be set.
     *
     * @param uxTime Unix time in seconds.
     * @param force  Force to clear previous states for new trip.
     */
    public void start(long uxTime, boolean force)
    {
        // The argument is in seconds, for example 1000 becomes 1000000 ms. The end time starts
        // equal to the start time.
        startMillis = uxTime * 1000L;
        endMillis = startMillis;

        // When force is false, distance and the previous sample time are kept, so a resumed trip
        // keeps accumulating.
        if (force)
        {
            totalDistance = 0.0f;
            segmentDistance = 0.0f;
            lastTimeSeconds = -1L;
        }
    }

    /**
     * Calculate distance and apply to total and segment
     *
     * @param speed   Absolute speed in km/h
     * @param uxMS    Unix time in ms
     * @param uxDelta Time delta from prev to the current record in seconds
     */
    public void accumulateDistance(int speed, long uxMS, int uxDelta)
    {
        // Example: 72 km/h over 1000 ms gives 72 / 3600 * 1000 * 1.01 = 20.2 m.
        long previousTime = lastTimeSeconds;

        // Skip first record of each trip (no reference time)
        if (previousTime != -1L)
        {
            // Estimated increment in meters, adding 1.01 as coefficient.
            float meters = (speed / 3600.0f) * (uxMS - previousTime) * 1.01f;

            // The cap is 200 m per second of uxDelta, which is 720 km/h. When uxDelta is 0, no
            // positive increment is accepted.
            if (meters < (200.0f * uxDelta))
            {
                totalDistance += meters;
                segmentDistance += meters;
            } else
            {
                Logger.logDebug("Invalid meters: " + meters + " (speed: " + speed + ", uxDelta: " + uxDelta + ")");
            }
        }

        // Updated even when the increment is rejected, so the next sample measures only from this
        // one.
        lastTimeSeconds = uxMS;
    }

    public void setStartMillis(long uxMS)
    {
        startMillis = uxMS;
    }

    public long getStartMillis()
    {
        return startMillis;
    }

    public void setEndMillis(long uxMS)
    {
        endMillis = uxMS;
    }

    public long getEndMillis()
    {
        return endMillis;
    }

    /**
     * Writes this accumulator's times into the shared trip record as strings of whole seconds.
     */
    public void reset()
    {
        // Replace start time if it is valid
        long uxSeconds = startMillis / 1000L;
        // Start times at or before the EPOCH_2017 constant are treated as unset, and the
        // record keeps its start time.
        if (uxSeconds > ByteUtil.EPOCH_2017)
        {
            TripState.getTripRecord().setStartTime(String.valueOf(uxSeconds));
        }

        uxSeconds = endMillis / 1000L;
        // End times are compared in whole seconds, so an end time within the same second as the
        // start does not replace the stored end time.
        if (uxSeconds > (startMillis / 1000L))
        {   // Normal transition case, substitute end time
            TripState.getTripRecord().setStopTime(String.valueOf(uxSeconds));
        } else if (AppUtils.parseLong(TripState.getTripRecord().getStopTime()) < (startMillis / 1000L))
        {   // End time must not be before start time
            TripState.getTripRecord().setStopTime(String.valueOf(startMillis / 1000L));
        }
    }

    /**
     * Returns 0 unless both times are after the EPOCH_2017 constant.
     */
    public long getDurationMillis()
    {
        long jan01_2017 = ByteUtil.EPOCH_2017 * 1000L;

        if (endMillis > jan01_2017 && startMillis > jan01_2017)
        {
            return endMillis - startMillis;
        }

        return 0L;
    }

    public void setTotalDistance(float totalDistance)
    {
        this.totalDistance = totalDistance;
    }

    public float getTotalDistance()
    {
        return this.totalDistance;
    }

    /**
     * Total distance is in meters. Locale.US keeps '.' as the separator, for example 1234.5 gives
     * "1234.50".
     */
    public String formatTotalDistance()
    {
        return String.format(Locale.US, "%.2f", totalDistance);
    }

    /**
     * Returns the meters gathered since the last call as kilometers, for example 1500 m gives 1.5,
     * and starts a new segment at 0.
     */
    public float consumeSegmentDistance()
    {
        // Convert distance to kilometers
        float distance = segmentDistance / 1000f;

        // Reset to 0 for next time
        segmentDistance = 0.0f;

        return distance;
    }

}
