package com.linkwil.easycamsdk;

/**
 * Stands in for the EasyCam SDK's (native) callback of a shared (MP4) playback: P2PNewDev hands it the frames, the
 * end of the playback and the end of the MP4.
 */
public interface IEasyCamMp4Stream {
    void onMp4Receive(int handle, byte[] data, int len, int payloadType, long timestamp, int seq, int pbSessionNo,
                      int frameType, int width, int height, int ivpType, int ivpRectNum, IVPRect[] ivpRects, String uid);

    void onPBEnd(boolean end);

    void onMp4End(boolean success);
}
