/*
 * Stand-in for CameraX's ImageAnalysis (the camera is a device, not available here): hands each
 * frame that the stand-in camera delivers to the analyzer on its executor.
 */
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {

    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /**
     * Called by the stand-in camera; a frame with no analyzer is closed at once.
     */
    public void deliver(ImageProxy image) {
        if (analyzer == null) {
            image.close();
        } else {
            executor.execute(() -> analyzer.analyze(image));
        }
    }

    public interface Analyzer {

        void analyze(ImageProxy image);
    }

    public static final class Builder {

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
