/*
 * Checks the limits of three frame queues. ByteFifo copies each packet and refuses one that would
 * take it past its byte limit. AudioFrameFifo keeps the caller's arrays and, on overflow, empties
 * itself and starts again from the new frame. VideoNodeBuffer, when full, drops its head frames up
 * to the next key frame.
 */
package com.welteren.gcd10000.core.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.VideoNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameQueueTest {

    @Test
    public void byteFifoKeepsCopiesAndRefusesPacketsPastItsLimit() {
        ByteFifo fifo = new ByteFifo();
        byte[] packet = new byte[40000];
        fifo.add(packet, 40000);
        packet[0] = 9;                      // the queued copy is not the caller's buffer
        fifo.add(packet, 40000);            // 40000 bytes queued: still under the limit
        fifo.add(packet, 40000);            // 80000 bytes queued: refused

        assertEquals(2, fifo.getCount());
        assertEquals(0, fifo.poll()[0]);
        assertEquals(9, fifo.poll()[0]);
        assertNull(fifo.poll());
        // Each poll subtracts its packet's length, so the total comes back to 0.
        assertEquals(0, fifo.getTotalBytes());
    }

    @Test
    public void audioFrameFifoFlushesOnOverflowThenQueuesAsBefore() {
        AudioFrameFifo fifo = new AudioFrameFifo();
        byte[] frame = new byte[320];
        // i runs from 0 to MAX_BYTES / 320 inclusive, so this loop adds MAX_BYTES / 320 + 1
        // frames.
        for (int i = 0; i <= AudioFrameFifo.MAX_BYTES / 320; i++) {
            fifo.add(frame, 320);
        }
        byte[] newest = new byte[320];
        fifo.add(newest, 320);              // past the limit: the queue restarts from the newest
        fifo.add(frame, 320);
        fifo.add(frame, 320);

        assertEquals(3, fifo.getCount());
        // The queue hands back the very array it was given, not a copy.
        assertSame(newest, fifo.poll());
        assertEquals(640, fifo.getTotalBytes());
    }

    @Test
    public void videoNodeBufferDropsUpToTheNextKeyFrameWhenFull() {
        VideoNodeBuffer buffer = new VideoNodeBuffer(3);
        int[] types = {1, 2, 2, 1};         // I P P I: one past the limit of 3
        for (int i = 0; i < types.length; i++) {
            buffer.add(node(types[i], i));
        }
        buffer.add(node(2, 4));             // drops the head and its P frames

        assertEquals(2, buffer.size());
        // Nodes 0 to 2, the first I-frame and its P frames, are gone, and the second I-frame,
        // number 3, now leads.
        assertEquals(3, buffer.poll().m_header.frameno);
        assertEquals(4, buffer.poll().m_header.frameno);
    }

    private static VideoNode node(int frameType, int frameNo) {
        // Only frame type and number vary between nodes; the data is LEN_HEAD + 8 bytes with a
        // payload length of 8.
        RealMediaHeader header = new RealMediaHeader(frameType, frameNo, 78, 0, 0, 8);
        return new VideoNode(header, new byte[RealMediaHeader.LEN_HEAD + 8], 8);
    }
}
