package wakeup;

import com.lib.FunSDK;

/** Whether a sleeping-type device can be woken remotely, and whether it is awake. */
public class DeviceAlarmHelper {
    /** A device is woken through the cloud, which reaches it while it is online. */
    public static boolean isWakeUpEnabled(String sn) {
        return FunSDK.DevGetState(sn) != 0;
    }

    public static boolean isAwake(String sn) {
        int state = FunSDK.DevGetState(sn);
        return state == 1 || state == 2;
    }
}
