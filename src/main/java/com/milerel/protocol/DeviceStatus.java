/*
 * Holds a type 51 status: two 16-bit values and flags from one byte, all zero or false until
 * DeviceStatusParser fills them; getters expose the values and the extended flag.
 */
package com.milerel.protocol;

/**
 * Device status message: two 16 bit values followed by a flag byte
 */
public class DeviceStatus extends Message2 {

    protected int firstValue = 0;
    protected int secondValue = 0;

    boolean flagZero = false;
    boolean flagOne = false;
    boolean flagTwo = false;
    boolean flagThree = false;
    boolean flagFour = false;
    protected boolean extendedFlag = false;

    protected DeviceStatus() {
        super(51); //0x33
    }

    public int getFirstValue(){
        return firstValue;
    }

    public int getSecondValue(){
        return secondValue;
    }

    public boolean isExtended(){
        return extendedFlag;
    }

}
