package com.welteren.gcd10000.core.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;
import com.welteren.core.FfmpegIF;
import com.welteren.core.Mp4V2Converter;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.audio.AudioPlayThread;
import com.welteren.gcd10000.core.entity.CodeRate;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.VideoNodeByEasyCam;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.util.LogUtil;
import com.welteren.gcd10000.core.util.RecordFileWriter;
import com.linkwil.audio_process.Apm;
import com.linkwil.easycamsdk.IEasyCamMp4Stream;
import com.linkwil.easycamsdk.IVPRect;

import java.io.BufferedOutputStream;
import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds per-device state: sessions, decode threads, the 16 decoder slots, talk threads, audio
 * tracks, recording and MP4 conversion.
 */
public class P2PNewDev {

    public static final String CONN_SERVER = "CONN_SERVER";
    public static final int INVALID_HANDLE = -1;
    private static final String TAG = P2PNewDev.class.getSimpleName();
    /**
     * The long limits are cast to int, so values above Integer.MAX_VALUE wrap.
     */
    public static final int MAX_MEMORY = (int) ConstantsCore.lMaxMemory;
    public static final int MAX_VIDEO_BUFF = (int) ConstantsCore.lMaxVideoBuff;
    private static P2PNewDev instance = null;
    //did与设备会话的对应关系
    private LinkedHashMap<String, DeviceSession> deviceSessions = new LinkedHashMap<String, DeviceSession>();
    //key为did_channel，value为对应的解码线程
    public ConcurrentHashMap<String, FifoDecodeThread> decodeTasks = new ConcurrentHashMap<>(16);
    //key为did_channel，value为接收视频帧的解码器
    public ConcurrentHashMap<String, EasyCamFifoDecoder> audioPlayers = new ConcurrentHashMap<>(16);
    //每一个did对应的视频传输线程
    public ConcurrentHashMap<String, StreamReader> connectionMap = new ConcurrentHashMap<>(4);
    public ConcurrentHashMap<String, P2POfflineListener> offlineListeners = new ConcurrentHashMap<>(4);
    //每一个did对应的对讲线程
    public ConcurrentHashMap<String, P2PReadThread> avSenders = new ConcurrentHashMap<>(4);
    //key为did_channel，value为分配到的位置（0-15）
    public ConcurrentHashMap<String, Integer> channelBufferSizes = new ConcurrentHashMap<>(16);
    //"location"对应下一个开始查找的位置
    public ConcurrentHashMap<String, Integer> locationCounter = new ConcurrentHashMap<>(4);
    private AudioSendThread sessionHandler = null;
    private boolean isNotPlay = false;
    private boolean audioPlaying = false;
    private boolean isFinished = false;
    private Object audioLock;
    private AudioFrameFifo audioBuffer = new AudioFrameFifo();
    private AudioTrack audioTrack = null;
    private AudioTrack audioTrackBackup = null;
    private byte[] audioBuffer3;
    private Apm audioProcessor;
    private int aecOffset;
    private byte[] aecBuffer;
    private RemoteSpeakPlayThread duplexThread;
    private AudioPlayThread audioFifo;
    public boolean recording = false;
    public boolean closed = false;
    private byte[] frameHeader;
    private BufferedOutputStream pendingRecordStream;
    //录像文件路径
    public String recordPath;
    public String currentDid;

    public void dispatchVideoFrame(int handle, byte[] data, int len, int payloadType, long timestamp,
                                   int seq, int frameType, int videoWidth, int videoHeight, int wifiQuality,
                                   int ivpType, int ivpRectNum, IVPRect[] ivpRects, String uid) {

        int vchannel = 0;
        String key = uid + "_" + vchannel;
        // Only channel 0 is used. Frames for a key without an allocated slot are dropped here,
        // before recording too.
        if (!channelBufferSizes.containsKey(key)) return;

        EasyCamFifoDecoder decoder = audioPlayers.get(key);
        VideoNodeByEasyCam nodeHEVC = null;
        RealMediaHeader itemHEAV = null;
        if (payloadType == 0 || 1 == payloadType || 2 == payloadType) {

            if (decoder != null) {
                itemHEAV = new RealMediaHeader(frameType, seq, payloadType,
                        0, 0, len);
                nodeHEVC = new VideoNodeByEasyCam(itemHEAV, data, len,
                        handle, timestamp, seq, videoWidth, videoHeight, wifiQuality,
                        ivpType, ivpRectNum, ivpRects, uid, -1, false);

            }
            if (decoder != null && nodeHEVC != null) {
                decoder.fifo.put(nodeHEVC);
            }
        } else if (16 == payloadType) {
            if (audioFifo != null) {
                itemHEAV = new RealMediaHeader(frameType, seq, payloadType,
                        (int) timestamp, 0, len);
                // Audio frames carry -1 in place of wifi quality.
                nodeHEVC = new VideoNodeByEasyCam(itemHEAV, data, len, handle,
                        timestamp, seq, videoWidth, videoHeight, -1, ivpType,
                        ivpRectNum, ivpRects, uid, -1, false);
                // Reads the field once into a local, so the put uses the same instance that was
                // null-checked.
                AudioPlayThread audio = audioFifo;
                if (audio != null) {
                    audio.reader.put(nodeHEVC);
                }
            }
        }
        // Recording sees every frame that passed the slot check, even when no decoder or audio
        // thread took it.
        saveRecordFrame(data, len, payloadType, timestamp, seq, frameType, uid);
    }

    private BufferedOutputStream mp4OutputStream;
    private int videoPts, auxPts;
    private int lastVideoTs, lastAuxTs;
    public IEasyCamMp4Stream mp4Stream;
    public String currentMp4Path = "";

    public void recordPlaybackFrame(int handle, byte[] data, int len, int payloadType, long timestamp,
                                    int seq, int pbSessionNo, int frameType, int videoWidth,
                                    int videoHeight, int ivpType, int ivpRectNum,
                                    IVPRect[] ivpRects, String uid) {
        //录像回放
        if (!TextUtils.isEmpty(currentMp4Path)) {
            // The record file opens lazily on the first playback frame. Only the last timestamps
            // are reset here, not the PTS counters.
            if (mp4OutputStream == null) {
                mp4OutputStream = RecordFileWriter.openRecordFile(currentMp4Path);
                lastAuxTs = lastVideoTs = 0;
            }
            frameHeader = null;

            if (payloadType == 0) {

                // The frame type maps 1 to 1, 0 to 2, and anything else to 1. The PTS grows by 90
                // per timestamp unit. Because lastVideoTs is 0 after opening, the first frame adds
                // its whole timestamp: 1000 adds 90000.
                frameHeader = FfmpegIF.P2PtoP6SHead(seq, frameType == 1 ? 1 : (frameType == 0 ? 2 : 1), 0
                        , videoPts += ((int) timestamp - lastVideoTs) * 90, 0, 0, 0, len);

                lastVideoTs = (int) timestamp;
            } else if (1 == payloadType || 2 == payloadType) {

                frameHeader = FfmpegIF.P2PtoP6SHead(seq, frameType == 1 ? 1 : (frameType == 0 ? 2 : 1), 4
                        , videoPts += ((int) timestamp - lastVideoTs) * 90, 0, 0, 0, len);
                lastVideoTs = (int) timestamp;
            } else if (16 == payloadType) {
                // Audio keeps its own PTS and last timestamp, so video and audio deltas never mix.
                frameHeader = FfmpegIF.P2PtoP6SHead(seq, 8, 9
                        , auxPts += ((int) timestamp - lastAuxTs) * 90, 0, 0, 0, len);

                lastAuxTs = (int) timestamp;
            }
            // The raw frame goes to mp4Stream only for payload types that produced a header: 0, 1,
            // 2 and 16.
            if (frameHeader != null && mp4Stream != null) {
                mp4Stream.onMp4Receive(handle, data, len, payloadType, timestamp, seq, pbSessionNo,
                        frameType, videoWidth, videoHeight, ivpType, ivpRectNum, ivpRects, uid);
            }

            if (frameHeader != null) {
                //帧头固定28字节
                byte[] writeData = new byte[len + 28];
                // The header is always 28 bytes. Header and payload go out in one write, so a
                // record never holds a header without its data.
                System.arraycopy(frameHeader, 0, writeData, 0, 28);
                System.arraycopy(data, 0, writeData, 28, len);
                LogUtil.error("core_", "easyCamPBShare easyCamSaveRecord:" + writeData.length);
                RecordFileWriter.writeRecord(mp4OutputStream, writeData, 0, writeData.length);
            }
        }

    }

    public void endPlayback() {
        if (currentMp4Path != null && currentMp4Path.length() > 0) {

            LogUtil.error("core_", "easyCamPBShare onPBEnd:" + true);
            if (mp4Stream != null) {
                mp4Stream.onPBEnd(true);
            }

            // The record stream is closed before conversion, because the converter reads the same
            // file.
            RecordFileWriter.closeRecord(mp4OutputStream);

            convertToMp4(currentMp4Path, true);
        }
    }

    public void setPlayState(boolean play) {
        // Has no effect when no audio thread exists.
        if (audioFifo != null) audioFifo.audioEnabled = play;
    }

    private void saveRecordFrame(byte[] data, int len, int payloadType, long timestamp, int seq
            , int frameType, String uid) {

        // Only frames from currentDid are recorded, so currentDid must be set while recording is
        // true.
        if (recording && currentDid.equals(uid)) {

            // "closed" here means the record file is open. It opens only on a frame with frameType
            // 1, so earlier frames are not written. Resetting the last timestamps makes both PTS
            // counters restart at 90000.
            if (!closed && 1 == frameType) {
                if (recordPath != null) {
                    closed = true;
                    pendingRecordStream = RecordFileWriter.openRecordFile(recordPath);
                    lastAuxTs = lastVideoTs = 0;
                }
            }
            if (closed) {
                frameHeader = null;
                if (payloadType == 0) {
                    // Restarts at 90000 when lastVideoTs is 0, after a new record file. Later
                    // frames add 90 per timestamp unit. A delta of 40 gives 90000 + 3600 = 93600.
                    videoPts = lastVideoTs == 0 ? 90000 : videoPts + ((int) timestamp - lastVideoTs) * 90;
                    frameHeader = FfmpegIF.P2PtoP6SHead(seq, frameType == 1 ? 1 : (frameType == 0 ? 2 : 1), 0, videoPts
                            , 0, 0, 0, len);
                    lastVideoTs = (int) timestamp;
                } else if (1 == payloadType || 2 == payloadType) {
                    videoPts = lastVideoTs == 0 ? 90000 : videoPts + ((int) timestamp - lastVideoTs) * 90;
                    frameHeader = FfmpegIF.P2PtoP6SHead(seq, frameType == 1 ? 1 : (frameType == 0 ? 2 : 1), 4, videoPts
                            , 0, 0, 0, len);
                    lastVideoTs = (int) timestamp;
                } else if (16 == payloadType) {
                    auxPts = lastAuxTs == 0 ? 90000 : auxPts + ((int) timestamp - lastAuxTs) * 90;
                    frameHeader = FfmpegIF.P2PtoP6SHead(seq, 8, 9, auxPts
                            , 0, 0, 0, len);
                    lastAuxTs = (int) timestamp;
                }

                if (frameHeader != null) {
                    // Header and payload are written as two separate calls, header first. The
                    // order matters for whatever reads the file.
                    RecordFileWriter.writeRecord(pendingRecordStream, frameHeader, 0, 28);
                    RecordFileWriter.writeRecord(pendingRecordStream, data, 0, len);
                }
            }
        }
    }

    private synchronized void deleteLocation(String did, String channel) {
        LogUtil.error("core_", "FIFODecode deleteLocation did:" + did + "channel:" + channel);
        // A channel containing "mask" is a bit mask covering several channels. Anything else is a
        // single channel number.
        if (channel.contains("mask")) {
            deleteChannel(did, channel);
        } else {
            String key = did + "_" + channel;
            //设备位置变量删除位置
            if (channelBufferSizes.containsKey(key)) {
                LogUtil.error("test_location", "  deleteLocation  key=" + key + " location=" + channelBufferSizes.get(key));
                channelBufferSizes.remove(key);
            }

            FifoDecodeThread decodeThread = decodeTasks.get(key);
            if (decodeThread != null) {
                LogUtil.error("core_", "FIFODecode != null deleteLocation key:" + key);
                decodeThread.running = false;
                decodeTasks.remove(key);
            } else {
                LogUtil.error("core_", "FIFODecode null key:" + key);
            }
        }

        //设备位置变量是否已有设备的其他位置存在
        boolean hasDidChannel = false;
        // Any remaining key that contains the did as a substring counts as a channel still in use
        // and keeps the reader running.
        Set<String> streamMapKeys = channelBufferSizes.keySet();
        for (String tmpKey : streamMapKeys) {
            if (tmpKey.contains(did)) {
                hasDidChannel = true;
                break;
            }
        }
        if (hasDidChannel) return;
        //连接线程没有被还在使用的通道共同使用，关闭连接线程
        StreamReader back = connectionMap.get(did);
        if (back != null) {
            back.isReadRunning = false;
        }
    }

    public void startSpeak(String did, int channelSize, final boolean fullDuplex, boolean... aec) {
        // AEC defaults to on when no flag is passed.
        boolean aecDefault = aec != null && aec.length > 0 ? aec[0] : true;

        // The send thread is created and started once, then reused by every later call.
        if (sessionHandler == null) {
            sessionHandler = new AudioSendThread();

            sessionHandler.start();
        }
        sessionHandler.startRecording();
        final DeviceSession session = deviceSessions.get(did);
        if (session != null) {
            sessionHandler.talkHandle = session.handleSession;
        }
        sessionHandler.aecEnabled = fullDuplex;
        // aecActive is only ever cleared here. stopSpeak sets it back to true.
        if (!aecDefault) sessionHandler.aecActive = aecDefault;

        if (fullDuplex) {

            duplexThread = new RemoteSpeakPlayThread(true);//语音播放线程
            if (!aecDefault) duplexThread.aecEnabled = false;
            DevicesManage.getInstance().cachedThreadPool.execute(duplexThread);
        }
        P2PReadThread speakStream = new P2PReadThread(did, fullDuplex);
        if (avSenders != null) {
            avSenders.put(did, speakStream);
        }
        DevicesManage.getInstance().cachedThreadPool.execute(speakStream);
        isNotPlay = false;

        // The AEC path works in 320-byte blocks with a 4096-byte staging buffer. Otherwise
        // 640-byte blocks are used.
        if (fullDuplex && aecDefault) {
            audioBuffer3 = new byte[320];

            try {
                audioProcessor = new Apm(true, true, true, false, true, true, false);

                audioProcessor.HighPassFilter(true);
                audioProcessor.AECClockDriftCompensation(true);
                audioProcessor.AECMSetSuppressionLevel(Apm.AECM_RoutingMode.Speakerphone);
                audioProcessor.AECM(true);

                audioProcessor.NSSetLevel(Apm.NS_Level.Low);
                audioProcessor.NS(true);

                audioProcessor.VAD(false);

                aecBuffer = new byte[4096];
                aecOffset = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            audioBuffer3 = new byte[640];
        }

    }

    public void stopSpeak(String did, final boolean fullDuplex) {
        if (sessionHandler != null) {
            // The handle is reset and aecActive restored, so the next startSpeak begins from
            // defaults.
            sessionHandler.talkHandle = INVALID_HANDLE;
            sessionHandler.aecEnabled = false;
            sessionHandler.aecActive = true;
            sessionHandler.stopRecording();
        }
        if (avSenders != null) {
            P2PReadThread speakStream = avSenders.get(did);
            if (speakStream != null && speakStream.isRunning) speakStream.isRunning = false;
        }

        if (fullDuplex) {
            if (duplexThread != null
                    && duplexThread.running) {
                duplexThread.running = false;
            }

            // Closing and nulling happen under audioLock, so code holding the same lock never uses
            // a closed processor.
            synchronized (audioLock) {
                if (audioProcessor != null) {
                    audioProcessor.close();
                    audioProcessor = null;
                }
            }
        }

        audioBuffer.clear();
        isFinished = false;
    }

    private synchronized boolean addChannel(String did, String key) {

        String mask = key.replace("mask", "");
        int tmpNum = mask.length();
        int allLocation;
        String flag_str = "1";
        // Each '1' at index ii of the mask enables channel ii. For example, "mask0101" enables
        // channels 1 and 3.
        for (int ii = 0; ii < tmpNum; ii++) {
            String channelStr = mask.substring(ii, ii + 1);
            if (flag_str.equals(channelStr)) {
                StringBuilder sb = new StringBuilder(25);
                sb.append(did).append("_").append(ii);
                String key_str = sb.toString();

                if (!channelBufferSizes.containsKey(key_str)) {
                    // The round-robin cursor runs over 16 slots. At 16 it wraps to 0, so a lookup
                    // never starts past the last slot. locationCounter must already hold
                    // "location", or the unboxing here throws.
                    if (locationCounter.get("location") == 16) {
                        locationCounter.put("location", 0);
                    }
                    allLocation = locationCounter.get("location") + 16;
                    //查找是否有可用的空位置
                    for (int j = locationCounter.get("location"); j < allLocation; j++) {
                        if (!channelBufferSizes.containsValue(j % 16)) {
                            channelBufferSizes.put(key_str, j % 16);
                            locationCounter.put("location", (j % 16) + 1);
                            LogUtil.error("test_location", " addChannel  key=" + key_str + " location=" + channelBufferSizes.get(key_str));
                            break;
                        }
                    }
                }

            }
        }
        // Always returns false, whether or not a slot was assigned.
        return false;
    }

    private synchronized boolean deleteChannel(String did, String key) {
        String mask = key.replace("mask", "");
        int tmpNum = mask.length();
        String flag_str = "1";
        for (int ii = 0; ii < tmpNum; ii++) {
            String channelStr = mask.substring(ii, ii + 1);
            if (flag_str.equals(channelStr)) {
                StringBuilder sb = new StringBuilder(25);
                sb.append(did).append("_").append(ii);
                String key_str = sb.toString();

                if (channelBufferSizes.containsKey(key_str)) {
                    LogUtil.error("test_location", " deleteChannel  key=" + key_str + " location=" + channelBufferSizes.get(key_str) + "  mask= " + mask);
                    channelBufferSizes.remove(key_str);
                }

                if (decodeTasks.containsKey(key_str)) {
                    FifoDecodeThread decodeThread = decodeTasks.get(key_str);
                    decodeTasks.remove(key_str);
                    decodeThread.running = false;
                }
            }
        }

        // Always returns false.
        return false;
    }

    /**
     * 初始化AudioTrack
     *
     * @param sampleRateInHz 采样率
     * @param channel        为1时使用CHANNEL_CONFIGURATION_STEREO，否则使用CHANNEL_CONFIGURATION_MONO
     * @param dataBit        采样精度 1 16Bit，其他 8Bit
     * @return true：初始化成功
     */
    public synchronized boolean startAudioTrack(int sampleRateInHz, int channel, int dataBit) {
        // Returns false if a track is already playing, so a second call never replaces a live
        // track.
        if (!audioPlaying) {
            int channelConfiguration;
            int audioFormat;

            if (channel == 1) {
                channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            } else {
                channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            }
            if (dataBit == 1) {
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            } else {
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
            }

            int mMinBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfiguration,
                    audioFormat);

            // An error from getMinBufferSize means the rate, channel or format is not supported,
            // so no track is built.
            if (mMinBufSize == AudioTrack.ERROR_BAD_VALUE || mMinBufSize == AudioTrack.ERROR) {
                return false;
            }
            try {
                audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        sampleRateInHz,
                        channelConfiguration,
                        audioFormat,
                        mMinBufSize,
                        AudioTrack.MODE_STREAM);
            } catch (IllegalArgumentException e) {
                LogUtil.error(TAG, "AudioTrack iae" + e.toString());
                e.printStackTrace();
                return false;
            }
            audioTrack.play();
            audioPlaying = true;
            return true;
        } else {
            return false;
        }
    }

    public synchronized void stopAudioTrack() {
        if (audioPlaying) {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;

            }
            audioPlaying = false;

        }

    }


    /**
     * 初始化NVR使用的AudioTrack
     *
     * @param sampleRateInHz 采样率
     * @param channel        为1时使用CHANNEL_CONFIGURATION_STEREO，否则使用CHANNEL_CONFIGURATION_MONO
     * @param dataBit        采样精度 1 16Bit，其他 8Bit
     * @return true：初始化成功
     */
    public synchronized boolean startNvrAudioTrack(int sampleRateInHz, int channel, int dataBit) {
        // isFinished set to true means the NVR track is running. A second start returns false.
        if (!isFinished) {

            int channelConfiguration;
            int audioFormat;

            if (channel == 1) {
                channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            } else {
                channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            }
            if (dataBit == 1) {
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            } else {
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
            }

            int mMinBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfiguration,
                    audioFormat);

            if (mMinBufSize == AudioTrack.ERROR_BAD_VALUE || mMinBufSize == AudioTrack.ERROR) {
                return false;
            }
            try {
                audioTrackBackup = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        sampleRateInHz,
                        channelConfiguration,
                        audioFormat,
                        mMinBufSize,
                        AudioTrack.MODE_STREAM);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }
            audioTrackBackup.play();
            isFinished = true;
            return true;
        } else {
            return false;
        }

    }

    public synchronized void stopNvrAudioTrack() {
        if (isFinished) {
            if (audioTrackBackup != null) {
                try {
                    audioTrackBackup.stop();
                    audioTrackBackup.release();
                    audioTrackBackup = null;
                } catch (Exception e) {
                    LogUtil.error("core_", "deinitAudioDevNvr fail");
                }
            }

            isFinished = false;
        }
    }

    // 查找同步码 ff0001a5/ff0001a6 在帧头中的偏移，未找到返回0
    private int findSyncOffset(final byte[] head) {
        // Offsets 1 to 28 are tried, so 0 can only mean "not found". head must have room for an
        // int read at offset 28.
        for (int ii = 1; ii < 29; ii++) {
            int fourBytesCode = PublicFunction.byteToInt(head, ii);
            String fourBytesCodeStr = Integer.toHexString(fourBytesCode);
            // The hex text of these codes has no leading zeros because they start with ff, so
            // comparing strings is exact. Case is ignored.
            if ("ff0001a5".equalsIgnoreCase(fourBytesCodeStr)
                    || "ff0001a6".equalsIgnoreCase(fourBytesCodeStr)) {
                return ii;
            }
        }
        return 0;
    }

    /**
     * Returns 0 when the did has no reader or the channel has no rate yet.
     */
    public int getCodeRate(String did, int channel) {
        StreamReader readThread = connectionMap.get(did);
        if (readThread == null) return 0;

        CodeRate codeRate = readThread.channelCodeRates.get(channel);
        if (codeRate != null) {
            return codeRate.getAndSetRate();
        }
        return 0;
    }

    public int playbackSpeed = 1;

    /**
     * Applies only while the did's reader is running. The speed is stored once for the whole
     * object, and channel is unused.
     */
    public void setPlaybackSpeed(String did, int channel, int playbackSpeed) {
        if (connectionMap == null) return;
        if (connectionMap.containsKey(did)) {
            StreamReader back = connectionMap.get(did);
            if (back == null || !back.isReadRunning) {
                return;
            }
            LogUtil.error(TAG, "setPlaybackSpeedAndClear playbackSpeed:" + playbackSpeed);
            // needSync asks the reader to resynchronise after the speed change.
            back.needSync = true;
            this.playbackSpeed = playbackSpeed;
        }
    }

    private Set<Integer> convertChannels;
    OnMp4ConvertOver mp4ConvertListener;

    private void convertPrvToMp4(String srcPath) {
        if (TextUtils.isEmpty(srcPath)) {
            LogUtil.error("core_", "convertPrv2Mp4 srcPath nullmp4OverListener onFail");
            return;
        }
        // srcPath must contain a dot. Otherwise lastIndexOf returns -1 and substring throws.
        String mp4Path = srcPath.substring(0, srcPath.lastIndexOf(".")) + ".mp4";

        File tempFile = new File(srcPath);
        long size = tempFile.length();
        // Empty files and files of exactly 19 bytes are rejected without conversion.
        if (size == 0 || size == 19) {
            LogUtil.error("core_", "convertPrv2Mp4 mp4OverListener onFail");
            return;
        }

        int register = 1;
        // A zero in array[0] means success, and array[1] is the converter index. That index is
        // kept in convertChannels so it can be removed on failure.
        int[] array = Mp4V2Converter.createFile(register, srcPath, mp4Path, 1, 8000, 0L);
        LogUtil.error("core_", "mp4 array:" + array[0] + "/" + array[1]);
        int index = array[1];
        if (array == null || array[0] != 0) {
            LogUtil.error("core_", "mp4 createFile error:" + array[0]);
            int free = Mp4V2Converter.destroy(index);
            if (convertChannels != null) convertChannels.remove(index);
            if (mp4ConvertListener != null) mp4ConvertListener.onFail();
            LogUtil.error("core_", "mp4 createFile error destroy:" + free);
            return;
        }
        if (convertChannels == null) convertChannels = new HashSet<>();
        convertChannels.add(index);
        Mp4V2Converter.getInstance().setSrcPath(index, srcPath);
        Mp4V2Converter.getInstance().setDesPath(index, mp4Path);
    }

    public void convertToMp4(String srcPath, boolean isEasyCam) {
        if (TextUtils.isEmpty(srcPath)) {
            LogUtil.error("core_", "convertPrv2Mp4 srcPath nullmp4OverListener onFail");
            if (mp4ConvertListener != null) mp4ConvertListener.onFail();
            return;
        }
        String mp4Path = srcPath.substring(0, srcPath.lastIndexOf(".")) + ".mp4";

        File tempFile = new File(srcPath);
        long size = tempFile.length();
        if (size == 0 || size == 19) {
            LogUtil.error("core_", "convertPrv2Mp4 mp4OverListener onFail");
            if (mp4ConvertListener != null) mp4ConvertListener.onFail();
            return;
        }

        int register = 0;
        int[] array;
        // EasyCam sources convert with 16000 as the audio rate, others with 8000.
        if (isEasyCam)
            array = Mp4V2Converter.createFile(register, srcPath, mp4Path, 1, 16000, 0L);
        else
            array = Mp4V2Converter.createFile(register, srcPath, mp4Path, 1, 8000, 0L);
        LogUtil.error("core_", "mp4 array:" + array[0] + "/" + array[1]);
        int index = array[1];
        if (array == null || array[0] != 0) {
            LogUtil.error("core_", "mp4 createFile error:" + array[0]);
            int free = Mp4V2Converter.destroy(index);
            if (convertChannels != null) convertChannels.remove(index);
            if (mp4ConvertListener != null) mp4ConvertListener.onFail();
            if (mp4Stream != null) mp4Stream.onMp4End(false);
            LogUtil.error("core_", "mp4 createFile error destroy:" + free);
            return;
        }
        if (convertChannels == null) convertChannels = new HashSet<>();
        convertChannels.add(index);
        Mp4V2Converter.getInstance().setSrcPath(index, srcPath);
        Mp4V2Converter.getInstance().setDesPath(index, mp4Path);
    }

}
