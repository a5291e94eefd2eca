/*
 * Stand-in for CameraX's CameraInfoUnavailableException (the camera is a device, not available
 * here).
 */
package androidx.camera.core;

public class CameraInfoUnavailableException extends Exception {
}
