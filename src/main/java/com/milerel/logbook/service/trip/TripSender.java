/*
 * Sends the current trip's pending OBD data, then its GPS data, through a DataSendRequest and
 * reports the outcome to a listener. tryResend starts a send. onDataSent trims what was sent and
 * chains the GPS send after OBD. onDataSendFailed handles error code 2001 by deleting the failed
 * packets when few enough failed. Identical failure lists are counted in SettingsStore, and enough
 * of them in a row deletes the trip database.
 */
package com.milerel.logbook.service.trip;

import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.SettingsStore;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;
import com.milerel.logbook.service.request.DataSendCallback;
import com.milerel.logbook.service.request.DataSendRequest;
import com.milerel.logbook.util.Logger;

import java.util.List;

public class TripSender implements DataSendCallback
{
	private final TripSenderListener listener;
	private final DataSendRequest sender;

	public interface TripSenderListener
	{
		public void onFinished();

		public void onFailure(int errorCode);
	}

	public TripSender(final TripSenderListener listener)
	{
		this.listener = listener;
		this.sender = new DataSendRequest(this, LogbookService.getInstance());
	}

	public boolean tryResend(int newStartId)
	{
		int oldStartId = TripState.getTripDetector().getObdCount();
		// Number of OBD entries to send: 50 stored and newStartId 20 give 30. Zero or less falls
		// back to GPS, and with no GPS to failure -6.
		int curStartId = oldStartId - newStartId;
		if (curStartId > 0)
		{
			return this.sender.sendObdData(curStartId);
		}
		else if (TripState.getTripDetector().getGpsCount() > 0)
		{
			return this.sender.sendGpsData();
		}
		else
		{
			this.listener.onFailure(-6);
			return false;
		}
	}

	@Override
	public void onDataSent(Operation type)
	{
		if (type == Operation.SEND_OBD_DATA)
		{
			TripState.getTripDetector().trimObd();
			// The chained GPS send reports back through this method again, so onFinished fires
			// once both parts are done.
			if (TripState.getTripDetector().getGpsCount() > 0)
			{
				this.sender.clearBusy();
				this.sender.sendGpsData();
				return;
			}
		}
		else if (type == Operation.SEND_GPS_DATA)
		{
			TripState.getTripDetector().trimGps();
		}

		this.sender.clearBusy();
		this.listener.onFinished();
	}

	@Override
	public void onDataSendFailed(Operation type, int errorCode, int[] errorList)
	{
		Logger.logDebug("a_type: " + type + ", a_code: " + errorCode);
		// Any other code fails at once. With 2001, errorList is read as indices into the sent
		// list.
		if (errorCode == 2001)
		{
			if (handleBadPackets(errorList))
			{
				this.sender.clearBusy();
				this.listener.onFailure(errorCode);
			}
			else
			{
				List<String> sent = null;
				if (type == Operation.SEND_OBD_DATA)
				{
					sent = TripState.getTripDetector().readObdTimes();
				}
				else if (type == Operation.SEND_GPS_DATA)
				{
					sent = TripState.getTripDetector().readGpsTimes();
				}

				if (sent != null)
				{
					int originalLen = sent.size();
					// remove good packets
					for (int i = originalLen - 1; i >= 0; i--)
					{
						boolean removeIt = true;
						for (int j = 0; j < errorList.length; j++)
						{
							if (i == errorList[j])
							{
								removeIt = false;
								// mark it to avoid duplicates
								errorList[j] = -1;
								break;
							}
						}
						if (removeIt)
						{
							sent.remove(i);
						}
					}

					// The share that failed: 2 of 100 gives 0.02, so deletion goes ahead. 3 of 40
					// gives 0.075 with at least 30 sent, so nothing is deleted and the send fails.
					float errRate = (float) sent.size() / originalLen;
					// remove bad packets now, only if fewer than 30 packets were sent or under 5% of them failed
					boolean sync = originalLen < 30 || errRate < 0.05f;
					// Stops at the first delete that returns false, which also turns the outcome
					// into a failure.
					for (int i = sent.size() - 1; sync && i >= 0; i--)
					{
						String item = sent.get(i);
						if (type == Operation.SEND_OBD_DATA)
						{
							Logger.logDebug("Removed OBD ux: " + item);
							sync = TripState.getTripDetector().deleteObd(item);
						}
						else if (type == Operation.SEND_GPS_DATA)
						{
							Logger.logDebug("Removed GPS ux: " + item);
							sync = TripState.getTripDetector().deleteGps(item);
						}
					}

					if (sync)
					{
						// Handled as a success, so sent data is trimmed and any GPS follow-up
						// starts.
						onDataSent(type);
						return;
					}
					else
					{
						Logger.logWarning("TOO MANY ERROR PACKAGES, WKBF FORMAT BROKEN !!!");
					}
				}
				this.sender.clearBusy();
				this.listener.onFailure(errorCode);
			}
		}
		else
		{
			this.sender.clearBusy();
			this.listener.onFailure(errorCode);
		}
	}

	/**
	 * The error list becomes text, so 3 and 7 give "3,7,". A different text than last time resets
	 * the counter to 0 and saves the text and database name. Each repeat raises the counter, so
	 * the sixth identical report in a row resets all three and returns true. If the active
	 * database has the saved name, that report also detaches and deletes it.
	 */
	private boolean handleBadPackets(int[] errorList)
	{
		String tripDbStr = "";
		if (TripState.isTripDetectorActive())
		{
			tripDbStr = TripState.getTripDetector().getDbName();
		}

		StringBuilder builder = new StringBuilder();
		for (int errorPacket : errorList)
		{
			builder.append(errorPacket);
			builder.append(",");
		}

		Logger.logDebug("Trip db: " + tripDbStr + ", badList: " + builder);

		String language = "";
		String s = SettingsStore.getLanguage();
		if (builder.toString().equals(s))
		{
			int carId = SettingsStore.getCarId() + 1;
			if (carId >= 5)
			{
				LogbookService logbookService = LogbookService.getInstance();
				if (logbookService != null)
				{
					if (TripState.isTripDetectorActive() && tripDbStr.equals(SettingsStore.getTripName()))
					{
						Logger.logDebug("Trip db deleted: " + tripDbStr);
						TripState.setTripDetector((TripDatabase) null);
						TripDatabase tripDb = new TripDatabase();
						if (tripDb.openDatabase(logbookService.getContext(), tripDbStr))
						{
							tripDb.delete(logbookService.getContext());
						}
					}
				}
				// reset
				SettingsStore.saveCarId(0);
				SettingsStore.saveLanguage(language);
				SettingsStore.saveTripName(language);
				return true;
			}
			else
			{
				SettingsStore.saveCarId(carId);
			}
		}
		else
		{
			SettingsStore.saveCarId(0);
			SettingsStore.saveLanguage(builder.toString());
			SettingsStore.saveTripName(tripDbStr);
		}

		return false;
	}
}
