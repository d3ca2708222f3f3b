/*
 * Learns a car's gear ratios from steady driving and predicts the current gear from a pace value.
 * update reads ratios from CarData and applyTo writes them back. processSample collects
 * averagePace values while setGear has set a gear above zero and the buffer is stable.
 * commitSample stores a ratio for that gear once the last four samples agree, and may estimate the
 * other gears from the first or top gear. After a commit, or when samples never settle,
 * pendingRatio holds -1, which pauses sampling until takePendingRatio reads it. load and save keep
 * all of this state under short keys.
 */
package com.milerel.logbook.service.obd;

import com.milerel.logbook.R;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.StateStore;

import java.util.ArrayList;
import java.util.List;

class GearRatioEstimator {

    /**
     * Pace values for the current gear; reset clears them, and a ninth entry drops the whole run.
     */
    private List<Integer> samples;
    /**
     * Samples are only collected while this is above zero, and each commit sets it back to 0.
     */
    private int gear;
    /**
     * The last averagePace taken, 0 when the car is slow, or -1 after a commit or an unstable run;
     * while it is negative, processSample neither samples nor overwrites it.
     */
    private int pendingRatio;
    private int gearCount;
    /**
     * Number of ratios above zero among the first gearCount, or 0 when the set fails
     * isValidRatioSet; predictGear caps its answer with it, and processSample returns 0 while it
     * is 0.
     */
    private int knownRatioCount;
    /**
     * Per-gear ratios for gears 1 to 8. A value of 0 marks a gear not yet known, and gears above
     * gearCount are held at 0 by update and applyTo.
     */
    private int firstRatio;
    private int secondRatio;
    private int thirdRatio;
    private int fourthRatio;
    private int fifthRatio;
    private int sixthRatio;
    private int seventhRatio;
    private int eighthRatio;
    /**
     * Its reset is called after every committed ratio.
     */
    private final ObdBaseData tripState;

    GearRatioEstimator(ObdBaseData tripState) {
        this.samples = new ArrayList<>();
        this.tripState = tripState;
    }

    /**
     * Loads ratios from the car and forces gears past getMaxGear to 0. A set that fails
     * isValidRatioSet clears knownRatioCount and sends one flag: not set when gears 1 to 4 are all
     * 0, bad otherwise.
     */
    void update(CarData data) {
        gearCount = data.getMaxGear();
        firstRatio = data.getGear1Ratio();
        secondRatio = data.getGear2Ratio();
        thirdRatio = data.getGear3Ratio();
        fourthRatio = data.getGear4Ratio();
        fifthRatio = gearCount >= 5 ? data.getGear5Ratio() : 0;
        sixthRatio = gearCount >= 6 ? data.getGear6Ratio() : 0;
        seventhRatio = gearCount >= 7 ? data.getGear7Ratio() : 0;
        eighthRatio = gearCount >= 8 ? data.getGear8Ratio() : 0;

        if (isValidRatioSet(data)) {
            knownRatioCount = countKnownRatios();
        } else {
            knownRatioCount = 0;
            if (firstRatio == 0 && secondRatio == 0 && thirdRatio == 0 && fourthRatio == 0) {
                LogbookService.sendFlagAction(R.string.ratio_values_not_set, false);
            } else {
                LogbookService.sendFlagAction(R.string.ratio_values_bad, false);
            }
        }
    }

    /**
     * Writes the learned ratios into data after zeroing gears 5 to 8 above its max gear; the loop
     * never clears gears 1 to 4. Returns the same object it was given.
     */
    CarData applyTo(CarData data) {
        gearCount = data.getMaxGear();
        for (int i = gearCount + 1; i <= 8; i++) {
            switch (i) {
                case 5: fifthRatio = 0; break;
                case 6: sixthRatio = 0; break;
                case 7: seventhRatio = 0; break;
                case 8: eighthRatio = 0; break;
                default: break;
            }
        }

        data.setGear1Ratio(firstRatio);
        data.setGear2Ratio(secondRatio);
        data.setGear3Ratio(thirdRatio);
        data.setGear4Ratio(fourthRatio);
        data.setGear5Ratio(fifthRatio);
        data.setGear6Ratio(sixthRatio);
        data.setGear7Ratio(seventhRatio);
        data.setGear8Ratio(eighthRatio);

        if (isValidRatioSet(data)) {
            knownRatioCount = countKnownRatios();
        } else {
            // The bad-ratio flag is sent only when ratios were known before, so a set that was
            // never filled is not reported again.
            if (knownRatioCount > 0) {
                LogbookService.sendFlagAction(R.string.ratio_values_bad, false);
            }
            knownRatioCount = 0;
        }

        return data;
    }

    int processSample(TripSampleBuffer buffer) {
        // Nothing happens until the buffer holds at least three samples; until then 0 (no gear) is
        // returned.
        if (buffer.size() >= 3) {
            // At speed 3 or less in either of the last two samples, the pending value drops to 0
            // unless it is -1 and still waiting for takePendingRatio.
            if (buffer.getSpeed() <= 3 || buffer.speedAt(1) <= 3) {
                if (pendingRatio >= 0) {
                    pendingRatio = 0;
                }
            } else if (buffer.isStable(1)) {
                // A negative pending value pauses sampling, but gear prediction below still runs.
                if (pendingRatio >= 0) {
                    pendingRatio = buffer.averagePace();
                    if (gear > 0) {
                        samples.add(pendingRatio);
                        // With four to eight samples a commit is tried. Reaching nine means none
                        // of the four-sample windows among the first eight agreed, so the run is
                        // dropped and flagged as too unstable.
                        if (samples.size() > 3) {
                            if (samples.size() < 9) {
                                commitSample();
                            } else {
                                this.reset();
                                pendingRatio = -1;
                                LogbookService.sendFlagAction(R.string.ratio_too_unstable, false);
                            }
                        }
                    }
                }

                if (knownRatioCount > 0) {
                    // Prediction uses the current average pace, not the stored pending one.
                    return predictGear(buffer.averagePace());
                }
            }
        }
        return 0;
    }

    public void setGear(final int newGear) {
        Logger.logDebug("a_gear: " + newGear);
        gear = newGear;
    }

    /**
     * Clears only gear and samples; ratios, counts and pendingRatio stay.
     */
    public void reset() {
        gear = 0;
        samples.clear();
    }

    int getKnownRatioCount() {
        return knownRatioCount;
    }

    /**
     * A negative value is returned once and cleared to 0 so sampling can resume; a non-negative
     * value is returned and left in place.
     */
    int takePendingRatio() {
        int value = pendingRatio;
        if (value < 0) {
            pendingRatio = 0;
            return value;
        }
        return value;
    }

    /**
     * Accepts a set only when gear 1 and the top gear differ by at least 40 and each ratio is
     * strictly below the one before. Example: 120, 64, 36, 26 for four gears passes with a
     * difference of 94; 120, 64, 64, 26 fails at gear 3.
     */
    private boolean isValidRatioSet(CarData data) {
        int testGear = data.getMaxGear();
        int lastVal = getDataRatio(testGear, data);
        int total = Math.abs(data.getGear1Ratio() - lastVal);
        if (total < 40) {
            Logger.logDebug("Ratios total delta too small: " + total);
            return false;
        }
        lastVal = data.getGear1Ratio();
        for (int i = 2; i <= data.getMaxGear(); i++) {
            int rr = getDataRatio(i, data);
            if (rr >= lastVal) {
                Logger.logDebug("Ratio not linear in gear(" + i + "): " + rr + "/" + lastVal);
                return false;
            }
            lastVal = rr;
        }
        return true;
    }

    /**
     * Fills the higher gears as fixed fractions of gear 1, truncated to int. Example with five
     * gears and 120: 63, 36, 26 and 19. A gearCount outside 4 to 8 leaves the ratios unchanged.
     */
    private void estimateFromFirstGear(int firstGearRatio) {
        Logger.logDebug("a_firstGearRatio: " + firstGearRatio);
        int ratio = firstGearRatio;
        switch (gearCount) {
            case 4:
                secondRatio = (int) (((double) ratio) * .530);
                thirdRatio = (int) (((double) ratio) * .300);
                fourthRatio = (int) (((double) ratio) * .200);
                break;
            case 5:
                secondRatio = (int) (((double) ratio) * .530);
                thirdRatio = (int) (((double) ratio) * .300);
                fourthRatio = (int) (((double) ratio) * .220);
                fifthRatio = (int) (((double) ratio) * .160);
                break;
            case 6:
                secondRatio = (int) (((double) ratio) * .530);
                thirdRatio = (int) (((double) ratio) * .300);
                fourthRatio = (int) (((double) ratio) * .220);
                fifthRatio = (int) (((double) ratio) * .190);
                sixthRatio = (int) (((double) ratio) * .160);
                break;
            case 7:
                secondRatio = (int) (((double) ratio) * .580);
                thirdRatio = (int) (((double) ratio) * .420);
                fourthRatio = (int) (((double) ratio) * .330);
                fifthRatio = (int) (((double) ratio) * .280);
                sixthRatio = (int) (((double) ratio) * .220);
                seventhRatio = (int) (((double) ratio) * .160);
                break;
            case 8:
                secondRatio = (int) (((double) ratio) * .580);
                thirdRatio = (int) (((double) ratio) * .420);
                fourthRatio = (int) (((double) ratio) * .330);
                fifthRatio = (int) (((double) ratio) * .280);
                sixthRatio = (int) (((double) ratio) * .240);
                seventhRatio = (int) (((double) ratio) * .200);
                eighthRatio = (int) (((double) ratio) * .160);
                break;
        }
    }

    /**
     * Fills every gear below the top one as a fixed multiple of the top ratio, overwriting values
     * already known. Example with four gears and 20: 124, 66 and 26. A gearCount outside 4 to 8
     * leaves the ratios unchanged.
     */
    private void estimateFromBiggestGear(int biggestGearRatio) {
        Logger.logDebug("a_biggestGearRatio: " + biggestGearRatio);
        int ratio = biggestGearRatio;
        switch (gearCount) {
            case 4:
                firstRatio = (int) (((double) ratio) * 6.200);
                secondRatio = (int) (((double) ratio) * 3.300);
                thirdRatio = (int) (((double) ratio) * 1.300);
                break;
            case 5:
                firstRatio = (int) (((double) ratio) * 6.200);
                secondRatio = (int) (((double) ratio) * 3.300);
                thirdRatio = (int) (((double) ratio) * 1.800);
                fourthRatio = (int) (((double) ratio) * 1.300);
                break;
            case 6:
                firstRatio = (int) (((double) ratio) * 6.200);
                secondRatio = (int) (((double) ratio) * 3.300);
                thirdRatio = (int) (((double) ratio) * 1.800);
                fourthRatio = (int) (((double) ratio) * 1.400);
                fifthRatio = (int) (((double) ratio) * 1.200);
                break;
            case 7:
                firstRatio = (int) (((double) ratio) * 6.200);
                secondRatio = (int) (((double) ratio) * 3.500);
                thirdRatio = (int) (((double) ratio) * 2.600);
                fourthRatio = (int) (((double) ratio) * 2.000);
                fifthRatio = (int) (((double) ratio) * 1.600);
                sixthRatio = (int) (((double) ratio) * 1.200);
                break;
            case 8:
                firstRatio = (int) (((double) ratio) * 6.200);
                secondRatio = (int) (((double) ratio) * 3.500);
                thirdRatio = (int) (((double) ratio) * 2.600);
                fourthRatio = (int) (((double) ratio) * 2.000);
                fifthRatio = (int) (((double) ratio) * 1.600);
                sixthRatio = (int) (((double) ratio) * 1.400);
                seventhRatio = (int) (((double) ratio) * 1.200);
                break;
        }
    }

    // A ratio is taken once the last four samples differ from each other by at most 5.
    private void commitSample() {
        int latest = samples.size() - 1;
        // Walks back from the newest sample over three adjacent pairs. Example: samples 100, 102,
        // 104, 103 differ by 2, 2 and 1, so 103 becomes the current gear's ratio.
        for (int i = latest; i > 0; i--) {
            int range = latest - 4 + 1;
            if (i <= range) {
                break;
            }

            if (Math.abs(samples.get(i) - samples.get(i - 1)) > 5) {
                break;
            }

            // Reached only when all three pairs passed, at i == latest - 2.
            if (i == range + 1) {
                int newValue = samples.get(latest);
                switch (gear) {
                    case 1: {
                        firstRatio = newValue;
                        // A gear 1 value estimates the other gears only when none of gears 2 to 8
                        // is known yet.
                        if (secondRatio == 0 && thirdRatio == 0 && fourthRatio == 0 && fifthRatio == 0 && sixthRatio == 0 && seventhRatio == 0 && eighthRatio == 0) {
                            estimateFromFirstGear(newValue);
                        }
                        break;
                    }
                    case 2: {
                        secondRatio = newValue;
                        break;
                    }
                    case 3: {
                        thirdRatio = newValue;
                        break;
                    }
                    case 4: {
                        fourthRatio = newValue;
                        // When the car's top gear is learned while any lower gear is still 0, all
                        // lower gears are re-estimated from it.
                        if (gearCount == 4 && (firstRatio == 0 || secondRatio == 0 || thirdRatio == 0)) {
                            estimateFromBiggestGear(newValue);
                        }
                        break;
                    }
                    case 5: {
                        fifthRatio = newValue;
                        if (gearCount == 5 && (firstRatio == 0 || secondRatio == 0 || thirdRatio == 0 || fourthRatio == 0)) {
                            estimateFromBiggestGear(newValue);
                        }
                        break;
                    }
                    case 6: {
                        sixthRatio = newValue;
                        if (gearCount == 6 && (firstRatio == 0 || secondRatio == 0 || thirdRatio == 0 || fourthRatio == 0 || fifthRatio == 0)) {
                            estimateFromBiggestGear(newValue);
                        }
                        break;
                    }
                    case 7: {
                        seventhRatio = newValue;
                        if (gearCount == 7 && (firstRatio == 0 || secondRatio == 0 || thirdRatio == 0 || fourthRatio == 0 || fifthRatio == 0 || sixthRatio == 0)) {
                            estimateFromBiggestGear(newValue);
                        }
                        break;
                    }
                    case 8: {
                        eighthRatio = newValue;
                        if (gearCount == 8 && (firstRatio == 0 || secondRatio == 0 || thirdRatio == 0 || fourthRatio == 0 || fifthRatio == 0 || sixthRatio == 0 || seventhRatio == 0)) {
                            estimateFromBiggestGear(newValue);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // After a commit the count is refreshed, gear and samples clear, and -1 blocks new
                // samples until takePendingRatio is called.
                knownRatioCount = countKnownRatios();
                reset();
                tripState.reset();
                pendingRatio = -1;
            }
        }
    }

    private int getRatio(int testGear) {
        switch (testGear) {
            case 1:
                return firstRatio;
            case 2:
                return secondRatio;
            case 3:
                return thirdRatio;
            case 4:
                return fourthRatio;
            case 5:
                return fifthRatio;
            case 6:
                return sixthRatio;
            case 7:
                return seventhRatio;
            case 8:
                return eighthRatio;
            default: return 0;
        }
    }

    private int getDataRatio(int testGear, CarData data) {
        switch (testGear) {
            case 1:
                return data.getGear1Ratio();
            case 2:
                return data.getGear2Ratio();
            case 3:
                return data.getGear3Ratio();
            case 4:
                return data.getGear4Ratio();
            case 5:
                return data.getGear5Ratio();
            case 6:
                return data.getGear6Ratio();
            case 7:
                return data.getGear7Ratio();
            case 8:
                return data.getGear8Ratio();
            default: return 0;
        }
    }

    /**
     * Half the gap rounded up: 120 and 64 give 28, and a second ratio of 0 gives half the first.
     */
    private int halfDelta(int a, int b) {
        return (int) Math.ceil(((float) (a - b)) / 2);
    }

    private int countKnownRatios() {
        int count = 0;
        for (int i = 1; i <= gearCount; i++) {
            if (getRatio(i) > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Splits at the midpoints between neighbouring ratios. Example: ratios 120, 64, 36 with 0
     * beyond give bounds of 92 and 50, so pace 70 maps to gear 2 and pace 40 to gear 3. If no band
     * matches the result stays 0, and it never exceeds knownRatioCount.
     */
    private int predictGear(int pace) {
        int initialPace = 0;
        int delta12 = halfDelta(firstRatio, secondRatio);
        int delta23 = halfDelta(secondRatio, thirdRatio);
        int delta34 = halfDelta(thirdRatio, fourthRatio);
        int delta45 = halfDelta(fourthRatio, fifthRatio);
        int delta56 = halfDelta(fifthRatio, sixthRatio);
        int delta67 = halfDelta(sixthRatio, seventhRatio);
        int delta78 = halfDelta(seventhRatio, eighthRatio);
        if (pace >= firstRatio - delta12) {
            initialPace = 1;
        } else if (pace < firstRatio - delta12 && (thirdRatio == 0 || pace >= secondRatio - delta23)) {
            initialPace = 2;
        } else if (thirdRatio > 0 && pace < secondRatio - delta23 && (fourthRatio == 0 || pace >= thirdRatio - delta34)) {
            initialPace = 3;
        } else if (fourthRatio > 0 && pace < thirdRatio - delta34 && (fifthRatio == 0 || pace >= fourthRatio - delta45)) {
            initialPace = 4;
        } else if (fifthRatio > 0 && pace < fourthRatio - delta45 && (sixthRatio == 0 || pace >= fifthRatio - delta56)) {
            initialPace = 5;
        } else if (sixthRatio > 0 && pace < fifthRatio - delta56 && (seventhRatio == 0 || pace >= sixthRatio - delta67)) {
            initialPace = 6;
        } else if (seventhRatio > 0 && pace < sixthRatio - delta67 && (eighthRatio == 0 || pace >= seventhRatio - delta78)) {
            initialPace = 7;
        } else if (eighthRatio > 0 && pace < seventhRatio - delta78) {
            initialPace = 8;
        }

        return Math.min(initialPace, knownRatioCount);
    }

    /**
     * Replaces all state, including the samples list, from the string built by save; the keys must
     * match those in save.
     */
    void load(String s) {
        StateStore headParser = new StateStore();
        gearCount = headParser.getInt(s, "GB");
        knownRatioCount = headParser.getInt(s, "GT");
        pendingRatio = headParser.getInt(s, "GC");
        firstRatio = headParser.getInt(s, "GR1");
        secondRatio = headParser.getInt(s, "GR2");
        thirdRatio = headParser.getInt(s, "GR3");
        fourthRatio = headParser.getInt(s, "GR4");
        fifthRatio = headParser.getInt(s, "GR5");
        sixthRatio = headParser.getInt(s, "GR6");
        seventhRatio = headParser.getInt(s, "GR7");
        eighthRatio = headParser.getInt(s, "GR8");
        gear = headParser.getInt(s, "GS");
        samples = headParser.getIntList(s, "GO");
    }

    String save() {
        StateStore headBuilder = new StateStore();
        headBuilder.putInt(gearCount, "GB");
        headBuilder.putInt(knownRatioCount, "GT");
        headBuilder.putInt(pendingRatio, "GC");
        headBuilder.putInt(firstRatio, "GR1");
        headBuilder.putInt(secondRatio, "GR2");
        headBuilder.putInt(thirdRatio, "GR3");
        headBuilder.putInt(fourthRatio, "GR4");
        headBuilder.putInt(fifthRatio, "GR5");
        headBuilder.putInt(sixthRatio, "GR6");
        headBuilder.putInt(seventhRatio, "GR7");
        headBuilder.putInt(eighthRatio, "GR8");
        headBuilder.putInt(gear, "GS");
        headBuilder.putIntList(samples, "GO");
        return headBuilder.getValues();
    }
}
