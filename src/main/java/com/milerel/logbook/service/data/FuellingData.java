/*
 * Stores one fuelling record, moves it through an Android Parcel and combines records with merge.
 * writeToParcel and the private Parcel constructor must keep the same field order, and CREATOR is
 * the entry point Android uses to rebuild instances. getYear and getMonth read date as a count of
 * seconds.
 */
package com.milerel.logbook.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

import static com.milerel.logbook.util.AppUtils.isNullOrEmpty;
import static com.milerel.logbook.util.AppUtils.parseInt;

/**
 * Fuelling record passed between components as a Parcelable. Equality and hash depend on
 * id alone.
 */
public class FuellingData implements Parcelable {

    private String id;
    private String date;
    private String carId;
    private String driverId;
    private float mileage;
    private String fuelType;
    private float totalLitres;
    private float totalCost;
    private boolean fullTank;

    public FuellingData() {
        // A new record counts as a full tank until setFullTank or merge says otherwise.
        fullTank = true;
    }

    /**
     * The read order must match writeToParcel exactly: five strings (id, carId,
     * driverId, fuelType, date), three floats, then fullTank as a byte.
     */
    private FuellingData(Parcel in) {
        id = in.readString();
        carId = in.readString();
        driverId = in.readString();
        fuelType = in.readString();
        date = in.readString();
        mileage = in.readFloat();
        totalLitres = in.readFloat();
        totalCost = in.readFloat();
        // Any nonzero byte reads back as true; writeToParcel writes only 1 or 0.
        fullTank = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(carId);
        dest.writeString(driverId);
        dest.writeString(fuelType);
        dest.writeString(date);
        dest.writeFloat(mileage);
        dest.writeFloat(totalLitres);
        dest.writeFloat(totalCost);
        dest.writeByte((byte) (fullTank ? 1 : 0));
    }

    /**
     * createFromParcel and newArray delegate to the two create overloads, so the Parcel
     * constructor stays the one place that reads fields.
     */
    public static final Creator<FuellingData> CREATOR = new Creator<FuellingData>() {
        public FuellingData create(Parcel source) {
            return new FuellingData(source);
        }

        public FuellingData[] create(int size) {
            return new FuellingData[size];
        }

        @Override
        public FuellingData createFromParcel(Parcel source) {
            return create(source);
        }

        @Override
        public FuellingData[] newArray(int size) {
            return create(size);
        }
    };

    /**
     * Folds source into this record. fullTank is taken only from a later source, the string fields
     * are always replaced by source's, mileage keeps the larger value, and the totals add up.
     * For example, 20 L plus 15 L gives 35 L.
     */
    public void merge(FuellingData source) {
        // This compares against the current id, so it must run before id is
        // overwritten below.
        if(parseInt(id) < parseInt(source.getId())) {
            // Ids are compared as numbers: with this id "5" and source id "7", fullTank is taken
            // from source; with source id "3" it stays as it is.
            fullTank = source.isFullTank();
        }
        id = source.getId();
        carId = source.getCarId();
        driverId = source.getDriverId();
        // With 12000 here and 11800 in source, mileage stays 12000.
        mileage = source.getMileage() > mileage ? source.getMileage() : mileage;
        fuelType = source.getFuelType();
        totalLitres += source.getTotalLitres();
        totalCost += source.getTotalCost();
        date = source.getDate();
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public void setMileage(float mileage) {
        this.mileage = mileage;
    }

    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    public void setTotalLitres(float totalLitres) {
        this.totalLitres = totalLitres;
    }

    public void setTotalCost(float totalCost) {
        this.totalCost = totalCost;
    }

    public void setFullTank(boolean fullTank) {
        this.fullTank = fullTank;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public int getYear() {
        Calendar calendar = Calendar.getInstance();
        if(!isNullOrEmpty(date)) {
            // The 1000l long literal makes the product long; in int arithmetic any value above
            // 2,147,483 seconds would overflow when turned into milliseconds.
            calendar.setTimeInMillis(parseInt(date) * 1000l);
            return calendar.get(Calendar.YEAR);
        }
        // -1 marks a missing date, which callers must test for before using the year.
        return -1;
    }

    public int getMonth() {
        Calendar calendar = Calendar.getInstance();
        if(!isNullOrEmpty(date)) {
            calendar.setTimeInMillis(parseInt(date) * 1000l);
            // Calendar.MONTH is zero-based and uses the default time zone, so January returns 0
            // and December 11.
            return calendar.get(Calendar.MONTH);
        }
        return -1;
    }

    public String getCarId() {
        return carId;
    }

    public String getDriverId() {
        return driverId;
    }

    public float getMileage() {
        return mileage;
    }

    public String getFuelType() {
        return fuelType;
    }

    public float getTotalLitres() {
        return totalLitres;
    }

    public float getTotalCost() {
        return totalCost;
    }

    public boolean isFullTank() {
        return fullTank;
    }

    /**
     * The hash uses only id, matching equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class check means an instance of a subclass never equals a FuellingData, even
        // with the same id.
        if (getClass() != obj.getClass())
            return false;
        FuellingData other = (FuellingData) obj;
        // Two records whose ids are both null count as equal.
        if (id == null) {
            return other.id == null;
        }
        return id.equals(other.id);
    }
}
