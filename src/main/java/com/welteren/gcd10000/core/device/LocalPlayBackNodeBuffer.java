/*
 * Bounded FIFO of local playback frames under the object lock, holding at most MAXSIZE_COUNT
 * frames. An add on a full buffer first drops the head frame and the frames after it up to the
 * next frametype 1 frame.
 */
package com.welteren.gcd10000.core.device;

import android.util.Log;

import com.welteren.gcd10000.core.entity.VideoNodeByLocalPlayBack;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：本地回放帧缓存
 */

public class LocalPlayBackNodeBuffer {

	public int MAXSIZE_COUNT = 60;
	private List<VideoNodeByLocalPlayBack> nodes = new ArrayList<VideoNodeByLocalPlayBack>();
	private List<VideoNodeByLocalPlayBack> overflowNodes = new ArrayList<VideoNodeByLocalPlayBack>();

	public LocalPlayBackNodeBuffer(int maxFrame) {
		this.MAXSIZE_COUNT = maxFrame;
	}

	public int size() {
		return nodes.size();
	}

	public synchronized boolean isEmpty() {
		return nodes.isEmpty();
	}

	// 如果满则去掉第一帧及其后到下一个关键帧之前的帧
	public synchronized void add(VideoNodeByLocalPlayBack node) {
		// Example with MAXSIZE_COUNT 60: at 60 frames the head goes whatever its type, and if no
		// frametype 1 frame follows, the other 59 go too, leaving only the new frame.
		if (nodes.size() >= MAXSIZE_COUNT) {
			Log.e("test_node", "buffer is over " + nodes.size());
			nodes.remove(0);

			// Stops at the first frametype 1 frame so the queue restarts on such a frame.
			for (VideoNodeByLocalPlayBack node1 : nodes) {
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

	public synchronized VideoNodeByLocalPlayBack poll() {
		if (nodes.isEmpty())
			return null;
		VideoNodeByLocalPlayBack node = nodes.get(0);
		nodes.remove(node);
		return node;
	}

	public synchronized void clear() {
		if (!nodes.isEmpty())
			nodes.clear();
	}
}
