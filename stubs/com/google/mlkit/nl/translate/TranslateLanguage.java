/*
 * Stand-in for ML Kit's TranslateLanguage (ML Kit is not served here): the two-letter codes of the
 * languages that ML Kit's translation names.
 */
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TranslateLanguage {

    private static final List<String> LANGUAGES = Arrays.asList(
            "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
            "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
            "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
            "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh");

    private TranslateLanguage() {
    }

    /**
     * The code of the tag's language, or null when it can't be translated.
     */
    public static String fromLanguageTag(String languageTag) {
        String language = languageTag.split("-")[0].toLowerCase(Locale.ROOT);
        return LANGUAGES.contains(language) ? language : null;
    }

    public static List<String> getAllLanguages() {
        return LANGUAGES;
    }
}
