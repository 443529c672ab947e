package com.p2p.pppp_api;

import com.welteren.core.FfmpegIF;
import com.welteren.core.utils.PwdPolicyUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInCamera;

/**
 * Stands in for the PPCS P2P library (native): links to cameras by DID, in-process. Each DID is a camera of
 * standin.StandInCamera, which holds the rules (which DIDs answer, user and password, channels, recordings, picture
 * and sound). Any init string is accepted and none is read; PPCS_Initialize must come first. A connect opens a
 * session to the camera, except with the LAN-search codes 121 and 127 (the login and server checks), which open none
 * and answer 0 when the camera is online. Codes: -1 not initialised, -3 read timed out, -5 bad channel, -6 device not
 * online, -11 invalid session, -12 session closed by the camera (after a reboot).
 * The channels of a session are byte streams:
 * - 0, commands: a 16-byte header (sys code 0xFF0001A3, command at 4, serial number at 6, length at 12, all
 *   little-endian) and JSON. The camera answers each, 20 ms later, with the same header and its JSON reply (500: a
 *   binary snapshot); until a login (11 or 20) with the right password it answers only logins and password resets.
 * - 1, media: a 32-byte RealMediaHeader (sync ff0001a5 live, ff0001a6 playback) and an H.264 frame (codec 78, frame
 *   type 1 key, 2 other) or 320 bytes of G.711 u-law (codec 137, frame type 8; in playback followed by that block's
 *   28-byte frame head, which P2PNewDev drops as it splits playback sound). Live tv_msec is in microseconds,
 *   playback's in milliseconds; playback carries a position id in reserved[0] that changes on each seek.
 * - 3, talk: from 104 to 106 the camera's voice, a 76-byte header (sync ff0001a7, codec, length) and 320 bytes of
 *   G.711 u-law. What the app sends on 3 (its voice) reaches the camera's speaker (StandInCamera.heard) while it
 *   talks; what it sends on 2 (IO controls) is taken and dropped.
 */
public class PPCS_APIs {
    static final int NOT_INITIALIZED = -1, TIME_OUT = -3, INVALID_PARAMETER = -5, DEVICE_NOT_ONLINE = -6,
            INVALID_SESSION = -11, CLOSED_REMOTE = -12;
    private static volatile boolean initialized;
    private static final AtomicInteger HANDLES = new AtomicInteger();
    private static final Map<Integer, Session> SESSIONS = new ConcurrentHashMap<>();

    public static int PPCS_Initialize(byte[] initString) {
        initialized = true;
        return 0;
    }

    public static int PPCS_DeInitialize() {
        initialized = false;
        for (Integer h : SESSIONS.keySet()) PPCS_Close(h);
        return 0;
    }

    public static int PPCS_Connect_Break() {
        return 0;
    }

    public static int PPCS_Connect(String did, byte lanSearch, int udpPort) {
        return connect(did, lanSearch);
    }

    public static int PPCS_ConnectByServer(String did, byte lanSearch, int udpPort, String initString) {
        return connect(did, lanSearch);
    }

    private static int connect(String did, byte lanSearch) {
        if (!initialized) return NOT_INITIALIZED;
        StandInCamera cam = StandInCamera.find(did);
        if (cam == null) return DEVICE_NOT_ONLINE;
        if (lanSearch == 121 || lanSearch == 127) return 0;
        int handle = HANDLES.incrementAndGet();
        SESSIONS.put(handle, new Session(did, cam));
        return handle;
    }

    public static int PPCS_Check(int handle, st_PPCS_Session info) {
        Session s = SESSIONS.get(handle);
        return s == null ? INVALID_SESSION : s.remoteClosed ? CLOSED_REMOTE : 0;
    }

    public static int PPCS_Close(int handle) {
        Session s = SESSIONS.remove(handle);
        if (s == null) return INVALID_SESSION;
        s.close(false);
        return 0;
    }

    public static int PPCS_Write(int handle, byte channel, byte[] buf, int len) {
        Session s = SESSIONS.get(handle);
        if (s == null) return INVALID_SESSION;
        if (s.remoteClosed) return CLOSED_REMOTE;
        if (channel < 0 || channel > 7) return INVALID_PARAMETER;
        if (channel == 0) s.command(java.util.Arrays.copyOf(buf, len));
        else if (channel == 3 && s.talk != null) s.cam.heard += len;
        return len;
    }

    public static int PPCS_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
        Session s = SESSIONS.get(handle);
        if (s == null) return INVALID_SESSION;
        if (channel < 0 || channel > 7) return INVALID_PARAMETER;
        return s.pipes[channel].read(s, buf, size, timeoutMs);
    }

    static void le(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> 8 * i);
    }

    /** Bytes the camera has sent on one channel and the app has not read yet. */
    private static final class Pipe {
        private final ArrayDeque<byte[]> data = new ArrayDeque<>();
        private final ArrayDeque<Long> readyAt = new ArrayDeque<>();
        private int offset, size;

        synchronized boolean put(byte[] b, long at, int cap) {
            if (size + b.length > cap) return false;
            data.add(b);
            readyAt.add(at);
            size += b.length;
            notifyAll();
            return true;
        }

        synchronized void wake() {
            notifyAll();
        }

        synchronized int read(Session s, byte[] buf, int[] n, int timeoutMs) {
            long until = System.currentTimeMillis() + timeoutMs;
            int got = 0, want = Math.min(n[0], buf.length);
            while (true) {
                long now = System.currentTimeMillis();
                while (got < want && !data.isEmpty() && readyAt.peek() <= now) {
                    byte[] b = data.peek();
                    int k = Math.min(want - got, b.length - offset);
                    System.arraycopy(b, offset, buf, got, k);
                    got += k;
                    offset += k;
                    size -= k;
                    if (offset == b.length) {
                        data.poll();
                        readyAt.poll();
                        offset = 0;
                    }
                }
                n[0] = got;
                if (got == want) return 0;
                if (s.closed) return INVALID_SESSION;
                if (s.remoteClosed && data.isEmpty()) return CLOSED_REMOTE;
                if (now >= until) return TIME_OUT;
                try {
                    wait(Math.max(1, Math.min(until - now, 5)));
                } catch (InterruptedException e) {
                    return TIME_OUT;
                }
            }
        }
    }

    /** One link to a camera: what the app has opened on it, and the bytes the camera sends. */
    private static final class Session {
        private static final Pattern FORCE_I_FRAME = Pattern.compile("/System/(\\d+)/RemoteForceIFrame");
        /** Settings: each get command and its set command(s). */
        private static final int[][] SETTINGS = {{206, 207}, {208, 209}, {210, 211}, {212, 213}, {214, 215},
                {216, 217}, {218, 219}, {220, 221}, {700, 701, 707}, {703, 704}, {900, 901}, {905, 906}, {1100, 1101}};
        /** Commands that are only acknowledged: the reply is the request and "result":"ok". */
        private static final Set<Integer> ACKNOWLEDGED = Set.of(13, 14, 15, 16, 21, 105, 302, 303, 304, 404, 412,
                702, 800, 802, 803, 903, 1102);

        final String did;
        final StandInCamera cam;
        final Pipe[] pipes = new Pipe[8];
        volatile boolean loggedIn, closed, remoteClosed;
        final Map<Integer, StandInCamera.Stream> live = new ConcurrentHashMap<>(), playback = new ConcurrentHashMap<>();
        final Set<Integer> audio = ConcurrentHashMap.newKeySet();
        StandInCamera.Stream talk;
        long playTo;
        boolean playHd;

        Session(String did, StandInCamera cam) {
            this.did = did;
            this.cam = cam;
            for (int i = 0; i < pipes.length; i++) pipes[i] = new Pipe();
        }

        void close(boolean byCamera) {
            if (byCamera) remoteClosed = true;
            else closed = true;
            for (StandInCamera.Stream s : live.values()) s.stop();
            for (StandInCamera.Stream s : playback.values()) s.stop();
            if (talk != null) talk.stop();
            for (Pipe p : pipes) p.wake();
        }

        StandInCamera.Stream stream(int channel, boolean hd, long from, long to) {
            return new StandInCamera.Stream(cam, channel, hd, from, to) {
                protected void video(byte[] h264, boolean key, int frameNo, long t, int w, int h) {
                    if (!media(this, key ? 1 : 2, frameNo, 78, t, h264)) keyFrame();
                }

                protected void audio(byte[] block, long t) {
                    media(this, 8, 0, 137, t, !playback ? block : ByteBuffer.allocate(block.length + 28).put(block)
                            .put(FfmpegIF.P2PtoP6SHead(0, 8, 2, 0, (int) (t / 1000), (int) (t % 1000), positionId, block.length)).array());
                }
            };
        }

        /** Sends a frame on channel 1; false when the camera's send buffer is full and the frame is dropped. */
        boolean media(StandInCamera.Stream s, int type, int frameNo, int codec, long t, byte[] data) {
            byte[] p = new byte[32 + data.length];
            le(p, 0, s.playback ? 0xFF0001A6 : 0xFF0001A5);
            le(p, 4, type);
            le(p, 8, frameNo);
            p[12] = (byte) s.channel;
            p[13] = (byte) (s.channel >> 8);
            p[15] = (byte) codec;
            le(p, 16, (int) (t / 1000));
            le(p, 20, (int) (t % 1000) * (s.playback ? 1 : 1000));
            p[24] = (byte) s.positionId;
            le(p, 28, data.length);
            System.arraycopy(data, 0, p, 32, data.length);
            return pipes[1].put(p, 0, 4 << 20);
        }

        synchronized void command(byte[] m) {
            if (m.length < 16) return;
            int code = (m[4] & 255) | (m[5] & 255) << 8;
            int len = Math.max(0, Math.min((m[12] & 255) | (m[13] & 255) << 8 | (m[14] & 255) << 16 | m[15] << 24, m.length - 16));
            Object reply;
            try {
                reply = answer(code, new String(m, 16, len, StandardCharsets.UTF_8));
            } catch (JSONException | RuntimeException e) {
                reply = "{\"result\":\"failed\"}";
            }
            byte[] body = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
            byte[] p = new byte[16 + body.length];
            System.arraycopy(m, 0, p, 0, 8);
            le(p, 12, body.length);
            System.arraycopy(body, 0, p, 16, body.length);
            pipes[0].put(p, System.currentTimeMillis() + 20, Integer.MAX_VALUE);
            if (code == 501 && loggedIn) {
                for (Session s : SESSIONS.values()) if (s.cam == cam) s.close(true);
            }
        }

        private Object answer(int code, String text) throws JSONException {
            if (code == 902) return loggedIn ? http(text) : "HTTP/1.1 401 Unauthorized\r\n\r\n";
            JSONObject q = new JSONObject(text.trim().isEmpty() ? "{}" : text);
            JSONObject r = new JSONObject();
            int ch = q.optInt("channel", 0);
            if (!loggedIn && code != 11 && code != 20 && code != 22) return r.put("result", "unauthorized");
            switch (code) {
                case 11:
                case 20: {
                    loggedIn = StandInCamera.USER.equals(q.optString("username"))
                            && PwdPolicyUtils.md5(did.toUpperCase() + ":" + StandInCamera.USER + ":" + cam.password).equalsIgnoreCase(q.optString("auth"));
                    r.put("auth", loggedIn ? "ok" : "failed");
                    if (loggedIn && code == 20) r.put("Token", cam.token = UUID.randomUUID().toString());
                    return r;
                }
                case 12:
                    return newPassword(q, r, decode(q.optString("auth")).equals(did + ":" + q.optString("username") + ":" + cam.password));
                case 22:
                    return newPassword(q, r, cam.token != null && cam.token.equals(q.optString("token")));
                case 17:
                    cam.reset();
                    return ok(r);
                case 200:
                    return ok(r).put("model", cam.channels > 1 ? "NVR" : "IPC").put("verdor", "stand-in").put("serial_no", did)
                            .put("channel", String.valueOf(cam.channels)).put("version", "1.0.0").put("dev_type", cam.channels > 1 ? "NVR" : "IPC");
                case 201:
                    return ok(r).put("sd", "1").put("hdd", "0").put("wifi", "1").put("audio", "1").put("two_way_audio", "1")
                            .put("ptz", "1").put("alarmin", "0").put("alarmout", "0").put("support_alarm_push", "1")
                            .put("support_mask_for_realstream", cam.channels > 1 ? "1" : "0");
                case 202: {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(cam.now());
                    return ok(r).put("year", "" + c.get(Calendar.YEAR)).put("month", "" + (c.get(Calendar.MONTH) + 1))
                            .put("day", "" + c.get(Calendar.DAY_OF_MONTH)).put("hour", "" + c.get(Calendar.HOUR_OF_DAY))
                            .put("minute", "" + c.get(Calendar.MINUTE)).put("second", "" + c.get(Calendar.SECOND))
                            .put("tz_offset", "" + cam.tzOffset);
                }
                case 203: {
                    Calendar c = Calendar.getInstance();
                    c.set(q.getInt("year"), q.getInt("month") - 1, q.getInt("day"), q.getInt("hour"), q.getInt("minute"), q.getInt("second"));
                    cam.clockOffset = c.getTimeInMillis() / 1000 * 1000 - System.currentTimeMillis();
                    cam.tzOffset = q.optInt("tz_offset", cam.tzOffset);
                    return ok(r);
                }
                case 204:
                    if (!cam.hasChannel(ch)) return r.put("result", "failed");
                    return ok(r).put("channel", "" + ch).put("video", new JSONObject().put("codec", "h264").put("quality", cam.quality[ch]))
                            .put("audio", new JSONObject().put("codec", "g711u"));
                case 205: {
                    JSONObject video = q.optJSONObject("video");
                    if (!cam.hasChannel(ch) || video == null || video.optString("quality").isEmpty()) return r.put("result", "failed");
                    cam.quality[ch] = video.optString("quality");
                    for (Session s : SESSIONS.values()) {
                        StandInCamera.Stream l = s.cam == cam ? s.live.get(ch) : null;
                        if (l != null) l.setHd(StandInCamera.isHd(cam.quality[ch]));
                    }
                    return ok(r).put("channel", "" + ch);
                }
                case 100: {
                    if (!cam.hasChannel(ch)) return r.put("result", "failed").put("channel", "" + ch);
                    cam.quality[ch] = q.optString("quality", cam.quality[ch]);
                    StandInCamera.Stream s = stream(ch, StandInCamera.isHd(cam.quality[ch]), 0, 0);
                    s.audio = audio.contains(ch);
                    stop(live.put(ch, s));
                    s.start();
                    return ok(r).put("channel", "" + ch);
                }
                case 101:
                    stop(live.remove(ch));
                    return ok(r).put("channel", "" + ch);
                case 102:
                case 103: {
                    if (code == 102) audio.add(ch);
                    else audio.remove(ch);
                    StandInCamera.Stream s = live.get(ch);
                    if (s != null) s.audio = code == 102;
                    return ok(r).put("channel", "" + ch);
                }
                case 104:
                    if (talk == null) {
                        talk = new StandInCamera.Stream(cam, 0, false, 0, 0) {
                            protected void video(byte[] h264, boolean key, int frameNo, long t, int w, int h) {
                            }

                            protected void audio(byte[] block, long t) {
                                byte[] p = new byte[76 + block.length];
                                le(p, 0, 0xFF0001A7);
                                le(p, 4, 137);
                                le(p, 8, block.length);
                                System.arraycopy(block, 0, p, 76, block.length);
                                pipes[3].put(p, 0, 1 << 16);
                            }
                        };
                        talk.video = false;
                        talk.audio = true;
                        talk.start();
                    }
                    return ok(r);
                case 106:
                    stop(talk);
                    talk = null;
                    return ok(r);
                case 300:
                    return ok(r).put("ptz_support", "1").put("home_support", "0").put("max_preset_cnt", "0")
                            .put("max_track_cnt", "0").put("max_cruise_cnt", "0");
                case 301: {
                    boolean done = "1".equals(q.optString("action")) ? cam.hasChannel(ch) : cam.move(ch, q.optString("cmd"), q.optInt("speed", 1));
                    return r.put("result", done ? "ok" : "failed").put("channel", "" + ch);
                }
                case 400: {
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    c.set(q.getInt("year"), q.getInt("month") - 1, 1);
                    StringBuilder days = new StringBuilder();
                    for (int d = c.getActualMaximum(Calendar.DAY_OF_MONTH); d > 0; d--) {
                        boolean any = false;
                        for (int m : mask(q.optString("channel"))) {
                            any |= !cam.records(m, c.getTimeInMillis(), c.getTimeInMillis() + 86400000L).isEmpty();
                        }
                        days.append(any ? '1' : '0');
                        c.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    return ok(r).put("query_result", days.toString());
                }
                case 401: {
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    c.set(q.getInt("year"), q.getInt("month") - 1, q.getInt("day"), q.optInt("beginHour", 0), q.optInt("beginMin", 0), q.optInt("beginSec", 0));
                    long from = c.getTimeInMillis();
                    c.set(Calendar.HOUR_OF_DAY, q.optInt("endHour", 23));
                    c.set(Calendar.MINUTE, q.optInt("endMin", 59));
                    c.set(Calendar.SECOND, q.optInt("endSec", 59) + 1);
                    JSONArray list = new JSONArray();
                    for (int m : mask(q.optString("channel"))) {
                        for (long[] rec : cam.records(m, from, c.getTimeInMillis())) {
                            list.put(new JSONObject().put("channel", "" + m).put("type", "1")
                                    .put("start_time", format(rec[0])).put("end_time", format(rec[1])));
                        }
                    }
                    return ok(r).put("count", "" + list.length()).put("record_list", list);
                }
                case 402: {
                    for (Integer m : new ArrayList<>(playback.keySet())) stop(playback.remove(m));
                    long from = time(q.getString("start_time"));
                    playTo = time(q.getString("end_time"));
                    playHd = "main".equals(q.optString("which_stream"));
                    boolean any = false;
                    for (int m : mask(q.optString("channel"))) {
                        long at = cam.recordedFrom(m, from);
                        any |= at >= 0 && at < playTo;
                        play(m, from);
                    }
                    return r.put("result", any ? "ok" : "failed");
                }
                case 403:
                    for (StandInCamera.Stream s : playback.values()) s.speed = Math.max(1, q.optInt("speed", 1));
                    return ok(r);
                case 405: {
                    long t = time(q.getString("time"));
                    for (StandInCamera.Stream s : playback.values()) s.seek(t);
                    return ok(r);
                }
                case 406:
                    for (Integer m : new ArrayList<>(playback.keySet())) stop(playback.remove(m));
                    return ok(r);
                case 407:
                    for (StandInCamera.Stream s : playback.values()) s.paused = "true".equals(q.optString("pause"));
                    return ok(r);
                case 409: {
                    long at = playback.isEmpty() ? -1 : playback.values().iterator().next().position;
                    if (!cam.hasChannel(ch) || at < 0) return r.put("result", "failed");
                    play(ch, at);
                    return ok(r);
                }
                case 410:
                    stop(playback.remove(ch));
                    return ok(r);
                case 500: {
                    if (!cam.hasChannel(ch)) return r.put("result", "failed");
                    byte[] frame = cam.snapshot(ch);
                    byte[] p = new byte[48 + frame.length];
                    p[2] = (byte) ch;
                    p[6] = 2;
                    le(p, 12, frame.length);
                    System.arraycopy(frame, 0, p, 48, frame.length);
                    return p;
                }
                case 501:
                    return ok(r);
                case 502: {
                    JSONObject net = (JSONObject) setting(703, q);
                    boolean wifi = "wireless".equals(net.getJSONArray("netcard").getJSONObject(0).optString("type"));
                    return ok(r).put("netcard_type", wifi ? "wifi" : "").put("AP_mode", "0");
                }
                case 600: {
                    int used = 0;
                    for (int m = 0; m < cam.channels; m++) used += 60 * cam.records(m, 0, cam.now()).size();
                    return ok(r).put("sdcard_token", did + "-sd").put("sdcard_name", "SD").put("total", "32768")
                            .put("available", "" + (32768 - used)).put("status", "1");
                }
                case 601:
                    cam.eraseRecords();
                    return ok(r);
                case 602:
                    return ok(r).put("process", "100");
                case 705:
                    return ok(r).put("ap_list", new JSONArray());
                case 1104: {
                    JSONArray list = new JSONArray();
                    for (int m = 0; m < cam.channels; m++) list.put(new JSONObject().put("ch", "" + m).put("status", "1"));
                    return ok(r).put("list", list);
                }
                default:
                    return settings(code, q, r);
            }
        }

        private Object settings(int code, JSONObject q, JSONObject r) throws JSONException {
            for (int[] pair : SETTINGS) {
                if (code == pair[0]) {
                    JSONObject s = new JSONObject(setting(code, q).toString());
                    if (q.has("channel")) s.put("channel", q.get("channel"));
                    return ok(s);
                }
                for (int i = 1; i < pair.length; i++) {
                    if (code != pair[i]) continue;
                    JSONObject s = (JSONObject) setting(pair[0], q);
                    for (Iterator<String> it = q.keys(); it.hasNext(); ) {
                        String k = it.next();
                        Object v = q.get(k);
                        String text = v.toString().trim();
                        if (code == 707 && k.equals("ssid")) v = decode(text);
                        else if (v instanceof String && (text.startsWith("[") || text.startsWith("{"))) v = new JSONTokener(text).nextValue();
                        if (!k.equals("channel")) s.put(k, v);
                    }
                    cam.settings.put(key(pair[0], q), s);
                    return ok(q);
                }
            }
            return ACKNOWLEDGED.contains(code) ? ok(q) : r.put("result", "unsupported");
        }

        /** A setting as set, or the camera's factory value. */
        private Object setting(int getCode, JSONObject q) throws JSONException {
            Object s = cam.settings.get(key(getCode, q));
            if (s != null) return s;
            JSONObject f = new JSONObject();
            switch (getCode) {
                case 206:
                    return f.put("switch", "1").put("streamtype", "0").put("schedule", new JSONArray());
                case 212:
                    return f.put("email", new JSONObject().put("enable", "0")).put("action", new JSONObject().put("attach_snapshot", "0").put("interval", "0"));
                case 218:
                    return f.put("which_stream", q.optString("which_stream")).put("video", new JSONObject().put("codec", "h264").put("fps", "10")
                            .put("resolution", "main".equals(q.optString("which_stream")) ? "640x360" : "320x180"));
                case 703:
                    return f.put("netcard", new JSONArray().put(new JSONObject().put("type", "wireless").put("dhcp", "1").put("ip", "127.0.0.1")
                            .put("netmask", "255.0.0.0").put("gw", "127.0.0.1").put("dns1", "127.0.0.1").put("dns2", "")
                            .put("mac", cam.mac())));
                case 1100: {
                    JSONArray list = new JSONArray();
                    for (int m = 0; m < cam.channels; m++) list.put(new JSONObject().put("ch", "" + m).put("uid", did + "-" + m));
                    return f.put("list", list);
                }
                default:
                    return f;
            }
        }

        private static String key(int getCode, JSONObject q) {
            return getCode + "/" + q.optString("channel") + "/" + q.optString("which_stream");
        }

        private void play(int channel, long from) {
            StandInCamera.Stream s = stream(channel, playHd, from, playTo);
            s.audio = true;
            stop(playback.put(channel, s));
            s.start();
        }

        private static void stop(StandInCamera.Stream s) {
            if (s != null) s.stop();
        }

        private JSONObject newPassword(JSONObject q, JSONObject r, boolean allowed) throws JSONException {
            String p = decode(q.optString("new_password"));
            boolean ok = allowed && p.equals(decode(q.optString("confirm_password")));
            if (ok) cam.password = p;
            return r.put("result", ok ? "ok" : "failed");
        }

        /** HTTP in P2P (902): PUT /System/N/RemoteForceIFrame asks channel N-1 for a key frame; any other PUT
         * keeps its body under its path and GET of that path gives it back. */
        private String http(String text) {
            String[] line = text.split("\r?\n", 2)[0].trim().split(" ");
            String path = line.length > 1 ? line[1] : "/";
            int body = text.indexOf("\r\n\r\n");
            if ("PUT".equals(line[0])) {
                Matcher m = FORCE_I_FRAME.matcher(path);
                if (m.matches()) cam.requestKeyFrame(Integer.parseInt(m.group(1)) - 1);
                else cam.settings.put("http " + path, body < 0 ? "" : text.substring(body + 4));
                return "HTTP/1.1 200 OK\r\nContent-Type: application/xml\r\n\r\n<ResponseStatus><statusCode>1</statusCode><statusString>OK</statusString></ResponseStatus>";
            }
            Object v = cam.settings.get("http " + path);
            return v == null ? "HTTP/1.1 404 Not Found\r\n\r\n<ResponseStatus><statusCode>4</statusCode></ResponseStatus>"
                    : "HTTP/1.1 200 OK\r\nContent-Type: application/xml\r\n\r\n" + v;
        }

        private List<Integer> mask(String m) {
            List<Integer> list = new ArrayList<>();
            for (int i = 0; i < m.length() && i < cam.channels; i++) if (m.charAt(i) == '1') list.add(i);
            return list;
        }

        private static JSONObject ok(JSONObject r) throws JSONException {
            return r.put("result", "ok");
        }

        /** "yyyyMMdd HH:mm:ss" (any separators) as local time in ms. */
        private static long time(String s) {
            String d = s.replaceAll("\\D", "");
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(Integer.parseInt(d.substring(0, 4)), Integer.parseInt(d.substring(4, 6)) - 1, Integer.parseInt(d.substring(6, 8)),
                    Integer.parseInt(d.substring(8, 10)), Integer.parseInt(d.substring(10, 12)), Integer.parseInt(d.substring(12, 14)));
            return c.getTimeInMillis();
        }

        static String format(long t) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(t);
            return String.format(Locale.ROOT, "%1$tY%1$tm%1$td %1$tH:%1$tM:%1$tS", c);
        }

        private static String decode(String base64) {
            try {
                return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return "";
            }
        }
    }
}
