package io.belrero.mlcordovaplugin;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Repository for ML kit Recognizer objects.
 */
public class Recognizers {

    private final ConcurrentHashMap<String, Recognizer> recognizers;
    private final RecognizerFactory recognizerFactory;

    public Recognizers() {
        recognizers = new ConcurrentHashMap<>();
        recognizerFactory = new RecognizerFactory();
    }

    /**
     * Get or create Recognizer by type.
     *
     * @param className Class name of Recognizer
     * @return ML kit recognizer
     */
    public Recognizer getRecognizer(String className) {
        // A cached recognizer is stored under its own getClassName, so that value must equal the
        // requested name for the cache to hit.
        Recognizer result = recognizers.get(className);
        if (result == null) {
            result = recognizerFactory.create(className);
            addRecognizer(result);
        }
        return result;
    }

    /**
     * Release all recognizers.
     */
    public void releaseAll() {
        for (Recognizer recognizer : recognizers.values()) {
            recognizer.release();
        }
    }

    /**
     * Add recognizer to repository.
     *
     * @param recognizer Recognizer object
     */
    private void addRecognizer(Recognizer recognizer) {
        recognizers.put(recognizer.getClassName(), recognizer);
    }

    private static class RecognizerFactory {

        /**
         * Only FaceRecognizer is supported. Any other non-null name makes create throw
         * IllegalArgumentException.
         */
        private static final String FACE_RECOGNIZER_TYPE = FaceRecognizer.class.getName();

        private Recognizer create(String className) {
            if (FACE_RECOGNIZER_TYPE.equals(className)) {
                return new FaceRecognizer();
            }
            throw new IllegalArgumentException("Recognizer type not exists");
        }
    }
}
