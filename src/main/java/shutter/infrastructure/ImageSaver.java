/*
 * Writes a bitmap into the shared MediaStore images collection under the given display name. Below
 * Android 10 it uses the older insertImage call; from Android 10 on it inserts a row through the
 * ContentResolver and streams the JPEG into it. Every failure surfaces as an IOException that
 * names the file.
 */
package shutter.infrastructure;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves bitmaps as JPEG files among the device's pictures.
 */
public class ImageSaver {
    public void save(Context context, String fileName, Bitmap bitmap) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        // Below Q, insertImage compresses and stores the bitmap itself and returns null when it
        // fails.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (MediaStore.Images.Media.insertImage(resolver, bitmap, fileName, null) == null) {
                throw new IOException("Unable to save " + fileName);
            }
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH exists only from Q on, which is why this branch needs that version; it
        // places the file in the Pictures folder.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Unable to create " + fileName);
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // Quality 100 is JPEG's highest setting. A null stream or a false from compress both
            // count as failure.
            if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("Unable to write " + fileName);
            }
        }
    }
}
