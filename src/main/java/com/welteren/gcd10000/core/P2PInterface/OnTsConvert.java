/*
 * Callback with one method that gets the path of each converted file.
 */
package com.welteren.gcd10000.core.P2PInterface;

/**
 * Told after each TS file has been converted.
 */
public interface OnTsConvert {

    void convertSuccess(String path);
}
