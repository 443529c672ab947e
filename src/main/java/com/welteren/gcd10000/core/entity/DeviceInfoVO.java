/*
 * Plain serializable holder with public fields and no constructor, so its fields are set one by
 * one after it is created.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * Device details of a "p6s---" device, as its protocol library reports them.
 */
public class DeviceInfoVO implements Serializable {

    private static final long serialVersionUID = 1L;

    public String szTypeName;
    /** Number of channels, as text: the receivers read it with getStringExtra. */
    public String channelSize;
    public String szSoftwareVersion;
}
