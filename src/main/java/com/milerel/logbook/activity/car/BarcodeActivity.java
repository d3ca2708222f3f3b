/*
 * Captures a single camera still, shows it as a preview, runs Firebase ML Kit barcode detection on
 * it and returns the identifiers it finds to the calling activity. Tapping capture disables the
 * button, CameraListener hands the bitmap to scanImage, and detection reports to handleBarcodes or
 * handleError. A matching code finishes the activity with result extras; otherwise a snackbar is
 * shown and the Debouncer timeout restores the finder and re-enables capture. Every view change
 * goes through runOnUiThread so that it runs on the main thread.
 */
package com.milerel.logbook.activity.car;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.BaseActivity;
import com.milerel.logbook.util.Debouncer;
import com.milerel.logbook.util.Logger;
import com.wonderkiln.camerakit.CameraKitEventCallback;
import com.wonderkiln.camerakit.CameraKitImage;
import com.wonderkiln.camerakit.CameraView;

import java.util.List;

/**
 * QR Code scanner activity
 */

public class BarcodeActivity
        extends BaseActivity
        implements Debouncer.TimeoutListener
{

    private LinearLayout finderLayout = null;
    private CameraView cameraView = null;
    private LinearLayout previewLayout = null;
    private AppCompatImageView previewImage = null;
    private AppCompatImageButton captureButton = null;
    /**
     * Fires onTimeout on this activity after the delay given to schedule; this is the only path
     * that re-enables capture after a failed or unmatched scan.
     */
    private final Debouncer timeoutTimer = new Debouncer(this);

    /* Activity lifecycle */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.title_barcode_scanner));
        }

        finderLayout = (LinearLayout) findViewById(R.id.layoutFinder);
        cameraView = (CameraView) findViewById(R.id.cameraKitView);

        previewLayout = (LinearLayout) findViewById(R.id.layoutPreview);
        previewImage = (AppCompatImageView) findViewById(R.id.imagePreview);

        captureButton = (AppCompatImageButton) findViewById(R.id.buttonCameraKitCapture);
        captureButton.setOnClickListener(new CaptureClickListener());

        showToast(loadString(R.string.qr_scanning_hint));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        GoogleAnalytics.getInstance((Context) this).reportActivityStart(this);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        GoogleAnalytics.getInstance((Context) this).reportActivityStart(this);

        // The camera runs only between onResume and onPause, so captureImage can be used only
        // while the activity is in the foreground.
        cameraView.start();
    }

    @Override
    protected void onPause()
    {
        // The camera is stopped before super.onPause so it is released before the activity leaves
        // the foreground.
        cameraView.stop();

        super.onPause();
        GoogleAnalytics.getInstance((Context) this).reportActivityStop(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        GoogleAnalytics.getInstance((Context) this).reportActivityStop(this);
    }


    /* Timer listener */

    @Override
    public void onTimeout(int timerId)
    {
        // timerId is ignored because this activity schedules only one timer; a null bitmap makes
        // PreviewRunnable return to finder mode and re-enable capture.
        runOnUiThread(new PreviewRunnable(null));
    }


    /* QR Code scanning */

    /**
     * Obtains and scans the image from the camera
     * @param imageData Image to scan
     */
    private void scanImage(Bitmap imageData) {

        /* Show preview */
        runOnUiThread(new PreviewRunnable(imageData));

        /* Create firebase vision image */
        FirebaseVisionImage visionImage = FirebaseVisionImage.fromBitmap(imageData);

        /* Create options */
        FirebaseVisionBarcodeDetectorOptions options = new FirebaseVisionBarcodeDetectorOptions.Builder().setBarcodeFormats(2, 1, 256).build();

        /* Scan for barcode */
        FirebaseVision.getInstance().getVisionBarcodeDetector(options).detectInImage(visionImage)
                .addOnSuccessListener((OnSuccessListener<List<FirebaseVisionBarcode>>) barcodes -> handleBarcodes(barcodes))
                .addOnFailureListener((OnFailureListener) e -> handleError(e));
    }


    /**
     * Scans the barcodes in order and acts on the first raw value that matches one of two
     * space-separated shapes. An empty list, null values or no match all fall through to the retry
     * path below.
     */
    private void handleBarcodes(List<FirebaseVisionBarcode> barcodes) {

        for (FirebaseVisionBarcode barcode: barcodes) {

            Logger.logDebug("QR CODE: " + barcode.getRawValue());

            /* Test for a two-part code carrying the MAC */
            String value = barcode.getRawValue();
            if (value != null) {
                String[] strs = value.split(" ");
                // For example "AABBCCDDEEFF" followed by a space and an 18-character part splits
                // into lengths 12 and 18, which gives the name "Ms" plus the first part, an empty
                // IMEI and the first part as the MAC.
                if (strs.length == 2 && strs[0].length() == 12 && strs[1].length() == 18) {

                    runOnUiThread(new ResultRunnable("Ms" + strs[0], "", strs[0]));
                    // Returning here keeps later barcodes from being handled and keeps the retry
                    // timer from being scheduled after a result was sent.
                    return;
                }

                /* Test for a three-part code carrying the IMEI */
                strs = value.split(" ");
                // Needs three parts, the first 15 characters and the second 18, while the third
                // can be any length; the first part becomes the IMEI and the MAC is left empty.
                if (strs.length == 3 && strs[0].length() == 15 && strs[1].length() == 18) {

                    /* T.31 */
                    runOnUiThread(new ResultRunnable("T.31", strs[0], ""));
                    return;
                }
            }
        }

        /* Barcode not found - retry */

        runOnUiThread(new ErrorRunnable(loadString(R.string.qr_code_not_detected)));

        /* Schedule capture button re-enabling */
        timeoutTimer.schedule(3000);
    }


    /**
     * Detection failure takes the same recovery path as a scan with no match: an error message,
     * then the timer that restores the finder.
     */
    private void handleError(Exception e) {

        Logger.logDebug("ERROR: " + e.getLocalizedMessage());

        /* Scanning failed : retry */

        runOnUiThread(new ErrorRunnable(loadString(R.string.qr_scanning_failed)));

        /* Schedule capture button re-enabling */
        timeoutTimer.schedule(3000);
    }


    private void setCaptureEnabled(Boolean enabled) {
        captureButton.setEnabled(enabled);
    }


    /* Event Listeners */

    /**
     * Click listener for the capture button
     */
    private class CaptureClickListener
            implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Disabling the button first stops a second capture from starting while a scan is
            // still pending; it is enabled again only when the timeout resets the preview.
            setCaptureEnabled(false);
            cameraView.captureImage(new CameraListener());
        }
    }

    private class CameraListener
            implements CameraKitEventCallback<CameraKitImage>
    {
        @Override
        public void callback(CameraKitImage capturedImage)
        {
            scanImage(capturedImage.getBitmap());
        }
    }





    /* Runnables */

    private class PreviewRunnable
            implements Runnable
    {
        private Bitmap bitmap;

        PreviewRunnable(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void run()
        {
            // A null bitmap means reset: the finder comes back and capture is allowed again; a
            // bitmap hides the finder and shows the captured frame.
            if (bitmap == null) {

                previewLayout.setVisibility(View.GONE);
                finderLayout.setVisibility(View.VISIBLE);
                setCaptureEnabled(true);

            } else {

                previewImage.setImageBitmap(bitmap);
                previewLayout.setVisibility(View.VISIBLE);
                finderLayout.setVisibility(View.GONE);
            }
        }
    };


    /**
     * Holds the parsed identifiers; one of imei or mac is always an empty string, depending on
     * which code shape matched.
     */
    private class ResultRunnable
            implements Runnable
    {
        private final String name;
        private final String imei;
        private final String mac;

        ResultRunnable(String name, String imei, String mac) {
            this.name = name;
            this.imei = imei;
            this.mac = mac;
        }

        @Override
        public void run()
        {
            Intent intent = new Intent();
            // These extra keys are what the calling activity reads from the result intent.
            intent.putExtra("com.milerel.logbook.resultName", name);
            intent.putExtra("com.milerel.logbook.resultImei", imei);
            intent.putExtra("com.milerel.logbook.resultMac", mac);
            setResult(RESULT_OK, intent);
            // Finishing here returns RESULT_OK with the extras, so a successful scan never
            // re-enables capture.
            finish();
        }
    }


    private class ErrorRunnable
            implements Runnable
    {
        private String message;

        ErrorRunnable(String message) {
            this.message = message;
        }

        @Override
        public void run()
        {
            // The snackbar is anchored to the layout's rootView, so that id must exist in
            // activity_barcode.
            showSnackbar(findViewById(R.id.rootView), message);
        }
    }

}
