/*
 * Converts between image forms the plugin uses. It builds ML Kit input images from a URI or a
 * base64 string, and base64 PNG text from raw pixel buffers.
 */
package io.belrero.mlcordovaplugin.textrecognition;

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

    public static InputImage getImage(Context context, String imagePath, boolean base64Format) throws IOException {
        if (base64Format) {
            // With base64Format set, imagePath holds the encoded image itself. The decoded bitmap
            // is given rotation 0.
            byte[] decodedString = Base64.decode(imagePath, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            return InputImage.fromBitmap(decodedByte, 0);
        }
        // Otherwise the string is parsed as a URI and loaded through the context, which may throw
        // IOException.
        return InputImage.fromFilePath(context, Uri.parse(imagePath));
    }

    public static String writeToBase64(Buffer buffer, int width, int height) throws IOException {
        byte[] bytes = getBitmapData(buffer, width, height);
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static byte[] getBitmapData(Buffer buffer, int width, int height) {
        // Rewinding makes the copy start at the buffer's first byte. The buffer must hold at least
        // width × height × 4 ARGB_8888 bytes; for example, 640 × 480 needs 1,228,800.
        buffer.rewind();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);

        ByteArrayOutputStream  stream = new ByteArrayOutputStream();
        // PNG is lossless, so a quality of 0 does not reduce image quality.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }
}
