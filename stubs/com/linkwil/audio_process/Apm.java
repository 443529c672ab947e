package com.linkwil.audio_process;

/**
 * Stands in for the audio processing module (native: echo cancelling, noise suppression, high-pass filter, voice
 * detection) that P2PNewDev runs over two-way talk. The stand-in passes audio through: it takes the settings and
 * leaves the samples as they are.
 */
public class Apm {
    public enum AECM_RoutingMode { Speakerphone }

    public enum NS_Level { Low }

    public Apm(boolean... settings) {
    }

    public void HighPassFilter(boolean enable) {
    }

    public void AECClockDriftCompensation(boolean enable) {
    }

    public void AECMSetSuppressionLevel(AECM_RoutingMode mode) {
    }

    public void AECM(boolean enable) {
    }

    public void NSSetLevel(NS_Level level) {
    }

    public void NS(boolean enable) {
    }

    public void VAD(boolean enable) {
    }

    public void SetStreamDelay(int delayMs) {
    }

    public int ProcessCaptureStream(short[] samples, int offset) {
        return 0;
    }

    public int ProcessRenderStream(short[] samples, int offset) {
        return 0;
    }

    public void close() {
    }
}
