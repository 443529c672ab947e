// Stand-in for the vendor SDK's device-list event (the SDK itself can't be had here).
package com.lib.bean.devlist;

import com.lib.sdk.entity.SDBDeviceInfo;

/** Posted on the event bus when a device was added (state 5) or changed (state 8). */
public class EventBusDevListUpdateInfo {
    private final int devListState;
    private final SDBDeviceInfo sdbDeviceInfo;

    public EventBusDevListUpdateInfo(int devListState, SDBDeviceInfo sdbDeviceInfo) {
        this.devListState = devListState;
        this.sdbDeviceInfo = sdbDeviceInfo;
    }

    public int getDevListState() {
        return devListState;
    }

    public SDBDeviceInfo getSdbDeviceInfo() {
        return sdbDeviceInfo;
    }
}
