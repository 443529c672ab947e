/*
 * Callbacks in pairs, one pair per media kind. Each init call gives the codec and format. Each
 * frame call repeats them and adds the frame bytes, their valid length and a timestamp, so a
 * consumer can set up its encoder once and then feed it frame by frame.
 */
package com.welteren.gcd10000.core.P2PInterface;

/**
 * Receives the raw frames of a recording, so that the app can encode them itself. The video
 * and audio init calls come once, before the first frame of each kind.
 */
public interface OnRecordingListener {

    void onVideoInit(int codecId, int width, int height);

    void onVideoCallback(int codecId, int frameType, long ptsUs, int width, int height,
                         byte[] data, int size, int frameNo, Object extra);

    void onAudioInit(int codecId, int channels, int sampleRate, int bytesPerSample);

    void onAudioCallback(int codecId, int channels, int sampleRate, int bytesPerSample,
                         Object extra, byte[] data, int size, long ptsUs);
}
