/*
 * Holds a vehicle's name, model, year, mileage and engine size; the string constructor parses the
 * three numeric fields through parseInt.
 */
package com.milerel.logbook.service.data;

import static com.milerel.logbook.util.AppUtils.parseInt;

public class ObdCommand {

    private int engineSize;
    private String model;
    private int mileage;
    private String name;
    /**
     * -1 marks an unknown year for the no-argument constructor; the string constructor always
     * replaces it with the parsed value.
     */
    private int year = -1;

    public ObdCommand() {
    }

    public ObdCommand(String name, String model, String year, String mileage, String engineSize) {
        this.name = name;
        this.model = model;
        this.year = parseInt(year);
        this.mileage = parseInt(mileage);
        this.engineSize = parseInt(engineSize);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public int getYear() {
        return year;
    }

    public int getMileage() {
        return mileage;
    }

    public int getEngineSize() {
        return engineSize;
    }
}
