package io.belrero.mlcordovaplugin.textrecognition.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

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
        for (int i = 0; i < 300 && reported.isEmpty(); i++) {
            PluginHost.Session.runFor(100);
        }
        processor.processBitmap(bitmap, null);
        PluginHost.Session.runFor(2000);
        assertEquals(1, reported.size());
        processor.stop();
    }
}
