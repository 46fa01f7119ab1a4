/*
 * Base64 codec with its own alphabet, where '.' and '/' are symbols 62 and 63. encode turns each 3
 * bytes into 4 symbols and pads a 1- or 2-byte tail with '=', and decode reads groups of 4 symbols
 * back into bytes, skipping whitespace between groups. AES uses it to carry ciphertext as text.
 */
package com.unicom.unicomallsmspayment.utiltools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class B64 {
    /**
     * The index in this array is the 6-bit value of the symbol, which decodeSymbol reverses.
     */
    private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789./".toCharArray();

    private B64() {
    }

    private static int decodeSymbol(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 65;
        }
        if (c >= 'a' && c <= 'z') {
            return (c - 97) + 26;
        }
        if (c >= '0' && c <= '9') {
            return ((c - 48) + 26) + 26;
        }
        switch (c) {
            case '.':
                return 62;
            case '/':
                return 63;
            // Padding decodes as 0 so a padded group can still be summed; decodeInto then stops
            // writing by checking for '=' itself.
            case '=':
                return 0;
            default:
                throw new RuntimeException("unexpected code: " + c);
        }
    }

    private static void decodeInto(String base64, OutputStream w) throws IOException {
        int i = 0;
        int len = base64.length();
        // After whitespace is skipped, each group must have 4 characters, or charAt throws;
        // decoding ends at the end of the string or at the first padded group.
        while (true) {
            // skip whitespace and control characters between groups
            while (i < len && base64.charAt(i) <= ' ') {
                i++;
            }
            if (i == len) {
                return;
            }
            // Four 6-bit values form 24 bits, e.g. "QQ==" gives 16<<18 plus 16<<12, whose top byte
            // is 65.
            int bits = (B64.decodeSymbol(base64.charAt(i)) << 18) + (B64.decodeSymbol(base64.charAt(i + 1)) << 12)
                    + (B64.decodeSymbol(base64.charAt(i + 2)) << 6) + B64.decodeSymbol(base64.charAt(i + 3));
            w.write((bits >> 16) & 255);
            // One '=' at position three leaves one byte, and '=' at position four leaves two.
            if (base64.charAt(i + 2) == '=') {
                return;
            }
            w.write((bits >> 8) & 255);
            if (base64.charAt(i + 3) == '=') {
                return;
            }
            w.write(bits & 255);
            i += 4;
        }
    }

    protected static byte[] decode(String base64) {
        ByteArrayOutputStream w = new ByteArrayOutputStream();
        try {
            decodeInto(base64, w);
        } catch (IOException ex) {
            // An IOException from the stream is rethrown unchecked, so callers see no checked
            // exception.
            throw new RuntimeException();
        }
        byte[] result = w.toByteArray();
        try {
            w.close();
        } catch (IOException ex2) {
            System.err.println("Error while decoding BASE64: " + ex2.toString());
        }
        return result;
    }

    protected static String encode(byte[] data) {
        int len = data.length;
        StringBuffer ret = new StringBuffer((len * 3) / 2);
        int end = len - 3;
        int n = 0;
        int i = 0;
        // Full 3-byte groups are encoded while at least 3 bytes remain; for 5 bytes, the loop
        // stops with i at 3 and the 2-byte tail below runs.
        while (i <= end) {
            int d = ((data[i] & 255) << 16) | ((data[i + 1] & 255) << 8) | (data[i + 2] & 255);
            ret.append(alphabet[(d >> 18) & 63]);
            ret.append(alphabet[(d >> 12) & 63]);
            ret.append(alphabet[(d >> 6) & 63]);
            ret.append(alphabet[d & 63]);
            i += 3;
            if (n >= 14) {
                n = 0;
            } else {
                n++;
            }
        }
        if (i == (0 + len) - 2) {
            // Two leftover bytes give 3 symbols and one '='.
            int d = ((data[i] & 255) << 16) | ((data[i + 1] & 255) << 8);
            ret.append(alphabet[(d >> 18) & 63]);
            ret.append(alphabet[(d >> 12) & 63]);
            ret.append(alphabet[(d >> 6) & 63]);
            ret.append("=");
        } else if (i == (0 + len) - 1) {
            // One leftover byte gives 2 symbols and "=="; for example, the single byte 65 encodes
            // to "QQ==".
            int d = (data[i] & 255) << 16;
            ret.append(alphabet[(d >> 18) & 63]);
            ret.append(alphabet[(d >> 12) & 63]);
            ret.append("==");
        }
        return ret.toString();
    }
}
