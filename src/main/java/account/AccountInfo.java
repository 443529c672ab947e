/*
 * Holds one account object per application instance. The constructor fills the device list from
 * the file cache. refresh asks FunSDK for the device list with this object as listener, and
 * OnFunSDKResult passes a successful answer to mergeDevices, which rebuilds the same list object
 * in the SDK's order. Every change to the list is written back with saveAccount. Items are cast to
 * SDBDeviceInfo, so the list must hold only that type.
 */
package account;

import android.content.Context;
import android.os.Message;

import com.basic.BytesUtils;
import com.lib.FunSDK;
import com.lib.IFunSDKResult;
import com.lib.MsgContent;
import com.lib.entity.PushDeviceInfo;
import com.lib.sdk.bean.share.OtherShareDevUserBean;
import com.lib.sdk.entity.SDBDeviceInfo;
import com.mobile.myeye.MyEyeApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.util.PreferenceHelper;
import util.FileCacheHelper;

/**
 * The signed-in account as the app knows it: its devices (saved with saveAccount and read back at
 * the next start, until the SDK's list arrives), the device and channel in use, and the sign-in
 * state. There is one per running application.
 */
public class AccountInfo implements IFunSDKResult {
    private static final String CACHE = "account_devices";
    private static AccountInfo instance;
    private final Context app;
    /**
     * Passed back to FunSDK.GetId on every refresh, together with this object as the result
     * listener.
     */
    private int handle;
    public String currentDevId;
    public int currentChannel;
    /** Index of the account among the phone's accounts, used as a suffix of per-account keys. */
    public int index;
    /** Minutes of the day (key) that have records, for the playback timeline. */
    public Map<Integer, Boolean> recordMap;
    /**
     * A raw list of SDBDeviceInfo. getDeviceList hands out this very object, so callers see later
     * merges and removals.
     */
    private List deviceList = new ArrayList();
    private final LoginState loginState = new LoginState();
    private Object pendingPush;
    private int pushMode;

    /** Signed in to the cloud or not, and the kind of account (3 is a restricted one). */
    public static class LoginState {
        private boolean loggedIn;
        private int accountType;

        public boolean isLoggedIn() {
            return loggedIn;
        }

        public int getAccountType() {
            return accountType;
        }
    }

    private AccountInfo(Context app) {
        this.app = app;
        // With no application context nothing is read, and saveAccount later writes nothing; a
        // cached object that is not a List is ignored.
        Serializable saved = app == null ? null : FileCacheHelper.readObject(app, CACHE);
        if (saved instanceof List) deviceList.addAll((List) saved);
    }

    public static synchronized AccountInfo getInstance() {
        Context app = MyEyeApplication.getInstance();
        // A new object, which reloads the cache, is built whenever MyEyeApplication.getInstance()
        // returns a different object than the one held.
        if (instance == null || instance.app != app) instance = new AccountInfo(app);
        return instance;
    }

    public List getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(List list) {
        deviceList = list;
    }

    public SDBDeviceInfo getDeviceInfo(String sn) {
        // Linear scan by serial; the first match wins, and an unknown serial gives null.
        for (Object item : deviceList) {
            if (((SDBDeviceInfo) item).getSN().equals(sn)) return (SDBDeviceInfo) item;
        }
        return null;
    }

    public boolean hasDevice(String sn) {
        return getDeviceInfo(sn) != null;
    }

    public void removeDevice(String sn) {
        SDBDeviceInfo device = getDeviceInfo(sn);
        if (device != null) deviceList.remove(device);
        // The current device is cleared when it is the one removed, and the list is saved even if
        // the serial was unknown.
        if (sn != null && sn.equals(currentDevId)) currentDevId = null;
        saveAccount();
    }

    /** Copies a device's name, login and type into the account's entry of that serial. */
    public void updateDevice(String sn, SDBDeviceInfo info) {
        SDBDeviceInfo device = getDeviceInfo(sn);
        // Nothing happens for an unknown serial or when info is already the stored entry; isOnline
        // is not copied here.
        if (device == null || device == info) return;
        BytesUtils.copyBytes(device.st_1_Devname, info.st_1_Devname);
        BytesUtils.copyBytes(device.st_4_loginName, info.st_4_loginName);
        BytesUtils.copyBytes(device.st_5_loginPsw, info.st_5_loginPsw);
        device.st_7_nType = info.st_7_nType;
    }

    /**
     * Takes the SDK's device list: entries of known serials are updated in place (so every list
     * holding them sees the change), new ones are added, and those the SDK no longer has go.
     */
    public void mergeDevices(SDBDeviceInfo[] devices) {
        // Example: stored [A, B] and an SDK answer [B', C] give [B, C]. B is the old object,
        // updated through updateDevice and given the online flag of B'. C is the SDK's own object,
        // and A is gone.
        List merged = new ArrayList();
        for (SDBDeviceInfo info : devices) {
            SDBDeviceInfo device = getDeviceInfo(info.getSN());
            if (device == null) {
                device = info;
            } else {
                updateDevice(info.getSN(), info);
                device.isOnline = info.isOnline;
            }
            merged.add(device);
        }
        // clear and addAll, instead of assigning merged, keep the same list object that
        // getDeviceList handed out.
        deviceList.clear();
        deviceList.addAll(merged);
        saveAccount();
    }

    /** Asks the SDK for the account's devices again; they are merged when the answer comes. */
    public void refresh() {
        handle = FunSDK.GetId(handle, this);
        FunSDK.SysGetDevList(handle, 0);
    }

    @Override
    public int OnFunSDKResult(Message msg, MsgContent ex) {
        // A negative arg1 marks a failed request; the list then stays as loaded from the cache or
        // from the last merge.
        if (msg.what == FunSDK.EMSG_SYS_GET_DEV_LIST && msg.arg1 >= 0) mergeDevices((SDBDeviceInfo[]) msg.obj);
        return 0;
    }

    /** Keeps the devices, in their order, for the next start. */
    public void saveAccount() {
        // A fresh ArrayList copy is written, so the cache holds an ArrayList whatever list
        // setDeviceList installed.
        if (app != null) FileCacheHelper.writeObject(app, new ArrayList(deviceList), CACHE);
    }

    public LoginState getLoginState() {
        return loginState;
    }

    public int getPushMode() {
        return pushMode;
    }

    /** The push setting of each of the account's devices. */
    public Vector<PushDeviceInfo> getPushDevices() {
        Vector<PushDeviceInfo> devices = new Vector<>();
        for (Object item : deviceList) devices.add(new PushDeviceInfo(((SDBDeviceInfo) item).getSN(), (SDBDeviceInfo) item));
        return devices;
    }

    public Object getPendingPush() {
        return pendingPush;
    }

    public void setPendingPush(Object pendingPush) {
        this.pendingPush = pendingPush;
    }

    /** The account asks the app to suggest turning on notifications when they are off. */
    public boolean shouldPromptNotification() {
        return true;
    }

    /** How the phone reaches the devices; 3 is directly over the device's own Wi-Fi. */
    public int getDeviceMode(Context context) {
        // Read from the "device_mode" preference, or 0 when it was never set.
        return PreferenceHelper.getInstance(context).getInt("device_mode", 0);
    }

    /** Adds a device that another user shared. */
    public void addSharedDevice(Context context, OtherShareDevUserBean bean) {
        if (hasDevice(bean.getDevId())) return;
        SDBDeviceInfo device = new SDBDeviceInfo();
        BytesUtils.setString(device.st_0_Devmac, bean.getDevId());
        BytesUtils.setString(device.st_1_Devname, bean.getDevName());
        BytesUtils.setString(device.st_4_loginName, bean.getLoginName());
        BytesUtils.setString(device.st_5_loginPsw, bean.getPassword());
        // A device type that is not a number throws NumberFormatException here, before anything is
        // added.
        device.st_7_nType = Integer.parseInt(bean.getDevType());
        // Marked online until a merge brings in the SDK's value.
        device.isOnline = true;
        deviceList.add(device);
        saveAccount();
    }
}
