/*
 * Converts bitmaps to base64 text, optionally wrapped as a data URL, and reads and writes
 * app-private files. Text files go through openFileOutput and openFileInput in the app's files
 * directory, while base64 image files live in the cache directory. Encoding code 1 means PNG and
 * anything else means JPEG. Result type DATA_URL wraps the base64 with a data:image prefix naming
 * the format. Text file read and write failures are logged rather than thrown, while the image
 * file helpers throw IOException.
 */
package io.belrero.mlcordovaplugin.textrecognition.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

public class FileUtil {

    private static final String TAG = FileUtil.class.getName();
    private final Context appContext;

    public FileUtil(final Context context) {
        appContext = context;
    }

    /**
     * Writes to the app-private files directory, replacing any existing file of that name. An I/O
     * failure is logged and not reported to the caller.
     */
    public void writeToFile(String data, String fileName) {
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                appContext.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            outputStreamWriter.write(data);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e);
        }
    }

    public String readFromFile(String fileName) {
        // Returns an empty string when the file is missing or unreadable.
        String res = "";
        try (InputStream inputStream = appContext.openFileInput(
                fileName)) {
            if (inputStream != null) {
                InputStreamReader inputStreamReader =
                        new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(
                        inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    // Each line is prefixed with a newline, so a file with lines a and b comes
                    // back as newline, a, newline, b, and the original line terminators are not
                    // kept.
                    stringBuilder.append("\n").append(receiveString);
                }

                res = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e);
        } catch (IOException e) {
            Log.e(TAG, "Can not read file: " + e);
        }

        return res;
    }

    /**
     * Deletes from the app-private files directory; returns false when nothing was deleted.
     */
    public boolean deleteFile(final String fileName) {
        return appContext.deleteFile(fileName);
    }

    /**
     * Fixed names: each call returns the same name, so a new write replaces the earlier file.
     * buildCropFrameFilename(3) gives face_image_3.bmp.
     */
    public static String buildFrameFilename() {
        return "frame.bmp";
    }

    public static String buildCropFrameFilename(int id) {
        return "face_image_" + id + ".bmp";
    }

    public static String buildCacheJSONFilename() {
        return "captured_cache.json";
    }

    public static String bitmapToBase64(
            final Bitmap bitmap,
            final int imageEncodingType) {
        final Bitmap.CompressFormat format;
        // 1 selects PNG and any other code selects JPEG.
        if (imageEncodingType != 1) {
            format = Bitmap.CompressFormat.JPEG;
        } else {
            format = Bitmap.CompressFormat.PNG;
        }
        return bitmapToBase64(bitmap, format);
    }

    public static String bitmapToBase64(
            final Bitmap bitmap,
            final Bitmap.CompressFormat imageEncodingType) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality is 100, which PNG ignores. NO_WRAP produces a single line with no breaks.
        bitmap.compress(imageEncodingType, 100, baos);
        byte[] byteArray = baos.toByteArray();
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    /**
     * Decodes base64 into a file in the cache directory, overwriting any earlier content, and
     * returns its path. Malformed base64 makes Base64.decode throw IllegalArgumentException.
     */
    public static String writeBase64ToFile(
            final Context context,
            final String imageData,
            final String filename) throws IOException {
        final File file = new File(context.getCacheDir(), filename);
        file.createNewFile();
        byte[] imageAsBytes = Base64.decode(imageData, Base64.NO_WRAP);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(imageAsBytes);
        }
        return file.getPath();
    }

    /**
     * Reads cached frame as base64 string or data url, depends on frameImageResultType
     *
     * @param frameFileName
     * @param frameImageResultType 0 - base64, 1 - data url
     *
     * @return frame as base64 string or data url
     */
    public String readFrameImageFromFile(final String frameFileName,
            int frameImageResultType,
            final String compressFormat) throws IOException {
        // Reads from the cache directory, where writeBase64ToFile stores images. A missing file
        // raises an IOException to the caller.
        final String strBase64 = readBase64FromFile(frameFileName);
        // A null format falls back to jpeg.
        final String format = compressFormat == null
                ? CompressFormat.JPEG.toString().toLowerCase()
                : compressFormat;
        // Example: result type 1 with png gives the data:image/png;base64 prefix followed by the
        // data; any other type returns the base64 unchanged.
        if (frameImageResultType == Constants.FrameResultType.DATA_URL) {
            return buildDataURL(strBase64, format);
        } else {
            return strBase64;
        }
    }

    public String getCroppedImage(final Bitmap bitmap,
            final int encodingType,
            final int resultType) {
        final CompressFormat compressFormat;
        // The encoding code sets both the format of the bytes and the data URL type, so the two
        // always agree.
        if (encodingType != 1) {
            compressFormat = CompressFormat.JPEG;
        } else {
            compressFormat = CompressFormat.PNG;
        }
        return buildFrameImage(bitmapToBase64(bitmap, encodingType),
                resultType,
                compressFormat.toString().toLowerCase());
    }

    /**
     * Returns frame as base64 string or data url, depends on frameImageResultType
     *
     * @param strBase64
     * @return frame as base64 string or data url
     */
    public String buildFrameImage(final String strBase64,
            final int resultType,
            final String compressFormat) {
        final String format = compressFormat == null
                ? CompressFormat.JPEG.toString().toLowerCase()
                : compressFormat;
        // Only DATA_URL wraps the data; every other result type returns the input as is.
        if (resultType == Constants.FrameResultType.DATA_URL) {
            return buildDataURL(strBase64, format);
        }
        return strBase64;
    }

    public String readBase64FromFile(final String fileName) throws IOException {
        final File file = new File(appContext.getCacheDir(), fileName);
        // The buffer is sized from the file length and filled by readFully, so the whole file is
        // read in one piece.
        final byte[] imageAsBytes = new byte[(int) file.length()];
        try (DataInputStream dis = new DataInputStream(
                new FileInputStream(file))) {
            dis.readFully(imageAsBytes);
        }
        return Base64.encodeToString(imageAsBytes, Base64.NO_WRAP);
    }

    private static String buildDataURL(final String strBase64,
            final String compressFormat) {
        // Locale.ROOT keeps the lowercasing independent of the device language.
        return String.format("data:image/%s;base64,%s",
                compressFormat.toLowerCase(Locale.ROOT),
                strBase64);
    }
}
