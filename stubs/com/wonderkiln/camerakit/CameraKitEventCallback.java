/* Stand-in for CameraKit's CameraKitEventCallback (camera device library): receives one camera event. */
package com.wonderkiln.camerakit;

public interface CameraKitEventCallback<T extends CameraKitEvent> {
    void callback(T event);
}
