// Stand-in for the vendor SDK's byte helpers (the SDK itself can't be had here).
package com.basic;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Text in fixed-size, zero-ended byte fields (UTF-8), and structs as the bytes of their fields. */
public class BytesUtils {
    /** The text up to the first zero byte; null gives "". */
    public static String bytesToString(byte[] bytes) {
        if (bytes == null) return "";
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) end++;
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }

    /** A whole reply payload as text, zeros at the end dropped; null gives "". */
    public static String payloadToString(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8).replaceAll("\u0000+$", "");
    }

    /** Copies src into dst, cut to dst's size; the rest of dst is zeroed. */
    public static void copyBytes(byte[] dst, byte[] src) {
        Arrays.fill(dst, (byte) 0);
        if (src != null) System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
    }

    /** Writes text into dst, keeping one zero byte at the end at least. */
    public static void setString(byte[] dst, String text) {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        Arrays.fill(dst, (byte) 0);
        System.arraycopy(bytes, 0, dst, 0, Math.min(bytes.length, dst.length - 1));
    }

    /** The public fields of a struct in order: byte arrays as they are, ints as 4 little-endian bytes. */
    public static byte[] structToBytes(Object struct) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Field field : fields(struct)) {
                Object value = field.get(struct);
                byte[] bytes = value instanceof byte[] ? (byte[]) value
                        : ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((Integer) value).array();
                out.write(bytes, 0, bytes.length);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Fills each struct in turn from the bytes, the reverse of structToBytes; returns the bytes used. */
    public static int bytesToStructs(Object[] structs, byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data == null ? new byte[0] : data).order(ByteOrder.LITTLE_ENDIAN);
        try {
            for (Object struct : structs) {
                for (Field field : fields(struct)) {
                    if (field.getType() == byte[].class) in.get((byte[]) field.get(struct));
                    else field.setInt(struct, in.getInt());
                }
            }
        } catch (IllegalAccessException | RuntimeException e) {
            return -1;
        }
        return in.position();
    }

    private static List<Field> fields(Object struct) {
        List<Field> list = new ArrayList<>();
        for (Field field : struct.getClass().getDeclaredFields()) {
            int m = field.getModifiers();
            if (Modifier.isPublic(m) && !Modifier.isStatic(m) && (field.getType() == byte[].class || field.getType() == int.class)) {
                list.add(field);
            }
        }
        return list;
    }
}
