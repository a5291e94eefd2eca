/*
 * Stand-in for ML Kit's LanguageIdentification (ML Kit is not served here).
 */
package com.google.mlkit.nl.languageid;

public class LanguageIdentification {

    private LanguageIdentification() {
    }

    public static LanguageIdentifier getClient(LanguageIdentificationOptions options) {
        return new LanguageIdentifier(options.getConfidenceThreshold());
    }
}
