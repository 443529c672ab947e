/*
 * Converts ints and shorts to and from little-endian byte arrays, and writes Android log lines
 * only when LogUtil's level allows; the shorter log overloads fill in Log.ERROR, this class's tag
 * and no throwable.
 */
package com.welteren.gcd10000.core.util;

import android.util.Log;

/**
 * Byte order helpers of the device protocol, which is little-endian, and a log gate that
 * follows LogUtil's level.
 */
public class ByteUtils {

    private static final String TAG = "ByteUtils";

    /** Four bytes, lowest first. */
    public static byte[] intToBytes(int value) {
        // Example: 0x11223344 gives {0x44, 0x33, 0x22, 0x11}.
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    /** Two bytes, lowest first. */
    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) value, (byte) (value >>> 8)};
    }

    /** Reads the first two bytes, lowest first, as shortToBytes writes them. */
    public static short toShort(byte[] bytes) {
        // Masking with 0xFF stops sign extension: {0xFF, 0x00} reads as 255, not -1. Only the
        // first two bytes are read.
        return (short) ((bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static void log(String msg) {
        log(Log.ERROR, TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        log(priority, tag, msg, null);
    }

    /**
     * Logs when LogUtil's level lets this priority through (LogUtil counts one below
     * android.util.Log: its error level 5 is Log.ERROR 6).
     */
    public static void log(int priority, String tag, String msg, Throwable tr) {
        // Log.DEBUG (3) passes only when the level is 2 or less; a throwable's stack trace is
        // appended after a newline.
        if (LogUtil.getLevel() <= priority - 1) {
            Log.println(priority, tag, tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr));
        }
    }
}
