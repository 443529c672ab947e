/*
 * Holds a locale chosen at runtime, plus null/empty checks, context checks and a serial-to-name
 * lookup.
 */
package utils;

import android.app.Activity;
import android.content.Context;

import account.AccountInfo;

import com.lib.sdk.entity.SDBDeviceInfo;

import java.util.Locale;

/** The locale the app chose, and small helpers the dialogs and the device list share. */
public class LocaleStore {
    /**
     * Set to the default at class load, and replaced only by setLocale.
     */
    private static Locale locale = Locale.getDefault();

    public static void setLocale(Locale value) {
        locale = value;
    }

    /** A dialog may show on the context: it is not a closing activity. */
    public static boolean isContextValid(Context context) {
        if (context == null) return false;
        // Contexts that are not activities always pass; an activity passes only when it is neither
        // finishing nor destroyed.
        return !(context instanceof Activity) || !((Activity) context).isFinishing() && !((Activity) context).isDestroyed();
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** The name the account has for a serial, or the serial itself for a device it doesn't have. */
    public static String getDeviceNameOf(String sn) {
        SDBDeviceInfo device = AccountInfo.getInstance().getDeviceInfo(sn);
        // Falls back to the serial when the account has no such device.
        return device == null ? sn : device.getDeviceName();
    }
}
