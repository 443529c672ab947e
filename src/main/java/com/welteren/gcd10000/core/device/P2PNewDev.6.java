package com.welteren.gcd10000.core.device;

import android.media.AudioTrack;
import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.VideoNodeByLocalPlayBack;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.util.LogUtil;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.h265_api.HWH265_GetWidth_APIs;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev {
    /**
     * 日志标签
     */
    private static final String TAG = P2PNewDev.class.getSimpleName();

	public static final int BUFFER_OVERFLOW_ERROR = -5000;

	public static final String CONN_SERVER_TYPE = "CONN_SERVER";

    public static final byte DEFAULT_SEARCH_CODE = 0x02;
    public static final int INVALID_HANDLE = -1;

    public static final int MAX_VIDEO_BUFF = (int) ConstantsCore.lMaxVideoBuff;

    private LinkedHashMap<String, IAVListener> avListeners = new LinkedHashMap<String, IAVListener>();
    public ConcurrentHashMap<String, FifoDecodeThread> decodeTasks = new ConcurrentHashMap<String, FifoDecodeThread>(16);
    public ConcurrentHashMap<String, StreamReader> connectionMap = new ConcurrentHashMap<String, StreamReader>(4);
    public ConcurrentHashMap<String, P2PReadThread> avSenders = new ConcurrentHashMap<String, P2PReadThread>(4);

    private AudioTrack audioTrack = null;
    public boolean isPlaybackMode = false;
    private LinkedHashMap<String, Integer> channelIndexMap;
    private ConcurrentHashMap<String, IAVListener> avListenersByKey;
    private boolean decodePaused;

    // 内部类：视频解码线程
    class DecodeThread extends Thread {
        private LocalPlayBackNodeBuffer frameBuffer;
        private int              decoderHandle;
        private String did;
        private int       channel;
        private String      channelKey;
        private String      didChannelKey;
        private String      key;

        private Integer spsInfo0 = new Integer(0);
        private Integer spsInfo1 = new Integer(0);
        private Integer spsInfo2 = new Integer(0);
        private int[] spsInfo = new int[3];

        private int reserved, tvSec, tvMsec, media_length, frameType, yuvSize;
        private long frameTimestamp = 0L;
        private int decodeResult = -1;
        private VideoNodeByLocalPlayBack lastNode;
        private int elapsedMs;
        private Set<Map.Entry<String, IAVListener>> listenerEntries;
        private String entryKey;
        private IAVListener entryListener;

        public DecodeThread(String key, String did, int channel, int maxFrame) {
            this.frameBuffer = new LocalPlayBackNodeBuffer(maxFrame);
            this.key = new String(key);
            this.did = new String(did);
            this.channel = channel;
            this.decoderHandle = 0;
            this.channelKey = String.valueOf(decoderHandle);
            this.didChannelKey = did + "_10000";
            startLoop();
        }

        boolean running = false;

        @Override
        public void run() {
            lastTimeMs = System.currentTimeMillis();
            while (running) {
                try {
                    if (frameBuffer.isEmpty()) {
                        Thread.sleep(20);
                        continue;
                    }
                    if (decodePaused) {
                        Thread.sleep(20);
                        continue;
                    }
                    if( startingUp ){
                        if( waitingForIFrame ) {
                            VideoNodeByLocalPlayBack tmpFrame = this.frameBuffer.poll();
                            if (tmpFrame.m_header.frametype == 0x01) {
                                decodeFrame(tmpFrame.m_header, tmpFrame.pAVData, tmpFrame.nAVDataSize);
                                this.waitingForIFrame = false;
                            }
                            continue;
                        } else {
                            if (this.frameBuffer.size() < 5 ){
                                Thread.sleep(20);
                                continue;
                            }
                            startingUp = false;
                        }
                    }
                    lastNode = this.frameBuffer.poll();
                    if (lastNode != null) {
                        decodeFrame(lastNode.m_header, lastNode.pAVData, lastNode.nAVDataSize);
                    }
                } catch (Exception e) {
                    LogUtil.error(P2PNewDev.getTag(), e.getMessage());
                }
            }
            destroyH265Decoder();
            release();
            DevicesManage.getInstance().mSettingListener.retLocalPlaybackFinish();
        }

        public void startLoop(){
            this.running = true;
        }

        public void stopLoop(){
            this.running = false;
        }

        /**
         * 释放
         */
        public void release() {
            this.frameBuffer.clear();
            this.frameBuffer=null;
            this.yuvBuffer = null;
        }

        /**
         * 销毁H265解码器
         */
        private void destroyH265Decoder() {
            if (ConstantsCore.m_nInitH265DecoderMore[decoderHandle] != -1) {
                int Ret = HWH265_APIs.delete(decoderHandle);
                if (Ret == 0) {
                    ConstantsCore.m_nInitH265DecoderMore[decoderHandle] = -1;
                    LogUtil.error(P2PNewDev.getTag(), "销毁H265解码器：" + this.key + "  " + this.decoderHandle);
                }
            }
        }

        private void decodeFrame(RealMediaHeader m_header, byte[] pAVData, int nAVDataSize) {
            reserved = m_header.getResevered()[0];
            tvSec = m_header.getTv_sec();
            tvMsec = m_header.getTv_msec();
            frameTimestamp = (tvSec * 1000L) + (tvMsec / 1000L);
            frameType = m_header.frametype;
            switch (m_header.codec_id) {
                case 80:// H265码流处理
                    if (ConstantsCore.m_nInitH265DecoderMore[this.decoderHandle] == -1 && frameType != 0x01) {
                        LogUtil.debug(P2PNewDev.getTag(), "clear not I frame data key=" + this.key + ",framteType=" + frameType);
                    } else if (!needKeyFrame || frameType == 0x01) {
                        needKeyFrame = false;
                        if (frameType == 0x01) {
                            HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize, spsInfo, m_header.codec_id);
                            spsInfo0 = spsInfo[0];
                            spsInfo1 = spsInfo[1];
                            spsInfo2 = spsInfo[2];
                            Arrays.fill(spsSize, 0);
                            HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(pAVData, spsInfo1, spsSize, spsInfo0);
                            if (ConstantsCore.m_nInitH265DecoderMore[decoderHandle] == -1) {
                                ConstantsCore.m_nInitH265DecoderMore[decoderHandle] = HWH265_APIs.createWithChannel(decoderHandle, spsSize[0], spsSize[1]);
                                videoWidth = spsSize[0];
                                videoHeight = spsSize[1];
                            } else {
                                if (spsSize[0] != videoWidth || spsSize[1] != videoHeight) {
                                    HWH265_APIs.delete(decoderHandle);
                                    ConstantsCore.m_nInitH265DecoderMore[decoderHandle] = -1;
                                    ConstantsCore.m_nInitH265DecoderMore[decoderHandle] = HWH265_APIs.createWithChannel(decoderHandle, spsSize[0], spsSize[1]);
                                    videoWidth = spsSize[0];
                                    videoHeight = spsSize[1];
                                }
                            }
                            if (lastFrameTimestamp == 0) lastTimeMs = System.currentTimeMillis();
                        }
                        // 每帧只解码一次
                        int frame_media_length = m_header.getMedia_length();
                        while (frame_media_length > 0) {
                            try {
                                if (videoWidth <= 0 || videoHeight <= 0)
                                    return;
                                yuvSize = videoWidth * videoHeight * 3 / 2;
                                if (yuvBuffer.length != yuvSize) yuvBuffer = new byte[yuvSize];
                                int Ret = HWH265_APIs.decodeAU(decoderHandle, pAVData, frame_media_length, yuvBuffer, yuvSize, decodeSize);
                                if (Ret <= 0) {
                                    LogUtil.error(P2PNewDev.getTag(), "no decode data");
                                    needKeyFrame = true;
                                    return;
                                } else {
                                    if (decodeSize[0] > 0)
                                    {
                                        if (videoWidth != decodeSize[0] || videoHeight != decodeSize[1]) {
                                            LogUtil.error(P2PNewDev.getTag(), "bmp width and height,change=" + (decodeSize[2]));
                                            return;
                                        }
                                    }
                                    decodeStartMs = System.currentTimeMillis();

                                    frameDelayMs = 0;
                                    if (lastFrameTimestamp != 0) {
                                        frameDelayMs = (int) (frameTimestamp - lastFrameTimestamp);
                                        if (frameDelayMs <= 0) frameDelayMs = 40;
                                    }
                                    if (lastFrameTimestamp == 0 || frameDelayMs > 1000) frameDelayMs = 40;
                                    if (m_header.getFrameno() != lastFrameNo + 1) {
                                        frameDelayMs = 0;
                                        lagMs = 0;
                                    }
                                    lastFrameNo = m_header.getFrameno();
                                    lastFrameTimestamp = frameTimestamp;
                                    elapsedMs = (int) (decodeStartMs - lastTimeMs - sleepMs);
                                    if (elapsedMs > 1000) elapsedMs = 40;
                                    lastTimeMs = System.currentTimeMillis();
                                    if (frameDelayMs > (elapsedMs + lagMs)) {
                                        sleepMs = (int) (frameDelayMs - elapsedMs - lagMs);
                                        Thread.sleep(sleepMs);
                                        lagMs = 0;
                                    } else {
                                        lagMs += elapsedMs - frameDelayMs;
                                        sleepMs = 0;
                                        if (lagMs > 1000)
                                            lagMs = 0;
                                    }
                                    dispatchFrame(did, channel, pAVData, frame_media_length, frameType, videoWidth, videoHeight, fps, m_header.codec_id, tvSec, (byte) reserved, codeRate, yuvBuffer);
                                }
                            } catch (Exception ex) {
                                LogUtil.error(P2PNewDev.getTag(), ex.toString());
                            }
                            frame_media_length = 0;
                        }
                    }
                    break;
                case 78:// H264码流处理
                    if (needKeyFrame && frameType != 0x01) {
                        return;
                    }
                    needKeyFrame = false;
                    media_length = m_header.getMedia_length();
                    if (media_length > 0) {
                        try {
                            if (frameType == 0x01) {
                                int Ret = HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize, spsInfo, m_header.codec_id);
                                spsInfo0 = spsInfo[0];
                                spsInfo1 = spsInfo[1];
                                spsInfo2 = spsInfo[2];
                                if (Ret >= 0) {
                                    Arrays.fill(spsSize, 0);
                                    Ret = HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(pAVData, spsInfo1, spsSize, spsInfo0);
                                    if(Ret < 0){
                                        return;
                                    }
                                    videoWidth = spsSize[0];
                                    videoHeight = spsSize[1];
                                }
                                if (lastFrameTimestamp == 0) lastTimeMs = System.currentTimeMillis();
                                if (videoWidth <= 0 || videoHeight <= 0) {
                                    videoWidth = 1920;
                                    videoHeight = 1080;
                                }
                            }
                            if (videoWidth <= 0 || videoHeight <= 0)
                                return;
                            yuvSize = videoWidth * videoHeight * 3 / 2;
                            if (yuvBuffer.length != yuvSize) yuvBuffer = new byte[yuvSize];
                            decodeResult = FfmpegIF.DecodingNewYUVWithStringChannel(channelKey, yuvBuffer, yuvSize, pAVData, media_length, decodeSize);
                            if (decodeResult <= 0) {
                                media_length = 0;
                                needKeyFrame = true;
                                decodeFailCount++;
                                // 连续解码失败时重建H264解码器
                                if (decodeFailCount >= 5) {
                                    FfmpegIF.DecodeReleaseWithStringChannel(channelKey);
                                    ConstantsCore.m_nInitH264DecoderMore[decoderHandle] = FfmpegIF.DecodeInitWithStringChannel(channelKey, 640, 360, 28);
                                }
                                return;
                            } else {
                                decodeFailCount = 0;
                                if (videoWidth != decodeSize[0] || videoHeight != decodeSize[1]) {
                                    videoWidth = decodeSize[0];
                                    videoHeight = decodeSize[1];
                                }
                                decodeStartMs = System.currentTimeMillis();

                                frameDelayMs = 0;
                                if (lastFrameTimestamp != 0) {
                                    frameDelayMs = (int) (frameTimestamp - lastFrameTimestamp);
                                    if (frameDelayMs <= 0) frameDelayMs = 40;
                                }
                                if (lastFrameTimestamp == 0 || frameDelayMs > 1000) frameDelayMs = 40;
                                if (m_header.getFrameno() != lastFrameNo + 1) {
                                    frameDelayMs = 0;
                                    lagMs = 0;
                                }
                                lastFrameNo = m_header.getFrameno();
                                lastFrameTimestamp = frameTimestamp;

                                elapsedMs = (int) (decodeStartMs - lastTimeMs - sleepMs);
                                if (elapsedMs > 1000) elapsedMs = 40;
                                lastTimeMs = System.currentTimeMillis();
                                if (frameDelayMs > (elapsedMs + lagMs)) {
                                    sleepMs = (int) (frameDelayMs - elapsedMs - lagMs);
                                    Thread.sleep(sleepMs);
                                    lagMs = 0;
                                } else {
                                    lagMs += elapsedMs - frameDelayMs;
                                    sleepMs = 0;
                                    if (lagMs > 1000)
                                        lagMs = 0;
                                }
                                dispatchFrame(did, channel, pAVData, media_length, frameType, videoWidth, videoHeight, fps, m_header.codec_id, tvSec, (byte) reserved, codeRate, yuvBuffer);
                                break;
                            }
                        } catch (Exception ex) {
                            LogUtil.error(P2PNewDev.getTag(), ex.toString());
                        }
                    }
                    break;
            }
        }

        private int[] spsSize = new int[2];
        private int[] decodeSize = new int[4];
        private int videoWidth = 0, videoHeight = 0, fps = 0, codeRate = 0;
        private byte[] yuvBuffer = new byte[0];
        private boolean needKeyFrame = false;
        private long lastTimeMs = 0, decodeStartMs = 0;
        private int sleepMs = 0, decodeFailCount = 0;
        private int lagMs = 0;
        private int frameDelayMs = 0;
        public long lastFrameTimestamp = 0;
        private int lastFrameNo = 0;
        public boolean startingUp = true;
        public boolean waitingForIFrame = true;

        /**
         * 把最新帧数据分发给匹配的监听者
         */
        public void dispatchFrame(String did, int channel, byte[] datas, int nAVDataSize, int iAVFlag, int bmpWidth, int bmpHeight, int fps, int codec_id, int in_iMsec, byte cPositionId, int codeRate, byte[] yuvDatas) {
            listenerEntries = avListenersByKey.entrySet();
            for (Map.Entry<String, IAVListener> entry : listenerEntries) {
                entryKey = entry.getKey();
                if (entryKey.contains(this.key) || entryKey.contains(didChannelKey)) {
                    entryListener = entry.getValue();
                    entryListener.updateMoreDataAVInfo(did, channel, datas, nAVDataSize, iAVFlag, bmpWidth, bmpHeight, fps, codec_id);
                    entryListener.updateMoreDataAVInfoDate(did, channel, in_iMsec, cPositionId);
                    entryListener.updateMoreYUVFrame(did, channel, yuvDatas, bmpWidth, bmpHeight, codeRate, this.key);
                }
            }
        }
    }


}
