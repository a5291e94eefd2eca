/*
 * Contract for a recognizer: it runs on JSON arguments, reports through an OperationCallback, can
 * be released and reports its class name.
 */
package io.belrero.mlcordovaplugin;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

public interface Recognizer {

    void runRecognition(Context context, JSONArray args, OperationCallback callback) throws JSONException, IllegalArgumentException;

    void release();

    String getClassName();
}
