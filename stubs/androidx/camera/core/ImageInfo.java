/*
 * Stand-in for CameraX's ImageInfo (the camera is a device, not available here).
 */
package androidx.camera.core;

public interface ImageInfo {

    int getRotationDegrees();
}
