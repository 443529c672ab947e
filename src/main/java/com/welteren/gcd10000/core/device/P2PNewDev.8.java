package com.welteren.gcd10000.core.device;

import android.media.AudioTrack;

import com.welteren.core.AdpcmCodec;
import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.SpeakHeader;
import com.welteren.gcd10000.core.entity.VideoNode;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.util.LogUtil;
import com.welteren.gcd10000.core.util.RecordFileWriter;
import com.welteren.gcd10000.core.util.StreamRecorder;
import com.linkwil.audio_process.Apm;

import java.io.BufferedOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev {


    public static final String CONN_SERVER_TYPE = "CONN_SERVER";
    public static final int INVALID_HANDLE = -1;

    public static final int BUFFER_OVERFLOW_ERROR = -5000;

    public static final int MAX_MEMORY = (int) ConstantsCore.lMaxMemory;

    public static final int MAX_VIDEO_BUFF  = (int) ConstantsCore.lMaxVideoBuff;

    public static final byte DEFAULT_SEARCH_CODE = 0x02;
    private static final int PRIMARY_INDEX = 0;

    private static final String TAG = P2PNewDev.class.getSimpleName();

    private LinkedHashMap<String, Integer> channelIndexMap;

    /**
     * deviceSessions is a plain LinkedHashMap read from decode thread constructors, while the maps
     * below are concurrent.
     */
    private LinkedHashMap<String, DeviceSession> deviceSessions = new LinkedHashMap<>();
    public ConcurrentHashMap<String, FifoDecodeThread> decodeTasks = new ConcurrentHashMap<>(16);
    public ConcurrentHashMap<String, EasyCamFifoDecoder> audioPlayers = new ConcurrentHashMap<>(16);
    public ConcurrentHashMap<String, StreamReader> connectionMap = new ConcurrentHashMap<>(4);
    public ConcurrentHashMap<String, P2POfflineListener> offlineListeners = new ConcurrentHashMap<>(4);
    public ConcurrentHashMap<String, P2PReadThread> avSenders = new ConcurrentHashMap<>(4);
    private boolean connecting = false;

    public boolean hasChannelListeners;

    public String currentDid;

    public int currentChannel;

    private PlayAudioThread audioThread = null;
    public boolean enabled = true;
    private AudioSendThread sessionHandler = null;
    private boolean isNotPlay = false;

    private AudioFrameFifo backChannelBuffer = new AudioFrameFifo();
    private AudioFrameFifo audioBuffer = new AudioFrameFifo();
    private AudioFrameFifo spareAudioBuffer = new AudioFrameFifo();
    private AudioTrack audioTrack = null;
    private AudioTrack audioTrackBackup = null;


    private FileDownloadThread commandThread;

    /**
     * Value 1 selects playback handling throughout: timestamp throttling, flow control, and
     * per-block payload splitting.
     */
    private int playMode = 0;

    public boolean isPlaybackMode = false;
    public boolean m_isPlaybackPauseByUser = false;
    public boolean cacheEnabled = false;
    public boolean isLive = true;
    public boolean closed = false;

    public ConcurrentHashMap<String, Integer> channelBufferSizes = new ConcurrentHashMap<>(16);

    private Map<Integer, StreamRecorder> channelListeners;

    private Method callbackMethod;

    private BufferedOutputStream recordStream;

    private Apm audioProcessor;

    private static P2PNewDev instance = null;

    /**
     * Consumes backChannelBuffer while connecting is true, and stops the audio track when the loop
     * ends.
     */
    class PlayAudioThread implements Runnable {

        // 核心常量
        public static final int PCM_BUFFER_SIZE = 5120; // 5KB
        public static final int FRAME_SIZE      = 320;  // 压缩帧
        public static final int OUT_FRAME_SIZE  = 640;  // 解码后帧

        // 缓冲 & 状态
        byte[] pcmBuffer     = new byte[PCM_BUFFER_SIZE];
        byte[] decodedFrame  = new byte[OUT_FRAME_SIZE];
        private int outLength;
        private int frameCount;

        private int[] decodeSizeHolder = new int[1];
        private int inputOffset = 0;
        private byte[]      audioBuf = new byte[1];

        // 录像封装头相关
        private byte        lastPositionId   = (byte) 0xFF;
        private long        lastAudioTimeMs  = 0L;   // 上一条音频的时间，用于节流
        private long        lastFrameTimeMs  = 0L;   // 用于累加 timestampTicks
        private int         timestampTicks   = 0;
        private byte[]      muxHead;
        private long currentTimeMs = 0L;

        ArrayList<byte[]> frameList = new ArrayList<byte[]>();

        @Override
        public void run() {
            RealMediaHeader stFrameHead = null;
            boolean bFirst = true;
            int count = 0;

            backChannelBuffer.clear();   //清空音频缓冲区

            stFrameHead = new RealMediaHeader();
            while (connecting) {
                // Up to 100 empty polls sleep 20 ms each (about 2 s), then 1 s each. The count
                // resets once a frame arrives, so exit after connecting clears can lag up to 1 s.
                if (backChannelBuffer.isEmpty()) {
                    if (count > 100) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        count++;
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                    continue;
                } else if(1 == playMode && m_isPlaybackPauseByUser){
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                count = 0;

                byte[] audioFrameData = backChannelBuffer.poll();
                // The first 32 bytes are the RealMediaHeader, and shorter frames are skipped.
                if (audioFrameData == null || audioFrameData.length < 32) {
                    continue;
                }

                if (bFirst) {
                    LogUtil.error(getTag(), "--initAudioDev(.)=");
                    boolean bRet = startAudioTrack(8000, 0, 1);
                    if (bRet) {
                        bFirst = false;
                        audioTrack.play();
                    }
                    LogUtil.error(getTag(), "--initAudioDev(.)=" + bRet);
                }

                stFrameHead.setData(audioFrameData);
                int nAudioDataSize = audioFrameData.length - 32;
                // The payload buffer is reallocated only when the payload size changes.
                if (audioBuf.length != nAudioDataSize) {
                    audioBuf = new byte[nAudioDataSize];
                }

                System.arraycopy(audioFrameData, 32, audioBuf, 0, nAudioDataSize);

                //增加录音功能
                routeAudioFrame(stFrameHead, audioBuf, nAudioDataSize);

                //此时不解码播放，回放时只按帧时间节流
                if (enabled) {
                    // With enabled set, frames are not decoded. In playback the thread sleeps for
                    // the gap between frame timestamps. For example, 10.040 s then 10.080 s sleeps
                    // 40 ms. Gaps over 1000 ms or not positive only reset the reference.
                    if (1 == playMode) {
                        long curAudioFrameTime = stFrameHead.tv_msec + stFrameHead.tv_sec * 1000L;
                        long audioTimeSpace = curAudioFrameTime - lastAudioTimeMs;
                        if (audioTimeSpace <= 1000 && audioTimeSpace > 0) {
                            try {
                                LogUtil.debug("doAuidoData", " sleep=" + audioTimeSpace);
                                Thread.sleep(audioTimeSpace);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            lastAudioTimeMs = curAudioFrameTime;
                        } else {
                            LogUtil.debug("doAuidoData", " auido > 1000");
                            lastAudioTimeMs = curAudioFrameTime;
                        }
                    }
                    continue;
                }

                // 如果是回拖的第一帧，则不播放，直接读取下一帧音频
                if (isPlaybackMode) {
                    // A frame still stamped with the position id seen before the seek belongs to
                    // the old position, so the whole queue is flushed rather than just this frame.
                    // lastPositionId is only updated outside seek mode.
                    if (lastPositionId == stFrameHead.resevered[0]) {
                        backChannelBuffer.clear();
                        LogUtil.error("doAuidoData", " m_isPlaybackSeek positionId=" + (int) lastPositionId);
                        continue;
                    }
                } else {
                    lastPositionId = stFrameHead.resevered[0];
                }

                //被限制的通道不播放音频
                if (audioLimitChannel == stFrameHead.channel ) {
                    LogUtil.error("doAuidoData", " audioLimitChannel:"+audioLimitChannel);
                    continue;
                }



                //解码播放
                decodeAndPlayAudio(stFrameHead.codec_id,audioBuf,nAudioDataSize);
            }
            stopAudioTrack();
            LogUtil.error(getTag(), "---ThreadPlayAudio is exit.");
        }

        private void routeAudioFrame(RealMediaHeader m_realHeader, byte[] audioData, int audioDataSize) {
            // Routing priority is per-channel listeners, then the cache recorder, then the record
            // file. If listeners are active, the method returns even when none is registered for
            // this channel.
            if (hasChannelListeners && channelListeners != null) {
                StreamRecorder rm = channelListeners.get(m_realHeader.channel);
                if (rm != null) {
                    rm.writeAudioFrame(m_realHeader, audioData, audioDataSize, 1 == playMode);
                }
                return;
            }
            if (cacheEnabled && m_realHeader.channel == cacheChannel && cacheRecorder != null) {
                cacheRecorder.writeAudioFrame(m_realHeader, audioData, audioDataSize, 1 == playMode);
                return;
            }
            if (cacheEnabled && closed && isLive && m_realHeader.channel == currentChannel) {
                if (1 == playMode) {
                    currentTimeMs = m_realHeader.tv_msec + m_realHeader.tv_sec * 1000L;
                } else {
                    // Outside playback, tv_msec is treated as microseconds. For example, tv_sec 10
                    // and tv_msec 500000 give 10500 ms. In playback mode it is already
                    // milliseconds.
                    currentTimeMs = (m_realHeader.tv_msec / 1000L) + m_realHeader.tv_sec * 1000L;
                }

                if (lastFrameTimeMs == 0L) {
                    timestampTicks = 90000;
                } else {
                    // 当前时间-上一帧时间，单位为毫秒
                    int elapsed = (int) (currentTimeMs - lastFrameTimeMs);
                    // The timestamp is on a 90 kHz clock: 90 ticks per millisecond, and the first
                    // frame starts at 90000. For example, a 40 ms gap adds 3600. A backwards
                    // timestamp makes the gap negative and lowers the count.
                    timestampTicks += elapsed * 90;
                }

                if (1 == playMode) {
                    if (138 == m_realHeader.codec_id) {
                        // a_v is 1 for codec 138 and 2 for every other codec, in both modes.
                        muxHead = FfmpegIF.P2PtoP6SHead(
                                m_realHeader.frameno,
                                m_realHeader.frametype,
                                1,          // a_v
                                timestampTicks,
                                m_realHeader.tv_sec,
                                (m_realHeader.tv_msec * 1000),
                                m_realHeader.resevered[0],
                                m_realHeader.media_length
                        );
                    } else {
                        muxHead = FfmpegIF.P2PtoP6SHead(
                                m_realHeader.frameno,
                                m_realHeader.frametype,
                                2,          // a_v
                                timestampTicks,
                                m_realHeader.tv_sec,
                                (m_realHeader.tv_msec * 1000),
                                m_realHeader.resevered[0],
                                m_realHeader.media_length
                        );
                    }
                } else {
                    if (138 == m_realHeader.codec_id) {
                        muxHead = FfmpegIF.P2PtoP6SHead(
                                m_realHeader.frameno,
                                m_realHeader.frametype,
                                1,          // a_v
                                timestampTicks,
                                m_realHeader.tv_sec,
                                m_realHeader.tv_msec,
                                m_realHeader.resevered[0],
                                m_realHeader.media_length
                        );
                    } else {
                        muxHead = FfmpegIF.P2PtoP6SHead(
                                m_realHeader.frameno,
                                m_realHeader.frametype,
                                2,          // a_v
                                timestampTicks,
                                m_realHeader.tv_sec,
                                m_realHeader.tv_msec,
                                m_realHeader.resevered[0],
                                m_realHeader.media_length
                        );
                    }
                }
                lastFrameTimeMs = currentTimeMs;    // 更新上一帧的毫秒时间戳

                if (muxHead != null) {
                    // The first 28 bytes of the header go out before the payload, so muxHead must
                    // hold at least 28 bytes.
                    RecordFileWriter.writeRecord(recordStream, muxHead, 0, 28);
                    RecordFileWriter.writeRecord(recordStream, audioData, 0, audioDataSize);
                }
            } else {
                timestampTicks = 0;
            }
        }

        private byte[] splitAudioChunks(byte[] in_datas,int nAudioDataSize){
            if (1 == playMode && nAudioDataSize > FRAME_SIZE) {
                frameList.clear();           // 复用集合
                inputOffset = 0;
                while (inputOffset + FRAME_SIZE < nAudioDataSize) {
                    byte[] outs = new byte[FRAME_SIZE];
                    System.arraycopy(in_datas, inputOffset, outs, 0, FRAME_SIZE);
                    frameList.add(outs);
                    // Playback payloads repeat as a 320-byte G.711 block followed by 28 bytes, a
                    // stride of 348. Only the blocks are kept. For example, 696 bytes gives blocks
                    // at offsets 0 and 348.
                    inputOffset += FRAME_SIZE + 28;
                }
                frameCount = frameList.size();
                byte[] results = new byte[frameCount * FRAME_SIZE];
                int idx = 0;
                for (byte[] frm : frameList) {
                    System.arraycopy(frm, 0, results, idx * FRAME_SIZE, FRAME_SIZE);
                    idx++;
                }
                return results;
            }else{
                return in_datas;
            }
        }

        /**
         * 解码并播放 G.711 音频
         */
        private void decodeAndPlayAudio(int nCodecID , byte[] bytAudioData ,int nAudioDataSize){
            // Only 137 (μ-law) and 138 (A-law) are decoded; other codecs are silently dropped.
            if (nCodecID == 137 || nCodecID == 138) {
                byte[] byG711Audio = splitAudioChunks(bytAudioData,nAudioDataSize);
                // 解码并累积到缓冲
                outLength = 0;                     // 重置
                Arrays.fill(decodeSizeHolder, 0);  // 避免旧残留

                int m_audioSize = byG711Audio.length / FRAME_SIZE;
                // Each 320-byte block decodes to 640 bytes of 16-bit PCM, so the 5120-byte buffer
                // takes at most 8 blocks. Any blocks after that in the same packet are dropped.
                for (int i = 0; i < m_audioSize && outLength < PCM_BUFFER_SIZE; i++) {
                    // The block is moved to offset 0 because the decoder reads from the start of
                    // the array. This overwrites earlier blocks, which is harmless only because
                    // blocks are handled in ascending order and are already decoded.
                    System.arraycopy(byG711Audio, i * FRAME_SIZE, byG711Audio, 0, FRAME_SIZE);
                    if (nCodecID == 138) {
                        AdpcmCodec.G711A_AudioDecode(decodedFrame, decodeSizeHolder, byG711Audio, FRAME_SIZE);
                    } else if (nCodecID == 137) {
                        AdpcmCodec.G711U_AudioDecode(decodedFrame, decodeSizeHolder, byG711Audio, FRAME_SIZE);
                    }
                    System.arraycopy(decodedFrame, 0, pcmBuffer, outLength, OUT_FRAME_SIZE);
                    outLength += OUT_FRAME_SIZE;
                }

                audioTrack.write(pcmBuffer, 0, outLength);
            }
        }

    }

    private int audioLimitChannel = -1;// 禁止播放的channel

    class FifoDecodeThread implements Runnable {
        private int nHandle;
        private int tvSec;
        private int tvMsec;
        private int errorCount2;
        private IAVListener primaryListener;
        private IAVListener backupListener;
        private IAVListener tertiaryListener;
        private long nowTime;
        private long resetTime;
        private long prevTimeMs;
        private long lastShowTime;
        private byte[] frameHead;
        private int yuvLen;
        private int frameSize;
        public boolean running = true;
        private int headLen = 0;
        private int pendingFrames = 0;

        private int[] codecInfo = new int[4];

        // H.264 解码相关
        private byte[] yuvBuffer = new byte[0];

        private boolean needReset = false;

        // 帧控制变量
        private long lastFrameTime = 0;
        private long elapsed = 0;
        private int errorCount = 0;
        private int lastFrameNo = 0;
        private int sequence = 0;

        // 时间和同步控制
        private long timeMs = 0;
        private int yuvSize = 0;
        private int[] spsSize = new int[2];
        private byte lastReserved = (byte) 0xFF;
        private long lastFrameTime2 = 0;

        // 编解码器和缓冲区
        private int ret264 = -1;
        private Integer spsWidth = new Integer(0);
        private Integer spsHeight = new Integer(0);
        private Integer spsDepth = new Integer(0);
        private int[] spsInfo = new int[3];

        // 帧统计和监控
        private int skipCount = 0;
        private int showVideoTime = 0;

        // 休眠控制
        private boolean doubleSleep = false;

        boolean active = true;

        private long reSleepTime = 0;
        private long lastDecodeTime = 0;
        private int remainTime = 0;
        private int sleepTime = 0;
        private long lastDecodeEnd = 0;
        private long currentFrameTime = 0;

        private Object[] logArgs = new Object[1];

        public VideoNodeBuffer frameQueue;

        // 设备和会话相关
        private String did;
        private String secondaryKey;
        private String tertiaryKey;
        private String did2;
        private int channel;
        private int decoderIndex;
        private String locationKey;
        private ConcurrentHashMap<String, IAVListener> listenerMap;
        private IAVListener quaternaryListener;

        public FifoDecodeThread(String key, String did, int channel, int maxFrame, int location, String default_one) {
            this.frameQueue = new VideoNodeBuffer(maxFrame);
            // did holds the key passed in, while did2 holds the device id used for playback pause
            // requests.
            this.did = new String(key);
            this.secondaryKey = did + "_10002";
            this.tertiaryKey = did + "_10003";
            this.did2 = new String(did);
            this.channel = channel;
            decoderIndex = location;
            this.locationKey = String.valueOf(location);
            DeviceSession p2pvo = deviceSessions.get(did);
            // Without a session for did, running is cleared, so run skips the loop and goes
            // straight to cleanup.
            if (p2pvo == null) {
                running = false;
                LogUtil.error("FIFODecode", "p2pvo is null");
                return;
            }
            LogUtil.error("core_", "FIFODecode 创建解码线程 key:" + key);
            this.listenerMap = p2pvo.avListeners;
            this.quaternaryListener = this.listenerMap.get(default_one);
        }

        @Override
        public void run() {
            boolean bPlayPause = false;
            String sTrue = "true";
            String sFalse = "false";

            boolean isNotDecode = true;

            resetTime = System.currentTimeMillis();
            prevTimeMs = 0;
            LogUtil.error("FIFODecode", "创建解码线程：" + did + "  m_location=" + decoderIndex);

            try {
                while (running) {
                    if (frameQueue.isEmpty()) {
                        Thread.sleep(20);
                        continue;
                    }

                    // 先等待第一个I帧，再等缓冲足够后连续解码
                    if (active) {
                        if (isNotDecode) {
                            VideoNode videoNode = frameQueue.poll();
                            if (videoNode.m_header.frametype == 1) {
                                LogUtil.error("core_", "第一个I帧 frameNo:" + videoNode.m_header.frameno);
                                forwardLog("first I frame");
                                handleAvData(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
                                isNotDecode = false;
                            } else {
                                LogUtil.error("core_", "其他帧类型" + videoNode.m_header.frametype);
                            }
                            continue;
                        } else {
                            // highLatency chooses the deeper prebuffer before continuous decoding
                            // starts.
                            if (frameQueue.size() > (highLatency ? 8 : 3)) {
                                active = false;
                            } else {
                                Thread.sleep(20);
                                continue;
                            }
                        }
                    }

                    if (1 == playMode) {
                        if (!isPlaybackMode) {
                            // The remote side is paused at 100 queued frames and resumed at 30 or
                            // fewer. The gap keeps it from toggling on every frame.
                            if (frameQueue.size() >= 100 && !bPlayPause) {
                                bPlayPause = true;
                                DevicesManage.getInstance().playbackPause(did2, sTrue);
                            } else if (frameQueue.size() <= 30 && bPlayPause) {
                                bPlayPause = false;
                                DevicesManage.getInstance().playbackPause(did2, sFalse);
                            }
                        } else {
                            // During a seek, a pause this thread requested is always lifted.
                            if (bPlayPause) {
                                bPlayPause = false;
                                DevicesManage.getInstance().playbackPause(did2, sFalse);
                            }
                        }
                        // A user pause stops consumption while the queue keeps its frames.
                        if (m_isPlaybackPauseByUser) {
                            Thread.sleep(20);
                            continue;
                        }
                    }
                    VideoNode videoNode = frameQueue.poll();
                    if (videoNode != null) {
                        handleAvData(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
                    }
                }
            } catch (InterruptedException e) {
                // 线程中断异常，正常退出
                LogUtil.error("FIFODecode", "InterruptedException " + did + " " + e.getMessage());
            }

            // After run ends the fields are nulled, so a thread object is not reused.
            releaseH265Decoder();
            release();
            LogUtil.error("core_", "FIFODecode 销毁解码线程：" + did + "  m_location=" + decoderIndex);
        }
        public void release() {
            frameQueue = null;
            yuvBuffer = null;
            primaryListener = null;
            quaternaryListener = null;
            LogUtil.warn("core_", "listenerOne set null");

        }
    }

    private byte[] aecBuffer;
    private int aecOffset;
    private Object audioLock;

    short[] shortBuffer;
    // 状态标志
    private boolean highLatency = false;

    private int cacheChannel;

    private StreamRecorder cacheRecorder;
    // 全双工音频处理

    class RemoteSpeakPlayThread implements Runnable {
        public static final int PCM_BUFFER_SIZE = 5120;
        public static final int FRAME_SIZE = 320;
        public static final int OUT_FRAME_SIZE = 640;
        byte[] pcmBuffer = new byte[PCM_BUFFER_SIZE];
        byte[] decodedFrame = new byte[OUT_FRAME_SIZE];
        private int outLength;
        private int frameCount;
        private byte[] audioBuf = new byte[1];
        private int[] decodeSizeHolder = new int[1];
        private int inputOffset = 0;
        public boolean running = true;

        public boolean stopped = false;

        private boolean fullDuplex = false;

        public boolean bufferEnabled = true;

        ArrayList<byte[]> frameList = new ArrayList<byte[]>();


        public RemoteSpeakPlayThread(boolean enableFullDuplex) {
            this.fullDuplex = enableFullDuplex;
        }

        @Override
        public void run() {
            SpeakHeader speakHeader = null;
            boolean bFirst = true;
            int count = 0;
            boolean sleepFirst = true;

            audioBuffer.clear();   //清空对讲音频缓冲区
            speakHeader = new SpeakHeader();

            LogUtil.warn("core_", "RemoteSpeakPlayThread is create");
            while (running) {
                if (audioBuffer.isEmpty()) {
                    if (count > 100) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        count++;
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                    continue;
                }

                count = 0;

                byte[] audioFrameData = audioBuffer.poll();
                LogUtil.warn("core_", "RemoteSpeakPlayThread is in while");
                // Remote speak frames carry a 76-byte SpeakHeader, and shorter frames are skipped.
                if (audioFrameData == null || audioFrameData.length < 76) {
                    continue;
                }
                // Frames are still taken off the queue while isNotPlay is set, so the queue drains
                // instead of growing.
                if(isNotPlay){
                    continue;
                }

                // The one-time 50 ms delay lets more frames queue before the track first starts.
                if (sleepFirst) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sleepFirst = false;
                }


                // The track is started on the first usable frame. Starting is retried on each
                // later frame until it succeeds.
                if (bFirst) {
                    boolean bRet = startNvrAudioTrack(8000, 0, 1);
                    if (bRet) {
                        bFirst = false;
                        audioTrackBackup.play();
                    }
                }

                speakHeader.setData(audioFrameData);
                int nAudioDataSize = audioFrameData.length - 76;
                LogUtil.warn("core_", "nAudioDataSize" + nAudioDataSize);
                if (audioBuf.length != nAudioDataSize) {
                    audioBuf = new byte[nAudioDataSize];
                }

                System.arraycopy(audioFrameData, 76, audioBuf, 0, nAudioDataSize);

                //解码播放
                decodeAndPlayRemote(137, audioBuf, nAudioDataSize);


            }
            stopNvrAudioTrack();
            LogUtil.error(getTag(), "---ThreadPlayAudio is exit.");
        }


        private byte[] splitSpeakChunks(byte[] in_datas, int nAudioDataSize) {
            if (1 == playMode && nAudioDataSize > FRAME_SIZE) {
                frameList.clear();           // 复用集合
                inputOffset = 0;
                // Here a block that ends exactly at the payload end is kept. For example, 668
                // bytes gives blocks at 0 and 348, since 348 + 320 = 668.
                while (inputOffset + FRAME_SIZE <= nAudioDataSize) {
                    byte[] outs = new byte[FRAME_SIZE];
                    System.arraycopy(in_datas, inputOffset, outs, 0, FRAME_SIZE);
                    frameList.add(outs);
                    inputOffset += FRAME_SIZE + 28;
                }
                frameCount = frameList.size();
                byte[] results = new byte[frameCount * FRAME_SIZE];
                int idx = 0;
                for (byte[] frm : frameList) {
                    System.arraycopy(frm, 0, results, idx * FRAME_SIZE, FRAME_SIZE);
                    idx++;
                }
                return results;
            } else {
                return in_datas;
            }
        }

        /**
         * 解码并播放 G.711 音频
         */
        private void decodeAndPlayRemote(int nCodecID, byte[] bytAudioData, int nAudioDataSize) {
            if (nCodecID == 137 || nCodecID == 138) {
                LogUtil.warn("core_", "doAudioPlayer");
                byte[] byG711Audio = splitSpeakChunks(bytAudioData, nAudioDataSize);
                // 解码并累积到缓冲
                outLength = 0;                     // 重置
                Arrays.fill(decodeSizeHolder, 0);  // 避免旧残留

                int m_audioSize = byG711Audio.length / FRAME_SIZE;
                for (int i = 0; i < m_audioSize && outLength < PCM_BUFFER_SIZE; i++) {
                    System.arraycopy(byG711Audio, i * FRAME_SIZE, byG711Audio, 0, FRAME_SIZE);
                    if (nCodecID == 138) {
                        AdpcmCodec.G711A_AudioDecode(decodedFrame, decodeSizeHolder, byG711Audio, FRAME_SIZE);
                    } else if (nCodecID == 137) {
                        AdpcmCodec.G711U_AudioDecode(decodedFrame, decodeSizeHolder, byG711Audio, FRAME_SIZE);
                    }

                    System.arraycopy(decodedFrame, 0, pcmBuffer, outLength, OUT_FRAME_SIZE);
                    outLength += OUT_FRAME_SIZE;
                }

                if (audioTrackBackup != null) {
                    // In full duplex, playback goes through the AEC buffer so the same samples are
                    // fed to the echo canceller as reference. If audioTrackBackup is null, decoded
                    // audio is discarded.
                    if (fullDuplex && bufferEnabled) {
                        feedPlaybackBuffer(pcmBuffer, outLength);
                    } else {
                        audioTrackBackup.write(pcmBuffer, 0, outLength);
                    }
                }
            }
        }


        // 按 320 字节分块播放，并送入回声消除的参考流
        private void feedPlaybackBuffer(byte[] data, int dataLen) {
            int chunkSize = 320;
            // aecBuffer must hold at least 4096 bytes. If the new data would reach 4096, it is
            // dropped, but bytes already buffered are still drained below.
            if (aecOffset + dataLen < 4096) {
                System.arraycopy(data, 0, aecBuffer, aecOffset, dataLen);
                aecOffset += dataLen;
            }

            int parsedPos = 0;
            int remainLen = aecOffset;

            while (remainLen >= chunkSize) {
                if (audioTrackBackup != null) {
                    audioTrackBackup.write(aecBuffer, parsedPos, chunkSize);
                }
                // 320 bytes are 160 little-endian 16-bit samples. shortBuffer must be no longer
                // than 160, or get throws.
                ByteBuffer.wrap(aecBuffer, parsedPos, chunkSize).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortBuffer);
                try {
                    // The lock serialises use of the echo-cancellation processor with other
                    // threads. An exception from it is logged, and playback of later chunks
                    // continues.
                    synchronized (audioLock) {
                        if (audioProcessor != null) {
                            audioProcessor.ProcessRenderStream(shortBuffer, 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                parsedPos += chunkSize;
                remainLen -= chunkSize;
            }

            // Fewer than 320 leftover bytes are moved to the front for the next call. For example,
            // 200 left plus 640 new gives two chunks played and 200 kept.
            System.arraycopy(aecBuffer, parsedPos, aecBuffer, 0, aecOffset - parsedPos);
            aecOffset -= parsedPos;
        }


    }
}
