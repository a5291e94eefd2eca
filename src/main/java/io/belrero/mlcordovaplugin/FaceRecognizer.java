/*
 * Detects the faces in a still image and reports their bounding boxes through an
 * OperationCallback. runRecognition reads the image from a URI or from base64 data with
 * InputImageUtils and passes it to one FaceDetector kept for the life of the instance. The result
 * JSON is built in the detector's success listener. A read error, a JSON error or a detector
 * failure goes to onFailure. A missing args[0] is the exception: it throws JSONException to the
 * caller before any callback. release closes the detector.
 */
package io.belrero.mlcordovaplugin;

import android.content.Context;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detects the faces of a still image: args[0] is an image URI, or base64 image data when args[1]
 * is true. The callback gets {faces:[{boundingBox}]}.
 */
public class FaceRecognizer implements Recognizer {

    /**
     * Built with ML Kit's default face options and reused for every runRecognition call until
     * release closes it.
     */
    private final FaceDetector faceDetector = FaceDetection.getClient();

    @Override
    public void runRecognition(Context context, JSONArray args, OperationCallback callback) throws JSONException, IllegalArgumentException {
        try {
            InputImage inputImage = InputImageUtils.getImage(context, args.getString(0), args.optBoolean(1, false));
            faceDetector.process(inputImage)
                    .addOnSuccessListener(faces -> {
                        try {
                            JSONArray facesJson = new JSONArray();
                            // An image without faces leaves the array empty, so the callback still
                            // gets {faces:[]} and not a failure.
                            for (Face face : faces) {
                                facesJson.put(new JSONObject().put("boundingBox", new BoundingBox(face.getBoundingBox()).toJsonObject()));
                            }
                            // A JSONException while building the result goes to onFailure, so the
                            // caller gets a failure callback and no exception.
                            callback.onSuccess(new JSONObject().put("faces", facesJson));
                        } catch (JSONException e) {
                            callback.onFailure(e);
                        }
                    })
                    .addOnFailureListener(callback::onFailure);
        } catch (IOException e) {
            callback.onFailure(e);
        }
    }

    @Override
    public void release() {
        faceDetector.close();
    }

    @Override
    public String getClassName() {
        return FaceRecognizer.class.getName();
    }
}
