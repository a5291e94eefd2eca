package io.belrero.mlcordovaplugin.textrecognition.camera;

import org.json.JSONObject;

/**
 * Callback for detection results, called from the processor's background thread.
 */
public interface OnDetectListener {
    /**
     * Fired when detection results are ready.
     *
     * @param result detection results as JSON
     * @param frameData true when the results come from a frame capture
     */
    void onDetected(final JSONObject result, boolean frameData);
}
