package com.p2p.pppp_api;

/**
 * Stands in for the session record of the PPCS P2P library (native): the fields P2PNewDev sets before it keeps one
 * per session. PPCS_APIs.PPCS_Check leaves it as it is.
 */
public class st_PPCS_Session {
    public byte searchCode;
    public int skipDeviceRelay;
}
