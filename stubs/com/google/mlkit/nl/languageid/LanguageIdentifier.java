/*
 * Stand-in for ML Kit's LanguageIdentifier (ML Kit's model is not served here): hands the text on
 * to the optimaize language-detector. Languages under the confidence threshold are left out, and
 * "und" stands for no language.
 */
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LanguageIdentifier {

    private static LanguageDetector detector;

    private final float confidenceThreshold;

    LanguageIdentifier(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
    }

    /**
     * The most likely language, or "und".
     */
    public Task<String> identifyLanguage(String text) {
        // The work runs on the caller's thread and the task is complete when it is returned,
        // unlike ML Kit, which identifies in the background.
        try {
            List<IdentifiedLanguage> languages = identify(text);
            return Tasks.forResult(languages.isEmpty() ? "und" : languages.get(0).getLanguageTag());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * The languages, most likely first.
     */
    public Task<List<IdentifiedLanguage>> identifyPossibleLanguages(String text) {
        try {
            return Tasks.forResult(identify(text));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Does nothing here, while ML Kit's close releases the identifier's resources.
     */
    public void close() {
    }

    private List<IdentifiedLanguage> identify(String text) throws IOException {
        List<IdentifiedLanguage> languages = new ArrayList<>();
        for (DetectedLanguage language : getDetector().getProbabilities(CommonTextObjectFactories.forDetectingShortCleanText().forText(text))) {
            if (language.getProbability() >= confidenceThreshold) {
                languages.add(new IdentifiedLanguage(language.getLocale().toString(), (float) language.getProbability()));
            }
        }
        return languages;
    }

    private static synchronized LanguageDetector getDetector() throws IOException {
        if (detector == null) {
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                    .build();
        }
        return detector;
    }
}
