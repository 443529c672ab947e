/*
 * Callback that reports, without details, whether the cloud storage client was set up.
 */
package com.welteren.gcd10000.core.P2PInterface.obs;

/**
 * Result of setting up the cloud storage client.
 */
public interface ObsInitListener {

    void onSuccess();

    void onFail();
}
