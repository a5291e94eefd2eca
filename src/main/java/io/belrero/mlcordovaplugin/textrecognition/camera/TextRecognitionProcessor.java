/*
 * Runs ML Kit Latin text recognition on live frames for DetectorProcessorBase. detectInImage
 * returns each frame's text blocks and also keeps the whole Text of the last frame that had
 * blocks. Both resultsToJSON overloads build their JSON from that stored Text through
 * ApperyioTextRecognizer, not from the block list they are given. Index 0 of the Cordova args is
 * the crop flag, and the base reads its own arguments from index 1 on. stop stops the base first
 * and then closes the recognizer.
 */
package io.belrero.mlcordovaplugin.textrecognition.camera;

import android.content.Context;
import android.graphics.Rect;

import androidx.core.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import io.belrero.mlcordovaplugin.textrecognition.ApperyioTextRecognizer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recognizes text on live frames. Cordova args: index 0 asks for a cropped image per text block
 * (default false); the base args start at index 1.
 */
public class TextRecognitionProcessor extends DetectorProcessorBase<Text.TextBlock> {

    /**
     * A single recognizer client serves every frame of this processor until stop closes it.
     */
    private final TextRecognizer textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

    /**
     * The text of the latest frame that had blocks, as the base keeps that frame's blocks for
     * resultToJSON.
     */
    private volatile Text text;

    public TextRecognitionProcessor(Context context, JSONArray cordovaArgs, boolean showOverlay) {
        super(context, cordovaArgs);
        // Example: args [true, true, 1, 500, 1] turn crops on here, and the base reads true, 1,
        // 500, 1 from index 1 on; empty args leave crops off.
        detectedImageData = cordovaArgs.optBoolean(0, false);
        showBoundingBox = showOverlay;
    }

    @Override
    protected Task<List<Text.TextBlock>> detectInImage(InputImage image) {
        return textRecognizer.process(image).onSuccessTask(recognizedText -> {
            // A frame with no blocks leaves text as it was, so the JSON still describes the last
            // frame in which something was read.
            if (!recognizedText.getTextBlocks().isEmpty()) {
                text = recognizedText;
            }
            // The blocks are handed on unchanged, so the base gets the same list that
            // text.getTextBlocks() would give for this frame.
            return Tasks.forResult(recognizedText.getTextBlocks());
        });
    }

    @Override
    protected JSONObject resultsToJSON(List<Text.TextBlock> results, String frameBase64ImageData) throws JSONException {
        // The results argument is not read; the whole recognized Text, with its full string as
        // well as its blocks, is what gets serialized.
        return ApperyioTextRecognizer.resultToJSON(text, frameBase64ImageData);
    }

    @Override
    protected JSONObject resultsToJSON(String frameBase64ImageData, List<Pair<Text.TextBlock, String>> croppedFrames) throws JSONException {
        // Pairs each block with its cropped image string; the block-level text and positions still
        // come from the stored Text.
        return ApperyioTextRecognizer.resultToJSON(frameBase64ImageData, text, croppedFrames);
    }

    @Override
    protected Rect extractBoundingBox(Text.TextBlock result) {
        return result.getBoundingBox();
    }

    @Override
    protected int getBaseArgsStartIndex() {
        // The crop flag at index 0 belongs to this class, so the base's arguments start one
        // position later.
        return 1;
    }

    @Override
    public void stop() {
        super.stop();
        // The ML Kit client is closed only after the base has stopped.
        textRecognizer.close();
    }
}
