/*
 * Connects to cameras over PPCS sessions and sends them framed IO-control and command packets. It
 * turns the returned command, stream, talk-back and download channels into decoded frames, played
 * audio and recording files. connectDevice and connectWithSearch open a session and start a
 * ReceiveThread on channel 0. Commands such as 100 and 402 call startStream, which starts one
 * StreamReader per device on channel 1 and reserves one of 16 decoder slots in channelBufferSizes;
 * StreamReader then creates a FifoDecodeThread per did_channel key and sends audio to
 * PlayAudioThread through backChannelBuffer. EasyCam frames enter through onVideoFrame or
 * dispatchVideoFrame into EasyCamFifoDecoder, and local files are replayed by LocalPlaybackReader.
 * startAudioThread must run before any slot is taken, because it seeds the "location" counter that
 * the slot search unboxes.
 */
package com.welteren.gcd10000.core.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.linkwil.audio_process.Apm;
import com.linkwil.easycamsdk.EasyCamApi;
import com.linkwil.easycamsdk.IEasyCamMp4Stream;
import com.linkwil.easycamsdk.IEasyCamStreamListener;
import com.linkwil.easycamsdk.IVPRect;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.h265_api.HWH265_GetWidth_APIs;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;
import com.p2p.protocol.Protocol_APIs;
import com.welteren.core.AdpcmCodec;
import com.welteren.core.FfmpegIF;
import com.welteren.core.Mp4V2Converter;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.IFileDownloadListener;
import com.welteren.gcd10000.core.P2PInterface.IPCallback;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.OnRecordingListener;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.audio.AudioPlayThread;
import com.welteren.gcd10000.core.entity.CodeRate;
import com.welteren.gcd10000.core.entity.LocalAudioNode;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.SpeakHeader;
import com.welteren.gcd10000.core.entity.TalkHeader;
import com.welteren.gcd10000.core.entity.VideoNode;
import com.welteren.gcd10000.core.entity.VideoNodeByEasyCam;
import com.welteren.gcd10000.core.entity.VideoNodeByLocalPlayBack;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.util.ByteUtils;
import com.welteren.gcd10000.core.util.LogUtil;
import com.welteren.gcd10000.core.util.RecordFileWriter;
import com.welteren.gcd10000.core.util.StreamRecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Shared state for P2P sessions, listener maps, audio and playback, mostly keyed by device id.
 *
 * Keeps one DeviceSession per DID, opens PPCS connections, writes IO control and command packets,
 * and routes incoming frames to per-channel decoders through 16 shared location slots.
 *
 * Holds per-device state: sessions, decode threads, the 16 decoder slots, talk threads, audio
 * tracks, recording and MP4 conversion.
 *
 * Holds P2P device sessions keyed by device id, MP4 playback output, file downloads over a session
 * and local audio playback.
 *
 * P2P设备对象：管理设备会话、音视频数据的读取、解码及回调。
 */
public class P2PNewDev {
    /**
     * 日志标签
     */
    private static final String TAG = P2PNewDev.class.getSimpleName();
    private static final int PRIMARY_INDEX = 0;
    /**
     * Speed 1 is what resetPlaybackState restores to both speed fields. At speed 1 the decoders
     * clamp frame gaps over 1 s to 40 ms; at higher speeds only gaps over 8 s are clamped.
     */
    private static final int DEFAULT_SPEED = 1;
    /**
     * Negative result shared by several paths: sendIOControl and sendCommand return it for a
     * negative size or code, sendCommand and checkStatus for a DID without a DeviceSession, and
     * the read helpers when a chunk would run past the destination buffer.
     */
    public static final int BUFFER_OVERFLOW_ERROR = -5000;
    /**
     * 无效句柄值
     */
    public static final int INVALID_HANDLE = -1;
    public static final byte DEFAULT_SEARCH_CODE = 2;
    public static final String CONN_SERVER_TYPE = "CONN_SERVER";
    public static final String loginConnType = "CONN_LOGIN";
    /**
     * Cap on one PPCS_Read request. The read helpers shrink a larger request to this many bytes
     * and loop, so a frame bigger than this arrives in several chunks.
     */
    public static final int MAX_MEMORY = (int) ConstantsCore.lMaxMemory;
    /**
     * Size of every frame destination buffer. A read that would place bytes past this offset fails
     * with BUFFER_OVERFLOW_ERROR, and StreamReader drops bodies whose length reaches it.
     */
    public static final int MAX_VIDEO_BUFF = (int) ConstantsCore.lMaxVideoBuff;
    /**
     * Created lazily by getInstance. ReceiveThread and StreamReader lock on it so that only one
     * thread at a time fires and removes a device's offline listener.
     */
    private static P2PNewDev instance = null;
    /**
     * The four bytes sendCommand copies to the start of every command packet; ByteUtils.intToBytes
     * decides their order.
     */
    private static final byte[] HEADER_PREFIX = ByteUtils.intToBytes(-16776797);
    /**
     * Output of the EasyCam playback share at currentMp4Path. recordPlaybackFrame opens it on the
     * first frame, onMp4Stream appends to it, and endPlayback or the end of the stream closes it.
     */
    private BufferedOutputStream mp4OutputStream;
    /**
     * The 28-byte head FfmpegIF.P2PtoP6SHead builds for the frame being written. Both writers
     * reset it to null per frame, so a payload type they do not handle writes nothing.
     */
    private byte[] frameHeader;
    /**
     * Tick counters and the last raw timestamps they were advanced from, one pair for video and
     * one for payload type 16. recordPlaybackFrame and saveRecordFrame both read and advance the
     * same four fields.
     */
    private int videoPts;
    private int lastVideoTs;
    private int auxPts;
    private int lastAuxTs;
    /**
     * Recording file of the PPCS path. FifoDecodeThread.recordFrame opens it on the first key
     * frame of the recorded channel, routeAudioFrame appends audio to it, and stopRecord closes it
     * before conversion.
     */
    private BufferedOutputStream recordStream;//录像相关
    /**
     * Recording file of the EasyCam live path, opened by saveRecordFrame on the first key frame
     * and closed by stopRecordForced before conversion.
     */
    private BufferedOutputStream pendingRecordStream;
    /**
     * One DeviceSession per DID, created by connectWithSearch and removed only by
     * disconnectDevice. closeDevice keeps the entry and only resets its handle, so its listeners
     * survive.
     */
    private LinkedHashMap<String, DeviceSession> deviceSessions = new LinkedHashMap<>();
    /**
     * Listeners of devices handled through the EasyCam path, keyed by bare DID rather than
     * did_channel. Each EasyCamFifoDecoder takes its listener from here once, when it is built.
     */
    private LinkedHashMap<String, IAVListener> avListeners = new LinkedHashMap<>();
    /**
     * LAN-search session handles stored by checkLanStatus and reused on later calls. The map is
     * created on the first success and emptied per DID by disconnectDevice.
     */
    private LinkedHashMap<String, Integer> channelIndexMap;
    //key为did_channel，value为对应的解码线程
    public ConcurrentHashMap<String, FifoDecodeThread> decodeTasks = new ConcurrentHashMap<>(16);
    //key为did_channel，value为接收视频帧的解码器
    public ConcurrentHashMap<String, EasyCamFifoDecoder> audioPlayers = new ConcurrentHashMap<>(16);
    //每一个did对应的视频传输线程
    public ConcurrentHashMap<String, StreamReader> connectionMap = new ConcurrentHashMap<>(4);
    /**离线监听**/
    public ConcurrentHashMap<String, P2POfflineListener> offlineListeners = new ConcurrentHashMap<>(4);
    //每一个did对应的对讲线程
    public ConcurrentHashMap<String, P2PReadThread> avSenders = new ConcurrentHashMap<>(4);
    /**
     * Class and methods resolved by name in startAudioThread. dataCallbackMethod receives every
     * command reply read by ReceiveThread, and callbackMethod receives log text from the decode
     * and stream threads.
     */
    private Class callbackClass;
    private Method dataCallbackMethod;
    private Method callbackMethod;
    /**
     * Echo and noise processor built by startSpeak for full duplex. AudioSendThread feeds it the
     * capture stream and feedPlaybackBuffer the render stream under audioLock; stopSpeak closes
     * and clears it.
     */
    private Apm audioProcessor;
    /**
     * The running file download started by command 107. A new 107 stops the previous one first,
     * 109 marks it canceled, and the thread clears this field itself when it ends.
     */
    private FileDownloadThread commandThread;
    /**
     * Run flag of PlayAudioThread, set by startAudioThread and cleared by stopAudioThread.
     */
    private boolean connecting = false;
    /**
     * The one stream-audio player. Its loop also checks that it is still the object stored here,
     * so replacing or nulling this field ends an old thread.
     */
    private PlayAudioThread audioThread = null;
    /**
     * While true, PlayAudioThread records stream audio but does not decode or play it.
     * setChannelPlayState sets it from isPlayControl, and commands 402 and 406 set it back to
     * true.
     */
    public boolean enabled = true;
    /**
     * Target of the current recording: recordFrame and saveRecordFrame write only frames whose
     * device and channel match these. During a merged recording currentUid holds the channel mask
     * instead.
     */
    public String currentDid;
    public int currentChannel;
    public String currentUid;
    public boolean statusFlag;
    private String lastDid;
    /**
     * Channel whose audio StreamReader queues during playback; other channels' audio frames are
     * dropped there. A value that does not parse as an int drops all playback audio.
     */
    private String backChannelNo = "0";
    /**
     * Player of the device's talk-back audio in full duplex, created by startSpeak and stopped by
     * stopSpeak.
     */
    private RemoteSpeakPlayThread duplexThread;
    /**
     * Gate for AudioSendThread: while false the thread sleeps one second per loop and sends
     * nothing. Commands 104 and 106 set and clear it.
     */
    private boolean audioSendReady = false;
    /**
     * The one microphone sender. startSpeak starts it once and reuses it, stopSpeak only releases
     * its recorder, and stopAudioThread ends it.
     */
    private AudioSendThread sessionHandler = null;
    // volatile, as micBuffer: the send thread polls both while speak and startSpeak set them
    private volatile boolean sendingTalkAudio = false;
    /**
     * While true RemoteSpeakPlayThread drops every received talk packet; startSpeak clears it.
     */
    private boolean isNotPlay = false;
    /**
     * True while audioTrack is open; it makes startAudioTrack return false instead of opening a
     * second track.
     */
    private boolean audioPlaying = false;
    /**
     * True while audioTrackBackup is open, used in the same way by startNvrAudioTrack and
     * stopNvrAudioTrack.
     */
    private boolean isFinished = false;
    /**
     * Microphone read buffer: 320 bytes, 160 16-bit samples, when echo cancellation runs,
     * otherwise 640 bytes. AudioSendThread skips reading while it is null.
     */
    private volatile byte[] micBuffer;
    /**
     * Channel number parsed from commands 102 and 402; exposed through getAudioChannel and
     * setAudioChannel.
     */
    private int audioChannel = -1;
    private int audioLimitChannel = -1;// 禁止播放的channel
    /**
     * Stream audio passed from StreamReader to PlayAudioThread, each entry a 32-byte
     * RealMediaHeader followed by the payload.
     */
    private AudioFrameFifo backChannelBuffer = new AudioFrameFifo();
    /**
     * Talk-back packets passed from P2PReadThread to RemoteSpeakPlayThread, each a 76-byte
     * SpeakHeader followed by the payload.
     */
    private AudioFrameFifo audioBuffer = new AudioFrameFifo();
    /**
     * Hand-off used by handleAudioFrame: each frame is added and one frame is polled right after.
     */
    private AudioFrameFifo streamAudioFifo = new AudioFrameFifo();
    /**
     * Track for stream audio, owned by startAudioTrack and stopAudioTrack; audioTrackBackup is the
     * talk-back track owned by startNvrAudioTrack and stopNvrAudioTrack.
     */
    private AudioTrack audioTrack = null;
    private AudioTrack audioTrackBackup = null;
    /**
     * playMode also picks which sync code frames must carry, whether tv_msec is read as is or
     * divided by 1000, and which pacing rules the decoders follow. Commands 100 set 0, 402 and 405
     * set 1.
     */
    private int playMode = 0; //0为直播，1为回放
    /**
     * Set by command 405 and cleared by 406 or by the first key frame after a seek in decodeAV.
     * While set, frames whose position id equals the last one seen are dropped together with their
     * queue.
     */
    public boolean isPlaybackMode = false;
    public boolean m_isPlaybackPauseByUser = false; //暂停回放 开始回放 是否是用户手动操作，true  用户手动
    public boolean playbackEnabled = false;
    /**
     * Copy of startRecord's voicePermission; routeAudioFrame writes audio into the main recording
     * only while it is true.
     */
    public boolean isLive = true;
    //录像文件路径
    public String recordPath; //录像文件保存路径
    /**
     * Turns on direct delivery of PPCS frames to recordingListener: while set, StreamReader passes
     * video to processVideoFrame and audio to handleAudioFrame besides the decoder queue.
     */
    public boolean callbackRecording = false;
    /**
     * Despite the name, true means the recording file has been opened. It becomes true at the
     * first key frame after startRecord, so a recording always starts with a key frame.
     */
    public boolean closed = false; //录像相关
    /**
     * True only while stopRecordForced runs.
     */
    public boolean stoppingRecord = false;
    private Map<Integer, StreamRecorder> frameCacheMap;
    private StreamRecorder currentFrameCache;
    //key为did_channel，value为分配到的位置（0-15）
    public ConcurrentHashMap<String, Integer> channelBufferSizes = new ConcurrentHashMap<>(16);
    //"location"对应下一个开始查找的位置
    public ConcurrentHashMap<String, Integer> locationCounter = new ConcurrentHashMap<>(4);
    /**
     * Playback session numbers registered by mapSessionToDid; onVideoFrame ignores frames that
     * carry one of them.
     */
    private ConcurrentHashMap<Integer, String> sessionDidMap = new ConcurrentHashMap<>();
    /**
     * Reused send buffer of sendCommand, grown to the largest packet so far. Sharing it relies on
     * sendCommand being synchronized.
     */
    private byte[] commandBuffer = new byte[1];
    private Set<Integer> pendingHandles = new HashSet<>();
    /**
     * Per-recording state for recordingListener: video must be announced through onVideoInit
     * before audio through onAudioInit. startPlayback and stopPlayback reset both.
     */
    private boolean videoInitDone = false;
    private boolean audioInitDone = false;
    /**
     * Frame size last read from a key frame's SPS by processVideoFrame. It stays 0 until the first
     * key frame, which keeps earlier non-key frames from being delivered.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Speed asked for by setPlaybackSpeed(did, channel, speed). StreamReader copies it into
     * currentPlaybackSpeed on the next frame and then sets it back to 1.
     */
    public int requestedPlaybackSpeed = DEFAULT_SPEED;
    /**
     * Speed the decoders apply: playback sleeps are divided by it, and at 1 the decoders clamp
     * large frame gaps to 40 ms.
     */
    private int currentPlaybackSpeed = 1;
    private boolean isMp4Converting = false;
    private boolean isSeeking = false;
    private AudioPlayThread easyCamAudioBuffer;
    /**
     * Receives every EasyCam video node before decoding, through EasyCamFifoDecoder.callbackVideo.
     */
    private IEasyCamStreamListener easyCamStreamListener;
    /**
     * Receives raw EasyCam playback frames while a share is written, plus the onPBEnd and onMp4End
     * notices.
     */
    public IEasyCamMp4Stream mp4Stream;
    /**
     * When true, the EasyCam decoder flags the last queued video frame as the end and onMp4Stream
     * finishes the MP4 output. startDecoding clears it.
     */
    public boolean isEasyCamPlaybackEnd = false;
    /**
     * Non-empty while an EasyCam playback share is written; recordPlaybackFrame writes only then,
     * and onMp4Stream empties it when the stream ends.
     */
    public String currentMp4Path = "";
    public int lastSpeakHandle = -1;
    /**
     * Passed as the first argument of EasyCamNodeBuffer, AudioPlayThread and
     * EasyCamApi.SetRecordSuspended; -1 until the caller sets it.
     */
    public int audioSampleRate = -1;
    public boolean speakActive = false;
    /**
     * When true, EasyCamFifoDecoder clears it and calls
     * EasyCamApi.SetRecordSuspended(audioSampleRate, false) once its queue holds fewer than 100
     * frames.
     */
    public boolean isRecordSuspended = false;
    public boolean isAudioRecordSuspended = false;
    /**
     * Told of conversion failures, including files that are not converted at all, and of progress
     * through onConvertProgress for converter indexes this object started.
     */
    OnMp4ConvertOver mp4ConvertListener;
    /**
     * While set, decoders drop frames more than 5 s before aovSeekTime and use a shorter 250 ms
     * budget for long playback gaps. Command 406 clears it.
     */
    public boolean aovSeek = false;
    // 状态标志
    private boolean highLatency = false;
    /**
     * Target time of an AOV seek, compared with frame times in ms. It is set through
     * setAovSeekTime only while aovSeek is true, and zeroed by the first frame a decoder accepts.
     */
    private long aovSeekTime = 0L;
    /**
     * 160 16-bit samples, 320 bytes: the block size of both the capture and render streams passed
     * to the echo canceller.
     */
    private final int frameSamples = 160;
    /**
     * Holds decoded talk-back PCM until whole 320-byte chunks can be played and fed to the echo
     * canceller; aecOffset counts the bytes waiting.
     */
    private byte[] aecBuffer = new byte[4096];
    private int aecOffset = 0;
    /**
     * Holds one frame of frameSamples samples.
     */
    short[] shortBuffer = new short[frameSamples];
    /**
     * Append stream for writeLocalPlayData, kept open across calls until closeLocalPlayStream.
     */
    BufferedOutputStream localPlayStream;
    /**
     * Guards audioProcessor between stopSpeak, which closes it, and feedPlaybackBuffer, which
     * feeds it.
     */
    private Object audioLock = new Object();
    private OnRecordingListener recordingListener;
    /**
     * Non-null while a local file plays. release() clears it, which lets startPlaybackThread start
     * another.
     */
    LocalPlaybackReader localPlaybackReader = null;
    /**
     * Converter indexes started by this object; onConvertProgress ignores progress for any other
     * index.
     */
    Set<Integer> convertChannels;
    /**
     * Listeners for local playback frames, keyed did_channel; DecodeThread.dispatchFrame scans all
     * of them for each frame.
     */
    private ConcurrentHashMap<String, IAVListener> avListenersByKey = new ConcurrentHashMap<>();
    /**
     * Control flags read by the local playback threads: stop request, pause, whether audio frames
     * are queued, pending seek second (-1 for none) and seek in progress.
     */
    private boolean playbackStopRequested = false;
    private boolean localPlaybackPaused = false;
    private boolean audioPlayWanted = false;
    private int playbackSeekTime = -1;
    private boolean localPlaybackSeeking = false;
    /**
     * Channel of the cached recording started by startCachedRecord; -1 means none.
     */
    private int cacheChannel;
    /**
     * Queue of local-playback audio nodes between LocalPlaybackReader and LocalAudioPlayThread.
     */
    private PlaybackState audioSource;
    /**
     * One download listener per DID, read by FileDownloadThread when it is built.
     */
    public ConcurrentHashMap<String, IFileDownloadListener> fileDownloadListeners;

    static String getTag() {
        return TAG;
    }

    public static P2PNewDev getInstance() {
        if (instance == null) {
            instance = new P2PNewDev();
        }
        return instance;
    }

    public P2PNewDev() {
        super();
        this.cacheChannel = -1;
        this.audioSource = new PlaybackState();
        this.fileDownloadListeners = new ConcurrentHashMap<>();
    }

    /**
     * Only flips the gate AudioSendThread checks before each microphone read; the sender thread
     * keeps running either way.
     */
    public void setSendingTalkAudio(final boolean isSendAudio) {
        this.sendingTalkAudio = isSendAudio;
    }

    /**
     * A change of channel clears audio already queued for the old one so it is not played after
     * the switch. The comparison ignores case.
     */
    public void setChannelPlayState(final String channel, final boolean isPlayControl) {
        this.enabled = isPlayControl;
        if (!this.backChannelNo.equalsIgnoreCase(channel)) {
            this.stopFrameBuffer();
        }
        this.backChannelNo = channel;
    }

    /**
     * Setting "location" to 0 on every call restarts the slot search from slot 0. startStream,
     * startDecoding and addChannel unbox this entry, so this must run before any of them.
     */
    public void startAudioThread() {
        this.locationCounter.put("location", 0);
        // PlayAudioThread is started once and kept until stopAudioThread. connecting is set before
        // the thread is submitted because its loop checks it first.
        if (this.audioThread == null) {
            this.connecting = true;
            this.audioThread = new PlayAudioThread();
            DevicesManage.getInstance().cachedThreadPool.execute(this.audioThread);
        }
        final String DEVICES_OPERATE = "com.welteren.gcd10000.core.global.DevicesOperate";
        final String RECEIVE_COMMAND = "receiveCommand";
        final String RECEIVE_LOG = "sendLog";
        // A failed lookup is only printed and leaves the Method fields as they were; ReceiveThread
        // needs dataCallbackMethod set before it can hand on a reply.
        try {
            this.callbackClass = Class.forName(DEVICES_OPERATE);
            this.dataCallbackMethod = this.callbackClass.getMethod(RECEIVE_COMMAND, String.class,
                    byte[].class);
            this.callbackMethod = this.callbackClass.getMethod(RECEIVE_LOG, String.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulling audioThread is what ends PlayAudioThread: its loop requires audioThread == this, and
     * on exit it stops the track it opened.
     */
    public void stopAudioThread() {
        if (this.audioThread != null) {
            this.connecting = false;
            this.audioThread = null;
        }
        if (this.sessionHandler != null) {
            // The sender is stopped even when no play thread exists, and dropped, so that the
            // next startSpeak starts a new one.
            this.sessionHandler.running = false;
            this.sessionHandler.stopRecording();
            this.sessionHandler = null;
        }
    }

    /**
     * Returns the cached LAN handle for did when one exists; otherwise connects with search code
     * 63 and caches a non-negative handle. Null, empty and ids of five characters or fewer return
     * -2 without connecting.
     */
    public int checkLanStatus(final String did) {
        int statusSession = -2;
        if (channelIndexMap != null && channelIndexMap.containsKey(did)) {
            try {
                statusSession = channelIndexMap.get(did);
            } catch (Exception e) {
            }
        }
        if (statusSession < 0 && !TextUtils.isEmpty(did) && did.length() > 5) {
            // The first characters of the id pick the init string; any id with no known prefix
            // uses PPCS_Connect without one.
            if (did.substring(0, 6).contains("NGL") || did.substring(0, 6).contains("NGLS")) {
                statusSession = PPCS_APIs.PPCS_ConnectByServer(did, (byte) 63
                        , 0, "EEGDFHBBKBIFGEJJFDHGFDENGFNHHCMEHDFKAJDAAAIIKCKICGBDDIPFHBKDIOKCBFNCKBCFPFNKBJDH");
            } else if ("KYPTP".equalsIgnoreCase(did.substring(0, 5))) {
                statusSession = PPCS_APIs.PPCS_ConnectByServer(did, (byte) 63
                        , 0, "EEGDFHBBKBIFGCJKFAHNENFHGEMMGGMHGHENAEDHBBIFKIKACOBODDOJHLKCJCKCBBNHLLCCPFMH");
            } else if ("SZWAAA".equalsIgnoreCase(did.substring(0, 6))) {
                statusSession = PPCS_APIs.PPCS_ConnectByServer(did, (byte) 63
                        , 0, "EEGDFHBAKMIIGIJCEBHLFFEOGGNEHBMHHAFPAMDMADJNKNKFDCAHDBPEGPLGIGLGADNJKJDAOENEBJCKIC:P2P_KEY_PLACEHOLDER");
            } else if (did.substring(0, 6).contains("IOTB")) {
                statusSession = PPCS_APIs.PPCS_ConnectByServer(did, (byte) 63
                        , 0, "EBGCEBBBKAIEGDIDFFHDFLFJGJNIGEMOHFFPAMDFBDINKDLFCDBACEOHHJLHJIKPBKMALLCJOH:P2P_KEY_PLACEHOLDER");
            } else {
                statusSession = PPCS_APIs.PPCS_Connect(did, (byte) 63, 0);
            }
            LogUtil.error("connectDev_", "checkDevStatusByLan did:" + did + " statusSession:" + statusSession);
            // Only successful handles are cached, so a failed attempt is tried again on the next
            // call.
            if (statusSession >= 0) {
                if (channelIndexMap == null) {
                    channelIndexMap = new LinkedHashMap<>();
                }
                channelIndexMap.put(did, statusSession);
            }
        }
        return statusSession;
    }

    /**
     * Connects once by type without creating a DeviceSession or receiver. The result is the raw
     * PPCS handle or error, or retCode when no connect is tried.
     */
    public int connectByType(final String did, final String type) {
        int retCode = 0;
        int searchCode = 0;
        // maps the connection type to its result code and LAN search code
        byte typeIndex;
        // Each case checks equals as well as the hash, so only "CONN_LOGIN" gives 1 and
        // "CONN_SERVER" gives 0; any other text gives -1.
        switch ((type).hashCode()) {
            case 461959286:
                if (type.equals("CONN_LOGIN")) {
                    typeIndex = 1;
                    break;
                }
            case 1627344822:
                if (type.equals("CONN_SERVER")) {
                    typeIndex = 0;
                    break;
                }
            default:
                typeIndex = -1;
                break;
        }
        // CONN_SERVER connects with search code 127 and returns -2 if no connect happens;
        // CONN_LOGIN uses 121 and -1. Other types keep 0 for both, so their connect runs with
        // search code 0.
        switch (typeIndex) {
            case 0:
                retCode = -2;
                searchCode = 127;
                break;
            case 1:
                retCode = -1;
                searchCode = 121;
                break;
            default:
                break;
        }
        final byte bEnableLanSearch = (byte) searchCode;
        // Null or empty ids return retCode; so do ids of five characters or fewer, which skip the
        // connect block below.
        if (TextUtils.isEmpty(did)) {
            return retCode;
        }
        if (did.length() > 5) {
            // Each known prefix uses its own init string with PPCS_ConnectByServer; ids with no
            // known prefix fall back to PPCS_Connect.
            if (did.substring(0, 6).contains("NGL") || did.substring(0, 6).contains("NGLS")) {
                retCode = PPCS_APIs.PPCS_ConnectByServer(did, bEnableLanSearch, 0,
                        "EEGDFHBBKBIFGEJJFDHGFDENGFNHHCMEHDFKAJDAAAIIKCKICGBDDIPFHBKDIOKCBFNCKBCFPFNKBJDH");
            } else if ("KYPTP".equalsIgnoreCase(did.substring(0, 5))) {
                retCode = PPCS_APIs.PPCS_ConnectByServer(did, bEnableLanSearch, 0,
                        "EEGDFHBBKBIFGCJKFAHNENFHGEMMGGMHGHENAEDHBBIFKIKACOBODDOJHLKCJCKCBBNHLLCCPFMH");
            } else if ("SZWAAA".equalsIgnoreCase(did.substring(0, 6))) {
                retCode = PPCS_APIs.PPCS_ConnectByServer(did, bEnableLanSearch, 0,
                        "EEGDFHBAKMIIGIJCEBHLFFEOGGNEHBMHHAFPAMDMADJNKNKFDCAHDBPEGPLGIGLGADNJKJDAOENEBJCKIC:P2P_KEY_PLACEHOLDER");
            } else if (did.startsWith("IOTB")) {
                retCode = PPCS_APIs.PPCS_ConnectByServer(did, bEnableLanSearch, 0,
                        "EBGCEBBBKAIEGDIDFFHDFLFJGJNIGEMOHFFPAMDFBDINKDLFCDBACEOHHJLHJIKPBKMALLCJOH:P2P_KEY_PLACEHOLDER");
            } else if (did.startsWith("IOTD")) {
                retCode = PPCS_APIs.PPCS_ConnectByServer(did, bEnableLanSearch, 0,
                        "EJGNFJBAKMIIGMJFFPHKFBEGGONJHINJHJFABICAAGJCLNLPDDAGCIOIGOLPJEKPAHMCLDCBONMCACDIJCNLIPBMMO:P2P_KEY_PLACEHOLDER");
            } else if (did.startsWith("IOTE")) {
                retCode = PPCS_APIs.PPCS_ConnectByServer(did, bEnableLanSearch, 0,
                        "EBGDENBNKCJJGFJKEOGLFJEGHDMBHPNOGEFCBICNALJELKKODPANDLPGGIKGIPLJBBNDKHCDPDNKAC:P2P_KEY_PLACEHOLDER");
            } else if (did.startsWith("IOTF")) {
                retCode = PPCS_APIs.PPCS_ConnectByServer(did, bEnableLanSearch, 0,
                        "EBGAEKBKKGJNGBJOEJHDFNEHHFNPHMNNGDFFBBCCAEJALOLNDBAECJOOGILJJBKHAPMKLNCFOJMGACDGJMNGICBDMB:P2P_KEY_PLACEHOLDER");
            } else if (did.startsWith("IOTG")) {
                retCode = PPCS_APIs.PPCS_ConnectByServer(did, bEnableLanSearch, 0,
                        "EBGCEBBBKIJHHMJMEKGOECECHHMFGANEGLEGACCNBEIBKHLDCABEDNOHHLKNJPKMBINMLACOPKMKAPDFIJNPILBONDPN:P2P_KEY_PLACEHOLDER");
            } else if (did.startsWith("BOTD")) {
                retCode = PPCS_APIs.PPCS_ConnectByServer(did, bEnableLanSearch, 0,
                        "EBGAEMBMKGJMHLJLEOGMEEEEHBMEGFNBGOEEAKCFBPINKKLOCNBJDHONHGKCIIKGBBNMKOCKPBNNAHDHICMJIBBDNPPB:P2P_KEY_PLACEHOLDER");
            } else if (did.startsWith("BOTC")) {
                retCode = PPCS_APIs.PPCS_ConnectByServer(did, bEnableLanSearch, 0,
                        "EBGEEOBOKHJOHKJKEPGPEDEDHFMHGHNDGKEHBECEBMILLLLDCBBDCHOCHOKMJOKNBNNNLBCKPNNBALDIIFNDIAAK:P2P_KEY_PLACEHOLDER");
            } else if (did.startsWith("BOTE")) {
                retCode = PPCS_APIs.PPCS_ConnectByServer(did, bEnableLanSearch, 0,
                        "EIGBFFBKKEJGGKJBECHIFFEOHINCHDMFHKFABODBAIJMLFKBDBABCLPDGILLJFLJAJMMKADLOLMGBMCLJHMD:P2P_KEY_PLACEHOLDER");
            } else if (did.startsWith("GZIOTA")) {
                retCode = PPCS_APIs.PPCS_ConnectByServer(did, bEnableLanSearch, 0,
                        "ECGCEKBKKDJPHLJLEOGDEMEMHNMOHANKGEEOBNCNBDIDLDLICDBECAOBHPLDJPKNBJMDLACMPIMIANDGIBNHIEBBMD:P2P_KEY_PLACEHOLDER");
            } else if (did.startsWith("YLIOTA")) {
                retCode = PPCS_APIs.PPCS_ConnectByServer(did, bEnableLanSearch, 0,
                        "EBGJEGBGKGICGBJIEIHCFMEDHDNJHKNLGBFHBPDAAJJILDKHDEACDEPBGCLGIGLBBJNPKNDCPONEBCDM:P2P_KEY_PLACEHOLDER");
            } else if (did.startsWith("YLTB")) {
                retCode = PPCS_APIs.PPCS_ConnectByServer(did, bEnableLanSearch, 0,
                        "EJGNFJBAKMIIGLJBEAHKFHENHONEHPNDHDFMBFDKADJBLKKODNANCPPHGELAIALFAHNNKODAOHNHBCCFJDMH:P2P_KEY_PLACEHOLDER");
            } else {
                retCode = PPCS_APIs.PPCS_Connect(did, bEnableLanSearch, 0);
            }
        }
        return retCode;
    }

    /**
     * Picks the search code and relay options, then delegates to connectWithSearch, which returns
     * 0 on success or when a session is already open, and a negative PPCS result otherwise.
     */
    public int connectDevice(String m_didConnect, final boolean addMode, final boolean isSkipDR) {
        // IOTDBB ids always use search code 94 with neither add mode nor relay skipping. This
        // check comes first because these ids would otherwise take the regular path below.
        if (m_didConnect.startsWith("IOTDBB")) {
            return this.connectWithSearch(m_didConnect, (byte) 94, false, false);
        }
        // Add mode forces both addMode and relay skipping. Otherwise SearchCodeCache decides
        // addMode from what earlier successful connects stored for this id.
        if (addMode) return this.connectWithSearch(m_didConnect, (byte) 0x7A, true, true);
        return this.connectWithSearch(m_didConnect, (byte) 0x7A, SearchCodeCache.getInstance().shouldSkip(m_didConnect), isSkipDR);
    }

    /**
     * Returns the raw handle from connectByPrefix without storing a session or starting a
     * receiver.
     */
    @Deprecated
    public int connectLegacy(final String did) {
        return this.connectByPrefix(did, (byte) 0x7A, true, false);
    }

    /**
     * Reuses the DeviceSession for this id or creates and stores one. A connect is tried only
     * while its handle is negative, so calling again on an open session returns 0 at once.
     */
    public int connectWithSearch(final String m_didConnect, final byte bEnableLanSearch, final boolean addMode, final boolean isSkipDR) {
        DeviceSession p2pvo = deviceSessions.get(m_didConnect);
        if (p2pvo == null) {
            p2pvo = new DeviceSession();
            p2pvo.did = m_didConnect;
            deviceSessions.put(m_didConnect, p2pvo);
        }
        int handleSession = p2pvo.handleSession;
        if (handleSession < 0) {
            LogUtil.info("connectDev_", "conn start did:" + m_didConnect + " session:" + handleSession + " search:" + bEnableLanSearch);
            handleSession = this.connectByPrefix(p2pvo.did, bEnableLanSearch, addMode, isSkipDR);
            LogUtil.info("connectDev_", "conn over did:" + m_didConnect + " session:" + handleSession);
            // On success SearchCodeCache remembers addMode for this id, which connectDevice reads
            // on later calls.
            if (handleSession >= 0) {
                SearchCodeCache.getInstance().saveSkipCode(m_didConnect, addMode);
                final st_PPCS_Session stPPCSSession = new st_PPCS_Session();
                stPPCSSession.searchCode = bEnableLanSearch;
                // Relay skipping is stored in add mode, or when the text before the first '-' is
                // on the low-power list; connectByServer matches that list with startsWith
                // instead.
                if (addMode) {
                    stPPCSSession.skipDeviceRelay = 1;
                } else if (DevicesManage.getInstance().getLowPowerDidList().contains(getDidPrefix(m_didConnect))) {
                    stPPCSSession.skipDeviceRelay = 1;
                } else {
                    stPPCSSession.skipDeviceRelay = 0;
                }
                // The handle is stored before the receiver starts because ReceiveThread reads it
                // from deviceSessions when it runs.
                p2pvo.handleSession = handleSession;
                p2pvo.ppcsSession = stPPCSSession;
                String did = p2pvo.did;
                deviceSessions.put(did, p2pvo);
                // isLoadThread ensures one ReceiveThread per session. clearData and clear reset
                // it, so a later reconnect starts a new receiver.
                if (!p2pvo.isLoadThread) {
                    p2pvo.isLoadThread = true;
                    p2pvo.receiveThread = new ReceiveThread(did);
                    DevicesManage.getInstance().cachedThreadPool.execute(p2pvo.receiveThread);
                }
            } else {
                // A failed connect leaves the DeviceSession in the map with a negative handle, so
                // the next call tries again.
                return handleSession;
            }
        }
        // Success returns 0, not the handle; callers read the handle from the session.
        return 0;
    }

    /**
     * The one EasyCam audio thread, shared by every device: created by startDecoding with
     * needAudio 1 and stopped by stopDecoding.
     */
    private AudioPlayThread audioFifo;

    /**
     * Ids of five characters or fewer return INVALID_HANDLE. Otherwise the prefix selects an init
     * string with its suffix, and connectByServer wraps it in JSON.
     */
    private int connectByPrefix(String did, byte bEnableLanSearch, boolean addMode, boolean
            isSkipDR) {
        if (TextUtils.isEmpty(did) || did.length() <= 5)
            return P2PNewDev.INVALID_HANDLE;
        int handleSession;
        // The NGL check looks anywhere in the first six characters; the other checks compare the
        // start of the id.
        if (did.substring(0, 6).contains("NGL") || did.substring(0, 6).contains("NGLS")) {
            handleSession = connectByServer(did, bEnableLanSearch,
                    "EEGDFHBBKBIFGEJJFDHGFDENGFNHHCMEHDFKAJDAAAIIKCKICGBDDIPFHBKDIOKCBFNCKBCFPFNKBJDH", addMode, isSkipDR);
        }
        else if ("KYPTP".equalsIgnoreCase(did.substring(0, 5))) {
            handleSession = connectByServer(did, bEnableLanSearch,
                    "EEGDFHBBKBIFGCJKFAHNENFHGEMMGGMHGHENAEDHBBIFKIKACOBODDOJHLKCJCKCBBNHLLCCPFMH", addMode, isSkipDR);
        }
        else if ("SZWAAA".equalsIgnoreCase(did.substring(0, 6))) {
            handleSession = connectByServer(did, bEnableLanSearch,
                    "EEGDFHBAKMIIGIJCEBHLFFEOGGNEHBMHHAFPAMDMADJNKNKFDCAHDBPEGPLGIGLGADNJKJDAOENEBJCKIC:SZWP2PKEY@", addMode, isSkipDR);
        }
        else if (did.startsWith("IOTB")) {
            handleSession = connectByServer(did, bEnableLanSearch,
                    "EBGCEBBBKAIEGDIDFFHDFLFJGJNIGEMOHFFPAMDFBDINKDLFCDBACEOHHJLHJIKPBKMALLCJOH" + ":ZWIOTBPKEY@", addMode, isSkipDR);
        }
        else if (did.startsWith("IOTD")) {
            handleSession = connectByServer(did, bEnableLanSearch,
                    "EJGNFJBAKMIIGMJFFPHKFBEGGONJHINJHJFABICAAGJCLNLPDDAGCIOIGOLPJEKPAHMCLDCBONMCACDIJCNLIPBMMO" + ":RSIOTDPKEY@", addMode, isSkipDR);
        }
        else if (did.startsWith("IOTE")) {
            handleSession = connectByServer(did, bEnableLanSearch,
                    "EBGDENBNKCJJGFJKEOGLFJEGHDMBHPNOGEFCBICNALJELKKODPANDLPGGIKGIPLJBBNDKHCDPDNKAC"
                            + ":RSIOTEPKEY@", addMode, isSkipDR);
        }
        else if (did.startsWith("IOTF")) {
            handleSession = connectByServer(did, bEnableLanSearch,
                    "EBGAEKBKKGJNGBJOEJHDFNEHHFNPHMNNGDFFBBCCAEJALOLNDBAECJOOGILJJBKHAPMKLNCFOJMGACDGJMNGICBDMB" + ":RSIOTFPKEY@", addMode, isSkipDR);
        }
        else if (did.startsWith("GZIOTA")) {
            handleSession = connectByServer(did, bEnableLanSearch,
                    "ECGCEKBKKDJPHLJLEOGDEMEMHNMOHANKGEEOBNCNBDIDLDLICDBECAOBHPLDJPKNBJMDLACMPIMIANDGIBNHIEBBMD:RSGZIOPKEY@", addMode, isSkipDR);
        }
        else if (did.startsWith("YLIOTA")) {
            handleSession = connectByServer(did, bEnableLanSearch,
                    "EBGJEGBGKGICGBJIEIHCFMEDHDNJHKNLGBFHBPDAAJJILDKHDEACDEPBGCLGIGLBBJNPKNDCPONEBCDM:RSYLIOPKEY@", addMode, isSkipDR);
        }
        else if (did.startsWith("BOTD")) {
            handleSession = connectByServer(did, bEnableLanSearch,
                    "EBGAEMBMKGJMHLJLEOGMEEEEHBMEGFNBGOEEAKCFBPINKKLOCNBJDHONHGKCIIKGBBNMKOCKPBNNAHDHICMJIBBDNPPB:RSBOTDPKEY@", addMode, isSkipDR);
        }
        else if (did.startsWith("BOTC")) {
            handleSession = connectByServer(did, bEnableLanSearch,
                    "EBGEEOBOKHJOHKJKEPGPEDEDHFMHGHNDGKEHBECEBMILLLLDCBBDCHOCHOKMJOKNBNNNLBCKPNNBALDIIFNDIAAK:RSBOTCPKEY@", addMode, isSkipDR);
        }
        else if (did.startsWith("BOTE")) {
            handleSession = connectByServer(did, bEnableLanSearch,
                    "EIGBFFBKKEJGGKJBECHIFFEOHINCHDMFHKFABODBAIJMLFKBDBABCLPDGILLJFLJAJMMKADLOLMGBMCLJHMD:RSBOTEPKEY@", addMode, isSkipDR);
        }
        else if (did.startsWith("YLTB")) {
            handleSession = connectByServer(did, bEnableLanSearch,
                    "EJGNFJBAKMIIGLJBEAHKFHENHONEHPNDHDFMBFDKADJBLKKODNANCPPHGELAIALFAHNNKODAOHNHBCCFJDMH" + ":RSYLTBPKEY@", addMode, isSkipDR);
        }
        else if (did.startsWith("IOTG")) {
            String initStringGeneral = "EBGCEBBBKIJHHMJMEKGOECECHHMFGANEGLEGACCNBEIBKHLDCABEDNOHHLKNJPKMBINMLACOPKMKAPDFIJNPILBONDPN";
            handleSession = connectByServer(did, bEnableLanSearch,
                    initStringGeneral + ":RSIOTGPKEY@", addMode, isSkipDR);
        }
        else {
            // Unknown prefixes connect through PPCS_Connect without an init string, so relay
            // skipping and low-power timeouts do not apply to them.
            LogUtil.error("core_", "PPCS_APIs.PPCS_Connect default");
            handleSession = PPCS_APIs.PPCS_Connect(did, bEnableLanSearch, 0);
        }
        return handleSession;
    }

    /**
     * A DID starting with any low-power prefix overrides the caller's search code with 0x7d and
     * gets the low-power options in the init string.
     */
    private int connectByServer(String did, byte bEnableLanSearch, String key, boolean
            addMode, boolean isSkipDR) {
        boolean isLowPower = false;
        // 低功耗设备使用固定的搜索码
        for (String low : DevicesManage.getInstance().getLowPowerDidList()) {
            if (did.startsWith(low)) {
                bEnableLanSearch = 0x7d;
                isLowPower = true;
                break;
            }
        }
        String initString = buildInitString(key, bEnableLanSearch, addMode, isSkipDR, isLowPower);
        return PPCS_APIs.PPCS_ConnectByServer(did, bEnableLanSearch, 0, initString);
    }

    /**
     * Wraps the init string in JSON. A low-power id in add mode gets InitString, 0x7X_Timeout 40
     * and SkipDeviceRelay 1; a low-power id otherwise gets timeout 15 and still SkipDeviceRelay 1;
     * other ids get SkipDeviceRelay only when isAdd or isSkipDR.
     */
    private String buildInitString(String initString, byte
            searchCode, boolean isAdd, boolean isSkipDR, boolean isLowPower) {
        LogUtil.error("core_", "getInitStringByAdd");
        JSONObject json = new JSONObject();
        try {
            json.accumulate("InitString", initString);
            if (isLowPower) {
                if (isAdd) {
                    json.accumulate("0x7X_Timeout", 40);
                }
                else {
                    json.accumulate("0x7X_Timeout", 15);
                }
                // Low-power devices always skip the device relay, whatever the caller passed.
                isSkipDR = true;
            }
            if (isAdd || isSkipDR) {
                json.accumulate("SkipDeviceRelay", 1);
            }
            LogUtil.error("core_", "conn:" + json.toString() + " search:" + searchCode);
        } catch (Exception e) {
            LogUtil.error("core_", "conn json e:" + e.toString());
            // If building the JSON fails, the bare init string is used.
            return initString;
        }
        return json.toString();
    }

    /**
     * 关闭之前的连接
     *
     * @param did
     */
    public void closeDevice(String did) {
        // Closes the PPCS session but keeps the DeviceSession and its listeners. clearData also
        // clears isLoadThread, which ends that session's ReceiveThread.
        if (!deviceSessions.containsKey(did))
            return;
        DeviceSession p2pvo = deviceSessions.get(did);
        int handleSession = p2pvo.handleSession;
        LogUtil.info("reconnectDev_Close", "did: handleSession" + handleSession);
        if (handleSession >= 0) {
            // IO control types 2 and 4 are sent with no data just before the handle is closed;
            // disconnectDevice sends the same pair.
            sendIOControl(handleSession, 2, null, 0);
            sendIOControl(handleSession, 4, null, 0);

            PPCS_APIs.PPCS_Close(handleSession);

            p2pvo.clearData();
        }
    }

    // 断开设备连接
    public void disconnectDevice(String... devices) {

        LogUtil.error("core_", "disconnectDev");

        // Unlike closeDevice, this clears the session's listeners, removes it from deviceSessions,
        // and also closes any LAN-search handle stored by checkLanStatus.
        if (devices == null || devices.length <= 0)
            return;
        for (String did : devices) {
            if (deviceSessions.containsKey(did)) {
                DeviceSession p2pvo = deviceSessions.get(did);
                int handleSession = p2pvo.handleSession;
                if (handleSession >= 0) {
                    sendIOControl(handleSession, 2, null, 0);
                    sendIOControl(handleSession, 4, null, 0);
                    int ret = PPCS_APIs.PPCS_Close(handleSession);
                    // clear, not clearData, so the listeners go with the session.
                    p2pvo.clear();
                    LogUtil.error("core_", "disconnectDev and clear did:" + did + " ret:" + ret);
                    deviceSessions.remove(p2pvo.did);

                }
                // The LAN handle is only looked at for ids that had an entry in deviceSessions.
                try {
                    if (channelIndexMap != null && channelIndexMap.containsKey(did)) {
                        int lanSession = channelIndexMap.get(did);
                        if (lanSession >= 0) {
                            sendIOControl(lanSession, 2, null, 0);
                            sendIOControl(lanSession, 4, null, 0);
                            PPCS_APIs.PPCS_Close(lanSession);
                            channelIndexMap.remove(did);
                            LogUtil.error("core_", "disconnectDev Lan did:" + did);
                        }
                    }
                } catch (Exception ignored) {
                }

            }
        }
    }

    /**
     * Builds an 8-byte header and the data, then writes it on PPCS channel 2. Example: type 0x0102
     * with 10 data bytes gives 18 bytes: bytes 0-3 from intToBytes(14) with byte 3 then set to
     * 0x03, bytes 4-5 = 0x02, 0x01, bytes 6-7 = 10, 0, and the data from byte 8.
     */
    public int sendIOControl(int handleSession, int nIOCtrlType, byte[] pIOData, int nIODataSize) {
        // A negative size or type is rejected. A null pIOData with a positive size sends that many
        // zero bytes and leaves the size bytes at 0.
        if (nIODataSize < 0 || nIOCtrlType < 0)
            return BUFFER_OVERFLOW_ERROR;
        int nSize = 4 + 4 + nIODataSize;
        byte[] packet = new byte[nSize];
        Arrays.fill(packet, (byte) 0);
        byte[] header = ByteUtils.intToBytes(nIODataSize + 4);
        System.arraycopy(header, 0, packet, 0, 4);
        packet[3] = (byte) 0x03;
        packet[4] = (byte) nIOCtrlType;
        packet[5] = (byte) (nIOCtrlType >>> 8);
        if (pIOData != null) {
            packet[6] = (byte) nIODataSize;
            packet[7] = (byte) (nIODataSize >>> 8);
            System.arraycopy(pIOData, 0, packet, 8, nIODataSize);
        }
        // Returns PPCS_Write's result unchanged.
        return PPCS_APIs.PPCS_Write(handleSession, (byte) 2, packet, nSize);
    }

    /**
     * 发送指令
     *
     * @param did             设备识别码
     * @param nCommandCode    iocmd
     * @param pCommandData    data
     * @param nCommandDataSize size
     * @return resp id
     */
    public synchronized short sendCommand(String did, int nCommandCode, byte[] pCommandData,
                                          int nCommandDataSize, String... str) {
        // The payload is logged as text; if it is null the String constructor throws and the
        // shorter log line is used.
        try {
            LogUtil.info("sendCommand_", "did:" + did + " code:" + nCommandCode + " data:" + new String(pCommandData));
        } catch (Exception e) {
            LogUtil.info("sendCommand_", "did:" + did + " code:" + nCommandCode);
        }
        // Without a session, stop commands 101, 410 and 406 still free the stream slot so the
        // decoder and reader stop; every command then returns BUFFER_OVERFLOW_ERROR.
        DeviceSession p2pvo = deviceSessions.get(did);
        if (p2pvo == null) {
            if (101 == nCommandCode || 410 == nCommandCode || 406 == nCommandCode) {
                LogUtil.error("core", "did:" + did + " cmd:" + nCommandCode + " 连接断开后关流");
                deleteLocation(did, str[0]);
            }
            return BUFFER_OVERFLOW_ERROR;
        }

        if (nCommandDataSize < 0 || nCommandCode < 0) {
            return BUFFER_OVERFLOW_ERROR;
        }
        // Local side effects run before the packet is sent: starting or stopping streams,
        // switching live or playback, talk and download state. Codes that use str[0] need at least
        // one extra argument, or the array access throws.
        if (100 == nCommandCode) {
            playMode = 0;
            startStream(did, str[0]);
        }
        else if (409 == nCommandCode) {
            startStream(did, str[0]);
        }
        else if (101 == nCommandCode) {
            highLatency = false;
            deleteLocation(did, str[0]);
        }
        else if (410 == nCommandCode) {
            deleteLocation(did, str[0]);
        }
        else if (402 == nCommandCode) {
            // Playback start also sets enabled, so PlayAudioThread records stream audio without
            // playing it, and keeps str[0] as audioChannel when it parses.
            playMode = 1;
            enabled = true;
            startStream(did, str[0]);
            try {
                audioChannel = Integer.parseInt(str[0]);
            } catch (Exception ignored) {

            }
        }
        else if (406 == nCommandCode) {
            // Ending playback resets seek state, playback mode and back channel "0" before freeing
            // the slot.
            aovSeek = false;
            aovSeekTime = 0;
            enabled = true;
            isPlaybackMode = false;
            backChannelNo = "0";
            deleteLocation(did, str[0]);
        }
        else if (405 == nCommandCode) {
            playMode = 1;
            isPlaybackMode = true;
        }
        else if (104 == nCommandCode) {
            audioSendReady = true;
        }
        else if (106 == nCommandCode) {
            audioSendReady = false;
        }
        else if (107 == nCommandCode) {//文件下载
            if (commandThread != null) {
                commandThread.isReadRunning = false;
                commandThread = null;
            }
            // str[0] is the local file the download is appended to.
            commandThread = new FileDownloadThread(did, str[0]);
            DevicesManage.getInstance().cachedThreadPool.execute(commandThread);
        }
        else if (109 == nCommandCode) {//取消文件下载
            if (commandThread != null) {
                commandThread.isCanceled = true;
            }
        }
        else if (102 == nCommandCode) {
            try {
                audioChannel = Integer.parseInt(str[0]);
            } catch (Exception ignored) {

            }
        }

        // Packet layout: 4-byte prefix, command code low byte first at 4-5, sequence from 6, data
        // length at 12 and data from 16. Example: 20 data bytes make a 36-byte packet, and header
        // bytes not written stay 0.
        int nSize = nCommandDataSize + 16;
        if (commandBuffer.length < nSize) {
            commandBuffer = new byte[nSize];
        }
        // Only the first nSize bytes are cleared, since the buffer may be longer from an earlier
        // command.
        Arrays.fill(commandBuffer, 0, nSize, (byte) 0);
        System.arraycopy(HEADER_PREFIX, 0, commandBuffer, 0, 4);
        commandBuffer[4] = (byte) nCommandCode;
        commandBuffer[5] = (byte) (nCommandCode >>> 8);
        // The sequence number is returned on success as the response id.
        short cmdSeq = CmdSeqManager.getInstance().nextSequence();
        byte[] cmdSeqByte = ByteUtils.shortToBytes(cmdSeq);
        System.arraycopy(cmdSeqByte, 0, commandBuffer, 6, cmdSeqByte.length);
        if (pCommandData != null) {
            byte[] byt = ByteUtils.intToBytes(nCommandDataSize);
            System.arraycopy(byt, 0, commandBuffer, 12, 4);
            System.arraycopy(pCommandData, 0, commandBuffer, 16, nCommandDataSize);
        }
        // Commands go on PPCS channel 0, the channel ReceiveThread reads replies from.
        int ret = PPCS_APIs.PPCS_Write(p2pvo.handleSession, (byte) 0, commandBuffer, nSize);
        if (ret < 0) {
            LogUtil.error(TAG,
                    "send command failed,did=" + did + " nCommandCode:" + nCommandCode + ",ret="
                            + ret);
            // Results -12 and -13 are reported to SearchCodeCache.updateOnTimeout, the same call
            // ReceiveThread makes for these codes.
            if (-12 == ret || -13 == ret) {
                SearchCodeCache.getInstance().updateOnTimeout(did);
            }
            // Errors are cast to short; any result below -23768 is returned as -9999 instead.
            return (short) (ret < -23768 ? -9999 : ret);
        }
        return cmdSeq;
    }

    /**
     * Drops queued stream audio; setChannelPlayState calls it when the playback audio channel
     * changes.
     */
    public void stopFrameBuffer(){
        if(backChannelBuffer != null){
            backChannelBuffer.clear();
        }
    }

    /**
     * 开启码流接收
     */
    private synchronized void startStream(String did, String location) {
        // A reader still in the map but no longer running is on its way out and removes itself
        // when done. Waiting 150 ms at a time keeps a new reader from being skipped because the
        // old entry is still present.
        while (connectionMap.containsKey(did)) {
            if (!connectionMap.get(did).isReadRunning) {
                try {
                    Thread.sleep(150);
                    LogUtil.error("test_location", "之前的码流接收线程还没有销毁： " + did);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else {
                break;
            }
        }
        // One StreamReader serves every channel of a device, so it is started only if none exists.
        if (!connectionMap.containsKey(did)) {//保证后台保持码流的接收
            StreamReader stream = new StreamReader(did);
            connectionMap.put(did, stream);
            DevicesManage.getInstance().cachedThreadPool.execute(stream);
        }

        // A location such as "mask0101" reserves a slot for each channel whose mask character is
        // 1; any other text is a single channel number.
        if (location.contains("mask")) {
            addChannel(did, location);
        }
        else {
            String key = did + "_" + location;
            // Slot search: start at the "location" counter and take the first of the 16 slots no
            // key holds. Example: counter 14 with slots 14 and 15 taken tries 16 % 16 = 0; if
            // free, the key gets slot 0 and the counter becomes 1. With all 16 taken the key gets
            // no slot and StreamReader drops its frames.
            if (!channelBufferSizes.containsKey(key)) {
                int total = locationCounter.get("location") + 16;
                for (int i = locationCounter.get("location"); i < total; i++) {
                    if (!channelBufferSizes.containsValue(i % 16)) {
                        channelBufferSizes.put(key, i % 16);
                        locationCounter.put("location", i % 16 + 1);
                        break;
                    }
                }
                LogUtil.error("test_location", " addLocation  key=" + key + " location=" + String.valueOf(channelBufferSizes.get(key)));
            }
        }
    }

    /**
     * EasyCam entry point: reserves a slot for did_0, then starts a video decoder when needVideo
     * is 1 and the shared audio thread when needAudio is 1. Frames arrive later through
     * onVideoFrame or dispatchVideoFrame.
     */
    public synchronized void startDecoding(String did, int needVideo, int needAudio) {
        isEasyCamPlaybackEnd = false;
        String key = did + "_0";
        // Same slot search as startStream; the slot becomes the decoder's FfmpegIF channel name
        // and H.265 decoder index.
        if (did != null && did.length() > 0 && !channelBufferSizes.containsKey(key)) {
            int total = locationCounter.get("location") + 16;
            for (int i = locationCounter.get("location"); i < total; i++) {
                if (!channelBufferSizes.containsValue(i % 16)) {
                    channelBufferSizes.put(key, i % 16);
                    locationCounter.put("location", i % 16 + 1);
                    break;
                }
            }
            LogUtil.error("test_location", " addLocation  key=" + key + " location=" + String.valueOf(channelBufferSizes.get(key)));
        }
        if (1 == needVideo) {
            EasyCamFifoDecoder decode = audioPlayers.get(key);
            if (decode == null) {
                try {
                    // Queue depth 60. A missing slot makes the Integer unboxing throw, which is
                    // caught and leaves the key without a decoder.
                    decode = new EasyCamFifoDecoder(key, did, 0, 60, channelBufferSizes.get(key));
                    audioPlayers.put(key, decode);
                    DevicesManage.getInstance().cachedThreadPool.execute(decode);
                } catch (Exception e) {
                    LogUtil.error("core_", "FIFODecode Integer.intvalue error");
                }
            }
        }
        // Only one audio thread exists for all devices; a second device asking for audio reuses
        // the first one's.
        if (1 == needAudio && audioFifo == null) {
            audioFifo = new AudioPlayThread(audioSampleRate);
            DevicesManage.getInstance().cachedThreadPool.execute(audioFifo);
        }

        // Dropping the reference makes recordPlaybackFrame open a new file for the next share
        // frame.
        if (!TextUtils.isEmpty(currentMp4Path) && mp4OutputStream != null) {
            mp4OutputStream = null;
        }
    }

    /**
     * Frees did_0's slot, stops its video decoder and stops the shared audio thread, which also
     * ends audio for any other device using it.
     */
    public synchronized void stopDecoding(String did) {
        String key = did + "_" + 0;
        if (channelBufferSizes.containsKey(key)) {
            LogUtil.error("test_location", "  deleteLocation  key=" + key + " location=" + String.valueOf(channelBufferSizes.get(key)));
            channelBufferSizes.remove(key);
        }
        EasyCamFifoDecoder decode = audioPlayers.get(key);
        if (decode != null) {
            decode.isRunning = false;
            audioPlayers.remove(key);
        }
        if (audioFifo != null) {
            audioFifo.running = false;
            audioFifo = null;
        }
    }

    /**
     * Frames tagged with this session number are then ignored by onVideoFrame.
     */
    public synchronized void mapSessionToDid(String did, int session) {
        sessionDidMap.put(session, did);
    }

    /**
     * 未加解码的视频帧
     */
    public void onVideoFrame(int handle, byte[] data, int len, int payloadType, long
            timestamp, int seq, int pbSessionNo, int frameType, int videoWidth, int videoHeight,
                             int ivpType, int ivpRectNum, IVPRect[] ivpRects,
                             String uid) {
        // Frames of sessions registered by mapSessionToDid are ignored entirely, before any
        // recording.
        if (sessionDidMap.containsKey(pbSessionNo)) {
            return;
        }
        // Share recording runs before the slot check, so an MP4 share is written even when the
        // device has no decoder slot.
        recordPlaybackFrame(handle, data, len, payloadType, timestamp, seq, pbSessionNo,
                frameType, videoWidth, videoHeight, ivpType, ivpRectNum, ivpRects, uid);
        int channel = 0;
        String key = uid + "_" + channel;
        // Only channel 0 is used; without a slot the stream has been stopped and the frame is not
        // queued.
        if (!channelBufferSizes.containsKey(key)) { //判断channel没有停止
            return;
        }
        EasyCamFifoDecoder decode = audioPlayers.get(key);
        VideoNodeByEasyCam videoNode = null;
        // Payload types 0, 1 and 2 go to the video decoder and 16 to the audio thread; other types
        // are only recorded.
        if (payloadType == 0 || 1 == payloadType || 2 == payloadType) {
            if (decode != null) {
                RealMediaHeader m_realHeader = new RealMediaHeader(frameType, seq,
                        payloadType, (int) timestamp, 0, len);
                videoNode = new VideoNodeByEasyCam(m_realHeader, data, len, handle, timestamp, seq,
                        videoWidth, videoHeight, -1, ivpType, ivpRectNum, ivpRects, uid, pbSessionNo, true);
            }
            if (decode != null && videoNode != null) {
                // Playback frames turn on timestamp pacing in the decoder and raise its queue cap
                // to 240.
                decode.frameSyncEnabled = true;
                if (decode.fifo.getMaxFrames() != 240) {
                    decode.fifo.setMaxFrames(240);
                }
                decode.fifo.add(videoNode);
            }
        }
        else if (16 == payloadType) {
            if (audioFifo != null) {
                RealMediaHeader m_realHeader = new RealMediaHeader(frameType, seq,
                        payloadType, (int) timestamp, 0, len);
                videoNode = new VideoNodeByEasyCam(m_realHeader, data, len, handle, timestamp, seq,
                        videoWidth, videoHeight, -1, ivpType, ivpRectNum, ivpRects, uid, pbSessionNo, true);
                if (audioFifo != null && videoNode != null) {
                    if (audioFifo.reader.getMaxFrames() != 240) {
                        audioFifo.reader.setMaxFrames(240);
                    }
                    audioFifo.reader.add(videoNode);
                }
            }

        }
        // Every frame is also offered to the EasyCam live recording, which keeps only frames of
        // currentDid.
        saveRecordFrame(data, len, payloadType, timestamp, seq, frameType, uid);
    }


    public static final String CONN_SERVER = "CONN_SERVER";
    /**
     * Set by startRecord; recordFrame, routeAudioFrame and saveRecordFrame write only while it is
     * true.
     */
    public boolean isRecording = false;

    /**
     * Live counterpart of onVideoFrame: no session filter, no share recording and no pacing. Video
     * headers carry timestamp 0 while the node keeps the real one.
     */
    public void dispatchVideoFrame(int handle, byte[] data, int len, int payloadType, long timestamp,
                                   int seq, int frameType, int videoWidth, int videoHeight, int wifiQuality,
                                   int ivpType, int ivpRectNum, IVPRect[] ivpRects, String uid) {

        int vchannel = 0;
        String key = uid + "_" + vchannel;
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
                decoder.fifo.add(nodeHEVC);
            }
        } else if (16 == payloadType) {
            if (audioFifo != null) {
                itemHEAV = new RealMediaHeader(frameType, seq, payloadType,
                        (int) timestamp, 0, len);
                nodeHEVC = new VideoNodeByEasyCam(itemHEAV, data, len, handle,
                        timestamp, seq, videoWidth, videoHeight, -1, ivpType,
                        ivpRectNum, ivpRects, uid, -1, false);
                AudioPlayThread audio = audioFifo;
                if (audio != null) {
                    audio.reader.add(nodeHEVC);
                }
            }
        }
        saveRecordFrame(data, len, payloadType, timestamp, seq, frameType, uid);
    }

    /**
     * While currentMp4Path is set, writes each share frame to that file as a 28-byte head plus
     * payload and hands it to mp4Stream. The file opens on the first frame, which also resets the
     * last timestamps.
     */
    public void recordPlaybackFrame(int handle, byte[] data, int len, int payloadType, long timestamp,
                                    int seq, int pbSessionNo, int frameType, int videoWidth,
                                    int videoHeight, int ivpType, int ivpRectNum,
                                    IVPRect[] ivpRects, String uid) {
        //录像回放
        if (!TextUtils.isEmpty(currentMp4Path)) {
            if (mp4OutputStream == null) {
                mp4OutputStream = RecordFileWriter.openRecordFile(currentMp4Path);
                lastAuxTs = lastVideoTs = 0;
            }
            frameHeader = null;

            // The video counter advances by 90 per unit of timestamp change; e.g. last 1000 and
            // frame at 1040 add 3600. Frame type 1 maps to 1, type 0 to 2 and others to 1; payload
            // 0 uses codec argument 0, payloads 1 and 2 use 4, and payload 16 uses 8 and 9 on its
            // own counter.
            if (payloadType == 0) {

                frameHeader = FfmpegIF.P2PtoP6SHead(seq, frameType == 1 ? 1 : (frameType == 0 ? 2 : 1), 0
                        , videoPts += ((int) timestamp - lastVideoTs) * 90, 0, 0, 0, len);

                lastVideoTs = (int) timestamp;
            } else if (1 == payloadType || 2 == payloadType) {

                frameHeader = FfmpegIF.P2PtoP6SHead(seq, frameType == 1 ? 1 : (frameType == 0 ? 2 : 1), 4
                        , videoPts += ((int) timestamp - lastVideoTs) * 90, 0, 0, 0, len);
                lastVideoTs = (int) timestamp;
            } else if (16 == payloadType) {
                frameHeader = FfmpegIF.P2PtoP6SHead(seq, 8, 9
                        , auxPts += ((int) timestamp - lastAuxTs) * 90, 0, 0, 0, len);

                lastAuxTs = (int) timestamp;
            }
            // mp4Stream only sees payload types that got a head, so types other than 0, 1, 2 and
            // 16 are neither forwarded nor written.
            if (frameHeader != null && mp4Stream != null) {
                mp4Stream.onMp4Receive(handle, data, len, payloadType, timestamp, seq, pbSessionNo,
                        frameType, videoWidth, videoHeight, ivpType, ivpRectNum, ivpRects, uid);
            }

            if (frameHeader != null) {
                //帧头固定28字节
                byte[] writeData = new byte[len + 28];
                // Head and payload are merged into one array so they reach the file in a single
                // write.
                System.arraycopy(frameHeader, 0, writeData, 0, 28);
                System.arraycopy(data, 0, writeData, 28, len);
                LogUtil.error("core_", "easyCamPBShare easyCamSaveRecord:" + writeData.length);
                RecordFileWriter.writeRecord(mp4OutputStream, writeData, 0, writeData.length);
            }
        }

    }

    /**
     * Ends an EasyCam share: tells mp4Stream playback ended, closes the raw file and converts it
     * through convertToMp4 at 16000.
     */
    public void endPlayback() {
        if (currentMp4Path != null && currentMp4Path.length() > 0) {

            LogUtil.error("core_", "easyCamPBShare onPBEnd:" + true);
            if (mp4Stream != null) {
                mp4Stream.onPBEnd(true);
            }

            // The record stream is closed before conversion, because the converter reads the same
            // file, and dropped, so that the next share opens a new one.
            RecordFileWriter.closeRecord(mp4OutputStream);
            mp4OutputStream = null;

            convertToMp4(currentMp4Path, true);
        }
    }

    /**
     * Passes the play state to the shared audio thread; nothing happens while none runs.
     */
    public void setPlayState(boolean play) {
        if (audioFifo != null) audioFifo.audioEnabled = play;
    }

    /**
     * EasyCam live recording into recordPath. Frames are written only for currentDid and only once
     * a key frame has opened the file, so the file starts at a key frame.
     */
    private void saveRecordFrame(byte[] data, int len, int payloadType, long timestamp, int seq
            , int frameType, String uid) {

        if (isRecording && currentDid.equals(uid)) {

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
                    // The first frame after opening gets tick 90000; later ones add 90 per unit of
                    // timestamp change. Example: frames at 5000 and 5040 get 90000 and 93600.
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
                    RecordFileWriter.writeRecord(pendingRecordStream, frameHeader, 0, 28);
                    RecordFileWriter.writeRecord(pendingRecordStream, data, 0, len);
                }
            }
        }
    }

    /**
     * Frees the slot and stops the decoder of one channel or of every channel in a mask, then
     * stops the device's StreamReader when no key of this device still holds a slot.
     */
    private synchronized void deleteLocation(String did, String channel) {
        LogUtil.error("core_", "FIFODecode deleteLocation did:" + did + "channel:" + channel);
        if (channel.contains("mask")) {
            deleteChannel(did, channel);
        } else {
            String key = did + "_" + channel;
            //设备位置变量删除位置
            if (channelBufferSizes.containsKey(key)) {
                LogUtil.error("test_location", "  deleteLocation  key=" + key + " location=" + channelBufferSizes.get(key));
                channelBufferSizes.remove(key);
            }

            // Clearing running stops the decoder; it releases its H.265 decoder and buffers itself
            // when its loop ends.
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
        // Keys are matched with contains(did), so any key whose text includes the DID keeps the
        // reader running.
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
        // The reader stops at its next check and then removes itself from connectionMap.
        if (back != null) {
            back.isReadRunning = false;
        }
    }

    /**
     * Starts talk: reuses or starts the microphone sender, points it at the device's session,
     * starts a reader for returned audio, and in full duplex a player and an echo canceller. aec
     * defaults to true when not passed.
     */
    public void startSpeak(String did, int channelSize, final boolean fullDuplex, boolean... aec) {
        boolean aecDefault = aec != null && aec.length > 0 ? aec[0] : true;

        // The send thread is created and started once, then reused by later calls until
        // stopAudioThread stops it.
        if (sessionHandler == null) {
            sessionHandler = new AudioSendThread();

            sessionHandler.start();
        }
        // Each call builds and starts a new AudioRecord; stopSpeak releases it.
        sessionHandler.startRecording();
        final DeviceSession session = deviceSessions.get(did);
        // Without a session the sender keeps its previous handle, which is INVALID_HANDLE after
        // stopSpeak, so nothing is sent.
        if (session != null) {
            sessionHandler.talkHandle = session.handleSession;
        }
        // Echo-cancelled sending needs both aecEnabled, from fullDuplex, and aecActive, which is
        // cleared here only when aec is false.
        sessionHandler.aecEnabled = fullDuplex;
        if (!aecDefault) sessionHandler.aecActive = aecDefault;

        if (fullDuplex) {

            duplexThread = new RemoteSpeakPlayThread(true);//语音播放线程
            if (!aecDefault) duplexThread.bufferEnabled = false;
            DevicesManage.getInstance().cachedThreadPool.execute(duplexThread);
        }
        // One talk-back reader per device; it reads either way but queues audio only in full
        // duplex.
        P2PReadThread speakStream = new P2PReadThread(did, fullDuplex);
        if (avSenders != null) {
            avSenders.put(did, speakStream);
        }
        DevicesManage.getInstance().cachedThreadPool.execute(speakStream);
        isNotPlay = false;

        // With echo cancellation each read is 160 samples, the block size given to Apm. The
        // processor runs with a high-pass filter, drift compensation, mobile echo control in
        // speakerphone mode, low noise suppression and voice detection off.
        if (fullDuplex && aecDefault) {
            micBuffer = new byte[320];

            try {
                audioProcessor = new Apm(true, true, true, false, true, true, false);

                audioProcessor.HighPassFilter(true);
                audioProcessor.AECClockDriftCompensation(true);
                audioProcessor.AECMSetSuppressionLevel(Apm.AECM_RoutingMode.Speakerphone);
                audioProcessor.AECM(true);

                audioProcessor.NSSetLevel(Apm.NS_Level.Low);
                audioProcessor.NS(true);

                audioProcessor.VAD(false);

                // A fresh render buffer so old talk-back PCM is not fed to the new processor.
                aecBuffer = new byte[4096];
                aecOffset = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without echo cancellation 640 bytes, 320 samples, are read and sent per packet.
            micBuffer = new byte[640];
        }

    }

    /**
     * Undoes startSpeak: the sender loses its session and recorder, the reader and, in full
     * duplex, the player are stopped, and the Apm is closed under audioLock so feedPlaybackBuffer
     * cannot use it while it closes.
     */
    public void stopSpeak(String did, final boolean fullDuplex) {
        if (sessionHandler != null) {
            // The sender thread keeps running; with no recorder and INVALID_HANDLE it neither
            // reads nor writes until the next startSpeak.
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

            synchronized (audioLock) {
                if (audioProcessor != null) {
                    audioProcessor.close();
                    audioProcessor = null;
                }
            }
        }

        // Queued talk-back audio is dropped so the next talk starts empty.
        audioBuffer.clear();
        if (!fullDuplex) isFinished = false;
    }

    /**
     * Reserves a slot for each mask position holding '1', keyed did_position. Example: "mask0101"
     * gives did_1 and did_3. Returns false in every case.
     */
    private synchronized boolean addChannel(String did, String key) {

        String mask = key.replace("mask", "");
        int tmpNum = mask.length();
        int allLocation;
        String flag_str = "1";
        for (int ii = 0; ii < tmpNum; ii++) {
            String channelStr = mask.substring(ii, ii + 1);
            if (flag_str.equals(channelStr)) {
                StringBuilder sb = new StringBuilder(25);
                sb.append(did).append("_").append(ii);
                String key_str = sb.toString();

                if (!channelBufferSizes.containsKey(key_str)) {
                    // A counter left at 16 is wrapped to 0 first; the search itself also wraps
                    // with % 16.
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
        return false;
    }

    /**
     * Frees the slot and stops the decoder of each '1' position; stopping the device's reader is
     * left to deleteLocation, which calls this.
     */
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

            // getMinBufferSize returns an error code for an unsupported combination; no track is
            // created then and false is returned.
            int mMinBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfiguration,
                    audioFormat);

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
            // Only one stream track exists at a time: another call returns false until
            // stopAudioTrack.
            audioTrack.play();
            audioPlaying = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops and releases the track; does nothing when none is open.
     */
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
        for (int ii = 1; ii < 29; ii++) {
            int fourBytesCode = PublicFunction.byteToInt(head, ii);
            String fourBytesCodeStr = Integer.toHexString(fourBytesCode);
            if ("ff0001a5".equalsIgnoreCase(fourBytesCodeStr)
                    || "ff0001a6".equalsIgnoreCase(fourBytesCodeStr)) {
                return ii;
            }
        }
        return 0;
    }

    public int getCodeRate(String did, int channel) {
        StreamReader readThread = connectionMap.get(did);
        if (readThread == null) return 0;

        CodeRate codeRate = readThread.channelCodeRates.get(channel);
        if (codeRate != null) {
            return codeRate.getAndSetRate();
        }
        return 0;
    }

    public void setPlaybackSpeed(String did, int channel, int playbackSpeed) {
        if (connectionMap == null) return;
        if (connectionMap.containsKey(did)) {
            StreamReader back = connectionMap.get(did);
            if (back == null || !back.isReadRunning) {
                return;
            }
            LogUtil.error(TAG, "setPlaybackSpeedAndClear playbackSpeed:" + playbackSpeed);
            back.needSync = true;
            this.requestedPlaybackSpeed = playbackSpeed;
        }
    }

    private void convertPrvToMp4(String srcPath) {
        if (TextUtils.isEmpty(srcPath)) {
            LogUtil.error("core_", "convertPrv2Mp4 srcPath nullmp4OverListener onFail");
            return;
        }
        String mp4Path = srcPath.substring(0, srcPath.lastIndexOf(".")) + ".mp4";

        File tempFile = new File(srcPath);
        long size = tempFile.length();
        if (size == 0 || size == 19) {
            LogUtil.error("core_", "convertPrv2Mp4 mp4OverListener onFail");
            return;
        }

        int register = 1;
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
    // merged multi-channel recording in progress
    public boolean hasChannelListeners;
    private Map<Integer, StreamRecorder> channelListeners;

    private String cacheDid;
    private StreamRecorder cacheRecorder;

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
        if (m_did.startsWith("LBCS") || m_did.startsWith("LECS") || m_did.startsWith("GZIOTB")
                || DevicesManage.getInstance().getLinkDidList().contains(getDidPrefix(m_did))) {
            if (avListeners != null) {
                LogUtil.error("core_", "easyCamMonitorListenerMap put " + m_did);
                avListeners.put(m_did, listener);
            }
            return;
        }
        DeviceSession p2pvo = deviceSessions.get(m_did);
        if (p2pvo == null)
            return;
        ConcurrentHashMap<String, IAVListener> avListeners = p2pvo.avListeners;
        if (!avListeners.containsKey(key)) {
            LogUtil.error("core_", "listenerOne put key:" + key);
            avListeners.put(key, listener);
        } else {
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
        // Setting callbackRecording to true turns on the onVideoInit/onAudioInit path. Resetting
        // the init flags and the size makes the next key frame start a fresh recording.
        this.callbackRecording = true;
        this.videoInitDone = false;
        this.audioInitDone = false;
        this.videoWidth = 0;
        this.videoHeight = 0;
    }

    public void stopPlayback() {
        this.currentDid = "";
        this.currentChannel = -1;
        this.callbackRecording = false;
        this.videoInitDone = false;
        this.audioInitDone = false;
        this.videoWidth = 0;
        this.videoHeight = 0;
    }

    public boolean stopRecord() {
        LogUtil.error("core_", "stopRecord");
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
        // stoppingRecord stays true while the pending stream is closed and converted, and is
        // cleared on both exit paths.
        stoppingRecord = true;
        if (isRecording && !closed && mp4ConvertListener != null) {
            LogUtil.error("core_", "stopRecord mp4OverListener onFail");
            mp4ConvertListener.onFail();
            isRecording = false;
            isLive = true;
            closed = false;
            stoppingRecord = false;
            return;
        }
        RecordFileWriter.closeRecord(pendingRecordStream);
        convertToMp4(recordPath, true);

        isRecording = false;
        isLive = true;
        closed = false;
        stoppingRecord = false;
        recordPath = null;
        lastVideoTs = 0;
        lastAuxTs = 0;
    }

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
        if (localPlaybackReader == null) {
            playbackStopRequested = false;
            localPlaybackPaused = false;
            audioPlayWanted = false;
            playbackSeekTime = -1;
            localPlaybackSeeking = false;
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
        LocalPlaybackReader reader = localPlaybackReader;
        if (reader == null)
            return 0;
        else if (reader != null && !localPlaybackPaused)
            return 1;
        else
            return 2;
    }

    /**
     * 暂停或播放录像
     */
    public void setPlaybackPaused(boolean isPause) {
        localPlaybackPaused = isPause;
    }

    public void setPlaybackPlaying(boolean isPlay) {
        audioPlayWanted = isPlay;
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
                if (start_time == 0 && m_realHeader.frametype == 1) {
                    start_time = m_realHeader.tv_sec;
                } else if (m_realHeader.frametype == 1 || m_realHeader.frametype == 2) {
                    last_time = m_realHeader.tv_sec;
                }
            }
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

    public void setPlaybackSeekTime(int time) {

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
        localPlaybackSeeking = isSeek;
    }

    private void writeLocalPlayData(String path, byte[] bytes, int offset, int length) {
        try {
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
                localPlayStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void registerFileDownloadListener(String m_did, IFileDownloadListener listener) {
        String key= m_did;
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

    private void dispatchVideoNode(RealMediaHeader m_realHeader, byte[] mDestBuff, int[] tmp_iReadLength) {
        VideoNode videoNode = new VideoNode(m_realHeader, mDestBuff, tmp_iReadLength[0]);
        processVideoFrame(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
    }

    /**
     * Handle audio frame data.
     */
    private void handleAudioFrame(byte[] mDestBuff, int[] tmp_iReadLength) {
        if (streamAudioFifo == null) {
            streamAudioFifo = new AudioFrameFifo();
        }
        streamAudioFifo.add(mDestBuff, tmp_iReadLength[0] + 32);
        byte[] audioData = streamAudioFifo.poll();
        if (audioData != null) {
            RealMediaHeader stFrameHead = new RealMediaHeader();
            stFrameHead.setData(audioData);
            // Audio is announced to the recording listener only while callbackRecording is true, which
            // startPlayback sets. onAudioInit waits until video has been initialised, so the
            // recorder always gets video first.
            if (callbackRecording) {
                if (recordingListener != null) {
                    if (!audioInitDone) {
                        if (videoInitDone) {
                            recordingListener.onAudioInit(stFrameHead.codec_id, 1, 8000, 2);
                            audioInitDone = true;
                        }
                    }
                }
            }
            int nAudioDataSize = audioData.length - 32;
            byte[] reAudioData = new byte[1];
            if (reAudioData.length != nAudioDataSize) {
                reAudioData = new byte[nAudioDataSize];
            }
            System.arraycopy(audioData, 32, reAudioData, 0, nAudioDataSize);
            long microsecond;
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
        if (1 == playMode)
            microsecond = (tv_msec + tv_sec * 1000L) * 1000L;
        else
            microsecond = (tv_msec / 1000 + tv_sec * 1000L) * 1000L;
        int codecId = m_header.codec_id;
        switch (codecId) {
            case 78:
                nFrameSize = m_header.media_length;
                if (nFrameSize > 0) {
                    if (frametype == 1) {
                        int ret = HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize, spsTmpByte, 78);
                        nsps_buf_offset = spsTmpByte[0];
                        sps_len = spsTmpByte[1];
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
                            videoWidth = 1920;
                            videoHeight = 1080;
                        }
                    }

                    if (videoWidth > 0 && videoHeight > 0) {
                        if (callbackRecording) {
                            if (recordingListener != null) {
                                if (currentChannel == m_header.channel) {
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
                    videoWidth = dataSize[0];
                    videoHeight = dataSize[1];
                }

                nFrameSize = m_header.media_length;
                while (nFrameSize > 0) {
                    nFrameSize = 0;
                    try {
                        if (callbackRecording) {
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
                        LogUtil.error(TAG, e.toString());
                    }
                }
                break;
        }
    }


    public void onConvertProgress(int index, double progress, String srcPath, String desPath) {
        LogUtil.debug("onProgress_", "index:" + index + " progress:" + progress);
        if (convertChannels == null || !convertChannels.contains(index))
            return;
        if (mp4ConvertListener != null)
            mp4ConvertListener.onProgress((int) progress);
        if (progress == 100 && srcPath != null && desPath != null) {
            DevicesManage.getInstance().cachedThreadPool.execute(new P2PMp4DestroyTask(this, index, desPath, srcPath));
        }
    }
    public static final int MAX_MEMORY_SIZE = (int) ConstantsCore.lMaxMemory;
    public static final int MAX_VIDEO_BUFF_SIZE = (int) ConstantsCore.lMaxVideoBuff;
    public void onMp4Stream(int index, double progress, byte[] data, long len, long endTime) {
        LogUtil.error(TAG, "onMp4Stream index:" + index + " len:" + len);
        try {
            if(mp4OutputStream != null && !isEasyCamPlaybackEnd) {
                mp4OutputStream.write(data, 0, data.length);
                mp4OutputStream.flush();
            }
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(isEasyCamPlaybackEnd) {
            LogUtil.error(TAG, "onMp4Stream index:" + index + " end");
            currentMp4Path = "";
            Mp4V2Converter.destroy(index);
            if (mp4Stream != null) {
                mp4Stream.onMp4End(true);
            }
            if(mp4OutputStream != null) {
                try {
                    mp4OutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mp4OutputStream = null;
            }
        }
    }

    public void setNotPlay(boolean notPlay) {
        isNotPlay = notPlay;
    }

    public int getPlaybackSpeed() {
        return currentPlaybackSpeed;
    }

    /**
     * Only currentPlaybackSpeed is used here; the public requestedPlaybackSpeed is reset only
     * by resetPlaybackState.
     */
    public void setPlaybackSpeed(int playbackSpeed) {
        this.currentPlaybackSpeed = playbackSpeed;
    }

    public void resetPlaybackState() {
        this.currentPlaybackSpeed = DEFAULT_SPEED;
        this.requestedPlaybackSpeed = DEFAULT_SPEED;
        isSeeking = false;
        isMp4Converting = false;
    }

    public int getAudioChannel() {
        return audioChannel;
    }

    public void setAudioChannel(int audioChannel) {
        this.audioChannel = audioChannel;
    }

    public void setEasyCamStreamListener(IEasyCamStreamListener mEasyCamIvpListener) {
        this.easyCamStreamListener = mEasyCamIvpListener;
    }

    public void setMp4Stream(IEasyCamMp4Stream mp4StreamListener) {
        this.mp4Stream = mp4StreamListener;
    }

    public IEasyCamStreamListener getEasyCamStreamListener() {
        return easyCamStreamListener;
    }

    public void registerOfflineListener(String did, P2POfflineListener listener) {
        if(listener == null) {
            offlineListeners.remove(did);
        }else {
            offlineListeners.put(did, listener);
        }
    }

    public int getAudioLimitChannel() {
        return audioLimitChannel;
    }

    public void setAudioLimitChannel(int audioLimitChannel) {
        this.audioLimitChannel = audioLimitChannel;
    }

    public static String toBinaryString(byte param) {
        String result="";
        byte a=param;
        for(int i=0;i<8;i++){
            byte b=a;
            a=(byte) ((byte) (a>>1)<<1);
            if(a==b){
                result="0"+result;
            }
            else{
                result="1"+result;
            }
            a=(byte)(a >> 1);
        }
        return result;
    }

    public static String formatSeekTime(int sec, int mSec) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        long showTime = sec * 1000;
        String time = format.format(new Date(showTime)) + " mSec:" + mSec;
        return time;
    }

    public static String formatTime(long mill) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        String time = format.format(new Date(mill));
        return time;
    }

    public static String formatTimeWithMillis(long mill) {
        String millTime = String.valueOf(mill);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        String time = format.format(new Date(mill)) + ":" + millTime.substring(millTime.length() - 3);
        return time;
    }

    public static String formatFileTime(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String fileTime = format.format(Long.valueOf(time));
        return fileTime;
    }

    public static long parseDateToMillis(String time) {
        Calendar aovCalendar = Calendar.getInstance();
        try {
            aovCalendar.setTime(new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.ENGLISH).parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return aovCalendar.getTimeInMillis();
    }

    public void setAovSeekTime(long aovStringTime) {
        if (aovSeek) {
            aovSeekTime = aovStringTime;
            LogUtil.error("core_", "back aovSeekTime:" + aovSeekTime);
        }
    }

    public void setIs4GLive(boolean is4GLive) {
        highLatency = is4GLive;
    }

    // Returns the part of the device id before the first "-".
    public static String getDidPrefix(String did) {
        if (TextUtils.isEmpty(did)) {
            return "";
        }
        String[] didArray = did.split("-");
        if (didArray != null && didArray.length > 0) {
            return didArray[0];
        }
        return "";
    }

    class FileDownloadThread implements Runnable {
        // fields
        private int[] readSizeHolder = new int[1];
        private int readResult;
        private int sessionDataSize;
        private int readOffset;
        private int timeoutCount;
        private IFileDownloadListener progressListener;
        BufferedOutputStream fileOutputStream;
        public boolean isReadRunning = true;
        public boolean isCanceled = false;
        private String did;
        private String filePath;
        int retryCount = 0;

        public FileDownloadThread(String did, String filePath) {
            this.did = did;
            this.filePath = filePath;
            this.progressListener = fileDownloadListeners.get(did);
        }

        @Override
        public void run() {
            if (deviceSessions.get(this.did) == null) {
                LogUtil.error(getTag(), " ThreadReadFile test_fileDownload P2PVO is null,0006,DID=" + this.did);
                isReadRunning = false;
                return;
            }
            int handleSession = deviceSessions.get(this.did).handleSession;
            if (handleSession == -1) {
                LogUtil.error(getTag(), " ThreadReadFile handleSession is -1 " + this.did);
                isReadRunning = false;
                return;
            }

            LogUtil.error("ThreadReadFile", "test_fileDownload 创建了码流接收线程: " + this.did + "  handleSession=" + handleSession);
            int[] tmp_iReadLength = new int[1];
            byte[] mReadBuff = new byte[MAX_MEMORY_SIZE];
            byte[] mDestBuff = new byte[MAX_VIDEO_BUFF_SIZE];
            int iRet = 0;
            openOutputFile();
            while (isReadRunning) {
                tmp_iReadLength[0] = 32;
                iRet = readFromP2P(handleSession, (byte) 4, mDestBuff, 0, mReadBuff, tmp_iReadLength, 20);
                if (iRet == 0) {
                    RealMediaHeader m_realHeader = new RealMediaHeader();
                    m_realHeader.setData(mDestBuff);
                    tmp_iReadLength[0] = m_realHeader.media_length;
                    iRet = readFromP2P(handleSession, (byte) 4, mDestBuff, 32, mReadBuff, tmp_iReadLength, 150);

                    if (iRet != 0) {
                        continue;
                    }
                    if (tmp_iReadLength[0] <= 0) {
                        if (m_realHeader.frametype == 129) {
                            LogUtil.error("test_fileDownload", "m_realHeader.frametype == 129");
                            isReadRunning = false;
                        }
                        LogUtil.error("test_fileDownload", "tmp_iReadLength[0] <= 0 continue isReadRun:" + isReadRunning);
                        continue;
                    }

                    if (tmp_iReadLength[0] >= MAX_VIDEO_BUFF_SIZE) {
                        LogUtil.error("test_fileDownload", "tmp_iReadLength[0] >= MAX_SIZE_BUF continue");
                        continue;
                    }

                    writeToFile(mDestBuff, 32, tmp_iReadLength[0]);
                } else {
                    LogUtil.error("test_fileDownload", "read head ret:" + iRet);
                    if (-3 == iRet) {
                        retryCount++;
                        if (retryCount > 1) {
                            isReadRunning = false;
                        }
                    } else {
                        isReadRunning = false;
                    }
                }
                if (isCanceled) {
                    closeOutputFile();
                }
            }
            closeOutputFile();
            if (!isCanceled) {
                DevicesManage.getInstance().mSettingListener.retRemoteImageDownloadFinish();
            }
            if (commandThread == this) commandThread = null;
            LogUtil.error("ThreadReadFile", "test_fileDownload 码流接收线程销毁了: " + this.did);
        }

        private int readFromP2P(int in_iSessionHandle, byte in_bChannel, byte[] out_DataBuf, int in_iDestStartPos, byte[] in_ReadBuff, int[] io_DataSize, int in_iTimeOut_ms) {
            sessionDataSize = io_DataSize[0];
            readSizeHolder[0] = io_DataSize[0];
            readOffset = 0;
            timeoutCount = 0;

            while (readOffset < sessionDataSize) {
                if (readSizeHolder[0] > MAX_MEMORY_SIZE) {
                    readSizeHolder[0] = MAX_MEMORY_SIZE;
                    LogUtil.error(getTag(), "readP2PVideoData:  " + readSizeHolder[0] + "  " + MAX_MEMORY_SIZE + " nRet=" + readResult + " in_iTimeOut_ms=" + in_iTimeOut_ms);
                    if (!isReadRunning) {
                        return readResult;
                    }
                }

                readResult = PPCS_APIs.PPCS_Read(in_iSessionHandle, in_bChannel, in_ReadBuff, readSizeHolder, in_iTimeOut_ms);

                LogUtil.error(getTag(), "readP2PVideoData:  nRet:" + readResult);
                if (readResult < 0 && readResult != -3) {
                    // 已经读取的大小
                    io_DataSize[0] = readOffset;
                    return readResult;
                }

                if (readSizeHolder[0] == 0 && -3 == readResult) {
                    timeoutCount++;
                    LogUtil.error(getTag(), "readP2PVideoData:  tmp_iTimeOutCount:" + timeoutCount);
                    if (timeoutCount > 400) {
                        // 已经读取的大小
                        io_DataSize[0] = readOffset;
                        return readResult;
                    }

                    if (!isReadRunning) {
                        return readResult;
                    }
                }

                if (readSizeHolder[0] > 0) {
                    if (((in_iDestStartPos + readOffset) + readSizeHolder[0]) > MAX_VIDEO_BUFF_SIZE) {
                        LogUtil.error(getTag(), "====nRecvSize>1024000");
                        return BUFFER_OVERFLOW_ERROR;
                    }
                    System.arraycopy(in_ReadBuff, 0, out_DataBuf, readOffset + in_iDestStartPos, readSizeHolder[0]);
                    readOffset += readSizeHolder[0];
                    readSizeHolder[0] = sessionDataSize - readOffset;
                } else {
                    readSizeHolder[0] = sessionDataSize - readOffset;
                }
            }

            io_DataSize[0] = readOffset;
            return 0;
        }

        // functions
        private void openOutputFile() {
            try {
                fileOutputStream = new BufferedOutputStream(new FileOutputStream(filePath, true));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        private void writeToFile(byte[] source, int p, int len) {
            if (filePath != null && fileOutputStream != null) {
                try {
                    fileOutputStream.write(source, p, len);
                    fileOutputStream.flush();
                    if (progressListener != null)
                        progressListener.updateFileDownProgress(did, len);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private void closeOutputFile() {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                    fileOutputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class LocalAudioPlayThread extends Thread {
        public static final int PCM_BUFFER_SIZE = 5 * 1024;
        public static final int FRAME_SIZE = 320;
        public static final int OUT_FRAME_SIZE = 2 * FRAME_SIZE;


        private int decodedLength;
        private int frameCount;
        private AudioTrack audioTrack = null;
        private boolean isTrackStarted = false;
        private boolean isRunning = true;
        byte[] pcmBuffer = new byte[PCM_BUFFER_SIZE];
        byte[] decodedFrame = new byte[OUT_FRAME_SIZE];
        private int[] decodeSizeHolder = new int[1];
        private int inputOffset = 0;
        ArrayList<byte[]> frameList = new ArrayList<byte[]>();

        @Override
        public void run() {
            while (isRunning) {
                try {
                    if (audioSource.isQueueEmpty()) {
                        Thread.sleep(20);
                        continue;
                    }

                    LocalAudioNode audioNode = audioSource.pollAudioNode();
                    if (audioNode == null)
                        continue;

                    if (!isTrackStarted) {
                        startAudioTrack(8000, 0, 1);
                    }
                    decodeAudioFrame(audioNode.codeId, audioNode.audioData, audioNode.nAudioDataSize);
                } catch (Exception e) {
                    LogUtil.error(getTag(), e.getMessage());
                }
            }
            audioSource.clear();
            stopAudioTrack();
        }


        public void stopPlaying() {
            isRunning = false;
        }

        // 137 is G.711 u-law, 138 is G.711 A-law
        private void decodeAudioFrame(int nCodecID, byte[] bytAudioData, int nAudioDataSize) {
            if (nCodecID == 137 || nCodecID == 138) {

                byte[] m_audioBuff = unpackAudioFrames(bytAudioData, nAudioDataSize);

                int m_audioSize = m_audioBuff.length;
                decodedLength = 0;
                Arrays.fill(decodeSizeHolder, 0);

                m_audioSize = m_audioSize / FRAME_SIZE;
                for (int i = 0; i < m_audioSize; i++) {
                    System.arraycopy(m_audioBuff, i * FRAME_SIZE, m_audioBuff, 0, FRAME_SIZE);
                    if (nCodecID == 138) {
                        AdpcmCodec.G711A_AudioDecode(decodedFrame, decodeSizeHolder, m_audioBuff, FRAME_SIZE);
                    } else if (nCodecID == 137) {
                        AdpcmCodec.G711U_AudioDecode(decodedFrame, decodeSizeHolder, m_audioBuff, FRAME_SIZE);
                    }

                    if (decodedLength + OUT_FRAME_SIZE > pcmBuffer.length) {
                        audioTrack.write(pcmBuffer, 0, decodedLength);
                        decodedLength = 0;
                    }

                    /* Append single frame into decoded PCM buffer*/
                    System.arraycopy(decodedFrame, 0, pcmBuffer, decodedLength, OUT_FRAME_SIZE);
                    decodedLength += OUT_FRAME_SIZE;
                }
                audioTrack.write(pcmBuffer, 0, decodedLength);
            }
        }

        private byte[] unpackAudioFrames(byte[] in_datas, int nAudioDataSize) {
            byte[] ouPuts;
            if (nAudioDataSize > FRAME_SIZE) {
                // clear Lists
                frameList.clear();
                inputOffset = 0;
                while (inputOffset < nAudioDataSize && inputOffset + FRAME_SIZE <= in_datas.length) {
                    byte[] outs = new byte[FRAME_SIZE];
                    System.arraycopy(in_datas, inputOffset, outs, 0, FRAME_SIZE);
                    frameList.add(outs);
                    inputOffset += FRAME_SIZE + 28;
                }

                frameCount = frameList.size();
                ouPuts = new byte[frameCount * FRAME_SIZE];

                int i = 0;
                for (byte[] item : frameList) {
                    System.arraycopy(item, 0, ouPuts, i * FRAME_SIZE, FRAME_SIZE);
                    i++;
                }
            } else {
                ouPuts = in_datas;
            }
            return ouPuts;
        }

        public synchronized boolean startAudioTrack(int sampleRateInHz, int channel, int dataBit) {
            if (isTrackStarted == true) {
                return false;
            }
            int channelConfig;
            if (channel == 1) {
                channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            } else {
                channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            }

            int audioFormat;
            if (dataBit == 1) {
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            } else {
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
            }

            int mMinBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

            if (mMinBufSize == AudioTrack.ERROR_BAD_VALUE || mMinBufSize == AudioTrack.ERROR) {
                return false;
            }

            try {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig,
                        audioFormat, mMinBufSize, AudioTrack.MODE_STREAM);

            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
                return false;
            }
            audioTrack.play();
            isTrackStarted = true;
            return true;
        }


        public synchronized void stopAudioTrack() {
            if (isTrackStarted == false)
                return;

            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
            isTrackStarted = false;

        }
    }

    // 内部类：视频解码线程
    class DecodeThread extends Thread {
        private LocalPlayBackNodeBuffer frameBuffer;
        private int              decoderHandle;
        private String did;
        private int       channel;
        private String      channelKey;
        private String      didChannelKey;
        private String      key;

        private Integer spsOffset = new Integer(0);
        private Integer spsLength = new Integer(0);
        private Integer spsExtra = new Integer(0);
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
                    if (localPlaybackPaused) {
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
                            spsOffset = spsInfo[0];
                            spsLength = spsInfo[1];
                            spsExtra = spsInfo[2];
                            Arrays.fill(spsSize, 0);
                            HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(pAVData, spsLength, spsSize, spsOffset);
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
                                spsOffset = spsInfo[0];
                                spsLength = spsInfo[1];
                                spsExtra = spsInfo[2];
                                if (Ret >= 0) {
                                    Arrays.fill(spsSize, 0);
                                    Ret = HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(pAVData, spsLength, spsSize, spsOffset);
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

    class LocalPlaybackReader extends Thread {
        private String deviceId;
        private String fileName;
        private DecodeThread feeder;
        private LocalAudioPlayThread ticker;


        private long readPosition;

        private byte[] headerBuf = new byte[28];
        private byte[] mediaBuf = new byte[MAX_VIDEO_BUFF_SIZE];
        private FileInputStream fileStream;

        public LocalPlaybackReader(String did, String name) {
            this.deviceId = did;
            this.fileName = name;
        }

        //正常情况下读取本地流
        @Override
        public void run() {

            FileChannel fc = null;

            try {
                fileStream = new FileInputStream(this.fileName);

                fileStream.skip(19);
                readPosition = 19;
                fc = fileStream.getChannel();
                long m_size=fc.size();
                String key = deviceId + "_" + 0;

                feeder = new DecodeThread(key, deviceId, 0, 20);
                feeder.start();
                ticker = new LocalAudioPlayThread();
                ticker.start();

                while (readPosition < m_size) {

                     if (playbackStopRequested) {
                        if(fc !=null){
                            fc.close();
                        }
                        if(fileStream != null){
                            fileStream.close();
                        }
                        this.release();
                        return;
                    }
                    // While seeking, sleep 20ms and try again,
                    // dropping any buffered video frames and buffered audio data.
                    while (localPlaybackSeeking) {
                        if (feeder.frameBuffer.size() > 0) {
                            feeder.frameBuffer.clear();
                            audioSource.clear();
                        }
                        Thread.sleep(20);
                    }
                    // If we recently seeked, jump to the requested location and start feeding frames again.
                    // Only dump frames once we see an I-frame
                    if (playbackSeekTime != -1) {
                        feeder.startingUp = true;
                        feeder.waitingForIFrame = true;

                        fileStream.skip(-readPosition + 19);
                        int m_readLength = 19;

                        while (m_readLength < m_size) {
                            fileStream.read(headerBuf);
                            RealMediaHeader m_realHeader = Protocol_APIs.getLocalPlayHead(headerBuf);
                            validateMediaLength(m_realHeader);
                            if (m_realHeader.tv_sec >= playbackSeekTime && m_realHeader.frametype == 1) // I帧
                            {
                                fileStream.read(mediaBuf, 0, m_realHeader.media_length);
                                m_readLength += 28 + m_realHeader.media_length;

                                if (audioPlayWanted) {
                                    if (m_realHeader.frametype == 1 || m_realHeader.frametype == 2) {
                                        feeder.frameBuffer.add((new VideoNodeByLocalPlayBack(m_realHeader, mediaBuf, m_realHeader.media_length)));
                                    } else if (m_realHeader.frametype == 8) {
                                        audioSource.add(new LocalAudioNode(mediaBuf, m_realHeader.media_length, 0x89));
                                    }
                                } else {
                                    if (m_realHeader.frametype == 1 || m_realHeader.frametype == 2) {
                                        feeder.frameBuffer.add((new VideoNodeByLocalPlayBack(m_realHeader, mediaBuf, m_realHeader.media_length)));
                                    }
                                }
                                readPosition = m_readLength;
                                playbackSeekTime = -1;
                                feeder.lastFrameTimestamp = 0;
                                break;
                            }
                            else {
                                fileStream.skip(m_realHeader.media_length);
                                m_readLength += 28 + m_realHeader.media_length;
                                continue;
                            }
                        }
                        // No matching I-frame was found before the end of the file
                        if(playbackSeekTime != -1)
                        {
                            playbackSeekTime = -1;
                            this.release();
                            return;
                        }

                    }

                    // While there is a backup of frames, limit the number of frames
                    // we allow to accumulate in the frameBuffer
                    while (feeder.frameBuffer.size() > 10) {
                        Thread.sleep(20);
                    }
                    // Get an entire Real Stream frame and its headers
                    fileStream.read(headerBuf);
                    RealMediaHeader m_realHeader = Protocol_APIs.getLocalPlayHead(headerBuf);
                    validateMediaLength(m_realHeader);

                    fileStream.read(mediaBuf, 0, m_realHeader.media_length);
                    readPosition += 28 + m_realHeader.media_length;
                    // If audio is requested, play the audio frame
                    if (m_realHeader.frametype == 1 || m_realHeader.frametype == 2) {
                        feeder.frameBuffer.add((new VideoNodeByLocalPlayBack(m_realHeader,
                                mediaBuf, m_realHeader.media_length)));
                    } else if (m_realHeader.frametype == 8 && audioPlayWanted) {
                        audioSource.add(new LocalAudioNode(mediaBuf, m_realHeader.media_length, 0x89));
                    }
                }
                // End of file: wait until the buffered frames are consumed, unless a stop is requested
                while (feeder.frameBuffer.size() > 0) {
                    if (playbackStopRequested) {
                        this.release();
                        playbackStopRequested = false;
                        return;
                    }
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(fc !=null){
                    try {
                        fc.close();
                        LogUtil.error("ThreadReadLocalStream"," fc is close ");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(fileStream != null){
                    try {
                        fileStream.close();
                        LogUtil.error("ThreadReadLocalStream"," fileInputStream is close ");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            this.release();
        }

        private void validateMediaLength(RealMediaHeader header) throws IOException {
            if (header.media_length < 0 || header.media_length > mediaBuf.length) {
                throw new IOException("Invalid media length: " + header.media_length);
            }
        }

        public void release() {
            if (feeder != null)
                feeder.stopLoop();
            if (ticker != null)
                ticker.stopPlaying();

            localPlaybackReader = null;
            feeder =null;
            ticker =null;
        }
    }

    class AudioSendThread extends Thread {
        public boolean running = true;
        private boolean capturing = true;
        private AudioRecord recorder;
        public boolean aecEnabled = false;
        public boolean aecActive = true;

        private int talkHandle = INVALID_HANDLE;

        public AudioSendThread() {
        }

        @Override
        public void run() {

            int tmpIndex = 0;
            byte[] out_pOutput;
            int[] out_pOutLen = new int[1];
            byte[] tmp = new byte[320];

            while (running) {
                if (!audioSendReady) {
                    try {
                        LogUtil.error("core_", "send audio sleep");
                        sleep(1000);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Microphone data is read and sent only while sendingTalkAudio is set and both the
                // recorder and micBuffer exist.
                if (P2PNewDev.this.sendingTalkAudio && this.recorder != null && micBuffer != null) {
                    this.recorder.read(micBuffer, 0, micBuffer.length);

                    if (this.aecEnabled && this.aecActive) {
                        if (P2PNewDev.this.audioProcessor == null) continue;
                        short[] aecIn = new short[160];
                        ByteBuffer.wrap(P2PNewDev.this.micBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(aecIn);
                        P2PNewDev.this.audioProcessor.SetStreamDelay(30);
                        P2PNewDev.this.audioProcessor.ProcessCaptureStream(aecIn, 0);
                        ByteBuffer.wrap(P2PNewDev.this.micBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(aecIn);
                        tmpIndex++;
                    }

                    byte[] volumeUpOutput = new byte[micBuffer.length];
                    double multiple = Math.pow(10.0, 20 / 100.0);
                    scaleVolume(micBuffer, micBuffer.length, volumeUpOutput, 16, multiple);
                    out_pOutput = new byte[micBuffer.length];
                    AdpcmCodec.G711U_AudioEncode(out_pOutput, out_pOutLen, volumeUpOutput, volumeUpOutput.length);
                    TalkHeader talkHeader = new TalkHeader();

                    if (this.aecEnabled && this.aecActive) {
                        // With AEC, two 160-byte encoded blocks are sent together
                        if (tmpIndex == 1 || tmpIndex == 2) {
                            System.arraycopy(out_pOutput, 0, tmp, (tmpIndex - 1) * 160, 160);
                            if (tmpIndex == 2) {
                                tmpIndex = 0;
                                byte[] data = talkHeader.getData(tmp, tmp.length);
                                if (talkHandle > -1) PPCS_APIs.PPCS_Write(talkHandle, (byte) 0x03, data, data.length);
                            }
                        } else
                            tmpIndex = 0;
                    } else {
                        byte[] data = talkHeader.getData(out_pOutput, out_pOutLen[0]);
                        if (talkHandle > -1) PPCS_APIs.PPCS_Write(talkHandle, (byte) 0x03, data, data.length);
                    }
                }
            }
        }
        /**
         * Scales 16-bit PCM samples by the given factor, clamping to the 16-bit range.
         */
        public int scaleVolume(byte[] srcData, int len, byte[] destData,
                               int bitsPerSample, double multiple)
        {
            if (16 == bitsPerSample) {
                for (int i = 0 ; i < len ; i += 2) {
                    int result = this.readSample(srcData, i);

                    result = (int)(result * multiple);
                    if (result > 32767) {
                        result = 32767;
                    } else if (result < -32768) {
                        result = -32768;
                    }

                    destData[i] = (byte)(result & 0xff);
                    destData[i + 1] = (byte)((result >> 8) & 0xff);
                }
            }
            return 0;
        }
        private short readSample(byte[] data, int offset) {
            return (short)((data[offset] & 0xFF) | (data[offset + 1] << 8));
        }

        public synchronized void startRecording() {
            int audioSampleRate = 8000;
            int audioChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int audioEncodingBit = AudioFormat.ENCODING_PCM_16BIT;
            int bufferSize = AudioRecord.getMinBufferSize(audioSampleRate, audioChannel, audioEncodingBit);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, audioSampleRate, audioChannel, audioEncodingBit, bufferSize);
            LogUtil.error("core_", "send audio bufferSize:" + bufferSize);
            recorder.startRecording();
        }

        public synchronized void startRecordingDuplex(boolean supportsDuplex) {
            int sampleRate = 8000;
            int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int encoding = AudioFormat.ENCODING_PCM_16BIT;
            int audioSource = MediaRecorder.AudioSource.MIC;

            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);

            if (supportsDuplex) {
                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            }
            recorder = new AudioRecord(audioSource, sampleRate, channelConfig, encoding, bufferSize);
            LogUtil.error("core_", "send audio bufferSize:" + bufferSize);
            recorder.startRecording();
        }


        public synchronized void stopRecording() {
            if (recorder != null) {
                try {
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                } catch (Exception e) {
                    LogUtil.error("core_", "releaseAudioRecord fail");
                }
            }
        }
    }
    private AudioFrameFifo spareAudioBuffer = new AudioFrameFifo();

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
            while (connecting && P2PNewDev.this.audioThread == this) {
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
                if (audioBuf.length != nAudioDataSize) {
                    audioBuf = new byte[nAudioDataSize];
                }

                System.arraycopy(audioFrameData, 32, audioBuf, 0, nAudioDataSize);

                //增加录音功能: playback audio is recorded as it is played, its 320-byte blocks
                // without the 28-byte heads between them
                byte[] recordedAudio = splitAudioChunks(audioBuf, nAudioDataSize);
                stFrameHead.media_length = recordedAudio.length;
                routeAudioFrame(stFrameHead, recordedAudio, recordedAudio.length);

                //此时不解码播放，回放时只按帧时间节流
                if (enabled) {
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
            if (!bFirst) stopAudioTrack();
            LogUtil.error(getTag(), "---ThreadPlayAudio is exit.");
        }

        private void routeAudioFrame(RealMediaHeader m_realHeader, byte[] audioData, int audioDataSize) {
            if (hasChannelListeners && channelListeners != null) {
                StreamRecorder rm = channelListeners.get(m_realHeader.channel);
                if (rm != null) {
                    rm.writeAudioFrame(m_realHeader, audioData, audioDataSize, 1 == playMode);
                }
                return;
            }
            if (isRecording && m_realHeader.channel == cacheChannel && cacheRecorder != null) {
                cacheRecorder.writeAudioFrame(m_realHeader, audioData, audioDataSize, 1 == playMode);
                return;
            }
            if (isRecording && closed && isLive && m_realHeader.channel == currentChannel) {
                if (1 == playMode) {
                    currentTimeMs = m_realHeader.tv_msec + m_realHeader.tv_sec * 1000L;
                } else {
                    currentTimeMs = (m_realHeader.tv_msec / 1000L) + m_realHeader.tv_sec * 1000L;
                }

                if (lastFrameTimeMs == 0L) {
                    timestampTicks = 90000;
                } else {
                    // 当前时间-上一帧时间，单位为毫秒
                    int elapsed = (int) (currentTimeMs - lastFrameTimeMs);
                    timestampTicks += elapsed * 90;
                }

                if (1 == playMode) {
                    if (138 == m_realHeader.codec_id) {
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
            if (nCodecID == 137 || nCodecID == 138) {
                byte[] byG711Audio = splitAudioChunks(bytAudioData,nAudioDataSize);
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

                audioTrack.write(pcmBuffer, 0, outLength);
            }
        }

    }

    /**
     * 将YUV帧分发给按不同key注册的监听。
     */
    class FifoDecodeThread implements Runnable {
        private int nHandle;
        private int tvSec;
        private int tvMsec;
        private int h264DecodeErrors = 0;
        private IAVListener primaryListener;
        private IAVListener backupListener;
        private IAVListener tertiaryListener;
        private long nowTime;
        private long resetTime;
        private long prevTimeMs = 0;
        private long lastShowTime;
        private byte[] frameHead;
        private int yuvLen;
        private int frameSize;
        /** 是否正常运行  	 */
        public boolean running = true;
        private int headLen = 0;
        private int pendingFrames = 0;

        /** 解码得到的图片的尺寸   */
        private int[] codecInfo = new int[4];

        // H.264 解码相关
        private byte[] yuvBuffer = new byte[0];

        /** 解码失败后等待I帧 */
        private boolean needReset = false;

        // 帧控制变量
        private long lastFrameTime = 0;
        private long elapsed = 0;
        private int errorCount = 0;
        /**视频帧帧序号  应用层丢帧使用*/
        private int lastFrameNo = 0;
        private int sequence = 0;

        // 时间和同步控制
        private long timeMs = 0;
        /**YUV图片的尺寸.单位：字节*/
        private int yuvSize = 0;
        private int[] spsSize = new int[2];
        private byte lastReserved = (byte) 0xFF;
        private long lastFrameTime2 = 0;

        // 编解码器和缓冲区
        private int ret264 = -1;
        private Integer spsOffset = new Integer(0);
        private Integer spsLength = new Integer(0);
        private Integer spsExtra = new Integer(0);
        private int[] spsInfo = new int[3];

        // 帧统计和监控
        private int skipCount = 0;
        private int showVideoTime = 0;

        // 休眠控制
        private boolean doubleSleep = false;

        boolean active = true;

        private long reSleepTime = 0;
        /**上次解码帧的时间*/
        private long lastDecodeTime = 0L;
        private int remainTime = 0;
        private int sleepTime = 0;
        private long lastDecodeEnd = 0L;
        private long currentFrameTime = 0;

        private Object[] logArgs = new Object[1];

        /**解码缓冲区*/
        public VideoNodeBuffer frameQueue;

        // 设备和会话相关
        private String did;
        private String secondaryKey;
        private String tertiaryKey;
        private String deviceId;
        private int channel;
        /**设备在m_nInitH265DecoderMore的下标*/
        private int decoderIndex;
        private String locationKey;
        private ConcurrentHashMap<String, IAVListener> listenerMap;
        private IAVListener quaternaryListener;

        public FifoDecodeThread(String key, String did, int channel, int maxFrame, int location, String default_one) {
            this.frameQueue = new VideoNodeBuffer(maxFrame);
            // did holds the key passed in, while deviceId holds the device id, under which decoded
            // frames go out and playback pause requests are made.
            this.did = new String(key);
            this.secondaryKey = did + "_10002";
            this.tertiaryKey = did + "_10003";
            this.deviceId = new String(did);
            this.channel = channel;
            decoderIndex = location;
            this.locationKey = String.valueOf(location);
            DeviceSession p2pvo = deviceSessions.get(did);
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
                                decodeAV(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
                                isNotDecode = false;
                            } else {
                                LogUtil.error("core_", "其他帧类型" + videoNode.m_header.frametype);
                            }
                            continue;
                        } else {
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
                            if (frameQueue.size() >= 100 && !bPlayPause) {
                                bPlayPause = true;
                                DevicesManage.getInstance().playbackPause(deviceId, sTrue);
                            } else if (frameQueue.size() <= 30 && bPlayPause) {
                                bPlayPause = false;
                                DevicesManage.getInstance().playbackPause(deviceId, sFalse);
                            }
                        } else {
                            if (bPlayPause) {
                                bPlayPause = false;
                                DevicesManage.getInstance().playbackPause(deviceId, sFalse);
                            }
                        }
                        if (m_isPlaybackPauseByUser) {
                            Thread.sleep(20);
                            continue;
                        }
                    }
                    VideoNode videoNode = frameQueue.poll();
                    if (videoNode != null) {
                        decodeAV(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
                    }
                }
            } catch (InterruptedException e) {
                // 线程中断异常，正常退出
                LogUtil.error("FIFODecode", "InterruptedException " + did + " " + e.getMessage());
            }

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
        private IAVListener listener;

        private void releaseH265Decoder() {
            if (ConstantsCore.m_nInitH265DecoderMore[decoderIndex] != -1) {
                int Ret = HWH265_APIs.delete(decoderIndex);
                if (Ret == 0) {
                    ConstantsCore.m_nInitH265DecoderMore[decoderIndex] = -1;
                    LogUtil.error(TAG, "FIFODecode 销毁H265解码器：" + did + "  " + decoderIndex);
                }
            }
        }
        private long writtenTimestamp = 0;
        private long lastSampleTime;
        private long lastTimestamp;

        /**
         * 录像相关
         * **/
        private void recordFrame(RealMediaHeader m_realHeader, byte[] pAVData, int nAVDataSize) {

            if (hasChannelListeners && deviceId.equals(currentDid) && channelListeners != null) {
                StreamRecorder rm = channelListeners.get(m_realHeader.channel);
                if (rm != null) {
                    rm.writeVideoFrame(m_realHeader, pAVData, nAVDataSize, playMode == 1);
                }
                return;
            }
            if (isRecording && deviceId.equals(cacheDid) && m_realHeader.channel == cacheChannel && cacheRecorder != null) {
                cacheRecorder.writeVideoFrame(m_realHeader, pAVData, nAVDataSize, playMode == 1);
                return;
            }
            if (isRecording && deviceId.equals(currentDid) && m_realHeader.channel == currentChannel) {
                if (!closed && m_realHeader.frametype == 1 && !TextUtils.isEmpty(recordPath)) {
                    closed = true;
                    recordStream = RecordFileWriter.openRecordFile(recordPath);
                }
                if (closed) {
                    if (1 == playMode) {
                        timeMs = m_realHeader.tv_sec * 1000L + m_realHeader.tv_msec;
                    } else {
                        timeMs = m_realHeader.tv_sec * 1000L + m_realHeader.tv_msec / 1000L;
                    }
                    if (lastFrameTime == 0) {
                        showVideoTime = 90000;
                    } else {
                        showVideoTime += (int) (timeMs - lastFrameTime) * 90;
                    }
                    if (m_realHeader.codec_id == 78) {
                        if (1 == playMode) {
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
                    lastFrameTime = timeMs;
                    if (frameHead != null) {
                        // 28-byte frame head, then the raw frame
                        RecordFileWriter.writeRecord(recordStream, frameHead, 0, 28);
                        RecordFileWriter.writeRecord(recordStream, pAVData, 0, nAVDataSize);
                    }

                }
                return;
            }
            lastFrameTime = 0;
        }

        protected void forwardLog(String log) {
            logArgs[0] = log;
            try {
                if (callbackMethod != null) {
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

        /**帧类型*/
        private int m_nFrameType;
        /**帧数据的长度*/
        private int m_nFrameSize;
        private int timeUsed;
        private IAVListener subListener;
        private long frameInterval;
        private long lastArriveTime;
        private long arriveTime;
        private int m_nTV_Sec;					/**秒数*/
        private int m_nTvMSec;					/**毫秒数*/
        private int m_nWidth = 0;
        private int m_nHeight = 0;
        private long m_StartTime = 0L;
        private int m_nReSleepTime = 0;
        /**多余帧的延迟时间*/
        private int nLiveRemainTime = 0;
        /**解码端休眠时间*/
        private int m_nSleepTime = 0;
        /**帧头的时间值 */
        private long m_nCurrentFramenTime = 0L;
        private int codeRate = 0;
        boolean resetStartTime = true;

		private void decodeAV(RealMediaHeader m_header, byte[] mCompletePacket, int mCompletePacketLen)
		{
			recordFrame(m_header, mCompletePacket, mCompletePacketLen);
			m_nTV_Sec = m_header.tv_sec;
			m_nTvMSec = m_header.tv_msec;
			m_nFrameType = m_header.frametype;
			String sync_codeStr = Integer.toHexString(m_header.sync_code);

			if ((playMode == 0 && "ff0001a6".equalsIgnoreCase(sync_codeStr)) || (1 == playMode && "ff0001a5".equalsIgnoreCase(sync_codeStr)))
			{
				return;
			}

			// 播放历史视频
			if (1 == playMode)
			{
				m_nCurrentFramenTime = m_nTvMSec + m_nTV_Sec * 1000L;

				if(isPlaybackMode){
					if(lastReserved==m_header.resevered[0]){
						frameQueue.clear();
						return;
					}
					if(m_nFrameType!=1){
						return;
					}
					lastReserved = m_header.resevered[0];
					isPlaybackMode = false;
				}else{
					lastReserved = m_header.resevered[0];
				}

				if (lastFrameNo + 1!= m_header.frameno && m_nFrameType != 1) {
					return;
				}
			}
			else
			{
				m_nCurrentFramenTime = m_nTvMSec / 1000L + m_nTV_Sec * 1000L;
			}

			arriveTime = System.currentTimeMillis();
			frameInterval = arriveTime - lastArriveTime;

			int codec_id = m_header.codec_id;
			if (codec_id == 80)
			{
				if (ConstantsCore.m_nInitH265DecoderMore[decoderIndex] == -1 && m_nFrameType != 1)
				{
					LogUtil.debug(TAG, "clear not I frame data key=" + did + ",framteType=" + m_nFrameType);
				}
				//清除当前未解码成功的数据，直到I帧到来
				else if (!needReset || m_nFrameType == 1)
				{
					needReset = false;
					if (m_nFrameType == 1)
					{
						/** 根据i帧获取图片的尺寸 */
						int Ret = HWH265_GetWidth_APIs.getSpsInfoFromFrame(mCompletePacket, mCompletePacketLen, spsInfo, 80);
						spsOffset = spsInfo[0];
						spsLength = spsInfo[1];
						spsExtra = spsInfo[2];
						if (Ret < 0) {
							forwardLog("265_getSpsInfoFromFrame:" + Ret);
							LogUtil.error("core_", "getSpsInfoFromFrame 265_I Ret:" + Ret);
							return;
						}
						Arrays.fill(spsSize, 0);
						int ret2 = HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(mCompletePacket, spsLength, spsSize, spsOffset);
						if (ret2 < 0) {
							forwardLog("265_h265ParseSequenceParameterSet:" + ret2);
						}
						if (spsSize[0] <= 0 || spsSize[1] <= 0) {
							spsSize[0] = 1920;
							spsSize[1] = 1080;
							LogUtil.warn("core_", "dataSize <= 0 resize 1920:1080");
						}

						if (ConstantsCore.m_nInitH265DecoderMore[decoderIndex] == -1)
						{
							ConstantsCore.m_nInitH265DecoderMore[decoderIndex] = HWH265_APIs.createWithChannel(decoderIndex, spsSize[0], spsSize[1]);
							this.m_nWidth = spsSize[0];
							this.m_nHeight = spsSize[1];
						}
						else if (spsSize[0] != m_nWidth || spsSize[1] != m_nHeight)
						{//h265前后宽高分辨率不同重建解码器
							LogUtil.error("core_", "h265 w h change decode reinit");

							HWH265_APIs.delete(decoderIndex);
							ConstantsCore.m_nInitH265DecoderMore[decoderIndex] = -1;
							ConstantsCore.m_nInitH265DecoderMore[decoderIndex] = HWH265_APIs.createWithChannel(decoderIndex, spsSize[0], spsSize[1]);

							this.m_nWidth = spsSize[0];
							this.m_nHeight = spsSize[1];
						}

						if (lastDecodeTime == 0L)
						{
							m_StartTime = System.currentTimeMillis();
						}
					}

					if(playMode == 0){
						if (m_header.frameno != lastFrameNo + 1 && lastFrameNo != 0){
							LogUtil.error("core_", "丢帧或窜帧后从I帧开始解码m_nLastFrameNo:" + lastFrameNo +"cur frameno:"+m_header.frameno + "frametype:" + m_header.frametype+"key:"+did);

							//p帧到来不进行处理，等待i帧出现
							if (m_nFrameType != 1){
								return;
							}
						}
					}

					if (aovSeek && aovSeekTime > 0L && aovSeekTime - m_nCurrentFramenTime > 5000L)
					{
						LogUtil.error("core_", "aov 定位后丢帧:" + m_nCurrentFramenTime);
						forwardLog("aovSeekTime - CurrentFramenTime > 5 * 1000");
						return;
					}
					aovSeekTime = 0L;

					int nFrameSizeH265 = m_header.media_length;
					if (nFrameSizeH265 > 0 && nFrameSizeH265 <= mCompletePacket.length)
					{
						try
						{
							if (m_nWidth <= 0 || m_nHeight <= 0)
							{
								return;
							}
							if (m_nWidth > 1920 * 10 || m_nHeight > 1080 * 10)
							{
								m_nWidth = 1920;
								m_nHeight = 1080;
							}

							int yuvFrameSize = m_nWidth * m_nHeight * 3 / 2;
							this.yuvSize = yuvFrameSize;
							if (this.yuvBuffer.length != yuvFrameSize)
							{
								this.yuvBuffer = new byte[yuvFrameSize];
							}

							int retH265 = HWH265_APIs.decodeAU(decoderIndex, mCompletePacket, nFrameSizeH265, this.yuvBuffer, yuvFrameSize, this.codecInfo);
							if (retH265 <= 0)
							{
								forwardLog("265_decodeAU:" + retH265 + " type:" + m_nFrameType);
								LogUtil.error("core_", "decodeAU 265_ Ret:" + retH265);
								needReset = true;//解码失败，需要重置为I帧来刷新
								return;
							}

							if (m_nWidth != codecInfo[0] || m_nHeight != codecInfo[1])
							{
								LogUtil.error(TAG, "retH265 yuv width or height is chang: " + m_nWidth + " " + m_nHeight + " " + codecInfo[0] + " " + codecInfo[1] + " " + did);

								m_nWidth = codecInfo[0];
								m_nHeight = codecInfo[1];
							}
							lastDecodeEnd = System.currentTimeMillis();
							if (lastDecodeTime != 0L)//第1次解码不用计算时间
							{
								m_nSleepTime = (int) (m_nCurrentFramenTime - lastDecodeTime);
								if (m_nSleepTime <= 0)
								{
									m_nSleepTime = 40;
								}
							}

							if (!aovSeek && (lastDecodeTime == 0L || m_nSleepTime > 1000) && currentPlaybackSpeed == 1)
							{
								LogUtil.warn("core_", "playbackSpeed:1 m_nSleepTime:40");
								m_nSleepTime = 40;
							}
							if (m_nSleepTime > 8 * 1000 && currentPlaybackSpeed > 1)
							{
								m_nSleepTime = 40;
							}

							//p帧不连续，有丢帧，重置延迟
							if (!aovSeek && m_header.frameno != lastFrameNo + 1 && currentPlaybackSpeed == 1)
							{
								m_nSleepTime = 0;
								nLiveRemainTime = 0;
							}

							lastFrameNo = m_header.frameno;
							lastDecodeTime = m_nCurrentFramenTime;

							timeUsed = (int) (lastDecodeEnd - m_StartTime - m_nReSleepTime / currentPlaybackSpeed);
							if (timeUsed > 1000 || m_StartTime == 0L || timeUsed <= 0)
							{
								timeUsed = 40;
							}

							if(highLatency && resetStartTime){
								m_StartTime = 0L;
							}else{
								m_StartTime = System.currentTimeMillis();
							}

							LogUtil.warn("H265_", "m_nSleepTime:" + m_nSleepTime + " nTimeUsed:" + timeUsed + " m_nRemainTime:" + nLiveRemainTime + " sleep m_nReSleepTime: " + m_nReSleepTime + " m_nReSleepTime / playbackSpeed:" + (m_nReSleepTime / currentPlaybackSpeed)+"type:"+m_nFrameType+"size:"+frameQueue.size() + " no:" + m_header.frameno + " type:" + m_header.frametype);

							if(playMode != 0)
							{
								if (m_nSleepTime > timeUsed + nLiveRemainTime)
								{
									if(aovSeek && m_nSleepTime >= 900){
										m_nReSleepTime = 250 - timeUsed - nLiveRemainTime;
										if(m_nReSleepTime < 0){
											m_nReSleepTime = 0;
										}
									}else{
										m_nReSleepTime = m_nSleepTime - timeUsed - nLiveRemainTime;
									}
									Thread.sleep(m_nReSleepTime / currentPlaybackSpeed);
									nLiveRemainTime = 0;
								}
								else
								{
									nLiveRemainTime = timeUsed + nLiveRemainTime - m_nSleepTime;
									m_nReSleepTime = 0;
									if (nLiveRemainTime > 1000)
									{
										nLiveRemainTime = 0;
									}
								}
							}
							else if (frameQueue.size() > (highLatency ? 30 : 15))
							{
								nLiveRemainTime = 0;
								m_nReSleepTime = 0;
							}
							else if (m_nSleepTime <= timeUsed + nLiveRemainTime)
							{
								nLiveRemainTime = timeUsed + nLiveRemainTime - m_nSleepTime;
								m_nReSleepTime = 0;
							}
							else
							{
								m_nReSleepTime = m_nSleepTime - timeUsed - nLiveRemainTime;

								if(highLatency && frameQueue.size() <= 3 && !doubleSleep){
									LogUtil.debug("live_H264_", "doubleSleep:" + doubleSleep);
									doubleSleep = true;
								}

								if (highLatency && frameQueue.size() >= 6 && doubleSleep){
									LogUtil.debug("live_H264_", "doubleSleep:" + doubleSleep);
									doubleSleep = false;
								}

								if(doubleSleep){
									m_nReSleepTime *= 2;
								}
								Thread.sleep(m_nReSleepTime);
								nLiveRemainTime = 0;
							}

							/** h265视频数据回调接口 */
							dispatchYuv(deviceId, channel, m_nWidth, m_nHeight, m_nTV_Sec, codeRate, yuvBuffer);
						}
						catch (Exception e)
						{
							LogUtil.error(TAG, e.toString());
						}
					}
				}
			}
			else if (codec_id == 78)
			{
				//清除当前未解码成功的数据，直到I帧到来
				if (needReset && m_nFrameType != 1)
				{
					return;
				}
				needReset = false;

				m_nFrameSize = m_header.media_length;
				if (m_nFrameSize > 0 && m_nFrameSize <= mCompletePacket.length)
				{
					if(m_nFrameType == 1)
					{
						/** 根据i帧获取图片的尺寸 */
						int Ret = HWH265_GetWidth_APIs.getSpsInfoFromFrame(mCompletePacket, mCompletePacketLen, spsInfo, 78);
						spsOffset = spsInfo[0];
						spsLength = spsInfo[1];
						spsExtra = spsInfo[2];

						if(Ret < 0){
							forwardLog("264_getSpsInfoFromFrame:" + Ret);
							LogUtil.error("core_", "getSpsInfoFromFrame 264_I Ret:" + ret264);
							return;
						}
						Arrays.fill(spsSize, 0);
						int ret2 = HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(mCompletePacket, spsLength, spsSize, spsOffset);

						if(ret2 < 0){
							LogUtil.error("core_", "h264ParseSequenceParameterSet 264_I Ret:" + ret264);
							forwardLog("264_h264ParseSequenceParameterSet:" + ret2);
						}

						m_nWidth = spsSize[0];
						m_nHeight = spsSize[1];
						if(lastDecodeTime == 0L){
							m_StartTime = System.currentTimeMillis();
						}

						if (m_nWidth <= 0 || m_nHeight <= 0){
							m_nWidth = 1920;
							m_nHeight = 1080;
						}

						if (m_nWidth > 1920 * 10  || m_nHeight > 1080 * 10) {
							m_nWidth = 1920;
							m_nHeight = 1080;
						}
					}

					if (m_nWidth <= 0 || m_nHeight <= 0)
					{
						forwardLog("264_m_width <= 0 || m_height <= 0");
						return;
					}

					if(playMode == 0){
						if (m_header.frameno != lastFrameNo + 1 && lastFrameNo != 0){
							LogUtil.error("core_", "丢帧或窜帧后从I帧开始解码m_nLastFrameNo:" + lastFrameNo +"cur frameno:"+m_header.frameno + "frametype:" + m_header.frametype+"key:"+did);

							//p帧到来不进行处理，等待i帧出现
							if (m_nFrameType != 1){
								return;
							}
						}
					}

					if (aovSeek && aovSeekTime > 0L && aovSeekTime - m_nCurrentFramenTime > 5000L){
						LogUtil.error("core_", "aov 定位后丢帧:" + m_nCurrentFramenTime);
						forwardLog("264_ovSeekTime - CurrentFramenTime > 5 * 1000");
						return;
					}
					aovSeekTime = 0L;

					int yuvFrameSize = m_nWidth * m_nHeight * 3 / 2;
					this.yuvSize = yuvFrameSize;
					if (yuvBuffer.length != yuvFrameSize){
						yuvBuffer = new byte[yuvFrameSize];
					}

					this.ret264 = FfmpegIF.DecodingNewYUVWithStringChannel(locationKey, yuvBuffer, yuvFrameSize, mCompletePacket, m_nFrameSize, this.codecInfo);

					if (ret264 != 1)
					{
						forwardLog("264_DecodingNewYUVWithStringChannel:" + ret264 + " type:" + m_nFrameType);
						LogUtil.error("doVideoData264", " ret=" + ret264
								+ " m_width=" + m_nWidth + " m_height=" + m_nHeight + " key=" + did
								+ " arrDataSize[0]=" + codecInfo[0]
								+ "  arrDataSize[1]=" + codecInfo[1]
								+ " m_location=" + decoderIndex
								+ " frametype=" + m_nFrameType
						);
						needReset = true;//解码失败，需要重置为I帧来刷新

						h264DecodeErrors ++;
						// After more than 5 consecutive failures the decoder is released and
						// re-initialised at 640x360. h264DecodeErrors is only cleared on success, so
						// each further failure re-initialises it again.
						if(h264DecodeErrors > 5){
							FfmpegIF.DecodeReleaseWithStringChannel(locationKey);
							ConstantsCore.m_nInitH264DecoderMore[decoderIndex] =
									FfmpegIF.DecodeInitWithStringChannel(locationKey, 640, 360, 28);
							LogUtil.error("doVideoData", "销毁解码器  m_location=" + decoderIndex+" key="+did);
						}
						return;
					}
					h264DecodeErrors = 0;

					if (m_nWidth != codecInfo[0] || m_nHeight != codecInfo[1]){
						LogUtil.error("doVideoData", "yuv width and height is change: " + m_nWidth + " " + m_nHeight + " " + codecInfo[0] + " " + codecInfo[1] + " " + did);

						m_nWidth = codecInfo[0];
						m_nHeight = codecInfo[1];
					}

					lastDecodeEnd = System.currentTimeMillis();
					if (lastDecodeTime != 0L)//第1次解码不用计算时间
					{
						m_nSleepTime = (int) (m_nCurrentFramenTime - lastDecodeTime);
						if (m_nSleepTime <= 0)
						{
							m_nSleepTime = 40;
						}
					}

					if (!aovSeek && (lastDecodeTime == 0L || m_nSleepTime > 1000) && currentPlaybackSpeed == 1)
					{
						m_nSleepTime = 40;
					}
					if (m_nSleepTime > 8 * 1000 && currentPlaybackSpeed > 1)
					{
						m_nSleepTime = 40;
					}

					//p帧不连续，有丢帧，重置延迟
					if (!aovSeek && m_header.frameno != lastFrameNo + 1 && currentPlaybackSpeed == 1){
						m_nSleepTime = 0;
						nLiveRemainTime = 0;
					}
					lastFrameNo = m_header.frameno;
					lastDecodeTime = m_nCurrentFramenTime;
					timeUsed = (int) (lastDecodeEnd - m_StartTime - m_nReSleepTime / currentPlaybackSpeed);
					if (timeUsed > 1000 || m_StartTime == 0L || timeUsed <= 0)
					{
						LogUtil.error("core_", "nTimeUsed:" + timeUsed);
						timeUsed = 40;
					}

					LogUtil.warn("264_", " m_nSleepTime" + m_nSleepTime + " nTimeUsed:" + timeUsed + " m_nRemainTime:" + nLiveRemainTime + " key:   m_width:" + m_nWidth + " m_height:" + m_nHeight + "type:" + m_nFrameType + "size:" + frameQueue.size() + " no:" + m_header.frameno + " type:" + m_header.frametype);

					if(highLatency && resetStartTime){
						m_StartTime = 0L;
					}else{
						m_StartTime = System.currentTimeMillis();
					}

					if (playMode == 0)
					{
						if (frameQueue.size() <= (highLatency ? 30 : 15))
						{
							if (m_nSleepTime > timeUsed + nLiveRemainTime)
							{
								m_nReSleepTime = m_nSleepTime - timeUsed - nLiveRemainTime;

								if(highLatency && frameQueue.size() <= 3 && !doubleSleep){
									LogUtil.debug("live_H264_", "doubleSleep:" + doubleSleep);
									doubleSleep = true;
								}

								if (highLatency && frameQueue.size() >= 6 && doubleSleep){
									LogUtil.debug("live_H264_", "doubleSleep:" + doubleSleep);
									doubleSleep = false;
								}

								try
								{
									if(doubleSleep){
										m_nReSleepTime *= 2;
									}
									Thread.sleep(m_nReSleepTime);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}

								nLiveRemainTime = 0;
							}
							else
							{
								nLiveRemainTime = timeUsed + nLiveRemainTime - m_nSleepTime;
								LogUtil.debug("live_H264_", "m_nRemainTime: "+nLiveRemainTime+" nTimeUsed:" + timeUsed + " m_nSleepTime" + m_nSleepTime);
								m_nReSleepTime = 0;
							}
						}
						else
						{
							nLiveRemainTime = 0;
							m_nReSleepTime = 0;
						}
					}
					else
					{
						if (m_nSleepTime > timeUsed + nLiveRemainTime)
						{
							if(aovSeek && m_nSleepTime >= 900){
								m_nReSleepTime = 250 - timeUsed - nLiveRemainTime;

								if(m_nReSleepTime < 0){
									m_nReSleepTime = 0;
								}
							}else{
								m_nReSleepTime = m_nSleepTime - timeUsed - nLiveRemainTime;
							}

							try
							{
								Thread.sleep(m_nReSleepTime / currentPlaybackSpeed);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}

							nLiveRemainTime = 0;
						}else{
							nLiveRemainTime = timeUsed + nLiveRemainTime - m_nSleepTime;
							m_nReSleepTime = 0;
							if (nLiveRemainTime > 1000){
								nLiveRemainTime = 0;
							}
						}
					}

					dispatchYuv(deviceId, channel, m_nWidth, m_nHeight, m_nTV_Sec, codeRate, yuvBuffer);
				}
			}
		}

        public final void dispatchYuv(String did, int channel, int bmpWidth, int bmpHeight, int in_iMsec, int codeRate, byte[] yuvDatas) {
            if (!running) {
                LogUtil.error("core_", "线程销毁 updateAllDate不再执行");
                return;
            }
            this.primaryListener = listenerMap.get(this.did);
            this.listener = listenerMap.get(secondaryKey);
            this.backupListener = listenerMap.get(tertiaryKey);

            IAVListener listener = primaryListener;
            if (listener != null) {
                listener.updateMoreDataAVInfoDate(did, channel, in_iMsec, lastReserved);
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
                if (audioFrameData == null || audioFrameData.length < 76) {
                    continue;
                }
                if(isNotPlay){
                    continue;
                }

                if (sleepFirst) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sleepFirst = false;
                }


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
                ByteBuffer.wrap(aecBuffer, parsedPos, chunkSize).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortBuffer);
                try {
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

            System.arraycopy(aecBuffer, parsedPos, aecBuffer, 0, aecOffset - parsedPos);
            aecOffset -= parsedPos;
        }


    }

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
                    if (m_isPlaybackPauseByUser) {
                        Thread.sleep(20);
                        continue;
                    }
                    currentNode = fifo.poll();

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
                                if (fifo.isEmpty() && isEasyCamPlaybackEnd) {
                                    callbackVideo(currentNode, true);
                                } else
                                    callbackVideo(currentNode, false);
                                break;
                            default:
                                continue;
                        }
                        // 首帧需等到关键帧才开始解码
                        if (isFirstLoad) {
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
                            if (errorCount >= 5) {
                                FfmpegIF.DecodeReleaseWithStringChannel(locationText);

                                ConstantsCore.m_nInitH264DecoderMore[location] = FfmpegIF.DecodeInitWithStringChannel(locationText, 640, 360, 28);

                                LogUtil.error("doVideoData", "销毁解码器  m_location=" + location + " key=" + key);
                            }
                            return;
                        }

                        break;
                    case 1:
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
            expectedSize = io_DataSize[0];
            readSizeHolder[0] = io_DataSize[0];
            receivedSize = 0;
            timeoutCount = 0;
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
                    if (timeoutCount > 400) {
                        io_DataSize[0] = receivedSize;
                        return lastRet;
                    }
                    if (!isRunning) {
                        return lastRet;
                    }
                }
                if (readSizeHolder[0] > 0) {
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

    public static final byte DEFAULT_LAN_SEARCH = 2;

    private LinkedHashMap<String, Integer> deviceStates;

	class ReceiveThread implements Runnable {

		private DeviceSession session;
		private String did;
		private int requestSize;
		private int[] readLength = new int[1];
		private int readOffset;
		private int timeoutCount;
		private int lastReadResult;
		private Object[] callArgs = new Object[2];

		private static final int BUFFER_SIZE = 1024 * 250;

		public ReceiveThread(String _did) {
			LogUtil.error(getTag(), "---ThreadReceive create.  " + _did);
			this.did = _did;
		}

		/**
		 * 把接收的信令数据通过反射回调分发出去
		 *
		 * @param strDID      摄像机DID
		 * @param byteCMDData 返回的指令内容
		 */
		protected void dispatchData(String strDID, byte[] byteCMDData) {
			callArgs[0] = strDID;
			callArgs[1] = byteCMDData;

			try {
				dataCallbackMethod.invoke(callbackClass, callArgs);
			} catch (IllegalAccessException e) {
				LogUtil.error(getTag(), "---ThreadReceive is IllegalAccessException.");
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				LogUtil.error(getTag(), "---ThreadReceive is InvocationTargetException.");
				e.printStackTrace();
			}
		}

		int readPPCSData(int in_iSessionHandle, byte in_bChannel, byte[] out_DataBuf, int in_iDestStartPos, byte[] in_ReadBuff, int[] io_DataSize, int in_iTimeOut_ms) {
			requestSize = io_DataSize[0];
			readLength[0] = io_DataSize[0];
			readOffset = 0;
			timeoutCount = 0;

			while (readOffset < requestSize) {
				if (readLength[0] > MAX_MEMORY) {
					readLength[0] = MAX_MEMORY;
				}
				if (readLength[0] > in_ReadBuff.length) {
					readLength[0] = in_ReadBuff.length;
				}

				lastReadResult = PPCS_APIs.PPCS_Read(in_iSessionHandle, in_bChannel, in_ReadBuff, readLength, in_iTimeOut_ms);

				if (lastReadResult < 0 && lastReadResult != -3) {
					io_DataSize[0] = readOffset;
					return lastReadResult;
				}

				if (readLength[0] == 0 && -3 == lastReadResult) {
					timeoutCount++;
					if (timeoutCount > 400) {
						io_DataSize[0] = readOffset;
						return lastReadResult;
					} else {
						if (!session.isLoadThread) {
							LogUtil.error("ThreadReceiveAction", "readP2PVideoData is Run isReadRun=" + session.isLoadThread + " in_iTimeOut_ms=" + in_iTimeOut_ms);
							return lastReadResult;
						}
					}
				}

				if (readLength[0] > 0) {
					if (readOffset + in_iDestStartPos + readLength[0] > MAX_VIDEO_BUFF
							|| readLength[0] > in_ReadBuff.length
							|| readOffset + in_iDestStartPos + readLength[0] > out_DataBuf.length) {
						LogUtil.error(getTag(), "====nRecvSize>1024000");
						return BUFFER_OVERFLOW_ERROR;

					} else {
						System.arraycopy(in_ReadBuff, 0, out_DataBuf, readOffset + in_iDestStartPos, readLength[0]);
						readOffset += readLength[0];
					}
					readLength[0] = requestSize - readOffset;

				} else {
					readLength[0] = requestSize - readOffset;
				}

			}

			io_DataSize[0] = readOffset;
			return 0;
		}

		@Override
		public void run() {
			session = deviceSessions.get(did);
			if (session == null) {
				return;
			} // 无对应did的会话
			int handleSession = session.handleSession;
			if (handleSession == INVALID_HANDLE) {
				return;
			} // session handle 无效

			int[] tmp_iReadLength;
			byte[] mDestBuff = new byte[BUFFER_SIZE];
			byte[] mReadBuff = new byte[BUFFER_SIZE];
			tmp_iReadLength = new int[1];

			// 信令头部长度
			int tmp_iHeadLength = 16;

			int nRet;

			while (session.isLoadThread) {

				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				tmp_iReadLength[0] = tmp_iHeadLength;

				nRet = readPPCSData(handleSession, (byte) 0, mDestBuff, 0, mReadBuff, tmp_iReadLength, 20);

				if (nRet == 0) {
					int length = PublicFunction.byteToInt(mDestBuff, 12);
					tmp_iReadLength[0] = length;

					nRet = readPPCSData(handleSession, (byte) 0, mDestBuff, tmp_iHeadLength, mReadBuff, tmp_iReadLength, 20);

					if (nRet == 0) {
						dispatchData(session.did, mDestBuff);

					} else {

						if (-12 == nRet || -13 == nRet) {
							SearchCodeCache.getInstance().updateOnTimeout(did);
						}

						if (handleReceiveError(nRet)) {
							break;
						}
					}
				} else {

					if (-12 == nRet || -13 == nRet) {
						SearchCodeCache.getInstance().updateOnTimeout(did);
					}

					if (handleReceiveError(nRet)) {
						break;
					}
				}
			}

			LogUtil.error(getTag(), "---ThreadReceive is exit.  " + did);
			if (offlineListeners.containsKey(did)) {
				offlineListeners.remove(did);
			}

		}

		/**
		 * 处理采集数据时出现的异常，处理完成时，需要通知主控掉线
		 * 
		 * @param nRet 返回的错误码(负数)
		 * @return 错误导致需要结束当前线程，返回true，超时返回false
		 */
		private boolean handleReceiveError(int nRet) {

			if (nRet != -3) {
				synchronized (instance) {
					if (offlineListeners.containsKey(did)) {
						LogUtil.error("core_", "offlineCallbackByError : " + nRet);
						offlineListeners.get(did).onOffline(nRet);
						offlineListeners.remove(did);
					} else {
						LogUtil.error("core_", "offlineCallbackByError null ");
					}

					return true;
				}
			} else {
				return false;
			}

		}

	}

	public class DeviceSession implements Serializable {

		private static final long serialVersionUID = -4742548729710406686L;

		public String did;

		public st_PPCS_Session ppcsSession;

		public int handleSession = INVALID_HANDLE;

		/**
		 * 音视频回调Map
		 */
		public ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<>();

		public boolean isLoadThread = false;

		public ReceiveThread receiveThread = null;

		public void clearData() {
			handleSession = -1;
			ppcsSession = null;
			isLoadThread = false;
		}

		public void clear() {
			handleSession = -1;
			ppcsSession = null;
			isLoadThread = false;
			avListeners.clear();
		}

		@Override
		public String toString() {
			return "P2PVO [did=" + did + ", handleSession=" + handleSession + ", ppcsSession=" + ppcsSession + ", avListeners=" + avListeners + "]";
		}

		@Override
		public boolean equals(Object o) {
			if (did == null || o == null) {
				return false;
			}
			DeviceSession p2p = (DeviceSession) o;

			return did.equals(p2p.did);
		}

	}

	/**
	 * 码流读取的线程
	 */
	class StreamReader implements Runnable {

		private int requestSize;

		private int[] readLength = new int[1];

		private int readOffset;

		private int lastReturnCode;

		public boolean isReadRunning = true;

		private long lastRecvTime = 0;
		private long lastSaveTime = 0;
		private int sampleCount = 0;
		private int errorCount = 0;
		private long lastBytes = 0;
		private long totalBytes = 0;

		private Object[] callArgs = new Object[1];

		private int timeoutCount;

		private byte[] tempBuffer;
		
		private BufferedOutputStream recordStream; 

		public boolean needSync = false;

		private String deviceId;
		
		private String decodeKeyPrefix;

		public Map<Integer, CodeRate> channelCodeRates;
		
		public StreamReader(String did) {
			deviceId = did;
			decodeKeyPrefix = did + "_10000";
			channelCodeRates = new HashMap<>();
		}

		protected void sendLog(String log) {
			callArgs[0] = log;
			try {
				if (callbackMethod != null) {
					callbackMethod.invoke(callbackClass, callArgs);
				}
			} catch (IllegalAccessException e) {
				LogUtil.error(getTag(), "---ThreadReceive is IllegalAccessException.");
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				LogUtil.error(getTag(), "---ThreadReceive is InvocationTargetException.");
				e.printStackTrace();
			} catch(Exception e1) {
				e1.printStackTrace();
			}
		}

		@Override
		public void run() {

			LogUtil.error("ThreadReadStream", "test_location 创建了码流接收线程: " + deviceId);

			DeviceSession connection = deviceSessions.get(deviceId);
			if (connection == null) {
				LogUtil.error(getTag(), "test_location ThreadReadStream P2PVO is null" + ",0006" + ",DID=" + deviceId);
				isReadRunning = false;
				connectionMap.remove(deviceId);
				return;
			}

			int handleSession = deviceSessions.get(deviceId).handleSession;
			if (handleSession == INVALID_HANDLE) {
				LogUtil.error(getTag(), "test_location ThreadReadStream handleSession is -1 " + deviceId);
				isReadRunning = false;
				connectionMap.remove(deviceId);
				return;
			}

			int[] tmp_iReadLength;
			tmp_iReadLength = new int[1];
			byte[] mReadBuff = new byte[MAX_MEMORY];
			byte[] mDestBuff = new byte[MAX_VIDEO_BUFF];

			HashMap<Integer, String> channelsMap = new HashMap<>();
			
			while (isReadRunning) {

				// 码流头部长度
				final int tmp_iHeadLength = 32;
				tmp_iReadLength[0] = tmp_iHeadLength;
				int nRet = readVideoData(handleSession, (byte) 1, mDestBuff, 0, mReadBuff, tmp_iReadLength, 20);

				// 使用头部buff mDestBuff 读取出来头部信息
				if (nRet == 0) {
					RealMediaHeader m_realHeader = new RealMediaHeader();
					m_realHeader.setData(mDestBuff);
					
					String sync_codeStr = Integer.toHexString(m_realHeader.sync_code);
					if ("ff0001a5".equalsIgnoreCase(sync_codeStr) || "ff0001a6".equalsIgnoreCase(sync_codeStr)) {
						// 如果在正常范围内，则什么也不做
					} else {
						int syncCodeOffset = findSyncOffset(mDestBuff);
						// 偏移为0时不做补读, 直接进入下一次读取
						if (syncCodeOffset == 0) {
							continue;
						}
						// 扔掉不同步的部分，再补读剩余的头部
						tmp_iReadLength[0] = syncCodeOffset;

						byte[] tmpByte = new byte[mDestBuff.length];
						System.arraycopy(mDestBuff, syncCodeOffset, tmpByte, 0, tmp_iHeadLength - syncCodeOffset - 4 + 4);
						System.arraycopy(tmpByte, 0, mDestBuff, 0, tmpByte.length);

						nRet = readVideoData(handleSession, (byte) 1, mDestBuff, tmp_iHeadLength - syncCodeOffset - 4 + 4, mReadBuff, tmp_iReadLength, 20);

						if (nRet != 0) {
							sendLog("head error:" + nRet);

							if (handleReadError(nRet)) {
								break;
							}
							continue;
						}

						m_realHeader.setData(mDestBuff);
					}

					tmp_iReadLength[0] = m_realHeader.media_length;

					nRet = readVideoData(handleSession, (byte) 1, mDestBuff, tmp_iHeadLength, mReadBuff, tmp_iReadLength, 150);

					if (handleReadError(nRet)) {
						break;
					}

					int channel_index = m_realHeader.channel;

					String decodeKey = channelsMap.get(channel_index);

					if (decodeKey == null) {
						decodeKey = deviceId + "_" + channel_index;
						channelsMap.put(channel_index, decodeKey);
					}

					Integer bufferSize = channelBufferSizes.get(decodeKey);
					
					if (bufferSize == null) {
						continue;
					}

					if (nRet != 0) {
						sendLog("body error:" + nRet);
						continue;

					} else if (tmp_iReadLength[0] <= 0) {
						continue;

					} else if (tmp_iReadLength[0] >= MAX_VIDEO_BUFF) {
						continue;
					}

					// 正常接收
					if (decodeKey != null) {
						FifoDecodeThread decode = decodeTasks.get(decodeKey);
						if (decode != null) {
							// 回放模式发生码流同步时
							if (1 == playMode && needSync) {
								decode.frameQueue.clear();
								needSync = false;
								setPlaybackSpeed(requestedPlaybackSpeed);
								requestedPlaybackSpeed = 1;
								LogUtil.error(getTag(), "m_fifoVideo.removeAll() and playbackSpeed:" + currentPlaybackSpeed);
							}
						}
					}

					int dataLength = 0;
					int frametype = m_realHeader.frametype;
					switch (frametype) {
                        case 1:
                        case 2:
                            // 解码任务完成初始化
                            FifoDecodeThread decode = decodeTasks.get(decodeKey);
                            if (decode == null) {
                                String cameraType = "core_";
                                sendLog("decode create");
                                try {
                                    if (1 == playMode) {
                                        // 回放
                                        decode = new FifoDecodeThread(decodeKey, deviceId, channel_index, 300,
                                                channelBufferSizes.get(decodeKey), decodeKeyPrefix);
                                    } else {
                                        // 实时
                                        LogUtil.error(cameraType, "FIFODecode create");
                                        decode = new FifoDecodeThread(decodeKey, deviceId, channel_index, 60,
                                                channelBufferSizes.get(decodeKey), decodeKeyPrefix);
                                    }
                                    decodeTasks.put(decodeKey, decode);
                                    DevicesManage.getInstance().cachedThreadPool.execute(decode);
                                } catch (Exception e) {
                                    LogUtil.error(cameraType, "FIFODecode Integer.intvalue error");
                                }
                            }

                            // 视频流数据添加到解码线程的队列
                            if (decode != null) {
                                // 实时模式对应实时同步码, 回放模式对应回放同步码
                                if ((0 == playMode && "ff0001a5".equalsIgnoreCase(sync_codeStr))
                                        || (1 == playMode && "ff0001a6".equalsIgnoreCase(sync_codeStr))) {
                                    decode.frameQueue.add((new VideoNode(m_realHeader, mDestBuff, tmp_iReadLength[0])));

                                } else {
                                    String logTag = "core_";
                                    LogUtil.error(logTag, "receive sync not match " + "cur playback:" + playMode);
                                }
                            }
                            dataLength = tmp_iHeadLength + tmp_iReadLength[0];

                            // While callbackRecording is set, video is also handed out directly,
                            // besides going to the decoder queue.
                            if (callbackRecording) {
                                dispatchVideoNode(m_realHeader, mDestBuff, tmp_iReadLength);
                            }
                            break;

                        case 8:
                            if (1 == playMode) {
                                // 回放: 只接收对应通道的语音
                                if (!TextUtils.isEmpty(backChannelNo)) {
                                    try {
                                        int backChannel = Integer.parseInt(backChannelNo);
                                        if (backChannel == m_realHeader.channel) {
                                            // 返回语音数据
                                            backChannelBuffer.add(mDestBuff, tmp_iHeadLength + tmp_iReadLength[0]);
                                        }
                                    } catch (Exception e) {
                                        // 通道号无效时忽略
                                    }
                                }
                            } else {
                                // 实时
                                backChannelBuffer.add(mDestBuff, tmp_iHeadLength + tmp_iReadLength[0]);
                            }

                            dataLength = tmp_iHeadLength + tmp_iReadLength[0];
                            if (callbackRecording) {
                                handleAudioFrame(mDestBuff, tmp_iReadLength);
                            }
                            break;

                        default:
                            break;
                    }

					// 查看通道本身的码流信息(获取码流大小)
					CodeRate codeRate = channelCodeRates.get(channel_index);
					if (null == codeRate) {
						codeRate = new CodeRate();
						codeRate.setSumSize(dataLength);
						codeRate.setLastLong(System.currentTimeMillis());
						channelCodeRates.put(channel_index, codeRate);
					} else {
						// 有累计
						int sum = codeRate.getSumSize();
						codeRate.setSumSize(sum + dataLength);
					}

					if (channel_index == 0x1) {
						// 通道1的码流另外累计一份
						CodeRate channel1CopyRate = channelCodeRates.get(10003);
						if (null == channel1CopyRate) {
							channel1CopyRate = new CodeRate();
							channel1CopyRate.setSumSize(dataLength);
							channel1CopyRate.setLastLong(System.currentTimeMillis());
							channelCodeRates.put(10003, channel1CopyRate);
						} else {
							// 有累计
							int sum = channel1CopyRate.getSumSize();
							channel1CopyRate.setSumSize(sum + dataLength);
						}
					}

				} else {
					if (!handleReadError(nRet)) {
						sendLog("head error:" + nRet);
						continue;	
					} else {
						break;
					}

				}

			}

			if (offlineListeners.containsKey(deviceId)) {
				offlineListeners.remove(deviceId);
			}

			connectionMap.remove(deviceId);

			LogUtil.error("ThreadReadStream", "test_location 码流接收线程销毁了: " + deviceId);
		}


		/**
		 * 处理码流读取异常，需要关闭对应主控
		 * 
		 * @param nRet 返回码错误 负数
		 * @return 错误有错，需要结束当前线程返回true，正常或不必处理，返回false；
		 */
		private boolean handleReadError(int nRet) {

			if (nRet != -3 && nRet != 0) {
				synchronized (instance) {
					if (offlineListeners.containsKey(deviceId)) {
						LogUtil.error("core_", "offlineCallbackByError : " + nRet);
						offlineListeners.get(deviceId).onOffline(nRet);
						offlineListeners.remove(deviceId);
					}

					return true;
				}
			}

			return false;
		}

		/**
		 * 把码流写入文件流
		 * 
		 * @param data 流数据
		 * @param offset 起始内容
		 * @param len 数据长度
		 */
		private void writeRecording(byte[] data, int offset, int len) {
			if (recordPath != null) {
				LogUtil.debug("core_", "saveRecord");
				try {
					recordStream.write(data, offset, len);
					recordStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * 开启录像 - 写入文件头
		 */
        private void startRecording() {
            try {
                LogUtil.debug("core_", "recorePrepare");
                recordStream = new BufferedOutputStream(new FileOutputStream(recordPath, true));
                recordStream.write(ConstantsCore.LOCAL_FILE_HEAD);
                recordStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

		/**
		 * 关闭录像文件, 并转换为MP4
		 */
		private void stopRecording() {
			if (recordStream != null) {
				LogUtil.debug("core_", "saveRecordOver");

				try {
					recordStream.close();

					// 开始转换视频
					P2PNewDev.this.convertToMp4(recordPath, false);

				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				LogUtil.error("core_", "saveRecordOver mp4OverListener onFail");

				if (mp4ConvertListener != null) {
					mp4ConvertListener.onFail();
				}
			}

		}

		/**
		 * @param in_iSessionHandle 连接Handel
		 * @param in_bChannel       PPCS_APIs.PPCS_Channel
		 *            - 0:tunnel command
		 *            - 1:audio and video
		 * @param out_DataBuf       存放数据
		 * @param in_iDestStartPos  数据存放的起始位置
		 * @param in_ReadBuff       临时buff 读取rec缓冲区用
		 * @param io_DataSize       长度 mDestBuff和mReadBuff 指定读取数据的长度
		 * @param in_iTimeOut_ms    超时时长 如果所需数据未收到的话，等待的最大时间(毫秒)
		 * @return 0 为正确, 其余的见错误码
		 */
		private int readVideoData(int in_iSessionHandle, byte in_bChannel, byte[] out_DataBuf, int in_iDestStartPos, byte[] in_ReadBuff, int[] io_DataSize,
				int in_iTimeOut_ms) {
			requestSize = io_DataSize[0];
			readLength[0] = io_DataSize[0];
			readOffset = 0;
			timeoutCount = 0;

			while (readOffset < requestSize) {
				if (readLength[0] > MAX_MEMORY) {
					readLength[0] = MAX_MEMORY;
					LogUtil.error(getTag(), "readP2PVideoData:  " + readLength[0] + "  " + MAX_MEMORY + " nRet=" + lastReturnCode + " in_iTimeOut_ms=" + in_iTimeOut_ms);

					if (!isReadRunning) {
						LogUtil.warn("test_location", "readP2PVideoData is Run isReadRun=" + isReadRunning);
						return lastReturnCode;
					}
				}

				lastReturnCode = PPCS_APIs.PPCS_Read(in_iSessionHandle, in_bChannel, in_ReadBuff, readLength, in_iTimeOut_ms);

				// 出错判断
				if (lastReturnCode < 0 && lastReturnCode != -3) {
					io_DataSize[0] = readOffset;
					LogUtil.warn("test_location", "readP2PVideoData nRet=" + lastReturnCode);
					return lastReturnCode;

				} else if (readLength[0] == 0 && -3 == lastReturnCode) { // 超时
					// 超时判断
					timeoutCount++;
					if (timeoutCount > 400) {
						io_DataSize[0] = readOffset;
						LogUtil.warn("test_location", "readP2PVideoData ERROR_PPCS_TIME_OUT " + "400");
						return lastReturnCode;

					} else {
						// 判断此读取线程是否在使用
						if (!isReadRunning) {
							LogUtil.warn("test_location", "readP2PVideoData is Run isReadRun=" + isReadRunning + " in_iTimeOut_ms=" + in_iTimeOut_ms);
							return lastReturnCode;
						}
					}
				}

				if (readLength[0] > 0) {
					if (readOffset + in_iDestStartPos + readLength[0] > MAX_VIDEO_BUFF) { // 如果数据超过本地缓冲，返回错误
						LogUtil.error(getTag(), "====nRecvSize>1024000");
						return BUFFER_OVERFLOW_ERROR;

					} else {
						System.arraycopy(in_ReadBuff, 0, out_DataBuf, readOffset + in_iDestStartPos, readLength[0]);
						readOffset += readLength[0];
					}
					readLength[0] = requestSize - readOffset;
				} else {
					readLength[0] = requestSize - readOffset;
				}
			}
			io_DataSize[0] = readOffset;
			return 0;
		}

	}

}
