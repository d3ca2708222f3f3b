/*
 * Builds a penalty for driving fast in a low gear. Each call adds the speed above the gear's
 * limit: 30, 50 and 70 for gears 1 to 3, and 82 for higher gears below the mapped top. A change to
 * another gear restarts the count at zero. load and save store gear and penalty as a string.
 */
package com.milerel.logbook.service.obd;

import com.milerel.logbook.util.StateStore;

class SpeedPenaltyCounter {

    private int gear;
    private int penalty;

    /**
     * Example: two calls in gear 2 at speed 58 return 8, then 16; a following call in gear 3 at 72
     * returns 2. Gear 0 keeps the stored gear and leaves the penalty untouched.
     */
    int accumulate(int gear, int speed, int maxGear) {
        if (gear > 0 && gear != this.gear) {
            penalty = 0;
            this.gear = gear;
        }
        switch (gear) {
            case 0: {
                break;
            }
            case 1: {
                if (speed > 30) {
                    penalty += speed - 30;
                }
                break;
            }
            case 2: {
                if (speed > 50) {
                    penalty += speed - 50;
                }
                break;
            }
            case 3: {
                if (speed > 70) {
                    penalty += speed - 70;
                }
                break;
            }
            default: {
                // With maxGear 6, only gear 4 counts here, and gears 5 and 6 clear the penalty.
                if (speed > 82 && gear < mapGearIndex(maxGear)) {
                    penalty += speed - 82;
                } else {
                    penalty = 0;
                }
                break;
            }
        }
        return penalty;
    }

    void load(String setup) {
        StateStore headParser = new StateStore();

        gear = headParser.getInt(setup, "IL");
        penalty = headParser.getInt(setup, "IB");
    }

    String save() {
        StateStore headBuilder = new StateStore();
        headBuilder.putInt(gear, "IL");
        headBuilder.putInt(penalty, "IB");

        return headBuilder.getValues();
    }

    private int mapGearIndex(int index) {
        switch (index) {
            case 6: return 5;
            case 7: return 6;
            case 8: return 7;
            default: return index;
        }
    }
}
