/*
 * Drives one GATT connection for a ConnectionListener, from connect to data exchange. A successful
 * connect starts service discovery. onServicesDiscovered then picks a notify characteristic and a
 * write characteristic from the service with the fixed uuid and writes the descriptor that enables
 * notifications. A successful descriptor write passes the device name to detectError. After that,
 * each successful characteristic write calls handleResponse, and notification bytes build up in
 * m_buffer until they form a well-formed message, which goes to onBytes; failures reach the
 * listener as negative codes.
 */
package com.milerel.logbook.service.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.service.bluetooth.ConnectionListener;
import com.milerel.logbook.util.Logger;
import com.milerel.protocol.ByteUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class GattCallback extends BluetoothGattCallback
{
	private final ConnectionListener m_listener;
	/**
	 * The write characteristic chosen during discovery. Being non-null also marks a completed
	 * setup, which onConnectionStateChange uses to tell a later disconnect from a failed connect.
	 */
	private BluetoothGattCharacteristic m_characteristic;
	/**
	 * Set only when the chosen characteristic has both write bits.
	 */
	private boolean m_writeNoResponseAllowed;

	/**
	 * Keeps bytes across notifications because one message may span several. It is cleared after a
	 * complete message, a failed write or clearBuffer.
	 */
	private final List<Byte> m_buffer = new ArrayList<>();

	GattCallback(ConnectionListener a_listener)
	{
		super();
		m_listener = a_listener;
	}

	BluetoothGattCharacteristic getCharacteristic()
	{
		return m_characteristic;
	}

	void clearBuffer()
	{
		m_buffer.clear();
	}

	public void resetCharacteristic()
	{
		m_characteristic = null;
	}

	boolean isWriteNoResponseAllowed()
	{
		return m_writeNoResponseAllowed;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt a_gatt, int a_status, int a_newState)
	{
		Logger.logInfo("a_status: " + a_status + ", a_newState: " + a_newState);

		if (a_status == BluetoothGatt.GATT_SUCCESS && a_newState == BluetoothProfile.STATE_CONNECTED)
		{
			if (!a_gatt.discoverServices())
				m_listener.onProgress(-12, a_status);
		} else if (m_characteristic != null) // Handling accidental disconnect
		{
			if (!AppConfig.isQuietLogging())
				Logger.logWarning("a_status: " + a_status + ", a_newState: " + a_newState);

			m_listener.onProgress(-11, a_status);
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt a_gatt, int a_status)
	{
		Logger.logInfo("a_status: " + a_status);

		if (a_status == BluetoothGatt.GATT_SUCCESS)
		{
			BluetoothGattCharacteristic notifyCharacteristic = null;

			for (BluetoothGattService service : a_gatt.getServices())
			{
				String uuid = service.getUuid().toString();

				if (uuid.equals("f000bb00-0451-4000-b000-000000000000"))
				{
					// Each matching service starts the search afresh, so when several services
					// match, the characteristics of the last one remain.
					m_characteristic = notifyCharacteristic = null;

					for (BluetoothGattCharacteristic c : service.getCharacteristics())
					{
						int properties = c.getProperties();

						// Read plus notify is tested first. A characteristic is tested for write
						// only if it is not used for notify, and hasProperty needs both write bits
						// for the first write branch, so a write-only characteristic falls to the
						// last branch.
						if (hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_READ)
								&& hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_NOTIFY))
							notifyCharacteristic = c;
						else if (hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE))
						{
							m_writeNoResponseAllowed = true;
							m_characteristic = c;
						} else if (hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_WRITE))
							m_characteristic = c;

						if (notifyCharacteristic != null && m_characteristic != null)
						{
							Logger.logInfo("Used uuid: " + uuid + ", m_writeNoResponseAllowed" + m_writeNoResponseAllowed);
							break;
						}
					}
				}
			}

			// Without both characteristics m_characteristic is cleared and the failure is reported
			// below. A missing descriptor or a rejected writeDescriptor also falls through to that
			// report, with m_characteristic still set.
			if (notifyCharacteristic != null && m_characteristic != null)
			{
				a_gatt.setCharacteristicNotification(notifyCharacteristic, true);
				// 0x2902 is the standard Client Characteristic Configuration descriptor; writing
				// ENABLE_NOTIFICATION_VALUE to it asks the remote device to send notifications.
				BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

				if (descriptor != null)
				{
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

					if (a_gatt.writeDescriptor(descriptor))
						return;
				} else
					Logger.logWarning("No BluetoothGattDescriptor in read characteristic!");
			} else
				m_characteristic = null;
		}

		Logger.logWarning("No matching service nor characteristic found!");
		m_listener.onProgress(-12, a_status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt a_gatt, BluetoothGattDescriptor a_descriptor, int a_status)
	{
		Logger.logInfo("a_status: " + a_status);

		if (a_status == BluetoothGatt.GATT_SUCCESS)
		{
			String name = a_gatt.getDevice().getName();
			m_listener.detectError(name);
		} else
			m_listener.onAlarm(-12);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt a_gatt, BluetoothGattCharacteristic a_characteristic, int a_status)
	{
		Logger.logInfo("a_status: " + a_status + ", a_characteristic: " + ByteUtil.toHexString(a_characteristic.getValue()));

		if (a_status == BluetoothGatt.GATT_SUCCESS)
			m_listener.handleResponse();
		else
		{
			m_buffer.clear();
			m_listener.onAlarm(-12);
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt a_gatt, BluetoothGattCharacteristic a_characteristic)
	{
		final byte[] received = a_characteristic.getValue();

		for (byte b : received)
			m_buffer.add(b);

		String response = ByteUtil.toHexStringFromList(m_buffer);
		Logger.logInfo("response: " + response);

		// Example: when a message arrives in two notifications, the first check fails and the
		// bytes stay in the buffer; the second notification appends the rest, and the whole buffer
		// is delivered.
		if (ByteUtil.isWellFormed(response))
		{
			m_listener.onBytes(ByteUtil.toByteArray(m_buffer));
			m_buffer.clear();
		}
	}

	/*
	 * Private methods
	 */
	private boolean hasProperty(int a_properties, int a_bits)
	{
		// Returns true when every bit set in the low 8 bits of a_bits is also set in a_properties.
		// Example: WRITE|WRITE_NO_RESPONSE is 0x0C, and properties 0x08 lack bit 2, so the result
		// is false.
		for (int i = 0; i < 8; i++)
		{
			if ((a_bits & (1 << i)) > 0 && (a_properties & (1 << i)) == 0)
				return false;
		}

		return true;
	}
}
