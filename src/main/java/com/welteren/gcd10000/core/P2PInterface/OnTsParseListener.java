/*
 * Reports whether loading is under way, whether parsing is allowed, and the playback time reached.
 */
package com.welteren.gcd10000.core.P2PInterface;

/**
 * Follows the parsing and playback of a TS file.
 */
public interface OnTsParseListener {

    void onLoding(boolean loading);

    void enableParse(boolean enable);

    void updateMoreDataAVInfoDate(long timeMs);
}
