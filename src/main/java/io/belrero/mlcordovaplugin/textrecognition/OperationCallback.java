/*
 * Receives an operation's outcome. The onSuccess overloads carry nothing, JSON or a string, and
 * some can keep the JavaScript callback open; onFailure reports errors.
 */
package io.belrero.mlcordovaplugin.textrecognition;

import org.json.JSONArray;
import org.json.JSONObject;

public interface OperationCallback {
    void onSuccess(JSONObject result);
    void onSuccess(JSONObject result, boolean keepCallback);
    void onSuccess();
    void onSuccess(boolean keepCallback);
    void onSuccess(JSONArray result);
    void onSuccess(String result);
    void onFailure(Throwable error);
}
