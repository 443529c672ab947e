/*
 * Feeds one StreamRecorder a short live sequence of video and audio frames, closes it, then walks
 * the written file's frame heads to collect their 90 kHz stamps. It then points the same recorder
 * at a second file with setFileName and checks that file on its own.
 */
package com.welteren.gcd10000.core.util;

import static org.junit.Assert.assertEquals;

import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The .prv recorder: a file starts at a key frame, and each recording's clock starts again at 90000. */
@RunWith(RobolectricTestRunner.class)
public class StreamRecorderTest {
    /**
     * The layout timestamps() walks: a 19-byte file head, then frames that each have a 28-byte
     * head. In that head the payload length is the int at offset 24 and the stamp is the int at
     * offset 12.
     */
    private static final int FILE_HEAD = 19, FRAME_HEAD = 28;

    /**
     * Builds a channel-1 head from a time in seconds and milliseconds. The fraction argument takes
     * ms * 1000, so 40 ms goes in as 40000.
     */
    private static RealMediaHeader live(int type, int codec, int sec, int ms, int len) {
        return new RealMediaHeader(type, 1, codec, sec, ms * 1000, len);
    }

    /** The 90 kHz timestamps of a record file's frames, in order. */
    private static int[] timestamps(File file) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int[] stamps = new int[8];
        int n = 0;
        for (int at = FILE_HEAD; at < in.limit(); at += FRAME_HEAD + in.getInt(at + 24)) stamps[n++] = in.getInt(at + 12);
        return java.util.Arrays.copyOf(stamps, n);
    }

    @Test
    public void startsAtAKeyFrameAndRestartsItsClockAfterClose() throws Exception {
        DevicesManage.initLocalHead();
        // The temp files are only a way to get unique paths. They are deleted so that the recorder
        // creates the files itself.
        File first = File.createTempFile("rec", ".prv"), second = File.createTempFile("rec", ".prv");
        first.delete();
        second.delete();
        byte[] data = new byte[10];
        StreamRecorder recorder = new StreamRecorder(first.getPath());
        recorder.writeVideoFrame(live(2, 78, 10, 0, 10), data, 10, false);
        recorder.writeAudioFrame(live(8, 137, 10, 0, 10), data, 10, false);
        // This is the first type-1 frame, at 10 s 40 ms. Recording starts here and the frame is
        // expected at 90000.
        recorder.writeVideoFrame(live(1, 78, 10, 40, 10), data, 10, false);
        // This audio comes 20 ms after the key frame yet is still expected at 90000, not 91800. So
        // audio is not stamped by its distance from the key frame's time.
        recorder.writeAudioFrame(live(8, 137, 10, 60, 10), data, 10, false);
        recorder.writeVideoFrame(live(2, 78, 10, 80, 10), data, 10, false);
        recorder.writeAudioFrame(live(8, 137, 10, 100, 10), data, 10, false);
        recorder.close();
        // The P frame and the audio before the key frame are dropped; 40 ms is 3600 ticks.
        assertEquals("[90000, 90000, 93600, 93600]", java.util.Arrays.toString(timestamps(first)));

        recorder.setFileName(second.getPath());
        // The second file opens directly on a key frame at 50 s. Both frames are kept, and the
        // clock starts again at 90000 instead of running on from the first file.
        recorder.writeVideoFrame(live(1, 78, 50, 0, 10), data, 10, false);
        recorder.writeAudioFrame(live(8, 137, 50, 20, 10), data, 10, false);
        recorder.close();
        assertEquals("[90000, 90000]", java.util.Arrays.toString(timestamps(second)));
    }
}
