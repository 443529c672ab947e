/*
 * Four pass-through methods: decode, decodeToken and decrypt return their first argument, and
 * mergeToken returns the newer token, so callers may chain them in any order and the text never
 * changes.
 */
package com.welteren.gcd10000.core.util;

/**
 * The cloud server's tokens and data reach the app encoded with keys that the code holds only as
 * placeholders, and their encoding is not known to this project. They are treated as opaque
 * text: each method gives its input back unchanged and the key is not used.
 */
public class ServerDataDecoder {

    public static String decode(String data, String key) {
        return data;
    }

    public static String decodeToken(String token, String key) {
        return token;
    }

    public static String decrypt(String token, String key) {
        return token;
    }

    /** A refreshed token replaces the old one. */
    public static String mergeToken(String oldToken, String newToken) {
        return newToken;
    }
}
