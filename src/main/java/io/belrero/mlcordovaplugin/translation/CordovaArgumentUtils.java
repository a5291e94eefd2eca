/*
 * Reads a string argument from a Cordova JSONArray and returns the default (null in the
 * two-argument form) when the element is not a String. For example, the number 5 yields the
 * default rather than "5".
 */
package io.belrero.mlcordovaplugin.translation;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaArgumentUtils {
    public static String getString(JSONArray array, int index) throws JSONException {
        return getString(array, index, null);
    }

    public static String getString(JSONArray array, int index, String defaultValue)
            throws JSONException {
        // get still throws JSONException for an index past the end, so only type mismatches fall
        // back to the default.
        Object object = array.get(index);
        if (object instanceof String) {
            return (String) object;
        } else {
            return defaultValue;
        }
    }
}
