/*
 * FIFO of TS nodes under the object lock that refuses new nodes instead of discarding old ones;
 * add returns 0 when the node is queued and -1 when it is refused, and poll takes nodes from the
 * head.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.entity.TsNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：TS 节点缓存，满时拒绝加入
 */

public class TsNodeBuffer {

    public int maxFrames = 600;
    private List<TsNode> nodes = new ArrayList<TsNode>();

    public TsNodeBuffer() {
        this.maxFrames = 600;
    }

    public TsNodeBuffer(int maxFrame) {
        this.maxFrames = maxFrame;
    }

    public int size() {
        return nodes.size();
    }

    public synchronized boolean isEmpty() {
        return nodes.isEmpty();
    }

    public synchronized int add(TsNode node) {
        // Strict check: with maxFrames 600 the buffer accepts up to 601 nodes, and on -1 the node
        // is not kept, so the caller has to handle it.
        if (nodes.size() > maxFrames) {
            return -1;
        } else {
            nodes.add(node);
            return 0;
        }
    }

    public synchronized TsNode poll() {
        if (nodes.isEmpty())
            return null;
        TsNode node = nodes.get(0);
        nodes.remove(node);
        return node;
    }

    public synchronized void clear() {
        if (!nodes.isEmpty())
            nodes.clear();
    }
}
