/*
 * Converts between ML Kit images and encoded data: getImage builds an InputImage from base64 text
 * or a URI string, and getBitmapData or writeToBase64 turn a raw ARGB_8888 pixel buffer into PNG
 * bytes or base64 text.
 */
package io.belrero.mlcordovaplugin.translation;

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
    public static InputImage getImage(Context context, String bitmapData, boolean isData)
            throws IOException {
        // isData chooses base64 decoding; otherwise bitmapData is parsed as a URI for ML Kit to
        // load.
        if (isData) {
            final byte[] imageBytes = Base64.decode(bitmapData, Base64.DEFAULT);
            final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            // Rotation 0 means the bitmap is used as decoded, with no rotation applied.
            return InputImage.fromBitmap(bitmap, 0);
        } else {
            return InputImage.fromFilePath(context, Uri.parse(bitmapData));
        }
    }

    public static String writeToBase64(Buffer buffer, int width, int height) throws IOException {
        return Base64.encodeToString(getBitmapData(buffer, width, height), Base64.DEFAULT);
    }

    public static byte[] getBitmapData(Buffer buffer, int width, int height) {
        // rewind resets the position so copyPixelsFromBuffer reads from the start; the buffer must
        // hold width × height × 4 bytes, e.g. 2 × 2 needs 16.
        buffer.rewind();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 0 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);

        return baos.toByteArray();
    }
}
