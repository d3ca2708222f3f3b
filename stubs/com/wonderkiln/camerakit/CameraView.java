/* Stand-in for CameraKit's CameraView (the camera is a device, not rebuilt here): a plain view
   whose capture yields the frame a run hands it with setFrame, or a blank frame of its size. */
package com.wonderkiln.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraView extends FrameLayout {

    private static Bitmap frame;

    private boolean started;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The frame the camera sees from now on; null gives a blank frame */
    public static void setFrame(Bitmap bitmap) {
        frame = bitmap;
    }

    /**
     * Only marks the view as started, whereas the CameraKit view opens the camera device and
     * starts its preview here.
     */
    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** Captures the current frame; a stopped camera captures nothing */
    public void captureImage(CameraKitEventCallback<CameraKitImage> callback) {
        if (!started || callback == null) {
            return;
        }
        Bitmap bitmap = frame;
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        }
        callback.callback(new CameraKitImage(bitmap));
    }
}
