package com.linkwil.easycamsdk;

/**
 * Stands in for the EasyCam SDK's (native) stream callback: P2PNewDev hands each EasyCam frame on to it.
 */
public interface IEasyCamStreamListener {
    void callback(int handle, byte[] data, int len, int codecId, long timestamp, int seq, int width, int height,
                  int wifiQuality, int ivpType, int ivpRectNum, IVPRect[] ivpRects, String uid, int pbSessionNo, boolean pbEnd);
}
