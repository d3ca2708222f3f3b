/*
 * Abstract base for OBD data sources that holds per-session state for its subclasses: the current
 * car, three integer counters and an error flag. serialize packs that state into a StateStore
 * string under two-letter keys, keeping the car only by its id, and restore reads the same keys
 * back and fetches the car again through CarSyncManager. Subclasses supply sampling, intervals,
 * stop, reset and updateTrip, which takes a TripRecord and a list of DataItem and returns a
 * TripRecord. logStandard turns a numeric OBD standard code into readable text and logs it at most
 * once per process.
 */
package com.milerel.logbook.service.obd;

import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.data.DataItem;
import com.milerel.logbook.service.trip.TripRecord;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.StateStore;

import java.util.List;

public abstract class ObdBaseData {
    /**
     * Final, so restore copies a looked-up car into this object instead of replacing it, and
     * isConnected reads its ready state.
     */
    final CarData sessionTag = new CarData();
    /**
     * These three counters and rideErrors are saved and restored with the session; restore writes
     * them directly with no range check.
     */
    int canStart;
    int tripStarted;
    int penaltyCountdown;
    boolean rideErrors;
    /**
     * Static, so all instances share it: once any instance has logged a standard, later calls log
     * nothing, even with a different code.
     */
    private static boolean standardLogged;

    public abstract void setInterval(int i);

    public abstract void stop();

    public abstract void setSampleRate(int i);

    public abstract void addSample(float f);

    ObdBaseData() {
    }

    /**
     * Follows the ready state of the car held in sessionTag, so it changes when restore copies in
     * a different car.
     */
    public boolean isConnected() {
        return this.sessionTag.isReady();
    }

    /**
     * The code is matched by nested switches in blocks: 1 to 13, 17 to 21, 23 to 26, 28 to 33 and
     * 251 to 255 have their own text, and any other value, such as 14, 22 or 40, is logged as
     * "Reserved". Example: 6 logs "EOBD (Europe)", 253 logs the SAE J1939 note.
     */
    void logStandard(int standard) {
        String result;
        if (!standardLogged) {
            switch (standard) {
                case 1:
                    result = "OBD-II as defined by the CARB";
                    break;
                case 2:
                    result = "OBD as defined by the EPA";
                    break;
                case 3:
                    result = "OBD and OBD-II";
                    break;
                case 4:
                    result = "OBD-I";
                    break;
                case 5:
                    result = "Not OBD compliant";
                    break;
                case 6:
                    result = "EOBD (Europe)";
                    break;
                case 7:
                    result = "EOBD and OBD-II";
                    break;
                case 8:
                    result = "EOBD and OBD";
                    break;
                case 9:
                    result = "EOBD, OBD and OBD II";
                    break;
                case 10:
                    result = "JOBD (Japan)";
                    break;
                case 11:
                    result = "JOBD and OBD II";
                    break;
                case 12:
                    result = "JOBD and EOBD";
                    break;
                case 13:
                    result = "JOBD, EOBD, and OBD II";
                    break;
                default:
                    switch (standard) {
                        case 17:
                            result = "Engine Manufacturer Diagnostics (EMD)";
                            break;
                        case 18:
                            result = "Engine Manufacturer Diagnostics Enhanced (EMD+)";
                            break;
                        case 19:
                            result = "Heavy Duty On-Board Diagnostics (Child/Partial) (HD OBD-C)";
                            break;
                        case 20:
                            result = "Heavy Duty On-Board Diagnostics (HD OBD)";
                            break;
                        case 21:
                            result = "World Wide Harmonized OBD (WWH OBD)";
                            break;
                        default:
                            switch (standard) {
                                case 23:
                                    result = "Heavy Duty Euro OBD Stage I without NOx control (HD EOBD-I)";
                                    break;
                                case 24:
                                    result = "Heavy Duty Euro OBD Stage I with NOx control (HD EOBD-I N)";
                                    break;
                                case 25:
                                    result = "Heavy Duty Euro OBD Stage II without NOx control (HD EOBD-II)";
                                    break;
                                case 26:
                                    result = "Heavy Duty Euro OBD Stage II with NOx control (HD EOBD-II N)";
                                    break;
                                default:
                                    switch (standard) {
                                        case 28:
                                            result = "Brazil OBD Phase 1 (OBDBr-1)";
                                            break;
                                        case 29:
                                            result = "Brazil OBD Phase 2 (OBDBr-2)";
                                            break;
                                        case 30:
                                            result = "Korean OBD (KOBD)";
                                            break;
                                        case 31:
                                            result = "India OBD I (IOBD I)";
                                            break;
                                        case 32:
                                            result = "India OBD II (IOBD II)";
                                            break;
                                        case 33:
                                            result = "Heavy Duty Euro OBD Stage VI (HD EOBD-IV)";
                                            break;
                                        default:
                                            switch (standard) {
                                                case 251:
                                                case 252:
                                                case 253:
                                                case 254:
                                                case 255:
                                                    result = "Not available for assignment (SAE J1939 special meaning)";
                                                    break;
                                                default:
                                                    result = "Reserved";
                                                    break;
                                            }
                                    }
                            }
                    }
            }
            Logger.logDebug("This vehicle conforms to following OBD standards: " + result);
            standardLogged = true;
        }
    }

    /**
     * Keys must match the ones written by serialize. The car is looked up by its stored id. If no
     * car is found, sessionTag keeps its current values while the other fields are still overwritten.
     */
    void restore(String data) {
        // Each getter takes the whole serialized string plus a key, so the order of the reads
        // below does not have to follow the order of writes.
        StateStore values = new StateStore();
        int carId = values.getInt(data, "BC");
        // The id is whatever serialize wrote from sessionTag.getId(); a new CarSyncManager is
        // created for each lookup.
        CarData car = new CarSyncManager().getCar(carId);
        if (car != null) {
            this.sessionTag.copyFrom(car);
        }
        this.canStart = values.getInt(data, "BS");
        this.tripStarted = values.getInt(data, "BP");
        this.penaltyCountdown = values.getInt(data, "BI");
        this.rideErrors = values.getBoolean(data, "BL");
    }

    /**
     * Only the car's id is written, not its data, so restoring relies on CarSyncManager still
     * knowing that car. Example: a sessionTag with id 7 and counters 1, 0 and 3 gives a string
     * holding 7 under BC, 1 under BS, 0 under BP, 3 under BI and the flag under BL.
     */
    String serialize() {
        StateStore values = new StateStore();
        values.putInt(this.sessionTag.getId(), "BC");
        values.putInt(this.canStart, "BS");
        values.putInt(this.tripStarted, "BP");
        values.putInt(this.penaltyCountdown, "BI");
        values.putBoolean(this.rideErrors, "BL");
        return values.getValues();
    }

    public abstract void reset();

    public abstract TripRecord updateTrip(TripRecord tripRecord, List<DataItem> list, long currentTime, boolean clear);
}
