package com.p2p.protocol;

import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.welteren.gcd10000.core.entity.DeviceInfoVO;
import com.welteren.gcd10000.core.entity.NetcfcVO;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.global.ConstantsCore;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInCamera;

/**
 * Stands in for the camera protocol SDK (native) that P2PNewDevProtocol and the device tasks use for cameras addressed
 * "p6s---ip:port". No network: "ip:port" names a camera of standin.StandInCamera, which holds the rules (which
 * addresses answer, user and password, channels, recordings, picture and sound). Handles (users, live, history and
 * talk streams, record queries) count from 1; calls answer 0 when done, -1 for an unknown handle, channel or camera,
 * -2 for a refused login.
 * Media flow once initCallBack has run, the stream's callback is set (StreamMediaCB, HistoryStreamCB, VoiceStreamCB)
 * and StreamMediaControl has started it (1; 2 pauses): from the cameras' pump thread, onRealStreamData gets a 28-byte
 * frame head (FfmpegIF.P2PtoP6SHead) and an H.264 frame (codec 0; frame type 1 key, 2 other; tv_msec in
 * microseconds), pushLiveAudio (live and history streams) and pushTalkAudio (talk) the head and 320 bytes of G.711
 * u-law. Media type 1 is the sub stream (320x180), any other the main stream (640x360); history stream type 0 is main.
 * Recording: while isRecording, the frames of stream recordhStream go to recordFileName, from a key frame that the
 * stream makes at once, as a .prv file: ConstantsCore.LOCAL_FILE_HEAD (19 bytes), then each frame's 28-byte head and
 * data. isStopRecording, or the end of that stream, closes the file and clears both flags. getLocalPlayHead reads such
 * a head back.
 */
public class Protocol_APIs {
    private static final Protocol_APIs INSTANCE = new Protocol_APIs();
    private static final AtomicInteger HANDLES = new AtomicInteger();
    private static final Map<Integer, Object> HANDLE = new ConcurrentHashMap<>();
    private static final String[] PTZ = {"zoomin", "zoomout", "focus_near", "focus_far", "up", "down", "left", "right"};

    public volatile int recordhStream = -1;
    public volatile String recordFileName;
    public volatile boolean isRecording, isStopRecording;
    private volatile boolean callbacks;
    private BufferedOutputStream record;

    public static Protocol_APIs getInstance() {
        return INSTANCE;
    }

    public void initCallBack() {
        callbacks = true;
    }

    private static final class User {
        final StandInCamera cam;
        final String ip;

        User(StandInCamera cam, String ip) {
            this.cam = cam;
            this.ip = ip;
        }
    }

    private static final class Query {
        final List<long[]> records;
        final int channel;
        int next;

        Query(List<long[]> records, int channel) {
            this.records = records;
            this.channel = channel;
        }
    }

    /** A live, history or talk stream of a camera. */
    private static final class Media extends StandInCamera.Stream {
        final int user;
        final boolean talk;
        int handle;
        volatile boolean callback;
        private long first = -1;

        Media(User u, int user, int channel, boolean hd, long from, long to, boolean talk) {
            super(u.cam, channel, hd, from, to);
            this.user = user;
            this.talk = talk;
            video = !talk;
            audio = true;
            paused = true;
        }

        private byte[] head(int frameNo, int type, int codec, long t, byte[] data) {
            if (first < 0) first = t;
            byte[] h = FfmpegIF.P2PtoP6SHead(frameNo, type, codec, (int) ((t - first) * 90), (int) (t / 1000),
                    (int) (t % 1000) * 1000, positionId, data.length);
            byte[] b = new byte[28 + data.length];
            System.arraycopy(h, 0, b, 0, 28);
            System.arraycopy(data, 0, b, 28, data.length);
            return b;
        }

        protected void video(byte[] h264, boolean key, int frameNo, long t, int w, int h) {
            if (!INSTANCE.callbacks || !callback) {
                keyFrame();
                return;
            }
            byte[] b = head(frameNo, key ? 1 : 2, 0, t, h264);
            INSTANCE.record(this, b, key);
            P2PNewDevProtocol.getInstance().onRealStreamData(b, b.length, key ? 1 : 2, frameNo, channel, (int) (t / 1000),
                    (int) (t % 1000) * 1000, handle, 0);
        }

        protected void audio(byte[] block, long t) {
            if (!INSTANCE.callbacks || !callback) return;
            byte[] b = head(0, 8, 2, t, block);
            if (talk) {
                P2PNewDevProtocol.getInstance().pushTalkAudio(b, b.length, handle);
            } else {
                INSTANCE.record(this, b, false);
                P2PNewDevProtocol.getInstance().pushLiveAudio(b, b.length, handle);
            }
        }
    }

    private static int add(Object o) {
        int h = HANDLES.incrementAndGet();
        HANDLE.put(h, o);
        return h;
    }

    private static User user(int h) {
        Object o = HANDLE.get(h);
        return o instanceof User ? (User) o : null;
    }

    private static Media media(int h) {
        Object o = HANDLE.get(h);
        return o instanceof Media ? (Media) o : null;
    }

    private static int open(int hUser, int channel, boolean hd, long from, long to, boolean talk, int[] out) {
        User u = user(hUser);
        if (u == null || !u.cam.hasChannel(channel)) return -1;
        Media m = new Media(u, hUser, channel, hd, from, to, talk);
        m.handle = out[0] = add(m);
        m.start();
        return 0;
    }

    private static int close(int h) {
        Media m = media(h);
        if (m == null) return -1;
        HANDLE.remove(h);
        m.stop();
        INSTANCE.record(m, null, false);
        return 0;
    }

    private static long at(int y, int mo, int d, int h, int mi, int s) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, mo - 1, d, h, mi, s);
        return c.getTimeInMillis();
    }

    /** "yyyyMMddHHmmss" as local time in ms. */
    private static long at(byte[] text) {
        String s = new String(text);
        return at(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)), Integer.parseInt(s.substring(6, 8)),
                Integer.parseInt(s.substring(8, 10)), Integer.parseInt(s.substring(10, 12)), Integer.parseInt(s.substring(12, 14)));
    }

    private static String format(long t) {
        return String.format(Locale.ROOT, "%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", t);
    }

    /** Writes a frame of a stream to the .prv file while it is recorded; a null frame ends the stream. */
    private synchronized void record(Media m, byte[] frame, boolean key) {
        try {
            if (isStopRecording || frame == null && m.handle == recordhStream) {
                if (record != null) record.close();
                record = null;
                isRecording = isStopRecording = false;
            }
            if (!isRecording || frame == null || m.handle != recordhStream || recordFileName == null) return;
            if (record == null) {
                if (!key) {
                    m.keyFrame();
                    return;
                }
                record = new BufferedOutputStream(new FileOutputStream(recordFileName));
                record.write(ConstantsCore.LOCAL_FILE_HEAD);
            }
            record.write(frame);
        } catch (IOException e) {
            e.printStackTrace();
            record = null;
            isRecording = false;
        }
    }

    public static int videoNetClientDeviceIsOnline(byte[] ip, int port, int timeoutMs) {
        return StandInCamera.find(new String(ip) + ":" + port) == null ? -1 : 0;
    }

    public static int transmitUserLoginInfo(String ip, int port, String userName, String password, int[] hUser) {
        StandInCamera cam = StandInCamera.find(ip + ":" + port);
        if (cam == null) return -1;
        if (!StandInCamera.USER.equals(userName) || !cam.password.equals(password)) return -2;
        hUser[0] = add(new User(cam, ip));
        return 0;
    }

    public static int videoNetClientUserLogout(int hUser) {
        if (user(hUser) == null) return -1;
        for (Map.Entry<Integer, Object> e : HANDLE.entrySet()) {
            if (e.getValue() instanceof Media && ((Media) e.getValue()).user == hUser) close(e.getKey());
        }
        HANDLE.remove(hUser);
        return 0;
    }

    public static DeviceInfoVO videoNetClientGetDeviceInfo(int hUser) {
        User u = user(hUser);
        if (u == null) return null;
        DeviceInfoVO vo = new DeviceInfoVO();
        vo.szTypeName = u.cam.channels > 1 ? "NVR" : "IPC";
        vo.channelSize = String.valueOf(u.cam.channels);
        vo.szSoftwareVersion = "1.0.0";
        return vo;
    }

    public static int videoNetClientRealStreamConnect(int hUser, int channel, int connectMode, int mediaType, int[] hStream) {
        return open(hUser, channel, mediaType != 1, 0, 0, false, hStream);
    }

    public static int videoNetClientRealStreamDisconnect(int hStream) {
        return close(hStream);
    }

    public static int videoNetClientStreamMediaCB(int hStream) {
        Media m = media(hStream);
        if (m == null) return -1;
        m.callback = true;
        return 0;
    }

    public static int videoNetClientStreamMediaControl(int handle, int control) {
        Media m = media(handle);
        if (m == null) return -1;
        m.paused = control != 1;
        return 0;
    }

    public static int videoNetClientHistoryStreamMultiTypeCreate(int[] hStream, int hUser, int channel, int y, int mo, int d,
            int h, int mi, int s, int y2, int mo2, int d2, int h2, int mi2, int s2, int streamType) {
        return open(hUser, channel, streamType == 0, at(y, mo, d, h, mi, s), at(y2, mo2, d2, h2, mi2, s2) + 1000, false, hStream);
    }

    public static int videoNetClientHistoryStreamCB(int hHistory) {
        return videoNetClientStreamMediaCB(hHistory);
    }

    public static int videoNetClientHistoryStreamPosition(int hHistory, int mode, int y, int mo, int d, int h, int mi, int s) {
        Media m = media(hHistory);
        if (m == null || !m.playback) return -1;
        m.seek(at(y, mo, d, h, mi, s));
        return 0;
    }

    public static int videoNetClientHistoryStreamDestroy(int hHistory) {
        return close(hHistory);
    }

    public static int videoNetClientHistoryStreamQueryConnect(int hUser, int channel, int a, int b, byte[] start, byte[] end, int[] hQuery) {
        User u = user(hUser);
        if (u == null || !u.cam.hasChannel(channel)) return -1;
        hQuery[0] = add(new Query(u.cam.records(channel, at(start), at(end) + 1000), channel));
        return 0;
    }

    public static ArrayList<RecordListVO> videoNetClientHistoryStreamMultiTypeQueryNext(int hQuery) {
        ArrayList<RecordListVO> list = new ArrayList<>();
        Object o = HANDLE.get(hQuery);
        if (!(o instanceof Query)) return list;
        Query q = (Query) o;
        for (; q.next < q.records.size() && list.size() < 128; q.next++) {
            long[] r = q.records.get(q.next);
            list.add(new RecordListVO(String.valueOf(q.channel), "1", format(r[0]), format(r[1])));
        }
        return list;
    }

    public static int videoNetClientHistoryStreamQueryDisconnect(int hQuery) {
        return HANDLE.remove(hQuery) instanceof Query ? 0 : -1;
    }

    /** days[0]: bit d-1 set when any channel recorded on day d of the month "yyyyMM" (or "yyyyM"). */
    public static int videoNetClientDataExistCheck(int hUser, byte[] yearMonth, int[] days) {
        User u = user(hUser);
        if (u == null) return -1;
        String s = new String(yearMonth);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4)) - 1, 1);
        days[0] = 0;
        for (int d = 0, n = c.getActualMaximum(Calendar.DAY_OF_MONTH); d < n; d++) {
            for (int ch = 0; ch < u.cam.channels; ch++) {
                if (!u.cam.records(ch, c.getTimeInMillis(), c.getTimeInMillis() + 86400000L).isEmpty()) days[0] |= 1 << d;
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return 0;
    }

    /** valid[0]: 1, the cameras are on Wi-Fi. */
    public static int videoNetClientGetNetcardInfo(int hUser, int[] valid) {
        if (user(hUser) == null) return -1;
        valid[0] = 1;
        return 0;
    }

    /** A wireless card with DHCP at the camera's own address. */
    public static NetcfcVO videoNetClientGetNetcfg(int hUser) {
        User u = user(hUser);
        if (u == null) return null;
        NetcfcVO vo = new NetcfcVO();
        vo.type = 2;
        vo.dhcp = 1;
        vo.s_ip = u.ip;
        vo.s_netmask = "255.255.255.0";
        vo.s_gw = vo.s_dns1 = u.ip.replaceAll("\\.\\d+$", ".1");
        vo.s_dns2 = "";
        vo.mac = u.cam.mac();
        return vo;
    }

    /** Codes 11..14 zoom in, zoom out, focus near, focus far; 21..24 up, down, left, right. A stop moves nothing. */
    public static int videoNetClientPTZControl(int hUser, int channel, int code, int start, int speed) {
        User u = user(hUser);
        int i = code >= 11 && code <= 14 ? code - 11 : code >= 21 && code <= 24 ? code - 17 : -1;
        if (u == null || i < 0 || !u.cam.hasChannel(channel)) return -1;
        if (start == 1) u.cam.move(channel, PTZ[i], speed);
        return 0;
    }

    public static int videoNetClientForceIFrame(int hUser, int channel) {
        User u = user(hUser);
        if (u == null || !u.cam.hasChannel(channel)) return -1;
        u.cam.requestKeyFrame(channel);
        return 0;
    }

    public static int videoNetClientVoiceStreamConnect(int[] hTalk, int hUser) {
        return open(hUser, 0, false, 0, 0, true, hTalk);
    }

    public static int videoNetClientVoiceStreamCB(int hTalk) {
        return videoNetClientStreamMediaCB(hTalk);
    }

    /** The app's voice: it reaches the camera's speaker (StandInCamera.heard). */
    public static int videoNetClientVoiceStreamSend(int hTalk, byte[] data, int len) {
        Media m = media(hTalk);
        if (m == null || !m.talk) return -1;
        m.cam.heard += len;
        return 0;
    }

    public static int videoNetClientVoiceStreamDisconnect(int hTalk) {
        return close(hTalk);
    }

    /** Reads a 28-byte frame head as FfmpegIF.P2PtoP6SHead writes it; null when it is none. */
    public static RealMediaHeader getLocalPlayHead(byte[] head) {
        if (head == null || head.length < 28) return null;
        ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getInt(0) != 0xFF0001A5 || b.getInt(24) < 0) return null;
        int codec = head[5];
        RealMediaHeader h = new RealMediaHeader(head[4] & 255, b.getInt(8), 0, codec == 0 ? 78 : codec == 4 ? 80 : codec == 1 ? 138
                : codec == 2 ? 137 : codec, b.getInt(16), b.getInt(20), b.getInt(24));
        h.resevered[0] = head[6];
        return h;
    }
}
