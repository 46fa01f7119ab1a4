/*
 * Computes the MD5 digest of a byte array and renders it as lowercase hex, two characters per
 * byte, returning an empty string if the digest fails.
 */
package com.dralevan.sdk.util;

import java.security.MessageDigest;

public final class HashUtil {

    public static String md5Hex(byte[] key) {
        String str = "";
        MessageDigest md5;

        try {

            md5 = MessageDigest.getInstance("MD5");
            md5.update(key);
            key = md5.digest();
            StringBuilder hex = new StringBuilder(2 * key.length);

            int j = 0;
            while (true) {
                if (j >= key.length) {
                    str = hex.toString();
                    break;
                }
                int k = key[j];
                // Masking with 0xFF maps negative bytes to 0–255; values below 16 need a leading
                // zero, e.g. 0x0A gives "0a".
                if ((k & 0xFF) < 16) {
                    hex.append("0");
                }
                hex.append(Integer.toHexString(k & 0xFF));
                j++;
            }

        } catch (Exception e) {

        }
        return str;
    }


}
