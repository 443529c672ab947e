/*
 * Holds one encoded audio frame and its codec id, with its own copy of the first nAudioDataSize
 * bytes.
 */
package com.welteren.gcd10000.core.entity;

public class LocalAudioNode {
    public byte[] audioData;
    public int nAudioDataSize;
    public int codeId;

    public LocalAudioNode(byte[] audioData, int nAudioDataSize,int codeId) {
        this.codeId = codeId;
        this.nAudioDataSize = nAudioDataSize;
        this.audioData = new byte[nAudioDataSize];
        // Because the data is copied, the caller can reuse its buffer once the node is built.
        System.arraycopy(audioData, 0, this.audioData, 0, nAudioDataSize);
    }

}
