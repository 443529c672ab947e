/*
 * Static checks on a device type number, plus one call that puts a device to sleep; isSleepDevice
 * and isWakeUpType always give the same answer.
 */
package devicetype;

import com.lib.FunSDK;

/** Device types: 21 is a battery device that sleeps and must be woken before use. */
public class DeviceTypeChecker {
    public static final int TYPE_SLEEPING = 21;

    public static boolean isWakeUpType(int type) {
        return type == TYPE_SLEEPING;
    }

    public static boolean isSleepDevice(int type) {
        return isWakeUpType(type);
    }

    /** Sends a sleeping-type device back to sleep. */
    public static void setDeviceSleep(String sn) {
        // No type check is made here; any serial goes straight to FunSDK.DevSleep.
        FunSDK.DevSleep(sn);
    }
}
