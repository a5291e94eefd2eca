/*
 * Shows a CameraX preview and feeds its analysis frames to a VisionImageProcessor chosen by
 * detection mode. Each detection goes to the parent fragment manager as a fragment result keyed by
 * the mode's name. newInstance packs the mode and Cordova arguments into the fragment arguments.
 * onCreateView reads them, picks the lens, stores the arguments in a view model and waits for the
 * camera provider, while onViewCreated finds the views and builds the camera selector. Binding
 * runs when the provider arrives and on every resume, and the isStopped flag set by close() drops
 * results still queued for the UI thread.
 */
package io.belrero.mlcordovaplugin.camera;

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

import com.google.mlkit.common.MlKitException;

import io.belrero.mlcordovaplugin.DetectionMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraXLivePreviewFragment extends Fragment {

    public static final String TAG = CameraXLivePreviewFragment.class.getSimpleName();
    private static final int CAMERA_REQUEST_CODE = 100;
    private static final String SELECTED_MODE_KEY = "selected_mode_key";
    private static final String ARGS_KEY = "args_key";

    /**
     * Back camera until onCreateView replaces it from the arguments; it also decides whether the
     * overlay is told the image is mirrored.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    /**
     * Built in onViewCreated, which comes before the provider observer becomes active and before
     * onResume, so both binding paths see it built.
     */
    private CameraSelector cameraSelector;

    private PreviewView previewView;
    private GraphicOverlay graphicOverlay;
    private ProgressBar progressBar;
    private AppCompatButton closeBtn;

    private ProcessCameraProvider cameraProvider;
    private Preview previewUseCase;
    private ImageAnalysis analysisUseCase;

    private VisionImageProcessor imageProcessor;
    /**
     * Set each time the analysis use case is rebuilt, so the first frame afterwards, and only that
     * one, updates the overlay's image size and mirroring.
     */
    private boolean needUpdateGraphicOverlayImageSourceInfo;

    private DetectionMode selectedMode;

    private CameraXViewModel cameraXViewModel;

    /**
     * Set by close() and never cleared, so once true this instance delivers no more detection
     * results.
     */
    private boolean isStopped = false;

    /**
     * The arguments are stored as a JSON string and the mode as a Serializable, so both survive
     * fragment recreation; cordovaArgs must be non-null.
     */
    public static CameraXLivePreviewFragment newInstance(DetectionMode mode, JSONArray cordovaArgs) {
        CameraXLivePreviewFragment fragment = new CameraXLivePreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARGS_KEY, cordovaArgs.toString());
        bundle.putSerializable(SELECTED_MODE_KEY, mode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                close();
            }
        };
        // Registered with this fragment as owner, so the callback goes away with the fragment; a
        // back press closes without sending the termination result.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = requireArguments();
        this.selectedMode = (DetectionMode) bundle.getSerializable(SELECTED_MODE_KEY);
        String argsString = bundle.getString(ARGS_KEY);
        try {
            JSONArray cordovaArgs = new JSONArray(argsString);
            int cameraDirectionIndex = 0;
            // Each mode keeps its camera direction at a different position in the argument array;
            // a mode not listed here reads position 0.
            switch (selectedMode) {
                case FACE_DETECTION:
                    cameraDirectionIndex = Constants.ArgsIndex.CameraDirection.FACE_DETECTION;
                    break;
                case LABEL_RECOGNITION:
                    cameraDirectionIndex = Constants.ArgsIndex.CameraDirection.IMAGE_LABELING;
                    break;
                case POSE_DETECTION:
                    cameraDirectionIndex = Constants.ArgsIndex.CameraDirection.POSE_DETECTION;
                    break;
                case OBJECT_DETECTION:
                    cameraDirectionIndex = Constants.ArgsIndex.CameraDirection.OBJECT_DETECTION;
                    break;
            }
            // Only a value of 1 selects the front camera. For example, FACE_DETECTION with
            // args[12] = 1 gives the front lens, while a missing entry defaults to 0 and gives the
            // back lens.
            lensFacing = convertLensFacing(cordovaArgs.optInt(cameraDirectionIndex, 0));
            // Scoped to this fragment, so the view model outlives view recreation;
            // bindAnalysisUseCase reads the arguments back from it.
            cameraXViewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication())).get(CameraXViewModel.class);
            cameraXViewModel.setCordovaArgs(cordovaArgs);
        } catch (JSONException e) {
            throw new IllegalArgumentException("failure to create input params jsonArray");
        }
        // Tied to the view lifecycle, so a recreated view registers a fresh observer and the old
        // one is removed with its view.
        cameraXViewModel.getProcessCameraProvider().observe(getViewLifecycleOwner(), provider -> {
            cameraProvider = provider;
            bindAllCameraUseCases();
        });

        // The layout and the view ids below are looked up by name in the host activity's package
        // instead of through a generated R class.
        return inflater.inflate(getResources().getIdentifier("activity_vision_camerax_live_preview",
                "layout", requireActivity().getPackageName()), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        previewView = getViewById(view, "preview_view");
        graphicOverlay = getViewById(view, "graphic_overlay");
        progressBar = getViewById(view, "progress_bar");
        closeBtn = getViewById(view, "close_btn");
        // Only this button sends the termination result to the parent before closing.
        closeBtn.setOnClickListener(v -> {
            notifyClose();
            close();
        });
        // Binding does not wait for the answer; a denial later closes the fragment through
        // onRequestPermissionsResult.
        if (requireActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        }
        cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routed through the activity so that the back callback registered in onCreate closes
            // the fragment.
            requireActivity().onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void close() {
        // Set first, so results already posted to the UI thread are discarded before the processor
        // stops and the fragment is popped.
        isStopped = true;
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
        requireActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked; an empty array, as after an interrupted request,
        // counts as a denial.
        if (requestCode == CAMERA_REQUEST_CODE
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            close();
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T getViewById(View view, String id) {
        return (T) view.findViewById(findResId(id));
    }

    /**
     * getIdentifier returns 0 when no resource of that name exists.
     */
    private int findResId(String resName) {
        return getResources().getIdentifier(resName, "id", requireActivity().getPackageName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The provider may still be null on the first resume, which makes this a no-op. Later
        // resumes rebuild both use cases and create a new processor, since onPause stopped the old
        // one.
        bindAllCameraUseCases();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the processor is stopped here; the use cases stay bound to this fragment's
        // lifecycle.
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
        // Stays null until the view model's LiveData delivers the provider.
        if (cameraProvider != null) {
            // As required by CameraX API, unbinds all use cases before trying to re-bind any of them.
            cameraProvider.unbindAll();
            // Preview is bound before analysis, and both use the same selector.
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
        // The old processor is stopped before a new one replaces it.
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
        try {
            imageProcessor = VisionProcessorFactory.newInstance(requireActivity(),
                    selectedMode, cameraXViewModel.getCordovaArgs()).create();
            setOnDetectListener(selectedMode);
        } catch (Exception e) {
            Log.e(TAG, "Can not create image processor: " + selectedMode, e);
            return;
        }

        analysisUseCase = new ImageAnalysis.Builder().build();
        needUpdateGraphicOverlayImageSourceInfo = true;
        // The analyzer runs on the main executor, so it can update the overlay directly.
        analysisUseCase.setAnalyzer(
                ContextCompat.getMainExecutor(requireActivity()),
                imageProxy -> {
                    if (needUpdateGraphicOverlayImageSourceInfo) {
                        boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
                        int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
                        // At 90 or 270 degrees the width and height are swapped so the overlay
                        // gets upright dimensions; a 640x480 frame at 90 degrees is reported as
                        // 480x640.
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
                        Log.e(TAG, "Failed to process image. Error: " + e.getLocalizedMessage());
                    }
                });

        cameraProvider.bindToLifecycle(this, cameraSelector, analysisUseCase);
    }

    private void setOnDetectListener(DetectionMode detectionMode) {
        // Results can arrive off the main thread, so delivery moves to the UI thread; the mode is
        // captured here for the result key.
        imageProcessor.setOnDetectListener((result, capturedFrame) -> {
            runOnUiThread(() -> {
                sendResultToParentActivity(detectionMode, result, capturedFrame);
            });

        });
    }

    private void runOnUiThread(Runnable runnable) {
        // Checked before posting so that nothing is queued once the fragment is closed.
        if (!isStopped) {
            // Checked again when it runs: close() may have come in between.
            requireActivity().runOnUiThread(() -> {
                if (!isStopped) {
                    runnable.run();
                }
            });
        }
    }

    private void sendResultToParentActivity(DetectionMode detectionMode, JSONObject result, boolean capturedFrame) {
        // A captured frame sends only the flag with a null result, because DetectorProcessorBase
        // has already written its JSON to captured_cache.json; a non-captured null result sends
        // nothing.
        if (capturedFrame) {
            sendResultToParentActivity(detectionMode.toString(), null, true);
        } else {
            if (result != null) {
                sendResultToParentActivity(detectionMode.toString(), result.toString(), false);
            }
        }
    }

    private void sendResultToParentActivity(String detectionMode, String detectionResults, boolean capturedFrame) {
        Bundle bundle = new Bundle();
        bundle.putString(Constants.RESULT_KEY, detectionResults);
        bundle.putBoolean(Constants.CAPTURED_FRAME_KEY, capturedFrame);
        // The request key is the mode's name, so the parent listens per mode; the bundle carries
        // the JSON string under RESULT_KEY and the flag under CAPTURED_FRAME_KEY.
        getParentFragmentManager().setFragmentResult(detectionMode, bundle);
    }

    private void notifyClose() {
        Bundle bundle = new Bundle();
        // The bundle is empty; the key alone tells the parent that the user closed the preview.
        getParentFragmentManager().setFragmentResult(Constants.TERMINATION_KEY, bundle);
    }

    private static int convertLensFacing(int cordovaLensFacing) {
        return (cordovaLensFacing == 1) ? CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK;
    }

}
