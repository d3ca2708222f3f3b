/*
 * Turns the first entry of a response list into a fuel amount for one interval and a figure per
 * unit of speed, then records them in the trip. update chooses a path from the response's code:
 * 0x5e uses the value directly as a rate, 0x10 passes it to computeFromFlow as maf, and 0x0B
 * builds a flow value in computeFromRate when tuning is positive. update fills the shared valid,
 * percent and consumption fields, and publish must run after it to push consumption into TripState
 * and optionally broadcast percent. The setters change tank share, tuning and scale for later
 * updates.
 */
package com.milerel.logbook.service.obd;

import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.data.DataItem;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.IntParseResult;
import com.milerel.logbook.util.ValueFlag;

import java.util.List;

class FuelCalculator {

    /**
     * update sets this to 999 first and keeps that value when speed is zero but distance is not.
     */
    private float percent;
    /**
     * A per-time rate multiplied by coordIntervalMs, so it is an amount for one interval.
     */
    private float consumption;
    /**
     * publish does nothing while this is false: after an unknown code, an unparsable value, or a
     * 0x0B reading with no positive tuning.
     */
    private boolean valid;
    /**
     * Starts at -1, so the 0x0B path reports invalid until setTuning gives a positive value.
     */
    private float tuning = -1;
    /**
     * Fuel type 1 scales by this fraction; other types only test whether it is above zero.
     */
    private int tankPercent = 100;
    private float scale = 1.0f;

    void setTankPercent(int tankPercent) {
        this.tankPercent = tankPercent;
    }

    void setTuning(float val) {
        this.tuning = val;
    }

    void setScale(float val) {
        this.scale = val;
    }

    void update(final List<DataItem> responses, final TripSampleBuffer sampleBuffer,
                final int coordIntervalMs, final CarData car) {
        // Reset before each parse so a failed or unmatched response is not published with the
        // previous sample's result.
        valid = false;
        percent = 999;
        // Example for this path: value 7.2 at speed 60 gives percent 7.2*100/60 = 12, and
        // consumption 7.2/3.6*1000 = 2000 with a 1000 ms interval.
        if (responses.get(0).getCode() == 0x5e) {
            final ValueFlag val = AppUtils.parseFloatResult(responses.get(0).getName());
            valid = val.getFlag();
            if (!valid) {
                return;
            }
            int speed = sampleBuffer.getSpeed();
            if (speed > 0) {
                percent = val.getValue() * 100 / (float) speed;
            } else if (sampleBuffer.getDistance() == 0) {
                percent = 0;
            }
            consumption = val.getValue() / 3.6f;
            consumption *= coordIntervalMs;
        } else if (responses.get(0).getCode() == 0x10) {
            final ValueFlag val = AppUtils.parseFloatResult(responses.get(0).getName());
            valid = val.getFlag();
            if (!valid) {
                return;
            }
            final float maf = val.getValue();
            computeFromFlow(maf, sampleBuffer, coordIntervalMs, car);
        } else if (responses.get(0).getCode() == 0x0B) {
            final IntParseResult val = AppUtils.parseIntResult(responses.get(0).getName());
            valid = val.getSuccess();
            if (!valid) {
                return;
            }
            final int manifoldPressure = val.getValue();
            // computeFromRate overwrites valid and returns false while no positive tuning is set.
            valid = computeFromRate(manifoldPressure, sampleBuffer, coordIntervalMs, car);
        }

        // Negative results are clamped to zero; the 999 marker is positive and passes unchanged.
        if (percent < 0) {
            percent = 0;
        }
        if (consumption < 0) {
            consumption = 0;
        }
    }

    /**
     * In refuel mode a zero sample is still added to TripState rather than skipped.
     */
    void publish(boolean refuelMode, int coordIntervalMs, boolean broadcast) {
        if (!valid) {
            return;
        }

        if (refuelMode) {
            consumption = 0;
            percent = 0;
        }

        TripState.addSample(consumption);
        float conso = TripState.getTripStatus().getTotalDistance();
        // This guard skips the division until the getTotalDistance value is above zero.
        if (conso > 0) {
            TripState.getTripRecord().setFuelConsumption(TripState.getDistance() * 100 / conso);
        }

        if (broadcast) {
            LogbookService.sendConsumptionBroadcast(percent, coordIntervalMs);
        }
    }

    public boolean isValid() {
        return valid;
    }

    public float getPercent() {
        return percent;
    }

    float getConsumption() {
        return consumption;
    }

    float getConsumptionKmh() {
        return consumption * 3.6f;
    }

    /**
     * Builds a flow value from the pressure, the buffer distance, engine size and tuning, then
     * reuses computeFromFlow; the return value says whether anything was computed.
     */
    private boolean computeFromRate(int manifoldPressure, final TripSampleBuffer sampleBuffer,
                                    final int coordIntervalMs, CarData car) {
        final float engineSize = car.getEngineSize();
        // MAP based calculation needs a tuning coefficient; without one nothing is computed
        final float coef = this.tuning;
        if (coef > 0) {
            // Air density from the ideal gas law (p * M) / (R * T),
            // M(olar mass of air): 28.97 g/mol
            final float intakeAirEff = 0.85f;
            final float maf = sampleBuffer.getDistance() * manifoldPressure / coef * intakeAirEff * engineSize * 28.97f / 997.73517f;
            computeFromFlow(maf, sampleBuffer, coordIntervalMs, car);
            return true;
        }

        return false;
    }

    /**
     * Example for fuel type 1: ratio 14.5 times density 0.832 gives 12.064, so maf 12.064 with
     * correction 1, tankPercent 100 and scale 1 yields 1; at speed 36, percent is 1*360/36 = 10,
     * and a 1000 ms interval makes consumption 1000.
     */
    private void computeFromFlow(float maf, final TripSampleBuffer sampleBuffer,
                                 final int coordIntervalMs, CarData car) {
        final float correctionCoef = car.getFuelCorrection();
        final int fuelType = car.getEngineType();
        final float fuelRatio = (fuelType == 1) ? 14.5f : 14.7f;
        final float fuelDensity = (fuelType == 1) ? 0.832f : 0.745f;
        final float fuelPercent;
        if (fuelType == 1) {
            fuelPercent = (float) tankPercent / 100f;
        } else {
            // Other fuel types are all or nothing: any positive tankPercent counts in full.
            fuelPercent = tankPercent <= 0 ? 0 : 1;
        }

        consumption = correctionCoef * fuelPercent * maf * this.scale;
        consumption /= (fuelRatio * fuelDensity);
        int speed = sampleBuffer.getSpeed();
        if (speed > 0) {
            // percent uses the per-time rate, before the interval multiply on the last step.
            percent = consumption * 360 / speed;
        } else if (sampleBuffer.getDistance() == 0) {
            percent = 0;
        }

        consumption *= coordIntervalMs;
    }

    void load(String setup) {
    }

    String serialize() {
        return "";
    }
}
