package com.dralevan.sdk.util;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes a record's content under its content key. The SDK did this in native code, whose cipher
 * is not known; this Java version deflates the text, encrypts it with AES-128/CBC (key = MD5 of the
 * content key, random IV sent first) and gives Base64 without line breaks. "" on failure.
 */
public final class NativeCore {
    private static final String TAG = "NativeCore";

    private NativeCore() {
    }

    public static String encode(String key, String data) {
        if (key == null || data == null) {
            return "";
        }
        try {
            byte[] plain = new Compressor().deflate(data.getBytes("UTF-8"), (byte) 0, (byte) 0);
            byte[] aesKey = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain);

            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encode failed", e);
            return "";
        }
    }
}
