/*
 * Stand-in for the native ffmpeg wrapper FfmpegIF, written in Java:
 * - H.264 decoding to I420 through jcodec, in decoder slots named by strings ("0".."15");
 * - the 28-byte frame head of the recordings (.prv) and of the cloud frames, little-endian:
 *   0 int sync 0xFF0001A5 | 4 byte frame type (1 I, 2 P, 8 audio) | 5 byte codec (0 H.264,
 *   4 H.265, 1 G.711 A-law, 2 G.711 mu-law, 9 16-bit PCM) | 6 byte reserved[0] | 7 byte 0 |
 *   8 int frame number | 12 int pts (90 kHz) | 16 int tv_sec | 20 int tv_msec | 24 int length;
 * - an MPEG-TS demuxer (PAT, PMT, PES) for H.264 (stream type 0x1B) and H.265 (0x24) video and
 *   G.711 A-law (0x90) and mu-law (0x91) audio, calling back TsPlayManager on the calling thread
 *   with readStream / readStreamByRecord(payload, length, did, channel, ms since the first pts,
 *   the given base in ms, frame number, 1 I / 2 P / 8 audio, codec 78 / 80 / 138 / 137, sample
 *   rate 8000 for audio and 0 for video); audio goes out in 320-byte frames;
 * - I420 to RGB565 (BT.601), little-endian as Bitmap.copyPixelsFromBuffer reads it.
 */
package com.welteren.core;

import com.p2p.h265_api.HWH265_GetWidth_APIs;
import com.welteren.gcd10000.core.device.TsPlayManager;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FfmpegIF {

    static final int HEAD_SYNC = 0xFF0001A5;
    private static final int PARSE_PLAY = 0, PARSE_RECORD = 1, PARSE_SIZE = 2;
    private static final FfmpegIF instance = new FfmpegIF();
    private static final Map<String, Slot> slots = new ConcurrentHashMap<>();

    /** One H.264 decoder and the picture planes it decodes into. */
    private static class Slot {
        final H264Decoder decoder = new H264Decoder();
        byte[][] planes;
    }

    public static FfmpegIF getInstance() {
        return instance;
    }

    /** The TS callbacks are plain calls into TsPlayManager here: nothing to register. */
    public void initTsCallback() {
    }

    public static int DecodeInitWithStringChannel(String channel, int width, int height, int format) {
        slots.put(channel, new Slot());
        return 0;
    }

    public static void DecodeReleaseWithStringChannel(String channel) {
        slots.remove(channel);
    }

    /** Decodes one H.264 frame into yuv (I420, info[0] x info[1]); 1, or 0 / -1 on failure. */
    public static int DecodingNewYUVWithStringChannel(String channel, byte[] yuv, int yuvSize, byte[] in, int len, int[] info) {
        Slot slot = slots.computeIfAbsent(channel, key -> new Slot());
        synchronized (slot) {
            Picture picture = decode(slot, in, len);
            return picture == null ? 0 : toI420(picture, yuv, Math.min(yuvSize, yuv.length), info);
        }
    }

    /** Decodes a single H.264 picture into RGB565; info[0] x info[1] is its size. 0, or -1. */
    public static int DecodingNew(byte[] out, byte[] in, int len, int[] info) {
        Picture picture = decode(new Slot(), in, len);
        if (picture == null) {
            return -1;
        }
        byte[] yuv = new byte[picture.getWidth() * picture.getHeight() * 3 / 2];
        if (toI420(picture, yuv, yuv.length, info) != 1 || info[0] * info[1] * 2 > out.length) {
            return -1;
        }
        changeYUV2RGB565(yuv, out, info[0], info[1]);
        return 0;
    }

    public static byte[] P2PtoP6SHead(int frameno, int frametype, int codec, int pts, int tvSec, int tvMsec, int reserved, int len) {
        return ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).putInt(HEAD_SYNC)
                .put((byte) frametype).put((byte) codec).put((byte) reserved).put((byte) 0)
                .putInt(frameno).putInt(pts).putInt(tvSec).putInt(tvMsec).putInt(len).array();
    }

    public static void changeYUV2RGB565(byte[] yuv, byte[] rgb, int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int uPlane = width * height;
        int vPlane = uPlane + chromaWidth * ((height + 1) / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (y / 2) * chromaWidth + x / 2;
                int luma = 298 * ((yuv[y * width + x] & 0xff) - 16) + 128;
                int u = (yuv[uPlane + c] & 0xff) - 128;
                int v = (yuv[vPlane + c] & 0xff) - 128;
                int r = clamp((luma + 409 * v) >> 8);
                int g = clamp((luma - 100 * u - 208 * v) >> 8);
                int b = clamp((luma + 516 * u) >> 8);
                int pixel = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
                rgb[2 * (y * width + x)] = (byte) pixel;
                rgb[2 * (y * width + x) + 1] = (byte) (pixel >> 8);
            }
        }
    }

    /** Plays a TS file: each frame goes to TsPlayManager.readStream. */
    public static void parseTS(String did, int channel, String path, long timeMills) {
        demux(path, did, channel, timeMills, PARSE_PLAY, null);
    }

    /** Records a TS file: each frame goes to TsPlayManager.readStreamByRecord. 0, or -1. */
    public static int parseTSByRecord(String did, int channel, String path, long timeMills) {
        return demux(path, did, channel, timeMills, PARSE_RECORD, null);
    }

    /** Puts the size of the first video key frame of a TS file in info[0], info[1]. 0, or -1. */
    public static int parseTSForWidth(String path, int[] info) {
        return demux(path, null, 0, 0, PARSE_SIZE, info);
    }

    private static Picture decode(Slot slot, byte[] in, int len) {
        int[] sps = new int[3];
        int[] size = new int[2];
        if (HWH265_GetWidth_APIs.getSpsInfoFromFrame(in, len, sps, 78) >= 0
                && HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(in, sps[1], size, sps[0]) == 0) {
            int width = (size[0] + 15) & ~15;
            int height = (size[1] + 31) & ~31;
            if (slot.planes == null || slot.planes[0].length < width * height) {
                slot.planes = Picture.create(width, height, ColorSpace.YUV420J).getData();
            }
        }
        if (slot.planes == null) {
            return null;
        }
        try {
            return slot.decoder.decodeFrame(ByteBuffer.wrap(Arrays.copyOf(in, len)), slot.planes);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Copies the cropped picture as unsigned I420; 1, or -1 when it does not fit. */
    private static int toI420(Picture picture, byte[] yuv, int yuvSize, int[] info) {
        Rect crop = picture.getCrop();
        int left = crop == null ? 0 : crop.getX();
        int top = crop == null ? 0 : crop.getY();
        int width = crop == null ? picture.getWidth() : crop.getWidth();
        int height = crop == null ? picture.getHeight() : crop.getHeight();
        if (width * height * 3 / 2 > yuvSize) {
            return -1;
        }
        int at = 0;
        for (int plane = 0; plane < 3; plane++) {
            int shift = plane == 0 ? 0 : 1;
            int stride = picture.getPlaneWidth(plane);
            byte[] data = picture.getPlaneData(plane);
            for (int y = top >> shift; y < (top + height) >> shift; y++) {
                for (int x = left >> shift; x < (left + width) >> shift; x++) {
                    yuv[at++] = (byte) (data[y * stride + x] + 128);
                }
            }
        }
        info[0] = width;
        info[1] = height;
        return 1;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }

    private static int demux(String path, String did, int channel, long base, int mode, int[] info) {
        byte[] ts;
        try {
            ts = Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        TsFrames frames = new TsFrames(did, channel, base, mode, info);
        Map<Integer, Integer> streamTypes = new HashMap<>();
        Map<Integer, ByteArrayOutputStream> pes = new HashMap<>();
        int pmtPid = -1;
        for (int p = 0; p + 188 <= ts.length; p += 188) {
            int adaptation = (ts[p + 3] >> 4) & 3;
            if (ts[p] != 0x47 || (adaptation & 1) == 0) {
                continue;
            }
            int pid = (ts[p + 1] & 0x1f) << 8 | ts[p + 2] & 0xff;
            boolean unitStart = (ts[p + 1] & 0x40) != 0;
            int at = p + 4 + (adaptation == 3 ? 1 + (ts[p + 4] & 0xff) : 0);
            if (at >= p + 188) {
                continue;
            }
            if (pid == 0 || pid == pmtPid) {
                if (!unitStart) {
                    continue;
                }
                at += 1 + (ts[at] & 0xff);
                int end = Math.min(at + 3 + ((ts[at + 1] & 0x0f) << 8 | ts[at + 2] & 0xff) - 4, p + 188);
                if (pid == 0) {
                    for (int i = at + 8; i + 4 <= end && pmtPid < 0; i += 4) {
                        if (((ts[i] & 0xff) << 8 | ts[i + 1] & 0xff) != 0) {
                            pmtPid = (ts[i + 2] & 0x1f) << 8 | ts[i + 3] & 0xff;
                        }
                    }
                } else {
                    int i = at + 12 + ((ts[at + 10] & 0x0f) << 8 | ts[at + 11] & 0xff);
                    for (; i + 5 <= end; i += 5 + ((ts[i + 3] & 0x0f) << 8 | ts[i + 4] & 0xff)) {
                        streamTypes.put((ts[i + 1] & 0x1f) << 8 | ts[i + 2] & 0xff, ts[i] & 0xff);
                    }
                }
                continue;
            }
            Integer type = streamTypes.get(pid);
            if (type == null) {
                continue;
            }
            if (unitStart) {
                ByteArrayOutputStream done = pes.put(pid, new ByteArrayOutputStream());
                if (done != null && frames.pes(type, done.toByteArray())) {
                    return 0;
                }
            }
            ByteArrayOutputStream open = pes.get(pid);
            if (open != null) {
                open.write(ts, at, p + 188 - at);
            }
        }
        for (Map.Entry<Integer, ByteArrayOutputStream> open : pes.entrySet()) {
            if (frames.pes(streamTypes.get(open.getKey()), open.getValue().toByteArray())) {
                return 0;
            }
        }
        return mode == PARSE_SIZE ? -1 : 0;
    }

    /** Turns the PES packets of one TS file into TsPlayManager frames. */
    private static class TsFrames {
        final String did;
        final int channel;
        final long base;
        final int mode;
        final int[] info;
        long firstPts = -1;
        int videoNo, audioNo;
        byte[] audioRest = new byte[0];

        TsFrames(String did, int channel, long base, int mode, int[] info) {
            this.did = did;
            this.channel = channel;
            this.base = base;
            this.mode = mode;
            this.info = info;
        }

        /** Hands on one PES packet; true once PARSE_SIZE has its size. */
        boolean pes(int type, byte[] pes) {
            if (pes.length < 9 || pes[0] != 0 || pes[1] != 0 || pes[2] != 1 || 9 + (pes[8] & 0xff) > pes.length) {
                return false;
            }
            long pts = firstPts < 0 ? 0 : firstPts;
            if ((pes[7] & 0x80) != 0 && pes.length >= 14) {
                pts = ((long) (pes[9] & 0x0e) << 29) | (pes[10] & 0xff) << 22 | (pes[11] & 0xfe) << 14
                        | (pes[12] & 0xff) << 7 | (pes[13] & 0xff) >> 1;
                if (firstPts < 0) {
                    firstPts = pts;
                }
            }
            long ms = (pts - Math.max(firstPts, 0)) / 90;
            byte[] payload = Arrays.copyOfRange(pes, 9 + (pes[8] & 0xff), pes.length);
            if (type == 0x1B || type == 0x24) {
                return video(type == 0x1B ? 78 : 80, payload, ms);
            }
            if ((type == 0x90 || type == 0x91) && mode != PARSE_SIZE) {
                byte[] audio = new byte[audioRest.length + payload.length];
                System.arraycopy(audioRest, 0, audio, 0, audioRest.length);
                System.arraycopy(payload, 0, audio, audioRest.length, payload.length);
                ms -= audioRest.length / 8;
                int at = 0;
                for (; at + 320 <= audio.length; at += 320, ms += 40) {
                    send(Arrays.copyOfRange(audio, at, at + 320), ms, ++audioNo, 8, type == 0x90 ? 138 : 137, 8000);
                }
                audioRest = Arrays.copyOfRange(audio, at, audio.length);
            }
            return false;
        }

        private boolean video(int codec, byte[] frame, long ms) {
            boolean key = false;
            for (int at = 3; at < frame.length; at++) {
                if (frame[at - 3] == 0 && frame[at - 2] == 0 && frame[at - 1] == 1) {
                    int nal = codec == 78 ? frame[at] & 0x1f : (frame[at] >> 1) & 0x3f;
                    key |= codec == 78 ? nal == 5 : nal >= 16 && nal <= 21;
                }
            }
            if (mode != PARSE_SIZE) {
                send(frame, ms, ++videoNo, key ? 1 : 2, codec, 0);
                return false;
            }
            int[] sps = new int[3];
            if (!key || HWH265_GetWidth_APIs.getSpsInfoFromFrame(frame, frame.length, sps, codec) < 0) {
                return false;
            }
            return (codec == 78 ? HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(frame, sps[1], info, sps[0])
                    : HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(frame, sps[1], info, sps[0])) == 0;
        }

        private void send(byte[] data, long ms, int frameno, int flag, int codec, int sampleRate) {
            if (mode == PARSE_PLAY) {
                TsPlayManager.getInstance().readStream(data, data.length, did, channel, ms, base, frameno, flag, codec, sampleRate);
            } else {
                TsPlayManager.getInstance().readStreamByRecord(data, data.length, did, channel, ms, base, frameno, flag, codec, sampleRate);
            }
        }
    }
}
