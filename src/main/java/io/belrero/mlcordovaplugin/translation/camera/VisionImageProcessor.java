package io.belrero.mlcordovaplugin.translation.camera;

import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

import io.belrero.mlcordovaplugin.camera.FrameMetadata;
import io.belrero.mlcordovaplugin.camera.GraphicOverlay;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;

/** An interface to process the images with different vision detectors. */
public interface VisionImageProcessor {

  /** Processes raw image data described by the given frame metadata. */
  void processByteBuffer(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay)
      throws MlKitException;

  /** Processes an image proxy for ImageAnalysis. */
  void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay)
      throws MlKitException;

  /** Processes a bitmap image. */
  void processBitmap(Bitmap bitmap, GraphicOverlay graphicOverlay);

  /** Stops the underlying machine learning model and release resources. */
  void stop();

  /**
   * DetectorProcessorBase invokes this listener from its background thread, so receivers must move
   * UI work to the main thread themselves.
   */
  void setOnDetectListener(OnDetectListener listener);

  JSONArray resultToJSON() throws JSONException;
}
