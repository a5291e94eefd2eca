/*
 * Static and instance helpers that move detection output between bitmaps, base64 strings and
 * files. writeToFile, readFromFile and deleteFile use the app's private files area through
 * Context, while writeBase64ToFile and readBase64FromFile use the cache directory, so a name
 * written by one pair cannot be read by the other. Bitmaps are compressed at quality 100 and
 * base64-encoded without line breaks. buildFrameImage then returns that string as it is or wraps
 * it as a data URL, depending on the FrameResultType code.
 */
package io.belrero.mlcordovaplugin.translation.camera;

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

    public FileUtil(Context context) {
        appContext = context;
    }

    /**
     * MODE_PRIVATE replaces any existing content. Write failures are only logged, so the caller is
     * never told.
     */
    public void writeToFile(String data, String fileName) {
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                appContext.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            outputStreamWriter.write(data);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e);
        }
    }

    /**
     * Returns "" when the file is missing or unreadable. Each line gets a leading "\n", so a file
     * with lines a and b reads back as "\na\nb".
     */
    public String readFromFile(String fileName) {

        String ret = "";

        try (InputStream inputStream = appContext.openFileInput(fileName)) {
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append("\n").append(receiveString);
                }
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e);
        } catch (IOException e) {
            Log.e(TAG, "Can not read file: " + e);
        }

        return ret;
    }

    /**
     * Returns false when nothing was deleted.
     */
    public boolean deleteFile(String fileName) {
        return appContext.deleteFile(fileName);
    }

    public static String buildFrameFilename() {
        // The name is fixed, so each save replaces the previous frame.
        return "frame.bmp";
    }

    public static String buildCropFrameFilename(int index) {
        return "face_image_" + index + ".bmp";
    }

    /**
     * Shared with DetectorProcessorBase, which overwrites this file on every captured result.
     */
    public static String buildCacheJSONFilename() {
        return "captured_cache.json";
    }


    /**
     * 1 selects PNG, and 0 or any other code selects JPEG.
     */
    public static String bitmapToBase64(Bitmap bitmap, int encodingType){
        CompressFormat format;
        switch (encodingType) {
            case 1:
                format = CompressFormat.PNG;
                break;
            case 0:
            default:
                format = CompressFormat.JPEG;
                break;
        }
        return bitmapToBase64(bitmap, format);
    }

    public static String bitmapToBase64(Bitmap bitmap, CompressFormat format){
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value; NO_WRAP keeps the output on one line, as
        // data URLs require.
        bitmap.compress(format, 100, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.NO_WRAP);
    }
    /**
     * Creates the file in the cache directory if needed, and FileOutputStream then truncates it,
     * so old content is replaced. Returns the file's path.
     */
    public static String writeBase64ToFile(Context actContext, String base64Str, String fileName) throws IOException {
        File cacheFile = new File(actContext.getCacheDir(), fileName);
        cacheFile.createNewFile();
        byte[] decoded = Base64.decode(base64Str, Base64.NO_WRAP);
        try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
            fos.write(decoded);
        }
        return cacheFile.getPath();
    }

    /**
     * Reads raw bytes from the cache directory, re-encodes them as base64 and wraps them like
     * buildFrameImage; a null imageType falls back to "jpeg".
     */
    public String readFrameImageFromFile(String fileName, int resultType, String imageType) throws IOException {
        String encodedImg = readBase64FromFile(fileName);
        String compressFormat = imageType == null?CompressFormat.JPEG.toString().toLowerCase():imageType;
        return resultType == Constants.FrameResultType.DATA_URL?buildDataURL(encodedImg, compressFormat):encodedImg;
    }

    /**
     * The same encoding code picks both the compression and the data-URL subtype, so they match.
     */
    public String getCroppedImage(Bitmap bitmap, int encodingType, int resultType) {
        CompressFormat format;
        switch (encodingType) {
            case 1:
                format = CompressFormat.PNG;
                break;
            case 0:
            default:
                format = CompressFormat.JPEG;
                break;
        }
        String base64frame = FileUtil.bitmapToBase64(bitmap, encodingType);
        return buildFrameImage(base64frame, resultType, format.toString().toLowerCase());
    }

    public String buildFrameImage(String base64frame, int resultType, String imageType) {
        String compressFormat = imageType == null?CompressFormat.JPEG.toString().toLowerCase():imageType;
        // A DATA_URL code gives "data:image/png;base64,..." for imageType "png", and any other
        // code returns the base64 unchanged.
        return resultType == Constants.FrameResultType.DATA_URL?buildDataURL(base64frame, compressFormat):base64frame;
    }

    public String readBase64FromFile(String fileName) throws IOException {
        File file = new File(appContext.getCacheDir(), fileName);
        // The buffer is sized to the file length, and readFully either fills it exactly or throws
        // EOFException.
        byte[] buffer = new byte[(int)file.length()];
        try (DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file))) {
            dataInputStream.readFully(buffer);
        }

        return Base64.encodeToString(buffer, Base64.NO_WRAP);
    }

    private static String buildDataURL(String encodedImg, String compressFormat) {
        // Locale.ROOT keeps lowercasing independent of the device locale.
        return String.format("data:image/%s;base64,%s", compressFormat.toLowerCase(Locale.ROOT), encodedImg);
    }


}
