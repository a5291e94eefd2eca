/*
 * Wraps an Android Rect and turns its four edge coordinates into a JSON object keyed left, right,
 * top and bottom.
 */
package io.belrero.mlcordovaplugin;

import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bounding box details.
 */
class BoundingBox {

    private static final String JSON_KEY_LEFT = "left";
    private static final String JSON_KEY_RIGHT = "right";
    private static final String JSON_KEY_TOP = "top";
    private static final String JSON_KEY_BOTTOM = "bottom";

    private final Rect rect;

    BoundingBox(Rect rect){
        this.rect = rect;
    }

    /** Returns the bounding box as a JSON object. */
    JSONObject toJsonObject() throws JSONException {
        // The values are edges, not sizes: Rect(10, 20, 110, 220) gives left 10, top 20, right
        // 110, bottom 220.
        JSONObject rc = new JSONObject();
        rc.put(JSON_KEY_LEFT, rect.left);
        rc.put(JSON_KEY_RIGHT, rect.right);
        rc.put(JSON_KEY_TOP, rect.top);
        rc.put(JSON_KEY_BOTTOM, rect.bottom);
        return rc;
    }
}
