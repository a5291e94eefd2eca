/*
 * Stand-in for CameraX's Preview (the camera is a device, not available here): it shows nothing.
 */
package androidx.camera.core;

public final class Preview extends UseCase {

    private Preview() {
    }

    /**
     * This does nothing here. CameraX streams the preview to this provider.
     */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public interface SurfaceProvider {
    }

    public static final class Builder {

        public Preview build() {
            return new Preview();
        }
    }
}
