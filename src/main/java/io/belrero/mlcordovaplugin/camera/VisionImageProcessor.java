package io.belrero.mlcordovaplugin.camera;

import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An interface to process the images with different vision detectors and custom image models.
 */
public interface VisionImageProcessor {

    /**
     * Processes a bitmap image.
     */
    void processBitmap(Bitmap bitmap, GraphicOverlay graphicOverlay);

    /**
     * Processes ByteBuffer image data, e.g. used for Camera1 live preview case.
     */
    void processByteBuffer(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay)
            throws MlKitException;

    /**
     * Processes ImageProxy image data, e.g. used for CameraX live preview case.
     */
    void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay)
            throws MlKitException;

    /**
     * Stops the underlying machine learning model and release resources.
     */
    void stop();

    /**
     * Builds a JSON form of results; declared to throw JSONException.
     */
    JSONArray resultToJSON() throws JSONException;

    /**
     * DetectorProcessorBase calls this listener from a background thread, so callers must switch
     * threads before touching views.
     */
    void setOnDetectListener(OnDetectListener onDetectListener);
}
