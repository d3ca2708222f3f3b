/* Stand-in for CameraKit's CameraKitEvent (camera device library): the base of the camera events. */
package com.wonderkiln.camerakit;

public class CameraKitEvent {
}
