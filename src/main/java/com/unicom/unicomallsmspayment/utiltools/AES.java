/*
 * AES helpers over the JDK Cipher API. encrypt and decrypt use CBC with PKCS5 padding, a fixed IV,
 * the key string's default-charset bytes and GBK text, and carry the ciphertext as B64 text.
 * encryptData takes only a 16-character key, uses the provider's default AES transformation and
 * returns lowercase hex from byte2hex.
 */
package com.unicom.unicomallsmspayment.utiltools;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AES {
    private AES() {
    }

    /**
     * Each byte is masked to 0..255 and written as two hex digits, e.g. -1 gives "ff" and 10 gives
     * "0a", so the output is twice the input length.
     */
    public static String byte2hex(byte[] b) {
        String hs = "";
        for (int n = 0; n < b.length; n++) {
            String stmp = Integer.toHexString(b[n] & 255);
            if (stmp.length() == 1) {
                hs = String.valueOf(String.valueOf(hs) + "0") + stmp;
            } else {
                hs = String.valueOf(hs) + stmp;
            }
        }
        return hs;
    }

    protected static String decrypt(String str, String encryptedText) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] decodedBytes = B64.decode(encryptedText);
        // The key bytes must be 16, 24 or 32 long for AES, or init throws InvalidKeyException.
        IvParameterSpec iv = new IvParameterSpec("0102030405060708".getBytes());
        SecretKeySpec keySpec = new SecretKeySpec(str.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Mode 2 is Cipher.DECRYPT_MODE; the plaintext is read as GBK to match encrypt.
        cipher.init(2, keySpec, iv);
        return new String(cipher.doFinal(decodedBytes), "GBK");
    }

    public static String encrypt(String str, String text) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        IvParameterSpec iv = new IvParameterSpec("0102030405060708".getBytes());
        SecretKeySpec skeySpec = new SecretKeySpec(str.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Mode 1 is Cipher.ENCRYPT_MODE; the text is encoded as GBK before encryption, and the
        // ciphertext is returned as B64 text.
        cipher.init(1, skeySpec, iv);
        return B64.encode(cipher.doFinal(text.getBytes("GBK")));
    }

    public static String encryptData(String sKey, String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A null key or a key of other than 16 characters prints a note and returns null instead
        // of throwing.
        if (sKey == null) {
            System.out.print("Key为空null");
            return null;
        } else if (sKey.length() == 16) {
            SecretKeySpec skeySpec = new SecretKeySpec(sKey.getBytes("ASCII"), "AES");
            // Plain "AES" leaves mode and padding to the provider and uses no IV, unlike encrypt
            // and decrypt.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(1, skeySpec);
            return byte2hex(cipher.doFinal(data.getBytes())).toLowerCase();
        } else {
            System.out.print("Key长度不是16位");
            return null;
        }
    }
}
