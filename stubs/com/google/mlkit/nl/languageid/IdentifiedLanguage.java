/*
 * Stand-in for ML Kit's IdentifiedLanguage (ML Kit is not served here).
 */
package com.google.mlkit.nl.languageid;

public class IdentifiedLanguage {

    private final String languageTag;
    private final float confidence;

    IdentifiedLanguage(String languageTag, float confidence) {
        this.languageTag = languageTag;
        this.confidence = confidence;
    }

    public String getLanguageTag() {
        return languageTag;
    }

    public float getConfidence() {
        return confidence;
    }
}
