/*
 * Keeps the camera provider as LiveData, created on first request and filled once CameraX resolves
 * it, along with the Cordova arguments and an overlay flag, so these outlive the fragment's views.
 */
package io.belrero.mlcordovaplugin.camera;

import android.app.Application;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;

/**
 * View model for CameraX live preview. Used to keep the ProcessCameraProvider.
 */
public final class CameraXViewModel extends AndroidViewModel {
    private MutableLiveData<ProcessCameraProvider> cameraProviderLiveData;
    private boolean showOverlay = true;
    private JSONArray cordovaArgs;

    public CameraXViewModel(@NonNull Application application) {
        super(application);
    }

    @MainThread
    public LiveData<ProcessCameraProvider> getProcessCameraProvider() {
        // Created only on the first call; later calls return the same LiveData, so the provider is
        // requested once per view model.
        if (cameraProviderLiveData == null) {
            cameraProviderLiveData = new MutableLiveData<>();
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                    ProcessCameraProvider.getInstance(getApplication());

            // The listener runs on the main executor, which setValue requires.
            cameraProviderFuture.addListener(
                    () -> {
                        try {
                            cameraProviderLiveData.setValue(cameraProviderFuture.get());
                        } catch (ExecutionException | InterruptedException e) {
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

    public boolean isShowOverlay() {
        return showOverlay;
    }

    public void setShowOverlay(boolean showOverlay) {
        this.showOverlay = showOverlay;
    }

    private static final String TAG = "CameraXViewModel";
}
