/*
 * Copies a TripSnapshot's position into a GpsPosition record, storing the heading in hdop and the
 * satellite count in vdop; a null snapshot leaves all fields at their defaults.
 */
package com.milerel.logbook.service.database;

import com.milerel.logbook.service.trip.model.TripSnapshot;
import com.milerel.protocol.GpsPosition;

public class TripSummary extends GpsPosition {

    public TripSummary(TripSnapshot snapshot) {
        apply(snapshot);
    }

    private void apply(TripSnapshot snapshot)
    {
        if (snapshot == null) {
            return;
        }

        latitude = snapshot.getLatitude();
        longitude = snapshot.getLongitude();
        speed = snapshot.getSpeed();
        hdop = snapshot.getHeading();
        vdop = snapshot.getSatellites();
        valid = snapshot.isFixValid();
    }
}
