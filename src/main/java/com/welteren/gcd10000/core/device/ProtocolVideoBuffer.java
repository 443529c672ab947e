/*
 * Bounded FIFO of protocol video frames under the object lock. When full, add drops the head frame
 * and every following frame up to the next one with frametype 1, then queues the new frame; poll
 * takes frames from the head.
 */
package com.welteren.gcd10000.core.device;

import android.util.Log;

import com.welteren.gcd10000.core.entity.VideoNodeByProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：协议视频帧缓存
 */

public class ProtocolVideoBuffer {

	public int MAXSIZE_COUNT = 300;
	private List<VideoNodeByProtocol> nodes = new ArrayList<VideoNodeByProtocol>();
	private List<VideoNodeByProtocol> overflowNodes = new ArrayList<VideoNodeByProtocol>();

	public ProtocolVideoBuffer(int maxFrame) {
		this.MAXSIZE_COUNT = maxFrame;
	}

	public int size() {
		return nodes.size();
	}

	public synchronized boolean isEmpty() {
		return nodes.isEmpty();
	}

	// 如果满则去掉第一帧及其后到下一个关键帧之前的帧
	public synchronized void add(VideoNodeByProtocol node) {
		// Non-strict check, so the size stays at or below MAXSIZE_COUNT: 300 frames starting [A,
		// B, K, ...], with K the first frametype 1 frame, lose A and B and end at 299 after the
		// add.
		if (nodes.size() >= MAXSIZE_COUNT) {
			Log.e("test_node", "buffer is over " + nodes.size());
			nodes.remove(0);

			for (VideoNodeByProtocol node1 : nodes) {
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
