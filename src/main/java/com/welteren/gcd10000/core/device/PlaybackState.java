/*
 * A lock-free FIFO queue of audio nodes shared between threads. Nothing blocks, so a reader that
 * runs ahead polls and gets null.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.entity.LocalAudioNode;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The audio frames of local playback, queued by the file reader for the audio player thread.
 */
class PlaybackState {

    private final ConcurrentLinkedQueue<LocalAudioNode> queue = new ConcurrentLinkedQueue<>();

    void add(LocalAudioNode node) {
        // ConcurrentLinkedQueue does not accept null, so add(null) throws NullPointerException.
        queue.add(node);
    }

    /** The oldest frame, or null when none is queued. */
    LocalAudioNode pollAudioNode() {
        return queue.poll();
    }

    boolean isQueueEmpty() {
        return queue.isEmpty();
    }

    void clear() {
        queue.clear();
    }
}
