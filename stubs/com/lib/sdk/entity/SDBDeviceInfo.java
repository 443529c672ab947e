// Stand-in for the vendor SDK's device record (the SDK itself can't be had here).
package com.lib.sdk.entity;

import com.basic.BytesUtils;

import java.io.Serializable;

/** A device of the account: fixed-size text fields as the native SDK keeps them, and the list's state. */
public class SDBDeviceInfo implements Cloneable, Serializable {
    public byte[] st_0_Devmac = new byte[64];
    public byte[] st_1_Devname = new byte[128];
    public byte[] st_4_loginName = new byte[64];
    public byte[] st_5_loginPsw = new byte[64];
    public int st_6_nDMZTcpPort;
    public int st_7_nType;
    public boolean isOnline;
    public boolean isGroupExpanded;
    private SDK_ChannelNameConfigAll channel;

    public String getSN() {
        return BytesUtils.bytesToString(st_0_Devmac);
    }

    public String getDeviceName() {
        return BytesUtils.bytesToString(st_1_Devname);
    }

    /** The same for every copy of one device: it follows the serial. */
    public int getHashCode() {
        return getSN().hashCode();
    }

    public SDK_ChannelNameConfigAll getChannel() {
        return channel;
    }

    public void setChannel(SDK_ChannelNameConfigAll channel) {
        this.channel = channel;
    }

    /** Only the device's admin may change its password. */
    public boolean hasPermissionModifyPwd() {
        return "admin".equals(BytesUtils.bytesToString(st_4_loginName));
    }

    @Override
    public Object clone() {
        try {
            SDBDeviceInfo copy = (SDBDeviceInfo) super.clone();
            copy.st_0_Devmac = st_0_Devmac.clone();
            copy.st_1_Devname = st_1_Devname.clone();
            copy.st_4_loginName = st_4_loginName.clone();
            copy.st_5_loginPsw = st_5_loginPsw.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
