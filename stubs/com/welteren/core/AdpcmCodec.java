/*
 * Stand-in for the native audio codec library AdpcmCodec: plain ITU-T G.711 in Java. A-law and
 * mu-law bytes decode to 16-bit little-endian PCM (two bytes per code), and 16-bit PCM encodes
 * to mu-law (one byte per sample). The decoded or encoded byte count is put in outLen[0].
 */
package com.welteren.core;

public class AdpcmCodec {

    public static void G711A_AudioDecode(byte[] out, int[] outLen, byte[] in, int len) {
        for (int i = 0; i < len; i++) {
            int a = (in[i] & 0xff) ^ 0x55;
            int seg = (a & 0x70) >> 4;
            int t = ((a & 0x0f) << 4) + (seg == 0 ? 8 : 0x108);
            if (seg > 1) {
                t <<= seg - 1;
            }
            putSample(out, i, (a & 0x80) != 0 ? t : -t);
        }
        outLen[0] = len * 2;
    }

    public static void G711U_AudioDecode(byte[] out, int[] outLen, byte[] in, int len) {
        for (int i = 0; i < len; i++) {
            int u = ~in[i] & 0xff;
            int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
            putSample(out, i, (u & 0x80) != 0 ? 0x84 - t : t - 0x84);
        }
        outLen[0] = len * 2;
    }

    public static void G711U_AudioEncode(byte[] out, int[] outLen, byte[] pcm, int len) {
        int samples = len / 2;
        for (int i = 0; i < samples; i++) {
            int value = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            int mask = 0xff;
            if (value < 0) {
                value = -value;
                mask = 0x7f;
            }
            value = Math.min(value, 32635) + 0x84;
            int seg = 0;
            while (seg < 7 && value > (0x100 << seg) - 1) {
                seg++;
            }
            out[i] = (byte) (((seg << 4) | ((value >> (seg + 3)) & 0x0f)) ^ mask);
        }
        outLen[0] = samples;
    }

    private static void putSample(byte[] out, int i, int sample) {
        out[2 * i] = (byte) sample;
        out[2 * i + 1] = (byte) (sample >> 8);
    }
}
