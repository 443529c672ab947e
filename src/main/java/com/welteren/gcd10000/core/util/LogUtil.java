/*
 * Gates each call to Android's Log behind one process-wide static threshold: a method writes only
 * when the current level is at or below its own level, so raising the level silences
 * lower-severity output.
 */
package com.welteren.gcd10000.core.util;

import android.util.Log;

public class LogUtil {

    private final static int LEVEL_VERBOSE = 1;
    private final static int LEVEL_DEBUG = 2;
    private final static int LEVEL_INFO = 3;
    private final static int LEVEL_WARN = 4;
    private final static int LEVEL_ERROR = 5;
    private final static int LEVEL_NONE = 6;

    /**
     * Starts at 6, above every gate below, so nothing is logged until setLevel lowers it.
     */
    private static int level = LEVEL_NONE;

    public static int getLevel() {
        return level;
    }

    /**
     * Accepts any int without a range check; for example 3 enables info, warn and error but not
     * debug or verbose.
     */
    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void verbose(String tag, String msg) {
        if (level <= LEVEL_VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (level <= LEVEL_DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (level <= LEVEL_INFO) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (level <= LEVEL_WARN) {
            Log.w(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (level <= LEVEL_ERROR) {
            Log.e(tag, msg);
        }
    }
}
