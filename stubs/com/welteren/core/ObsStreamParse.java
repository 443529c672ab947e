/*
 * Stand-in for the native cloud-stream parser ObsStreamParse, written in Java.
 * Stream format of a cloud record (an OBS object): a plain sequence of frames, with no file head,
 * each a 28-byte head and then its payload. The head is the one that FfmpegIF.P2PtoP6SHead writes
 * for local recordings, little-endian:
 *   0 int sync 0xFF0001A5 | 4 byte frame type (1 I, 2 P, 8 audio) | 5 byte codec (0 H.264,
 *   4 H.265, 2 G.711 mu-law) | 6 byte reserved | 7 byte 0 | 8 int frame number | 12 int pts
 *   (90 kHz) | 16 int tv_sec | 20 int tv_usec (microseconds) | 24 int payload length.
 * An H.264 payload is one Annex-B access unit (SPS and PPS before each I-frame, as jcodec's
 * encoder writes it); a G.711 payload is 320 bytes (40 ms at 8 kHz).
 * A parser takes the bytes in slices of any size (syncInput), cuts whole frames out of them and
 * hands each, head and payload, to ObsPlayManager.onStreamData on the calling thread. The key
 * of createStreamParse (the second part of the DID) is only an id here: nothing is decrypted.
 */
package com.welteren.core;

import com.welteren.gcd10000.core.device.ObsPlayManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ObsStreamParse {
    public static final int HEAD = 28;
    /** syncInput's answer while another thread is parsing at that index. */
    public static final int BUSY = 6;
    private static final ObsStreamParse instance = new ObsStreamParse();
    private static final Map<Integer, Parser> parsers = new ConcurrentHashMap<>();

    public boolean isMulti = false;
    /** Monitors that ObsPlayManager parks each channel's parse thread on. */
    public Map<Integer, ParseLock> multiMap = new ConcurrentHashMap<>();

    public static class ParseLock {
    }

    private static class Parser {
        final ReentrantLock lock = new ReentrantLock();
        byte[] rest = new byte[0];
    }

    public static ObsStreamParse getInstance() {
        return instance;
    }

    /** {0, index}: a new parser at index, in place of any earlier one. */
    public int[] createStreamParse(int index, String key) {
        parsers.put(index, new Parser());
        return new int[]{0, index};
    }

    /** 0; BUSY while another thread is parsing at index; -1 without a parser there. */
    public int syncInput(int index, byte[] data, int len) {
        Parser parser = parsers.get(index);
        if (parser == null) {
            return -1;
        }
        if (!parser.lock.tryLock()) {
            return BUSY;
        }
        try {
            byte[] bytes = Arrays.copyOf(parser.rest, parser.rest.length + len);
            System.arraycopy(data, 0, bytes, parser.rest.length, len);
            ByteBuffer head = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            int at = 0;
            while (at + HEAD <= bytes.length && at + HEAD + head.getInt(at + 24) <= bytes.length) {
                int size = HEAD + head.getInt(at + 24);
                ObsPlayManager.getInstance().onStreamData(index, Arrays.copyOfRange(bytes, at, at + size), size,
                        head.getInt(at), bytes[at + 4] & 0xff, head.getInt(at + 8), head.getInt(at + 16),
                        head.getInt(at + 20), head.getInt(at + 12), bytes[at + 5] & 0xff);
                at += size;
            }
            parser.rest = Arrays.copyOfRange(bytes, at, bytes.length);
            return 0;
        } finally {
            parser.lock.unlock();
        }
    }

    /** Drops the parser at index without waiting for an input that is still running. 0, or -1. */
    public int syncDestroy(int index) {
        return destroy(index);
    }

    public static int destroy(int index) {
        return parsers.remove(index) == null ? -1 : 0;
    }

    public static void release() {
        parsers.clear();
    }
}
