/*
 * Callback for an MP4 conversion with three outcomes: progress, the output path, or failure.
 */
package com.welteren.gcd10000.core.P2PInterface;

/**
 * Result of turning a recording into an MP4 file.
 */
public interface OnMp4ConvertOver {

    void onProgress(int progress);

    void onSuccess(String path);

    void onFail();
}
