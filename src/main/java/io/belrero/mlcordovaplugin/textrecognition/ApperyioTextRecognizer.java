/*
 * Runs ML Kit's Latin text recognizer on a single image and converts the result to JSON for the
 * plugin callback. runRecognition builds an InputImage from a URI or a base64 string, processes it
 * asynchronously, and reports either the JSON from resultToJSON or the failure through the
 * OperationCallback. Both resultToJSON overloads produce the same shape: an optional frameImage,
 * the full text, and textBlocks, each with text, boundingBox, cornerPoints and lines. They differ
 * only in where the blocks come from. release closes the recognizer client.
 */
package io.belrero.mlcordovaplugin.textrecognition;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import androidx.core.util.Pair;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApperyioTextRecognizer implements Recognizer {

    /**
     * A single client per instance, created in the constructor and reused for every image until
     * release.
     */
    private final TextRecognizer textRecognizer;
    private static final String TAG = TextRecognizer.class.getSimpleName();

    public ApperyioTextRecognizer() {
        textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    }

    @Override
    public void runRecognition(Context context, JSONArray parameters, final OperationCallback callback) throws JSONException, IllegalArgumentException {
        try {
            // Index 0 holds either a URI or base64 data, as chosen by the optional boolean at
            // index 1, which defaults to false. A missing index 0 throws JSONException to the
            // caller.
            String imagePath = parameters.getString(0);
            if (imagePath == null) throw new IllegalArgumentException("Image path is null");
            boolean base64Format = parameters.optBoolean(1, false);
            InputImage inputImage = InputImageUtils.getImage(context, imagePath, base64Format);
            // process returns at once. One of the listeners below reports to the callback later.
            textRecognizer
                    .process(inputImage)
                    .addOnSuccessListener(
                            recognizedText -> {
                                try {
                                    // Still-image recognition passes no frame image, so the output
                                    // has no frameImage key.
                                    callback.onSuccess(resultToJSON(recognizedText, null));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    callback.onFailure(e);
                                }
                            })
                    .addOnFailureListener(e -> {
                        e.printStackTrace();
                        callback.onFailure(e);
                    });
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure(e);
        }
    }

    @Override
    public String getClassName() {
        // Matches the key Recognizers caches under, which is also the name the plugin requests.
        return ApperyioTextRecognizer.class.getName();
    }

    @Override
    public void release() {
        if (textRecognizer != null)
            textRecognizer.close();
    }

    /**
     * The top-level text comes from text, but the blocks come from the caller's pairs. Each pair
     * may carry an image string stored as textBlockImage, and blocks missing from the list are
     * left out.
     */
    public static JSONObject resultToJSON(String imageFrame, Text text, List<Pair<Text.TextBlock, String>> textBlocks) throws JSONException {
        JSONArray textBlocksJson = new JSONArray();
        JSONObject textJson = new JSONObject();

        if (imageFrame != null)
            textJson.put("frameImage", imageFrame);

        textJson.put("text", text.getText());
        textJson.put("textBlocks", textBlocksJson);
        for (Pair<Text.TextBlock, String> item : textBlocks) {
            JSONObject textBlockJSON = new JSONObject();
            JSONArray elementsJson = new JSONArray();
            final Text.TextBlock block = item.first;
            final String textBlockImage = item.second;
            if (textBlockImage != null) {
                textBlockJSON.put("textBlockImage", textBlockImage);
            }


            textBlockJSON.put("text", block.getText());
            textBlockJSON.put("boundingBox", new BoundingBox(block.getBoundingBox()).toJsonObject());
            textBlockJSON.put("cornerPoints", mapPoints(block.getCornerPoints()));
            // The lines array is attached before it is filled. The object holds that same array,
            // so lines added below still appear in the output.
            textBlockJSON.put("lines", elementsJson);
            textBlocksJson.put(textBlockJSON);
            for (Text.Line line : block.getLines()) {
                JSONObject elementJSON = new JSONObject();
                elementJSON.put("text", line.getText());
                elementJSON.put("boundingBox", new BoundingBox(line.getBoundingBox()).toJsonObject());
                elementJSON.put("cornerPoints", mapPoints(line.getCornerPoints()));
                elementsJson.put(elementJSON);
            }
        }
        return textJson;
    }

    /**
     * Same output shape as the other overload, but every block of text is included and none
     * carries textBlockImage. Each block's text is also logged.
     */
    public static JSONObject resultToJSON(Text text, String imageFrame) throws JSONException {
        JSONArray textBlocksJson = new JSONArray();
        JSONObject textJson = new JSONObject();

        if (imageFrame != null)
            textJson.put("frameImage", imageFrame);

        textJson.put("text", text.getText());
        textJson.put("textBlocks", textBlocksJson);
        for (Text.TextBlock block : text.getTextBlocks()) {
            Log.d(TAG, block.getText());
            JSONObject textBlockJSON = new JSONObject();
            JSONArray elementsJson = new JSONArray();
            textBlockJSON.put("text", block.getText());
            textBlockJSON.put("boundingBox", new BoundingBox(block.getBoundingBox()).toJsonObject());
            textBlockJSON.put("cornerPoints", mapPoints(block.getCornerPoints()));
            textBlockJSON.put("lines", elementsJson);
            textBlocksJson.put(textBlockJSON);
            for (Text.Line line : block.getLines()) {
                JSONObject elementJSON = new JSONObject();
                elementJSON.put("text", line.getText());
                elementJSON.put("boundingBox", new BoundingBox(line.getBoundingBox()).toJsonObject());
                elementJSON.put("cornerPoints", mapPoints(line.getCornerPoints()));
                elementsJson.put(elementJSON);
            }
        }
        return textJson;

    }

    /**
     * A null array gives an empty JSON array, and null entries are skipped. For example, [(3,4),
     * null] becomes [{"pointX":3,"pointY":4}].
     */
    private static JSONArray mapPoints(Point[] point) throws JSONException {
        JSONArray pointArray = new JSONArray();
        if (point == null) {
            return pointArray;
        }
        for (Point p : point) {
            if (p != null) {
                JSONObject pointJson = new JSONObject();
                pointJson.put("pointX", p.x);
                pointJson.put("pointY", p.y);
                pointArray.put(pointJson);
            }
        }
        return pointArray;
    }

}
