/*
 * Stores Serializable objects with Java serialization in files under the app's object_cache
 * directory, one file per sanitized name.
 */
package util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Objects kept in files of the app, one file per name. */
public class FileCacheHelper {
    private static File file(Context context, String name) {
        File dir = new File(context.getFilesDir(), "object_cache");
        dir.mkdirs();
        // Characters other than letters, digits, '.', '_' and '-' become '_', so "a/b" and "a_b"
        // share one file.
        return new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /** The object stored under the name, or null when there is none or it can't be read. */
    public static Serializable readObject(Context context, String name) {
        File file = file(context, name);
        if (!file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // Any failure, including a changed class or an I/O error, returns null just as a
            // missing file does.
            return (Serializable) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean writeObject(Context context, Serializable object, String name) {
        // Overwrites any earlier file of that name; any exception gives false.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context, name)))) {
            out.writeObject(object);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasObject(Context context, String name) {
        // Checks only that the file exists, not that it can be read back.
        return file(context, name).exists();
    }
}
