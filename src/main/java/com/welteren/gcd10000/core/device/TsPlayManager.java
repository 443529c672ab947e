/*
 * Receives audio and video frames from a TS playback source in readStream and queues them in one
 * DecodeThread per playback key. The thread paces and decodes H264 video through FfmpegIF or H265
 * video through HWH265_APIs into YUV, sends the result to the registered IAVListeners, and moves
 * audio frames into m_fifoAudio, which AudioPlayThread decodes and writes to an AudioTrack. While
 * isRecording is set, frames are also written, each behind a 28-byte header, to a record file that
 * convertPrv2Mp4 hands to Mp4V2Converter; progress comes back through onMp4ConvertProgress. A
 * second path queues TS files for TsReaderThread to parse, and readStreamByRecord writes frames
 * into tsCloudRecordPath. startPlayback must run before the first readStream, because addLocation
 * unboxes the "location" counter it stores.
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
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.OnTsConvert;
import com.welteren.gcd10000.core.P2PInterface.OnTsParseListener;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.TsNode;
import com.welteren.gcd10000.core.entity.VideoNodeByProtocol;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.util.LogUtil;
import com.welteren.gcd10000.core.util.RecordFileWriter;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.h265_api.HWH265_GetWidth_APIs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * obs视频管理类
 */
public class TsPlayManager {
    public final static String TAG = "TsPlayManager";
    /**
     * Created lazily by getInstance and shared by every caller; all state below belongs to this
     * one instance.
     */
    private static TsPlayManager obsManager = null;
    /**
     * Capacity given to each DecodeThread's frame queue when readStream creates it.
     */
    public final static int MAX_FIFO_SIZE = 800;
    /**
     * Once a decode queue holds this many frames, DecodeThread asks tsListener to stop parsing
     * until the queue drops below it again.
     */
    public final static int MAX_CACHE_SIZE = 600;
    public final static int MIN_CACHE_SIZE = 120;
    /**
     * Maps a "did_channel" key to a decoder slot from 0 to 15; the slot indexes the ConstantsCore
     * decoder tables and names the FfmpegIF and HWH265 channel.
     */
    public ConcurrentHashMap<String, Integer> m_locationList = new ConcurrentHashMap<String, Integer>(16);
    /**
     * Holds one entry, "location": the slot that addLocation tries first. It has no entry until
     * startPlayback puts 0 there.
     */
    public ConcurrentHashMap<String, Integer> m_locations = new ConcurrentHashMap<String, Integer>(4);
    /*<KEY, DecodeThread>*/
    public ConcurrentHashMap<String, DecodeThread> m_fifoMap = new ConcurrentHashMap<String, DecodeThread>(16);
    /**
     * Listeners keyed by "did_channel"; notifyFrame looks up both the decode key and the thread's
     * did_10000 playback key.
     */
    private ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<String, IAVListener>();

    // ts文件回放
    private OnTsParseListener tsListener;
    private boolean isPlaybackPauseByUser = false;  // 是否是用户操作暂停
    /**
     * Set by addLocation to "did_0" on every readStream call, and used to find the active
     * DecodeThread in m_fifoMap.
     */
    private String tsPlaybackKey = "";
    /**
     * Only ever "0"; parsed into the channel field of each RealMediaHeader and of the
     * DecodeThread.
     */
    private String obsChannel = "0";

    private boolean isRecording = false;  // 是否正在录像
    private String recordFileName = "";
    public boolean isRecordPrepare = false;  // 是否正在录像准备(已发送i帧了)

    private BufferedOutputStream easyCamRecordBuffer;


    /**
     * Loop flag for AudioPlayThread; releasePlayback clears it so the thread leaves its loop and
     * releases the AudioTrack.
     */
    private boolean audioThreadRun = false;
    /**
     * Future of the running AudioPlayThread. Non-null means a thread was started, which stops
     * initAudioThread from starting a second one.
     */
    private Future<?> audioThread = null;
    /**
     * True while audioTrack is created and playing; initAudioDev and deinitAudioDev both check it
     * under the instance lock.
     */
    private boolean audioTrackInit = false;
    private AudioTrack audioTrack = null;
    /**
     * Audio frames handed over by DecodeThread and consumed by AudioPlayThread; created with a
     * size argument of 10.
     */
    private ProtocolVideoBuffer m_fifoAudio = new ProtocolVideoBuffer(10);
    // 声音控制
    public boolean audioPlayControl = false;
    /**
     * Sample rate used to open the AudioTrack and passed to Mp4V2Converter.createFile; only 8000
     * or 16000 are taken from incoming frames.
     */
    private int mSampleRate = 8000;

    /**
     * stopPlayback clears this, so frames that arrive after a stop do not create a new
     * DecodeThread.
     */
    public boolean enableDecodeThread = true;

    public static TsPlayManager getInstance() {
        if (obsManager == null) {
            obsManager = new TsPlayManager();
        }
        return obsManager;
    }

    private TsPlayManager() {
    }

    /**
     * Resets the slot counter to 0 and clears the pause and record flags. It does not touch
     * existing decode threads or listeners.
     */
    public void startPlayback() {
        m_locations.put("location", 0);
        isPlaybackPauseByUser = false;
        isRecording = false;
        isRecordPrepare = false;
    }

    /**
     * 初始化音频解码线程
     */
    private void initAudioThread(int nSampleRate) {
        // Starts the audio thread only once. Later sample-rate changes go through
        // restartAudioPlayBySample instead.
        if (audioThread == null) {
            mSampleRate = nSampleRate;
            audioThreadRun = true;
            audioThread = DevicesManage.getInstance().cachedThreadPool.submit(new AudioPlayThread());
        }
    }

    /**
     * 停止播放
     */
    public void stopPlayback(String did, String channel) {
        // Cleared before the thread is removed, so a readStream call that races the stop finds no
        // thread and does not create a new one.
        enableDecodeThread = false;
        // Playback always runs under channel "0" (see readStream's addLocation).
        deleteLocation(did, "0");
        // Drops queued audio so the audio thread does not play leftovers from the stopped stream.
        m_fifoAudio.clear();
    }

    /**
     * 释放资源
     */
    public void releasePlayback() {
        // Does nothing when no audio thread was started. Otherwise it blocks the caller until
        // AudioPlayThread has left its loop and released the AudioTrack.
        if (audioThread != null) {
            audioThreadRun = false;
            try {
                // The old thread ends before a later playback can set the run flag again.
                audioThread.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            audioThread = null;
        }
    }

    /**
     * Does nothing if no audio thread exists, because initAudioThread will open the track at the
     * new rate when it first starts.
     */
    private void restartAudioPlayBySample(){
        if (audioThread != null) {
            // The old thread ends, releasing its AudioTrack, before the new one opens its own.
            releasePlayback();
            // Clears audio queued at the old rate before the new thread starts reading.
            m_fifoAudio.clear();
            audioThreadRun = true;
            audioThread = DevicesManage.getInstance().cachedThreadPool.submit(new AudioPlayThread());

        }
    }
    /**
     * 拖动滚动条
     */
    public void playbackSeek() {
        // Seeking discards queued frames and sets waitKeyFrame, because P frames after a jump
        // depend on frames that were never decoded.
        String mfirstDecodeKey = tsPlaybackKey;
        if (m_fifoMap.containsKey(mfirstDecodeKey)) {
            DecodeThread decodeThread = m_fifoMap.get(mfirstDecodeKey);
            decodeThread.frameFifo.clear();
            decodeThread.waitKeyFrame = true;
        }
        // Queued audio is also from before the seek point, so it is cleared too.
        m_fifoAudio.clear();
    }

    /**
     * Read by both the decode loop and the audio loop. While set, neither one takes frames off its
     * queue.
     */
    public void playbackPause(boolean userPause) {
        isPlaybackPauseByUser = userPause;
    }

    /**
     * 音频开关
     */
    public void audioControl(boolean isAudioUse) {
        audioPlayControl = isAudioUse;
    }

    /**
     * 读取通道数据
     */
    public void readStream(byte[] datas, int nAVDataSize, String did, int nChannel, long timestamp, long timeStamp_s, int frameno, int iAVFlag, int codeRate, int nSampleRate) {
        // Assigns or reuses a decoder slot for "did_0" and makes it the current playback key,
        // whatever nChannel is.
        addLocation(did, "0");
        // Builds seconds and microseconds from a millisecond total: timestamp 1500 plus
        // timeStamp_s 2000 gives 3500 ms, so tv_sec is 3 and tv_msec is 500 × 1000 = 500000.
        timestamp += timeStamp_s;
        int tv_sec = (int) (timestamp / 1000);
        int tv_msec = ((int) (timestamp - timestamp / 1000 * 1000)) * 1000;
        // Only 8000 or 16000 start or adjust audio; any other rate leaves the audio thread as it
        // is.
        if (8000 == nSampleRate || 16000 == nSampleRate) {
            initAudioThread(nSampleRate);
            // initAudioThread already stores the rate when it starts a thread, so this branch only
            // fires when a running thread was opened at a different rate.
            if (nSampleRate != mSampleRate) {
                LogUtil.error("core_", "audio sample:" + nSampleRate);
                mSampleRate = nSampleRate;
                restartAudioPlayBySample();
            }
        }
        // Each frame gets a RealMediaHeader with the frame type, the frame number, channel 0, the
        // codeRate argument and the derived time.
        RealMediaHeader m_realHeader = new RealMediaHeader(iAVFlag, frameno, Integer.parseInt(obsChannel), codeRate, tv_sec, tv_msec, nAVDataSize);
        // 1:I帧, 2:P帧, 8:音频帧
        if (1 == iAVFlag || 2 == iAVFlag || 8 == iAVFlag) {
            // Frame types other than 1, 2 and 8 are dropped before they reach the decode thread.
            DecodeThread thread = m_fifoMap.get(tsPlaybackKey);
            // The thread is created on the first frame for the key and kept in m_fifoMap so that
            // later frames, playbackSeek and deleteLocation find the same instance.
            if (thread == null && enableDecodeThread) {
                thread = new DecodeThread(tsPlaybackKey, did, Integer.parseInt(obsChannel), MAX_FIFO_SIZE);
                /**将实例加入map中进行统一管理**/
                m_fifoMap.put(tsPlaybackKey, thread);
                thread.start();
            }
            // Frames with no payload are not queued. Frames are also dropped when decoding is
            // disabled and no thread exists.
            if (nAVDataSize > 0 && thread != null) {
                thread.frameFifo.add(new VideoNodeByProtocol(m_realHeader, datas, nAVDataSize, 1));
            }
        }
    }

    /**
     * 增加摄像机视频播放管理
     */
    private synchronized void addLocation(String did, String channel) {
        // Keys have the form "did_channel"; readStream always passes "0" as the channel.
        String key = did + "_" + channel;
        tsPlaybackKey = key;
        obsChannel = "0";
        // Searches at most 16 slots, starting at the counter and wrapping with % 16; the first
        // unused slot goes to the key and the counter moves past it. For example, with the counter
        // at 15 and slots 15 and 0 taken, i reaches 17, so the key gets slot 1 and the counter
        // becomes 2. If all 16 slots are taken, the key gets none.
        if (!m_locationList.containsKey(key)) {
            int count = m_locations.get("location") + 16;
            int i = m_locations.get("location");
            for (; i < count; ) {
                if (!m_locationList.containsValue(i % 16)) {
                    m_locationList.put(key, i % 16);
                    m_locations.put("location", (i % 16) + 1);
                    break;
                }
                i++;
            }
        }
    }

    /**
     * 删除 m_location
     */
    private synchronized void deleteLocation(String did, String channel) {
        // Frees the slot, then stops the thread. The thread's run loop ends on its next pass and
        // releases its H265 decoder and buffers itself.
        String key = did + "_" + channel;
        if (m_locationList.containsKey(key)) {
            m_locationList.remove(key);
        }
        DecodeThread thread;
        if (m_fifoMap.containsKey(key)) {
            thread = m_fifoMap.get(key);
            thread.disable();
            m_fifoMap.remove(key);
        }
    }

    /**
     * Stores the listener when the key is new. For an existing key it replaces the old listener
     * only if this listener object is not already stored under any key.
     */
    public void regAVListener(String m_did, int channel, IAVListener listener) {
        String key = m_did + "_" + channel;
        if (!avListeners.containsKey(key)) {
            avListeners.put(key, listener);
        } else if (!avListeners.containsValue(listener)) {//如果key存在，但value不同
            avListeners.put(key, listener);
        }
    }


    /**
     * Removes listeners for every key, not just for one device.
     */
    public void unregAVListener() {
        if (avListeners != null) {
            avListeners.clear();
        }
    }

    /**
     * Returns true only when this call created and started the track. It returns false when a
     * track already exists or creation failed. chn == 1 selects stereo and anything else mono;
     * audio_bit == 1 selects 16-bit and anything else 8-bit. AudioPlayThread passes 0 and 1, which
     * gives mono 16-bit.
     */
    public synchronized boolean initAudioDev(int sampleRate, int chn, int audio_bit) {
        if (false == audioTrackInit) {
            LogUtil.error("core_", "initAudioDev start");
            int channelConfig = (chn == 1) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int audioFormat = (audio_bit == 1) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
            // The track is created with exactly the minimum buffer size that AudioTrack reports
            // for this format.
            int mMinBufSize = AudioTrack.getMinBufferSize(sampleRate,
                    channelConfig, audioFormat);
            if (mMinBufSize == AudioTrack.ERROR_BAD_VALUE || mMinBufSize == AudioTrack.ERROR) {
                return false;
            }
            try {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, mMinBufSize, AudioTrack.MODE_STREAM);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }
            audioTrack.play();
            audioTrackInit = true;
            LogUtil.error("core_", "initAudioDev stop");
            return true;
        }
        return false;
    }

    /**
     * Stops and releases the track and clears the flag, so the next initAudioDev call builds a
     * fresh track.
     */
    public synchronized void deinitAudioDev() {
        if (audioTrackInit) {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
            audioTrackInit = false;
        }
    }

    /**
     * ts回调时间监听
     */
    public void setTsListener(OnTsParseListener listener) {
        tsListener = listener;
    }

    // 开始录像
    public void startRecord(String record) {
        isRecording = true;
        recordFileName = record;
    }

    /**
     * 录像结束
     */
    public void stopRecord() {
        isRecording = false;
        if (isRecordPrepare) {
            RecordFileWriter.closeRecord(easyCamRecordBuffer);
            isRecordPrepare = false;
            // 转码mp4
            convertPrv2Mp4(recordFileName);
        }
    }

    /**
     * 转码成mp4
     * 源文件PRV格式，目标MP4格式
     */
    public void convertPrv2Mp4(String srcPath) {
        // Replaces the text after the last dot with "mp4": "/a/rec.prv" becomes "/a/rec.mp4". A
        // path with no dot gives index -1, and substring then throws.
        int index = srcPath.lastIndexOf(".");
        String desPath = srcPath.substring(0, index) + ".mp4";
        File srcFile = new File(srcPath);
        // File.length() returns 0 both for an empty file and for a missing one; in either case the
        // listener is told the conversion failed.
        if (srcFile.length() == 0) {
            if (mp4OverListener != null) {
                mp4OverListener.onFail();
            }
            return;
        }
        // The returned array holds a status in element 0, where 0 means success, and a conversion
        // index in element 1. That index is used for destroy and for matching progress callbacks.
        int[] array = Mp4V2Converter.createFile(0/*m_hWnd*/, srcPath, desPath, 1/*nMediaType*/, mSampleRate, 0/*hBitmap*/);
        LogUtil.error("core_", "mp4 array:" + array[0] + "/" + array[1]);
        int createIndex = array[1];
        if (array == null || array[0] != 0) {
            LogUtil.error("core_", "mp4 createFile error:" + array[0]);
            int destroyRet = Mp4V2Converter.destroy(createIndex);
            if (mp4ConvertIndexSet != null) {
                mp4ConvertIndexSet.remove(createIndex);
            }
            if (mp4OverListener != null) {
                mp4OverListener.onFail();
            }
            LogUtil.error("core_", "mp4 createFile error destroy:" + destroyRet);
            return;
        }

        // Only indexes in this set are acted on by onMp4ConvertProgress, so callbacks from
        // conversions started elsewhere are ignored.
        if (mp4ConvertIndexSet == null) {
            mp4ConvertIndexSet = new HashSet<Integer>();
        }
        mp4ConvertIndexSet.add(createIndex);
        Mp4V2Converter.getInstance().setSrcPath(createIndex, srcPath);
        Mp4V2Converter.getInstance().setDesPath(createIndex, desPath);
    }

    /**
     * Created on the first successful createFile. Entries are only removed on the createFile error
     * path.
     */
    Set<Integer> mp4ConvertIndexSet;

    /**
     * mp4转码进度回调
     */
    public void onMp4ConvertProgress(int index, double progress, String srcPath, String desPath) {
        // Callbacks for indexes not started here are logged and ignored. Progress is truncated to
        // an int before it reaches the listener.
        LogUtil.warn("onProgress_", "index:" + index + " progress:" + progress);
        if (mp4ConvertIndexSet == null || !mp4ConvertIndexSet.contains(index)) {
            return;
        }
        if (mp4OverListener != null) {
            mp4OverListener.onProgress((int) progress);
        }
        // Only a value of exactly 100 finishes the conversion. Mp4ConvertTask runs on the shared
        // pool and receives desPath before srcPath.
        if (progress == 100) {
            if (srcPath == null || desPath == null) {
                return;
            }
            DevicesManage.getInstance().cachedThreadPool.execute(new Mp4ConvertTask(this, index, desPath, srcPath));
        }
    }

    /**
     * Gets onFail from convertPrv2Mp4 and onProgress from onMp4ConvertProgress; stopRecordConvert
     * replaces it.
     */
    OnMp4ConvertOver mp4OverListener;

    public void setMp4OverListener(OnMp4ConvertOver listener) {
        mp4OverListener = listener;
    }

    private TsReaderThread mTsReaderThread;
    private String tsCloudRecordPath;
    private int audioFrameNo;
    private int videoFrameNo;
    private OnTsConvert convertListener;
    private BufferedOutputStream bufferedOutputStream;

    public void startRecordConvert(String prvPath, OnTsConvert onTsConvert) {
        mTsReaderThread = new TsReaderThread();
        mTsReaderThread.start();
        audioFrameNo = 0;
        videoFrameNo = 0;
        easyLastTimeShow = 0;
        easyTimeShow = 0;
        easyLastAudioTimeShow = 0;
        easyAudioTimeShow = 0;
        tsCloudRecordPath = prvPath;
        convertListener = onTsConvert;
        isRecording = true;
    }

    /**
     * The reader thread ends after the file it is parsing. The listener is set before
     * convertPrv2Mp4 so that its fail or progress callbacks reach this caller.
     */
    public void stopRecordConvert(OnMp4ConvertOver mp4ConvertOver) {
        mTsReaderThread.running = false;
        isRecording = false;
        isRecordPrepare = false;
        TsPlayManager.getInstance().setMp4OverListener(mp4ConvertOver);
        RecordFileWriter.closeRecord(easyCamRecordBuffer);
        convertPrv2Mp4(tsCloudRecordPath);
    }

    /**
     * Requires startRecordConvert first; mTsReaderThread is only created there.
     */
    public void addRecordConvertFile(TsNode filePath) {
        mTsReaderThread.nodeQueue.add(filePath);
    }


    /**
     * Parses queued TS files one at a time on its own thread until running is cleared.
     */
    class TsReaderThread extends Thread {
        private TsNodeBuffer nodeQueue;
        public boolean running = false;

        public TsReaderThread() {
            LogUtil.error("ts_", "TsReaderThread create");
            nodeQueue = new TsNodeBuffer();
            running = true;
        }

        @Override
        public void run() {
            super.run();
            while (running) {
                // An empty queue is checked again after one second, so a newly added file can wait
                // up to a second before parsing starts.
                if (nodeQueue.isEmpty()) {
                    try {
                        sleep(1000);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                TsNode tsNode = nodeQueue.poll();
                if (tsNode != null && !TextUtils.isEmpty(tsNode.filePath)) {
                    LogUtil.error("ts_", "parseTSByRecord:" + tsNode.filePath);
                    // Parsing uses the fixed device id "did" and channel 0. convertSuccess is
                    // reported whatever value ret has.
                    int ret = FfmpegIF.parseTSByRecord("did", 0, tsNode.filePath, tsNode.timeMills);
                    if (convertListener != null) {
                        convertListener.convertSuccess(tsNode.filePath);
                    }
                    LogUtil.error("ts_", "parseTSByRecord ret:" + ret);
                }
            }
            LogUtil.error("ts_", "TsReaderThread stop");
        }
    }

    /**
     * 录像TS回调写入
     */
    public void readStreamByRecord(byte[] datas, int nAVDataSize, String did, int nChannel, long timestamp, long timeStamp_s,
                                   int frameno, int iAVFlag, int codeRate, int nSampleRate) {
        int payloadSize = nAVDataSize - 28;
        // Same millisecond-to-seconds/microseconds split as in readStream.
        timestamp += timeStamp_s;
        int tv_sec = (int) (timestamp / 1000);
        int tv_msec = ((int) (timestamp - timestamp / 1000 * 1000)) * 1000;
        // Counts video frames (types 1 and 2) and audio frames (type 8) separately.
        if (1 == iAVFlag || 2 == iAVFlag) {
            videoFrameNo++;
        }
        if (8 == iAVFlag) {
            audioFrameNo++;
        }
        // Unlike readStream, this never starts the audio thread; it only restarts one that already
        // runs at another rate.
        if (8000 == nSampleRate || 16000 == nSampleRate) {
            if (nSampleRate != mSampleRate) {
                mSampleRate = nSampleRate;
                restartAudioPlayBySample();
            }
        }
        // 1:I帧, 2:P帧, 8:音频帧
        RealMediaHeader m_realHeader = new RealMediaHeader(iAVFlag, frameno, Integer.parseInt(obsChannel), codeRate, tv_sec, tv_msec, nAVDataSize);
        VideoNodeByProtocol videoNode = new VideoNodeByProtocol(m_realHeader, datas, nAVDataSize, 1);
        if (isRecording) {
            if (!isRecordPrepare && 1 == iAVFlag) {
                isRecordPrepare = true;
                easyCamRecordBuffer = RecordFileWriter.openRecordFile(tsCloudRecordPath);
            }
            if (isRecordPrepare) {
                // Turns the header back into milliseconds: tv_sec 3 and tv_msec 500000 give 3500
                // ms.
                long currentMark_ms = videoNode.m_header.tv_msec / 1000;
                long currentTime_ms = videoNode.m_header.tv_sec * 1000L + currentMark_ms;
                int mediaType = videoNode.m_header.codec_id;
                // Video runs on a 90 kHz clock: the first frame gets 90000 and each later one adds
                // the millisecond gap × 90. A frame 40 ms later gets 90000 + 3600 = 93600. Codec
                // 78 uses type argument 0 in the header.
                if (78 == mediaType) {//h264
                    //timestamp
                    if (0 == easyLastTimeShow) {
                        easyTimeShow = 90000;//linux第一帧时间戳
                    } else {
                        easyTimeShow += ((int) currentTime_ms - easyLastTimeShow) * 90;
                    }
                    easyFrameHead = FfmpegIF.P2PtoP6SHead(videoNode.m_header.frameno,
                            videoNode.m_header.frametype, 0,
                            easyTimeShow, videoNode.m_header.tv_sec,
                            videoNode.m_header.tv_msec, videoNode.m_header.resevered[0], videoNode.nAVDataSize);
                    easyLastTimeShow = (int) currentTime_ms;
                } else if (80 == mediaType) {
                    if (0 == easyLastTimeShow) {
                        easyTimeShow = 90000;
                    } else {
                        easyTimeShow += ((int) currentTime_ms - easyLastTimeShow) * 90;
                    }
                    easyFrameHead = FfmpegIF.P2PtoP6SHead(videoNode.m_header.frameno, videoNode.m_header.frametype, 4,
                            easyTimeShow, videoNode.m_header.tv_sec, videoNode.m_header.tv_msec, videoNode.m_header.resevered[0],
                            videoNode.nAVDataSize);
                    easyLastTimeShow = (int) currentTime_ms;
                } else if (140 == mediaType || 137 == mediaType || 138 == mediaType) {
                    if (easyLastAudioTimeShow == 0) {
                        easyAudioTimeShow = 90000;
                    } else {
                        easyAudioTimeShow += (((int) currentTime_ms - easyLastAudioTimeShow)) * 90;
                    }
                    easyFrameHead = FfmpegIF.P2PtoP6SHead(videoNode.m_header.frameno, videoNode.m_header.frametype, 140 == mediaType ? 9 : 138 == mediaType ? 1 : 2,
                            easyAudioTimeShow, videoNode.m_header.tv_sec, videoNode.m_header.tv_msec, videoNode.m_header.resevered[0],
                            videoNode.nAVDataSize);
                    easyLastAudioTimeShow = (int) currentTime_ms;
                }

                // Each record entry is a 28-byte header followed by the frame payload.
                if (easyFrameHead != null && ((1 == iAVFlag || 2 == iAVFlag || 8 == iAVFlag))) {
                    RecordFileWriter.writeRecord(easyCamRecordBuffer, easyFrameHead, 0, 28);
                    RecordFileWriter.writeRecord(easyCamRecordBuffer, videoNode.pAVData, 0, videoNode.nAVDataSize);
                }
            }
        }
    }

    /**
     * Millisecond time of the previous video frame, cut to int; 0 means no video frame has been
     * written yet.
     */
    private int easyLastTimeShow;//步进前一帧时间
    private int easyAudioTimeShow;
    private int easyLastAudioTimeShow;//步进前一帧时间
    byte[] easyFrameHead;
    /**
     * Video position in 90 kHz ticks, written into each video header.
     */
    private int easyTimeShow; // easy头时间戳步进,90kHz

    /**
     * 解码处理线程
     */
    class DecodeThread extends Thread {
        /**
         * Passed as the position id in every listener callback from this thread.
         */
        private static final byte NO_POSITION_ID = 0;
        private static final int CONST_A = 0;

        private String key;
        private String did;
        private int channel;
        /**
         * "did_10000", a second listener key that also gets every decoded frame.
         */
        private String playbackKey;
        /**
         * Decoder slot read from m_locationList when run starts. It indexes ConstantsCore's
         * decoder tables and is the HWH265 channel.
         */
        private int location;
        /**
         * The slot as a string, used as the FfmpegIF channel name.
         */
        private String locationStr;
        public boolean waitKeyFrame = true;
        boolean running = false;
        /**
         * Tracks whether the queue ran empty, so onLoding is only called when this state changes.
         */
        boolean loading = false;

        private int width = 0;
        private int height = 0;

        /**
         * Filled by the decoders with the width and height of the decoded picture.
         */
        private int[] bmpSize = new int[4];
        private byte[] yuvBuffer = new byte[0];
        private boolean needKeyFrame = false;
        /**
         * Moment from which the time used for the current frame is measured.
         */
        private long frameStartMs = 0;
        private long decodeDoneMs = 0;
        /**
         * Time actually slept for the previous frame; it is subtracted so that sleeping is not
         * counted as decode time.
         */
        private int sleepMs = 0;
        /**
         * Time by which decoding ran behind its targets, used to shorten later sleeps; reset past
         * 1000 ms.
         */
        private int remainMs = 0;
        /**
         * Wanted gap before the next frame, taken from the frame timestamps.
         */
        private int sleepTarget = 0;
        private long frameTimeMs = 0;
        /**
         * Timestamp in ms of the previous decoded frame; 0 means no frame has been paced yet.
         */
        private long lastFrameTimeMs = 0;
        private int lastSec;
        private int lastMsec;

        private int lastFrameType;
        private int lastFrameNo = 0;
        /**
         * Width and height filled by the SPS parsers.
         */
        private int[] sizeArr = new int[2];
        private int yuvSize;
        private int retH264 = -1;
        private int h264Length;
        private int retH265;
        private int h265Length;
        private Integer spsWidth = new Integer(0);
        private Integer spsHeight = new Integer(0);
        private Integer spsFlag = new Integer(0);
        private int[] spsInfo = new int[3];
        private int timeUsedMs;
        /**
         * Input rate in KB per second, recomputed about once per second in handleVideoData.
         */
        private int bitrate = 0;
        /**
         * Counts H264 decode failures in a row; it is reset by a successful decode.
         */
        private int failCount = 0;
        byte[] frameHead;
        /**
         * Millisecond time of the previous recorded video frame; 0 makes the next one start the
         * clock at 90000.
         */
        private int lastVideoTimestamp;
        /**
         * Millisecond time of the previous recorded audio frame; 0 makes the next one start at
         * 90000.
         */
        private int lastAudioTimestamp;
        /**
         * Frames queued by readStream; run() takes them out, and release() sets this to null.
         */
        private ProtocolVideoBuffer frameFifo;

        /**
         * The thread starts in the running state; deleteLocation calls disable to end its loop.
         */
        public DecodeThread(String key, String did, int channel, int size) {
            frameFifo = new ProtocolVideoBuffer(size);
            this.key = new String(key);
            this.did = new String(did);
            this.channel = channel;
            enable();
        }

        @Override
        public void run() {
            // Waits in 50 ms steps until addLocation has given the key a slot; with all 16 slots
            // taken it keeps waiting.
            while (m_locationList.get(key) == null) {
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            location = m_locationList.get(key);

            locationStr = String.valueOf(location);
            playbackKey = did + "_" + 10000;
            // Starts the first one-second window for the bitrate estimate.
            statWindowStart = System.currentTimeMillis();
            statByteCount = 0;
            while (running) {
                try {
                    // An empty queue is checked every 20 ms and reports loading once.
                    if (frameFifo.isEmpty()) {
                        sleep(20);
                        if (!loading) {
                            loading = true;
                            if (tsListener != null) {
                                tsListener.onLoding(loading);
                            }
                        }
                        continue;
                    }

                    if (loading) {
                        loading = false;
                        if (tsListener != null) {
                            tsListener.onLoding(loading);
                        }
                    }
                    // 缓存过多时暂停解析
                    if (frameFifo.size() >= MAX_CACHE_SIZE) {
                        // Asks the parser to pause at 600 or more queued frames and to resume
                        // below that; the call is made on every pass.
                        if (tsListener != null) {
                            tsListener.enableParse(false);
                        }
                    } else {
                        if (tsListener != null) {
                            tsListener.enableParse(true);
                        }
                    }

                    if (isPlaybackPauseByUser) {// 用户暂停，停止处理数据
                        sleep(200);
                        continue;
                    }

                    VideoNodeByProtocol videoNode = frameFifo.poll();
                    if (isRecording) {
                        if (!isRecordPrepare && 1 == videoNode.m_header.frametype) {
                            isRecordPrepare = true;
                            easyCamRecordBuffer = RecordFileWriter.openRecordFile(recordFileName);
                        }
                        if (isRecordPrepare) {
                            // Same 90 kHz scheme as readStreamByRecord, but with this thread's own
                            // clocks and last-time fields.
                            long currentMark_ms = videoNode.m_header.tv_msec / 1000;
                            long currentTime_ms = videoNode.m_header.tv_sec * 1000L + currentMark_ms;
                            if (78 == videoNode.m_header.codec_id) {//h264
                                //timestamp
                                if (0 == lastVideoTimestamp) {
                                    easyVideoTimeShow = 90000;//linux第一帧时间戳
                                } else {
                                    easyVideoTimeShow += ((int) currentTime_ms - lastVideoTimestamp) * 90;
                                }
                                frameHead = FfmpegIF.P2PtoP6SHead(videoNode.m_header.frameno,
                                        videoNode.m_header.frametype, 0,
                                        easyVideoTimeShow, videoNode.m_header.tv_sec,
                                        videoNode.m_header.tv_msec, videoNode.m_header.resevered[0]
                                        , videoNode.nAVDataSize);
                                lastVideoTimestamp = (int) currentTime_ms;
                            } else if (80 == videoNode.m_header.codec_id) {
                                if (0 == lastVideoTimestamp) {
                                    easyVideoTimeShow = 90000;
                                } else {
                                    easyVideoTimeShow += ((int) currentTime_ms - lastVideoTimestamp) * 90;
                                }
                                frameHead = FfmpegIF.P2PtoP6SHead(videoNode.m_header.frameno
                                        , videoNode.m_header.frametype, 4,
                                        easyVideoTimeShow, videoNode.m_header.tv_sec,
                                        videoNode.m_header.tv_msec, videoNode.m_header.resevered[0]
                                        , videoNode.nAVDataSize);
                                lastVideoTimestamp = (int) currentTime_ms;
                            } else if (140 == videoNode.m_header.codec_id || 137 == videoNode.m_header.codec_id || 138 == videoNode.m_header.codec_id) {
                                if (lastAudioTimestamp == 0) {
                                    easyAudioTimeShowTmp = 90000;
                                } else {
                                    easyAudioTimeShowTmp += (((int) currentTime_ms - lastAudioTimestamp)) * 90;
                                }
                                frameHead = FfmpegIF.P2PtoP6SHead(videoNode.m_header.frameno,
                                        videoNode.m_header.frametype, 140 == videoNode.m_header.codec_id ? 9 : 138 == videoNode.m_header.codec_id ? 1 : 2,
                                        easyAudioTimeShowTmp, videoNode.m_header.tv_sec,
                                        videoNode.m_header.tv_msec, videoNode.m_header.resevered[0]
                                        , videoNode.nAVDataSize);
                                lastAudioTimestamp = (int) currentTime_ms;
                            }
                            // Writes the 28-byte header, then the payload.
                            if (frameHead != null) {
                                RecordFileWriter.writeRecord(easyCamRecordBuffer, frameHead, 0, 28);
                                RecordFileWriter.writeRecord(easyCamRecordBuffer, videoNode.pAVData, 0, videoNode.nAVDataSize);
                            }
                        }
                    }
                    if (1 == videoNode.m_header.frametype || 2 == videoNode.m_header.frametype) {
                        if (waitKeyFrame) {
                            if (videoNode.m_header.frametype != 1) {
                                continue;
                            } else {
                                waitKeyFrame = false;
                            }
                        }
                        handleVideoData(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
                    } else if (8 == videoNode.m_header.frametype) {
                        // Audio frames pass to the audio thread's queue unchanged.
                        m_fifoAudio.add(videoNode);
                    }
                } catch (Exception ex) {
                    Log.e("TsPlayManager", ex.getMessage(), ex);
                }
            }
            // After the loop ends, the slot's H265 decoder is released, then the queue and YUV
            // buffer are dropped.
            releaseH265Decoder();
            release();
        }


        public void enable() {
            running = true;
        }

        public void disable() {
            running = false;
        }

        /**
         * After this, frameFifo is null.
         */
        public void release() {
            frameFifo.clear();
            frameFifo = null;
            yuvBuffer = null;
        }

        /**
         * Frees the H265 decoder only when the slot's table entry holds a handle. The entry goes
         * back to -1 only if delete returns 0.
         */
        private void releaseH265Decoder() {
            if (location < 0) {
                Log.e("ReleaseDecode", " key=" + key + " m_location=" + location);
            } else {
                if (ConstantsCore.m_nInitH265DecoderMore[location] != -1) {
                    int nRet = HWH265_APIs.delete(location);
                    if (nRet == 0) {
                        ConstantsCore.m_nInitH265DecoderMore[location] = -1;
                        Log.e("TsPlayManager", "销毁H265解码器：" + key + "  " + location);
                    }
                }
            }
        }

        private int easyVideoTimeShow;//录像时间戳临时
        private int easyAudioTimeShowTmp;
        private long statWindowStart;
        private long statByteCount;
        private long frameCostMs;

        /****
         * 处理视频数据
         ****/
        private void handleVideoData(RealMediaHeader tmpRealHeader, byte[] btyVideoData, int nAVDataSize) {
            // Frame time in ms: tv_sec 3 and tv_msec 500000 give 500000 / 1000 + 3000 = 3500.
            lastSec = tmpRealHeader.tv_sec;
            lastMsec = tmpRealHeader.tv_msec;
            frameTimeMs = lastMsec / 1000L + lastSec * 1000L;

            long currentTimeMillis = System.currentTimeMillis();
            lastFrameTime = currentTimeMillis;
            // Bytes add up until at least 1000 ms have passed, then the rate is worked out. For
            // example, 256000 bytes over 1000 ms give 256000 × 1000 / 1024 / 1000 = 250 KB/s. The
            // frame that closes the window is not added to the count.
            long elapsedMs = currentTimeMillis - statWindowStart;
            frameCostMs = elapsedMs;
            if (elapsedMs >= 1000) {
                bitrate = (int) ((statByteCount * 1000) / 1024 / elapsedMs);
                statWindowStart = currentTimeMillis;
                statByteCount = 0;
            } else {
                statByteCount += nAVDataSize;
            }

            lastFrameType = tmpRealHeader.frametype;
            LogUtil.warn("core_", "doVideoData frameNo:" + tmpRealHeader.frameno + "frameType:" + tmpRealHeader.frametype + "codec:" + tmpRealHeader.codec_id);
            // Codec 78 is decoded as H264 and 80 as H265; frames with any other codec id are
            // ignored.
            switch (tmpRealHeader.codec_id) {
                case 78:
                    if (needKeyFrame && lastFrameType != 1) {
                        return;
                    }

                    needKeyFrame = false;
                    h264Length = tmpRealHeader.media_length;
                    if (h264Length <= 0) {
                        return;
                    }

                    try {
                        if (1 == lastFrameType) {
                            int nH264ResultLength = HWH265_GetWidth_APIs.getSpsInfoFromFrame(btyVideoData, nAVDataSize, spsInfo, 78);
                            LogUtil.error("core_", "getSpsInfoFromFrame ret" + nH264ResultLength);
                            spsWidth = spsInfo[0];
                            spsHeight = spsInfo[1];
                            spsFlag = spsInfo[2];

                            if (nH264ResultLength >= 0) {
                                Arrays.fill(sizeArr, 0);
                                HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(btyVideoData, spsHeight, sizeArr, spsWidth);
                                width = sizeArr[0];
                                height = sizeArr[1];
                            }

                            if (lastFrameTimeMs == 0) {
                                frameStartMs = System.currentTimeMillis();
                            }
                            // If the SPS gives no usable size, 1920×1080 is assumed, so a buffer
                            // can still be set up for the decoder.
                            if(width <= 0 || height <= 0){
                                width =1920;
                                height =1080;
                            }

                            LogUtil.error("core_", "m_width:" + width + " m_height:" + height);
                        }

                        if (width <= 0) {
                            return;
                        }
                        if (height <= 0) {
                            return;
                        }

                        // YUV 4:2:0 needs 1.5 bytes per pixel: 1920×1080 gives 3110400 bytes. The
                        // buffer is only reallocated when that size changes.
                        yuvSize = width * height * 3 / 2;
                        if (yuvBuffer.length != yuvSize) {
                            yuvBuffer = new byte[yuvSize];
                        }
                        retH264 = FfmpegIF.DecodingNewYUVWithStringChannel(
                                locationStr, yuvBuffer, yuvSize, btyVideoData, h264Length, bmpSize);
                        LogUtil.info("core_", "retH264:" + retH264);
                        if (retH264 <= 0) {
                            h264Length = 0;
                            needKeyFrame = true;
                            failCount++;
                            if (failCount >= 5) {
                                FfmpegIF.DecodeReleaseWithStringChannel(locationStr);
                                ConstantsCore.m_nInitH264DecoderMore[location] = FfmpegIF.DecodeInitWithStringChannel(
                                        locationStr, 640, 360, 28);
                            }
                            return;
                        }
                        failCount = 0;
                        // The decoder's reported picture size overrides the size taken from the
                        // SPS.
                        if (width != bmpSize[0] || height != bmpSize[1]) {
                            width = bmpSize[0];
                            height = bmpSize[1];
                        }

                        decodeDoneMs = System.currentTimeMillis();
                        // The wait between frames follows their timestamps: frames at 3500 and
                        // 3540 ms give 40. A gap of zero or less, the first frame, or a gap above
                        // 1000 ms all use 40.
                        if (lastFrameTimeMs != 0) {
                            // 计算睡眠时间
                            sleepTarget = (int) (frameTimeMs - this.lastFrameTimeMs);
                            if (sleepTarget <= 0) {
                                sleepTarget = 40;
                            }
                        }

                        if ((lastFrameTimeMs == 0) || sleepTarget > 1000) {
                            sleepTarget = 40;
                        }

                        // A frame number that does not follow the previous one, as after a seek or
                        // a loss, is shown at once, and the built-up lag is forgotten.
                        if (tmpRealHeader.frameno != (lastFrameNo + 1)) {
                            sleepTarget = 0;
                            remainMs = 0;
                        }

                        lastFrameNo = tmpRealHeader.frameno;
                        this.lastFrameTimeMs = frameTimeMs;

                        // Time spent since the previous frame started, less the time it slept;
                        // values above 1000 ms are taken as 40.
                        timeUsedMs = (int) (decodeDoneMs - frameStartMs - sleepMs);
                        if (timeUsedMs > 1000) {
                            timeUsedMs = 40;
                        }
                        frameStartMs = System.currentTimeMillis();
                        // 计算出需要睡眠的时间
                        if (sleepTarget > timeUsedMs + remainMs) {
                            sleepMs = sleepTarget - timeUsedMs - remainMs;
                            sleep(sleepMs);
                            LogUtil.warn("core_", "ts_playback_m_nReSleepTime" + sleepMs +
                                    " m_nSleepTime:" + sleepTarget + " nTimeUsed:" + timeUsedMs +
                                    " m_nRemainTime:" + remainMs);
                            remainMs = 0;
                        } else {
                            remainMs = remainMs + timeUsedMs - sleepTarget;
                            sleepMs = 0;
                            LogUtil.warn("core_", "ts_playback_m_nRemainTime" + remainMs + " nTimeUsed:" + timeUsedMs + " m_nRemainTime:" + remainMs + " m_nSleepTime:" + sleepTarget);
                            // A lag of more than a second is dropped rather than made up for.
                            if (remainMs > 1000) {
                                remainMs = 0;
                            }
                        }
                        if (tsListener != null) {
                            tsListener.updateMoreDataAVInfoDate(frameTimeMs);
                        }
                        // Sends the YUV picture with fps 0, codec 78 and the current bitrate;
                        // lastSec is passed in the in_iMsec slot.
                        notifyFrame(did, channel, btyVideoData, h264Length, lastFrameType, width, height, 0, 78, lastSec, NO_POSITION_ID, bitrate, yuvBuffer);
                    } catch (Exception e) {
                        Log.e("TsPlayManager", e.toString(), e);
                    }
                    return;


                case 80:
                    if ((ConstantsCore.m_nInitH265DecoderMore[location] == -1) && (lastFrameType != 1)) {
                        Log.e("TsPlayManager", "clear not I frame data key=" + key + ",framteType=" + lastFrameType);
                        return;
                    }

                    if (needKeyFrame && lastFrameType != 1) {
                        return;
                    }

                    needKeyFrame = false;
                    if (lastFrameType == 1) {
                        HWH265_GetWidth_APIs.getSpsInfoFromFrame(btyVideoData, nAVDataSize, spsInfo, 80);
                        spsWidth = spsInfo[0];
                        spsHeight = spsInfo[1];
                        spsFlag = spsInfo[2];

                        Arrays.fill(sizeArr, 0);
                        HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(btyVideoData, spsHeight, sizeArr, spsWidth);

                        if (ConstantsCore.m_nInitH265DecoderMore[location] == -1) {
                            ConstantsCore.m_nInitH265DecoderMore[location] = HWH265_APIs.createWithChannel(location,
                                    sizeArr[0], sizeArr[1]);
                            width = sizeArr[0];
                            height = sizeArr[1];
                        } else {
                            if (sizeArr[0] != width || sizeArr[1] != height) {
                                HWH265_APIs.delete(location);
                                ConstantsCore.m_nInitH265DecoderMore[location] =
                                        -1;
                                ConstantsCore.m_nInitH265DecoderMore[location] = HWH265_APIs.createWithChannel(
                                        location, sizeArr[0], sizeArr[1]);
                                width = sizeArr[0];
                                height = sizeArr[1];
                            }
                        }
                        // On the very first frame, the time measurement starts here.
                        if (lastFrameTimeMs == 0) {
                            frameStartMs = System.currentTimeMillis();
                        }
                        LogUtil.error("core_", "m_width:" + width + " m_height:" + height);
                    }

                    h265Length = tmpRealHeader.media_length;
                    // The loop body runs once, since h265Length is set to 0 at its end.
                    while (h265Length > 0) {
                        try {
                            if (width <= 0) {
                                return;
                            }
                            if (height <= 0) {
                                return;
                            }

                            yuvSize = width * height * 3 / 2;
                            if (yuvBuffer.length != yuvSize) {
                                yuvBuffer = new byte[yuvSize];
                            }
                            retH265 =
                                    HWH265_APIs.decodeAU(location, btyVideoData, h265Length, yuvBuffer, yuvSize,
                                            bmpSize);
                            LogUtil.info("core_", "HWH265_APIs retH265:" + retH265);
                            if (retH265 <= 0) {
                                h265Length = 0;
                                Log.e("test_decode", "retH265" + " no decode data");
                                needKeyFrame = true;
                                return;
                            }
                            // Only a positive decoded width replaces the current size.
                            if ((bmpSize[0] > 0) && (width != bmpSize[0] || height != bmpSize[1])) {
                                width = bmpSize[0];
                                height = bmpSize[1];
                                Log.e("TsPlayManager", "bmp width and height,change w" + bmpSize[0] +
                                        " h:" + bmpSize[1]);
                            }

                            decodeDoneMs = System.currentTimeMillis();

                            // Same timestamp-based target as the H264 path: the timestamp gap, or
                            // 40 ms for the first frame, a gap of zero or less, or one above 1000
                            // ms.
                            if (lastFrameTimeMs != 0) {
                                // 计算睡眠时间
                                sleepTarget = (int) (frameTimeMs - lastFrameTimeMs);
                                if (sleepTarget <= 0) {
                                    sleepTarget = 40;
                                }
                            }

                            if ((lastFrameTimeMs == 0) || sleepTarget > 1000) {
                                sleepTarget = 40;
                            }

                            // A break in frame numbers again cancels both the sleep and the
                            // carried-over lag.
                            if (tmpRealHeader.getFrameno() != (lastFrameNo + 1)) {
                                sleepTarget = 0;
                                remainMs = 0;
                            }

                            lastFrameNo = tmpRealHeader.getFrameno();
                            lastFrameTimeMs = frameTimeMs;

                            timeUsedMs = (int) (decodeDoneMs - frameStartMs - sleepMs);
                            if (timeUsedMs > 1000) {
                                timeUsedMs = 40;
                            }

                            // Unlike the H264 path, frameStartMs is taken from decodeDoneMs, so time
                            // spent in the sleep below counts toward the next frame.
                            frameStartMs = decodeDoneMs;
                            // 计算出需要睡眠的时间
                            if (sleepTarget > timeUsedMs + remainMs) {
                                sleepMs = sleepTarget - timeUsedMs - remainMs;
                                sleep(sleepMs);
                                LogUtil.warn("core_", "obs sleepTime:" + sleepMs);
                                remainMs = 0;
                            } else {
                                remainMs = remainMs + timeUsedMs - sleepTarget;
                                sleepMs = 0;
                                if (remainMs > 1000) {
                                    remainMs = 0;
                                }
                            }
                            if (tsListener != null) {
                                tsListener.updateMoreDataAVInfoDate(frameTimeMs);
                            }
                            // Same notification as H264, but with codec 80 and the H265 length.
                            notifyFrame(did, channel, btyVideoData, h265Length, lastFrameType, width, height,
                                    0, 80, lastSec, NO_POSITION_ID, bitrate, yuvBuffer);
                        } catch (Exception e) {
                            Log.e("TsPlayManager", e.toString(), e);
                        }
                        h265Length = 0;
                    }
                    return;

                default:
                    break;
            }
        }

        private IAVListener listener;
        private long lastFrameTime;

        /**
         * 通知监听函数
         */
        public void notifyFrame(String did, int channel, byte[] datas, int nAVDataSize, int iAVFlag, int bmpWidth, int bmpHeight, int fps, int codec_id, int in_iMsec, byte cPositionId, int codeRate,
                                byte[] yuvDatas) {
            // The same frame goes first to the listener under the decode key, then to the one
            // under did_10000; both get this thread's key as the last argument.
            listener = avListeners.get(key);
            if (listener != null) {
                listener.updateMoreDataAVInfoDate(did, channel, in_iMsec, cPositionId);
                listener.updateMoreYUVFrame(did, channel, yuvDatas, bmpWidth, bmpHeight, codeRate, key);
            }
            listener = avListeners.get(playbackKey);
            if (listener != null) {
                listener.updateMoreDataAVInfoDate(did, channel, in_iMsec, cPositionId);
                listener.updateMoreYUVFrame(did, channel, yuvDatas, bmpWidth, bmpHeight, codeRate, key);
            }
        }
    }

    /**
     * 播放音频
     */
    class AudioPlayThread implements Runnable {
        /**
         * Collects decoded PCM until 5120 bytes, then writes it to the AudioTrack in one call.
         */
        byte[] pcmBuffer = new byte[5120];
        /**
         * One 320-byte G711 frame decodes to 640 bytes of 16-bit PCM.
         */
        byte[] decodeBuffer = new byte[640];
        private byte[] inputBuffer = new byte[1];
        /**
         * Decoder state passed to AdpcmCodec; it is set back to zero for every packet.
         */
        private int[] adpcmState = new int[1];
        private int frameOffset = 0;
        private long timeMarkA = 0;
        private long timeMarkB = 0;
        private long timeMarkC = 0;
        private long timeMarkD = 0;
        private int frameCounter = 0;
        private long lastWriteMs = 0;
        /**
         * Holds the 320-byte payloads that splitFrames collects before it joins them.
         */
        ArrayList<byte[]> pendingFrames = new ArrayList<byte[]>();

        /**
         * Sets all timing marks and counters back to zero.
         */
        public void resetCounters() {
            timeMarkA = 0;
            timeMarkB = 0;
            timeMarkC = 0;
            timeMarkD = 0;
            frameCounter = 0;
            lastWriteMs = 0;
        }

        private int writeLen;
        private int frameCount;
        public static final int BUF_SIZE_LARGE = 5120;
        /**
         * Size in bytes of one G711 input frame; 8 decoded frames (8 × 640) fill pcmBuffer.
         */
        public static final int FRAME_BYTES = 320;
        public static final int BUF_SIZE_SMALL = 640;

        @Override
        public void run() {
            // Counts empty polls: the first 100 wait 5 ms each, about half a second in all, then
            // each check waits 1 s. A received frame resets the count.
            int observationCount = 0;
            // Audio queued before this thread started is thrown away.
            m_fifoAudio.clear();
            boolean bFirst = true;
            inputBuffer[0] = (byte) 0;
            VideoNodeByProtocol audioNode;
            LogUtil.info("core_", "ThreadPlayAudio is run");
            while (audioThreadRun) {
                try {
                    if (m_fifoAudio.isEmpty()) {
                        if (observationCount > 100) {
                            Thread.sleep(1000);
                        } else {
                            observationCount++;
                            Thread.sleep(5);
                        }
                        continue;
                    }

                    if (isPlaybackPauseByUser) {
                        continue;
                    }

                    observationCount = 0;
                    LogUtil.info("core_", "audio size:" + m_fifoAudio.size());
                    audioNode = m_fifoAudio.poll();
                    if (null == audioNode) {
                        continue;
                    }
                    // With audio switched off, frames are still dequeued, so no stale audio waits
                    // in the queue.
                    if (audioPlayControl == false) {
                        continue;
                    }
                    // Opens a mono 16-bit track at mSampleRate on the first frame, and again if
                    // the track is gone.
                    if (bFirst || audioTrack == null) {
                        boolean bud = initAudioDev(mSampleRate, 0, 1);
                        if (bud) {
                            bFirst = false;
                            audioTrack.play();
                        }
                    }

                    int nAudioDataSize = audioNode.nAVDataSize;
                    if (inputBuffer.length != nAudioDataSize) {
                        inputBuffer = new byte[nAudioDataSize];
                    }

                    inputBuffer = audioNode.pAVData;
                    // The node's codec id picks the decoder.
                    decodeAndWrite(audioNode.m_header.codec_id, inputBuffer, nAudioDataSize);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Releasing the track here is what releasePlayback waits for through the Future.
            deinitAudioDev();
            Log.e(TAG, "---ThreadPlayAudio is exit.");
        }

        /**
         * Inputs longer than 320 bytes are read as 320-byte payloads, each followed by a 28-byte
         * header, and only the payloads are joined. For example, 696 bytes (320 + 28 + 320 + 28)
         * are read at offsets 0 and 348 and give 640 bytes. Inputs of 320 bytes or fewer are
         * returned unchanged.
         */
        private byte[] splitFrames(byte[] in_datas, int nAudioDataSize) {
            if (nAudioDataSize > FRAME_BYTES) {
                pendingFrames.clear();

                frameOffset = 0;
                while (frameOffset < nAudioDataSize) {
                    byte[] outs = new byte[FRAME_BYTES];

                    System.arraycopy(in_datas, frameOffset, outs, 0, FRAME_BYTES);
                    pendingFrames.add(outs);

                    frameOffset += FRAME_BYTES + 28;
                }

                frameCount = pendingFrames.size();

                byte[] results = new byte[frameCount * FRAME_BYTES];

                int idx = 0;
                for (byte[] bs : pendingFrames) {
                    System.arraycopy(bs, 0, results, idx * FRAME_BYTES, FRAME_BYTES);
                    idx++;
                }

                return results;
            } else {
                return in_datas;
            }
        }

        /**
         * Codecs 137 and 138 are decoded as G711; 140 is written as raw PCM; any other codec is
         * ignored.
         */
        private void decodeAndWrite(int key, byte[] bytAudioData, int nAudioDataSize) {
            switch (key) {
                case 137: // G711 u
                case 138: // G711 a
                    int audioSize = bytAudioData.length;
                    LogUtil.info("core_", "nAudioDataSize:" + audioSize);
                    writeLen = 0;
                    Arrays.fill(adpcmState, 0);
                    // Only whole 320-byte frames are decoded; any rest below 320 bytes is left
                    // out.
                    int m_audioSize = audioSize / FRAME_BYTES;
                    // loop write
                    for (int i = 0; i < m_audioSize; i++) {
                        // Each frame is moved to the front of the array, because the decoder reads
                        // from offset 0; this only overwrites frame 0, which is already decoded.
                        System.arraycopy(bytAudioData, i * FRAME_BYTES, bytAudioData, 0, FRAME_BYTES);
                        if (key == 138) { // alaw
                            AdpcmCodec.G711A_AudioDecode(decodeBuffer, adpcmState, bytAudioData, FRAME_BYTES);
                        } else if (key == 137) { // ulaw
                            AdpcmCodec.G711U_AudioDecode(decodeBuffer, adpcmState, bytAudioData, FRAME_BYTES);
                        }
                        // Flushes before the next 640 bytes would overflow pcmBuffer. For example,
                        // a 1280-byte packet gives 4 frames, or 2560 bytes, written once by the
                        // final write.
                        if (writeLen + BUF_SIZE_SMALL > pcmBuffer.length) {
                            audioTrack.write(pcmBuffer, 0, writeLen);
                            writeLen = 0;
                        }
                        System.arraycopy(decodeBuffer, 0, pcmBuffer, writeLen, BUF_SIZE_SMALL);
                        writeLen += BUF_SIZE_SMALL;
                    }
                    audioTrack.write(pcmBuffer, 0, writeLen);
                    break;
                case 140:
                    // Raw PCM is written in 5120-byte pieces: 12000 bytes go out as 5120, 5120 and
                    // 1760.
                    int pcmLen = Math.min(nAudioDataSize, bytAudioData.length);
                    for (int offset = 0; offset < pcmLen; offset += pcmBuffer.length) {
                        int chunk = Math.min(pcmBuffer.length, pcmLen - offset);
                        System.arraycopy(bytAudioData, offset, pcmBuffer, 0, chunk);
                        audioTrack.write(pcmBuffer, 0, chunk);
                    }
                    break;
                default:
                    break;
            }
        }

    }
}
