/*
 * Builds outgoing talk packets. getData puts the audio payload after a zero-filled 76-byte header
 * whose first 12 bytes hold the sync code, codec id and payload length, all little-endian.
 */
package com.welteren.gcd10000.core.entity;

import java.util.Arrays;

public class TalkHeader {
    private int sync_code = 0xff0001a7;// 同步码；低位在前，高位在后

    private int codec_id = 0x89;// 编码方式；低位在前，高位在后

    private int length;// 数据域的长度。数据域的意思是：编码方式标志后面的紧跟着的数据
    private String reseved;// 预留

    /**
     * The packet is buffLen + 76 bytes long; for example, 320 audio bytes give a 396-byte packet
     * with the payload starting at offset 76. The length written comes from the buffLen argument,
     * and neither the length field nor reseved is written.
     */
    public byte[] getData(byte[] buff, int buffLen){
        int nSize = buffLen + 76;
        byte[] packet = new byte[nSize];
        Arrays.fill(packet, (byte)0);
        System.arraycopy(intToByteArray_Little(this.getSync_code()), 0, packet, 0, 4);
        System.arraycopy(intToByteArray_Little(this.getCodec_id()), 0, packet, 4, 4);

        // With a null buff, bytes 8 to 11 stay zero and the packet still carries buffLen trailing
        // zero bytes.
        if (buff != null){
            System.arraycopy(intToByteArray_Little(buffLen), 0, packet, 8, 4);
            System.arraycopy(buff, 0, packet, 0 + 76, buffLen);
        }
        return packet;
    }

    /**
     * Writes the low byte first; for example, 320 (0x140) becomes 40 01 00 00.
     */
    private static final byte[] intToByteArray_Little(int value) {
        return new byte[] {
                (byte)value,
                (byte)(value >>> 8),
                (byte)(value >>> 16),
                (byte)(value >>> 24)
        };
    }
    public int getSync_code() {
        return sync_code;
    }

    public void setSync_code(int sync_code) {
        this.sync_code = sync_code;
    }

    public int getCodec_id() {
        return codec_id;
    }

    public void setCodec_id(int codec_id) {
        this.codec_id = codec_id;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getReseved() {
        return reseved;
    }

    public void setReseved(String reseved) {
        this.reseved = reseved;
    }
}
