/*
 * Fetches the share list through FunSDK under a handle bound to this object, keeps each shared
 * device's status and name by serial, and maps the page's list positions to serials through the
 * account's device list. Replies arrive in OnFunSDKResult, which rebuilds the states, records
 * answers and tells the two listeners.
 */
package helper;

import android.app.Activity;
import android.os.Message;

import account.AccountInfo;

import com.lib.FunSDK;
import com.lib.IFunSDKResult;
import com.lib.MsgContent;
import com.lib.sdk.entity.SDBDeviceInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import devicetype.DeviceTypeChecker;

/**
 * The devices other users shared with the account, and the user's answers to them. A position is
 * one of the account's device list. Status: 0 pending, 1 accepted (or the account's own device),
 * 2 rejected. The request listener hears 1 (list loaded), 2 (list reloaded) and 5 (an answer:
 * result 1 accept or 2 reject, data true on success); the shared-device listener hears 4 (the
 * serial of an accepted sleeping device) and 6 (the shares changed).
 */
public class ShareRequestHandler implements IFunSDKResult {
    /**
     * Sent as the request's seq and read back from ex.seq, so one reply handler tells a first load
     * from a reload.
     */
    private static final int LOAD = 1, RELOAD = 2;

    public interface Listener {
        void onShareRequestResult(int type, int result, Object data);
    }

    private final Map<String, Integer> states = new HashMap<>();
    private final Map<String, String> names = new HashMap<>();
    private final int handle;
    private Listener requestListener, sharedDeviceListener;

    public ShareRequestHandler(Activity activity) {
        // The handle routes FunSDK's replies to requests made with it into OnFunSDKResult; the
        // activity is not kept.
        handle = FunSDK.GetId(0, this);
    }

    public void setRequestListener(Listener listener) {
        requestListener = listener;
    }

    public void setSharedDeviceListener(Listener listener) {
        sharedDeviceListener = listener;
    }

    public void start() {
        FunSDK.SysGetShareList(handle, LOAD);
    }

    public void reload() {
        FunSDK.SysGetShareList(handle, RELOAD);
    }

    /** Nothing is kept by position, so there is nothing to line up again. */
    public void refreshList() {
    }

    private String snAt(int position) {
        java.util.List list = AccountInfo.getInstance().getDeviceList();
        // A position outside the list maps to an empty serial, which matches no stored state.
        return position >= 0 && position < list.size() ? ((SDBDeviceInfo) list.get(position)).getSN() : "";
    }

    public int getRequestStatus(int position) {
        Integer state = states.get(snAt(position));
        // A serial with no stored state counts as accepted, which covers the account's own
        // devices.
        return state == null ? FunSDK.SHARE_ACCEPTED : state;
    }

    public String getRequestDevName(int position) {
        String name = names.get(snAt(position));
        // Falls back to the serial when the share list gave no name.
        return name == null ? snAt(position) : name;
    }

    public void acceptRequest(int position) {
        FunSDK.SysAnswerShare(handle, snAt(position), true, 0);
    }

    public void rejectRequest(int position) {
        FunSDK.SysAnswerShare(handle, snAt(position), false, 0);
    }

    @Override
    public int OnFunSDKResult(Message msg, MsgContent ex) {
        if (msg.what == FunSDK.EMSG_SYS_SHARE_LIST && msg.arg1 >= 0) {
            // States are cleared before a successful list is read, so shares gone from the server
            // drop out; names are kept.
            states.clear();
            try {
                JSONArray list = new JSONArray(new String(ex.pData, StandardCharsets.UTF_8));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject share = list.getJSONObject(i);
                    // A malformed entry ends parsing at that point, keeping the entries read
                    // before it.
                    states.put(share.getString("sn"), share.getInt("state"));
                    names.put(share.getString("sn"), share.getString("name"));
                }
            } catch (Exception ignored) {
            }
            if (requestListener != null) requestListener.onShareRequestResult(ex.seq == LOAD ? 1 : 2, msg.arg1, null);
        } else if (msg.what == FunSDK.EMSG_SYS_SHARE_ANSWER) {
            // arg2 tells which answer was given; arg1 at 0 or above means the server took it.
            boolean accepted = msg.arg2 == 1, success = msg.arg1 >= 0;
            if (success) states.put(ex.str, accepted ? FunSDK.SHARE_ACCEPTED : FunSDK.SHARE_REJECTED);
            // The request listener hears every answer, failed or not; the shared-device listener
            // hears only successful ones.
            if (requestListener != null) requestListener.onShareRequestResult(5, msg.arg2, success);
            SDBDeviceInfo device = AccountInfo.getInstance().getDeviceInfo(ex.str);
            if (success && sharedDeviceListener != null) {
                // Example: accepting a type-21 device sends 4 with its serial, then 6.
                if (accepted && device != null && DeviceTypeChecker.isWakeUpType(device.st_7_nType)) {
                    sharedDeviceListener.onShareRequestResult(4, 0, ex.str);
                }
                sharedDeviceListener.onShareRequestResult(6, 0, null);
            }
        }
        return 0;
    }
}
