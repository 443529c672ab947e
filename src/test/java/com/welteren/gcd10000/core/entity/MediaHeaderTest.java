/*
 * Checks the byte layouts of the media headers in both directions. A little-endian frame head
 * built by hand is parsed by RealMediaHeader and checked field by field. A packet made by
 * TalkHeader is parsed back with SpeakHeader, which checks its head and that the voice payload
 * follows it unchanged.
 */
package com.welteren.gcd10000.core.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class MediaHeaderTest {

    @Test
    public void realMediaHeaderReadsTheLittleEndianFrameHead() {
        ByteBuffer head = ByteBuffer.allocate(RealMediaHeader.LEN_HEAD).order(ByteOrder.LITTLE_ENDIAN);
        // Fields are written in the order setData is expected to read them. (byte) 138 is stored
        // as 0x8A, which would read as -118 if taken as a signed byte.
        head.putInt(0xff0001a6).putInt(2).putInt(1234).putShort((short) 3).put((byte) 1).put((byte) 138)
                .putInt(100).putInt(250000).put(new byte[]{7, 0, 0, 0}).putInt(640);

        RealMediaHeader header = new RealMediaHeader();
        header.setData(head.array());

        assertEquals(0xff0001a6, header.sync_code);
        assertEquals(2, header.frametype);
        assertEquals(1234, header.frameno);
        assertEquals(3, header.channel);
        assertEquals(1, header.stream_id);
        assertEquals(138, header.codec_id); // the codec byte is unsigned
        assertEquals(100, header.tv_sec);
        assertEquals(250000, header.tv_msec);
        assertEquals(7, header.resevered[0]);
        assertEquals(640, header.media_length);
    }

    @Test
    public void aTalkPacketReadsBackAsItsSpeakHeader() {
        byte[] voice = new byte[320];
        Arrays.fill(voice, (byte) 0x55);

        // getData is given only the payload and its length, so every other head field comes from
        // TalkHeader itself.
        byte[] packet = new TalkHeader().getData(voice, voice.length);
        SpeakHeader header = new SpeakHeader();
        header.setData(packet);

        // The sync code 0xff0001a7 and codec 0x89 (137) are never passed in, so TalkHeader sets
        // them.
        assertEquals(0xff0001a7, header.sync_code);
        assertEquals(0x89, header.codec_id);
        assertEquals(320, header.media_length);
        // The payload must start exactly SpeakHeader.LEN_HEAD bytes in, so TalkHeader's head has
        // that same length.
        assertArrayEquals(voice, Arrays.copyOfRange(packet, SpeakHeader.LEN_HEAD, packet.length));
    }
}
