/* Stand-in for Firebase ML Vision's barcode detector (the camera is a device, not rebuilt here): it
   "sees" in a frame the codes a run hands it with showCode, and finds nothing otherwise. */
package com.google.firebase.ml.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionBarcodeDetector {

    private static final List<FirebaseVisionBarcode> shownCodes = new ArrayList<>();

    private final FirebaseVisionBarcodeDetectorOptions options;

    public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        this.options = options;
    }

    /** Puts a code of the given format in front of the camera for the next detection */
    public static synchronized void showCode(String rawValue, int format) {
        shownCodes.add(new FirebaseVisionBarcode(rawValue, format));
    }

    /** Finds the shown codes whose format the options ask for; each code is seen once */
    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        List<FirebaseVisionBarcode> found = new ArrayList<>();
        synchronized (FirebaseVisionBarcodeDetector.class) {
            for (FirebaseVisionBarcode code : shownCodes) {
                // Unlike the real detector, which reads the frame's pixels, this stub ignores the
                // image's content and reports only the codes queued with showCode.
                if (options == null || (options.getFormats() & code.getFormat()) != 0) {
                    found.add(code);
                }
            }
            shownCodes.clear();
        }
        if (image == null || image.getBitmap() == null) {
            return Tasks.forException(new IllegalArgumentException("No image"));
        }
        return Tasks.forResult(found);
    }
}
