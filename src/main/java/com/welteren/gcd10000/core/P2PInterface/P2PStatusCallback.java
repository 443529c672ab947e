/*
 * Callback with one method that reports an integer status.
 */
package com.welteren.gcd10000.core.P2PInterface;

public interface P2PStatusCallback {

    void onStatus(int status);
}
