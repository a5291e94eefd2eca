package io.belrero.mlcordovaplugin.translation;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result channel from recognizers to the caller; each call is expected to end with one success or
 * failure unless a keep-callback result keeps it open.
 */
public interface OperationCallback {

    void onSuccess();

    /**
     * keepCallback true keeps the JavaScript callback open for further results.
     */
    void onSuccess(JSONObject json, boolean keepCallback);

    void onSuccess(boolean keepCallback);

    void onSuccess(JSONObject json);

    void onSuccess(JSONArray json);

    void onSuccess(String value);

    void onFailure(Throwable th);
}
