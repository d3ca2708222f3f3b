/*
 * Holds one beacon sighting: identifiers, distance estimate, Bluetooth name, MAC, and a key filled
 * in after a car lookup. equals, hashCode and ordering all use the MAC alone, so list lookups and
 * deduplication work per device. The object can be passed through a Parcel. The six constructor
 * fields are written and read back in the same order, but the key is not, so a beacon rebuilt from
 * a Parcel has a null key.
 */
package com.milerel.logbook.service.bluetooth.ble;

import android.os.Parcel;
import android.os.Parcelable;

public class LooperBeacon implements Parcelable , Comparable
{
	private final String m_uuid;
	private final int m_major;
	private final int m_minor;
	private final float m_accuracy;
	private final String m_name;
	private final String m_mac;
	/**
	 * The only mutable field; BeaconMonitor sets it from the matched car, and it is not written to
	 * the Parcel.
	 */
	private String m_key;

	@Override
	public int compareTo(Object o)
	{
		return compareByMac((LooperBeacon) o);
	}

	public LooperBeacon(String a_uuid, int a_major, int a_minor, float a_accuracy, String a_name, String a_mac)
	{
		super();

		m_uuid = a_uuid;
		m_major = a_major;
		m_minor = a_minor;
		m_accuracy = a_accuracy;
		m_name = a_name;
		m_mac = a_mac;
	}

	public int compareByMac(LooperBeacon a_beacon)
	{
		return (m_mac.compareTo(a_beacon.getMac()));
	}

	@Override
	public boolean equals(Object a_obj)
	{
		// Two sightings of the same device at different distances count as equal.
		return (a_obj instanceof LooperBeacon && m_mac.equals(((LooperBeacon) a_obj).getMac()));
	}

	@Override
	public int hashCode()
	{
		return (m_mac == null ? 0 : m_mac.hashCode());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel a_out, int flags)
	{
		// This order must match the Parcel constructor at the end of the class; reordering either
		// side misreads the fields.
		a_out.writeString(getUuid());
		a_out.writeInt(getMajor());
		a_out.writeInt(getMinor());
		a_out.writeFloat(getAccuracy());
		a_out.writeString(getName());
		a_out.writeString(getMac());
	}

	public static final Parcelable.Creator<LooperBeacon> CREATOR = new Parcelable.Creator<LooperBeacon>()
	{
		// Helpers that the two overridden Creator methods delegate to.
		public LooperBeacon createBeacon(Parcel a_in)
		{
			return new LooperBeacon(a_in);
		}

		public LooperBeacon[] createBeaconArray(int a_size)
		{
			return new LooperBeacon[a_size];
		}

		@Override
		public LooperBeacon createFromParcel(Parcel a_in)
		{
			return createBeacon(a_in);
		}

		@Override
		public LooperBeacon[] newArray(int a_size)
		{
			return createBeaconArray(a_size);
		}
	};

	/* getters */
	public String getUuid()
	{
		return m_uuid;
	}

	public int getMajor()
	{
		return m_major;
	}

	public int getMinor()
	{
		return m_minor;
	}

	public float getAccuracy()
	{
		return m_accuracy;
	}

	public String getName()
	{
		return m_name;
	}

	public String getMac()
	{
		return m_mac;
	}

	public void setKey(String a_key)
	{
		m_key = a_key;
	}

	public String getKey()
	{
		return m_key;
	}

	/* Private constructor */
	private LooperBeacon(Parcel a_in)
	{
		super();

		m_uuid = a_in.readString();
		m_major = a_in.readInt();
		m_minor = a_in.readInt();
		m_accuracy = a_in.readFloat();
		m_name = a_in.readString();
		m_mac = a_in.readString();
	}
}
