/*
 * Registry that builds recognizers lazily by class name and caches them in a ConcurrentHashMap.
 * Concurrent lookups of one name therefore share a single instance. Only ApperyioTranslator can be
 * built; any other name makes getRecognizer throw IllegalArgumentException and leaves nothing in
 * the map.
 */
package io.belrero.mlcordovaplugin.translation;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates each recognizer once by class name and keeps it until releaseAll.
 */
public class Recognizers {

    private final ConcurrentHashMap<String, Recognizer> recognizers = new ConcurrentHashMap<>();

    public Recognizer getRecognizer(String className) {
        // computeIfAbsent runs create at most once per name; if create throws, nothing is stored
        // and the exception reaches the caller.
        return recognizers.computeIfAbsent(className, Recognizers::create);
    }

    public ApperyioTranslator getApperyioTranslator() {
        // The cast holds because create returns an ApperyioTranslator for exactly this name.
        return (ApperyioTranslator) getRecognizer(ApperyioTranslator.class.getName());
    }

    public void releaseAll() {
        // Releases each cached recognizer but leaves it in the map.
        for (Recognizer recognizer : recognizers.values()) {
            recognizer.release();
        }
    }

    private static Recognizer create(String className) {
        if (ApperyioTranslator.class.getName().equals(className)) {
            return new ApperyioTranslator();
        }
        throw new IllegalArgumentException("Recognizer type not exists");
    }
}
