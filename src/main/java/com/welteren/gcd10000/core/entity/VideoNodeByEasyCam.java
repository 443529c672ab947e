/*
 * Frame node for video delivered by the EasyCam SDK. It copies the first dataSize bytes of pData
 * with no header skipped. It also records the frame's width and height, SDK handle, timestamp,
 * sequence number, quality value, IVP rectangles, device uid, and playback session and flag.
 */
package com.welteren.gcd10000.core.entity;

import com.linkwil.easycamsdk.IVPRect;

public class VideoNodeByEasyCam {

    public RealMediaHeader m_header;
    public byte[] pAVData;
    public int nAVDataSize;
    public int width;
    public int height;
    public int handle;
    public long timestamp;
    public int seq;
    public int wifiQuality;
    public int ivpType;
    public int ivpRectNum;
    public IVPRect[] ivpRects;
    public String uid;
    public int pbSessionNo;
    public boolean isPlayback;


    public VideoNodeByEasyCam(RealMediaHeader mHeader, byte[] pData, int dataSize, int handle, long ts, int seq, int m_videoWidth,
                              int m_videoHeight, int playQualit, int ivpType, int ivpRectNum, IVPRect[] ivpRects, String uid, int pbSessionNo, boolean isPlayback) {
        this.m_header = mHeader;
        this.pAVData = new byte[dataSize];
        // The copy starts at offset 0, unlike VideoNode, so pData must already begin at the
        // payload.
        System.arraycopy(pData,
                0,
                this.pAVData,
                0,
                dataSize);
        this.nAVDataSize = dataSize;
        this.width = m_videoWidth;
        this.height = m_videoHeight;
        this.handle = handle;
        this.timestamp = ts;
        this.seq = seq;
        // The playQualit argument is stored in wifiQuality.
        this.wifiQuality = playQualit;
        this.ivpType = ivpType;
        this.ivpRectNum = ivpRectNum;
        // The copy is shallow: a new array holding the same IVPRect objects. A null or empty input
        // leaves ivpRects null whatever ivpRectNum says, so readers must check it for null.
        if (ivpRects != null && ivpRects.length > 0) {
            this.ivpRects = new IVPRect[ivpRects.length];
            System.arraycopy(ivpRects, 0, this.ivpRects, 0, ivpRects.length);
        }
        this.uid = uid;
        this.pbSessionNo = pbSessionNo;
        this.isPlayback = isPlayback;
    }


    @Override
    public String toString() {
        // Reads m_header, so printing a node built with a null header throws a
        // NullPointerException.
        return "VideoNode [" +
                ", frametype=" + m_header.frametype +
                ", tv_sec=" + m_header.getTv_sec() +
                ", tv_msec=" + m_header.getTv_msec() +
                ", nAVDataSize=" + nAVDataSize +
                ']';
    }
}
