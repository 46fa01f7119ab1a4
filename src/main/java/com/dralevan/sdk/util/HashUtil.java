package com.dralevan.sdk.util;

import java.security.MessageDigest;

public final class HashUtil {

    /**
     * Lowercase hex MD5, always 32 chars; empty string if the digest cannot be computed.
     */
    public static String md5Hex(byte[] key) {
        String str = "";
        MessageDigest localMessageDigest;

        try {

            localMessageDigest = MessageDigest.getInstance("MD5");
            localMessageDigest.update(key);
            key = localMessageDigest.digest();
            StringBuilder localObject = new StringBuilder(2 * key.length);
            int i = key.length;

            int j = 0;
            while (true) {
                if (j >= i) {
                    str = localObject.toString();
                    break;
                }
                int k = key[j];
                // Pads bytes below 16, so 0x0a gives "0a" rather than "a", keeping two chars per
                // byte.
                if ((k & 0xFF) < 16) {
                    localObject.append("0");
                }
                localObject.append(Integer.toHexString(k & 0xFF));
                j++;
            }

        } catch (Exception localException) {

        }
        return str;
    }


}
