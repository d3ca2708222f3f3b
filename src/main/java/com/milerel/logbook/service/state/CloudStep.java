/*
 * Sends the current trip record from TripState to the server and reports the outcome to its owner
 * as a step result. tick either updates an existing cloud record or creates or updates one through
 * a TripsRequest that calls back here. onDataSent marks success for the create, update and
 * server-id operations. onDataSendFailed maps error codes to a retry, a request to drop the trip,
 * or a step failure. Both event-listener methods do nothing.
 */
package com.milerel.logbook.service.state;

import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.service.TripState;
import com.milerel.logbook.service.protocol.ResponseListener;
import com.milerel.logbook.service.request.DataSendCallback;
import com.milerel.logbook.service.request.TripsRequest;
import com.milerel.logbook.service.trip.TripSummary;
import com.milerel.logbook.util.Logger;

//------------------------------------------------------------------------------
//                         CloudStep
//------------------------------------------------------------------------------

public class CloudStep extends TripStateBase implements DataSendCallback, EventListener2 {


	public CloudStep(ReaderCallback a_owner) {
		super(a_owner);
	}

	@Override
	public void tick() {
		final TripSummary hdr = TripState.getTripRecord();
		// The plain cloud update needs both ids to be positive; every other combination goes
		// through a TripsRequest.
		if (hdr.getServerId() > 0 && hdr.getAccountId() > 0) {
			updateInCloud(hdr, this);
		} else {
			startTripUpload(hdr);
		}
	}

	@Override
	public void stop() {}

	private void startTripUpload(final TripSummary hdr) {
		Logger.logDebug("Trip id: " + hdr.getName(), ", car id: " + hdr.getCarId());
		m_state = EState.CREATE_CLOUD;
		final TripsRequest request = new TripsRequest(this);
		boolean success;

		// The trip is updated when both ids are non-zero and created otherwise. A false return
		// means the request did not start, and trip creation is postponed.
		if (hdr.getAccountId() != 0 && hdr.getServerId() != 0) {
			success = request.updateTrip(hdr);
		} else {
			success = request.createTrip(hdr);
		}

		if(!success) {
			postponeTripCreation();
		}
	}

	@Override
	public void onDataSent(final ResponseListener.Operation a_type) {
		switch (a_type) {
		case CREATE_TRIP:
		case UPDATE_TRIP:
		case GET_SERVER_ID: {
			super.succeed();
			break;
		}
		// Other operation types are ignored and leave the step pending.
		default:
			break;
		}
	}

	@Override
	public void onDataSendFailed(final ResponseListener.Operation a_type, final int a_code, final int[] a_data) {
		Logger.logDebug("a_type: " + a_type
				+ ", a_code: " + ErrorMessages.describeCode(a_code));
		switch (a_type) {
		case CREATE_TRIP: {
			// Code -7 retries through updateCurrentTrip without completing the step, so a later
			// callback still decides the result.
			if (a_code == -7) {
				updateCurrentTrip(this);
				break; // retry
			}
			if (a_code == -8 || a_code == -9) {
				// Codes -8 and -9 ask the owner to drop the trip; the step itself is not completed
				// here.
				listener.handleEvent(Event.REMOVE_OLD_TRIP, null);
			} else {
				super.fail(Logger.getCallerTag());
			}
			break;
		}
		case UPDATE_TRIP: {
			super.fail(Logger.getCallerTag());
			break;
		}
		case GET_SERVER_ID: {
			super.fail(Logger.getCallerTag());
			break;
		}
		default:
			break;
		}
	}

	@Override
	public String onDataSent(final Event arg0) {
		return null;
	}

	@Override
	public void onEvent(final Event arg0, final String arg1) {
	}
}
