/* Stand-in for Firebase ML Vision's FirebaseVisionBarcode: one detected code. */
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcode {

    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;
    private final int format;

    public FirebaseVisionBarcode(String rawValue, int format) {
        this.rawValue = rawValue;
        this.format = format;
    }

    public String getRawValue() {
        return rawValue;
    }

    public int getFormat() {
        return format;
    }
}
