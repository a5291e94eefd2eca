/*
 * Callback for one detection result as JSON, with a captured-frame flag.
 */
package io.belrero.mlcordovaplugin.translation.camera;

import org.json.JSONObject;

public interface OnDetectListener {
    void onDetected(JSONObject jsonObject, boolean capturedFrame);
}
