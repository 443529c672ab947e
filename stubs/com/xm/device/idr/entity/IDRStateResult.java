// Stand-in for the vendor SDK's sleep-state event of battery devices (the SDK itself can't be had here).
package com.xm.device.idr.entity;

/** Posted when a sleeping-type device changes state (10001 awake ... 10004 going to sleep). */
public class IDRStateResult {
    private final String sn;
    private final int state;

    public IDRStateResult(String sn, int state) {
        this.sn = sn;
        this.state = state;
    }

    public String getSN() {
        return sn;
    }

    /** How long to wait before asking the device's state again: a device going to sleep takes 3 s. */
    public long getDelayUpdateDevStateTimes() {
        return state == 10004 ? 3000L : 0L;
    }
}
