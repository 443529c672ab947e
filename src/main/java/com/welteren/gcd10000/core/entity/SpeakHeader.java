/*
 * Models the header of an intercom audio packet. It is a fixed 76 bytes long, but setData reads
 * only the first 12: the sync code, codec id and media length, each 4 bytes.
 */
package com.welteren.gcd10000.core.entity;

import com.welteren.core.utils.PublicFunction;

/**
 * 对讲音频数据头部信息
 */
public class SpeakHeader {

    /**
     * Matches the 76-byte header that TalkHeader.getData writes before the payload.
     */
    public static final int LEN_HEAD = 76;

    /**
     * 缓存数据标志
     */
    public int sync_code ;


    /**
     * 压缩方法
     */
    public int codec_id;


    /**
     * 数据域长度
     */
    public int media_length;


    public SpeakHeader() {
    }


    /**
     * 音频的帧头构造函数，frametype 不保存
     */
    public SpeakHeader(int frametype, int codec_id, int media_length) {
        this.sync_code = 0xff0001a5;
        this.codec_id = codec_id;
        this.media_length = media_length;

    }


    /**
     * A null array leaves the fields unchanged; otherwise the array must hold at least 12 bytes.
     */
    public void setData(byte[] in_pData) {
        if (in_pData != null) {
            byte temp = 0;

            this.sync_code = PublicFunction.byteToInt(in_pData, temp);
            temp += 4;

            this.codec_id = PublicFunction.byteToInt(in_pData, temp);
            temp += 4;

            this.media_length = PublicFunction.byteToInt(in_pData, temp);
        }
    }


    public int getMedia_length() {
        return media_length;
    }

}
