/*
 * Receives the activity broadcast sent by ActivityRecognizerService, logs the detected type and
 * confidence, and publishes them as a debug status with a level. It then passes both values on to
 * LogbookService.onActivityRecognized.
 */
package com.milerel.logbook.service.acitivityrecognition;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.DetectedActivity;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.ServiceStatus;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

public class ActivityRecognitionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
		{
			 return;
		}

        // Both extras default to -1 when they are absent. -1 matches no DetectedActivity constant,
        // so a broadcast without extras falls into the default branch with level 2 and is still
        // forwarded.
        int type = intent.getIntExtra("com.milerel.logbook.LogbookService.activity.recognized.type", -1);
        int confidence = intent.getIntExtra("com.milerel.logbook.LogbookService.activity.recognized.confidence", -1);

        Logger.logDebug(AppUtils.activityTypeName(type) + ", confidence: " + confidence);

		// Status level: 1 = in vehicle, 0 = other known activity, 2 = unrecognized type
		switch (type) {
			case DetectedActivity.ON_BICYCLE:
			case DetectedActivity.ON_FOOT:
			case DetectedActivity.TILTING:
			case DetectedActivity.RUNNING:
			case DetectedActivity.STILL:
			case DetectedActivity.WALKING:
            case DetectedActivity.UNKNOWN:
                ServiceStatus.setDebugStatus(AppUtils.activityTypeName(type) + ", confidence: " + confidence, 0);
				break;
			
			// Only IN_VEHICLE gets level 1; every other listed activity, UNKNOWN included, gets
			// level 0.
			case DetectedActivity.IN_VEHICLE:
                ServiceStatus.setDebugStatus(AppUtils.activityTypeName(type) + ", confidence: " + confidence, 1);
				break;
			
			default:
                ServiceStatus.setDebugStatus(AppUtils.activityTypeName(type) + ", confidence: " + confidence, 2);
				break;
		}

        // Runs after the status update, whichever branch was taken.
        LogbookService.onActivityRecognized(type, confidence);
	}
}
