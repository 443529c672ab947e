// Stand-in for one of the vendor SDK's byte helpers, under the short name the app's code uses
// (the SDK itself can't be had here).
package com.basic;

import java.nio.charset.StandardCharsets;

/** Text from SDK bytes, and structs from SDK bytes. */
public class b_2 {
    /** The zero-ended text of a byte field; null gives "". */
    public static String z(byte[] bytes) {
        return BytesUtils.bytesToString(bytes);
    }

    /** A whole reply payload as text, zeros at the end dropped; null gives "". */
    public static String C(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8).replaceAll("\u0000+$", "");
    }

    /** Fills the structs from the bytes in turn. */
    public static int e(Object[] structs, byte[] data) {
        return BytesUtils.bytesToStructs(structs, data);
    }
}
