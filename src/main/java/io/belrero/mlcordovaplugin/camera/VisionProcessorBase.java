package io.belrero.mlcordovaplugin.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a detector on camera frames, bitmaps and ARGB_8888 buffers, and hands the results to
 * onSuccess on the main thread. A camera frame is closed when its detection ends, which lets the
 * camera deliver the next one. The latest non-empty results are kept for resultToJSON.
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {

    private static final String TAG = "VisionProcessorBase";

    protected final Context context;
    protected OnDetectListener onDetectListener;
    /**
     * Time of the last reported result, used by subclasses to throttle reports.
     */
    protected long currentTs;
    /**
     * Bitmap of the frame whose results are being handled.
     */
    protected Bitmap originalCameraImage;

    /**
     * Null until initFrameCaptureExecutor runs, which must come before runOnBackgroundThread.
     */
    private ExecutorService frameCaptureExecutor;
    /**
     * Written by stop and read from camera and listener threads, so volatile.
     */
    private volatile boolean isShutdown;
    /**
     * Read by resultToJSON on whatever thread asks, so volatile.
     */
    private volatile List<T> lastResults;

    protected VisionProcessorBase(Context context) {
        this.context = context;
    }

    protected void initFrameCaptureExecutor() {
        frameCaptureExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Work queued after stop() is dropped.
     */
    protected void runOnBackgroundThread(Runnable runnable) {
        if (!frameCaptureExecutor.isShutdown()) {
            frameCaptureExecutor.execute(runnable);
        }
    }

    protected abstract Task<List<T>> detectInImage(InputImage image);

    protected abstract void onSuccess(@NonNull List<T> results, @NonNull GraphicOverlay graphicOverlay);

    protected abstract JSONObject resultsToJSON(List<T> results, String frameImage) throws JSONException;

    @Override
    public void setOnDetectListener(OnDetectListener onDetectListener) {
        this.onDetectListener = onDetectListener;
    }

    @Override
    public void processBitmap(Bitmap bitmap, GraphicOverlay graphicOverlay) {
        detect(bitmap, 0, graphicOverlay, null);
    }

    @Override
    public void processByteBuffer(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
        // ARGB_8888 takes 4 bytes per pixel. The buffer must hold at least width*height*4 bytes;
        // 640x480 needs 1,228,800.
        Bitmap bitmap = Bitmap.createBitmap(frameMetadata.getWidth(), frameMetadata.getHeight(), Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer reads from the current position, so it is reset to 0 first.
        data.rewind();
        bitmap.copyPixelsFromBuffer(data);
        detect(bitmap, frameMetadata.getRotation(), graphicOverlay, null);
    }

    @Override
    public void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) {
        // After stop a frame is closed at once, so the camera is not left waiting on it.
        if (isShutdown) {
            image.close();
            return;
        }
        detect(image.toBitmap(), image.getImageInfo().getRotationDegrees(), graphicOverlay, image);
    }

    private void detect(Bitmap bitmap, int rotationDegrees, GraphicOverlay graphicOverlay, @Nullable ImageProxy image) {
        // Set before detection starts so onSuccess can read it.
        originalCameraImage = bitmap;
        detectInImage(InputImage.fromBitmap(bitmap, rotationDegrees))
                .addOnSuccessListener(results -> {
                    // Results arriving after stop are dropped.
                    if (!isShutdown) {
                        // An empty frame does not overwrite lastResults, so resultToJSON keeps the
                        // latest frame that had detections.
                        if (!results.isEmpty()) {
                            lastResults = results;
                        }
                        onSuccess(results, graphicOverlay);
                    }
                })
                .addOnFailureListener(e -> Log.e(TAG, "Detection failed", e))
                .addOnCompleteListener(task -> {
                    if (image != null) {
                        image.close();
                    }
                });
    }

    /**
     * The latest non-empty results as a one-element array, or an empty array when nothing was
     * detected.
     */
    @Override
    public JSONArray resultToJSON() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        if (lastResults != null) {
            // No frame image goes into this JSON.
            jsonArray.put(resultsToJSON(lastResults, null));
        }
        return jsonArray;
    }

    @Override
    public void stop() {
        // Set before shutdown, so a detection still in flight reports nothing. shutdown lets tasks
        // already queued finish.
        isShutdown = true;
        if (frameCaptureExecutor != null) {
            frameCaptureExecutor.shutdown();
        }
    }
}
