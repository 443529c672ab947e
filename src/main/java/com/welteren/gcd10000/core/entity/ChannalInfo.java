/*
 * Serializable record of the camera on one recorder channel, holding its address, credentials,
 * protocol and state, all as strings. The constructor fills the nine connection fields. The type,
 * software version, the tutk pair and the subnet mask start as null until their setters are
 * called.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * A camera attached to a channel of a recorder.
 */
public class ChannalInfo implements Serializable {

    /**
     * A fixed UID keeps earlier serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public String chNo;
    public String uid;
    public String ip;
    public String ch;
    public String port;
    public String username;
    public String password;
    public String proto;
    public String status;
    public String devType;
    public String softwareVersion;
    /**
     * Kept as text like every other field, so this flag is a string, not a boolean.
     */
    public String tutkEnable;
    public String tutkStatus;
    public String subnetMask;

    public ChannalInfo(String chNo, String uid, String ip, String ch, String port, String username,
                       String password, String proto, String status) {
        this.chNo = chNo;
        this.uid = uid;
        this.ip = ip;
        this.ch = ch;
        this.port = port;
        this.username = username;
        this.password = password;
        this.proto = proto;
        this.status = status;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setTutkEnable(String tutkEnable) {
        this.tutkEnable = tutkEnable;
    }

    public void setTutkStatus(String tutkStatus) {
        this.tutkStatus = tutkStatus;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }
}
