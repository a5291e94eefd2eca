/*
 * Stand-in for ML Kit's TextRecognizer (ML Kit's OCR is an Android-only native library): hands the
 * image on to Debian's tesseract and reads its TSV output, where level 2 rows are blocks, level 4
 * rows lines and level 5 rows words.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TextRecognizer {

    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        return Tasks.call(EXECUTOR, () -> recognize(image.getBitmapInternal()));
    }

    /**
     * tesseract runs once per image, so nothing is held between calls.
     */
    public void close() {
    }

    private static Text recognize(Bitmap bitmap) throws IOException, InterruptedException, MlKitException {
        File imageFile = File.createTempFile("text", ".png");
        try {
            try (OutputStream outputStream = new FileOutputStream(imageFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            }
            Process process = new ProcessBuilder("tesseract", imageFile.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new MlKitException("tesseract failed with exit code " + process.exitValue());
            }
            return parseTsv(tsv);
        } finally {
            imageFile.delete();
        }
    }

    private static Text parseTsv(String tsv) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        Text.TextBlock block = null;
        Rect lineBox = null;
        List<String> words = new ArrayList<>();
        // The added level 2 row ends the last line.
        for (String row : (tsv + "\n2").split("\n")) {
            String[] columns = row.split("\t", -1);
            if (!columns[0].matches("[245]")) {
                continue;
            }
            // A block or line row ends the line before it.
            if (!columns[0].equals("5") && !words.isEmpty()) {
                // Words only make up the line's text here; ML Kit's lines also hand them out as
                // elements with their own boxes, which this stub does not give.
                block.getLines().add(new Text.Line(String.join(" ", words), lineBox));
                words.clear();
            }
            if (columns.length < 12) {
                continue;
            }
            int left = Integer.parseInt(columns[6]);
            int top = Integer.parseInt(columns[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(columns[8]), top + Integer.parseInt(columns[9]));
            if (columns[0].equals("2")) {
                block = new Text.TextBlock(box);
                blocks.add(block);
            } else if (columns[0].equals("4")) {
                lineBox = box;
            } else if (!columns[11].trim().isEmpty()) {
                words.add(columns[11].trim());
            }
        }
        blocks.removeIf(textBlock -> textBlock.getLines().isEmpty());
        return new Text(blocks);
    }
}
