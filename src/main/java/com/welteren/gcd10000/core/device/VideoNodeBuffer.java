/*
 * Bounded FIFO of video frames under the object lock. On overflow, add drops the head frame and
 * the following frames up to the next frametype 1 frame, then queues the new one; poll takes
 * frames from the head.
 */
package com.welteren.gcd10000.core.device;

import android.util.Log;

import com.welteren.gcd10000.core.entity.VideoNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：视频帧缓存
 */

public class VideoNodeBuffer {

    public int maxFrames = 60;
    private List<VideoNode> nodes = new ArrayList<VideoNode>();
    private List<VideoNode> overflowNodes = new ArrayList<VideoNode>();

    public VideoNodeBuffer(int maxFrame) {
        this.maxFrames = maxFrame;
    }

    public int size() {
        return nodes.size();
    }

    public synchronized boolean isEmpty() {
        return nodes.isEmpty();
    }

    // 如果满则去掉第一帧及其后到下一个关键帧之前的帧
    public synchronized void add(VideoNode node) {
        // Strict check: with maxFrames 60 the buffer reaches 61 frames, and the trim runs on the
        // add that finds 61.
        if (nodes.size() > maxFrames) {
            Log.e("test_node", "buffer is over " + nodes.size());
            nodes.remove(0);
            // Example: [A, B, K, C] with only K of frametype 1 loses A just above and B in this
            // loop, keeping [K, C] before the new frame; with no frametype 1 frame after the head,
            // only the new frame is left.
            for (VideoNode node1 : nodes) {
                if (node1.m_header.frametype == 1) {
                    break;
                } else {
                    overflowNodes.add(node1);
                }
            }
            nodes.removeAll(overflowNodes);
            overflowNodes.clear();
            nodes.add(node);
        } else {
            nodes.add(node);
        }
    }

    public synchronized VideoNode poll() {
        if (nodes.isEmpty())
            return null;
        VideoNode node = nodes.get(0);
        nodes.remove(node);
        return node;
    }

    public synchronized void clear() {
        if (!nodes.isEmpty())
            nodes.clear();
    }
}
