/*
 * Bounded FIFO of protocol video frames for recording, under the object lock, with poll taking
 * from the head. When the buffer already holds maxFrames frames, add discards all of them and
 * keeps only the new frame, without looking at frame types.
 */
package com.welteren.gcd10000.core.device;

import android.util.Log;

import com.welteren.gcd10000.core.entity.VideoNodeByProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：录像帧缓存
 */

public class RecordVideoBuffer {
    public int maxFrames = 300;
    private List<VideoNodeByProtocol> nodes = new ArrayList<VideoNodeByProtocol>();
    private List<VideoNodeByProtocol> overflowNodes = new ArrayList<VideoNodeByProtocol>();

    public RecordVideoBuffer(int maxFrame) {
        this.maxFrames = maxFrame;
    }

    public int size() {
        return nodes.size();
    }

    public synchronized boolean isEmpty() {
        return nodes.isEmpty();
    }

    // 如果满则清空已缓存的数据再加入
    public synchronized void add(VideoNodeByProtocol node) {

        // Example: with maxFrames 300, the 301st add leaves a size of 1, not 300.
        if (nodes.size() >= maxFrames) {
            Log.e("core_", "record buffer is over " + nodes.size());
            // overflowNodes gets every queued frame, so removeAll empties nodes; overflowNodes is
            // emptied right after, ready for the next overflow.
            for (VideoNodeByProtocol node1 : nodes) {
                overflowNodes.add(node1);
            }
            nodes.removeAll(overflowNodes);
            overflowNodes.clear();
            nodes.add(node);
        } else {
            nodes.add(node);
        }
    }

    public synchronized VideoNodeByProtocol poll() {
        if (nodes.isEmpty())
            return null;
        VideoNodeByProtocol node = nodes.get(0);
        nodes.remove(node);
        return node;
    }

    public synchronized void clear() {
        if (!nodes.isEmpty())
            nodes.clear();
    }
}
