/*
 * Models the 32-byte header that comes before each real-time audio or video frame. The
 * constructors build one from separate values, and setData fills one from a received byte array,
 * field by field in a fixed order. media_length gives the size of the payload that follows, and
 * the frame nodes use LEN_HEAD as the payload offset.
 */
package com.welteren.gcd10000.core.entity;

import com.welteren.core.utils.PublicFunction;

import java.util.Arrays;

/**
 * 实时音视频数据头部信息
 */
public class RealMediaHeader {

    /**
     * Byte layout as read by setData: sync 4, frametype 4, frameno 4, channel 2, stream_id 1,
     * codec_id 1, tv_sec 4, tv_msec 4, reserved 4, media_length 4, which totals 32. LENGTH_HEAD
     * works out to 32 + 4 - 8 = 28, the same offset VideoNodeByProtocol uses as a literal.
     */
    public static final int LEN_HEAD = 32;

    /**
     * 缓存数据头部长度
     */
    public static final int LENGTH_HEAD = LEN_HEAD + 4 - 8;

    /**
     * 缓存数据标志
     */
    public int sync_code;

    /**
     * 音视频帧类型
     */
    public int frametype;

    /**
     * 帧序号
     */
    public int frameno;

    /**
     * 通道号
     */
    public int channel;
    /**
     * 媒体流id号
     */
    public byte stream_id = 0x00;

    /**
     * 压缩方法
     */
    public int codec_id;

    /**
     * 时间戳 秒
     */
    public int tv_sec;

    /**
     * 时间戳
     */
    public int tv_msec;

    /**
     * 预留字节
     */
    public byte[] resevered = new byte[4];

    /**
     * 数据域长度
     */
    public int media_length;


    public RealMediaHeader() {
    }


    /**
     * 视频音频的帧头构造函数，codec_id 为 2 时按 1 保存
     */
    public RealMediaHeader(int frametype, int frameno, int codec_id, int tv_sec, int tv_msec, int media_length) {
        // Both building constructors stamp this same sync code; setData overwrites it with
        // whatever the buffer holds.
        this.sync_code = 0xff0001a5;
        this.frameno = frameno;
        this.frametype = frametype;
        this.channel = 0;
        this.stream_id = 0x00;
        if (2 == codec_id) {
            this.codec_id = 1;
        } else {
            this.codec_id = codec_id;
        }
        this.tv_sec = tv_sec;
        this.tv_msec = tv_msec;
        this.media_length = media_length;

    }

    /**
     * 带通道号的帧头构造函数
     */
    public RealMediaHeader(int frametype, int frameno, int channel, int codec_id, int tv_sec, int tv_msec, int media_length) {
        this.sync_code = 0xff0001a5;
        this.frameno = frameno;
        this.frametype = frametype;
        this.channel = channel;
        this.stream_id = 0x00;
        // Unlike the six-argument constructor, this one stores codec id 2 unchanged.
        this.codec_id = codec_id;
        this.tv_sec = tv_sec;
        this.tv_msec = tv_msec;
        this.media_length = media_length;
        
    }




    /**
     * Reads from index 0, so the array must hold at least 32 bytes or the reads throw. A null
     * array leaves every field as it was.
     */
    public void setData(byte[] in_pData) {
        if (in_pData != null) {
            // The offset fits in a byte because the largest value it reaches is 28, where
            // media_length starts.
            byte offset = 0;

            this.sync_code = PublicFunction.byteToInt(in_pData, offset);
            offset += 4;

            this.frametype = PublicFunction.byteToInt(in_pData, offset);
            offset += 4;

            this.frameno = PublicFunction.byteToInt(in_pData, offset);
            offset += 4;

            // The channel takes two bytes, read through PublicFunction.getLong over offset and
            // offset + 1.
            this.channel = PublicFunction.getLong(in_pData, offset, offset + 1);
            offset += 2;

            this.stream_id = in_pData[offset];
            offset += 1;

            // The codec byte is read as unsigned; for example, byte 0x89 is -119 in Java, and
            // adding 256 gives 137.
            if (in_pData[offset] < 0) {
                this.codec_id = (in_pData[offset] + 256);
            } else {
                this.codec_id = in_pData[offset];
            }
            offset += 1;


            this.tv_sec = PublicFunction.byteToInt(in_pData, offset);
            offset += 4;

            this.tv_msec = PublicFunction.byteToInt(in_pData, offset);
            offset += 4;

            // Copies the four reserved bytes at offset 24 into the existing array rather than
            // allocating a new one.
            System.arraycopy(in_pData, offset, resevered, 0, resevered.length);
            offset += resevered.length;

            this.media_length = PublicFunction.byteToInt(in_pData, offset);
        }
    }

    public int getFrameno() {
        return frameno;
    }


    public int getTv_sec() {
        return tv_sec;
    }


    public int getTv_msec() {
        return tv_msec;
    }

    /**
     * Returns the internal array itself, so changes made by a caller show up in this header.
     */
    public byte[] getResevered() {
        return resevered;
    }

    public int getMedia_length() {
        return media_length;
    }

    @Override
    public String toString() {
        return "RealMediaHeader{" +
                "sync_code=" + sync_code +
                ", frametype=" + frametype +
                ", frameno=" + frameno +
                ", channel=" + channel +
                ", stream_id=" + stream_id +
                ", codec_id=" + codec_id +
                ", tv_sec=" + tv_sec +
                ", tv_msec=" + tv_msec +
                ", resevered=" + Arrays.toString(resevered) +
                ", media_length=" + media_length +
                '}';
    }
}
