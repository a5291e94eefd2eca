/*
 * Contract for a one-shot recognizer: runRecognition reads Cordova args and answers through the
 * callback, release frees its resources, and getClassName gives the cache key.
 */
package io.belrero.mlcordovaplugin.translation;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Recognizers caches each instance under its getClassName.
 */
public interface Recognizer {

    void runRecognition(Context context, JSONArray args, OperationCallback callback) throws JSONException, IllegalArgumentException;

    void release();

    String getClassName();
}
