// Stand-in for the vendor SDK's play target (the SDK itself can't be had here).
package com.lib.entity;

import java.io.Serializable;

/** One channel of one device to play. */
public class PlayInfo implements Serializable {
    private final int channel;
    private final String devId;

    public PlayInfo(int channel, String devId) {
        this.channel = channel;
        this.devId = devId;
    }

    public int getChannel() {
        return channel;
    }

    public String getDevId() {
        return devId;
    }
}
