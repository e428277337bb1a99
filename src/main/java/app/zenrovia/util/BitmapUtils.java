package app.zenrovia.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Turns bitmaps into bytes for upload.
 */
public class BitmapUtils {

    /**
     * Not instantiable; only the static helpers are used.
     */
    private BitmapUtils() {
    }

    /**
     * Encodes the bitmap as PNG, which is lossless and keeps transparency (e.g. of circle-cropped
     * icons); the quality argument is ignored by the PNG encoder.
     */
    public static byte[] toByteArray(Bitmap bitmap) {
        // The stream grows as needed, so the encoded size need not be known in advance.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
