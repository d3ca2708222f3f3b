/*
 * Parcelable pair of a Bluetooth device's display name and address, as built by
 * BluetoothHelper.getPairedDevices.
 */
package com.milerel.logbook.service.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

public class BluetoothInfo implements Parcelable {

    public final static Creator<BluetoothInfo> CREATOR = new Creator() {
        public BluetoothInfo createFromParcel(Parcel parcel) {
            return new BluetoothInfo(parcel);
        }

        public BluetoothInfo[] newArray(int i) {
            return new BluetoothInfo[i];
        }
    };

	private final String name;
	private final String address;
	
	public BluetoothInfo(String deviceName, String deviceAddress)
	{
		name = deviceName;
		address = deviceAddress;
	}

    /**
     * Reads the two strings in the order writeToParcel writes them, name then address; changing
     * one order without the other swaps the fields.
     */
    private BluetoothInfo(Parcel parcel)
    {
        this.name = parcel.readString();
        this.address = parcel.readString();
    }

    @Override
	public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeString(address);
    }

	public String getName()
	{
		return name;
	}

	public String getAddress()
	{
		return address;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
}
