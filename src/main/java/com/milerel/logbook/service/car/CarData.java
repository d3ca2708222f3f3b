/*
 * Holds one vehicle's configuration: identity strings, engine and service figures, eight gear
 * ratios, a reader parameter string and a ready flag, on top of the id, make, model, trim and
 * plate reached through inherited accessors. Instances can be written to and rebuilt from an
 * Android Parcel, and writeToParcel and the private Parcel constructor must handle the same fields
 * in the same order. The setters for engine size, fuel correction and max gear clamp into fixed
 * ranges, and isConfigValid checks those ranges again, because copyFrom and the Parcel constructor
 * assign fields directly and skip the clamps. setReaderParams builds the reader parameter as a
 * '#'-separated string that the getParam methods split back apart. The VIN feeds getWmi, whose
 * three-character result can be turned into a make name by the code table in getMakeForWmi.
 */
package com.milerel.logbook.service.car;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CarData extends CarData2 implements Parcelable {
	private int modelYear;
	private int engineType;
	private int serviceMiles;
	private int serviceInterval;
	private int maxGear;
	private float mileage;
	private float engineSize;
	private float fuelCorrection;
	/**
	 * Gear ratios for gears one to eight are kept as ints. They start at zero, and resetGearRatios
	 * sets all eight back to zero without touching maxGear.
	 */
	private int gear1Ratio, gear2Ratio, gear3Ratio, gear4Ratio, gear5Ratio, gear6Ratio, gear7Ratio, gear8Ratio;
	/**
	 * The public constructor starts all of these strings as empty rather than null, so the
	 * isNullOrEmpty checks and the startsWith call in the getParam methods work on a fresh object.
	 */
	private String vin, emissionClass, co2Emissions, serviceDate, pidMask, readerParam;
	private boolean ready;


	/**
	 * A fresh object passes every range check in isConfigValid: engine size 1.6 lies within 0.5 to
	 * 6.5, fuel correction 1.0 within 0.8 to 1.2, and max gear 5 within 4 to 8. It still fails
	 * isConfigValid, because engineType stays 0 until it is set.
	 */
	public CarData() {
		super();

		// Defaults and values
		maxGear = 5;
		engineSize = 1.600f;
		fuelCorrection = 1.0f;
		vin = "";
		pidMask = "";
		emissionClass = "";
		co2Emissions = "";
		serviceDate = "";
		readerParam = "";
	}

	/**
	 * Reads values in exactly the order writeToParcel writes them: fourteen ints, three floats,
	 * ten strings and one byte. Any mismatch shifts every later value. Own fields are assigned
	 * directly, so the setter clamps and truncation are not applied to parcelled values.
	 */
	private CarData(Parcel in) {
		setId(in.readInt());
		modelYear = in.readInt();
		engineType = in.readInt();
		serviceMiles = in.readInt();
		serviceInterval = in.readInt();
		maxGear = in.readInt();
		gear1Ratio = in.readInt();
		gear2Ratio = in.readInt();
		gear3Ratio = in.readInt();
		gear4Ratio = in.readInt();
		gear5Ratio = in.readInt();
		gear6Ratio = in.readInt();
		gear7Ratio = in.readInt();
		gear8Ratio = in.readInt();
		mileage = in.readFloat();
		engineSize = in.readFloat();
		fuelCorrection = in.readFloat();
		setMake(in.readString());
		setModel(in.readString());
		setTrim(in.readString());
		setPlateNumber(in.readString());
		vin = in.readString();
		pidMask = in.readString();
		emissionClass = in.readString();
		co2Emissions = in.readString();
		serviceDate = in.readString();
		readerParam = in.readString();
		// The flag travels as a single byte, 1 for true and 0 for false. Any non-zero byte reads
		// back as true.
		this.ready = in.readByte() != 0;
	}

	/**
	 * Android looks up this public static field named CREATOR to rebuild CarData objects, and
	 * typed arrays of them, from a Parcel.
	 */
	public static final Parcelable.Creator<CarData> CREATOR = new Parcelable.Creator<CarData>() {
		public CarData createFromParcel(Parcel in) {
			return new CarData(in);
		}

		public CarData[] newArray(int size) {
			return new CarData[size];
		}
	};

	@Override
	public int describeContents() {
		// Zero, because only ints, floats, strings and a byte are written and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is the contract with the Parcel constructor. A field added here must be
		// read back at the same position there, or every later field is misread.
		dest.writeInt(this.getId());
		dest.writeInt(this.modelYear);
		dest.writeInt(this.engineType);
		dest.writeInt(this.serviceMiles);
		dest.writeInt(this.serviceInterval);
		dest.writeInt(this.maxGear);
		dest.writeInt(this.gear1Ratio);
		dest.writeInt(this.gear2Ratio);
		dest.writeInt(this.gear3Ratio);
		dest.writeInt(this.gear4Ratio);
		dest.writeInt(this.gear5Ratio);
		dest.writeInt(this.gear6Ratio);
		dest.writeInt(this.gear7Ratio);
		dest.writeInt(this.gear8Ratio);

		dest.writeFloat(this.mileage);
		dest.writeFloat(this.engineSize);
		dest.writeFloat(this.fuelCorrection);
		dest.writeString(this.getMake());
		dest.writeString(this.getModel());
		dest.writeString(this.getTrim());
		dest.writeString(this.getPlateNumber());
		dest.writeString(this.vin);
		dest.writeString(this.pidMask);
		dest.writeString(this.emissionClass);
		dest.writeString(this.co2Emissions);
		dest.writeString(this.serviceDate);
		dest.writeString(this.readerParam);
		dest.writeByte((byte) (this.ready ? 1 : 0));
	}

	/**
	 * Copies the five inherited values through their setters and every own field by direct
	 * assignment. Values outside the setter ranges, or strings longer than the truncation limit,
	 * are therefore taken over unchanged. Own string fields end up sharing references with the
	 * source, which has no side effects because Java strings are immutable.
	 */
	public void copyFrom(CarData carData) {
		this.setId(carData.getId());
		this.setMake(carData.getMake());
		this.setModel(carData.getModel());
		this.setTrim(carData.getTrim());
		this.setPlateNumber(carData.getPlateNumber());
		this.vin = carData.getVin();
		this.pidMask = carData.getPidMask();
		this.mileage = carData.getMileage();
		this.modelYear = carData.getModelYear();
		this.engineType = carData.getEngineType();
		this.emissionClass = carData.getEmissionClass();
		this.co2Emissions = carData.getCo2Emissions();
		this.serviceDate = carData.getServiceDate();
		this.serviceMiles = carData.getServiceMiles();
		this.serviceInterval = carData.getServiceInterval();
		this.engineSize = carData.getEngineSize();
		this.fuelCorrection = carData.getFuelCorrection();
		this.ready = carData.isReady();
		this.maxGear = carData.getMaxGear();
		this.gear1Ratio = carData.getGear1Ratio();
		this.gear2Ratio = carData.getGear2Ratio();
		this.gear3Ratio = carData.getGear3Ratio();
		this.gear4Ratio = carData.getGear4Ratio();
		this.gear5Ratio = carData.getGear5Ratio();
		this.gear6Ratio = carData.getGear6Ratio();
		this.gear7Ratio = carData.getGear7Ratio();
		this.gear8Ratio = carData.getGear8Ratio();
		this.readerParam = carData.getReaderParam();
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	public String getVin() {
		return this.vin;
	}

	/**
	 * A VIN counts as valid when it is non-null, non-empty and exactly 17 characters long; the
	 * characters themselves are not checked. Any 17 characters pass, while the 16-character text
	 * written by fillBlankWithTimestamp fails.
	 */
	public boolean isVinValid() {
		if (AppUtils.isNullOrEmpty(this.vin)) {
			return false;
		} else if (this.vin.length() != 17) {
			return false;
		}

		return true;
	}

	public void setPidMask(String pidMask) {
		this.pidMask = pidMask;
	}

	public String getPidMask() {
		return this.pidMask;
	}

	public void setMileage(float mileage) {
		this.mileage = mileage;
	}

	public float getMileage() {
		return this.mileage;
	}

	public void setModelYear(int modelYear) {
		this.modelYear = modelYear;
	}

	public int getModelYear() {
		return this.modelYear;
	}

	public void setEngineType(int engineType) {
		this.engineType = engineType;
	}

	public int getEngineType() {
		return this.engineType;
	}

	/**
	 * The input passes through AppUtils.truncate with a limit of 128 before it is stored; the same
	 * holds for the CO2 and service date setters below.
	 */
	public void setEmissionClass(String emissionClass) {
		this.emissionClass = AppUtils.truncate(emissionClass, 128);
	}

	public String getEmissionClass() {
		return this.emissionClass;
	}

	public void setCo2Emissions(String co2Emissions) {
		this.co2Emissions = AppUtils.truncate(co2Emissions, 128);
	}

	public String getCo2Emissions() {
		return this.co2Emissions;
	}

	public void setServiceDate(String serviceDate) {
		this.serviceDate = AppUtils.truncate(serviceDate, 128);
	}

	public String getServiceDate() {
		return this.serviceDate;
	}

	public void setServiceMiles(int serviceMiles) {
		this.serviceMiles = serviceMiles;
	}

	public int getServiceMiles() {
		return this.serviceMiles;
	}

	public void setServiceInterval(int serviceInterval) {
		this.serviceInterval = serviceInterval;
	}

	public int getServiceInterval() {
		return this.serviceInterval;
	}

	/**
	 * Clamps to the range 0.5 to 6.5 before storing. For example, 8.0 becomes min(6.5, max(0.5,
	 * 8.0)) = 6.5, and 0.2 becomes 0.5.
	 */
	public void setEngineSize(float engineSize) {
		// Check engine size
		engineSize = Math.min(6.5f, Math.max(0.5f, engineSize));
		this.engineSize = engineSize;
	}

	public float getEngineSize() {
		return this.engineSize;
	}

	/**
	 * Clamps to the range 0.8 to 1.2, so 1.5 is stored as 1.2 and 0.5 as 0.8.
	 */
	public void setFuelCorrection(float fuelCorrection) {
		// Check fuel correction
		fuelCorrection = Math.min(1.2f, Math.max(0.8f, fuelCorrection));
		this.fuelCorrection = fuelCorrection;
	}

	public float getFuelCorrection() {
		return this.fuelCorrection;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isReady() {
		return this.ready;
	}

	/**
	 * Clamps to the range 4 to 8, so 3 is stored as 4 and 10 as 8.
	 */
	public void setMaxGear(int maxGear) {
		// Check max gear
		maxGear = Math.min(8, Math.max(4, maxGear));
		this.maxGear = maxGear;
	}

	public int getMaxGear() {
		return this.maxGear;
	}

	public void setGear1Ratio(int gear1Ratio) {
		this.gear1Ratio = gear1Ratio;
	}

	public int getGear1Ratio() {
		return this.gear1Ratio;
	}

	public void setGear2Ratio(int gear2Ratio) {
		this.gear2Ratio = gear2Ratio;
	}

	public int getGear2Ratio() {
		return this.gear2Ratio;
	}

	public void setGear3Ratio(int gear3Ratio) {
		this.gear3Ratio = gear3Ratio;
	}

	public int getGear3Ratio() {
		return this.gear3Ratio;
	}

	public void setGear4Ratio(int gear4Ratio) {
		this.gear4Ratio = gear4Ratio;
	}

	public int getGear4Ratio() {
		return this.gear4Ratio;
	}

	public void setGear5Ratio(int gear5Ratio) {
		this.gear5Ratio = gear5Ratio;
	}

	public int getGear5Ratio() {
		return this.gear5Ratio;
	}

	public void setGear6Ratio(int gear6Ratio) {
		this.gear6Ratio = gear6Ratio;
	}

	public int getGear6Ratio() {
		return this.gear6Ratio;
	}

	public void setGear7Ratio(int gear7Ratio) {
		this.gear7Ratio = gear7Ratio;
	}

	public int getGear7Ratio() {
		return this.gear7Ratio;
	}

	public void setGear8Ratio(int gear8Ratio) {
		this.gear8Ratio = gear8Ratio;
	}

	public int getGear8Ratio() {
		return this.gear8Ratio;
	}

	/**
	 * Stores the string exactly as given, unlike setReaderParams, which builds the '#' format. The
	 * getParam methods only return values when this string starts with 4# and splits into five
	 * parts.
	 */
	public void setReaderParam(String pidAliasAll) {
		this.readerParam = pidAliasAll;
	}

	public String getReaderParam() {
		return this.readerParam;
	}

	/**
	 * The flag is set to true on every call, before the check and whatever its outcome. With all
	 * four values non-empty the result is 4#r1#r2#r3#r4; for example (a, b, c, d) gives 4#a#b#c#d.
	 * If any value is null or empty, the result is 2#, for which every getParam method returns
	 * null.
	 */
	public void setReaderParams(String ratio1, String ratio2, String ratio3, String ratio4) {
		// Prepare: 4 aliases
		this.setFlag(true);

		// Check
		if (!AppUtils.isNullOrEmpty(ratio1) && !AppUtils.isNullOrEmpty(ratio2) && !AppUtils.isNullOrEmpty(ratio3)
				&& !AppUtils.isNullOrEmpty(ratio4)) {
			// The values are joined without escaping, so a value that contains # makes split
			// produce more than five parts, and the getParam methods then return null.
			this.readerParam = "4#" + ratio1 + "#" + ratio2 + "#" + ratio3 + "#" + ratio4;
		} else {
			this.readerParam = "2#";
		}
	}

	/**
	 * Returns the first value after the 4# marker, for example a for 4#a#b#c#d. split("#") must
	 * yield exactly five parts, or the method returns null. readerParam must not be null here,
	 * since startsWith is called on it directly.
	 */
	public String getParam1() {
		if (this.readerParam.startsWith("4#")) {
			String[] params = this.readerParam.split("#");
			if (params.length == 5) {
				return params[1];
			}
		}
		return null;
	}

	/**
	 * Same parsing as getParam1, returning the second value, for example b for 4#a#b#c#d.
	 */
	public String getParam2() {
		if (this.readerParam.startsWith("4#")) {
			String[] params = this.readerParam.split("#");
			if (params.length == 5) {
				return params[2];
			}
		}
		return null;
	}

	/**
	 * Same parsing as getParam1, returning the third value, for example c for 4#a#b#c#d.
	 */
	public String getParam3() {
		if (this.readerParam.startsWith("4#")) {
			String[] params = this.readerParam.split("#");
			if (params.length == 5) {
				return params[3];
			}
		}
		return null;
	}

	/**
	 * Returns the fourth value, for example d for 4#a#b#c#d. split drops trailing empty strings,
	 * so 4#a#b#c# yields only four parts and the method returns null.
	 */
	public String getParam4() {
		if (this.readerParam.startsWith("4#")) {
			String[] aliases = this.readerParam.split("#");
			if (aliases.length == 5) {
				return aliases[4];
			}
		}
		return null;
	}

	/**
	 * Make, model and a positive mileage are checked only when isNew is true. A mileage of 0, a
	 * negative mileage or NaN all fail, since !(x > 0) is true for each. The range checks matter
	 * for values that arrived through copyFrom or the Parcel constructor, which skip the setter
	 * clamps. An engine type of 0 always fails.
	 */
	public boolean isConfigValid(boolean isNew) {
		// Starts true and is only ever set to false, so every check runs and a single failing
		// check is enough for false.
		boolean returnValue = true;

		// Check
		if (isNew) {
			// Check make
			if (AppUtils.isNullOrEmpty(this.getMake()))
				returnValue = false;

			// Check model
			if (AppUtils.isNullOrEmpty(this.getModel()))
				returnValue = false;

			// Check mileage
			if (!(this.getMileage() > 0))
				returnValue = false;
		}

		// Check engine type
		if (this.getEngineType() == 0)
			returnValue = false;

		// Check engine size
		if ((this.getEngineSize() < 0.5f) || (this.getEngineSize() > 6.5f))
			returnValue = false;

		// Check fuel correction
		if ((this.getFuelCorrection() < 0.8f) || (this.getFuelCorrection() > 1.2f))
			returnValue = false;

		// Check max gear
		if ((this.getMaxGear() < 4) || (this.getMaxGear() > 8))
			returnValue = false;

		// Return
		return returnValue;
	}

	/**
	 * Fills an empty plate, an empty VIN, or both, with the current time in the default time zone
	 * formatted as yyyy-MM-dd HH:mm. That text has 16 characters, so a VIN filled this way fails
	 * isVinValid and makes getWmi return null. Non-empty values are left untouched.
	 */
	public void fillBlankWithTimestamp() {
		// Check
		boolean missingPlate = AppUtils.isNullOrEmpty(this.getPlateNumber());
		boolean missingVin = AppUtils.isNullOrEmpty(this.getVin());

		// Fill
		if (missingPlate || missingVin) {
			// Formatted once, so the plate and the VIN receive identical text. Locale.US keeps the
			// digits ASCII whatever the device locale is.
			String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(System.currentTimeMillis());

			// Plate
			if (missingPlate) {
				this.setPlateNumber(timestamp);
			}

			// VIN
			if (missingVin) {
				this.setVin(timestamp);
			}
		}
	}

	/**
	 * Returns the first three VIN characters, but only for a non-empty VIN of exactly 17
	 * characters, otherwise null. For example, a VIN starting with WVW gives WVW.
	 */
	public String getWmi() {
		if (!AppUtils.isNullOrEmpty(this.vin) && (this.vin.length() == 17)) {
			return this.vin.substring(0, 3);
		}

		return null;
	}

	// Resolve the make from a WMI (first three VIN characters)
	public String getMakeForWmi(String wmi) {
		// Check length
		if (wmi != null && !wmi.isEmpty() && (wmi.length() == 3)) {
			// Convert to upper case
			String wmiString = wmi.toUpperCase(Locale.US);

			// Ford
			if (wmiString.equals("AFA")) {
				// The input is upper-cased with Locale.US, so wf0 matches the same branch as WF0.
				// Exact three-character codes are tested first in one long else-if chain, and the
				// first match returns. A null input, for example from getWmi, and any input not
				// exactly three characters long skip the chain entirely.
				return "Ford";
			} else if (wmiString.equals("LVS")) {
				return "Ford";
			} else if (wmiString.equals("MNB")) {
				return "Ford";
			} else if (wmiString.equals("NM0")) {
				return "Ford";
			} else if (wmiString.equals("PE1")) {
				return "Ford";
			} else if (wmiString.equals("VS6")) {
				return "Ford";
			} else if (wmiString.equals("WF0")) {
				return "Ford";
			} else if (wmiString.equals("1FA")) {
				return "Ford";
			} else if (wmiString.equals("1FB")) {
				return "Ford";
			} else if (wmiString.equals("1FC")) {
				return "Ford";
			} else if (wmiString.equals("1FD")) {
				return "Ford";
			} else if (wmiString.equals("1FM")) {
				return "Ford";
			} else if (wmiString.equals("1FT")) {
				return "Ford";
			} else if (wmiString.equals("2FA")) {
				return "Ford";
			} else if (wmiString.equals("2FB")) {
				return "Ford";
			} else if (wmiString.equals("2FC")) {
				return "Ford";
			} else if (wmiString.equals("2FM")) {
				return "Ford";
			} else if (wmiString.equals("2FT")) {
				return "Ford";
			} else if (wmiString.equals("3FA")) {
				return "Ford";
			} else if (wmiString.equals("3FE")) {
				return "Ford";
			} else if (wmiString.equals("6FP")) {
				return "Ford";
			} else if (wmiString.equals("8AF")) {
				return "Ford";
			} else if (wmiString.equals("9BF")) {
				return "Ford";

				// Volkswagen
			} else if (wmiString.equals("WVW")) {
				return "Volkswagen";
			} else if (wmiString.equals("AAV")) {
				return "Volkswagen";
			} else if (wmiString.equals("VWV")) {
				return "Volkswagen";
			} else if (wmiString.equals("WV1")) {
				return "Volkswagen";
			} else if (wmiString.equals("WV2")) {
				return "Volkswagen";
			} else if (wmiString.equals("1VW")) {
				return "Volkswagen";
			} else if (wmiString.equals("2V4")) {
				return "Volkswagen";
			} else if (wmiString.equals("3VW")) {
				return "Volkswagen";
			} else if (wmiString.equals("8AW")) {
				return "Volkswagen";
			} else if (wmiString.equals("9BW")) {
				return "Volkswagen";

				// Opel
			} else if (wmiString.equals("W0L")) {
				return "Opel";
			} else if (wmiString.equals("VSX")) {
				return "Opel";

				// Renault
			} else if (wmiString.equals("VF1")) {
				return "Renault";
			} else if (wmiString.equals("VF6")) {
				return "Renault";
			} else if (wmiString.equals("8A1")) {
				return "Renault";
			} else if (wmiString.equals("93Y")) {
				return "Renault";
			} else if (wmiString.equals("9FB")) {
				return "Renault";
			} else if (wmiString.equals("KNM")) {
				return "Renault";
			} else if (wmiString.equals("L56")) {
				return "Renault";

				// Dacia
			} else if (wmiString.equals("UU1")) {
				return "Dacia";

				// Peugeot
			} else if (wmiString.equals("SDB")) {
				return "Peugeot";
			} else if (wmiString.equals("VF3")) {
				return "Peugeot";
			} else if (wmiString.equals("8AD")) {
				return "Peugeot";
			} else if (wmiString.equals("8GD")) {
				return "Peugeot";
			} else if (wmiString.equals("936")) {
				return "Peugeot";

				// Toyota
			} else if (wmiString.equals("LTV")) {
				return "Toyota";
			} else if (wmiString.equals("MR0")) {
				return "Toyota";
			} else if (wmiString.equals("NMT")) {
				return "Toyota";
			} else if (wmiString.equals("6T1")) {
				return "Toyota";
			} else if (wmiString.equals("8AJ")) {
				return "Toyota";
			} else if (wmiString.equals("93R")) {
				return "Toyota";

				// Volvo
			} else if (wmiString.equals("MC2")) {
				return "Volvo";
			} else if (wmiString.equals("YV1")) {
				return "Volvo";
			} else if (wmiString.equals("YV4")) {
				return "Volvo";
			} else if (wmiString.equals("YV2")) {
				return "Volvo";
			} else if (wmiString.equals("YV3")) {
				return "Volvo";

			} else if (wmiString.equals("4V1")) {
				return "Volvo";
			} else if (wmiString.equals("4V2")) {
				return "Volvo";
			} else if (wmiString.equals("4V3")) {
				return "Volvo";
			} else if (wmiString.equals("4V4")) {
				return "Volvo";
			} else if (wmiString.equals("4V5")) {
				return "Volvo";
			} else if (wmiString.equals("4V6")) {
				return "Volvo";
			} else if (wmiString.equals("4VL")) {
				return "Volvo";
			} else if (wmiString.equals("4VM")) {
				return "Volvo";
			} else if (wmiString.equals("4VZ")) {
				return "Volvo";

				// Fiat
			} else if (wmiString.equals("ZFA")) {
				return "Fiat";
			} else if (wmiString.equals("ZFC")) {
				return "Fiat";
			} else if (wmiString.equals("8AP")) {
				return "Fiat";
			} else if (wmiString.equals("9BD")) {
				return "Fiat";

				// Nissan
			} else if (wmiString.equals("MNT")) {
				return "Nissan";
			} else if (wmiString.equals("SJN")) {
				return "Nissan";
			} else if (wmiString.equals("VSK")) {
				return "Nissan";
			} else if (wmiString.equals("5N1")) {
				return "Nissan";
			} else if (wmiString.equals("6F4")) {
				return "Nissan";

				// Skoda
			} else if (wmiString.equals("TMB")) {
				return "Skoda";

				// Audi
			} else if (wmiString.equals("TRU")) {
				return "Audi";
			} else if (wmiString.equals("WAU")) {
				return "Audi";
			} else if (wmiString.equals("93U")) {
				return "Audi";

				// SEAT
			} else if (wmiString.equals("VSS")) {
				return "Seat";

				// Mazda
			} else if (wmiString.equals("MM8")) {
				return "Mazda";
			} else if (wmiString.equals("1YV")) {
				return "Mazda";
			} else if (wmiString.equals("PE3")) {
				return "Mazda";

				// Mitsubishi
			} else if (wmiString.equals("JA3")) {
				return "Mitsubishi";
			} else if (wmiString.equals("MMB")) {
				return "Mitsubishi";
			} else if (wmiString.equals("MMT")) {
				return "Mitsubishi";
			} else if (wmiString.equals("XMC")) {
				return "Mitsubishi";
			} else if (wmiString.equals("6MM")) {
				return "Mitsubishi";

				// Honda
			} else if (wmiString.equals("JHM")) {
				return "Honda";
			} else if (wmiString.equals("JHG")) {
				return "Honda";
			} else if (wmiString.equals("JHL")) {
				return "Honda";
			} else if (wmiString.equals("MA7")) {
				return "Honda";
			} else if (wmiString.equals("MHR")) {
				return "Honda";
			} else if (wmiString.equals("MRH")) {
				return "Honda";
			} else if (wmiString.equals("SHS")) {
				return "Honda";
			} else if (wmiString.equals("2HG")) {
				return "Honda";
			} else if (wmiString.equals("2HK")) {
				return "Honda";
			} else if (wmiString.equals("93H")) {
				return "Honda";

				// Hyundai
			} else if (wmiString.equals("KM8")) {
				return "Hyundai";
			} else if (wmiString.equals("KMH")) {
				return "Hyundai";
			} else if (wmiString.equals("MAL")) {
				return "Hyundai";
			} else if (wmiString.equals("2HM")) {
				return "Hyundai";
			} else if (wmiString.equals("5NP")) {
				return "Hyundai";

				// Isuzu
			} else if (wmiString.equals("LZE")) {
				return "Isuzu";
			} else if (wmiString.equals("MPA")) {
				return "Isuzu";
			} else if (wmiString.equals("MP1")) {
				return "Isuzu";

				// Suzuki
			} else if (wmiString.equals("MA3")) {
				return "Suzuki";
			} else if (wmiString.equals("TSM")) {
				return "Suzuki";
			} else if (wmiString.equals("VSE")) {
				return "Suzuki";
			} else if (wmiString.equals("8AK")) {
				return "Suzuki";

				// Kia
			} else if (wmiString.equals("KNA")) {
				return "Kia";
			} else if (wmiString.equals("KNB")) {
				return "Kia";
			} else if (wmiString.equals("KNC")) {
				return "Kia";

				// SsangYong
			} else if (wmiString.equals("KPA")) {
				return "Ssangyong";
			} else if (wmiString.equals("KPT")) {
				return "Ssangyong";

				// Maserati
			} else if (wmiString.equals("ZAM")) {
				return "Maserati";

				// Alfa Romeo
			} else if (wmiString.equals("ZAR")) {
				return "Alfa Romeo";

				// Ferrari
			} else if (wmiString.equals("ZDF")) {
				return "Ferrari";
			} else if (wmiString.equals("ZFF")) {
				return "Ferrari";

				// Lamborghini
			} else if (wmiString.equals("ZHW")) {
				return "Lamborghini";

				// Chevrolet
			} else if (wmiString.equals("MMM")) {
				return "Chevrolet";
			} else if (wmiString.equals("1GC")) {
				// 1G1 returns here because exact codes come before the 1G prefix rule further
				// down, which maps the remaining 1G codes to a different make.
				return "Chevrolet";
			} else if (wmiString.equals("1G1")) {
				return "Chevrolet";
			} else if (wmiString.equals("2G1")) {
				return "Chevrolet";

			} else if (wmiString.equals("8AG")) {
				return "Chevrolet";
			} else if (wmiString.equals("8GG")) {
				return "Chevrolet";
			} else if (wmiString.equals("9BG")) {
				return "Chevrolet";

				// Land Rover
			} else if (wmiString.equals("SAL")) {
				return "Land Rover";

				// Jaguar
			} else if (wmiString.equals("SAJ")) {
				return "Jaguar";

				// Rover
			} else if (wmiString.equals("SAR")) {
				return "Rover";

				// Rolls-Royce
			} else if (wmiString.equals("SCA")) {
				return "Rolls Royce";

				// Lotus
			} else if (wmiString.equals("SCC")) {
				return "Lotus";

				// Aston Martin
			} else if (wmiString.equals("SCF")) {
				return "Aston Martin";

				// Tatra
			} else if (wmiString.equals("TMT")) {
				return "Tatra";

				// Citroen
			} else if (wmiString.equals("VF7")) {
				return "Citroen";
			} else if (wmiString.equals("935")) {
				return "Citroen";

				// Scania
			} else if (wmiString.equals("VLU")) {
				return "Scania";
			} else if (wmiString.equals("YS2")) {
				return "Scania";
			} else if (wmiString.equals("YS4")) {
				return "Scania";
			} else if (wmiString.equals("9BS")) {
				return "Scania";

				// BMW
			} else if (wmiString.equals("WBA")) {
				return "BMW";
			} else if (wmiString.equals("WBS")) {
				return "BMW";
			} else if (wmiString.equals("4US")) {
				return "BMW";

				// Mercedes-Benz
			} else if (wmiString.equals("WDB")) {
				return "Mercedes-Benz";
			} else if (wmiString.equals("NLE")) {
				return "Mercedes-Benz";
			} else if (wmiString.equals("9BM")) {
				return "Mercedes-Benz";

				// DaimlerChrysler
			} else if (wmiString.equals("WDC")) {
				return "DaimlerChrysler";

				// McLaren
			} else if (wmiString.equals("WDD")) {
				return "McLaren";

				// MAN
			} else if (wmiString.equals("WMA")) {
				return "MAN";
			} else if (wmiString.equals("LZM")) {
				return "MAN";
			} else if (wmiString.equals("6AB")) {
				return "MAN";

				// MINI
			} else if (wmiString.equals("WMW")) {
				return "MINI";

				// Porsche
			} else if (wmiString.equals("WP0")) {
				return "Porsche";

				// Spyker
			} else if (wmiString.equals("XL9")) {
				return "Spyker";

				// Lada
			} else if (wmiString.equals("XTA")) {
				return "Lada";

				// Saab
			} else if (wmiString.equals("YK1")) {
				return "Saab";
			} else if (wmiString.equals("YS3")) {
				return "Saab";

				// Lancia
			} else if (wmiString.equals("ZLA")) {
				return "Lancia";

				// Chrysler
			} else if (wmiString.equals("1C3")) {
				return "Chrysler";
			} else if (wmiString.equals("1C6")) {
				return "Chrysler";
			} else if (wmiString.equals("2C3")) {
				return "Chrysler";

				// Dodge
			} else if (wmiString.equals("1D3")) {
				return "Dodge";
			} else if (wmiString.equals("2D3")) {
				return "Dodge";
			} else if (wmiString.equals("3D3")) {
				return "Dodge";

				// GMC
			} else if (wmiString.equals("1GT")) {
				return "GMC";

				// Pontiac
			} else if (wmiString.equals("1G2")) {
				return "Pontiac";
			} else if (wmiString.equals("1GM")) {
				return "Pontiac";
			} else if (wmiString.equals("2G2")) {
				return "Pontiac";
			} else if (wmiString.equals("6G2")) {
				return "Pontiac";

				// Saturn
			} else if (wmiString.equals("1G8")) {
				return "Saturn";

				// Jeep
			} else if (wmiString.equals("1J4")) {
				return "Jeep";

				// Mercury
			} else if (wmiString.equals("1ME")) {
				return "Mercury";

				// Mack
			} else if (wmiString.equals("1M1")) {
				return "Mack";
			} else if (wmiString.equals("1M2")) {
				return "Mack";
			} else if (wmiString.equals("1M3")) {
				return "Mack";
			} else if (wmiString.equals("1M4")) {
				return "Mack";

				// Plymouth
			} else if (wmiString.equals("1P3")) {
				return "Plymouth";
			} else if (wmiString.equals("2P3")) {
				return "Plymouth";
			} else if (wmiString.equals("3P3")) {
				return "Plymouth";

				// Kenworth
			} else if (wmiString.equals("1XK")) {
				return "Kenworth";
			} else if (wmiString.equals("6F5")) {
				return "Kenworth";

				// Peterbilt
			} else if (wmiString.equals("1XP")) {
				return "Peterbilt";

				// Oldsmobile
			} else if (wmiString.equals("1G3")) {
				return "Oldsmobile";
			} else if (wmiString.equals("2G3")) {
				return "Oldsmobile";

				// Buick
			} else if (wmiString.equals("1G4")) {
				return "Buick";
			} else if (wmiString.equals("2G4")) {
				return "Buick";

				// Cadillac
			} else if (wmiString.equals("1G6")) {
				return "Cadillac";

				// Toyota
			} else if (wmiString.startsWith("JT")) {
				// From here on only the first two characters are compared. These prefix rules
				// therefore act as fallbacks for codes that no exact branch above matched, and
				// their order decides overlaps: 1GX reaches the 1G rule, while 1GC already
				// returned above.
				return "Toyota";
			} else if (wmiString.startsWith("2T")) {
				return "Toyota";
			} else if (wmiString.startsWith("4T")) {
				return "Toyota";
			} else if (wmiString.startsWith("5T")) {
				return "Toyota";

				// Nissan
			} else if (wmiString.startsWith("JN")) {
				return "Nissan";
			} else if (wmiString.startsWith("1N")) {
				return "Nissan";
			} else if (wmiString.startsWith("3N")) {
				return "Nissan";

				// Mazda
			} else if (wmiString.startsWith("JM")) {
				return "Mazda";
			} else if (wmiString.startsWith("4F")) {
				return "Mazda";

				// Honda
			} else if (wmiString.startsWith("1H")) {
				return "Honda";
			} else if (wmiString.startsWith("3H")) {
				return "Honda";
			} else if (wmiString.startsWith("5F")) {
				return "Honda";

				// Subaru
			} else if (wmiString.startsWith("JF")) {
				return "Subaru";
			} else if (wmiString.startsWith("4S")) {
				return "Subaru";

				// Suzuki
			} else if (wmiString.startsWith("JS")) {
				return "Suzuki";

				// Daewoo
			} else if (wmiString.startsWith("KL")) {
				return "Daewoo";

				// General Motors
			} else if (wmiString.startsWith("1G")) {
				return "General Motors";
			} else if (wmiString.startsWith("2G")) {
				return "General Motors";
			} else if (wmiString.startsWith("3G")) {
				return "General Motors";

				// Lincoln
			} else if (wmiString.startsWith("1L")) {
				return "Lincoln";
			} else if (wmiString.startsWith("5L")) {
				return "Lincoln";

				// Mercury
			} else if (wmiString.startsWith("2M")) {
				return "Mercury";
			} else if (wmiString.startsWith("4M")) {
				// Codes that match no rule, null input and input that is not three characters long
				// all end at an empty string, never null.
				return "Mercury";
			}
		}

		// Not found
		return "";
	}

	/**
	 * Logs a warning first, then sets all eight gear ratios to zero through their setters; maxGear
	 * and every other field keep their values. The method is package-private, so only classes in
	 * this package can call it.
	 */
	void resetGearRatios() {
		Logger.logWarning("Resets all gear ratios!");
		this.setGear1Ratio(0);
		this.setGear2Ratio(0);
		this.setGear3Ratio(0);
		this.setGear4Ratio(0);
		this.setGear5Ratio(0);
		this.setGear6Ratio(0);
		this.setGear7Ratio(0);
		this.setGear8Ratio(0);
	}

	/**
	 * Writes the five inherited values and every own field to the verbose log in eight lines
	 * framed by start and end marker lines; the trim appears under the Nick name label.
	 */
	void logCar() {
		Logger.logVerbose("<------------ CAR --------------->");
		Logger.logVerbose("Id: " + getId() + ", Make: " + getMake() + ", Model: " + getModel() + ", Nick name: " + getTrim());
		Logger.logVerbose("Plate: " + getPlateNumber() + ", Mileage: " + getMileage() + ", Model year: " + getModelYear());
		Logger.logVerbose("Engine type: " + getEngineType() + ", Emission class: " + getEmissionClass() + ", CO2 emissions: " + getCo2Emissions());
		Logger.logVerbose("Service date: " + getServiceDate() + ", Service miles: " + getServiceMiles() + ", Service interval: " + getServiceInterval());
		Logger.logVerbose("Engine size: " + getEngineSize() + ", Fuel correction: " + getFuelCorrection() + ", Biggest gear: " + getMaxGear());
		Logger.logVerbose("Vin: " + getVin() + ", PidMask: " + getPidMask());
		Logger.logVerbose("Gear 1 ratio: " + getGear1Ratio() + ", Gear 2 ratio: " + getGear2Ratio() + ", Gear 3 ratio: " + getGear3Ratio() + ", Gear 4 ratio: " + getGear4Ratio());
		Logger.logVerbose("Gear 5 ratio: " + getGear5Ratio() + ", Gear 6 ratio: " + getGear6Ratio() + ", Gear 7 ratio: " + getGear7Ratio() + ", Gear 8 ratio: " + getGear8Ratio());
		Logger.logVerbose("ReaderParam: " + getReaderParam());
		Logger.logVerbose("<------------ CAR END ----------->");
	}
}
