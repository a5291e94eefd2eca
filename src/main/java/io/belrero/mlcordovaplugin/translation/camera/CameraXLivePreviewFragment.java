/*
 * Shows a CameraX preview with a live analysis stream, runs each frame through a
 * VisionImageProcessor picked by detection mode, and reports results to the parent fragment
 * manager as fragment results. The mode and a Cordova JSON argument array arrive through the
 * Bundle. onCreateView parses the array to choose the lens and stores it on the view model. The
 * provider LiveData and onResume both call bindAllCameraUseCases, which does nothing until the
 * provider has arrived. cameraSelector is built in onViewCreated, before the view-lifecycle
 * observer can receive the provider. isStopped, set only by close(), stops late results from
 * reaching the parent.
 */
package io.belrero.mlcordovaplugin.translation.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory;

import com.google.mlkit.common.MlKitException;

import io.belrero.mlcordovaplugin.DetectionMode;
import io.belrero.mlcordovaplugin.camera.GraphicOverlay;
import io.belrero.mlcordovaplugin.camera.VisionImageProcessor;
import io.belrero.mlcordovaplugin.camera.VisionProcessorFactory;
import io.belrero.mlcordovaplugin.translation.camera.Constants.ArgsIndex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraXLivePreviewFragment extends Fragment {
    public static final String TAG = CameraXLivePreviewFragment.class.getSimpleName();
    /**
     * Matched in onRequestPermissionsResult to recognise the camera permission request.
     */
    private static final int CAMERA_REQUEST_CODE = 100;
    private static final String SELECTED_MODE_KEY = "selected_mode_key";
    private static final String ARGS_KEY = "args_key";

    /**
     * Back camera until onCreateView replaces it from the arguments; the analyzer also reads it to
     * decide whether frames are mirrored on the overlay.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;

    private AppCompatButton closeBtn;

    private Preview previewUseCase;
    private ImageAnalysis analysisUseCase;
    private VisionImageProcessor imageProcessor;
    /**
     * Set true on every analysis bind so the first frame after it pushes image dimensions to the
     * overlay; cleared once that is done.
     */
    private boolean needUpdateGraphicOverlayImageSourceInfo;

    private DetectionMode selectedMode;
    private ProcessCameraProvider cameraProvider;
    private CameraSelector cameraSelector;

    private PreviewView previewView;
    private GraphicOverlay graphicOverlay;
    private ProgressBar progressBar;

    private CameraXViewModel cameraXViewModel;
    /**
     * Never reset once close() sets it; runOnUiThread checks it before and after posting so
     * results stop after closing.
     */
    private boolean isStopped = false;

    /**
     * The JSONArray is stored as its string form and the mode as a Serializable, then rebuilt in
     * onCreateView; args must be non-null, since toString() is called on it.
     */
    public static CameraXLivePreviewFragment newInstance(@NonNull DetectionMode selectedMode, JSONArray args) {
        CameraXLivePreviewFragment fragment = new CameraXLivePreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARGS_KEY, args.toString());
        bundle.putSerializable(SELECTED_MODE_KEY, selectedMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Enabled from the start, so every back press goes through close(); unlike the close
        // button, this path sends no termination result. Registering with this fragment as owner
        // removes the callback when the fragment is destroyed.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                close();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        selectedMode = (DetectionMode) args.getSerializable(SELECTED_MODE_KEY);
        String jsonString = args.getString(ARGS_KEY);
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(jsonString);
            int cameraDirectionIndex;
            // Each mode reads its camera direction from its own argument index. For example,
            // FACE_DETECTION reads position 12, and any mode not listed reads position 0.
            switch (selectedMode) {
                case LABEL_RECOGNITION:
                    cameraDirectionIndex = ArgsIndex.CameraDirection.IMAGE_LABELING;
                    break;
                case FACE_DETECTION:
                    cameraDirectionIndex = ArgsIndex.CameraDirection.FACE_DETECTION;
                    break;
                case OBJECT_DETECTION:
                    cameraDirectionIndex = ArgsIndex.CameraDirection.OBJECT_DETECTION;
                    break;
                case POSE_DETECTION:
                    cameraDirectionIndex = ArgsIndex.CameraDirection.POSE_DETECTION;
                    break;
                default:
                    cameraDirectionIndex = 0;
            }
            // optInt returns 0 when the index is past the end or not a number, so a short array
            // gives the back camera.
            int cameraDirection = jsonArray.optInt(cameraDirectionIndex, 0);
            this.lensFacing = convertLensFacing(cameraDirection);
        } catch (JSONException e) {
            // A JSONException can only come from re-parsing the stored string; it is rethrown
            // unchecked, so the fragment fails to create its view.
            throw new IllegalArgumentException("failure to create input params jsonArray");
        }

        // Scoped to this fragment, so the provider LiveData and stored arguments outlive view
        // recreation.
        cameraXViewModel =
                new ViewModelProvider(
                        this, AndroidViewModelFactory.getInstance(requireActivity().getApplication()))
                        .get(CameraXViewModel.class);

        // Kept on the view model so every rebind in bindAnalysisUseCase can pass the same
        // arguments to the processor factory.
        cameraXViewModel.setCordovaArgs(jsonArray);
        // Bound to the view lifecycle, so each delivered provider stores it and binds the preview
        // and analysis use cases.
        cameraXViewModel.getProcessCameraProvider().observe(getViewLifecycleOwner(), provider -> {
            cameraProvider = provider;
            bindAllCameraUseCases();
        });

        // The layout is found by name in the host activity's package instead of through a
        // generated R constant; the view ids below are looked up the same way.
        int layoutId = getResources()
                .getIdentifier("translation_live_preview", "layout", requireActivity().getPackageName());
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        previewView = (PreviewView) getViewById(rootView, "preview_view");
        graphicOverlay = (GraphicOverlay) getViewById(rootView, "graphic_overlay");
        progressBar = (ProgressBar) getViewById(rootView, "progress_bar");
        closeBtn = (AppCompatButton) getViewById(rootView,"close_btn");
        // Publishes the termination result before closing, so the parent hears of a user-initiated
        // close; back presses skip this step.
        closeBtn.setOnClickListener((v) -> {
            notifyClose();
            close();
        });

        // Asks for the camera permission only when it is missing; a denial ends in close() through
        // onRequestPermissionsResult.
        if (requireActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        }

        // Uses the lensFacing parsed in onCreateView; both bind methods read this selector.
        cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routes the toolbar home button to the activity's back press, which reaches the callback
        // registered in onCreate.
        if (item.getItemId() == android.R.id.home) {
            requireActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets isStopped first so results already posted to the UI thread are dropped. Then it stops
     * the processor and pops the back stack synchronously.
     */
    public void close() {
        isStopped = true;
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
        requireActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, which a cancelled permission request gives, counts as a denial
        // and closes the screen.
        if (requestCode == CAMERA_REQUEST_CODE
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            close();
        }
    }

    @NonNull
    private View getViewById(View rootView, String id) {
        return rootView.findViewById(findResId(id));
    }

    private int findResId(String resName) {
        // getIdentifier returns 0 when no id of that name exists in the package.
        return getResources().getIdentifier(resName, "id", requireActivity().getPackageName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds on each resume, which makes a new processor after onPause stopped the old one;
        // before the provider arrives this does nothing.
        bindAllCameraUseCases();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops detection while paused; onResume's rebind replaces the stopped processor.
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

    /**
     * Always binds the preview first and the analysis second, after clearing every bound use case.
     */
    private void bindAllCameraUseCases() {
        if (cameraProvider != null) {
            // As required by CameraX API, unbinds all use cases before trying to re-bind any of them.
            cameraProvider.unbindAll();
            bindPreviewUseCase();
            bindAnalysisUseCase();
        }
    }

    private void bindPreviewUseCase() {
        if (cameraProvider == null) {
            return;
        }
        // Drops the earlier preview before a new one replaces it.
        if (previewUseCase != null) {
            cameraProvider.unbind(previewUseCase);
        }

        previewUseCase = new Preview.Builder().build();
        // Connects the preview's frames to the on-screen PreviewView.
        previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());
        // Binding to this fragment's lifecycle lets CameraX open and close the camera as the
        // fragment starts and stops.
        cameraProvider.bindToLifecycle(/* lifecycleOwner= */this,
                cameraSelector, previewUseCase);
    }

    private void bindAnalysisUseCase() {
        if (cameraProvider == null) {
            return;
        }
        if (analysisUseCase != null) {
            cameraProvider.unbind(analysisUseCase);
        }
        // The old processor is stopped before each rebind builds a fresh one from the mode and
        // stored arguments.
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
        try {
            imageProcessor = VisionProcessorFactory.newInstance(requireActivity(), selectedMode, cameraXViewModel.getCordovaArgs()).create();
            setOnDetectListener(selectedMode);
        } catch (Exception e) {
            Log.e(TAG, "Can not create image processor: " + selectedMode, e);
            return;
        }
        analysisUseCase = new ImageAnalysis.Builder().build();

        needUpdateGraphicOverlayImageSourceInfo = true;
        // The analyzer runs on the main thread, as does the overlay update inside it.
        analysisUseCase.setAnalyzer(ContextCompat.getMainExecutor(requireActivity()), imageProxy -> {
            if (needUpdateGraphicOverlayImageSourceInfo) {
                // Front-camera frames are flagged for mirroring so overlay graphics line up with
                // the mirrored preview.
                boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
                int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
                // At 90 or 270 degrees the sensor image is sideways, so width and height are
                // swapped. For example, a 640x480 frame at 90 degrees gives the overlay 480x640.
                if (rotationDegrees == 0 || rotationDegrees == 180) {
                    graphicOverlay.setImageSourceInfo(imageProxy.getWidth(), imageProxy.getHeight(), isImageFlipped);
                } else {
                    graphicOverlay.setImageSourceInfo(imageProxy.getHeight(), imageProxy.getWidth(), isImageFlipped);
                }
                needUpdateGraphicOverlayImageSourceInfo = false;
            }
            try {
                imageProcessor.processImageProxy(imageProxy, graphicOverlay);
            } catch (MlKitException e) {
                // Processing errors are logged per frame and do not stop the analyzer.
                Log.e(TAG, "Failed to process image. Error: " + e.getLocalizedMessage());
            }
        });

        cameraProvider.bindToLifecycle(this, cameraSelector, analysisUseCase);
    }

    private void setOnDetectListener(DetectionMode mode) {
        // Each result goes to the UI thread before it is forwarded, and the mode it was built for
        // is passed along.
        imageProcessor.setOnDetectListener((result, capturedFrame) -> runOnUiThread(() -> sendResultToParentActivity(mode, result, capturedFrame)));
    }

    /**
     * Posts only while the fragment is open and checks isStopped again when the runnable runs.
     */
    private void runOnUiThread(Runnable runnable) {
        if (!isStopped) {
            // Checked again when it runs: close() may have come in between.
            requireActivity().runOnUiThread(() -> {
                if (!isStopped) {
                    runnable.run();
                }
            });
        }
    }

    /**
     * A captured-frame result is sent with a null result string and the flag set. A plain result
     * with a null JSON is not sent at all.
     */
    private void sendResultToParentActivity(DetectionMode mode, JSONObject result, boolean capturedFrame) {
        if (capturedFrame) {
            sendResultToParentActivity(mode.toString(), null, true);
        } else if (result != null) {
            sendResultToParentActivity(mode.toString(), result.toString(), false);
        }
    }

    /**
     * Published with the mode's toString() as the request key, so the parent must listen under
     * that key to receive it.
     */
    private void sendResultToParentActivity(String modeName, String result, boolean capturedFrameFlag) {
        Bundle bundle = new Bundle();
        bundle.putString(Constants.RESULT_KEY, result);
        bundle.putBoolean(Constants.CAPTURED_FRAME_KEY, capturedFrameFlag);
        getParentFragmentManager().setFragmentResult(modeName, bundle);
    }

    /**
     * Sends an empty bundle under the termination key.
     */
    private void notifyClose() {
        getParentFragmentManager().setFragmentResult(Constants.TERMINATION_KEY, new Bundle());
    }

    /**
     * Maps the plugin's direction codes: 1 gives the front lens, and 0 or any other value gives
     * the back lens.
     */
    private static int convertLensFacing(int direction) {
        switch (direction) {
            case 1:
                return CameraSelector.LENS_FACING_FRONT;
            case 0:
                return CameraSelector.LENS_FACING_BACK;
        }
        return CameraSelector.LENS_FACING_BACK;
    }


}
