/*
 * Callback with one method that hands back an integer status.
 */
package com.welteren.gcd10000.core.P2PInterface;

public interface DeviceServerStatusCallback {

    void onResult(int status);
}
