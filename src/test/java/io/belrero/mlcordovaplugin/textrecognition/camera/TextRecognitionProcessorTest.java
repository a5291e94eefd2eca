package io.belrero.mlcordovaplugin.textrecognition.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TextRecognitionProcessorTest {

    private static void runMainLooper(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void resultsWithinTheDelayAreDropped() throws Exception {
        TextRecognitionProcessor processor = new TextRecognitionProcessor(RuntimeEnvironment.getApplication(),
                new JSONArray("[false, false, 0, 5000]"), true);
        List<JSONObject> reported = new CopyOnWriteArrayList<>();
        processor.setOnDetectListener((result, capturedFrame) -> reported.add(result));
        Bitmap bitmap = BitmapFactory.decodeFile("src/test/resources/text.png");

        processor.processBitmap(bitmap, null);
        for (int i = 0; i < 300 && reported.isEmpty(); i++) {
            runMainLooper(100);
        }
        processor.processBitmap(bitmap, null);
        runMainLooper(2000);
        assertEquals(1, reported.size());
        processor.stop();
    }
}
