/*
 * Drives ApperyioMLCordovaPlugin through PluginHost.Session on Robolectric. It covers still text
 * recognition from a file URI and from base64, live recognition in a fragment placed on
 * android.R.id.content, and CameraXLivePreviewActivity returning its results through
 * onActivityResult. setUp sets the camera.image property to the same text image before each
 * session is built, and each test ends by unbinding every CameraX use case. Most tests go through
 * call, which sends one action and returns the first result that action produced.
 */
package io.belrero.mlcordovaplugin.textrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import io.belrero.mlcordovaplugin.DetectionMode;
import io.belrero.mlcordovaplugin.R;
import io.belrero.mlcordovaplugin.camera.CameraXLivePreviewActivity;
import io.belrero.mlcordovaplugin.host.PluginHost;
import io.belrero.mlcordovaplugin.textrecognition.camera.CameraXLivePreviewFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApperyioMLCordovaPluginTest {

    /**
     * Absolute so that Uri.fromFile gives a full path, whatever the working directory of the test
     * run.
     */
    private static final File TEXT_IMAGE = new File("src/test/resources/text.png").getAbsoluteFile();
    private static final String TEXT = "Hello World\nSecond line";
    /**
     * Any code works as long as startForResult and onActivityResult use the same one.
     */
    private static final int FACES_REQUEST_CODE = 12;
    /**
     * Expected first characters of the base64 payload after a PNG data-URL prefix.
     */
    private static final String PNG_SIGNATURE = "iVBORw0KGgo";

    private PluginHost.Session session;

    @Before
    public void setUp() throws Exception {
        System.setProperty("camera.image", TEXT_IMAGE.getPath());
        session = new PluginHost.Session(ApperyioMLCordovaPlugin.class.getName());
    }

    @After
    public void stopCamera() throws Exception {
        // Unbinding after each test keeps CameraX use cases bound by one test from carrying into
        // the next.
        ProcessCameraProvider.getInstance(session.activity).get().unbindAll();
    }

    private PluginResult call(String action, String args) throws Exception {
        // Taking the count first makes results.get(count) the first result of this call, even when
        // earlier calls left results behind; if none arrives within 30 s, get throws.
        int count = session.results.size();
        assertTrue(session.execute(action, new JSONArray(args)));
        session.awaitResults(count + 1, 30_000);
        return session.results.get(count);
    }

    private FragmentManager fragments() {
        return session.activity.getSupportFragmentManager();
    }

    @Test
    public void unknownActionReturnsFalse() throws Exception {
        // false is how the plugin tells Cordova that it does not handle the action.
        assertFalse(session.execute("CustomModels.run", new JSONArray()));
    }

    @Test
    public void recognizeTextReadsTheWordsOfAFileOrOfBase64Data() throws Exception {
        // Args [uri, false] mean the first element is read as a file URI.
        JSONObject fromFile = new JSONObject(call("recognizeText", new JSONArray().put(Uri.fromFile(TEXT_IMAGE).toString()).put(false).toString()).getMessage());
        assertEquals(TEXT, fromFile.getString("text"));
        JSONObject block = fromFile.getJSONArray("textBlocks").getJSONObject(0);
        assertEquals("Second line", block.getJSONArray("lines").getJSONObject(1).getString("text"));
        // Each text block reports four corner points.
        assertEquals(4, block.getJSONArray("cornerPoints").length());

        String base64 = Base64.getEncoder().encodeToString(Files.readAllBytes(TEXT_IMAGE.toPath()));
        PluginResult fromBase64 = call("recognizeText", new JSONArray().put(base64).put(true).toString());
        // Comparing the whole JSON strings shows that base64 input gives the same text, blocks and
        // coordinates as the file.
        assertEquals(fromFile.toString(), new JSONObject(fromBase64.getMessage()).toString());
    }

    @Test
    public void base64DataThatIsNoImageEndsInAnError() throws Exception {
        PluginResult result = call("recognizeText", "['bm90IGFuIGltYWdl', true]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // Data that decodes but is not an image comes back as an ERROR result with this fixed
        // message, not as an exception.
        assertEquals("Invalid parameters", result.getStrMessage());
    }

    @Test
    public void liveRecognitionStreamsInlineResultsFromOneFragment() throws Exception {
        // Index 0 false turns block crops off. The second false leaves out frameImage, as asserted
        // below. keepCallback true keeps the JavaScript callback open for more frames.
        PluginResult result = call("startRealTimeTextRecognition", "[false, false]");
        assertTrue(result.getKeepCallback());
        JSONObject json = new JSONObject(result.getMessage());
        assertEquals(TEXT, json.getString("text"));
        assertFalse(json.has("frameImage"));

        // A second start while the fragment is open still answers, because call would otherwise
        // throw, and it does not add a second fragment.
        call("startRealTimeTextRecognition", "[]");
        assertEquals(1, fragments().getFragments().size());
    }

    @Test
    public void liveRecognitionSendsTheFrameAsBase64ByDefault() throws Exception {
        // Leaving out the second argument gives the default: the frame comes back as plain base64
        // without a data-URL prefix.
        JSONObject json = new JSONObject(call("startRealTimeTextRecognition", "[false]").getMessage());
        byte[] jpeg = Base64.getDecoder().decode(json.getString("frameImage"));
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the default frame is a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(TEXT, json.getString("text"));
    }

    @Test
    public void liveRecognitionSendsFrameAndBlockCropsAsDataUrls() throws Exception {
        // Crops are on at index 0; with these base arguments, both the frame and each block crop
        // come back as PNG data URLs.
        JSONObject json = new JSONObject(call("startRealTimeTextRecognition", "[true, true, 1, 500, 1]").getMessage());
        assertTrue(json.getString("frameImage").startsWith("data:image/png;base64," + PNG_SIGNATURE));
        JSONObject block = json.getJSONArray("textBlocks").getJSONObject(0);
        assertTrue(block.getString("textBlockImage").startsWith("data:image/png;base64," + PNG_SIGNATURE));
        assertEquals(TEXT, block.getString("text"));
    }

    @Test
    public void stopClosesTheLiveFragment() throws Exception {
        call("startRealTimeTextRecognition", "[false, false]");
        PluginResult result = call("stopRealTimeDetection", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // keepCallback false closes the stream on the JavaScript side.
        assertFalse(result.getKeepCallback());
        // Running the looper lets the pending fragment removal finish before the container is
        // checked.
        session.runFor(100);
        assertNull(fragments().findFragmentById(android.R.id.content));
    }

    @Test
    public void closeButtonEndsTheStream() throws Exception {
        call("startRealTimeTextRecognition", "[false, false]");
        Fragment fragment = fragments().findFragmentById(android.R.id.content);
        int count = session.results.size();
        // Clicking close must answer the open stream with a final OK, just as
        // stopRealTimeDetection does.
        fragment.requireView().findViewById(R.id.close_btn).performClick();
        session.runFor(100);
        PluginResult result = session.results.get(count);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertFalse(result.getKeepCallback());
        assertNull(fragments().findFragmentById(android.R.id.content));
    }

    @Test
    public void anInterruptedPermissionRequestClosesTheLiveFragment() throws Exception {
        shadowOf(session.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Sent without call because no result is expected while the permission request is pending.
        session.execute("startRealTimeTextRecognition", new JSONArray());
        session.runFor(100);
        ShadowActivity.PermissionsRequest request = shadowOf(session.activity).getLastRequestedPermission();
        // Empty permission and result arrays are what Android delivers when a request is
        // interrupted; the fragment must treat this as a refusal and close.
        session.activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        session.runFor(100);
        assertNull(fragments().findFragmentById(android.R.id.content));
    }

    @Test
    public void aDetectionStillQueuedWhenTheFragmentClosesIsDropped() throws Exception {
        session.execute("startRealTimeTextRecognition", new JSONArray("[false, false]"));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30_000;
        // Runs one main-looper task at a time rather than idling, so the loop stops while the
        // fragment's detection task is still queued and has not run yet.
        while (!detectionQueued() && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        assertTrue(detectionQueued());
        session.execute("stopRealTimeDetection", new JSONArray());
        // The queued detection runs here, after the fragment has closed; the only result must be
        // the one from stopRealTimeDetection.
        looper.idle();
        assertNull(fragments().findFragmentById(android.R.id.content));
        assertEquals(1, session.results.size());
    }

    /**
     * Whether the main loop holds a task that the live fragment posted.
     */
    private static boolean detectionQueued() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // The queue's own lock is held while walking its private message list, read by reflection
        // through mMessages and next.
        synchronized (queue) {
            for (Message message = ReflectionHelpers.getField(queue, "mMessages"); message != null;
                 message = ReflectionHelpers.getField(message, "next")) {
                Runnable task = message.getCallback();
                // Lambda classes get names that begin with their enclosing class name followed by
                // $$Lambda, so this matches runnables created in the fragment's lambdas.
                if (task != null && task.getClass().getName().startsWith(CameraXLivePreviewFragment.class.getName() + "$$Lambda")) {
                    return true;
                }
            }
        }
        return false;
    }

    private Activity startCameraActivity() throws Exception {
        // Any call gives the plugin the callback that onActivityResult answers.
        session.execute("CustomModels.run", new JSONArray());
        // Robolectric records the started intent rather than launching it; the activity is then
        // built from that intent, as the system would build it.
        CameraXLivePreviewActivity.startForResult(session.cordova, DetectionMode.TEXT_RECOGNITION, true, FACES_REQUEST_CODE);
        Activity camera = Robolectric.buildActivity(CameraXLivePreviewActivity.class,
                shadowOf(session.activity).getNextStartedActivityForResult().intent).setup().get();
        // Registered so that onActivityResult for this request reaches the plugin.
        session.cordova.setActivityResultCallback(session.getPlugin());
        return camera;
    }

    @Test
    public void cameraActivityReturnsItsResultsOnce() throws Exception {
        Activity camera = startCameraActivity();
        // Three seconds of looper time let frames be analysed before the close button is pressed.
        session.runFor(3000);
        camera.findViewById(R.id.close_btn).performClick();
        // Waits up to 1000 slices of 10 ms for the activity to finish after the click.
        for (int i = 0; i < 1000 && !camera.isFinishing(); i++) {
            session.runFor(10);
        }
        ShadowActivity result = shadowOf(camera);
        assertEquals(Activity.RESULT_OK, result.getResultCode());

        session.cordova.onActivityResult(FACES_REQUEST_CODE, result.getResultCode(), result.getResultIntent());
        session.awaitResults(1, 10_000);
        // The extra 300 ms gives a second, duplicate result time to appear, so the size check
        // below proves a single answer.
        session.runFor(300);
        assertEquals(1, session.results.size());
        // The activity's results arrive as a JSON array whose first element holds the recognized
        // text.
        assertEquals(TEXT, new JSONArray(session.results.get(0).getMessage()).getJSONObject(0).getString("text"));
    }

    @Test
    public void cameraActivityCancelsWhenThePermissionIsRefused() throws Exception {
        shadowOf(session.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Activity camera = startCameraActivity();
        ShadowActivity result = shadowOf(camera);
        ShadowActivity.PermissionsRequest request = result.getLastRequestedPermission();
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A refused permission finishes the camera activity with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, result.getResultCode());

        session.cordova.onActivityResult(FACES_REQUEST_CODE, result.getResultCode(), result.getResultIntent());
        session.awaitResults(1, 10_000);
        // The plugin turns that cancellation into this error message.
        assertEquals("Camera permission wasn't granted", session.results.get(0).getStrMessage());

        // Neither a result nor an error comes back.
        session.cordova.setActivityResultCallback(session.getPlugin());
        // A canceled result with an empty intent gives the "No result" error, which differs from
        // the permission error above.
        session.cordova.onActivityResult(FACES_REQUEST_CODE, Activity.RESULT_CANCELED, new Intent());
        assertEquals("No result", session.results.get(1).getStrMessage());
    }
}
