package com.selmetix.qfsdk.utils;

/**
 * Standard Base64 (RFC 2045 alphabet) without line breaks, as the Alipay key and signature use.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Line breaks and blanks in the text are skipped; returns null for text that is not Base64.
     */
    public static byte[] decode(String str) {
        if (str == null) {
            return null;
        }
        try {
            return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
