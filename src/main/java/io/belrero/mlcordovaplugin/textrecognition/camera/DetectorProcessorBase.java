/*
 * Base for detectors with result type T. It throttles successful results and reports them as JSON
 * to the detect listener, optionally with the whole frame or each detection's crop encoded as
 * base64 or a data URL. Settings come from five consecutive positions of the Cordova argument
 * array, starting at the subclass's getBaseArgsStartIndex. onSuccess drops results that come too
 * soon, then either posts plain JSON or hands off to captureFrame, which encodes images, writes
 * the JSON to a cache file and reports it. Subclasses must implement resultsToJSON(list, frame);
 * cropping also needs extractBoundingBox and resultsToJSON(frame, pairs), which throw by default.
 */
package io.belrero.mlcordovaplugin.textrecognition.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import androidx.core.util.Pair;

import io.belrero.mlcordovaplugin.camera.GraphicOverlay;
import io.belrero.mlcordovaplugin.camera.VisionProcessorBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DetectorProcessorBase<T> extends VisionProcessorBase<T> {

    /**
     * Whether the whole frame is encoded and attached; read from the arguments with a default of
     * true.
     */
    protected boolean frameImageData;
    /**
     * Whether each detection is cropped from the frame and attached. parseArgs does not set it, so
     * it stays false unless assigned elsewhere.
     */
    protected boolean detectedImageData;
    /**
     * A Constants.FrameResultType code: 0 for raw base64, 1 for a data URL.
     */
    protected int frameImageResultType;
    protected Bitmap.CompressFormat compressFormat;
    protected int encodingType;
    protected int cameraDirection;
    protected boolean showBoundingBox;
    /**
     * Minimum milliseconds between reported results; setDelay never leaves it below 500.
     */
    private int delay;
    private FileUtil fileUtil = null;

    /**
     * Leaves all settings at Java defaults: flags false, numbers 0 and compressFormat null.
     */
    protected DetectorProcessorBase(final Context context) {
        super(context);
        super.initFrameCaptureExecutor();
    }

    protected DetectorProcessorBase(final Context context,
            final JSONArray cordovaArgs) {
        super(context);
        // Arguments are parsed before the frame capture executor is set up.
        parseArgs(cordovaArgs);
        super.initFrameCaptureExecutor();
    }

    @Override
    protected void onSuccess(final List<T> results,
            final GraphicOverlay graphicOverlay) {
        // Empty result lists are ignored and do not reset the throttle.
        if (onDetectListener != null && !results.isEmpty()) {
            final long diff = System.currentTimeMillis() - currentTs;
            // Throttle example with delay 500: after a report at 1000 ms, results at 1400 ms give
            // a diff of 400 and are dropped. Results at 1600 ms give 600, are reported, and the
            // timestamp becomes 1600.
            if (diff > delay) {
                currentTs = System.currentTimeMillis();
                // When any image data is requested, reporting goes through captureFrame. If no
                // frame bitmap is held, nothing is reported even though the timestamp has already
                // advanced.
                if (frameImageData || detectedImageData) {
                    if (originalCameraImage != null) {
                        // fire event with frame and image metadata
                        // see captureFrame and subscribe to onDetected event
                        captureFrame(results, originalCameraImage);
                    }
                } else {
                    // Without image data, the JSON is built off the UI thread and reported with
                    // frameData false. A JSONException is printed and that result is dropped.
                    super.runOnBackgroundThread(() -> {
                        try {
                            final JSONObject jsonObject = resultsToJSON(
                                    results,
                                    null);
                            onDetectListener.onDetected(jsonObject, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the JSON on a background thread. With only frame data, the whole frame goes to
     * resultsToJSON(list, frame). When detectedImageData is set, each result is cropped by its
     * bounding box and paired with its crop, and the frame string is null unless frameImageData is
     * also set. The JSON is written to the fixed cache JSON file in app-private storage, replacing
     * the previous one, before the listener receives it with frameData true.
     */
    protected void captureFrame(
            final List<T> results,
            final Bitmap origBitmap) {
        super.runOnBackgroundThread(() -> {
            final String frameBase64ImageData = frameImageData
                    ? captureFrame(origBitmap, compressFormat)
                    : null;
            try {
                JSONObject json = null;
                if (frameImageData && !detectedImageData) {
                    json = resultsToJSON(results, frameBase64ImageData);
                } else {
                    final List<Pair<T, String>> pairs = new ArrayList<>();
                    for (T result : results) {
                        final Rect boundingBox = extractBoundingBox(result);
                        final String croppedImage = captureFrame(
                                origBitmap,
                                compressFormat,
                                boundingBox);
                        pairs.add(new Pair<>(result, croppedImage));
                    }
                    json = resultsToJSON(frameBase64ImageData, pairs);
                }
                final String fileName = FileUtil.buildCacheJSONFilename();
                getFileUtil().writeToFile(json.toString(), fileName);
                onDetectListener.onDetected(json, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Request to read arguments from Input Cordova array.
     *
     * @param cordovaArgs
     */
    protected void parseArgs(final JSONArray cordovaArgs) {
        // Reads five consecutive positions from the subclass start index; the opt defaults apply
        // where an element is missing or of the wrong type. Example: from start index 2, elements
        // false, 1, 200, 1, 1 give no frame data, data URL output, a delay raised to 500, PNG and
        // camera direction 1.
        int index = getBaseArgsStartIndex();
        frameImageData = cordovaArgs.optBoolean(index++, true);
        frameImageResultType = cordovaArgs.optInt(index++, Constants.FrameResultType.BASE64_STRING);
        setDelay(cordovaArgs.optInt(index++, 500));
        encodingType = cordovaArgs.optInt(index++, 0);
        // encodingType is kept as read and is also converted into compressFormat.
        setCompressFormat(encodingType);
        cameraDirection = cordovaArgs.optInt(index++, 0);
    }

    protected JSONObject resultsToJSON(String frameBase64ImageData,
                    List<Pair<T, String>> croppedFrames)
            throws JSONException {
        // Needed only when detectedImageData is set. The default throws, so such subclasses must
        // override it together with extractBoundingBox.
        throw new UnsupportedOperationException(
                "resultsToJSON(String, List<Pair<T, String>>) is not supported by this feature");
    }

    /**
     * Extracts bounding box from result item.
     * It will be used for crop frame images.
     *
     * @param result detected item
     * @return bounding box rect
     */
    protected Rect extractBoundingBox(final T result) {
        throw new UnsupportedOperationException(
                "extractBoundingBox(T item) is not supported by this feature");
    }

    /**
     * Position in the argument array where this processor's five shared settings begin.
     */
    protected abstract int getBaseArgsStartIndex();

    protected abstract JSONObject resultsToJSON(List<T> results,
                    String frameBase64ImageData)
            throws JSONException;

    /**
     * Converts frameBitmap to requested format (base64 or data url)
     *
     * @param frameBitmap
     * @param frameCompressFormat
     *
     * @return frame encoded as base64 or represented as data url
     */
    public String captureFrame(final Bitmap frameBitmap,
            final Bitmap.CompressFormat frameCompressFormat) {
        // The bytes are encoded in the given format, while the data URL type comes from the
        // compressFormat field. captureFrame passes the field itself, so the two agree.
        final String base64 = FileUtil
                .bitmapToBase64(frameBitmap, frameCompressFormat);
        return getFileUtil().buildFrameImage(
                base64,
                frameImageResultType,
                getCompressFormat());
    }

    /**
     * Crops frameBitmap with provided boundingbox, converts to requested
     * format (base64 or data url)
     *
     * @param frameBitmap
     * @param frameCompressFormat
     * @param boundingBox
     *
     * @return cropped frame
     */
    public String captureFrame(
            final Bitmap frameBitmap,
            final Bitmap.CompressFormat frameCompressFormat,
            final Rect boundingBox
    ) {
        // Crops first, then encodes the crop the same way as a whole frame.
        final Bitmap croppedFrameBitmap = cropBitmap(frameBitmap, boundingBox);
        final String base64 = FileUtil
                .bitmapToBase64(croppedFrameBitmap, frameCompressFormat);
        return getFileUtil().buildFrameImage(
                base64,
                frameImageResultType,
                getCompressFormat());
    }

    protected void setCompressFormat(final int imageEncodingType) {
        // 1 selects PNG and any other value selects JPEG, the same rule as
        // FileUtil.bitmapToBase64(Bitmap, int).
        if (imageEncodingType != 1) {
            compressFormat = Bitmap.CompressFormat.JPEG;
        } else {
            compressFormat = Bitmap.CompressFormat.PNG;
        }
    }

    /**
     * Crops bitmap with bounding box
     *
     * @param bitmap
     * @param boundingBox
     *
     * @return cropped bitmap
     */
    public static Bitmap cropBitmap(final Bitmap bitmap,
            final Rect boundingBox) {
        // The new bitmap has the box's size, and drawing the source shifted by minus left and
        // minus top puts the box's corner at the origin. Example: box (10,20)-(110,70) gives a
        // 100x50 bitmap with the source drawn at (-10,-20). Parts of the box outside the source
        // stay unpainted.
        final Bitmap croppedBitmap = Bitmap.createBitmap(
                boundingBox.right - boundingBox.left,
                boundingBox.bottom - boundingBox.top,
                bitmap.getConfig());
        final Canvas canvas = new Canvas(croppedBitmap);
        canvas.drawBitmap(bitmap, -boundingBox.left, -boundingBox.top, null);
        return croppedBitmap;
    }

    protected void setDelay(final int frameDelayMs) {
        // Values under 500 are raised: 200 gives 500, while 800 stays 800.
        delay = Math.max(frameDelayMs, 500);
    }

    /**
     * Format used to compress frame images
     *
     * @return compress format string
     */
    public String getCompressFormat() {
        // Gives the lowercased enum name, jpeg or png, which is used as the data URL image type.
        return compressFormat.toString().toLowerCase();
    }

    protected FileUtil getFileUtil() {
        // Created on first use from the context held by the superclass, then reused.
        if (fileUtil == null) {
            fileUtil = new FileUtil(context);
        }
        return fileUtil;
    }
}
