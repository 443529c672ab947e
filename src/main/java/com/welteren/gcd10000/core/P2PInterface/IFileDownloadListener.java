/*
 * Callback with one method that gets the byte count of a download.
 */
package com.welteren.gcd10000.core.P2PInterface;

/**
 * Told how many bytes of a remote file have arrived.
 */
public interface IFileDownloadListener {

    void updateFileDownProgress(String did, int size);
}
