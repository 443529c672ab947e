/*
 * Adds one call to the single-channel results, which delivers every channel's files and the merged
 * spans together.
 */
package com.welteren.gcd10000.core.P2PInterface.obs;

import com.welteren.gcd10000.core.entity.MULTI_OBS;

/**
 * Results of the multi-channel cloud queries; the per-channel files come with multiAll.
 */
public interface MultiObsRetListener extends ObsRetListener {

    void multiAll(MULTI_OBS multi);
}
