/*
 * Reads string arguments from a Cordova argument array.
 */
package io.belrero.mlcordovaplugin.textrecognition;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaArgumentUtils {

    public static String getString(JSONArray json, int index) throws JSONException {
        return getString(json, index, null);
    }

    /**
     * Any value that is not a string, such as the number 5, yields fallback. An index past the end
     * throws JSONException from get.
     */
    public static String getString(JSONArray json, int index, String fallback) throws JSONException {
        final Object param = json.get(index);
        return (param instanceof String) ? (String)param : fallback;
    }
}
