/*
 * Queues byte packets in arrival order under the object lock, copying the first nodeSizeInBytes
 * bytes of each and keeping a byte total and a count; poll takes from the head and clear resets
 * everything. While the total is above MAX_BYTES, new packets are dropped without notice until
 * poll brings it back down.
 */
package com.welteren.gcd10000.core.device;

import java.util.LinkedList;

/**
 * 功能描述：字节包 FIFO
 */

public class ByteFifo {

    /**
     * 缓存字节上限（64KB），超过则丢弃新数据
     */
    public static final int MAX_BYTES = 65536;
    int totalBytes = 0;

    int count = 0;
    LinkedList<byte[]> nodes = new LinkedList<byte[]>();

    public int getTotalBytes() {
        return totalBytes;
    }

    public int getCount() {
        return count;
    }

    public synchronized boolean isEmpty() {
        return nodes.isEmpty();
    }

    // 如果满则丢弃新加入的数据
    public synchronized void add(byte[] node, int nodeSizeInBytes) {
        // Strict and checked before adding: at 65,000 bytes a 2,000-byte packet is still accepted
        // (total 67,000), and later packets are refused.
        if (totalBytes > MAX_BYTES) {
            return;
        }
        totalBytes += nodeSizeInBytes;
        count++;
        byte[] bytNode = new byte[nodeSizeInBytes];
        System.arraycopy(node, 0, bytNode, 0, nodeSizeInBytes);
        nodes.addLast(bytNode);
    }

    public synchronized byte[] poll() {
        if (nodes.isEmpty())
            return null;
        byte[] node = nodes.removeFirst();
        totalBytes -= node.length;
        count--;
        return node;
    }

    public synchronized void clear() {
        if (!nodes.isEmpty())
            nodes.clear();
        totalBytes = 0;
        count = 0;
    }
}
