/*
 * Stand-in for ML Kit's LanguageIdentificationOptions (ML Kit is not served here).
 */
package com.google.mlkit.nl.languageid;

public class LanguageIdentificationOptions {

    private final float confidenceThreshold;

    private LanguageIdentificationOptions(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
    }

    float getConfidenceThreshold() {
        return confidenceThreshold;
    }

    public static class Builder {

        /**
         * Both identifier calls use this default here, while ML Kit's identifyPossibleLanguages
         * defaults to 0.01.
         */
        private float confidenceThreshold = 0.5f;

        public Builder setConfidenceThreshold(float confidenceThreshold) {
            this.confidenceThreshold = confidenceThreshold;
            return this;
        }

        public LanguageIdentificationOptions build() {
            return new LanguageIdentificationOptions(confidenceThreshold);
        }
    }
}
