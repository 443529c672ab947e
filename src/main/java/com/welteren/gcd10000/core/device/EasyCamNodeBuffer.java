/*
 * Holds EasyCam media frames for one handle in arrival order, either as an audio or as a video
 * buffer. add first asks the device, through EasyCamApi.SetRecordSuspended, to pause playback
 * transfer when playback frames pile up, and records this in a flag on the P2PNewDev singleton. It
 * then trims on overflow from the head up to the next frametype 1 frame. For video, a trim makes
 * later frames wait until a frametype 1 frame arrives, and poll takes frames from the head.
 */
package com.welteren.gcd10000.core.device;

import android.util.Log;

import com.welteren.gcd10000.core.entity.VideoNodeByEasyCam;
import com.welteren.gcd10000.core.util.LogUtil;
import com.linkwil.easycamsdk.EasyCamApi;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：EasyCam 媒体 缓存器
 */

public class EasyCamNodeBuffer {

    public static final int PLAYBACK_RESUME_LIMIT = 100;
    public static final int PLAYBACK_LIMIT_MAX = 200;
    public static final int PLAYBACK_HIGH_LIMIT = 240;
    /**
     * 默认缓存60帧
     * */
    public static final int DEFAULT_MAX_FRAMES = 60;
    private int maxFrames = DEFAULT_MAX_FRAMES;
    private List<VideoNodeByEasyCam> nodes = new ArrayList<VideoNodeByEasyCam>();
    private List<VideoNodeByEasyCam> overflowNodes = new ArrayList<VideoNodeByEasyCam>();
    // 是否是音频缓存
    private boolean Audio;
    /**
     * Set only by a video trim; while true, the non-overflow path drops every frame whose
     * frametype is not 1.
     */
    private boolean waitingKeyFrame = false;
    private int handle = -1;

    public EasyCamNodeBuffer(int handle,int maxFrame) {
        this.maxFrames = maxFrame;
        this.handle = handle;
    }

    public EasyCamNodeBuffer(int handle,int maxFrame, boolean isAudio) {
        this.maxFrames = maxFrame;
        this.handle = handle;
        this.Audio = isAudio;
    }

    public int size() {
        return nodes.size();
    }

    public synchronized boolean isEmpty() {
        return nodes.isEmpty();
    }

    // 回放缓存过多时暂停录像传输；满则去掉第一帧及其后到下一个关键帧之前的帧
    public synchronized void add(VideoNodeByEasyCam node) {
        LogUtil.debug("core_", "FIFOVideoByEasyCam is Audio:" + Audio + " node size:" + nodes.size() + "");
        // Fires only when neither the audio nor the video suspension flag is set, so only one
        // suspension call is made until other code clears the flags; the frame is still queued
        // below.
        if (nodes.size() > PLAYBACK_LIMIT_MAX && node.isPlayback && !P2PNewDev.getInstance().isAudioRecordSuspended && !P2PNewDev.getInstance().isRecordSuspended) {
            LogUtil.error("core_", "SetRecordSuspended+handle:" + handle + " true PLAYBACK_LIMIT_MAX:" + PLAYBACK_LIMIT_MAX + " isAudio:" + Audio);
            EasyCamApi.getInstance().SetRecordSuspended(handle, true);

            if (Audio) {
                P2PNewDev.getInstance().isAudioRecordSuspended = true;
            } else {
                P2PNewDev.getInstance().isRecordSuspended = true;
            }
        }

        // Strict comparison: with maxFrames 60, the buffer holds 61 frames before the next add
        // trims it.
        if (nodes.size() > maxFrames) {
            Log.e("test_node", "buffer is over " + nodes.size());
            // 视频丢帧后标记等待关键帧
            if (!Audio) {
                waitingKeyFrame = true;
            }
            // Example: with [A, B, C, K] where only K has frametype 1, A is removed here and B and
            // C in the loop, leaving [K] before the new frame is added; with no frametype 1 frame
            // left, the queue empties.
            nodes.remove(0);
            for (VideoNodeByEasyCam node1 : nodes) {
                if (node1.m_header.frametype == 1) {
                    break;
                } else {
                    overflowNodes.add(node1);
                }
            }
            Log.e("test_node", "buffer is over  deleteNodes:" + overflowNodes.size());
            nodes.removeAll(overflowNodes);
            overflowNodes.clear();
            // Both branches queue the frame even while waiting; only a frametype 1 frame clears
            // waitingKeyFrame here, otherwise the non-overflow path keeps dropping frames until
            // one arrives.
            if (!Audio && node.m_header.frametype == 1) {
                waitingKeyFrame = false;
                nodes.add(node);
            } else {
                nodes.add(node);
            }
        } else {
            if (waitingKeyFrame) {
                if (node.m_header.frametype == 1) {
                    waitingKeyFrame = false;
                    nodes.add(node);
                }
            } else {
                nodes.add(node);
            }
        }
    }

    public synchronized VideoNodeByEasyCam poll() {
        if (nodes.isEmpty())
            return null;
        VideoNodeByEasyCam node = nodes.get(0);
        nodes.remove(node);
        return node;
    }

    public synchronized void clear() {
        if (!nodes.isEmpty())
            nodes.clear();
    }

    public int getMaxFrames() {
        return maxFrames;
    }

    public void setMaxFrames(int MAXSIZE_COUNT) {
        this.maxFrames = MAXSIZE_COUNT;
    }
}
