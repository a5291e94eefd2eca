/*
 * Takes Cordova actions and routes them. One-shot text recognition runs on the Cordova thread pool
 * through a cached recognizer. Real-time recognition adds a camera fragment over the activity
 * content and streams its results back through fragment result listeners. Every execute call
 * replaces the shared operationCallback, so streamed frames, activity results and stop
 * acknowledgements all go to the JavaScript callback of the latest call. Camera activity results
 * arrive as a JSON file name, which is read, parsed and deleted off the main thread. onDestroy
 * releases the recognizers and clears the callback that the result handlers check before
 * delivering.
 */
package io.belrero.mlcordovaplugin.textrecognition;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import io.belrero.mlcordovaplugin.DetectionMode;
import io.belrero.mlcordovaplugin.camera.CameraXLivePreviewActivity;
import io.belrero.mlcordovaplugin.textrecognition.camera.CameraXLivePreviewFragment;
import io.belrero.mlcordovaplugin.textrecognition.camera.FileUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApperyioMLCordovaPlugin extends CordovaPlugin {

    private static final String TAG = ApperyioMLCordovaPlugin.class.getSimpleName();

    private static final String ACTION_CUSTOM_MODELS_RUN = "CustomModels.run";

    /**
     * Callback for the most recent execute call. It is read by the activity-result,
     * fragment-result and stop paths, and set to null in onDestroy.
     */
    private OperationCallback operationCallback;

    /**
     * Keeps one recognizer per class name, created on first use and reused across recognizeText
     * calls until onDestroy releases them.
     */
    private final Recognizers recognizers;

    private FileUtil fileUtil = null;

    /**
     * Set at most once. A non-null value means the listener is already registered with the
     * activity's fragment manager.
     */
    private FragmentResultListener fragmentResultListener = null;

    public ApperyioMLCordovaPlugin() {
        recognizers = new Recognizers();
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Built before dispatch, even for unknown actions, so any call, including a stop,
        // redirects later results to its own callbackContext.
        operationCallback = createOperationCallback(callbackContext, action);

        switch (action) {
            case ActionConstants.ACTION_TEXT_RECOGNITION: {
                return runRecognition(ApperyioTextRecognizer.class.getName(), args, callbackContext);
            }
            case ActionConstants.ACTION_START_REALTIME_TEXT_RECOGNITION: {
                // Returning true without sending a result leaves this call's callback open for the
                // frames that are later sent with keepCallback.
                runLiveVideoSession(DetectionMode.TEXT_RECOGNITION, args);
                return true;
            }
            case ActionConstants.ACTION_STOP_REALTIME_DETECTION:
            case ActionConstants.ACTION_STOP_REALTIME_TEXT_RECOGNITION: {
                stopLiveVideoSession();
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Registering the plugin as the result callback before launching routes the activity result to
     * onActivityResult. That handler only accepts a requestCode listed in CameraRequestCodes.
     */
    private void performWithCamera(DetectionMode detectionMode, int requestCode, boolean showCamera) {
        cordova.setActivityResultCallback(this);
        CameraXLivePreviewActivity.startForResult(cordova, detectionMode, showCamera, requestCode);
    }

    private void performWithCamera(DetectionMode detectionMode, int requestCode) {
        performWithCamera(detectionMode, requestCode, true);
    }

    private void runLiveVideoSession(DetectionMode detectionMode, JSONArray params) {
        // Fragment work runs on the UI thread. The listener is registered before the fragment is
        // added, so its first result already has a receiver.
        runOnUiThread(() -> {
            setFragmentResultListener(detectionMode);
            FragmentManager fragmentManager = cordova.getActivity().getSupportFragmentManager();
            Fragment cameraFragment = fragmentManager.findFragmentById(android.R.id.content);
            // Adds a fragment only when the content container holds none, so a repeated start does
            // not stack a second preview, and its params are then not used.
            if (cameraFragment == null) {
                cameraFragment = CameraXLivePreviewFragment.newInstance(detectionMode, params);
                fragmentManager.beginTransaction()
                        .add(android.R.id.content, cameraFragment)
                        .addToBackStack(CameraXLivePreviewFragment.TAG)
                        .commit();
            }
        });
    }

    private void stopLiveVideoSession() {
        // Sends a bare OK with keepCallback false to the stop call, which execute has just made
        // the current callback.
        operationCallback.onSuccess(false);
        runOnUiThread(() -> {
            FragmentManager fragmentManager = cordova.getActivity().getSupportFragmentManager();
            Fragment cameraFragment = fragmentManager.findFragmentById(android.R.id.content);
            // close runs only on a resumed preview fragment. Any other fragment, or one not yet or
            // no longer resumed, is left as it is.
            if (cameraFragment instanceof CameraXLivePreviewFragment && cameraFragment.isResumed())
                ((CameraXLivePreviewFragment) cameraFragment).close();
        });
    }

    /**
     * Request codes 10, 11 and 12 of camera activities whose results onActivityResult accepts. Any
     * other code is ignored there.
     */
    static final class CameraRequestCodes {
        static final int POSES_REQUEST_CODE = 10;
        static final int BARCODES_REQUEST_CODE = 11;
        static final int FACES_REQUEST_CODE = 12;

        static boolean contains(int requestCode) {
            return requestCode == POSES_REQUEST_CODE
                    || requestCode == BARCODES_REQUEST_CODE
                    || requestCode == FACES_REQUEST_CODE;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // All three conditions must hold. A foreign code, a cleared callback or an activity
        // returning no data produces no callback at all.
        if (CameraRequestCodes.contains(requestCode) && operationCallback != null && intent != null) {
            String resultFilename = intent.getStringExtra("result_key");
            if (resultFilename != null) {
                // Reading and parsing run on the thread pool. Success and failure are posted back
                // to the main looper for delivery.
                cordova.getThreadPool().execute(() -> {
                    try {
                        String strResult = getFileUtil().readFromFile(resultFilename);
                        JSONArray result = new JSONArray(strResult);
                        // Deletion comes after the parse, so it runs only when the file held a
                        // valid JSON array.
                        getFileUtil().deleteFile(resultFilename);
                        new Handler(Looper.getMainLooper()).post(() -> operationCallback.onSuccess(result));
                    } catch (JSONException e) {
                        new Handler(Looper.getMainLooper()).post(() -> operationCallback.onFailure(e));
                        e.printStackTrace();
                    }
                });
            } else {
                // With no result file, the failure is taken from the serializable "error_key"
                // extra. When that is missing too, the activity returned no result.
                Exception e = (Exception) intent.getSerializableExtra("error_key");
                operationCallback.onFailure(e != null ? e : new Exception("No result"));
            }
        }
    }



    private boolean runRecognition(String recognizerName, JSONArray params, CallbackContext callbackContext) {
        // Taken now, so that a later call cannot take this one's result.
        OperationCallback callback = operationCallback;
        cordova.getThreadPool().execute(() -> {
            try {
                // Any exception thrown here, such as a JSONException for a missing image argument,
                // is sent as "Invalid parameters" directly on callbackContext.
                recognizers.getRecognizer(recognizerName).runRecognition(cordova.getContext(), params, callback);
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error("Invalid parameters");
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        fragmentResultListener = null;
        // Closes every cached recognizer before the callback is cleared.
        recognizers.releaseAll();
        operationCallback = null;
        super.onDestroy();
    }

    /**
     * Synchronized because thread pool workers call it from both the activity-result and the
     * captured-frame paths, and it must create a single FileUtil.
     */
    private synchronized FileUtil getFileUtil() {
        if (fileUtil == null) {
            fileUtil = new FileUtil(cordova.getContext().getApplicationContext());
        }
        return fileUtil;
    }

    /**
     * Maps each OperationCallback overload to a Cordova result on callbackContext. actionName
     * appears only in log lines.
     */
    private OperationCallback createOperationCallback(CallbackContext callbackContext, final String actionName) {
        return new OperationCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Operation successful  with no result for action: " + actionName);
                callbackContext.success();
            }

            @Override
            public void onSuccess(JSONObject result) {
                Log.d(TAG, "Operation successful for action: " + actionName);
                callbackContext.success(result);
            }

            // keepCallback true leaves the JavaScript callback registered, so a live session can
            // deliver one result per frame.
            @Override
            public void onSuccess(JSONObject result, boolean keepCallback) {
                Log.d(TAG, "Operation successful for action: " + actionName);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                pluginResult.setKeepCallback(keepCallback);
                callbackContext.sendPluginResult(pluginResult);
            }

            @Override
            public void onSuccess(boolean keepCallback) {
                Log.d(TAG, "Operation successful for action: " + actionName);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                pluginResult.setKeepCallback(keepCallback);
                callbackContext.sendPluginResult(pluginResult);
            }

            @Override
            public void onSuccess(JSONArray result) {
                Log.d(TAG, "Operation successful for action: " + actionName);
                callbackContext.success(result);
            }

            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "Operation successful for action: " + actionName);
                callbackContext.success(result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "Operation failed for action: " + actionName + ". Error: " + throwable.getMessage());
                // Only the throwable's message is passed to JavaScript.
                callbackContext.error(throwable.getMessage());
            }
        };
    }

    /**
     * Attaches one shared listener to two request keys, the mode's name and "termination_key",
     * with the activity as lifecycle owner. A later call with another mode registers nothing
     * because the listener already exists.
     */
    public void setFragmentResultListener(DetectionMode detectionMode) {
        if (fragmentResultListener == null) {
            fragmentResultListener = (requestKey, result) -> {
                if (DetectionMode.contains(requestKey)) {
                    // "captured_frame_key" is read as false when the bundle lacks it.
                    handleDetectedResult(result.getString("result_key"), result.getBoolean("captured_frame_key", false));
                } else if ("termination_key".equals(requestKey)) {
                    // Termination sends a final OK with keepCallback false, which ends the stream
                    // on the JavaScript side.
                    if (operationCallback != null)
                        operationCallback.onSuccess(false);
                }
            };
            FragmentManager fManager = cordova.getActivity().getSupportFragmentManager();
            fManager.setFragmentResultListener(detectionMode.toString(), cordova.getActivity(), fragmentResultListener);
            fManager.setFragmentResultListener("termination_key", cordova.getActivity(), fragmentResultListener);
        }
    }

    /**
     * Uses the inline JSON string first. The cached JSON file is read only when that string is
     * null and the fragment flagged a captured frame; with neither, nothing is sent.
     */
    private void handleDetectedResult(String resultString, boolean shouldReadCapturedFrame) {
        if (operationCallback != null) {
            if (resultString != null) {
                try {
                    JSONObject result = new JSONObject(resultString);
                    // Delivered on the UI thread with keepCallback true. For example, three frames
                    // produce three OK results on one JavaScript callback.
                    runOnUiThread(() -> operationCallback.onSuccess(result, true));
                } catch (JSONException e) {
                    e.printStackTrace();
                    operationCallback.onFailure(e);
                }
            } else if (shouldReadCapturedFrame) {
                cordova.getThreadPool().execute(() -> {
                    try {
                        // The file name is built by FileUtil rather than taken from the bundle.
                        String fileName = FileUtil.buildCacheJSONFilename();
                        String result = getFileUtil().readFromFile(fileName);
                        JSONObject resultJson = new JSONObject(result);
                        runOnUiThread(() -> operationCallback.onSuccess(resultJson, true));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unlike the success result, this failure is reported from the worker
                        // thread.
                        operationCallback.onFailure(e);
                    }
                });
            }
        }
    }

    private void runOnUiThread(Runnable action){
        cordova.getActivity().runOnUiThread(action);
    }

    /**
     * Action names accepted by execute. Any other action makes execute return false.
     */
    public static final class ActionConstants {
        static final String ACTION_TEXT_RECOGNITION = "recognizeText";
        static final String ACTION_START_REALTIME_TEXT_RECOGNITION = "startRealTimeTextRecognition";
        static final String ACTION_STOP_REALTIME_TEXT_RECOGNITION = "stopRealTimeTextRecognition";
        static final String ACTION_STOP_REALTIME_DETECTION = "stopRealTimeDetection";
    }

}
