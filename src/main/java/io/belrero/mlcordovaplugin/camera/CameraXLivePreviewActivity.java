/*
 * Full-screen Cordova activity that shows a CameraX preview, passes each analysis frame to a
 * VisionImageProcessor and returns the processor's results to the caller as a cached JSON file.
 * startForResult puts the detection mode and the overlay flag into intent extras. onCreate reads
 * them, or the saved state, looks up views by resource name and waits for CameraXViewModel to
 * deliver a ProcessCameraProvider. Each provider delivery, resume or lens switch goes through
 * bindAllCameraUseCases, which unbinds everything and rebinds a new preview and a new analysis use
 * case with a new processor. Closing stops the processor on a Cordova pool thread and writes its
 * JSON to a file. The filename, or the exception, then goes back through setResult on the UI
 * thread.
 */
package io.belrero.mlcordovaplugin.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.mlkit.common.MlKitException;

import io.belrero.mlcordovaplugin.DetectionMode;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements OnCheckedChangeListener so that changes to the facing toggle arrive in
 * onCheckedChanged.
 */
public final class CameraXLivePreviewActivity extends CordovaActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * The launch intent extras and the saved-instance bundle share these keys, so both sources are
     * read the same way.
     */
    private static final String SELECTED_MODE_KEY = "selected_mode";
    private static final String SHOW_OVERLAY_KEY = "show_overlay";
    /**
     * On RESULT_OK, RESULT_KEY carries the cache filename. On RESULT_CANCELED, ERROR_KEY carries
     * the exception as a serializable extra.
     */
    public static final String RESULT_KEY = "result_key";
    public static final String ERROR_KEY = "error_key";

    private static final String TAG = "CameraXLivePreview";
    private static final int CAMERA_REQUEST_CODE = 100;

    private PreviewView previewView;
    private GraphicOverlay graphicOverlay;

    private CameraSelector cameraSelector;
    private DetectionMode selectedMode;
    private boolean showOverlay;
    /**
     * Starts on the back camera. Only onCheckedChanged changes it, and only after the provider
     * confirms it has the other camera.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;

    private Preview previewUseCase;
    @Nullable
    private ProcessCameraProvider cameraProvider;
    @Nullable
    private ImageAnalysis analysisUseCase;
    @Nullable
    private VisionImageProcessor imageProcessor;
    /**
     * Set to true whenever a new analysis use case is bound, so the first frame after binding
     * sends its size and flip to the overlay; the analyzer then clears it.
     */
    private boolean needUpdateGraphicOverlayImageSourceInfo;

    private CameraXViewModel cameraXViewModel;
    private ProgressBar progressBar;

    private FileUtil fileUtil;

    /**
     * Start live detection activity with mode.
     */
    public static void startForResult(CordovaInterface cordova, DetectionMode selectedMode, boolean showOverlay, int requestCode){
        Intent intent = new Intent(cordova.getActivity(), CameraXLivePreviewActivity.class)
                .putExtra(SELECTED_MODE_KEY, selectedMode)
                .putExtra(SHOW_OVERLAY_KEY, showOverlay);
        cordova.getActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // The permission request is asynchronous, so setup continues below. A denial is handled
        // later in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.CAMERA},
                    CAMERA_REQUEST_CODE);
        }

        if (savedInstanceState == null) {
            if (getIntent() == null) {
                throw new IllegalArgumentException("Intent is null");
            }
            // A fresh launch reads the intent, and a recreated activity reads its saved bundle. In
            // both cases showOverlay defaults to true when absent.
            selectedMode = (DetectionMode) getIntent().getSerializableExtra(SELECTED_MODE_KEY);
            showOverlay = getIntent().getBooleanExtra(SHOW_OVERLAY_KEY, true);
        } else {
            selectedMode = (DetectionMode) savedInstanceState.getSerializable(SELECTED_MODE_KEY);
            showOverlay = savedInstanceState.getBoolean(SHOW_OVERLAY_KEY, true);
        }
        cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();
        // The layout and view ids are resolved by name at run time through getIdentifier, so these
        // names must exist in the app package's resources. An unknown name resolves to 0.
        int visionCameraxLivePreview = getResources().getIdentifier("activity_vision_camerax_live_preview", "layout", getPackageName());
        setContentView(visionCameraxLivePreview);
        AppCompatButton closeBtn = (AppCompatButton)getViewById("close_btn");
        closeBtn.setOnClickListener(view -> close());
        previewView = (PreviewView) getViewById("preview_view");
        graphicOverlay = (GraphicOverlay) getViewById("graphic_overlay");
        progressBar = (ProgressBar) getViewById("progress_bar");

        ToggleButton facingSwitch = (ToggleButton) getViewById("facing_switch");
        facingSwitch.setOnCheckedChangeListener(this);

        cameraXViewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
                .get(CameraXViewModel.class);

        // The observer runs once the provider is ready and binds the camera at that point. Until
        // then cameraProvider stays null and every bind call does nothing.
        cameraXViewModel
                .getProcessCameraProvider()
                .observe(
                        this,
                        provider -> {
                            cameraProvider = provider;
                            bindAllCameraUseCases();
                        });

        fileUtil = new FileUtil(getApplicationContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, matching the single permission requested. An
        // empty result array is treated as a denial.
        if (requestCode == CAMERA_REQUEST_CODE
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Intent intent = new Intent();
            intent.putExtra(ERROR_KEY, new IllegalArgumentException("Camera permission wasn't granted"));
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    private void close(){
        // Nothing happens here when no processor has been created, for example after
        // bindAnalysisUseCase failed to build one.
        if(imageProcessor != null) {
            progressBar.setVisibility(View.VISIBLE);
            // Stopping the processor and writing the file run off the UI thread while the progress
            // bar is shown. Only JSONException is caught in this task.
            cordovaInterface.getThreadPool().execute(() -> {
                Intent intent = new Intent();
                try {
                    imageProcessor.stop();
                    JSONArray jsonArray = imageProcessor.resultToJSON();
                    // The JSON goes into a cache file, so the result extra holds just a filename
                    // rather than the whole array.
                    String filename = FileUtil.buildCacheJSONFilename();
                    fileUtil.writeToFile(jsonArray.toString(), filename);
                    intent.putExtra(RESULT_KEY, filename);
                    postResult(RESULT_OK, intent);
                } catch (JSONException e) {
                    intent.putExtra(ERROR_KEY, e);
                    postResult(RESULT_CANCELED, intent);
                    e.printStackTrace();
                }
            });
        }
    }

    private void postResult(int resultCode, Intent data){
        // close calls this from a pool thread, so setResult and finish are posted back to the UI
        // thread.
        runOnUiThread(() -> {
            previewView.setVisibility(View.INVISIBLE);
            setResult(resultCode, data);
            finish();
        });
    }

    private View getViewById(String name) {
        return findViewById(findResId(name));
    }


    private int findResId(String id) {
        return getResources().getIdentifier(id, "id", getPackageName());
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the two launch parameters so onCreate can restore them. lensFacing is not saved,
        // so a recreated activity starts on the back camera again.
        bundle.putSerializable(SELECTED_MODE_KEY, selectedMode);
        bundle.putBoolean(SHOW_OVERLAY_KEY, showOverlay);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The isChecked value is ignored; each toggle just flips between front and back. Before
        // the provider arrives the toggle has no effect.
        if (cameraProvider == null) {
            return;
        }
        int newLensFacing =
                lensFacing == CameraSelector.LENS_FACING_FRONT
                        ? CameraSelector.LENS_FACING_BACK
                        : CameraSelector.LENS_FACING_FRONT;
        CameraSelector newCameraSelector =
                new CameraSelector.Builder().requireLensFacing(newLensFacing).build();
        try {
            // If the other camera is missing or camera info is unavailable, lensFacing and the
            // selector stay unchanged and nothing is rebound.
            if (cameraProvider.hasCamera(newCameraSelector)) {
                Log.d(TAG, "Set facing to " + newLensFacing);
                lensFacing = newLensFacing;
                cameraSelector = newCameraSelector;
                bindAllCameraUseCases();
            }
        } catch (CameraInfoUnavailableException e) {
            // Falls through
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on resume also replaces the processor that onPause stopped. The call does
        // nothing while cameraProvider is still null.
        bindAllCameraUseCases();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }

    private void bindAllCameraUseCases() {
        if (cameraProvider != null) {
            // Unbind all use cases before re-binding them.
            cameraProvider.unbindAll();
            // The preview is bound first, then the analysis. Both use the current cameraSelector,
            // so a lens switch affects both.
            bindPreviewUseCase();
            bindAnalysisUseCase();
        }
    }

    private void bindPreviewUseCase() {
        if (cameraProvider == null) {
            return;
        }
        if (previewUseCase != null) {
            cameraProvider.unbind(previewUseCase);
        }

        previewUseCase = new Preview.Builder().build();
        previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());
        cameraProvider.bindToLifecycle(this, cameraSelector, previewUseCase);
    }

    private void bindAnalysisUseCase() {
        if (cameraProvider == null) {
            return;
        }
        if (analysisUseCase != null) {
            cameraProvider.unbind(analysisUseCase);
        }
        // The old processor is stopped before it is replaced. close later reads results only from
        // whichever processor is current at that time.
        if (imageProcessor != null) {
            imageProcessor.stop();
        }

        try {
            // If creation fails, the error is logged and the method returns before analysis is
            // bound, so the preview runs without detection.
            VisionProcessorFactory visionProcessorFactory = VisionProcessorFactory.newInstance(this, selectedMode, null);
            visionProcessorFactory.setShowOverlay(showOverlay);
            imageProcessor = visionProcessorFactory.create();
        } catch (Exception e) {
            Log.e(TAG, "Can not create image processor: " + selectedMode, e);
            return;
        }

        analysisUseCase = new ImageAnalysis.Builder().build();

        needUpdateGraphicOverlayImageSourceInfo = true;

        analysisUseCase.setAnalyzer(
                // The analyzer runs on the main thread.
                ContextCompat.getMainExecutor(this),
                imageProxy -> {
                    if (needUpdateGraphicOverlayImageSourceInfo) {
                        // Frames from the front camera are reported to the overlay as flipped.
                        boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
                        int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
                        // Width and height are swapped for 90 and 270 degree rotations. A 640x480
                        // frame rotated 90 is reported as 480x640, matching the upright view.
                        if (rotationDegrees == 0 || rotationDegrees == 180) {
                            graphicOverlay.setImageSourceInfo(imageProxy.getWidth(), imageProxy.getHeight(), isImageFlipped);
                        } else {
                            graphicOverlay.setImageSourceInfo(imageProxy.getHeight(), imageProxy.getWidth(), isImageFlipped);
                        }
                        needUpdateGraphicOverlayImageSourceInfo = false;
                    }
                    try {
                        // Only MlKitException is caught here and logged.
                        imageProcessor.processImageProxy(imageProxy, graphicOverlay);
                    } catch (MlKitException e) {
                        Log.e(TAG, "Failed to process image. Error: " + e.getLocalizedMessage());
                    }
                });

        // Bound in its own bindToLifecycle call after the preview. Both use cases are tied to this
        // activity's lifecycle.
        cameraProvider.bindToLifecycle(this, cameraSelector, analysisUseCase);
    }
}
