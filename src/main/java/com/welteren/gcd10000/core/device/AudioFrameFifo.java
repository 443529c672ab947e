/*
 * Queues audio byte packets in arrival order under the object lock, with a running byte total and
 * packet count that poll lowers by each removed packet's actual length. add copies the first
 * nodeSizeInBytes bytes of a packet, and once the total is above MAX_BYTES it drops everything
 * queued before taking the new packet. addSplit cuts packets larger than 352 bytes into fixed
 * 352-byte packets, and over the limit it refuses new data instead. clear resets the queue and
 * both counters.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.util.LogUtil;

import java.util.LinkedList;

/**
 * 功能描述：音频字节包 FIFO
 */

public class AudioFrameFifo {

    /**
     * 缓存字节上限（640KB）
     */
    public static final int MAX_BYTES = 655360;
    /**
     * Byte sum of the queued arrays; add and addSplit raise it and poll lowers it by node.length.
     */
    int totalBytes = 0;

    int count = 0;
    LinkedList<byte[]> nodes = new LinkedList<byte[]>();
    LinkedList<byte[]> overflowNodes = new LinkedList<byte[]>();

    public int getTotalBytes() {
        return totalBytes;
    }

    public int getCount() {
        return count;
    }

    public synchronized boolean isEmpty() {
        return nodes.isEmpty();
    }

    // 如果满则清空已缓存的数据再加入
    public synchronized void add(byte[] node, int nodeSizeInBytes) {
        // The check is strict and runs before adding, so the total can pass MAX_BYTES by up to one
        // packet before this reset happens.
        if (totalBytes > MAX_BYTES) {
            LogUtil.error("FIFO", "audio add last over size" + totalBytes);
            for (byte[] node1 : nodes) {
                overflowNodes.add(node1);
            }
            nodes.removeAll(overflowNodes);
            overflowNodes.clear();
            // On this path node is queued as given, not copied, and at full length, and the
            // counts start again from it.
            nodes.add(node);
            totalBytes = node.length;
            count = 1;
            return;
        }
        totalBytes += nodeSizeInBytes;
        count++;
        byte[] bytNode = new byte[nodeSizeInBytes];
        System.arraycopy(node, 0, bytNode, 0, nodeSizeInBytes);
        nodes.addLast(bytNode);
    }

    /**
     * 音频按包处理：大于 352 字节的包拆成多个 352 字节的包
     * @param node
     * @param nodeSizeInBytes
     */
    public synchronized void addSplit(byte[] node, int nodeSizeInBytes) {
        // Unlike add, over the limit the incoming packet is dropped and the queue is kept as it
        // is.
        if (totalBytes > MAX_BYTES) {
            LogUtil.error("FIFO", "audio add last over size");
            return;
        }
        byte[] bytNode = new byte[nodeSizeInBytes];
        System.arraycopy(node, 0, bytNode, 0, nodeSizeInBytes);
        // Packets of 352 bytes or fewer skip splitting and are queued whole below.
        if (nodeSizeInBytes > 352) {
            byte[] byteHead = new byte[28];
            //拆分出的包数
            int size = (nodeSizeInBytes - 4) / 348;
            //循环新建标准媒体包
            for (int i = 0; i < size; i++) {
                // Example: a 700-byte input gives (700 - 4) / 348 = 2 packets. The first takes
                // source bytes 4..351 into 4..351, and the second takes the 28-byte header saved
                // from source 4..31 plus payload 380..699 into 32..351. Bytes 0..3 of every new
                // packet stay zero, and the division rounds down, so input bytes past size * 348 +
                // 4 are not queued.
                byte[] byteNodeSplit = new byte[352];
                if (0 == i) {
                    System.arraycopy(bytNode, 4, byteHead, 0, 28);
                    System.arraycopy(bytNode, i * 348 + 4, byteNodeSplit, 4, 320 + 28);
                } else {
                    // 复制包头
                    System.arraycopy(byteHead, 0, byteNodeSplit, 4, 28);
                    System.arraycopy(bytNode, i * 348 + 32, byteNodeSplit, 32, 320);
                }
                nodes.add(byteNodeSplit);
                totalBytes += byteNodeSplit.length;
                count++;
            }
        } else {
            totalBytes += nodeSizeInBytes;
            count++;
            nodes.addLast(bytNode);
        }
    }

    public synchronized byte[] poll() {
        if (nodes.isEmpty())
            return null;
        // Returns null when empty; the array handed out is the one held in the queue.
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
