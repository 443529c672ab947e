package standin;

import com.welteren.core.AdpcmCodec;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the cameras themselves (devices, not rebuilt): the in-process camera that the stand-ins of the camera
 * SDKs (com.p2p.pppp_api.PPCS_APIs, com.p2p.protocol.Protocol_APIs, com.linkwil.easycamsdk.EasyCamApi) talk to. No
 * network: the id names the camera. Its rules:
 * - every id is a camera, online, except an empty id or one that contains "OFFLINE" (any case): that one never answers;
 * - an id that contains "NVR" (any case) has 4 channels, any other id 1;
 * - user "admin", password "" (the factory setting) until a password change or a factory reset;
 * - it has recorded 10 minutes from the start of every even hour (00:00, 02:00 … 22:00) on every channel, over its
 *   last 7 days up to its clock's now; a SD card format erases what was recorded before it;
 * - its picture: a chequer in the channel's colour that PTZ moves and zooms, a bar that runs with the seconds and the
 *   time as HH:MM:SS; H.264 made by jcodec, 10 frames a second, a key frame every 2 s or when one is asked for;
 *   quality "1" (main stream) is 640x360, any other quality (sub stream) 320x180;
 * - its sound: a 440 Hz tone in blocks of 40 ms, G.711 u-law at 8 kHz (320 bytes) or 16-bit PCM at 16 kHz;
 * - its speaker: it counts the bytes of the app's voice that reach it while it talks (heard).
 */
public final class StandInCamera {
    public static final String USER = "admin";
    private static final Map<String, StandInCamera> CAMERAS = new ConcurrentHashMap<>();
    /** The glyphs of the time in the picture: 3 x 5 cells, top row in the high bits; digits 0-9, then ':'. */
    public static final int[] FONT = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef, 0x7bcf, 0x410};
    private static final long HOUR = 3600000L, DAY = 24 * HOUR, CLIP = 600000L;

    public final String id;
    public final int channels;
    public volatile String password = "";
    public volatile String token;
    public volatile long clockOffset;
    public volatile int tzOffset = TimeZone.getDefault().getRawOffset() / 1000;
    /** Bytes of the app's voice that have reached the camera's speaker. */
    public volatile long heard;
    private final long firstDay;
    private volatile long erasedBefore;
    /** Settings as the SDK stand-ins set them, under keys of their own. */
    public final Map<String, Object> settings = new ConcurrentHashMap<>();
    public final String[] quality;
    private final int[][] ptz;
    private final int[] keyRequests;

    private StandInCamera(String id) {
        this.id = id;
        channels = id.toUpperCase().contains("NVR") ? 4 : 1;
        quality = new String[channels];
        ptz = new int[channels][3];
        keyRequests = new int[channels];
        firstDay = dayStart(now()) - 6 * DAY;
        reset();
    }

    /** The camera with this id, or null when no camera answers to it. */
    public static StandInCamera find(String id) {
        if (id == null || id.trim().isEmpty() || id.toUpperCase().contains("OFFLINE")) return null;
        return CAMERAS.computeIfAbsent(id, StandInCamera::new);
    }

    /** Factory state: password, settings, qualities and PTZ positions. */
    public void reset() {
        password = "";
        settings.clear();
        for (int i = 0; i < channels; i++) {
            quality[i] = "5";
            ptz[i] = new int[3];
        }
    }

    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public boolean hasChannel(int channel) {
        return channel >= 0 && channel < channels;
    }

    public static boolean isHd(String quality) {
        return "1".equals(quality);
    }

    public void eraseRecords() {
        erasedBefore = now();
    }

    /** The recordings of a channel, as {start, end} in ms, that overlap [from, to). */
    public List<long[]> records(int channel, long from, long to) {
        List<long[]> list = new ArrayList<>();
        if (!hasChannel(channel)) return list;
        long now = now();
        for (long start = Math.max(firstDay, dayStart(from)); start < to && start < now; start += 2 * HOUR) {
            long end = start + CLIP;
            if (start >= erasedBefore && end <= now && end > from) list.add(new long[]{start, end});
        }
        return list;
    }

    /** The first recorded moment of a channel at or after t, or -1 when there is none. */
    public long recordedFrom(int channel, long t) {
        List<long[]> list = records(channel, t, now());
        return list.isEmpty() ? -1 : Math.max(t, list.get(0)[0]);
    }

    /** The camera's MAC address, a locally administered one made from its id. */
    public String mac() {
        int h = id.hashCode();
        return String.format(java.util.Locale.ROOT, "02:00:%02x:%02x:%02x:%02x", h >>> 24, h >> 16 & 255, h >> 8 & 255, h & 255);
    }

    /** Local midnight of the day of t. */
    private static long dayStart(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Moves the PTZ of a channel: up/down/left/right/zoomin/zoomout (or "0".."3" for the four directions). */
    public boolean move(int channel, String cmd, int speed) {
        if (!hasChannel(channel)) return false;
        int[] p = ptz[channel];
        int step = 4 * Math.max(1, speed);
        switch (cmd) {
            case "up": case "0": p[1] -= step; break;
            case "down": case "1": p[1] += step; break;
            case "left": case "2": p[0] -= step; break;
            case "right": case "3": p[0] += step; break;
            case "zoomin": p[2] = Math.min(p[2] + 1, 8); break;
            case "zoomout": p[2] = Math.max(p[2] - 1, -2); break;
            case "focus_near": case "focus_far": break;
            default: return false;
        }
        return true;
    }

    /** Asks the streams of a channel for a key frame. */
    public void requestKeyFrame(int channel) {
        if (hasChannel(channel)) keyRequests[channel]++;
    }

    /** Draws the picture of a channel at time t into p (jcodec keeps samples as value - 128). */
    public void draw(Picture p, int channel, long t) {
        int w = p.getWidth(), h = p.getHeight();
        int[] z = ptz[channel];
        int cell = Math.max(4, h / 6 * (4 + z[2]) / 4);
        byte[] y = p.getPlaneData(0);
        int bar = (int) (t % 60000L * w / 60000L);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = Math.floorDiv(i + z[0], cell) + Math.floorDiv(j + z[1], cell);
                y[j * w + i] = (byte) ((i == bar || i == bar + 1 ? 235 : (c & 1) == 0 ? 170 : 80) - 128);
            }
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        String text = String.format(java.util.Locale.ROOT, "%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        int s = Math.max(2, h / 45);
        for (int k = 0; k < text.length(); k++) {
            int glyph = FONT[text.charAt(k) == ':' ? 10 : text.charAt(k) - '0'];
            for (int gy = 0; gy < 5 * s; gy++) {
                for (int gx = 0; gx < 3 * s; gx++) {
                    boolean on = (glyph >> (14 - (gy / s) * 3 - gx / s) & 1) != 0;
                    y[(s + gy) * w + s + k * 4 * s + gx] = (byte) ((on ? 255 : 16) - 128);
                }
            }
        }
        java.util.Arrays.fill(p.getPlaneData(1), (byte) (channel % 2 == 0 ? 40 : -40));
        java.util.Arrays.fill(p.getPlaneData(2), (byte) (channel / 2 % 2 == 0 ? -30 : 30));
    }

    /** 40 ms of the tone from block number n: 16-bit little-endian PCM at the given rate. */
    public static byte[] pcm(int rate, long n) {
        int count = rate / 25;
        byte[] b = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            int v = (int) (6000 * Math.sin(2 * Math.PI * 440 * (n * count + i) / rate));
            b[2 * i] = (byte) v;
            b[2 * i + 1] = (byte) (v >> 8);
        }
        return b;
    }

    /** 40 ms of the tone from block number n as G.711 u-law at 8 kHz: 320 bytes. */
    public static byte[] g711(long n) {
        byte[] pcm = pcm(8000, n);
        byte[] out = new byte[pcm.length / 2];
        AdpcmCodec.G711U_AudioEncode(out, new int[1], pcm, pcm.length);
        return out;
    }

    /** A single key frame of a channel's picture now, at the channel's quality. */
    public byte[] snapshot(int channel) {
        Stream s = new Stream(this, channel, isHd(quality[channel]), 0, 0) {
            protected void video(byte[] h264, boolean key, int frameNo, long t, int w, int h) {
            }

            protected void audio(byte[] block, long t) {
            }
        };
        return s.encode(now());
    }

    private static final List<Stream> STREAMS = new CopyOnWriteArrayList<>();
    private static Thread pump;

    /**
     * A stream of a camera: live, or playback of its recordings from a time to a time, video with or without the
     * tone. The one pump thread of all stand-in cameras runs every stream in real time; each stand-in SDK hands the
     * frames on in its own form.
     */
    public abstract static class Stream {
        public final StandInCamera cam;
        public final int channel;
        public final boolean playback;
        public volatile boolean hd, paused, video = true, audio;
        public volatile int speed = 1;
        /** Playback: the recorded moment being played, the end, and the id that changes on each seek. */
        public volatile long position, end;
        public volatile int positionId;
        public volatile boolean ended;
        private int frameNo, keySeen;
        private long audioNo, nextVideo, nextAudio;
        private volatile boolean key = true;
        private H264Encoder encoder;
        private Picture picture;
        private ByteBuffer buffer;

        /** A live stream when to is 0, else playback of [from, to). */
        protected Stream(StandInCamera cam, int channel, boolean hd, long from, long to) {
            this.cam = cam;
            this.channel = channel;
            this.hd = hd;
            this.playback = to > 0;
            this.position = from;
            this.end = to;
            keySeen = cam.keyRequests[channel];
        }

        public void start() {
            synchronized (STREAMS) {
                STREAMS.add(this);
                if (pump == null) {
                    pump = new Thread(StandInCamera::pump, "stand-in cameras");
                    pump.setDaemon(true);
                    pump.start();
                }
            }
        }

        public void stop() {
            STREAMS.remove(this);
        }

        public synchronized void seek(long t) {
            position = t;
            positionId++;
            ended = false;
            keyFrame();
        }

        public void keyFrame() {
            key = true;
        }

        public void setHd(boolean hd) {
            if (this.hd != hd) key = true;
            this.hd = hd;
        }

        /** The camera's video frame, H.264 Annex B with SPS and PPS before each key frame. */
        protected abstract void video(byte[] h264, boolean key, int frameNo, long t, int w, int h);

        /** The camera's sound from t; see StandInCamera.pcm and g711. */
        protected abstract void audio(byte[] block, long t);

        /** A block of the tone for this stream: by default G.711 u-law at 8 kHz. */
        protected byte[] sound(long n) {
            return g711(n);
        }

        private synchronized void tick(long now) {
            if (paused || ended) {
                nextVideo = nextAudio = now;
                return;
            }
            long t = playback ? position : cam.now();
            if (now >= nextVideo) {
                nextVideo = now + 100;
                if (playback) {
                    long at = cam.recordedFrom(channel, position);
                    if (at < 0 || at >= end) {
                        ended = true;
                        return;
                    }
                    if (at != position) key = true;
                    position = t = at;
                }
                if (video) encode(t);
                if (playback) position += 100L * speed;
            }
            if (audio && speed == 1 && now >= nextAudio) {
                nextAudio = Math.max(nextAudio + 40, now - 200);
                audio(sound(audioNo++), t);
            }
        }

        private byte[] encode(long t) {
            int w = hd ? 640 : 320, h = hd ? 360 : 180;
            if (picture == null || picture.getWidth() != w) {
                picture = Picture.create(w, h, ColorSpace.YUV420J);
                buffer = ByteBuffer.allocate(w * h * 2);
                key = true;
            }
            if (keySeen != cam.keyRequests[channel]) {
                keySeen = cam.keyRequests[channel];
                key = true;
            }
            if (key || encoder == null) {
                encoder = H264Encoder.createH264Encoder();
                encoder.setKeyInterval(20);
                key = false;
            }
            cam.draw(picture, channel, t);
            buffer.clear();
            VideoEncoder.EncodedFrame f = encoder.encodeFrame(picture, buffer);
            ByteBuffer d = f.getData();
            byte[] b = new byte[d.remaining()];
            d.get(b);
            video(b, f.isKeyFrame(), ++frameNo, t, w, h);
            return b;
        }
    }

    private static void pump() {
        while (true) {
            long now = System.currentTimeMillis();
            for (Stream s : STREAMS) {
                try {
                    s.tick(now);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
