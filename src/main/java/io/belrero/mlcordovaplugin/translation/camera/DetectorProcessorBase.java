/*
 * Base for detectors that turn a non-empty, throttled list of results into JSON and hand it to
 * onDetectListener. Depending on parsed flags, the JSON may include the whole frame image,
 * per-result crops taken from bounding boxes, or no image. The work runs on the superclass's
 * background thread. Image results are also written to a fixed cache file and reported with
 * capturedFrame set to true. Subclasses supply the argument start index and the JSON builders;
 * crop support also needs extractBoundingBox and the paired resultsToJSON.
 */
package io.belrero.mlcordovaplugin.translation.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import androidx.core.util.Pair;

import io.belrero.mlcordovaplugin.camera.GraphicOverlay;
import io.belrero.mlcordovaplugin.camera.VisionProcessorBase;
import io.belrero.mlcordovaplugin.translation.camera.Constants.FrameResultType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DetectorProcessorBase<T> extends VisionProcessorBase<T> {

    /**
     * Whether the whole frame is encoded into the result; parseArgs defaults it to true.
     */
    protected boolean frameImageData;

    protected int frameImageResultType;

    /**
     * parseArgs leaves this untouched, so it is false unless a subclass sets it; when true, each
     * result is paired with a crop of its bounding box.
     */
    protected boolean detectedImageData;

    protected boolean showBoundingBox;

    /**
     * Minimum milliseconds between emitted results; setDelay keeps it at 500 or more.
     */
    private int delay;
    protected int encodingType;
    protected int cameraDirection;
    protected Bitmap.CompressFormat compressFormat;
    private FileUtil fileUtil = null;

    /**
     * Skips parseArgs, so flags, delay and compressFormat keep their Java defaults.
     */
    protected DetectorProcessorBase(Context context) {
        super(context);
        super.initFrameCaptureExecutor();
    }

    protected DetectorProcessorBase(Context context, JSONArray args) {
        super(context);
        // parseArgs calls the abstract getBaseArgsStartIndex during construction, before subclass
        // fields are initialised, so implementations must not rely on their own instance fields.
        parseArgs(args);
        super.initFrameCaptureExecutor();
    }

    /**
     * frameImage is null when no frame was captured.
     */
    protected abstract JSONObject resultsToJSON(List<T> results, String frameImage) throws JSONException;

    @Override
    protected void onSuccess(List<T> results, GraphicOverlay graphicOverlay) {
        if (onDetectListener != null) {
            if (!results.isEmpty()) {
                // Throttle: with a 500 ms delay and the last emission at t=1000, a result at 1400
                // is dropped (400 <= 500) and one at 1600 is emitted.
                if (System.currentTimeMillis() - currentTs <= delay) {
                    // do nothing
                    return;
                }
                // The timestamp advances before any work starts, even if no frame bitmap turns out
                // to be available.
                currentTs = System.currentTimeMillis();

                if (frameImageData || detectedImageData) {
                    if (originalCameraImage != null) {
                        captureFrame(results, originalCameraImage);
                    }

                } else {
                    // No image was requested, so the JSON is built without a frame and reported
                    // with capturedFrame false.
                    super.runOnBackgroundThread(() -> {
                        try {
                            JSONObject responseData = resultsToJSON(results, null);
                            onDetectListener.onDetected(responseData, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        }
    }

    /**
     * With only frameImageData set, the whole frame goes to resultsToJSON(results, frame).
     * Otherwise each result is cropped to its box and paired with that crop, and the frame string
     * is null unless frameImageData is set.
     */
    protected void captureFrame(List<T> results, final Bitmap bitmap) {
        super.runOnBackgroundThread(() -> {
            String base64Frame = null;
            if (frameImageData) {
                base64Frame = captureFrame(bitmap, compressFormat);
            }
            try {
                JSONObject responseData;
                if (frameImageData && !detectedImageData) {
                    responseData = resultsToJSON(results, base64Frame);
                } else {
                    List<Pair<T, String>> results2data = new ArrayList<>();
                    for (T result : results) {
                        Rect box = extractBoundingBox(result);
                        String frameImg = captureFrame(bitmap, compressFormat, box);
                        results2data.add(new Pair<>(result, frameImg));
                    }
                    responseData = resultsToJSON(base64Frame, results2data);
                }

                // keep a copy of the JSON result in the cache file
                String cacheFileName = FileUtil.buildCacheJSONFilename();
                // The fixed name means each capture overwrites the last one. The fragment forwards
                // only the capturedFrame flag for these results, so the JSON is read back from
                // this file.
                getFileUtil().writeToFile(responseData.toString(), cacheFileName);
                onDetectListener.onDetected(responseData, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    protected JSONObject resultsToJSON(String base64Frame, List<Pair<T, String>> results2data) throws JSONException {
        // Crop mode reaches this default and throws unless a subclass overrides it, together with
        // extractBoundingBox.
        throw new UnsupportedOperationException("resultsToJSON(String, List<Pair<T, String>>) is not supported by this feature");
    }

    protected Rect extractBoundingBox(T result) {
        throw new UnsupportedOperationException("extractBoundingBox(T item) is not supported by this feature");
    }

    protected void parseArgs(JSONArray args) {
        // Reads five consecutive positions from the subclass's start index: frame flag (default
        // true), result type (default base64), delay (default 500), encoding (0 JPEG, 1 PNG) and
        // camera direction (default 0).
        int startIndex = getBaseArgsStartIndex();
        frameImageData = args.optBoolean(startIndex++, true);
        frameImageResultType = args.optInt(startIndex++, FrameResultType.BASE64_STRING);
        setDelay(args.optInt(startIndex++, 500));
        encodingType = args.optInt(startIndex++, 0);
        setCompressFormat(encodingType);
        cameraDirection = args.optInt(startIndex++,0);
    }

    protected abstract int getBaseArgsStartIndex();


    // region Frame support

    public String captureFrame(Bitmap bitmap, Bitmap.CompressFormat format) {
        // Encodes in the given format, but the data-URL subtype always comes from compressFormat.
        String base64frame = FileUtil.bitmapToBase64(bitmap, format);
        return getFileUtil().buildFrameImage(base64frame, frameImageResultType, getCompressFormat());
    }

    public String captureFrame(Bitmap bitmap, final Bitmap.CompressFormat format, Rect boundingBox) {
        Bitmap croppedBitmap = cropBitmap(bitmap, boundingBox);
        String base64frame = FileUtil.bitmapToBase64(croppedBitmap, format);
        return getFileUtil().buildFrameImage(base64frame, frameImageResultType, getCompressFormat());
    }

    protected void setCompressFormat(int encodingType) {
        // 1 selects PNG, and 0 or any other value selects JPEG.
        switch (encodingType) {
            case 1:
                compressFormat = Bitmap.CompressFormat.PNG;
                break;
            case 0:
            default:
                compressFormat = Bitmap.CompressFormat.JPEG;
                break;
        }
    }

    public static Bitmap cropBitmap(Bitmap bitmapSrc, Rect rectNew) {
        // The new bitmap is the rectangle's size, and drawing the source at (-left, -top) puts the
        // rectangle's corner at the origin. For example, rect (10,20,110,70) gives a 100x50
        // bitmap. A zero or negative width or height makes createBitmap throw.
        Bitmap bitmapNew = Bitmap.createBitmap(rectNew.right - rectNew.left, rectNew.bottom - rectNew.top, bitmapSrc.getConfig());
        Canvas canvas = new Canvas(bitmapNew);
        canvas.drawBitmap(bitmapSrc, -rectNew.left, -rectNew.top, null);
        return bitmapNew;
    }
    // endregion

    protected void setDelay(int delay) {
        // Raises values below 500 to 500: 200 becomes 500, and 1000 stays 1000.
        this.delay = Math.max(delay, 500);
    }

    public String getCompressFormat() {
        // Gives "jpeg" or "png", used as the image subtype in data URLs.
        return compressFormat.toString().toLowerCase();
    }

    protected FileUtil getFileUtil() {
        // Created on first use from the superclass's context and reused after that.
        if (fileUtil == null) {
            fileUtil = new FileUtil(context);
        }
        return fileUtil;
    }

}
