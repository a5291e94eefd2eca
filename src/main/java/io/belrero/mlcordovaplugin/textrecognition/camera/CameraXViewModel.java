/*
 * Keeps the CameraX provider, the Cordova argument array and an overlay flag in an
 * AndroidViewModel, so they outlive the fragment's view. The provider is fetched once, on the
 * first getProcessCameraProvider call, and is published through LiveData on the main thread.
 */
package io.belrero.mlcordovaplugin.textrecognition.camera;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;

public final class CameraXViewModel extends AndroidViewModel {

    private static final String TAG = "CameraXViewModel";
    private MutableLiveData<ProcessCameraProvider> cameraProviderLiveData;

    /**
     * Holds args received from Cordova
     */
    private JSONArray cordovaArgs;

    private boolean showOverlay = true;

    public CameraXViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Starts the provider fetch lazily on the first call and returns the same LiveData afterward.
     * Observers see no value until the future completes.
     */
    public LiveData<ProcessCameraProvider> getProcessCameraProvider() {
        if (cameraProviderLiveData == null) {
            cameraProviderLiveData = new MutableLiveData<>();
            final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider
                    .getInstance(getApplication());

            cameraProviderFuture
                    .addListener(
                            () -> {
                                try {
                                    // The listener runs on the main executor, which setValue
                                    // requires. If the future fails, the error is logged and the
                                    // LiveData stays empty, so observers never bind the camera.
                                    cameraProviderLiveData.setValue(
                                            cameraProviderFuture.get());
                                } catch (ExecutionException
                                        | InterruptedException e) {
                                    Log.e(TAG, "Unhandled exception", e);
                                }
                            },
                            ContextCompat.getMainExecutor(getApplication()));
        }

        return cameraProviderLiveData;
    }

    /**
     * Null until the fragment calls setCordovaArgs in onCreateView; the fragment then passes it to
     * the processor factory.
     */
    public JSONArray getCordovaArgs() {
        return cordovaArgs;
    }

    public void setCordovaArgs(JSONArray cordovaArgs) {
        this.cordovaArgs = cordovaArgs;
    }

    public boolean isShowOverlay() {
        return showOverlay;
    }

    public void setShowOverlay(boolean showOverlay) {
        this.showOverlay = showOverlay;
    }
}
