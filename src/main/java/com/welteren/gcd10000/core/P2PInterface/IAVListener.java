/*
 * Callback for one device channel's video. It receives decoded frames as a Bitmap or as YUV bytes
 * with their size, status codes with their text, raw frame data with its size and codec, and frame
 * time positions. Every call names its device and channel, so one listener can serve several
 * streams.
 */
package com.welteren.gcd10000.core.P2PInterface;

import android.graphics.Bitmap;

/**
 * Receives decoded frames and stream details for one device channel.
 */
public interface IAVListener {

    void updateMoreVFrame(String did, int channel, Bitmap bmp);

    void updateMoreYUVFrame(String did, int channel, byte[] yuvDatas, int width, int height, int codeRate, String key);

    void updateAVInfo(String did, int channel, int codeInfo, int errCode, String strInfo);

    void updateMoreDataAVInfo(String did, int channel, byte[] datas, int nAVDataSize, int iAVflag,
                              int bmpWidth, int bmpHeight, int fps, int codec_id);

    void updateMoreDataAVInfoDate(String did, int channel, int in_iMsec, byte cPositionId);
}
