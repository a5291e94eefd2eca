/*
 * Stand-in for ML Kit's TextRecognition (ML Kit is not served here).
 */
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {

    private TextRecognition() {
    }

    /**
     * The options are ignored in this stub.
     */
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
