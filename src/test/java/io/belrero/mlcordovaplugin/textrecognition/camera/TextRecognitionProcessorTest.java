/*
 * Robolectric tests for TextRecognitionProcessor on the image text.png, whose two lines read
 * "Hello World" and "Second line". One test checks that, with the options [false, false, 0, 5000],
 * a second result coming soon after the first is not passed to the detect listener. The other
 * checks that resultToJSON keeps the last text found after a frame with no text. Both tests wait
 * for the recognizer in bounded polling loops and stop the processor at the end.
 */
package io.belrero.mlcordovaplugin.textrecognition.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import io.belrero.mlcordovaplugin.host.PluginHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextRecognitionProcessorTest {

    @Test
    public void resultsWithinTheDelayAreDropped() throws Exception {
        TextRecognitionProcessor processor = new TextRecognitionProcessor(RuntimeEnvironment.getApplication(),
                new JSONArray("[false, false, 0, 5000]"), true);
        List<JSONObject> reported = new CopyOnWriteArrayList<>();
        processor.setOnDetectListener((result, capturedFrame) -> reported.add(result));
        Bitmap bitmap = BitmapFactory.decodeFile("src/test/resources/text.png");

        processor.processBitmap(bitmap, null);
        // Polls in up to 300 rounds of runFor(100) and stops as soon as the first result is
        // reported; if the recognizer never reports, the list stays empty and the assertion below
        // fails.
        for (int i = 0; i < 300 && reported.isEmpty(); i++) {
            PluginHost.Session.runFor(100);
        }
        // The same bitmap again, right after the first report; after runFor(2000) the count must
        // still be one, so this second result was not reported.
        processor.processBitmap(bitmap, null);
        PluginHost.Session.runFor(2000);
        assertEquals(1, reported.size());
        processor.stop();
    }

    @Test
    public void theClosingResultKeepsTheLastTextFoundAfterAnEmptyFrame() throws Exception {
        TextRecognitionProcessor processor = new TextRecognitionProcessor(RuntimeEnvironment.getApplication(),
                new JSONArray("[false, false]"), true);
        processor.processBitmap(BitmapFactory.decodeFile("src/test/resources/text.png"), null);
        for (int i = 0; i < 300 && processor.resultToJSON().length() == 0; i++) {
            PluginHost.Session.runFor(100);
        }
        // A 400 by 120 all-white bitmap holds no text, so its task is expected to complete with an
        // empty list.
        Bitmap blank = Bitmap.createBitmap(400, 120, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        Task<? extends List<?>> emptyFrame = processor.detectInImage(InputImage.fromBitmap(blank, 0));
        for (int i = 0; i < 300 && !emptyFrame.isComplete(); i++) {
            PluginHost.Session.runFor(100);
        }
        assertEquals(0, emptyFrame.getResult().size());
        // The stored result still joins the two lines of text.png with a newline, so the empty
        // frame did not overwrite the last text found.
        assertEquals("Hello World\nSecond line", processor.resultToJSON().getJSONObject(0).getString("text"));
        processor.stop();
    }
}
