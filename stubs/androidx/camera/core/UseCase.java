/*
 * Stand-in for CameraX's UseCase (the camera is a device, not available here).
 */
package androidx.camera.core;

public abstract class UseCase {
}
