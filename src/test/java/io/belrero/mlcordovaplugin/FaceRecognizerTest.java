/*
 * Tests face detection from end to end through PluginHost.Session. The session runs the recognizer
 * on a Robolectric activity with the camera permission granted and records each callback as a
 * PluginResult. A photo read from a file URI must give exactly one face box with positive extent.
 * A plain white bitmap sent as base64 must give no faces. A recognizer name that is not known must
 * be refused with a fixed message.
 */
package io.belrero.mlcordovaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import io.belrero.mlcordovaplugin.camera.FileUtil;
import io.belrero.mlcordovaplugin.host.PluginHost;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceRecognizerTest {

    private static JSONArray faces(JSONArray args) throws Exception {
        // The session sees that FaceRecognizer is a Recognizer, so it creates no CordovaPlugin and
        // execute runs the recognizer whatever the action name.
        PluginHost.Session session = new PluginHost.Session(FaceRecognizer.class.getName());
        session.execute("runRecognition", args);
        // If no result comes within 30 s, get(0) throws and the test fails; an error result
        // carries a plain message, so parsing it as JSON fails as well.
        session.awaitResults(1, 30_000);
        return new JSONObject(session.results.get(0).getMessage()).getJSONArray("faces");
    }

    @Test
    public void findsTheFaceOfAPhotoAndNoneInABlankImage() throws Exception {
        String photo = Uri.fromFile(new File("src/test/resources/astronaut.png").getAbsoluteFile()).toString();
        JSONArray found = faces(new JSONArray().put(photo).put(false));
        assertEquals(1, found.length());
        JSONObject box = found.getJSONObject(0).getJSONObject("boundingBox");
        // Only the shape of the box is checked: left below right and top below bottom means a box
        // of positive size, while the exact pixels depend on the model.
        assertTrue(box.getInt("left") < box.getInt("right") && box.getInt("top") < box.getInt("bottom"));

        Bitmap blank = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // The true flag makes the first argument be read as base64 data, so this also covers the
        // second input path.
        assertEquals(0, faces(new JSONArray().put(FileUtil.bitmapToBase64(blank, 1)).put(true)).length());
    }

    @Test
    public void otherRecognizerNamesAreRefused() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new Recognizers().getRecognizer("Other"));
        // The exact message is asserted, so changing the exception text breaks this test.
        assertEquals("Recognizer type not exists", e.getMessage());
    }
}
