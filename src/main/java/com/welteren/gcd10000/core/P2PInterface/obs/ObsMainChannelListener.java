/*
 * Callback with one method that gets the index of the new leading channel.
 */
package com.welteren.gcd10000.core.P2PInterface.obs;

/**
 * Told when the channel that leads multi-channel playback changes.
 */
public interface ObsMainChannelListener {

    void onChannelChange(int mainIndex);
}
