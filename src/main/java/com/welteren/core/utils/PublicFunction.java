/*
 * Packs integers into device byte arrays with the lowest byte first, cuts pieces out of arrays,
 * and saves a bitmap as a JPEG that the gallery can list. The byte helpers write into the caller's
 * own array. They throw ArrayIndexOutOfBoundsException when an index falls outside that array.
 */
package com.welteren.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Byte and file helpers of the camera core. Numbers in device data are little-endian: the byte
 * at the lowest index is the lowest.
 */
public class PublicFunction {

    /** Reads bytes from..to (both included), lowest first. */
    public static int getLong(byte[] data, int from, int to) {
        int value = 0;
        // The loop starts at the highest index, so that byte ends up most significant: {0x01,
        // 0x02} with from 0 and to 1 gives 0x0201 = 513.
        for (int i = to; i >= from; i--) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    /** Writes value into bytes from..to (both included), lowest first. */
    public static void setLong(byte[] data, long value, int from, int to) {
        for (int i = from; i <= to; i++) {
            // The cast keeps only the low eight bits, and the shift then brings the next byte
            // down: 513 over 0..1 writes 0x01 and then 0x02.
            data[i] = (byte) value;
            value >>= 8;
        }
    }

    /** Reads the four bytes from offset on, lowest first. */
    public static int byteToInt(byte[] data, int offset) {
        return getLong(data, offset, offset + 3);
    }

    public static int byteToInt(byte[] data) {
        return byteToInt(data, 0);
    }

    public static byte[] subByte(byte[] data, int start, int length) {
        byte[] part = new byte[length];
        // Throws IndexOutOfBoundsException when start + length runs past the end of data.
        System.arraycopy(data, start, part, 0, length);
        return part;
    }

    public static void createPath(String path) {
        // Also creates any missing parent directories; a directory that already exists is left as
        // it is.
        new File(path).mkdirs();
    }

    /** Writes the picture as a JPEG file dir/name and has the media scanner list it. */
    public static void saveImageToGallery(Context context, Bitmap bmp, String dir, String name) {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Reached only when writing raised no IOException, and the stream is closed by then.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
