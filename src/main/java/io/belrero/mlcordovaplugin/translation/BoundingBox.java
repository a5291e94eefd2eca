/*
 * Wraps an android.graphics.Rect and writes its four edges as the integer fields left, right, top
 * and bottom of a JSON object.
 */
package io.belrero.mlcordovaplugin.translation;

import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

class BoundingBox {
    private static final String JSON_KEY_RIGHT = "right";
    private static final String JSON_KEY_LEFT = "left";
    private static final String JSON_KEY_TOP = "top";
    private static final String JSON_KEY_BOTTOM = "bottom";

    private final Rect rect;

    BoundingBox(Rect rect) {
        this.rect = rect;
    }

    /**
     * Reads the stored Rect at call time, so changes made to it after construction appear in the
     * JSON.
     */
    JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();

        json.put(JSON_KEY_LEFT, rect.left);
        json.put(JSON_KEY_RIGHT, rect.right);
        json.put(JSON_KEY_TOP, rect.top);
        json.put(JSON_KEY_BOTTOM, rect.bottom);

        return json;
    }
}
