package io.belrero.mlcordovaplugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each onSuccess overload carries one kind of result, and onFailure carries the error.
 */
public interface OperationCallback {
    void onSuccess();

    void onSuccess(boolean result);

    void onSuccess(String inputImage);

    void onSuccess(JSONObject jsonObject);

    void onSuccess(JSONObject jsonObject, boolean saveImage);

    void onSuccess(JSONArray jsonArray);

    void onFailure(Throwable ex);
}
