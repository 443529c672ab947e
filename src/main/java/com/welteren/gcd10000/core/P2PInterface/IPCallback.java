/*
 * Callback with one method that carries an st_PPCS_Session from the p2p library.
 */
package com.welteren.gcd10000.core.P2PInterface;

import com.p2p.pppp_api.st_PPCS_Session;

/**
 * Receives the session details of a status check.
 */
public interface IPCallback {

    void onResult(st_PPCS_Session session);
}
