package com.welteren.gcd10000.core.device;

import android.text.TextUtils;

import com.welteren.gcd10000.core.audio.AudioPlayThread;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.VideoNodeByEasyCam;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.util.ByteUtils;
import com.welteren.gcd10000.core.util.LogUtil;
import com.linkwil.easycamsdk.IVPRect;
import com.p2p.pppp_api.PPCS_APIs;

import java.io.BufferedOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Keeps one DeviceSession per DID, opens PPCS connections, writes IO control and command packets,
 * and routes incoming frames to per-channel decoders through 16 shared location slots.
 */
public class P2PNewDev {
    private static final String TAG = P2PNewDev.class.getSimpleName();
    /**
     * 缓冲区最大内存
     */
    public static final int MAX_MEMORY = (int) ConstantsCore.lMaxMemory;
    public static final int MAX_VIDEO_BUFF = (int) ConstantsCore.lMaxVideoBuff;

    public static final int INVALID_HANDLE = -1;
    public static final int BUFFER_OVERFLOW_ERROR = -5000;
    /**
     * Fixed 4-byte prefix copied into every command header.
     */
    private static final byte[] HEADER_PREFIX = ByteUtils.intToBytes(-16776797);

    public static final String CONN_SERVER_TYPE = "CONN_SERVER";
    private LinkedHashMap<String, DeviceSession> deviceSessions = new LinkedHashMap<>();
    public ConcurrentHashMap<String, EasyCamFifoDecoder> audioPlayers = new ConcurrentHashMap<>(16);
    public ConcurrentHashMap<String, StreamReader> connectionMap = new ConcurrentHashMap<>(4);
    public boolean enabled = true;

    private LinkedHashMap<String, Integer> channelIndexMap;
    private String backChannelNo = "0";
    private boolean audioSendReady = false;
    private int audioChannel = -1;
    private AudioFrameFifo backChannelBuffer = new AudioFrameFifo();
    private int playMode = 0;

    public boolean isPlaybackMode = false;

    public ConcurrentHashMap<String, Integer> channelBufferSizes = new ConcurrentHashMap<>(16);
    public ConcurrentHashMap<String, Integer> locationCounter = new ConcurrentHashMap<>(4);

    private BufferedOutputStream mp4OutputStream;

    private ConcurrentHashMap<Integer, String> sessionDidMap = new ConcurrentHashMap<>();

    private FileDownloadThread commandThread;


    /**
     * Starts at 1 byte and is enlarged on the first command that needs more.
     */
    private byte[] commandBuffer = new byte[1];

    public boolean isEasyCamPlaybackEnd = false;

    public String currentMp4Path = "";
    public int audioSampleRate = -1;

    private AudioPlayThread audioFifo;

    public boolean aovSeek = false;
    private boolean highLatency = false;
    private long aovSeekTime = 0;

    private int connectByPrefix(String did, byte bEnableLanSearch, boolean addMode, boolean
            isSkipDR) {
        // The DID needs at least 6 characters because substring(0, 6) follows. Shorter or empty
        // DIDs return INVALID_HANDLE without connecting.
        if (TextUtils.isEmpty(did) || did.length() <= 5)
            return P2PNewDev.INVALID_HANDLE;
        int handleSession;
        // Prefixes are tested in order and the first match picks the key.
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
            LogUtil.error("core_", "PPCS_APIs.PPCS_Connect default");
            // An unknown prefix connects without any init string.
            handleSession = PPCS_APIs.PPCS_Connect(did, bEnableLanSearch, 0);
        }
        return handleSession;
    }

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
     * Builds the JSON init string. Example: low power in add mode gives
     * {"InitString":key,"0x7X_Timeout":40,"SkipDeviceRelay":1}. Outside add mode the timeout is
     * 15. searchCode is only logged.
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
                // Low-power devices always get SkipDeviceRelay, whatever the caller passed.
                isSkipDR = true;
            }
            if (isAdd || isSkipDR) {
                json.accumulate("SkipDeviceRelay", 1);
            }
            LogUtil.error("core_", "conn:" + json.toString() + " search:" + searchCode);
        } catch (Exception e) {
            LogUtil.error("core_", "conn json e:" + e.toString());
            // If building the JSON fails, the bare key is used as the init string.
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
        // Unlike disconnectDevice, this leaves the entry in deviceSessions, so the DID can be
        // reused. Only a handle >= 0 is closed.
        if (!deviceSessions.containsKey(did))
            return;
        DeviceSession p2pvo = deviceSessions.get(did);
        int handleSession = p2pvo.handleSession;
        LogUtil.info("reconnectDev_Close", "did: handleSession" + handleSession);
        if (handleSession >= 0) {
            // IO controls 2 and 4 are written before PPCS_Close, since the handle cannot be
            // written after it is closed.
            sendIOControl(handleSession, 2, null, 0);
            sendIOControl(handleSession, 4, null, 0);

            PPCS_APIs.PPCS_Close(handleSession);

            p2pvo.clearData();
        }
    }

    // 断开设备连接
    public void disconnectDevice(String... devices) {

        LogUtil.error("core_", "disconnectDev");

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
                    p2pvo.clear();
                    LogUtil.error("core_", "disconnectDev and clear did:" + did + " ret:" + ret);
                    // The entry is removed only when its handle was >= 0.
                    deviceSessions.remove(p2pvo.did);

                }
                // The LAN session is closed separately. Exceptions are swallowed so the remaining
                // DIDs are still processed.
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
     * Packet layout: bytes 0-3 hold intToBytes(nIODataSize + 4), and byte 3 is then overwritten
     * with 0x03. Bytes 4-5 hold the low 16 bits of the type, low byte first. When data is given,
     * bytes 6-7 hold its size and the data starts at byte 8. Example: 10 data bytes give an
     * 18-byte packet whose header encodes 14. It is written on channel 2.
     */
    public int sendIOControl(int handleSession, int nIOCtrlType, byte[] pIOData, int nIODataSize) {
        // Negative sizes or types return BUFFER_OVERFLOW_ERROR without writing. pIOData must hold
        // at least nIODataSize bytes.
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
            // The size field is filled only when data is present, so a null pIOData leaves bytes
            // 6-7 at zero.
            packet[6] = (byte) nIODataSize;
            packet[7] = (byte) (nIODataSize >>> 8);
            System.arraycopy(pIOData, 0, packet, 8, nIODataSize);
        }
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
        try {
            // new String(null) throws, so a null payload falls through to the log line without
            // data.
            LogUtil.info("sendCommand_", "did:" + did + " code:" + nCommandCode + " data:" + new String(pCommandData));
        } catch (Exception e) {
            LogUtil.info("sendCommand_", "did:" + did + " code:" + nCommandCode);
        }
        DeviceSession p2pvo = deviceSessions.get(did);
        if (p2pvo == null) {
            // For stop codes, local stream state is released even when the session is already
            // gone.
            if (101 == nCommandCode || 410 == nCommandCode || 406 == nCommandCode) {
                LogUtil.error("core", "did:" + did + " cmd:" + nCommandCode + " 连接断开后关流");
                deleteLocation(did, str[0]);
            }
            return BUFFER_OVERFLOW_ERROR;
        }

        if (nCommandDataSize < 0 || nCommandCode < 0) {
            return BUFFER_OVERFLOW_ERROR;
        }
        if (100 == nCommandCode) {
            playMode = 0;
            startStream(did, str[0]);
        }
        else if (409 == nCommandCode) {
            startStream(did, str[0]);
        }
        else if (101 == nCommandCode) {
            // Leaving live view resets highLatency.
            highLatency = false;
            deleteLocation(did, str[0]);
        }
        else if (410 == nCommandCode) {
            deleteLocation(did, str[0]);
        }
        else if (402 == nCommandCode) {
            playMode = 1;
            enabled = true;
            startStream(did, str[0]);
            try {
                // A non-numeric location keeps the previous audioChannel.
                audioChannel = Integer.parseInt(str[0]);
            } catch (Exception ignored) {

            }
        }
        else if (406 == nCommandCode) {
            // Leaving playback resets the seek state and back channel to defaults.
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
            // Only one download is tracked. The previous one is told to stop reading before the
            // new thread starts.
            if (commandThread != null) {
                commandThread.isReadRunning = false;
                commandThread = null;
            }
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

        // Command layout: bytes 0-3 hold HEADER_PREFIX, bytes 4-5 the code with the low byte
        // first, bytes 6 onward the sequence number, bytes 12-15 the data length, and the data
        // starts at byte 16. Example: 20 data bytes give nSize 36. The buffer only grows and is
        // never shrunk.
        int nSize = nCommandDataSize + 16;
        if (commandBuffer.length < nSize) {
            commandBuffer = new byte[nSize];
        }
        System.arraycopy(HEADER_PREFIX, 0, commandBuffer, 0, 4);
        commandBuffer[4] = (byte) nCommandCode;
        commandBuffer[5] = (byte) (nCommandCode >>> 8);
        short cmdSeq = CmdSeqManager.getInstance().nextSequence();
        byte[] cmdSeqByte = ByteUtils.shortToBytes(cmdSeq);
        System.arraycopy(cmdSeqByte, 0, commandBuffer, 6, cmdSeqByte.length);
        if (pCommandData != null) {
            byte[] byt = ByteUtils.intToBytes(nCommandDataSize);
            System.arraycopy(byt, 0, commandBuffer, 12, 4);
            System.arraycopy(pCommandData, 0, commandBuffer, 16, nCommandDataSize);
        }
        int ret = PPCS_APIs.PPCS_Write(p2pvo.handleSession, (byte) 0, commandBuffer, nSize);
        if (ret < 0) {
            LogUtil.error(TAG,
                    "send command failed,did=" + did + " nCommandCode:" + nCommandCode + ",ret="
                            + ret);
            if (-12 == ret || -13 == ret) {
                SearchCodeCache.getInstance().updateOnTimeout(did);
            }
            return (short) (ret < -23768 ? -9999 : ret);
        }
        return cmdSeq;
    }

    public void stopFrameBuffer(){
        if(backChannelBuffer != null){
            backChannelBuffer.clear();
        }
    }

    /**
     * 开启码流接收
     */
    private synchronized void startStream(String did, String location) {
        // Waits in 150 ms steps while an earlier StreamReader for this DID is still registered but
        // no longer reading. The loop ends once it is removed or reads again. The object lock is
        // held the whole time, so other synchronized methods block.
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
        // At most one StreamReader per DID, so it keeps receiving no matter how many locations are
        // open.
        if (!connectionMap.containsKey(did)) {//保证后台保持码流的接收
            StreamReader stream = new StreamReader(did);
            connectionMap.put(did, stream);
            DevicesManage.getInstance().cachedThreadPool.execute(stream);
        }

        // Locations containing "mask" go through addChannel and get no slot here.
        if (location.contains("mask")) {
            addChannel(did, location);
        }
        else {
            String key = did + "_" + location;
            if (!channelBufferSizes.containsKey(key)) {
                // Slot allocation scans 16 values round-robin from the "location" counter. It
                // takes the first value no key holds and moves the counter past it. Example:
                // counter 14 with slots 14 and 15 taken gives slot 0 and counter 1. With all 16
                // taken, the key gets no slot. The "location" entry must exist, or unboxing
                // throws.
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

    public synchronized void startDecoding(String did, int needVideo, int needAudio) {
        isEasyCamPlaybackEnd = false;
        String key = did + "_0";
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
                    // channelBufferSizes.get(key) is null when no slot was free. Unboxing then
                    // throws, the catch logs it, and no decoder is created.
                    decode = new EasyCamFifoDecoder(key, did, 0, 60, channelBufferSizes.get(key));
                    audioPlayers.put(key, decode);
                    DevicesManage.getInstance().cachedThreadPool.execute(decode);
                } catch (Exception e) {
                    LogUtil.error("core_", "FIFODecode Integer.intvalue error");
                }
            }
        }
        // One audio thread is shared by all devices. It is created once, with the audioSampleRate
        // current at that moment.
        if (1 == needAudio && audioFifo == null) {
            audioFifo = new AudioPlayThread(audioSampleRate);
            DevicesManage.getInstance().cachedThreadPool.execute(audioFifo);
        }

        if (!TextUtils.isEmpty(currentMp4Path) && mp4OutputStream != null) {
            mp4OutputStream = null;
        }
    }

    /**
     * Frees the slot and only flags the decoder and audio thread to stop. They finish on their own
     * after being removed from the fields.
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
        // Frames whose session was registered through mapSessionToDid are dropped before recording
        // and decoding.
        if (sessionDidMap.containsKey(pbSessionNo)) {
            return;
        }
        recordPlaybackFrame(handle, data, len, payloadType, timestamp, seq, pbSessionNo,
                frameType, videoWidth, videoHeight, ivpType, ivpRectNum, ivpRects, uid);
        int channel = 0;
        String key = uid + "_" + channel;
        // A missing slot means the channel was stopped. recordPlaybackFrame has already run, but
        // decoding and saveRecordFrame are skipped.
        if (!channelBufferSizes.containsKey(key)) { //判断channel没有停止
            return;
        }
        EasyCamFifoDecoder decode = audioPlayers.get(key);
        VideoNodeByEasyCam videoNode = null;
        // Payload types 0-2 go to the video fifo and type 16 goes to the audio fifo. Any other
        // type is only saved.
        if (payloadType == 0 || 1 == payloadType || 2 == payloadType) {
            if (decode != null) {
                RealMediaHeader m_realHeader = new RealMediaHeader(frameType, seq,
                        payloadType, (int) timestamp, 0, len);
                videoNode = new VideoNodeByEasyCam(m_realHeader, data, len, handle, timestamp, seq,
                        videoWidth, videoHeight, -1, ivpType, ivpRectNum, ivpRects, uid, pbSessionNo, true);
            }
            if (decode != null && videoNode != null) {
                decode.frameSyncEnabled = true;
                // Forced to 240 on every frame, so a size set elsewhere does not last while frames
                // arrive.
                if (decode.fifo.getMaxSize() != 240) {
                    decode.fifo.setMaxSize(240);
                }
                decode.fifo.put(videoNode);
            }
        }
        else if (16 == payloadType) {
            if (audioFifo != null) {
                RealMediaHeader m_realHeader = new RealMediaHeader(frameType, seq,
                        payloadType, (int) timestamp, 0, len);
                videoNode = new VideoNodeByEasyCam(m_realHeader, data, len, handle, timestamp, seq,
                        videoWidth, videoHeight, -1, ivpType, ivpRectNum, ivpRects, uid, pbSessionNo, true);
                if (audioFifo != null && videoNode != null) {
                    if (audioFifo.reader.getMaxSize() != 240) {
                        audioFifo.reader.setMaxSize(240);
                    }
                    audioFifo.reader.put(videoNode);
                }
            }

        }
        // Runs for every frame that passed the slot check, including payload types that no decoder
        // took.
        saveRecordFrame(data, len, payloadType, timestamp, seq, frameType, uid);
    }

}
