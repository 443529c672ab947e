/*
 * Sends each list action to FunSDK under one registered id and answers the view when the SDK's
 * reply reaches OnFunSDKResult, which routes it by message kind. A login carries its options as
 * bits of the request's seq, and the serial of a login under way stays in loading so preloading
 * won't start it twice. A wrong user or password first reads the device's reset abilities, keyed
 * by list position in verifyTypes, and only that reply asks the view for the password.
 * isDeviceQrCode fills the scan fields that the getters then read.
 */
package presenter;

import android.content.Context;
import android.os.Message;

import account.AccountInfo;

import app.dialog.ErrorManager;
import app.util.AppUtils;
import app.util.PreferenceHelper;

import com.basic.BytesUtils;
import com.lib.FunSDK;
import com.lib.IFunSDKResult;
import com.lib.MsgContent;
import com.lib.bean.GetSafetyAbility;
import com.lib.bean.HandleConfigData;
import com.lib.entity.PushDeviceInfo;
import com.lib.sdk.bean.share.DevShareQrCodeInfo;
import com.lib.sdk.entity.SDBDeviceInfo;
import com.lib.sdk.entity.SDK_ChannelNameConfigAll;

import contract.DeviceListView;
import contract.DevicePresenter;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.FileCacheHelper;

/**
 * The device list's work, through FunSDK. The list given is the page's own, so devices updated
 * here are the ones on screen. Channels that a login reads are kept in the "ChannelFile" cache
 * (serial to SDK_ChannelNameConfigAll). A scanned text is a device's serial, or a share link whose
 * shareInfo is the JSON that a sharer encoded; a share is valid for 30 minutes.
 */
public class DevicePresenterImpl implements DevicePresenter, IFunSDKResult {
    public static final long SHARE_VALID_SECONDS = 30 * 60;
    /**
     * Bits of a login's seq: SHOWN and OPEN combine, so 3 is an open with the dialog, and QUIET
     * adds nothing.
     */
    private static final int QUIET = 0, SHOWN = 1, OPEN = 2;
    private DeviceListView view;
    private final List deviceList;
    private final int handle;
    private final Set<String> loading = new HashSet<>();
    /**
     * Set by refreshDevices and cleared by the list reply or by refreshAfterShare.
     */
    private boolean refreshing;
    /**
     * The results of the last isDeviceQrCode, all reset when it starts.
     */
    private String scanSn, scanUser, scanPassword;
    private int scanType;
    private DevShareQrCodeInfo shareInfo;
    private boolean shareUnreadable, expired;
    /** Password error types of the devices whose reset abilities are being read, by list position. */
    private final Map<Integer, Integer> verifyTypes = new HashMap<>();

    public DevicePresenterImpl(DeviceListView view, List deviceList) {
        this.view = view;
        this.deviceList = deviceList;
        handle = FunSDK.GetId(0, this);
    }

    @Override
    public void setView(DeviceListView view) {
        this.view = view;
    }

    /** Asks for the account's devices; false while an earlier refresh is still under way. */
    @Override
    public boolean refreshDevices() {
        if (refreshing) return false;
        refreshing = true;
        view.onRefreshStart();
        FunSDK.SysGetDevList(handle, 0);
        return true;
    }

    /** There is no update server for this app, so there is nothing to check. */
    @Override
    public void checkUpdate() {
    }

    /** Reads the device's online state again. */
    @Override
    public void notifyDeviceChanged(String sn, int position) {
        SDBDeviceInfo device = AccountInfo.getInstance().getDeviceInfo(sn);
        // A nonzero DevGetState result counts as online.
        if (device != null) device.isOnline = FunSDK.DevGetState(sn) != 0;
        view.onDataChanged(position);
    }

    @Override
    public void saveDevice(SDBDeviceInfo device, int position) {
        // The device's hash code goes as seq and comes back as ex.seq to onSaveDeviceResult.
        FunSDK.SysChangeDevInfo(handle, device, device.getHashCode());
    }

    @Override
    public void deleteDevice(SDBDeviceInfo device, int position) {
        // The position goes as seq and comes back to onDeleteResult.
        FunSDK.SysDeleteDev(handle, device.getSN(), position);
    }

    @Override
    public void addDevice(SDBDeviceInfo device) {
        FunSDK.SysAddDevice(handle, device, 0);
    }

    /** Logs in to the device to read its channels; showProgress shows the wait dialog and errors. */
    @Override
    public void loadChannels(SDBDeviceInfo device, boolean openDirectly, boolean showProgress) {
        if (showProgress) view.onProgressChanged(true, FunSDK.TS("Waiting2"));
        // Marked before the login, so preloadDevice won't start a second one for this device.
        loading.add(device.getSN());
        FunSDK.DevLogin(handle, device.getSN(), BytesUtils.bytesToString(device.st_4_loginName),
                BytesUtils.bytesToString(device.st_5_loginPsw), (openDirectly ? OPEN : 0) | (showProgress ? SHOWN : QUIET));
    }

    @Override
    public boolean hasChannelInfo(Context context, String sn) {
        Serializable cache = FileCacheHelper.readObject(context, "ChannelFile");
        return cache instanceof HashMap && ((HashMap) cache).get(sn) != null;
    }

    /** Brings the device's online state up to date before it is opened. */
    @Override
    public void prepareDevice(String sn) {
        SDBDeviceInfo device = AccountInfo.getInstance().getDeviceInfo(sn);
        if (device != null) device.isOnline = FunSDK.DevGetState(sn) != 0;
    }

    /** Reads the channels of a device whose channels are not known yet, without showing anything. */
    @Override
    public void preloadDevice(SDBDeviceInfo device) {
        if (device.isOnline && device.getChannel() == null && !loading.contains(device.getSN())) loadChannels(device, false, false);
    }

    @Override
    public void releaseDevice(String sn) {
        FunSDK.DevLogout(handle, sn, 0);
    }

    /** Turns alarm push on for the device. */
    @Override
    public void openPush(String sn, String name, int type) {
        new PushDeviceInfo(sn, AccountInfo.getInstance().getDeviceInfo(sn)).setPush(view.getContext(), true);
    }

    @Override
    public boolean isDeviceQrCode(String text) {
        // Everything from the last scan is cleared first, so the getters never mix two scans.
        scanSn = scanUser = scanPassword = null;
        scanType = 0;
        shareInfo = null;
        shareUnreadable = expired = false;
        text = text.trim();
        int share = text.indexOf("shareInfo=");
        // Text without the marker must be a valid serial by itself, and it is taken with the
        // default login below.
        if (share < 0) {
            if (!AppUtils.isValidSn(text)) return false;
            scanSn = text;
            scanUser = "admin";
            scanPassword = "";
            return true;
        }
        // The text after the marker is handed to the SDK, and its result must parse as JSON;
        // anything that doesn't marks the scan unreadable.
        String json = FunSDK.DecGeneralDevInfo(text.substring(share + "shareInfo=".length()));
        try {
            shareInfo = new DevShareQrCodeInfo(new JSONObject(json));
        } catch (Exception e) {
            shareUnreadable = true;
            return false;
        }
        // Compares the share's age in seconds with 30 minutes: a share made 1801 seconds ago has
        // expired, and one at exactly 1800 has not. The fields are filled even when the result is
        // false.
        expired = System.currentTimeMillis() / 1000L - shareInfo.getShareTimes() > SHARE_VALID_SECONDS;
        scanSn = shareInfo.getDevId();
        scanUser = shareInfo.getLoginName();
        scanPassword = shareInfo.getPwd();
        scanType = shareInfo.getDevType();
        return !expired && AppUtils.isValidSn(scanSn);
    }

    @Override
    public DevShareQrCodeInfo getShareQrCodeInfo() {
        return shareInfo;
    }

    @Override
    public String getScanSn() {
        return scanSn;
    }

    @Override
    public String getScanUserName() {
        return scanUser;
    }

    @Override
    public String getScanPassword() {
        return scanPassword;
    }

    @Override
    public int getDeviceType() {
        return scanType;
    }

    /** A share link whose content can't be read. */
    @Override
    public boolean isShareQrCode() {
        return shareUnreadable;
    }

    @Override
    public boolean isExpired() {
        return expired;
    }

    @Override
    public void refreshAfterShare() {
        // Clears the flag first, so a refresh still under way won't block this one.
        refreshing = false;
        refreshDevices();
    }

    /** The shared device answers on this phone's local network. */
    @Override
    public boolean isLocalShare() {
        return scanSn != null && FunSDK.DevIsSearched(scanSn, null) == 1;
    }

    /**
     * Searches the page's list by serial and gives -1 when the serial is absent.
     */
    private int indexOf(String sn) {
        for (int i = 0; i < deviceList.size(); i++) {
            if (((SDBDeviceInfo) deviceList.get(i)).getSN().equals(sn)) return i;
        }
        return -1;
    }

    @Override
    public int OnFunSDKResult(Message msg, MsgContent ex) {
        switch (msg.what) {
            case FunSDK.EMSG_SYS_GET_DEV_LIST:
                // The flag clears on every reply, successful or not, so the next refresh can go.
                refreshing = false;
                if (msg.arg1 >= 0) {
                    // On success, arg1 goes to the view after the devices are merged; a failure
                    // reports 0.
                    AccountInfo.getInstance().mergeDevices((SDBDeviceInfo[]) msg.obj);
                    view.onDeviceListLoaded();
                    view.onLoadResult(true, msg.arg1);
                } else {
                    view.onLoadResult(false, 0);
                }
                view.onRefreshResult(true);
                break;
            case FunSDK.EMSG_SYS_ADD_DEVICE:
                view.onAddDeviceResult(msg.arg1 >= 0, msg.what, msg.arg1, ex.str);
                break;
            case FunSDK.EMSG_SYS_CHANGE_DEVINFO:
                view.onSaveDeviceResult(msg.arg1 >= 0, ex.seq);
                break;
            case FunSDK.EMSG_SYS_DELETE_DEV:
                view.onDeleteResult(msg.arg1 >= 0, ex.seq);
                break;
            case FunSDK.EMSG_DEV_LOGIN:
                onLogin(msg, ex);
                break;
            case FunSDK.EMSG_DEV_CONFIG_JSON_NOT_LOGIN:
                onSafetyAbility(msg, ex);
                break;
            default:
                break;
        }
        return 0;
    }

    private void onLogin(Message msg, MsgContent ex) {
        // The serial comes back in ex.str and the options in ex.seq, as loadChannels sent them.
        String sn = ex.str;
        loading.remove(sn);
        boolean shown = (ex.seq & SHOWN) != 0, openDirectly = (ex.seq & OPEN) != 0;
        if (shown) view.onStopLoading();
        SDBDeviceInfo device = AccountInfo.getInstance().getDeviceInfo(sn);
        // A device no longer in the account stops here, after loading was cleared, and the view
        // isn't told.
        if (device == null) return;
        if (msg.arg1 >= 0) {
            SDK_ChannelNameConfigAll channels = (SDK_ChannelNameConfigAll) msg.obj;
            // The channels are kept on the device and added to the cached map, which is read,
            // changed and written back whole; a missing or different cache starts a new map. The
            // is_nvr_or_dvr flag for the serial is set when there is more than one channel.
            device.setChannel(channels);
            Context context = view.getContext();
            Serializable cache = FileCacheHelper.readObject(context, "ChannelFile");
            HashMap map = cache instanceof HashMap ? (HashMap) cache : new HashMap();
            map.put(sn, channels);
            FileCacheHelper.writeObject(context, map, "ChannelFile");
            PreferenceHelper.getInstance(context).putBoolean("is_nvr_or_dvr" + sn, channels.nChnCount > 1);
            view.onChannelLoaded(true, openDirectly, device.getHashCode());
            return;
        }
        // A wrong user gives verify type 3 and a wrong password 2. Reset abilities are read only
        // when the dialog is shown and the device is in the list, so a quiet login just reports
        // failure.
        if (msg.arg1 == FunSDK.ERR_PWD || msg.arg1 == FunSDK.ERR_USER) {
            int position = indexOf(sn);
            // The password dialog offers "find password" by the device's reset abilities, so they
            // are read first; the reply asks for the password.
            if (shown && position >= 0) {
                verifyTypes.put(position, msg.arg1 == FunSDK.ERR_USER ? 3 : 2);
                FunSDK.DevConfigJsonNotLogin(handle, sn, "GetSafetyAbility", "", 1650, -1, 0, 5000, position);
            }
        } else if (shown) {
            ErrorManager.getInstance().showError(msg.what, msg.arg1, sn, false);
        }
        // Every failure, password or not, reports false here; the password request comes later,
        // from onSafetyAbility.
        view.onChannelLoaded(false, openDirectly, device.getHashCode());
    }

    /**
     * Keeps the device's reset mode as the recovery screens store it (its question mode 0..2, plus 3
     * with a verify QR code; 0 with neither), then asks for the password.
     */
    private void onSafetyAbility(Message msg, MsgContent ex) {
        // Removing the entry means a second reply for the same position is dropped, as is a
        // position past the list's end.
        Integer type = verifyTypes.remove(ex.seq);
        if (type == null || ex.seq >= deviceList.size()) return;
        String sn = ((SDBDeviceInfo) deviceList.get(ex.seq)).getSN();
        HandleConfigData<GetSafetyAbility> data = new HandleConfigData<>();
        if (msg.arg1 >= 0 && data.getDataObj(BytesUtils.payloadToString(ex.pData), GetSafetyAbility.class)) {
            int question = data.getObj().getQuestion(), qr = data.getObj().getVerifyQRCode();
            // Question 0 with qr 0 gives 0, question 2 with qr 1 gives 5, and question 1 with qr 0
            // or 2 gives 1. A question above 2, or any other qr, gives -1, and nothing is stored.
            int mode = question <= 0 && qr <= 0 ? 0 : question > 2 ? -1 : qr == 1 ? question + 3 : qr == 0 || qr == 2 ? question : -1;
            if (mode >= 0) PreferenceHelper.getInstance(view.getContext()).putInt(sn + "QuestionORVerifyQRCode", mode);
        }
        // The view is asked for the password even when the reply failed or gave no mode, using the
        // type chosen at login.
        view.onVerifyRequest(ex.seq, type);
    }
}
