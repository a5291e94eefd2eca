/*
 * Wraps a Rect so that a detected region can be written as JSON with left, right, top and bottom
 * edges.
 */
package io.belrero.mlcordovaplugin.textrecognition;

import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

class BoundingBox {
    private static final String JSON_KEY_LEFT = "left";
    private static final String JSON_KEY_RIGHT = "right";
    private static final String JSON_KEY_TOP = "top";
    private static final String JSON_KEY_BOTTOM = "bottom";

    private final Rect rect;

    BoundingBox(Rect rect) {
        this.rect = rect;
    }

    /**
     * Copies the edges unchanged; the rect must not be null. For example, Rect(10, 20, 110, 70)
     * gives left 10, right 110, top 20, bottom 70.
     */
    JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(JSON_KEY_LEFT, rect.left);
        jsonObject.put(JSON_KEY_RIGHT, rect.right);
        jsonObject.put(JSON_KEY_TOP, rect.top);
        jsonObject.put(JSON_KEY_BOTTOM, rect.bottom);
        return jsonObject;
    }
}
