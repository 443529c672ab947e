package com.welteren.gcd10000.core.device;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.IFileDownloadListener;
import com.welteren.gcd10000.core.P2PInterface.IPCallback;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.OnRecordingListener;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.VideoNode;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.util.LogUtil;
import com.welteren.gcd10000.core.util.RecordFileWriter;
import com.welteren.gcd10000.core.util.StreamRecorder;
import com.p2p.h265_api.HWH265_GetWidth_APIs;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;
import com.p2p.protocol.Protocol_APIs;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev {

    public static final int INVALID_HANDLE = -1;
    private static final String TAG = P2PNewDev.class.getSimpleName();

    private LinkedHashMap<String, DeviceSession> deviceSessions = new LinkedHashMap<String, DeviceSession>();
    private LinkedHashMap<String, IAVListener> avListeners = new LinkedHashMap<String, IAVListener>();

    public ConcurrentHashMap<String, FifoDecodeThread> decodeTasks = new ConcurrentHashMap<>(16);
    public ConcurrentHashMap<String, EasyCamFifoDecoder> audioPlayers = new ConcurrentHashMap<>(16);
    public ConcurrentHashMap<String, StreamReader> connectionMap = new ConcurrentHashMap<>(4);
    public ConcurrentHashMap<String, P2POfflineListener> offlineListeners = new ConcurrentHashMap<>(4);
    public ConcurrentHashMap<String, P2PReadThread> avSenders = new ConcurrentHashMap<>(4);
    private boolean connecting = false;

    private PlayAudioThread audioThread = null;
    private AudioFrameFifo audioBuffer2 = new AudioFrameFifo();

    private int playMode = 0;
    public boolean isRecording = false;
    public String currentDid;
    public int currentChannel;

    public boolean isLive = true;
    public boolean closed = false;
    public boolean paused2 = false;
    private int lastVideoTs, lastAuxTs;

    private BufferedOutputStream pendingRecordStream;
    public String recordPath;
    private BufferedOutputStream recordStream;
    // merged multi-channel recording in progress
    public boolean hasChannelListeners;
    public String currentUid;
    private Map<Integer, StreamRecorder> channelListeners;

    private String cacheDid;
    private int cacheChannel;
    private StreamRecorder cacheRecorder;

    public static final byte DEFAULT_SEARCH_CODE = 2;
    public static final String CONN_SERVER_TYPE = "CONN_SERVER";
    public static final int BUFFER_OVERFLOW_ERROR = -5000;

    private static P2PNewDev instance = null;

    /**
     * The long limits are narrowed to int here.
     */
    public static final int MAX_MEMORY = (int) ConstantsCore.lMaxMemory;
    public static final int MAX_VIDEO_BUFF = (int) ConstantsCore.lMaxVideoBuff;

    BufferedOutputStream localPlayStream;
    OnMp4ConvertOver mp4ConvertListener;
    private OnRecordingListener recordingListener;

    Set<Integer> convertChannels;

    LocalPlaybackReader localPlaybackReader;

    private PlaybackAudioBuffer audioSource;

    private boolean playbackStopRequested;
    private boolean isPaused2;
    private boolean videoInitDone = false;
    private boolean audioInitDone = false;

    public void setMp4ConvertListener(OnMp4ConvertOver listener) {
        mp4ConvertListener = listener;
    }
    public void setRecordingListener(OnRecordingListener listener) {
        this.recordingListener = listener;
    }

    public void clearRecordingListener() {
        this.recordingListener = null;
    }

    public synchronized int checkStatus(String m_did) {
        DeviceSession p2pvo = deviceSessions.get(m_did);
        // An unknown device ID returns BUFFER_OVERFLOW_ERROR (-5000) without touching the native
        // layer.
        if (p2pvo == null)
            return BUFFER_OVERFLOW_ERROR;
        int sessionHandle = p2pvo.handleSession;
        st_PPCS_Session sInfo = p2pvo.ppcsSession;
        int ret = PPCS_APIs.PPCS_Check(sessionHandle, sInfo);
        LogUtil.info("checkStatus_", "did:" + m_did + " session:" + sessionHandle + " ret:" + ret);
        return ret;
    }

    public synchronized int checkStatusWithCallback(String m_did, IPCallback callBack) {
        DeviceSession p2pvo = deviceSessions.get(m_did);
        if (p2pvo == null)
            return BUFFER_OVERFLOW_ERROR;
        int sessionHandle = p2pvo.handleSession;
        st_PPCS_Session sInfo = p2pvo.ppcsSession;
        int ret = PPCS_APIs.PPCS_Check(sessionHandle, sInfo);
        if (callBack != null)
            callBack.onResult(sInfo);
        LogUtil.info("checkStatus_", "did:" + m_did + " session:" + sessionHandle + " ret:" + ret);
        return ret;
    }

    public void registerAVListener(String m_did, int channel, IAVListener listener) {
        String key = m_did + "_" + channel;
        LogUtil.error("core_", "regAVListener" + key + " listener:" + listener);
        // Devices with these prefixes, or whose prefix is in the link list, keep one listener per
        // device ID in this object's map, regardless of channel. All other devices use the
        // session's map keyed "did_channel".
        if (m_did.startsWith("LBCS") || m_did.startsWith("LECS") || m_did.startsWith("GZIOTB")
                || DevicesManage.getInstance().getLinkDidList().contains(getDidPrefix(m_did))) {
            if (avListeners != null) {
                LogUtil.error("core_", "easyCamMonitorListenerMap put " + m_did);
                avListeners.put(m_did, listener);
            }
            return;
        }
        DeviceSession p2pvo = deviceSessions.get(m_did);
        // Listeners for other devices are dropped silently until a session exists for the device
        // ID.
        if (p2pvo == null)
            return;
        ConcurrentHashMap<String, IAVListener> avListeners = p2pvo.avListeners;
        if (!avListeners.containsKey(key)) {
            LogUtil.error("core_", "listenerOne put key:" + key);
            avListeners.put(key, listener);
        } else {
            // containsValue checks every key, so a listener already registered under any channel
            // is not stored again under this one.
            if (!avListeners.containsValue(listener)) {
                LogUtil.error("core_", "listenerOne put key:" + key);
                avListeners.put(key, listener);
            } else {
                LogUtil.error("core_", "listenerOne put exist");
            }
        }
    }

    public void unregisterAVListener(String m_did, int channel, IAVListener listener) {
        String key = m_did + "_" + channel;
        LogUtil.error("core_", "unregAVListener" + key + " listener:" + listener);
        if (m_did.startsWith("LBCS") || m_did.startsWith("LECS") || m_did.startsWith("GZIOTB")
                || DevicesManage.getInstance().getLinkDidList().contains(getDidPrefix(m_did))) {
            if (avListeners != null) {
                LogUtil.error("core_", "easyCamMonitorListenerMap remove " + m_did);
                avListeners.remove(m_did);
            }
            return;
        }
        DeviceSession p2pvo = deviceSessions.get(m_did);
        if (p2pvo == null) {
            LogUtil.error("core_", "unregAVListener p2pvo null");
            return;
        }
        ConcurrentHashMap<String, IAVListener> avListeners = p2pvo.avListeners;
        // Removal happens when the listener is registered under any key, not necessarily under
        // this one.
        if (avListeners.containsKey(key) && avListeners.containsValue(listener)) {
            LogUtil.error("core_", "listenerOne remove key:" + key);
            avListeners.remove(key);
        } else {
            LogUtil.error("core_", "listener remove fail key:" + key + " size:" + avListeners.size());
        }
    }

    public void startRecord(String did, int channel, String filenName, boolean voicePermission) {
        LogUtil.error("core_", "startRecord");
        this.currentDid = did;
        this.currentChannel = channel;
        this.recordPath = filenName;
        this.isRecording = true;
        this.isLive = voicePermission;
    }

    public void startCachedRecord(String did, int channel, String path) {
        this.cacheDid = did;
        this.cacheChannel = channel;
        this.cacheRecorder = new StreamRecorder(path);
    }

    public void stopCachedRecord() {
        // Requires startCachedRecord to have been called first; cacheRecorder is dereferenced
        // without a check.
        String path = cacheRecorder.getFileName();
        cacheRecorder.close();
        cacheDid = "";
        cacheChannel = -1;
        convertPrvToMp4(path);
    }

    public void startMergeRecord(String did, String channelMask, String[] filePath) {
        this.hasChannelListeners = true;
        this.currentDid = did;
        this.currentUid = channelMask;
        if (channelListeners == null)
            channelListeners = new HashMap<>();
        // channelMask is a string of digits. A '1' at position i records channel i into
        // filePath[i], so filePath needs at least as many entries as the mask has characters. A
        // non-digit character throws NumberFormatException.
        for (int i = 0; i < channelMask.length(); i++) {
            String curChanel = channelMask.substring(i, i + 1);
            if (Integer.parseInt(curChanel) == 1) {
                StreamRecorder rm = new StreamRecorder(filePath[i]);
                channelListeners.put(i, rm);
            }
        }
    }

    public void stopMergeRecord() {
        this.hasChannelListeners = false;
        this.currentDid = "";
        // This relies on currentUid still holding the mask from startMergeRecord, and on a
        // recorder existing for every '1' in it.
        for (int i = 0; i < currentUid.length(); i++) {
            String curChanel = currentUid.substring(i, i + 1);
            if (Integer.parseInt(curChanel) == 1) {
                StreamRecorder rm = channelListeners.get(i);
                String path = rm.getFileName();
                rm.close();
                convertPrvToMp4(path);
            }
        }
        currentUid = "";
        channelListeners.clear();
    }

    public void startPlayback(String did, int channel) {
        this.currentDid = did;
        this.currentChannel = channel;
        // Setting paused to true turns on the onVideoInit/onAudioInit path. Resetting the init
        // flags and the size makes the next key frame start a fresh recording.
        this.paused = true;
        this.videoInitDone = false;
        this.audioInitDone = false;
        this.videoWidth = 0;
        this.videoHeight = 0;
    }

    public void stopPlayback() {
        this.currentDid = "";
        this.currentChannel = -1;
        this.paused = false;
        this.videoInitDone = false;
        this.audioInitDone = false;
        this.videoWidth = 0;
        this.videoHeight = 0;
    }

    public boolean stopRecord() {
        LogUtil.error("core_", "stopRecord");
        // While a recording is active and not yet closed, only onFail is reported: the stream is
        // left open, false is returned, and currentDid and recordPath keep their values.
        if (isRecording && !closed && mp4ConvertListener != null) {
            LogUtil.error("core_", "stopRecord mp4OverListener onFail not Prepared");
            isRecording = false;
            mp4ConvertListener.onFail();
            return false;
        }
        LogUtil.error("core_", "stopRecord convertPrv2Mp4");
        isRecording = false;
        RecordFileWriter.closeRecord(recordStream);
        convertToMp4(recordPath, false);
        isLive = true;
        closed = false;
        currentDid = "";
        currentChannel = -1;
        recordPath = "";
        return true;
    }

    public void stopRecordForced() {
        LogUtil.error("core_", "stopRecord");
        // paused2 stays true while the pending stream is closed and converted, and is cleared on
        // both exit paths.
        paused2 = true;
        if (isRecording && !closed && mp4ConvertListener != null) {
            LogUtil.error("core_", "stopRecord mp4OverListener onFail");
            mp4ConvertListener.onFail();
            isRecording = false;
            isLive = true;
            closed = false;
            paused2 = false;
            return;
        }
        // The forced stop closes pendingRecordStream, not recordStream, and converts the file with
        // the forced flag set.
        RecordFileWriter.closeRecord(pendingRecordStream);
        convertToMp4(recordPath, true);

        isRecording = false;
        isLive = true;
        closed = false;
        paused2 = false;
        recordPath = null;
        lastVideoTs = 0;
        lastAuxTs = 0;
    }

    private ConcurrentHashMap<String, IAVListener> avListenersByKey;

    public void registerVideoListener(String m_did, int channel, IAVListener listener) {
        String key = m_did + "_" + channel;
        if (!avListenersByKey.containsKey(key)) {
            avListenersByKey.put(key, listener);
        } else {
            if (!avListenersByKey.containsValue(listener)) {
                avListenersByKey.put(key, listener);
            }
        }
    }

    public void unregisterVideoListener(String m_did, int channel, IAVListener listener) {
        String key = m_did + "_" + channel;
        if (avListenersByKey.containsKey(key) && avListenersByKey.containsValue(listener)) {
            avListenersByKey.remove(key);
        }
    }

    public void startPlaybackThread(String did, String filenName) {
        // A second call while a reader exists is ignored. State is reset before the thread starts
        // so it never sees a stale seek or pause from the last run.
        if (localPlaybackReader == null) {
            playbackStopRequested = false;
            isPaused2 = false;
            audioPlayWanted = false;
            // -1 is the value set when no seek has been requested.
            playbackSeekTime = -1;
            paused3 = false;
            audioSource.clear();
            localPlaybackReader = new LocalPlaybackReader(did, filenName);
            localPlaybackReader.start();
        }
    }

    public void requestPlaybackStop() {
        playbackStopRequested = true;
    }

    /**
     * 0: no playback task, 1: task running and not paused, 2: task exists but paused
     */
    public int getPlaybackState() {
        // The field is read once, so a reader cleared by another thread cannot change the result
        // partway through the checks.
        LocalPlaybackReader reader = localPlaybackReader;
        if (reader == null)
            return 0;
        else if (reader != null && !isPaused2)
            return 1;
        else
            return 2;
    }

    /**
     * 暂停或播放录像
     */
    public void setPlaybackPaused(boolean isPause) {
        isPaused2 = isPause;
    }

    public void setPlaybackPlaying(boolean isPlay) {
        audioPlayWanted = isPlay;
        // Turning audio off also discards the audio already buffered for playback.
        if (!isPlay)
            audioSource.clear();
    }

    public int getFileDuration(String filenName) {
        FileInputStream fis = null;
        FileChannel fc = null;
        int record_duration = -1;
        try {
            fis = new FileInputStream(filenName);
            fc = fis.getChannel();
            long m_fileSize = fc.size();
            // The file starts with a 19-byte header. Each frame is a 28-byte head followed by
            // media_length bytes of payload.
            fis.skip(19);
            byte[] frameHead = new byte[28];
            long fileReadIndex = 19;
            int start_time = 0;
            int last_time = 0;
            while (fileReadIndex < m_fileSize) {
                fis.read(frameHead);
                RealMediaHeader m_realHeader = Protocol_APIs.getLocalPlayHead(frameHead);
                if (m_realHeader == null)
                    break;
                fis.skip(m_realHeader.media_length);
                fileReadIndex += 28;
                fileReadIndex += m_realHeader.media_length;
                // The first key frame fixes the start second, and every later video frame moves
                // the end second. For example, start 100 and last 160 give a 60-second duration.
                if (start_time == 0 && m_realHeader.frametype == 1) {
                    start_time = m_realHeader.tv_sec;
                } else if (m_realHeader.frametype == 1 || m_realHeader.frametype == 2) {
                    last_time = m_realHeader.tv_sec;
                }
            }
            // The value is in whole seconds. It stays -1 if opening or reading throws.
            record_duration = last_time - start_time;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fc != null)
                try {
                    fc.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return record_duration;
    }

    public boolean paused = false;

    public void setPlaybackSeekTime(int time) {

        // Seek requests made before playback starts are logged and dropped.
        if (localPlaybackReader == null) {
            LogUtil.error("test_position", "没有开始回放");

            return;
        }
        playbackSeekTime = time;
    }

    public void setPlaybackSeeking(boolean isSeek) {
        if (localPlaybackReader == null) {
            LogUtil.error("setlocalPlaySeek", "没有开始回放");
            return;
        }
        paused3 = isSeek;
    }

    private boolean audioPlayWanted;
    private int playbackSeekTime;
    private boolean paused3;

    private void writeLocalPlayData(String path, byte[] bytes, int offset, int length) {
        try {
            // The file is opened lazily in append mode on first use. Each write is flushed
            // immediately.
            if (localPlayStream == null) {
                localPlayStream = new BufferedOutputStream(new FileOutputStream(path, true));
            }
            try {
                localPlayStream.write(bytes, offset, length);
                localPlayStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void closeLocalPlayStream() {
        if (localPlayStream != null) {
            try {
                localPlayStream.close();
                // The field is cleared only after a successful close. If close fails, the next
                // write reuses the same stream.
                localPlayStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public ConcurrentHashMap<String, IFileDownloadListener> fileDownloadListeners;

    public void registerFileDownloadListener(String m_did, IFileDownloadListener listener) {
        String key= m_did;
        // There is one download listener per device ID. An existing entry is replaced only by a
        // listener that is not already registered under some device ID.
        if (!fileDownloadListeners.containsKey(key)) {
            fileDownloadListeners.put(key, listener);
        } else {
            if (!fileDownloadListeners.containsValue(listener)) {
                fileDownloadListeners.put(key, listener);
            }
        }
    }

    public void unregisterFileDownloadListener(String m_did,IFileDownloadListener listener) {
        String key = m_did;
        if (fileDownloadListeners.containsKey(key) && fileDownloadListeners.containsValue(listener)) {
            fileDownloadListeners.remove(key);
        }
    }

    /**
     * Wraps the frame in a VideoNode and hands its header, data and length straight to
     * processVideoFrame on the calling thread.
     */
    private void dispatchVideoNode(RealMediaHeader m_realHeader, byte[] mDestBuff, int[] tmp_iReadLength) {
        VideoNode videoNode = new VideoNode(m_realHeader, mDestBuff, tmp_iReadLength[0]);
        processVideoFrame(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
    }

    /**
     * Handle audio frame data.
     */
    private void handleAudioFrame(byte[] mDestBuff, int[] tmp_iReadLength) {
        if (audioBuffer2 == null) {
            audioBuffer2 = new AudioFrameFifo();
        }
        // Each queued audio entry holds a 32-byte frame header followed by the payload, so the
        // stored length is the payload length plus 32.
        audioBuffer2.add(mDestBuff, tmp_iReadLength[0] + 32);
        byte[] audioData = audioBuffer2.poll();
        if (audioData != null) {
            RealMediaHeader stFrameHead = new RealMediaHeader();
            stFrameHead.setData(audioData);
            // Audio is announced to the recording listener only while paused is true, which
            // startPlayback sets. onAudioInit waits until video has been initialised, so the
            // recorder always gets video first.
            if (paused) {
                if (recordingListener != null) {
                    if (!audioInitDone) {
                        if (videoInitDone) {
                            recordingListener.onAudioInit(stFrameHead.codec_id, 1, 8000, 2);
                            audioInitDone = true;
                        }
                    }
                }
            }
            // Strips the 32-byte header. For example, a 352-byte entry gives a 320-byte payload.
            int nAudioDataSize = audioData.length - 32;
            byte[] reAudioData = new byte[1];
            if (reAudioData.length != nAudioDataSize) {
                reAudioData = new byte[nAudioDataSize];
            }
            System.arraycopy(audioData, 32, reAudioData, 0, nAudioDataSize);
            long microsecond;
            // With playMode 1, tv_msec is taken as milliseconds. Otherwise it is treated as a
            // finer unit and divided by 1000. For example, tv_sec 5 with tv_msec 250 in mode 1
            // gives 5,250,000 microseconds; in the other mode, tv_msec 250000 gives the same
            // result.
            if (1 == playMode) {
                long CurrentFramenTime = stFrameHead.tv_msec + stFrameHead.tv_sec * 1000L;
                microsecond = CurrentFramenTime * 1000L;
            } else {
                long CurrentFramenTime = (stFrameHead.tv_msec / 1000) + stFrameHead.tv_sec * 1000L;
                microsecond = CurrentFramenTime * 1000L;

            }
            if (audioInitDone && recordingListener != null) {
                recordingListener.onAudioCallback(stFrameHead.codec_id, 1, 8000, 2, null, reAudioData, nAudioDataSize, microsecond);
            }
        }
    }

    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Parses the frame size from H.264 (78) / H.265 (80) key frames and forwards video frames to the recording listener.
     */
    private void processVideoFrame(RealMediaHeader m_header, byte[] pAVData, int nAVDataSize) {
        int tv_sec = m_header.tv_sec;
        int tv_msec = m_header.tv_msec;
        int frametype = m_header.frametype;
        Integer nsps_buf_offset = 0;
        Integer sps_len = 0;
        int nFrameSize = 0;
        int[] spsTmpByte = new int[3];
        int[] dataSize = new int[2];
        long microsecond;
        // Presentation time in microseconds, using the same playMode rule as the audio path so
        // both streams share one time base.
        if (1 == playMode)
            microsecond = (tv_msec + tv_sec * 1000L) * 1000L;
        else
            microsecond = (tv_msec / 1000 + tv_sec * 1000L) * 1000L;
        int codecId = m_header.codec_id;
        switch (codecId) {
            case 78:
                nFrameSize = m_header.media_length;
                if (nFrameSize > 0) {
                    // Only key frames (frametype 1) carry an SPS, so the frame size is refreshed
                    // only there. Other frames reuse the last parsed size.
                    if (frametype == 1) {
                        int ret = HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize, spsTmpByte, 78);
                        nsps_buf_offset = spsTmpByte[0];
                        sps_len = spsTmpByte[1];
                        // A failed SPS lookup drops the whole key frame, including its callback.
                        if (ret < 0) {
                            return;
                        }
                        Arrays.fill(dataSize, 0);
                        HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(pAVData, sps_len, dataSize, nsps_buf_offset);
                        int nWidth = dataSize[0];
                        int nHeight = dataSize[1];
                        if (nWidth > 0 && nHeight > 0) {
                            videoWidth = nWidth;
                            videoHeight = nHeight;
                        } else {
                            // If the H.264 SPS yields no usable size, 1920x1080 is assumed so that
                            // recording can still start.
                            videoWidth = 1920;
                            videoHeight = 1080;
                        }
                    }

                    if (videoWidth > 0 && videoHeight > 0) {
                        if (paused) {
                            if (recordingListener != null) {
                                if (currentChannel == m_header.channel) {
                                    // onVideoInit fires once per playback session, only on a key
                                    // frame of the selected channel, so the recorder starts on a
                                    // decodable frame.
                                    if (!videoInitDone) {
                                        if (frametype == 1) {
                                            recordingListener.onVideoInit(m_header.codec_id, videoWidth, videoHeight);
                                            videoInitDone = true;
                                        }
                                    }
                                }
                            }
                        }
                        if (videoInitDone && recordingListener != null) {
                            if (currentChannel == m_header.channel) {
                                recordingListener.onVideoCallback(m_header.codec_id, frametype, microsecond, videoWidth, videoHeight, pAVData, nAVDataSize, m_header.frameno, null);
                            }
                        }
                    }
                }
                break;
            case 80:
                if (frametype == 1) {
                    int ret1 = HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize, spsTmpByte, 80);
                    nsps_buf_offset = spsTmpByte[0];
                    sps_len = spsTmpByte[1];
                    if (ret1 < 0) {
                        LogUtil.error("core_", "getSpsInfoFromFrame 265_I Ret:" + ret1);
                        return;
                    }
                    Arrays.fill(dataSize, 0);
                    HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(pAVData, sps_len, dataSize, nsps_buf_offset);
                    // Unlike the H.264 branch, there is no fallback size here. A zero result
                    // leaves both dimensions at 0, and the callbacks below are skipped until a
                    // later key frame parses.
                    videoWidth = dataSize[0];
                    videoHeight = dataSize[1];
                }

                nFrameSize = m_header.media_length;
                // This body runs at most once, because nFrameSize is cleared on entry. It runs not
                // at all when media_length is 0 or negative.
                while (nFrameSize > 0) {
                    nFrameSize = 0;
                    try {
                        if (paused) {
                            if (recordingListener != null) {
                                if (currentChannel == m_header.channel) {
                                    if (!videoInitDone && frametype == 1) {
                                        recordingListener.onVideoInit(m_header.codec_id, videoWidth, videoHeight);
                                        videoInitDone = true;
                                    }
                                }
                            }
                        }

                        if (videoWidth > 0 && videoHeight > 0) {
                            if (videoInitDone && recordingListener != null && currentChannel == m_header.channel) {
                                recordingListener.onVideoCallback(m_header.codec_id, frametype, microsecond,
                                        videoWidth, videoHeight, pAVData, nAVDataSize, m_header.frameno, null);
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions thrown by the listener are logged and swallowed in the H.265
                        // path only.
                        LogUtil.error(TAG, e.toString());
                    }
                }
                break;
        }
    }


    public void onConvertProgress(int index, double progress, String srcPath, String desPath) {
        LogUtil.debug("onProgress_", "index:" + index + " progress:" + progress);
        // Progress for channels not selected for conversion is ignored.
        if (convertChannels == null || !convertChannels.contains(index))
            return;
        if (mp4ConvertListener != null)
            mp4ConvertListener.onProgress((int) progress);
        // Only an exact 100 with both paths present schedules P2PMp4DestroyTask on the shared
        // pool.
        if (progress == 100 && srcPath != null && desPath != null) {
            DevicesManage.getInstance().cachedThreadPool.execute(new P2PMp4DestroyTask(this, index, desPath, srcPath));
        }
    }
}
