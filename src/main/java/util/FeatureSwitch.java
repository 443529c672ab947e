/*
 * Looks up a named boolean in the application's manifest meta-data on every call, with nothing
 * cached.
 */
package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** Features turned on by a boolean meta-data of the same name in the manifest; off when absent. */
public class FeatureSwitch {
    public static boolean isEnabled(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing name, a non-boolean value or missing meta-data all give false.
            return info.metaData != null && info.metaData.getBoolean(name, false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
