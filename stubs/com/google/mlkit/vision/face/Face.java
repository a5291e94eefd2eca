/*
 * Stand-in for ML Kit's Face (ML Kit is not served here).
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/**
 * Unlike ML Kit's Face, this one holds only the bounding box, with no landmarks, contours or
 * angles.
 */
public class Face {

    private final Rect boundingBox;

    Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
