/*
 * Maps a TripCounters snapshot onto the fields of an ObdData record, copying each counter into the
 * inherited field named below. A field keeps its default when its counter is negative.
 */
package com.milerel.logbook.service.database;

import com.milerel.logbook.service.trip.model.TripCounters;
import com.milerel.protocol.ObdData;

public class TripDelta extends ObdData {

    public TripDelta(TripCounters snapshot) {
        apply(snapshot);
    }

    private void apply(TripCounters snapshot)
    {
        if (snapshot == null) {
            // A null snapshot leaves every field at its default, complete included.
            return;
        }

        if (snapshot.getEngineBrakeCount() > -1) {
            fuelLevel = snapshot.getEngineBrakeCount();
        }
        if (snapshot.getEngineBrakeTime() > -1) {
            coolantTemp = snapshot.getEngineBrakeTime();
        }
        if (snapshot.getStopsCount() > -1) {
            engineLoad = snapshot.getStopsCount();
        }
        if (snapshot.getIdlingTime() > -1) {
            throttle = snapshot.getIdlingTime();
        }
        if (snapshot.getHeavySpeedup() > -1) {
            intakeTemp = snapshot.getHeavySpeedup();
        }
        if (snapshot.getHeavyBrake() > -1) {
            voltage = snapshot.getHeavyBrake();
        }
        if (snapshot.getTotalRpmCount() > -1) {
            mafRate = snapshot.getTotalRpmCount();
        }

        // complete is set regardless of which counters were copied.
        complete = snapshot.isValid();
    }
}
