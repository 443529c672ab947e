/*
 * Runs devices reached through the Protocol_APIs library: login, live and remote playback streams,
 * PTZ, talk-back, recording, and playback of locally stored files. Most requests become tasks on
 * the DevicesManage thread pool, and those tasks answer through mSettingListenerByProtocol. Live
 * and remote video arrives in onRealStreamData and is queued per did_channel into a
 * LiveDecodeThread. There it is decoded by FFmpeg (H264) or HWH265 (H265) in a slot from
 * allocateLocation, then handed to the session's IAVListeners. Device audio flows through
 * liveAudioQueue to LiveAudioPlayThread and a shared AudioTrack. startAudioThread must run first,
 * since it binds locationMap, and other calls expect a logged-in did in devices.
 */
package com.welteren.gcd10000.core.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.welteren.core.AdpcmCodec;
import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.DevRetCallback;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.entity.DeviceInfoVO;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.VideoNodeByLocalPlayBack;
import com.welteren.gcd10000.core.entity.VideoNodeByProtocol;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.util.LogUtil;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.h265_api.HWH265_GetWidth_APIs;
import com.p2p.protocol.Protocol_APIs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * P2P协议方式
 */
public class P2PNewDevProtocol {

    private static final String logTag = P2PNewDevProtocol.class.getSimpleName();
    /**
     * Exposes the tag at package level, so other code in this package can log under the same name.
     */
    static String getLogTag() {
        return logTag;
    }

    private static P2PNewDevProtocol instance = null;
    /**
     * Builds the single instance on the first call; every later call returns the same object, so
     * all callers share the maps and flags below.
     */
    public static P2PNewDevProtocol getInstance() {
        if(instance == null) {
            instance = new P2PNewDevProtocol();
        }
        return instance;
    }

    /*
     * 保存已经登录的设备
     */
    public ConcurrentHashMap<String, DeviceSession> devices = new ConcurrentHashMap<String, DeviceSession>();

    /*
     * KEY: handle;VALUE: did_channel
     */
    public ConcurrentHashMap<Integer, String> hStreamKeys = new ConcurrentHashMap<Integer, String>(16);
    /*
     * KEY: did_channel; VALUE: 解码线程
     */
    public ConcurrentHashMap<String, LiveDecodeThread> liveDecodeThreads = new ConcurrentHashMap<String, LiveDecodeThread>(16);
    /**
     * True while a remote playback stream is active. It picks a 300-frame rather than a 60-frame
     * decode queue and turns on flow control and steady pacing in LiveDecodeThread. It also makes
     * LiveAudioPlayThread split packets into frames, and makes pushLiveAudio obey
     * playControlPaused instead of liveAudioMuted. playbackClose sets it back to false.
     */
    boolean historyPlaying = false;
    /**
     * A request to drop queued remote playback frames; the first history-mode decode thread that
     * sees it empties its own queue and clears the flag.
     */
    boolean historyNeedsFlush = false;
    /**
     * While true, decode threads in history mode leave their queued frames untouched and poll
     * every 20 ms.
     */
    public boolean m_isPlaybackPauseByUser = false;
    /* 实时音频数据相关 */
    private ByteFifo liveAudioQueue = new ByteFifo();
    /** 标识音频线程运行状态的变量 */
    private boolean audioThreadRunning = false;
    /** 标记实时音频是否被暂停了 */
    boolean playControlPaused = false;
    /** true，实时音频处于静音态，不播放音频数据 */
    public boolean liveAudioMuted = true;
    /** 当前接收音频数据的hStream句柄ID */
    private int audioHStream = -1;

    /**
     * Tracks whether audioTrack exists and is playing. initAudioTrack builds a track only when
     * this is false, and releaseAudioTrack frees one only when it is true; both run under the
     * instance lock.
     */
    private boolean audioTrackReady = false;
    /** 实时音频播放线程 */
    private LiveAudioPlayThread audioPlayThread = null;
    /** 独立为一个全局的AudioTrack实例 */
    private AudioTrack audioTrack = null;

    /**
     * controlPtz refuses with -2 while this is true; this class only reads it.
     */
    boolean ptzBusy = false;
    /* KEY: did ，VALUE: 无意义（占位）
     * 使用这个哈希表可以确保同一时间同一个设备只会验证一次
     */
    ConcurrentHashMap<String, Integer> authPending = new ConcurrentHashMap<String, Integer>(16);

    /**
     * The last listener given to setOnMp4ConvertOver; stopRecord captures it when a recording ends
     * and passes it to the MP4 conversion.
     */
    private OnMp4ConvertOver mp4ConvertOverListener;

    /** 本地播放线程 */
    LocalPlaybackReadThread localPlaybackThread = null;
    /**
     * 本地回放监听者，KEY: did_channel ; Value: IAVListener 监听者
     */
    private ConcurrentHashMap<String, IAVListener> avListenersByKey = new ConcurrentHashMap<String, IAVListener>();
    /** 是否请求停止本地播放 */
    private boolean localStopRequested = false;
    /** 本地播放是否暂停 */
    private boolean localPaused = false;
    /** 本地播放是否开启音频 */
    private boolean localAudioEnabled = false;
    /** 本地播放拖动时间 */
    private int localSeekTime = -1;
    /** 本地播放拖动是否在等待中 */
    private boolean localSeekPending = false;

    /** 本地回放的音频队列 */
    private ByteFifo talkAudioQueue = new ByteFifo();

    /* 对讲音频线程 */
    TalkSendThread talkSendThread = null;
    /**
     * Shared with P2PNewDev, it maps a did_channel key to a decoder slot from 0 to 15. It stays
     * null until startAudioThread binds it. A key absent from it makes onRealStreamData drop that
     * stream's frames.
     */
    public ConcurrentHashMap<String, Integer> locationMap;
    /**
     * Its "location" entry holds the slot that allocateLocation tries first, so slots are handed
     * out round-robin.
     */
    public ConcurrentHashMap<String, Integer> locationCounters;
    /**
     * Keeps TalkSendThread looping; stopTalk sets it to false, and the thread then frees its
     * recorder and ends.
     */
    boolean talking = false;
    /**
     * Push-to-talk state set by speak. While it is false the talk thread captures nothing and
     * pushTalkAudio drops device audio.
     */
    private boolean speaking = false;

    /**
     * Binds the shared slot maps, installs the stream callbacks, and starts the live audio thread
     * unless one is already referenced. A second call repeats the binding and callback set-up but
     * starts no new thread.
     */
    public void startAudioThread(){
        locationMap = P2PNewDev.getInstance().channelBufferSizes;
        locationCounters = P2PNewDev.getInstance().locationCounter;
        // 开始接收数据
        Protocol_APIs.getInstance().initCallBack();

        if(audioPlayThread == null) {
            audioThreadRunning = true;
            audioPlayThread = new LiveAudioPlayThread();
            audioPlayThread.setName("ThreadPlayAudioByProtocol");
            audioPlayThread.start();
        }
    }

    public void stopAudioThread(){
        // The running audio thread sees the cleared flag on its next pass, empties its queue and
        // releases the AudioTrack. Dropping the reference lets the next startAudioThread start a
        // fresh thread without waiting for the old one.
        audioThreadRunning = false;
        audioPlayThread = null;
    }

    public int isDeviceOnline(String deviceDID) {
        // A did not yet in devices is parsed for its address instead. For "p6s---cam:8000" the
        // host is the text between the six-character prefix and the last colon, "cam", and the
        // port is 8000. A logged-in device uses the address saved on its session. Both paths pass
        // 10000 as the last argument and return the library's result unchanged.
        if (!devices.containsKey(deviceDID)) {
            // 未登录时，did 格式为 p6s---ip:port
            String did = deviceDID;
            int splitLength = deviceDID.lastIndexOf(":");
            String ip = did.substring("p6s---".length(), splitLength);
            String port = did.substring(splitLength + 1);
            return  Protocol_APIs.videoNetClientDeviceIsOnline(ip.getBytes(),Integer.parseInt(port), 10000);
        } else {
            DeviceSession protocolVO = devices.get(deviceDID);
            return Protocol_APIs.videoNetClientDeviceIsOnline(protocolVO.ip,protocolVO.port, 10000);
        }
    }

    /**
     * 设备验证，登录和验证都用这个操作
     *
     * @param did : 设备唯一标识
     * @param userName : 设备登录用户名
     * @param password : 设备登录密码
     * @return 始终返回-1，结果在回调中通知
     */
    public int verifyDevice(String did, String userName, String password) {

        // A login starts only for a did that is neither logged in nor pending. The authPending
        // entry is added before the LoginTask is queued, so a second call for the same did only
        // logs while that entry stays.
        if (!devices.containsKey(did)) {
            if (!authPending.containsKey(did)) {
                authPending.put(did, 0);
                DevicesManage.getInstance().cachedThreadPool.execute(new LoginTask(this, did, userName, password));
            } else {
                Log.e(logTag, "verification: " + " did=" + did + "正在验证");
            }
        } else {
            // The device is already logged in, so success is reported at once without contacting
            // the device again.
            DevicesManage.getInstance().mSettingListenerByProtocol.retAuth(did, 0, "ok");
        }
        // The real result always arrives through the listener; this return value carries no
        // information.
        return -1;
    }

    /**
     * 获得设备信息详情，结果在回调 retDeviceInfo 中返回
     *
     * @param did：设备唯一标识
     */
    public void getDeviceInfo(String did) {
        // When the device is not logged in, this only logs, so no retDeviceInfo call follows.
        if (!devices.containsKey(did)) {
            Log.e(logTag, "getDeviceInfo: 设备还没有登录" + did);
        } else {
            final DeviceSession protocolVO = devices.get(did);
            /* 只获取一次 */
            if (protocolVO.deviceInfoVO == null) {
                // The info is fetched once per session; later calls answer at once from the cached
                // deviceInfoVO.
                DevicesManage.getInstance().cachedThreadPool.execute(new GetDeviceInfoTask(this, protocolVO));
            } else {
                DevicesManage.getInstance().mSettingListenerByProtocol.retDeviceInfo(protocolVO.did, protocolVO.deviceInfoVO);
            }
        }
    }

    /**
     * 获得设备功能列表
     *
     * @param did : 设备唯一标识
     */
    public void getDeviceCap(String did) {

        // Reports the fixed string "no" for every did, logged in or not, without asking the
        // device.
        String caps = "no";
        DevicesManage.getInstance().mSettingListenerByProtocol.retDeviceCap(did, caps);
    }

    /**
     * 断开设备连接
     *
     * @param did：设备唯一标识
     */
    public synchronized void disconnectDevice(String did) {

        // The logout itself runs on the pool; this method does not remove the session from
        // devices.
        if (!devices.containsKey(did)) {
            Log.e(logTag, "disconnectDev: 设备还没有登录" + did);
        } else {
            DeviceSession protocolVO = devices.get(did);
            DevicesManage.getInstance().cachedThreadPool.execute(new LogoutTask(this, protocolVO, did));
        }
    }

    /**
     * 打开某一通道视频流
     *
     * @param did：设备ID
     * @param channel：通道号
     * @param quality：画质
     */
    public void openVideoStream(String did, String channel, String quality) {
        if (!devices.containsKey(did)) {
            Log.e(logTag, "openVideoStream: 设备还没有登录" + did);
        } else {
            final DeviceSession protocolVO = devices.get(did);
            // The decoder slot must exist before frames arrive, because onRealStreamData drops
            // frames for keys missing from locationMap and the decode thread waits for its slot.
            allocateLocation(protocolVO.did, channel);
            /* 开流 */
            int[] m_hStream = new int[1];
            // Quality "5" (SD) opens the sub stream, media type 1, any other the main stream, 4,
            // as the same qualities do on P2P devices.
            int mediaType = "5".equals(quality) ? 1 : 4;
            // Opens the stream on the session's user handle. The new stream handle comes back in
            // m_hStream[0], and a return of 0 means success.
            int ret = Protocol_APIs.videoNetClientRealStreamConnect(protocolVO.hUser, Integer.parseInt(channel),  /* 通道号 */
                    1, mediaType, m_hStream);
            String key = did + "_" + channel;
            // The handle is stored under did_channel even when the connect fails, so an entry in
            // hStreams does not prove a stream is running. closeVideoStream and
            // setDeviceImageQuality check only this entry.
            protocolVO.hStreams.put(key, m_hStream[0]); /* 保存句柄的值 */
            LogUtil.warn("dev_", "key:" + key + ":value:" + m_hStream[0]);
            // The media type is kept per channel, not per did_channel, and getDeviceImageQuality
            // reports it back.
            protocolVO.eMediaType.put(channel, mediaType);
            if (ret == 0) {
                // The stream is started and its handle entered in hStreamKeys only after the media
                // callback is registered. onRealStreamData therefore routes frames only for
                // streams that opened fully; any failed step reports "failed".
                ret = Protocol_APIs.videoNetClientStreamMediaCB(m_hStream[0]);
                if (ret == 0) { /*打开成功*/
                    Protocol_APIs.videoNetClientStreamMediaControl(m_hStream[0], 1); /*启动数据流*/
                    hStreamKeys.put(m_hStream[0], key);
                    DevicesManage.getInstance().mSettingListenerByProtocol.retOpenStream(did, channel, "ok");
                } else {
                    DevicesManage.getInstance().mSettingListenerByProtocol.retOpenStream(did, channel, "failed");
                }
            } else {
                DevicesManage.getInstance().mSettingListenerByProtocol.retOpenStream(did, channel, "failed");
            }

        }
    }

    /**
     * 关闭视频流
     *
     * @param did ：设备唯一标识
     * @param channel ：通道号
     */
    public void closeVideoStream(String did, String channel) {

        if (!devices.containsKey(did)) {
            Log.e(logTag, "closeVideoStream: 设备还没有登录" + did);
        } else {
            DeviceSession protocolVO = devices.get(did);
            String key = did + "_" + channel;
            // A did_channel with no stored handle was never opened, so there is nothing to close.
            if (!protocolVO.hStreams.containsKey(key)) {
                Log.e(logTag, "closeVideoStream: 设备还没有连接成功 " + key);
                return;
            } else {
                final int cur_hStream = protocolVO.hStreams.get(key);
                // The handle leaves hStreamKeys first, so frames still arriving for it are dropped
                // in onRealStreamData instead of starting a new decode thread. Next the slot and
                // decode thread are released, and the close itself runs on the pool.
                hStreamKeys.remove(cur_hStream);

                releaseStreamResources(protocolVO.did, channel);

                DevicesManage.getInstance().cachedThreadPool.execute(new CloseStreamTask(this, cur_hStream, protocolVO, key, did, channel));
                // The channel's media type is dropped, so getDeviceImageQuality reports nothing
                // for it afterwards.
                protocolVO.eMediaType.remove(channel);
            }
        }
    }

    /**
     * 接收实时音视频流的回调，把视频帧交给对应的解码线程
     *
     * @param mDestBuff：数据地址
     * @param dataSize：实际数据的大小（含28字节帧头）
     * @param frametype：帧类型
     * @param channel：接收数据接口对应的通道号
     * @param hStream：调用函数时对应的句柄
     * @param code_id：编码类型，0为H264，4为H265
     */
    public void onRealStreamData(byte[] mDestBuff, int dataSize, int frametype, int frameno, int channel, int tv_sec, int tv_msec, int hStream, int code_id) {

        // Frames are routed by stream handle. A handle unknown to hStreamKeys, or a key without a
        // decoder slot, means the stream was closed or never set up, so the frame is dropped.
        String key = hStreamKeys.get(hStream);
        if (key == null) {
            Log.e(logTag, "readStream m_hUserMap.get(hStream) = null hStream =" + hStream);
            return;
        }
        if (locationMap.containsKey(key) == false) {
            Log.e(logTag, "readStream m_locationList.containsKey(key) = null key =" + key);
            return;
        }
        RealMediaHeader m_realHeader;
        // dataSize counts the 28-byte frame header, so a 1028-byte frame carries 1000 bytes of
        // media.
        int nAVDataSize = dataSize - 28;
        // The library's code 0 becomes codec id 78 (H264) and code 4 becomes 80 (H265); these are
        // the values LiveDecodeThread switches on. Any other code is dropped.
        if (code_id == 0) {
            m_realHeader = new RealMediaHeader(frametype, frameno, channel, 78, tv_sec, tv_msec, nAVDataSize);
        } else if (code_id == 4) {
            m_realHeader = new RealMediaHeader(frametype, frameno, channel, 80, tv_sec, tv_msec, nAVDataSize);
        } else {
            Log.e(logTag, "readStream 无法解码的类型: " + code_id);
            return;
        }
        // The first frame for a key creates its decode thread, with room for 300 frames during
        // remote playback and 60 for live video. The did is everything before the last underscore,
        // so a did that itself contains underscores is kept whole.
        LiveDecodeThread decode = liveDecodeThreads.get(key);
        if (decode == null) {
            String did = key.substring(0, key.lastIndexOf("_"));
            if(historyPlaying) {
                decode = new LiveDecodeThread(key, did, channel, 300);//创建解码线程
            }else{
                decode = new LiveDecodeThread(key, did, channel, 60);//创建解码线程
            }
            liveDecodeThreads.put(key, decode);
            decode.start();
        }

        // The node records the media length without the 28 header bytes.
        decode.frameQueue.add(new VideoNodeByProtocol(m_realHeader, mDestBuff, nAVDataSize));
    }

    /**
     * 执行PTZ操作, 针对带有云台的摄像头
     * @param did:设备唯一标识
     * @param channel:对应的通道ID
     * @param cmd:PTZ的命令
     * @param speed:操作的动作速度
     * @param lasttime:动作持续时间
     * @param action:"1" stops, any other value moves
     * @return -1 设备未登录，-2 正在操作PTZ
     */
    public synchronized int controlPtz(String did, String channel, String cmd, String speed, String lasttime, String action) {

        // The busy check comes before the login check, so this can return -2 even for a device
        // that is not logged in.
        if(ptzBusy){
            return -2;
        }

        if (!devices.containsKey(did)) {
            Log.e(logTag, "ptzNormal: 设备还没有登录" + did);
            return -1;
        } else {

            DeviceSession protocolVO = devices.get(did);
            // The command runs on the pool; a return of 0 only means it was queued.
            DevicesManage.getInstance().cachedThreadPool.execute(new PtzControlTask(this, cmd, protocolVO, channel, speed, lasttime, action));
        }
        return 0;
    }

    /**
     * 获取设备的视频质量，结果在回调 retGetDeviceQuality 中返回
     *
     * @param did：唯一标识
     * @param ichannel：通道号
     */
    public int getDeviceImageQuality(String did, String ichannel) {
        if (!devices.containsKey(did)) {
            Log.e(logTag, "getDeviceImageQuality: 设备还没有登录" + did);
            return -1;
        } else {
            DeviceSession protocolVO = devices.get(did);
            // Only a channel opened by openVideoStream has a media type (1 or 4). Otherwise
            // nothing is reported, though 0 is still returned.
            if (protocolVO.eMediaType.get(ichannel) == null) {
                Log.e(logTag, "getDeviceImageQuality: 没有通道的画质" + did + "  " + ichannel);
            } else {
                DevicesManage.getInstance().mSettingListenerByProtocol.retGetDeviceQuality(did, ichannel, protocolVO.eMediaType.get(ichannel));
            }
        }
        return 0;
    }

    /**
     * 设置当前通道的视频质量
     *
     * @return -1 设备未登录，-2 设备没有开流
     */
    public int setDeviceImageQuality(String did, String channel, int quality) {
        if (!devices.containsKey(did)) {
            Log.e(logTag, "setDeviceImageQuality: 设备还没有登录" + did);
            return -1;
        } else {
            DeviceSession protocolVO = devices.get(did);
            String key = did + "_" + channel;
            // A change needs a stored handle for did_channel. It runs on the pool, so 0 only means
            // it was queued.
            if (!protocolVO.hStreams.containsKey(key)) {
                Log.e(logTag, "setDeviceImageQuality: 设备没有开流" + did);
                return -2;
            } else {
                DevicesManage.getInstance().cachedThreadPool.execute(new ChangeQualityTask(this, protocolVO, key, quality, channel, did));
            }
        }
        return 0;
    }

    /**
     * 开始音频播放
     *
     * @param did：设备唯一标识
     * @param channel : 指定通道
     */
    public void startAudioPlayback(String did, String channel) {

        // Does nothing for a device that is not logged in; otherwise a pool task picks the
        // channel's stream as the audio source.
        if (devices.containsKey(did)) {
            AudioPlayTask thread = new AudioPlayTask(did, channel);
            DevicesManage.getInstance().cachedThreadPool.execute(thread);
        }
    }

    /**
     * 清空待播放音频列表：切换播放哪路音频时，清空待播放队列
     *
     * @param did：唯一标识
     * @param channel：通道号
     */
    public void clearAudioQueue(String did, String channel) {
        // Empties the queue and deselects the audio stream for every device, whatever did and
        // channel are passed.
        audioHStream = -1;
        liveAudioQueue.clear();
    }

    /**
     * 将收到的实时音频数据 填充到音频队列列表
     *
     * @param mDestBuff：音频数据地址
     * @param dataSize：音频数据大小
     * @param hStream ：对应的句柄
     */
    public void pushLiveAudio(byte[] mDestBuff, int dataSize, int hStream) {
        // Remote playback obeys playControlPaused and live video obeys liveAudioMuted.
        // historyPlaying decides which of the two flags applies.
        boolean isHistory = historyPlaying == true;
        //如果是回放 playControlPaused 为true 是暂停
        if (isHistory && playControlPaused) {
            return;
        }

        //如果是实时视频 liveAudioMuted 为true 是静音
        if (!isHistory && liveAudioMuted) {
            return;
        }

        // Packets from any stream other than the one chosen by AudioPlayTask or setPlaybackControl
        // are ignored.
        if (hStream == audioHStream) {
            liveAudioQueue.add(mDestBuff, dataSize);
        }
    }


    /**
     * 获取month月份的录像信息，结果在回调中返回
     *
     * @param did：设备唯一标识
     */
    public synchronized int getRecordInfoByMonth(final String did, String channel, String recordType, final String year, final String month) {

        if (!devices.containsKey(did)) {
            Log.e(logTag, "getRecordinfoByMonth: 设备还没有登录" + did);
            return -1;
        } else {
            DeviceSession protocolVO = devices.get(did);
            // Only year and month reach the task; channel and recordType are not used.
            DevicesManage.getInstance().cachedThreadPool.execute(new GetRecordInfoTask(this, year, month, protocolVO, did));
        }

        return 0;
    }

    /**
     * 获取day日的录像信息，结果在回调中返回
     *
     * @param did ：设备唯一标识
     */
    public synchronized int getRecordInfoByDay(final String did, String channel, String recordType, final String year, final String month,
                                               final String day, DevRetCallback.GetRecordInfoByDayListener listener) {

        if (!devices.containsKey(did)) {
            Log.e(logTag, "getRecordInfoByDay: 设备还没有登录" + did);
            return -1;
        } else {
            DeviceSession protocolVO = devices.get(did);
            // The day listener is handed to the task along with the date parts.
            DevicesManage.getInstance().cachedThreadPool.execute(
                    new GetRecordByDayTask(this, channel, year, month, day, protocolVO, did, listener));
        }

        return 0;
    }

    /**
     * 开启回放
     *
     * @param did:设备唯一标识
     * @param startTime:开始时间
     * @param endTime:结束时间
     * @param ichannel:通道号
     * @param streamType:码流类型
     */
    public int playbackStart(String did, String channel, String recordType, String startTime, String endTime, int ichannel, int streamType) {
        if (!devices.containsKey(did)) {
            Log.e(logTag, "playbackStart: 设备还没有登录" + did);
            return -1;
        } else {
            final DeviceSession protocolVO = devices.get(did);
            // The slot is allocated before the playback task is queued, so its frames are not
            // dropped in onRealStreamData. A return of 0 only means the task was queued.
            String key = did + "_" + ichannel;
            allocateLocation(protocolVO.did, String.valueOf(ichannel));
            DevicesManage.getInstance().cachedThreadPool
                    .execute(new PlaybackStartTask(this, startTime, endTime, protocolVO, ichannel, streamType,
                            key, did));
        }
        return 0;
    }

    /**
     * 关闭回放
     *
     * @param did:唯一标识
     * @param iChannel:通道号
     */
    public int playbackClose(String did, int iChannel) {
        if (!devices.containsKey(did)) {
            Log.e(logTag, "playbackClose: 设备还没有登录" + did);
            return -1;
        } else {
            final DeviceSession protocolVO = devices.get(did);
            // hHistory is -1 when no remote playback stream is open.
            int cur_hStream = protocolVO.hHistory;
            if (cur_hStream == -1) {
                Log.e(logTag, "playbackStart: 设备还没有开启历史流" + did);
                return -2;
            } else {
                // As in closeVideoStream, the handle is unrouted and the decoder released before
                // the stream is destroyed, so no late frame can restart a decode thread.
                hStreamKeys.remove(cur_hStream);
                releaseStreamResources(protocolVO.did, String.valueOf(iChannel));

                int ret = Protocol_APIs.videoNetClientHistoryStreamDestroy(protocolVO.hHistory);
                // On success the session's history handle and the playback flags are reset.
                // Because playControlPaused is left true, the next remote playback takes no audio
                // until setPlaybackControl(did, channel, false) is called.
                if (ret == 0) {
                    /* close play back ok */
                    protocolVO.hHistory = -1;
                    historyPlaying = false;
                    historyNeedsFlush = false;
                    playControlPaused = true;
                    DevicesManage.getInstance().mSettingListenerByProtocol.retPlaybackClose(did, "ok");
                } else {
                    /* playback close fail */
                    DevicesManage.getInstance().mSettingListenerByProtocol.retPlaybackClose(did, "failed");
                }


            }
        }
        // Returns 0 whether or not the destroy succeeded; the outcome goes only to
        // retPlaybackClose.
        return 0;
    }

    /**
     * 切换暂停或播放状态
     *
     * @param did：设备唯一标识
     * @param pause：状态
     */
    public synchronized int playbackPause2(String did, String pause) {
        if (!devices.containsKey(did)) {
            Log.e(logTag, "playbackPause: 设备还没有登录" + did);
            return -1;
        } else {
            final DeviceSession protocolVO = devices.get(did);
            if (protocolVO.hHistory == -1) {
                Log.e(logTag, "playbackPause: 设备还没有开启历史流" + did);
                return -2;
            } else {
                // The pause string is passed on to MediaControlTask unchanged.
                DevicesManage.getInstance().cachedThreadPool.execute(new MediaControlTask(this, pause, protocolVO));
            }
        }
        return 0;
    }

    /**
     * 历史视频播放位置跳转
     *
     * @param did ：设备唯一标识
     * @param time:时间戳
     */
    public synchronized int playbackSeek(String did, String time) {
        if (!devices.containsKey(did)) {
            Log.e(logTag, "playbackSeek: 设备还没有登录" + did);
            return -1;
        } else {
            final DeviceSession protocolVO = devices.get(did);
            if (protocolVO.hHistory == -1) {
                Log.e(logTag, "playbackSeek: 设备还没有开启历史流" + did);
                return -2;
            } else {
                // The time string is passed on to PlaybackSeekTask unchanged; 0 only means the
                // seek was queued.
                DevicesManage.getInstance().cachedThreadPool.execute(new PlaybackSeekTask(this, time, protocolVO, did));
            }
        }
        return 0;
    }

    /**
     * 启用暂停实时音视频数据
     * @param did ：设备唯一标识
     * @param channel ：通道号
     * @param isPlayControl ：true 暂停音频并清空队列；false 改为接收历史流音频
     */
    public void setPlaybackControl(String did, String channel, boolean isPlayControl) {
        // true deselects the audio stream and empties the queue. false makes the session's remote
        // playback handle the audio source, and leaves the source unchanged when the did is not
        // logged in.
        playControlPaused = isPlayControl;
        if (isPlayControl) {
            audioHStream = -1;
            liveAudioQueue.clear();
        } else {
            if (devices.containsKey(did)) {
                DeviceSession protocolVO = devices.get(did);
                audioHStream = protocolVO.hHistory;
            }
        }
    }


    /**
     * 获取设备内置的网卡信息
     * @param did
     * @return
     */
    public synchronized int getNetcardInfo(String did) {
        if (!devices.containsKey(did)) {
            Log.e(logTag, "getNetcardInfo: 设备还没有登录" + did);
            return -1;
        } else {
            final DeviceSession protocolVO = devices.get(did);
            // Runs on the pool; 0 only means the request was queued, and the answer comes through
            // the task.
            DevicesManage.getInstance().cachedThreadPool.execute(new GetNetcardInfoTask(this, protocolVO, did));
        }
        return 0;
    }

    /**
     * 获取设备的网络配置
     * @param did
     * @return
     */
    public synchronized int getNetcfg(String did) {
        if (!devices.containsKey(did)) {
            Log.e(logTag, "getNetcfg: 设备还没有登录" + did);
            return -1;
        } else {
            final DeviceSession protocolVO = devices.get(did);
            DevicesManage.getInstance().cachedThreadPool.execute(new GetNetcfgTask(this, protocolVO, did));
        }

        return 0;
    }

    /**
     * 初始化播放器
     * 注意：确保不能重复实例化 AudioTrack，必须在上一个 AudioTrack 被回收后才可以重新实例化
     * @param sampleRateInHz
     * @param channel
     * @param dataBit
     * @return
     */
    public synchronized boolean initAudioTrack(int sampleRateInHz, int channel, int dataBit) {
        if (!audioTrackReady) {
            // A channel value of 1 selects stereo and any other value mono; a dataBit of 1 selects
            // 16-bit PCM and any other value 8-bit. LiveAudioPlayThread asks for 8000 Hz, mono,
            // 16-bit.
            int channel_configuration = channel == 1 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
                    : AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int audio_format = dataBit == 1 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;

            // The track buffer is the platform's minimum for the format. An error code from
            // getMinBufferSize means the format is not supported, so false is returned and no
            // track is built.
            int mMinBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channel_configuration, audio_format);

            if (mMinBufSize == AudioTrack.ERROR_BAD_VALUE || mMinBufSize == AudioTrack.ERROR) {
                return false;
            }

            try {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        sampleRateInHz, channel_configuration,
                        audio_format, mMinBufSize, AudioTrack.MODE_STREAM);
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
                return false;
            }
            // Playback starts at once, so later writes from the audio thread play as they arrive.
            // The method returns false when a track already exists.
            audioTrack.play();
            audioTrackReady = true;
            return true;
        }
        return false;
    }

    /**
     * 播放器资源释放
     */
    public synchronized void releaseAudioTrack() {
        // Stops and frees the track and clears the ready flag, so the next initAudioTrack builds a
        // new one.
        if (audioTrackReady) {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
            audioTrackReady = false;
        }
    }

    public void addAVListener(String m_did, int channel, IAVListener listener) {
        // Listeners live on the session, so nothing is stored for a device that is not logged in.
        DeviceSession protocolVO = devices.get(m_did);
        if (protocolVO == null) {
            return;
        }
        String key = m_did + "_" + channel;
        Map<String, IAVListener> avListeners = protocolVO.avListeners;
        // A key without a listener gets this one. An existing key is overwritten only when this
        // listener is not stored under any key of the session. For example, a listener already
        // stored under did_0 does not replace another listener already on did_1.
        if (!avListeners.containsKey(key)) {
            avListeners.put(key, listener);
        } else if (!avListeners.containsValue(listener)) {
            avListeners.put(key, listener);
        }
    }

    public void removeAVListener(String m_did, int channel, IAVListener listener) {
        DeviceSession protocolVO = devices.get(m_did);
        if (protocolVO == null) {
            return;
        }
        String key = m_did + "_" + channel;
        Map<String, IAVListener> avListeners = protocolVO.avListeners;
        // containsValue checks the whole map, so the key is removed when it exists and this
        // listener is stored under any key, not only under this one.
        if (avListeners.containsKey(key) && avListeners.containsValue(listener)) {
            avListeners.remove(key);
        }
    }

    /**
     * 为 did_channel 分配一个空闲的解码器位置（0~15）
     */
    private synchronized void allocateLocation(String did, String channel) {
        // Keeps the slot a key already has. Otherwise it scans 16 candidates from the counter,
        // wrapping at 16, takes the first slot no key holds, and moves the counter past it.
        // Example: a counter of 14 with slots 14 and 15 taken tries 14, 15, then 16 % 16 = 0; it
        // assigns 0 and sets the counter to 1. When all 16 slots are taken the key gets none.
        String key = did + "_" + channel;
        if (!locationMap.containsKey(key)) {
            int totalLocation = locationCounters.get("location") + 16;
            for (int nextLocation = locationCounters.get("location"); nextLocation < totalLocation; nextLocation++) {
                if (!locationMap.containsValue(nextLocation % 16)) {
                    locationMap.put(key, nextLocation % 16);
                    locationCounters.put("location", nextLocation % 16 + 1);
                    return;
                }
            }
        }
    }

    /**
     * 释放 did_channel 的解码器位置并停止对应的解码线程
     */
    private synchronized void releaseStreamResources(String did, String channel) {
        // Runs under the same lock as allocateLocation, so no slot is handed out partway through a
        // release. Stopping only sets a flag: the decode thread finishes its current frame, then
        // frees its H265 decoder and buffers itself.
        String key = did + "_" + channel;
        if (locationMap.containsKey(key)) {
            locationMap.remove(key);
        }
        if (liveDecodeThreads.containsKey(key)) {
            liveDecodeThreads.get(key).stopRunning();
            liveDecodeThreads.remove(key);
        }
    }

    public void startRecord(String did, int channel, String filenName) {
        if (!devices.containsKey(did)) {
            Log.e(logTag, "startRecord: 设备还没有登录" + did);
            return;
        }
        DeviceSession protocolVO = devices.get(did);
        String key = did + "_" + channel;
        // Recording needs a stream routed by hStreamKeys, which only a fully opened stream has.
        if (!hStreamKeys.containsValue(key)) {
            Log.e(logTag, "startRecord: 设备没有开流" + did);
            return;
        }
        // With no remote playback open, the live stream of did_channel is recorded; otherwise the
        // playback handle is used, whatever channel is passed. This method only sets the
        // Protocol_APIs fields and writes no file itself.
        if (protocolVO.hHistory == -1) {
            Protocol_APIs.getInstance().recordhStream = protocolVO.hStreams.get(key);
            Protocol_APIs.getInstance().recordFileName = filenName;
            Protocol_APIs.getInstance().isRecording = true;
        } else {
            Protocol_APIs.getInstance().recordhStream = protocolVO.hHistory;
            Protocol_APIs.getInstance().recordFileName = filenName;
            Protocol_APIs.getInstance().isRecording = true;
        }
    }

    public void stopRecord() {
        // Raises a flag; Protocol_APIs ends the recording and clears isRecording once the file is
        // closed. The file is then converted to MP4 as DevicesManage.convertPrv2Mp4 converts, and
        // the result goes to the listener given with startRecord.
        final Protocol_APIs sdk = Protocol_APIs.getInstance();
        // File name and listener are captured now, so a recording or listener set afterwards does
        // not change which file is converted or who is told.
        final String fileName = sdk.recordFileName;
        final OnMp4ConvertOver listener = mp4ConvertOverListener;
        sdk.isStopRecording = true;
        DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Waits at most 100 × 20 ms = 2 s for isRecording to drop, then converts even if
                // it has not. An interrupt abandons the conversion.
                for (int i = 0; i < 100 && sdk.isRecording; i++) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                DevicesManage.getInstance().convertPrv2Mp4(fileName, listener);
            }
        });
    }

    public void addLocalAVListener(String m_did, int channel, IAVListener listener) {
        String key = m_did + "_" + channel;
        // Same replacement rule as addAVListener, but on the local playback map, which needs no
        // logged-in device.
        if (!avListenersByKey.containsKey(key)) {
            avListenersByKey.put(key, listener);
        } else if (!avListenersByKey.containsValue(listener)) {
            avListenersByKey.put(key, listener);
        }
    }

    public void removeLocalAVListener(String m_did, int channel, IAVListener listener) {
        String key = m_did + "_" + channel;
        // As in removeAVListener, the value check covers the whole local map.
        if (avListenersByKey.containsKey(key) && avListenersByKey.containsValue(listener)) {
            avListenersByKey.remove(key);
        }
    }

    class AudioPlayTask implements Runnable {
        private String did;
        private String channel;

        public AudioPlayTask(String did, String channel) {
            this.did = did;
            this.channel = channel;
        }

        @Override
        public void run() {

            String key = did + "_" + channel;

            // Polls every 500 ms, with no time limit, until a handle for did_channel is stored;
            // openVideoStream stores one even when the connect fails. That handle then becomes the
            // only source pushLiveAudio accepts.
            if (devices.get(did) != null) {
                LogUtil.warn("dev_", did + " is going to play audio");
                DeviceSession protocolVO = devices.get(did);
                while (protocolVO.hStreams.get(key) == null) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                audioHStream = protocolVO.hStreams.get(key);
            }
        }
    }

    /**
     * 实时音频播放线程
     */
    class LiveAudioPlayThread extends Thread {

        /**
         * pcmBuffer holds 5120 / 640 = 8 decoded frames, so one packet can supply up to 8 × 320 =
         * 2560 bytes of G711 data.
         */
        public static final int PCM_BUFFER_SIZE = 5120; /*320 * 16 = 5KB*/
        /**
         * G711 carries one sample per byte, so a 320-byte frame decodes to 640 bytes of 16-bit
         * PCM.
         */
        public static final int FRAME_SIZE = 320;
        public static final int DECODED_FRAME_SIZE = 640; /* 一帧G711数据解码后对应的pcm数据量 */

        private int pcmLength;
        private int frameCount;
        /**
         * A reused list of 320-byte pieces cut from one remote playback packet.
         */
        List<byte[]> frameChunks;
        byte[] pcmBuffer = new byte[PCM_BUFFER_SIZE];
        byte[] decodedBuffer = new byte[DECODED_FRAME_SIZE];

        /**
         * Resized to each packet's media size, so a new array is made only when that size changes.
         */
        private byte[] audioBuffer = new byte[1];
        private int[] decodedLength = new int[1];

        private int readOffset = 0;


        @Override
        public void run() {

            // Audio queued before the thread started is discarded.
            liveAudioQueue.clear();
            int count = 0;

            while (audioThreadRunning) {

                try {

                    // Idle back-off: with an empty queue the thread makes 100 checks at 20 ms
                    // (about 2 s), then sleeps 1 s per check until data returns, which resets the
                    // count.
                    if (liveAudioQueue.isEmpty()) {
                        if (count >= 100) {
                            Thread.sleep(1000);
                        } else {
                            count++;
                            Thread.sleep(20);
                        }

                        continue;
                    }
                    count = 0;

                    byte[] audioData = liveAudioQueue.poll();
                    if (audioData == null) {
                        continue;
                    }

                    // The track is built on the first packet and again after any release; 8000 Hz,
                    // mono, 16-bit matches the G711 output.
                    if (!audioTrackReady) {
                        initAudioTrack(8000, 0, 1);
                    }

                    /* 去掉28字节帧头 */
                    int m_audioSize = audioData.length - 28;
                    // Each packet starts with a 28-byte frame header that is copied off. Audio is
                    // always decoded as G711-u (137).
                    if (audioBuffer.length != m_audioSize) {
                        audioBuffer = new byte[m_audioSize];
                    }
                    System.arraycopy(audioData, 28, audioBuffer, 0, m_audioSize);
                    decodeAndPlay(137, audioBuffer, m_audioSize);

                } catch (Exception e) {

                    // An error in one packet is logged and the loop goes on with the next.
                    Log.e(logTag, e.getMessage(), e);
                }
            }

            // On exit, queued audio is dropped and the shared track is freed.
            liveAudioQueue.clear();
            releaseAudioTrack();
            Log.e(logTag, "---ThreadPlayAudio is exit.");
        }

        /**
         * Clears the shared run flag and waits for the loop to end, so the track has been released
         * when this returns. An interrupt stops the wait early.
         */
        public void stopAndJoin() {
            audioThreadRunning = false;

            if (isAlive()) {
                try {
                    join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /* 137 为 G711-u，138 为 G711-a */
        private void decodeAndPlay(int nCodecID, byte[] bytAudioData, int nAudioDataSize) {

            // Cuts the data into 320-byte frames and decodes each into 640 bytes of PCM appended
            // to pcmBuffer, then writes them to the track in one call. Example: 640 bytes of G711
            // gives two frames and 1280 bytes of PCM. A trailing part shorter than 320 bytes is
            // not decoded.
            if (nCodecID == 137 || nCodecID == 138) {
                byte[] in_datas = resampleFrames(bytAudioData, nAudioDataSize);
                int length = in_datas.length;

                pcmLength = 0;
                Arrays.fill(decodedLength, 0);

                int m_audioSize = length / FRAME_SIZE;
                for (int i = 0; i < m_audioSize; i++) {
                    // Moves frame i to the front of the array, because the decoder reads from
                    // offset 0.
                    System.arraycopy(in_datas, i * FRAME_SIZE, in_datas, 0, FRAME_SIZE);
                    if (nCodecID == 138) {
                        AdpcmCodec.G711A_AudioDecode(decodedBuffer, decodedLength, in_datas, FRAME_SIZE);
                    } else if (nCodecID == 137) {
                        AdpcmCodec.G711U_AudioDecode(decodedBuffer, decodedLength, in_datas, FRAME_SIZE);
                    }
                    System.arraycopy(decodedBuffer, 0, pcmBuffer, pcmLength, DECODED_FRAME_SIZE);
                    pcmLength += DECODED_FRAME_SIZE;
                }
                audioTrack.write(pcmBuffer, 0, pcmLength);
            }
        }

        /* 回放时，音频数据由多帧组成，每帧间隔348字节，取出每帧的前320字节拼接 */
        private byte[] resampleFrames(byte[] in_datas, int nAudioDataSize) {
            // In remote playback, a packet longer than one frame holds frames spaced 348 bytes
            // apart, and only the first 320 bytes of each are kept. Example: 696 bytes gives
            // pieces at offsets 0 and 348, joined into 640 bytes. Live packets and short packets
            // pass through unchanged.
            if (historyPlaying && nAudioDataSize > FRAME_SIZE) {
                /* 分帧 */
                if (frameChunks == null) {
                    frameChunks = new ArrayList<byte[]>(nAudioDataSize);
                } else {
                    frameChunks.clear();
                }
                readOffset = 0;

                while (readOffset < nAudioDataSize) {
                    byte[] outs = new byte[FRAME_SIZE];
                    System.arraycopy(in_datas, readOffset, outs, 0, FRAME_SIZE);
                    frameChunks.add(outs);
                    readOffset += 348;
                }

                frameCount = frameChunks.size();
                byte[] results = new byte[frameCount * FRAME_SIZE];

                int i = 0;
                for (byte[] bs : frameChunks) {
                    System.arraycopy(bs, 0, results, i * FRAME_SIZE, FRAME_SIZE);
                    i++;
                }
                return results;
            }
            return in_datas;
        }


    }

    /**
     * 实时/远程回放视频解码线程
     */
    class LiveDecodeThread extends Thread {

        private final static int zeroInt = 0x00000000;
        private final static byte zeroByte = 0x00;


        /**
         * Header time in seconds, plus a second field that is divided by 1000 to add milliseconds.
         */
        private int frameSec;
        private int frameMsec;
        private long frameTimestamp;

        private int frameType;
        private int remainingLength;
        private int mediaLength;
        private int yuvSize;
        private int usedTime;

        private int decodeResult264 = -1;
        private int decodeResult;

        private Integer spsOffset = new Integer(zeroInt);
        private Integer spsLength = new Integer(zeroInt);
        private Integer spsExtra = new Integer(zeroInt);
        /**
         * Filled by getSpsInfoFromFrame as the offset, the length and a third value for the
         * parameter set in the frame.
         */
        private int[] spsInfo = new int[3];
        /**
         * Width and height parsed from that parameter set.
         */
        private int[] spsSize = new int[2];

        /**
         * The session's listener map, fetched once when the thread starts.
         */
        private ConcurrentHashMap<String, IAVListener> listeners;
        private IAVListener listener;

        boolean running = false;
        private String did;
        private int channel;
        private String key;
        /**
         * did_10000, a second listener key that receives frames from every channel of the device.
         */
        private String playerKey;
        /**
         * The slot number as a string, which names this stream's FFmpeg decoder.
         */
        private String decodeKey;
        /**
         * Slot from locationMap. It indexes the H264 and H265 decoder tables in ConstantsCore and
         * is the handle of the H265 decoder.
         */
        private int location;
        private int width = 0;
        private int height = 0;
        /**
         * Decoder output: [0] width and [1] height; [2] is logged when the size changes.
         */
        private int[] decodeSizes = new int[4];

        /**
         * Frames queued by onRealStreamData, up to the capacity set at construction.
         */
        private UnsyncProtocolVideoBuffer frameQueue;
        private byte[] yuvBuffer = new byte[0];
        private boolean needResync = false;

        /**
         * Pacing state carried from frame to frame: when the last decode ended, the sleep added
         * after it, time owed by frames that took longer than their interval, and the previous
         * frame's timestamp and number.
         */
        private long lastDecodeTime = 0;
        private long decodeEndTime = 0;
        private int reSleepTime = 0;
        private int remainTime = 0;
        private int sleepTime = 0;
        private long lastTimestamp = 0;
        private int lastFrameNo = 0;

        /**
         * Bitrate window: the bytes counted since lastRateTime become a rate once a second has
         * passed.
         */
        private long lastReceiveTime;/* 当前时间 */
        private long lastRateTime;    /* 上次更新码率的时间 */
        private int bitrateKbps;    /* 每秒码率 */
        private long timeDelta;/* 同一个统计单元里的时差 */
        private long bytesCounter;/* 一个统计时间内累计的字节数 */
        /**
         * Consecutive H264 decode failures; a successful decode resets it.
         */
        private int decodeFailCount;

        public LiveDecodeThread(String key, String did, int channel, int maxFrame) {

            frameQueue = new UnsyncProtocolVideoBuffer(maxFrame);
            // The thread keeps its own copies of key and did for its whole life.
            this.key = new String(key);
            this.did = new String(did);
            this.channel = channel;

            setRunning();
        }

        @Override
        public void run() {
            boolean bPlayPause = false;
            String sTrue = "true";
            String sFalse = "false";

            // The session must exist when the thread starts; otherwise the thread ends at once and
            // decodes nothing.
            DeviceSession protocolVO = devices.get(did);
            if (protocolVO == null) {
                Log.e(logTag, "FIFODecode  protocolVO is null");
                return;
            }
            listeners = protocolVO.avListeners;

            boolean isFirstLoad = true;
            boolean isNotDecode = true;

            // Waits, with no time limit, until the key has a decoder slot. That slot then fixes
            // the decoder names for the rest of the thread's life.
            while (locationMap.get(key) == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            location = locationMap.get(key);
            decodeKey = String.valueOf(location);
            playerKey = did + "_10000";

            lastRateTime = System.currentTimeMillis();
            bytesCounter = 0L;

            VideoNodeByProtocol videoNode;
            while (running) {

                try {

                    if (frameQueue.isEmpty()) {
                        Thread.sleep(20);
                        continue;
                    }

                    if (isFirstLoad) {
                        if (isNotDecode) {
                            videoNode = frameQueue.poll();
                            if (videoNode.m_header.frametype == 1) {
                                decodeFrame(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
                                isNotDecode = false;
                            }
                            continue;
                        } else if (frameQueue.size() < 5) {
                            Thread.sleep(20);
                            continue;
                        } else {
                            isFirstLoad = false;
                        }
                    }

                    // Flow control for remote playback: the device is paused once 100 or more
                    // frames are queued and resumed at 30 or fewer. bPlayPause makes each request
                    // go out once per crossing.
                    if (historyPlaying) {
                        /* 缓冲过多时暂停远程回放，缓冲减少后恢复 */
                        if (frameQueue.size() >= 100 && !bPlayPause) {
                            bPlayPause = true;
                            DevicesManage.getInstance().playbackPause(did, sTrue);
                        } else if (frameQueue.size() <= 30 && bPlayPause) {
                            bPlayPause = false;
                            DevicesManage.getInstance().playbackPause(did, sFalse);
                        }

                        // A user pause keeps frames in the queue. A flush empties the queue, and
                        // because it is then empty, any pause this thread requested is lifted.
                        if (m_isPlaybackPauseByUser) {
                            Thread.sleep(20);
                            continue;
                        } else if (historyNeedsFlush) {
                            historyNeedsFlush = false;
                            frameQueue.clear();
                            if (frameQueue.size() <= 30 && bPlayPause) {
                                bPlayPause = false;
                                DevicesManage.getInstance().playbackPause(did, sFalse);
                            }
                            continue;
                        }
                    }

                    // Normal path: one frame per pass, with pacing done inside decodeFrame.
                    videoNode = frameQueue.poll();
                    if (videoNode != null) {
                        decodeFrame(videoNode.m_header, videoNode.pAVData, videoNode.nAVDataSize);
                    }

                } catch (Exception e) {
                    Log.e(logTag, e.getMessage(), e);
                }
            }

            // After stop, the H265 decoder in this slot is deleted, then the queue and buffer are
            // released.
            releaseH265Decoder();
            releaseDecoder();
        }

        public void setRunning() {

            this.running = true;
        }

        public void stopRunning() {

            this.running = false;
        }

        /**
         * Leaves frameQueue null, so nothing may queue into this thread afterwards.
         */
        public void releaseDecoder() {

            frameQueue.clear();
            frameQueue = null;

            yuvBuffer = null;
        }

        private void releaseH265Decoder() {
            int Ret;

            // A negative slot means none was assigned, so there is nothing to delete.
            if (location < 0) {
                Log.e("ReleaseDecode", " key=" + key + " m_location=" + location);
                return;
            }
            // -1 in the table marks "no decoder"; the entry goes back to -1 only when delete
            // reports 0.
            if (ConstantsCore.m_nInitH265DecoderMore[location] != -1) {
                /* 销毁H265解码器 */
                Ret = HWH265_APIs.delete(location);
                if (Ret == 0) {
                    ConstantsCore.m_nInitH265DecoderMore[location] = -1;
                    Log.e(logTag, "销毁H265解码器：" + key + "  " + location);
                }
            }
        }

        private void decodeFrame(RealMediaHeader m_header, byte[] pAVData, int nAVDataSize) {

            frameSec = m_header.tv_sec;
            frameMsec = m_header.tv_msec;
            // Example: tv_sec 12 and tv_msec 340000 give 12 × 1000 + 340 = 12340 ms.
            frameTimestamp = frameSec * 1000L + frameMsec / 1000;

            /* 每秒统计一次码率 */
            lastReceiveTime = System.currentTimeMillis();
            // Once 1000 ms or more have passed, bitrateKbps = bytes × 1000 / 1024 / elapsed ms, so
            // 256000 bytes over 1000 ms gives 250. The frame that closes the window is counted in
            // neither window.
            timeDelta = lastReceiveTime - lastRateTime;
            if (timeDelta >= 1000) {
                bitrateKbps = (int) ((bytesCounter * 1000 / 1024) / timeDelta);
                lastRateTime = lastReceiveTime;
                bytesCounter = 0;
            } else {
                bytesCounter += nAVDataSize;
            }

            frameType = m_header.frametype; /* 1为I帧关键帧 */
            switch (m_header.codec_id) {
                case 78: /* H264 */
                    if (needResync && frameType != 1) {
                        break;
                    }

                    needResync = false;
                    mediaLength = m_header.media_length;
                    if (mediaLength <= 0) {
                        break;
                    }

                    try {
                        if (frameType == 1) {
                            int Ret = HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize, spsInfo, 78);
                            spsOffset = spsInfo[0];
                            spsLength = spsInfo[1];
                            spsExtra = spsInfo[2];

                            if (Ret >= 0) {
                                Arrays.fill(spsSize, 0);
                                HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(pAVData, spsLength, spsSize, spsOffset);
                                width = spsSize[0];
                                height = spsSize[1];
                            }
                            if (lastTimestamp == 0) {
                                lastDecodeTime = System.currentTimeMillis();
                            }
                            if (width <= 0 || height <= 0) { /* 获取参数失败给个默认值，以免宽高为0时解码崩溃 */
                                width = 1920;
                                height = 1080;
                            }
                        }

                        if (width <= 0) {
                            return;
                        }

                        if (height <= 0) {
                            return;
                        }

                        // A YUV 4:2:0 frame takes width × height × 3 / 2 bytes, so 1920 × 1080
                        // needs 3110400. The buffer is reallocated only when that size changes.
                        yuvSize = width * height * 3 / 2;
                        if (yuvBuffer.length != yuvSize) {
                            yuvBuffer = new byte[yuvSize];
                        }
                        decodeResult264 = FfmpegIF.DecodingNewYUVWithStringChannel(decodeKey, yuvBuffer, yuvSize, pAVData,
                                mediaLength, decodeSizes);

                        if (decodeResult264 <= 0) {

                            mediaLength = 0;
                            needResync = true;
                            Log.e("decode fail", " retH264=" + decodeResult264 + " m_width=" + width + " m_height=" + height + " key=" + key + " arrDataSize[0]=" + decodeSizes[0]
                                    + "  arrDataSize[1]=" + decodeSizes[1] + " m_location=" + location + " frametype=" + frameType);
                            decodeFailCount++;
                            if (decodeFailCount >= 5) {
                                /* 连续解码失败，重建解码器 */
                                FfmpegIF.DecodeReleaseWithStringChannel(decodeKey);
                                ConstantsCore.m_nInitH264DecoderMore[location] = FfmpegIF
                                        .DecodeInitWithStringChannel(decodeKey, 640, 360, 28);
                            }
                            return;
                        }


                        decodeFailCount = 0;
                        // For later frames, the decoder's own output size takes precedence over
                        // the parsed size.
                        if (width != decodeSizes[0] || height != decodeSizes[1]) {
                            width = decodeSizes[0];
                            height = decodeSizes[1];
                        }
                        /* 计算应该延迟播放的时间 */
                        decodeEndTime = System.currentTimeMillis();
                        // The target interval is the timestamp difference to the previous frame,
                        // e.g. 12380 − 12340 = 40 ms. A gap of 0 or less, over 1000 ms, or no
                        // previous frame falls back to 40 ms. A frame number that is not one above
                        // the last marks a jump, so the frame is shown with no wait and owed time
                        // is cleared.
                        if (lastTimestamp != 0) {
                            sleepTime = (int) (frameTimestamp - lastTimestamp);
                            if (sleepTime <= 0) {/* 当相邻两帧时间戳相等或错乱时 */
                                sleepTime = 40;
                            }
                        }
                        if (lastTimestamp == 0 || sleepTime > 1000) {
                            sleepTime = 40;
                        }

                        if (m_header.frameno != lastFrameNo + 1) {
                            sleepTime = 0;
                            remainTime = 0;
                        }
                        lastFrameNo = m_header.frameno;

                        lastTimestamp = frameTimestamp;
                        // usedTime is the wall time since the previous decode ended, minus the
                        // sleep already added then, which leaves the time actually spent; values
                        // over 1000 ms count as 40.
                        usedTime = (int) ((decodeEndTime - lastDecodeTime) - reSleepTime);
                        if (usedTime > 1000) {
                            usedTime = 40;
                        }
                        lastDecodeTime = System.currentTimeMillis();
                        //放慢回显
                        if (!historyPlaying) {

                            // Live video is paced only while 5 or fewer frames wait; a longer
                            // queue is drained without sleeping so the backlog shrinks. Example:
                            // an interval of 40, 15 used and 0 owed sleeps 25 ms. With 50 used
                            // instead, there is no sleep and 10 ms is carried as owed to the next
                            // frame.
                            if (frameQueue.size() <= 5) {
                                if (sleepTime > usedTime + remainTime) {
                                    reSleepTime = sleepTime - usedTime - remainTime;
                                    Thread.sleep(reSleepTime);
                                    remainTime = 0;
                                } else {
                                    remainTime = remainTime + usedTime - sleepTime;
                                    reSleepTime = 0;
                                }
                            } else {
                                remainTime = 0;
                                reSleepTime = 0;
                            }
                        } else {
                            // Remote playback is always paced, and owed time above 1000 ms is
                            // dropped so that one stall cannot hurry many frames.
                            if (sleepTime > usedTime + remainTime) {
                                reSleepTime = sleepTime - usedTime - remainTime;
                                Thread.sleep(reSleepTime);
                                remainTime = 0;
                            } else {
                                remainTime = remainTime + usedTime - sleepTime;
                                reSleepTime = 0;
                                if (remainTime > 1000) {
                                    remainTime = 0;
                                }
                            }
                        }

                        // Of these arguments, notifyListeners forwards only the frame seconds, the
                        // YUV data, the size and the bitrate.
                        notifyListeners(did, channel, pAVData, mediaLength, frameType, width,
                                height, 0, 78, frameSec, zeroByte, bitrateKbps, yuvBuffer);
                    } catch (Exception e) {

                        Log.e(logTag, e.toString(), e);
                    }


                    break;

                case 80: /* H265 */
                    if (ConstantsCore.m_nInitH265DecoderMore[location] == -1 && frameType != 1) {
                        Log.e(logTag, "clear not I frame data key=" + key + ",framteType=" + frameType);
                        break;
                    }
                    if (needResync && frameType != 1) {
                        break;
                    }

                    needResync = false;
                    if (frameType == 1) {
                        HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize, spsInfo, 80);
                        spsOffset = spsInfo[0];
                        spsLength = spsInfo[1];
                        spsExtra = spsInfo[2];

                        Arrays.fill(spsSize, 0);
                        HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(pAVData, spsLength, spsSize, spsOffset);

                        if (ConstantsCore.m_nInitH265DecoderMore[location] == -1) {
                            ConstantsCore.m_nInitH265DecoderMore[location] = HWH265_APIs.createWithChannel(location,
                                    spsSize[0], spsSize[1]);
                            width = spsSize[0];
                            height = spsSize[1];
                        } else if (spsSize[0] != width || spsSize[1] != height) {
                            /* 分辨率变化，重建解码器 */
                            HWH265_APIs.delete(location);
                            ConstantsCore.m_nInitH265DecoderMore[location] = -1;
                            ConstantsCore.m_nInitH265DecoderMore[location] = HWH265_APIs.createWithChannel(location,
                                    spsSize[0], spsSize[1]);
                            width = spsSize[0];
                            height = spsSize[1];
                        }
                        if (lastTimestamp == 0) {
                            lastDecodeTime = System.currentTimeMillis();
                        }
                    }
                    remainingLength = m_header.media_length;
                    // This loop runs once, because remainingLength is set to 0 at the end of the
                    // pass or on failure.
                    while (remainingLength > 0) {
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

                            decodeResult = HWH265_APIs.decodeAU(location, pAVData, remainingLength,
                                    yuvBuffer, yuvSize, decodeSizes);
                            if (decodeResult <= 0) {
                                remainingLength = 0;
                                Log.e("test_decode", "retH265 no decode data");
                                needResync = true;
                                return;
                            }
                            if (decodeSizes[0] > 0) {
                                if (width != decodeSizes[0] || height != decodeSizes[1]) {
                                    Log.e(logTag, "bmp width and height,change=" + decodeSizes[2]);
                                    return;
                                }
                            }

                            /* 计算应该延迟播放的时间 */
                            decodeEndTime = System.currentTimeMillis();
                            // Same pacing as in the H264 branch.
                            if (lastTimestamp != 0) {
                                sleepTime = (int) (frameTimestamp - lastTimestamp);
                                if (sleepTime <= 0) {/* 当相邻两帧时间戳相等或错乱时 */
                                    sleepTime = 40;
                                }
                            }
                            if (lastTimestamp == 0 || sleepTime > 1000) {
                                sleepTime = 40;
                            }

                            if (m_header.getFrameno() != lastFrameNo + 1) {
                                sleepTime = 0;
                                remainTime = 0;
                            }
                            lastFrameNo = m_header.getFrameno();
                            lastTimestamp = frameTimestamp;
                            usedTime = (int) ((decodeEndTime - lastDecodeTime) - reSleepTime);
                            if (usedTime > 1000) {
                                usedTime = 40;
                            }
                            lastDecodeTime = System.currentTimeMillis();

                            //放慢回显
                            if (!historyPlaying) {

                                if (frameQueue.size() <= 5) {
                                    if (sleepTime > usedTime + remainTime) {
                                        reSleepTime = sleepTime - usedTime - remainTime;
                                        Thread.sleep(reSleepTime);
                                        remainTime = 0;
                                    } else {
                                        remainTime = remainTime + usedTime - sleepTime;
                                        reSleepTime = 0;
                                    }
                                } else {
                                    remainTime = 0;
                                    reSleepTime = 0;
                                }
                            } else {
                                if (sleepTime > usedTime + remainTime) {
                                    reSleepTime = sleepTime - usedTime - remainTime;
                                    Thread.sleep(reSleepTime);
                                    remainTime = 0;
                                } else {
                                    remainTime = remainTime + usedTime - sleepTime;
                                    reSleepTime = 0;
                                    if (remainTime > 1000) {
                                        remainTime = 0;
                                    }
                                }
                            }
                            notifyListeners(did, channel, pAVData, remainingLength, frameType, width,
                                    height, 0, 80, frameSec, zeroByte, bitrateKbps, yuvBuffer);
                        } catch (Exception e) {

                            Log.e(logTag, e.toString(), e);
                        }
                        remainingLength = 0;
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * 把解码后的数据回调给 did_channel 及 did_10000 的监听者
         */
        public void notifyListeners(String did, int channel, byte[] datas,
                                      int nAVDataSize, int iAVFlag, int bmpWidth, int bmpHeight,
                                      int fps, int codec_id, int in_iMsec,
                                      byte cPositionId, int codeRate, byte[] yuvDatas) {

            // The did_channel listener and the device-wide did_10000 listener both receive the
            // frame, and either may be absent.
            listener = listeners.get(key);
            if (listener != null) {
                listener.updateMoreDataAVInfoDate(did, channel, in_iMsec, cPositionId);
                listener.updateMoreYUVFrame(did, channel, yuvDatas, bmpWidth, bmpHeight, codeRate, key);
            }

            listener = listeners.get(playerKey);

            if (listener != null) {
                listener.updateMoreDataAVInfoDate(did, channel, in_iMsec, cPositionId);
                listener.updateMoreYUVFrame(did, channel, yuvDatas, bmpWidth, bmpHeight, codeRate, key);
            }
        }
    }

    /**
     * 对讲音频发送线程
     */
    class TalkSendThread extends Thread {

        private byte[] recordBuffer;
        private AudioRecord audioRecord;

        @Override
        public void run() {

            // Encoder output length, written by G711U_AudioEncode.
            int[] out_pOutLen = new int[1];
            boolean readyToRecord = true;

            /* 线程名为 ThreadSendAudio_ + did */
            String did = talkSendThread.getName().replace("ThreadSendAudio_", "");
            // The did comes from the thread name with its "ThreadSendAudio_" prefix removed, so
            // the session used here is fixed for the thread's life.
            DeviceSession protocolVO = devices.get(did);

            // Each pass sleeps 20 ms, then records and sends one buffer if speaking is true.
            while (talking) {

                try {
                    Thread.sleep(20);
                    // The recorder is built once, on the first pass: 8000 Hz mono 16-bit from the
                    // microphone, with the platform's minimum buffer size.
                    if (readyToRecord) {
                        /*初始化录音器*/
                        int bufferSize = AudioRecord.getMinBufferSize(
                                8000,
                                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                AudioFormat.ENCODING_PCM_16BIT);

                        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                8000,
                                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                AudioFormat.ENCODING_PCM_16BIT,
                                bufferSize
                        );

                        recordBuffer = new byte[bufferSize];
                        readyToRecord = false;
                    }
                    if (!speaking) {
                        continue;
                    }
                    // startRecording is called on each pass while speaking. The recorded buffer is
                    // G711-u encoded and sent on the session's talk handle.
                    audioRecord.startRecording();
                    audioRecord.read(recordBuffer, 0, recordBuffer.length);
                    byte[] out_pOutput = new byte[recordBuffer.length];
                    AdpcmCodec.G711U_AudioEncode(out_pOutput, out_pOutLen, recordBuffer, recordBuffer.length);
                    Protocol_APIs.videoNetClientVoiceStreamSend(protocolVO.hTalk, out_pOutput, out_pOutLen[0]);
                } catch (Exception e) {

                    Log.e(logTag, "ThreadSendAudio," + e.toString());
                }
            }

            // Leaving the loop stops and frees the recorder.
            releaseAudioRecord();
        }

        private void releaseAudioRecord() {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        }

    }

    /**
     * 开始本地文件回放，已有回放在执行时不做处理
     *
     * @param did ：设备唯一标识
     * @param fileName ：文件路径
     */
    public void startLocalPlayback(final String did, final String fileName) {

        // Only one local playback runs at a time, and the call is ignored while a read thread is
        // referenced. All control flags and the local audio queue are reset before the new thread
        // starts.
        if (localPlaybackThread == null) {
            localStopRequested = false;
            localPaused = false;
            localAudioEnabled = false;
            localSeekTime = -1;
            localSeekPending = false;

            talkAudioQueue.clear();

            localPlaybackThread = new LocalPlaybackReadThread(did, fileName);
            localPlaybackThread.start();
        }
    }

    public void stopLocalPlayback() {

        // Only raises a flag. The read thread checks it before each frame and while draining, then
        // stops its helper threads.
        localStopRequested = true;
    }

    /* 0：未回放；1：回放中；2：已暂停 */
    public int getLocalPlaybackState() {

        if (localPlaybackThread == null) {
            return 0;
        } else if (localPlaybackThread != null && !localPaused) {
            return 1;
        } else {
            return 2;
        }
    }

    public void setLocalPaused(boolean isPause) {

        this.localPaused = isPause;
    }

    public void setLocalAudioEnabled(boolean isPlay) {

        // Turning audio off also drops audio already queued.
        this.localAudioEnabled = isPlay;
        if (!isPlay) {
            talkAudioQueue.clear();
        }
    }

    /* 文件前19个字节为文件头，之后每帧为28字节帧头加数据；返回首个I帧到最后一个视频帧的秒数，出错返回-1 */
    public int getLocalPlayTotalTime(String fileName) {

        int totalTime = -1;
        int tvSecFirst = 0;
        int tvSecLast = 0;
        long m_readLength = 19;
        FileInputStream fileStream = null;
        FileChannel fc = null;
        try {
            fileStream = new FileInputStream(fileName);
            fc = fileStream.getChannel();
            long size = fc.size();
            fileStream.skip(19);
            byte[] tHeader = new byte[28];
            RealMediaHeader m_realHeader;
            while (m_readLength < size) {

                fileStream.read(tHeader);
                m_realHeader = Protocol_APIs.getLocalPlayHead(tHeader);
                if (m_realHeader == null || m_realHeader.media_length < 0) {
                    break;
                }
                fileStream.skip(m_realHeader.media_length);
                m_readLength += 28 + m_realHeader.media_length;
                /* 找出第一个I帧和最后一个视频帧的 tv_sec */
                if (tvSecFirst == 0 && m_realHeader.frametype == 0x01) {
                    tvSecFirst = m_realHeader.tv_sec;
                } else if (m_realHeader.frametype == 0x01 || m_realHeader.frametype == 0x02) {
                    tvSecLast = m_realHeader.tv_sec;
                }
            }
            totalTime = tvSecLast - tvSecFirst;
        } catch (Exception e) {
            Log.e("getLocalPlayTotolTime", " " + e.toString());
            e.printStackTrace();
        } finally {
            // Channel and stream are closed in separate try blocks, so a failure closing one does
            // not skip the other.
            if (fc != null) {
                try {
                    fc.close();
                    Log.e("getLocalPlayTotolTime", " fc is close ");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                    Log.e("getLocalPlayTotolTime", " fileInputStream is close " + fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return totalTime;
    }

    public void seekLocalPlayback(int time) {
        if (localPlaybackThread == null) {
            Log.e("test_position", "没有开始回放");
        } else {
            // Stores the target second; the read thread then looks for a frame whose tv_sec equals
            // it exactly.
            localSeekTime = time;
        }
    }

    public void setLocalSeekPending(boolean isSeek) {
        if (localPlaybackThread == null) {
            Log.e("setlocalPlaySeek", "没有开始回放");
        }else{
            // While this is true, the read thread keeps both queues empty and waits.
            localSeekPending = isSeek;
        }
    }

    public synchronized int startTalk(String did) {
        if (!devices.containsKey(did)) {
            Log.e("test_talk", "startTalk: 设备还没有登录" + did);
            return -1;
        }
        DeviceSession protocolVO = devices.get(did);
        // Opening talk runs on the pool; 0 only means it was queued.
        DevicesManage.getInstance().cachedThreadPool.execute(new StartAudioTask(this, protocolVO, did));
        return 0;
    }

    public synchronized int speak(String did, String action) {
        if (!devices.containsKey(did)) {
            Log.e("test_talk", "speak: 设备还没有登录" + did);
            return -1;
        }
        // Any other action string leaves speaking unchanged, and 0 is returned either way.
        if ("start".equals(action)) {
            speaking = true;
        } else if ("stop".equals(action)) {
            speaking = false;
        }
        return 0;
    }

    public synchronized int stopTalk(String did) {
        if (!devices.containsKey(did)) {
            Log.e(logTag, "stopTalk: 设备还没有登录" + did);
            return -1;
        }
        // talking drops before the stop task is queued, so the send thread stops capturing first.
        talking = false;
        DeviceSession protocolVO = devices.get(did);
        DevicesManage.getInstance().cachedThreadPool.execute(new StopAudioTask(this, protocolVO));
        return 0;
    }

    /* 对讲中且没有选定实时音频流时，把音频数据放入实时音频队列 */
    public void pushTalkAudio(byte[] mDestBuff, int dataSize, int hStream) {
        // Talk-back audio goes to the live audio thread only while no device stream is the chosen
        // source and the user is speaking.
        if (-1 == audioHStream && speaking) {
            liveAudioQueue.add(mDestBuff, dataSize);
        }
    }

    public int remoteForceIFrame(String did, int channel) {
        if (!devices.containsKey(did)) {
            Log.e(logTag, "remoteForceIFrame: 设备还没有登录" + did);
            return -1;
        }
        DeviceSession protocolVO = devices.get(did);
        // The request runs on the pool; 0 only means it was queued.
        DevicesManage.getInstance().cachedThreadPool.execute(new ForceIFrameTask(this, protocolVO, channel));
        return 0;
    }

    /* 毫秒时间戳格式化为 yyyy-MM-dd HH:mm:ss */
    public static String formatTimestamp(String s) {
        // Parses a millisecond count and formats it in the default time zone; a non-numeric string
        // throws NumberFormatException.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        long lt = new Long(s);
        Date date = new Date(lt);
        String res = simpleDateFormat.format(date);
        return res;
    }

    public void setOnMp4ConvertOver(OnMp4ConvertOver mp4ConvertOverListener) {
        this.mp4ConvertOverListener = mp4ConvertOverListener;
    }


    /* 本地回放线程，读取文件并分发音视频帧 */
    class LocalPlaybackReadThread extends Thread {

        private FileInputStream fileStream;
        private long readPosition;
        private LocalPlaybackDecodeThread decodeThread;
        private LocalAudioPlayThread audioPlayThread;
        private byte[] frameHeaderBuf = new byte[28];
        private byte[] frameBuf;
        private String did;
        private String fileName;

        public LocalPlaybackReadThread(String did, String fileName) {

            P2PNewDev.getInstance();
            // MAX_VIDEO_BUFF_SIZE caps every frame read; a bigger frame ends the read loop through
            // isFrameLengthValid.
            frameBuf = new byte[P2PNewDev.MAX_VIDEO_BUFF_SIZE];
            this.did = did;
            this.fileName = fileName;
        }

        @Override
        public void run() {

            FileChannel fc = null;
            try {

                fileStream = new FileInputStream(fileName);
                // readPosition mirrors the stream position and starts just after the 19-byte file
                // header.
                fileStream.skip(19);
                readPosition = 19;/* 去掉文件头 */
                fc = fileStream.getChannel();
                long m_size = fc.size();

                // Local playback always uses channel 0, so decoding and listeners use the key
                // did_0; the decode queue holds 20 frames.
                String key = did + "_" + 0;
                decodeThread = new LocalPlaybackDecodeThread(key, did, 0, 20);
                decodeThread.start();
                audioPlayThread = new LocalAudioPlayThread();
                audioPlayThread.start();
                // A stop request is checked before each frame. The file is closed here because the
                // return skips the close after the loop.
                while (readPosition < m_size) {
                    if (localStopRequested) {
                        localStopRequested = false;
                        if (fc != null) {
                            fc.close();
                        }
                        if (fileStream != null) {
                            fileStream.close();
                        }
                        stopPlayback();
                        return;
                    }

                    // While a seek is pending, both queues are emptied so no frame from before the
                    // seek is shown after it.
                    while (localSeekPending) {
                        if (decodeThread.frameQueue.size() > 0) {
                            decodeThread.frameQueue.clear();
                            talkAudioQueue.clear();
                        }
                        Thread.sleep(20);
                    }


                    // A seek moves back readPosition − 19 bytes to land just after the file
                    // header, then scans headers for the first frame whose tv_sec equals the
                    // target. That frame is queued, readPosition moves past it, and the decoder's
                    // lastTimestamp is cleared so pacing restarts. If no frame matches, playback
                    // stops.
                    if (localSeekTime != -1) {
                        /* 回到文件头之后，按帧头时间戳查找拖动的时间 */
                        fileStream.skip(-readPosition + 19);
                        int m_readLength = 19;
                        while (m_readLength < m_size) {
                            fileStream.read(frameHeaderBuf);
                            RealMediaHeader m_realHeader = Protocol_APIs.getLocalPlayHead(frameHeaderBuf);
                            if (!isFrameLengthValid(m_realHeader)) {
                                break;
                            }
                            if (m_realHeader.tv_sec != localSeekTime) {
                                fileStream.skip(m_realHeader.media_length);
                                m_readLength += 28 + m_realHeader.media_length;
                            } else {
                                fileStream.read(frameBuf, 0, m_realHeader.media_length);
                                m_readLength += 28 + m_realHeader.media_length;
                                if (localAudioEnabled) {
                                    if (m_realHeader.frametype == 1 || m_realHeader.frametype == 2) {//视频帧
                                        decodeThread.frameQueue.add(new VideoNodeByLocalPlayBack(m_realHeader, frameBuf, m_realHeader.media_length));
                                    } else if (m_realHeader.frametype == 8) {//音频帧
                                        talkAudioQueue.add(frameBuf, m_realHeader.media_length);
                                    }
                                } else {
                                    if (m_realHeader.frametype == 1 || m_realHeader.frametype == 2) {//视频帧
                                        decodeThread.frameQueue.add(new VideoNodeByLocalPlayBack(m_realHeader, frameBuf, m_realHeader.media_length));
                                    }
                                }
                                readPosition = m_readLength;
                                localSeekTime = -1;
                                decodeThread.lastTimestamp = 0;
                                break;
                            }
                        }
                        if (localSeekTime != -1) {
                            localSeekTime = -1;
                            Log.e("test_position", "没有找到定位时间");
                            stopPlayback();
                            return;
                        }
                    }

                    // Reading waits while more than 10 frames are queued, which keeps the reader
                    // only a few frames ahead of the decoder.
                    while (decodeThread.frameQueue.size() > 10 && !localStopRequested) {
                        Thread.sleep(20);
                    }

                    // A missing header, or a media length beyond frameBuf, ends the read loop; the
                    // thread then waits for the queue to drain.
                    fileStream.read(frameHeaderBuf);
                    RealMediaHeader m_realHeader = Protocol_APIs.getLocalPlayHead(frameHeaderBuf);
                    if (!isFrameLengthValid(m_realHeader)) {
                        break;
                    }
                    fileStream.read(frameBuf, 0, m_realHeader.media_length);
                    readPosition += frameHeaderBuf.length + m_realHeader.media_length;

                    // Video frames (types 1 and 2) always go to the decoder. Audio frames (type 8)
                    // are queued only while audio is enabled and are otherwise dropped.
                    if (localAudioEnabled) {
                        if (m_realHeader.frametype == 1 || m_realHeader.frametype == 2) {//视频帧
                            decodeThread.frameQueue.add(new VideoNodeByLocalPlayBack(m_realHeader, frameBuf, m_realHeader.media_length));
                        } else if (m_realHeader.frametype == 8) {//音频帧
                            talkAudioQueue.add(frameBuf, m_realHeader.media_length);
                        }
                    } else {
                        if (m_realHeader.frametype == 1 || m_realHeader.frametype == 2) {//视频帧
                            decodeThread.frameQueue.add(new VideoNodeByLocalPlayBack(m_realHeader, frameBuf, m_realHeader.media_length));
                        }
                    }
                }

                fc.close();
                fileStream.close();

                // After the last frame, the thread waits for the decoder to empty its queue so the
                // end of the file is shown, unless a stop arrives first.
                while (decodeThread.frameQueue.size() > 0) {
                    if (localStopRequested) {
                        localStopRequested = false;
                        stopPlayback();
                        return;
                    }
                    Thread.sleep(20);
                }

            } catch (Exception e) {
                // On an error the file is closed, and the thread falls through to stopPlayback.
                if (fc != null) {
                    try {
                        fc.close();
                    } catch (IOException e1) {
                        e.printStackTrace();
                    }
                }
                if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                e.printStackTrace();
            }

            stopPlayback();
        }

        /**
         * Stops both helper threads and clears localPlaybackThread, which lets startLocalPlayback
         * run again and makes getLocalPlaybackState report 0.
         */
        public void stopPlayback() {

            if (decodeThread != null) {
                decodeThread.stopRunning();
            }
            if (audioPlayThread != null) {
                audioPlayThread.stopLoop();
            }

            decodeThread = null;
            localPlaybackThread = null;
            audioPlayThread = null;
        }

        /**
         * A frame is accepted only when its header was parsed and its length fits frameBuf.
         */
        private boolean isFrameLengthValid(RealMediaHeader header) {
            return header != null && header.media_length >= 0 && header.media_length <= frameBuf.length;
        }
    }

    /* 本地回放音频播放线程 */
    class LocalAudioPlayThread extends Thread {

        /**
         * This thread owns its own track. The initAudioTrack and releaseAudioTrack below shadow
         * the outer ones, so it never touches the live track.
         */
        private AudioTrack track = null;
        private boolean initialized = false;
        private boolean running = true;
        byte[] pcmBuffer = new byte[640];
        private int[] pcmLength = new int[1];

        @Override
        public void run() {

            while (running) {

                try {
                    // Polls every 20 ms while the queue is empty.
                    if (talkAudioQueue.isEmpty()) {
                        Thread.sleep(20);
                        continue;
                    }

                    byte[] audioData = talkAudioQueue.poll();
                    if (audioData == null) {
                        continue;
                    }

                    // Built on the first data: 8000 Hz, mono, 16-bit.
                    if (!initialized) {
                        initAudioTrack(8000, 0, 1);
                    }

                    // The read thread queues only media bytes, with no frame header, so the whole
                    // packet is decoded.
                    decodeAndPlay(137, audioData, audioData.length);
                } catch (Exception e) {
                    Log.e(logTag, e.getMessage(), e);
                }
            }

            // On stop, queued audio is dropped and this thread's track is freed.
            talkAudioQueue.clear();
            releaseAudioTrack();
        }

        public void stopLoop() {

            this.running = false;
        }

        /* 137 为 G711-u */
        private void decodeAndPlay(int nCodecID, byte[] bytAudioData, int nAudioDataSize) {

            // Decodes one packet into the 640-byte pcmBuffer, so a packet may hold at most 320
            // G711 bytes. The decoder reports the PCM length it wrote, and only that much is
            // played.
            if (nCodecID == 137) {
                pcmLength[0] = 0;
                AdpcmCodec.G711U_AudioDecode(pcmBuffer, pcmLength, bytAudioData, nAudioDataSize);
                track.write(pcmBuffer, 0, pcmLength[0]);
            }

        }

        /**
         * 初始化播放器
         * 注意：确保不能重复实例化 AudioTrack，必须在上一个 AudioTrack 被回收后才可以重新实例化
         * @param sampleRateInHz
         * @param channel
         * @param dataBit
         * @return
         */
        public synchronized boolean initAudioTrack(int sampleRateInHz, int channel, int dataBit) {
            // Same format rules as the outer initAudioTrack, applied to this thread's own track
            // and flag.
            if (!initialized) {
                int channel_configuration = channel == 1 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
                        : AudioFormat.CHANNEL_CONFIGURATION_MONO;
                int audio_format = dataBit == 1 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;

                int mMinBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channel_configuration, audio_format);

                if (mMinBufSize == AudioTrack.ERROR_BAD_VALUE || mMinBufSize == AudioTrack.ERROR) {
                    return false;
                }

                try {
                    track = new AudioTrack(AudioManager.STREAM_MUSIC,
                            sampleRateInHz, channel_configuration,
                            audio_format, mMinBufSize,
                            AudioTrack.MODE_STREAM);
                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                    return false;
                }
                track.play();
                initialized = true;
                return true;
            }
            return false;
        }

        /**
         * 播放器资源释放
         */
        public synchronized void releaseAudioTrack() {
            // Clears the flag so the next packet builds a new track.
            if (initialized) {
                if (track != null) {
                    track.stop();
                    track.release();
                    track = null;
                }
                initialized = false;
            }
        }
    }

    /* 本地回放视频解码线程 */
    class LocalPlaybackDecodeThread extends Thread {

        /**
         * The first reserved header byte, passed to listeners as the position id.
         */
        private int positionId;
        private int frameSec;
        private int frameMsec;
        private int frameType;
        private int yuvDataLength;
        private int mediaLength;
        private VideoNodeByLocalPlayBack currentNode;
        private int usedTime;
        private Set<Map.Entry<String, IAVListener>> listenerEntries;
        private String entryKey;
        private IAVListener entryListener;
        boolean running = false;
        private int width = 0;
        private int height = 0;
        private boolean waitingKeyFrame = true;
        private boolean firstLoad = true;//针对第一次加载文件，等待I帧
        private int[] decodeSizes = new int[4];
        private byte[] yuvBuffer = new byte[0];
        private boolean needResync = false;
        private long lastDecodeTime = 0;
        private long decodeEndTime = 0;
        private int reSleepTime = 0;
        private int remainTime = 0;
        private int sleepTime = 0;
        /**
         * Public so the read thread can clear it after a seek, which restarts pacing with the 40
         * ms default.
         */
        public long lastTimestamp = 0;
        private int lastFrameNo = 0;
        private int[] spsSize = new int[2];
        /**
         * fps and codeRate stay 0 and are passed to listeners as they are.
         */
        private int fps = 0;
        private int codeRate = 0;
        private long timestampMs = 0;
        private int decodeResult264 = -1;
        private Integer spsOffset = new Integer(0);
        private Integer spsLength = new Integer(0);
        private Integer spsExtra = new Integer(0);
        private int[] spsInfo = new int[3];
        private int decodeFailCount = 0;
        private LocalPlayBackNodeBuffer frameQueue;
        private String key;
        private String did;
        private int channel;
        /**
         * Local playback always decodes in slot 0, with FFmpeg key "0" and H265 handle 0.
         */
        private int decodeHandle;
        private String decodeKey;
        private String playerKey;

        public LocalPlaybackDecodeThread(String key, String did, int channel, int maxFrame) {

            frameQueue = new LocalPlayBackNodeBuffer(maxFrame);
            this.key = new String(key);
            this.did = new String(did);
            this.channel = channel;
            decodeHandle = 0;
            decodeKey = String.valueOf(0);
            playerKey = did + "_10000";
            setRunning();
        }

        @Override
        public void run() {

            // Pacing is measured from the moment the thread starts.
            lastDecodeTime = System.currentTimeMillis();

            while (running) {

                try {
                    if (frameQueue.isEmpty()) {
                        Thread.sleep(20);
                        continue;
                    }

                    // A user pause keeps frames queued without taking them.
                    if (localPaused) {
                        Thread.sleep(20);
                        continue;
                    }

                    /*针对第一次加载文件，需要先等待一帧关键帧I帧*/
                    if (waitingKeyFrame) {
                        if (firstLoad) {
                            VideoNodeByLocalPlayBack firstNode = frameQueue.poll();
                            if (firstNode.m_header.frametype == 1) {
                                decodeFrame(firstNode.m_header, firstNode.pAVData, firstNode.nAVDataSize);
                                firstLoad = false;
                            }
                            continue;
                        }
                        if (frameQueue.size() < 5) {
                            Thread.sleep(20);
                            continue;
                        }
                        waitingKeyFrame = false;
                    }

                    currentNode = frameQueue.poll();

                    if (currentNode == null) {
                        continue;
                    }
                    decodeFrame(currentNode.m_header, currentNode.pAVData, currentNode.nAVDataSize);

                } catch (Exception e) {
                    Log.e(logTag, e.getMessage(), e);
                }
            }

            // After stop, the H265 decoder in slot 0 is deleted and the queue freed;
            // retLocalPlaybackFinish then signals the end of local playback.
            releaseH265Decoder();
            releaseDecoder();

            DevicesManage.getInstance().mSettingListener.retLocalPlaybackFinish();

        }

        public void setRunning() {

            this.running = true;
        }

        public void stopRunning() {

            this.running = false;
        }

        public void releaseDecoder() {

            frameQueue.clear();
            frameQueue = null;
            yuvBuffer = null;
        }

        private void releaseH265Decoder() {
            int Ret;
            if (ConstantsCore.m_nInitH265DecoderMore[decodeHandle] != -1) {
                Ret = HWH265_APIs.delete(decodeHandle);/* 销毁H265解码器 */
                if (Ret == 0) {
                    ConstantsCore.m_nInitH265DecoderMore[decodeHandle] = -1;
                    Log.e(logTag, "销毁H265解码器：" + key + "  " + decodeHandle);
                }
            }
        }

        private void decodeFrame(RealMediaHeader m_header, byte[] pAVData, int nAVDataSize) {

            /* 保留字段首字节，作为位置标识回调给监听者 */
            positionId = m_header.getResevered()[0];
            /* 时间戳 秒级 */
            frameSec = m_header.getTv_sec();
            /* 时间戳 扩展部分 */
            frameMsec = m_header.getTv_msec();
            // Same millisecond timestamp as in live decoding: tv_sec × 1000 + tv_msec / 1000.
            timestampMs = frameSec * 1000L + frameMsec / 1000;
            /* 帧类型，1为I帧关键帧 */
            frameType = m_header.frametype;

            switch (m_header.codec_id) {
                case 78: /* H264 */
                    if (needResync && frameType != 1) {
                        break;
                    }

                    /* 码流重新解码同步 */
                    needResync = false;

                    // The H264 path mirrors LiveDecodeThread, except that it always paces and
                    // leaves with break, not return, on a bad size.
                    decodeResult264 = -1;
                    mediaLength = m_header.getMedia_length();

                    if (mediaLength <= 0) {
                        break;
                    }

                    try {
                        if (frameType == 1) {
                            int Ret = HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize, spsInfo, 78);
                            spsOffset = spsInfo[0];
                            spsLength = spsInfo[1];
                            spsExtra = spsInfo[2];
                            if (Ret >= 0) {
                                Arrays.fill(spsSize, 0);
                                HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(pAVData, spsLength, spsSize, spsOffset);
                                width = spsSize[0];
                                height = spsSize[1];
                            }
                            if (lastTimestamp == 0) {
                                lastDecodeTime = System.currentTimeMillis();
                            }
                            if (width <= 0 || height <= 0) { /* 获取参数失败给个默认值，以免宽高为0时解码崩溃 */
                                width = 1920;
                                height = 1080;
                            }

                        }
                        if (width <= 0) {
                            break;
                        }
                        if (height <= 0) {
                            break;
                        }

                        yuvDataLength = width * height * 3 / 2;

                        if (yuvBuffer.length != yuvDataLength) {
                            yuvBuffer = new byte[yuvDataLength];
                        }
                        decodeResult264 = FfmpegIF.DecodingNewYUVWithStringChannel(decodeKey, yuvBuffer,
                                yuvDataLength, pAVData, mediaLength, decodeSizes);

                        if (decodeResult264 <= 0) {
                            mediaLength = 0;
                            needResync = true;
                            decodeFailCount++;
                            if (decodeFailCount >= 5) {
                                /* 连续解码失败，重建解码器 */
                                FfmpegIF.DecodeReleaseWithStringChannel(decodeKey);
                                ConstantsCore.m_nInitH264DecoderMore[decodeHandle] = FfmpegIF
                                        .DecodeInitWithStringChannel(decodeKey, 640, 360, 28);
                            }
                            return;
                        }


                        decodeFailCount = 0;
                        if (width != decodeSizes[0] || height != decodeSizes[1]) {
                            width = decodeSizes[0];
                            height = decodeSizes[1];
                        }

                        /* 计算应该延迟播放的时间 */
                        decodeEndTime = System.currentTimeMillis();
                        if (lastTimestamp != 0) {
                            sleepTime = (int) (timestampMs - lastTimestamp);
                            if (sleepTime <= 0) {/* 当相邻两帧时间戳相等或错乱时 */
                                sleepTime = 40;
                            }
                        }
                        if (lastTimestamp == 0 || sleepTime > 1000) {
                            sleepTime = 40;
                        }

                        if (m_header.getFrameno() != lastFrameNo + 1) {
                            sleepTime = 0;
                            remainTime = 0;
                        }
                        lastFrameNo = m_header.getFrameno();

                        lastTimestamp = timestampMs;
                        usedTime = (int) ((decodeEndTime - lastDecodeTime) - reSleepTime);
                        if (usedTime > 1000) {
                            usedTime = 40;
                        }

                        lastDecodeTime = System.currentTimeMillis();

                        /*放慢回显*/
                        if (sleepTime > usedTime + remainTime) {
                            // Local playback always paces; owed time above 1000 ms is dropped.
                            reSleepTime = sleepTime - usedTime - remainTime;
                            Thread.sleep(reSleepTime);
                            remainTime = 0;
                        } else {
                            remainTime = remainTime + usedTime - sleepTime;
                            reSleepTime = 0;
                            if (remainTime > 1000) {
                                remainTime = 0;
                            }
                        }

                        notifyListeners(did, channel, pAVData, mediaLength, frameType, width,
                                height, fps, 78, frameSec, (byte) positionId, codeRate, yuvBuffer);
                    } catch (Exception e) {
                        Log.e(logTag, e.toString(), e);
                    }
                    break;

                case 80: /* H265 */
                    if (ConstantsCore.m_nInitH265DecoderMore[decodeHandle] == -1 && frameType != 1) {
                        Log.e(logTag, "clear not I frame data key=" + key + ",framteType=" + frameType);
                        break;
                    }
                    if (needResync && frameType != 1) {
                        break;
                    }

                    needResync = false;

                    if (frameType == 1) {
                        HWH265_GetWidth_APIs.getSpsInfoFromFrame(pAVData, nAVDataSize, spsInfo, 80);
                        spsOffset = spsInfo[0];
                        spsLength = spsInfo[1];
                        spsExtra = spsInfo[2];

                        Arrays.fill(spsSize, 0);
                        HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(pAVData, spsLength, spsSize, spsOffset);
                        if (ConstantsCore.m_nInitH265DecoderMore[decodeHandle] == -1) {
                            ConstantsCore.m_nInitH265DecoderMore[decodeHandle] = HWH265_APIs.createWithChannel(decodeHandle,
                                    spsSize[0], spsSize[1]);
                            width = spsSize[0];
                            height = spsSize[1];
                        } else if (spsSize[0] != width || spsSize[1] != height) {
                            /* 分辨率变化，重建解码器 */
                            HWH265_APIs.delete(decodeHandle);
                            ConstantsCore.m_nInitH265DecoderMore[decodeHandle] = -1;
                            ConstantsCore.m_nInitH265DecoderMore[decodeHandle] = HWH265_APIs.createWithChannel(decodeHandle,
                                    spsSize[0], spsSize[1]);
                            width = spsSize[0];
                            height = spsSize[1];
                        }
                        if (lastTimestamp == 0) {
                            lastDecodeTime = System.currentTimeMillis();
                        }
                    }

                    // Unlike the live H265 path, a frame with no media is skipped before decoding.
                    mediaLength = m_header.getMedia_length();

                    if (mediaLength <= 0) {
                        break;
                    }

                    try {
                        if (width <= 0) {

                            break;
                        }
                        if (height <= 0) {

                            break;
                        }

                        yuvDataLength = width * height * 3 / 2;
                        if (yuvBuffer.length != yuvDataLength) {
                            yuvBuffer = new byte[yuvDataLength];
                        }

                        int decodeResult = HWH265_APIs.decodeAU(decodeHandle, pAVData, mediaLength,
                                    yuvBuffer, yuvDataLength, decodeSizes);
                        if (decodeResult <= 0) {
                            Log.e(logTag, "no decode data");
                            needResync = true;
                            return;
                        }

                        if (decodeSizes[0] > 0) {
                            if (width != decodeSizes[0] || height != decodeSizes[1]) {
                                Log.e(logTag, "bmp width and height,change=" + decodeSizes[2]);
                                return;
                            }
                        }

                        /* 计算应该延迟播放的时间 */
                        decodeEndTime = System.currentTimeMillis();
                        if (lastTimestamp != 0) {
                            sleepTime = (int) (timestampMs - lastTimestamp);
                            if (sleepTime <= 0) {/* 当相邻两帧时间戳相等或错乱时 */
                                sleepTime = 40;
                            }
                        }
                        if (lastTimestamp == 0 || sleepTime > 1000) {
                            sleepTime = 40;
                        }

                        if (m_header.getFrameno() != lastFrameNo + 1) {
                            sleepTime = 0;
                            remainTime = 0;
                        }
                        lastFrameNo = m_header.getFrameno();
                        lastTimestamp = timestampMs;
                        usedTime = (int) ((decodeEndTime - lastDecodeTime) - reSleepTime);
                        if (usedTime > 1000) {
                            usedTime = 40;
                        }
                        // Logs the pacing values for every H265 frame.
                        Log.e("H265 m_nSleepTime", " " + sleepTime + " nTimeUsed:" + usedTime + " m_nRemainTime:" + remainTime + " key:" + key + "   m_width:" + width + " m_height:" + height + "  size:" + frameQueue.size());
                        lastDecodeTime = System.currentTimeMillis();

                        /*放慢回显*/
                        if (sleepTime > usedTime + remainTime) {
                            reSleepTime = sleepTime - usedTime - remainTime;
                            Log.e("m_nReSleepTime", " " + reSleepTime + " key:" + key);
                            Thread.sleep(reSleepTime);
                            remainTime = 0;
                        } else {
                            remainTime = remainTime + usedTime - sleepTime;
                            reSleepTime = 0;
                            if (remainTime > 1000) {
                                remainTime = 0;
                            }
                        }
                        notifyListeners(did, channel, pAVData, mediaLength, frameType, width,
                                height, fps, 80, frameSec, (byte) positionId, codeRate, yuvBuffer);
                    } catch (Exception e) {
                        Log.e(logTag, e.toString(), e);
                    }
                    break;
                default:
                    break;
            }

        }

        /**
         * 回调给 key 为 did_channel 或 did_10000 的本地回放监听者
         */
        public void notifyListeners(String did, int channel, byte[] datas,
                                      int nAVDataSize, int iAVFlag, int bmpWidth, int bmpHeight,
                                      int fps, int codec_id, int in_iMsec,
                                      byte cPositionId, int codeRate, byte[] yuvDatas) {

            // Every listener whose key contains did_0 or did_10000 as a substring gets the frame,
            // including the raw media, which the live path does not pass. Iterating a
            // ConcurrentHashMap view tolerates listeners being added or removed meanwhile.
            try {
                listenerEntries = avListenersByKey.entrySet();

                for (Map.Entry<String, IAVListener> entry : listenerEntries) {

                    entryKey = entry.getKey();
                    if (entryKey.contains(key) || entryKey.contains(playerKey)) {
                        entryListener = entry.getValue();
                        entryListener.updateMoreDataAVInfo(did, channel, datas, nAVDataSize, iAVFlag, bmpWidth, bmpHeight, fps, codec_id);
                        entryListener.updateMoreDataAVInfoDate(did, channel, in_iMsec, cPositionId);
                        entryListener.updateMoreYUVFrame(did, channel, yuvDatas, bmpWidth, bmpHeight, codeRate, key);
                    }

                }
            } catch (Exception e) {

                Log.e(logTag, e.getMessage(), e);
            }

        }

    }

    /**
     * 已登录设备的会话信息
     */
    public class DeviceSession implements Serializable {
        /**
         * Device details fetched once per session; see getDeviceInfo.
         */
        public DeviceInfoVO deviceInfoVO;
        public String did;
        /**
         * Address bytes passed as they are to the online check.
         */
        public byte[] ip;
        public String password;
        public int port;
        public String userName;
        /**
         * Login handle used to open live streams; -1 until it is set.
         */
        public int hUser = -1;
        /**
         * Live stream handles keyed by did_channel.
         */
        public ConcurrentHashMap<String, Integer> hStreams = new ConcurrentHashMap<String, Integer>();
        /**
         * Remote playback handle; -1 means none is open, which playbackClose, playbackPause2,
         * playbackSeek and startRecord all check.
         */
        public int hHistory = -1;
        /**
         * Talk handle that TalkSendThread sends encoded audio on.
         */
        public int hTalk = -1;
        /**
         * Live video listeners keyed by did_channel or did_10000.
         */
        public ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<String, IAVListener>();
        /**
         * Media type per channel, 1 or 4 as chosen by openVideoStream, keyed by the channel alone.
         */
        public HashMap<String, Integer> eMediaType = new HashMap<String, Integer>();
    }


}
