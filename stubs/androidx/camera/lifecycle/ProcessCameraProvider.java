/*
 * Stand-in for CameraX's ProcessCameraProvider (the camera is a device, not available here). Its
 * camera films the image file named by the system property camera.image: while the owner of a
 * bound ImageAnalysis is started, it delivers that image about every 100 ms, the next frame only
 * after the last one was closed. Without the property, or an image it can decode, it delivers
 * nothing.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final Set<UseCase> boundUseCases = ConcurrentHashMap.newKeySet();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        // Returns a future that is already complete, unlike CameraX, whose provider becomes ready
        // only once camera initialization finishes.
        return Futures.immediateFuture(INSTANCE);
    }

    /**
     * The selector is ignored here and nothing is returned, unlike CameraX, which binds the camera
     * that matches the selector and returns it.
     */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector cameraSelector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            boundUseCases.add(useCase);
            if (useCase instanceof ImageAnalysis) {
                film(owner, (ImageAnalysis) useCase);
            }
        }
    }

    public void unbind(UseCase... useCases) {
        boundUseCases.removeAll(Arrays.asList(useCases));
    }

    public void unbindAll() {
        boundUseCases.clear();
    }

    /**
     * The stand-in camera serves every lens.
     */
    public boolean hasCamera(CameraSelector cameraSelector) throws CameraInfoUnavailableException {
        return true;
    }

    private void film(LifecycleOwner owner, ImageAnalysis analysis) {
        String imagePath = System.getProperty("camera.image");
        Bitmap frame = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        if (frame == null) {
            return;
        }
        ScheduledExecutorService camera = Executors.newSingleThreadScheduledExecutor();
        AtomicBoolean frameOpen = new AtomicBoolean();
        camera.scheduleWithFixedDelay(() -> {
            Lifecycle.State state = owner.getLifecycle().getCurrentState();
            if (!boundUseCases.contains(analysis) || state == Lifecycle.State.DESTROYED) {
                camera.shutdown();
            } else if (state.isAtLeast(Lifecycle.State.STARTED) && frameOpen.compareAndSet(false, true)) {
                analysis.deliver(new FileImageProxy(frame, () -> frameOpen.set(false)));
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    private static final class FileImageProxy implements ImageProxy {

        private final Bitmap frame;
        private final Runnable onClose;

        FileImageProxy(Bitmap frame, Runnable onClose) {
            this.frame = frame;
            this.onClose = onClose;
        }

        @Override
        public int getWidth() {
            return frame.getWidth();
        }

        @Override
        public int getHeight() {
            return frame.getHeight();
        }

        @Override
        public ImageInfo getImageInfo() {
            return () -> 0;
        }

        @Override
        public Bitmap toBitmap() {
            return frame;
        }

        @Override
        public void close() {
            onClose.run();
        }
    }
}
