// Stand-in for the vendor SDK's wake-up record of battery devices (the SDK itself can't be had here).
package com.xm.device.idr.entity;

/** The device a wake-up was for. */
public class WeakUp {
    private final String sn;

    public WeakUp(String sn) {
        this.sn = sn;
    }

    public String getSN() {
        return sn;
    }
}
