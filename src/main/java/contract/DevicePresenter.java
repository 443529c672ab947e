/*
 * The device list's presenter: setView gives it the page to report to, and the page calls these
 * methods to refresh, add, save, delete, prepare and open devices, and to read a scanned code's
 * details through the getters.
 */
package contract;

import android.content.Context;

import com.lib.sdk.bean.share.DevShareQrCodeInfo;
import com.lib.sdk.entity.SDBDeviceInfo;

/** The device list's work on the account and its devices. */
public interface DevicePresenter {
    /**
     * Results come back through the DeviceListView given here.
     */
    void setView(DeviceListView view);

    boolean refreshDevices();

    void checkUpdate();

    void notifyDeviceChanged(String sn, int position);

    void saveDevice(SDBDeviceInfo device, int position);

    void deleteDevice(SDBDeviceInfo device, int position);

    void addDevice(SDBDeviceInfo device);

    void loadChannels(SDBDeviceInfo device, boolean openDirectly, boolean showProgress);

    boolean hasChannelInfo(Context context, String sn);

    void prepareDevice(String sn);

    void preloadDevice(SDBDeviceInfo device);

    void releaseDevice(String sn);

    void openPush(String sn, String name, int type);

    boolean isDeviceQrCode(String text);

    DevShareQrCodeInfo getShareQrCodeInfo();

    String getScanSn();

    String getScanUserName();

    String getScanPassword();

    int getDeviceType();

    boolean isShareQrCode();

    boolean isExpired();

    void refreshAfterShare();

    boolean isLocalShare();
}
