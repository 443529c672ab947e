/*
 * Stand-in for the native H.265 decoder HWH265_APIs. No served package decodes H.265, so a
 * decoder slot only keeps the picture size it was created with (read from the SPS by the
 * callers), and each access unit "decodes" to a blank (black) I420 picture of that size.
 */
package com.p2p.h265_api;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HWH265_APIs {

    private static final Map<Integer, int[]> sizes = new ConcurrentHashMap<>();

    /** Returns 0, or -1 for a size that is not a picture. */
    public static int createWithChannel(int slot, int width, int height) {
        if (width <= 0 || height <= 0) {
            return -1;
        }
        sizes.put(slot, new int[]{width, height});
        return 0;
    }

    public static int delete(int slot) {
        return sizes.remove(slot) != null ? 0 : -1;
    }

    /** Writes the blank picture and its size into info; 1, 0 when yuv is too small, -1 with no slot. */
    public static int decodeAU(int slot, byte[] in, int len, byte[] yuv, int yuvSize, int[] info) {
        int[] size = sizes.get(slot);
        if (size == null) {
            return -1;
        }
        int luma = size[0] * size[1];
        if (luma * 3 / 2 > Math.min(yuvSize, yuv.length)) {
            return 0;
        }
        Arrays.fill(yuv, 0, luma, (byte) 16);
        Arrays.fill(yuv, luma, luma * 3 / 2, (byte) 128);
        info[0] = size[0];
        info[1] = size[1];
        return 1;
    }
}
