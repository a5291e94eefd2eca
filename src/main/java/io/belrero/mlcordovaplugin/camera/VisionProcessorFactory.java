/*
 * Builds the VisionImageProcessor for a detection mode. A caller gets a factory from newInstance,
 * may turn the overlay off with setShowOverlay, then calls create. create passes the Cordova args
 * and the overlay flag to the processor's constructor. Any mode other than TEXT_RECOGNITION makes
 * create throw IllegalArgumentException, so an unsupported mode fails when the processor is built
 * and not later.
 */
package io.belrero.mlcordovaplugin.camera;

import android.content.Context;

import androidx.annotation.Nullable;

import io.belrero.mlcordovaplugin.DetectionMode;
import io.belrero.mlcordovaplugin.textrecognition.camera.TextRecognitionProcessor;

import org.json.JSONArray;

/**
 * Creates the image processor of a detection mode. Only TEXT_RECOGNITION has one.
 */
public class VisionProcessorFactory {

    private final Context context;
    private final DetectionMode detectionMode;
    private final JSONArray cordovaArgs;
    /**
     * Read only inside create, so setShowOverlay must come before create to affect the processor
     * it returns.
     */
    private boolean showOverlay = true;

    private VisionProcessorFactory(Context context, DetectionMode detectionMode, JSONArray cordovaArgs) {
        this.context = context;
        this.detectionMode = detectionMode;
        this.cordovaArgs = cordovaArgs;
    }

    /**
     * Null args, as the activity passes, give every processor argument its default.
     */
    public static VisionProcessorFactory newInstance(Context context, DetectionMode detectionMode, @Nullable JSONArray cordovaArgs) {
        return new VisionProcessorFactory(context, detectionMode, cordovaArgs != null ? cordovaArgs : new JSONArray());
    }

    public void setShowOverlay(boolean showOverlay) {
        this.showOverlay = showOverlay;
    }

    public VisionImageProcessor create() {
        // Each call builds a new TextRecognitionProcessor with its own recognizer, so two create
        // calls give two independent processors.
        if (detectionMode == DetectionMode.TEXT_RECOGNITION) {
            return new TextRecognitionProcessor(context, cordovaArgs, showOverlay);
        }
        throw new IllegalArgumentException("No image processor for detection mode: " + detectionMode);
    }
}
