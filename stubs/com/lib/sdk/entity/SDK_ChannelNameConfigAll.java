// Stand-in for the vendor SDK's channel-name struct (the SDK itself can't be had here).
package com.lib.sdk.entity;

import java.io.Serializable;

/** A device's channels: their count and titles. */
public class SDK_ChannelNameConfigAll implements Serializable {
    public int nChnCount;
    public byte[][] st_channelTitle = new byte[64][64];
}
