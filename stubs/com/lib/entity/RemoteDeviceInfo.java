// Stand-in for the vendor SDK's alarm-linked device record (the SDK itself can't be had here).
package com.lib.entity;

/** A device linked for alarms. */
public class RemoteDeviceInfo {
    private String devId, devName, devType;

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getDevId() {
        return devId;
    }

    public String getDevName() {
        return devName;
    }

    public String getDevType() {
        return devType;
    }
}
