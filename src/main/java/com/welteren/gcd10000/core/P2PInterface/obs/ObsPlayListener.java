/*
 * Callback with no data; the call itself marks the first frame.
 */
package com.welteren.gcd10000.core.P2PInterface.obs;

/**
 * Told when cloud playback shows its first frame.
 */
public interface ObsPlayListener {

    void onPlay();
}
