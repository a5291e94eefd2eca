/*
 * Caches recognizers by class name in a concurrent map. Each one is created through the factory on
 * first request and reused afterwards until releaseAll closes them.
 */
package io.belrero.mlcordovaplugin.textrecognition;

import java.util.concurrent.ConcurrentHashMap;

public class Recognizers {
    private final ConcurrentHashMap<String, Recognizer> recognizers;
    private final RecognizerFactory recognizerFactory;

    public Recognizers() {
        this.recognizers = new ConcurrentHashMap<>();
        this.recognizerFactory = new RecognizerFactory();
    }

    public Recognizer getRecognizer(String className) {
        Recognizer recognizer = recognizers.get(className);
        if (recognizer == null) {
            // The factory ignores the requested name and builds a text recognizer, which is stored
            // under its own getClassName.
            recognizer = recognizerFactory.create(className);
            addRecognizer(recognizer);
        }
        return recognizer;
    }

    public void releaseAll() {
        for (Recognizer recognizer : recognizers.values()) {
            recognizer.release();
        }
    }

    private void addRecognizer(Recognizer recognizer) {
        recognizers.put(recognizer.getClassName(), recognizer);
    }

    private static class RecognizerFactory {

        private static final String TEXT_RECOGNIZER_TYPE = ApperyioTextRecognizer.class.getName();

        /**
         * Returns a new instance on every call; caching happens only in Recognizers.
         */
        private Recognizer create(String name) {
            return new ApperyioTextRecognizer();
        }
    }

}
