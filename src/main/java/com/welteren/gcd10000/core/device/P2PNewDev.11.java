package com.welteren.gcd10000.core.device;

import android.media.AudioTrack;
import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.audio.AudioFifo;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.SpeakHeader;
import com.welteren.gcd10000.core.entity.VideoNodeByEasyCam;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.util.LogUtil;
import com.linkwil.easycamsdk.EasyCamApi;
import com.linkwil.easycamsdk.IEasyCamStreamListener;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.pppp_api.PPCS_APIs;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * P2P设备对象：管理设备会话、音视频数据的读取、解码及回调。
 */
public class P2PNewDev {

    private static final String TAG = P2PNewDev.class.getSimpleName();

    public static final String CONN_SERVER_TYPE = "CONN_SERVER";
    private static P2PNewDev instance = null;

    /**
     * 无效句柄值
     */
    public static final int INVALID_HANDLE = -1;
    public static final byte DEFAULT_SEARCH_CODE = 2;
    private IEasyCamStreamListener easyCamStreamListener;
    private LinkedHashMap<String, DeviceSession> deviceSessions = new LinkedHashMap<String, DeviceSession>();
    private LinkedHashMap<String, IAVListener> avListeners = new LinkedHashMap<String, IAVListener>();

    public ConcurrentHashMap<String, EasyCamFifoDecoder> audioPlayers = new ConcurrentHashMap<String, EasyCamFifoDecoder>(16);
    private AudioFifo audioFifo;
    public ConcurrentHashMap<String, P2POfflineListener> offlineListeners = new ConcurrentHashMap<String, P2POfflineListener>(4);
    public ConcurrentHashMap<String, P2PReadThread> avSenders = new ConcurrentHashMap<String, P2PReadThread>(4);
    public boolean enabled = true;
    public static final int BUFFER_OVERFLOW_ERROR = -5000;
    private static final int PRIMARY_INDEX = 0;
    public static final int MAX_MEMORY_SIZE = (int) ConstantsCore.lMaxMemory;
    public static final int MAX_VIDEO_BUFF_SIZE = (int) ConstantsCore.lMaxVideoBuff;
    private AudioFrameFifo audioBuffer = new AudioFrameFifo();
    private AudioFrameFifo audioBuffer2 = new AudioFrameFifo();
    private AudioTrack audioTrack = null;
    private AudioTrack audioTrackBackup = null;
    private int playMode = 0;
    public boolean isPlaybackMode = false;
    public boolean m_isPlaybackPauseByUser = false; //暂停回放 开始回放 是否是用户手动操作，true  用户手动
    public boolean isEasyCamPlaybackEnd = false;
    public int audioSampleRate = -1;
    public boolean isRecordSuspended = false;

    /**
     * 采用FIFO缓冲策略处理接收码流时,每一个码流接收和解码会开一个解码线程从缓冲区进行解码。
     */
    class EasyCamFifoDecoder implements Runnable {
        public boolean isRunning = true;
        private VideoNodeByEasyCam currentNode;
        private String key;
        private String did;
        private int channel;
        private int location;
        private String locationText;
        private IAVListener listener;
        public boolean frameSyncEnabled = false;
        private int[] decodeSize = new int[4];
        private byte[] yuvBuffer = new byte[0];
        private int yuvSize;
        private int errorCount = 0;
        public EasyCamNodeBuffer fifo;
        private long lastFrameTime;
        private long currentTime;
        private long lastTimestamp;
        private int lastSeq;
        private int pendingSleep;
        long lastSleepTime = 0;

        public EasyCamFifoDecoder(String key, String did, int channel, int maxCascade, int location) {
            LogUtil.info(getTag(), "EasyCamFIFODecode create");
            this.key = key;
            this.did = did;
            this.channel = channel;
            this.fifo = new EasyCamNodeBuffer(audioSampleRate, maxCascade);
            this.location = location;
            this.locationText = String.valueOf(location);
            // The listener is looked up once here. A listener registered for this did afterwards
            // is not seen by this decoder.
            this.listener = avListeners.get(did);
        }

        public void run() {

            try {
                boolean isFirstLoad = true;
                while (isRunning) {

                    if (fifo.isEmpty()) {
                        Thread.sleep(20);
                        LogUtil.info(getTag(), "  m_fifoVideo.isEmpty()= true key=" + key);
                        continue;
                    }
                    // The pause check comes after the empty check and before poll, so queued nodes
                    // stay in the FIFO while the user has paused playback.
                    if (m_isPlaybackPauseByUser) {
                        Thread.sleep(20);
                        continue;
                    }
                    currentNode = fifo.poll();

                    // Recording was suspended while the backlog was large. It is resumed once
                    // fewer than 100 nodes remain queued.
                    if (isRecordSuspended && fifo.size() < 100) {
                        LogUtil.error("core", "SetRecordSuspended+handle:" + audioSampleRate + " false video");
                        isRecordSuspended = false;
                        EasyCamApi.getInstance().SetRecordSuspended(audioSampleRate, false);
                    }
                    if (currentNode != null) {
                        int payloadType = currentNode.m_header.codec_id;
                        if (audioFifo != null) {
                            LogUtil.error("core_", "doVideoData seq:" + currentNode.seq + " fifo_size:" + fifo.size() + " payloadType:" + payloadType
                                    + " frameType:" + currentNode.m_header.frametype + " a_size:" + audioFifo.reader.size() + " easyCamPBEnd:" + isEasyCamPlaybackEnd);
                        } else {
                            LogUtil.error("core_", "doVideoData seq:" + currentNode.seq + " fifo_size:" + fifo.size() + " payloadType:" + payloadType
                                    + " frameType:" + currentNode.m_header.frametype + " easyCamPBEnd:" + isEasyCamPlaybackEnd);
                        }

                        switch (payloadType) {
                            case 0://H264
                            case 1://H265
                                // Raw video goes to the stream listener before decoding. PBEnd is
                                // true only for the node that empties the FIFO after playback end
                                // has been flagged.
                                if (fifo.isEmpty() && isEasyCamPlaybackEnd) {
                                    callbackVideo(currentNode, true);
                                } else
                                    callbackVideo(currentNode, false);
                                break;
                            default:
                                // This continue applies to the while loop, so nodes that are
                                // neither H264 nor H265 get no callback and no decode.
                                continue;
                        }
                        // 首帧需等到关键帧才开始解码
                        if (isFirstLoad) {
                            // Before the first decode, every node that is not frame type 1 still
                            // gets the raw callback but is not decoded.
                            if (currentNode.m_header.frametype == 1) {
                                decodeVideoNode(currentNode);
                                isFirstLoad = false;
                            }
                        } else {
                            decodeVideoNode(currentNode);
                        }
                    }
                }
            } catch (InterruptedException e) {
                LogUtil.error(getTag(), "InterruptedException " + key + " " + e.getMessage());
            }
            release();
            LogUtil.error("FIFODecode", "销毁解码线程：" + key + "  m_location=" + location);
        }

        /**
         * Clearing and dropping the FIFO means this decoder cannot be restarted. A new instance is
         * needed.
         */
        public void release() {
            if (fifo != null) {
                fifo.clear();
                fifo = null;
            }

            if (listener != null) {
                listener = null;
            }
        }

        private void decodeVideoNode(final VideoNodeByEasyCam videoNode) {
            final byte[] pAVData = videoNode.pAVData;
            int nAVDataSize = videoNode.nAVDataSize;
            RealMediaHeader m_header = videoNode.m_header;
            int frametype = m_header.frametype;
            int codec_id = m_header.codec_id;
            int width = videoNode.width;
            int height = videoNode.height;

            if (nAVDataSize > 0) {

                if (width <= 0 || height <= 0) {
                    return;
                }

                // NV12/I420 frames need one byte per pixel plus half as much for chroma, so
                // 1280x720 gives 1280*720*3/2 = 1382400 bytes. The buffer is reallocated only when
                // this size changes, and the empty initial array forces an allocation on the first
                // frame.
                yuvSize = width * height * 3 / 2;
                if (yuvBuffer.length != yuvSize) {
                    yuvBuffer = new byte[yuvSize];
                }

                switch (codec_id) {
                    case 0:
                        int ret = FfmpegIF.DecodingNewYUVWithStringChannel(locationText, yuvBuffer, yuvSize,
                                pAVData, nAVDataSize, decodeSize);

                        if (ret == 1) {
                            errorCount = 0;
                            // Sizes reported by the decoder override the node's width and height
                            // for the YUV callback.
                            if (width != decodeSize[0] || height != decodeSize[1]) {
                                LogUtil.error("doVideoData", "yuv width and height is change: " + width + " " + height +
                                        " " + decodeSize[0] + " " + decodeSize[1] + " " + key);
                                width = decodeSize[0];
                                height = decodeSize[1];
                            }
                            if (frameSyncEnabled) {
                                syncFrame(videoNode.timestamp, videoNode.seq);
                            }

                            updateYuvFrame(did, channel, width, height, 0, 0, yuvBuffer);
                        } else {
                            LogUtil.error("core_", "doVideoData decodeAU 264_ Ret:" + ret);
                            errorCount++;
                            // The count is reset only by a successful decode. Once it reaches 5,
                            // every further failure destroys and re-creates the decoder for this
                            // location again.
                            if (errorCount >= 5) {
                                FfmpegIF.DecodeReleaseWithStringChannel(locationText);

                                // The handle is stored per location, so location must be a valid
                                // index into this array.
                                ConstantsCore.m_nInitH264DecoderMore[location] = FfmpegIF.DecodeInitWithStringChannel(locationText, 640, 360, 28);

                                LogUtil.error("doVideoData", "销毁解码器  m_location=" + location + " key=" + key);
                            }
                            return;
                        }

                        break;
                    case 1:
                        // This loop runs at most once, because nAVDataSize is set to 0 after a
                        // decode and after an exception. A non-positive result returns without a
                        // frame callback.
                        while (nAVDataSize > 0) {
                            int retH265;
                            try {
                                retH265 = HWH265_APIs.decodeAU(location, pAVData, nAVDataSize, yuvBuffer, yuvSize, decodeSize);
                                if (retH265 > 0) {
                                    if (width != decodeSize[0] || height != decodeSize[1]) {

                                        LogUtil.error(getTag(), "retH265 yuv width or height is chang: " + width + " " + height
                                                + " " + decodeSize[0] + " " + decodeSize[1] + " " + key);
                                        width = decodeSize[0];
                                        height = decodeSize[1];
                                    }

                                    if (frameSyncEnabled) {
                                        syncFrame(videoNode.timestamp, videoNode.seq);
                                    }
                                    updateYuvFrame(did, channel, width, height, 0, 0, yuvBuffer);

                                } else {
                                    LogUtil.error("core_", "decodeAU 265_ Ret:" + retH265);
                                    return;
                                }
                                nAVDataSize = 0;
                            } catch (Exception e) {
                                LogUtil.error(getTag(), e.toString());
                                nAVDataSize = 0;
                            }
                        }

                        break;
                }

            }
        }

        /**
         * 按帧时间戳与解码耗时计算休眠时间，使播放速度与帧间隔同步
         */
        public void syncFrame(long timeStamp, int seq) {
            int needSleepTime = 0;
            currentTime = System.currentTimeMillis();
            long curFrameTime = timeStamp;
            int decodeTime;
            // The first frame, and any non-increasing timestamp, falls back to a 40 ms gap. Gaps
            // are then capped at 1000 ms so a timestamp jump cannot stall the thread.
            if (lastTimestamp != 0) {
                needSleepTime = (int) (curFrameTime - lastTimestamp);
                if (needSleepTime <= 0)
                    needSleepTime = 40;
            }
            if (lastTimestamp == 0) {
                needSleepTime = 40;
            }
            if (needSleepTime > 1000) {
                needSleepTime = 1000;
            }
            // The previous sleep falls inside the interval since the last call, so it is
            // subtracted to leave only the decode time. Example: 60 ms since the last frame with a
            // 25 ms sleep gives 35 ms decoding. With a 40 ms frame gap, the next sleep is 40 - 35
            // = 5 ms. Values outside 0..1000 are treated as 40 ms.
            decodeTime = (int) (currentTime - lastFrameTime - lastSleepTime);
            if (decodeTime > 1000 || decodeTime < 0) {
                decodeTime = 40;
            }
            if (needSleepTime > decodeTime + pendingSleep) {
                lastSleepTime = needSleepTime - decodeTime - pendingSleep;
                LogUtil.debug("core_", "frameSync_seq:" + seq + " needSleepTime:" + needSleepTime + " decodeTime:" + decodeTime + " sleepTime:" + lastSleepTime);
                try {
                    Thread.sleep(lastSleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                pendingSleep = 0;
            } else {
                lastSleepTime = 0;
                LogUtil.debug("core_", "frameSync_quickseq:" + seq + " needSleepTime:" + needSleepTime + " decodeTime:" + decodeTime + " sleepTime:" + lastSleepTime);
            }
            lastFrameTime = currentTime;
            lastTimestamp = curFrameTime;
            lastSeq = seq;
        }

        public final void callbackVideo(VideoNodeByEasyCam videoNode, boolean PBEnd) {
            if (easyCamStreamListener != null) {
                easyCamStreamListener.callback(videoNode.handle, videoNode.pAVData, videoNode.nAVDataSize,
                        videoNode.m_header.codec_id, videoNode.timestamp, videoNode.seq, videoNode.width, videoNode.height,
                        videoNode.wifiQuality, videoNode.ivpType, videoNode.ivpRectNum, videoNode.ivpRects, videoNode.uid, videoNode.pbSessionNo, PBEnd);
            }
        }

        public final void updateYuvFrame(String did, int channel, int bmpWidth,
                                    int bmpHeight, int in_iMsec, int codeRate, byte[] yuvDatas) {
            // Once the decoder is stopped, decoded frames are discarded instead of reaching the
            // listener.
            if (!isRunning) {
                LogUtil.error("core_", "线程销毁 updateAllDate不再执行");
                return;
            }

            if (listener != null) {
                listener.updateMoreYUVFrame(did, channel, yuvDatas,
                        bmpWidth, bmpHeight, codeRate, key);
            } else {
                LogUtil.error(getTag(), "listener = null");
            }

        }

    }

    /**
     * 对讲音频封包读取线程，从P2P会话中读取音频封包并写入音频缓冲区。
     */
    class P2PReadThread implements Runnable {
        public boolean isRunning = true;
        private String did;

        private int[] readSizeHolder = new int[1];
        private boolean fullDuplex;
        private int lastRet;
        private int expectedSize;
        private int receivedSize;
        private int timeoutCount;

        public P2PReadThread(String did, boolean fullDuplex) {
            this.did = did;
            this.fullDuplex = fullDuplex;
        }

        public void run() {
            // Without a session or with an invalid handle the thread deregisters itself right
            // away. On normal exit it also removes its avSenders entry.
            DeviceSession ds = deviceSessions.get(did);
            if (ds == null) {
                isRunning = false;
                avSenders.remove(did);
                return;
            }
            int hSession = ds.handleSession;
            if (hSession == INVALID_HANDLE) {
                isRunning = false;
                avSenders.remove(did);
                return;
            }
            /*Session已经建立,主动读取数据并返回。*/
            int nRet;
            int[] tmp_iReadLength = new int[1];
            // Both buffers are allocated for each run of the thread, sized by the ConstantsCore
            // memory limits.
            byte[] mReadBuff = new byte[MAX_MEMORY_SIZE];
            byte[] mDestBuff = new byte[MAX_VIDEO_BUFF_SIZE];
            while (isRunning) {
                /*先接封包头*/
                tmp_iReadLength[0] = 76;
                nRet = readPacketData(hSession, (byte) 3, mDestBuff, 0, mReadBuff, tmp_iReadLength, 20);
                com.welteren.gcd10000.core.util.LogUtil.warn("core_", "readP2PData ret = " + nRet);
                if (nRet == 0) {
                    SpeakHeader m_realHeader = new SpeakHeader();
                    com.welteren.gcd10000.core.util.LogUtil.warn("core_", "readP2PData mDestBuff = " + mDestBuff.length);
                    m_realHeader.setData(mDestBuff);
                    String sync_codeStr = Integer.toHexString(m_realHeader.sync_code);
                    // Packets whose sync word does not match this value are skipped, and the loop
                    // starts again with a new header read.
                    if (!"ff0001a7".equalsIgnoreCase(sync_codeStr)) {
                        continue;
                    }
                    /*再接封包内容*/
                    tmp_iReadLength[0] = m_realHeader.media_length;
                    nRet = readPacketData(hSession, (byte) 3, mDestBuff, 76, mReadBuff, tmp_iReadLength, 150);
                    com.welteren.gcd10000.core.util.LogUtil.warn("core_", "readP2PData2 ret = " + nRet + " tmp_iReadLength[0]" + tmp_iReadLength[0]);
                    if (nRet == 0) {
                        if (tmp_iReadLength[0] > 0 && tmp_iReadLength[0] < MAX_VIDEO_BUFF_SIZE) {
                            if(fullDuplex) {
                                // The header is stored together with the body, hence the extra 76
                                // bytes. Data is buffered only in full-duplex mode; otherwise
                                // packets are read and dropped.
                                audioBuffer.add(mDestBuff, tmp_iReadLength[0] + 76);
                            }
                        }
                    }
                }
            }

            avSenders.remove(did);
        }

        private int readPacketData(int in_iSessionHandle,
                                   byte in_bChannel, byte[] out_DataBuf,
                                   int in_iDestStartPos, final byte[] in_ReadBuff,
                                   int[] io_DataSize, int in_iTimeOut_ms) {
            // These counters are fields, so one P2PReadThread object must not run readPacketData
            // on two threads at once.
            expectedSize = io_DataSize[0];
            readSizeHolder[0] = io_DataSize[0];
            receivedSize = 0;
            timeoutCount = 0;
            // Each PPCS_Read asks only for the bytes still missing, capped at MAX_MEMORY_SIZE
            // because in_ReadBuff is allocated with that size. Partial reads are appended until
            // expectedSize is reached.
            while (receivedSize < expectedSize) {
                if (readSizeHolder[0] > MAX_MEMORY_SIZE) {
                    readSizeHolder[0] = MAX_MEMORY_SIZE;
                    LogUtil.error(getTag(), "readP2PVideoData:  " + readSizeHolder[0] + "  " + MAX_MEMORY_SIZE + " nRet=" + lastRet + " in_iTimeOut_ms=" + in_iTimeOut_ms);
                    if (!isRunning) {
                        LogUtil.error("test_location", "readP2PVideoData is Run isReadRun=" + isRunning);
                        return lastRet;
                    }
                }
                lastRet = PPCS_APIs.PPCS_Read(in_iSessionHandle, in_bChannel, in_ReadBuff, readSizeHolder, in_iTimeOut_ms);
                // -3 为读取超时
                if (lastRet < 0 && lastRet != -3) {
                    io_DataSize[0] = receivedSize;
                    return lastRet;
                }
                if (readSizeHolder[0] == 0 && -3 == lastRet) {
                    timeoutCount++;
                    // Timeouts that deliver no data are tolerated up to 400 times per call before
                    // giving up with -3.
                    if (timeoutCount > 400) {
                        io_DataSize[0] = receivedSize;
                        return lastRet;
                    }
                    if (!isRunning) {
                        return lastRet;
                    }
                }
                if (readSizeHolder[0] > 0) {
                    // The destination must fit header offset plus data within MAX_VIDEO_BUFF_SIZE.
                    // On overflow io_DataSize is left unchanged.
                    if ((in_iDestStartPos + receivedSize + readSizeHolder[0]) > MAX_VIDEO_BUFF_SIZE) {
                        LogUtil.error(getTag(), "====nRecvSize>1024000");
                        return BUFFER_OVERFLOW_ERROR;
                    }
                    System.arraycopy(in_ReadBuff, 0, out_DataBuf, receivedSize + in_iDestStartPos, readSizeHolder[0]);
                    receivedSize += readSizeHolder[0];
                    readSizeHolder[0] = expectedSize - receivedSize;
                } else {
                    readSizeHolder[0] = expectedSize - receivedSize;
                }
            }
            io_DataSize[0] = receivedSize;
            return 0;
        }
    }

    /**
     * 将YUV帧分发给按不同key注册的监听。
     */
    class FifoDecodeThread implements Runnable {

        public boolean running = true;
        private ConcurrentHashMap<String, IAVListener> listenerMap;
        private IAVListener listener;
        private IAVListener primaryListener;
        private IAVListener backupListener;
        private IAVListener quaternaryListener;
        private String did;
        private String secondaryKey;
        private String tertiaryKey;
        private byte lastReserved = -1;

        public final void dispatchYuv(String did, int channel, int bmpWidth, int bmpHeight, int in_iMsec, int codeRate, byte[] yuvDatas) {
            if (!running) {
                LogUtil.error("core_", "线程销毁 updateAllDate不再执行");
                return;
            }
            // Listeners are looked up again on every frame, so registering or removing one under
            // these keys takes effect with the next frame.
            this.primaryListener = listenerMap.get(this.did);
            this.listener = listenerMap.get(secondaryKey);
            this.backupListener = listenerMap.get(tertiaryKey);

            IAVListener listener = primaryListener;
            if (listener != null) {
                listener.updateMoreDataAVInfoDate(did, channel, in_iMsec, lastReserved);
                // Every listener receives this.did as the key, whichever map key it was found
                // under.
                primaryListener.updateMoreYUVFrame(did, channel, yuvDatas, bmpWidth, bmpHeight, codeRate, this.did);
            } else {
                forwardLog("listener == null");
                LogUtil.error("core_", "listener null" + this.did);
            }
            if (this.listener != null) {
                this.listener.updateMoreDataAVInfoDate(did, channel, in_iMsec, lastReserved);
                this.listener.updateMoreYUVFrame(did, channel, yuvDatas, bmpWidth, bmpHeight, codeRate, this.did);
            }
            if (backupListener != null) {
                backupListener.updateMoreDataAVInfoDate(did, channel, in_iMsec, lastReserved);
                this.backupListener.updateMoreYUVFrame(did, channel, yuvDatas, bmpWidth, bmpHeight, codeRate, this.did);
            }
            if (quaternaryListener != null) {
                quaternaryListener.updateMoreDataAVInfoDate(did, channel, in_iMsec, lastReserved);
                this.quaternaryListener.updateMoreYUVFrame(did, channel, yuvDatas, bmpWidth, bmpHeight, codeRate, this.did);
            }
        }
    }

}
