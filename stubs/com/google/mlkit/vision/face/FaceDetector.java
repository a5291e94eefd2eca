/*
 * Stand-in for ML Kit's FaceDetector (ML Kit's model is an Android-only native library): hands the
 * image on to Debian's OpenCV, whose frontal face Haar cascade finds the faces in its grey levels.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Unlike ML Kit, which runs its own face model, process turns the bitmap into weighted grey
 * levels, equalizes its histogram and runs OpenCV's frontal face Haar cascade on a cached thread
 * pool, giving Faces that hold only boxes.
 */
public class FaceDetector {

    private static final String CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml";
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    static {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    private final CascadeClassifier classifier = new CascadeClassifier(CASCADE);

    FaceDetector() {
    }

    public Task<List<Face>> process(InputImage image) {
        return Tasks.call(EXECUTOR, () -> detect(image.getBitmapInternal()));
    }

    /**
     * The cascade's native memory is freed when the classifier is collected.
     */
    public void close() {
    }

    private List<Face> detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] grey = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            grey[i] = (byte) ((((pixel >> 16) & 0xff) * 299 + ((pixel >> 8) & 0xff) * 587 + (pixel & 0xff) * 114) / 1000);
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC1);
        mat.put(0, 0, grey);
        Imgproc.equalizeHist(mat, mat);
        MatOfRect found = new MatOfRect();
        classifier.detectMultiScale(mat, found);
        List<Face> faces = new ArrayList<>();
        for (org.opencv.core.Rect rect : found.toArray()) {
            faces.add(new Face(new Rect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height)));
        }
        mat.release();
        found.release();
        return faces;
    }
}
