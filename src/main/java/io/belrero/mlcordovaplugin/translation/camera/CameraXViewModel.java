/*
 * Keeps the CameraX camera provider in LiveData along with the Cordova arguments and an overlay
 * flag, so they survive fragment view recreation. The provider is requested once, on the first
 * getProcessCameraProvider call, and posted on the main thread when ready.
 */
package io.belrero.mlcordovaplugin.translation.camera;

import android.app.Application;
import android.util.Log;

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

    /**
     * Defaults to true until setShowOverlay changes it.
     */
    private boolean showOverlay = true;
    private JSONArray cordovaArgs;

    private MutableLiveData<ProcessCameraProvider> cameraProviderLiveData;

    public CameraXViewModel(Application application) {
        super(application);
    }

    /**
     * The first call creates the LiveData and starts the provider fetch; later calls return the
     * same instance, so the fetch happens once.
     */
    public LiveData<ProcessCameraProvider> getProcessCameraProvider() {
        if (cameraProviderLiveData == null) {
            cameraProviderLiveData = new MutableLiveData<>();
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                    ProcessCameraProvider.getInstance(getApplication());

            cameraProviderFuture.addListener(
                    () -> {
                        try {
                            // get() does not block because the listener runs after the future
                            // completes. On failure the LiveData never gets a value, so observers
                            // never bind the camera.
                            cameraProviderLiveData.setValue(cameraProviderFuture.get());
                        } catch (ExecutionException | InterruptedException e) {
                            // Handle any errors (including cancellation) here.
                            Log.e(TAG, "Unhandled exception", e);
                        }
                    },
                    ContextCompat.getMainExecutor(getApplication()));
        }

        return cameraProviderLiveData;
    }

    public JSONArray getCordovaArgs() {
        return cordovaArgs;
    }

    public void setCordovaArgs(JSONArray cordovaArgs) {
        this.cordovaArgs = cordovaArgs;
    }

    public boolean isShowOverlay() { return showOverlay; }

    public void setShowOverlay(boolean showOverlay) { this.showOverlay = showOverlay;}
}
