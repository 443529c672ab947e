/*
 * Gives the app one entry point for camera devices: setup and teardown of the native layers,
 * commands sent to devices, and dispatch of replies back to listeners. Nearly every public method
 * routes on the device ID: IDs starting with "p6s---" go to P2PNewDevProtocol, and all others get
 * a JSON payload sent through P2PNewDev.sendCommand with a numeric command code. Replies come back
 * through the static receiveCommand, which checks the packet header and then lets receiveCmd pick
 * the matching method of the static mSettingListener by the same code. Status and wakeup checks
 * run on cachedThreadPool, with per-DID maps that stop duplicate checks overlapping. initAll must
 * run before anything that uses the pool or the decoders. OBS, TS and multi-channel playback calls
 * are thin wrappers over their own managers.
 */
package com.welteren.gcd10000.core.global;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.welteren.core.FfmpegIF;
import com.welteren.core.Mp4V2Converter;
import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.PwdPolicyUtils;
import com.welteren.gcd10000.core.DevRetCallback;
import com.welteren.gcd10000.core.P2PInterface.DeviceServerStatusCallback;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.IFileDownloadListener;
import com.welteren.gcd10000.core.P2PInterface.IPCallback;
import com.welteren.gcd10000.core.P2PInterface.ISettingListener;
import com.welteren.gcd10000.core.P2PInterface.ISettingListenerByProtocol;
import com.welteren.gcd10000.core.P2PInterface.LowPowwerSleepListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.OnRecordingListener;
import com.welteren.gcd10000.core.P2PInterface.OnTsConvert;
import com.welteren.gcd10000.core.P2PInterface.OnTsParseListener;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.P2PInterface.P2PStatusCallback;
import com.welteren.gcd10000.core.P2PInterface.StatusCallback;
import com.welteren.gcd10000.core.P2PInterface.obs.MultiObsRetListener;
import com.welteren.gcd10000.core.P2PInterface.obs.ObsInitListener;
import com.welteren.gcd10000.core.P2PInterface.obs.ObsMainChannelListener;
import com.welteren.gcd10000.core.P2PInterface.obs.ObsNetCallback;
import com.welteren.gcd10000.core.P2PInterface.obs.ObsPlayListener;
import com.welteren.gcd10000.core.P2PInterface.obs.ObsRetListener;
import com.welteren.gcd10000.core.audio.AudioCapturer;
import com.welteren.gcd10000.core.util.ServerDataDecoder;
import com.welteren.gcd10000.core.util.LogUtil;
import com.welteren.gcd10000.core.util.ByteUtils;
import com.welteren.gcd10000.core.util.WakeupQuery;
import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.welteren.gcd10000.core.device.SearchCodeCache;
import com.welteren.gcd10000.core.device.TsPlayManager;
import com.welteren.gcd10000.core.device.ObsPlayManager;
import com.welteren.gcd10000.core.device.ObsDevice;
import com.welteren.gcd10000.core.entity.ObsOkhttpManager;
import com.welteren.gcd10000.core.entity.TsNode;
import com.linkwil.easycamsdk.EasyCamApi;
import com.linkwil.easycamsdk.IEasyCamMp4Stream;
import com.linkwil.easycamsdk.IEasyCamStreamListener;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.pppp_api.PPCS_APIs;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 说明： 开放给应用的操作管理类
 * </p>
 */
public class DevicesManage {
    public final static String KEY_KYPTP = "EEGDFHBBKBIFGCJKFAHNENFHGEMMGGMHGHENAEDHBBIFKIKACOBODDOJHLKCJCKCBBNHLLCCPFMH";
    public final static String KEY_NGL = "EEGDFHBBKBIFGEJJFDHGFDENGFNHHCMEHDFKAJDAAAIIKCKICGBDDIPFHBKDIOKCBFNCKBCFPFNKBJDH";
    /**
     * The enum Log Level.
     */
    public static final int VERBOSE = 1, DEBUG = 2, INFO = 3, WARN = 4, ERROR = 5, Nothing = 6;
    /**
     * The constant LOG_TAG of SDK.
     */
    public static final String TAG = "SDK";
    public static final String KEY_SZWAAA = "EEGDFHBAKMIIGIJCEBHLFFEOGGNEHBMHHAFPAMDMADJNKNKFDCAHDBPEGPLGIGLGADNJKJDAOENEBJCKIC:SZWP2PKEY@";
    public static final String KEY_BOTD = "EBGAEMBMKGJMHLJLEOGMEEEEHBMEGFNBGOEEAKCFBPINKKLOCNBJDHONHGKCIIKGBBNMKOCKPBNNAHDHICMJIBBDNPPB:RSBOTDPKEY@";
    public static final String KEY_BOTC = "EBGEEOBOKHJOHKJKEPGPEDEDHFMHGHNDGKEHBECEBMILLLLDCBBDCHOCHOKMJOKNBNNNLBCKPNNBALDIIFNDIAAK:RSBOTCPKEY@";
    public static final String KEY_BOTE = "EIGBFFBKKEJGGKJBECHIFFEOHINCHDMFHKFABODBAIJMLFKBDBABCLPDGILLJFLJAJMMKADLOLMGBMCLJHMD:RSBOTEPKEY@";
    public static final String KEY_IOTB = "EBGCEBBBKAIEGDIDFFHDFLFJGJNIGEMOHFFPAMDFBDINKDLFCDBACEOHHJLHJIKPBKMALLCJOH:ZWIOTBPKEY@";
    public static final String KEY_IOTG = "EBGCEBBBKIJHHMJMEKGOECECHHMFGANEGLEGACCNBEIBKHLDCABEDNOHHLKNJPKMBINMLACOPKMKAPDFIJNPILBONDPN:RSIOTGPKEY@";
    public static final String KEY_IOTE = "EBGDENBNKCJJGFJKEOGLFJEGHDMBHPNOGEFCBICNALJELKKODPANDLPGGIKGIPLJBBNDKHCDPDNKAC:RSIOTEPKEY@";
    public static final String KEY_IOTF = "EBGAEKBKKGJNGBJOEJHDFNEHHFNPHMNNGDFFBBCCAEJALOLNDBAECJOOGILJJBKHAPMKLNCFOJMGACDGJMNGICBDMB:RSIOTFPKEY@";
    public static final String KEY_YLIOTA = "EBGJEGBGKGICGBJIEIHCFMEDHDNJHKNLGBFHBPDAAJJILDKHDEACDEPBGCLGIGLBBJNPKNDCPONEBCDM:RSYLIOPKEY@";
    public static final String KEY_GZIOTA = "ECGCEKBKKDJPHLJLEOGDEMEMHNMOHANKGEEOBNCNBDIDLDLICDBECAOBHPLDJPKNBJMDLACMPIMIANDGIBNHIEBBMD:RSGZIOPKEY@";
    public static final String KEY_IOTD = "EJGNFJBAKMIIGMJFFPHKFBEGGONJHINJHJFABICAAGJCLNLPDDAGCIOIGOLPJEKPAHMCLDCBONMCACDIJCNLIPBMMO:RSIOTDPKEY@";
    public static final String KEY_YLTB = "EJGNFJBAKMIIGLJBEAHKFHENHONEHPNDHDFMBFDKADJBLKKODNANCPPHGELAIALFAHNNKODAOHNHBCCFJDMH:RSYLTBPKEY@";

    /**
     * Key handed to PPCS_Initialize by initAll and initByResume, after being copied into a buffer
     * four bytes longer than the key.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String ppcsInitKey = "EBGDEKBKKHJKGGJJEIGKFIEEHCMHHJNAGMEFBGCDBIJALHLLDHALCEPMGHLFJLLHAGMEKIDDODMLBBCFJDMH";

    /**
     * Static, so the static receiveCmd can reach it. While it is null, receiveCmd drops every
     * reply. The background status checks call it directly, so it must be set before they run.
     */
    public static ISettingListener mSettingListener = null;
    public static ISettingListenerByProtocol mSettingListenerByProtocol = null;
    public static LowPowwerSleepListener sleepListener = null;
    /**
     * Receives the result of each wakeupQuery; while it is null, the result is only logged.
     */
    public static DevRetCallback.GetWakeupStateListener getWakeupStateListener;
    /**
     * Pending by-day record queries, keyed "did_channel_sn". It stays null until the first
     * getRecordInfoByDay call creates it. receiveCmd removes an entry once its reply for that
     * sequence number arrives.
     */
    public static ConcurrentHashMap<String, DevRetCallback.GetRecordInfoByDayListener> getRecordInfoByDayListenerMap = null;
    /**
     * Singleton instance, created on the first getInstance call and never cleared.
     */
    private static DevicesManage manager = null;
    /**
     * Recorder from the latest startG711Record call; each new call replaces it.
     */
    AudioCapturer g711Manager;
    private static String tag_902 = "";

    /**
     * Empty extra-argument array passed to sendCommand when a command needs no channel, mask or
     * path context.
     */
    private static final String[] DEFAULT_STRING = new String[]{};


    /**
     * The Executor.
     */
    public ThreadPoolExecutor cachedThreadPool;
    /**
     * Marks DIDs with a connect-and-status check in progress. The value is always 0; only the
     * presence of the key matters. A key is added before the task is queued and removed when the
     * task ends, so repeat requests for the same DID are ignored meanwhile. checkStatus,
     * checkStatusForYL, checkStatusForDirectTraffic and onlyWakeup all share this map.
     */
    private ConcurrentHashMap<String, Integer> m_didMapStatus = new ConcurrentHashMap<>(16);
    private ConcurrentHashMap<String, Integer> m_didMapWakeup = new ConcurrentHashMap<>(16);
    /**
     * In-progress marker for checkServerStatus, used the same way as m_didMapStatus.
     */
    private ConcurrentHashMap<String, Integer> m_didMapServerStatus = new ConcurrentHashMap<>(16);
    /**
     * In-progress marker for checkServerOffline, used the same way as m_didMapStatus.
     */
    private ConcurrentHashMap<String, Integer> m_didMapServerOffline = new ConcurrentHashMap<>(16);
    /**
     * DIDs are stored in upper case with no duplicates; setLinkDidList only ever adds entries and
     * never removes them.
     */
    private List<String> linkDidList = new ArrayList<>();
    private List<String> lowPowerDidList = new ArrayList<>();


    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private DevicesManage() {
    }


    /**
     * get DevicesManage instance
     */
    public static DevicesManage getInstance() {
        // Both the null check and the creation happen under the class lock, so threads calling at
        // the same moment all get the same instance.
        synchronized (DevicesManage.class) {
            if (null == manager) {
                synchronized (DevicesManage.class) {
                    manager = new DevicesManage();
                }
            }
            return manager;
        }
    }

    /**
     * 初始化
     */
    public int initAll() {
        // The copy is four bytes longer than the key. Java zero-fills new arrays, so the key is
        // followed by four zero bytes when it reaches the native initializer.
        byte[] pbytInitString = ppcsInitKey.getBytes();
        byte[] pbytInitString1 = new byte[pbytInitString.length + 4];
        System.arraycopy(pbytInitString, 0, pbytInitString1, 0, pbytInitString.length);
        int nRet = PPCS_APIs.PPCS_Initialize(pbytInitString1);

        // Core pool size equals the CPU count. Maximum size is unbounded, and idle threads above
        // the core count end after one second.
        int NUMBET_OF_CORES = Runtime.getRuntime().availableProcessors();
        int KEEP_ALIVE_TIME = 1;
        TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
        // With a SynchronousQueue nothing waits in a queue: each task goes to an idle thread or
        // starts a new one. Long blocking checks therefore never delay each other. The pool exists
        // only after initAll; initByResume keeps the one built here.
        cachedThreadPool =
                new ThreadPoolExecutor(NUMBET_OF_CORES, Integer.MAX_VALUE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, new SynchronousQueue<Runnable>());

        FfmpegIF.getInstance().initTsCallback();


        /* 初始化16路解码器*/
        for (int i = 0; i < 16; i++) {
            // Opens decoder channels "0" to "15", all with the same fixed arguments. deinitAll
            // releases exactly these sixteen names.
            FfmpegIF.DecodeInitWithStringChannel(Integer.toString(i), 640, 360, 28);
        }

        /* -1 表示该通道的 H.265 解码器未初始化*/
        Arrays.fill(ConstantsCore.m_nInitH265DecoderMore, -1);

        // Starts the audio threads, the TS playback loop and the OBS device that the later stream,
        // playback and recording calls depend on.
        P2PNewDev.getInstance().startAudioThread();
        P2PNewDevProtocol.getInstance().startAudioThread();
        TsPlayManager.getInstance().startPlayback();
        ObsDevice.getInstance().init();

        // Fills the shared local file header before any recording or conversion reads it.
        initLocalHead();

        // The MP4 converter is initialized before its callback is registered. deinitAll releases
        // it again.
        Mp4V2Converter.initialize();
        Mp4V2Converter.getInstance().initCallback();
        // Returns only the PPCS_Initialize result; the later setup steps report no status.
        return nRet;
    }


    // 填充本地文件头
    public static final void initLocalHead() {
        // Writes 19 fixed bytes into indexes 0 to 18 of ConstantsCore.LOCAL_FILE_HEAD and leaves
        // any later bytes unchanged. The array must hold at least 19 bytes, and the write order
        // matters because len advances by one after each assignment.
        int len = 0;
        ConstantsCore.LOCAL_FILE_HEAD[len++] = 0x00;
        ConstantsCore.LOCAL_FILE_HEAD[len++] = 0x00;
        ConstantsCore.LOCAL_FILE_HEAD[len++] = 0x01;
        ConstantsCore.LOCAL_FILE_HEAD[len++] = (byte) 0xB6;

        ConstantsCore.LOCAL_FILE_HEAD[len++] = 0x48;
        ConstantsCore.LOCAL_FILE_HEAD[len++] = 0x32;
        ConstantsCore.LOCAL_FILE_HEAD[len++] = 0x36;
        ConstantsCore.LOCAL_FILE_HEAD[len++] = 0x34;

        ConstantsCore.LOCAL_FILE_HEAD[len++] = 0x13;
        ConstantsCore.LOCAL_FILE_HEAD[len++] = 0x00;
        ConstantsCore.LOCAL_FILE_HEAD[len++] = 0x00;
        ConstantsCore.LOCAL_FILE_HEAD[len++] = 0x00;

        ConstantsCore.LOCAL_FILE_HEAD[len++] = 0x01;
        ConstantsCore.LOCAL_FILE_HEAD[len++] = 0x01;
        ConstantsCore.LOCAL_FILE_HEAD[len++] = 0x00;
        ConstantsCore.LOCAL_FILE_HEAD[len++] = (byte) 0x80;

        ConstantsCore.LOCAL_FILE_HEAD[len++] = 0x07;
        ConstantsCore.LOCAL_FILE_HEAD[len++] = 0x38;
        ConstantsCore.LOCAL_FILE_HEAD[len++] = 0x04;
    }

    /**
     * 释放资源
     */
    public int deinitAll() {
        // Shuts down the native P2P layer first, then releases the sixteen decoder channels that
        // initAll opened.
        int nRet = PPCS_APIs.PPCS_DeInitialize();
        for (int i = 0; i < 16; i++) {
            FfmpegIF.DecodeReleaseWithStringChannel(Integer.toString(i));
            // A slot that is not -1 has a hardware H.265 decoder that must be deleted. initAll and
            // initByResume reset every slot to -1, so only decoders created since then are freed
            // here.
            if (ConstantsCore.m_nInitH265DecoderMore[i] != -1) {
                HWH265_APIs.delete(i);
            }
        }
        // Of the threads started in initAll, only the P2PNewDev audio thread is stopped here. The
        // thread pool is kept.
        P2PNewDev.getInstance().stopAudioThread();
        ObsDevice.getInstance().release();
        Mp4V2Converter.release();
        return nRet;
    }

    /**
     * Initializes the SDK again, without recreating the thread pool.
     *
     * @return the result of PPCS_Initialize
     */
    public int initByResume() {
        // Repeats the native, decoder, audio, OBS and MP4 steps of initAll after deinitAll. It
        // does not rebuild the pool, the TS callback, the protocol audio thread, TS playback or
        // the local file header.
        int nRet = 0;
        byte[] pbytInitString = ppcsInitKey.getBytes();
        byte[] pbytInitString1 = new byte[pbytInitString.length + 4];
        System.arraycopy(pbytInitString, 0, pbytInitString1, 0, pbytInitString.length);

        nRet = PPCS_APIs.PPCS_Initialize(pbytInitString1);

        /* 还原*/
        for (int i = 0; i < 16; i++) {
            // Opens the same sixteen decoder channels, with the same arguments, that deinitAll
            // released.
            FfmpegIF.DecodeInitWithStringChannel(Integer.toString(i), 640, 360, 28);
        }

        /* -1 表示该通道的 H.265 解码器未初始化*/
        Arrays.fill(ConstantsCore.m_nInitH265DecoderMore
                , -1);


        P2PNewDev.getInstance().startAudioThread();
        ObsDevice.getInstance().init();
        Mp4V2Converter.initialize();
        Mp4V2Converter.getInstance().initCallback();
        return nRet;
    }

    /**
     * Passes PPCS_Connect_Break's return value straight back; it names no device, so it acts on
     * the native layer as a whole.
     */
    public int breakConnect() {
        int nRet = PPCS_APIs.PPCS_Connect_Break();
        return nRet;
    }

    /*******************回调接口**************************/

    /**
     * set Callback
     *
     * @param settingListener
     */
    public void setCallBack(ISettingListener settingListener) {
        mSettingListener = settingListener;
    }

    public void easyCamRegStreamListener(IEasyCamStreamListener streamListener) {
        P2PNewDev.getInstance().setEasyCamStreamListener(streamListener);
    }

    public void easyCamUnRegStreamListener() {
        P2PNewDev.getInstance().setEasyCamStreamListener((IEasyCamStreamListener) null);
    }

    /**
     * Sets up P2PNewDev for MP4 playback of a local file. The path and stream listener are set
     * before decoding starts. startDecoding gets an empty DID and zero channel and record values,
     * and the talk handle is reset to -1.
     */
    public void easyCamOpenShare(String path, IEasyCamMp4Stream listener) {
        P2PNewDev.getInstance().currentMp4Path = path;
        P2PNewDev.getInstance().lastSpeakHandle = -1;
        P2PNewDev.getInstance().setMp4Stream(listener);
        P2PNewDev.getInstance().startDecoding("", 0, 0);
        P2PNewDev.getInstance().m_isPlaybackPauseByUser = false;
    }

    /**
     * Starts live decoding for a DID and channel. Afterwards it clears user pause, the MP4 path,
     * talk state and record suspension, so state left from an earlier share or playback does not
     * carry over.
     */
    public void easyCamOpenStream(int sampleRate, String did, int channel,
                                  int record) {
        P2PNewDev.getInstance().audioSampleRate = sampleRate;
        P2PNewDev.getInstance().startDecoding(did, channel, record);
        P2PNewDev.getInstance().m_isPlaybackPauseByUser = false;
        P2PNewDev.getInstance().currentMp4Path = "";
        P2PNewDev.getInstance().lastSpeakHandle = -1;
        P2PNewDev.getInstance().speakActive = false;
        P2PNewDev.getInstance().isRecordSuspended = false;
    }

    /**
     * Stops decoding for the given path and sets the audio sample rate back to -1 until the next
     * easyCamOpenStream call.
     */
    public void easyCamCloseStream(String videoPath) {
        P2PNewDev.getInstance().stopDecoding(videoPath);
        P2PNewDev.getInstance().audioSampleRate = -1;
    }

    /**
     * Links the playback session number to the path before stopping, so P2PNewDev can match the
     * session while it stops decoding.
     */
    public void easyCamCloseStreamWithPBSession(String videoPath, int pbSessionNo) {
        P2PNewDev.getInstance().mapSessionToDid(videoPath, pbSessionNo);
        P2PNewDev.getInstance().stopDecoding(videoPath);
        P2PNewDev.getInstance().audioSampleRate = -1;
    }

    public void easyCamAudioPlay(boolean isAudioPlay) {
        P2PNewDev.getInstance().setPlayState(isAudioPlay);
    }

    /**
     * Passes the pause flag to the native playback session and keeps the same value as the
     * user-pause flag, so the two stay in step.
     */
    public void easyCamPlaybackSetPause(int sessionNo, boolean togglePlayState) {
        EasyCamApi.getInstance().SetRecordSuspended(sessionNo, togglePlayState);
        P2PNewDev.getInstance().m_isPlaybackPauseByUser = togglePlayState;
    }

    public void easyCamStartRecord(String path, int deviceType, String videoPath,
                                   boolean checkTime, OnMp4ConvertOver listener) {
        P2PNewDev.getInstance().startRecord(path, deviceType, videoPath,
                checkTime);
        P2PNewDev.getInstance().setMp4ConvertListener(listener);
    }

    /**
     * The did argument is not used; this forces a stop of P2PNewDev's current recording.
     */
    public void easyCamStopRecord(String did) {
        P2PNewDev.getInstance().stopRecordForced();
    }

    public void setCallBackByProtocol(ISettingListenerByProtocol settingListener) {
        mSettingListenerByProtocol = settingListener;
    }

    /**
     * An empty DID is ignored. Protocol DIDs register on P2PNewDevProtocol and all others on
     * P2PNewDev, keyed by DID and channel.
     */
    public void regAVListener(String in_strDID, int channel, IAVListener iAVListener) {
        if (!TextUtils.isEmpty(in_strDID)) {
            if (in_strDID.startsWith("p6s---")) {
                P2PNewDevProtocol.getInstance().addAVListener(in_strDID, channel, iAVListener);
            } else {
                P2PNewDev.getInstance().registerAVListener(in_strDID, channel, iAVListener);
            }
        }
    }

    public void unregAVListener(String in_strDID, int channel, IAVListener iAVListener) {
        if (!TextUtils.isEmpty(in_strDID)) {
            if (in_strDID.startsWith("p6s---")) {
                P2PNewDevProtocol.getInstance().removeAVListener(in_strDID, channel, iAVListener);
            } else {
                P2PNewDev.getInstance().unregisterAVListener(in_strDID, channel, iAVListener);
            }
        }
    }

    /**
     * disconnect device by did
     *
     * @param strParam
     */
    public void disconnectDevice(String... strParam) {
        // Only the first argument picks the path: protocol devices get just that DID, and all
        // others get the full argument list.
        if (null != strParam && strParam.length >= 1) {
            if (strParam[0].startsWith("p6s---")) {
                P2PNewDevProtocol.getInstance().disconnectDevice(strParam[0]);
            } else {
                P2PNewDev.getInstance().disconnectDevice(strParam);
            }
        }
    }

    /**
     * connect device by did
     *
     * @param in_strDID
     */
    public static final int connectDevice(String in_strDID, boolean isSkipDR) {
        // Returns -1 for an empty DID. Otherwise it returns P2PNewDev's session result with add
        // mode off; checkStatus treats a negative value as a failed connection.
        int nSID = -1;
        if (!TextUtils.isEmpty(in_strDID)) {
            nSID = P2PNewDev.getInstance().connectDevice(in_strDID, false, isSkipDR);
            LogUtil.info("connectDevice_", "did:" + in_strDID + " ret:" + nSID);
        }
        return nSID;
    }

    /**
     * Like connectDevice, but the caller picks add mode and the skip flag is always true; the
     * Wi-Fi-add and wakeup paths use this.
     */
    public static final int connectDeviceByAdd(String in_strDID, boolean addMode) {
        int nSID = -1;
        if (!TextUtils.isEmpty(in_strDID)) {
            nSID = P2PNewDev.getInstance().connectDevice(in_strDID, addMode, true);
            LogUtil.info("connectDevice_", "did:" + in_strDID + " ret:" + nSID);
        }
        return nSID;
    }

    /**
     * reconnect device by did
     *
     * @param in_strDID
     */
    public static final int reconnectDev(String in_strDID) {
        // Only closes the P2PNewDev session; no new connection is made here. Returns 0 once the
        // close is issued and -1 for an empty DID.
        int nRet = -1;
        if (!TextUtils.isEmpty(in_strDID)) {
            nRet = 0;
            P2PNewDev.getInstance().closeDevice(in_strDID);
        }
        return nRet;
    }

    /**
     * send Command to device
     *
     * @param in_strDID
     * @param in_iCmdCode
     * @param in_strParam
     */
    public short sendCommand(String in_strDID, int in_iCmdCode, String in_strParam) {
        // Sends caller-supplied text as the payload, using the platform default charset. A null
        // parameter or any failure is logged and gives 0 rather than a sequence number.
        try {
            byte[] bytCmdJSon = in_strParam.getBytes();
            return P2PNewDev.getInstance().sendCommand(in_strDID, in_iCmdCode, bytCmdJSon, bytCmdJSon.length, DEFAULT_STRING);
        } catch (Exception ex) {
            ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
        }

        return 0;
    }

    /**
     * 鉴权接口
     *
     * @param in_strDID
     * @param in_strName
     * @param in_strPassword
     */
    public short verification(String in_strDID, String in_strName, String in_strPassword) {
        // Protocol devices are verified by P2PNewDevProtocol, and the method then returns 0.
        LogUtil.error("WifiAdd", "Core V1鉴权 did: " + in_strDID + ", userName: " + in_strName);
        if (in_strDID.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().verifyDevice(in_strDID, in_strName, in_strPassword);
        } else {
            // Builds "DID:name:password" with the DID in upper case, so "abc", "admin", "x" hashes
            // "ABC:admin:x". Only the MD5 of this string leaves the app, under "auth", along with
            // the plain user name.
            final StringBuffer tmp_auth = new StringBuffer();
            tmp_auth.append(in_strDID.toUpperCase());
            tmp_auth.append(":");
            tmp_auth.append(in_strName);
            tmp_auth.append(":");
            tmp_auth.append(in_strPassword);

            final String tmp_strAuth = PwdPolicyUtils.md5(tmp_auth.toString());
            if (!TextUtils.isEmpty(tmp_strAuth)) {
                JSONObject json = new JSONObject();
                try {
                    json.accumulate("username", in_strName);
                    json.accumulate("auth", tmp_strAuth);
                    String jsonData = json.toString();
                    // Sent as command 11. receiveCmd sends its reply to retAuth, or to
                    // retTooManyClient when the reply contains the connection-limit text.
                    return P2PNewDev.getInstance().sendCommand(
                            in_strDID, 11,
                            jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
                } catch (Exception ex) {
                    ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
                }
            }
        }
        return 0;
    }

    public short verificationV2(String in_strDID, String in_strName, String in_strPassword, String user_role_info, String role) {
        LogUtil.error("WifiAdd", "Core V2鉴权 did: " + in_strDID + ", userName: " + in_strName);
        // Protocol devices are not supported here: nothing is sent and 0 is returned.
        if (in_strDID.startsWith("p6s---")) {
            return 0;
        } else {
            // Uses the same upper-cased DID and MD5 as verification. It also adds role fields and
            // sends command 20, whose reply goes to retAuthV2.
            final StringBuffer tmp_auth = new StringBuffer();
            tmp_auth.append(in_strDID.toUpperCase());
            tmp_auth.append(":");
            tmp_auth.append(in_strName);
            tmp_auth.append(":");
            tmp_auth.append(in_strPassword);

            final String tmp_strAuth = PwdPolicyUtils.md5(tmp_auth.toString());
            if (!TextUtils.isEmpty(tmp_strAuth)) {
                JSONObject json = new JSONObject();
                try {
                    json.accumulate("username", in_strName);
                    json.accumulate("auth", tmp_strAuth);
                    json.accumulate("user_role_info", user_role_info);
                    json.accumulate("role", role);
                    String jsonData = json.toString();
                    return P2PNewDev.getInstance().sendCommand(
                            in_strDID, 20,
                            jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
                } catch (Exception ex) {
                    ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
                }
            }
        }
        return 0;
    }

    /**
     * Push Notify
     *
     * @param in_strDID
     */
    public short pushNotify(String in_strDID, String strType) {
        // Command 21 carries only the message type; protocol devices get nothing and 0.
        if (in_strDID.startsWith("p6s---")) {
            return 0;
        } else {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("message_type", strType);
                String jsonData = json.toString();
                return P2PNewDev.getInstance().sendCommand(
                        in_strDID, 21,
                        jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
            } catch (Exception ex) {
                ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
            }
        }
        return 0;
    }

    public short pushNotify(String in_strDID, String strType, String channel) {
        if (in_strDID.startsWith("p6s---")) {
            return 0;
        } else {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("message_type", strType);
                // The sub-channel fields are added only for a non-empty channel. In that case
                // "support_subchannel" is always "1" alongside the given channel.
                if (!TextUtils.isEmpty(channel)) {
                    json.accumulate("support_subchannel", "1");
                    json.accumulate("channel", channel);
                }
                String jsonData = json.toString();
                return P2PNewDev.getInstance().sendCommand(
                        in_strDID, 21,
                        jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
            } catch (Exception ex) {
                ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
            }
        }
        return 0;
    }

    /**
     * modify pwd
     *
     * @param in_strDID
     * @param in_strName
     * @param in_strOldPass
     * @param in_strNewPass
     */
    public short modifyPwd(String in_strDID, String in_strName, String in_strOldPass, String in_strNewPass) {
        // Unlike verification, the DID is used as given, not upper-cased. The "did:name:oldpass"
        // string is Base64-encoded, not hashed.
        final StringBuffer tmp_auth = new StringBuffer();
        tmp_auth.append(in_strDID);
        tmp_auth.append(":");
        tmp_auth.append(in_strName);
        tmp_auth.append(":");
        tmp_auth.append(in_strOldPass);

        // Android's Base64.DEFAULT wraps long output and ends it with a line break. The device
        // therefore gets these values exactly as the platform encoder produces them.
        String tmp_strAuth = Base64.encodeToString(tmp_auth.toString().getBytes(), Base64.DEFAULT);

        // The same encoded value goes into both new_password and confirm_password, so the device
        // always sees them match.
        String newpwd = Base64.encodeToString(in_strNewPass.getBytes(), Base64.DEFAULT);

        JSONObject json = new JSONObject();
        try {
            json.accumulate("username", in_strName);
            json.accumulate("auth", tmp_strAuth);
            json.accumulate("new_password", newpwd);
            json.accumulate("confirm_password", newpwd);
            String jsonData = json.toString();
            return P2PNewDev.getInstance().sendCommand(
                    in_strDID, 12,
                    jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
        } catch (Exception ex) {
            ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
        }

        return 0;
    }

    /**
     * modify pwd by token
     *
     * @param in_strDID
     * @param in_strName token
     * @param in_strNewPass
     */
    public short modifyPwdByToken(String in_strDID, String in_strName, String in_strNewPass) {

        // The second parameter is sent as "token", and the new password is Base64-encoded as in
        // modifyPwd. Sent as command 22.
        String newpwd = Base64.encodeToString(in_strNewPass.getBytes(), Base64.DEFAULT);

        JSONObject json = new JSONObject();
        try {
            json.accumulate("token", in_strName);
            json.accumulate("new_password", newpwd);
            json.accumulate("confirm_password", newpwd);
            String jsonData = json.toString();
            return P2PNewDev.getInstance().sendCommand(
                    in_strDID, 22,
                    jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
        } catch (Exception ex) {
            ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
        }

        return 0;
    }

    /**
     * get Ip Camera Hardware
     *
     * @param in_strDID
     */
    public short getDeviceInfo(String in_strDID) {
        // Protocol devices answer through P2PNewDevProtocol and this returns 0. Other devices get
        // an empty JSON object as command 200, and the reply goes to retDeviceInfo.
        if (in_strDID.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().getDeviceInfo(in_strDID);
        } else {
            JSONObject json = new JSONObject();
            String jsonData = json.toString();
            return P2PNewDev.getInstance().sendCommand(
                    in_strDID, 200,
                    jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
        }
        return 0;
    }

    /**
     * get Ip Camera Function
     *
     * @param in_strDID
     */
    public short getDeviceCap(String in_strDID) {
        if (in_strDID.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().getDeviceCap(in_strDID);
        } else {
            JSONObject json = new JSONObject();
            String jsonData = json.toString();
            return P2PNewDev.getInstance().sendCommand(
                    in_strDID, 201,
                    jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
        }
        return 0;
    }

    /**
     * Delegates directly; the rate is whatever P2PNewDev has recorded for this DID and channel.
     */
    public int getCodeRateByChannel(String did, int channel) {
        return P2PNewDev.getInstance().getCodeRate(did, channel);
    }

    /**
     * open video stream
     *
     * @param in_strDID
     */
    public synchronized short openVideoStream(String in_strDID, String in_iChannel, String in_iQuality, String force) {
        // Synchronized on this instance together with closeVideoStream and getDeviceImageQuality,
        // so these stream commands never build and send at the same time.
        if (!in_strDID.startsWith("p6s---")) {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("channel", in_iChannel);
                json.accumulate("quality", in_iQuality);
                // "force" is sent only when the caller passes it; a null value leaves the key out.
                if (null != force) {
                    json.accumulate("force", force);
                }
                String jsonData = json.toString();
                // The channel is also passed as the extra argument, so P2PNewDev gets the channel
                // of this command (100) alongside the payload.
                return P2PNewDev.getInstance().sendCommand(
                        in_strDID, 100,
                        jsonData.getBytes(), jsonData.getBytes().length, new String[]{in_iChannel});
            } catch (Exception ex) {
                ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
            }
        } else {
            P2PNewDevProtocol.getInstance().openVideoStream(in_strDID, in_iChannel, in_iQuality);
        }
        return 0;
    }

    /**
     * Mirrors openVideoStream with command 101, again passing the channel as the extra argument.
     */
    public synchronized short closeVideoStream(String in_strDID, String in_iChannel) {
        if (!in_strDID.startsWith("p6s---")) {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("channel", in_iChannel);

                String jsonData = json.toString();
                return P2PNewDev.getInstance().sendCommand(
                        in_strDID, 101,
                        jsonData.getBytes(), jsonData.getBytes().length, new String[]{in_iChannel});
            } catch (Exception ex) {
                ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
            }
        } else {
            P2PNewDevProtocol.getInstance().closeVideoStream(in_strDID, in_iChannel);
        }
        return 0;
    }

    /**
     * For protocol devices audio playback starts locally and 0 is returned. Other devices get
     * command 102 with the channel.
     */
    public short openAudioStream(String in_strDID, String iChannel) {
        if (!in_strDID.startsWith("p6s---")) {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("channel", iChannel);

                String jsonData = json.toString();
                return P2PNewDev.getInstance().sendCommand(
                        in_strDID, 102,
                        jsonData.getBytes(), jsonData.getBytes().length, new String[]{iChannel});
            } catch (Exception ex) {
                ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
            }
        } else {
            P2PNewDevProtocol.getInstance().startAudioPlayback(in_strDID, iChannel);
        }
        return 0;
    }

    public short closeAudioStream(String in_strDID, String iChannel) {
        if (!in_strDID.startsWith("p6s---")) {
            try {
                // If this channel held the audio limit, the limit is cleared to -1 so no other
                // channel stays muted. A channel string that is not a number skips this step
                // silently.
                int channel = Integer.parseInt(iChannel);
                if (channel == P2PNewDev.getInstance().getAudioLimitChannel()) {
                    P2PNewDev.getInstance().setAudioLimitChannel(-1);
                }
            } catch (Exception e) {
            }

            JSONObject json = new JSONObject();
            try {
                json.accumulate("channel", iChannel);

                String jsonData = json.toString();
                // The local frame buffer is cleared before command 103 is sent, so buffered audio
                // stops along with the stream request.
                this.clearAudioData(in_strDID);
                return P2PNewDev.getInstance().sendCommand(
                        in_strDID, 103,
                        jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
            } catch (Exception ex) {
                ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
            }
        } else {
            P2PNewDevProtocol.getInstance().clearAudioQueue(in_strDID, iChannel);
        }
        return 0;
    }

    /**
     * Only P2PNewDev devices can register; an empty DID is ignored.
     */
    public void regStreamOfflineListener(String did, P2POfflineListener offlineListener) {
        if (!TextUtils.isEmpty(did)) {
            P2PNewDev.getInstance().registerOfflineListener(did, offlineListener);
        }
    }


    /**
     * The DID is not used: this always stops P2PNewDev's shared frame buffer.
     */
    public void clearAudioData(String in_strDID) {
        P2PNewDev.getInstance().stopFrameBuffer();
    }

    public static void receiveCommand(String in_strDID, byte[] in_pData) {
        // A packet needs at least a 16-byte header; anything shorter or null is dropped without a
        // callback.
        if (in_pData == null || in_pData.length < 16) {
            return;
        }
        // Header layout: system code in bytes 0 to 3, command code in bytes 4 and 5, body length
        // in bytes 12 to 15. receiveCmd also reads a sequence number from bytes 6 and 7.
        int iSysCode = PublicFunction.getLong(in_pData, 0, 3);
        int iCmdCode = PublicFunction.getLong(in_pData, 4, 5);
        int iCmdLength = PublicFunction.getLong(in_pData, 12, 15);

        // The length must be positive and fit after the header. A 100-byte packet allows lengths 1
        // to 84, and anything outside that is dropped.
        if (iCmdLength <= 0 || iCmdLength > in_pData.length - 16) {
            return;
        }

        String tmp_strResult = null;
        try {
            // The body is decoded as UTF-8. Binary replies such as snapshots or images are also
            // passed on as raw bytes, so receiveCmd can cut them out of the packet.
            tmp_strResult = new String(in_pData, 16, iCmdLength, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            ByteUtils.log(Log.ERROR, TAG, e.toString());
            return;
        }
        receiveCmd(in_strDID, iSysCode, iCmdCode, iCmdLength, tmp_strResult, in_pData);
    }

    /**
     * Can be called directly with a pre-parsed result, as receiveCommand does. byteDatas may be
     * null; then the sequence number reads from an all-zero buffer and the binary cases return
     * early.
     */
    public static void receiveCmd(String in_strDID, int iSysCode, int iCmdCode, int iCmdLength, String tmp_strResult, byte[] byteDatas) {

        if (tmp_strResult != null) {
            LogUtil.info("receiveCmd", "did:" + in_strDID + "iCmdCode:" + iCmdCode + "string:" + tmp_strResult);
        }
        // Nothing is dispatched while mSettingListener is null, and only packets whose system code
        // equals -16776797 are handled.
        if (null != mSettingListener) {
            if (-16776797 == iSysCode) {
                // Bytes 6 and 7 hold the request's sequence number, which every callback gets so
                // the caller can match replies to the numbers sendCommand returned. A packet
                // shorter than 8 bytes leaves the buffer zeroed.
                byte[] snByte = new byte[2];
                if (byteDatas != null && byteDatas.length >= 8)
                    System.arraycopy(byteDatas, 6, snByte, 0, snByte.length);
                short sn = ByteUtils.toShort(snByte);
                switch (iCmdCode) {

                    case 0:
                        mSettingListener.retTooManyClient(in_strDID, tmp_strResult, sn);
                        break;
                    case 11:
                        LogUtil.error("WifiAdd", "Core V1鉴权返回 tmp_strResult: " + tmp_strResult);
                        // A command 11 reply with the connection-limit text goes to
                        // retTooManyClient instead of retAuth.
                        if (null != tmp_strResult && tmp_strResult.contains("Too many client connections")) {
                            mSettingListener.retTooManyClient(in_strDID, tmp_strResult, sn);
                        } else {
                            mSettingListener.retAuth(in_strDID, tmp_strResult, sn);
                        }

                        break;
                    case 20:
                        LogUtil.error("WifiAdd", "Core V2鉴权返回 tmp_strResult: " + tmp_strResult);
                        mSettingListener.retAuthV2(in_strDID, tmp_strResult, sn);
                        break;
                    case 200:
                        mSettingListener.retDeviceInfo(in_strDID, tmp_strResult, sn);
                        break;
                    case 201:
                        mSettingListener.retDeviceCap(in_strDID, tmp_strResult, sn);
                        break;
                    case 21:
                        mSettingListener.retMsgNotify(in_strDID, tmp_strResult, sn);
                        break;
                    case 12:
                        mSettingListener.retModifyPwd(in_strDID, tmp_strResult, sn);
                        break;
                    case 22:
                        mSettingListener.retModifyPwdByToken(in_strDID, tmp_strResult, sn);
                        break;
                    case 202:
                        mSettingListener.retGetDeviceTime(in_strDID, tmp_strResult, sn);
                        break;
                    case 203:
                        mSettingListener.retSetDeviceTime(in_strDID, tmp_strResult, sn);
                        break;
                    case 205:
                        mSettingListener.retSetDeviceQuality(in_strDID, tmp_strResult, sn);
                        break;
                    case 204:
                        mSettingListener.retGetDeviceQuality(in_strDID, tmp_strResult, sn);
                        break;
                    case 100:
                        mSettingListener.retOpenStream(in_strDID, tmp_strResult, sn);
                        break;
                    case 101:
                        mSettingListener.retCloseStream(in_strDID, tmp_strResult, sn);
                        break;
                    case 102:
                        mSettingListener.retAudioStart(in_strDID, tmp_strResult, sn);
                        break;
                    case 103:
                        mSettingListener.retAudioStop(in_strDID, tmp_strResult, sn);
                        break;
                    case 107:
                        mSettingListener.retStartDownload(in_strDID, tmp_strResult, sn);
                        break;
                    case 108:
                        mSettingListener.retDownload(in_strDID, tmp_strResult, sn);
                        break;
                    case 109:
                        mSettingListener.retStopDownload(in_strDID, tmp_strResult, sn);
                        break;

                    case 300:
                        mSettingListener.retPTZCap(in_strDID, tmp_strResult, sn);
                        break;
                    case 301:
                        mSettingListener.retPTZNormal(in_strDID, tmp_strResult, sn);
                        break;
                    case 302:
                        mSettingListener.retPTZPreset(in_strDID, tmp_strResult, sn);
                        break;
                    case 303:
                        mSettingListener.retPTZTrack(in_strDID, tmp_strResult, sn);
                        break;
                    case 400:
                        mSettingListener.retGetRecordInfoByMonth(in_strDID, tmp_strResult, sn);
                        break;
                    case 401:
                        // By-day record replies do not go to mSettingListener's own method
                        // directly. Instead they look up the per-request listener stored by
                        // getRecordInfoByDay.
                        ConcurrentHashMap<String, DevRetCallback.GetRecordInfoByDayListener> getRecordInfoByDayListenerMap = DevicesManage.getRecordInfoByDayListenerMap;
                        if (getRecordInfoByDayListenerMap != null) {
                            try {
                                Iterator<Map.Entry<String, DevRetCallback.GetRecordInfoByDayListener>> iterator = getRecordInfoByDayListenerMap.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<String, DevRetCallback.GetRecordInfoByDayListener> next = iterator.next();
                                    String key = next.getKey();
                                    // Keys are "did_channel_sn", so a suffix of "_" plus the
                                    // sequence number selects the request; for sn 7, "CAM1_0_7"
                                    // matches but "CAM1_0_17" does not. The first match is called
                                    // and removed, so each listener fires at most once.
                                    if (key.endsWith("_" + sn)) {
                                        mSettingListener.retGetRecordinfoByDay(in_strDID, tmp_strResult, next.getValue());
                                        getRecordInfoByDayListenerMap.remove(key);
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case 402:
                        mSettingListener.retPlaybackStart(in_strDID, tmp_strResult, sn);
                        break;
                    case 409:
                        mSettingListener.retPlaybackInsert(in_strDID, tmp_strResult, sn);
                        break;
                    case 403:
                        mSettingListener.retPlaybackSpeed(in_strDID, tmp_strResult, sn);
                        break;
                    case 404:
                        mSettingListener.retPlaybackManageChannel(in_strDID, tmp_strResult, sn);
                        break;
                    case 410:
                        mSettingListener.retPlaybackRemove(in_strDID, tmp_strResult, sn);
                        break;
                    case 405:
                        mSettingListener.retPlaybackSeek(in_strDID, tmp_strResult, sn);
                        break;
                    case 406:
                        mSettingListener.retPlaybackClose(in_strDID, tmp_strResult, sn);
                        break;
                    case 407:
                        mSettingListener.retPlaybackPause(in_strDID, tmp_strResult, sn);
                        break;
                    case 412:
                        mSettingListener.retPlaybackCtl(in_strDID, tmp_strResult, sn);
                        break;
                    case 500:
                        // Snapshot replies are binary: the check keeps the copy inside the packet
                        // before the image bytes after the 16-byte header are copied out.
                        if (byteDatas == null || iCmdLength < 0 || iCmdLength > byteDatas.length - 16) {
                            break;
                        }
                        byte[] dst = new byte[iCmdLength];
                        System.arraycopy(byteDatas, 16, dst, 0, iCmdLength);

                        mSettingListener.retSnapshot(in_strDID, dst, sn);
                        break;
                    case 218:
                        mSettingListener.getCodecCfg(in_strDID, tmp_strResult, sn);
                        break;
                    case 219:
                        mSettingListener.setCodecCfg(in_strDID, tmp_strResult, sn);
                        break;
                    case 216:
                        mSettingListener.getDST(in_strDID, tmp_strResult, sn);
                        break;
                    case 217:
                        mSettingListener.setDST(in_strDID, tmp_strResult, sn);
                        break;
                    case 210:
                        mSettingListener.getMirrorMode(in_strDID, tmp_strResult, sn);
                        break;
                    case 211:
                        mSettingListener.setMirrorMode(in_strDID, tmp_strResult, sn);
                        break;
                    case 212:
                        mSettingListener.getEmailSetting(in_strDID, tmp_strResult, sn);
                        break;
                    case 213:
                        mSettingListener.setEmailSetting(in_strDID, tmp_strResult, sn);
                        break;
                    case 702:
                        mSettingListener.enterAPMode(in_strDID, tmp_strResult, sn);
                        break;
                    case 703:
                        mSettingListener.getNetcfg(in_strDID, tmp_strResult, sn);
                        break;
                    case 704:
                        mSettingListener.setNetcfg(in_strDID, tmp_strResult, sn);
                        break;
                    case 700:
                        mSettingListener.getWifiInfo(in_strDID, tmp_strResult, sn);
                        break;
                    case 705:
                        mSettingListener.getAPList(in_strDID, tmp_strResult, sn);
                        break;
                    case 701:
                        mSettingListener.setWifiInfo(in_strDID, tmp_strResult, sn);
                        break;
                    case 707:
                        mSettingListener.setWifiInfoV2(in_strDID, tmp_strResult, sn);
                        break;
                    case 501:
                        mSettingListener.remoteReboot(in_strDID, tmp_strResult, sn);
                        break;
                    case 502:
                        mSettingListener.getNetcardInfo(in_strDID, tmp_strResult, sn);
                        break;
                    case 214:
                        mSettingListener.getMotion(in_strDID, tmp_strResult, sn);
                        break;
                    case 215:
                        mSettingListener.setMotion(in_strDID, tmp_strResult, sn);
                        break;
                    case 220:
                        mSettingListener.getOSD(in_strDID, tmp_strResult, sn);
                        break;
                    case 221:
                        mSettingListener.setOSD(in_strDID, tmp_strResult, sn);
                        break;
                    case 600:
                        mSettingListener.retGetSDcardInfo(in_strDID, tmp_strResult, sn);
                        break;
                    case 601:
                        mSettingListener.retFormatSDcard(in_strDID, tmp_strResult, sn);
                        break;
                    case 602:
                        mSettingListener.retGetSDcardFormattingProcess(in_strDID, tmp_strResult, sn);
                        break;
                    case 206:
                        mSettingListener.retGetRecordSchedule(in_strDID, tmp_strResult, sn);
                        break;
                    case 207:
                        mSettingListener.retSetRecordSchedule(in_strDID, tmp_strResult, sn);
                        break;
                    case 802:
                        mSettingListener.retEventSub(in_strDID, tmp_strResult, sn);
                        break;
                    case 803:
                        mSettingListener.retEventUnSub(in_strDID, tmp_strResult, sn);
                        break;
                    case 208:
                        mSettingListener.retGetIRcutSetting(in_strDID, tmp_strResult, sn);
                        break;
                    case 209:
                        mSettingListener.retSetIRcutSetting(in_strDID, tmp_strResult, sn);
                        break;
                    case 13:
                        mSettingListener.retGetFirewareDescList(in_strDID, tmp_strResult, sn);
                        break;
                    case 14:
                        mSettingListener.startUpgrade(in_strDID, tmp_strResult, sn);
                        break;
                    case 15:
                        mSettingListener.stopUpgrade(in_strDID, tmp_strResult, sn);
                        break;
                    case 16:
                        mSettingListener.getUpgradeStatus(in_strDID, tmp_strResult, sn);
                        break;
                    case 17:
                        mSettingListener.resumeFactory(in_strDID, tmp_strResult, sn);
                        break;
                    case 903:
                        mSettingListener.setDeviceUpdate(in_strDID, tmp_strResult, sn);
                        break;
                    case 104:
                        mSettingListener.startTalk(in_strDID, tmp_strResult, sn);
                        break;
                    case 105:
                        mSettingListener.speak(in_strDID, tmp_strResult, sn);
                        break;
                    case 106:
                        mSettingListener.stopTalk(in_strDID, tmp_strResult, sn);
                        break;
                    case 905:
                        mSettingListener.getLight(in_strDID, tmp_strResult, sn);
                        break;
                    case 906:
                        mSettingListener.setLight(in_strDID, tmp_strResult, sn);
                        break;
                    case 902:
                        // Replies of 3000 bytes or less always go to getSetConfigByHttp. Longer
                        // ones are sorted into JPEG image, markup text or other data.
                        if (iCmdLength > 3000) {
                            boolean isImage = false;
                            // The HTTP header ends at the first blank line. Only that header is
                            // searched for the JPEG content type, so image bytes in the body
                            // cannot match.
                            int first = tmp_strResult.indexOf("\r\n\r\n");
                            if (first != -1) {
                                String httpHead = tmp_strResult.substring(0, first);
                                if (httpHead.contains("image/jpeg")) {
                                    isImage = true;
                                }
                                LogUtil.error("core_", "image head:" + httpHead);
                            }
                            if (isImage) {
                                String tmpLen = "Content-Length:";
                                int lenStart = tmp_strResult.indexOf(tmpLen);
                                // Content-Length is read from its header line up to the next line
                                // break. If it is missing, unterminated or not a number, the reply
                                // is dropped without a callback.
                                int lenEnd = lenStart < 0 ? -1 : tmp_strResult.indexOf("\r\n", lenStart + tmpLen.length());
                                if (lenEnd < 0) {
                                    return;
                                }
                                String dataLength = tmp_strResult.substring(lenStart + tmpLen.length(), lenEnd);
                                int imageLength;
                                try {
                                    imageLength = Integer.parseInt(dataLength.trim());
                                } catch (NumberFormatException e) {
                                    return;
                                }
                                // The image is taken to be the tail of the body. With a body of
                                // 5000 bytes and a Content-Length of 4800, the offset is 5000 -
                                // 4800 + 16 = 216, so the image spans packet bytes 216 to 5015.
                                int offset = iCmdLength - imageLength + 16;
                                // Rejects offsets and lengths that would read outside the packet
                                // before the listener gets the raw buffer with offset and length.
                                if (offset < 0 || imageLength < 0 || byteDatas == null
                                        || imageLength > byteDatas.length - offset) {
                                    return;
                                }
                                LogUtil.info("core", "image" + byteDatas.length);
                                mSettingListener.getScreenShotByHttp(in_strDID, byteDatas, offset, imageLength, sn);
                            } else if (tmp_strResult.contains("<") && tmp_strResult.contains(">")) {
                                //文本数据
                                LogUtil.info("core", "text" + byteDatas.length);
                                // A long reply that is not an image but contains angle brackets is
                                // treated as markup text and passed on whole.
                                mSettingListener.getSetConfigByHttp(in_strDID, tmp_strResult, sn);
                            } else {
                                LogUtil.info("core", "其他数据，暂不处理" + byteDatas.length);
                            }
                        } else {
                            // Short replies skip the image check entirely.
                            mSettingListener.getSetConfigByHttp(in_strDID, tmp_strResult, sn);
                        }
                        break;
                    // Code 804 replies are accepted and ignored.
                    case 804:
                        break;
                    case 304:
                        mSettingListener.retPTZCruise(in_strDID, tmp_strResult, sn);
                        break;
                    case 900:
                        mSettingListener.getVencPrompt(in_strDID, tmp_strResult, sn);
                        break;
                    case 901:
                        mSettingListener.setVencPrompt(in_strDID, tmp_strResult, sn);
                        break;
                    case 1102:
                        mSettingListener.getDetectedDeviceList(in_strDID, tmp_strResult, sn);
                        break;
                    case 1100:
                        mSettingListener.getChannelList(in_strDID, tmp_strResult, sn);
                        break;
                    case 1104:
                        mSettingListener.getChanelStatusList(in_strDID, tmp_strResult, sn);
                        break;
                    case 1101:
                        mSettingListener.setChannelList(in_strDID, tmp_strResult, sn);
                        break;
                    case 805:
                        mSettingListener.retClientStreamList(in_strDID, tmp_strResult, sn);
                        break;
                    case 800:
                        mSettingListener.message(in_strDID, tmp_strResult, sn);

                        // Besides the normal message callback, a message containing
                        // "devicegotosleep" also triggers the low-power sleep listener, if one is
                        // set.
                        if (!TextUtils.isEmpty(tmp_strResult) && tmp_strResult.contains("devicegotosleep") && sleepListener != null) {
                            sleepListener.onSleep();
                        }
                        break;
                    default:
                        break;

                }
            }
        }
    }

    /**
     * Sends an empty JSON object as command 202; the reply goes to retGetDeviceTime. It is not
     * routed for protocol devices.
     */
    public short getDeviceSysTime(String did) {
        JSONObject json = new JSONObject();

        return P2PNewDev.getInstance().sendCommand(
                did, 202,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short setDeviceSysTime(String did, Calendar calendar) {
        JSONObject json = new JSONObject();
        if (calendar != null) {
            try {
                int year = calendar.get(Calendar.YEAR);
                // Calendar months count from 0, so 1 is added: a January date sends "1".
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int min = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);

                TimeZone tz = calendar.getTimeZone();
                // The offset comes from the zone's raw offset in seconds and leaves daylight
                // saving out, so UTC+8 sends "28800". All fields go as strings. A null calendar
                // sends an empty object.
                int offset = tz.getRawOffset() / 1000;
                json.accumulate("year", Integer.toString(year));
                json.accumulate("month", Integer.toString(month));
                json.accumulate("day", Integer.toString(day));
                json.accumulate("hour", Integer.toString(hour));
                json.accumulate("minute", Integer.toString(min));
                json.accumulate("second", Integer.toString(second));
                json.accumulate("tz_offset", Integer.toString(offset));
            } catch (Exception ex) {
                ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
            }
        }
        return P2PNewDev.getInstance().sendCommand(
                did, 203,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    /**
     * Synchronized with the open and close stream methods. Command 204 asks for the quality of one
     * channel.
     */
    public synchronized short getDeviceImageQuality(String did, String ichannel) {
        if (!did.startsWith("p6s---")) {
            JSONObject json = new JSONObject();

            try {
                json.accumulate("channel", ichannel);
                String jsonData = json.toString();
                return P2PNewDev.getInstance().sendCommand(
                        did, 204,
                        jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
            } catch (Exception ex) {
                ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
            }
        } else {
            P2PNewDevProtocol.getInstance().getDeviceImageQuality(did, ichannel);
        }
        return 0;
    }

    /**
     * For protocol devices the value must be a whole number, since it is parsed with
     * Integer.parseInt.
     */
    public short setDeviceImageQuality(String did, int ichannel, String jsonData) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().setDeviceImageQuality(did, Integer.toString(ichannel), Integer.parseInt(jsonData));
        } else {
            // Only a one-character quality value is sent, wrapped as video codec "h264" with an
            // empty audio object and the channel as a string. Any other length sends nothing and
            // returns 0.
            if (jsonData.length() == 1) {
                JSONObject json = new JSONObject();
                try {
                    JSONObject video = new JSONObject();
                    video.accumulate("codec", "h264");
                    video.accumulate("quality", jsonData);

                    JSONObject audio = new JSONObject();
                    json.accumulate("audio", audio);
                    json.accumulate("video", video);
                    json.accumulate("channel", Integer.toString(ichannel));
                    String sendCommand = json.toString();

                    return P2PNewDev.getInstance().sendCommand(
                            did, 205,
                            sendCommand.getBytes(), sendCommand.getBytes().length,
                            DEFAULT_STRING);
                } catch (Exception ex) {
                    ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
                }
            }
        }
        return 0;
    }

    /**
     * Command 300 asks one channel for its PTZ capabilities; it is not routed for protocol
     * devices.
     */
    public short ptzCap(String did, String channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception ex) {
            ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
        }

        return P2PNewDev.getInstance().sendCommand(
                did, 300,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    /**
     * Unlike ptzControl, this routes protocol devices to controlPtz and leaves "action" out when
     * it is null.
     */
    public short ptzNormal(String did, String channel, String cmd,
                           String speed, String lasttime, String action) {
        if (!did.startsWith("p6s---")) {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("channel", channel);
                json.accumulate("cmd", cmd);
                json.accumulate("speed", speed);
                json.accumulate("lasttime", lasttime);
                if (null != action) {
                    json.accumulate("action", action);
                }
                String jsonData = json.toString();
                return P2PNewDev.getInstance().sendCommand(
                        did, 301,
                        jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
            } catch (Exception ex) {
                ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
            }
        } else {
            P2PNewDevProtocol.getInstance().controlPtz(did, channel, cmd, speed, lasttime, action);
        }
        return 0;
    }

    /**
     * Always sends command 301 through P2PNewDev with all five fields, without checking the DID
     * prefix.
     */
    public short ptzControl(String did, String channel, String cmd,
                            String speed, String lasttime, String action) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("cmd", cmd);
            json.accumulate("speed", speed);
            json.accumulate("lasttime", lasttime);
            json.accumulate("action", action);
        } catch (Exception ex) {
            ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
        }
        return P2PNewDev.getInstance().sendCommand(
                did, 301,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    /**
     * Presets and tracks use the same channel, cmd and id shape, as commands 302 and 303.
     */
    public short ptzPreset(String did, String channel, String cmd, String id) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("cmd", cmd);
            json.accumulate("id", id);
        } catch (Exception ex) {
            ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
        }

        return P2PNewDev.getInstance().sendCommand(
                did, 302,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short ptzTrack(String did, String channel, String cmd, String id) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("cmd", cmd);
            json.accumulate("id", id);
        } catch (Exception ex) {
            ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
        }

        return P2PNewDev.getInstance().sendCommand(
                did, 303,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    /**
     * Command 304 always carries channel, cmd and cruise ID. Preset, speed and duration are added
     * only when non-null and non-empty, so the device never gets empty strings for them.
     */
    public short ptzCruise(String did, String channel, String cmd, String cruiseId, String presetId,
                           String speed, String lasttime) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("cmd", cmd);
            json.accumulate("cruise_id", cruiseId);
            if (null != presetId && !"".equals(presetId)) {
                json.accumulate("preset_id", presetId);
            }
            if (null != speed && !"".equals(speed)) {
                json.accumulate("speed", speed);
            }
            if (null != lasttime && !"".equals(lasttime)) {
                json.accumulate("lasttime", lasttime);
            }

        } catch (Exception ex) {
            ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
        }

        return P2PNewDev.getInstance().sendCommand(
                did, 304,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }


    /**
     * Requests one month of recordings for a single channel as command 400; the reply goes to
     * retGetRecordInfoByMonth.
     */
    public short getRecordinfoByMonth(String did, int channel, int size, String recordType, String year, String month) {
        if (!did.startsWith("p6s---")) {
            JSONObject json = new JSONObject();
            int tmpChannel = channel, tmpSize = size;
            try {
                // Channels below 32 go in a mask of at most 32 characters: channel 3 with size 8
                // gives "00010000". Sizes above 32 are cut to 32 here.
                if (channel < 32) {
                    if (size > 32) {
                        tmpSize = 32;
                    }
                    json.accumulate("channel", makeNeedQueryChannel(tmpChannel, tmpSize));
                } else {
                    //先查低32路
                    json.accumulate("channel", "00000000000000000000000000000000");

                    // For channel 32 and up, the low mask is all zeros and the high mask covers
                    // the remaining size - 32 channels. Channel 35 with size 64 gives a
                    // 32-character high mask with '1' at index 3.
                    tmpChannel = channel % 32;
                    tmpSize = size - 32;
                    json.accumulate("high_channel", makeNeedQueryChannel(tmpChannel, tmpSize));
                }

                json.accumulate("record_type", recordType);
                json.accumulate("year", year);
                json.accumulate("month", month);
                String jsonData = json.toString();
                return P2PNewDev.getInstance().sendCommand(
                        did, 400,
                        jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
            } catch (Exception ex) {
                ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
            }
        } else {
            // Protocol devices are always asked for "all" channels, so channel and size are not
            // used on this path.
            P2PNewDevProtocol.getInstance().getRecordInfoByMonth(did, "all", recordType, year, month);
        }
        return 0;
    }

    public short getRecordInfoByDay(String did, int channel, int size, String recordType, String year, String month, String day, DevRetCallback.GetRecordInfoByDayListener getRecordInfoByDayListener) {
        // Creates the shared listener map on first use; receiveCmd looks listeners up in it.
        if (getRecordInfoByDayListenerMap == null) {
            getRecordInfoByDayListenerMap = new ConcurrentHashMap<>();
        }
        if (!did.startsWith("p6s---")) {
            JSONObject json = new JSONObject();
            int tmpChannel = channel, tmpSize = size;
            try {
                if (channel < 32) {
                    if (size > 32) {
                        tmpSize = 32;
                    }
                    json.accumulate("channel", makeNeedQueryChannel(tmpChannel, tmpSize));
                } else {
                    //先查低32路
                    json.accumulate("channel", "00000000000000000000000000000000");

                    tmpChannel = channel % 32;
                    tmpSize = size - 32;
                    json.accumulate("high_channel", makeNeedQueryChannel(tmpChannel, tmpSize));
                }

                json.accumulate("record_type", recordType);
                json.accumulate("year", year);
                json.accumulate("month", month);
                json.accumulate("day", day);

                String jsonData = json.toString();
                // The return value of sendCommand serves as the request's sequence number. Only a
                // positive value is registered, since receiveCmd can only match listeners by that
                // number.
                short sn = P2PNewDev.getInstance().sendCommand(did, 401, jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
                if (sn > 0) {
                    getRecordInfoByDayListenerMap.put(did + "_" + channel + "_" + sn, getRecordInfoByDayListener);
                }
                return sn;
            } catch (Exception e) {
                ByteUtils.log(Log.ERROR, TAG, e.toString(), e);
            }
        } else {
            // Protocol devices get the listener directly, with the full mask and without splitting
            // at 32 channels.
            P2PNewDevProtocol.getInstance().getRecordInfoByDay(did, makeNeedQueryChannel(channel, size), recordType, year, month, day, getRecordInfoByDayListener);
        }
        // -8 is returned when the JSON could not be built and on the protocol path; the caller
        // gets no sequence number in either case.
        return -8;
    }

    public short getRecordInfoByDayWithTime(String did, int channel, int size, String recordType, String year, String month, String day, String startTime, String endTime, DevRetCallback.GetRecordInfoByDayListener getRecordInfoByDayListener) {
        if (getRecordInfoByDayListenerMap == null) {
            getRecordInfoByDayListenerMap = new ConcurrentHashMap<>();
        }
        if (!did.startsWith("p6s---")) {
            JSONObject json = new JSONObject();
            int tmpChannel = channel, tmpSize = size;
            try {
                if (channel < 32) {
                    if (size > 32) {
                        tmpSize = 32;
                    }
                    json.accumulate("channel", makeNeedQueryChannel(tmpChannel, tmpSize));
                } else {
                    //先查低32路
                    json.accumulate("channel", "00000000000000000000000000000000");

                    tmpChannel = channel % 32;
                    tmpSize = size - 32;
                    json.accumulate("high_channel", makeNeedQueryChannel(tmpChannel, tmpSize));
                }

                json.accumulate("record_type", recordType);
                json.accumulate("year", year);
                json.accumulate("month", month);
                json.accumulate("day", day);


                // The start and end arguments are whole hours: the window runs from the start hour
                // at 00:00 to the end hour at 59:59. Start "8" and end "10" cover 08:00:00 to
                // 10:59:59.
                json.accumulate("beginHour", startTime);
                json.accumulate("beginMin", "0");
                json.accumulate("beginSec", "0");
                json.accumulate("endHour", endTime);
                json.accumulate("endMin", "59");
                json.accumulate("endSec", "59");


                String jsonData = json.toString();
                short sn = P2PNewDev.getInstance().sendCommand(did, 401, jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
                if (sn > 0) {
                    getRecordInfoByDayListenerMap.put(did + "_" + channel + "_" + sn, getRecordInfoByDayListener);
                }
                return sn;
            } catch (Exception e) {
                ByteUtils.log(Log.ERROR, TAG, e.toString(), e);
            }
        } else {
            P2PNewDevProtocol.getInstance().getRecordInfoByDay(did, makeNeedQueryChannel(channel, size), recordType, year, month, day, getRecordInfoByDayListener);
        }
        return -8;
    }

    public short playbackStart(String did, int channel, int size, String recordType,
                               String startTime, String endTime, String cmd) {
        if (did.startsWith("p6s---")) {
            // On the protocol path only "main" selects stream type 0; anything else, including
            // null, selects 1.
            int streamType = 1;
            if (null != cmd && "main".equals(cmd)) {
                streamType = 0;
            }
            P2PNewDevProtocol.getInstance().playbackStart(did, makeNeedQueryChannel(channel, size),
                    recordType, startTime, endTime, channel, streamType);
        } else {
            JSONObject json = new JSONObject();
            int tmpChannel = channel, tmpSize = size;
            try {
                if (channel < 32) {
                    if (size > 32) {
                        tmpSize = 32;
                    }
                    json.accumulate("channel", makeNeedQueryChannel(tmpChannel, tmpSize));
                } else {
                    //先查低32路
                    json.accumulate("channel", "00000000000000000000000000000000");

                    tmpChannel = channel % 32;
                    tmpSize = size - 32;
                    json.accumulate("high_channel", makeNeedQueryChannel(tmpChannel, tmpSize));
                }

                json.accumulate("record_type", recordType);
                json.accumulate("start_time", startTime);
                json.accumulate("end_time", endTime);
                // "which_stream" is sent only when cmd is non-empty, so the device picks its own
                // default otherwise.
                if (null != cmd && cmd.length() > 0) {
                    json.accumulate("which_stream", cmd);
                }
                LogUtil.error("back_", "json:" + json.toString());
            } catch (Exception e) {
                ByteUtils.log(Log.ERROR, TAG, e.toString(), e);
            }

            // The command is sent even if building the JSON failed part-way; the payload then
            // lacks the fields after the failure. The channel goes as the extra argument.
            String jsonData = json.toString();
            return P2PNewDev.getInstance().sendCommand(
                    did, 402,
                    jsonData.getBytes(), jsonData.getBytes().length, new String[]{Integer.toString(channel)});
        }
        return 0;
    }

    /**
     * 多通道回放命令(mask)
     *
     * @param did          通道did
     * @param channelArray 通道号数组
     * @param size         机器支持通道数
     * @param recordType   回放类型
     * @param startTime    开始时间
     * @param endTime      结束时间
     */
    public short tfMultiPlaybackStart(String did, int[] channelArray, int size, String recordType,
                                      String startTime, String endTime) {
        JSONObject json = new JSONObject();
        StringBuffer sbNormal = new StringBuffer();
        StringBuffer sbHigh = new StringBuffer();
        try {
            boolean hasHigh = false;
            // A single channel above 31 switches to the split low-and-high mask layout for the
            // whole request.
            for (int i = 0; i < channelArray.length; i++) {
                if (channelArray[i] > 31) {
                    hasHigh = true;
                    break;
                }
            }

            // In the split layout the low mask is always 32 characters and the high mask has size
            // - 32. Channels {1, 33} with size 64 set index 1 in each mask. Each channel must fall
            // inside the mask it targets: otherwise replace throws, and the error is logged while
            // the partial JSON still goes out.
            if (hasHigh) {
                //先拼低32路 1表示回放，0表示不回放
                for (int i = 0; i < 32; i++) {
                    sbNormal.append("0");
                }

                for (int i = 0; i < size - 32; i++) {
                    sbHigh.append("0");
                }

                for (int i = 0; i < channelArray.length; i++) {
                    int channel = channelArray[i];
                    if (channel > 31) {
                        //高32路
                        sbHigh.replace(channel - 32, channel - 32 + 1, "1");
                    } else {
                        //低32路
                        sbNormal.replace(channel, channel + 1, "1");
                    }
                }
            } else {
                // Without high channels, one mask of at most 32 characters holds every requested
                // channel: {0, 2} with size 4 gives "1010".
                int tmpSize = size;
                if (size > 32) {
                    tmpSize = 32;
                }
                for (int i = 0; i < tmpSize; i++) {
                    sbNormal.append("0");
                }{
                    for (int i = 0; i < channelArray.length; i++) {
                        int channel = channelArray[i];
                        //低32路
                        sbNormal.replace(channel, channel + 1, "1");
                    }
                }
            }

            // "high_channel" is sent only in the split layout.
            json.accumulate("channel", sbNormal.toString());
            if (hasHigh) {
                json.accumulate("high_channel", sbHigh.toString());
            }
            json.accumulate("record_type", recordType);
            json.accumulate("start_time", startTime);
            json.accumulate("end_time", endTime);
            // "SinglePlayback" is always "1" for this multi-channel request.
            json.accumulate("SinglePlayback", "1");
            LogUtil.error("back_", "json:" + json);
        } catch (Exception e) {
            ByteUtils.log(Log.ERROR, TAG, e.toString(), e);
        }

        String jsonData = json.toString();
        // Command 402 again, with "mask" plus both masks as the extra argument, so P2PNewDev can
        // tell which channels the session covers.
        return P2PNewDev.getInstance().sendCommand(did, 402,
                jsonData.getBytes(), jsonData.getBytes().length, new String[]{"mask" + sbNormal + sbHigh});
    }

    /**
     * 多通道停止回放(mask)
     *
     * @param did          通道did
     * @param channelArray 通道号数组
     * @param size         机器支持通道数
     */
    public short tfMultiPlaybackStop(String did, int[] channelArray, int size) {
        // Builds the same masks as tfMultiPlaybackStart. Here an out-of-range channel is not
        // caught and the exception reaches the caller.
        StringBuffer sbNormal = new StringBuffer();
        StringBuffer sbHigh = new StringBuffer();
        boolean hasHigh = false;
        for (int i = 0; i < channelArray.length; i++) {
            if (channelArray[i] > 31) {
                hasHigh = true;
                break;
            }
        }

        if (hasHigh) {
            //先拼低32路 1表示回放，0表示不回放
            for (int i = 0; i < 32; i++) {
                sbNormal.append("0");
            }

            for (int i = 0; i < size - 32; i++) {
                sbHigh.append("0");
            }

            for (int i = 0; i < channelArray.length; i++) {
                int channel = channelArray[i];
                if (channel > 31) {
                    //高32路
                    sbHigh.replace(channel - 32, channel - 32 + 1, "1");
                } else {
                    //低32路
                    sbNormal.replace(channel, channel + 1, "1");
                }
            }
        } else {
            int tmpSize = size;
            if (size > 32) {
                tmpSize = 32;
            }
            for (int i = 0; i < tmpSize; i++) {
                sbNormal.append("0");
            }
            {
                for (int i = 0; i < channelArray.length; i++) {
                    int channel = channelArray[i];
                    //低32路
                    sbNormal.replace(channel, channel + 1, "1");
                }
            }
        }
        // The user pause flag and playback state are reset and buffered audio is cleared before
        // the close goes out, so no stale pause or audio survives.
        P2PNewDev.getInstance().m_isPlaybackPauseByUser = false;
        P2PNewDev.getInstance().resetPlaybackState();
        clearAudioData(did);
        JSONObject json = new JSONObject();

        String jsonData = json.toString();
        // Command 406 with an empty payload; the channels to close are carried only in the mask
        // extra argument.
        return P2PNewDev.getInstance().sendCommand(did, 406,
                jsonData.getBytes(), jsonData.getBytes().length, new String[]{"mask" + sbNormal + sbHigh});
    }

    public short tfMultiPlaybackCtl(String did, int[] channelArray, boolean allDTab, int size) {
        JSONObject json = new JSONObject();
        try {

            StringBuffer sbMain = new StringBuffer();
            StringBuffer sbSub = new StringBuffer();
            // Both masks get exactly size characters, and every channel index must be below size.
            for (int i = 0; i < size; i++) {
                sbMain.append("0");
                sbSub.append("0");
            }

            //1表示回放，0表示不回放
            if (allDTab) {
                // With allDTab set, only the first channel is marked, in the main mask, and the
                // sub mask stays all zeros. Otherwise every channel is marked in the sub mask and
                // the main mask stays all zeros.
                sbMain.replace(channelArray[0], channelArray[0] + 1, "1");
            } else {
                for (int i = 0; i < channelArray.length; i++) {
                    sbSub.replace(channelArray[i], channelArray[i] + 1, "1");
                }
            }
            json.accumulate("main_channel", sbMain);
            json.accumulate("sub_channel", sbSub);

            LogUtil.error("back_", "json:" + json);
        } catch (Exception e) {
            ByteUtils.log(Log.ERROR, TAG, e.toString(), e);
        }

        String jsonData = json.toString();
        // Command 412 is sent with an empty extra argument rather than a channel or mask.
        return P2PNewDev.getInstance().sendCommand(did, 412,
                jsonData.getBytes(), jsonData.getBytes().length, new String[]{""});
    }

    /**
     * Adds one channel to the current playback as command 409, with the channel both in the JSON
     * and as the extra argument.
     */
    public short playbackInsert(String did, int channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel + "");
        } catch (Exception e) {
            ByteUtils.log(Log.ERROR, TAG, e.toString(), e);
        }

        String jsonData = json.toString();
        return P2PNewDev.getInstance().sendCommand(
                did, 409,
                jsonData.getBytes(), jsonData.getBytes().length, new String[]{Integer.toString(channel)});
    }

    /**
     * Removes a channel from the current playback as command 410, in the same shape as
     * playbackInsert.
     */
    public short playbackRemove(String did, int channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel + "");
        } catch (Exception e) {
            ByteUtils.log(Log.ERROR, TAG, e.toString(), e);
        }

        String jsonData = json.toString();
        return P2PNewDev.getInstance().sendCommand(
                did, 410,
                jsonData.getBytes(), jsonData.getBytes().length, new String[]{Integer.toString(channel)});
    }

    /**
     * Sets P2PNewDev's aovSeek flag only; nothing is sent to the device.
     */
    public void setAov(boolean isAov) {
        P2PNewDev.getInstance().aovSeek = isAov;
    }

    /**
     * Two overloads differ only in how the result comes back: an ObsRetListener or an
     * ObsNetCallback.
     */
    public void obsGetRecordInfoByDay(String start_time, String end_time, String device_id, String which_stream, String high_stream,
                                      long plate, ObsRetListener retListener) {
        ObsDevice.getInstance().queryRecordByDay(start_time, end_time, device_id, which_stream, high_stream, plate, retListener);
    }

    public void obsGetRecordInfoByDay(String start_time, String end_time, String device_id, String which_stream, String high_stream,
                                      long plate, ObsNetCallback obsNetCallback) {
        ObsDevice.getInstance().queryRecordByDay(start_time, end_time, device_id, which_stream, high_stream, plate, obsNetCallback);
    }

    public void obsGetRecordInfoByDayWithType(String start_time, String end_time, String device_id, String which_stream, String recordType, String high_stream,
                                              long plate, ObsRetListener retListener) {
        ObsDevice.getInstance().queryRecordByDayWithType(start_time, end_time, device_id, which_stream, recordType, high_stream, plate, retListener);
    }

    public void obsGetRecordInfoByMonth(String date, String high_stream, String device_id, String which_stream, String record_type,
                                        String plate, ObsRetListener retListener) {
        ObsDevice.getInstance().queryRecordByMonth(date, high_stream, device_id, which_stream, record_type, plate, retListener);
    }

    public void obsGetIFrameByTime(String deviceId, String which_stream, String high_stream, String date, String pre, String post,
                                   long plate, ObsRetListener listener) {
        ObsDevice.getInstance().queryIFrameByTime(deviceId, which_stream, high_stream, date, pre, post, plate, listener);
    }

    /**
     * Returns ObsDevice's preparation result for the host and channel unchanged.
     */
    public int obsPlaybackPrepare(String host, String channel) {
        return ObsDevice.getInstance().preparePlayback(host, channel);
    }

    public void obsRegAVListener(String in_strDID, int channel, IAVListener iAVListener) {
        ObsDevice.getInstance().registerAVListener(in_strDID, channel, iAVListener);
    }

    /**
     * The arguments are not used: every OBS AV listener is cleared, just as in obsUnregAVListener.
     */
    public void obsUnRegAVListener(String in_strDID, int channel, IAVListener iAVListener) {
        ObsDevice.getInstance().clearAVListener();
    }

    public void obsPlaybackStart(String did, String channel, ObsPlayListener listener) {
        ObsDevice.getInstance().startPlayback(did, channel, listener);
    }

    /**
     * The DID and channel are not used; ObsDevice has a single pause state.
     */
    public void obsPlaybackPause(String did, String channel, boolean paused) {
        ObsDevice.getInstance().setPaused(paused);
    }

    public void obsPlaybackStop(String did, String channel) {
        ObsDevice.getInstance().stopPlayback(did, channel);
    }

    public void obsUnregAVListener() {
        ObsDevice.getInstance().clearAVListener();
    }

    public void obsSeekPrepare() {
        ObsDevice.getInstance().prepareSeek();
    }

    public void obsSeekPlaybackStart() {
        ObsDevice.getInstance().startSeekPlayback();
    }

    public void obsStartRecord(String path, OnMp4ConvertOver listener) {
        ObsDevice.getInstance().startRecord(path);
        ObsDevice.getInstance().setMp4Listener(listener);
    }

    public void obsStopRecord() {
        ObsDevice.getInstance().stopRecord();
    }

    public void obsDownloadFile(String url, String obsPath, String path, OnMp4ConvertOver listener) {
        ObsDevice.getInstance().downloadFile(url, obsPath, path, listener);
    }

    public void obsConvertDownload(String path) {
        ObsDevice.getInstance().convertDownload(path);
    }

    public void obsIsAudioPlayEnable(boolean isEnable) {
        ObsDevice.getInstance().setAudioPlayEnable(isEnable);
    }

    /**
     * Multi-channel OBS playback goes through ObsPlayManager, not ObsDevice, so its listeners,
     * pause and recording are kept apart.
     */
    public void multiPlaybackStart(String did, int channel, ObsPlayListener listener) {
        ObsPlayManager.getInstance().startPlay(did, channel, listener);
    }

    public void multiAudioPlayEnable(boolean canPlay) {
        ObsPlayManager.getInstance().setCanPlay(canPlay);
    }

    public void multiChannelChangeListener(ObsMainChannelListener obsChangeListener) {
        ObsPlayManager.getInstance().setMainChannelListener(obsChangeListener);
    }

    public void multiPlaybackStop(String did) {
        ObsPlayManager.getInstance().stopPlay(did);
    }

    public void multiPlaybackPause(boolean paused) {
        ObsPlayManager.getInstance().setPaused(paused);
    }

    /**
     * Queries per-channel records for a time range; results come back through the multi-result
     * listener.
     */
    public void multiQueryDay(String start_time, String end_time, String device_id, String channelInfo, String recordType, long plate, MultiObsRetListener retListener) {
        ObsPlayManager.getInstance().queryResourceChannel(start_time, end_time, device_id, channelInfo, recordType, plate, retListener);
    }

    public void multiQueryIFrame(String localIp, String diskId, String eventInfo, String timeStamp, String eventType, String nearTimeStamp, long plate, MultiObsRetListener retListener) {
        ObsPlayManager.getInstance().queryIFrames(localIp, diskId, eventInfo, timeStamp, eventType, nearTimeStamp, plate, retListener);
    }

    public void multiQueryIFrameBySeek(String localIp, String diskId, String eventInfo, String timeStamp, String eventType, String nearTimeStamp, long plate, ObsRetListener retListener) {
        ObsPlayManager.getInstance().queryIFrameList(localIp, diskId, eventInfo, timeStamp, eventType, nearTimeStamp, plate, retListener);
    }

    public void multiQueryMonth(String date, String high_stream, String device_id, String which_stream, MultiObsRetListener retListener) {
        ObsPlayManager.getInstance().queryCalendar(date, high_stream, device_id, which_stream, retListener);
    }

    public void multiReg(String did, int channel, IAVListener avListener) {
        ObsPlayManager.getInstance().registerAVListener(did, channel, avListener);
    }

    public void multiUnReg(String did, int channel, IAVListener avListener) {
        ObsPlayManager.getInstance().unregisterAVListener(did, channel, avListener);
    }

    public void startMultiObsRecord(String path[], OnMp4ConvertOver listener) {
        ObsPlayManager.getInstance().startRecord(path, listener);
    }

    public void stopMultiObsRecord() {
        ObsPlayManager.getInstance().stopRecord();
    }

    /**
     * Turns on TsPlayManager's decode thread flag before FfmpegIF starts parsing the file from the
     * given offset.
     */
    public void parseTsByFile(String did, int channel, String file, long offset) {
        LogUtil.error("ts_", "parseTsByFile timestamp:"+offset);
        TsPlayManager.getInstance().enableDecodeThread = true;
        FfmpegIF.parseTS(did, channel, file, offset);
    }

    public void setTsParseListener(OnTsParseListener onTsParseListener) {
        TsPlayManager.getInstance().setTsListener(onTsParseListener);
    }


    public void tsPlaybackStart() {
        TsPlayManager.getInstance().startPlayback();
    }

    public void tsRegAVListener(String did, int channel, IAVListener avListener) {
        TsPlayManager.getInstance().regAVListener(did, channel, avListener);
    }

    /**
     * The arguments are not used; TsPlayManager drops its AV listener as a whole.
     */
    public void tsUnRegAVListener(String did, int channel, IAVListener avListener) {
        TsPlayManager.getInstance().unregAVListener();
    }

    public void tsPlaybackStop(String did, String channel) {
        TsPlayManager.getInstance().stopPlayback(did, channel);
    }

    public void tsPlaybackRelease() {
        TsPlayManager.getInstance().releasePlayback();
    }

    public void tsPlaybackPauseCtl(boolean pause) {
        TsPlayManager.getInstance().playbackPause(pause);
    }

    public void tsAudioPlayEnable(boolean enable) {
        TsPlayManager.getInstance().audioControl(enable);
    }

    public void tsStartRecord(String path, OnMp4ConvertOver listener) {
        TsPlayManager.getInstance().startRecord(path);
        TsPlayManager.getInstance().setMp4OverListener(listener);
    }

    public void tsStopRecord() {
        TsPlayManager.getInstance().stopRecord();
    }

    public void tsPlaybackSeek() {
        TsPlayManager.getInstance().playbackSeek();
    }

    /**
     * Fills the caller's array through FfmpegIF.parseTSForWidth and returns its result; the array
     * must be large enough for what that call writes.
     */
    public int getTsVideoInfo(String path, int[] infos) {
        return FfmpegIF.parseTSForWidth(path, infos);
    }

    /**
     * Starts a TS-to-record conversion; files are then added one by one with tsConvertRecordPath
     * and completed with tsConvertRecordStop.
     */
    public void tsConvertRecordStart(String path, OnTsConvert listener) {
        TsPlayManager.getInstance().startRecordConvert(path, listener);
    }

    public void tsConvertRecordPath(TsNode node) {
        TsPlayManager.getInstance().addRecordConvertFile(node);
    }

    public void tsConvertRecordStop(OnMp4ConvertOver listener) {
        TsPlayManager.getInstance().stopRecordConvert(listener);
    }

    /**
     * Seeks to the given time first, then sends the playback speed.
     *
     * @param did
     * @param speed 1 for normal speed, anything else for 8x
     * @param time
     */
    public short playbackSpeed(String did, int speed, String time) {
        // Two commands go out: the seek (405) first, then the speed (403). Only the speed
        // command's sequence number is returned.
        playbackSeek(did, time);
        JSONObject json = new JSONObject();
        try {
            // Only 1 keeps normal speed; every other value sends "8".
            if (1 == speed) {
                json.accumulate("speed", "1");
            } else {
                json.accumulate("speed", "8");
            }
        } catch (Exception ex) {
            ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
        }

        return P2PNewDev.getInstance().sendCommand(
                did, 403,
                json.toString().getBytes(), json.toString().getBytes().length, new String[]{});
    }

    /**
     * Updates only P2PNewDev's local speed for the channel, once the device has accepted the
     * change; nothing is sent.
     */
    public void changePlaybackSpeedSuccess(String did, int channel, int multi) {
        P2PNewDev.getInstance().setPlaybackSpeed(did, channel, multi);
    }

    /**
     * Command 404 carries a channel and an action with no extra argument. It is not routed for
     * protocol devices.
     */
    public short playbackManageChannel(String did, String channel, String action) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("action", action);
        } catch (Exception ex) {
            ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
        }

        return P2PNewDev.getInstance().sendCommand(
                did, 404,
                json.toString().getBytes(), json.toString().getBytes().length, new String[]{});
    }

    /**
     * For other devices the pause flag goes both in the payload and as the extra argument of
     * command 407.
     */
    public short playbackPause(String did, String flag) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().playbackPause2(did, flag);
        } else {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("pause", flag);
            } catch (Exception ex) {
                ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
            }
            String jsonData = json.toString();
            return P2PNewDev.getInstance().sendCommand(
                    did, 407,
                    jsonData.getBytes(), jsonData.getBytes().length, new String[]{flag});
        }
        return 0;
    }

    /**
     * Sets only the local user-pause flag on the matching layer; no command is sent.
     */
    public void playbackPauseControl(String did, boolean flag) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().m_isPlaybackPauseByUser = flag;
        } else {
            P2PNewDev.getInstance().m_isPlaybackPauseByUser = flag;
        }
    }

    /**
     * The time string is sent as "time" in command 405; protocol devices seek through
     * P2PNewDevProtocol and 0 is returned.
     */
    public short playbackSeek(String did, String flag) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().playbackSeek(did, flag);
        } else {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("time", flag);
            } catch (Exception ex) {
                ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
            }
            String jsonData = json.toString();
            return P2PNewDev.getInstance().sendCommand(
                    did, 405,
                    jsonData.getBytes(), jsonData.getBytes().length, new String[]{});
        }
        return 0;
    }

    //用于APP层告知core本次拖动的时间
    public void setAovSeekTime(long seekTime) {
        P2PNewDev.getInstance().setAovSeekTime(seekTime);
    }

    public void set4GLive(boolean isLive) {
        P2PNewDev.getInstance().setIs4GLive(isLive);
    }

    /**
     * Protocol devices clear their pause flag and close locally, and the method returns 0.
     */
    public short playbackClose(String did, int iChannel) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().m_isPlaybackPauseByUser = false;
            P2PNewDevProtocol.getInstance().playbackClose(did, iChannel);
        } else {

            // Clears the audio limit if it pointed at this channel, so closing playback does not
            // leave other channels muted.
            if (iChannel == P2PNewDev.getInstance().getAudioLimitChannel()) {
                P2PNewDev.getInstance().setAudioLimitChannel(-1);
            }

            // Same order as tfMultiPlaybackStop: local state and audio are reset first, then
            // command 406 goes out with the channel as the extra argument.
            P2PNewDev.getInstance().m_isPlaybackPauseByUser = false;
            P2PNewDev.getInstance().resetPlaybackState();
            clearAudioData(did);
            JSONObject json = new JSONObject();

            String jsonData = json.toString();
            return P2PNewDev.getInstance().sendCommand(
                    did, 406,
                    jsonData.getBytes(), jsonData.getBytes().length, new String[]{Integer.toString(iChannel)});
        }
        return 0;
    }

    /**
     * Switches audio per channel on the matching layer without sending a command.
     */
    public void playAudioClose(String did, String channel, boolean isClose) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().setPlaybackControl(did, channel, isClose);
        } else {
            P2PNewDev.getInstance().setChannelPlayState(channel, isClose);
        }
    }

    /**
     * Command 500; the reply is binary and receiveCmd passes it to retSnapshot as a byte array.
     */
    public short snapshot(String did, String channel, String quality) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("quality", quality);
        } catch (Exception ex) {
            ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
        }

        return P2PNewDev.getInstance().sendCommand(
                did, 500,
                json.toString().getBytes(), json.toString().getBytes().length, new String[]{});
    }

    /**
     * Only one offline check per DID runs at a time; calls made while one is pending return
     * without doing anything.
     */
    public void checkServerOffline(final String deviceDID) {
        if (!m_didMapServerOffline.containsKey(deviceDID)) {
            m_didMapServerOffline.put(deviceDID, 0);

            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Blocks a pool thread on a login-type connection attempt. The raw result goes
                    // to mSettingListener, which must be set, and the DID is then released for the
                    // next check.
                    int ret = P2PNewDev.getInstance().connectByType(deviceDID, "CONN_LOGIN");
                    mSettingListener.vRetGetDeviceServerOffline(deviceDID, ret);
                    m_didMapServerOffline.remove(deviceDID);
                    LogUtil.info("checkServerOffline", "checkoffline over remove did:" + deviceDID);
                }
            });
        }
    }

    /**
     * An empty DID is ignored, and a second call for a DID with a query pending is ignored until
     * the first one ends.
     */
    public void wakeupQuery(final String deviceDID) {
        if (!TextUtils.isEmpty(deviceDID)) {
            if (!m_didMapWakeup.containsKey(deviceDID)) {
                m_didMapWakeup.put(deviceDID, 0);
                cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        WakeupQuery wakeupQuery = new WakeupQuery();
                        List<String> ips = new ArrayList<>();
                        String wakeupKey = "";
                        // The DID prefix picks the server list and key for the query. A DID with
                        // any other prefix reaches the query with an empty list and an empty key.
                        if (deviceDID.startsWith("IOTG")) {
                            ips.add("203.0.113.1");
                            ips.add("203.0.113.2");
                            ips.add("203.0.113.3");
                            wakeupKey = "IOTG_WAKEUP_KEY_PLACEHOLDER";
                        } else if (deviceDID.startsWith("BOTD")) {
                            ips.add("203.0.113.4");
                            ips.add("203.0.113.5");
                            ips.add("203.0.113.6");
                            wakeupKey = "BOTD_WAKEUP_KEY_PLACEHOLDER";
                        } else if (deviceDID.startsWith("YLTB")) {
                            ips.add("203.0.113.7");
                            ips.add("203.0.113.8");
                            ips.add("203.0.113.9");
                            wakeupKey = "YLTB_WAKEUP_KEY_PLACEHOLDER";
                        } else if (deviceDID.startsWith("BOTC")) {
                            ips.add("203.0.113.10");
                            ips.add("203.0.113.11");
                            ips.add("203.0.113.12");
                            wakeupKey = "BOTC_WAKEUP_KEY_PLACEHOLDER";
                        } else if (deviceDID.startsWith("BOTE")) {
                            ips.add("203.0.113.13");
                            ips.add("203.0.113.14");
                            ips.add("203.0.113.15");
                            wakeupKey = "BOTE_WAKEUP_KEY_PLACEHOLDER";
                        }
                        // Runs on the pool thread; the result is logged and passed to the static
                        // wakeup listener when one is set.
                        int ret = wakeupQuery.query(deviceDID, wakeupKey, ips);
                        LogUtil.error("core_", "wakeupQuery did:" + deviceDID + " ret:" + ret);
                        if (getWakeupStateListener != null) {
                            getWakeupStateListener.onWakeUpResult(deviceDID, ret);
                        }
                        // Removed after the callback, so a new query for the same DID cannot start
                        // until the listener has run.
                        m_didMapWakeup.remove(deviceDID);
                    }
                });
            }
        }
    }

    public void checkServerStatus(final String deviceDID) {
        checkServerStatus(deviceDID, null);
    }

    /**
     * The optional callback gets the result first, then mSettingListener, which must be set. The
     * DID is then released for the next status check.
     */
    public void checkServerStatus(final String deviceDID, DeviceServerStatusCallback callback) {
        if (!m_didMapServerStatus.containsKey(deviceDID)) {
            m_didMapServerStatus.put(deviceDID, 0);

            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // 获取设备服务器连接状态
                    int ret = P2PNewDev.getInstance().connectByType(deviceDID, "CONN_SERVER");
                    if (null != callback) {
                        callback.onResult(ret);
                    }
                    mSettingListener.vRetGetDeviceServerStatus(deviceDID, ret);
                    m_didMapServerStatus.remove(deviceDID);
                    LogUtil.info("checkServerStatus", "checkStatus over remove did:" + deviceDID + " ret:" + ret);
                }
            });
        }
    }

    public void checkStatus(String in_strDID) {
        checkStatus(in_strDID, false);
    }

    public void checkStatusByAdd(String in_strDID) {
        checkStatus(in_strDID, true);
    }

    /**
     * Has no in-progress guard, so repeat calls each start their own task. Results go only to the
     * given callback, never to mSettingListener.
     */
    public void checkStatusByWifiAdd(final String in_strDID, final StatusCallback StatusCallback) {
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (in_strDID.startsWith("p6s---")) {
                    int status = P2PNewDevProtocol.getInstance().isDeviceOnline(in_strDID);
                    if (null != StatusCallback) {
                        StatusCallback.onResult(status);
                    }
                    m_didMapStatus.remove(in_strDID);
                } else {
                    // Connects in add mode. A negative result goes to the callback as it is, with
                    // no status query after it.
                    int Ret = connectDeviceByAdd(in_strDID,true);
                    LogUtil.error("WifiAdd", "Core 连接设备尚云返回码:" + Ret);
                    if (Ret < 0) {
                        if (null != StatusCallback) {
                            StatusCallback.onResult(Ret);
                        }

                    } else {
                        int status = P2PNewDev.getInstance().checkStatus(in_strDID);
                        LogUtil.error("WifiAdd", "Core 获取设备状态尚云返回码:" + status);
                        // Any status other than 0 or -3 closes the session through reconnectDev
                        // before the callback gets the status.
                        if (status != 0 && -3 != status) {
                            reconnectDev(in_strDID);
                        }
                        if (null != StatusCallback) {
                            StatusCallback.onResult(status);
                        }
                    }

                }
            }
        });
    }

    /**
     * Results go to mSettingListenerByProtocol for protocol devices and to mSettingListener for
     * all others. Either may be null, in which case the result is dropped.
     */
    public void checkStatus(final String in_strDID, final boolean isSkipDR) {
        LogUtil.info("checkStatus_", "did:" + in_strDID);
        if (!m_didMapStatus.containsKey(in_strDID)) {
            m_didMapStatus.put(in_strDID, 0);

            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    if (in_strDID.startsWith("p6s---")) {
                        int status = P2PNewDevProtocol.getInstance().isDeviceOnline(in_strDID);
                        if (null != mSettingListenerByProtocol) {
                            mSettingListenerByProtocol.vRetGetDeviceStatus(in_strDID, status);
                        }
                        m_didMapStatus.remove(in_strDID);
                    } else {
                        // Connection and status query both block the pool thread, which is why
                        // this work runs off the caller's thread.
                        int Ret = connectDevice(in_strDID, isSkipDR);
                        if (Ret < 0) {
                            if (null != mSettingListener) {
                                // Connection errors are moved down by 6000 so they cannot be
                                // confused with status codes: a connect result of -3 is reported
                                // as -6003.
                                Ret -= 6000;   //error code -6000
                                mSettingListener.vRetGetDeviceStatus(in_strDID, Ret);
                            }
                        } else {
                            int status = P2PNewDev.getInstance().checkStatus(in_strDID);
                            // Statuses other than 0 and -3 close the session, so the next check
                            // starts from a new connection.
                            if (status != 0 && -3 != status) {
                                reconnectDev(in_strDID);
                            }
                            if (null != mSettingListener) {
                                mSettingListener.vRetGetDeviceStatus(in_strDID, status);
                            }
                        }
                        LogUtil.info("checkStatus_", "checkStatus over remove did:" + in_strDID);
                        // The DID is released only after the listener has run, which stops a
                        // second check from overlapping.
                        m_didMapStatus.remove(in_strDID);
                    }


                }
            });
        }
    }

    /**
     * Same flow as the two-argument checkStatus, except that a failed connection is always
     * reported as -5000 and the status comes from checkStatusWithCallback.
     */
    public void checkStatus(final String in_strDID, final boolean isSkipDR, final IPCallback callback) {
        LogUtil.info("checkStatus_", "did:" + in_strDID);
        if (!m_didMapStatus.containsKey(in_strDID)) {
            m_didMapStatus.put(in_strDID, 0);

            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    if (in_strDID.startsWith("p6s---")) {
                        int status = P2PNewDevProtocol.getInstance().isDeviceOnline(in_strDID);
                        if (null != mSettingListenerByProtocol) {
                            mSettingListenerByProtocol.vRetGetDeviceStatus(in_strDID, status);
                        }
                        m_didMapStatus.remove(in_strDID);
                    } else {
                        int Ret = connectDevice(in_strDID, isSkipDR);
                        if (Ret < 0) {
                            if (null != mSettingListener) {
                                mSettingListener.vRetGetDeviceStatus(in_strDID, -5000);
                            }
                        } else {
                            // 获取设备状态
                            int status = P2PNewDev.getInstance().checkStatusWithCallback(in_strDID, callback);
                            if (status != 0 && -3 != status) {
                                reconnectDev(in_strDID);
                            }
                            if (null != mSettingListener) {
                                mSettingListener.vRetGetDeviceStatus(in_strDID, status);
                            }
                        }
                        LogUtil.info("checkStatus_", "checkStatus over remove did:" + in_strDID);
                        m_didMapStatus.remove(in_strDID);
                    }
                }
            });
        }
    }

    /**
     * Connects with a search instead of connectDevice; a failed connection is reported as -5000.
     * Apart from the search byte and the Wi-Fi-add flag it matches checkStatusForYL, but it has no
     * protocol branch.
     */
    public void checkStatusForDirectTraffic(final String did, final IPCallback callback, final boolean isWifiAdd) {
        if (!m_didMapStatus.containsKey(did)) {
            m_didMapStatus.put(did, 0);
            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    int nSID = -1;
                    if (!TextUtils.isEmpty(did)) {
                        // An empty DID skips the connection, leaving -1, so it is reported as a
                        // failed connection.
                        nSID = P2PNewDev.getInstance().connectWithSearch(did, (byte) 0x5e, isWifiAdd, false);
                        LogUtil.info("connectDevice_", "did:" + did + " ret:" + nSID);
                    }
                    if (nSID < 0) {
                        if (null != mSettingListener) {
                            mSettingListener.vRetGetDeviceStatus(did, -5000);
                        }
                    } else {
                        // 获取设备状态
                        int status = P2PNewDev.getInstance().checkStatusWithCallback(did, callback);
                        if (status != 0 && -3 != status) {
                            reconnectDev(did);
                        }
                        if (null != mSettingListener) {
                            mSettingListener.vRetGetDeviceStatus(did, status);
                        }
                    }
                    LogUtil.info("checkStatus_", "checkStatus over remove did:" + did);
                    // Released on every path, including the empty-DID one.
                    m_didMapStatus.remove(did);
                }
            });
        }
    }

    /**
     * Protocol devices report through mSettingListenerByProtocol. Others connect with a search and
     * then follow the same status and close steps as the callback form of checkStatus.
     */
    public void checkStatusForYL(final String in_strDID, final IPCallback callback) {
        LogUtil.info("checkStatus_", "did:" + in_strDID);
        if (!m_didMapStatus.containsKey(in_strDID)) {
            m_didMapStatus.put(in_strDID, 0);

            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    if (in_strDID.startsWith("p6s---")) {
                        int status = P2PNewDevProtocol.getInstance().isDeviceOnline(in_strDID);
                        if (null != mSettingListenerByProtocol) {
                            mSettingListenerByProtocol.vRetGetDeviceStatus(in_strDID, status);
                        }
                        m_didMapStatus.remove(in_strDID);
                    } else {
                        int nSID = -1;
                        if (!TextUtils.isEmpty(in_strDID)) {
                            nSID = P2PNewDev.getInstance().connectWithSearch(in_strDID, (byte) 0x41, false, false);
                            LogUtil.info("connectDevice_", "did:" + in_strDID + " ret:" + nSID);
                        }
                        if (nSID < 0) {
                            if (null != mSettingListener) {
                                mSettingListener.vRetGetDeviceStatus(in_strDID, -5000);
                            }
                        } else {
                            // 获取设备状态
                            int status = P2PNewDev.getInstance().checkStatusWithCallback(in_strDID, callback);
                            if (status != 0 && -3 != status) {
                                reconnectDev(in_strDID);
                            }
                            if (null != mSettingListener) {
                                mSettingListener.vRetGetDeviceStatus(in_strDID, status);
                            }
                        }
                        LogUtil.info("checkStatus_", "checkStatus over remove did:" + in_strDID);
                        m_didMapStatus.remove(in_strDID);
                    }
                }
            });
        }
    }


    /**
     * Runs on the caller's thread and never connects first. Unlike the background checks, -5000 is
     * also left without closing the session.
     */
    public int onlyCheck(String did) {
        // 获取设备状态
        int status = P2PNewDev.getInstance().checkStatus(did);
        if (status != 0 && -3 != status && -5000 != status) {
            reconnectDev(did);
        }
        return status;
    }

    /**
     * Shares the m_didMapStatus guard, so it is skipped while a status check for the same DID
     * runs, and the reverse. The connection result is only logged.
     */
    public void onlyWakeup(final String in_strDID) {
        LogUtil.info("onlyWakeup_", "did:" + in_strDID);
        if (!m_didMapStatus.containsKey(in_strDID)) {
            m_didMapStatus.put(in_strDID, 0);

            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    int Ret = connectDeviceByAdd(in_strDID, true);
                    LogUtil.error("WifiAdd", "Core 连接设备尚云返回码:" + Ret);
                    m_didMapStatus.remove(in_strDID);
                }
            });
        }
    }

    /**
     * Maps a status code to the callback's two-state value: 0 gives 1 and every other code,
     * including -3 and -5000, gives 2.
     */
    private void changeStatusForCallback(P2PStatusCallback callback, int status) {
        int dev_status = 2;
        if (-5000 == status) {
            dev_status = 2;
        } else if (-3 == status) {
            dev_status = 2;
        } else if (0 == status) {
            dev_status = 1;
        } else if (-12 == status) {
            dev_status = 2;
        } else if (-11 == status) {
            dev_status = 2;
        } else {
            dev_status = 2;
        }
        callback.onStatus(dev_status);
    }

    public short getRecordSchedule(String did, String channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception ex) {
            ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
        }

        return P2PNewDev.getInstance().sendCommand(
                did, 206,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }


    public short setRecordSchedule(String did, String channel,
                                   String streamtype, String stringSchedule, String... params) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("streamtype", streamtype);
            // When extra params are given there must be at least two: the first becomes "switch"
            // and the second "streamformat". With just one, the index error is caught and the
            // command goes out without a schedule.
            if (null != params && params.length > 0) {
                json.accumulate("switch", params[0]);
                json.accumulate("streamformat", params[1]);
            }

            // An empty or null schedule is sent as an empty array. Otherwise the string must parse
            // as a JSON array, or the command goes out without a schedule.
            JSONArray schedule = new JSONArray();
            if (null != stringSchedule && !"".equals(stringSchedule)) {
                schedule = new JSONArray(stringSchedule);
            }

            json.put("schedule", schedule);

        } catch (Exception e) {
            ByteUtils.log(Log.ERROR, TAG, e.toString(), e);
        }
        return P2PNewDev.getInstance().sendCommand(
                did, 207,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short getIRcutSetting(String did, String channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception ex) {
            ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
        }

        return P2PNewDev.getInstance().sendCommand(
                did, 208,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }


    public short setIRcutSetting(String did, String channel,
                                 String mode, String startTime, String endTime) {
        JSONObject json = new JSONObject();
        try {
            // Times must be "hour:minute". "18:30" sends start_hour 18 and start_min 30, and
            // seconds are always "0". A time without a colon throws and is caught, and the command
            // goes out with only the fields set so far.
            String[] start = startTime.split(":");
            String[] stop = endTime.split(":");
            json.accumulate("channel", channel);
            json.accumulate("mode", mode);
            json.accumulate("start_hour", start[0]);
            json.accumulate("start_min", start[1]);
            json.accumulate("start_sec", "0");
            json.accumulate("stop_hour", stop[0]);
            json.accumulate("stop_min", stop[1]);
            json.accumulate("stop_sec", "0");
        } catch (Exception e) {
            ByteUtils.log(Log.ERROR, TAG, e.toString(), e);
        }
        return P2PNewDev.getInstance().sendCommand(
                did, 209,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    /**
     * The SD-card commands (600 to 602) all send an empty JSON object; format progress is read by
     * polling with command 602.
     */
    public short getSDcardInfo(String did) {
        JSONObject json = new JSONObject();

        return P2PNewDev.getInstance().sendCommand(
                did, 600,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short formatSDcard(String did) {
        JSONObject json = new JSONObject();

        return P2PNewDev.getInstance().sendCommand(
                did, 601,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short getSDcardFormattingProcess(String did) {
        JSONObject json = new JSONObject();

        return P2PNewDev.getInstance().sendCommand(
                did, 602,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short getFirewareDescList(String did) {
        JSONObject json = new JSONObject();

        return P2PNewDev.getInstance().sendCommand(
                did, 13,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    /**
     * Command 14 carries only the package MD5; errors building the JSON are ignored.
     */
    public short startUpgrade(String did, String packageMd5) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("package_md5", packageMd5);
        } catch (Exception e) {
        }
        return P2PNewDev.getInstance().sendCommand(
                did, 14,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short stopUpgrade(String did) {
        JSONObject json = new JSONObject();

        return P2PNewDev.getInstance().sendCommand(
                did, 15,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short getUpgradeStatus(String did) {
        JSONObject json = new JSONObject();

        return P2PNewDev.getInstance().sendCommand(
                did, 16,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short resumeFactory(String did) {
        JSONObject json = new JSONObject();

        return P2PNewDev.getInstance().sendCommand(
                did, 17,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    /**
     * Starts a talk session: protocol devices go through P2PNewDevProtocol, others get command 104
     * with an empty payload.
     */
    public short startTalk(String did) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().startTalk(did);
        } else {
            JSONObject json = new JSONObject();
            String jsonData = json.toString();
            return P2PNewDev.getInstance().sendCommand(did,
                    104, jsonData.getBytes(),
                    jsonData.getBytes().length, DEFAULT_STRING);
        }

        return 0;
    }

    /**
     * Starts the local speak stream in P2PNewDev; the overload below also passes the thread flag
     * through unchanged.
     */
    public void openRemoteSpeakStream(String did, int channel, boolean isTalkOrPush) {
        P2PNewDev.getInstance().startSpeak(did, channel, isTalkOrPush);
    }

    public void openRemoteSpeakStream(String did, int channel, boolean isTalkOrPush, boolean isThread) {
        P2PNewDev.getInstance().startSpeak(did, channel, isTalkOrPush, isThread);
    }

    /**
     * Stops the speak stream. The totalClose flag is passed to P2PNewDev unchanged.
     */
    public void closeRemoteSpeakStream(String did, boolean totalClose) {
        P2PNewDev.getInstance().stopSpeak(did, totalClose);
    }

    public void remoteSpeakNotPlay(boolean notPlay) {
        P2PNewDev.getInstance().setNotPlay(notPlay);
    }

    /**
     * Like startTalk, but the channel is sent as a string. Protocol devices ignore the channel.
     */
    public short startTalkByChannel(String did, int channel) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().startTalk(did);
        } else {
            JSONObject json = new JSONObject();
            try {
                String strChannel = String.valueOf(channel);
                json.put("channel", strChannel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String jsonData = json.toString();
            return P2PNewDev.getInstance().sendCommand(did,
                    104, jsonData.getBytes(),
                    jsonData.getBytes().length, DEFAULT_STRING);
        }
        return 0;
    }

    public short speak(String did, String in_strParam) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().speak(did, in_strParam);
            return 0;
        } else {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("action", in_strParam);
            } catch (Exception ex) {
            }
            // Only "start" and "stop" change P2PNewDev's talk-audio state, and they do so before
            // command 105 is sent. Any other action is sent without changing local state.
            if ("start".equals(in_strParam)) {
                P2PNewDev.getInstance().setSendingTalkAudio(true);
            } else if ("stop".equals(in_strParam)) {
                P2PNewDev.getInstance().setSendingTalkAudio(false);
            }

            String jsonData = json.toString();
            return P2PNewDev.getInstance().sendCommand(did,
                    105, jsonData.getBytes(),
                    jsonData.getBytes().length, DEFAULT_STRING);
        }
    }

    public short stopTalk(String did) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().stopTalk(did);
        } else {
            JSONObject json = new JSONObject();

            String jsonData = json.toString();
            return P2PNewDev.getInstance().sendCommand(did,
                    106, jsonData.getBytes(),
                    jsonData.getBytes().length, DEFAULT_STRING);
        }

        return 0;
    }

    /**
     * Like stopTalk, with the channel sent as a string; protocol devices ignore the channel.
     */
    public short stopTalkByChannel(String did, int channel) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().stopTalk(did);
        } else {
            JSONObject json = new JSONObject();
            try {
                String strChannel = String.valueOf(channel);
                json.put("channel", strChannel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String jsonData = json.toString();
            return P2PNewDev.getInstance().sendCommand(did,
                    106, jsonData.getBytes(),
                    jsonData.getBytes().length, DEFAULT_STRING);
        }
        return 0;
    }


    public short getMirrorMode(String did, String channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception ex) {
        }

        return P2PNewDev.getInstance().sendCommand(did,
                210, json.toString().getBytes(),
                json.toString().getBytes().length, DEFAULT_STRING);
    }


    public short setMirrorMode(String did, String channel, String mode) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("mode", mode);
        } catch (Exception ex) {
        }

        return P2PNewDev.getInstance().sendCommand(did,
                211, json.toString().getBytes(),
                json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short getEmailSetting(String did) {
        JSONObject json = new JSONObject();

        return P2PNewDev.getInstance().sendCommand(did,
                212, json.toString().getBytes(),
                json.toString().getBytes().length, DEFAULT_STRING);
    }


    /**
     * Both arguments must be JSON object strings. If the email string does not parse, nothing is
     * added and an empty object is sent.
     */
    public short setEmailSetting(String did, String email, String action) {
        JSONObject json = new JSONObject();
        try {
            JSONObject obj_email = new JSONObject(email);
            JSONObject obj_action = new JSONObject(action);
            json.accumulate("email", obj_email);
            json.accumulate("action", obj_action);
        } catch (Exception ex) {
        }

        return P2PNewDev.getInstance().sendCommand(did,
                213, json.toString().getBytes(),
                json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short enterAPMode(String did) {
        JSONObject json = new JSONObject();

        return P2PNewDev.getInstance().sendCommand(did,
                702, json.toString().getBytes(),
                json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short getNetcfg(String did) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().getNetcfg(did);
        } else {
            JSONObject json = new JSONObject();

            return P2PNewDev.getInstance().sendCommand(did,
                    703, json.toString().getBytes(),
                    json.toString().getBytes().length, DEFAULT_STRING);
        }

        return 0;
    }

    /**
     * The configuration is stored as a single string under "netcard", not as a nested object.
     */
    public short setNetcfg(String did, String netcfg) {
        JSONObject json = new JSONObject();
        try {
            json.put("netcard", netcfg);
        } catch (Exception ex) {

        }

        return P2PNewDev.getInstance().sendCommand(did,
                704, json.toString().getBytes(),
                json.toString().getBytes().length, DEFAULT_STRING);
    }

    /**
     * Parameters map to keys by position: token goes to "channel", auth to "type", version to
     * "state" and ver to "time".
     */
    public short message(String did, String token, String auth, String version, String ver) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", token);
            json.accumulate("type", auth);
            json.accumulate("state", version);
            json.accumulate("time", ver);
        } catch (Exception ex) {

        }
        return P2PNewDev.getInstance().sendCommand(did,
                800, json.toString().getBytes(),
                json.toString().getBytes().length, DEFAULT_STRING);
    }

    /**
     * Command 700 asks for Wi-Fi information by MAC; the reply goes to getWifiInfo.
     */
    public short getWifiInfo(String did, String mac) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("mac", mac);
        } catch (Exception ex) {

        }

        return P2PNewDev.getInstance().sendCommand(did,
                700, json.toString().getBytes(),
                json.toString().getBytes().length, DEFAULT_STRING);
    }


    /**
     * Sends the SSID and password as plain text in command 701. setWifiInfoV2 is the command 707
     * form with an encoded SSID.
     */
    public short setWifiInfo(String did, String mac, String ssid, String random, String password) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("mac", mac);
            json.accumulate("random", random);
            json.accumulate("password", password);
            json.accumulate("ssid", ssid);
        } catch (Exception ex) {

        }

        return P2PNewDev.getInstance().sendCommand(did,
                701, json.toString().getBytes(),
                json.toString().getBytes().length, DEFAULT_STRING);
    }

    //V2: SSID 以 Base64 编码发送
    public short setWifiInfoV2(String did, String mac, String ssid, String random, String password) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("mac", mac);
            // The SSID's default-charset bytes are Base64-encoded without line breaks, so "home"
            // is sent as "aG9tZQ==".
            json.accumulate("ssid", Base64.encodeToString(ssid.getBytes(), Base64.NO_WRAP));
            json.accumulate("random", random);
            json.accumulate("password", password);
        } catch (Exception ex) {

        }

        return P2PNewDev.getInstance().sendCommand(did,
                707, json.toString().getBytes(),
                json.toString().getBytes().length, DEFAULT_STRING);
    }

    /**
     * Command 705 asks for the list of access points, with an empty payload.
     */
    public short getAPList(String did) {
        JSONObject json = new JSONObject();
        String jsonData = json.toString();

        return P2PNewDev.getInstance().sendCommand(did,
                705, jsonData.getBytes(),
                jsonData.getBytes().length, DEFAULT_STRING);
    }

    public short remoteReboot(String did) {
        JSONObject json = new JSONObject();

        return P2PNewDev.getInstance().sendCommand(did,
                501, json.toString().getBytes(),
                json.toString().getBytes().length, DEFAULT_STRING);
    }

    /**
     * Protocol devices fetch network card data through P2PNewDevProtocol and return 0; others get
     * command 502.
     */
    public short getNetcardInfo(String did) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().getNetcardInfo(did);
        } else {
            JSONObject json = new JSONObject();

            return P2PNewDev.getInstance().sendCommand(did,
                    502, json.toString().getBytes(),
                    json.toString().getBytes().length, DEFAULT_STRING);
        }

        return 0;
    }

    public short getMotion(String did, String channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception ex) {
        }

        return P2PNewDev.getInstance().sendCommand(did,
                214, json.toString().getBytes(),
                json.toString().getBytes().length, DEFAULT_STRING);
    }


    public short setMotion(String did, String channel,
                           String sensitivity) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("sensitivity", sensitivity);
        } catch (Exception ex) {
        }
        return P2PNewDev.getInstance().sendCommand(did, 215,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short getDST(String did) {
        JSONObject json = new JSONObject();

        return P2PNewDev.getInstance().sendCommand(did,
                216, json.toString().getBytes(),
                json.toString().getBytes().length, DEFAULT_STRING);
    }

    /**
     * Every DST field is passed through as a string under its own key; nothing is checked or
     * converted here.
     */
    public short setDST(String did, String begin_month,
                        String begin_week, String begin_week_day,
                        String begin_hour, String begin_minute,
                        String begin_second, String end_month,
                        String end_week, String end_week_day,
                        String end_hour, String end_minute,
                        String end_second, String adjust_minutes) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("begin_month", begin_month);
            json.accumulate("begin_week", begin_week);
            json.accumulate("begin_week_day", begin_week_day);
            json.accumulate("begin_hour", begin_hour);
            json.accumulate("begin_minute", begin_minute);
            json.accumulate("begin_second", begin_second);
            json.accumulate("end_month", end_month);
            json.accumulate("end_week", end_week);
            json.accumulate("end_week_day", end_week_day);
            json.accumulate("end_hour", end_hour);
            json.accumulate("end_minute", end_minute);
            json.accumulate("end_second", end_second);
            json.accumulate("adjust_minutes", adjust_minutes);
        } catch (Exception ex) {
        }
        return P2PNewDev.getInstance().sendCommand(did, 217,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short getOSD(String did, String channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
        } catch (Exception ex) {

        }

        return P2PNewDev.getInstance().sendCommand(did,
                220, json.toString().getBytes(),
                json.toString().getBytes().length, DEFAULT_STRING);
    }

    /**
     * OSD name and time settings are sent flat, each with an "osd_" prefix on its key.
     */
    public short setOSD(String did, String channel,
                        String name_show, String name_text,
                        String name_x, String name_y,
                        String time_show, String time_x,
                        String time_y) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("osd_name_show", name_show);
            json.accumulate("osd_name_text", name_text);
            json.accumulate("osd_name_x", name_x);
            json.accumulate("osd_name_y", name_y);
            json.accumulate("osd_time_show", time_show);
            json.accumulate("osd_time_x", time_x);
            json.accumulate("osd_time_y", time_y);

        } catch (Exception ex) {

        }

        return P2PNewDev.getInstance().sendCommand(did,
                221, json.toString().getBytes(),
                json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short getCodecCfg(String did, String channel, String which_stream) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("which_stream", which_stream);
        } catch (Exception ex) {
        }

        return P2PNewDev.getInstance().sendCommand(did, 218,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short setCodecCfg(String did, String channel,
                             String which_stream, String codec,
                             String only_video, String resolution,
                             String fps, String bitrate_type,
                             String picture_quality_when_vbr, String bitrate_when_cbr) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            json.accumulate("which_stream", which_stream);

            // Video settings go in a nested "video" object next to the channel and stream choice.
            JSONObject video = new JSONObject();
            video.accumulate("codec", codec);
            video.accumulate("only_video", only_video);
            video.accumulate("resolution", resolution);
            video.accumulate("fps", fps);
            video.accumulate("bitrate_type", bitrate_type);
            video.accumulate("picture_quality_when_vbr", picture_quality_when_vbr);
            video.accumulate("bitrate_when_cbr", bitrate_when_cbr);
            json.put("video", video);
        } catch (Exception ex) {
        }

        return P2PNewDev.getInstance().sendCommand(did, 219,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }


    public short getVencPrompt(String did) {
        JSONObject json = new JSONObject();
        return P2PNewDev.getInstance().sendCommand(did, 900,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short setVencPrompt(String did, String prompt) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("switch", prompt);
        } catch (Exception e) {
        }
        return P2PNewDev.getInstance().sendCommand(
                did, 901,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    /**
     * Command 903 carries only the random value given by the caller.
     */
    public short setDeviceUpdate(String did, String random) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("random", random);
        } catch (Exception e) {
        }
        return P2PNewDev.getInstance().sendCommand(
                did, 903,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short getLight(String did) {
        JSONObject json = new JSONObject();
        return P2PNewDev.getInstance().sendCommand(did, 905,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short setLight(String did, String offon) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("switch", offon);
        } catch (Exception e) {
        }
        return P2PNewDev.getInstance().sendCommand(did, 906,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    /**
     * Unlike most senders, a JSON error here is logged through Log.e and gives 0.
     */
    public short getChanelList(String did, String channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            String jsonData = json.toString();
            return P2PNewDev.getInstance().sendCommand(
                    did, 1100,
                    jsonData.getBytes(), jsonData.getBytes().length, DEFAULT_STRING);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }

        return 0;
    }

    public short setChanelList(String did, String channel, String list) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            JSONArray sendCommand = new JSONArray();
            // An empty or null list is sent as an empty array. Otherwise the string must parse as
            // a JSON array, or nothing is sent and 0 is returned.
            if (null != list && !"".equals(list)) {
                sendCommand = new JSONArray(list);
            }
            json.accumulate("list", sendCommand);
            return P2PNewDev.getInstance().sendCommand(did, 1101,
                    json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        return 0;
    }

    public short getChanelStatusList(String did, String channel) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("channel", channel);
            return P2PNewDev.getInstance().sendCommand(did, 1104,
                    json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        return 0;
    }


    /**
     * The channel is not used; command 1102 always goes with an empty object.
     */
    public short getDetectedDeviceList(String did, String channel) {
        JSONObject json = new JSONObject();
        return P2PNewDev.getInstance().sendCommand(did,
                1102, json.toString().getBytes(),
                json.toString().getBytes().length, DEFAULT_STRING);
    }

    /**
     * The MP4 listener is set on the same layer that records, so the conversion-done event reaches
     * the caller.
     */
    public void startRecord(String did, int deviceType, String filepath,
                            boolean checkTime, OnMp4ConvertOver listener) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().startRecord(did, deviceType, filepath);
            P2PNewDevProtocol.getInstance().setOnMp4ConvertOver(listener);
        } else {
            P2PNewDev.getInstance().startRecord(did, deviceType, filepath, checkTime);
            P2PNewDev.getInstance().setMp4ConvertListener(listener);
        }
    }

    /**
     * Protocol devices always report true; other devices return P2PNewDev's own result.
     */
    public boolean stopRecord(String did) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().stopRecord();
            return true;
        } else {
            return P2PNewDev.getInstance().stopRecord();
        }
    }

    public void startDualRecord(String did, String normal, String length, boolean checkTime, OnMp4ConvertOver listener) {
        // Two recordings at once: a normal one with device type 0 and a cached one with type 1
        // that takes the length argument. Both report to the same MP4 listener.
        P2PNewDev.getInstance().startRecord(did, 0, normal, checkTime);
        P2PNewDev.getInstance().startCachedRecord(did, 1, length);
        P2PNewDev.getInstance().setMp4ConvertListener(listener);
    }

    /**
     * Merged recording of the channels in the mask into the given file paths; stopMultiRecord ends
     * it.
     */
    public void startMultiRecord(String did, String mask, String[] fileDir, OnMp4ConvertOver listener) {
        P2PNewDev.getInstance().startMergeRecord(did, mask, fileDir);
        P2PNewDev.getInstance().setMp4ConvertListener(listener);
    }

    public void stopMultiRecord() {
        P2PNewDev.getInstance().stopMergeRecord();
    }

    /**
     * Stops both recordings started by startDualRecord.
     */
    public void stopDualRecord() {
        P2PNewDev.getInstance().stopRecord();
        P2PNewDev.getInstance().stopCachedRecord();
    }

    /**
     * Protocol devices are ignored. For others, the playback for the channel starts before the
     * recording listener is set.
     */
    public void startRecordByCallback(String did, int channel, OnRecordingListener obj) {
        if (!did.startsWith("p6s---")) {
            P2PNewDev.getInstance().startPlayback(did, channel);
            P2PNewDev.getInstance().setRecordingListener(obj);
        }
    }

    /**
     * Stops the playback and then clears the listener, so no more recording callbacks arrive.
     */
    public void stopRecordByCallback() {
        P2PNewDev.getInstance().stopPlayback();
        P2PNewDev.getInstance().clearRecordingListener();
    }

    /**
     * The local playback methods below all use the same DID prefix to choose between
     * P2PNewDevProtocol and P2PNewDev.
     */
    public void startLocalPalyBack(String did, String path) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().startLocalPlayback(did, path);
        } else {
            P2PNewDev.getInstance().startPlaybackThread(did, path);
        }
    }

    public void stopLocalPalyBack(String did) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().stopLocalPlayback();
        } else {
            P2PNewDev.getInstance().requestPlaybackStop();
        }
    }

    /**
     * Returns the layer's playback state code unchanged.
     */
    public int isLocalPlaying(String did) {
        if (did.startsWith("p6s---")) {
            return P2PNewDevProtocol.getInstance().getLocalPlaybackState();
        } else {
            return P2PNewDev.getInstance().getPlaybackState();
        }
    }

    public void setLocalPause(String did, boolean bPause) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().setLocalPaused(bPause);
        } else {
            P2PNewDev.getInstance().setPlaybackPaused(bPause);
        }
    }

    public void setLocalPlayAudio(String did, boolean bPlay) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().setLocalAudioEnabled(bPlay);
        } else {
            P2PNewDev.getInstance().setPlaybackPlaying(bPlay);
        }
    }

    public void regAVListenerPlayBack(String in_strDID, int channel, IAVListener iAVListener) {
        if (!TextUtils.isEmpty(in_strDID)) {
            if (in_strDID.startsWith("p6s---")) {
                P2PNewDevProtocol.getInstance().addLocalAVListener(in_strDID, channel, iAVListener);
            } else {
                P2PNewDev.getInstance().registerVideoListener(in_strDID, channel, iAVListener);
            }
        }
    }

    public void unregAVListenerPlayBack(String in_strDID, int channel, IAVListener iAVListener) {
        if (!TextUtils.isEmpty(in_strDID)) {
            if (in_strDID.startsWith("p6s---")) {
                P2PNewDevProtocol.getInstance().removeLocalAVListener(in_strDID, channel, iAVListener);
            } else {
                P2PNewDev.getInstance().unregisterVideoListener(in_strDID, channel, iAVListener);
            }
        }
    }

    /**
     * Returns the file length from the matching layer; the unit is whatever that layer reports.
     */
    public int getLocalPlayTotolTime(String did, String path) {
        if (did.startsWith("p6s---")) {
            return P2PNewDevProtocol.getInstance().getLocalPlayTotalTime(path);
        } else {
            return P2PNewDev.getInstance().getFileDuration(path);
        }
    }

    /**
     * Seeking is paired with setlocalPlaySeek, which sets the seeking flag on the same layer.
     */
    public void localPlaySeekToTime(String did, int totalTime) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().seekLocalPlayback(totalTime);
        } else {
            P2PNewDev.getInstance().setPlaybackSeekTime(totalTime);
        }
    }

    public void setlocalPlaySeek(String did, boolean bSeek) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().setLocalSeekPending(bSeek);
        } else {
            P2PNewDev.getInstance().setPlaybackSeeking(bSeek);
        }
    }

    public short cmd902(String did, final String http, String tag) {
        if (did.startsWith("p6s---")) {
            //http 请求
            String mothod = http.substring(0, 3);
            // Only the first three characters are checked: "GET" sends an HTTP GET, and anything
            // else is treated as a PUT with a body.
            if ("GET".equals(mothod)) {
                cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            StringBuilder url = new StringBuilder(http.length() + 20);
                            url.append("http://");
                            String ip = did.substring("p6s---".length(), did.indexOf(":"));
                            url.append(ip);
                            url.append(":80");
                            url.append(http.substring(4));

                            // Credentials come from the session P2PNewDevProtocol has stored for
                            // this DID and are sent as HTTP basic auth. A DID with no session
                            // throws, and the error is only logged.
                            P2PNewDevProtocol.DeviceSession protocolVO = P2PNewDevProtocol.getInstance().devices.get(did);
                            String userName = protocolVO.userName;
                            String password = protocolVO.password;
                            String credential = Credentials.basic(userName, password, Charset.defaultCharset());
                            OkHttpClient client = new OkHttpClient();
                            Request request = new Request.Builder()
                                    .header("Authorization", credential)
                                    .url(url.toString())
                                    .get()
                                    .build();
                            Call call = client.newCall(request);
                            Response response = call.execute();
                            int code = response.code();
                            // The HTTP exchange blocks, so it runs on a pool thread, and the body
                            // is read as text.
                            String responseString = response.body().string();
                            StringBuilder tmp_strResult = new StringBuilder(responseString.length() + 20);
                            // The reply is wrapped in a status line and blank lines, so
                            // getSetConfigByHttp gets the same shape of text as device replies to
                            // command 902. The sequence number is always 0 here.
                            tmp_strResult.append("HTTP/1.0 ");
                            tmp_strResult.append(code);
                            tmp_strResult.append("\n\r\n\r\n");
                            tmp_strResult.append(responseString);
                            mSettingListener.getSetConfigByHttp(did, tmp_strResult.toString(), (short) 0);
                        } catch (Exception e) {
                            // Failures are only logged, and the listener gets no callback.
                            Log.e("cmd902", "Exception=" + e.toString());
                        }
                    }
                });

            } else {
                cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            P2PNewDevProtocol.DeviceSession protocolVO = P2PNewDevProtocol.getInstance().devices.get(did);
                            String userName = protocolVO.userName;
                            String password = protocolVO.password;
                            // The path runs from after the four-character method up to the first
                            // blank line, and the text after that blank line becomes the XML body.
                            // A request with no blank line throws, and the error is only logged.
                            int first = http.indexOf("\r\n\r\n");
                            String putString = http.substring(4, first);
                            StringBuilder url = new StringBuilder(putString.length() + 25);
                            url.append("http://");
                            String ip = did.substring("p6s---".length(), did.indexOf(":"));
                            url.append(ip);
                            url.append(":80");
                            url.append(putString);

                            String xmlString = http.substring(first + 4);
                            String credential = Credentials.basic(userName, password, Charset.defaultCharset());
                            OkHttpClient client = new OkHttpClient();
                            // The body is sent as UTF-8 XML with PUT; the reply is wrapped just as
                            // in the GET branch.
                            RequestBody requestBody = RequestBody.create(MediaType.parse("text/xml; charset=UTF-8")
                                    , xmlString);
                            Request request = new Request.Builder()
                                    .header("Authorization", credential)
                                    .url(url.toString())
                                    .put(requestBody)
                                    .build();
                            Call call = client.newCall(request);
                            Response response = call.execute();
                            int code = response.code();
                            String responseString = response.body().string();
                            StringBuilder tmp_strResult = new StringBuilder(responseString.length() + 20);
                            tmp_strResult.append("HTTP/1.0 ");
                            tmp_strResult.append(code);
                            tmp_strResult.append("\n\r\n\r\n");
                            tmp_strResult.append(responseString);
                            mSettingListener.getSetConfigByHttp(did, tmp_strResult.toString(), (short) 0);
                        } catch (Exception e) {
                            Log.e("cmd902", "Exception=" + e.toString());
                        }
                    }
                });
            }

            // Protocol requests return 0 at once; the result arrives later through
            // getSetConfigByHttp.
            return 0;
        } else {
            // Other devices get the request text itself as the payload of command 902; the tag
            // argument is not used.
            return P2PNewDev.getInstance().sendCommand(did, 902, http.getBytes(), http.getBytes().length, DEFAULT_STRING);
        }
    }

    /**
     * Sends the request text as command 902 with the command type as the extra argument. It is not
     * routed for protocol devices.
     */
    public short cmd902(String did, final String http, String tag, int iCmdType) {
        return P2PNewDev.getInstance().sendCommand(did, 902, http.getBytes(), http.getBytes().length, new String[]{String.valueOf(iCmdType)});
    }

    /**
     * Header and binary body are joined into one buffer, header first, so binary data is not
     * changed by a string conversion.
     */
    public short cmd902(String did, String httpHead, byte[] httpBody) {
        byte[] http = httpHead.getBytes();
        byte[] cmdByte = new byte[http.length + httpBody.length];
        System.arraycopy(http, 0, cmdByte, 0, http.length);
        System.arraycopy(httpBody, 0, cmdByte, http.length, httpBody.length);
        return P2PNewDev.getInstance().sendCommand(did, 902, cmdByte, cmdByte.length, DEFAULT_STRING);
    }

    /**
     * Sends already-built request bytes as command 902 without changing them.
     */
    public short cmd902ForImg(String did, byte[] http) {
        return P2PNewDev.getInstance().sendCommand(did, 902, http, http.length, DEFAULT_STRING);
    }

    /**
     * Subscribes to one event type on one channel, wrapped as a one-entry "event_list" array, as
     * command 802.
     */
    public short eventSubscribe(String did, String event_type, String channel) {
        JSONObject json = new JSONObject();
        try {
            JSONObject infoJSON = new JSONObject();
            infoJSON.accumulate("event_type", event_type);
            infoJSON.accumulate("event_channel", channel);

            JSONArray arrayJSON = new JSONArray();
            arrayJSON.put(infoJSON);

            json.accumulate("event_list", arrayJSON);
            LogUtil.error("core_", "eventSubscribe:" + json.toString());
            return P2PNewDev.getInstance().sendCommand(did, 802, json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return 0;
    }


    /**
     * Same payload shape as eventSubscribe, sent as command 803 to unsubscribe.
     */
    public short eventUnSubscribe(String did, String event_type, String channel) {
        JSONObject json = new JSONObject();
        try {
            JSONObject infoJSON = new JSONObject();
            infoJSON.accumulate("event_type", event_type);
            infoJSON.accumulate("event_channel", channel);

            JSONArray arrayJSON = new JSONArray();
            arrayJSON.put(infoJSON);

            json.accumulate("event_list", arrayJSON);

            LogUtil.error("core_", "eventUnSubscribe:" + json.toString());
            return P2PNewDev.getInstance().sendCommand(did, 803, json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return 0;
        }
    }


    /**
     * Downloads are not sent to protocol devices, which get 0. For others the local save path
     * travels as the extra argument, so P2PNewDev knows where to write the file.
     */
    public short startDownload(String did, String filePath, String fileType, String fileIndex, String savefilePath) {
        if (did.startsWith("p6s---")) {
            return 0;
        }
        JSONObject json = new JSONObject();
        try {
            json.accumulate("file_path", filePath);
            json.accumulate("file_type", fileType);
            json.accumulate("file_index", fileIndex);
        } catch (Exception ex) {
            ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
        }
        return P2PNewDev.getInstance().sendCommand(
                did, 107,
                json.toString().getBytes(), json.toString().getBytes().length, new String[]{savefilePath});
    }

    /**
     * Command 108 sends an action for a running download task, chosen by its task ID.
     */
    public short download(String did, String taskId, String action) {
        if (did.startsWith("p6s---")) {
            return 0;
        }
        JSONObject json = new JSONObject();
        try {
            json.accumulate("task_id", taskId);
            json.accumulate("action", action);
        } catch (Exception ex) {
            ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
        }
        return P2PNewDev.getInstance().sendCommand(
                did, 108,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    public short stopDownload(String did, String taskId) {
        if (did.startsWith("p6s---")) {
            return 0;
        }
        JSONObject json = new JSONObject();
        try {
            json.accumulate("task_id", taskId);
        } catch (Exception ex) {
            ByteUtils.log(Log.ERROR, TAG, ex.toString(), ex);
        }
        return P2PNewDev.getInstance().sendCommand(
                did, 109,
                json.toString().getBytes(), json.toString().getBytes().length, DEFAULT_STRING);
    }

    /**
     * Only P2PNewDev devices can register; protocol DIDs and empty DIDs are ignored.
     */
    public void regFileDownloadListener(String in_strDID, IFileDownloadListener listener) {
        if (!TextUtils.isEmpty(in_strDID)) {
            if (!in_strDID.startsWith("p6s---")) {
                P2PNewDev.getInstance().registerFileDownloadListener(in_strDID, listener);
            } else {
                //不支持回调
            }
        }
    }

    public void unregFileDownloadListener(String in_strDID, IFileDownloadListener listener) {
        if (!TextUtils.isEmpty(in_strDID)) {
            if (!in_strDID.startsWith("p6s---")) {
                P2PNewDev.getInstance().unregisterFileDownloadListener(in_strDID, listener);
            } else {
                //不支持回调
            }
        }
    }


    /**
     * For protocol devices liveAudioMuted is cleared. For others P2PNewDev's enabled field is set
     * to false, and closeAudioDecode sets it back to true.
     */
    public void openAudioDecode(String did) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().liveAudioMuted = false;
        } else {
            P2PNewDev.getInstance().enabled = false;
        }
    }

    /**
     * Sets the one channel allowed to play audio; closeAudioStream and playbackClose reset it to
     * -1 when that channel closes.
     */
    public void audioPlayLimit(int index) {
        P2PNewDev.getInstance().setAudioLimitChannel(index);
    }

    public void closeAudioDecode(String did) {
        if (did.startsWith("p6s---")) {
            P2PNewDevProtocol.getInstance().liveAudioMuted = true;
        } else {
            P2PNewDev.getInstance().enabled = true;
        }
    }

    /**
     * Returns ServerDataDecoder's result for the data and key unchanged.
     */
    public String decodeServerData(String data, String key) {
        return ServerDataDecoder.decode(data, key);
    }

    /**
     * Sets the static server URL that ObsDevice uses for later requests; call this before
     * initObsClient.
     */
    public void initObsServerIp(String ip) {
        ObsDevice.serverUrl = ip;
    }

    /**
     * Starts OBS auth; the overload reports the outcome through the listener.
     */
    public void initObsClient() {
        ObsOkhttpManager.obs_auth();
    }

    public void initObsClient(ObsInitListener listener) {
        ObsOkhttpManager.obs_auth(listener);
    }

    /**
     * Sets the shared buffer limits to 2 MiB for video and 1 MiB in general.
     */
    public void initMaxMemory() {
        ConstantsCore.lMaxVideoBuff = 2 * 1024 * 1024;
        ConstantsCore.lMaxMemory = 1024 * 1024;

    }

    /**
     * The listener is set before conversion starts, so the completion event is never missed. The
     * easyCam form differs only in the flag passed to convertToMp4.
     */
    public void convertPrv2Mp4(String src, OnMp4ConvertOver listener) {
        P2PNewDev.getInstance().setMp4ConvertListener(listener);
        P2PNewDev.getInstance().convertToMp4(src, false);
    }

    public void easyCamConvertPrv2Mp4(String src, OnMp4ConvertOver listener) {
        P2PNewDev.getInstance().setMp4ConvertListener(listener);
        P2PNewDev.getInstance().convertToMp4(src, true);
    }

    /**
     * Must run with a Context before search codes can be stored or removed.
     */
    public void initSearchCodeManager(Context context) {
        SearchCodeCache.getInstance().init(context);
    }

    public void deleteSearchCode(String did) {
        SearchCodeCache.getInstance().removeSearchCode(did);
    }

    /**
     * Each call creates a new recorder for the path and replaces the earlier reference.
     */
    public void startG711Record(String path) {
        g711Manager = new AudioCapturer(path);
        g711Manager.startRecording();
    }

    /**
     * Returns the recorder's result, or an empty string if no recording was ever started.
     */
    public String stopG711Record() {
        if (null != g711Manager) {
            return g711Manager.stopRecording();
        }
        return "";
    }

    /**
     * Passes the level to LogUtil; the level constants declared at the top of this class are the
     * matching values.
     */
    public void setLogLevel(int level) {
        LogUtil.setLevel(level);
    }

    /**
     * Builds a mask of count characters with '1' only at needQueryChannel: (2, 5) gives "00100". A
     * channel outside 0 to count - 1 gives all zeros, and a count of zero or less gives an empty
     * string.
     */
    private final static String makeNeedQueryChannel(int needQueryChannel, int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            if (i == needQueryChannel) {
                sb.append("1");
            } else {
                sb.append("0");
            }
        }
        return sb.toString();
    }


    public static DevRetCallback.GetWakeupStateListener getGetWakeupStateListener() {
        return getWakeupStateListener;
    }

    /**
     * Static setter; wakeupQuery reads the field each time a result is ready, so a change affects
     * queries that finish after it.
     */
    public static void setGetWakeupStateListener(DevRetCallback.GetWakeupStateListener getWakeupStateListener) {
        DevicesManage.getWakeupStateListener = getWakeupStateListener;
    }

    public static LowPowwerSleepListener getSleepListener() {
        return sleepListener;
    }

    /**
     * Static setter read by receiveCmd when a sleep message arrives.
     */
    public static void setSleepListener(LowPowwerSleepListener sleepListener) {
        DevicesManage.sleepListener = sleepListener;
    }

    /**
     * Returns the live list itself, so changes by the caller are seen here.
     */
    public List<String> getLinkDidList() {
        return linkDidList;
    }

    public void setLinkDidList(List<String> linkDidList) {
        // A null or empty list is ignored. Entries are only added, never removed, so this merges
        // into the stored list.
        if (null == linkDidList || linkDidList.size() == 0) return;
        for (String newDid : linkDidList) {
            // Compared in upper case, so "abc" and "ABC" are stored once as "ABC".
            if (!this.linkDidList.contains(newDid.toUpperCase())) {
                this.linkDidList.add(newDid.toUpperCase());
            }
        }
    }

    public List<String> getLowPowerDidList() {
        return lowPowerDidList;
    }

    /**
     * Merges low-power DIDs in the same upper-case, add-only way as setLinkDidList.
     */
    public void setLowPowerDidList(List<String> lowPowerDidList) {
        if (null == lowPowerDidList || lowPowerDidList.size() == 0) return;
        for (String newDid : lowPowerDidList) {
            if (!this.lowPowerDidList.contains(newDid.toUpperCase())) {
                this.lowPowerDidList.add(newDid.toUpperCase());
            }
        }
    }

    /**
     * Returns a fixed version string.
     */
    public String getVersion() {
        return "3.2.0_241121";
    }

}
