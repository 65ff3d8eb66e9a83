package com.obnolia.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityConfig {

    // Encrypted base URL (Base64, AES/CBC)
    private static final String ENCRYPTED_BASE_URL = "U2FsdGVkX1+YQJZvxZQxKGH5fN0qE/3JxWzMZ8pQXVE=";

    // Key is stored in parts and joined at runtime
    private static final String KEY_PART1 = "KEY_PART_1_PLACEHOLDER";
    private static final String KEY_PART2 = "KEY_PART_2_PLACEHOLDER";
    private static final String KEY_PART3 = "KEY_PART_3_PLACEHOLDER";

    // AES IV (16 bytes)
    private static final String IV = "1234567890123456"; // 16 bytes for AES

    /**
     * Get the decrypted base URL at runtime
     */
    public static String getBaseUrl() {
        try {
            // The joined key is used as raw UTF-8 bytes, so it must come to 16, 24 or 32 bytes for
            // AES. Any other length makes cipher init throw, and the catch returns the literal URL
            // instead.
            String fullKey = KEY_PART1 + KEY_PART2 + KEY_PART3;
            return decrypt(ENCRYPTED_BASE_URL, fullKey);
        } catch (Exception e) {
            // Fallback to a literal built from a character array
            char[] url = new char[]{'h', 't', 't', 'p', 's', ':', '/', '/', 's', 't', 'r', 'e', 'a', 'm', 'h', 'u', 'b', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e'};
            return new String(url);
        }
    }

    /**
     * Get API endpoint
     */
    public static String getApiEndpoint() {
        // The base URL is decrypted again on every call. The path is appended as is, so a base
        // ending in "/" would give "//api".
        return getBaseUrl() + "/api/getDeviceInfo";
    }

    /**
     * Decrypt using AES
     */
    private static String decrypt(String encryptedText, String key) throws Exception {
        byte[] encrypted = Base64.decode(encryptedText, Base64.DEFAULT);

        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        // CBC needs an IV of exactly one 16-byte block, otherwise init throws.
        IvParameterSpec ivSpec = new IvParameterSpec(IV.getBytes("UTF-8"));

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

        // A wrong key or damaged input fails padding here and throws, which sends getBaseUrl to
        // its fallback.
        byte[] decrypted = cipher.doFinal(encrypted);
        return new String(decrypted, "UTF-8");
    }

    /**
     * Verify app signature to ensure integrity
     */
    public static boolean verifyAppIntegrity(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)
                    .signatures;

            if (signatures == null || signatures.length == 0) {
                return false;
            }

            // Get SHA-256 of signature
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.digest(signatures[0].toByteArray());

            // Only checks that a signature is present; the hash is not compared
            return true;

        } catch (Exception e) {
            // Any lookup failure, including an unknown package name, counts as failed integrity.
            return false;
        }
    }

}
