package com.dralevan.sdk.util;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts short texts (a record's content key) for the receiving server: RSA with PKCS#1 padding
 * under the built-in public key, Base64 without line breaks. "" on failure.
 */
public final class RsaEncryptor {
    private static final String TAG = "RsaEncryptor";

    // the project's own key (X.509, Base64); the receiving side holds the private half
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3S6SHgKNnRXUG8FHXozDHdZl54m1IH33FnxIfRFlpNGI4CQfCxe6"
            + "LPPCQCCIEw1EDlD7uYqCgyauGI6LBhUfddYtgexCzY0ZTho6IJYjO1+PRCuUagHQOfXwGrNns5QLl2JJpMgBzyGe5+cHHDMY"
            + "nTEKvGXvKFDcmMEUlal5blxTK2VFY8SRYIEef2StyjhoigyAGHBIi+4U6eaCbyKQseVYsgUhLcJrItnFHpXV4pnK1Oi3ifXp"
            + "0Wf+ut4RTYrE3vqcUaYhJHZLYXgoIOCzx21x3KZITuQbyhr7bR490hy4044TuOHFZReXM9OM8jpXKFAXqT8FP5a12sHb3ZJ3"
            + "swIDAQAB";

    public final String encrypt(String plain) {
        if (plain == null) {
            return "";
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encrypt failed", e);
            return "";
        }
    }
}
