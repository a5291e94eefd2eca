/*
 * Stand-in for ML Kit's FaceDetection (ML Kit is not served here).
 */
package com.google.mlkit.vision.face;

public class FaceDetection {

    private FaceDetection() {
    }

    public static FaceDetector getClient() {
        return new FaceDetector();
    }
}
