/*
 * Callbacks through which the device-list presenter reports each operation's outcome to its page;
 * a device is named by list position, serial or hash code, depending on the call.
 */
package contract;

import android.content.Context;

/** What the device-list presenter tells its page. */
public interface DeviceListView {
    /** success, the reply code, the result (an error code below 0) and the request's name. */
    void onAddDeviceResult(boolean success, int what, int result, String name);

    /**
     * Here and in onSaveDeviceResult, hashCode names the device instead of a position.
     */
    void onChannelLoaded(boolean success, boolean openDirectly, int hashCode);

    void onDeleteResult(boolean success, int position);

    void onSaveDeviceResult(boolean success, int hashCode);

    void onDeviceListLoaded();

    void onLoadResult(boolean success, int count);

    void onRefreshStart();

    void onRefreshResult(boolean finished);

    void onStopLoading();

    void onDataChanged(int index);

    void onProgressChanged(boolean cancelable, String text);

    /** The device at this position of the page's list needs its login: type 2 the password, 3 user and password. */
    void onVerifyRequest(int position, int errorType);

    void onDeviceStopped(String sn, int channel);

    Context getContext();
}
