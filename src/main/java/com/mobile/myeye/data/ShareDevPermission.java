/*
 * An immutable event: the three values are set once in the constructor and read by whoever
 * subscribes to it on the event bus.
 */
package com.mobile.myeye.data;

/** Posted on the event bus to share a device: type 1 as a QR code, 2 with a user; permissions are comma-separated. */
public class ShareDevPermission {
    private final int shareType;
    private final String devId;
    /**
     * Holds the whole comma-separated list, which can be empty.
     */
    private final String permission;

    public ShareDevPermission(int shareType, String devId, String permission) {
        this.shareType = shareType;
        this.devId = devId;
        this.permission = permission;
    }

    public int getShareType() {
        return shareType;
    }

    public String getDevId() {
        return devId;
    }

    public String getPermission() {
        return permission;
    }
}
