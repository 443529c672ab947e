/*
 * Wraps one WakeUpManager for a single serial and keeps the last callback. pause() marks the
 * screen as away, and resume() wakes the device again if it is asleep by then. release() drops the
 * callback so later resumes do nothing.
 */
package wakeup;

import android.app.Activity;

import com.lib.FunSDK;
import com.xm.device.idr.entity.CallBack;

/**
 * Whether a sleeping-type device can be woken remotely, and whether it is awake. An instance
 * wakes one device for a screen (through WakeUpManager, so onSuccess gets Integer 1) and, when the
 * screen comes back, wakes it again if it fell asleep meanwhile.
 */
public class DeviceAlarmHelper {
    private final WakeUpManager manager;
    private final String sn;
    private CallBack callBack;
    private boolean paused;

    /** A helper for the screen's device sn of the given type. */
    public DeviceAlarmHelper(Activity activity, int type, String sn) {
        this.sn = sn;
        // The manager is built for this one serial.
        manager = new WakeUpManager(activity, new String[]{sn});
    }

    /** A device is woken through the cloud, which reaches it while it is online. */
    public static boolean isWakeUpEnabled(String sn) {
        // Any SDK state other than 0 counts as reachable.
        return FunSDK.DevGetState(sn) != 0;
    }

    public static boolean isAwake(String sn) {
        int state = FunSDK.DevGetState(sn);
        // Only SDK states 1 and 2 count as awake.
        return state == 1 || state == 2;
    }

    /** Wakes the device; false when a wake-up is already under way. */
    public boolean wakeUp(CallBack callBack) {
        this.callBack = callBack;
        // The callback is stored before the busy check, so even a refused call leaves it for
        // resume() to use.
        if (manager.getWakeUpState(sn) == WakeUpManager.BUSY) return false;
        manager.wakeUp(sn, callBack);
        return true;
    }

    public void resume() {
        // Wakes again only after a pause, only with a callback kept, and only when the manager
        // reports ASLEEP.
        if (paused && callBack != null && manager.getWakeUpState(sn) == WakeUpManager.ASLEEP) wakeUp(callBack);
        // Reset on every resume, whether or not a wake-up was sent.
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public void release() {
        callBack = null;
    }
}
