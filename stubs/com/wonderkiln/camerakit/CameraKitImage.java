/* Stand-in for CameraKit's CameraKitImage (camera device library): a captured frame. */
package com.wonderkiln.camerakit;

import android.graphics.Bitmap;

public class CameraKitImage extends CameraKitEvent {

    private final Bitmap bitmap;

    /**
     * Takes a finished Bitmap, whereas CameraKit's image holds JPEG bytes and decodes them in
     * getBitmap.
     */
    public CameraKitImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
