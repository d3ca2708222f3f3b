/*
 * Runs on the IntentService worker thread for each activity recognition update. It takes the most
 * probable detected activity and rebroadcasts its type and confidence under the action and extra
 * keys that ActivityRecognitionReceiver reads.
 */
package com.milerel.logbook.service.acitivityrecognition;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognizerService extends IntentService {

    public ActivityRecognizerService() {
		super("ActivityRecognizerService");
	}

    @Override
    protected void onHandleIntent(Intent intent)
	{
		// Returns null when the intent carries no recognition result, and then nothing is
		// broadcast.
		ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

		if (result != null) {
            List<DetectedActivity> detectedActivities = new ArrayList<>(result.getProbableActivities());
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();
			
			if (mostProbableActivity == null) {
				return;
			}
			
            for (DetectedActivity activity : detectedActivities) {
			}

            // Notify activity recognized
            Intent tx = new Intent("com.milerel.logbook.LogbookService.activity.recognized");
            // These extra keys must match the ones read in ActivityRecognitionReceiver, or the
            // receiver falls back to -1 for both values.
            tx.putExtra("com.milerel.logbook.LogbookService.activity.recognized.type", mostProbableActivity.getType()); // type
            tx.putExtra("com.milerel.logbook.LogbookService.activity.recognized.confidence", mostProbableActivity.getConfidence());
            sendBroadcast(tx);
		}
	}
}
