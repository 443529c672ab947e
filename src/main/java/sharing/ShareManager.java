/*
 * Sends the SDK request to add a device that another user shared, and turns the SDK's asynchronous
 * reply into a ShareResultEvent for the listener. The handle from FunSDK.GetId routes replies back
 * to OnFunSDKResult.
 */
package sharing;

import android.app.Activity;
import android.os.Message;

import com.lib.FunSDK;
import com.lib.IFunSDKResult;
import com.lib.MsgContent;

import result.ShareResultEvent;

/** Adds devices that other users share by QR code. */
public class ShareManager implements IFunSDKResult {
    public enum Action { ADD_DEVICE_FROM_SHARED }

    public enum ErrorCode { NONE, CAN_NOT_ADD_DEV_FOR_YOURSELF, DELETE_FROM_SHARED, FAILED }

    public interface Listener {
        void onShareResult(ShareResultEvent event);
    }

    private final Listener listener;
    private final int handle;

    public ShareManager(Activity activity, Listener listener) {
        this.listener = listener;
        // Obtained once; every request sent through it is answered in OnFunSDKResult.
        handle = FunSDK.GetId(0, this);
    }

    /** The shares live in the account's device list and ShareRequestHandler, so there is nothing here to read again. */
    public void reload() {
    }

    public void refresh() {
    }

    public void addSharedDevice(String sn, String userId, String loginName, String pwd, int type, String permissions) {
        // Returns at once; the outcome arrives later as EMSG_SYS_ADD_SHARED_DEV.
        FunSDK.SysAddShareDev(handle, sn, userId, loginName, pwd, type, permissions, 0);
    }

    @Override
    public int OnFunSDKResult(Message msg, MsgContent ex) {
        if (msg.what == FunSDK.EMSG_SYS_ADD_SHARED_DEV) {
            // A negative arg1 means failure. ERR_SELF becomes CAN_NOT_ADD_DEV_FOR_YOURSELF and any
            // other failure becomes FAILED.
            ErrorCode error = msg.arg1 >= 0 ? ErrorCode.NONE : msg.arg1 == FunSDK.ERR_SELF ? ErrorCode.CAN_NOT_ADD_DEV_FOR_YOURSELF : ErrorCode.FAILED;
            listener.onShareResult(new ShareResultEvent(Action.ADD_DEVICE_FROM_SHARED, msg.arg1 >= 0, error));
        }
        // Other messages are ignored.
        return 0;
    }
}
