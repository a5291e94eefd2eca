/*
 * Converts images for ML Kit in both directions. getImage builds an InputImage from base64-encoded
 * image bytes or from a URI string. writeToBase64 and getBitmapData turn a raw ARGB_8888 pixel
 * buffer into PNG bytes, and optionally into base64 text.
 */
package io.belrero.mlcordovaplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;

public class InputImageUtils {
    /**
     * Get InputImage from content or file.
     * @param context Current context
     * @param content File path or base64 content
     * @param isContent Is content base64
     * @return ML kit InputImage
     * @throws IOException Throw if problems with content
     */
    public static InputImage getImage(Context context, String content, boolean isContent) throws IOException {
        InputImage inputImage;
        if(isContent){
            byte[] data = Base64.decode(content, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Rotation is given as 0, so the decoded bitmap is analysed exactly as stored.
            inputImage = InputImage.fromBitmap(bitmap, 0);
        } else {
            // The IOException this method declares comes from this branch, which reads the image
            // behind the parsed URI.
            inputImage = InputImage.fromFilePath(context, Uri.parse(content));
        }
        return inputImage;
    }

    public static String writeToBase64(Buffer bitmapBuffer, int width, int height) throws IOException {
        return Base64.encodeToString(getBitmapData(bitmapBuffer, width, height), Base64.DEFAULT);
    }

    public static byte[] getBitmapData(Buffer bitmapBuffer, int width, int height){
        // Rewinding sets the position back to 0, so the copy reads from the start even if the
        // buffer was read before. The buffer must hold at least width*height*4 bytes, so 640x480
        // needs 1,228,800.
        bitmapBuffer.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(bitmapBuffer);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }
}
