package com.welteren.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** G.711 as the talk path encodes it and the live and playback audio paths decode it. */
public class AdpcmCodecTest {

    @Test
    public void muLawRoundTripKeepsTheSignalAndALawDecodesItsCodes() {
        byte[] pcm = new byte[640];
        for (int i = 0; i < 320; i++) {
            short sample = (short) (12000 * Math.sin(i / 7.0));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        byte[] coded = new byte[640];
        int[] length = new int[1];
        AdpcmCodec.G711U_AudioEncode(coded, length, pcm, pcm.length);
        assertEquals(320, length[0]);
        byte[] decoded = new byte[640];
        AdpcmCodec.G711U_AudioDecode(decoded, length, coded, 320);
        assertEquals(640, length[0]);
        for (int i = 0; i < 320; i++) {
            int in = sample(pcm, i);
            assertTrue(i + ": " + in + " -> " + sample(decoded, i), Math.abs(in - sample(decoded, i)) <= 8 + Math.abs(in) / 16);
        }

        byte[] out = new byte[8];
        AdpcmCodec.G711A_AudioDecode(out, length, new byte[]{(byte) 0xD5, 0x55, (byte) 0xAA, 0x2A}, 4);
        assertArrayEquals(new int[]{8, -8, 32256, -32256}, new int[]{sample(out, 0), sample(out, 1), sample(out, 2), sample(out, 3)});
    }

    private static int sample(byte[] pcm, int i) {
        return (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
    }
}
