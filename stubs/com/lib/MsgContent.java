// Stand-in for the vendor device/account SDK's reply content (the SDK itself can't be had here).
package com.lib;

/** The extra content of a FunSDK reply: the request's name (str), its sequence number and its data. */
public class MsgContent {
    public int sender;
    public int seq;
    public String str;
    public byte[] pData;
}
