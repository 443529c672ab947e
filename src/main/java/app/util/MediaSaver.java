/*
 * Streams a file from app storage into a public media folder and reports success as a boolean
 * instead of throwing. From API 29 the copy is a new MediaStore row in the given collection under
 * a relative path. Below that it is a plain file in the public folder, which is then passed to the
 * media scanner. Each getInstance call builds a new saver holding only the application context.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies a saved picture or clip into the phone's gallery (Pictures or Movies). */
public class MediaSaver {
    private final Context context;

    private MediaSaver(Context context) {
        // The application context is kept so a saver that outlives the calling screen does not
        // hold that screen.
        this.context = context.getApplicationContext();
    }

    public static MediaSaver getInstance(Context context) {
        return new MediaSaver(context);
    }

    public boolean saveImage(String path) {
        return save(path, "image/jpeg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES);
    }

    public boolean saveVideo(String path) {
        return save(path, "video/mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES);
    }

    private boolean save(String path, String mime, Uri collection, String folder) {
        // copy stays null on the MediaStore branch, and that is how the end of the method knows
        // whether a scan is needed.
        File file = new File(path), copy = null;
        try (InputStream in = new FileInputStream(file)) {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                Uri uri = context.getContentResolver().insert(collection, values);
                out = uri == null ? null : context.getContentResolver().openOutputStream(uri);
            } else {
                copy = new File(Environment.getExternalStoragePublicDirectory(folder), file.getName());
                copy.getParentFile().mkdirs();
                out = new FileOutputStream(copy);
            }
            // A null stream, from a null insert result or from openOutputStream, means nothing was
            // written, so the result is false.
            if (out == null) return false;
            try (OutputStream o = out) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, so the loop stops on any result that is not
                // positive.
                for (int n; (n = in.read(buffer)) > 0; ) o.write(buffer, 0, n);
            }
            // Only the pre-29 file copy is scanned, since a MediaStore row is already known to the
            // gallery.
            if (copy != null) MediaScannerConnection.scanFile(context, new String[]{copy.getPath()}, new String[]{mime}, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
