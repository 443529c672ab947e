package com.welteren.gcd10000.core.device;

import android.text.TextUtils;

import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.util.LogUtil;
import com.welteren.gcd10000.core.util.RecordFileWriter;
import com.welteren.gcd10000.core.util.StreamRecorder;
import com.p2p.h265_api.HWH265_APIs;

import java.io.BufferedOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev {

    private static final String TAG = P2PNewDev.class.getSimpleName();

    public static final int INVALID_HANDLE = -1;
    public static final String CONN_SERVER_TYPE = "CONN_SERVER";
    public static final byte DEFAULT_SEARCH_CODE = 2;

    private Map<Integer, StreamRecorder> channelListeners;
    public boolean hasChannelListeners;
    public ConcurrentHashMap<String, P2POfflineListener> offlineListeners = new ConcurrentHashMap<String, P2POfflineListener>(4);
    private Class callbackClass;
    private Method callbackMethod;

    private String cacheDid;
    private int cacheChannel;
    private StreamRecorder cacheRecorder;

    public String currentDid;
    public int currentChannel;
    public String currentUid;
    private boolean connecting = false;
    private int playMode = 0;
    public boolean recording = false;

    private FileDownloadThread commandThread;

    public String recordPath; //录像文件保存路径
    public boolean closed = false; //录像相关
    public boolean paused2 = false;
    private BufferedOutputStream recordStream;//录像相关
    public ConcurrentHashMap<String, Integer> channelBufferSizes = new ConcurrentHashMap<String, Integer>(16);


    class FifoDecodeThread implements Runnable {

        public boolean running = true;
        private String did;
        private String did2;

        private int pendingFrames = 0;
        private int errorCount2 = 0;
        private int[] codecInfo = new int[4];
        private int errorCount = 0;
        private boolean doubleSleep = false;
        private IAVListener listener;
        boolean active = true;

        private void releaseH265Decoder() {
            // A slot of -1 means no decoder. The slot is cleared only when delete returns 0, so a
            // failed delete leaves it marked and a later call retries.
            if (ConstantsCore.m_nInitH265DecoderMore[decoderIndex] != -1) {
                int Ret = HWH265_APIs.delete(decoderIndex);
                if (Ret == 0) {
                    ConstantsCore.m_nInitH265DecoderMore[decoderIndex] = -1;
                    LogUtil.error(TAG, "FIFODecode 销毁H265解码器：" + did + "  " + decoderIndex);
                }
            }
        }

        private long lastFrameTime = 0;
        private long writtenTimestamp = 0;
        private int showVideoTime = 0;
        private int sequence = 0;
        private long lastSampleTime;
        private long timeMs = 0;
        private long prevTimeMs = 0;
        private byte[] frameHead;
        private Object[] logArgs = new Object[1];
        private int decoderIndex;
        private long lastTimestamp;

        /**
         * 录像相关
         * **/
        private void recordFrame(RealMediaHeader m_realHeader, byte[] pAVData, int nAVDataSize) {

            // Routing priority: per-channel recorders for the current device win, then the cached
            // recorder, then the direct file. Each branch returns, so a frame is written at most
            // once.
            if (hasChannelListeners && did2.equals(currentDid) && channelListeners != null) {
                StreamRecorder rm = channelListeners.get(m_realHeader.channel);
                if (rm != null) {
                    rm.writeVideoFrame(m_realHeader, pAVData, nAVDataSize, playMode == 1);
                }
                return;
            }
            if (recording && did2.equals(cacheDid) && m_realHeader.channel == cacheChannel && cacheRecorder != null) {
                cacheRecorder.writeVideoFrame(m_realHeader, pAVData, nAVDataSize, playMode == 1);
                return;
            }
            if (recording && did2.equals(currentDid) && m_realHeader.channel == currentChannel) {
                // The file is opened only on a frame of type 1 with a non-empty path. Earlier
                // frames are dropped. Here closed means the file has been opened.
                if (!closed && m_realHeader.frametype == 1 && !TextUtils.isEmpty(recordPath)) {
                    closed = true;
                    recordStream = RecordFileWriter.openRecordFile(recordPath);
                }
                if (closed) {
                    // In play mode 1, tv_msec is already milliseconds. Otherwise it is divided by
                    // 1000, so tv_sec=10 and tv_msec=500000 give 10500 ms.
                    if (1 == playMode) {
                        timeMs = m_realHeader.tv_sec * 1000L + m_realHeader.tv_msec;
                    } else {
                        timeMs = m_realHeader.tv_sec * 1000L + m_realHeader.tv_msec / 1000L;
                    }
                    // showVideoTime counts 90 ticks per millisecond and starts at 90000. A 40 ms
                    // gap adds 3600, giving 93600.
                    if (lastFrameTime == 0) {
                        showVideoTime = 90000;
                    } else {
                        showVideoTime += (int) (timeMs - lastFrameTime) * 90;
                    }
                    // Codec id 78 maps to head type 0 and 80 to 4. Other ids build no new head
                    // here.
                    if (m_realHeader.codec_id == 78) {
                        if (1 == playMode) {
                            // In play mode 1, tv_msec is multiplied by 1000 so the head gets the
                            // same unit the other mode passes through unchanged.
                            frameHead = FfmpegIF.P2PtoP6SHead(m_realHeader.frameno, m_realHeader.frametype, 0, showVideoTime, m_realHeader.tv_sec, m_realHeader.tv_msec * 1000, m_realHeader.resevered[0], m_realHeader.media_length);
                        } else {
                            LogUtil.info("core_", "recording frameno:" + m_realHeader.frameno + " frameType:" + m_realHeader.frametype + " showVideoTime:" + showVideoTime + " tv_sec:" + m_realHeader.tv_sec + " tv_msec:" + m_realHeader.tv_msec);
                            frameHead = FfmpegIF.P2PtoP6SHead(m_realHeader.frameno, m_realHeader.frametype, 0, showVideoTime, m_realHeader.tv_sec, m_realHeader.tv_msec, m_realHeader.resevered[0], m_realHeader.media_length);
                        }
                    } else if (m_realHeader.codec_id == 80) {
                        if (1 == playMode) {
                            frameHead = FfmpegIF.P2PtoP6SHead(m_realHeader.frameno, m_realHeader.frametype, 4, showVideoTime, m_realHeader.tv_sec, m_realHeader.tv_msec * 1000, m_realHeader.resevered[0], m_realHeader.media_length);
                        } else {
                            LogUtil.info("core_", "recording frameno:" + m_realHeader.frameno + " frameType:" + m_realHeader.frametype + " showVideoTime:" + showVideoTime + " tv_sec:" + m_realHeader.tv_sec + " tv_msec:" + m_realHeader.tv_msec);
                            frameHead = FfmpegIF.P2PtoP6SHead(m_realHeader.frameno, m_realHeader.frametype, 4, showVideoTime, m_realHeader.tv_sec, m_realHeader.tv_msec, m_realHeader.resevered[0], m_realHeader.media_length);
                        }
                    }
                    // Updated even when no head is written, so the next gap is measured from this
                    // frame.
                    lastFrameTime = timeMs;
                    if (frameHead != null) {
                        // 28-byte frame head, then the raw frame
                        RecordFileWriter.writeRecord(recordStream, frameHead, 0, 28);
                        RecordFileWriter.writeRecord(recordStream, pAVData, 0, nAVDataSize);
                    }

                }
                return;
            }
            // Reached only when no branch records this frame. Clearing lastFrameTime makes the
            // next recording restart its clock at 90000.
            lastFrameTime = 0;
        }

        protected void forwardLog(String log) {
            // One shared argument array is reused for every call.
            logArgs[0] = log;
            try {
                if (callbackMethod != null) {
                    // callbackClass is passed as the receiver. Reflection ignores it for a static
                    // method.
                    callbackMethod.invoke(callbackClass, logArgs);
                }
            } catch (IllegalAccessException e) {
                LogUtil.error(TAG, "---ThreadReceive is IllegalAccessException.");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                LogUtil.error(TAG, "---ThreadReceive is InvocationTargetException.");
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
