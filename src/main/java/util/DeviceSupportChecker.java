/*
 * Both checks just combine device-type and SDK queries and keep no state.
 */
package util;

import android.content.Context;

import com.lib.FunSDK;

import app.util.AppUtils;
import devicetype.DeviceTypeChecker;

/** Which devices the list may log in to ahead of use: those that don't sleep, or that answer on the local network. */
public class DeviceSupportChecker {
    public static boolean isSupportedType(int type) {
        return !DeviceTypeChecker.isWakeUpType(type);
    }

    public static boolean isSupportedSn(Context context, String sn) {
        // All three conditions must hold. They short-circuit, so the SDK is never queried for a
        // serial AppUtils rejects.
        return AppUtils.isValidSn(sn) && FunSDK.DevIsSearched(sn, null) == 1 && FunSDK.DevGetState(sn) != 3;
    }
}
