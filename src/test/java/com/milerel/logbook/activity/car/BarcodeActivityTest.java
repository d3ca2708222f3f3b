/*
 * Checks that capturing a QR code in BarcodeActivity finishes the activity with RESULT_OK and
 * returns the reader's name and MAC as extras. The detector is given the code text before the
 * capture button is clicked. The main looper is then idled so the detection result is delivered
 * before the asserts run.
 */
package com.milerel.logbook.activity.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.milerel.logbook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Scanning the code on a reader. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeActivityTest {

    @Test
    public void scannedReaderCodeGivesItsNameAndMac() {
        BarcodeActivity scanner = Robolectric.buildActivity(BarcodeActivity.class).setup().get();
        // Set before the click so the capture has a code to report. The asserts expect its first
        // space-separated part back as the MAC, and the same part with "Ms" in front as the name.
        FirebaseVisionBarcodeDetector.showCode("001122334455 ABCDEFGHIJKLMNOPQR", FirebaseVisionBarcode.FORMAT_QR_CODE);

        scanner.findViewById(R.id.buttonCameraKitCapture).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("Ms001122334455", result.getStringExtra("com.milerel.logbook.resultName"));
        assertEquals("001122334455", result.getStringExtra("com.milerel.logbook.resultMac"));
    }
}
