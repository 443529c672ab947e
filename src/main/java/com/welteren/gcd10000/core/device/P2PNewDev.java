package com.welteren.gcd10000.core.device;

import android.media.AudioTrack;
import android.text.TextUtils;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.IFileDownloadListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.OnRecordingListener;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.audio.AudioFifo;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.util.ByteUtils;
import com.welteren.gcd10000.core.util.FrameCache;
import com.welteren.gcd10000.core.util.LogUtil;
import com.linkwil.audio_process.Apm;
import com.linkwil.easycamsdk.IEasyCamMp4Stream;
import com.linkwil.easycamsdk.IEasyCamStreamListener;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;

import java.io.BufferedOutputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared state for P2P sessions, listener maps, audio and playback, mostly keyed by device id.
 */
public class P2PNewDev {
    private static final String TAG = P2PNewDev.class.getSimpleName();
    private static final int PRIMARY_INDEX = 0;
    private static final int DEFAULT_SPEED = 1;
    public static final int BUFFER_OVERFLOW_ERROR = -5000;
    public static final int INVALID_HANDLE = -1;
    public static final byte DEFAULT_SEARCH_CODE = 2;
    public static final String CONN_SERVER_TYPE = "CONN_SERVER";
    public static final String loginConnType = "CONN_LOGIN";
    public static final int MAX_MEMORY = (int) ConstantsCore.lMaxMemory;
    public static final int MAX_VIDEO_BUFF = (int) ConstantsCore.lMaxVideoBuff;
    private static P2PNewDev instance = null;
    private static final byte[] HEADER_PREFIX = ByteUtils.intToBytes(-16776797);
    private BufferedOutputStream mp4OutputStream;
    private byte[] frameHeader;
    private int videoPts;
    private int lastVideoTs;
    private int auxPts;
    private int lastAuxTs;
    private BufferedOutputStream recordStream;
    private BufferedOutputStream pendingRecordStream;
    private LinkedHashMap<String, DeviceSession> deviceSessions = new LinkedHashMap<>();
    private LinkedHashMap<String, IAVListener> avListeners = new LinkedHashMap<>();
    /**
     * Cache of session handles written by checkLanStatus, keyed by did. It stays null until the
     * first successful connect and only ever holds non-negative handles.
     */
    private LinkedHashMap<String, Integer> channelIndexMap;
    public ConcurrentHashMap<String, FifoDecodeThread> decodeTasks = new ConcurrentHashMap<>(16);
    public ConcurrentHashMap<String, EasyCamFifoDecoder> audioPlayers = new ConcurrentHashMap<>(16);
    public ConcurrentHashMap<String, StreamReader> connectionMap = new ConcurrentHashMap<>(4);
    public ConcurrentHashMap<String, P2POfflineListener> offlineListeners = new ConcurrentHashMap<>(4);
    public ConcurrentHashMap<String, P2PReadThread> avSenders = new ConcurrentHashMap<>(4);
    private Class callbackClass;
    private Method dataCallbackMethod;
    private Method callbackMethod;
    private Apm audioProcessor;
    private FileDownloadThread commandThread;
    private boolean connecting = false;
    private PlayAudioThread audioThread = null;
    public boolean enabled = true;
    public String currentDid;
    public int currentChannel;
    public String currentUid;
    public boolean statusFlag;
    private String lastDid;
    private String backChannelNo = "0";
    private RemoteSpeakPlayThread duplexThread;
    private boolean audioSendReady = false;
    private AudioSendThread sessionHandler = null;
    private boolean isPaused = false;
    private boolean isNotPlay = false;
    private boolean audioPlaying = false;
    private boolean isFinished = false;
    private byte[] audioBuffer3;
    private int audioChannel = -1;
    private int audioLimitChannel = -1;
    private AudioFrameFifo backChannelBuffer = new AudioFrameFifo();
    private AudioFrameFifo audioBuffer = new AudioFrameFifo();
    private AudioFrameFifo audioBuffer2 = new AudioFrameFifo();
    private AudioTrack audioTrack = null;
    private AudioTrack audioTrackBackup = null;
    private int playMode = 0;
    public boolean isPlaybackMode = false;
    public boolean m_isPlaybackPauseByUser = false;
    public boolean playbackEnabled = false;
    public boolean isLive = true;
    public String recordPath;
    public boolean paused = false;
    public boolean closed = false;
    public boolean paused2 = false;
    private Map<Integer, FrameCache> frameCacheMap;
    private FrameCache currentFrameCache;
    public ConcurrentHashMap<String, Integer> channelBufferSizes = new ConcurrentHashMap<>(16);
    public ConcurrentHashMap<String, Integer> locationCounter = new ConcurrentHashMap<>(4);
    private ConcurrentHashMap<Integer, String> sessionDidMap = new ConcurrentHashMap<>();
    private byte[] commandBuffer = new byte[1];
    private Set<Integer> pendingHandles = new HashSet<>();
    private boolean videoInitDone = false;
    private boolean audioInitDone = false;
    private int videoWidth = 0;
    private int videoHeight = 0;
    public int playbackSpeed = DEFAULT_SPEED;
    private int playbackSpeed2 = 1;
    private boolean isMp4Converting = false;
    private boolean isSeeking = false;
    private AudioFifo easyCamAudioBuffer;
    private IEasyCamStreamListener easyCamStreamListener;
    public IEasyCamMp4Stream mp4Stream;
    public boolean isEasyCamPlaybackEnd = false;
    public String currentMp4Path = "";
    public int lastSpeakHandle = -1;
    public int audioSampleRate = -1;
    public boolean speakActive = false;
    public boolean isRecordSuspended = false;
    OnMp4ConvertOver mp4ConvertListener;
    public boolean aovSeek = false;
    private boolean highLatency = false;
    private long aovSeekTime = 0L;
    private final int frameSamples = 160;
    private byte[] aecBuffer = new byte[4096];
    private int aecOffset = 0;
    /**
     * Sized to frameSamples, so the two must change together.
     */
    short[] shortBuffer = new short[160];
    BufferedOutputStream localPlayStream;
    private Object audioLock = new Object();
    private OnRecordingListener recordingListener;
    LocalPlaybackReader localPlaybackReader = null;
    Set<Integer> convertChannels;
    private ConcurrentHashMap<String, IAVListener> avListenersByKey = new ConcurrentHashMap<>();
    private boolean playbackStopRequested = false;
    private boolean isPaused2 = false;
    private boolean audioPlayWanted = false;
    private int playbackSeekTime = -1;
    private boolean paused3 = false;
    private int cacheChannel;
    private PlaybackState audioSource;
    public ConcurrentHashMap<String, IFileDownloadListener> fileDownloadListeners;

    static String getTag() {
        return TAG;
    }

    /**
     * Lazily creates one shared instance on the first call. The constructor is public, so other
     * instances can still be made.
     */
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

    public void setPausedState(final boolean isSendAudio) {
        this.isPaused = isSendAudio;
    }

    /**
     * A channel that differs from the current one, ignoring case, stops the frame buffer before
     * the new channel is stored. Sending the same channel again keeps the buffer. enabled is
     * updated in both cases.
     */
    public void setChannelPlayState(final String channel, final boolean isPlayControl) {
        this.enabled = isPlayControl;
        if (!this.backChannelNo.equalsIgnoreCase(channel)) {
            this.stopFrameBuffer();
        }
        this.backChannelNo = channel;
    }

    public void startAudioThread() {
        // The location counter is reset to 0 on every call, even when a play thread already
        // exists.
        this.locationCounter.put("location", 0);
        // A second call while a thread exists starts nothing new.
        if (this.audioThread == null) {
            this.connecting = true;
            this.audioThread = new PlayAudioThread();
            DevicesManage.getInstance().cachedThreadPool.execute(this.audioThread);
        }
        final String DEVICES_OPREATE = "com.welteren.gcd10000.core.global.DevicesOperate";
        final String RECEIVE_COMMAND = "receiveCommand";
        final String RECEIVE_LOG = "sendLog";
        // The callback methods are looked up by name on every call. Any lookup failure is only
        // printed, which leaves the fields as they were, or null on a first failure.
        try {
            this.callbackClass = Class.forName(DEVICES_OPREATE);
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

    public void stopAudioThread() {
        if (this.audioThread != null) {
            // Clearing the reference lets the next startAudioThread create a fresh thread. The old
            // thread object is not stopped here.
            this.connecting = false;
            this.audioThread = null;
        }
        if (this.sessionHandler != null) {
            // The sender's running flag is cleared even when no play thread exists.
            this.sessionHandler.running = false;
        }
    }

    public int checkLanStatus(final String did) {
        // -2 comes back when nothing is cached and the did is null, empty or five characters or
        // fewer, because no connect is attempted.
        int statusSession = -2;
        if (channelIndexMap != null && channelIndexMap.containsKey(did)) {
            try {
                // Only non-negative handles are stored, so a cache hit always skips the connect
                // below.
                statusSession = channelIndexMap.get(did);
            } catch (Exception e) {
            }
        }
        // The length check guards substring(0, 6). Every branch here uses search code 63.
        if (statusSession < 0 && !TextUtils.isEmpty(did) && did.length() > 5) {
            // The NGLS test is already covered by NGL. Both match anywhere in the first six
            // characters. IOTB here also matches anywhere in them, not only at the start as in
            // connectByType.
            if (did.substring(0, 6).contains("NGL") || did.substring(0, 6).contains("NGLS")) {
                statusSession = PPCS_APIs.PPCS_ConnectByServer(did, (byte) 63
                        , 0, "EEGDFHBBKBIFGEJJFDHGFDENGFNHHCMEHDFKAJDAAAIIKCKICGBDDIPFHBKDIOKCBFNCKBCFPFNKBJDH");
            } else if ("KYPTP".equalsIgnoreCase(did.substring(0, 5))) {
                // This branch is reached when the first five characters equal KYPTP, ignoring
                // case.
                statusSession = PPCS_APIs.PPCS_ConnectByServer(did, (byte) 63
                        , 0, "EEGDFHBBKBIFGCJKFAHNENFHGEMMGGMHGHENAEDHBBIFKIKACOBODDOJHLKCJCKCBBNHLLCCPFMH");
            } else if ("SZWAAA".equalsIgnoreCase(did.substring(0, 6))) {
                statusSession = PPCS_APIs.PPCS_ConnectByServer(did, (byte) 63
                        , 0, "EEGDFHBAKMIIGIJCEBHLFFEOGGNEHBMHHAFPAMDMADJNKNKFDCAHDBPEGPLGIGLGADNJKJDAOENEBJCKIC:P2P_KEY_PLACEHOLDER");
            } else if (did.substring(0, 6).contains("IOTB")) {
                statusSession = PPCS_APIs.PPCS_ConnectByServer(did, (byte) 63
                        , 0, "EBGCEBBBKAIEGDIDFFHDFLFJGJNIGEMOHFFPAMDFBDINKDLFCDBACEOHHJLHJIKPBKMALLCJOH:P2P_KEY_PLACEHOLDER");
            } else {
                // Dids without a matching prefix take the plain connect, including IOTD, BOTC and
                // the other prefixes that connectByType sends to the server.
                statusSession = PPCS_APIs.PPCS_Connect(did, (byte) 63, 0);
            }
            LogUtil.error("connectDev_", "checkDevStatusByLan did:" + did + " statusSession:" + statusSession);
            // Failed attempts are not cached, so the next call tries again.
            if (statusSession >= 0) {
                if (channelIndexMap == null) {
                    channelIndexMap = new LinkedHashMap<>();
                }
                channelIndexMap.put(did, statusSession);
            }
        }
        return statusSession;
    }

    public int connectByType(final String did, final String type) {
        int retCode = 0;
        int searchCode = 0;
        // maps the connection type to its result code and LAN search code
        byte typeIndex;
        // type must not be null, since its hashCode is taken. A string whose hash collides still
        // fails equals and ends in default with typeIndex -1.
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
        // CONN_SERVER yields -2 with search code 127, CONN_LOGIN yields -1 with 121, and any other
        // type yields 0 with search code 0. These values are returned unchanged when the did is
        // null, empty or five characters or fewer.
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
        if (TextUtils.isEmpty(did)) {
            return retCode;
        }
        if (did.length() > 5) {
            // Branches are tried in order and the first match wins. Because the NGL test uses
            // contains on the first six characters, it can claim a did before a later startsWith
            // test. Only the KYPTP and SZWAAA tests ignore case.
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
                // Any did without a listed prefix uses the plain connect with the same search
                // code.
                retCode = PPCS_APIs.PPCS_Connect(did, bEnableLanSearch, 0);
            }
        }
        return retCode;
    }

    /**
     * m_didConnect must not be null. IOTDBB is checked first because it ignores addMode and
     * isSkipDR and always uses search code 94 with both flags false.
     */
    public int connectDevice(String m_didConnect, final boolean addMode, final boolean isSkipDR) {
        if (m_didConnect.startsWith("IOTDBB")) {
            return this.connectWithSearch(m_didConnect, (byte) 94, false, false);
        }
        // Add mode forces both flags to true.
        if (addMode) return this.connectWithSearch(m_didConnect, (byte) 0x7A, true, true);
        // The cached skip decision is passed in the addMode position of connectWithSearch.
        return this.connectWithSearch(m_didConnect, (byte) 0x7A, SearchCodeCache.getInstance().shouldSkip(m_didConnect), isSkipDR);
    }

    @Deprecated
    public int connectLegacy(final String did) {
        return this.connectByPrefix(did, (byte) 0x7A, true, false);
    }

    /**
     * Returns 0 when a session already exists or a new one opens, and the negative connect result
     * otherwise. After a failure the DeviceSession stays in deviceSessions with its handle
     * unchanged, so the next call retries.
     */
    public int connectWithSearch(final String m_didConnect, final byte bEnableLanSearch, final boolean addMode, final boolean isSkipDR) {
        DeviceSession p2pvo = deviceSessions.get(m_didConnect);
        if (p2pvo == null) {
            p2pvo = new DeviceSession();
            p2pvo.did = m_didConnect;
            deviceSessions.put(m_didConnect, p2pvo);
        }
        int handleSession = p2pvo.handleSession;
        // A non-negative handle is reused without reconnecting.
        if (handleSession < 0) {
            LogUtil.info("connectDev_", "conn start did:" + m_didConnect + " session:" + handleSession + " search:" + bEnableLanSearch);
            handleSession = this.connectByPrefix(p2pvo.did, bEnableLanSearch, addMode, isSkipDR);
            LogUtil.info("connectDev_", "conn over did:" + m_didConnect + " session:" + handleSession);
            if (handleSession >= 0) {
                // The skip decision is saved only after a successful connect, using the addMode
                // value that was passed in.
                SearchCodeCache.getInstance().saveSkipCode(m_didConnect, addMode);
                final st_PPCS_Session stPPCSSession = new st_PPCS_Session();
                stPPCSSession.searchCode = bEnableLanSearch;
                // Relay is skipped in add mode and for dids whose prefix is in the low-power list.
                if (addMode) {
                    stPPCSSession.skipDeviceRelay = 1;
                } else if (DevicesManage.getInstance().getLowPowerDidList().contains(getDidPrefix(m_didConnect))) {
                    stPPCSSession.skipDeviceRelay = 1;
                } else {
                    stPPCSSession.skipDeviceRelay = 0;
                }
                p2pvo.handleSession = handleSession;
                p2pvo.ppcsSession = stPPCSSession;
                String did = p2pvo.did;
                deviceSessions.put(did, p2pvo);
                // isLoadThread limits a session to one receive thread, even across reconnects.
                if (!p2pvo.isLoadThread) {
                    p2pvo.isLoadThread = true;
                    p2pvo.receiveThread = new ReceiveThread(did);
                    DevicesManage.getInstance().cachedThreadPool.execute(p2pvo.receiveThread);
                }
            } else {
                return handleSession;
            }
        }
        return 0;
    }

}
