/*
 * Holds OBD readings decoded from tagged records. A null field means no record with that ID was
 * seen. The decoder sets complete from how many core readings it got.
 */
package com.milerel.protocol;

public class ObdData extends Message2 {

    protected ObdData() { super(68); }

    String vin = null;
    Integer odometer = null;
    protected Integer fuelLevel = null;
    protected Integer coolantTemp = null;
    protected Integer engineLoad = null;
    protected Integer throttle = null;
    protected Integer intakeTemp = null;
    protected Integer voltage = null;
    protected Integer mafRate = null;

    protected boolean complete;
    Integer obdStatus = null;

    public String getVin() {
        return vin;
    }

    public Integer getFuelLevel() {
        return fuelLevel;
    }

    public Integer getCoolantTemp() {
        return coolantTemp;
    }

    public Integer getEngineLoad() {
        return engineLoad;
    }

    public Integer getThrottle() {
        return throttle;
    }

    public Integer getIntakeTemp() {
        return intakeTemp;
    }

    public Integer getVoltage() { return voltage; }

    public Integer getMafRate() { return mafRate; }

    public boolean isComplete() { return complete; }

    /**
     * The null checks come first, so a missing reading gives false and is never unboxed. This is
     * true only when both fuel level and coolant temperature were read as 0.
     */
    public boolean hasZeroReadings() {
        return fuelLevel != null && fuelLevel == 0 && coolantTemp != null && coolantTemp == 0;
    }
} // class ObdData
