/*
 * Base class for detectors that turn ML results into JSON and report them to an OnDetectListener.
 * Reports are throttled by a delay and can carry the whole frame or one cropped image per result,
 * encoded as Base64 or as a data URL. Options come from the Cordova argument array, starting at a
 * position each subclass supplies. Frame reports run on a background thread, and their JSON is
 * also written to a cache file before the listener hears of it.
 */
package io.belrero.mlcordovaplugin.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DetectorProcessorBase<T> extends VisionProcessorBase<T> {

    protected boolean showBoundingBox;
    protected boolean frameImageData;
    protected int frameImageResultType;
    protected boolean detectedImageData;
    protected int encodingType;
    protected int cameraDirection;
    protected Bitmap.CompressFormat compressFormat;

    private int delay;

    /**
     * Created lazily by getFileUtil so that the context is only used when a frame is written.
     */
    private FileUtil fileUtil = null;

    protected DetectorProcessorBase(Context context) {
        super(context);
        super.initFrameCaptureExecutor();
    }

    protected DetectorProcessorBase(Context context, JSONArray cordovaArgs) {
        super(context);
        // parseArgs calls the abstract getBaseArgsStartIndex during construction, before subclass
        // fields are set, so implementations must return a constant.
        parseArgs(cordovaArgs);
        super.initFrameCaptureExecutor();
    }

    @Override
    protected void onSuccess(
            @NonNull List<T> results,
            @NonNull GraphicOverlay graphicOverlay) {
        // Empty results are never reported and do not advance the throttle timer.
        if (onDetectListener != null && !results.isEmpty()) {
            // With a 500 ms delay and a last report at t=1000, a result at t=1400 is dropped and
            // one at t=1600 is sent and becomes the new stamp.
            if (System.currentTimeMillis() - currentTs > delay) {
                currentTs = System.currentTimeMillis();
                if (frameImageData || detectedImageData) {
                    // If no frame is stored, nothing is sent, although the timestamp has already
                    // moved forward.
                    if (originalCameraImage != null) {
                        captureFrame(results, originalCameraImage);
                    }
                } else {
                    // Without images, the JSON is built off the main thread and reported with
                    // capturedFrame false.
                    runOnBackgroundThread(() -> {
                        try {
                            JSONObject resultsJSON = resultsToJSON(results, null);
                            onDetectListener.onDetected(resultsJSON, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        }
    }

    protected void captureFrame(List<T> results, Bitmap image) {
        runOnBackgroundThread(() -> {
            String baseImage = null;
            if (frameImageData) {
                baseImage = captureFrame(image, compressFormat);
            }
            try {
                JSONObject resultsJSON;
                // The whole frame alone goes with the plain results; otherwise each result is
                // paired with its own crop, and baseImage stays null when frameImageData is false.
                if (frameImageData && !detectedImageData) {
                    resultsJSON = resultsToJSON(results, baseImage);
                } else {
                    List<Pair<T, String>> data = new ArrayList<>();
                    for (T result : results) {
                        String detectedImage = captureFrame(image, compressFormat, extractBoundingBox(result));
                        data.add(new Pair<>(result, detectedImage));
                    }
                    resultsJSON = resultsToJSON(baseImage, data);
                }
                // Each capture replaces the same cache file before the listener is told that a
                // frame was captured.
                final String cachedJSONFileName = FileUtil.buildCacheJSONFilename();
                getFileUtil().writeToFile(resultsJSON.toString(), cachedJSONFileName);
                onDetectListener.onDetected(resultsJSON, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    protected abstract int getBaseArgsStartIndex();

    /**
     * The options take five consecutive positions from the start index; with a start of 8: frame
     * flag at 8 (default true), result type at 9, delay at 10 (default 500), encoding at 11 (0
     * JPEG, 1 PNG) and camera direction at 12.
     */
    protected void parseArgs(JSONArray cordovaArgs) {
        int argsIndex = getBaseArgsStartIndex();
        frameImageData = cordovaArgs.optBoolean(argsIndex, true);
        frameImageResultType = cordovaArgs.optInt(++argsIndex, Constants.FrameResultType.BASE64_STRING);
        setDelay(cordovaArgs.optInt(++argsIndex, 500));
        encodingType = cordovaArgs.optInt(++argsIndex, 0);
        setCompressFormat(encodingType);
        cameraDirection = cordovaArgs.optInt(++argsIndex, 0);
    }

    protected abstract JSONObject resultsToJSON(List<T> results, String base64) throws JSONException;

    /**
     * Subclasses that send per-result images must override this and extractBoundingBox, because
     * both throw by default.
     */
    protected JSONObject resultsToJSON(String base64Frame, List<Pair<T, String>> results) throws JSONException {
        throw new UnsupportedOperationException("resultsToJSON(String, List<Pair<T, String>>) is not supported by this feature");
    }

    protected Rect extractBoundingBox(T result) {
        throw new UnsupportedOperationException("extractBoundingBox(T item) is not supported by this feature");
    }

    public String captureFrame(Bitmap frameBitmap, Bitmap.CompressFormat compressFormat) {
        String base64Image = FileUtil.bitmapToBase64(frameBitmap, compressFormat);
        return getFileUtil().buildFrameImage(base64Image, frameImageResultType, getCompressFormat());
    }

    public String captureFrame(Bitmap frameBitmap, Bitmap.CompressFormat compressFormat,
                               Rect boundingBox) {
        Bitmap croppedBitmap = cropBitmap(frameBitmap, boundingBox);
        String base64Image = FileUtil.bitmapToBase64(croppedBitmap, compressFormat);
        return getFileUtil().buildFrameImage(base64Image, frameImageResultType, getCompressFormat());
    }

    protected void setCompressFormat(int encodingType) {
        if (encodingType == 1) {
            this.compressFormat = Bitmap.CompressFormat.PNG;
        } else {
            this.compressFormat = Bitmap.CompressFormat.JPEG;
        }
    }

    /**
     * Drawing at the negative offset moves the rect's corner to the origin; a rect of
     * (10,20,110,70) gives a 100x50 bitmap.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        int w = rect.right - rect.left;
        int h = rect.bottom - rect.top;
        Bitmap ret = Bitmap.createBitmap(w, h, bitmap.getConfig());
        Canvas canvas = new Canvas(ret);
        canvas.drawBitmap(bitmap, -rect.left, -rect.top, null);
        return ret;
    }

    protected void setDelay(int delay) {
        // Sets a floor of 500 ms: 200 becomes 500, while 1000 stays 1000.
        this.delay = Math.max(delay, 500);
    }

    public String getCompressFormat() {
        // Gives "jpeg" or "png", the label used inside data URLs.
        return compressFormat.toString().toLowerCase();
    }

    protected FileUtil getFileUtil() {
        if (fileUtil == null) {
            fileUtil = new FileUtil(context);
        }
        return fileUtil;
    }
}
