/*
 * Helpers for file storage and image encoding. Text files are written and read in the app's
 * private files directory, and raw image bytes are read and written in its cache directory.
 * Bitmaps are turned into Base64 (JPEG or PNG at quality 100, without line breaks), and a result
 * type of 1 wraps that Base64 in a data URL. Encoding type 1 means PNG and any other value means
 * JPEG.
 */
package io.belrero.mlcordovaplugin.camera;

import android.content.Context;
import android.graphics.Bitmap;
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

    public FileUtil(Context appContext) {
        this.appContext = appContext;
    }

    public void writeToFile(String data, String fileName) {
        // MODE_PRIVATE replaces any existing file; write failures are logged, not thrown.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(appContext.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            outputStreamWriter.write(data);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e);
        }
    }

    public String readFromFile(String fileName) {
        String result = "";
        // A missing or unreadable file is logged and gives an empty string.
        try (InputStream inputStream = appContext.openFileInput(fileName)) {
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    // A newline is placed before every line, so a file holding "a" and "b" reads
                    // back as "\na\nb".
                    stringBuilder.append("\n").append(receiveString);
                }
                result = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e);
        } catch (IOException e) {
            Log.e(TAG, "Can not read file: " + e);
        }

        return result;
    }

    public boolean deleteFile(String fileName) {
        return appContext.deleteFile(fileName);
    }

    /**
     * These names are fixed, so each new write of the same kind replaces the earlier file.
     */
    public static String buildFrameFilename() {
        return "frame.bmp";
    }

    public static String buildCropFrameFilename(int index) {
        return "face_image_" + index + ".bmp";
    }

    public static String buildCacheJSONFilename() {
        return "captured_cache.json";
    }

    public static String bitmapToBase64(Bitmap bitmap, int encodingType) {
        Bitmap.CompressFormat compressFormat;
        if (encodingType == 1) {
            compressFormat = Bitmap.CompressFormat.PNG;
        } else {
            compressFormat = Bitmap.CompressFormat.JPEG;
        }
        return bitmapToBase64(bitmap, compressFormat);
    }

    public static String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat compressFormat) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 100 is the highest setting, and PNG ignores it; NO_WRAP keeps the Base64 output
        // on one line.
        bitmap.compress(compressFormat, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    public static String writeBase64ToFile(Context context, String base64encoded, String filename) throws IOException {
        File file = new File(context.getCacheDir(), filename);
        // The file is created in the cache directory, or reused if it exists; the returned path
        // points there.
        file.createNewFile();
        byte[] decodedString = Base64.decode(base64encoded, Base64.NO_WRAP);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(decodedString);
        }
        return file.getPath();
    }

    public String readFrameImageFromFile(String fileName, int resultType, String compressFormat) throws IOException {
        String imageData = readBase64FromFile(fileName);
        if (compressFormat == null) {
            compressFormat = Bitmap.CompressFormat.JPEG.toString().toLowerCase();
        }
        // Only DATA_URL changes the data; any other result type returns the plain Base64.
        if (resultType == Constants.FrameResultType.DATA_URL) {
            imageData = buildDataURL(imageData, compressFormat);
        }
        return imageData;
    }

    public String getCroppedImage(Bitmap bitmap, int encodingType, int resultType) {
        Bitmap.CompressFormat compressFormat;
        if (encodingType == 1) {
            compressFormat = Bitmap.CompressFormat.PNG;
        } else {
            compressFormat = Bitmap.CompressFormat.JPEG;
        }
        String bitmapBase64 = bitmapToBase64(bitmap, encodingType);
        return buildFrameImage(bitmapBase64, resultType, compressFormat.toString().toLowerCase());
    }

    public String buildFrameImage(String imageData, int resultType, String compressFormat) {
        // A null format falls back to "jpeg" for the data URL label.
        if (compressFormat == null) {
            compressFormat = Bitmap.CompressFormat.JPEG.toString().toLowerCase();
        }
        if (resultType == Constants.FrameResultType.DATA_URL) {
            imageData = buildDataURL(imageData, compressFormat);
        }
        return imageData;
    }

    public String readBase64FromFile(String fileName) throws IOException {
        File file = new File(appContext.getCacheDir(), fileName);

        // The buffer is sized from the file length and filled completely; a missing file raises
        // FileNotFoundException instead of returning empty.
        byte[] byteArray = new byte[(int) file.length()];

        try (DataInputStream stream = new DataInputStream(new FileInputStream(file))) {
            stream.readFully(byteArray);
        }
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    /**
     * "png" with data "abc" gives "data:image/png;base64,abc".
     */
    private static String buildDataURL(String imageData, String compressFormat) {
        return String.format("data:image/%s;base64,%s", compressFormat.toLowerCase(Locale.ROOT), imageData);
    }
}
