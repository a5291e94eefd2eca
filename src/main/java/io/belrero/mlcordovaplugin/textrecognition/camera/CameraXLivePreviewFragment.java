/*
 * Shows a full-screen CameraX preview and streams its frames to a vision processor picked by
 * detection mode, then hands the results back to the parent fragment manager as fragment results.
 * newInstance packs the mode and the Cordova argument array into the Bundle. onCreateView reads
 * them, picks the lens from the mode's argument position and passes the array to CameraXViewModel.
 * The view model's LiveData delivers the ProcessCameraProvider, which triggers binding. Preview
 * and analysis use cases are rebound on each provider delivery and on each resume. Detection
 * callbacks are moved to the UI thread and are dropped once close() has set isStopped.
 */
package io.belrero.mlcordovaplugin.textrecognition.camera;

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
import io.belrero.mlcordovaplugin.camera.GraphicOverlay;
import io.belrero.mlcordovaplugin.camera.VisionImageProcessor;
import io.belrero.mlcordovaplugin.camera.VisionProcessorFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraXLivePreviewFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreateView.
     */
    private static final String ARGS_KEY = "args_key";
    private static final String SELECTED_MODE_KEY = "selected_mode_key";
    /**
     * Request code that onRequestPermissionsResult matches to recognise the camera permission
     * request made in onViewCreated.
     */
    private static final int CAMERA_REQUEST_CODE = 100;

    public static final String TAG = CameraXLivePreviewFragment.class.getSimpleName();

    private PreviewView previewView;
    private GraphicOverlay graphicOverlay;
    private ProgressBar progressBar;
    private AppCompatButton closeBtn;

    private ProcessCameraProvider cameraProvider;
    private CameraSelector cameraSelector;
    private Preview previewUseCase;
    private ImageAnalysis analysisUseCase;
    private VisionImageProcessor imageProcessor;

    @Nullable
    private DetectionMode selectedMode;
    /**
     * Set true each time an analysis use case is bound, so the first frame after binding sizes the
     * overlay. The analyzer clears it after that frame.
     */
    private boolean needUpdateGraphicOverlayImageSourceInfo;

    /**
     * Stays on the back camera unless onCreateView finds 1 at the mode's direction position.
     * onViewCreated reads it to build cameraSelector, and the analyzer reads it to decide
     * mirroring.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;

    /**
     * Set by close() and never cleared, so once closed this instance delivers no further detection
     * results.
     */
    private boolean isStopped = false;

    private CameraXViewModel cameraXViewModel;

    /**
     * Args must be non-null. The array is stored as its JSON text because a Bundle cannot hold a
     * JSONArray directly, and the mode is stored as a Serializable. Both are parsed again in
     * onCreateView, including after the fragment is recreated.
     */
    public static CameraXLivePreviewFragment newInstance(
            final DetectionMode mode,
            final JSONArray args) {
        final CameraXLivePreviewFragment fragment = new CameraXLivePreviewFragment();
        final Bundle args2bundle = new Bundle();
        args2bundle.putString(ARGS_KEY, args.toString());
        args2bundle.putSerializable(SELECTED_MODE_KEY, mode);
        fragment.setArguments(args2bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Enabled callback bound to this fragment's lifecycle, so system back calls close() only
        // while the fragment exists. Unlike the close button, it posts no termination result.
        final OnBackPressedCallback callback = new OnBackPressedCallback(
                true) {
            @Override
            public void handleOnBackPressed() {
                close();
            }
        };
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(this, callback);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        // The switch below dereferences selectedMode, so the Bundle must carry a mode.
        selectedMode = (DetectionMode) args.getSerializable(SELECTED_MODE_KEY);
        final String argString = args.getString(ARGS_KEY);
        final JSONArray cordovaArgs;
        try {
            cordovaArgs = new JSONArray(argString);
            // Modes not listed in the switch read position 0 of the array.
            int lensFacingIndex = 0;
            switch (selectedMode) {
                case FACE_DETECTION:
                    lensFacingIndex = Constants.ArgsIndex.CameraDirection.FACE_DETECTION;
                    break;
                case OBJECT_DETECTION:
                    lensFacingIndex = Constants.ArgsIndex.CameraDirection.OBJECT_DETECTION;
                    break;
                case POSE_DETECTION:
                    lensFacingIndex = Constants.ArgsIndex.CameraDirection.POSE_DETECTION;
                    break;
                case LABEL_RECOGNITION:
                    lensFacingIndex = Constants.ArgsIndex.CameraDirection.IMAGE_LABELING;
                    break;
                case TEXT_RECOGNITION:
                    lensFacingIndex = Constants.ArgsIndex.CameraDirection.TEXT_RECOGNITION;
                    break;
            }
            // Example: in FACE_DETECTION mode, element 12 equal to 1 gives the front lens. A
            // missing or non-numeric element yields 0 and the back lens.
            lensFacing = convertLensFacing(cordovaArgs.optInt(lensFacingIndex, 0));
        } catch (JSONException exc) {
            // argString was produced by JSONArray.toString in newInstance, so parsing is expected
            // to succeed. A failure is rethrown unchecked and aborts view creation.
            throw new IllegalArgumentException(
                    "failure to create input params jsonArray");
        }

        // Scoped to this fragment, so the provider LiveData and the stored arguments persist
        // across view recreation.
        cameraXViewModel = new ViewModelProvider(
                this,
                ViewModelProvider.AndroidViewModelFactory
                        .getInstance(requireActivity().getApplication()))
                .get(CameraXViewModel.class);
        cameraXViewModel.setCordovaArgs(cordovaArgs);
        // Observed with the view lifecycle, so values arrive only once the view is started, after
        // onViewCreated has built cameraSelector. The observer is removed when the view is
        // destroyed.
        cameraXViewModel.getProcessCameraProvider()
                .observe(getViewLifecycleOwner(), provider -> {
                    cameraProvider = provider;
                    bindAllCameraUseCases();
                });

        // The layout is looked up by name in the activity's package at runtime; getIdentifier
        // returns 0 when no such resource exists.
        return inflater.inflate(
                getResources().getIdentifier(
                        "textrecognition_live_preview",
                        "layout",
                        requireActivity().getPackageName()),
                container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each view is located by its id name through findResId, the same runtime lookup used for
        // the layout.
        previewView = (PreviewView) getViewById(view, "preview_view");
        graphicOverlay = (GraphicOverlay) getViewById(view, "graphic_overlay");
        progressBar = (ProgressBar) getViewById(view, "progress_bar");
        closeBtn = (AppCompatButton) getViewById(view, "close_btn");

        // notifyClose posts the termination result first, while the fragment is still in its
        // fragment manager; close() then pops it.
        closeBtn.setOnClickListener(v -> {
            notifyClose();
            close();
        });

        // The request is asynchronous and setup continues meanwhile. A denial arrives later in
        // onRequestPermissionsResult, which closes the fragment.
        if (requireActivity().checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA },
                    CAMERA_REQUEST_CODE);
        }
        // Built after onCreateView has set lensFacing. Both bind methods use it, so changing the
        // lens needs a new selector.
        cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up button goes through the activity's back handling, which reaches the callback
        // registered in onCreate and so calls close().
        if (item.getItemId() == android.R.id.home) {
            requireActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * isStopped is set first so that UI-thread results already queued are discarded.
     * popBackStackImmediate then removes the fragment synchronously.
     */
    public void close() {
        isStopped = true;
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
        requireActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            @NonNull final String[] permissions,
            @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,
                permissions,
                grantResults);
        if (requestCode == CAMERA_REQUEST_CODE) {
            // An empty grantResults array, as after a cancelled request, counts as a denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                //if permission has not been granted, close the fragment
                close();
            }
        }
    }

    /**
     * Resolves a view by its id name rather than by a generated R constant.
     */
    private View getViewById(
            final View view,
            final String resId) {
        return view.findViewById(findResId(resId));
    }

    private int findResId(@NonNull final String resId) {
        return getResources()
                .getIdentifier(resId, "id", requireActivity().getPackageName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds on every resume but does nothing until the provider has arrived. Because onPause
        // stopped the processor, this rebinding creates a fresh one in bindAnalysisUseCase.
        bindAllCameraUseCases();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the processor while paused; onResume replaces it rather than restarting it.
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
     * unbindAll clears every use case bound through this provider before preview and analysis are
     * bound again, so repeated calls from resume and from provider delivery do not stack use
     * cases.
     */
    private void bindAllCameraUseCases() {
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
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
        // Frames are rendered into previewView, so onViewCreated must already have run.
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
        // The previous processor is stopped before a new one is created, so only one processor is
        // active per fragment.
        if (imageProcessor != null) {
            imageProcessor.stop();
        }

        // If the factory or the listener setup throws, the error is logged and analysis stays
        // unbound. The preview keeps running with no detection.
        try {
            imageProcessor = VisionProcessorFactory
                    .newInstance(requireActivity(),
                            selectedMode,
                            cameraXViewModel.getCordovaArgs()).create();
            setOnDetectListener(selectedMode);
        } catch (Exception e) {
            Log.e(TAG, "Can not create image processor: " + selectedMode, e);
            return;
        }

        analysisUseCase = new ImageAnalysis.Builder().build();

        needUpdateGraphicOverlayImageSourceInfo = true;
        // The analyzer runs on the main thread executor, so each frame is handled on the UI thread
        // and can touch graphicOverlay directly.
        analysisUseCase.setAnalyzer(
                /* executor= */ ContextCompat.getMainExecutor(
                        requireActivity()),
                imageProxy -> {
                    if (needUpdateGraphicOverlayImageSourceInfo) {
                        // Front camera frames are mirrored in the overlay to match the preview.
                        final boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
                        final int rotationDegrees = imageProxy.getImageInfo()
                                .getRotationDegrees();
                        // For 90 or 270 degree rotation, width and height swap. A 640x480 frame
                        // rotated 90 degrees is reported as 480 wide and 640 high, matching the
                        // upright image.
                        if (rotationDegrees == 0 || rotationDegrees == 180) {
                            graphicOverlay.setImageSourceInfo(
                                    imageProxy.getWidth(),
                                    imageProxy.getHeight(),
                                    isImageFlipped);
                        } else {
                            graphicOverlay.setImageSourceInfo(
                                    imageProxy.getHeight(),
                                    imageProxy.getWidth(),
                                    isImageFlipped);
                        }
                        needUpdateGraphicOverlayImageSourceInfo = false;
                    }
                    try {
                        imageProcessor.processImageProxy(imageProxy,
                                graphicOverlay);
                    } catch (MlKitException e) {
                        // A processing failure is logged and only that frame is skipped; the
                        // analyzer keeps receiving frames.
                        Log.e(TAG, "Failed to process image. Error: "
                                + e.getLocalizedMessage());
                    }
                });

        // Bound with this fragment as lifecycle owner, so CameraX starts and stops the camera
        // along with the fragment.
        cameraProvider.bindToLifecycle(
                this,
                cameraSelector,
                analysisUseCase);
    }

    /**
     * The mode is captured here, so each result is posted on the UI thread under the key of the
     * mode that produced it.
     */
    private void setOnDetectListener(final DetectionMode mode) {
        imageProcessor.setOnDetectListener(
                (result, capturedFrame) -> runOnUiThread(
                        () -> sendResultToParentActivity(
                                mode,
                                result,
                                capturedFrame)));
    }

    /**
     * Runs r on the UI thread unless close() has been called, whether before posting or before r
     * runs.
     */
    private void runOnUiThread(Runnable r) {
        if (!isStopped) {
            // Checked again when it runs: close() may have come in between.
            requireActivity().runOnUiThread(() -> {
                if (!isStopped) {
                    r.run();
                }
            });
        }
    }

    private void sendResultToParentActivity(
            final DetectionMode mode,
            @Nullable final JSONObject result,
            final boolean capturedFrame) {
        // A captured frame is reported with a null result and the flag set. Otherwise a non-null
        // result is sent as JSON text, and a null result with no frame sends nothing.
        if (capturedFrame) {
            sendResultToParentActivity(mode.toString(), null, true);
        } else if (result != null) {
            sendResultToParentActivity(mode.toString(),
                    result.toString(),
                    false);
        }
    }

    /**
     * Posts under the given request key, which is the mode's toString(), so the parent must listen
     * with that same key. The result string may be null.
     */
    private void sendResultToParentActivity(final String requestKey,
                    @Nullable final String result,
                    final boolean capturedFrame) {
        final Bundle bundle = new Bundle();
        bundle.putString(Constants.RESULT_KEY, result);
        bundle.putBoolean(Constants.CAPTURED_FRAME_KEY, capturedFrame);
        // setFragmentResult keeps only the latest bundle per key until a listener takes it, so
        // rapid results can replace unread ones.
        getParentFragmentManager().setFragmentResult(requestKey, bundle);
    }

    /**
     * Sends an empty bundle under TERMINATION_KEY; in this class only the close button calls this.
     */
    private void notifyClose() {
        final Bundle bundle = new Bundle();
        getParentFragmentManager().setFragmentResult(Constants.TERMINATION_KEY,
                bundle);
    }

    // Cordova passes 1 for the front camera; anything else selects the back camera
    private static int convertLensFacing(final int cordovaLensFacing) {
        if (cordovaLensFacing != 1) {
            return CameraSelector.LENS_FACING_BACK;
        }
        return CameraSelector.LENS_FACING_FRONT;
    }
}
