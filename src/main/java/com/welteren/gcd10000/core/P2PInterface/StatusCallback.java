/*
 * Callback with one method that reports an integer result code.
 */
package com.welteren.gcd10000.core.P2PInterface;

public interface StatusCallback {

    void onResult(int status);
}
