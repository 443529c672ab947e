/*
 * Callback with one method that carries the error code of a lost session.
 */
package com.welteren.gcd10000.core.P2PInterface;

/**
 * Told when a device's stream session is lost.
 */
public interface P2POfflineListener {

    void onOffline(int errCode);
}
