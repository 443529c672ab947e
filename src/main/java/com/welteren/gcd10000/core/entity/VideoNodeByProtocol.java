/*
 * Frame node with two ways of building. The first takes a buffer that begins with a 28-byte header
 * and keeps both the whole packet in allData and the payload after offset 28 in pAVData. The
 * second copies the payload from offset 0 and leaves allData null.
 */
package com.welteren.gcd10000.core.entity;

public class VideoNodeByProtocol {

    public RealMediaHeader m_header;
    public byte[] allData;
    public byte[] pAVData;
    public int nAVDataSize;

    public VideoNodeByProtocol(RealMediaHeader mHeader, byte[] pData, int dataSize) {
        this.m_header = mHeader;
        // pData needs dataSize + 28 bytes; for example, a 500-byte payload needs 528. The 28
        // equals RealMediaHeader.LENGTH_HEAD.
        this.allData = new byte[dataSize + 28];
        System.arraycopy(pData, 0, this.allData, 0,
                dataSize + 28);
        this.pAVData = new byte[dataSize];
        System.arraycopy(pData,
                28,
                this.pAVData,
                0,
                dataSize);
        this.nAVDataSize = dataSize;
    }
    /**
     * allData stays null with this constructor, so code that reads allData has to handle nodes
     * built this way.
     */
    public VideoNodeByProtocol(RealMediaHeader mHeader, byte[] pData, int dataSize, int ts) {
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
        return "VideoNodeByProtocol [" +
                ", frametype=" + m_header.frametype +
                ", tv_sec=" + m_header.getTv_sec() +
                ", tv_msec=" + m_header.getTv_msec() +
                ", nAVDataSize=" + nAVDataSize +
                ']';
    }
}
