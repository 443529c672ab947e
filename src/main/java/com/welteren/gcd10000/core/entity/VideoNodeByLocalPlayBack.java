/*
 * Holds a local playback frame: a header plus a copy of the first dataSize bytes of pData. Here
 * the buffer already begins at the payload, rather than at a 32-byte header as in VideoNode.
 */
package com.welteren.gcd10000.core.entity;

public class VideoNodeByLocalPlayBack {

    public RealMediaHeader m_header;
    public byte[] pAVData;
    public int nAVDataSize;

    public VideoNodeByLocalPlayBack(RealMediaHeader mHeader, byte[] pData, int dataSize) {
        this.m_header = mHeader;
        this.pAVData = new byte[dataSize];
        System.arraycopy(pData,
                0,
                this.pAVData,
                0,
                dataSize);
        this.nAVDataSize = dataSize;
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
