/*
 * Stand-in for CameraX's ImageProxy (the camera is a device, not available here): one camera
 * frame, which the analyzer closes when it is done with it.
 */
package androidx.camera.core;

import android.graphics.Bitmap;

public interface ImageProxy extends AutoCloseable {

    int getWidth();

    int getHeight();

    ImageInfo getImageInfo();

    Bitmap toBitmap();

    @Override
    void close();
}
