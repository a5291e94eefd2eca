/*
 * Cordova plugin entry point that maps JavaScript action names onto the translator kept by the
 * Recognizers object. Each action runs on the Cordova thread pool and answers through an
 * OperationCallback wrapped around that call's CallbackContext, which turns each success or
 * failure form into a PluginResult. Camera activities hand back results through onActivityResult
 * as a JSON file that is read, deleted and reported on the main thread. Live-preview fragments
 * post results through the FragmentManager listener that setFragmentResultListener registers.
 * These later paths read the callback stored in a field, which onDestroy clears after releasing
 * the recognizers.
 */
package io.belrero.mlcordovaplugin.translation;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import io.belrero.mlcordovaplugin.DetectionMode;
import io.belrero.mlcordovaplugin.camera.CameraXLivePreviewActivity;
import io.belrero.mlcordovaplugin.translation.camera.CameraXLivePreviewFragment;
import io.belrero.mlcordovaplugin.translation.camera.FileUtil;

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

    //----------------------------------Custom models-------------------------------------------
    private static final String ACTION_CUSTOM_MODELS_RUN = "CustomModels.run";

    /**
     * Holds the recognizer instances this plugin uses; onDestroy releases them all through
     * releaseAll.
     */
    private final Recognizers recognizers = new Recognizers();

    /**
     * Callback of the most recent execute call; onActivityResult, the fragment listener and
     * handleDetectedResult answer through it, so their results reach whichever call came last.
     */
    private OperationCallback operationCallback;

    /**
     * Created on first use by getFileUtil from the application context.
     */
    private FileUtil fileUtil = null;

    /**
     * Non-null once setFragmentResultListener has registered its listeners; onDestroy resets it so
     * a new registration can happen.
     */
    private FragmentResultListener fragmentResultListener = null;

    /**
     * Overridden methods
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Returns true for each of the six translator actions, with the answer sent later through the
     * callback; any other action returns false, which tells Cordova the action is unknown.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Every call replaces the shared callback; the tasks below keep this call's own, so each
        // answers its own caller even when a later call comes before they run.
        OperationCallback operationCallback = this.operationCallback = createOperationCallback(callbackContext, action);

        switch (action) {
            case ActionConstants.ACTION_LANGUAGE_IDENTIFICATION: {
                // Work runs off the WebView thread; since execute has already returned true,
                // argument errors are caught inside the task and sent to callbackContext instead
                // of being thrown.
                cordova.getThreadPool().execute(() -> {
                    try {
                        recognizers.getApperyioTranslator().identifyLanguage(args, operationCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // This catch covers both missing arguments and the
                        // IllegalArgumentException that identifyLanguage throws for empty text.
                        callbackContext.error("Invalid parameters");
                    }
                });

                return true;
            }
            case ActionConstants.ACTION_GET_DOWNLOADED_TRANSLATION_MODELS:
                // Needs no arguments; the answer is an object wrapping the downloaded model list.
                cordova.getThreadPool().execute(() -> recognizers.getApperyioTranslator().getDownloadedModels(operationCallback));
                return true;
            case ActionConstants.ACTION_GET_SUPPORTED_LANGUAGES_FOR_TRANSLATION:
                cordova.getThreadPool().execute(() -> recognizers.getApperyioTranslator().getSupportedLanguages(operationCallback));
                return true;
            case ActionConstants.ACTION_DELETE_TRANSLATION_MODEL: {
                cordova.getThreadPool().execute(() -> {
                    try {
                        // Argument 0 is a language tag such as "es"; a missing argument throws
                        // JSONException and is answered with "Invalid parameters".
                        String languageCode = args.getString(0);
                        recognizers.getApperyioTranslator().deleteModel(languageCode, operationCallback);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("Invalid parameters");
                    }
                });

                return true;
            }
            case ActionConstants.ACTION_DOWNLOAD_TRANSLATION_MODEL: {
                cordova.getThreadPool().execute(() -> {
                    try {
                        String languageCode = args.getString(0);
                        recognizers.getApperyioTranslator().downloadModel(languageCode, operationCallback);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("Invalid parameters");
                    }
                });

                return true;
            }
            case ActionConstants.ACTION_TRANSLATE_TEXT: {
                cordova.getThreadPool().execute(() -> {
                    try {
                        // Positional arguments are text, source tag and target tag, e.g. ["Hello",
                        // "en", "es"]; all three must be present or the call fails here.
                        String text = args.getString(0);
                        String fromLanguageCode = args.getString(1);
                        String toLanguageCode = args.getString(2);
                        recognizers.getApperyioTranslator().translate(text, fromLanguageCode, toLanguageCode, operationCallback);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("Invalid parameters");
                    }
                });

                return true;
            }
            default: {
                return false;
            }
        }
    }

    private void performWithCamera(DetectionMode detectionMode, int requestCode, boolean extraFlag) {
        cordova.setActivityResultCallback(this);
        CameraXLivePreviewActivity.startForResult(cordova, detectionMode, extraFlag, requestCode);
    }

    private void performWithCamera(DetectionMode detectionMode, int requestCode) {
        performWithCamera(detectionMode, requestCode, true);
    }

    private void runLiveVideoSession(DetectionMode detectionMode, JSONArray args) {
        runOnUiThread(() -> {
            setFragmentResultListener(detectionMode);
            FragmentManager fragmentManager = cordova.getActivity().getSupportFragmentManager();
            // Only one live preview fragment may be attached at a time
            if (fragmentManager.findFragmentById(android.R.id.content) == null) {
                CameraXLivePreviewFragment fragment = CameraXLivePreviewFragment.newInstance(detectionMode, args);
                fragmentManager.beginTransaction().add(android.R.id.content, fragment)
                        .addToBackStack(CameraXLivePreviewFragment.TAG).commit();
            }
        });
    }

    private void stopLiveVideoSession() {
        operationCallback.onSuccess(false);
        runOnUiThread(() -> {
            Fragment fragment = cordova.getActivity().getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);
            if (fragment instanceof CameraXLivePreviewFragment && fragment.isResumed()) {
                ((CameraXLivePreviewFragment) fragment).close();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the three camera request codes are handled, and only while a callback exists and
        // the activity returned an Intent.
        if (CameraRequestCodes.contains(requestCode) && operationCallback != null && data != null) {
            // The activity passes back the name of a file holding a JSON array, not the array
            // itself.
            String resultFilename = data.getStringExtra("result_key");
            if (resultFilename != null) {
                // File reading and parsing run on the thread pool; the result is then posted to
                // the main looper for delivery.
                cordova.getThreadPool().execute(() -> {
                    try {
                        String jsonString = getFileUtil().readFromFile(resultFilename);
                        JSONArray result = new JSONArray(jsonString);
                        // The file is deleted only after parsing succeeds, so a JSONException
                        // leaves it in place.
                        getFileUtil().deleteFile(resultFilename);
                        new Handler(Looper.getMainLooper()).post(() -> operationCallback.onSuccess(result));
                    } catch (JSONException e) {
                        new Handler(Looper.getMainLooper()).post(() -> operationCallback.onFailure(e));
                        e.printStackTrace();
                    }
                });
            } else {
                // No filename means the activity reported an error instead; this cast assumes the
                // extra holds an Exception. When that is missing too, the activity returned no
                // result.
                Exception error = (Exception) data.getSerializableExtra("error_key");
                operationCallback.onFailure(error != null ? error : new Exception("No result"));
            }
        }
    }

    private boolean runRecognition(String recognizerName, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(() -> {
            try {
                recognizers.getRecognizer(recognizerName).runRecognition(cordova.getContext(), args, operationCallback);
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
        recognizers.releaseAll();
        operationCallback = null;
        super.onDestroy();
    }

    /**
     * Synchronized because several thread-pool tasks may call it at once; the lock ensures only
     * one FileUtil is created.
     */
    private synchronized FileUtil getFileUtil() {
        if (fileUtil == null) {
            fileUtil = new FileUtil(cordova.getContext().getApplicationContext());
        }
        return fileUtil;
    }

    /**
     * Each reply logs the action and goes to the given CallbackContext; plain success and error
     * calls end the JavaScript callback, while the keepCallback forms can leave it open.
     */
    private OperationCallback createOperationCallback(CallbackContext callbackContext, String action) {
        return new OperationCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Operation successful  with no result for action: " + action);
                callbackContext.success();
            }

            @Override
            public void onSuccess(JSONObject result) {
                Log.d(TAG, "Operation successful for action: " + action);
                callbackContext.success(result);
            }

            @Override
            public void onSuccess(JSONObject result, boolean keepCallback) {
                Log.d(TAG, "Operation successful for action: " + action);

                // keepCallback true lets later results reach the same JavaScript callback, as
                // handleDetectedResult does for each detection it reports.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                pluginResult.setKeepCallback(keepCallback);
                callbackContext.sendPluginResult(pluginResult);
            }

            @Override
            public void onSuccess(boolean keepCallback) {
                Log.d(TAG, "Operation successful for action: " + action);

                // A status-only OK result; with keepCallback false it closes the JavaScript
                // callback, which is what the termination path sends.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                pluginResult.setKeepCallback(keepCallback);
                callbackContext.sendPluginResult(pluginResult);
            }

            @Override
            public void onSuccess(JSONArray result) {
                Log.d(TAG, "Operation successful for action: " + action);
                callbackContext.success(result);
            }

            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "Operation successful for action: " + action);
                callbackContext.success(result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Only the throwable's message reaches the log and JavaScript; its type is not
                // passed on.
                Log.d(TAG, "Operation failed for action: " + action + ". Error: " + throwable.getMessage());
                callbackContext.error(throwable.getMessage());
            }
        };
    }

    /**
     * One listener is registered under two request keys, the mode's string and "termination_key";
     * because the field is checked first, registration happens once and later calls leave the
     * existing keys in place.
     */
    public void setFragmentResultListener(DetectionMode detectionMode) {
        if (fragmentResultListener == null) {
            fragmentResultListener = (requestKey, result) -> {
                // A key matching a DetectionMode constant name carries detection output; toString
                // equals name() for every constant, so the key registered from toString passes
                // this test.
                if (DetectionMode.contains(requestKey)) {
                    String resultString = result.getString("result_key");
                    // captured_frame_key defaults to false when the bundle lacks it.
                    boolean capturedFrame = result.getBoolean("captured_frame_key", false);
                    handleDetectedResult(resultString, capturedFrame);
                } else if ("termination_key".equals(requestKey)) {
                    // A local copy lets the null check and the call read the same value even if
                    // onDestroy clears the field in between.
                    OperationCallback callback = operationCallback;
                    if (callback != null) {
                        // false closes the JavaScript callback once the preview ends.
                        callback.onSuccess(false);
                    }
                }
            };

            FragmentManager fragmentManager = cordova.getActivity().getSupportFragmentManager();
            // Registering with the activity as lifecycle owner delivers results only while it is
            // at least started and drops the listener when it is destroyed.
            fragmentManager.setFragmentResultListener(detectionMode.toString(), cordova.getActivity(), fragmentResultListener);
            fragmentManager.setFragmentResultListener("termination_key", cordova.getActivity(), fragmentResultListener);
        }
    }

    /**
     * Inline JSON wins; with no inline result, capturedFrame tells it to read the shared cache
     * file instead. Both paths reply with keepCallback true, so the JavaScript callback stays open
     * for further results.
     */
    private void handleDetectedResult(String result, boolean capturedFrame) {
        if (operationCallback != null) {
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    runOnUiThread(() -> operationCallback.onSuccess(json, true));
                } catch (JSONException e) {
                    e.printStackTrace();
                    operationCallback.onFailure(e);
                }
            } else if (capturedFrame) {
                cordova.getThreadPool().execute(() -> {
                    try {
                        // The cache name comes from FileUtil rather than from the result; unlike
                        // onActivityResult, this file is not deleted after reading.
                        String fileName = FileUtil.buildCacheJSONFilename();
                        String jsonString = getFileUtil().readFromFile(fileName);
                        JSONObject json = new JSONObject(jsonString);
                        runOnUiThread(() -> operationCallback.onSuccess(json, true));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        operationCallback.onFailure(e);
                    }
                });
            }
        }
    }

    private void runOnUiThread(Runnable runnable) {
        cordova.getActivity().runOnUiThread(runnable);
    }

    /**
     * Action names that JavaScript passes to execute.
     */
    public static final class ActionConstants {
        static final String ACTION_LANGUAGE_IDENTIFICATION = "identifyLanguage";
        static final String ACTION_GET_DOWNLOADED_TRANSLATION_MODELS = "getDownloadedModels";
        static final String ACTION_TRANSLATE_TEXT = "translate";
        static final String ACTION_DELETE_TRANSLATION_MODEL = "deleteModel";
        static final String ACTION_DOWNLOAD_TRANSLATION_MODEL = "downloadModel";
        static final String ACTION_GET_SUPPORTED_LANGUAGES_FOR_TRANSLATION = "getSupportedLanguages";
    }

    /**
     * Request codes for camera activities; onActivityResult handles a result only when contains
     * accepts its code.
     */
    final static class CameraRequestCodes {
        final static int POSES_REQUEST_CODE = 10;
        final static int BARCODES_REQUEST_CODE = 11;
        final static int FACES_REQUEST_CODE = 12;

        /**
         * Exact match against the three codes, e.g. 11 passes and 13 does not.
         */
        static boolean contains(int requestCode) {
            return requestCode == POSES_REQUEST_CODE || requestCode == BARCODES_REQUEST_CODE || requestCode == FACES_REQUEST_CODE;
        }
    }
}
