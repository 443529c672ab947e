/*
 * send() reads the device's login from the account, gives each request a new id, stores its
 * callback and serial under that id, and calls FunSDK.DevWakeUp. OnFunSDKResult matches the reply
 * by ex.seq, removes both entries, and reports failure or success. wakeUp passes Integer 1 to
 * onSuccess and requestWakeUp passes a WeakUp. While a request is outstanding, getWakeUpState
 * reports BUSY for its serial.
 */
package wakeup;

import android.app.Activity;
import android.content.Context;
import android.os.Message;

import account.AccountInfo;

import com.basic.BytesUtils;
import com.lib.FunSDK;
import com.lib.IFunSDKResult;
import com.lib.MsgContent;
import com.lib.sdk.entity.SDBDeviceInfo;
import com.xm.device.idr.entity.CallBack;
import com.xm.device.idr.entity.WeakUp;

import java.util.HashMap;
import java.util.Map;

/**
 * Wakes sleeping devices with their login from the account. States: 10001 awake and logged in,
 * 10002 awake (or unknown) and not logged in, 10003 asleep, 10004 a wake-up is under way.
 */
public class WakeUpManager implements IFunSDKResult {
    public static final int AWAKE = 10001, NOT_LOGGED_IN = 10002, ASLEEP = 10003, BUSY = 10004;
    /**
     * Both maps share the same keys: they are filled together in send and emptied together in
     * OnFunSDKResult.
     */
    private final Map<Integer, CallBack> pending = new HashMap<>();
    private final Map<Integer, String> pendingSn = new HashMap<>();
    private final int handle;
    /**
     * Request ids start at 1 and grow by one per request.
     */
    private int seq;

    public WakeUpManager(Activity activity, String[] sns) {
        handle = FunSDK.GetId(0, this);
    }

    /** The manager wakes any device by its serial and keeps no list of them, so there is nothing to note. */
    public void registerDevice(String sn) {
    }

    public int getWakeUpState(String sn) {
        // Linear scan over the outstanding requests; any one for this serial means BUSY.
        if (pendingSn.containsValue(sn)) return BUSY;
        int state = FunSDK.DevGetState(sn);
        // SDK state 3 is ASLEEP, 1 is AWAKE, and every other value is NOT_LOGGED_IN.
        return state == 3 ? ASLEEP : state == 1 ? AWAKE : NOT_LOGGED_IN;
    }

    /** A wake-up does not depend on the channel a device last played, so there is nothing to keep. */
    public void updateChannel(String sn, int channel) {
    }

    /** Wakes a device; onSuccess gets Integer 1 when it is awake, onError the failed reply. */
    public void wakeUp(String sn, CallBack callBack) {
        // Called synchronously, before the request is sent.
        callBack.onStartWakeUp();
        send(sn, callBack);
    }

    /** Wakes a device; onSuccess gets the WeakUp of the device, onError a reply whose obj is that WeakUp. */
    public void requestWakeUp(String sn, WakeUpCallback callback) {
        // This path does not call onStartWakeUp.
        send(sn, callback);
    }

    private void send(String sn, CallBack callBack) {
        SDBDeviceInfo device = AccountInfo.getInstance().getDeviceInfo(sn);
        // An unknown device is sent with an empty user and password.
        String user = device == null ? "" : BytesUtils.bytesToString(device.st_4_loginName);
        String pwd = device == null ? "" : BytesUtils.bytesToString(device.st_5_loginPsw);
        // A fresh id for every request, so two requests for the same serial never overwrite each
        // other.
        int id = ++seq;
        pending.put(id, callBack);
        pendingSn.put(id, sn);
        FunSDK.DevWakeUp(handle, sn, user, pwd, id);
    }

    @Override
    public int OnFunSDKResult(Message msg, MsgContent ex) {
        // Both entries are removed first, so each reply is handled once; a reply with an unknown
        // id is ignored.
        CallBack callBack = pending.remove(ex.seq);
        String sn = pendingSn.remove(ex.seq);
        if (callBack == null) return 0;
        if (msg.arg1 < 0) {
            // Error replies of both callback styles get a WeakUp for the serial in msg.obj.
            msg.obj = new WeakUp(sn);
            callBack.onError(msg, ex);
        } else if (callBack instanceof WakeUpCallback) {
            callBack.onSuccess(new WeakUp(sn));
        } else {
            // Plain callbacks get Integer 1 on success.
            callBack.onSuccess(1);
        }
        return 0;
    }

    /** A wake-up callback whose parts a caller overrides as needed. */
    public static class WakeUpCallback implements CallBack {
        public final Context context;

        public WakeUpCallback(Context context) {
            this.context = context;
        }

        public void onWakeUp(WeakUp weakUp) {
        }

        @Override
        public void onStartWakeUp() {
        }

        @Override
        public void onSuccess(Object result) {
            // The cast holds because OnFunSDKResult passes a WeakUp to this class.
            onWakeUp((WeakUp) result);
        }

        @Override
        public void onError(Message msg, MsgContent ex) {
        }

        @Override
        public void onFail(int errId) {
        }
    }
}
