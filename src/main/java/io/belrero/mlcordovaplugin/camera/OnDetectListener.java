/*
 * Callback that receives a detection's JSON and whether a frame was captured.
 */
package io.belrero.mlcordovaplugin.camera;

import org.json.JSONObject;

public interface OnDetectListener {
    void onDetected(JSONObject resultsJSON, boolean capturedFrame);
}
