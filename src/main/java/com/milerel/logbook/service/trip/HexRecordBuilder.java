/*
 * Assembles one record as a lowercase hex string in a reused buffer. The caller calls begin with a
 * length, then sets the type and one value, then calls finish to append type, length, flag byte
 * and value, and last calls build. build puts a two-byte id in front and then an eight-digit CRC32
 * of the id plus the rest.
 */
package com.milerel.logbook.service.trip;

import com.milerel.logbook.util.AppUtils;

import java.util.Locale;
import java.util.zip.CRC32;

class HexRecordBuilder
{
	private final StringBuilder buf = new StringBuilder();
	private int type;
	private int len;
	/**
	 * Flag byte: bit 7 marks a negative number, the low seven bits hold the decimal count, and 127
	 * marks text.
	 */
	private int bpos;
	private String rawData;

	void begin(int len)
	{
		this.buf.setLength(0);
		this.buf.append(toHex(len, 1));
	}

	public void setType(int type)
	{
		this.type = type;
	}

	int getEncodingFlag()
	{
		switch (type)
		{
		case 210:
		case 211:
			return 2;

		default:
			return 0;
		}
	}

	public void setInteger(int val)
	{
		long abs = Math.abs(val);
		this.len = byteLength(abs);
		this.bpos = 0;
		// high bit marks a negative value
		if (val < 0)
		{
			this.bpos |= 1 << 7;
		}
		this.rawData = toHex(abs, this.len);
	}

	public void setDecimal(double val, int decimals)
	{
		// The value is scaled to an integer: 2.5 with one decimal gives 25, which is one byte with
		// flag 0x01, and -2.5 gives flag 0x81.
		long abs = (long) (Math.abs(val) * Math.pow(10, decimals));
		this.len = byteLength(abs);
		this.bpos = decimals & 127;
		if (val < 0)
		{
			this.bpos |= 1 << 7;
		}
		this.rawData = toHex(abs, this.len);
	}

	public void setString(String val, int decimals)
	{
		// Decimals above 10 match no branch, so the previous value stays in place.
		if (decimals == -1)
		{
			// Text goes in as characters, not hex, and len counts chars.
			this.len = val.length();
			this.bpos = 127;
			try
			{
				this.rawData = new String(val.getBytes("UTF8"), "UTF8");
			}
			catch (Exception e)
			{
				this.rawData = val;
			}
		}
		else if (decimals == 0)
		{
			setInteger(AppUtils.parseInt(val));
		}
		else if (decimals <= 10)
		{
			setDecimal(AppUtils.parseFloat(val), decimals);
		}
	}

	void finish()
	{
		this.buf.append(toHex(this.type, 1));
		this.buf.append(toHex(this.len, 1));
		this.buf.append(toHex(this.bpos, 1));
		this.buf.append(this.rawData);
	}

	void append(String str)
	{
		this.buf.append(str);
	}

	/**
	 * A negative id skips both prefixes. The returned builder is the internal buffer, so the next
	 * begin clears it.
	 */
	public StringBuilder build(int id)
	{
		if (id > -1)
		{
			this.buf.insert(0, toHex(id, 2));
			this.buf.insert(0, computeCrc());
		}

		return this.buf;
	}

	private String toHex(long val, int len)
	{
		StringBuilder str = new StringBuilder(len * 2);
		// Writes len bytes, most significant first, with two hex digits each. Bits above len bytes
		// are dropped.
		for (int i = len - 1; i >= 0; i--)
		{
			int value = (int) (val >> (8 * i));
			str.append(String.format(Locale.US, "%02x", (byte) value));
		}
		return str.toString();
	}

	private String computeCrc()
	{
		CRC32 crc32 = new CRC32();
		crc32.update(this.buf.toString().getBytes());
		return toHex(crc32.getValue(), 4);
	}

	/**
	 * Gives the fewest bytes, from 1 to 8, that hold val: 0 gives 1 and 300 gives 2.
	 */
	private int byteLength(long val)
	{
		for (int i = 1; i < 8; i++)
		{
			if ((val >>> (8 * i)) == 0)
			{
				return i;
			}
		}
		return 8;
	}
}
