package com.motorola.avatar.util;

public class StringUtil {

    /**
     * Null-safe equality: two nulls are equal, a null never equals a string.
     */
    public static boolean compare(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Lower-case hex, two digits per byte.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
