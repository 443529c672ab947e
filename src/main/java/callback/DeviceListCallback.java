/*
 * Callbacks from device-list rows to the owning page. Most carry the row's position, and some
 * carry the device serial or the whole device record instead.
 */
package callback;

import com.lib.sdk.entity.SDBDeviceInfo;

/** What the device list's rows ask the page to do. */
public interface DeviceListCallback {
    void iconClick(int position);

    void onDeviceRowClick(int position, String sn);

    void onRenameDevice(int position);

    void onEditDevice(int position);

    void onDeleteDevice(int position);

    void onDeviceSetting(String sn);

    void onSharePermissionRequest(SDBDeviceInfo device);

    void onDetailRequested();

    void onDeviceUsed(int position);

    void onSwitchChanged(boolean on);
}
