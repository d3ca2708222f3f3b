package com.milerel.logbook.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

import static com.milerel.logbook.util.AppUtils.isNullOrEmpty;
import static com.milerel.logbook.util.AppUtils.parseInt;

/**
 * Fuelling record passed between components as a Parcelable. Equality and hash depend on
 * recordedAt alone.
 */
public class FuellingData implements Parcelable {

    private String recordedAt;
    private String date;
    private String odometer;
    private String fuelType;
    private float peakLitres;
    private String station;
    private float totalLitres;
    private float totalCost;
    private boolean fullTank;

    /**
     * New records default to a full tank.
     */
    public FuellingData() {
        fullTank = true;
    }

    /**
     * The read order must match writeToParcel exactly: five strings (recordedAt, odometer,
     * fuelType, station, date), three floats, then fullTank as a byte.
     */
    private FuellingData(Parcel in) {
        recordedAt = in.readString();
        odometer = in.readString();
        fuelType = in.readString();
        station = in.readString();
        date = in.readString();
        peakLitres = in.readFloat();
        totalLitres = in.readFloat();
        totalCost = in.readFloat();
        fullTank = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keep this order in step with the Parcel constructor, or fields will be read into the wrong
     * members.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(recordedAt);
        dest.writeString(odometer);
        dest.writeString(fuelType);
        dest.writeString(station);
        dest.writeString(date);
        dest.writeFloat(peakLitres);
        dest.writeFloat(totalLitres);
        dest.writeFloat(totalCost);
        dest.writeByte((byte) (fullTank ? 1 : 0));
    }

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
     * are always replaced by source's, peakLitres keeps the larger value, and the totals add up.
     * For example, 20 L plus 15 L gives 35 L.
     */
    public void merge(FuellingData source) {
        // This compares against the current recordedAt, so it must run before recordedAt is
        // overwritten below.
        if(parseInt(recordedAt) < parseInt(source.getRecordedAt())) {
            fullTank = source.isFullTank();
        }
        recordedAt = source.getRecordedAt();
        odometer = source.getOdometer();
        fuelType = source.getFuelType();
        peakLitres = source.getPeakLitres() > peakLitres ? source.getPeakLitres() : peakLitres;
        station = source.getStation();
        totalLitres += source.getTotalLitres();
        totalCost += source.getTotalCost();
        date = source.getDate();
    }

    public void setRecordedAt(String recordedAt) {
        this.recordedAt = recordedAt;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setOdometer(String odometer) {
        this.odometer = odometer;
    }

    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    public void setPeakLitres(float peakLitres) {
        this.peakLitres = peakLitres;
    }

    public void setStation(String station) {
        this.station = station;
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

    public String getRecordedAt() {
        return recordedAt;
    }

    public String getDate() {
        return date;
    }

    /**
     * date holds epoch seconds. Multiplying by the long 1000 avoids int overflow. The result is -1
     * when date is null or empty, and it uses the default time zone.
     */
    public int getYear() {
        Calendar calendar = Calendar.getInstance();
        if(!isNullOrEmpty(date)) {
            calendar.setTimeInMillis(parseInt(date) * 1000l);
            return calendar.get(Calendar.YEAR);
        }
        return -1;
    }

    /**
     * Calendar.MONTH is zero-based, so January is 0. The result is -1 when date is null or empty.
     */
    public int getMonth() {
        Calendar calendar = Calendar.getInstance();
        if(!isNullOrEmpty(date)) {
            calendar.setTimeInMillis(parseInt(date) * 1000l);
            return calendar.get(Calendar.MONTH);
        }
        return -1;
    }

    public String getOdometer() {
        return odometer;
    }

    public String getFuelType() {
        return fuelType;
    }

    public float getPeakLitres() {
        return peakLitres;
    }

    public String getStation() {
        return station;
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
     * The hash uses only recordedAt, matching equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((recordedAt == null) ? 0 : recordedAt.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FuellingData other = (FuellingData) obj;
        if (recordedAt == null) {
            return other.recordedAt == null;
        }
        return recordedAt.equals(other.recordedAt);
    }
}
