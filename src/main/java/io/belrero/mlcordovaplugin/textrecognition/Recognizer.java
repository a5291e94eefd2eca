package io.belrero.mlcordovaplugin.textrecognition;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Recognizers are cached by getClassName, so that value must be the same key callers pass to
 * Recognizers.getRecognizer.
 */
public interface Recognizer {
    /**
     * @param context App context
     * @param jsonArray Input list of arguments
     * @param callback Operation callback, that should be notified about the
     *                 operation execution result.
     */
    void runRecognition(Context context, JSONArray jsonArray, final OperationCallback callback) throws JSONException, IllegalArgumentException;

    /**
     * @return the corresponding recognizer class name
     */
    String getClassName();

    /**
     * release all acquired resources
     */
    void release();
}
