/*
 * Callback contract through which an operation reports a result as a string, a JSON object or a
 * JSON array, or reports a failure. Some variants take an extra keepCallback flag.
 */
package io.belrero.mlcordovaplugin;

import org.json.JSONArray;
import org.json.JSONObject;

public interface OperationCallback {
    void onSuccess();

    void onSuccess(boolean keepCallback);

    void onSuccess(String result);

    void onSuccess(JSONObject jsonObject);

    void onSuccess(JSONObject jsonObject, boolean keepCallback);

    void onSuccess(JSONArray jsonArray);

    void onFailure(Throwable ex);
}
