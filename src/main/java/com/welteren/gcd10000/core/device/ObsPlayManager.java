/*
 * Plays back cloud-stored recordings on several channels at once. It queries an index server over
 * HTTP for file lists, key frames and calendar days, and runs one download thread per channel;
 * parsed frames then arrive in onStreamData. Each channel's video frames are queued to a
 * DecodeThread, which decodes H.264 or H.265 on a render slot and passes YUV frames to the
 * registered IAVListener objects, while channel 0 audio goes to a shared queue that
 * AudioPlayThread plays through an AudioTrack. A main channel paces the others: a parser running
 * more than two seconds ahead of it, or whose decode queue is full, blocks in waitParse until
 * notifyParse releases it. The same frames can also be copied into per-channel record files that
 * are converted to MP4, or written raw to an export file; startPlay needs fileLists filled first,
 * stopPlay ends a session and releaseStreamParse ends the audio thread.
 */
package com.welteren.gcd10000.core.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Log;

import com.welteren.core.AdpcmCodec;
import com.welteren.core.FfmpegIF;
import com.welteren.core.Mp4V2Converter;
import com.welteren.core.ObsStreamParse;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.obs.MultiObsRetListener;
import com.welteren.gcd10000.core.P2PInterface.obs.ObsMainChannelListener;
import com.welteren.gcd10000.core.P2PInterface.obs.ObsPlayListener;
import com.welteren.gcd10000.core.P2PInterface.obs.ObsRetListener;
import com.welteren.gcd10000.core.audio.obs.ObsDownloadThread;
import com.welteren.gcd10000.core.entity.OBS_FILE;
import com.welteren.gcd10000.core.entity.ObsOkhttpManager;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.VideoNodeByProtocol;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.util.LogUtil;
import com.welteren.gcd10000.core.util.TimeUtil;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.h265_api.HWH265_GetWidth_APIs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Request;

public class ObsPlayManager {
    public static final String TAG = "ObsPlayManager";
    public static final String INDEXES_SERVER_PATH = "/indexes-server";
    public static final String CALENDAR_PATH = "/api/v1/query/calendar";
    public static final String RESOURCE_CHANNEL_PATH = "/api/v1/index/resource-channel";
    public static final String IFRAME_ALL_PATH = "/api/v1/index/iFreamAll";
    public static final int maxMemory = (int) ConstantsCore.lMaxMemory;
    public static final int maxVideoBuff = (int) ConstantsCore.lMaxVideoBuff;
    private static final int MAX_CHANNEL_SIZE = 2000;
    /**
     * Created lazily by getInstance; every caller shares this one manager and all the playback
     * state below.
     */
    private static ObsPlayManager instance = null;
    private OBS_FILE currentFile;
    private RecordVideoBuffer audioPlayThreadRef;
    private BufferedOutputStream fileStream;
    private byte[] pendingData;

    /**
     * Maps a "did_channel" key to its render slot in 0..15, filled by assignLocation and emptied
     * by releaseLocation; a DecodeThread waits for its key here before decoding, and the slot
     * indexes the per-slot decoder flags in ConstantsCore.
     */
    public ConcurrentHashMap<String, Integer> channelLocations = new ConcurrentHashMap<String, Integer>(16);
    /**
     * 分配通道位置
     */
    public ConcurrentHashMap<String, Integer> locationState = new ConcurrentHashMap<String, Integer>(4);
    /**
     * For each channel whose parser is parked in waitParse by onStreamData, holds the time in ms
     * of the frame it is waiting to queue; the main channel checks these entries to decide which
     * parsers to wake.
     */
    public ConcurrentHashMap<Integer, Long> channelTimes = new ConcurrentHashMap<>(4);
    /**
     * One DecodeThread per "did_channel" key, created on the first frame for that key in
     * onStreamData and stopped and removed by releaseLocation.
     */
    public ConcurrentHashMap<String, DecodeThread> decodeThreads = new ConcurrentHashMap<String, DecodeThread>(16);
    /**
     * 注册音视频显示监听
     */
    private ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<>();
    private ObsPlayListener playListener;
    /**
     * True between startPlay and stopPlay; onStreamData drops every frame while it is false, and
     * MainIndexNotifyThread exits once it turns false.
     */
    private boolean playing = false;
    private boolean paused = false;
    private ObsRetListener retListener;
    /**
     * Parser index whose frames skip decoding and are written raw to exportPath; -1 until
     * createConvertStreamParse sets it.
     */
    private int convertIndex = -1;
    private BufferedOutputStream frameFileStream = null;

    private String exportPath = "";
    private String currentDid = "";
    /**
     * Number of channels in the current session; stopPlay and the main-channel searches loop over
     * 0..channelCount-1.
     */
    private int channelCount = 0;
    private ObsDownloadThread currentDownloadThread = null;
    private boolean recording = false;
    public boolean frameMode = false;

    /*------------------ 录像缓存 ----------------------*/
    private ConcurrentHashMap<Integer, RecordVideoBuffer> recordFifos;

    private Map<Integer, String> recordPaths;
    private Map<Integer, BufferedOutputStream> recordStreams;
    private String playbackTag = "";

    /*------------------ 音频 ----------------------*/
    private boolean audioThreadRunning = false;
    private AudioPlayThread audioPlayThread = null;
    private boolean audioTrackStarted = false;
    private AudioTrack audioTrack = null;
    /**
     * Shared audio queue with room for 2400 nodes, filled by onStreamData from channel 0 and
     * drained by AudioPlayThread.
     */
    private ProtocolVideoBuffer audioBuffer = new ProtocolVideoBuffer(2400);
    /**
     * While false, AudioPlayThread consumes audio at its timestamp pace without writing it to the
     * AudioTrack; while true it decodes and plays it.
     */
    public boolean canPlay = false;
    private String streamKey = "";
    private boolean autoStart = true;
    private String lastKey = "";
    /**
     * decodeFrame drops frames whose time in ms is later than this; -1 means no limit, and
     * queryIFrames sets it from minScale through TimeUtil.getDayEndMillis plus 990 ms.
     */
    private long limitTime = -1;
    /**
     * Playback start time in ms, set by queryIFrames and passed to each download thread and to
     * updateMainChannelByTime in startPlay.
     */
    public long searchTime = 0;
    private boolean started = false;
    /*----------------------------*/
    private List<Integer> validChannels = new ArrayList<>();
    /**
     * Indexes that have been notified but not yet taken by a waiter, so a notifyParse that arrives
     * before waitParse still releases the next wait.
     */
    private final Set<Integer> parseNotified = ConcurrentHashMap.newKeySet();
    private Map<Integer, ObsDownloadThread> downloadThreads = new HashMap<>();
    /**
     * Per-channel lists of recording files, which startPlay needs filled before it does anything;
     * the file searches match a time against each file's beginTime and endtime.
     */
    Map<Integer, List<OBS_FILE>> fileLists = new HashMap<>();
    /**
     * Optional per-channel key-frame file; when one is present, its position in the channel's list
     * picks the starting file instead of a time search.
     */
    Map<Integer, OBS_FILE> iFrameFiles = new HashMap<>();
    /**
     * Time in ms of the last frame queued for each channel, used to seed mainShowTime when the
     * main channel first changes.
     */
    private Map<Integer, Long> lastFrameTimes = new HashMap<>();
    /**
     * Set when the main channel's parser blocks on a full decode queue; the main DecodeThread
     * clears it and wakes that parser once its queue falls to five frames or fewer.
     */
    private boolean waitFlag = false;
    /**
     * The channel that paces the others; volatile because parser, decode and notify threads read
     * it while a main-channel update may change it.
     */
    private volatile int mainIndex = 0;
    /**
     * Time in ms of the last main-channel frame seen by onStreamData; while it is 0, sub-channels
     * are not held back by time.
     */
    private volatile long mainShowTime = 0;
    private ObsMainChannelListener mainChannelListener;
    List<Integer> currentIndexes = new ArrayList<>();
    /*---------------- MP4转换 --------------------*/
    OnMp4ConvertOver mp4Listener;
    /**
     * Converter indexes started by convertToMp4 for recordings; onMp4Progress reports only these
     * to mp4Listener.
     */
    Set<Integer> mp4ConvertIndexes;
    private boolean frameWriteDisabled = false;
    /**
     * Becomes true at the first main-channel switch; only that first switch seeds mainShowTime and
     * wakes every parser, and stopPlay sets it back to false.
     */
    private boolean mainChanged = false;

    private ObsPlayManager() {
        super();
    }

    /**
     * Creates the instance on the first call without locking; later calls return the same object.
     */
    public static ObsPlayManager getInstance() {
        if (instance == null) {
            instance = new ObsPlayManager();
        }
        return instance;
    }


    /**
     * Runs once until releaseStreamParse. It resets the render-slot counter and starts the audio
     * thread on the shared pool.
     */
    public void startPlayThread() {
        if (started) {
            return;
        }
        started = true;
        // The render-slot search starts again from slot 0 on each fresh start.
        locationState.put("location", 0);
        if (audioPlayThread == null) {
            audioThreadRunning = true;
            audioPlayThread = new AudioPlayThread();
            DevicesManage.getInstance().cachedThreadPool.execute(audioPlayThread);
        }
    }


    /**
     * Puts the shared parser into multi-channel mode and creates one parser for each channel
     * 0..channelSize-1 with the current streamKey, pairing each with the ParseLock that waitParse
     * and notifyParse synchronise on.
     */
    private void createStreamParsers(int channelSize) {
        ObsStreamParse.getInstance().isMulti = true;
        for (int i = 0; i < channelSize; i++) {
            int[] createRet = ObsStreamParse.getInstance().createStreamParse(i, streamKey);
            LogUtil.error("core_","createStreamParse:"+createRet[0]+":"+createRet[1]);
            ObsStreamParse.getInstance().multiMap.put(i, new ObsStreamParse.ParseLock());
        }
    }

    public void startPlay(String did, int channelSize, ObsPlayListener listener) {
        startPlayThread();
        // streamKey is the second dash-separated part of did, and it must be set before
        // createStreamParsers uses it.
        streamKey = extractStreamKey(did);
        channelCount = channelSize;
        // With no file lists, the method returns after starting the audio thread and setting
        // channelCount, and playing stays false.
        if (fileLists == null || fileLists.size() == 0) {
            return;
        }
        createStreamParsers(channelCount);
        playing = true;
        paused = false;
        this.currentDid = did;
        playListener = listener;
        channelTimes.clear();
        // The starting main channel is chosen before any download thread runs, so the first frames
        // are already paced against it.
        updateMainChannelByTime(searchTime);
        for (int i = 0; i < channelSize; i++) {
            // Each channel gets its render slot before its download thread starts, because that
            // channel's DecodeThread polls channelLocations until the slot exists.
            assignLocation(did, i + "");
            ObsDownloadThread downloadThread = new ObsDownloadThread(fileLists.get(i), i, iFrameFiles.get(i), searchTime);
            // A fileIndex of -1 means the thread found no file to play; only the other channels
            // are added to validChannels, which onChannelDone drains.
            if (downloadThread.fileIndex != -1) {
                validChannels.add(i);
            }
            downloadThreads.put(i, downloadThread);
        }
        if (isAllChannelsPaused()) {
            for (Map.Entry<Integer, ObsDownloadThread> entry : downloadThreads.entrySet()) {
                entry.getValue().paused = true;
            }
        }
        for (Map.Entry<Integer, ObsDownloadThread> entry : downloadThreads.entrySet()) {
            entry.getValue().start();
        }
        // Started last; it checks the main channel's decode queue once a second while playing.
        new MainIndexNotifyThread().start();
    }

    private boolean isAllChannelsPaused() {
        return false;
    }

    public void onChannelDone(int index) {
        try {
            // The index is boxed first, so the channel is removed by value rather than by position
            // in the list.
            validChannels.remove(Integer.valueOf(index));
            // Once no playable channel is left, every download thread is unpaused and woken;
            // notify is called under that thread's own monitor, as Java requires.
            if (validChannels.size() == 0) {
                for (Map.Entry<Integer, ObsDownloadThread> entry : downloadThreads.entrySet()) {
                    entry.getValue().paused = false;
                    ObsDownloadThread thread = entry.getValue();
                    thread.paused = false;
                    synchronized (thread) {
                        thread.notify();
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    public void writeVideoData(byte[] videoData, int length) {

    }


    public void setPaused(boolean isPause) {
        this.paused = isPause;
    }

    public void stopPlay(String did) {
        lastKey = "";
        playing = false;
        waitFlag = false;
        mainChanged = false;
        playListener = null;
        // For each channel the order is: stop the download thread, wake its parser so a thread
        // blocked in waitParse can leave, destroy the parser synchronously, then free the render
        // slot, which also stops the DecodeThread.
        for (int i = 0; i < channelCount; i++) {
            ObsDownloadThread downloadThread = downloadThreads.get(i);
            if (downloadThread != null) {
                downloadThread.running = false;
                downloadThread.parseIndex = -1;
            }
            LogUtil.error("download_4", "obs before notifyParse:" + i);
            notifyParse(i);
            LogUtil.error("download_4", "obs before ObsStreamParse.destroy index:" + i);
            int destroyRet = ObsStreamParse.getInstance().syncDestroy(i);
            LogUtil.error("download_4", "obs end ObsStreamParse.destroy:" + destroyRet);
            channelTimes.clear();
            releaseLocation(did, "" + i);
        }
        // The ParseLock map is cleared only after every parser is destroyed; from then on,
        // waitParse and notifyParse do nothing for any index.
        ObsStreamParse.getInstance().multiMap.clear();
        ObsStreamParse.getInstance().isMulti = false;
        downloadThreads.clear();
        iFrameFiles.clear();
        fileLists.clear();
        validChannels.clear();
        lastFrameTimes.clear();
        // Resetting mainIndex and mainShowTime, together with mainChanged above, lets the next
        // startPlay choose and seed a main channel afresh.
        mainIndex = 0;
        mainShowTime = 0;
        paused = false;
        canPlay = false;
        // The audio thread keeps running; only its queue and timing are reset, so the next session
        // starts with fresh pacing.
        if (audioPlayThread != null) {
            audioBuffer.clear();
            audioPlayThread.resetTiming();
        }
    }

    public void releaseChannel(String channel, String did) {
        // Stops only the single currentDownloadThread and clears the queued frames of this key's
        // DecodeThread without stopping it; the render slot stays assigned.
        String key = did + "_" + channel;
        if (currentDownloadThread != null) {
            currentDownloadThread.running = false;
            currentDownloadThread = null;
        }
        DecodeThread decode = decodeThreads.get(key);
        if (decode != null) {
            decode.frameBuffer.clear();
        }
        if (audioPlayThread != null) {
            audioBuffer.clear();
            audioPlayThread.resetTiming();
        }
    }

    public void releaseStreamParse() {
        ObsStreamParse.release();
        if (audioPlayThread != null) {
            // Clearing audioThreadRunning lets AudioPlayThread leave its loop and stop the
            // AudioTrack; clearing started below lets startPlayThread submit a new audio thread
            // later.
            audioThreadRunning = false;
            audioPlayThread = null;
        }
        started = false;
    }

    /**
     * Formats a millisecond epoch time as hours, minutes and seconds in the device's default time
     * zone; the pacing logs use it.
     */
    public static String formatTime(long mill) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        return simpleDateFormat.format(new Date(mill));
    }

    public void setCanPlay(boolean canPlay) {
        this.canPlay = canPlay;
    }

    public void onStreamData(int index, byte[] datas, int dataSize, int sync_code, int frametype, int frameno, int sec, int mSec, int showTime, int code_id) {
        if (!playing) {
            return;
        }
        LogUtil.info("core_", "obs index" + index + " frametype" + frametype + " frameno" + frameno+" code_id:"+code_id);
        // The length passed on with each frame is dataSize minus 28, while the frame byte array
        // itself is kept whole.
        int nAVDataSize = dataSize - 28;
        //对于导出视频，不做处理，直接存到文件
        if (convertIndex == index) {
            writeFrameToFile(exportPath, datas);
        } else {
            if (134 == frametype) {
                return;
            }
            // code_id 0 maps to codec 78 and code_id 4 to codec 80, the two cases decodeFrame's
            // switch handles; other codes, and audio from channels other than 0, are logged and
            // dropped.
            RealMediaHeader m_realHeader = null;
            // 普通视频播放
            if (code_id == 0) {
                m_realHeader = new RealMediaHeader(frametype, frameno, index,
                        78, sec, mSec, nAVDataSize);
            } else if (4 == code_id) {
                m_realHeader = new RealMediaHeader(frametype, frameno, index,
                        80, sec, mSec, nAVDataSize);
            } else if (2 == code_id && index == 0) {
                // 音频只取第一个通道
                RealMediaHeader header = new RealMediaHeader(frametype, frameno, index, 137, sec, mSec, nAVDataSize);
                // Audio is given codec 137, which AudioPlayThread sends to the G711U decoder;
                // m_realHeader stays null, so this frame is not queued as video below.
                audioBuffer.add(new VideoNodeByProtocol(header, datas, nAVDataSize));
            } else {
                Log.w(TAG, "readStream 无法解码的类型: " + code_id);
                return;
            }

            // A DecodeThread is created and started the first time a key is seen, and it waits for
            // its render slot from assignLocation before decoding.
            String obsPlaybackKey = currentDid + "_" + index;
            DecodeThread decode = decodeThreads.get(obsPlaybackKey);
            if (decode == null) {
                int separatorIndex = obsPlaybackKey.lastIndexOf("_");
                String did = obsPlaybackKey.substring(0, separatorIndex);
                if (playing) {
                    decode = new DecodeThread(obsPlaybackKey, did, index, 800);
                } else {
                    decode = new DecodeThread(obsPlaybackKey, did, index, 60);
                }
                decodeThreads.put(obsPlaybackKey, decode);
                decode.start();
            }
            // Only frames of type 1 or 2 with a non-empty payload are paced and queued.
            if (m_realHeader != null && (dataSize - 28) > 0 && (frametype == 1 || frametype == 2)) {
                // mSec is divided by 1000, so it is read as microseconds: sec 100 with mSec 250000
                // gives 100250 ms.
                long currentFrameTime = (long) sec * 1000 + ((long) mSec / 1000);
                int tmpMainIndex = mainIndex;
                long tmpMainShowTime = mainShowTime;
                long diff = 0;
                // Main channel: each parked sub-channel whose held frame is at most two seconds
                // ahead of this frame is woken, and one further ahead stays parked. A main frame
                // at 10:00:05.000 wakes a channel holding 10:00:06.500 (diff -1500) but not one
                // holding 10:00:08.000 (diff -3000).
                if (index == tmpMainIndex) {
                    Set<Map.Entry<Integer, Long>> entries = channelTimes.entrySet();
                    for (Map.Entry<Integer, Long> entry : entries) {
                        diff = currentFrameTime - entry.getValue();
                        int otherChannel = entry.getKey();
                        if (index != otherChannel) {
                            LogUtil.error("core_", "obs th main diff:" + diff + "main:" + formatTime(currentFrameTime) + " cur:" + formatTime(entry.getValue()) + " index:" + index+" sub:"+entry.getKey());
                            if (diff < -2000) {
                                LogUtil.error("core_", "obs th main still wait index:" + index);
                            } else {
                                LogUtil.error("core_", "obs th main notify index:" + index);
                                notifyParse(otherChannel);
                            }
                        }
                    }
                    // mainShowTime is updated after the wake-ups, so woken sub-channels compare
                    // their frames against this newest main frame.
                    mainShowTime = currentFrameTime;
                } else {
                    // Sub-channel: with the main channel at 10:00:05.000, a frame at 10:00:08.000
                    // (diff -3000) parks this parser until the main channel wakes it, a frame at
                    // 10:00:02.000 (diff 3000) is dropped, and frames within two seconds either
                    // way are queued.
                    if (tmpMainShowTime != 0) {
                        diff = tmpMainShowTime - currentFrameTime;
                        LogUtil.error("core_", "obs th sub diff:" + diff + "main:" + formatTime(tmpMainShowTime) + " cur:" + formatTime(currentFrameTime) + " index:" + index);
                        if (diff < -2000) {
                            LogUtil.error("core_", "obs th sub wait index:" + index);
                            channelTimes.put(index, currentFrameTime);
                            waitParse(index);
                        } else if (diff > 2000) {
                            LogUtil.error("core_", "obs th sub return index:" + index);
                            return;
                        }
                    }
                }
                // Back-pressure: a queue of 15 or more frames parks this parser. For the main
                // channel, waitFlag is set so its DecodeThread wakes it once the queue is down to
                // five; a parked sub-channel is woken by the main channel's time check.
                if (decode.frameBuffer.size() >= 15) {
                    LogUtil.error("core_", "obs th 200 wait index:" + index + " tmpMainIndex:" + tmpMainIndex);
                    //优先主通道
                    if (index == tmpMainIndex) {
                        waitFlag = true;
                    }
                    // The held frame time is recorded before waiting, so the main channel's loop
                    // can find this channel while it is parked.
                    channelTimes.put(index, currentFrameTime);
                    waitParse(index);
                }
                // After the wait the frame is still queued, and the channel is dropped from
                // channelTimes because it is no longer parked.
                lastFrameTimes.put(index, currentFrameTime);
                channelTimes.remove(index);
                decode.frameBuffer.add(new VideoNodeByProtocol(m_realHeader, datas, nAVDataSize));
            }
        }
    }

    /**
     * Routes a frame to the record FIFO of its header channel; channels without a FIFO, such as
     * those beyond the names given to startRecord, are skipped. Both the decode threads and the
     * audio thread call this.
     */
    private void writeRecord(VideoNodeByProtocol node) {
        RecordVideoBuffer fifoRecord = recordFifos.get(node.m_header.channel);
        if (fifoRecord != null) {
            LogUtil.error("record_", "writeRecord2List index:" + node.m_header.channel);
            fifoRecord.add(node);
        }
    }

    private void saveRecordFrame(int index) {
        RecordVideoBuffer fifoRecord = recordFifos.get(index);
        // An empty or missing FIFO costs a 20 ms sleep, which keeps RecordThread from spinning.
        if (fifoRecord == null || fifoRecord.isEmpty()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
        VideoNodeByProtocol node = fifoRecord.poll();
        BufferedOutputStream bos = recordStreams.get(index);
        // The file is opened only by a frame of type 1, so each recording starts on a key frame;
        // frames polled before that one are discarded.
        if (bos == null && node != null) {
            if (1 == node.m_header.frametype) {
                openRecordFile(index, recordPaths.get(index));
            }
        }
        bos = recordStreams.get(index);
        if (bos != null) {
            LogUtil.error("record_", "saveRecord index:" + index);
            writeBytes(bos, node.allData);
        }
    }

    /**
     * 注册渲染通道
     *
     * @param did
     * @param channel
     */
    private synchronized void assignLocation(String did, String channel) {
        String key = did + "_" + channel;
        // A key that already has a slot keeps it. Otherwise the 16 slots are searched circularly
        // from the saved position: with position 14 and slots 14 and 15 taken, it checks 14, 15
        // and then 16 % 16 = 0, takes slot 0 and saves 1. If all 16 are taken, the key gets no
        // slot and its DecodeThread keeps polling.
        if (!channelLocations.containsKey(key)) {
            int nextLocation = locationState.get("location");
            int totalLocation = nextLocation + 16;
            for (int count = nextLocation; count < totalLocation; count++) {
                if (!channelLocations.containsValue(count % 16)) {
                    channelLocations.put(key, count % 16);
                    locationState.put("location", count % 16 + 1);
                    break;
                }
            }
        }
    }

    /**
     * 解除通道id占用
     *
     * @param did
     * @param channel
     */
    private synchronized void releaseLocation(String did, String channel) {
        String key = did + "_" + channel;
        if (channelLocations.containsKey(key)) {
            channelLocations.remove(key);
        }
        // Stopping the DecodeThread ends its loop, after which it deletes the H.265 decoder of its
        // slot and drops its buffers.
        if (decodeThreads.containsKey(key)) {
            decodeThreads.get(key).stopRunning();
            decodeThreads.remove(key);
        }

    }


    /**
     * 注册DID监听
     *
     * @param m_did
     * @param channel
     * @param listener
     */
    public void registerAVListener(String m_did, int channel, IAVListener listener) {
        String key = m_did + "_" + channel;
        // A key not yet present always takes the listener. For a key that is present, the listener
        // replaces the old one only if it is not already registered under some key.
        if (!avListeners.containsKey(key)) {
            avListeners.put(key, listener);
        } else if (!avListeners.containsValue(listener)) {
            avListeners.put(key, listener);
        }
    }

    /**
     * 解注册监听
     *
     * @param m_did
     * @param channel
     * @param listener
     */
    public void unregisterAVListener(String m_did, int channel, IAVListener listener) {
        String key = m_did + "_" + channel;
        // The key is removed if this listener is registered under any key, not only under this
        // one.
        if (avListeners.containsKey(key) && avListeners.containsValue(listener)) {
            avListeners.remove(key);
        }
    }

    /**
     * 按时间段拉取各通道的录像目录
     *
     * @param startTime
     * @param endTime
     * @param deviceId
     * @param stream
     * @param type
     * @param userId
     * @param listener
     */
    public void queryResourceChannel(String startTime, String endTime,
                                     String deviceId, String stream, String type, long userId, MultiObsRetListener listener) {
        // With no server URL nothing is sent, and the listener is never called.
        if (TextUtils.isEmpty(ObsDevice.serverUrl)) {
            return;
        }
        // Times are sent as epoch milliseconds parsed by TimeUtil, with limit=0 and the optional
        // type parameter; OkHttp's enqueue hands the reply to MultiObsRecordCallback on its own
        // thread.
        long startTimeByMills = TimeUtil.parseToMillis(startTime);
        long endTimeByMills = TimeUtil.parseToMillis(endTime);
        String typeParam = "";
        if (!TextUtils.isEmpty(type)) {
            typeParam = "&type=" + type;
        }
        String tmpUrl;
        tmpUrl = ObsDevice.serverUrl +
                INDEXES_SERVER_PATH + RESOURCE_CHANNEL_PATH +
                "?beginTime=" + startTimeByMills +
                "&endTime=" + endTimeByMills +
                "&deviceId=" + deviceId +
                "&stream=" + stream +
                "&limit=0" +
                "&userId=" + userId +
                typeParam;

        LogUtil.error("core_", "day url:" + tmpUrl);
        Request request = new Request.Builder().url(tmpUrl).get().build();
        ObsOkhttpManager.okHttpClient.newCall(request).enqueue(
                new MultiObsRecordCallback(this, listener)
        );
    }

    /**
     * 获取录像关键帧列表
     *
     * @param deviceId
     * @param stream
     * @param type
     * @param searchTime  录像文件的搜索时间
     * @param minScale    时间范围下限
     * @param maxScale    时间范围上限
     * @param userId
     * @param listener
     */
    public void queryIFrames(String deviceId,
                             String stream, String type, String searchTime,
                             String minScale, String maxScale, long userId, ObsRetListener listener) {
        if (TextUtils.isEmpty(ObsDevice.serverUrl)) {
            return;
        }
        // Besides building the request, this sets searchTime, the start point used by startPlay,
        // and limitTime, which stops decoding of later frames.
        long time = TimeUtil.parseToMillis(searchTime);
        long astrictMinTime = TimeUtil.parseToMillis(minScale);
        long astrictMaxTime = TimeUtil.parseToMillis(maxScale);
        this.searchTime = time;
        this.limitTime = TimeUtil.getDayEndMillis(astrictMinTime) + 990L;
        String typeParam = "";
        if (!TextUtils.isEmpty(type)) {
            typeParam = "&type=" + type;
        }
        String tmpUrl;
        tmpUrl = ObsDevice.serverUrl +
                INDEXES_SERVER_PATH +

                IFRAME_ALL_PATH +
                "?time=" + time +

                "&deviceId=" + deviceId +
                "&stream=" + stream +
                "&astrictMinTime=" + astrictMinTime +
                "&astrictMaxTime=" + astrictMaxTime +
                "&userId=" + userId +
                typeParam
        ;
        LogUtil.error("core_", "IFrame requst:" + tmpUrl);

        Request request = new Request.Builder().url(tmpUrl).get().build();
        // ObsFileCallback receives the reply asynchronously.
        ObsOkhttpManager.okHttpClient.newCall(request).enqueue(
                new ObsFileCallback(this, listener)
        );
    }

    public void queryIFrameList(String deviceId,
                                String stream, String type, String searchTime,
                                String minScale, String maxScale, long userId, ObsRetListener listener) {
        if (TextUtils.isEmpty(ObsDevice.serverUrl)) {
            return;
        }
        // Sends the same key-frame query as queryIFrames, but leaves searchTime and limitTime
        // untouched and hands the reply to ObsFileMapCallback.
        long time = TimeUtil.parseToMillis(searchTime);
        long astrictMinTime = TimeUtil.parseToMillis(minScale);
        long astrictMaxTime = TimeUtil.parseToMillis(maxScale);
        String typeParam = "";
        if (!TextUtils.isEmpty(type)) {
            typeParam = "&type=" + type;
        }
        String tmpUrl;
        tmpUrl = ObsDevice.serverUrl +
                INDEXES_SERVER_PATH +

                IFRAME_ALL_PATH +
                "?time=" + time +

                "&deviceId=" + deviceId +
                "&stream=" + stream +
                "&astrictMinTime=" + astrictMinTime +
                "&astrictMaxTime=" + astrictMaxTime +
                "&userId=" + userId +
                typeParam
        ;
        LogUtil.error("core_", "IFrame requst:" + tmpUrl);

        Request request = new Request.Builder().url(tmpUrl).get().build();
        ObsOkhttpManager.okHttpClient.newCall(request).enqueue(
                new ObsFileMapCallback(this, listener)
        );
    }

    public void queryCalendar(String time, String utc,
                              String deviceId, String stream, ObsRetListener listener) {
        if (TextUtils.isEmpty(ObsDevice.serverUrl)) {
            return;
        }
        // time and utc are sent exactly as given, without conversion; MonthInfoCallback also
        // receives time.
        String tmpUrl;
        tmpUrl = ObsDevice.serverUrl +
                INDEXES_SERVER_PATH +
                CALENDAR_PATH +
                "?time=" + time +
                "&utc=" + utc +
                "&deviceId=" + deviceId +
                "&stream=" + stream
        ;
        Request request = new Request.Builder().url(tmpUrl).get().build();
        ObsOkhttpManager.okHttpClient.newCall(request).enqueue(
                new MonthInfoCallback(this, listener, time)
        );
    }

    private int findFileIndex(int index, long timeMill) {
        // Returns the file that covers timeMill, else the first file that begins at or after it,
        // else -1, with inclusive bounds. With files 10:00–10:10 and 10:20–10:30, 10:05 gives 0,
        // 10:15 gives 1 and 10:40 gives -1; a missing or empty list gives -1.
        int firstIndex = -1;
        List<OBS_FILE> tmpList = fileLists.get(index);
        if (tmpList == null || tmpList.size() <= 0) {
            return firstIndex;
        }
        for (int i = 0; i < tmpList.size(); i++) {
            OBS_FILE file = tmpList.get(i);
            if (file.beginTime >= timeMill && firstIndex == -1) {
                firstIndex = i;
            }
            if (file.beginTime <= timeMill && file.endtime >= timeMill) {
                return i;
            }
        }
        return firstIndex;
    }

    private int findFileIndexOrZero(int index, long timeMill) {
        // Same search as findFileIndex, except that when no file covers or follows timeMill it
        // returns 0 instead of -1; in the example above, 10:40 gives 0. Only a missing or empty
        // list gives -1.
        int firstIndex = -1;
        List<OBS_FILE> tmpList = fileLists.get(index);
        if (tmpList == null || tmpList.size() <= 0) {
            return firstIndex;
        }
        for (int i = 0; i < tmpList.size(); i++) {
            OBS_FILE file = tmpList.get(i);
            if (file.beginTime >= timeMill && firstIndex == -1) {
                firstIndex = i;
            }
            if (file.beginTime <= timeMill && file.endtime >= timeMill) {
                return i;
            }
        }
        if (firstIndex == -1) {
            return 0;
        } else {
            return firstIndex;
        }
    }

    private int findIndexOfFile(int index, OBS_FILE desFile) {
        // Finds a file by equal beginTime; a null file or no match gives 0. The channel must have
        // a list in fileLists.
        if (desFile == null) {
            return 0;
        }
        List<OBS_FILE> tmpList = fileLists.get(index);
        for (int i = 0; i < tmpList.size(); i++) {
            OBS_FILE file = tmpList.get(i);
            if (file.beginTime == desFile.beginTime) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 根据有录像的日期列表生成当月每天的标记
     * 0 表示 该日期没有录像数据
     * 1 表示 该日期有录像数据
     *
     * @param list              有录像的日期列表
     * @param searchDayAndMonth 年月字符串，如 2020-08
     */
    public String buildDayMask(List<String> list, String searchDayAndMonth) {
        // A missing or empty list returns null, not an all-zero mask.
        if (list == null || list.size() == 0) {
            return null;
        }
        StringBuilder retStr = new StringBuilder();
        // Year and month are reused exactly as given, so the list must use the same padding:
        // "2020-08" with "2020-08-03" in the list gives a 31-character mask with '1' in third
        // place, while "2020-8" matches nothing.
        String year = searchDayAndMonth.split("-")[0];
        String month = searchDayAndMonth.split("-")[1];
        int yearInt = Integer.parseInt(year);
        int monthInt = Integer.parseInt(month);
        int maxDay = TimeUtil.getDaysOfMonth(yearInt, monthInt);
        for (int i = 0; i < maxDay; i++) {
            String day = String.format(Locale.ENGLISH, "%02d", (i + 1));
            final String timeStr = year + '-' + month + '-' + day;
            if (list.contains(timeStr)) {
                retStr.append("1");
            } else {
                retStr.append("0");
            }
        }
        return retStr.toString();
    }

    /**
     * 销毁掉当前正在使用的StreamParse,然后默认创建下一个待使用的
     */
    public int[] recreateStreamParse(int parseIndex) {
        // -1 means there is no parser to destroy.
        if (parseIndex != -1) {
            ObsStreamParse.destroy(parseIndex);
        }
        // The old channel's queued frames are cleared so they are not decoded together with the
        // new stream; the new parser takes the same index and the current streamKey.
        DecodeThread decode = decodeThreads.get(currentDid + "_" + parseIndex);
        if (decode != null) {
            decode.frameBuffer.clear();
        }
        int[] ret = ObsStreamParse.getInstance().createStreamParse(parseIndex, streamKey);
        return ret;
    }

    /*------------------ OBS设备录像 ---------------------*/

    public void startRecord(String[] fileName, OnMp4ConvertOver listener) {
        // recording must be true before the threads start, or each RecordThread would leave its
        // loop at once; every name in fileName becomes channel i's file, with a 300-node FIFO and
        // its own thread.
        recording = true;
        recordFifos = new ConcurrentHashMap<>();
        recordPaths = new HashMap<>();
        recordStreams = new HashMap<>();
        for (int i = 0; i < fileName.length; i++) {
            RecordVideoBuffer m_fifoRecord = new RecordVideoBuffer(300);
            recordFifos.put(i, m_fifoRecord);
            recordPaths.put(i, fileName[i]);
            RecordThread recordThread = new RecordThread(i);
            recordThread.start();
        }
        setMp4Listener(listener);
    }

    public void stopRecord() {
        // Only clears the flag; each RecordThread sees it on its next pass, then closes its file
        // and starts the MP4 conversion.
        recording = false;
    }


    // 打开录制文件
    private void openRecordFile(int index, String name) {
        // The file is opened for appending and gets ConstantsCore.LOCAL_FILE_HEAD before any
        // frame; on failure no stream is stored, so saveRecordFrame tries again on the next key
        // frame.
        LogUtil.error("record_", "recorePrepare index:" + index + " name:" + name);
        try {
            BufferedOutputStream bos = null;
            //追加数据
            bos = new BufferedOutputStream(new FileOutputStream(name, true));
            bos.write(ConstantsCore.LOCAL_FILE_HEAD);
            bos.flush();
            recordStreams.put(index, bos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeBytes(BufferedOutputStream bos, byte[] bys) {
        // Flushes after every write so the bytes reach the file at once; IO errors are only
        // printed.
        try {
            bos.write(bys);
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 结束录像文件的保存，同时需要对数据进行mp4转换
     */

    private void finishRecord(int index) {
        LogUtil.error("record_", "saveRecordOver index:" + index);
        // Without an open stream, meaning no key frame was ever recorded, nothing is converted and
        // the channel's entries stay in the maps.
        BufferedOutputStream bos = recordStreams.get(index);
        if (bos != null) {
            try {
                // The stream is closed before conversion so the converter reads the complete file.
                bos.close();
                convertToMp4(index, recordPaths.get(index));
                recordStreams.remove(index);
                recordPaths.remove(index);
                recordFifos.remove(index);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将录像文件转换为MP4
     *
     * @param srcPath
     */
    public synchronized void convertToMp4(int createIndex, String srcPath) {
        // The output path swaps the extension: "/x/rec.dat" becomes "/x/rec.mp4".
        String desPath = srcPath.substring(0, srcPath.lastIndexOf(".")) + ".mp4";
        File file = new File(srcPath);
        // File.length is 0 for both an empty file and a missing one, and either case reports
        // failure.
        if (file.length() == 0) {
            if (mp4Listener != null) {
                LogUtil.error("record_", "convertPrv2Mp4 srcPath null");
                mp4Listener.onFail();
            }
            return;
        }
        int[] array = Mp4V2Converter.createFile(createIndex, srcPath, desPath, 1, 8000, 0L);
        LogUtil.error("record_", "mp4 array:" + array[0] + "/" + array[1]);
        // array[0] is the status and array[1] the converter index; on status 0 the index is
        // tracked, so onMp4Progress can report on it and finish it.
        int index = array[1];
        if (array != null && array[0] == 0) {
            if (mp4ConvertIndexes == null) {
                mp4ConvertIndexes = new HashSet<>();
            }
            mp4ConvertIndexes.add(index);
            Mp4V2Converter.getInstance().setSrcPath(index, srcPath);
            Mp4V2Converter.getInstance().setDesPath(index, desPath);
        } else {
            LogUtil.error("record_", "mp4 createFile error:" + array[0]);
            int ret = Mp4V2Converter.destroy(index);
            if (mp4ConvertIndexes != null) {
                mp4ConvertIndexes.remove(index);
            }
            if (mp4Listener != null) {
                mp4Listener.onFail();
            }
            LogUtil.error("core_", "mp4 createFile error destroy:" + ret);
        }
    }

    // --------------------------------------------------------------------
    // 导出视频
    // --------------------------------------------------------------------

    public int createConvertStreamParse(String secretKey, String filePath) {
        // Clearing frameWriteDisabled lets writeFrameToFile write frames again.
        frameWriteDisabled = false;
        // streamKey keeps secretKey for any later parser until startPlay sets it again from a did.
        streamKey = secretKey;
        exportPath = filePath;
        // A new export starts its own file.
        if (frameFileStream != null) {
            try {
                frameFileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            frameFileStream = null;
        }
        // The export parser is created at index 2. Its returned index becomes convertIndex, which
        // routes its frames to writeFrameToFile at filePath.
        int[] ret = ObsStreamParse.getInstance().createStreamParse(Integer.parseInt("2"), secretKey);
        convertIndex = ret[1];
        LogUtil.error("core_", "obsStreamParseConvertIndex:" + convertIndex);
        // Returns the status element of createStreamParse; the index element has gone to
        // convertIndex.
        return ret[0];
    }

    public void writeFrameToFile(String filePath, byte[] frameData) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File file = new File(filePath);
        // The file is created even when frameData is null, because that check comes only after
        // this step.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (frameData == null) {
            return;
        }
        try {
            // The stream opens once per export and writes LOCAL_FILE_HEAD only then; later frames
            // are appended to the same open stream until createConvertStreamParse closes it.
            if (frameFileStream == null) {
                LogUtil.error("core_","writeFrame2File init");
                frameFileStream = new BufferedOutputStream(new FileOutputStream(filePath, true));
                frameFileStream.write(ConstantsCore.LOCAL_FILE_HEAD);
                frameFileStream.flush();
            }
            if (!frameWriteDisabled) {
                frameFileStream.write(frameData);
                frameFileStream.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start the AudioTrack.
     */
    public synchronized boolean startAudioTrack(int frequency, int channelCount, int channelWidth) {
        if (!audioTrackStarted) {
            // channelCount 2 selects stereo and any other value mono; channelWidth 1 selects
            // 16-bit PCM and any other value 8-bit. AudioPlayThread asks for 8000 Hz, mono,
            // 16-bit.
            int audioChannel = channelCount == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int audioFormat = channelWidth == 1 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
            // The track gets exactly the minimum buffer size; an error size returns before any
            // AudioTrack is built.
            int mMinBufSize = AudioTrack.getMinBufferSize(frequency, audioChannel, audioFormat);
            if (mMinBufSize == AudioTrack.ERROR || mMinBufSize == AudioTrack.ERROR_BAD_VALUE) {
                return false;
            }
            try {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, audioChannel, audioFormat, mMinBufSize, AudioTrack.MODE_STREAM);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                return false;
            }
            audioTrack.play();
            audioTrackStarted = true;
        } else {
            // A call while a track is running returns false and leaves that track untouched.
            return false;
        }

        return true;
    }

    /**
     * Stop the AudioTrack.
     */
    public synchronized void stopAudioTrack() {
        // Returns at once if no track was started; otherwise the track is stopped, released and
        // dropped, so startAudioTrack can build a new one.
        if (!audioTrackStarted) {
            return;
        }
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        audioTrackStarted = false;
    }

    /**
     * 音频播放线程
     */
    class AudioPlayThread implements Runnable {
        /**
         * Sizes used by playAudioData: each 320-byte input frame decodes to 640 bytes, and the
         * 5120-byte PCM buffer holds eight decoded frames per write.
         */
        public static final int bufferSize = 5120;
        public static final int frameSize = 320;
        public static final int decodedFrameSize = 640;
        byte[] pcmBuffer = new byte[bufferSize];
        byte[] decodedBuffer = new byte[decodedFrameSize];

        private int[] decodeState;
        private int decodedLength;
        private byte[] inputFrame;
        private int frameCount;
        private int splitOffset;
        private long lastFrameTime;
        /**
         * Timing state for play mode: lastSysTime and sleepTime measure real time between writes,
         * remainTime carries the time the loop has run late, and lastFrameNo detects gaps in frame
         * numbers.
         */
        private long lastSysTime;
        private long remainTime;
        private long timeUsed;
        private int lastFrameNo;
        private long sleepTime;

        ArrayList<byte[]> splitFrames = new ArrayList<>();

        public AudioPlayThread() {
            super();
            this.inputFrame = new byte[1];
            this.decodeState = new int[1];
            this.splitOffset = 0;
            this.lastFrameTime = 0;
            this.lastSysTime = 0;
            this.remainTime = 0;
            this.timeUsed = 0;
            this.lastFrameNo = 0;
            this.sleepTime = 0;
        }

        public void resetTiming() {
            lastFrameTime = 0;
            lastSysTime = 0;
            remainTime = 0;
            timeUsed = 0;
            lastFrameNo = 0;
            sleepTime = 0;
        }

        @Override
        public void run() {
            boolean bFirst = true;
            long frameInterval = 0;
            long tv_sec = 0;
            long tv_msec = 0;
            long currentFrameTime = 0;
            int nAudioDataSize = 0;
            int currentFrameNo = 0;
            byte[] silence = new byte[1];
            // The queue is cleared on start, so anything queued before the thread ran is dropped.
            audioBuffer.clear();
            silence[0] = 0;
            int count = 0;
            while (audioThreadRunning) {
                // With an empty queue the thread sleeps 20 ms for each of the first 100 misses
                // (about two seconds), then 1 s at a time until data returns; the count resets on
                // the next node.
                if (audioBuffer.isEmpty()) {
                    if (count > 100) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    count++;
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // While paused, nodes stay in the queue.
                if (paused) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                count = 0;
                VideoNodeByProtocol audioNode = audioBuffer.poll();
                if (audioNode == null) {
                    continue;
                }
                // The track is created on the first node, at 8000 Hz; each later node tries again
                // until startAudioTrack returns true.
                if (bFirst == true) {
                    boolean trackReady = startAudioTrack(8000, 0, 1);
                    if (trackReady) {
                        bFirst = false;
                        audioTrack.play();
                    }
                }
                RealMediaHeader header = audioNode.m_header;
                tv_sec = header.tv_sec;
                tv_msec = header.tv_msec;
                currentFrameNo = header.frameno;
                // As in onStreamData, tv_msec is divided by 1000 to give milliseconds.
                currentFrameTime = tv_sec * 1000 + tv_msec / 1000;
                frameInterval = currentFrameTime - lastFrameTime;
                // Recording takes every audio node, whether or not it is played.
                if (recording) {
                    writeRecord(audioNode);
                }
                // Not playing: each node is consumed at its timestamp pace by sleeping the gap to
                // the previous node, for example 40 ms for nodes 40 ms apart; gaps over 1000 ms or
                // not positive only reset lastFrameTime.
                if (canPlay == false) {
                    if (frameInterval > 1000 || frameInterval <= 0) {
                        LogUtil.warn("doAudioData2", " auido > 1000");
                        lastFrameTime = currentFrameTime;
                        continue;
                    }
                    try {
                        Thread.sleep(frameInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    lastFrameTime = currentFrameTime;
                } else {
                    LogUtil.warn("doAudioData2", " play start");
                    // A gap in frame numbers or a jump over 1000 ms sets the interval to zero, so
                    // that jump does not offset the late time carried below.
                    if (currentFrameNo != lastFrameNo + 1 || frameInterval > 1000) {
                        frameInterval = 0;
                    }
                    long curSysTime = System.currentTimeMillis();
                    // timeUsed is the real time since the last write minus any sleep; a value over
                    // 1000 ms counts as 40.
                    timeUsed = curSysTime - lastSysTime - sleepTime;
                    lastSysTime = curSysTime;
                    LogUtil.warn("core_", "audio: frameNo:" + header.frameno + "    frameInterval:" + frameInterval + " remainTime:" + remainTime + " timeUsed:" + timeUsed);
                    if (timeUsed > 1000) {
                        timeUsed = 40;
                    }
                    // remainTime carries how late the loop is running: with timeUsed 30,
                    // remainTime 20 and an interval of 40, the total is 50 and 10 carries on. An
                    // interval above the total clears it, and a carry over 1000 ms is dropped.
                    long totalTime = timeUsed + remainTime;
                    if (frameInterval > totalTime) {
                        remainTime = 0;
                    } else {
                        remainTime = totalTime - frameInterval;
                        if (remainTime > 1000) {
                            remainTime = 0;
                        }
                        sleepTime = 0;
                    }
                    nAudioDataSize = audioNode.nAVDataSize;
                    if (inputFrame.length != nAudioDataSize) {
                        inputFrame = new byte[nAudioDataSize];
                    }
                    // The node's own array is handed to playAudioData, which overwrites its start
                    // frame by frame.
                    inputFrame = audioNode.pAVData;
                    playAudioData(137, inputFrame, nAudioDataSize);
                    lastFrameNo = currentFrameNo;
                }
            }
            // Reached only after releaseStreamParse clears audioThreadRunning.
            stopAudioTrack();
            Log.e(TAG, "---ThreadPlayAudio is exit.");
        }

        /**
         * 按帧拆分音频数据，并去掉每帧的头部
         *
         * @return
         */
        private byte[] splitAudio(byte[] inData, int nAudioDataSize) {
            if (!playing) {
                return inData;
            }
            if (nAudioDataSize <= frameSize) {
                return inData;
            }
            splitFrames.clear();
            splitOffset = 0;
            while (splitOffset < nAudioDataSize) {
                byte[] outs = new byte[frameSize];
                System.arraycopy(inData, splitOffset, outs, 0, frameSize);
                splitFrames.add(outs);
                splitOffset += (28 + frameSize);
            }

            frameCount = splitFrames.size();
            byte[] results = new byte[frameCount * frameSize];
            int frameIndex = 0;
            for (byte[] frame : splitFrames) {
                System.arraycopy(frame, 0, results, frameIndex * frameSize, frameSize);
                frameIndex++;
            }
            return results;
        }

        private void playAudioData(int codecId, byte[] audioBytes, int nAudioDataSize) {
            // Only codec 137 (the G711U decoder) and codec 138 (the G711A decoder) are played; any
            // other codec is ignored.
            if ((codecId != 137) && (codecId != 138)) {
                return;
            }
            // The array length replaces the size passed in, and full 320-byte frames are decoded
            // in order while any shorter remainder is skipped. 960 bytes give three frames and
            // 1920 PCM bytes; more than eight frames stop at the 5120-byte buffer.
            nAudioDataSize = audioBytes.length;
            LogUtil.info("core_", "nAudioDataSize:" + nAudioDataSize);
            decodedLength = 0;
            Arrays.fill(decodeState, 0);
            int len = nAudioDataSize / frameSize;
            for (int i = 0; i < len; i++) {
                if (decodedLength >= bufferSize) {
                    break;
                }
                // Each frame is copied to the start of audioBytes, overwriting the node's data,
                // because the decoder is called with that array from offset 0.
                System.arraycopy(audioBytes, i * frameSize, audioBytes, 0, frameSize);
                if (codecId == 138) { // A-Law source.
                    AdpcmCodec.G711A_AudioDecode(decodedBuffer, decodeState, audioBytes, frameSize);
                } else if (codecId == 137) {
                    AdpcmCodec.G711U_AudioDecode(decodedBuffer, decodeState, audioBytes, frameSize);
                }
                System.arraycopy(decodedBuffer, 0, pcmBuffer, decodedLength, decodedFrameSize);
                decodedLength += decodedFrameSize;
            }
            audioTrack.write(pcmBuffer, 0, decodedLength);
        }
    }

    public void onMp4Progress(int index, double progress, String srcPath, String desPath) {
        LogUtil.error("record_", "index:" + index + " progress:" + progress);
        // The converter reports here; ObsDevice's conversions of downloads are handed on.
        ObsDevice.getInstance().onMp4Progress(index, progress, srcPath, desPath);
        // Only indexes started by convertToMp4 report to mp4Listener; at exactly 100, and with
        // both paths known, Mp4DestroyTask runs on the shared pool.
        if (mp4ConvertIndexes != null && mp4ConvertIndexes.contains(index)) {
            if (mp4Listener != null) {
                mp4Listener.onProgress((int) progress);
            }
            if (progress == 100) {
                if (srcPath != null && desPath != null) {
                    DevicesManage.getInstance().cachedThreadPool.execute(new Mp4DestroyTask(this, index, desPath, srcPath));
                }
            }
        }
    }

    public void setMp4Listener(OnMp4ConvertOver mp4OverListener) {
        this.mp4Listener = mp4OverListener;
    }

    /**
     * 取did中以"-"分隔的第二段
     *
     * @param did
     */
    public static final String extractStreamKey(String did) {
        // Needs more than two parts: "a-b-c" gives "b", while "a-b" or a did without dashes gives
        // a single space.
        String[] array = did.split("-");
        if (array != null && array.length > 2) {
            return array[1];
        }
        return " ";
    }

    class RecordThread extends Thread {

        private int recordIndex;

        public RecordThread(int index) {
            recordIndex = index;
            LogUtil.error("record_", "RecordThread create index:" + index);
        }

        @Override
        public void run() {
            super.run();
            // Frames still in the FIFO when recording turns false are not written before
            // finishRecord closes the file.
            while (recording) {
                saveRecordFrame(recordIndex);
            }
            //结束时关闭写入流并转换为mp4
            LogUtil.error("record_", "RecordThread end index:" + recordIndex);
            finishRecord(recordIndex);
        }
    }

    private void collectIFrameIndexes(long curMill) {
        // Appends one starting file index per channel to currentIndexes: the key-frame file's
        // position when one is known, otherwise findFileIndex at curMill.
        List<Integer> curIndexes = new ArrayList<>();
        for (int i = 0; i < channelCount; i++) {
            OBS_FILE tmpIFrameFile = iFrameFiles.get(i);
            if (tmpIFrameFile == null) {
                int curIndex = findFileIndex(i, curMill);
                currentIndexes.add(curIndex);
            } else {
                int curIndex = findIndexOfFile(i, tmpIFrameFile);
                currentIndexes.add(curIndex);
            }
        }
    }

    public void setMainChannelListener(ObsMainChannelListener listener) {
        this.mainChannelListener = listener;
    }


    public void updateMainChannel(int parseIndex, long curMill) {
        // Only the parser of the current main channel can trigger a switch.
        if (parseIndex != mainIndex) {
            return;
        }
        List<Integer> curIndexes = new ArrayList<>();
        // findFileIndex is used here, so a channel with no file at or after curMill takes no part.
        for (int i = 0; i < channelCount; i++) {
            int curIndex = findFileIndex(i, curMill);
            curIndexes.add(curIndex);
        }
        Map<Integer, OBS_FILE> compareMap = new HashMap<>();
        for (int i = 0; i < curIndexes.size(); i++) {
            int index = curIndexes.get(i);
            if (index != -1) {
                compareMap.put(i, fileLists.get(i).get(index));
            } else {
                compareMap.put(i, null);
            }
        }
        int tmpIndex = -1;
        long smallestInterval = 0;
        OBS_FILE file = compareMap.get(mainIndex);
        // Nothing changes while the main channel's file still covers curMill.
        if (file != null) {
            if (file.beginTime <= curMill && file.endtime >= curMill) {
                LogUtil.error("obs_", "getMainIndex no need change");
                return;
            }
        }
        // Otherwise the channel whose file begins closest to curMill wins, and on a tie the first
        // entry seen keeps the lead. At 10:15, a file from 10:12 (3 minutes away) beats one from
        // 10:20 (5 minutes away).
        for (Map.Entry<Integer, OBS_FILE> entry : compareMap.entrySet()) {
            if (entry.getValue() != null) {
                OBS_FILE obs_file = entry.getValue();
                if (tmpIndex == -1) {
                    smallestInterval = Math.abs(obs_file.beginTime - curMill);
                    tmpIndex = entry.getKey();
                } else {
                    if (Math.abs(obs_file.beginTime - curMill) < smallestInterval) {
                        smallestInterval = Math.abs(obs_file.beginTime - curMill);
                        tmpIndex = entry.getKey();
                    }
                }
            }
        }
        if (tmpIndex != -1) {
            LogUtil.error("obs_", "obs th change pre mainIndex:" + mainIndex + " curMain:" + tmpIndex);
            mainIndex = tmpIndex;
            if (mainChannelListener != null) {
                mainChannelListener.onChannelChange(mainIndex);
            }
            // Only the first switch seeds mainShowTime from the new channel's last queued frame
            // and wakes every parser; if that channel has no time yet, the caught exception leaves
            // mainShowTime as it was. Later switches only change mainIndex and inform the
            // listener.
            if (!mainChanged) {
                try {
                    mainShowTime = lastFrameTimes.get(tmpIndex);
                } catch (Exception e) {

                }
                waitFlag = false;
                for (int i = 0; i < channelCount; i++) {
                    notifyParse(i);
                }
            }
            mainChanged = true;
        }
    }

    public void updateMainChannelByTime(long curMill) {
        // Unlike updateMainChannel, this runs for any caller and finds each channel's file by its
        // key-frame file when one is known, otherwise by findFileIndexOrZero, so a channel whose
        // files all end before curMill still competes with its first file.
        List<Integer> curIndexes = new ArrayList<>();
        for (int i = 0; i < channelCount; i++) {
            int curIndex;
            OBS_FILE iFrame = iFrameFiles.get(i);
            if (iFrame != null) {
                curIndex = findIndexOfFile(i, iFrame);
            } else {
                curIndex = findFileIndexOrZero(i, curMill);
            }
            LogUtil.error("obs_", "obs getMainIndex curChannel:" + i + " curIndex:" + curIndex);
            curIndexes.add(curIndex);
        }
        Map<Integer, OBS_FILE> compareMap = new HashMap<>();
        for (int i = 0; i < curIndexes.size(); i++) {
            int index = curIndexes.get(i);
            if (index != -1) {
                compareMap.put(i, fileLists.get(i).get(index));
            } else {
                compareMap.put(i, null);
            }
        }
        int tmpIndex = -1;
        long smallestInterval = 0;
        OBS_FILE file = compareMap.get(mainIndex);
        if (file != null) {
            if (file.beginTime <= curMill && file.endtime >= curMill) {
                LogUtil.error("obs_", "getMainIndex no need change");
                return;
            }
        }
        for (Map.Entry<Integer, OBS_FILE> entry : compareMap.entrySet()) {
            if (entry.getValue() != null) {
                OBS_FILE obs_file = entry.getValue();
                if (tmpIndex == -1) {
                    smallestInterval = Math.abs(obs_file.beginTime - curMill);
                    tmpIndex = entry.getKey();
                } else {
                    if (Math.abs(obs_file.beginTime - curMill) < smallestInterval) {
                        smallestInterval = Math.abs(obs_file.beginTime - curMill);
                        tmpIndex = entry.getKey();
                    }
                }
            }
        }
        if (tmpIndex != -1) {
            LogUtil.error("obs_", "obs th change pre mainIndex:" + mainIndex + " curMain:" + tmpIndex);
            mainIndex = tmpIndex;
            if (mainChannelListener != null) {
                mainChannelListener.onChannelChange(mainIndex);
            }
            // As in updateMainChannel, only the first switch after stopPlay seeds mainShowTime and
            // wakes the parsers.
            if (!mainChanged) {
                try {
                    mainShowTime = lastFrameTimes.get(tmpIndex);
                } catch (Exception e) {

                }
                waitFlag = false;
                for (int i = 0; i < channelCount; i++) {
                    notifyParse(i);
                }
            }
            mainChanged = true;
        }
    }


    private void waitParse(int index) {
        // Blocks the calling thread until notifyParse has been called for this index, and the loop
        // also absorbs spurious wake-ups. Without a ParseLock, such as after stopPlay clears the
        // map, it returns at once.
        ObsStreamParse.ParseLock parse = ObsStreamParse.getInstance().multiMap.get(index);
        if (parse != null) {
            try {
                synchronized (parse) {
                    // A notifyParse that came before this wait has left its index in
                    // parseNotified, so it is not lost.
                    while (!parseNotified.remove(index)) {
                        parse.wait();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting surfaces to the caller as an unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }

    private void notifyParse(int index) {
        // Marks the index and wakes one waiter under the same lock that waitParse holds; a mark
        // set while no one is waiting is taken by the next waitParse.
        ObsStreamParse.ParseLock parse = ObsStreamParse.getInstance().multiMap.get(index);
        if (parse != null) {
            synchronized (parse) {
                parseNotified.add(index);
                parse.notify();
            }
        }

    }

    private void notifyDownloadThread(int index) {
        // Wakes the channel's download thread only if it is paused; the channel must have an entry
        // in downloadThreads.
        ObsDownloadThread thread = downloadThreads.get(index);
        if (thread.paused) {
            synchronized (thread) {
                thread.notify();
            }
        }
    }

    @Deprecated
    private void switchMainIndex(int index) {
        ObsStreamParse.ParseLock parse = ObsStreamParse.getInstance().multiMap.get(index);
        if (parse != null) {
            synchronized (parse) {
                mainIndex = index;
                parse.notify();
            }
        }

    }

    private void notifyAllParse() {
        Map<Integer, ObsStreamParse.ParseLock> multiMap = ObsStreamParse.getInstance().multiMap;
        for (Map.Entry<Integer, ObsStreamParse.ParseLock> entry : multiMap.entrySet()) {
            synchronized (entry) {
                entry.getValue().notify();
            }
        }
    }

    private void notifyIfMainChanged(int newIndex) {
        if (newIndex != mainIndex) {
            notifyParse(newIndex);
        }
    }

    /**
     * Per-channel consumer: it polls its own queue, decodes each frame on its render slot, paces
     * output by frame timestamps and hands the YUV frames to listeners.
     */
    class DecodeThread extends Thread {
        private static final int DEFAULT_INT = 0;
        private static final byte DEFAULT_BYTE = 0;
        /**
         * Filled by onStreamData on the parser's thread and polled here; its size drives the
         * back-pressure at 15 frames and the main-channel wake-up at five.
         */
        private ProtocolVideoBuffer frameBuffer;
        private int[] spsInfo;
        private int[] spsInfoBuffer = new int[3];
        private IAVListener listener;
        private IAVListener listenerSub;
        private int channel;
        private int frameSec;
        private int frameMsec;
        private int mediaLength;
        private byte[] yuvBuffer = new byte[0];
        private int yuvSize;
        private Integer spsOffset = 0;
        private Integer spsLength = 0;
        private Integer spsExtra = 0;
        private boolean needIFrame = false;
        private int ffmpegRet = -1;
        private int decodeRet;
        private String key;
        private String did;
        private int playRate = 0;
        private int frameType;
        private long lastTime;
        private long rateStartTime;
        private long byteCount;
        private long timeSpan;
        private long lastDecodeTime = 0;
        private long decodeTime = 0;
        private int renderDelay;
        private int sleepTime = 0;
        private int delayAdjust = 0;
        private int expectedDelay = 0;
        private long frameTimeMs = 0;
        private long lastFrameTime = 0;
        private int lastFrameNo = 0;
        private int[] spsSize = new int[2];
        private int videoWidth = 0;
        private int videoHeight = 0;
        private int lastWidth = 0;
        private int lastHeight = 0;
        private int locationIndex;
        private int remainLength;
        private String channelStr;
        private String subKey;
        private String key3;
        private IAVListener listenerThree;
        boolean running = false;
        /**
         * Counts consecutive failed H.264 decodes; a successful decode resets it.
         */
        private int decodeFailCount = 0;

        public DecodeThread(String key, String did, int channel, int maxFrame) {
            spsInfo = new int[4];
            frameBuffer = new ProtocolVideoBuffer(maxFrame);
            this.key = new String(key);

            this.did = new String(did);
            this.channel = channel;
            // key3 here and subKey (did_10000, set in run) are listener keys that receive the
            // frames of every channel of this did, alongside the channel's own key.
            this.key3 = did + "_10003";
            markRunning();
        }

        @Override
        public void run() {
            boolean isFirstLoad = true;
            boolean isNotDecode = true;
            // 等待分配渲染通道位置
            while (ObsPlayManager.this.channelLocations.get(key) == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            locationIndex = ObsPlayManager.this.channelLocations.get(key);
            channelStr = String.valueOf(locationIndex);
            subKey = did + "_10000";

            // playRate is measured from this point in windows of one second or more.
            rateStartTime = System.currentTimeMillis();
            byteCount = 0;
            while (running) {
                try {
                    if (frameBuffer.isEmpty()) {
                        Thread.sleep(20);
                        continue;
                    }
                    // Start-up: frames are discarded until the first type-1 frame, which calls
                    // playListener.onPlay and is decoded at once; steady decoding then begins only
                    // when at least five frames are queued.
                    if (isFirstLoad) {
                        if (isNotDecode) {
                            VideoNodeByProtocol videoNode = frameBuffer.poll();
                            if (videoNode.m_header.frametype == 1) {
                                if (playListener != null) {
                                    playListener.onPlay();
                                }
                                decodeFrame(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
                                isNotDecode = false;
                            }
                            continue;
                        }
                        if (frameBuffer.size() < 5) {
                            Thread.sleep(20);
                            continue;
                        }
                        isFirstLoad = false;
                    }
                    // For the main channel, a queue down to five frames or fewer while waitFlag is
                    // set wakes its parked parser once. While paused, frames stay queued.
                    if (ObsPlayManager.this.playing) {
                        if (frameBuffer.size() < 200) {
                            if (frameBuffer.size() <= 5 && this.channel == mainIndex) {
                                if (waitFlag) {
                                    waitFlag = false;
                                    LogUtil.error("core_", "obs th notify 30 main index:" + channel);
                                    notifyParse(channel);
                                }
                            }
                        }
                        if (paused) {
                            Thread.sleep(200);
                            continue;
                        }
                    }
                    VideoNodeByProtocol videoNode = frameBuffer.poll();
                    if (videoNode != null) {
                        if (recording) {
                            writeRecord(videoNode);
                        }
                        decodeFrame(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            releaseDecoder();
            release();
        }


        public void markRunning() {
            this.running = true;
        }

        public void stopRunning() {
            this.running = false;
        }

        public void release() {
            frameBuffer.clear();
            frameBuffer = null;
            yuvBuffer = null;
        }

        private void releaseDecoder() {
            // A slot flag of -1 means no H.265 decoder exists; the flag goes back to -1 only when
            // delete returns 0.
            if (locationIndex < 0) {
                Log.e("ReleaseDecode", " key=" + key + " m_location=" + locationIndex);
                return;
            }
            if (ConstantsCore.m_nInitH265DecoderMore[locationIndex] == -1) {
                return;
            }
            int h265Release = HWH265_APIs.delete(locationIndex);
            if (h265Release == 0) {
                ConstantsCore.m_nInitH265DecoderMore[locationIndex] = -1;
                Log.e(TAG, "销毁H265解码器：" + key + "  " + locationIndex);
            }
        }

        private void decodeFrame(RealMediaHeader m_header, byte[] pAVData, int nAVDataSize) {
            frameSec = m_header.tv_sec;
            frameMsec = m_header.tv_msec;
            // Milliseconds come from seconds and microseconds as elsewhere; frames later than
            // limitTime are dropped before any decoding.
            frameTimeMs = frameSec * 1000L + frameMsec / 1000L;
            // --------------------------------------------------------------------
            // 判断当前时间是否被限制
            // --------------------------------------------------------------------
            if (limitTime != -1) {
                if (frameTimeMs > limitTime) {
                    LogUtil.info("core_", "other day not play");
                    return;
                }
            }
            // playRate is in KB/s over windows of at least one second: 512000 bytes over 1000 ms
            // gives 500. The frame that closes a window is not counted.
            lastTime = System.currentTimeMillis();
            timeSpan = lastTime - rateStartTime;
            if (timeSpan >= 1000) {
                playRate = (int) (byteCount * 1000L / 1024L / timeSpan);
                rateStartTime = lastTime;
                byteCount = 0;
            } else {
                byteCount += nAVDataSize;
            }
            frameType = m_header.frametype;
            switch (m_header.codec_id) {
                case 78:        // CODEC_ID_VENC_H264
                    // After a failure, needIFrame drops frames until a type-1 frame arrives.
                    if (this.needIFrame) {
                        if (frameType != 1) {//1表示I帧
                            return;
                        }
                        this.needIFrame = false;
                    }
                    // --------------------------------------------------------------------
                    // 解码
                    // --------------------------------------------------------------------
                    this.mediaLength = m_header.media_length;
                    if (mediaLength <= 0) {
                        return;
                    }
                    try {
                        if (frameType == 1) {
                            // On a type-1 frame, the SPS position and length are found and then
                            // parsed for width and height.
                            int ret = HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize, spsInfoBuffer, 78);
                            this.spsOffset = spsInfoBuffer[0];
                            this.spsLength = spsInfoBuffer[1];
                            this.spsExtra = spsInfoBuffer[2];

                            if (ret >= 0) {
                                Arrays.fill(spsSize, 0);
                                HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(pAVData, spsLength, spsSize, spsOffset);
                                this.videoWidth = this.spsSize[0];
                                this.videoHeight = this.spsSize[1];
                            }
                            if (this.lastFrameTime == 0) {
                                lastDecodeTime = System.currentTimeMillis();
                            }
                            // If the SPS gives no size, 1920x1080 is used; a size below 352x288
                            // falls back to the last accepted size, which is 0x0 before any, and
                            // such a frame is then skipped below.
                            if (this.videoWidth <= 0 || this.videoHeight <= 0) {
                                videoWidth = 1920;
                                videoHeight = 1080;
                            }
                            if (videoWidth < 352 || videoHeight < 288) {
                                videoWidth = lastWidth;
                                videoHeight = lastHeight;
                            }
                            lastWidth = videoWidth;
                            lastHeight = videoHeight;
                        }
                        // A frame number that does not follow the last one skips every frame until
                        // the next type-1 frame, because lastFrameNo is not advanced; lastFrameNo
                        // 0 means nothing has been decoded yet.
                        if (m_header.frameno != this.lastFrameNo + 1 && this.lastFrameNo != 0) {
                            LogUtil.warn("core_", "丢帧或窜帧后从I帧开始解码m_nLastFrameNo:" + lastFrameNo
                                    + "cur frameno:" + m_header.frameno
                                    + "frametype:" + m_header.frametype + "key:" + key);
                            if (frameType != 1) {
                                return;
                            }
                        }

                        if (videoWidth <= 0 || videoHeight <= 0) {
                            return;
                        }
                        // One and a half bytes per pixel: 1920x1080 needs 1920*1080*3/2 = 3110400
                        // bytes, and the buffer is reallocated only when that size changes.
                        this.yuvSize = videoWidth * videoHeight * 3 / 2;
                        if (this.yuvBuffer.length != this.yuvSize) {
                            this.yuvBuffer = new byte[this.yuvSize];
                        }
                        this.ffmpegRet = FfmpegIF.DecodingNewYUVWithStringChannel(channelStr, this.yuvBuffer, this.yuvSize, pAVData,
                                this.mediaLength, spsInfo);

                        // A result of 0 or less waits for the next type-1 frame; from the fifth
                        // failure in a row on, each failure also releases and reinitialises this
                        // slot's H.264 decoder, until a success resets the count.
                        if (this.ffmpegRet <= 0) {
                            this.mediaLength = 0;
                            this.needIFrame = true;
                            // 连续解码失败时重建解码器
                            if (++this.decodeFailCount >= 5) {
                                FfmpegIF.DecodeReleaseWithStringChannel(channelStr);
                                ConstantsCore.m_nInitH264DecoderMore[locationIndex] = FfmpegIF.DecodeInitWithStringChannel(channelStr, 640, 360, 28);
                            }
                            return;
                        }
                        this.decodeFailCount = 0;
                        // The size reported by the decoder overrides the size taken from the SPS.
                        if (videoWidth != this.spsInfo[0] || videoHeight != this.spsInfo[1]) {
                            this.videoWidth = this.spsInfo[0];
                            this.videoHeight = this.spsInfo[1];
                        }
                        decodeTime = System.currentTimeMillis();
                        // Pacing: the wanted delay is the timestamp gap, but 40 ms when that gap
                        // is not positive, is over 1000 ms or the frame is the first, and 0 after
                        // a gap in frame numbers.
                        if (this.lastFrameTime != 0) {
                            expectedDelay = (int) (frameTimeMs - this.lastFrameTime);
                        }
                        if (expectedDelay <= 0) {
                            expectedDelay = 40;
                        }

                        if (this.lastFrameTime == 0 || expectedDelay > 1000) {
                            expectedDelay = 40;
                        }
                        if (m_header.frameno != lastFrameNo + 1) {
                            expectedDelay = 0;
                            delayAdjust = 0;
                        }
                        lastFrameNo = m_header.frameno;
                        lastFrameTime = frameTimeMs;
                        // renderDelay is the real time since the previous decode minus the time
                        // slept; a value over 1000 counts as 40.
                        renderDelay = (int) (decodeTime - lastDecodeTime - sleepTime);
                        if (renderDelay > 1000) {
                            renderDelay = 40;
                        }
                        lastDecodeTime = System.currentTimeMillis();
                        // The thread sleeps off any shortfall, or carries an overrun forward.
                        // Wanting 40 with 25 spent and no carry sleeps 15; 55 spent instead
                        // carries 15, and a next frame wanting 40 with 20 spent then sleeps 5.
                        if (expectedDelay > (renderDelay + delayAdjust)) {
                            sleepTime = expectedDelay - renderDelay - delayAdjust;
                            Thread.sleep(sleepTime);
                            delayAdjust = 0;
                        } else {
                            delayAdjust = renderDelay + delayAdjust - expectedDelay;
                            sleepTime = 0;
                            if (delayAdjust > 1000) {
                                delayAdjust = 0;
                            }
                        }
                        this.notifyFrame(did, channel, pAVData, this.mediaLength, frameType, videoWidth, videoHeight,
                                0, 78, frameSec
                                , (byte) 0, this.playRate, this.yuvBuffer);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString(), e);
                    }
                    break;
                case 80:        // CODEC_ID_VENC_H265
                    // Until this slot has a decoder, only type-1 frames get through, because the
                    // decoder is created from the size in the first key frame's SPS.
                    if (ConstantsCore.m_nInitH265DecoderMore[locationIndex] == -1) {
                        if (frameType != 0x01) {
                            Log.e(TAG, "clear not I frame data key=" + this.key + ",framteType=" + frameType);
                            //不是I帧,把包抛弃掉
                            break;
                        }
                    }
                    if (this.needIFrame) {
                        if (frameType != 1) {//1表示I帧
                            break;
                        }
                        this.needIFrame = false;
                    }
                    if (frameType == 1) {
                        HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize, spsInfoBuffer, 80);
                        this.spsOffset = spsInfoBuffer[0];
                        this.spsLength = spsInfoBuffer[1];
                        this.spsExtra = spsInfoBuffer[2];
                        Arrays.fill(spsSize, 0);
                        HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(
                                pAVData, spsLength, spsSize, spsOffset);
                        // The decoder is created once per slot and rebuilt when a key frame
                        // reports a different size.
                        if (ConstantsCore.m_nInitH265DecoderMore[locationIndex] == -1) {
                            ConstantsCore.m_nInitH265DecoderMore[locationIndex] = HWH265_APIs.createWithChannel(locationIndex, spsSize[0], spsSize[1]);
                            videoWidth = spsSize[0];
                            videoHeight = spsSize[1];
                        } else if (spsSize[0] != videoWidth || spsSize[1] != videoHeight) {
                            // 分辨率变化时重建解码器
                            HWH265_APIs.delete(locationIndex);
                            ConstantsCore.m_nInitH265DecoderMore[locationIndex] = -1;
                            ConstantsCore.m_nInitH265DecoderMore[locationIndex] = HWH265_APIs.createWithChannel(locationIndex, spsSize[0], spsSize[1]);
                            videoWidth = spsSize[0];
                            videoHeight = spsSize[1];
                        }
                        if (this.lastFrameTime == 0) {
                            lastDecodeTime = System.currentTimeMillis();
                        }
                    }
                    if (m_header.frameno != this.lastFrameNo + 1 && this.lastFrameNo != 0) {
                        LogUtil.warn("core_", "丢帧或窜帧后从I帧开始解码m_nLastFrameNo:" + lastFrameNo
                                + "cur frameno:" + m_header.frameno
                                + "frametype:" + m_header.frametype
                                + "key:" + key);
                        if (frameType != 1) {
                            break;
                        }
                    }
                    // --------------------------------------------------------------------
                    // 解码
                    // --------------------------------------------------------------------
                    this.remainLength = m_header.media_length;
                    // The loop body runs once: the whole frame is decoded in one call, and
                    // remainLength is then set to 0.
                    while (this.remainLength > 0) {
                        try {
                            if (this.videoWidth <= 0 || this.videoHeight <= 0) {
                                return;
                            }
                            this.yuvSize = videoWidth * videoHeight * 3 / 2;
                            if (this.yuvBuffer.length != this.yuvSize) {
                                this.yuvBuffer = new byte[this.yuvSize];
                            }
                            this.decodeRet = HWH265_APIs.decodeAU(locationIndex, pAVData,
                                    remainLength, this.yuvBuffer, this.yuvSize, this.spsInfo);
                            // A failed decode waits for the next type-1 frame; unlike the H.264
                            // branch, this branch does not rebuild the decoder.
                            if (this.decodeRet <= 0) {
                                this.remainLength = 0;
                                Log.e("test_decode", "retH265 no decode data");
                                this.needIFrame = true;
                                return;
                            }
                            if (this.spsInfo[0] > 0) {
                                if (videoWidth != this.spsInfo[0] || videoHeight != this.spsInfo[1]) {
                                    Log.e(TAG, "bmp width and height,change=" + spsInfo[1]);
                                    videoWidth = this.spsInfo[0];
                                    videoHeight = this.spsInfo[1];
                                }
                            }

                            decodeTime = System.currentTimeMillis();
                            if (this.lastFrameTime != 0) {
                                expectedDelay = (int) (frameTimeMs - this.lastFrameTime);
                            }
                            if (expectedDelay <= 0) {
                                expectedDelay = 40;
                            }

                            if (this.lastFrameTime == 0 || expectedDelay > 1000) {
                                expectedDelay = 40;
                            }
                            if (m_header.getFrameno() != this.lastFrameNo + 1) {
                                expectedDelay = 0;
                                delayAdjust = 0;
                            }
                            lastFrameNo = m_header.getFrameno();
                            lastFrameTime = frameTimeMs;
                            renderDelay = (int) (decodeTime - lastDecodeTime - sleepTime);
                            if (renderDelay > 1000) {
                                renderDelay = 40;
                            }
                            lastDecodeTime = decodeTime;
                            if (expectedDelay > (renderDelay + delayAdjust)) {
                                sleepTime = expectedDelay - renderDelay - delayAdjust;
                                Thread.sleep(sleepTime);
                                delayAdjust = 0;
                            } else {
                                delayAdjust = renderDelay + delayAdjust - expectedDelay;
                                sleepTime = 0;
                                if (delayAdjust > 1000) {
                                    delayAdjust = 0;
                                }
                            }
                            this.notifyFrame(did, channel, pAVData, this.remainLength, frameType, this.videoWidth, this.videoHeight,
                                    0, 80, frameSec
                                    , (byte) 0, this.playRate, this.yuvBuffer);
                        } catch (Exception e) {
                            Log.e(TAG, e.toString(), e);
                        }
                        this.remainLength = 0;
                    }
                    break;
                // Frames with any other codec id are ignored.
                default:
                    break;
            }
        }


        /**
         * 渲染逻辑
         *
         * @param did
         * @param channel
         * @param datas
         * @param nAVDataSize
         * @param iAVFlag
         * @param bmpWidth
         * @param bmpHeight
         * @param fps
         * @param codec_id
         * @param in_iMsec
         * @param cPositionId
         * @param codeRate
         * @param yuvDatas
         */
        public void notifyFrame(String did, int channel, byte[] datas, int nAVDataSize, int iAVFlag,
                                int bmpWidth, int bmpHeight, int fps, int codec_id,
                                int in_iMsec, byte cPositionId, int codeRate, byte[] yuvDatas) {
            // Each frame goes to up to three listeners: this channel's key, did_10000 and
            // did_10003. Each gets the time and then the YUV buffer tagged with this channel's
            // key; that buffer belongs to the thread and is reused by the next decode.
            this.listener = ObsPlayManager.this.avListeners.get(key);
            if (listener != null) {
                this.listener.updateMoreDataAVInfoDate(
                        did, channel, in_iMsec, cPositionId);
                this.listener.updateMoreYUVFrame(
                        did, channel, yuvDatas, bmpWidth, bmpHeight, codeRate, key);
            } else {
                LogUtil.error("obs_", "listener null");
            }
            this.listenerSub = ObsPlayManager.this.avListeners.get(subKey);
            if (listenerSub != null) {
                this.listenerSub.updateMoreDataAVInfoDate(
                        did, channel, in_iMsec, cPositionId);
                this.listenerSub.updateMoreYUVFrame(
                        did, channel, yuvDatas, bmpWidth, bmpHeight, codeRate, key);
            }
            this.listenerThree = ObsPlayManager.this.avListeners.get(key3);
            if (listenerThree != null) {
                this.listenerThree.updateMoreDataAVInfoDate(
                        did, channel, in_iMsec, cPositionId);
                this.listenerThree.updateMoreYUVFrame(
                        did, channel, yuvDatas, bmpWidth, bmpHeight, codeRate, key);

            } else {
                LogUtil.info("obs_", "listenerThree null channel:" + channel);
            }
        }
    }

    class MainIndexNotifyThread extends Thread {
        public void release() {
        }

        @Override
        public void run() {
            super.run();
            // Once a second while playing, if the main channel's decode queue holds five frames or
            // fewer, its download thread is woken if paused; the thread ends at the first check
            // after playing turns false.
            while (ObsPlayManager.this.playing) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                String obsPlaybackKey = currentDid + "_" + mainIndex;
                DecodeThread decode = decodeThreads.get(obsPlaybackKey);
                if (decode != null) {
                    if (decode.frameBuffer.size() <= 5) {
                        LogUtil.error("core_", "obs th NotifyMainThread index:" + mainIndex);
                        notifyDownloadThread(mainIndex);
                    }
                }
            }
        }
    }
}
